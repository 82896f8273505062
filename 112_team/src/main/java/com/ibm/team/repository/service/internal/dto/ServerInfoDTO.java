/*
 * Declares the server status properties: version and build id, uptime, memory figures, database
 * availability, VM details and error message, public URI, role mode and server state. Each
 * property has a getter, setter, unset and isSet method. Unlike several sibling interfaces, it
 * does not extend Helper.
 */
package com.ibm.team.repository.service.internal.dto;

public interface ServerInfoDTO {
	public String getVersion();
	public void setVersion(String value);
	public void unsetVersion();
	public boolean isSetVersion();
	public long getUptime();
	public void setUptime(long value);
	public void unsetUptime();
	public boolean isSetUptime();
	/**
	 * The max, total and free memory figures are independent long properties; the interface
	 * enforces no relation between them. An unset figure is told apart from 0 only through its
	 * isSet method.
	 */
	public long getMaxMemory();
	public void setMaxMemory(long value);
	public void unsetMaxMemory();
	public boolean isSetMaxMemory();
	public long getTotalMemory();
	public void setTotalMemory(long value);
	public void unsetTotalMemory();
	public boolean isSetTotalMemory();
	public long getFreeMemory();
	public void setFreeMemory(long value);
	public void unsetFreeMemory();
	public boolean isSetFreeMemory();
	/**
	 * A primitive flag, so false alone cannot show whether availability was reported; check
	 * isSetDatabaseAvailable.
	 */
	public boolean isDatabaseAvailable();
	public void setDatabaseAvailable(boolean value);
	public void unsetDatabaseAvailable();
	public boolean isSetDatabaseAvailable();
	public String getVmInfo();
	public void setVmInfo(String value);
	public void unsetVmInfo();
	public boolean isSetVmInfo();
	public boolean isUsingRepositoryRoles();
	public void setUsingRepositoryRoles(boolean value);
	public void unsetUsingRepositoryRoles();
	public boolean isSetUsingRepositoryRoles();
	public String getBuildId();
	public void setBuildId(String value);
	public void unsetBuildId();
	public boolean isSetBuildId();
	public String getJavaVersion();
	public void setJavaVersion(String value);
	public void unsetJavaVersion();
	public boolean isSetJavaVersion();
	public String getVmVendor();
	public void setVmVendor(String value);
	public void unsetVmVendor();
	public boolean isSetVmVendor();
	public String getVmName();
	public void setVmName(String value);
	public void unsetVmName();
	public boolean isSetVmName();
	/**
	 * A separate String next to the VM name, vendor and info properties. The interface does not
	 * require it to be set.
	 */
	public String getVmErrorMessage();
	public void setVmErrorMessage(String value);
	public void unsetVmErrorMessage();
	public boolean isSetVmErrorMessage();
	public String getPublicURI();
	public void setPublicURI(String value);
	public void unsetPublicURI();
	public boolean isSetPublicURI();
	/**
	 * A plain String, so this interface accepts any state text; the allowed values are not defined
	 * here.
	 */
	public String getServerState();
	public void setServerState(String value);
	public void unsetServerState();
	public boolean isSetServerState();
}
