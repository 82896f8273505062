/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A D-Server asks the RDM server to let it work: its name, address, port, interfaces and settings.
 * The RDM server sends it back with the version check and the answer filled in.
 */
package com.ibm.rdm.dserver.bean.ds;

import java.util.Arrays;

public class AuthenticationRequestMsg extends DsMsgBody {

	private static final long serialVersionUID = 1L;

	private final String hostname;
	private final String ipAddress;
	private final int httpPort;
	private final IpConfigBean[] ipConfig;
	private final DsConfigBean dsConfig;
	private boolean versionMatch;
	private boolean authenticated;

	public AuthenticationRequestMsg(String hostname, String ipAddress, int httpPort, IpConfigBean[] ipConfig, DsConfigBean dsConfig) {
		this.hostname = hostname;
		this.ipAddress = ipAddress;
		this.httpPort = httpPort;
		this.ipConfig = ipConfig;
		this.dsConfig = dsConfig;
	}

	public DsConfigBean getDsConfig() {
		return dsConfig;
	}

	public boolean isVersionMatch() {
		return versionMatch;
	}

	public void setVersionMatch(boolean versionMatch) {
		this.versionMatch = versionMatch;
	}

	public boolean isAuthenticated() {
		return authenticated;
	}

	public void setAuthenticated(boolean authenticated) {
		this.authenticated = authenticated;
	}

	public String toString() {
		return "AuthenticationRequestMsg " + hostname + " " + ipAddress + ":" + httpPort + " " + Arrays.asList(ipConfig)
				+ " versionMatch=" + versionMatch + " authenticated=" + authenticated;
	}
}
