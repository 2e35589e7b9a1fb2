/*
 * A leaf tree node for one Orchestrate component linked to a project, labelled with the
 * component's name and drawn with a fixed image. It keeps the pluggable and link rows given at
 * construction, plus a permission list that is set afterwards. Until setPermissions gets a
 * non-empty list, canView returns false.
 */
package com.galroto.ee.orchestrate;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.Activator;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.util.List;

import org.eclipse.swt.graphics.Image;

public class OrchestrateSite extends AbstractSourceForgeSite {

	private PluggableComponentRow pluggableComponentRow;

	private LinkPluggableComponentRow linkPluggableComponentRow;

	private List<String> permissions;

	public OrchestrateSite(PluggableComponentRow pluggableComponentRow,
			LinkPluggableComponentRow linkPluggableComponentRow,
			IGalroToSite parent) {
		// The parent is the project node this component belongs to.
		super.setParent(parent);
		this.pluggableComponentRow = pluggableComponentRow;
		this.linkPluggableComponentRow = linkPluggableComponentRow;
	}

	@Override
	public String getText() {
		return pluggableComponentRow.getName();
	}

	@Override
	public boolean hasChildren() {
		return false;
	}

	@Override
	public Image getImage() {
		return Activator.getDefault().getImageRegistry()
				.get("orchestrate.gif");
	}

	/**
	 * @return the pluggableComponentRow
	 */
	public PluggableComponentRow getPluggableComponentRow() {
		return pluggableComponentRow;
	}

	/**
	 * @return the linkPluggableComponentRow
	 */
	public LinkPluggableComponentRow getLinkPluggableComponentRow() {
		return linkPluggableComponentRow;
	}

	public void setPermissions(List<String> permissions) {
		// The caller's list is kept by reference rather than copied, so later changes to it show
		// up here.
		this.permissions = permissions;
	}

	public boolean hasPermission(String permission) {
		// A null list means no permission is granted.
		if (permissions != null && permissions.contains(permission)) {
			return true;
		}
		return false;
	}

	public boolean canView() {
		// True exactly when a non-null, non-empty list was set; which permissions it contains
		// doesn't matter.
		if (permissions != null) {
			if (permissions.size() > 0) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
