/*
 * Turns model notifications into viewer updates. Each registered UpdateFactory adds updates to a
 * shared UpdateMap, and the map is run against the viewer at once or, between beginBatchProcessing
 * and endBatchProcessing, held until the batch ends. Only one batch level is tracked, so a nested
 * begin or an unmatched end is logged and the flag is simply set or cleared.
 */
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
 * This class manages updating the viewer based on notifications from the underlying model.
 * It can be active over multiple actions
 *
 */
public class ViewerUpdateStrategy implements DomainListener {

	private UpdateMap updates = new UpdateMap();
	private boolean batchProcessing = false;
	private List<UpdateFactory> factories = new ArrayList<UpdateFactory>();
	private EditPartViewer viewer;

	public ViewerUpdateStrategy(EditPartViewer viewer) {
		this.viewer = viewer;
	}

	public void addFactory(UpdateFactory factory) {
		factories.add(factory);
	}

	public void beginBatchProcessing() {
		if (batchProcessing)
			RDMPlatform.log(Debug.PLUGIN_ID, new RuntimeException("Batch processing already active. Nested requests not supported.")); //$NON-NLS-1$
		batchProcessing = true;
	}

	public void endBatchProcessing() {
		if (!batchProcessing)
			RDMPlatform.log(Debug.PLUGIN_ID, new RuntimeException("Batch processing not active. Mismatched end request.")); //$NON-NLS-1$
		batchProcessing = false;
		executeUpdates();
	}

	protected void executeUpdates() {
		// Copying and clearing before running means that updates added while updates run are kept
		// for the next flush.
		Collection<Update> allUpdates = new ArrayList<Update>(updates.getUpdates());
		updates.clear();
		for (Update update : allUpdates) {
			update.run(viewer);
		}
	}

	public void notifyChanged(Notification notification) {
		for (UpdateFactory factory : factories) {
			// Each Factory processes the notification and builds a set
			// of operations to resolve.
			factory.handle(notification, updates);
			// Outside a batch the map is flushed after each factory, so a later factory starts
			// from an empty map.
			if (!batchProcessing)
				executeUpdates();
		}
	}

	public boolean removeFactory(UpdateFactory factory) {
		return factories.remove(factory);
	}
}
