/*
 * Moves a review to the Finalized status and saves it. run first saves the review as it stands,
 * and only if that worked sets Finalized and saves again. If either save fails, it restores the
 * status read at the start. doSave turns any exception from save into a log entry, an error dialog
 * and a false result. Notifications are queued for the whole run and fired in a finally block.
 */
package com.ibm.rdm.review.ui.editor.banner;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.model.ClientSideReviewStatus;
import com.ibm.rdm.review.ui.Messages;
import com.ibm.rdm.review.ui.ReviewUIPlugin;

import java.lang.reflect.InvocationTargetException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.osgi.util.NLS;

public class FinalizeReviewOperation implements IRunnableWithProgress {

	private ClientSideReview review;
	
	public FinalizeReviewOperation(ClientSideReview review) {
		this.review = review;		
	}
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException,
	InterruptedException {
		
		monitor.beginTask(Messages.FinalizeReviewOperation_Finalizing_Review, 2);
		
		// Read before any change, so that a failed save can put back exactly this value.
		ClientSideReviewStatus originalStatus = review.getStatus();
		
		try {
		  review.queueNotificaitons();
		  
		  boolean result = doSave();			
		  
		  if(result) {
			  review.setStatus(ClientSideReviewStatus.Finalized);
			  result = doSave();
		  }
		  
		  if(!result) {
			  //The review was not saved, roll back the status
			  review.setStatus(originalStatus);
		  } else {
			  // Reached only when both saves returned true.
			  monitor.worked(1);
		  }
		} finally {
		  review.fireQueuedNotifications();
		}
	}
	private boolean doSave() {
		boolean result;
		try {
			review.save();
			result = true;
		}
		catch (Exception e)
		{
			RDMPlatform.log("com.ibm.rdm.review.ui", e.getMessage(), e, IStatus.ERROR);
			MessageDialog.openError(ReviewUIPlugin.getActiveShell(),
									Messages.ReviewEditor_Save_Failed,
									NLS.bind(Messages.ReviewEditor_Review_Not_Saved, e.getMessage()));
			
			result = false;
		}
		return result;
	}
}
