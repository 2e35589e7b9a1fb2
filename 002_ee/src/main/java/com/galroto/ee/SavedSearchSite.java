/*
 * Shows one saved artifact search as an expandable node. Its children are the artifacts the search
 * returns over REST, each turned into an ArtifactSite whose icon comes from the SOAP client. The
 * property descriptors are built per instance and cover only the search fields that are non-null.
 * The constructor and refresh rebuild them so the property sheet follows the current search data.
 */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.model.Artifact;
import com.galroto.ee.rest.RestClient;
import com.galroto.ee.rest.SavedSearch;
import com.galroto.ee.rest.SimpleArtifact;
import com.galroto.ee.rest.SimpleArtifacts;
import com.galroto.ee.webclient.SoapClient;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class SavedSearchSite extends AbstractSourceForgeSite {

    private SavedSearch savedSearch;

    public static String P_ID_ID = "id"; //$NON-NLS-1$
    public static String P_ID = "Search ID"; //$NON-NLS-1$
    public static String P_ID_NAME = "name"; //$NON-NLS-1$
    public static String P_NAME = "Name"; //$NON-NLS-1$
    public static String P_ID_FOLDER_ID = "folderId"; //$NON-NLS-1$
    public static String P_FOLDER_ID = "Folder ID"; //$NON-NLS-1$
    public static String P_ID_FOLDER_TITLE = "folderTitle"; //$NON-NLS-1$
    public static String P_FOLDER_TITLE = "Folder title"; //$NON-NLS-1$
    public static String P_ID_CREATED_BY_USERNAME = "createdByUsername"; //$NON-NLS-1$
    public static String P_CREATED_BY_USERNAME = "Created by user name"; //$NON-NLS-1$
    public static String P_ID_SHARED_SEARCH = "sharedSearch"; //$NON-NLS-1$
    public static String P_SHARED_SEARCH = "Shared search"; //$NON-NLS-1$

    /**
     * setDescriptors replaces this list rather than clearing it, so a caller holding the old list
     * keeps the old descriptors.
     */
    public List<PropertyDescriptor> customDescriptors;

    public SavedSearchSite(SavedSearch savedSearch) {
        this.savedSearch = savedSearch;
        this.setDescriptors();
    }

    public SavedSearch getSavedSearch() {
        return this.savedSearch;
    }

    @Override
    public void refresh() {
        // The descriptors are rebuilt before the superclass refresh runs, so the refreshed node
        // already reports the current set of properties.
        this.setDescriptors();
        super.refresh();
    }

    public String getText() {
        // A null name falls back to the text the superclass holds.
        if (this.savedSearch.getName() != null) {
            return this.savedSearch.getName();
        }
        return super.getText();
    }

    public Image getImage() {
        return com.galroto.ee.Activator
                .getDefault().getImageRegistry().get("query.gif"); //$NON-NLS-1$
    }

    public boolean hasChildren() {
        return true;
    }

    /**
     * Both clients are obtained for the same SourceForge site. REST supplies the artifacts of the
     * search, and SOAP supplies each tracker's icon.
     */
    protected IGalroToSite[] getChildSites() {
        List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
        SoapClient connector = SoapClient.getSoapClient(getSourceForgeSite());
        RestClient restClient = RestClient.getClient(this.getSourceForgeSite());
        try {
            SimpleArtifacts savedSearchArtifacts = restClient.getArtifacts(this.savedSearch.getId());
            for (SimpleArtifact artf : savedSearchArtifacts.getItems()) {
                Artifact artifact = new Artifact(artf);
                artifact.setIcon(connector.getIcon(artifact.getTrackerId()));
                ArtifactSite artifactSite = new ArtifactSite(artifact);
                artifactSite.setSiteUrl(this.getConnectionUrl() + "/sf/go/"+artifact.getId());
                artifactSite.setParent(this);
                childSites.add(artifactSite);
            }
        } catch (Exception e) {
            // Artifacts already added before the failure are kept, and the ExceptionSite is
            // appended after them.
            childSites.add(new ExceptionSite(e));
        }
        IGalroToSite[] sites = new IGalroToSite[childSites.size()];
        childSites.toArray(sites);
        return sites;
    }

    /**
     * A descriptor is added only for a field that is non-null. The shared-search row appears
     * whenever a search type is set, whatever its value.
     */
    public void setDescriptors() {
        customDescriptors = new ArrayList<PropertyDescriptor>();
        if (this.savedSearch.getId() != null) {
        customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
        }
        if (this.savedSearch.getName() != null) {
        customDescriptors.add(new PropertyDescriptor(P_ID_NAME, P_NAME));
        }
        if (this.savedSearch.getFolderId() != null) {
        customDescriptors.add(new PropertyDescriptor(P_ID_FOLDER_ID, P_FOLDER_ID));
        }
        if (this.savedSearch.getFolderTitle() != null) {
        customDescriptors.add(new PropertyDescriptor(P_ID_FOLDER_TITLE, P_FOLDER_TITLE));
        }
        if (this.savedSearch.getCreatedByUsername() != null) {
        customDescriptors.add(new PropertyDescriptor(P_ID_CREATED_BY_USERNAME, P_CREATED_BY_USERNAME));
        }
        if (this.savedSearch.getSearchType() != null) {
        customDescriptors.add(new PropertyDescriptor(P_ID_SHARED_SEARCH, P_SHARED_SEARCH));
    }
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }

    /**
     * Every key yields a String, and a missing field or an unknown key gives "". Unknown keys are
     * not passed to the superclass.
     */
    public Object getPropertyValue(Object propKey) {
        String propertyValue = null;
        if (P_ID_ID.equals(propKey) && this.savedSearch.getId() != null) {
            propertyValue = this.savedSearch.getId();
        } else if (P_ID_NAME.equals(propKey) && this.savedSearch.getName() != null) {
            propertyValue = this.savedSearch.getName();
        } else if (P_ID_FOLDER_ID.equals(propKey) && this.savedSearch.getFolderId() != null) {
            propertyValue = this.savedSearch.getFolderId();
        } else if (P_ID_FOLDER_TITLE.equals(propKey) && this.savedSearch.getFolderTitle() != null) {
            propertyValue = this.savedSearch.getFolderTitle();
        } else if (P_ID_CREATED_BY_USERNAME.equals(propKey) && this.savedSearch.getCreatedByUsername() != null) {
            propertyValue = this.savedSearch.getCreatedByUsername();
        } else if (P_ID_SHARED_SEARCH.equals(propKey)) {
            // The result is "true" only when the search type equals "public_search". Any other
            // value, including null, gives "false".
            propertyValue = Boolean.toString("public_search".equals(this.savedSearch.getSearchType())); //$NON-NLS-1$
        }
        if (propertyValue == null) {
            propertyValue = ""; //$NON-NLS-1$
        }
        return propertyValue;
    }
}
