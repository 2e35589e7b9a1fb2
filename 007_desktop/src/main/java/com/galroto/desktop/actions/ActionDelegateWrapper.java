package com.galroto.desktop.actions;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IActionDelegate;

/**
 * An action running an action delegate, so that a delegate (already given its
 * selection) can be put into a menu.
 */
public class ActionDelegateWrapper extends Action {

	private IActionDelegate delegate;

	public ActionDelegateWrapper(String text, ImageDescriptor image, IActionDelegate delegate) {
		super(text, image);
		this.delegate = delegate;
	}

	public void run() {
		delegate.run(this);
	}
}
