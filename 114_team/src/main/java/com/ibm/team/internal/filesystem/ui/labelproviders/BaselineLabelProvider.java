/*
 * Renders baseline wrappers with a baseline icon and text built from a format string, whose {0},
 * {1} and {2} slots take the baseline name, its date and its component label. When the format uses
 * {2}, a converting label provider maps each baseline to its component and renders it using the
 * background runner. That provider's change events are gathered by the listener into a set or an
 * all-items flag. enqueueChange then collapses bursts of them into one change event.
 */
package com.ibm.team.internal.filesystem.ui.labelproviders;

import com.ibm.team.filesystem.ui.wrapper.AbstractWrapper;
import com.ibm.team.filesystem.ui.wrapper.BaselineWrapper;
import com.ibm.team.internal.filesystem.ui.ImagePool;
import com.ibm.team.internal.filesystem.ui.Messages;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.rcp.ui.internal.utils.SWTUtil;
import com.ibm.team.repository.rcp.ui.internal.viewers.ConvertingLabelProvider;
import com.ibm.team.repository.rcp.ui.internal.viewers.ISetWithListeners;
import com.ibm.team.repository.rcp.ui.operations.IOperationRunner;
import com.ibm.team.repository.rcp.ui.operations.JobRunner;
import com.ibm.team.scm.common.IBaseline;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IViewerLabelProvider;
import org.eclipse.jface.viewers.LabelProviderChangedEvent;
import org.eclipse.jface.viewers.ViewerLabel;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * BaselineLabelProvider queues labelProviderChanged events coming from the
 * component label provider and fires them together once the queued
 * changes have been processed.
 */
public class BaselineLabelProvider extends SharedItemLabelProvider {

	private Image baselineImage;
	private ConvertingLabelProvider componentLabel;
	private String formatString;
	private IOperationRunner background;
	/**
	 * Elements waiting to be refreshed. The listener stops adding to it and clears it once
	 * allItemsEnqueued is set, since a full refresh covers every element.
	 */
	private Set<Object> enqueuedEvents = new HashSet<Object>();
	private boolean allItemsEnqueued = false;
    /**
     * Number of scheduled runnables that have not yet run. Only the runnable that brings it back
     * to zero fires an event.
     */
    private int enqueueCounter = 0;

    /**
     * Queues up change events caused by some operation. This allows
     * avoiding performance penalties due to many rapid firePropertyChange
     * events.
     */
    protected void enqueueChange() {
        // Example: three changes arrive before any runnable runs, so the counter reaches 3. The
        // first two runnables bring it to 2 and 1 and return. The third fires one event that
        // covers every element queued by all three changes.
        enqueueCounter++; // avoids weird nested call orders
        SWTUtil.greedyExec(getDisplay(), new Runnable() {
            public void run() {
                enqueueCounter--;
                if(enqueueCounter > 0)
                    return;
                
                // capture and clear queued change events 
                boolean allItems = allItemsEnqueued;
                Collection<Object> changedItems = new ArrayList<Object>();
                changedItems.addAll(enqueuedEvents);
                enqueuedEvents.clear();
                // reset the complete event queue to empty
                allItemsEnqueued = false;
                
                // start the actual task of updating the table
                if (allItems)
                    fireAllElementsChangedEvent();
                else {
                    fireChangeEvent(changedItems);
                }                                            
            }
        });
    }
	
	private ILabelProviderListener labelListener = new ILabelProviderListener() {
	    
		public void labelProviderChanged(LabelProviderChangedEvent event) {
			Object[] elements = event.getElements();
            if(elements == null) { // means all elements are supposed to be stale
                allItemsEnqueued = true; // enqueue global "refresh all" event
                enqueuedEvents.clear();
            } else {
                if(!allItemsEnqueued) {
                    // global refresh request not queued so queue individual elements
                    for (int i = 0; i < elements.length; i++) {
                        Object next = elements[i];
                        enqueuedEvents.add(next); // queue the next element
                    }
                } // otherwise ignore local event requests
            }
			enqueueChange(); // add event(s) queued above to the change queue
		}
	};
	
	/**
	 * background must be set before init, because init hands it to the component function and
	 * label provider.
	 */
	public BaselineLabelProvider(String formatString, ISetWithListeners<BaselineWrapper> baselines, IOperationRunner ops) {
			super(baselines);
			this.background = ops;
			init(formatString);
    }
    
    private void init(String formatString) {
        this.formatString = formatString;
        baselineImage = getImage(ImagePool.BASELINE);
        
        // The component lookup is only built when the format has a {2} slot. Otherwise
        // componentLabel stays null and the component text is empty.
        if(formatString.contains("{2}")) {
            ISetWithListeners<BaselineWrapper> baselines = getKnownElements();
            // Display.getCurrent() returns null off the UI thread, so the display passed here
            // depends on which thread builds the provider.
            BaselineComponentFunction changeSetComponents = new BaselineComponentFunction(baselines, background, Display.getCurrent(), true);
            componentLabel = new ConvertingLabelProvider(
                    new ComponentShortLabelProvider(changeSetComponents.getRange(), background), changeSetComponents);
            componentLabel.addListener(labelListener);
        }
    }

    public BaselineLabelProvider() {
        this(true);
    }
    
	public BaselineLabelProvider(boolean showDate) {
		super();
		this.background = new JobRunner(false);
		// With showDate the localized message is used as the format. Otherwise the text is the
		// baseline name alone.
		init(showDate ? Messages.BaselineLabelProvider_0 : "{0}"); //$NON-NLS-1$
	}

	public void doUpdateLabel(ViewerLabel label, Object element) {
		if (element instanceof BaselineWrapper) {
			BaselineWrapper wrapper = (BaselineWrapper) element;
			label.setImage(baselineImage);
			String componentString = getText(componentLabel, element);
			String dateString = Messages.BaselineLabelProvider_2;
			Date date = wrapper.getDate();
			if (date != null) {
				dateString = getDate(date);
			}
			String shortName = BaselineWrapper.getLabel(wrapper.getBaseline());
			label.setText(NLS.bind(formatString, new String[] {shortName,
					dateString,
					componentString
			}));
		}
	}

	/**
	 * A new formatter is made on each call, using the medium date and short time styles of the
	 * default locale.
	 */
	public static String getDate(Date date) {
		DateFormat shortDateFormat = DateFormat.getDateTimeInstance(
				DateFormat.MEDIUM, DateFormat.SHORT);
		return shortDateFormat.format(date);
	}

	/**
	 * Renders the element through labelProvider into a scratch ViewerLabel and returns its text.
	 * Returns an empty string when there is no provider.
	 */
	private String getText(IViewerLabelProvider labelProvider, Object element) {
		if (labelProvider == null) {
			return ""; //$NON-NLS-1$
		}
		ViewerLabel vl= new ViewerLabel("", null); //$NON-NLS-1$
		labelProvider.updateLabel(vl, element);
		return vl.getText();
	}

	/**
	 * Static form that works on a raw IBaseline without a provider instance. The date is appended
	 * only when showDate is set and the baseline has a creation date.
	 */
	public static String getText(IBaseline baseline, boolean showDate) {
		String text= BaselineWrapper.getLabel(baseline);
		if (showDate) {
			Date date= baseline.getCreationDate();
			if (date != null) {
				text= NLS.bind(Messages.BaselineLabelProvider_0, text, getDate(date));
			}
		}
		return text;
	}

	public void dispose() {
		// Nulling the field after disposing makes later label updates fall back to an empty
		// component string.
		if (componentLabel != null){
			componentLabel.dispose();
			componentLabel= null;
		}
		super.dispose();
	}

	/**
	 * Every element is assumed to be an AbstractWrapper; any other type throws ClassCastException.
	 */
	protected IItem getSharedItemFor(Object element) {
		return ((AbstractWrapper)element).getItem();
	}
	
}
