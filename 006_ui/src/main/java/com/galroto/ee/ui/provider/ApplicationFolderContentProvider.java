package com.galroto.ee.ui.provider;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.ui.model.BaseWorkbenchContentProvider;

/**
 * The content of a tree of the application folders of a project (input: a
 * {@link ProjectApplicationFolderProvider}). Inactive (hidden or frozen)
 * planning folders are left out unless they are asked for.
 */
public class ApplicationFolderContentProvider extends BaseWorkbenchContentProvider {

	private boolean showInactive;

	/**
	 * @param showInactive
	 *            whether hidden and frozen planning folders are shown
	 */
	public void setShowInactive(boolean showInactive) {
		this.showInactive = showInactive;
	}

	public boolean isShowInactive() {
		return showInactive;
	}

	@Override
	public Object[] getChildren(Object element) {
		Object[] children = super.getChildren(element);
		if (showInactive) {
			return children;
		}
		List<Object> active = new ArrayList<Object>(children.length);
		for (Object child : children) {
			if (!(child instanceof PlanningFolderProvider)
					|| !((PlanningFolderProvider) child).getPlanningFolder().isHiddenOrFrozen()) {
				active.add(child);
			}
		}
		return active.toArray();
	}

}
