/*
 * Exercises XDCUtil.discoverRESTResource by scripting the wizard it shows: a timer finds the open
 * wizard dialog, then presses buttons and fills in fields on it. Preferences go to an in-memory
 * store through the workbench preference callback, so the base URL the wizard saves can be read
 * back. The tests check the resource URL built from the base URL and path, the encoded
 * authentication, and what happens when the user cancels or finishes early.
 */
package com.ibm.rational.rpe.xdc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.ibm.rational.etl.data.model.Resource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.internal.util.PrefUtil;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives the discovery wizard as a user would; needs an X display (xvfb-run).
 */
class XDCUtilTest {

	/**
	 * Static and shared by all tests. savePreferences does nothing, so values stay in memory only.
	 */
	static final PreferenceStore prefs = new PreferenceStore();

	@TempDir
	File dir;

	XDCUtil util;

	@BeforeAll
	static void workbench() {
		// With no display, every test in the class is skipped rather than failed.
		assumeTrue(System.getenv("DISPLAY") != null, "no X display");
		PrefUtil.setUICallback(new PrefUtil.ICallback() {
			public IPreferenceStore getPreferenceStore() {
				return prefs;
			}

			public void savePreferences() {
			}
		});
	}

	/** Runs the discovery while the user's steps are carried out in the wizard. */
	Resource discover(boolean schema, Consumer<WizardDialog> user) throws Exception {
		Display display = Display.getDefault();
		// The timer is set before discoverRESTResource is called so that it can fire while that
		// call runs. Each tick checks every shell for one whose data is a WizardDialog. It
		// reschedules itself every 100 ms until one appears, then hands that dialog to the user
		// steps once.
		display.timerExec(100, new Runnable() {
			public void run() {
				for (Shell s : display.getShells()) {
					if (s.getData() instanceof WizardDialog) {
						user.accept((WizardDialog) s.getData());
						return;
					}
				}
				display.timerExec(100, this);
			}
		});
		util = new XDCUtil(dir.getPath());
		return util.discoverRESTResource("Items", "Work items", schema);
	}

	/**
	 * Searches depth-first over all descendants and adds matches in child order, so index 0 is the
	 * first matching control on the page.
	 */
	static <T extends Control> List<T> find(Composite c, Class<T> type, List<T> found) {
		for (Control child : c.getChildren()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Composite)
				find((Composite) child, type, found);
		}
		return found;
	}

	static Button button(WizardDialog d, String label) {
		// Mnemonic ampersands are stripped from labels, so "&Next >" matches "Next >". A missing
		// button fails the test with its label.
		for (Button b : find(d.getShell(), Button.class, new ArrayList<>()))
			if (b.getText().replace("&", "").equals(label))
				return b;
		throw new AssertionError(label);
	}

	static void press(WizardDialog d, String label) {
		// Sends the selection event straight to the button's listeners, as a click would, without
		// going through the operating system.
		button(d, label).notifyListeners(SWT.Selection, null);
	}

	static List<Text> texts(WizardDialog d) {
		return find((Composite) d.getCurrentPage().getControl(), Text.class, new ArrayList<>());
	}

	/** Next past the welcome page, then fills in the base configuration. */
	static void configure(WizardDialog d, String url, int authType, String user, String password) {
		press(d, "Next >");
		// Text fields are picked by position on the current page: the URL first, then the user and
		// password.
		texts(d).get(0).setText(url);
		Combo auth = find((Composite) d.getCurrentPage().getControl(), Combo.class, new ArrayList<>()).get(0);
		auth.select(authType);
		// Calling select alone does not notify listeners, so the selection event is sent
		// explicitly to let the page react to the chosen authentication type.
		auth.notifyListeners(SWT.Selection, null);
		texts(d).get(1).setText(user);
		texts(d).get(2).setText(password);
	}

	static Consumer<WizardDialog> user(String url, String path) {
		return d -> {
			// Uses authentication type 1 with a user name and password, then moves to the resource
			// page, where the first text field takes the path.
			configure(d, url, 1, "alice", "secret");
			press(d, "Next >");
			texts(d).get(0).setText(path);
			press(d, "Finish");
		};
	}

	@Test
	void discoversASchemaResourceWithCredentials() throws Exception {
		Resource r = discover(true, user("http://localhost:9080/ds", "/items"));
		// A schema request adds the metadata=schema query parameter to the base URL plus the path.
		assertEquals("http://localhost:9080/ds/items?metadata=schema", r.getUrl());
		// The expected encoded form of the entered credentials.
		assertEquals("YWxpY2U6c2VjcmV0", util.getAuthentication());
		assertEquals("http://localhost:9080/ds", prefs.getString("RPE.XDC.BASEURL"));
	}

	@Test
	void plainResourceUrlIsBasePlusPath() throws Exception {
		assertEquals("http://localhost:9080/ds/items", discover(false, user("http://localhost:9080/ds", "/items")).getUrl());
	}

	// rules and error paths

	@Test
	void schemaParameterIsAddedToAnExistingQuery() throws Exception {
		// When a query is already present, the parameter is appended with '&'.
		assertEquals("http://localhost:9080/ds/items?kind=task&metadata=schema",
				discover(true, user("http://localhost:9080/ds", "/items?kind=task")).getUrl());
	}

	@Test
	void absoluteResourceUrlIsKeptForTheSchema() throws Exception {
		// An absolute resource URL replaces the base and gets no schema parameter.
		assertEquals("http://localhost:9080/other", discover(true, user("http://localhost:9080/ds", "http://localhost:9080/other")).getUrl());
	}

	@Test
	void emptyUrlKeepsTheUserOnTheConfigurationPage() throws Exception {
		// A one-element array lets the lambda record whether either button was enabled.
		boolean[] next = new boolean[1];
		assertNull(discover(true, d -> {
			configure(d, "", 0, "", "");
			next[0] = button(d, "Next >").isEnabled() || button(d, "Finish").isEnabled();
			press(d, "Cancel");
		}));
		assertFalse(next[0]);
	}

	@Test
	void finishingWithoutAResourceGivesNull() throws Exception {
		assertNull(discover(false, d -> {
			configure(d, "http://localhost:9080/ds", 0, "", "");
			press(d, "Finish");
		}));
		// Even though null is returned, the wizard has already written a data configuration file
		// into the directory.
		assertTrue(new File(dir.getPath()).list().length > 0, "the data configuration file was made");
	}
}
