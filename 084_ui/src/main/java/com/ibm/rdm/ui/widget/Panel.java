package com.ibm.rdm.ui.widget;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.resource.LocalResourceManager;
import org.eclipse.jface.resource.ResourceManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;

/**
 * Abstract base class for panels.  Implementers should override the
 * abstract isComplete method, which should return true when this panel
 * provides sufficient data for its panel functions to be performed. 
 *
 */
public abstract class Panel extends Composite {

	/**
	 * Listeners are kept in add order and notified in that order; duplicates are allowed.
	 */
	private List<PanelChangeListener> listeners = new ArrayList<PanelChangeListener>();
	private ControlListener controlListener;
	private boolean initialResize = true;
	
	/**
	 * Panel status line.
	 */
	protected class StatusLine extends CLabel {

		/**
		 * Create a status line.
		 * 
		 * @param parent Composite
		 */
		public StatusLine(Composite parent) {
			super(parent, SWT.LEFT);
		}

		private Image findImage(IStatus status) {
			if (status.isOK()) {
				return null;
			} else if (status.matches(IStatus.ERROR)) {
				return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
			} else if (status.matches(IStatus.WARNING)) {
				return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
			} else if (status.matches(IStatus.INFO)) {
				return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO);
			} else {
				return null;
			}
		}

		/**
		 * Set the status to the provided IStatus.
		 * 
		 * @param status IStatus
		 */
		public void setStatus(IStatus status) {
			
			if (status == null || status.isOK()) {
				setText(""); //$NON-NLS-1$
				setImage(null);		
			} else {
				String message = status.getMessage();
				if (message != null && message.length() > 0) {
					setText(message);
					setImage(findImage(status));					
				} else {
					setText(""); //$NON-NLS-1$
					setImage(null);
				}
			}
		}
	}
	
	/**
	 * Status line.
	 */
	protected Panel.StatusLine statusLine;

	private ResourceManager resourceManager;

	/**
	 * Constructor for a Panel.
	 * 
	 * @param parent Composite
	 * @param style int
	 */
	public Panel(Composite parent, int style) {
		super(parent, style);
		
		controlListener = new ControlListener()
		{
			public void controlMoved(ControlEvent e) {}
			public void controlResized(ControlEvent e) {
				// The flag makes the first resize run performInitialResize once; later resizes do
				// nothing.
				if( initialResize )
				{
					performInitialResize();
					initialResize = false;
				}
			}
		};
		addControlListener( controlListener );
		
		addDisposeListener( new DisposeListener()
		{
			public void widgetDisposed(DisposeEvent e) {
				// Calling dispose from the dispose listener makes sure the resource manager is
				// released even when the parent disposes this panel.
				Panel.this.dispose();
			}
		});
		
		// Images created through this manager live until the panel is disposed.
		resourceManager = new LocalResourceManager(JFaceResources.getResources());
	}

	/**
	 * Add a panel change listener.
	 * 
	 * @param listener PanelChangeListener
	 */
	public void addPanelListener(PanelChangeListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Check completeness, notifying listeners of a change.
	 */
	protected void checkCompletion() {
		notifyListeners();
	}

	/**
	 * Check completeness, notifying listeners of a change.
	 */
	public void doCheckCompletion() {
		checkCompletion();
	}
	
	/**
	 * Create an image for an image descriptor.
	 * 
	 * @param imageDesc ImageDescriptor
	 * 
	 * @return Image
	 */
	protected Image createImage(ImageDescriptor imageDesc) {
		// Images created here belong to the panel and must not be disposed by callers.
		return resourceManager.createImage(imageDesc);
	}
	
	/**
	 * Create an image for an image descriptor.
	 * 
	 * @param imageDesc ImageDescriptor
	 * 
	 * @return Image
	 */
	public Image doCreateImage(ImageDescriptor imageDesc) {
		return createImage(imageDesc);
	}

	/**
	 * Dispose the panel widget and its resources.
	 */
	@Override
	public void dispose() {
		removeControlListener(controlListener);
		resourceManager.dispose();
		super.dispose();
	}

	/**
	 * Return true if the implementing panel has provided sufficient data
	 * for its functions.
	 * 
	 * @return boolean
	 */
	public abstract boolean isComplete();
	
	/**
	 * Remove a panel change listener.
	 * 
	 * @param listener PanelChangeListener
	 */
	public void removePanelListener(PanelChangeListener listener)
	{
		// Removes only the first occurrence of a listener that was added twice.
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	/**
	 * Notify listeners for a panel change event.
	 */
	protected void notifyListeners() {
		// The completion state is computed once and the same event goes to every listener.
		PanelChangeEvent panelEvent = new PanelChangeEvent(isComplete());
		Iterator<PanelChangeListener> iterator = listeners.iterator();
		while (iterator.hasNext()){
			PanelChangeListener listener = iterator.next();
			listener.panelChanged(panelEvent);
		}
	}
	
	/**
	 * Perform an initial resize.
	 */
	protected void performInitialResize()
	{
		notifyListeners();
	}
	
}
