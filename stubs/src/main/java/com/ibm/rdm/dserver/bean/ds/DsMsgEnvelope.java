/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * A message between the RDM server and a D-Server, or between a D-Server and a client: a
 * D-Server header with its bodies, or a system header with its body, and the times used to
 * retry it.
 */
package com.ibm.rdm.dserver.bean.ds;

import com.ibm.rdm.dserver.bean.system.SysMsgBody;
import com.ibm.rdm.dserver.bean.system.SysMsgHeader;

import java.io.Serializable;
import java.util.Arrays;

public class DsMsgEnvelope implements Serializable {

	private static final long serialVersionUID = 1L;

	private DsMsgHeader dsHeader;
	private DsMsgBody[] dsBody;
	private SysMsgHeader sysHeader;
	private SysMsgBody sysBody;
	private long startTimestamp;
	private long elapseTime;

	public DsMsgEnvelope() {
	}

	public DsMsgEnvelope(DsMsgHeader header, DsMsgBody body) {
		this(header, new DsMsgBody[] { body });
	}

	public DsMsgEnvelope(DsMsgHeader header, DsMsgBody[] body) {
		dsHeader = header;
		dsBody = body;
	}

	public DsMsgEnvelope(SysMsgHeader header, SysMsgBody body) {
		sysHeader = header;
		sysBody = body;
	}

	public DsMsgHeader getDsHeader() {
		return dsHeader;
	}

	public void setDsHeader(DsMsgHeader header) {
		dsHeader = header;
	}

	public DsMsgBody[] getDsBody() {
		return dsBody;
	}

	public void setDsBody(DsMsgBody[] body) {
		dsBody = body;
	}

	public SysMsgHeader getSysHeader() {
		return sysHeader;
	}

	public SysMsgBody getSysBody() {
		return sysBody;
	}

	public long getStartTimestamp() {
		return startTimestamp;
	}

	public void setStartTimestamp(long startTimestamp) {
		this.startTimestamp = startTimestamp;
	}

	public long getElapseTime() {
		return elapseTime;
	}

	public void setElapseTime(long elapseTime) {
		this.elapseTime = elapseTime;
	}

	public String toString() {
		return "DsMsgEnvelope[" + (dsHeader != null ? dsHeader + " " + Arrays.asList(dsBody == null ? new DsMsgBody[0] : dsBody)
				: sysHeader + " " + sysBody) + "]";
	}
}
