/*
 * Declares the properties of one diagnostic test result: id, title, description, error and warning
 * flags, execution time and duration, status and progress. Each property has a getter, setter,
 * unset and isSet method.
 */
package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;

import java.sql.Timestamp;

public interface DiagnosticTestResultDTO extends Helper {
	public String getId();
	public void setId(String value);
	public void unsetId();
	public boolean isSetId();
	public String getTitle();
	public void setTitle(String value);
	public void unsetTitle();
	public boolean isSetTitle();
	public String getDescription();
	public void setDescription(String value);
	public void unsetDescription();
	public boolean isSetDescription();
	/**
	 * Error and warning are separate flags; nothing in this interface stops both from being true.
	 */
	public boolean isError();
	public void setError(boolean value);
	public void unsetError();
	public boolean isSetError();
	public boolean isWarning();
	public void setWarning(boolean value);
	public void unsetWarning();
	public boolean isSetWarning();
	public Timestamp getExecutionTime();
	public void setExecutionTime(Timestamp value);
	public void unsetExecutionTime();
	public boolean isSetExecutionTime();
	/**
	 * An int, kept apart from the Timestamp start time. Its unit is not fixed here.
	 */
	public int getExecutionDuration();
	public void setExecutionDuration(int value);
	public void unsetExecutionDuration();
	public boolean isSetExecutionDuration();
	public String getStatus();
	public void setStatus(String value);
	public void unsetStatus();
	public boolean isSetStatus();
	public int getCurrentProgress();
	public void setCurrentProgress(int value);
	public void unsetCurrentProgress();
	public boolean isSetCurrentProgress();
}
