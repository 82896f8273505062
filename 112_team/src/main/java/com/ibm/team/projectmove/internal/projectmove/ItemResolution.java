/*
 * Declares a helper model type with two string properties, a description and a new value, each
 * with get, set, unset and is-set operations that track explicit assignment.
 */
package com.ibm.team.projectmove.internal.projectmove;

import com.ibm.team.projectmove.analysisreport.IItemResolution;
import com.ibm.team.repository.common.model.Helper;

public interface ItemResolution extends Helper, IItemResolution {
    String getDescription();
    void setDescription(String newDescription);
    void unsetDescription();
    boolean isSetDescription();
    String getNewValue();
    void setNewValue(String newNewValue);
    void unsetNewValue();
    boolean isSetNewValue();
}
