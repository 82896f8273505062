/*
 * Declares the properties recorded for one active service call: service and method, start time,
 * stack trace, user, thread, service and item ids, and scenario. Each property has a getter,
 * setter, unset and isSet method. Instances are available through
 * DtoFactory.createActiveServiceDTO.
 */
package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.UUID;

public interface ActiveServiceDTO {
	public String getService();
	public void setService(String value);
	public void unsetService();
	public boolean isSetService();
	public String getMethod();
	public void setMethod(String value);
	public void unsetMethod();
	public boolean isSetMethod();
	/**
	 * A primitive long cannot be null, so isSetStartTime is the way to tell an unset time from 0.
	 */
	public long getStartTime();
	public void setStartTime(long value);
	public void unsetStartTime();
	public boolean isSetStartTime();
	public String getStacktrace();
	public void setStacktrace(String value);
	public void unsetStacktrace();
	public boolean isSetStacktrace();
	public String getUserId();
	public void setUserId(String value);
	public void unsetUserId();
	public boolean isSetUserId();
	/**
	 * As with the start time, use isSetThreadId to tell an unset id from 0.
	 */
	public long getThreadId();
	public void setThreadId(long value);
	public void unsetThreadId();
	public boolean isSetThreadId();
	public UUID getServiceId();
	public void setServiceId(UUID value);
	public void unsetServiceId();
	public boolean isSetServiceId();
	public String getThreadName();
	public void setThreadName(String value);
	public void unsetThreadName();
	public boolean isSetThreadName();
	public String getUserName();
	public void setUserName(String value);
	public void unsetUserName();
	public boolean isSetUserName();
	public String getItemId();
	public void setItemId(String value);
	public void unsetItemId();
	public boolean isSetItemId();
	public String getScenarioID();
	public void setScenarioID(String value);
	public void unsetScenarioID();
	public boolean isSetScenarioID();
	public String getScenarioName();
	public void setScenarioName(String value);
	public void unsetScenarioName();
	public boolean isSetScenarioName();
}
