package com.ibm.rdm.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.FileWithPathPrefix;
import com.ibm.rdm.tim.TimProgressReceiver;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.NotSerializableException;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * File Transfer
 */
public class SendFileViaServiceNode extends Thread {

	// Maximum Basic buffer size
	static int BUFFER_SIZE = 1024 * 32;

	// Arraylist containing list of files to be transferred
	ArrayList arrlFilesToTransfer;

	int errorCode;

	// Source File to be read in and transmit
	File fileSource;

	TemplateManager templateMgr;

	// File Input Stream
	FileInputStream fileInStream;

	// Actual buffer to transfer file
	protected byte bFileBuffer[];
	protected Byte bByteBuffer[];

	// Service Node
	ServiceNode serviceNode;

	// Destination ServiceNode
	String sServiceNodeDest;

	// Ui object
	TimProgressReceiver progressReceiver;

	// current no of files transferred
	int iFilesTransferred;

	// current amount of file sizes transferred
	int iKTransferred;

	// total amount of file sizes selected
	int iTotalKSelected;

	// class notify after complete send
	SendFileNotifyCompleteReceiver sendFileNotifyCompleteReceiver;

	boolean bContinueProcessing;

	// partial path to exclude
	String sPrefixToExclude;

	/**
	 * Set destination Service Name
	 *  - this the the destination to write to - NOT the service node name for this instance
	 */
	//--------------------------------------------------------------------------------------------------
	public void setDestServiceNodeName(String sServiceNodeName) {
		this.sServiceNodeDest = sServiceNodeName;
	}

	/**
	 * Set user interface class
	 */
	//--------------------------------------------------------------------------------------------------
	public void setProgressReceiver(TimProgressReceiver receiver) {
		this.progressReceiver = receiver;
	}

	/**
	 * Set array of files to be transferred
	 */
	//--------------------------------------------------------------------------------------------------
	public void setArrayOfFilesToTransfer(ArrayList arrlFiles) {
		this.arrlFilesToTransfer = arrlFiles;
	}

	/**
	 * Set class to notify when complete
	 */
	//--------------------------------------------------------------------------------------------------
	public void setSendFileNotifyCompleteReceiver(SendFileNotifyCompleteReceiver receiver) {
		sendFileNotifyCompleteReceiver = receiver;
	}

	/**
	 * Set total number of kilobytes selected
	 */
	//--------------------------------------------------------------------------------------------------
	public void setTotalKSelected(int i) {
		this.iTotalKSelected = i;
	}

	/**
	 * to stop transfer of files
	 */
	//--------------------------------------------------------------------------------------------------
	public void stopTransfer() {
		bContinueProcessing = false;
	}

	/**
	 * optional
	 */
	//--------------------------------------------------------------------------------------------------
	public void setPrefixToExclude(String s) {
		sPrefixToExclude = s;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * File Transfer method for method call variant
	 */
	public void run() {
		long lSysTime;

		Assert.assertNotNull(sServiceNodeDest);
		Assert.assertNotNull(arrlFilesToTransfer);

		lSysTime = System.currentTimeMillis();
		String timeStamp = String.valueOf(lSysTime);
		// A timestamp suffix makes the node name unique per run; if node creation fails this is
		// null and every later send throws inside syncSend, where it is logged and stops the transfer.
		serviceNode = createServiceNode("SendFileServiceNode" + timeStamp);

		FileTransferHeader fileTransferHeader = null;
		File fileToTransfer = null;
		Iterator iterFiles = arrlFilesToTransfer.iterator();
		// Checked before each file, so stopTransfer takes effect at the next file or block
		// boundary, not mid-block.
		while (bContinueProcessing && iterFiles.hasNext()) {
			fileToTransfer = (File) iterFiles.next();
			fileTransferHeader = null;
			File file = fileToTransfer.getParentFile();
			String sPath = null;
			// A bare file name has no parent; the header then carries a null path and the file
			// resolves against the working directory.
			if (file == null)
				sPath = null;
			else
				sPath = file.getPath();
			fileTransferHeader = new FileTransferHeader(sPath, fileToTransfer.getName(), fileToTransfer.isDirectory());
			fileTransferHeader.setDateTimeLastModified(fileToTransfer.lastModified());

			fileTransferHeader.setFileSize(fileToTransfer.length());
			// A per-file prefix takes precedence over the instance-wide prefix set by
			// setPrefixToExclude.
			if (fileToTransfer instanceof FileWithPathPrefix)
				fileTransferHeader.setPrefixToExcludeFromJarHeader(((FileWithPathPrefix)fileToTransfer).getPrefixToExclude());
			else {
				if (sPrefixToExclude != null)
					fileTransferHeader.setPrefixToExcludeFromJarHeader(sPrefixToExclude);

			}

			if (transferFile(fileTransferHeader)) {
				iFilesTransferred++;
				// Yields between files so other threads, such as a progress UI, get time during a
				// long transfer.
				Thread.yield();
			} else {
				bContinueProcessing = false;
			}
		} // end while iterfiles

		// now notify that we are complete and pass errors if any
		Command cmd = null;
		// Only the header of the last file processed is checked, because a failed file stops the
		// loop and so is always the last one. An empty file list leaves this header null.
		if (fileTransferHeader != null && fileTransferHeader.getError() != 0) {
			if (sendFileNotifyCompleteReceiver != null) {
				sendFileNotifyCompleteReceiver.stopProcessingComplete();
			}
			cmd = this.createCommand(sServiceNodeDest, 16763L);
			addInputParmToCommand(cmd, fileTransferHeader);

		} else {
			if (!bContinueProcessing) {
				if (sendFileNotifyCompleteReceiver != null)
					sendFileNotifyCompleteReceiver.stopProcessingComplete();
				cmd = this.createCommand(sServiceNodeDest, 16715L);
			} else {
				if (sendFileNotifyCompleteReceiver != null)
					sendFileNotifyCompleteReceiver.notifyAfterSendFiles();
				cmd = this.createCommand(sServiceNodeDest, 16687L);
			}
		}

		syncSend(cmd);

		RdmDebug.debug("end of SendFileViaServiceNode run");
	}
	//--------------------------------------------------------------------------------------------------
	/**
	 * File Transfer worker method transfer one File
	 *
	 * Returns false if the transfer failed.
	 */
	public boolean transferFile(FileTransferHeader fileTransferHeader) {
		Command cmd;

		// One command carries the header, block size and block data; a fresh command is built for
		// each full block.
		cmd = createCommand(sServiceNodeDest, 16686L);
		// if a directory - only send the header , no data

		if (fileTransferHeader.isDir()) {
			this.addInputParmToCommand(cmd, fileTransferHeader);
			syncSend(cmd);
			return true;
		}
		// Order matters: the first block is flagged before reading so the receiver can tell where
		// a file starts.
		fileTransferHeader.setDataPresent(true);

		fileTransferHeader.setFirstBlock(true);

		// filename contains path and name

		// ensure file is not getting passed as null
		fileSource = new File(fileTransferHeader.getPath(), fileTransferHeader.getFile());

		if (fileSource == null) {
			RdmDebug.error("SendFileViaServiceNode.transferFile - file source is null ");

			fileTransferHeader.setError(1);
			return false;

		}
		// ensure it exists

		if (!fileSource.exists()) {
			RdmDebug.error("SendFileViaServiceNode.transferFile - file source does not exist ");

			fileTransferHeader.setError(3);
			return false;
		}

		// ensure it's a file and not a directory or some weird object
		if (!fileSource.isFile()) {
			RdmDebug.error("SendFileViaServiceNode.transferFile - file source is not file ");

			return true;
		}

		// ensure it's read access

		if (!fileSource.canRead()) {
			RdmDebug.error("SendFileViaServiceNode.transferFile - cannot read file source ");

			fileTransferHeader.setError(4);
			return false;
		}

		try {
			fileInStream = new FileInputStream(fileSource);
		} catch (FileNotFoundException ex) {

			RdmDebug.error("SendFileViaServiceNode.transferFile - error opening file ", ex);

			fileTransferHeader.setError(5);
			return false;
		} // end catch

		boolean iEndofFile = false;
		boolean bDidWeSendBlock = false;
		boolean bSendingBlocks = true;
		// Starts at 1 rather than -1 so a value never read is not taken as end of file.
		int iAmountReadLastTime = 1;

		fileTransferHeader.setDataPresent(true);
		// open and send file
		while (bContinueProcessing && !iEndofFile) {
			// read block
			try {
				iAmountReadLastTime = fileInStream.read(bFileBuffer);
			} catch (IOException ex) {

				RdmDebug.error("SendFileViaServiceNode.transferFile - error reading file ", ex);

				fileTransferHeader.setError(6);
				return false;
			} // end catch
			// if negative value read , then eof

			if (iAmountReadLastTime == -1) {
				// After a short final block the loop already ended, so this branch is reached only
				// when the file length is an exact multiple of BUFFER_SIZE, or for an empty file.
				if (bDidWeSendBlock) {
					// the last full block was sent without a last-block flag, so a header
					// marking the last block follows
					fileTransferHeader.setDataPresent(false);
					fileTransferHeader.setLastBlock(true);
				} else {
					// we have a zero length file
					fileTransferHeader.setZeroLengthFile();

				}
				// The header alone is sent with no size or data parameters.
				this.addInputParmToCommand(cmd, fileTransferHeader);
				syncSend(cmd);
				bSendingBlocks = false;
				iEndofFile = true;
			} else {
				// test to see if this is the last block

				if (iAmountReadLastTime < BUFFER_SIZE) {
					// last block
					fileTransferHeader.setLastBlock(true);

					addInputParmToCommand(cmd, fileTransferHeader);
					iEndofFile = true;
				} else {
					addInputParmToCommand(cmd, fileTransferHeader);
				}
			}

			if (bSendingBlocks) {
				// add the size of the block
				this.addInputParmToCommand(cmd, new Integer(iAmountReadLastTime));
				// then the entire block
				this.addInputParmToCommand(cmd, bFileBuffer);

				// send block
				syncSend(cmd);
				bDidWeSendBlock = true;
				// Shifting by 10 converts bytes to whole kilobytes, dropping the remainder of each
				// block. A 7232-byte block adds 7, and a read under 1024 bytes adds 0.
				iKTransferred += iAmountReadLastTime >> 10;
				if (progressReceiver != null) {
					// If iTotalKSelected is 0, the float division yields infinity or NaN, which
					// the int cast clamps to Integer.MAX_VALUE or 0.
					int iPerCent = (int) (((float) iKTransferred / (float) iTotalKSelected) * 100f);
					// The third argument is shifted by 10 again, so it reports megabytes: 2048 K
					// reports 2.
					progressReceiver.TimProgress(iPerCent, iFilesTransferred, iKTransferred >> 10);
				}

			}
			// if more go get command

			if (iAmountReadLastTime == BUFFER_SIZE) {

				// A new command is needed because the previous one already holds its parameters.
				cmd = createCommand(sServiceNodeDest, 16686L);

			}
			fileTransferHeader.setFirstBlock(false);

			Thread.yield();
		} // end while bReading

		// close file
		try {
			fileInStream.close();
			return true;
		} catch (IOException ex) {

			RdmDebug.error("SendFileViaServiceNode.transferFile - error closing file ", ex);

			fileTransferHeader.setError(7);
			return false;
		} // end catch

	} // end transferFile

	//--------------------------------------------------------------------------------------------------
	/**
	 * Command building routine
	 */
	protected Command createCommand(String sServiceNameTo, long lComCode) {
		Command cNewCommand = null;

		cNewCommand = new Command(lComCode);
		cNewCommand.SetDestinationAddress(sServiceNameTo);
		return cNewCommand;
	}

	//--------------------------------------------------------------------------------------------------
	/**
	 * Add individual parms method
	 */
	//--------------------------------------------------------------------------------------------------
	protected void addInputParmToCommand(Command cmd, Object object) {
		try {
			cmd.AddObjectAsInputParm(object);
		} catch (NotSerializableException nse) {
			RdmDebug.error("-- NotSerializableException: " + nse.getMessage());

		}
	} // end addInputParmToCommand

	//--------------------------------------------------------------------------------------------------
	/**
	 * Debug Routine
	 */
	Byte[] convertBuffer(byte b[]) {
		for (int i = 0; i < b.length; i++) {
			bByteBuffer[i] = new Byte(b[i]);
		} // end for

		return bByteBuffer;

	} // convertBuffer

	//--------------------------------------------------------------------------------------------------
	/*
	 *
	 * Class method to send commands
	 *
	 */
	//--------------------------------------------------------------------------------------------------
	public void syncSend(Command cSend) {
		RdmDebug.debug("begin .syncSend()");

		boolean bSent = false;
		try {
			// A false return or any exception is logged and stops further processing, so run
			// reports the transfer as stopped rather than successful.
			bSent = serviceNode.SendCommand(cSend);
			if (!bSent) {
				RdmDebug.debug("-- SendsynchCommand failed.");
			}
		} catch (ServiceNodeClosedException snce) {
			RdmDebug.error("-- ServiceNodeClosedException: " + snce.getMessage());
			snce.printStackTrace();
		} catch (InterruptedException ie) {
			RdmDebug.error("-- InterruptedException: " + ie.getMessage());
			ie.printStackTrace();
		} catch (ServiceNodeException sne) {
			RdmDebug.error("-- ServiceNodeException: " + sne.getMessage());
			sne.printStackTrace();
		} catch (Exception e) {
			RdmDebug.error("-- syncSend - unexpected exception" + e.getMessage());
		}
		if (!bSent)
			bContinueProcessing = false;
		RdmDebug.debug("");
		RdmDebug.debug(" end .syncSend()");

	}

	//--------------------------------------------------------------------------------------------------
	protected ServiceNode createServiceNode(String sServiceName) {
		ServiceNode sn = null;
		try {
			// Creation errors are ignored; the caller may get an uncreated node or null.
			sn = new ServiceNode(sServiceName);
			sn.Create();
		} catch (BadServiceNodeImplException bsnie) {
		} catch (ServiceNodeClosedException snce) {
		} catch (ServiceNodeException sne) {
		}
		return sn;

	}

	//--------------------------------------------------------------------------------------------------

	/**
	* Sets the field defaults
	*/
	private final void initFields() {
		bFileBuffer = null;
		sServiceNodeDest = null;
		progressReceiver = null;
		iFilesTransferred = 0;
		iKTransferred = 0;
		// total amount of file sizes selected
		iTotalKSelected = 0;
		// class notify after complete send
		sendFileNotifyCompleteReceiver = null;

		bContinueProcessing = true;
		// to exclude a path from a transfer to a zip file
		sPrefixToExclude = null;

	}

	/*
	 * Class method to handle sending of packets
	 */
	public SendFileViaServiceNode() {

		super();
		initFields();
		// The buffer size fixes the block size, and the last-block test compares reads against it.
		bFileBuffer = new byte[BUFFER_SIZE];
	}

}
