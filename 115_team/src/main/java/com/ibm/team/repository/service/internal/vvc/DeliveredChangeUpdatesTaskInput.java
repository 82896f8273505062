package com.ibm.team.repository.service.internal.vvc;

import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The input of the background task that follows a delivery: the item id of the deliver session.
 * It is handed to the task as a model object.
 */
public class DeliveredChangeUpdatesTaskInput extends EObjectImpl {

    /**
     * Fixed at construction; the constructor accepts null without checking.
     */
    public final String deliverSessionId;

    public DeliveredChangeUpdatesTaskInput(String deliverSessionId) {
        this.deliverSessionId = deliverSessionId;
    }
}
