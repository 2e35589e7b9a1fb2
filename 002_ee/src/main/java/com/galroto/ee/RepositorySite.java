/*
 * Wraps a repository record as a tree node and exposes its id, title, adapter, project id and path
 * as properties. The image depends on the SCM adapter name. The monitoring URL is built lazily
 * from the connection URL and the repository path.
 */
package com.galroto.ee;

import com.galroto.teamforge.api.scm.RepositoryDO;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class RepositorySite extends AbstractSourceForgeSite implements ISourceForgeObjectSite, IAssociatable, IMonitorable {

    public static String P_ID_ID = "id"; //$NON-NLS-1$
	public static String P_ID = "Repository Id"; //$NON-NLS-1$
	public static String P_ID_TITLE = "title"; //$NON-NLS-1$
	public static String P_TITLE = Messages.General_title;
	public static String P_ID_ADAPTER = "adapter"; //$NON-NLS-1$
	public static String P_ADAPTER = "SCM Adapter Name"; //$NON-NLS-1$
	public static String P_ID_PROJECT_ID = "projectId"; //$NON-NLS-1$
	public static String P_PROJECT_ID = Messages.General_projectId;
	public static String P_ID_PATH = "path"; //$NON-NLS-1$
	public static String P_PATH = "Path"; //$NON-NLS-1$
	/**
	 * This list is static and shared by every instance. The static block fills it once, with the
	 * inherited descriptors followed by the five repository properties.
	 */
	public static List customDescriptors = new ArrayList();
	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ID, P_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TITLE, P_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_ADAPTER, P_ADAPTER));
		customDescriptors.add(new PropertyDescriptor(P_ID_PROJECT_ID, P_PROJECT_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_PATH, P_PATH));
	}
	private RepositoryDO repo;
	private String monitoringUrl;

	public RepositorySite(RepositoryDO repoDo) {
		repo = repoDo;
		// The label is fixed from the title at construction time.
		setText(repoDo.getTitle());
	}

    public Image getImage() {
        String imgKey = "obj16/reps.gif"; //$NON-NLS-1$
        String adapter = this.getAdapterName();
        // The comparison is written as literal.equals, so a null adapter name simply falls through
        // to the default "obj16/reps.gif" icon. Any adapter other than the three listed also gets
        // that default.
        if ("Git".equals(adapter)) { //$NON-NLS-1$
            imgKey = "git16.png";
        } else if ("Subversion".equals(adapter)) { //$NON-NLS-1$
            imgKey = "source-svn.gif"; //$NON-NLS-1$
        } else if ("CVS".equals(adapter)) { //$NON-NLS-1$
            imgKey = "source-cvs.gif"; //$NON-NLS-1$
        }
        return com.galroto.ee.Activator
                .getDefault().getImageRegistry().get(imgKey); 
    }
    
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return (IPropertyDescriptor[]) customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }
    
    public String getId() {
        return repo.getId();
    }

    public String getAdapterName() {
        return repo.getScmAdapterName();
    }
    
    /**
     * Description, adapter, project id and path come back as "" when null. Id and title are
     * returned as they are. Unknown keys go to the superclass.
     */
    public Object getPropertyValue(Object propKey) {
        if (P_ID_ID.equals(propKey)) {
            return this.getId();
        } else if (P_ID_TITLE.equals(propKey)) {
            return this.repo.getTitle();
        } else if (P_ID_DESCRIPTION.equals(propKey)) {
            return (this.repo.getDescription()==null)?"":this.repo.getDescription();  //$NON-NLS-1$
        } else if (P_ID_ADAPTER.equals(propKey)) {
            String adapter = this.getAdapterName();
            return (adapter==null)?"":adapter;  //$NON-NLS-1$
        } else if (P_ID_PROJECT_ID.equals(propKey)) {
            return (repo.getProjectId()==null)?"":repo.getProjectId();  //$NON-NLS-1$
        } else if (P_ID_PATH.equals(propKey)) {
            return (repo.getPath()==null)?"":repo.getPath();  //$NON-NLS-1$
        } else {
            return super.getPropertyValue(propKey);
        }
    }
    
    public String getObjectId() {
        return this.getId();
    }
    
    public String getMonitoringUrl() {
        // The URL is cached after the first build. While the path is null it stays null, and the
        // build is attempted again on each call.
        if (null == monitoringUrl && repo.getPath() != null) {
            StringBuffer url = new StringBuffer(getConnectionUrl());
            if (!getConnectionUrl().endsWith("/")) { //$NON-NLS-1$
                url.append("/"); //$NON-NLS-1$
            }
            url.append("sf/sfmain/do/listMonitoringUsers/").append(repo.getPath()); //$NON-NLS-1$
            monitoringUrl = url.toString();
        }
        return monitoringUrl;
    }

}
