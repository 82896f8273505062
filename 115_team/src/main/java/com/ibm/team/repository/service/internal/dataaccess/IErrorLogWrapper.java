/*
 * Exposes a single boolean error log mode through a getter and a setter.
 */
package com.ibm.team.repository.service.internal.dataaccess;

public interface IErrorLogWrapper {

    boolean getErrorLogMode();

    void setErrorLogMode(boolean value);
}
