package com.ibm.team.filesystem.ide.ui.platformignores;

import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IShare;
import com.ibm.team.filesystem.client.IShareable;
import com.ibm.team.filesystem.client.internal.FileSystemStatusUtil;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.IFileStorageVisitor;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.SharingManager;
import com.ibm.team.filesystem.client.internal.TempHelper;
import com.ibm.team.filesystem.client.internal.ignore.IIgnoreManager;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.internal.filesystem.ui.Messages;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.jface.window.Window;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.team.core.IIgnoreInfo;

/**
 * Walks all shares to determine if ignore status should change and reports
 * those that do to a dialog.
 */
public class PlatformIgnoreChangeCollector {

    /**
     * The collector opens the dialog through this factory only once the first change is found, so
     * scans with no changes never show a dialog.
     */
    public interface DialogFactory {
        /**
         * Creates and returns a dialog.  This method is called on the UI thread.
         * @param oldMatchers
         * @param newMatchers
         * @param changeCollector
         * @return a dialog, never <code>null</code>
         */
        public PlatformIgnoreChangeDialog createDialog(IIgnoreInfo[] oldMatchers, IIgnoreInfo[] newMatchers,
                PlatformIgnoreChangeCollector changeCollector);
    }
    
	/**
	 * Set once by init. The assertions there allow only one run per collector instance.
	 */
	IIgnoreManager manager = null;
	
	EclipseIgnoreProvider eip = null;
	
	private PlatformIgnoreChangeDialog dialog = null;
	
	final IIgnoreInfo[] newMatchers;
	final IIgnoreInfo[] oldMatchers;
	DialogFactory dialogFactory;
	
	public PlatformIgnoreChangeCollector(IIgnoreInfo[] oldEclipseIgnoreInfos,IIgnoreInfo[] newEclipseIgnoreInfos) {
	    oldMatchers = oldEclipseIgnoreInfos;
	    newMatchers = newEclipseIgnoreInfos;
	}
	
	public void setDialogFactory(DialogFactory f) {
	    dialogFactory = f;
	}
	
	/**
	 * Requires setDialogFactory first. Progress is split as 5 ticks for init, 5 for listing
	 * shares, then one tick per share.
	 */
	public IStatus run(IProgressMonitor monitor) {
	    if (dialogFactory==null)
	        throw new IllegalStateException();
        SubMonitor progressMonitor = SubMonitor.convert(monitor, 100);
        
        // init ignore manager with new ignore info for walk
        init(progressMonitor.newChild(5));
        // we walk the list and compare the results of the copy (with the new
        // platform ignore entries) against the real implementation
        final IIgnoreManager oldManager=SharingManager.getInstance().getIgnoreManager();
        
        // get list of shares from sharing manager
        final IShare[] shares;
        try {
            shares = SharingManager.getInstance().allShares(progressMonitor.newChild(5));
        } catch (FileSystemException e) {
            // A failure here returns an error before any dialog exists.
            return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", "Couldn't get share list", e); //$NON-NLS-1$ //$NON-NLS-2$
        }
        
        // prepare a cancellation monitor that wraps the progress monitor
        CancellationMonitor cm = new CancellationMonitor( progressMonitor);
        
        int count = 0;
        // The remaining work is resized to one tick per share. For example, 4 shares means 4
        // ticks.
        progressMonitor.setWorkRemaining(shares.length);

        // walk over all shares
        try {
        	for (IShare share:shares) {
        	    
        	    // Once the user has closed the dialog, the remaining shares are skipped and OK is
        	    // returned.
        	    if (isDone())
        	        return Status.OK_STATUS;

        	    count++;
        		// update progress dialog
        		String progressString = NLS.bind(Messages.PlatformIgnoreChangeCollector_ScanningProjectsProgressName, new Object[] { share.getPath().toString(), count, shares.length });
        		// The dialog exists only after the first change has been found.
        		if (dialog!=null)
        			dialog.setProgress(progressString);
        		progressMonitor.subTask(progressString);
        		progressMonitor.worked(1);
        		
        		// walk the tree with filestorage prune
        		Shareable shareable = (Shareable)share.getShareable();
        		shareable.getFileStorage().accept(new IFileStorageVisitor() {
        			
					@Override
					public boolean visit(IFileStorage fs, IProgressMonitor mon) {
        			    // Cancellation throws OperationCanceledException. Only FileSystemException
        			    // is caught below, so the cancellation leaves run.
        			    if (mon!=null && mon.isCanceled()) 
        			        throw new OperationCanceledException();
        			    // Paths with fewer than two segments are project roots. They are always
        			    // descended into and never compared or reported.
        			    if (fs.getIDEPath().segmentCount() < 2)
        			    	return true; // project root
        			    
        			    // Three ticks: the old check, the new check, and possibly opening the
        			    // dialog.
        			    SubMonitor m = SubMonitor.convert(mon, 3);
        			    IShareable shareable = fs.getShareable();
        				boolean oldres = oldManager.shouldBeIgnored(shareable, m.newChild(1));
        				boolean newres = manager.shouldBeIgnored(shareable, m.newChild(1));
        				
        				/*
        				 * Returning false prunes the walk below this shareable.
        				 * A newly ignored item is reported and pruned; a newly
        				 * unignored item is reported and walked further.
        				 */
        				if (oldres && !newres) {
        					// no longer ignored
        					ensureDialogExists(m.newChild(1));
        					// dialog is non-null here: isDone can only be true when a dialog
        					// already exists, so ensureDialogExists either created one or found
        					// one.
        					dialog.unignored(shareable);
        					return true; // continue!
        				}

        				if (!oldres && newres) {
        					// newly ignored
        				    ensureDialogExists(m.newChild(1));
        					dialog.ignored(shareable);
        					return false; // don't continue
        				}
        				
        				// if new result is to ignore, we want to prune
        				return !newres;
        			}

        		},Integer.MAX_VALUE, cm);
        	}
        } catch (FileSystemException fex) {
            return FileSystemStatusUtil.getStatusFor(IStatus.ERROR, "com.ibm.team.filesystem.ide.ui", "Couldn't walk shares", fex); //$NON-NLS-1$ //$NON-NLS-2$
        }

        // clear the progress and wait for the dialog to close
        if (dialog!=null) {
        	dialog.setProgress(""); //$NON-NLS-1$
            dialog.waitForClose();
        	assert dialog.isDone();
        }

        return Status.OK_STATUS;
    }
	
	private boolean isDone() {
	    if (dialog!=null && dialog.isDone())
	        return true;
	    return false;
	}
	
	/**
	 * Creates the dialog if it hasn't been created yet.
	 * @param monitor
	 */
	private void ensureDialogExists(IProgressMonitor monitor) {
	    if (isDone())
	        return;
	    if (dialog==null) {
	        // syncExec runs on the UI thread and blocks the walker until the dialog is open.
	        // setBlockOnOpen(false) makes open return at once; otherwise the walk would stall
	        // until the dialog closed.
	        Display.getDefault().syncExec(new Runnable() {
	            public void run() {
	                dialog = dialogFactory.createDialog(oldMatchers, newMatchers,PlatformIgnoreChangeCollector.this);
	                dialog.setBlockOnOpen(false);
	                dialog.open();
	            }
	        });
	    }
	}
	
	/**
	 * Returns 0 when no change was found (no dialog) or the dialog closed with OK, and 1
	 * otherwise.
	 */
	public int getReturnCode() {
	    if (dialog!=null)
	        return (dialog.getReturnCode()==Window.OK)?0:1;
	    return 0;
	}
	

	/**
	 * Creates an IgnoreManager copy with new ignore information
	 * 
	 * @param progressMonitor
	 */
	private synchronized void init(SubMonitor progressMonitor) {
		// init may run only once per instance.
		Assert.isTrue(manager==null);
		Assert.isTrue(eip==null);
		manager = 
			SharingManager.getInstance().getIgnoreManager().createCopy(TempHelper.MONITOR);
		// The cast requires the copy's "team_ignores" provider to be an EclipseIgnoreProvider. It
		// receives the new patterns.
		eip = (EclipseIgnoreProvider)manager.getIgnoreProvider("team_ignores", progressMonitor); //$NON-NLS-1$
		eip.setPatterns(newMatchers);
	}
}
