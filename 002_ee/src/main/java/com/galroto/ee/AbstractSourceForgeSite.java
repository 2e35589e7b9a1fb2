/*
 * Provides the shared behaviour for tree sites that sit under a source forge site: parent wiring
 * of children, deferred child fetching, sort order, equality, and connection details taken from
 * the nearest parent that provides them. Lookups climb the parent chain: getSourceForgeSite finds
 * the enclosing source forge site, which in turn selects the SoapClient used by subclasses and the
 * static drop helpers. The drop helpers read the "sfeeId:" text of dragged sites, or their task
 * ids, and hand them to association or dependency actions, or to the SOAP client, against the drop
 * target.
 */
package com.galroto.ee;

import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ICeeSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.actions.CreateAssociationAction;
import com.galroto.ee.actions.CreateDependencyAction;
import com.galroto.ee.actions.OpenWithWebBrowserAction;
import com.galroto.ee.integratedapps.IIntegratedAppSite;
import com.galroto.ee.tracker.core.Keystore;
import com.galroto.ee.webclient.SoapClient;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;

/**
 * Superclass of sites off of a source forge site.
 */
public abstract class AbstractSourceForgeSite extends GalroToSite implements ISourceForgeSiteChild, IDeferredWorkbenchAdapter, IConnectionInfoProvider {

	/**
	 * Starts true; no code shown here reads it besides its own getter and setter.
	 */
	private boolean expandable = true;
	
	public boolean isExpandable() {
		return expandable;
	}

	public void setExpandable(boolean expandable) {
		this.expandable = expandable;
	}
	
	/**
	 * Get the connection info provider, which is the parent of this site.
	 */
	protected IConnectionInfoProvider getConnectionInfoProvider() {
		// Null when the parent is missing or does not provide connection info, which makes the
		// getters below return null.
		return getParent() instanceof IConnectionInfoProvider ? (IConnectionInfoProvider)getParent() : null;
	}
		
	/**
	 * Overridden to set the parent on all child sites.
	 */
	public IGalroToSite[] getChildren() {
		// Taken before super.getChildren() fills the inherited children cache, so parents are set
		// only on the call that first builds the children, not on cached reads.
		boolean setParent = children == null;
		IGalroToSite[] result = super.getChildren();
		if (setParent) {
			for (IGalroToSite site : result) {
				// Children of the ICeeSite type keep whatever parent they already had.
				if (!(site instanceof ICeeSite)) {
					site.setParent(this);
				}
			}
		}
		return result;
	}
	
	/**
	 * The object argument is ignored; all children are fetched through getChildren and passed to
	 * the collector in one batch.
	 */
	public void fetchDeferredChildren(Object object,
			IElementCollector collector, IProgressMonitor monitor) {
		
		IGalroToSite[] sites = getChildren();
		collector.add(sites, monitor);
	}

	public ISchedulingRule getRule(Object object) {
		// No scheduling rule, so deferred fetches of different sites are not serialised against
		// each other.
		return null;
	}

	public boolean isContainer() {
		return hasChildren();
	}

	public void doubleClick(StructuredViewer viewer) {
		OpenWithWebBrowserAction.OpenSsoUrl(getSourceForgeSite(),getSiteUrl());
	}

	/**
	 * Overridden to float new query site to top.
	 */
	public int compareTo(Object compareToObject) {
		
		// A positive result sorts this site after any query or query category site; a negative one
		// sorts it before integrated app sites; anything else uses the superclass order.
		if (compareToObject instanceof QuerySite || compareToObject  instanceof QueryCategorySite) {
			return 1;
		} 
		
		if (compareToObject instanceof IIntegratedAppSite) {
			return -1;
		}

		return super.compareTo(compareToObject);
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get("folder-item.gif");
	}
	
	/**
	 * Get the project id this site belongs to.
	 */
	public String getProjectId() {
		// Recurses up while parents are AbstractSourceForgeSite, so the id comes from the first
		// ancestor that overrides this method with its own answer; null if the chain leaves that
		// type first.
		if (getParent() instanceof AbstractSourceForgeSite) {
			return ((AbstractSourceForgeSite)getParent()).getProjectId();
		}
		return null;
	}

	public SourceForgeSite getSourceForgeSite() {
		IGalroToSite parent = getParent();
		// A ProjectSite that has a source forge site wins; one without it is skipped and the walk
		// continues upward. Null when no ancestor qualifies.
		while (parent != null) {
			if (parent instanceof ProjectSite) {
				SourceForgeSite sourceForgeSite = ((ProjectSite)parent).getSourceForgeSite();
				if (sourceForgeSite != null) {
					return sourceForgeSite;
				}
			}
			
			if (parent instanceof SourceForgeSite) {
				return (SourceForgeSite)parent;
			}
			parent = parent.getParent();
		}
		return null;
	}
	
	/**
	 * Check if this supports CTF 8.0 REST operations
	 */
	protected boolean supportsRest() {
		SourceForgeSite ctfSite = getSourceForgeSite();
		// False rather than an exception when there is no enclosing site or no client for it.
		SoapClient sc = ctfSite == null ? null : SoapClient.getSoapClient(ctfSite);
		if (sc != null && sc.supports80()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Create associations with a list of source forge items
	 * @param originId
	 * @param draggedSites
	 * @param dropTarget
	 */
	public static void createAssociations(String originId, IGalroToSite[] draggedSites, AbstractSourceForgeSite dropTarget) {
		
		List<String> ids = new ArrayList<String>();
		for (IGalroToSite site : draggedSites) {
			// Only dragged sites whose text carries the "sfeeId:" prefix count; cutting 7
			// characters removes exactly that prefix, so "sfeeId:artf12" yields "artf12".
			if (site.getText().startsWith("sfeeId:")) {
				ids.add(site.getText().substring(7));
			}
		}

		// Nothing happens when no dragged item has the prefix; otherwise the one origin is
		// associated with every target, sorted by id.
		if (ids.size() > 0) {
			String[] originIds = new String[]{originId};
			String[] targetIds = new String[ids.size()];
			ids.toArray(targetIds);
			Arrays.sort(targetIds);

			CreateAssociationAction createAssociationAction = new CreateAssociationAction();
			createAssociationAction.setOrigin(originIds);
			createAssociationAction.setTarget(targetIds);
			createAssociationAction.setSfeeSite(dropTarget);
			createAssociationAction.run(null);
		}
	}
	
	/**
	 * Create dependencies with a list of source forge items
	 * @param draggedSites
	 * @param dropTarget
	 */
	public static void createDependencies(IGalroToSite[] draggedSites, DependenciesSite dropTarget) {

		List<String> ids = new ArrayList<String>();
		for (IGalroToSite site : draggedSites) {
			// Unlike associations, only artifact ids are accepted, while the same 7-character cut
			// keeps the "artf" part of the id.
			if (site.getText().startsWith("sfeeId:artf")) {
				ids.add(site.getText().substring(7));
			}
		}

		if (ids.size() > 0) {
			String parentId = null;		
			String[] childIds = null;		
			
			// type 0: the drop target lists the children of its artifact
			if (dropTarget.getType() == 0) {
				parentId = dropTarget.getArtifactId();
				childIds = new String[ids.size()];
				ids.toArray(childIds);
				Arrays.sort(childIds);
			} else {
				// For any type other than 0 only the first dropped artifact becomes the parent of
				// the target artifact; further dropped ids are ignored.
				parentId = ids.get(0);
				childIds = new String[]{dropTarget.getArtifactId()};
			}

			CreateDependencyAction createDependencyAction = new CreateDependencyAction();
			createDependencyAction.setParentId(parentId);
			createDependencyAction.setChildIds(childIds);
			createDependencyAction.setSfeeSite(dropTarget);
			createDependencyAction.run(null);
		}
	}
	
	/**
	 * Creates the dependencies of the tasks dropped on the dependencies of a
	 * task: they follow it (children) or precede it (parents).
	 * 
	 * @param draggedSites
	 * @param dropTarget
	 */
	public static void createTaskDependencies(IGalroToSite[] draggedSites, TaskDependenciesSite dropTarget) {
		SoapClient soapClient = SoapClient.getSoapClient(dropTarget.getSourceForgeSite());
		try {
			for (IGalroToSite site : draggedSites) {
				// Nested task-dependency containers are skipped even if they are tasks themselves.
				if (site instanceof ISfeeTask && !(site instanceof TaskDependenciesSite)) {
					String taskId = ((ISfeeTask) site).getId();
					// For a CHILD container the target task goes first and the dropped task
					// second; for any other type the order is swapped.
					if (dropTarget.getType() == TaskDependenciesSite.CHILD) {
						soapClient.createTaskDependency(dropTarget.getTaskId(), taskId);
					} else {
						soapClient.createTaskDependency(taskId, dropTarget.getTaskId());
					}
				}
			}
			// Runs once after all dependencies are created; a RemoteException stops the remaining
			// items and skips this refresh.
			dropTarget.refresh();
		} catch (RemoteException e) {
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	/**
	 * Override to compare based on text, base URL and user id.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof AbstractSourceForgeSite) {
			AbstractSourceForgeSite compareTo = (AbstractSourceForgeSite)obj;
			IGalroToSite parent = getParent();
			// Parents are compared only when both are set, so a site without a parent is not
			// rejected here.
			if (parent != null) {
				IGalroToSite compareToParent = compareTo.getParent();
				
				if (compareToParent != null) {
					if (!compareToParent.equals(parent)) {
						return false;
					}
				}
			}

			// When both sites have an enclosing source forge site, equality is the concatenation
			// of text, URL and user id; a missing own URL falls back to the source forge site URL.
			if (getSourceForgeSite() != null && compareTo.getSourceForgeSite() != null) {
				String url1 = getSiteUrl() == null ? getSourceForgeSite().getSiteUrl() : getSiteUrl();
				String url2 = compareTo.getSiteUrl() == null ? compareTo.getSourceForgeSite().getSiteUrl() : compareTo.getSiteUrl();
				return (getText() + url1 + getUserId()).equals(compareTo.getText() + url2 + compareTo.getUserId());
			}
		}
		return super.equals(obj);
	}
	
	public String getConnectionUrl() {
		// Without a provider the URL comes from the enclosing source forge site, while password,
		// user id and keystore below come back as null.
		return getConnectionInfoProvider() == null ? getSourceForgeSite().getSiteUrl() :  getConnectionInfoProvider().getConnectionUrl();
	}

	public String getPassword() {
		return getConnectionInfoProvider() == null ? null : getConnectionInfoProvider().getPassword();
	}

	public String getUserId() {
		return getConnectionInfoProvider() == null ? null :  getConnectionInfoProvider().getUserId();
	}

	public Keystore getKeystore() {
		return getConnectionInfoProvider() == null ? null : getConnectionInfoProvider().getKeystore();
	}
}
