/*
 * Abstract SWT composite base for form panels that report whether they are complete to registered
 * PanelChangeListeners. Subclasses implement isComplete and call checkCompletion after edits;
 * notifyListeners builds one PanelChangeEvent from isComplete and hands it to each listener in
 * registration order. The first resize sends one notification as well, so listeners learn the
 * initial state once the panel is laid out. A StatusLine label shows messages, and a local
 * resource manager holds images until dispose.
 */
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

public abstract class Panel extends Composite
{
    private List<PanelChangeListener> listeners = new ArrayList<PanelChangeListener>();
    private ControlListener controlListener;
    private boolean initialResize = true;
    protected StatusLine statusLine;
    private ResourceManager resourceManager;
    
    /**
     * Left-aligned label that shows a status message with an icon chosen by severity.
     */
    protected class StatusLine extends CLabel
    {
        public StatusLine(Composite parent)
        {
            super(parent, SWT.LEFT);
        }
        private Image findImage(IStatus status)
        {
            // Error is checked before warning before info; an OK status or any other severity gets
            // no image.
            if (status.isOK())
                return null;
            if (status.matches(IStatus.ERROR))
                return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_ERROR);
            else if (status.matches(IStatus.WARNING))
                return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_WARNING);
            else if (status.matches(IStatus.INFO))
                return JFaceResources.getImage(Dialog.DLG_IMG_MESSAGE_INFO);
            return null;
        }
        public void setStatus(IStatus status)
        {
            String message = null;
            // A null status, an OK status or an empty message clears both the text and the image.
            if (status != null && !status.isOK())
            {
                message = status.getMessage();
                if (message != null && message.length() > 0)
                {
                    setText(message);
                    setImage(findImage(status));
                    return;
                }
            }

            setText(""); //$NON-NLS-1$
            setImage(null);
        }
    }

    /**
     * Constructor
     * @param parent Composite
     * @param style int
     */
    public Panel(Composite parent, int style)
    {
        super(parent, style);
        controlListener = new ControlListener()
        {
            public void controlMoved(ControlEvent e)
            {
                // do nothing
            }

            // Only the first resize notifies listeners; the flag is cleared after it, so later
            // resizes do nothing.
            public void controlResized(ControlEvent e)
            {
                if (initialResize)
                {
                    performInitialResize();
                    initialResize = false;
                }
            }
        };
        addControlListener(controlListener);
        // Routes SWT disposal through this class's dispose so the control listener and resource
        // manager are released.
        addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                Panel.this.dispose();
            }
        });
        // Images made through createImage are owned by this manager and freed when it is disposed.
        resourceManager = new LocalResourceManager(JFaceResources.getResources());
    }

    /**
     * addPanelListener
     * @param listener PanelChangeListener
     */
    public void addPanelListener(PanelChangeListener listener)
    {
        // Duplicates are allowed, so a listener added twice is notified twice.
        listeners.add(listener);
    }

    protected void checkCompletion()
    {
        notifyListeners();
    }
    
    protected Image createImage(ImageDescriptor imageDesc) {
    	return resourceManager.createImage(imageDesc);
    }

    public void dispose()
    {
        removeControlListener(controlListener);
        resourceManager.dispose();
        super.dispose();
    }

    /**
     * removePanelListener
     * @param listener PanelChangeListener
     */
    public void removePanelListener(PanelChangeListener listener)
    {
        // An unknown listener is ignored; a listener added twice loses only one of its entries per
        // call.
        if (listeners.contains(listener))
            listeners.remove(listener);
    }

    protected void notifyListeners()
    {
        // isComplete is evaluated once per notification, so any side effects it has, such as
        // updating a status line, run once no matter how many listeners are registered.
        PanelChangeEvent event = new PanelChangeEvent(isComplete());

        Iterator<PanelChangeListener> it = listeners.iterator();
        while (it.hasNext())
        {
            PanelChangeListener listener = (PanelChangeListener)it.next();
            listener.panelChanged(event);
        }
    }

    protected void performInitialResize()
    {
        notifyListeners();
    }

    public abstract boolean isComplete();

}
