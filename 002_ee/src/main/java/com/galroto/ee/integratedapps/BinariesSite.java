/*
 * Integrated app site node that uses the shared IntegratedAppSite behaviour for its text, base
 * URL, rows and ordering, and only supplies its own icon.
 */
package com.galroto.ee.integratedapps;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import org.eclipse.swt.graphics.Image;

/**
 * EE Binaries Site
 */
public class BinariesSite extends IntegratedAppSite {

    public BinariesSite(PluggableComponentRow pluggableComponentRow,
            LinkPluggableComponentRow linkPluggableComponentRow,
            IGalroToSite parent) {
        // The component row supplies the node's text and base URL; the parent becomes the site's
        // parent in the tree.
        super(pluggableComponentRow, linkPluggableComponentRow, parent);
    }

    @Override
    public Image getImage() {
        // The icon is looked up by key in the plugin's image registry, which gives null if nothing
        // is registered under that key.
        return com.galroto.ee.Activator.getDefault().getImageRegistry()
                .get("binaries.gif");
    }

}
