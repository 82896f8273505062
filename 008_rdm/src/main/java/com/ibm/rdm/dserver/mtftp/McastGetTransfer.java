package com.ibm.rdm.dserver.mtftp;

import com.ibm.rdm.dserver.DsLog;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * A GET transfer that sends DATA blocks to a multicast group and takes ACK, NACK and error replies
 * from one client over a separate unicast socket. The multicast key registered in the constructor
 * ties this transfer to its group and interface until Reset removes it.
 */
public class McastGetTransfer extends MtftpGetTransfer {
	private int mcast_port;
	private InetAddress McastAddr;
	private Network ucast_network;
	private DatagramSocket UcastSocket;
	private String mcastkey;

	/**
	 * <p>
	 * Function Name: Reset
	 * </p>
	 * <p>
	 * Description: Close the multicast and unicast sockets, release their
	 * ports and remove this transfer from the transfer list.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public void Reset() {
		int localport;
		// Each socket's local port is read before close, because TransMgr must be told which UDP
		// port to free and the port cannot be read once the socket is null.
		if (ClientSocket != null) {
			localport = ClientSocket.getLocalPort();
			network.Reset();
			ClientSocket.close();
			ClientSocket = null;
			transMgr.ClearUdpPort(localport);
		}
		if (UcastSocket != null) {
			localport = UcastSocket.getLocalPort();
			ucast_network.Reset();
			UcastSocket.close();
			UcastSocket = null;
			transMgr.ClearUdpPort(localport);
		}
		// mcastkey stays null when the constructor returned early, so a transfer that never
		// registered is never removed from the list.
		if (mcastkey != null) {
			transMgr.removeFromTransferList(mcastkey, sFileName);
		}
		// The Network wrappers are dropped only after their sockets close, so a second Reset call
		// skips both socket blocks.
		network = null;
		ucast_network = null;
		super.Reset();
	}

	/**
	 * <p>
	 * Function Name: 	GetMcastPort
	 * </p>
	 * <p>
	 * Description: 	Get Multicast port number
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return	int
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public int GetMcastPort() {
		return mcast_port;
	}

	/**
	 * <p>
	 * Function Name: 	GetMcastAddr
	 * </p>
	 * <p>
	 * Description: 	Get Multicast Address for the Multicast Socket
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return	InetAddress
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public InetAddress GetMcastAddr() {
		return McastAddr;
	}

	/**
	 * <p>
	 * Function Name: 	run
	 * </p>
	 * <p>
	 * Description: 	The method to run the main logic for Get Transfer.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public void run() {
		// This local shadows the field of the same name and is reused as the receive buffer for
		// every unicast reply.
		DatagramPacket siClientAddr = null;
		byte[] networkData = null;
		boolean bContinueRecv = true;
		timeout_value = first_timeout;
		NumTimeouts = 0;

		siClientAddr = this.siClientAddr;
		// The buffer still holds the client's request, so its sender is kept before a receive
		// overwrites it.
		InetAddress clientAddr = siClientAddr.getAddress();
		int clientPort = siClientAddr.getPort();
		tftpPacket = null;

		log.writelogln("Server port for this transfer: "
				+ ClientSocket.getLocalPort());

		while (bContinueRecv == true) {
			try {
				// The timeout is set again on every pass, because a receive timeout doubles
				// timeout_value and a received reply sets it back to first_timeout.
				UcastSocket.setSoTimeout(timeout_value);
			} catch (SocketException e) {
				log.writelogln("Failed to set socket timeout in UcastGetTransfer");
				break;
			}
			// LastAck is -1 until the first ACK, LACK, NACK or LNACK arrives. Until then, each
			// pass resends the OACK and the first window of blocks, so a lost first burst gets
			// repeated when the receive times out.
			if (this.LastAck() == -1) {
				bContinueRecv = handle_TftpRRQPacket();
			}

			try { // receive msg from client
				// The packet length must be reset before each receive, because receive shrinks it
				// to the size of the last datagram and a shorter earlier reply would cut off a
				// longer one.
				// A datagram from any host or port but the client's is dropped and the receive
				// repeated, so only the client can acknowledge, resend or end the transfer.
				do {
					siClientAddr.setLength(MaxPacketLength);
					UcastSocket.receive(siClientAddr);
				} while (!clientAddr.equals(siClientAddr.getAddress()) || siClientAddr.getPort() != clientPort);
				// the client answered, so start over with the first timeout
				NumTimeouts = 0;
				timeout_value = first_timeout;
			} // end try
			catch (IOException ioe) { // receive timeout
				// Three timeouts in a row end the transfer. Otherwise the loop retries with a
				// longer timeout.
				bContinueRecv = handle_TftpGetTimeout();
				if (bContinueRecv == true) {
					continue;
				}
				break;
			} // end catch IOException

			// received some messages
			networkData = new byte[siClientAddr.getLength()];
			for (int i = 0; i < siClientAddr.getLength(); i++) {
				networkData[i] = siClientAddr.getData()[i];
			}
			tftpPacket = transMgr.parsePacket(networkData);
			networkData = null;
			// An unparsable datagram gives null and is ignored, and the loop keeps listening.
			if (tftpPacket != null) {
				// ACK
				if (tftpPacket instanceof TftpACKPacket) {
					bContinueRecv = handle_TftpACKPacket(tftpPacket);
				}// end if
				// long ACK
				else if (tftpPacket instanceof TftpLACKPacket) {
					bContinueRecv = handle_TftpLACKPacket(tftpPacket);
				} // end elseif
				// NACK
				else if (tftpPacket instanceof TftpNACKPacket) {
					bContinueRecv = handle_TftpNACKPacket(tftpPacket);
				}// end elseif
				// long NACK
				else if (tftpPacket instanceof TftpLNACKPacket) {
					bContinueRecv = handle_TftpLNACKPacket(tftpPacket);
				}// end elseif
				else if (tftpPacket instanceof TftpErrorPacket) {
					bContinueRecv = handle_TftpErrorPacket(tftpPacket);
				}
				// bad packet
				else {
					log.writelogln("Unkown TftpPacket type received!");
				}// end else
				// on a transfer error, send an error packet and stop
				if (GetTransferError() != -1) {
					networkData = TftpErrorPacket.C_TftpErrorPacket(
							(byte) GetTransferError(), log);
					ucast_network.Send(networkData);
					bContinueRecv = false;
				}
			}// end if
		} // end while
		// Every exit path reaches Reset, which frees both ports and the transfer-list entry.
		Reset();
	}// end run()

	/**
	 * <p>
	 * Function Name: 	handle_TftpRRQPacket
	 * </p>
	 * <p>
	 * Description: 	Handle RRQ packet from the client and if the client
	 * requested options, will send OACK back to client.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return	boolean
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	private final boolean handle_TftpRRQPacket() {
		boolean bContinueRecv = true;
		int i;
		long NextBlock;
		byte[] BlkData = null;

		// RRQ requested options -- send OACK
		if (this.NeedOACK()) {
			// The OACK goes to the requesting client only, by unicast.
			BlkData = TftpOACKPacket.C_TftpOACKPacket(OptionStruct, log);
			ucast_network.Send(BlkData);
		}
		NextBlock = 0;
		// The loop sends up to GetAckFreq blocks in one burst, starting at block 0. It sends no
		// data while an OACK is pending or when BlkNumSize is true, so the client's first ACK
		// starts the data.
		for (i = 0; i < GetAckFreq(); i++) {
			if (this.BlkNumSize() || this.NeedOACK()) {
				BlkData = null;
			} else {
				BlkData = GetNextBlk((int) NextBlock);
				BlkData = TftpDATAPacket.C_TftpDATAPacket(
						(int) this.GetLastBlock(), BlkData, log);
				network.Send(BlkData);
			}
			// entire file sent
			if (this.IsDone()) {
				break;
			}
			// GetNextBlk numbers block n as n+1, so blocks 0, 1, 2 go out as DATA 1, 2, 3.
			NextBlock++;
		}// end for

		return bContinueRecv;
	} // end handle_TftpRRQPacket()

	/**
	 * <p>
	 * Function Name: 	handle_TftpACKPacket
	 * </p>
	 * <p>
	 * Description: 	Handle ACK packet from the client. Data will be sent for 
	 * 					next ACK number.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param	tftppacket 
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	private final boolean handle_TftpACKPacket(TftpPacket tftppacket) {
		boolean bContinueRecv = true;
		int i;
		byte[] BlkData = null;
		// The ACKed number is the block to read next, because GetNextBlk adds one. ACK 4 sends
		// DATA 5 through 4+GetAckFreq.
		long NextBlock = ((TftpACKPacket) tftppacket).GetBlockNum();
		this.SetLastAck((int) NextBlock);
		// When TransferDone reports completion, stats are written and the loop ends without
		// sending more data.
		if (this.TransferDone((int) NextBlock)) {
			this.WriteStatsLog();
			bContinueRecv = false;
			log.writelogln("Transfer Get successfully done");
			return bContinueRecv;
		}
		for (i = 0; i < GetAckFreq(); i++) {
			BlkData = GetNextBlk((int) NextBlock);
			BlkData = TftpDATAPacket.C_TftpDATAPacket(
					(int) this.GetLastBlock(), BlkData, log);
			network.Send(BlkData);
			// entire file sent
			if (this.IsDone()) {
				break;
			}
			NextBlock++;
		}// end for
		return bContinueRecv;
	} // end handle_TftpACKPacket()

	/**
	 * <p>
	 * Function Name: 	handle_TftpLACKPacket
	 * </p>
	 * <p>
	 * Description: 	Handle LACK packet from the client. Data will be sent for 
	 * 					next ACK number.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param	tftppacket 
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	private final boolean handle_TftpLACKPacket(TftpPacket tftppacket) {
		boolean bContinueRecv = true;
		int i;
		byte[] BlkData = null;

		long NextBlock = ((TftpLACKPacket) tftppacket).GetBlockNum();
		this.SetLastAck((int) NextBlock);
		if (this.TransferDone((int) NextBlock)) {
			this.WriteStatsLog();
			bContinueRecv = false;
			log.writelogln("Transfer Get Successfully Done");
			return bContinueRecv;
		}
		// The LACK path differs from the ACK path in two ways: it sends LDAT packets, and it skips
		// the send when reading the block set a transfer error. The run loop then reports that
		// error.
		for (i = 0; i < GetAckFreq(); i++) {
			BlkData = GetNextBlk((int) NextBlock);
			if (this.GetTransferError() == -1) {
				BlkData = TftpLDATPacket.C_TftpLDATPacket(
						(int) this.GetLastBlock(), BlkData, log);
				network.Send(BlkData);
			}
			// entire file sent
			if (this.IsDone()) {
				break;
			}
			NextBlock++;
		}// end for
		return bContinueRecv;
	} // end handle_TftpLACKPacket()

	/**
	 * <p>
	 * Function Name: 	handle_TftpNACKPacket
	 * </p>
	 * <p>
	 * Description: 	Handle NACK packet from the client. Lost packets will be 
	 * 					resent to the client.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param	tftppacket 
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	private final boolean handle_TftpNACKPacket(TftpPacket tftppacket) {
		boolean bContinueRecv = true;
		int i;
		byte[] BlkData = null;

		long NextBlock = ((TftpNACKPacket) tftppacket).GetBlockNum();
		log.writelogln("NACK packet received: block " + NextBlock);
		this.IncrementNumNacks();
		// Clearing the done flag lets the resend run past a final block that was already reached.
		this.SetIsDone(false); // need to resend data since there are missing
		// packets
		this.SetLastBlock((int) NextBlock);
		this.SetLastAck((int) NextBlock);
		for (i = 0; i < GetAckFreq(); i++) {
			BlkData = GetNextBlk((int) NextBlock);
			BlkData = TftpDATAPacket.C_TftpDATAPacket(
					(int) this.GetLastBlock(), BlkData, log);
			network.Send(BlkData);
			// entire file sent
			if (this.IsDone()) {
				break;
			}
			NextBlock++;
		}// end for
		return bContinueRecv;
	} // end handle_TftpNACKPacket()

	/**
	 * <p>
	 * Function Name: 	handle_TftpLNACKPacket
	 * </p>
	 * <p>
	 * Description: 	Handle LNACK packet from the client. Lost packets will be 
	 * 					resent to the client.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param	tftppacket 
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	private final boolean handle_TftpLNACKPacket(TftpPacket tftppacket) {
		boolean bContinueRecv = true;
		int i;
		byte[] BlkData = null;

		long NextBlock = ((TftpLNACKPacket) tftppacket).GetBlockNum();
		log.writelogln("LNACK packet received: block " + NextBlock);
		this.IncrementNumNacks();
		this.SetIsDone(false); // need to resend data since there are missing
		// packets
		this.SetLastBlock((int) NextBlock);
		this.SetLastAck((int) NextBlock);
		for (i = 0; i < GetAckFreq(); i++) {
			BlkData = GetNextBlk((int) NextBlock);
			BlkData = TftpLDATPacket.C_TftpLDATPacket(
					(int) this.GetLastBlock(), BlkData, log);
			network.Send(BlkData);
			// entire file sent
			if (this.IsDone()) {
				break;
			}
			NextBlock++;
		}// end for
		return bContinueRecv;
	} // end handle_TftpLNACKPacket()

	/**
	 * <p>
	 * Function Name: 	handle_TftpGetTimeout
	 * </p>
	 * <p>
	 * Description: 	The method to deal with the GET time out event if no 
	 * 					response from the client.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return	boolean
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	private final boolean handle_TftpGetTimeout() {
		boolean bContinueRecv = true;

		this.NumTimeouts++;
		// The limit here is a hard-coded 3 consecutive timeouts. It matches
		// MtftpConstants.TIMEOUT_LIMIT but does not read it.
		if (NumTimeouts >= 3) { // get 3 consecutive timeouts
			log.writelogln("3 consecutive timeouts, terminating transfer...");
			bContinueRecv = false;
		}// end if
		else {
			SetIsDone(false);
			// implement exponential backoff timer
			timeout_value = (2 * timeout_value) + 500;
		}// end else
		return bContinueRecv;
	} // end handle_TftpGetTimeout()

	/**
	 * <p>
	 * Function Name: 	initFields
	 * </p>
	 * <p>
	 * Description: 	Initializing for required parameters.
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	private final void initFields() {
		// These fields are cleared before any socket is made, so Reset knows what to release if
		// the constructor returns early.
		mcastkey = null;
		UcastSocket = null;
	}

	/**
	 * <p>
	 * Function Name: 	McastGetTransfer
	 * </p>
	 * <p>
	 * Description: 	Constructor. 
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param fname 
	 * @param siInOut 
	 * @param localaddress 
	 * @param localport 
	 * @param bOACK 
	 * @param bIsBroadcast 
	 * @param localserverport 
	 * @param mcastAddress 
	 * @param mcastport 
	 * @param opts 
	 * @param tftpPkt 
	 * @param transMgr 
	 * @exception    SocketException 
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public McastGetTransfer(String fname, DatagramPacket siInOut,
			InetAddress localaddress, short localport, boolean bOACK,
			boolean bIsBroadcast, short localserverport,
			InetAddress mcastAddress, int mcastport, Options opts,
			TftpPacket tftpPkt, TransMgr transMgr) throws SocketException {
		super(fname, siInOut, localaddress, localport, bOACK, bIsBroadcast,
				localserverport, 1, opts, tftpPkt, transMgr);
		initFields();
		McastAddr = mcastAddress;
		mcast_port = mcastport;
		// On failure the constructor returns with TransferError set to 8 (multicast) or 9
		// (unicast) and does not throw. Callers must check the error before starting the thread.
		this.ClientSocket = Network.GetMulticastSocket(this.InterfaceAddr);
		if (this.ClientSocket == null) {
			this.TransferError = 8;
			MtftpServer.log.displayln("Fail to create multicast socket for "
					+ mcastAddress.getHostAddress());
			DsLog.logger.error("MTFTP: Fail to create multicast socket for "
					+ mcastAddress.getHostAddress());
			return;
		}
		this.network = new Network(ClientSocket, this.McastAddr, mcast_port,
				true);
		this.UcastSocket = Network.GetDatagramSocket(this.InterfaceAddr);
		if (this.UcastSocket == null) {
			this.TransferError = 9;
			MtftpServer.log.displayln("Fail to create unicast socket for "
					+ mcastAddress.getHostAddress());
			DsLog.logger.error("MTFTP: Fail to create unicast socket for "
					+ mcastAddress.getHostAddress());
			return;
		}
		this.ucast_network = new Network(this.UcastSocket, siInOut
				.getAddress(), siInOut.getPort(), true);
		mcastkey = McastAddr.getHostAddress()
				+ ':' + this.InterfaceAddr.getHostAddress();
		transMgr.addToTransferList(mcastkey, fname);
	} // end McastGetTransfer() constructor
}
