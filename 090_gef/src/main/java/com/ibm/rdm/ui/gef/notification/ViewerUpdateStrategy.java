package com.ibm.rdm.ui.gef.notification;

import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.ui.gef.editmodel.DomainListener;
import com.ibm.rdm.ui.gef.internal.Debug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.gef.EditPartViewer;

/**
 * A DomainListener that requests viewer updates.
 */
public class ViewerUpdateStrategy implements DomainListener
{
  private UpdateMap updates = new UpdateMap();
  private boolean batchProcessing = false;
  private List<UpdateFactory> factories = new ArrayList<UpdateFactory>();
  private EditPartViewer viewer;
  
  public ViewerUpdateStrategy(EditPartViewer viewer)
  {
    this.viewer = viewer;
  }

  public void addFactory(UpdateFactory factory)
  {
    factories.add(factory);
  }
  
  /**
   * Request that incoming {@link Update}s should be queued until
   * {@link #endBatchProcessing()} is called.
   */
  public void beginBatchProcessing()
  {
    if(batchProcessing)
    {
      // A nested begin is logged but still accepted; a single end closes the whole batch.
      RDMPlatform.log(Debug.BASE_PLUGIN_ID, new RuntimeException("Batch processing already active. Nested requests not supported."));
    }
    batchProcessing = true;
  }

  /**
   * Ends batch processing and executes all queued updates.
   */
  public void endBatchProcessing()
  {
    if(!batchProcessing)
    {
      RDMPlatform.log(Debug.BASE_PLUGIN_ID, new RuntimeException("Batch processing not active. Mismatched end request."));
    }
    // Even a mismatched end runs the queued updates, so nothing stays stuck in the map.
    batchProcessing = false;
    executeUpdates();
  }

  
  /**
   * Force the updates in the current update map to execute.
   * Typically will not need to be called, but can if some
   * action requires the views to be consistent with the model
   * at certain points in processing.
   */
  @SuppressWarnings("unchecked")
  protected void executeUpdates()
  {
    // The updates are copied and the map cleared before running, so updates queued while these run
    // go into a fresh map.
    Collection<Update> allUpdates = new ArrayList<Update>(updates.getUpdates());
    updates.clear();
    for(Update update : allUpdates)
    {
      update.run(viewer);
    }
  }

  /**
   * Run any {@link UpdateFactory}s on the given notification and queue
   * them into the {@link UpdateMap}.
   */
  public void notifyChanged(Notification notification)
  {
    for(UpdateFactory factory : factories)
    {
      factory.handle(notification, updates);
      // When not batching, updates run after each factory, so a later factory sees an empty map.
      if(!batchProcessing)
      {
        executeUpdates();
      }
    }
  }

  public boolean removeFactory(UpdateFactory factory)
  {
    return factories.remove(factory);
  }
}
