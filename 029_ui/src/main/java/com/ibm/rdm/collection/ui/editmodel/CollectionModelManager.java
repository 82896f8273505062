/*
 * Lazily created singleton that hands out CollectionEditModel instances by URI. The checkout and
 * checkin overrides add only a lock on the manager to the inherited behavior, so those calls run
 * one at a time.
 */
package com.ibm.rdm.collection.ui.editmodel;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;

import org.eclipse.emf.common.util.URI;

/**
 * Model manager for collection edit models
 *
 */
public class CollectionModelManager extends ModelManager {

	private static CollectionModelManager INSTANCE = null;
	
	/**
	 * @return The CollectionModelManager singleton
	 */
	public static CollectionModelManager getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CollectionModelManager();
		}
		return INSTANCE;
	}

	private  CollectionModelManager() {
		
	}

	@Override
	protected EditModel createEditModel(URI uri) {
		// Every model this manager creates is a CollectionEditModel.
		return new CollectionEditModel(uri);
	}

	@Override
	public synchronized void checkinEditModel(URI uri) {
		// Locks on the singleton, so a checkin cannot interleave with a checkout.
		super.checkinEditModel(uri);
	}

	@Override
	public synchronized EditModel checkoutEditModel(URI uri) {
		return super.checkoutEditModel(uri);
	}
}
