package com.ibm.team.repository.service.internal.vvc;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * The input of the background task that computes the dependencies of change sets: the ids of the
 * change sets. It is handed to the task as a model object.
 */
public class ChangeSetDependencyTaskInput extends EObjectImpl {

    public final List<String> changeSetIds;

    public ChangeSetDependencyTaskInput(List<String> changeSetIds) {
        // Copied, so later changes to the caller's list do not alter the task's input; a null list
        // is not accepted.
        this.changeSetIds = new ArrayList<String>(changeSetIds);
    }
}
