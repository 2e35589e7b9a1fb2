package com.galroto.ee.planningboard;

public class PlanningBoardColumns
{

    private PlanningBoardColumn column1;

    private PlanningBoardColumn column2;

    private PlanningBoardColumn column3;

    /**
     * @return the column1
     */
    public PlanningBoardColumn getColumn1()
    {
        return column1;
    }

    /**
     * @param column1
     *            the column1 to set
     */
    public void setColumn1(PlanningBoardColumn column1)
    {
        this.column1 = column1;
    }

    /**
     * @return the column2
     */
    public PlanningBoardColumn getColumn2()
    {
        return column2;
    }

    /**
     * @param column2
     *            the column2 to set
     */
    public void setColumn2(PlanningBoardColumn column2)
    {
        this.column2 = column2;
    }

    /**
     * @return the column3
     */
    public PlanningBoardColumn getColumn3()
    {
        return column3;
    }

    /**
     * @param column3
     *            the column3 to set
     */
    public void setColumn3(PlanningBoardColumn column3)
    {
        this.column3 = column3;
    }
}
