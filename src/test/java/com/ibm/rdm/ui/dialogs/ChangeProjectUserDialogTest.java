package com.ibm.rdm.ui.dialogs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rdm.client.api.Role;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.User;
import com.ibm.rdm.ui.RDMUIPluginStandIn;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;

/**
 * Changing a project member's roles; needs an X display (xvfb-run).
 */
class ChangeProjectUserDialogTest {

	@Test
	void okWithNoRoleSelectedLeavesTheUsersRoles() throws Exception {
		// Without DISPLAY the test is skipped, so it does not fail when SWT cannot open a display.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display"); //$NON-NLS-1$
		Object started = RDMUIPluginStandIn.install();
		Constructor<Role> newRole = Role.class.getDeclaredConstructor(String.class, String.class, String.class);
		newRole.setAccessible(true);
		Role author = newRole.newInstance("http://rm/roles/author", "author", "Author"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		com.ibm.rdm.client.api.Project pumps = new com.ibm.rdm.client.api.Project(null, "http://rm/pumps", "Pumps", null, null, null) { //$NON-NLS-1$ //$NON-NLS-2$
			public Role[] getRoles() {
				return new Role[] { author };
			}
		};
		Project project = (Project) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { Project.class },
				(proxy, method, args) -> "getJFSProject".equals(method.getName()) ? pumps : null); //$NON-NLS-1$
		// The list is mutable, so any change the dialog made through getRoles would show in the
		// last assertion.
		List<Role> roles = new ArrayList<Role>(Arrays.asList(author));
		User ann = (User) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { User.class },
				(proxy, method, args) -> "getRoles".equals(method.getName()) ? roles //$NON-NLS-1$
						: "getProject".equals(method.getName()) ? project : "getName".equals(method.getName()) ? "Ann" : null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		Shell shell = new Shell(Display.getDefault());
		try {
			ChangeProjectUserDialog dialog = new ChangeProjectUserDialog(shell, ann);
			dialog.create();
			Field rolesList = ChangeProjectUserDialog.class.getDeclaredField("rolesList"); //$NON-NLS-1$
			rolesList.setAccessible(true);
			((org.eclipse.swt.widgets.List) rolesList.get(dialog)).deselectAll();

			dialog.okPressed();

			assertFalse(dialog.getStatus().isOK());
			assertEquals(Arrays.asList(author), ann.getRoles());
		} finally {
			shell.dispose();
			RDMUIPluginStandIn.restore(started);
		}
	}
}
