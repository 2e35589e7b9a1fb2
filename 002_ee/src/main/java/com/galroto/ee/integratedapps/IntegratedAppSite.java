/*
 * Base site node for an integrated application that holds the pluggable component row and its link
 * row. The parent is stored through setParent, the node has no children, and both its display text
 * and its base URL come from the component row. Sites are ordered by display text.
 */
package com.galroto.ee.integratedapps;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

/**
 * EE IntegratedApp Site
 */
public abstract class IntegratedAppSite extends AbstractSourceForgeSite implements IIntegratedAppSite {

    private PluggableComponentRow pluggableComponentRow;
    private LinkPluggableComponentRow linkPluggableComponentRow;
    
    /**
     * Neither row is checked for null here; getText and getBaseUrl read the component row when
     * they are called.
     */
    public IntegratedAppSite(PluggableComponentRow pluggableComponentRow, 
            LinkPluggableComponentRow linkPluggableComponentRow,
            IGalroToSite parent) {
        super.setParent(parent);
        this.pluggableComponentRow = pluggableComponentRow;
        this.linkPluggableComponentRow = linkPluggableComponentRow;
    }
    
    @Override
    public String getText() {
        return pluggableComponentRow.getName();
    }
    
    public boolean hasChildren() {
        return false;
    }


    public PluggableComponentRow getPluggableComponentRow() {
        return pluggableComponentRow;
    }

    public LinkPluggableComponentRow getLinkPluggableComponentRow() {
        return linkPluggableComponentRow;
    }
    
    
    public String getBaseUrl() {
        return pluggableComponentRow.getBaseurl();
    }
    
    /**
     * Objects that are not integrated app sites always compare as greater (1). A null text on this
     * site, or an object that is not a site, gives 0, and a null text on the other site gives 1.
     * Otherwise texts compare case-sensitively, so "Binaries" against "Events" gives a negative
     * value.
     */
    public int compareTo(Object compareToObject) {
        if (!(compareToObject instanceof IIntegratedAppSite)) {
            return 1;
        } else if (this.getText() == null || !(compareToObject instanceof IGalroToSite)) {
            return 0;
        }
        IGalroToSite compareToSite = (IGalroToSite)compareToObject;
        if (compareToSite.getText() == null) {
            return 1;
        }
        
        return this.getText().compareTo(compareToSite.getText());
    }
    
}
