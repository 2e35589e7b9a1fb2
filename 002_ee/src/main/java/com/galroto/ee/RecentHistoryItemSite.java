/*
 * A leaf node for a non-artifact recent-history entry, holding its object id, title and history
 * position. Its label joins id and title with ": ", so id doc12 and title Spec give "doc12: Spec".
 * The icon is looked up by id and falls back to the default image.
 */
package com.galroto.ee;

import org.eclipse.swt.graphics.Image;

/**
 * Site that represents an object of a SourceForge instance.
 * 
 */
public class RecentHistoryItemSite extends AbstractSourceForgeSite implements ISourceForgeObjectSite {

	private String id;
	private String title;
	private int sequence;
	
	public RecentHistoryItemSite(String id, String title, int seq) {
		super();
		this.id = id;
		this.title = title;
		this.sequence = seq;
	}

	public String getText() {
		return id + ": " + title;
	}

	public Image getImage() {
		Image image = Activator.getDefault().getImageForId(id);
		if (image != null) {
			return image;
		} else {
			return super.getImage();
		}
	}

	public boolean hasChildren() {
		return false;
	}
	
	public String getObjectId() {
		return id;
	}
	
	public int getSequence() {
		return sequence;
	}
}
