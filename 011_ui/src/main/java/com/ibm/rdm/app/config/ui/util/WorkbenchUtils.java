package com.ibm.rdm.app.config.ui.util;

import java.io.OutputStream;
import java.io.PrintStream;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IViewReference;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.MessageConsole;
import org.eclipse.ui.console.MessageConsoleStream;
import org.eclipse.swt.widgets.DirectoryDialog;

/**
 * Workbench services of the configuration tool: its window and shell, message and question
 * dialogs, the named message consoles the actions write their log to, and the colours the wizard
 * pages give to tips, warnings and errors.
 */
public class WorkbenchUtils {

	/**
	 * Set when the class loads, which needs a display; Display.getDefault() makes one if none
	 * exists. These are system colours, so they are never disposed.
	 */
	public static final Color COLOR_DEFAULT = systemColor(SWT.COLOR_WIDGET_FOREGROUND);
	public static final Color COLOR_ERROR = systemColor(SWT.COLOR_RED);
	public static final Color COLOR_WARNING = systemColor(SWT.COLOR_DARK_YELLOW);
	public static final Color COLOR_INFO = systemColor(SWT.COLOR_DARK_BLUE);

	private WorkbenchUtils() {
	}

	private static Color systemColor(int id) {
		Display display = Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
		return display.getSystemColor(id);
	}

	private static Display getDisplay() {
		return Display.getCurrent() != null ? Display.getCurrent() : Display.getDefault();
	}

	/**
	 * The active workbench window, or the first one when none is active (as during a job);
	 * null when the workbench is not running.
	 */
	public static IWorkbenchWindow getActiveWindow() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		// A one-element array, so the runnable can hand its result back.
		final IWorkbenchWindow[] window = new IWorkbenchWindow[1];
		// Run on the UI thread, where the active window can be found; syncExec waits for the
		// answer.
		getDisplay().syncExec(new Runnable() {
			public void run() {
				window[0] = workbench.getActiveWorkbenchWindow();
			}
		});
		// Off the UI thread, or with no window active, fall back to the first window.
		if (window[0] == null && workbench.getWorkbenchWindowCount() > 0) {
			window[0] = workbench.getWorkbenchWindows()[0];
		}
		return window[0];
	}

	/**
	 * The shell of the active window; without a workbench window, the display's active shell or a
	 * new one.
	 */
	public static Shell getShell() {
		IWorkbenchWindow window = getActiveWindow();
		if (window != null && window.getShell() != null) {
			return window.getShell();
		}
		Display display = getDisplay();
		Shell shell = display.getActiveShell();
		return shell != null ? shell : new Shell(display);
	}

	private static IWorkbenchPage getActivePage() {
		IWorkbenchWindow window = getActiveWindow();
		return window == null ? null : window.getActivePage();
	}

	/**
	 * Shows the message in a dialog of the kind the type names: IMessageProvider.ERROR or
	 * SWT.ERROR/SWT.ICON_ERROR for an error, IMessageProvider.WARNING or SWT.ICON_WARNING for a
	 * warning, anything else as information.
	 */
	public static void postMessage(final String message, final int type) {
		// syncExec lets any thread call this; it returns only after the user closes the dialog.
		getDisplay().syncExec(new Runnable() {
			public void run() {
				String title = Messages.ApplicationTitle;
				if (type == IMessageProvider.ERROR || type == SWT.ERROR || type == SWT.ICON_ERROR) {
					MessageDialog.openError(getShell(), title, message);
				} else if (type == IMessageProvider.WARNING || type == SWT.ICON_WARNING) {
					MessageDialog.openWarning(getShell(), title, message);
				} else {
					MessageDialog.openInformation(getShell(), title, message);
				}
			}
		});
	}

	/**
	 * Asks a question with Yes and No buttons.
	 * 
	 * @param icon the SWT icon style of the box (e.g. SWT.ICON_QUESTION, SWT.ICON_WARNING)
	 * @return SWT.YES or SWT.NO
	 */
	public static int askQuestion(final String message, final String title, final int icon) {
		// SWT.NO is the answer unless the box returns another.
		final int[] answer = new int[] { SWT.NO };
		getDisplay().syncExec(new Runnable() {
			public void run() {
				// The icon style is combined with the Yes and No buttons.
				MessageBox box = new MessageBox(getShell(), icon | SWT.YES | SWT.NO);
				box.setText(title);
				box.setMessage(message);
				answer[0] = box.open();
			}
		});
		return answer[0];
	}

	/**
	 * Lets the user pick a folder, starting at the given path.
	 * 
	 * @return the folder chosen, or null when the dialog was cancelled
	 */
	public static String browseForFolder(String path) {
		// Must be called on the UI thread; unlike the dialogs above, this one is not run through
		// syncExec.
		DirectoryDialog dialog = new DirectoryDialog(getShell());
		if (path != null && path.length() > 0) {
			dialog.setFilterPath(path);
		}
		return dialog.open();
	}

	/**
	 * Closes every editor of the active page.
	 * 
	 * @param save true to save the editors' changes first
	 */
	public static void closeAllEditors(boolean save) {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			page.closeAllEditors(save);
		}
	}

	/** Hides the editor area of the active page. */
	public static void hideEditors() {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			page.setEditorAreaVisible(false);
		}
	}

	/** Shows the editor area of the active page. */
	public static void showEditors() {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			page.setEditorAreaVisible(true);
		}
	}

	/** Hides the console views of the active page. */
	public static void hideConsoles() {
		IWorkbenchPage page = getActivePage();
		if (page != null) {
			for (IViewReference ref : page.getViewReferences()) {
				if (IConsoleConstants.ID_CONSOLE_VIEW.equals(ref.getId())) {
					page.hideView(ref);
				}
			}
		}
	}

	/** The console of that name, added to the console manager when there is none yet. */
	private static MessageConsole findConsole(String name) {
		IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
		for (IConsole console : manager.getConsoles()) {
			// Both name and type must match; a console of that name that is not a MessageConsole
			// is passed over, and a new one is added.
			if (name.equals(console.getName()) && console instanceof MessageConsole) {
				return (MessageConsole) console;
			}
		}
		MessageConsole console = new MessageConsole(name, null);
		manager.addConsoles(new IConsole[] { console });
		return console;
	}

	/** Empties the console of that name. */
	public static void clearConsole(String name) {
		findConsole(name).clearConsole();
	}

	/**
	 * A new output stream to the console of that name; the console is brought to view.
	 */
	public static MessageConsoleStream getNewStream(String name) {
		MessageConsole console = findConsole(name);
		ConsolePlugin.getDefault().getConsoleManager().showConsoleView(console);
		return console.newMessageStream();
	}

	/**
	 * Sends what the program prints to System.out (and, with errorsToo, to System.err) into the
	 * stream as well.
	 */
	public static void redirectStreamToSysOut(OutputStream stream, boolean errorsToo) {
		// Auto-flush, so each line reaches the stream as soon as it is printed.
		PrintStream out = new PrintStream(stream, true);
		// Replaces System.out for the whole JVM; the stream it replaces is not kept.
		System.setOut(out);
		if (errorsToo) {
			System.setErr(out);
		}
	}
}
