package com.galroto.ee;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A discussion forum of a project; double-clicking it opens it in the web
 * browser.
 */
public class ForumSite extends AbstractSourceForgeSite implements ISourceForgeObjectSite {

	public static String P_ID_ID = "id"; //$NON-NLS-1$

	public static String P_ID = Messages.ForumSite_fileId;

	public static String P_ID_TITLE = "title"; //$NON-NLS-1$

	public static String P_TITLE = Messages.ForumSite_title;

	public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();

	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TITLE, P_TITLE));
	}

	private final String id;

	private final String path;

	/**
	 * @param path
	 *            the forum's path on the server (e.g.
	 *            <code>projects.alpha/discussion.forum1001</code>)
	 */
	public ForumSite(String forumId, String title, String path) {
		this.id = forumId;
		this.path = path;
		setText(title);
	}

	public String getId() {
		return id;
	}

	public String getObjectId() {
		return id;
	}

	public boolean hasChildren() {
		return false;
	}

	public Image getImage() {
		return Activator.getDefault().getImageRegistry().get(Activator.IMG_FORUM);
	}

	public String getSiteUrl() {
		return getUrl("sf/discussion/do/listTopics/"); //$NON-NLS-1$
	}

	/**
	 * The URL of the page that starts a new topic in the forum.
	 */
	public String getCreateTopicUrl() {
		return getUrl("sf/discussion/do/createTopic/"); //$NON-NLS-1$
	}

	private String getUrl(String page) {
		String url = getConnectionUrl();
		return (url.endsWith("/") ? url : url + "/") + page + path; //$NON-NLS-1$ //$NON-NLS-2$
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	public Object getPropertyValue(Object propKey) {
		if (P_ID_ID.equals(propKey)) {
			return id;
		}
		if (P_ID_TITLE.equals(propKey)) {
			return getText();
		}
		return super.getPropertyValue(propKey);
	}
}
