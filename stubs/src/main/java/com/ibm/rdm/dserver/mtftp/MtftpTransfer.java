/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here:
 * part of its multicast TFTP engine.
 * The state of one transfer to or from a client: its socket, file, blocks and errors. This build
 * opens no socket, so a transfer is created with error 9 (no socket) and is not started.
 */
package com.ibm.rdm.dserver.mtftp;

import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class MtftpTransfer extends Thread {

	public LogWriter log;
	protected TransMgr transMgr;
	protected String sFileName;
	protected DatagramPacket siClientAddr;
	protected InetAddress InterfaceAddr;
	protected DatagramSocket ClientSocket;
	protected Network network;
	protected Options OptionStruct;
	protected TftpPacket tftpPacket;
	protected FileDesc Descriptor = new FileDesc();
	protected RandomAccessFile FileHnd;
	protected int TransferError = -1;
	protected int NumTimeouts;
	protected int first_timeout = 1000;
	protected int timeout_value = 1000;
	protected int MaxPacketLength;
	protected int usBlockSize;
	protected long ulLastBlock;
	protected boolean bDone;
	private final boolean bOACK;
	private final boolean blkNumSize;
	private final int ackFreq;
	private int numNacks;

	public MtftpTransfer(String fname, DatagramPacket siInOut, InetAddress localaddress, short blockSize, boolean bOACK,
			boolean blkNumSize, short ackFreq, int xferType, Options opts, TftpPacket tftpPkt, TransMgr transMgr)
			throws SocketException {
		this.log = MtftpServer.log;
		this.transMgr = transMgr;
		this.sFileName = fname;
		this.siClientAddr = siInOut;
		this.InterfaceAddr = localaddress;
		this.usBlockSize = blockSize;
		this.MaxPacketLength = blockSize + 4;
		this.bOACK = bOACK;
		this.blkNumSize = blkNumSize;
		this.ackFreq = Math.max(1, ackFreq);
		this.OptionStruct = opts;
		this.tftpPacket = tftpPkt;
		ClientSocket = Network.GetDatagramSocket(localaddress);
		if (ClientSocket == null)
			TransferError = 9;
	}

	public int GetTransferError() { return TransferError; }
	public boolean NeedOACK() { return bOACK; }
	public boolean BlkNumSize() { return blkNumSize; }
	public int GetAckFreq() { return ackFreq; }
	public boolean IsDone() { return bDone; }
	public void SetIsDone(boolean done) { bDone = done; }
	public long GetLastBlock() { return ulLastBlock; }
	public void SetLastBlock(int block) { ulLastBlock = block; }
	public void IncrementNumNacks() { numNacks++; }

	/** True when the client has acknowledged the last block. */
	public boolean TransferDone(int ackedBlock) {
		return bDone && ackedBlock >= ulLastBlock;
	}

	public void WriteStatsLog() {
		if (MtftpServer.statslog != null)
			MtftpServer.statslog.writelogln(sFileName + " blocks=" + ulLastBlock + " nacks=" + numNacks);
	}

	/** An error packet from the client ends the transfer. */
	protected boolean handle_TftpErrorPacket(TftpPacket packet) {
		log.writelogln("Error packet received from the client: " + packet.GetError());
		return false;
	}

	public void Reset() {
		if (ClientSocket != null)
			ClientSocket.close();
		ClientSocket = null;
	}
}
