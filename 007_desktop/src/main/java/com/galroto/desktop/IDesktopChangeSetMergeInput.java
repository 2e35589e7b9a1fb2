package com.galroto.desktop;

/**
 * A site whose change sets can be merged; a merge action is contributed to
 * this type (an <code>org.eclipse.ui.popupMenus</code> object contribution
 * with this object class) by the plug-in of the version control system.
 */
public interface IDesktopChangeSetMergeInput {
}
