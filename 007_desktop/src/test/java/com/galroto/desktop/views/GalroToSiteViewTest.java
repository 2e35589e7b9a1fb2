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
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.FileTransfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewSite;
import org.junit.jupiter.api.Test;

/**
 * Files dropped on the Sites view: the view's own drop listener lets them in
 * and hands their names to the target site's canDrop and drop.
 */
class GalroToSiteViewTest {

	@Test
	void droppedFilesReachTheSite() throws Exception {
		// the view reads tree listeners from the extension registry
		Object token = new Object();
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
			view.init((IViewSite) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IViewSite.class },
					(proxy, method, args) -> null));
			view.createPartControl(shell);
			TreeItem item = new TreeItem(view.getTreeViewer().getTree(), SWT.NONE);
			item.setData(site);
			DropTarget dropTarget = (DropTarget) view.getTreeViewer().getTree().getData(DND.DROP_TARGET_KEY);
			assertTrue(Arrays.asList(dropTarget.getTransfer()).contains(FileTransfer.getInstance()));
			String[] files = { "/tmp/notes.txt" };

			Event dragOver = fileEvent(item, null);
			dropTarget.notifyListeners(DND.DragOver, dragOver);
			assertEquals(DND.DROP_COPY, dragOver.detail);
			dropTarget.notifyListeners(DND.Drop, fileEvent(item, files));

			assertEquals(3, received.size());
			assertArrayEquals(files, (String[]) received.get(1));
			assertArrayEquals(files, (String[]) received.get(2));
		} finally {
			shell.dispose();
		}
	}

	/** An SWT drag and drop event of file names over the item. */
	private static Event fileEvent(TreeItem item, String[] files) throws Exception {
		Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		constructor.setAccessible(true);
		Event event = (Event) constructor.newInstance();
		event.item = item;
		event.data = files;
		Field dataType = event.getClass().getField("dataType");
		dataType.setAccessible(true);
		dataType.set(event, FileTransfer.getInstance().getSupportedTypes()[0]);
		return event;
	}
}
