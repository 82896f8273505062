/*
 * On the first apply, an EMF ChangeRecorder records everything the subclass's doIt changes under
 * the given targets. Later apply and rollback calls replay that description with applyAndReverse,
 * which flips it each time, so undo and redo alternate without running doIt again.
 */
package com.ibm.rdm.ui.richtext.commands;

import java.util.LinkedList;
import java.util.List;

import org.eclipse.emf.common.notify.Notifier;
import org.eclipse.emf.ecore.change.ChangeDescription;
import org.eclipse.emf.ecore.change.util.ChangeRecorder;

/**
 * Edit that uses the EMF ChangeRecorder to handle apply/rollback.  The 
 * subclass performs the changes in doIt() and supplies the recorded object
 * through getChangeTarget().
 *
 */
public abstract class ChangeRecordingEdit extends MiniEdit
{
	private ChangeDescription changes;
	private ChangeRecorder recorder;
	private List<Notifier> changeTargets;

	@Override
    public void apply()
	{
		if(changes == null)
		{
			recorder = new ChangeRecorder();
			addChangeTarget(getChangeTarget());
			recorder.beginRecording(changeTargets);
			doIt();
			changes = recorder.endRecording();
			recorder.dispose();
		}
		else
			changes.applyAndReverse();

	}

	protected abstract void doIt();
	protected abstract Notifier getChangeTarget();
	
	protected void addChangeTarget(Notifier changeTarget) {
		if ( changeTargets==null ) {
			changeTargets = new LinkedList<Notifier>();
		}
		changeTargets.add(changeTarget);
		// A target added while doIt is running restarts recording with the changes made so far and
		// the longer target list, so nothing already recorded is lost.
		if ( recorder != null && recorder.isRecording() ) {
			ChangeDescription currentChanges = recorder.endRecording();
			recorder.beginRecording(currentChanges, changeTargets);
		}
	}

	@Override
    public void rollback()
	{
		changes.applyAndReverse();
	}

}
