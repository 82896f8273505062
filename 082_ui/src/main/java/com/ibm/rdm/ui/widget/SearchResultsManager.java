/*
 * Shows search result entries in a popup list below a subject control and reports the entry the
 * user picked to registered listeners. Callers pass results through setResults, which opens the
 * popup or, if its shell is already visible, refreshes it in place. computeInformation sizes the
 * popup to a fixed width and adds mouse, selection and keyboard handlers to its table. Clicks,
 * Return and Escape go through closeSearchWindow, which stores the chosen entry before closing. On
 * disposal, handleInformationControlDisposed clears the showing flag, notifies listeners with that
 * stored entry, then resets it.
 */
package com.ibm.rdm.ui.widget;

import com.ibm.rdm.repository.client.query.model.Entry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.text.AbstractInformationControlManager;
import org.eclipse.jface.text.IInformationControl;
import org.eclipse.jface.text.IInformationControlCreator;
import org.eclipse.jface.util.Geometry;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseMoveListener;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class SearchResultsManager extends AbstractInformationControlManager
{
	private List<Entry> results;
	private Entry selectedEntry;
	private List<SearchSelectionListener> listeners = new ArrayList<SearchSelectionListener>();
	/**
	 * Set true by setResults and false only when the popup control is disposed.
	 */
	private boolean resultsShowing = false;
	/**
	 * Width used for both the size constraint and the popup bounds; only the two-argument
	 * constructor sets it.
	 */
	private int defaultWidth;
	/**
	 * Kept only so callers can read it back through getMatchFromId.
	 */
	private Entry matchFromId;
	
	public class SearchSelectionEvent {
		public Entry selectedEntry = null;

		public SearchSelectionEvent(Entry selectedEntry)
		{			
			this.selectedEntry = selectedEntry;
		}		
	}
	
	public interface SearchSelectionListener {
		public void searchEntrySelected(SearchSelectionEvent e);
	}
	
	/**
	 * Lets the base manager build the results control on demand, handing it the folder map.
	 */
	private static class SearchResultsControlCreator implements IInformationControlCreator
	{			
		private Map folderMap;

		public SearchResultsControlCreator(Map folderMap)
		{						
			this.folderMap = folderMap;
		}

		public IInformationControl createInformationControl(Shell parent)
		{
			return new SearchResultsInformationControl(parent, folderMap);
		}
	}
	
	public SearchResultsManager(int width, Map folderMap)
	{
		this(folderMap);
		defaultWidth = width;
	}
	
	public SearchResultsManager(Map folderMap)
	{
		super(new SearchResultsControlCreator(folderMap));
		// Requests an 80 by 10 character size as a minimum; computeSizeConstraints then replaces
		// the width with defaultWidth.
		setSizeConstraints(80, 10, true, false);
	}
	
	/**
	 * Override to allow multiple descriptions to be displayed using one shell 
	 */
	public void showInformation() {
        SearchResultsInformationControl infoControl = (SearchResultsInformationControl) getInformationControl();
		// An open shell only gets new input, so the base class does not recompute the location or
		// add the table handlers again.
		if (infoControl.getShell().isVisible()) {
			infoControl.setInput(this);
		} else {
	        super.showInformation();
	        
	        // add a listener to the table control to handle mouse enter/exit's
	        infoControl.getTable().addMouseTrackListener(new MouseTrackListener () {

				public void mouseEnter(MouseEvent e) {
		            // Taking focus on entry lets the traverse listener handle arrow keys without a
		            // click first.
		            infoControl.getTable().setFocus();
				}

				public void mouseExit(MouseEvent e) {
		            // Clearing the highlight on exit means a close without hovering again reports
		            // no entry.
		            infoControl.getTable().setSelection(-1);					
				}

				public void mouseHover(MouseEvent e) {
					
				}
	        	
	        });
		}
	}
	
	protected Point computeSizeConstraints (Control subjectControl, IInformationControl informationControl) {
		Point pt = super.computeSizeConstraints(subjectControl, informationControl);
		pt.x = defaultWidth;
		return pt;
	}
	
	protected void computeInformation () {
		Rectangle bounds = getSubjectControl().getBounds();
		// Converts the control's bounds from its parent's coordinates into its own, so the area
		// starts at 0,0; for a 100x25 control that gives (0,0,100,25) before the width is
		// replaced.
		bounds = Display.getCurrent().map(getSubjectControl().getParent(), getSubjectControl(), bounds);
		bounds.width = defaultWidth;
		
		// The manager itself is the input, so the control reads its results from here.
		setInformation (this, bounds);
		SearchResultsInformationControl control = (SearchResultsInformationControl)getInformationControl();
		final Table table = control.getTable();
		// Single and default selection both close the popup, so one click picks an entry.
		table.addSelectionListener(new SelectionListener () {

			public void widgetDefaultSelected(SelectionEvent e) {
				closeSearchWindow();
			}

			public void widgetSelected(SelectionEvent e) {
				closeSearchWindow();
			}});
		
		table.addMouseMoveListener(new MouseMoveListener () {

			public void mouseMove(MouseEvent e) {
				// The highlight follows the pointer; over empty space below the rows it is
				// cleared.
				TableItem item = table.getItem(new Point(e.x, e.y));
				if (item == null) {
					table.setSelection(-1);
				} else {
					table.setSelection(item);
				}
				
			}});
		
		table.addTraverseListener(new TraverseListener () {

			public void keyTraversed(TraverseEvent e) {
				// Each handled key sets detail to TRAVERSE_NONE so no focus traversal happens and
				// the table keeps the key.
				if (e.detail == SWT.TRAVERSE_RETURN) {
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					closeSearchWindow ();
				} else if (e.detail == SWT.TRAVERSE_ESCAPE) {
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					Table table = (Table)e.widget;
					// Clearing the selection first makes closeSearchWindow report a null entry for
					// Escape.
					table.setSelection(-1);
					closeSearchWindow();
				} else if (e.detail == SWT.TRAVERSE_ARROW_NEXT) {
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					Table table = (Table)e.widget;					
					int index = table.getSelectionIndex();
					// Stops at the last row; with no selection (-1) it moves to row 0, and an
					// empty table matches -1 and does nothing.
					if (index != table.getItemCount() - 1) {
						table.setSelection(index + 1);
					}
				} else if (e.detail == SWT.TRAVERSE_ARROW_PREVIOUS) {
					e.doit = true;
					e.detail = SWT.TRAVERSE_NONE;
					Table table = (Table)e.widget;
					int index = table.getSelectionIndex();
					if (index != 0) {
						table.setSelection(index - 1);
					}
				}
			}});
	}
	
	protected Point computeInformationControlLocation(
			Rectangle subjectArea, Point controlSize) {
		
		// Maps the zero-based area to display coordinates and puts the popup's top-left at its
		// bottom-left corner, e.g. y 300 plus height 25 gives y 325.
		Rectangle area = Geometry.toDisplay(getSubjectControl(), subjectArea); 
		return new Point(area.x, area.y + area.height);
	}
	
	public void setResults (Entry matchFromId, List<Entry> results)
	{
		this.matchFromId = matchFromId;
		this.results = results;
		resultsShowing = true;
		showInformation();
	}
	
	public List<Entry> getResults()
	{
		return results;
	}
	
	public boolean resultsShowing ()
	{
		return resultsShowing;
	}
	
	public void setFocus()
	{
		getInformationControl().setFocus();
	}

	/**
	 * Called when the info control is done with the user selection.
	 */
	protected void closeSearchWindow() {
		SearchResultsInformationControl control = (SearchResultsInformationControl)getInformationControl();
		// Reads the selection before close(), because closing disposes the control and its viewer.
		// The separator row below the exact match counts as no selection.
		StructuredSelection selection = (StructuredSelection)control.getViewer().getSelection();
		if (selection.isEmpty() || selection.getFirstElement() == SearchResultsInformationControl.NULL_ENTRY) {
			selectedEntry = null;
		}
		else {
			selectedEntry = (Entry)selection.getFirstElement();
		}
		control.close();
	}
	
	public void cancel () {
        SearchResultsInformationControl control = (SearchResultsInformationControl) getInformationControl();
        if (control != null) {
        	control.close();
        }
	}
	
	public void addSearchSelectionListener(SearchSelectionListener listener) {
		listeners.add(listener);
	}
	
	public void removeSearchSelectionListener(SearchSelectionListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Listeners are notified before selectedEntry is cleared so they see the choice; the reset
	 * makes a later cancel report null.
	 */
	protected void handleInformationControlDisposed() {
		resultsShowing = false;
		notifyListeners(); 
		selectedEntry = null;
		super.handleInformationControlDisposed();
	}
	
	protected void notifyListeners() {
		// One event object is shared by all listeners, called in the order they were added.
		SearchSelectionEvent e = new SearchSelectionEvent(selectedEntry);
		Iterator<SearchSelectionListener> it = listeners.iterator();
		while (it.hasNext()) {
			SearchSelectionListener listener = it.next();
			listener.searchEntrySelected(e);
		}
	}

	public Entry getMatchFromId() {
		return matchFromId;
	}
}
