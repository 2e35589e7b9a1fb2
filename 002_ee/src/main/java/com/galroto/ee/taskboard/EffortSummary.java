/*
 * Holds three effort totals, estimated, remaining and actual, in that order, as
 * AbstractTaskBoardGroup computes them.
 */
package com.galroto.ee.taskboard;

public class EffortSummary
{
    private int estimated;
    private int remaining;
    private int actual;
    
    public EffortSummary(int estimated, int remaining, int actual)
    {
        this.estimated = estimated;
        this.remaining = remaining;
        this.actual = actual;
    }
    
    public int getEstimated()
    {
        return estimated;
    }
    public int getRemaining()
    {
        return remaining;
    }
    
    public int getActual()
    {
        return actual;
    }

    /**
     * Joins the totals with slashes, so 5, 3 and 2 print as "5/3/2".
     */
    public String toString()
    {
        return String.valueOf(estimated) + "/" + String.valueOf(remaining) + "/" + String.valueOf(actual);
    }
}
