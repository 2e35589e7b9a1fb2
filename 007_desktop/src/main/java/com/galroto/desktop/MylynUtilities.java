package com.galroto.desktop;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Image;

/**
 * Helpers for the Mylyn task UI.
 */
public class MylynUtilities {

	private static final Map<ImageDescriptor, Image> images = new HashMap<ImageDescriptor, Image>();

	private MylynUtilities() {
	}

	/**
	 * The image of a Mylyn image descriptor (e.g. one of
	 * <code>TasksUiImages</code>), made once and shared.
	 */
	public static synchronized Image getImage(ImageDescriptor descriptor) {
		if (descriptor == null) {
			return null;
		}
		return images.computeIfAbsent(descriptor, d -> JFaceResources.getResources().createImageWithDefault(d));
	}
}
