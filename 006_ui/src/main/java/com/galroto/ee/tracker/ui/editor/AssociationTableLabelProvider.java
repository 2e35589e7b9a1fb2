/*
 * Supplies per-column text, images and colors for a table of Association rows. Column 0 shows only
 * a status icon. Columns 1 to 5 show text read from the association. Colors come from the wrapped
 * decorating provider, so every cell in a row gets the same color.
 */
package com.galroto.ee.tracker.ui.editor;

import com.galroto.ee.tracker.core.model.Association;
import com.galroto.ee.tracker.ui.TrackerUIPlugin;

import org.eclipse.jface.viewers.DecoratingLabelProvider;
import org.eclipse.jface.viewers.ILabelDecorator;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITableColorProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;

public class AssociationTableLabelProvider extends DecoratingLabelProvider
        implements ITableColorProvider, ITableLabelProvider {

    /**
     * Creates the label provider.
     * 
     * @param provider
     * @param decorator
     */
    public AssociationTableLabelProvider(ILabelProvider provider, ILabelDecorator decorator) {
        super(provider, decorator);
    }

    /**
     * {@inheritDoc}
     */
    public Color getBackground(Object element, int columnIndex) {
        // The column index is ignored, giving the whole row one background color.
        return super.getBackground(element);
    }

    /**
     * {@inheritDoc}
     */
    public Color getForeground(Object element, int columnIndex) {
        return super.getForeground(element);
    }

    /**
     * {@inheritDoc}
     */
    public Image getColumnImage(Object element, int columnIndex) {
    	 // isNew is checked before isDeleted, so an association flagged as both gets the added
    	 // icon. Only column 0 has an icon.
    	 switch (columnIndex) {
         case 0:
             Association assc = (Association) element;
             String iconKey;
             if (assc.isNew()) {
                 iconKey = "icon-association_added";
             } else if (assc.isDeleted()) {
                 iconKey = "icon-association_deleted";
             } else {
                 iconKey = "icon-association_synched";
             }
             // Looks the icon key up in the plugin's image registry, which returns null for an
             // unregistered key.
             return TrackerUIPlugin.getDefault().getImageRegistry().get(iconKey);
         }
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getColumnText(Object element, int columnIndex) {
    	Association assc = ((Association) element);
        switch(columnIndex) {
        case 0:
            // Column 0 stays blank because its icon alone shows the state.
            return ""; //$NON-NLS-1$
        case 1:
            return assc.getTargetItem();
        case 2:
            return assc.getTargetTitle();
        case 3:
            return assc.getCreatedBy();
        case 4:
            return assc.getCreated();
        case 5:
            return assc.getDescription();
        default:
            // Indexes beyond column 5 show empty text.
            return ""; //$NON-NLS-1$
        }
    }
}
