package com.galroto.desktop;

import org.eclipse.swt.graphics.Image;

/**
 * Overlays extra information onto the image of an object.
 */
public interface IDecorator {

	/**
	 * The decorated image of the object, or the given image if it needs no
	 * decoration.
	 */
	public Image getImage(Image image, Object obj);
}
