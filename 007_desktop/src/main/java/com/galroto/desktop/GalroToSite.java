package com.galroto.desktop;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * Base class of the sites: keeps the parent, the text, the image and the URL,
 * fetches the children lazily through {@link #getChildSites()} and shows the
 * description and URL in the Properties view.
 */
public class GalroToSite implements IGalroToSite, IPropertySource, IWorkbenchAdapter, Comparable<Object> {

	public static String P_ID_DESCRIPTION = "description"; //$NON-NLS-1$

	public static String P_DESCRIPTION = Messages.GalroToSite_description;

	public static String P_ID_URL = "url"; //$NON-NLS-1$

	public static String P_URL = Messages.GalroToSite_url;

	/**
	 * The property descriptors every site has; subclasses copy them into their
	 * own list and add theirs.
	 */
	protected static List<PropertyDescriptor> descriptors = new ArrayList<PropertyDescriptor>();

	static {
		descriptors.add(new PropertyDescriptor(P_ID_DESCRIPTION, P_DESCRIPTION));
		descriptors.add(new PropertyDescriptor(P_ID_URL, P_URL));
	}

	/**
	 * The fetched children, <code>null</code> until fetched or after
	 * {@link #refresh()}.
	 */
	protected volatile IGalroToSite[] children;

	private IGalroToSite parent;

	private String text;

	private Image image;

	private String siteUrl;

	/**
	 * Fetch the children of this site; called once until the next
	 * {@link #refresh()}. May run outside the UI thread.
	 */
	protected IGalroToSite[] getChildSites() {
		return new IGalroToSite[0];
	}

	/**
	 * The children, fetched on the first call. An error while fetching gives
	 * a single {@link ExceptionSite} child.
	 */
	public IGalroToSite[] getChildren() {
		IGalroToSite[] result = children;
		if (result == null) {
			try {
				result = getChildSites();
				if (result == null) {
					result = new IGalroToSite[0];
				}
			} catch (RuntimeException e) {
				Activator.log(e);
				ExceptionSite exceptionSite = new ExceptionSite(e);
				exceptionSite.setParent(this);
				result = new IGalroToSite[] { exceptionSite };
			}
			children = result;
		}
		return result;
	}

	public boolean hasChildren() {
		return false;
	}

	public void refresh() {
		children = null;
	}

	public IGalroToSite getParent() {
		return parent;
	}

	public void setParent(IGalroToSite parent) {
		this.parent = parent;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Image getImage() {
		return image;
	}

	public void setImage(Image image) {
		this.image = image;
	}

	public Font getFont() {
		return null;
	}

	public Color getForeground() {
		return null;
	}

	public String getSiteUrl() {
		return siteUrl;
	}

	public void setSiteUrl(String siteUrl) {
		this.siteUrl = siteUrl;
	}

	/**
	 * Expand or collapse the site in a tree.
	 */
	public void doubleClick(StructuredViewer viewer) {
		if (viewer instanceof AbstractTreeViewer && hasChildren()) {
			AbstractTreeViewer treeViewer = (AbstractTreeViewer) viewer;
			treeViewer.setExpandedState(this, !treeViewer.getExpandedState(this));
		}
	}

	public boolean canDrop(DropTargetEvent event) {
		return false;
	}

	public void drop(DropTargetEvent event) {
		// nothing can be dropped here
	}

	public IActionDelegate getDeleteAction() {
		return null;
	}

	/**
	 * Sites are sorted by their text, ignoring case.
	 */
	public int compareTo(Object compareToObject) {
		String text1 = getText() == null ? "" : getText(); //$NON-NLS-1$
		String text2 = ""; //$NON-NLS-1$
		if (compareToObject instanceof IGalroToSite && ((IGalroToSite) compareToObject).getText() != null) {
			text2 = ((IGalroToSite) compareToObject).getText();
		}
		return text1.compareToIgnoreCase(text2);
	}

	/**
	 * Two sites are equal when they are of the same class, have the same text
	 * and URL and equal parents: a refreshed child then stands for the one it
	 * replaces (the tree keeps it expanded and selected).
	 */
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		GalroToSite other = (GalroToSite) obj;
		return Objects.equals(getText(), other.getText()) && Objects.equals(getSiteUrl(), other.getSiteUrl())
				&& Objects.equals(getParent(), other.getParent());
	}

	public int hashCode() {
		return Objects.hashCode(getText());
	}

	public String toString() {
		return getText() == null ? super.toString() : getText();
	}

	// IPropertySource: the Properties view of the selected site

	public Object getEditableValue() {
		return this;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return descriptors.toArray(new IPropertyDescriptor[descriptors.size()]);
	}

	public Object getPropertyValue(Object propKey) {
		if (P_ID_DESCRIPTION.equals(propKey)) {
			return getText() == null ? "" : getText(); //$NON-NLS-1$
		}
		if (P_ID_URL.equals(propKey)) {
			return getSiteUrl() == null ? "" : getSiteUrl(); //$NON-NLS-1$
		}
		return null;
	}

	public boolean isPropertySet(Object id) {
		return false;
	}

	public void resetPropertyValue(Object id) {
		// read only
	}

	public void setPropertyValue(Object id, Object value) {
		// read only
	}

	// IWorkbenchAdapter: lets workbench viewers and the deferred tree content
	// manager show sites

	public Object[] getChildren(Object o) {
		return getChildren();
	}

	public ImageDescriptor getImageDescriptor(Object object) {
		Image siteImage = getImage();
		return siteImage == null ? null : ImageDescriptor.createFromImage(siteImage);
	}

	public String getLabel(Object o) {
		return getText();
	}

	public Object getParent(Object o) {
		return getParent();
	}
}
