package com.galroto.ee.integratedapps;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IIntegratedAppChildSiteProvider;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Integrated app child site provider
 */
public class IntegratedAppChildSiteProvider implements IIntegratedAppChildSiteProvider {

    private Map<SourceForgeSite, List<String>> pluggableComponentMap = new HashMap<SourceForgeSite, List<String>>();
    
    private Map<String, PluggableComponentRow> plugIdMap = new HashMap<String, PluggableComponentRow>();
    
    public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite, PluggableComponentRow[] pluggableComponents) {
        /*
         * Look up a plug id for each enabled events or binaries pluggable and remember it,
         * so that the linked pluggable components of a project can be matched later on.
         */
        
        // get the plug ids to be used later to link to the project / linkpluggablecomponentrow
        List<String> plugIdList = new ArrayList<String>();

        for (PluggableComponentRow pluggableComponent: pluggableComponents) {
            // only enabled pluggables with an events or binaries base URL
            if (pluggableComponent.getEnabled() && pluggableComponent.getBaseurl() != null &&
                    (pluggableComponent.getBaseurl().endsWith("/orc")
                            || pluggableComponent.getBaseurl().endsWith("/orc/")
                            || pluggableComponent.getBaseurl().endsWith("/binary")
                            || pluggableComponent.getBaseurl().endsWith("/binary/"))) {
                SoapClient soapClient = SoapClient.getSoapClient(sourceForgeSite);
                try {
                    String plugId = soapClient.getConnection().getIntegratedAppClient(false).getPlugIdByBaseUrl(pluggableComponent.getBaseurl());
                    if (plugId != null) {
                        plugIdList.add(plugId);
                        plugIdMap.put(plugId, pluggableComponent);
                    }
                } catch (RemoteException e) {
                    Activator.handleError(e);
                }
            }
        }
        
        pluggableComponentMap.put(sourceForgeSite, plugIdList);
        
        return null;
    }
    
   

    public IGalroToSite[] getChildSites(ProjectSite projectSite,
            LinkPluggableComponentRow[] linkPluggableComponents, boolean hideSourceCode) {
        List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
        
        // look for linked pluggable components with plugIds of interest
        List<String> plugIdList = pluggableComponentMap.get(projectSite.getSourceForgeSite());
        if (plugIdList != null && plugIdList.size() > 0) {
            for (LinkPluggableComponentRow linkPluggableComponent: linkPluggableComponents) {
                if (plugIdList.contains(linkPluggableComponent.getIntegratedAppId())) {
                    PluggableComponentRow pluggableComponent = plugIdMap.get(linkPluggableComponent.getIntegratedAppId());
                    IGalroToSite galroToSite = null;
                    String baseUrl = pluggableComponent.getBaseurl();
                    if (baseUrl.endsWith("/binary") 
                            || baseUrl.endsWith("/binary/")) {
                        galroToSite = new BinariesSite(pluggableComponent, linkPluggableComponent, projectSite);
                    } else if (baseUrl.endsWith("/orc")
                            || baseUrl.endsWith("/orc/")) {

                        boolean anotherProviderExists = false;
                        // check whether another provider already provides a site for this app
                        IIntegratedAppChildSiteProvider[] integratedAppChildSiteProviders = null;
                        try {
                            integratedAppChildSiteProviders = com.galroto.ee.Activator.getDefault().getIntegratedAppChildSiteProviders();
                        } catch (Exception e) {
                            Activator.handleError(e);
                        }
                        if (integratedAppChildSiteProviders != null && integratedAppChildSiteProviders.length > 0) {
                            SourceForgeSite tfSite = projectSite.getSourceForgeSite();
                            for (IIntegratedAppChildSiteProvider integratedAppChildSiteProvider: integratedAppChildSiteProviders) {
                                // only other providers that provide child sites for this site
                                if (integratedAppChildSiteProvider != this && integratedAppChildSiteProvider.providesChildSitesForProjects(tfSite)) {
                                    // pass just this link to the provider
                                    LinkPluggableComponentRow[] eventsLinkPlugRowArr = new LinkPluggableComponentRow[] {linkPluggableComponent};
                                    IGalroToSite[] childrenFromOtherProvider = integratedAppChildSiteProvider.getChildSites(projectSite, eventsLinkPlugRowArr, true);
                                    anotherProviderExists = childrenFromOtherProvider != null && childrenFromOtherProvider.length > 0;
                                    // children?  then the result is positive
                                    if (anotherProviderExists) {
                                        break;
                                    }
                                }
                            }
                        }
                        // if no other provider has provided a site, create the events site
                        if (! anotherProviderExists) {
                            galroToSite = new EventsSite(pluggableComponent, linkPluggableComponent, projectSite);
                        }
                    }
                    if (galroToSite != null) {
                        // set siteURL to point to the link pluggable component
                        StringBuffer url = new StringBuffer(projectSite.getSourceForgeSite().getSiteUrl());
                        if (!projectSite.getSourceForgeSite().getSiteUrl().endsWith("/")) {
                            url.append("/");
                        }
                        url.append("sf/pluggable/do/viewPluggableComponent/" + projectSite.getProject().getPath() + "/" + linkPluggableComponent.getProjIntegratedAppId());
                        galroToSite.setSiteUrl(url.toString());
                        childSiteList.add(galroToSite);
                    }
                }
            }
        }
        
        IGalroToSite[] childSiteArray = new IGalroToSite[childSiteList.size()];
        childSiteList.toArray(childSiteArray);
        return childSiteArray;
    }

    /**
     * returns true if there is at least one events or binaries app integrated into this TF
     */
    public boolean providesChildSitesForProjects(SourceForgeSite sourceForgeSite) {
        List<String> plugIdList = pluggableComponentMap.get(sourceForgeSite);
        if (plugIdList != null && plugIdList.size() > 0) {
            return true;
        }
        return false;
    }

}
