/*
 * Root edit part that answers adapter requests for AutoexposeHelper with a
 * ViewportAutoexposeHelper, so the viewport scrolls automatically during drags near its edges.
 */
package com.galroto.ee.editor;

import org.eclipse.gef.AutoexposeHelper;
import org.eclipse.gef.editparts.ScalableRootEditPart;
import org.eclipse.gef.editparts.ViewportAutoexposeHelper;

public class TaskBoardScalableRootEditPart extends ScalableRootEditPart {

	@Override
    public Object getAdapter(Class key) {
		if (key == AutoexposeHelper.class) {
			return new ViewportAutoexposeHelper(this);
        }
		return super.getAdapter(key);
	}

}
