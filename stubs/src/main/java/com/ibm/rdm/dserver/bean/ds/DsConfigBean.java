/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The settings of a D-Server as sent between the RDM server and the D-Server; it can write them
 * into a D-Server configuration file.
 */
package com.ibm.rdm.dserver.bean.ds;

import com.ibm.rdm.dserver.DsConfig;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public class DsConfigBean extends DsConfig {

	private static final long serialVersionUID = 1L;

	/** A copy of the given settings. */
	public DsConfigBean(DsConfig from) {
		documentRoot = from.getDocumentRoot();
		logfile = from.getLogfile();
		debugFlag = from.getDebugFlag();
		traceFlag = from.getTraceFlag();
		masterDs = from.isMasterDS();
		mdsIpAddress = from.getMdsIpAddress();
		mdsHttpPort = from.getMdsHttpPort();
		httpPort = from.getHttpPort();
		hostname = from.getHostname();
		ipAddress = from.getIpAddress();
		enableMCastFlag = from.isEnableMCast();
		mcastStartAddress = from.getMcastStartAddress();
		mcastPoolSize = from.getMcastPoolSize();
		mcastPort = from.getMcastPort();
		mtftpServerStartPort = from.getMtftpServerStartPort();
		mtftpServerPortRange = from.getMtftpServerPortRange();
		mtftpGetBlockSize = from.getMtftpGetBlockSize();
		mtftpPutBlockSize = from.getMtftpPutBlockSize();
		queueSize = from.getQueueSize();
		verFlag = from.getVerFlag();
		configFile = from.getConfigFile();
	}

	/** Writes these settings into the configuration file, keeping its other keys. */
	public void updateProperties(String configFileName) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(configFileName);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		set(p, "DocumentRoot", documentRoot);
		set(p, "LogFile", logfile == null ? null : logfile.getPath());
		p.setProperty("Debug", debugFlag ? "yes" : "no");
		p.setProperty("Trace", traceFlag ? "yes" : "no");
		p.setProperty("MasterDServer", masterDs ? "yes" : "no");
		set(p, "MasterDServerIpAddress", mdsIpAddress);
		set(p, "MasterDServerHttpPort", mdsHttpPort);
		p.setProperty("HttpPort", String.valueOf(httpPort));
		set(p, "Hostname", hostname);
		set(p, "IpAddress", ipAddress);
		p.setProperty("MCast", enableMCastFlag ? "yes" : "no");
		set(p, "MCastStartAddress", mcastStartAddress);
		p.setProperty("MCastPoolSize", String.valueOf(mcastPoolSize));
		p.setProperty("MCastPort", String.valueOf(mcastPort));
		p.setProperty("MtftpServerStartPort", String.valueOf(mtftpServerStartPort));
		p.setProperty("MtftpServerPortRange", String.valueOf(mtftpServerPortRange));
		p.setProperty("MtftpGetBlockSize", String.valueOf(mtftpGetBlockSize));
		p.setProperty("MtftpPutBlockSize", String.valueOf(mtftpPutBlockSize));
		OutputStream out = new FileOutputStream(configFileName);
		try {
			p.store(out, null);
		} finally {
			out.close();
		}
	}

	private static void set(Properties p, String key, String value) {
		if (value != null)
			p.setProperty(key, value);
	}

	public String toString() {
		return "DsConfigBean " + hostname + " " + ipAddress + ":" + httpPort + " master=" + masterDs;
	}
}
