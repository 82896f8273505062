/*
 * Declares the model contract for a move status item: source and target repository URLs, an end
 * point, a move type, phase and state, plus lists of moved projects and stack traces. Each scalar
 * property has get, set, unset and is-set operations, so an explicit assignment can be told apart
 * from an unset value. The two lists have only get, unset and is-set; no setter is declared for
 * them.
 */
package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.common.IProjectMoveStatus;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.model.SimpleItem;

import java.util.List;

public interface ProjectMoveStatus extends SimpleItem, ProjectMoveStatusHandle, IProjectMoveStatus {
    /**
     * Looked up once, when the interface is initialized, from the item type registry by this
     * EClass's name and the string "com.ibm.team.projectmove".
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(ProjectmovePackage.eINSTANCE.getProjectMoveStatus().getName(), "com.ibm.team.projectmove");
    String getSourceRepositoryURL();
    void setSourceRepositoryURL(String newSourceRepositoryURL);
    void unsetSourceRepositoryURL();
    boolean isSetSourceRepositoryURL();
    String getTargetRepositoryURL();
    void setTargetRepositoryURL(String newTargetRepositoryURL);
    void unsetTargetRepositoryURL();
    boolean isSetTargetRepositoryURL();
    ProjectMoveEndPoint getEndPoint();
    void setEndPoint(ProjectMoveEndPoint newEndPoint);
    void unsetEndPoint();
    boolean isSetEndPoint();
    List getProjectsMoved();
    void unsetProjectsMoved();
    boolean isSetProjectsMoved();
    ProjectMoveType getType();
    void setType(ProjectMoveType newType);
    void unsetType();
    boolean isSetType();
    ProjectMovePhase getPhase();
    void setPhase(ProjectMovePhase newPhase);
    void unsetPhase();
    boolean isSetPhase();
    ProjectMoveState getState();
    void setState(ProjectMoveState newState);
    void unsetState();
    boolean isSetState();
    List getStackTraces();
    void unsetStackTraces();
    boolean isSetStackTraces();
}
