package com.galroto.ee;

import com.galroto.desktop.IDecorator;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.model.PlanningFolder;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.CompositeImageDescriptor;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * This class is responsible for overlaying extra information onto the images
 * of locked documents, foreign artifacts and frozen planning folders.
 * 
 */
public class TeamForgeDecorator implements IDecorator {

	/** a map from (overlay key) -> (overlayed image) */
	private Map<String, Image> imageMap = new HashMap<String, Image>();
	
	public static final String FROZEN_PLANNING_FOLDER = "frozenPf";

	/**
	 * Return a decorated image based on the given obj.
	 * 
	 * @param image
	 *            The base image.
	 * @param obj
	 *            The object to be decorated.
	 * @return An overlayed image or the base image if no overlay is present.
	 */
	public Image getImage(Image image, Object obj) {
		Image temp = null;
		if (obj instanceof DocumentFileSite) {
			DocumentFileSite fileSite = (DocumentFileSite) obj;
			if (!fileSite.getDocument().isLocked()) {
				return image;
			}

			String key;
			if (fileSite.getExtension() != null) {
				key = fileSite.getExtension();
			} else if (fileSite.isUrlDocument()) {
				// URL docs have no extension
				key = "urlDocument";
			} else {
				key = "document";
			}

			temp = imageMap.get(key);

			if (temp == null) {
				TeamForgeCompositeImage fcd = new TeamForgeCompositeImage(
						image, Activator.getDefault().getImage("lock.gif"), 0,
						0);
				temp = fcd.createImage();

				if (temp != null) {
					imageMap.put(key, temp);
				}

			}
			return temp;
		} else if (obj instanceof Artifact) {
			Artifact artifact = (Artifact) obj;
			if (artifact.getProjectId() == null) {
				String key = "alienArtifact." + artifact.getTrackerId();
				temp = imageMap.get(key);
				if (temp == null) {
					TeamForgeCompositeImage fcd = new TeamForgeCompositeImage(
							image, Activator.getDefault().getImage(
									"alien_artifact_overlay.gif"), 8, 8);
					temp = fcd.createImage();

					if (temp != null) {
						imageMap.put(key, temp);
					}
				}
				return temp;
			}
			else {
				return image;
			}
		} else if (obj instanceof PlanningFolder) {
			PlanningFolder pf = (PlanningFolder) obj;
			if (pf.isFrozen()) {
				String key = FROZEN_PLANNING_FOLDER + pf.getFolderType();
				temp = imageMap.get(key);
				if (temp == null) {
					TeamForgeCompositeImage fcd = new TeamForgeCompositeImage(
							image, Activator.getDefault().getImage("lock.gif"),
							0, 0);
					temp = fcd.createImage();

					if (temp != null) {
						imageMap.put(key, temp);
					}
				}
				return temp;
			}
			return image;
		}

		return image;
	}

	/**
	 * dispose all images in the image map.
	 */
	public void disposeImages() {
		Collection<Image> images = imageMap.values();
		for (Image image : images) {
			if (!image.isDisposed()) {
				image.dispose();
			}
		}
	}

	/**
	 * Overlay an image ontop of another image.
	 */
	class TeamForgeCompositeImage extends CompositeImageDescriptor {
		private Image baseImage;
		private Image overlayImage;
		private int overlayX, overlayY;

		public TeamForgeCompositeImage(Image baseImage, Image overlayImage,
				int overlayX, int overlayY) {
			this.baseImage = baseImage;
			this.overlayImage = overlayImage;
			this.overlayX = overlayX;
			this.overlayY = overlayY;
		}

		/**
		 * @see CompositeImageDescriptor#drawCompositeImage(int, int)
		 */
		@Override
		protected void drawCompositeImage(int width, int height) {
			// Draw the base image
			drawImage(baseImage.getImageData(), 0, 0);

			// Draw the over lay
			drawImage(overlayImage.getImageData(), overlayX, overlayY);
		}

		/**
		 * @see CompositeImageDescriptor#getSize()
		 */
		@Override
		protected Point getSize() {
			return new Point(baseImage.getBounds().width, baseImage.getBounds().height);
		}
	}
}
