/*
 * Supplies an integrated-app site that keeps all of its parent class's behaviour and adds only its
 * icon, looked up in the plugin's shared image registry.
 */
package com.galroto.ee.integratedapps;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.Activator;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import org.eclipse.swt.graphics.Image;

public class OrchestrateSite extends IntegratedAppSite {

    public OrchestrateSite(PluggableComponentRow pluggableComponent,
            LinkPluggableComponentRow linkPluggableComponent, IGalroToSite parentSite) {
        super(pluggableComponent, linkPluggableComponent, parentSite);
    }

    @Override
    public Image getImage() {
        // The icon is fetched by its file-name key; JFace's ImageRegistry returns null when
        // nothing is registered under that key.
        return Activator.getDefault().getImageRegistry().get("orchestrate.gif");
    }
}
