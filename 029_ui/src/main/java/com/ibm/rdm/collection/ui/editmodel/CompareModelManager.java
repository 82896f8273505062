/*
 * Lazily created singleton that creates CompareEditModel instances for URIs; it is a different
 * instance from the collection manager. Checkout and checkin lock on this manager and then
 * delegate to the inherited behavior.
 */
package com.ibm.rdm.collection.ui.editmodel;

import com.ibm.rdm.ui.gef.editmodel.EditModel;
import com.ibm.rdm.ui.gef.editmodel.ModelManager;

import org.eclipse.emf.common.util.URI;

/**
 * Model manager for compare edit models
 *
 */
public class CompareModelManager extends ModelManager {

    private static CompareModelManager INSTANCE = null;

    /**
     * @return The CompareModelManager singleton
     */
    public static CompareModelManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new CompareModelManager();
        }
        return INSTANCE;
    }

    /** PRIVATE ! */
    private CompareModelManager() {
    }

    @Override
    protected EditModel createEditModel(URI uri) {
        // Every model this manager creates is a CompareEditModel.
        return new CompareEditModel(uri);
    }

    @Override
    public synchronized void checkinEditModel(URI uri) {
        // Locks on the singleton, so a checkin and a checkout never run at the same time.
        super.checkinEditModel(uri);
    }

    @Override
    public synchronized EditModel checkoutEditModel(URI uri) {
        return super.checkoutEditModel(uri);
    }
}
