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
 * EE Events Site
 */
public class EventsSite extends IntegratedAppSite {

    public EventsSite(PluggableComponentRow pluggableComponentRow,
            LinkPluggableComponentRow linkPluggableComponentRow,
            IGalroToSite parent) {
        super(pluggableComponentRow, linkPluggableComponentRow, parent);
    }

    @Override
    public Image getImage() {
        // The icon is looked up by key in the plugin's image registry, which gives null if nothing
        // is registered under that key.
        return com.galroto.ee.Activator.getDefault().getImageRegistry()
                .get("orchestrate.gif");
    }

}
