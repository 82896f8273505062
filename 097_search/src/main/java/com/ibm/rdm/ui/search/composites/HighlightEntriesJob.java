/*
 * Walks a GEF edit part tree in a background system job and tests each highlightable entry against
 * the registered conditions. It then posts highlight(true) or highlight(false) to the UI thread.
 * The conditions list always starts with a default condition that never matches, so with no other
 * conditions every entry gets highlight(false). schedule restarts the job after a 50 ms delay,
 * except when only the default condition is present and was also the only one on the previous
 * call. The cancelled flag, shared with the job, stops the walk early.
 */
package com.ibm.rdm.ui.search.composites;

import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.ui.search.figures.IHighlightableEntryFigure;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.gef.EditPart;
import org.eclipse.swt.widgets.Control;

public class HighlightEntriesJob {
	/**
	 * Never matches; it stays first in the list so a walk with no real conditions turns every
	 * highlight off.
	 */
	private static class DefaultHighlightCondition implements IHighlightEntryCondition{
		public static final IHighlightEntryCondition INSTANCE = new DefaultHighlightCondition();

		public boolean matches(Entry entry) {
			return false;
		}
	}

	public interface IHighlightEntryCondition{
		public boolean matches(Entry entry);
	}

	private class PrimJob extends Job{
		public  PrimJob() {
			super("Highlight entries"); //$NON-NLS-1$
			setSystem(true);
		}

		@Override
		protected IStatus run(IProgressMonitor monitor) {
			// Resets the flag so a job that was cancelled earlier can run again after being
			// rescheduled.
			cancelled = false;
			handleEditPart(rootContents);
			return new Status(IStatus.OK, "com.ibm.rdm.ui.search", null); //$NON-NLS-1$
		}
		@Override
		protected void canceling() {
			super.canceling();
			// Sets the flag read during the tree walk so the recursion stops at its next check.
			cancelled = true;
		}
	}
	private EditPart rootContents;
	private boolean cancelled;
	private List<IHighlightEntryCondition> highlightConditions;
	private Job job = new PrimJob();
	/**
	 * Number of conditions at the last schedule call that started the job; schedule compares it to
	 * decide whether to rerun.
	 */
	private int numConditions = 1;

	public HighlightEntriesJob(){
		highlightConditions = new ArrayList<IHighlightEntryCondition>();
		// add our internal to do nothing highlight condition
		highlightConditions.add(DefaultHighlightCondition.INSTANCE);
	}

	public void addHighlightCondition(IHighlightEntryCondition condition){
		highlightConditions.add(condition);
	}

	public void removeHighLightCondition(IHighlightEntryCondition condition){
		highlightConditions.remove(condition);
	}

	/**
	 * Depth-first walk: the part itself is handled before its children, and children are visited
	 * even when the part is not highlightable.
	 */
	private void handleEditPart(EditPart editPart) {
		if(cancelled) return;
		final IHighlightableEntryFigure highlightable = editPart.getAdapter(IHighlightableEntryFigure.class);
		if(highlightable != null){
			/*
			 * Only consider parts that are active; parts that are being
			 * deactivated are ignored.
			 */
			Control control = null;
			if(editPart.getParent() != null && editPart.isActive()){
				control = editPart.getViewer().getControl();
			}
			// Cancelling here sets cancelled through canceling(), so the rest of the walk also
			// stops.
			if(control == null){
				/*
				 * The EditPart is not connected to a viewer, so the job is cancelled.
				 */
				job.cancel();
			}else{
				// An array so the anonymous Runnable can read the result; the loop stops at the
				// first matching condition.
				final boolean[] match = new boolean[1]; // default to false
				for (Iterator<IHighlightEntryCondition> iterator = highlightConditions.iterator(); iterator.hasNext() && !match[0];) {
					IHighlightEntryCondition condition = iterator.next();
					if(condition.matches(highlightable.getEntry())){
						match[0] = true;
					}
					if(cancelled) return;
				}
				// Highlighting touches figures, so it is posted asynchronously to the control's UI
				// thread.
				control.getDisplay().asyncExec(new Runnable(){
					public void run() {
						highlightable.highlight(match[0]);
					}
				});
			}
		}
		for(Object child : editPart.getChildren()){
			if(cancelled) return;
			handleEditPart((EditPart)child);
		}
	}

	/**
	 * Example: with only the default condition and numConditions 1 nothing happens; after one
	 * condition is added the size is 2, so the job reruns and numConditions becomes 2; after that
	 * condition is removed the size is 1 but numConditions is still 2, so one more run clears all
	 * highlights and resets numConditions to 1.
	 */
	public void schedule(EditPart rootContents) {
		this.rootContents = rootContents;
		if(!(highlightConditions.size() == 1 && numConditions == highlightConditions.size())){
			numConditions = highlightConditions.size();
			job.cancel();
			job.schedule(50);
		}
	}

	public void cancel(){
		job.cancel();
	}
}
