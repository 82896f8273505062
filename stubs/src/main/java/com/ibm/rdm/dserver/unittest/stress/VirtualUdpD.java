/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * Stands for many client agents in the D-Server's stress mode; the answers meant for them are
 * logged.
 */
package com.ibm.rdm.dserver.unittest.stress;

import com.ibm.rdm.dserver.DsLog;
import com.ibm.rdm.dserver.DsMQ;
import com.ibm.rdm.dserver.bean.ds.DsMsgHeader;
import com.ibm.rdm.dserver.bean.system.SysMsgBody;
import com.ibm.rdm.dserver.bean.system.SysMsgHeader;

import java.io.IOException;

public class VirtualUdpD {

	public VirtualUdpD(DsMQ uplinkQueue, DsMsgHeader header) {
	}

	public void sendClientDatagram(SysMsgHeader header, SysMsgBody body) throws IOException {
		if (DsLog.logger != null)
			DsLog.logger.log("VirtualUdpD: " + header + " " + body);
	}
}
