/*
 * A user-defined saved query node with a fixed sequence of 999. Its clone picks the plain or
 * project-specific subclass from the query's project id. Equality compares project id, tracker id,
 * text, and parent when both parents are set.
 */
package com.galroto.ee;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.DeleteTrackerQueryAction;
import com.galroto.ee.model.Query;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

public class UserQuerySite extends QuerySite {

	public UserQuerySite() {
	}

	public UserQuerySite(String name, Query query) {
		// Sequence 999 puts this query after the built-in query nodes whose sequence is lower.
		super(name, query, 999);
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(
				"user_query.gif");
	}

	public IActionDelegate getDeleteAction() {
		// The action is set up with the view's current selection, not with this node.
		DeleteTrackerQueryAction deleteAction = new DeleteTrackerQueryAction();
		deleteAction.selectionChanged(null, GalroToSiteView.getView()
				.getSelection());
		return deleteAction;
	}

	public int compareTo(Object compareToObject) {
		// Sorts before tracker nodes and after anything that is not a query. Two user queries
		// compare by text. Against other query sites, only sequences count and the result is never
		// 0; for example, 999 against 5 gives 1.
		if (compareToObject instanceof TrackerSite)
			return -1;
		else if (!(compareToObject instanceof IQuerySite))
			return 1;
		else {
			if (compareToObject instanceof UserQuerySite) {
				return this.getText().compareTo(
						((UserQuerySite) compareToObject).getText());
			} else if (this.getSequence() > ((QuerySite) compareToObject)
					.getSequence()) {
				return 1;
			} else {
				return -1;
			}
		}
	}
	
	protected Object clone() throws CloneNotSupportedException {
		// A null project id gives a plain UserQuerySite; otherwise a ProjectSpecificUserQuerySite.
		// Both receive the Query returned by getQuery.
		UserQuerySite clone;
		if (this.getQuery().getProjectId() == null) {
			clone = new UserQuerySite(
					this.getText(), this.getQuery());
		} else {
			clone = new ProjectSpecificUserQuerySite(
					this.getText(), this.getQuery());
		}
		// Only the site URL and node are copied; the parent is left for the caller to set.
		clone.setSiteUrl(this.getSiteUrl());
		clone.setNode(this.getNode());
		return clone;
	}
	
	public boolean equals(Object obj) {
		if (!(obj instanceof UserQuerySite))
			return false;
		
		UserQuerySite compareTo = (UserQuerySite) obj;
		// Project ids and tracker ids must be null on both sides or equal; the four checks below
		// reject the mixed null cases first.
		if (compareTo.getQuery().getProjectId() == null
				&& this.getQuery().getProjectId() != null)
			return false;
		
		if (this.getQuery().getProjectId() == null
				&& compareTo.getQuery().getProjectId() != null)
			return false;
		
		if (compareTo.getQuery().getTrackerId() == null
				&& this.getQuery().getTrackerId() != null)
			return false;
		
		if (this.getQuery().getTrackerId() == null
				&& compareTo.getQuery().getTrackerId() != null)
			return false;
		
		if (this.getQuery().getProjectId() != null
				&& !this.getQuery().getProjectId().equals(compareTo.getQuery().getProjectId()))
			return false;
		
		if (this.getQuery().getTrackerId() != null
				&& !this.getQuery().getTrackerId().equals(compareTo.getQuery().getTrackerId()))
			return false;
		
		// Matching text is also required, so identical queries with different names are different.
		if (!this.getText().equals(compareTo.getText()))
			return false;
		
		// the query under another parent (its tracker, Site-wide Queries) is another node
		if (this.getParent() != null && compareTo.getParent() != null
				&& !this.getParent().equals(compareTo.getParent()))
			return false;
		
		return true;
	}
}
