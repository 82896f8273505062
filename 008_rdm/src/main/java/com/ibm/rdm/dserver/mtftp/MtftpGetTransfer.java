package com.ibm.rdm.dserver.mtftp;

import com.ibm.rdm.dserver.DsLog;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The GET side of a transfer. It tracks the last acknowledged block and reads the file one block
 * at a time.
 */
public class MtftpGetTransfer extends MtftpTransfer {
	/**
	 * A value of -1 means no acknowledgement has arrived yet. Subclasses use this to decide
	 * whether to repeat the first burst.
	 */
	protected long ulLastAckReceived = -1;

	/**
	 * <p>
	 * Function Name: 	Reset
	 * </p>
	 * <p>
	 * Description: 	override the Reset method in the base class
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
		super.Reset();
		// Setting this back to -1 after the base reset means a reused transfer starts again from
		// the first burst.
		this.ulLastAckReceived = -1;
	} // end Reset()

	/**
	 * <p>
	 * Function Name: 	LastAck
	 * </p>
	 * <p>
	 * Description: 	to get the last #ACK
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @return
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public long LastAck() {
		return ulLastAckReceived;
	}

	/**
	 * <p>
	 * Function Name: 	SetLastAck
	 * </p>
	 * <p>
	 * Description: 	to set the last #ACK
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param ulLastAck
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public void SetLastAck(long ulLastAck) {
		this.ulLastAckReceived = ulLastAck;
	}

	/**
	 * <p>
	 * Function Name: 	GetNextBlk
	 * </p>
	 * <p>
	 * Description: 	Get data from file descriptor block by block
	 * </p>
	 * <p>
	 * Parameters:
	 * </p>
	 * @param curBlk
	 * @return	byte[]
	 * <p>
	 * Preconditions:
	 * </p>
	 * <p>
	 * Exceptions:
	 * </p>
	 */
	public synchronized byte[] GetNextBlk(long curBlk) {
		// hold the file descriptor's lock while reading from it
		synchronized (Descriptor) {
			long Offset = 0;
			byte buf[] = null;

			// refuse to read when the file size is invalid
			if (Descriptor.GetFileSize() < 0) {
				MtftpServer.log
						.displayln("Error: GetNextBlk(): Invalid File size -maybe too big");
				TransferError = 2;
				// A negative file size returns a 1-byte array and sets error 2, so the caller sees
				// the error before sending.
				return new byte[1];
			}
			// pre-allocate the length of block size
			buf = new byte[usBlockSize];

			try {
				// new current block
				ulLastBlock = curBlk + 1;
				Offset = (ulLastBlock - 1) * usBlockSize;

				// Handle out of bound exception
				if (Descriptor.GetFileSize() < Offset) {
					bDone = true; // force done
					MtftpServer.log
							.displayln("Error: GetNextBlk(): Access file out of bound");
					DsLog.logger
							.error("MTFTP: Error: GetNextBlk(): Access file out of bound");
					TransferError = 2;
					MtftpServer.log
							.displayln("   usBlockSize is " + usBlockSize);
					MtftpServer.log.displayln("   Descriptor.GetFileSize() is "
							+ Descriptor.GetFileSize());
					MtftpServer.log.displayln("   BlkNum is " + curBlk);
					MtftpServer.log.displayln("   ulLastBlock is "
							+ ulLastBlock);
					MtftpServer.log.displayln("   Offset is " + Offset);
					MtftpServer.log.displayln("   Descriptor.GetFilename() is "
							+ Descriptor.GetFileName());
					MtftpServer.log.displayln("   Descriptor.GetRefCount() is "
							+ Descriptor.GetRefCount());

					DsLog.logger.error("   usBlockSize is " + usBlockSize);
					DsLog.logger.error("   Descriptor.GetFileSize() is "
							+ Descriptor.GetFileSize());
					DsLog.logger.error("   BlkNum is " + curBlk);
					DsLog.logger.error("   ulLastBlock is " + ulLastBlock);
					DsLog.logger.error("   Offset is " + Offset);
					DsLog.logger.error("   Descriptor.GetFilename() is "
							+ Descriptor.GetFileName());
					DsLog.logger.error("   Descriptor.GetRefCount() is "
							+ Descriptor.GetRefCount());

					return buf;
				}
				// read usBlockSize bytes from the file
				if ((Descriptor.GetFileSize() - Offset) >= usBlockSize) {
					buf = Descriptor.Read(Offset, usBlockSize, FileHnd);
				} else {
					// read the remaining bytes
					buf = Descriptor.Read(Offset, (int) (Descriptor
							.GetFileSize() - Offset), FileHnd);
				}

				// done
				if (Descriptor.NumBytesRead() < usBlockSize) {
					bDone = true;// bDone will be FALSE typically, change to TRUE
					// when LastReadSize < BlockSize
				}
			} catch (Exception e) {
				MtftpServer.log
						.displayln("Unknown Error in MtftpGetTransfer::GetNextBlock");
				DsLog.logger
						.error("MTFTP: Unknown Error in MtftpGetTransfer::GetNextBlock");
				e.printStackTrace();
				TransferError = 2;
			}

			return buf;
		} // end synch
	} // end GetNextBlk()

	/**
	 * <p>
	 * Function Name: 	MtftpGetTransfer
	 * </p>
	 * <p>
	 * Description: 	Constructor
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
	 * @param xf_type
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
	public MtftpGetTransfer(String fname, DatagramPacket siInOut,
			InetAddress localaddress, short localport, boolean bOACK,
			boolean bIsBroadcast, short localserverport, int xf_type,
			Options opts, TftpPacket tftpPkt, TransMgr transMgr)
			throws SocketException {
		super(fname, siInOut, localaddress, localport, bOACK, bIsBroadcast,
				localserverport, xf_type, opts, tftpPkt, transMgr);
	} // end MtftpGetTransfer() constructor
}
