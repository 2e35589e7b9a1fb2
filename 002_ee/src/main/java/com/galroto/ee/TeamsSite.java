package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.team.TeamRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Image;

/**
 * The teams of a project: the user's, all or the favorite ones, as chosen,
 * each with its child teams.
 */
public class TeamsSite extends AbstractSourceForgeSite {

	public static final String SHOW_MINE = "mine"; //$NON-NLS-1$

	public static final String SHOW_ALL = "all"; //$NON-NLS-1$

	public static final String SHOW_FAVORITE = "favorite"; //$NON-NLS-1$

	private String showTeams;

	private String[] favoriteTeams;

	public boolean hasChildren() {
		return true;
	}

	public String getText() {
		return "Teams";
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_TEAMS);
	}

	protected IGalroToSite[] getChildSites() {
		try {
			return getTeams(true, false);
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			ExceptionSite exceptionSite = new ExceptionSite(e);
			exceptionSite.setParent(this);
			return new IGalroToSite[] { exceptionSite };
		}
	}

	/**
	 * The teams of the project.
	 * 
	 * @param filter
	 *            whether to give only the teams chosen to be shown (the
	 *            user's, all or the favorite ones)
	 * @param allLevels
	 *            whether to give the child teams too (else only the teams
	 *            that are not under a team given)
	 */
	public IGalroToSite[] getTeams(boolean filter, boolean allLevels) throws Exception {
		SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
		TeamRow[] rows = connector.getConnection().getTeamClient().getTeamListForProject(getProjectId()).getDataRows();
		String user = getSourceForgeSite().getUser();
		List<String> favorites = Arrays.asList(getFavoriteTeams());
		Map<String, TeamRow> chosen = new LinkedHashMap<String, TeamRow>();
		for (TeamRow row : rows) {
			if (!filter || SHOW_ALL.equals(getShowTeams())
					|| (SHOW_MINE.equals(getShowTeams()) && new TeamSite(row).isUserOnTeam(user))
					|| (SHOW_FAVORITE.equals(getShowTeams()) && favorites.contains(row.getId()))) {
				chosen.put(row.getId(), row);
			}
		}
		List<IGalroToSite> teams = new ArrayList<IGalroToSite>();
		for (TeamRow row : chosen.values()) {
			// a team shows under the team above it when that one shows too
			if (!allLevels && isUnderChosenTeam(row, rows, chosen)) {
				continue;
			}
			TeamSite teamSite = new TeamSite(row);
			teamSite.setParent(this);
			teams.add(teamSite);
		}
		return teams.toArray(new IGalroToSite[teams.size()]);
	}

	private static boolean isUnderChosenTeam(TeamRow row, TeamRow[] rows, Map<String, TeamRow> chosen) {
		for (TeamRow parent : rows) {
			if (parent.getId().equals(row.getParentTeamId())) {
				return chosen.containsKey(parent.getId()) || isUnderChosenTeam(parent, rows, chosen);
			}
		}
		return false;
	}

	/**
	 * Which teams are shown: "mine", "all" (the default) or "favorite".
	 */
	public String getShowTeams() {
		if (showTeams == null) {
			String value = getSettings().get(getProjectId() + ".showTeams"); //$NON-NLS-1$
			showTeams = value == null ? SHOW_ALL : value;
		}
		return showTeams;
	}

	public void setShowTeams(String showTeams) {
		this.showTeams = showTeams;
	}

	/**
	 * The ids of the favorite teams.
	 */
	public String[] getFavoriteTeams() {
		if (favoriteTeams == null) {
			String[] value = getSettings().getArray(getProjectId() + ".favoriteTeams"); //$NON-NLS-1$
			favoriteTeams = value == null ? new String[0] : value;
		}
		return favoriteTeams;
	}

	/**
	 * @param favoriteTeams the ids of the favorite teams, separated by "_%"
	 */
	public void setFavoriteTeams(String favoriteTeams) {
		this.favoriteTeams = favoriteTeams.isEmpty() ? new String[0] : favoriteTeams.split("_%"); //$NON-NLS-1$
	}

	/**
	 * Remember which teams are shown and the favorite ones.
	 */
	public void saveSettings() {
		getSettings().put(getProjectId() + ".showTeams", getShowTeams()); //$NON-NLS-1$
		getSettings().put(getProjectId() + ".favoriteTeams", getFavoriteTeams()); //$NON-NLS-1$
	}

	private static IDialogSettings getSettings() {
		return Activator.getDefault().getDialogSettings();
	}
}
