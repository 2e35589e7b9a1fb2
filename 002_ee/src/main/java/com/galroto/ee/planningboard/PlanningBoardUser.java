package com.galroto.ee.planningboard;

/**
 * A user shown as a drop target on the planning board. Users are equal when
 * their ids (user names) are equal; they sort by name.
 */
public class PlanningBoardUser implements Comparable<PlanningBoardUser> {

	private String id;
	private String name;
	private String email;
	private boolean expanded;

	/**
	 * The "unassigned" user: artifacts dropped on it are assigned to nobody.
	 */
	public static final PlanningBoardUser UNASSIGNED_USER = new PlanningBoardUser(
			PlanningBoardConfiguration.UNASSIGNED, "None", null); //$NON-NLS-1$

	public PlanningBoardUser(String id, String name, String email) {
		this.id = id;
		this.name = name;
		this.email = email;
	}

	/**
	 * @return the user name
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return the full name
	 */
	public String getName() {
		return name;
	}

	public String getEmail() {
		return email;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}

	public int compareTo(PlanningBoardUser compareTo) {
		String name1 = name == null ? "" : name; //$NON-NLS-1$
		String name2 = compareTo.getName() == null ? "" : compareTo.getName(); //$NON-NLS-1$
		int result = name1.compareToIgnoreCase(name2);
		if (result == 0 && id != null && compareTo.getId() != null) {
			result = id.compareTo(compareTo.getId());
		}
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PlanningBoardUser)) {
			return false;
		}
		String otherId = ((PlanningBoardUser) obj).getId();
		return id == null ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return name;
	}
}
