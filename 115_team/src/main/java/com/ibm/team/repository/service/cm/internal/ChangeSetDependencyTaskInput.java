package com.ibm.team.repository.service.cm.internal;

import org.eclipse.emf.ecore.impl.EObjectImpl;

import com.ibm.team.repository.service.vvc.model.IChangeSetHandle;

/**
 * The input of the background task that computes the dependencies of a change set of the
 * configuration management service: the change set. It is handed to the task as a model object.
 */
public class ChangeSetDependencyTaskInput extends EObjectImpl {

    /**
     * Final and assigned only in the constructor, so the change set cannot be replaced after the
     * input is handed to the task.
     */
    public final IChangeSetHandle changeSet;

    public ChangeSetDependencyTaskInput(IChangeSetHandle changeSet) {
        this.changeSet = changeSet;
    }
}
