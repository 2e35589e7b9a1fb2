package com.galroto.desktop.views;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galroto.desktop.GalroToSite;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.swt.SWT;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.dnd.TransferData;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.Test;

/**
 * Files dropped on the Sites view: the view's own drop listener lets them in
 * and hands their names to the target site's canDrop and drop; a drag that
 * ended is not handed to a later drop.
 */
class GalroToSiteViewTest {

	@Test
	void droppedFilesReachTheSite() throws Exception {
		// the view reads tree listeners from the extension registry
		Object token = new Object();
		// An empty registry, with the token as both master and user token, gives the view no tree
		// listeners.
		RegistryFactory.setDefaultRegistryProvider(() -> RegistryFactory.createRegistry(null, token, token));
		List<Object> received = new ArrayList<Object>();
		GalroToSite site = new GalroToSite() {
			public boolean canDrop(DropTargetEvent event) {
				received.add(event.data);
				return true;
			}

			public void drop(DropTargetEvent event) {
				received.add(event.data);
			}
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			GalroToSiteView view = new GalroToSiteView();
			// Every IViewSite method returns null, so any method the view calls that returns a
			// primitive would throw.
			view.init((IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class },
					(proxy, method, args) -> null));
			view.createPartControl(shell);
			// The items are made directly and given the sites as data, bypassing the content
			// provider.
			TreeItem draggedItem = new TreeItem(view.getTreeViewer().getTree(), SWT.NONE);
			draggedItem.setData(new GalroToSite());
			TreeItem item = new TreeItem(view.getTreeViewer().getTree(), SWT.NONE);
			item.setData(site);
			DropTarget dropTarget = (DropTarget) view.getTreeViewer().getTree().getData(DND.DROP_TARGET_KEY);
			assertTrue(Arrays.asList(dropTarget.getTransfer()).contains(FileTransfer.getInstance()));
			// a move in the view, ended
			view.getTreeViewer().getTree().setSelection(draggedItem);
			DragSource dragSource = (DragSource) view.getTreeViewer().getTree().getData(DND.DRAG_SOURCE_KEY);
			dragSource.setDragSourceEffect(null); // draws the hidden tree
			// The view's own drag is started and then ended, so it must not count for the drags
			// below.
			dragSource.notifyListeners(DND.DragStart, dndEvent(draggedItem, null, LocalSelectionTransfer.getTransfer()));
			dragSource.notifyListeners(DND.DragEnd, dndEvent(draggedItem, null, LocalSelectionTransfer.getTransfer()));
			String[] files = { "/tmp/notes.txt" };

			// from elsewhere: a selection, no files (nothing to drop), or a selection and files (the files)
			Event dragOver = dndEvent(item, null, LocalSelectionTransfer.getTransfer());
			dropTarget.notifyListeners(DND.DragOver, dragOver);
			// A selection alone, with no drag of the view under way, offers nothing to drop.
			assertEquals(DND.DROP_NONE, dragOver.detail);
			dragOver = dndEvent(item, null, LocalSelectionTransfer.getTransfer(), FileTransfer.getInstance());
			dropTarget.notifyListeners(DND.DragOver, dragOver);
			// Files offered alongside a selection are copied.
			assertEquals(DND.DROP_COPY, dragOver.detail);
			dropTarget.notifyListeners(DND.Drop, dndEvent(item, files, FileTransfer.getInstance()));

			// Only the last two calls are checked: both receive the dropped file names.
			assertEquals(3, received.size());
			assertArrayEquals(files, (String[]) received.get(1));
			assertArrayEquals(files, (String[]) received.get(2));
		} finally {
			// The shell is disposed even when an assertion fails, which also disposes the view's
			// widgets.
			shell.dispose();
		}
	}

	/**
	 * An SWT drag and drop event over the item, offering the transfers (the
	 * first one chosen).
	 */
	private static Event dndEvent(TreeItem item, String[] files, Transfer... transfers) throws Exception {
		// The DND listeners are given a DNDEvent, which is not public, so it is made through
		// reflection.
		Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.item = item;
		event.data = files;
		List<TransferData> dataTypes = new ArrayList<TransferData>();
		for (Transfer transfer : transfers) {
			dataTypes.addAll(Arrays.asList(transfer.getSupportedTypes()));
		}
		// dataTypes holds every type offered, and dataType the first one, which is the type
		// chosen.
		for (String name : new String[] { "dataTypes", "dataType" }) {
			Field field = event.getClass().getField(name);
			field.setAccessible(true);
			// This needs at least one transfer, or get(0) throws.
			field.set(event, name.equals("dataType") ? dataTypes.get(0) : dataTypes.toArray(new TransferData[0]));
		}
		return event;
	}
}
