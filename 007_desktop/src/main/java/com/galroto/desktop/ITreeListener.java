package com.galroto.desktop;

import org.eclipse.swt.widgets.Listener;

/**
 * A listener added to the tree of the Sites view, e.g. to paint over its
 * items. Contributed to the <code>com.galroto.desktop.treeListeners</code>
 * extension point.
 */
public interface ITreeListener extends Listener {

	/**
	 * The SWT event type to listen to, e.g. <code>SWT.PaintItem</code>.
	 */
	public int getListenerType();

	/**
	 * Whether the listener is needed on this platform.
	 */
	public boolean isNeeded();
}
