/*
 * Runs spell checking in the background as one shared system job. Callers enqueue a block together
 * with the service that owns it, and run drains the queue one block at a time. Each block's text
 * is checked, misspelled word offsets are mapped back to model positions, and the result is handed
 * to the owning service on the UI thread. pauseAndExec lets the UI thread wait for the job, swap
 * state such as the spell checker, and then reschedule; while it runs, shouldSchedule refuses new
 * runs. A dictionary preference change rebuilds the checker this way, and every settings change
 * notifies the registered listeners so they can requeue their text.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rcp.textanalyzer.spellchecker.MisspelledWord;
import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.ui.richtext.RichTextPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Display;

public class SpellCheckJob extends Job {
	
	/**
	 * Set while pauseAndExec runs its runnable so that shouldSchedule refuses scheduling; it is
	 * volatile so that a value set on the UI thread is seen by whichever thread calls
	 * shouldSchedule.
	 */
	private volatile boolean dictionaryChanging = false;	
	/**
	 * Blocks waiting to be checked. serviceQueue holds each block's owning service at the same
	 * position, so both lists must be changed together while holding this list's lock.
	 */
	private LinkedList<FlowType> queue = new LinkedList<FlowType>();
	private List<SpellCheckerChangeListener> scListeners = new LinkedList<SpellCheckerChangeListener>();
	private LinkedList<SpellCheckService> serviceQueue = new LinkedList<SpellCheckService>();	

	private SpellChecker spellChecker;
	
	private SpellCheckJob() {
		super("Spell Check Task");//TODO: externalize //$NON-NLS-1$
		setPriority(Job.DECORATE);
		setSystem(true);	
		spellChecker = SpellCheckUtil.createSpellChecker();
		SpellCheckPreferences.getInstance().addSettingsChangeListener(new SpellCheckPreferences.SpellingSettingsChangeListener() {
			public void settingsChanged(Object[] names, Object[] values) {				 
				assert Display.getCurrent() != null;
				// Only a dictionary change needs a new checker; other settings just notify
				// listeners below.
				int index = Arrays.asList(names).indexOf(SpellCheckPreferences.PREF_DICTIONARY);				
				if(index > -1) {
					if (Display.getCurrent() == null) {
						Display.getDefault().asyncExec(new Runnable() {
							public void run() {
								updateChecker();										
							}
						});
					} else {
						updateChecker();
					}
				}	
				// Fired for every settings change, so services discard and requeue their whole
				// body against the new settings.
				fireCheckerChanged();
			}
			private void updateChecker() {
				// Flushes pending work rather than finishing it, then disposes and recreates the
				// checker while the job is paused.
				pauseAndExec(false, new Runnable() {	
					public void run() {
						if(spellChecker != null) {
							spellChecker.dispose();
						}
						spellChecker = SpellCheckUtil.createSpellChecker();
					}
				});							
			}			
		});
	}	

	private static SpellCheckJob JOB;

	/**
	 * Creates the job lazily on the first call; every later call returns that same instance.
	 */
	public static SpellCheckJob getInstance() {
		if(JOB == null) {
			JOB = new SpellCheckJob();			
		}
		return JOB;
	}
	
	private void checkSpelling(final FlowType node, final SpellCheckService service) {		 	
		// Stays null when nothing is misspelled or when checking throws; the service then removes
		// the block's stored mistakes.
		List<SpellingMistake> mistakes = null;
		if (spellChecker == null) {
			RichTextPlugin.getDefault().getLog().log(new Status(Status.WARNING, "com.ibm.rdm.ui.richtext", "Trying to check with a null spell checker!\n")); //$NON-NLS-1$ //$NON-NLS-2$
			return;
		}
		try {
			StringBuilder builder = new StringBuilder();
			// The whole block's text is read, so the checker's offsets are relative to the block
			// start. mapToModel turns them back into model positions, called with true for a
			// word's begin index and false for its end index.
			node.getText(builder, 0, node.getTextLength());
			String wholeString = builder.toString();
			MisspelledWord[] errors = spellChecker.checkSpelling(wholeString, 0, true);
			if(errors.length > 0) {
				mistakes = new ArrayList<SpellingMistake>(errors.length);
				for (MisspelledWord misspelledWord : errors) {
					SpellingMistake mistake = new SpellingMistake(node.mapToModel(misspelledWord.getBeginIndex(), true), node.mapToModel(misspelledWord.getEndIndex(), false), misspelledWord.getWord());
					mistakes.add(mistake);
				}
			}			
		}catch(RuntimeException e) {}
		
		Display display = Display.getDefault();
		if (display!=null){
			final List<SpellingMistake> finalMistakes = mistakes;
			// Results are delivered on the UI thread, where the service updates its map and
			// notifies its listeners.
			display.asyncExec(new Runnable() {
				public void run() {
					service.registerSpellingMistakes(node, finalMistakes);
				}
			});
		}
	}
	
	private void fireCheckerChanged() {
		for (SpellCheckerChangeListener l : scListeners) {
			l.spellCheckerChanged();
		}
	}
	
	/**
	 * Blocks this thread (usually the UI thread) until this job has finished running, then runs <i>runnable</i>
	 * directly in the calling thread while no new spell-checking run is scheduled.  Afterwards this job is rescheduled.
	 * 
	 * If <i>finishFirst</i> is <code>true</code>, this job will wait until it has processed everything in its current queue before executing
	 * the runnable.  If <i>finishFirst</i> is <code>false</code>, this job will immediately flush
	 * its current queue instead of finishing the remaining items.  This latter option usually results in a faster operation.
	 */
	public void pauseAndExec(boolean finishFirst, final Runnable runnable) {
		assert Display.getCurrent() != null;

		try {	
			// Dropping pending work first means join only waits for the block in progress, because
			// run stops once the queue is empty.
			if(!finishFirst) {
				synchronized(queue) {
					queue.clear();
					serviceQueue.clear();
				}
			}		
			join();
			// Set only after join, so the job cannot be rescheduled while the runnable swaps
			// state. If join is interrupted, the runnable is skipped and the error is logged;
			// finally still clears the flag and reschedules.
			dictionaryChanging = true;
			runnable.run();
		}catch(InterruptedException e) {
			RDMPlatform.log("com.ibm.rdm.ui.richtext", e.getLocalizedMessage(), e, IStatus.ERROR); //$NON-NLS-1$
		}finally {
			dictionaryChanging = false;
			schedule();
		}
	}
	
	public void queueProcessing(FlowType node, SpellCheckService service, boolean highPriority) {
		synchronized (queue) {
			// High-priority work, such as blocks just edited, goes to the front of both queues so
			// it is checked before background rechecks.
			if(highPriority) {
				queue.addFirst(node);		
				serviceQueue.addFirst(service);				
			}else {
				queue.add(node);		
				serviceQueue.add(service);
			}
		}
		// Scheduling happens outside the lock; shouldSchedule turns it away when the queue is
		// empty or a pause is in progress.
		schedule();
	}	
	
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Spell-checking...", IProgressMonitor.UNKNOWN); //$NON-NLS-1$
		while (!monitor.isCanceled()) {
			FlowType node;
			SpellCheckService service;
			// The pair is taken under the lock so that a concurrent clear or enqueue cannot
			// separate a node from its service.
			synchronized (queue) {
				if (queue.isEmpty()) 
					break;
				node = queue.remove();
				service = serviceQueue.remove();
			}			
			// Blocks detached from their resource since being queued are skipped and get no result
			// callback.
			if(node.eResource() != null) {					
				checkSpelling(node, service);
			}
			// One unit of work per block; the total is reported as unknown.
			monitor.worked(1);
		}
		monitor.done();
		return Status.OK_STATUS;
	}



	public boolean shouldRun() {
		synchronized (queue) {
			return !queue.isEmpty(); 
		}
	}

	@Override
	public boolean shouldSchedule() {
		if(!dictionaryChanging && shouldRun()) {
			return true;
		}else {
			return false;
		}		
	}
	
	public static interface SpellCheckerChangeListener {
		void spellCheckerChanged();
	}
	
	public void removeSpellCheckerChangeListener(SpellCheckerChangeListener dcListener) {
		scListeners.remove(dcListener);
	}
	
	public void addSpellCheckerChangeListener(SpellCheckerChangeListener dcListener) {
		scListeners.add(dcListener);
	}
}
