/*
 * Declares one call that takes a model object, the project areas to move and the target repository
 * URL, and returns item handles.
 */
package com.ibm.team.projectmove.internal.service;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.List;
import org.eclipse.emf.ecore.EObject;
public interface IContributorMoveHelperService {

    List<IItemHandle> fixContributorReferences(EObject eObject, List<IItemHandle> projectAreasToMove, String targetRepositoryURL) throws TeamRepositoryException;
}
