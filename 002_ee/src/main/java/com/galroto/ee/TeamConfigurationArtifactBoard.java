/*
 * Acts as a board for administering one project site's team configurations. It fetches data
 * through the site's SOAP client and records per-user choices in the plugin's dialog settings.
 * initialize loads the project users and the team configuration, and must run before getUsers,
 * getTeams or selectTeam give usable data. refreshTeams reloads only the configuration. selectTeam
 * passes every project user, then the placeholder none user, to updateTeamSettings, which writes
 * include, highlight and color keys built from the class's simple name, the project id and the
 * user's full name.
 */
package com.galroto.ee;

import com.galroto.ee.core.model.BoardTeam;
import com.galroto.ee.core.model.BoardTeamConfiguration;
import com.galroto.ee.core.model.TeamHighlightingConfiguration;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.tracker.core.IApplicationFolderConstants;
import com.galroto.ee.tracker.core.common.model.User;
import com.galroto.ee.webclient.SoapClient;

import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

/**
 * Delegate board for administration of team configurations.
 * 
 */
public class TeamConfigurationArtifactBoard implements IArtifactBoard {

	private ProjectSite projectSite;
	/**
	 * Project users; stays null until initialize has run.
	 */
	private Set<User> users;
	/**
	 * Latest team configuration, set by initialize and replaced by refreshTeams.
	 */
	private BoardTeamConfiguration boardTeamConfiguration;
	
	/**
	 * Holds every key written by updateTeamSettings; the store comes from the plugin activator
	 * rather than from this board.
	 */
	private IDialogSettings settings =  Activator.getDefault()
			.getDialogSettings();
	
	/**
	 * Creates the board for the given project site.
	 * @param projectSite
	 */
	public TeamConfigurationArtifactBoard(ProjectSite projectSite) {
		this.projectSite = projectSite;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public String getProjectId() {
		return projectSite.getProjectId();
	}

	public String getProjectTitle() {
		return projectSite.getText();
	}
	
	/**
	 * {@inheritDoc}
	 */
	public Set<User> getUsers() {
		return users;
	}

	/**
	 * Unsupported operation
	 */
	public String getLastRefreshTime() {
		return null;
	}

	/**
	 * Unsupported operation
	 */
	public boolean isArtifactOnBoard(Artifact artifact) {
		return false;
	}
	
	/**
	 * Unsupported operation
	 */
	public boolean isBusy() {
		return false;
	}
	
	/**
	 * Unsupported operation
	 */
	public void needsRefresh() {
	}

	/**
	 * {@inheritDoc}
	 */
	public SoapClient getSoapClient() {
		return SoapClient.getSoapClient(this.projectSite.getSourceForgeSite());
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void selectTeam(BoardTeam team) {
		String teamName = null;
		
		// A null team is recorded under the name "none", and a team actually named "none" takes
		// the same path in updateTeamSettings.
		if (team == null) {
			teamName = "none";
		}
		else {
			teamName = team.getName();
		}
		
		for (User user : getUsers()) {
			this.updateTeamSettings(team, teamName, user);
		}
		
		// Also writes keys for the placeholder none user after the project users.
		this.updateTeamSettings(team, teamName, IApplicationFolderConstants.NONE_USER);
	}
	
	/**
	 * Updates the dialog settings for the given team. 
	 * @param team
	 * @param teamName
	 * @param user
	 */
	private void updateTeamSettings(BoardTeam team, String teamName, User user) {
		// These defaults apply in the none case when nothing was saved: the user is included and
		// not highlighted.
		boolean include = true;
		boolean highlight = false;
		
		// In the none case the values come from keys carrying a ".none." segment and are copied
		// into the live keys below; otherwise the team decides by user name.
		if (teamName.equals("none")) {
			String s = settings.get(this.getClass().getSimpleName()
					+ ".none.includedUsers." + getProjectId() + "."
					+ user.getFullName());
			if (s != null) {
				include = Boolean.parseBoolean(s);
			}
			
			s = settings.get(this.getClass().getSimpleName()
					+ ".none.highlightedUsers." + getProjectId() + "."
					+ user.getFullName());
			if (s != null) {
				highlight = Boolean.parseBoolean(s);
			}
		}
		else {
			include = team.includeUser(user.getUserName());
			highlight = team.highlightUser(user.getUserName());
		}
		
		// Live keys use the full name; for project p1 this gives
		// TeamConfigurationArtifactBoard.includedUsers.p1.<full name>, while the team lookups
		// above use the user name.
		settings.put(this.getClass().getSimpleName() + ".includedUsers."
				+ getProjectId() + "." + user.getFullName(), include);
		settings.put(this.getClass().getSimpleName() + ".highlightedUsers."
				+ getProjectId() + "." + user.getFullName(), highlight);
		
		if (!teamName.equals("none")) {
			RGB rgb = team.getHighlightColor(user.getUserName());
			// With no team color the color key is set to null; otherwise it is stored as
			// comma-separated components, so RGB(255,128,0) becomes "255,128,0".
			if (rgb == null) {
				settings.put(this.getClass().getSimpleName()
						+ ".highlightedUsers." + getProjectId() + "."
						+ user.getFullName() + ".color", (String)null);
			}
			else {
				settings.put(this.getClass().getSimpleName()
						+ ".highlightedUsers." + getProjectId() + "."
						+ user.getFullName() + ".color",
						rgb.red + "," + rgb.green + "," + rgb.blue);
			}
		}
		else {
			// Copies the saved none color, which may be null, into the live color key.
			String color = settings.get(this.getClass().getSimpleName()
					+ ".none.highlightedUsers." + getProjectId() + "."
					+ user.getFullName() + ".color");
			settings.put(this.getClass().getSimpleName()
					+ ".highlightedUsers." + getProjectId() + "."
					+ user.getFullName() + ".color", color);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void refreshTeams() {
		// BusyIndicator runs the fetch on the calling thread while showing a busy cursor, so the
		// new configuration is in place when this returns.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			public void run() {
				boardTeamConfiguration = getSoapClient().getBoardTeamConfiguration(getProjectId());
			}
			
		});
	}
	
	/**
	 * {@inheritDoc}
	 */
	public List<BoardTeam> getTeams() {
		return boardTeamConfiguration.getTeams();
	}
	
	/**
	 * Initializes the board.
	 * @param monitor The progress monitor
	 * @throws Exception
	 */
	public void initialize(IProgressMonitor monitor) throws Exception {
		monitor.subTask("Getting project users...");
		this.users = getSoapClient().getAllUsersForProject(getProjectId());
		// Cancelling after the user fetch leaves the team configuration as it was, which is null
		// on a first call.
		if (monitor.isCanceled()) {
			return;
		}
		
		monitor.subTask("Getting team configuration...");
		this.boardTeamConfiguration = getSoapClient().getBoardTeamConfiguration(getProjectId());
	}

	public void updateTeamHighlightingConfiguration(
			TeamHighlightingConfiguration root) {
	}
}
