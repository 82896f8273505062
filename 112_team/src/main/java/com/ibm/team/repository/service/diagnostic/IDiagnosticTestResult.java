/*
 * Accessors of a stored diagnostic test result: its status and a longer description of it, when it
 * ran, and how long it took, each with a getter and a setter.
 */
package com.ibm.team.repository.service.diagnostic;

import com.ibm.team.repository.common.ISimpleItem;

import java.sql.Timestamp;
public interface IDiagnosticTestResult extends ISimpleItem, IDiagnosticTestResultHandle {

    void setExecutionDuration(int value);

    void setStatus(String value);

    void setLongStatusDescription(String value);

    Timestamp getExecutionTime();

    void setExecutionTime(Timestamp value);

    String getLongStatusDescription();

    String getStatus();

    int getExecutionDuration();
}
