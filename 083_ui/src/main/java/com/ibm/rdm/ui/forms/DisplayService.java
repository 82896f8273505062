/*
 * Supplies one shared SWT Display. In headless mode getDisplay starts a daemon thread that creates
 * the display, warms up static graphics resources and fonts on it, releases the latch, and then
 * runs the event loop. Otherwise it uses Display.getDefault on the calling thread. enableHeadless
 * must be called before any display is obtained.
 */
package com.ibm.rdm.ui.forms;

import java.util.concurrent.CountDownLatch;

import org.eclipse.core.runtime.Assert;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.draw2d.FigureUtilities;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Display;

/**
 * A thread based Display provider. Provides a thread based
 * display for headless operation.
 */
public class DisplayService {
	
	/**
	 * A daemon thread, so its endless event loop does not keep the JVM running.
	 */
	static class DisplayThread extends Thread {
		
		DisplayThread() {
			setName("Display Thread"); //$NON-NLS-1$
			setDaemon(true);
		}
		
		public void run() {
			try {
				// If another thread already owns the default display, the exception is thrown, but
				// the finally block still counts down so getDisplay does not wait forever.
				display = Display.getDefault();
				if (Display.getCurrent() != display) {
					throw new RuntimeException("A Display was previously created on some other thread"); //$NON-NLS-1$
				}
				
				// to make sure all static objects are initialized on this thread
				FigureUtilities.getStringExtents("foobar", display.getSystemFont()); //$NON-NLS-1$
				PreferenceConverter.POINT_DEFAULT_DEFAULT.toString();
				ColorConstants.black.toString();
				defaultFont = JFaceResources.getDefaultFont();
				systemFont = display.getSystemFont();
			}
			finally {
				latch.countDown();
			}
			
			try {
				// The loop has no exit; dispose runs only if dispatching throws.
				while (true) {
					if (!display.readAndDispatch()) {
						display.sleep();
					}
				}
			}
			finally {
				display.dispose();
				display = null;
			}
		}
	}
	
	/**
	 * Count of one, released once the display thread finishes setup, so getDisplay returns only
	 * after the fonts are set.
	 */
	static final CountDownLatch latch = new CountDownLatch(1);
	static final Object LOCK = new Object();
	/**
	 * volatile so the unlocked first check in getDisplay sees a display published by another
	 * thread.
	 */
	static volatile Display display;
	
	static volatile boolean headless;
	
	static volatile Font defaultFont;
	static volatile Font systemFont;
	
	public static void enableHeadless() {
		Assert.isTrue(display == null);
		headless = true;
	}
	
	/**
	 * The second check inside LOCK lets only the first caller create the display. If the wait is
	 * interrupted, the stack trace is printed and the returned display may still be null.
	 */
	public static Display getDisplay() {
		if (display == null) {
			synchronized (LOCK) {
				if (display == null) {
					if (headless) {
						new DisplayThread().start();
						try {
							latch.await();
						}
						catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					else {
						display = Display.getDefault();
					}
				}
			}
		}
		return display;
	}
	
	/**
	 * Outside headless mode the font is fetched once by syncExec on the default display. In
	 * headless mode the value set by the display thread is returned, which is null until
	 * getDisplay has run.
	 */
	public static Font getDefaultFont() {
		if (headless == false && defaultFont == null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					defaultFont = JFaceResources.getDefaultFont();
				}
			});
		}
		return defaultFont;
	}

	public static Font getSystemFont() {
		if (headless == false && systemFont == null) {
			Display.getDefault().syncExec(new Runnable() {
				public void run() {
					systemFont = Display.getCurrent().getSystemFont();
				}
			});
		}
		return systemFont;
	}
}
