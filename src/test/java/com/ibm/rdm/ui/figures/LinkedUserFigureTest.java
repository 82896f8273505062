/*
 * Places a LinkedUserFigure for a proxy user in a draw2d root on an SWT canvas. A proxy repository
 * signed in under a different user id is made the default. The test registers an action counter
 * and a show-menu listener that takes a user menu and a manager holding one separator. It sends
 * down, up, down, double-click and up events with the left button inside the figure, then hides
 * the user menu. It expects two actions and the overridden manager to hold just its one separator.
 * In the finally block the shell is disposed and the default repository and plug-in are restored.
 */
package com.ibm.rdm.ui.figures;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.RDMUIPluginStandIn;

import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.LightweightSystem;
import org.eclipse.draw2d.XYLayout;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * A user's name as a link; needs an X display (xvfb-run).
 */
class LinkedUserFigureTest {

	@Test
	void doubleClickActsAsTwoClicksAndPutsTheOverriddenMenuItemsBackOnce() throws Exception {
		assumeTrue(System.getenv("DISPLAY") != null, "no X display"); //$NON-NLS-1$
		Object started = RDMUIPluginStandIn.install();
		Repository signedIn = (Repository) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Repository.class },
				(proxy, method, args) -> "getUserId".equals(method.getName()) ? "me" : null); //$NON-NLS-1$ //$NON-NLS-2$
		User ann = (User) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { User.class },
				(proxy, method, args) -> "getUserId".equals(method.getName()) ? "ann" //$NON-NLS-1$ //$NON-NLS-2$
						: "getName".equals(method.getName()) ? "Ann Lee" : null); //$NON-NLS-1$ //$NON-NLS-2$
		Repository before = RepositoryList.getInstance().getDefaultRepository();
		RepositoryList.getInstance().setDefaultRepository(signedIn);
		Shell shell = new Shell(Display.getDefault());
		try {
			Canvas canvas = new Canvas(shell, SWT.NONE);
			Figure root = new Figure();
			root.setLayoutManager(new XYLayout());
			LinkedUserFigure link = new LinkedUserFigure(ann);
			root.add(link, new Rectangle(0, 0, 100, 20));
			new LightweightSystem(canvas).setContents(root);
			// The canvas is given a size so that events at (10, 10) fall inside the figure's
			// bounds, which run from 0,0 to 100,20.
			canvas.setSize(200, 50);
			AtomicInteger actions = new AtomicInteger();
			link.addActionListener(event -> actions.incrementAndGet());
			MenuManager userMenu = new MenuManager();
			MenuManager overridden = new MenuManager();
			overridden.add(new Separator("edit")); //$NON-NLS-1$
			link.addShowMenuActionListener(userMenu, canvas, overridden);

			// The events are two presses and releases with a double-click between them. The figure
			// is expected to act once per click, and not a third time on the double-click.
			for (int type : new int[] { SWT.MouseDown, SWT.MouseUp, SWT.MouseDown, SWT.MouseDoubleClick, SWT.MouseUp }) {
				Event event = new Event();
				event.x = 10;
				event.y = 10;
				event.button = 1;
				canvas.notifyListeners(type, event);
			}

			userMenu.getMenu().notifyListeners(SWT.Hide, new Event());

			assertEquals(2, actions.get());
			assertEquals(1, overridden.getItems().length);
		} finally {
			shell.dispose();
			RepositoryList.getInstance().setDefaultRepository(before);
			RDMUIPluginStandIn.restore(started);
		}
	}
}
