/*
 * Wraps one team row as a tree node labelled with the row's title, with the row id serving as its
 * id, team id and object id. Its children are built on demand: the project's full team list is
 * fetched and only the rows whose parent team id equals this team's id are kept. The project id
 * comes from the row when it has one, else from the inherited lookup, and equality and hashing
 * rest on the id alone.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A team of a project; its children are its child teams.
 */
public class TeamSite extends AbstractSourceForgeSite implements ITeam, ISourceForgeObjectSite {

	private final TeamRow team;

	public TeamSite(TeamRow team) {
		this.team = team;
		setText(team.getTitle());
	}

	public TeamRow getTeam() {
		return team;
	}

	public String getId() {
		return team.getId();
	}

	public String getTeamId() {
		return team.getId();
	}

	public String getObjectId() {
		return team.getId();
	}

	public String getProjectId() {
		// Falls back to the inherited project id when the row carries none.
		return team.getProjectId() != null ? team.getProjectId() : super.getProjectId();
	}

	public AbstractSourceForgeSite getSite() {
		return this;
	}

	/**
	 * Whether the user owns or is a member of the team.
	 */
	public boolean isUserOnTeam(String user) {
		if (user == null) {
			return false;
		}
		// The owner name is checked first; a null member list counts as not a member, so only the
		// owner matches then.
		return user.equals(team.getTeamOwnerUserName())
				|| team.getMemberUserNames() != null && Arrays.asList(team.getMemberUserNames()).contains(user);
	}

	public Image getImage() {
		// With no site the plain team image is used; String.valueOf turns a null user into the
		// text "null" rather than failing.
		boolean owner = getSourceForgeSite() != null
				&& String.valueOf(getSourceForgeSite().getUser()).equals(team.getTeamOwnerUserName());
		return Activator.getDefault().getImageRegistry().get(owner ? Activator.IMG_TEAM_OWNER : Activator.IMG_TEAM);
	}

	public String getSiteUrl() {
		String url = getConnectionUrl();
		// A slash is added only when the connection URL lacks one, so exactly one slash comes
		// before sf/go/.
		return (url.endsWith("/") ? url : url + "/") + "sf/go/" + getId(); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	public boolean hasChildren() {
		// Always true, so the tree offers expansion before any child list has been fetched.
		return true;
	}

	/**
	 * The child teams.
	 */
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childTeams = new ArrayList<IGalroToSite>();
		try {
			SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
			// Children are found by their parent team id, so the whole project's team list is
			// fetched on each call and filtered here.
			for (TeamRow row : connector.getConnection().getTeamClient().getTeamListForProject(getProjectId())
					.getDataRows()) {
				if (getId().equals(row.getParentTeamId())) {
					TeamSite teamSite = new TeamSite(row);
					teamSite.setParent(this);
					childTeams.add(teamSite);
				}
			}
		} catch (Exception e) {
			// Any failure is reported and then shown as a single error child, so the tree still
			// receives an array.
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
		return childTeams.toArray(new IGalroToSite[childTeams.size()]);
	}

	/**
	 * Teams are the same team when they have the same id.
	 */
	public boolean equals(Object obj) {
		// Only the id is compared, so two nodes built from separate fetches of the same team are
		// equal and hash alike.
		return obj instanceof TeamSite && getId().equals(((TeamSite) obj).getId());
	}

	public int hashCode() {
		return getId().hashCode();
	}
}
