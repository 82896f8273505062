/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * A unicast put transfer with one client.
 */
package com.ibm.rdm.dserver.mtftp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

public class UcastPutTransfer extends MtftpTransfer {

	public UcastPutTransfer(String fname, DatagramPacket siInOut, InetAddress localaddress, short blockSize, boolean bOACK,
			boolean blkNumSize, short ackFreq, Options opts, TftpPacket tftpPkt, TransMgr transMgr) throws SocketException {
		super(fname, siInOut, localaddress, blockSize, bOACK, blkNumSize, ackFreq, 0, opts, tftpPkt, transMgr);
	}
}
