/*
 * Declares a helper holding two strings, kind and value, joining the repository Helper type with
 * the public ISubstitutableEntry interface; each string has get, set, unset and isSet methods.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.model;

import com.ibm.team.enterprise.systemdefinition.common.model.ISubstitutableEntry;
import com.ibm.team.repository.common.model.Helper;

public interface SubstitutableEntry extends Helper, ISubstitutableEntry {

    public String getKind();
    public void setKind(String kind);
    public void unsetKind();
    public boolean isSetKind();

    public String getValue();
    public void setValue(String value);
    public void unsetValue();
    public boolean isSetValue();

}
