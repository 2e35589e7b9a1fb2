/*
 * Represents an artifact listed under a dependencies container, adding a dependency comment
 * property and resolving which end of the dependency it is. The parent container's type decides
 * whether this artifact is the parent or the child, and the other end is the container's artifact.
 * Delete removes the dependency, not the artifact, and closed artifacts get the same colour and
 * font treatment as ordinary artifact sites.
 */
package com.galroto.ee;

import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.actions.RemoveDependencyAction;
import com.galroto.ee.model.Artifact;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * An artifact dependency site shows the details of the dependency, such as comments.
 */
public class ArtifactDependencySite extends ArtifactSite {
	
	/**
	 * Shown as an empty string in the properties view while unset.
	 */
	private String dependencyComment;
	
	public static String P_ID_DEPENDENCY_COMMENT = "dependencyComment";
	public static String P_DEPENDENCY_COMMENT = Messages.ArtifactDependencySite_comment;

	/**
	 * Hides the ArtifactSite list of the same name: it holds the inherited base descriptors plus
	 * id, title, status and the comment, and omits assigned-to, project and tracker.
	 */
	public static List<PropertyDescriptor> customDescriptors = new ArrayList<PropertyDescriptor>();

	static {
		customDescriptors.addAll(descriptors);
		customDescriptors.add(new PropertyDescriptor(P_ID_ID,P_ID));
		customDescriptors.add(new PropertyDescriptor(P_ID_TITLE,P_TITLE));
		customDescriptors.add(new PropertyDescriptor(P_ID_STATUS,P_STATUS));	
		customDescriptors.add(new PropertyDescriptor(P_ID_DEPENDENCY_COMMENT,P_DEPENDENCY_COMMENT));
	}
	
	public ArtifactDependencySite(Artifact task) {
		super(task);
	}

	public String getDependencyComment() {
		return dependencyComment;
	}

	public void setDependencyComment(String dependencyComment) {
		this.dependencyComment = dependencyComment;
	}

	public String getParentId() {
		String parentId = null;
		// The parent must be a DependenciesSite, otherwise the cast fails; getChildId relies on
		// the same.
		DependenciesSite dependenciesSite = (DependenciesSite)getParent();
		switch (dependenciesSite.getType()) {
			// type 1: this site is a parent of the listed artifact
			case 1: {
				parentId = getId();
				break;
			}
			// Every type other than 1, including 0, makes the container's artifact the parent and
			// this artifact the child.
			default: {
				parentId = dependenciesSite.getArtifactId();
				break;
			} 
		}
		return parentId;
	}
	
	public String getChildId() {
		String childId = null;
		DependenciesSite dependenciesSite = (DependenciesSite)getParent();
		switch (dependenciesSite.getType()) {
			case 1: {
				childId = dependenciesSite.getArtifactId();
				break;
			}
			default: {
				childId = getId();
				break;
			} 
		}
		return childId;
	}
	
	public IActionDelegate getDeleteAction() {
		// The action is bound to whatever is currently selected in the site view, not only to this
		// site.
		RemoveDependencyAction deleteAction = new RemoveDependencyAction();
		deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
		return deleteAction;
	}

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return (IPropertyDescriptor[])customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}
	
	public Object getPropertyValue(Object propKey) {
		if (P_ID_DEPENDENCY_COMMENT.equals(propKey)) {
			if (dependencyComment == null) {
				return "";
			}
			return dependencyComment;
		}
		
		return super.getPropertyValue(propKey);
	}
	
	public Color getForeground() {
		if(getArtifact().isClosed()) {
		    return Display.getDefault().getSystemColor(17);
		} else {
			return super.getForeground();
		}
	}
	
	public Font getFont() {
		// Strikethrough needs both the preference and a closed artifact; either alone keeps the
		// default font.
		if (Activator.getDefault().getPreferenceStore().getBoolean("pref_strikeout_closed_artifacts") && getArtifact().isClosed()) {
			return com.galroto.desktop.Activator.getDefault().getStrikethroughFont();
		} else {
			return super.getFont();
		}
	}
}
