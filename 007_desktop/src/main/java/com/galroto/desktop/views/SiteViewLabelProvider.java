/*
 * Supplies the labels of the sites tree: a site gives its own text, image, font and foreground
 * colour, while any other element is labelled by its IWorkbenchAdapter when it adapts to one, and
 * otherwise by LabelProvider's defaults.
 */
package com.galroto.desktop.views;

import com.galroto.desktop.IGalroToSite;

import org.eclipse.core.runtime.Adapters;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.model.IWorkbenchAdapter;

/**
 * Labels of sites: their text, image, font and colour. Other elements (such
 * as the "Pending..." placeholder of children being fetched) are shown
 * through their workbench adapter.
 */
public class SiteViewLabelProvider extends LabelProvider implements IFontProvider, IColorProvider {

	public String getText(Object element) {
		if (element instanceof IGalroToSite) {
			String text = ((IGalroToSite) element).getText();
			return text == null ? "" : text; //$NON-NLS-1$
		}
		// Adapters.adapt also asks the adapter manager, so a placeholder need not implement the
		// interface itself; with no adapter, the label is the element's toString.
		IWorkbenchAdapter adapter = Adapters.adapt(element, IWorkbenchAdapter.class);
		if (adapter != null) {
			return adapter.getLabel(element);
		}
		return super.getText(element);
	}

	public Image getImage(Object element) {
		if (element instanceof IGalroToSite) {
			return ((IGalroToSite) element).getImage();
		}
		return super.getImage(element);
	}

	public Font getFont(Object element) {
		return element instanceof IGalroToSite ? ((IGalroToSite) element).getFont() : null;
	}

	public Color getForeground(Object element) {
		return element instanceof IGalroToSite ? ((IGalroToSite) element).getForeground() : null;
	}

	/**
	 * No element sets a background, so the viewer's own colour always shows.
	 */
	public Color getBackground(Object element) {
		return null;
	}
}
