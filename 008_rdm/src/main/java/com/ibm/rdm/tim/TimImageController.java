/*
 * Builds one deployment image on the server and records it in the database. run picks an image
 * builder (a local or remote file copier, a jar builder, or a directory builder), collects the
 * file lists for the description's input locations, drives the build, and inserts the RdmImage row
 * plus any template table row. Progress, errors and completion go out as asynchronous Commands
 * through a service node named "TIC" plus the feedback node name, and the same node receives
 * cancel and files-with-issues requests. createImage or createImageNextVolume must run before run,
 * because they set bFirstInvocation, which selects the first-volume or next-volume path. The
 * multi-volume methods finish or cancel an image across volumes, and the delete methods remove
 * image rows and files with help from template-specific handlers.
 */
package com.ibm.rdm.tim;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.DbColumnReturnTwoStrings;
import com.ibm.rdm.base.FileTransferHeader;
import com.ibm.rdm.base.GetNextTableKey;
import com.ibm.rdm.base.ReceiveFileViaServiceNode;
import com.ibm.rdm.base.RepositoryAccessBase;
import com.ibm.rdm.base.ServerAsyncContinue;
import com.ibm.rdm.dbaccess.DbAccessServer;
import com.ibm.rdm.dbaccess.bean.DbAccessRequestBean;
import com.ibm.rdm.template.base.DeleteTempFiles;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateImage;
import com.ibm.rdm.tools.replication.ReplicationManager;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.File;
import java.io.IOException;
import java.io.NotSerializableException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.ResourceBundle;

public class TimImageController extends RepositoryAccessBase implements
		java.lang.Runnable, ImageBuilderFeedback,
		TimConstants
{
	/**
	 * Set through setTimImageCreationDescription and read by almost every method, so it must be
	 * set before createImage (which asserts it is non-null) and before run.
	 */
	protected TimImageCreationDescription timImageDesc;
	DbAccessServer dbAccessServer;
	/**
	 * Running image size in kilobytes, added to by file list builds and totalKCopied and reset to
	 * zero for each later volume; it is divided by 1024 (minimum 1) for the megabyte size and is
	 * the denominator of the progress percentage.
	 */
	long lImageSizeInK;
	/**
	 * This and the next two fields hold the values of the last progress message sent;
	 * progressMessage compares against them to throttle messages, and run zeroes them before each
	 * build.
	 */
	int iPercentDoneLastMessage;
	long lTotalKCopiedLastMessage;
	long lFileCopiedLastMessage;

	/**
	 * Id of the RdmImage row being inserted, taken in insertRecordInDatabase and written into the
	 * template table row by getInsertTemplateTableString.
	 */
	long lNewKey;

	/**
	 * Created lazily by run and reused across volumes; every sendProgressMessage variant except
	 * fileSelectionMessage asserts it is non-null.
	 */
	ImageControllerServiceNode snTimConsole;
	
	boolean bDone;

	/**
	 * True after createImage and false after createImageNextVolume; run and buildPhysicalImage
	 * choose between first-volume and next-volume handling on it.
	 */
	boolean bFirstInvocation;

	//
	// When creating a multi volume jar file this the internal name that is
	// assigned to the jar file.
	//
	String sInternalName;

	//
	// This is the file list returned by the File list build for directory
	// trees.
	//
	ArrayList totalListFilesSelected;

	//
	// This is the array list of files that are complained about by creating
	// image code.
	//
	ArrayList arrlFilesWithIssues;

	//
	// This performs the actual creation of the image.
	//
	ImageBuilder imageBuilder;

	/**
	 * Starts true in initFields and is cleared by every cancel path; a database record is inserted
	 * only while it is still true.
	 */
	boolean bCompleteImage;

	/**
	 * When set through setupForRemoteImage, buildPhysicalImage wires the builder to it and waits
	 * for the remote side instead of building file lists locally.
	 */
	ReceiveFileViaServiceNode receiveFileViaServiceNode;

	/**
	 * Set by physicalRemoteImageComplete and polled by buildPhysicalImage, which clears it again
	 * so a later volume waits afresh.
	 */
	boolean bRemoteJarDone;

	/**
	 * True only while a file list is being built; cancelImageCreation uses it to decide whether
	 * the file list builder must be cancelled too.
	 */
	boolean bBuildingFileList;

	/**
	 * Set when a cancel arrives during file listing; buildPhysicalImage then reports cancellation
	 * instead of building, and run skips the database insert.
	 */
	boolean bCancelWhileBuildingFileList;

	FileListBuilder fileListBuilder;

	//
	// Return code of the last file list build.
	//
	long lTimError;

	/*
	 * The key that is sent back when a request is received asynchronously.
	 */
	Long lAsyncKey;

	/**
	 * Loaded from the TimNLS bundle in initFields and used by imageCreationFailedComplete to turn
	 * an error key into message text.
	 */
	RDMResourceBundle rdmResourceBundle;

	public void setTimImageCreationDescription(
			TimImageCreationDescription timImageCreationDescription) {
		timImageDesc = timImageCreationDescription;
	}

	/**
	 * First-volume path: sends an initial 8200 message, builds the image, and inserts the record
	 * only for single-volume input whose list build ended with 12288 and no serious builder error.
	 * Next-volume path: reuses the builder from the earlier volume. Any exception is logged here
	 * rather than thrown.
	 */
	public void run() {

		try {

			// Created once, so later volumes reuse the node opened for the first one.
			if (snTimConsole == null) {
				snTimConsole = createServiceNode("TIC" + timImageDesc.getServiceNodeForFeedback());
			}
			
			iPercentDoneLastMessage = 0;
			lTotalKCopiedLastMessage = 0;
			lFileCopiedLastMessage = 0;

			// Next-volume path; imageBuilder must already exist from the first volume unless the
			// image structure is 2, where a fresh DirBuilder is loaded with the input locations.
			if (!bFirstInvocation)
			{
				if (timImageDesc.getTimImage().getImageStruct() == 2)
				{
					//
					// MultiVolume Distribution directory image
					//
					imageBuilder = new DirBuilder();
					imageBuilder.setInputMultiVolume();

					imageBuilder.acceptFileList(timImageDesc.getInputLocations());
					imageBuilder.bNotFirstVolume = true;

				}
				imageBuilder.notFirstVolume();

				// The key comes from acceptAsyncReturnKey; returning it with a null answer
				// completes the held request before this volume is built.
				if (lAsyncKey != null)
				{
					/*
					 * Release the pending asynchronous request before
					 * starting on the next volume.
					 */
					ServerAsyncContinue.getObject().returnRequest(lAsyncKey, null);
				}

				buildPhysicalImage();

			} else
			{
				sendProgressMessage(0, 0, 0, 8200);
				
				iPercentDoneLastMessage = 0;
				lTotalKCopiedLastMessage = 0;
				lFileCopiedLastMessage = 0;
				
				buildPhysicalImage();

				// Multi-volume input is left for multiVolumeImageDone to insert, and a serious
				// builder error or a cleared bCompleteImage skips the insert.
				if (!bCancelWhileBuildingFileList)
				{
					if (bCompleteImage)
					{
						if (imageBuilder.seriousErrorOccurred())
						{
							// do nothing
						} else if (!timImageDesc.getInputMultiVolume()
								&& lTimError == 12288L)
						{
							insertRecordInDatabase();
						}
					}
				}
			}
		} catch (Exception e)
		{
			RdmDebug.error("unhandled exception from TimImageController", e);
		}

	}

	/**
	 * Called when a remote image has finished. A null builder counts as a good image. For
	 * structure 2 the directory part is stripped, so "dir/img" becomes "img" with '/' as
	 * separator, and a name with no separator stays whole because lastIndexOf gives -1 and
	 * substring starts at 0. The service node closes unless an attempted insert failed, since
	 * bInsertedDbRecord starts true.
	 */
	public void remoteImageDone() {
		boolean bImageOk = false;

		/*
		 * If not all files were copied properly don't try and insert a
		 * record in the database.
		 */
		if (bCompleteImage)
		{
			if (imageBuilder == null)
			{
				bImageOk = true;
			} else if (imageBuilder.seriousErrorOccurred())
			{
				// do nothing
			} else
			{
				bImageOk = true;
			}
		}

		boolean bInsertedDbRecord = true;

		if (bImageOk)
		{
			sInternalName = timImageDesc.getImageName();
			
			if (timImageDesc.getTimImage().getImageStruct() == 2) {			
				//Must remove the preceding path for the MultiVolume image		
				int iLastPathSeperator = sInternalName.lastIndexOf(File.separatorChar);
				sInternalName = sInternalName.substring(iLastPathSeperator+1);
			}
			
			bInsertedDbRecord = insertRecordInDatabase();
		}

		if (bInsertedDbRecord)
		{
			closeServiceNode();
		}
	}

	/**
	 * Called by the builder as it copies; the sum feeds the percentage and the stored size.
	 */
	public void totalKCopied(long longKCopied) {

		lImageSizeInK += longKCopied;

	}

	/**
	 * Lets the builder finish the last volume, inserts the record unless a cancel or a serious
	 * error occurred, and returns the issues list, which is null if no issue was reported.
	 */
	public ArrayList multiVolumeImageDone() throws NotSerializableException {
		if (imageBuilder != null) {
			imageBuilder.multiVolumeImageDone();
		}

		if (bCompleteImage) {
			if (imageBuilder == null || !imageBuilder.seriousErrorOccurred()) {
				insertRecordInDatabase();
			}
		}
		
		return arrlFilesWithIssues;
	}

	/**
	 * Only clears the flag, so the next run continues with the next volume instead of starting a
	 * new image.
	 */
	public void createImageNextVolume() throws NotSerializableException {

		RdmDebug.debug("-> TimImageController.createImageNextVolume");
		bFirstInvocation = false;

	}

	/**
	 * Cancels the whole image through the builder; a missing builder is only logged, and either
	 * way the image is marked incomplete and the template handler cleans up.
	 */
	public void multiVolumeImageCancel() throws NotSerializableException {

		if (imageBuilder != null) {
			imageBuilder.cancelImageCreationAndCleanup();
		} else {
			RdmDebug.error("TimImageController.multiVolumeImageCancel no imageBuilder");
		}

		bCompleteImage = false;
		templateSpecificCleanUpAtCancel();

	}

	/**
	 * Same as multiVolumeImageCancel except the builder is asked to stop at the end of the current
	 * volume.
	 */
	public void multiVolumeImageCancelAtEndOfVolume()
		throws NotSerializableException
	{

		if (imageBuilder != null)
		{
			imageBuilder.multiVolumeImageCancelAtEndOfVolume();
		} else
		{
			RdmDebug.error("TimImageController.multiVolumeImageCancel no imageBuilder");
		}

		bCompleteImage = false;
		templateSpecificCleanUpAtCancel();

	}

	public void setupForRemoteImage(
			ReceiveFileViaServiceNode receiveFileViaServiceNode)
	{
		this.receiveFileViaServiceNode = receiveFileViaServiceNode;
	}

	/**
	 * Marks the first invocation and generates a clock-based internal name; must be called before
	 * run for a new image.
	 */
	public void createImage() throws NotSerializableException {

		RdmDebug.debug("-> TimImageController.createImage");
		
		Assert.assertNotNull(timImageDesc);

		bFirstInvocation = true;

		sInternalName = getInternalName();

	}

	/**
	 * Chooses or reuses the builder, checks disk space, sets the target path and name, then either
	 * waits for a remote transfer or builds file lists and the image locally. Afterwards it stores
	 * the size in megabytes, closes the service node unless a multi-volume jar still needs it, and
	 * adds this volume's size to the description's running total.
	 */
	protected void buildPhysicalImage()
	{
		String sImagePath = getImagePath();
		ArrayList treeList = null;
		File imageNextDir = null;

		// A later volume takes its name from the description and starts its size at zero, so size
		// and percentage cover this volume only.
		if (!bFirstInvocation)
		{
			sInternalName = timImageDesc.getImageName();
			RdmDebug.debug(" buildPhysicalImage sInternalName " + sInternalName);
			imageBuilder.notFirstVolume();
			lImageSizeInK = 0;

		} else
		{

			RdmDebug.debug("timImageDesc.getServiceNodeForFeedback () "
					+ timImageDesc.getServiceNodeForFeedback());
			/*
			 * Get the correct image builder.
			 */
			imageBuilder = null;

			/*
			 * When copying a file uncompressed a file copier handles copying
			 * the file.
			 */
			if (timImageDesc.getCopyFileUncompressed())
			{
				// The assertion below passes only when exactly one input location is given.
				boolean bPossibleError = false;
				if (timImageDesc.getInputLocations().size() == 1)
				{
					bPossibleError = true;
				}

				/*
				 * Only a single ImageEntry can be copied uncompressed.
				 */
				Assert.assertTrue(bPossibleError);
				// A remote source gets a FileCopierFromRemote registered as the transfer's buffer
				// receiver, with this controller as its feedback; a local source gets a plain
				// FileCopier.
				if (receiveFileViaServiceNode != null)
				{
					/*
					 * The copy of the file is from a remote machine.
					 */
					imageBuilder = new FileCopierFromRemote();
					imageBuilder.setImagePath(sImagePath);
					imageBuilder.setImageName(sInternalName);
					receiveFileViaServiceNode
							.setTransferredBufferReceiver((FileCopierFromRemote)imageBuilder);
					((FileCopierFromRemote) imageBuilder)
							.setReceiveFileViaServiceNode(receiveFileViaServiceNode);
					/*
					 * Need to tell receiveFileViaServiceNode how to talk back
					 */
					receiveFileViaServiceNode.setImageBuilderFeedback(this);

				} else
				{
					/*
					 * File is being copied to the local machine.
					 */
					imageBuilder = new FileCopier();
				}

			} else if (timImageDesc.getTimImage().getImageStruct() == 1)
			{
				// Structure 1 is built as a jar, with a maximum volume size when multi-volume
				// output is requested; for a remote source the jar builder receives the
				// transferred buffers directly.
				RdmDebug.debug("Creating JarBuilder");
				imageBuilder = new JarBuilder();
				if (timImageDesc.getMultiVolOutput())
				{
					((JarBuilder) imageBuilder)
							.setOutputVolMaxSize(timImageDesc
									.getOutputVolMaxSizeInMeg());
				}

				if (receiveFileViaServiceNode != null)
				{
					receiveFileViaServiceNode
							.setTransferredBufferReceiver((JarBuilder) imageBuilder);
					((JarBuilder) imageBuilder)
							.setReceiveFileViaServiceNode(receiveFileViaServiceNode);
					/*
					 * Need to tell receiveFileViaServiceNode how to talk back
					 */
					receiveFileViaServiceNode.setImageBuilderFeedback(this);
				}

			} else
			{
				// Any other structure value is built as a directory image.
				imageBuilder = new DirBuilder();

			}
		}

		fileListBuilder = null;

		RdmDebug.debug("lImageSizeInK " + lImageSizeInK);
		// Integer division rounds down, so 1500K gives 1 MB and anything under 1024K gives 0,
		// which is raised to 1; the stored size is never 0.
		long lImageMeg = lImageSizeInK / 1024;

		if (lImageMeg == 0)
		{
			lImageMeg = 1;
		}
		timImageDesc.getTimImage().setSizeInMegs(lImageMeg);

		// When the check fails the error goes out as message type 16694 through exceptionCaught
		// and nothing is built.
		if ((lImageSizeInK * 512) > imageBuilder.getDiskSpaceAvail())
		{
			/*
			 * Not enough disk space for the image.
			 */
			Exception e = new Exception();
			exceptionCaught(null, "RDMTIM024E", e);

			return;
		}

		/*
		 * If the image is being create in a sub directory start working on the
		 * directory here.
		 */
		if (timImageDesc.createImageInSubDir())
		{
			// The path is extended before setImagePath, so the builder writes into the
			// subdirectory created here.
			sImagePath += File.separator + timImageDesc.getImageSubDirString();
			imageNextDir = new File(sImagePath);

			imageNextDir.mkdirs();
			imageNextDir = null;
		}

		imageBuilder.setImagePath(sImagePath);

		if (timImageDesc.getInputMultiVolume())
		{
			/*
			 * Set imageBuilder MultiVolume so it knows how to handle the
			 * directory tree.
			 */
			RdmDebug.debug("TimImageController - call imageBuilder multiVolume");
			imageBuilder.setInputMultiVolume();

		} else
		{
			RdmDebug.debug("TimImageController - not MultiVolume");
		}

		imageBuilder.setImageBuilderFeedbackReceiver(this);

		imageBuilder.setImageName(sInternalName);

		RdmDebug
				.debug("timImageDesc.getTimImage ().getImageStruct () "
						+ timImageDesc.getTimImage().getImageStruct());
		RdmDebug.debug("timImageDesc.getCopyFileUncompressed() "
				+ timImageDesc.getCopyFileUncompressed());

		if (receiveFileViaServiceNode != null)
		{
			// Wait until the remote side reports the image is complete.
			while (!bRemoteJarDone)
			{
				try
				{
					java.lang.Thread.sleep(3000);

				} catch (java.lang.InterruptedException e)
				{

				}
			}

			// Reset so that a later volume waits for its own completion notice.
			bRemoteJarDone = false;

		} else
		{
			// Local jar path: each entry's tree is listed, its size added, and its prefix set for
			// removal; the loop stops at the first entry whose list build returns anything other
			// than 12288.
			if ((timImageDesc.getTimImage().getImageStruct() == 1)
					&& !timImageDesc.getCopyFileUncompressed())
			{
				Iterator iterEntryList = timImageDesc.getInputLocations()
						.iterator();

				fileListBuilder = new FileListBuilder();
				bBuildingFileList = true;
				fileListBuilder.setFeedbackReceiver(this);
				totalListFilesSelected = new ArrayList();

				while (iterEntryList.hasNext())
				{
					ImageEntry currImageEntry = (ImageEntry) iterEntryList
							.next();
					RdmDebug.debug("buildPhysicalImage "
							+ currImageEntry.getEntryFilePath());

					fileListBuilder.setTreeRoot(currImageEntry
							.getEntryFilePath());
					lTimError = fileListBuilder.buildTreeList().lReturn;
					if (lTimError != 12288L)
					{
						break;
					}
					lImageSizeInK += fileListBuilder.getTotalKSelected();

					treeList = fileListBuilder.getListOfFilesInTree();
					
					/*
					 * Set up to remove the correct number of characters from
					 * the name. We can't just always remove 1 for the file
					 * separator.
					 */
					((JarBuilder) imageBuilder)
							.removeLeadingSubstring(currImageEntry
									.getImagePathPrefixToExclude());
					totalListFilesSelected.addAll(treeList);
					RdmDebug.debug("after addFilesInListTojar " + treeList.size());
				}
				RdmDebug.debug("In TimImageController() Number of files to copy is "
								+ totalListFilesSelected.size());

				// The jar is opened only when every entry was listed with 12288.
				if (lTimError == 12288L)
				{
					((JarBuilder)imageBuilder).startJar();
				}

				bBuildingFileList = false;

				// A cancel during listing is answered with message type 8214 instead of filling
				// the jar.
				if (bCancelWhileBuildingFileList)
				{

					imageCreationCancellationComplete();

				} else
				{
					if (lTimError == 12288L)
					{
						sendProgressMessage(0, 0, 0, 8200);

						// Order matters: the list is handed over and the image type set before
						// files are added, and completeJar runs last.
						imageBuilder.acceptFileList(totalListFilesSelected);
						((JarBuilder) imageBuilder)
								.setImageType(timImageDesc.getTimImage()
										.getImageType());
						((JarBuilder) imageBuilder).addFilesInListTojar();
						((JarBuilder) imageBuilder).completeJar();
					}
				}
			} else {

				// buildFileList also sets lTimError, which the check after this block reads.
				fileListBuilder = buildFileList();

	            // The flag would be set to True if the user decides to cancel the assembling images.
	            if (bCancelWhileBuildingFileList) {
	                imageCreationCancellationComplete();
	                
	            } else {
					// Rebuilds the tree list for the last root set by buildFileList; a result of
					// 12289 sends message type 8231 with RDMTIM021E, or RDMTIM026E for
					// multi-volume input, and stops the build.
					if (fileListBuilder.buildTreeList().lReturn == 12289L) {

						String sMsgKey = "RDMTIM021E";

						if (timImageDesc.getInputMultiVolume())
						{
							sMsgKey = "RDMTIM026E";
						}

						sendProgressMessage(0, 0, 0, 8231, sMsgKey, "  ");

						return;
					}

					imageBuilder.acceptFileList(totalListFilesSelected);
					imageBuilder.buildImage();
				}
			}
		}

		// Any list result other than 12288 sends message type 16717 and cancels, which clears
		// bCompleteImage so run does not insert a record. On the remote path lTimError keeps its
		// earlier value, 12288 from initFields unless a build changed it.
		if(lTimError != 12288L){
            sendProgressMessage(0, 0, 0, 16717, "RDMTIM021E", "  ");
            cancelImageCreation();
		}
		
		// Recomputed because listing and copying have added to lImageSizeInK since the first
		// calculation.
		lImageMeg = lImageSizeInK / 1024;
		if (lImageMeg == 0)
		{
			lImageMeg = 1;
		}
		timImageDesc.getTimImage().setSizeInMegs(lImageMeg);

		/*
		 * For a multi volume jar image must keep the sService node open until
		 * the last volume is sent.
		 */
		if (!timImageDesc.getInputMultiVolume())
		{
			closeServiceNode();
		}

		// Multi-volume directory images (structure 2) close the node here too; only multi-volume
		// jar images keep it open.
		if (timImageDesc.getInputMultiVolume()
				&& (timImageDesc.getTimImage().getImageStruct() == 2))
		{
			closeServiceNode();
		}

		// Adds this volume's kilobytes to the total the description keeps across volumes.
		timImageDesc.addToKCopiedSoFar(lImageSizeInK);
		
		closeConnection();
	}

	/**
	 * A ServiceNodeException on close is printed, not thrown.
	 */
	protected void closeServiceNode() {
		try {
			snTimConsole.Close();
		} catch (ServiceNodeException e) {
			e.printStackTrace();
		}

	}

	/**
	 * For each input entry, files from the console have their path moved under the system temp
	 * directory plus the description's transferred-files directory, then the entry's tree is
	 * listed with its prefix excluded. The loop stops at the first result other than 12288,
	 * leaving lTimError set. Lists and sizes are accumulated into totalListFilesSelected and
	 * lImageSizeInK, and the returned builder still holds the last root processed.
	 */
	protected FileListBuilder buildFileList() {
		bBuildingFileList = true;
		fileListBuilder = new FileListBuilder();
		fileListBuilder.setFeedbackReceiver(this);
		Iterator iterEntryList = timImageDesc.getInputLocations().iterator();

		totalListFilesSelected = new ArrayList();
		ArrayList treeList = null;

		ImageEntry currImageEntry;

		String sTempDir = RdmSystemValues.getTemp();

		String sSeparator = File.separator;
		String sFullTempDir = sTempDir + sSeparator
				+ timImageDesc.getTransferredFilesTempDir();

		while (iterEntryList.hasNext()) {
			currImageEntry = (ImageEntry) iterEntryList.next();
			if (currImageEntry.getFileOnConsole()) {
				currImageEntry
						.adjustPathForLocalToServerTransfer(sFullTempDir);

			}
			RdmDebug.debug("buildPhysicalImage "
					+ currImageEntry.getEntryFilePath());

			fileListBuilder.setTreeRoot(currImageEntry.getEntryFilePath());
			fileListBuilder.setExcludeString(currImageEntry
					.getImagePathPrefixToExclude());
			lTimError = fileListBuilder.buildTreeList().lReturn;
			if (lTimError != 12288L) {
				break;
			}
			treeList = fileListBuilder.getListOfFilesInTree();
			RdmDebug.debug("after getListOfFilesInTree " + treeList.size());

			totalListFilesSelected.addAll(treeList);

			lImageSizeInK += fileListBuilder.getTotalKSelected();
		}

		bBuildingFileList = false;

		return fileListBuilder;
	}

	/**
	 * Returns arrays the same length as iIds, where index i holds the decision and reason for
	 * iIds[i].
	 */
	public RdmReturnOkDeleteImages okToDeleteImages(int[] iIds) {
		RdmDebug.debug("entering TimImageController okToDeleteImages");
		RdmReturnOkDeleteImages ok = new RdmReturnOkDeleteImages();
		ok.arrbOkToDelete = new boolean[iIds.length];
		ok.arrsReasonCantDelete = new String[iIds.length];

		RdmReturnOkDeleteImage okImage;
		for (int i = 0; i < iIds.length; i++) {
			okImage = okToDeleteImage(iIds[i]);
			if (okImage.bOkToDelete) {
				ok.arrbOkToDelete[i] = true;
			} else {
				ok.arrbOkToDelete[i] = false;
			}
			ok.arrsReasonCantDelete[i] = okImage.sReasonCantDelete;
		}
		return ok;
	}

	public int replicateImages(int[] iIds) {
		RdmDebug.debug("replicateImages called");
		String sIds = new String("Ids :");

		for (int i = 0; i < iIds.length; i++) {
			sIds += String.valueOf(iIds[i]);
			sIds = sIds + ' ';
		}

		return 0;
	}

	public long validateImagePath(String sImagePath) {
		return 0;
	}

	/**
	 * Looks up the image's template table and internal name through a join, deletes the template
	 * row when both are known and the table name is not empty, then deletes the RdmImage row. On
	 * disk, a directory named after the image is removed as a tree; otherwise the name without its
	 * extension, such as "123" from "123.zip", is passed to RdmUtil.multiVolImagesFromPrimary to
	 * find the volume files, and a name with no dot yields no files.
	 */
	public int deleteImage(long iImageId)
	{
		RdmDebug.debug("enter TimImageController deleteImage " + iImageId);
		String sTableName = null;
		String sDeleteTmplTable = null;
		String sDeleteStatement;

		String sStatement;
		String sImageName = null;

		sStatement = "SELECT imageTableName, internalName FROM rdmImage, "
				+ "template where rdmImage.templateId = Template.Templateid "
				+ "and rdmImage.id = " + String.valueOf(iImageId);

		sDeleteStatement = "Delete from RdmImage where id = ";

		sDeleteTmplTable = "Delete from ";

		ArrayList answerRows = runDbQuery(sStatement,
				"com.ibm.rdm.base.DbColumnReturnTwoStrings");

		Assert.assertNotNull(answerRows);

		// Zero or several rows leave the table and name null, so only the RdmImage delete runs.
		if (answerRows.size() == 1)
		{
			DbColumnReturnTwoStrings sList = (DbColumnReturnTwoStrings) answerRows
					.get(0);
			sTableName = sList.getString1();
			sImageName = sList.getString2();

		}

		if (sTableName != null)
		{
			if (sTableName.length() > 0)
			{
				if (sImageName != null)
				{
					sDeleteTmplTable += sTableName + " where rdmImageId =  "
							+ String.valueOf(iImageId);
					runDbUpdate(sDeleteTmplTable);
				}
			}
		}

		runDbUpdate(sDeleteStatement + String.valueOf(iImageId));

		closeConnection();

		File fileTree = null;
		File[] arrFilesRepDel = null;

		fileTree = new File(RdmSystemValues.getImageRoot() + File.separator
				+ sImageName);

		if (fileTree.isDirectory())
		{
			arrFilesRepDel = new File[1];
			arrFilesRepDel[0] = fileTree;
		} else
		{
			fileTree = null;
			int iLastDot = (sImageName == null) ? -1 : sImageName.lastIndexOf('.');
			arrFilesRepDel = (iLastDot < 0) ? new File[0] : RdmUtil.multiVolImagesFromPrimary(
					sImageName.substring(0, iLastDot));

		}

		/*
		 * The replication manager handles deleting the remote copies of the
		 * image.
		 */
		for (int i = 0; i < arrFilesRepDel.length; i++)
		{
			// Remote copies are removed through the ReplicationManager before the local file; a
			// file that will not delete now is handed to a DeleteTempFiles task on its own thread,
			// and directories are removed with deleteTree.
			ReplicationManager replMgr = ReplicationManager.getObject();
			replMgr.deleteRemoteCopies(arrFilesRepDel[i].getPath());

			if (arrFilesRepDel[i].isFile())
			{
				if (!arrFilesRepDel[i].delete())
				{
					DeleteTempFiles deleteTask = new DeleteTempFiles(
							arrFilesRepDel[i]);
					Thread deleteThread = new Thread(
							deleteTask, "arrFilesRepDel[0]");
					deleteThread.start();
				}
			} else
			{
				File fileToRemove = new File(arrFilesRepDel[i].getPath());
				RdmUtil.deleteTree(fileToRemove.getPath(), true);
			}
		}

		return 0;
	}

	/**
	 * Fills the base fields (new key, dates, name), builds the image insert, and runs it alone or
	 * batched with the template table insert when the description carries one. A return code of
	 * 16385 counts as success; any other code logs the statements and returns false.
	 */
	protected boolean insertRecordInDatabase()
	{
		boolean bReturn = true;
		timImageDesc = prepareTimImageDescBaseFields(timImageDesc, sInternalName);

		// Must be set before getInsertTemplateTableString, which writes this key into the template
		// row.
		lNewKey = timImageDesc.getTimImage().getId();

		String sSQLStatements[];
		sSQLStatements = null;

		String sInsertStatement = null;
		String sInsertTemplate = null;

		sInsertStatement = buildImageInsertString(this, timImageDesc);

		if (timImageDesc.getSTemplateDBInsert() != null)
		{

			sInsertTemplate = getInsertTemplateTableString();

			sSQLStatements = new String[2];
			sSQLStatements[0] = sInsertStatement;
			sSQLStatements[1] = sInsertTemplate;

			runDbBatchUpdate(sSQLStatements);

			if (this.getReturnCode() != 16385)
			{
				bReturn = false;
				RdmDebug.error("TimImageController.insertRecordInDatabase " +
										"failed " + sSQLStatements[0] + ' ' +
										sSQLStatements[1]);
			}
		} else
		{
			runDbUpdate(sInsertStatement);

			if (this.getReturnCode() != 16385)
			{
				bReturn = false;
				RdmDebug.error("TimImageController.insertRecordInDatabase " +
										"failed " + sInsertStatement);
			}
		}

		closeConnection();

		return bReturn;
	}

	/**
	 * Sets the internal name, the creation and last use dates and a new key
	 * on the image of the given description.
	 * 
	 * @param timImageDesc
	 * @param sInternalName
	 * @return the updated description
	 */
	static public TimImageCreationDescription prepareTimImageDescBaseFields(
			TimImageCreationDescription timImageDesc, String sInternalName)
	{
		// Created and last-use dates get the same value, and each call takes a new key from
		// GetNextTableKey, so two calls for one image give two different ids.
		Date dateNow = new Date();
		java.sql.Date dateSqlNow = new java.sql.Date(dateNow.getTime());

		timImageDesc.getTimImage().setInternalName(sInternalName);
		timImageDesc.getTimImage().setDateCreated(dateSqlNow);
		timImageDesc.getTimImage().setDateLastUse(dateSqlNow);

		long lNewKey = GetNextTableKey.getObject().getNextAvailableKey(
				"RdmImage");
		timImageDesc.getTimImage().setId(lNewKey);

		return timImageDesc;
	}

	/**
	 * Build the insert string for the tim image. If the image has no internal
	 * name the name of the image builder is used, or one is generated.
	 * 
	 * @param imageController
	 * @param timImageDesc
	 * @return the insert statement
	 */
	public String buildImageInsertString(
			TimImageController imageController,
			TimImageCreationDescription timImageDesc)
	{
		// An empty internal name falls back to the builder's image name, then to the current time
		// in milliseconds.
		String sImageName = null;

		sImageName = timImageDesc.getTimImage().getInternalName();

		if (sImageName == null || sImageName.length() == 0)
		{
			if (imageBuilder == null || imageBuilder.getImageName() == null
					|| imageBuilder.getImageName().length() <= 0)
			{
				RdmDebug.debug("TimImageController - generating image internal name at "
								+ "database insert time");
				sImageName = String.valueOf(System.currentTimeMillis());
			} else
			{
				sImageName = imageBuilder.getImageName();
			}
		}

		// The size comes from lImageSizeInK rather than the stored megabytes: 2560K gives 2, and
		// under 1024K gives 1.
		int hold = (int)(lImageSizeInK / 1024);

		if (hold == 0)
		{
			hold = 1;
		}

		// Values are positional, so their order must match the rdmImage columns; text values are
		// quoted through quoteSqlText, while ids, codes and the size go in as plain numbers.
		String sInsertStatement = new String("insert into rdmImage values (" +
											timImageDesc.getTimImage().getId() +
											" ,'" +
											quoteSqlText(timImageDesc.getTimImage().
											getExternalName()) +
											"' ," + '\'' +
											quoteSqlText(sImageName) + '\'' + " ," + '\'' +
											quoteSqlText(timImageDesc.getTimImage().
											getDescription()) + '\'' + " ," +
											timImageDesc.getTimImage().
											getImageStruct() + " ," +
											timImageDesc.getTimImage().
											getTemplateId() + " ," +
											timImageDesc.getTimImage().
											getImageType() + ',' +
											timImageDesc.getTimImage().
											getLanguage() + " ," + '\'' +
											timImageDesc.getTimImage().
											getDateCreated() + '\'' + " ," +
											'\'' + timImageDesc.getTimImage().
											getDateLastUse() + '\'' + " ," +
											'\'' + quoteSqlText(timImageDesc.getTimImage().
											getExeName()) + '\'' + " ," +
											'\'' + quoteSqlText(timImageDesc.getTimImage().
											getExeParms()) + '\'' + " ," +
											hold + ')');

		return sInsertStatement;
	}

	/**
	 * Doubles every single quote so the text fits inside a quoted SQL literal: it's becomes it''s.
	 * A null value becomes the text "null" through String.valueOf.
	 */
	private static String quoteSqlText(Object value)
	{
		String sText = String.valueOf(value);
		StringBuffer sb = new StringBuffer(sText.length() + 8);
		for (int i = 0; i < sText.length(); i++)
		{
			char c = sText.charAt(i);
			sb.append(c);
			if (c == '\'')
			{
				sb.append('\'');
			}
		}
		return sb.toString();
	}

	/**
	 * Static form that uses the internal name and getSizeInMegs exactly as stored in the
	 * description, with no name fallback.
	 */
	public static String buildImageInsertString(
			TimImageCreationDescription timImageDesc)
	{
		String sInsertStatement = new String("insert into rdmImage values (" +
										timImageDesc.getTimImage().getId() +
										" ," + '\'' +
										quoteSqlText(timImageDesc.getTimImage().
										getExternalName()) + '\'' + " ," +
										'\'' + quoteSqlText(timImageDesc.getTimImage().
										getInternalName()) + '\'' + " ," +
										'\'' + quoteSqlText(timImageDesc.getTimImage().
										getDescription()) + '\'' + " ," +
										timImageDesc.getTimImage().
										getImageStruct() + " ," +
										timImageDesc.getTimImage().
										getTemplateId() + " ," +
										timImageDesc.getTimImage().
										getImageType() + ',' +
										timImageDesc.getTimImage().
										getLanguage() + " ," + '\'' +
										timImageDesc.getTimImage().
										getDateCreated() + '\'' + " ," +
										'\'' + timImageDesc.getTimImage().
										getDateLastUse() + '\'' + " ," +
										'\'' + quoteSqlText(timImageDesc.getTimImage().
										getExeName()) + '\'' + " ," +
										'\'' + quoteSqlText(timImageDesc.getTimImage().
										getExeParms()) + '\'' + " ," +
										timImageDesc.getTimImage().
										getSizeInMegs() + ')');

		return sInsertStatement;
	}

	/**
	 * Returns null when the description has no template insert; otherwise the writer combines it
	 * with lNewKey.
	 */
	protected String getInsertTemplateTableString()
	{
		String sInsertTemplate = null;
		TemplateTableWriter templateWriter = null;
		if (timImageDesc.getSTemplateDBInsert() != null)
		{

			templateWriter = new TemplateTableWriter();

			templateWriter.setSTemplateInsert(timImageDesc.
												getSTemplateDBInsert());
			templateWriter.setLImageKey(lNewKey);

			sInsertTemplate = templateWriter.buildInsertString();
			templateWriter = null;
		}

		return sInsertTemplate;
	}

	/**
	 * The percentage is copied kilobytes divided by image size times 100: 1100K of 2048K gives 53.
	 * A message goes out when the percentage rises, when more than 10 files, or more than 1024K,
	 * have been copied since the last message. A zero size is raised to 1 first, so the division
	 * never divides by zero.
	 */
	public void progressMessage(long lTotalKCopiedSoFar, long lFileCopiedSoFar)
	{

		if (lImageSizeInK == 0)
		{
			lImageSizeInK = 1;
		}

		float fPercentDone = (float) lTotalKCopiedSoFar / lImageSizeInK * 100;
		int iPercentDone = (int) fPercentDone;

		if (iPercentDone > iPercentDoneLastMessage ||
			lFileCopiedSoFar > lFileCopiedLastMessage + 10 ||
			lTotalKCopiedSoFar > lTotalKCopiedLastMessage + 1024)
		{
			sendProgressMessage(iPercentDone, lFileCopiedSoFar,
								(lTotalKCopiedSoFar / 1024),
								8200);

			lFileCopiedLastMessage = lFileCopiedSoFar;
			lTotalKCopiedLastMessage = lTotalKCopiedSoFar;
			iPercentDoneLastMessage = iPercentDone;

		}

	}

	/**
	 * Sends with no error text and the warning flag false.
	 */
	protected void sendProgressMessage(
				int iPercentDone,
				long lFilesCopied,
				long lMegsCopied,
				int iMessageType)
	{
		sendProgressMessage(iPercentDone, lFilesCopied,
							lMegsCopied, iMessageType, null, null, false);
	}

	/**
	 * Sends an error key and trace text with the warning flag false.
	 */
	protected void sendProgressMessage(
				int iPercentDone,
				long lFilesCopied,
				long lMegsCopied,
				int iMessageType,
				String sError,
				String sTrace)
	{
		sendProgressMessage(iPercentDone, lFilesCopied,
							lMegsCopied, iMessageType, sError, sTrace, false);
	}
	
	/**
	 * Sends the selected file name as a type 8200 command; a serialization failure is ignored and
	 * the command is still sent.
	 */
	public void fileSelectionMessage(String file) {
		Command cNewCommand;
		cNewCommand = new Command(8200L);
		cNewCommand.SetDestinationAddress(timImageDesc.getServiceNodeForFeedback ());
		ImageProgressMessage ipm = new ImageProgressMessage();
		ipm.setFileSelected(file);
		try {
			cNewCommand.AddObjectAsInputParm(ipm);
		} catch (NotSerializableException e) {}
		sendTheMessage(cNewCommand);
	}

	/**
	 * Variant that attaches the files-with-issues list when it is not null.
	 */
	protected void sendProgressMessage(
							int iPercentDone,
							long lFilesCopied,
							long lMegsCopied,
							int iMessageType,
							ArrayList list)
	{
		Assert.assertNotNull(snTimConsole);
		Command cNewCommand;
		cNewCommand = new Command(iMessageType);
		cNewCommand.SetDestinationAddress(timImageDesc.getServiceNodeForFeedback ());

		ImageProgressMessage ipm = new ImageProgressMessage();
		ipm.setIPercentDone(iPercentDone);
		ipm.setLFilesCopied(lFilesCopied);
		ipm.setLMegsCopied(lMegsCopied);
		if (list != null)
		{
			ipm.setFilesWithIssues(list);
		}
		ipm.setInternalName(sInternalName);
		try
		{
			cNewCommand.AddObjectAsInputParm(ipm);
		} catch (NotSerializableException e1)
		{
			RdmDebug.error("TimImageController sendProgressMessage ", e1);
		}

		sendTheMessage(cNewCommand);
	}

	/**
	 * Every variant addresses the description's feedback node and attaches sInternalName, so the
	 * console can tell which image a message belongs to.
	 */
	protected void sendProgressMessage(
				int iPercentDone,
				long lFilesCopied,
				long lMegsCopied,
				int iMessageType,
				String sError,
				String sTrace,
				boolean bWarningOnly)
	{
		Assert.assertNotNull(snTimConsole);
		Command cNewCommand;
		cNewCommand = new Command(iMessageType);
		cNewCommand.SetDestinationAddress(timImageDesc.getServiceNodeForFeedback ());

		ImageProgressMessage ipm = new ImageProgressMessage();
		ipm.setIPercentDone(iPercentDone);
		ipm.setLFilesCopied(lFilesCopied);
		ipm.setLMegsCopied(lMegsCopied);
		if (sError != null)
		{
			ipm.setErrorMsg(sError);

		}
		if (sTrace != null)
		{
			ipm.setLocalizedException(sTrace);
		}
		ipm.setWarningOnly(bWarningOnly);
		
		ipm.setInternalName(sInternalName);

		try
		{
			cNewCommand.AddObjectAsInputParm(ipm);
		} catch (NotSerializableException e1)
		{
			RdmDebug.error("TimImageController sendProgressMessage ", e1);
		}

		sendTheMessage(cNewCommand);

	}
	
	/**
	 * Sending is asynchronous, and failures are only logged, so callers carry on as if the message
	 * went out.
	 */
	protected void sendTheMessage(Command cNewCommand) {
		try
		{
			snTimConsole.SendAsynchCommand (cNewCommand);
	
		} catch (ServiceNodeClosedException e3)
		{
			RdmDebug.error("TimImageController sendTheMessage ", e3);

		} catch (InterruptedException e) {
			RdmDebug.error("TimImageController sendTheMessage ", e);
				
		} catch (ServiceNodeException e) {
			RdmDebug.error("TimImageController sendTheMessage ", e);
		}
	}

	/**
	 * Releases the polling loop in buildPhysicalImage.
	 */
	public void physicalRemoteImageComplete() {
		bRemoteJarDone = true;
	}

	/**
	 * Tracing happens only when a file is given, but ex is always read for its localized message,
	 * so it must not be null.
	 */
	public void exceptionCaught(File phfile, String sError, Exception ex) {

		if ((TWGRas.isTraceEnabled(4294967296L)) && (phfile != null))
		{
			TWGRas.entry(4294967296L, 
						      "exceptionCaught - files: " + phfile.getName() + " e " + ex.getMessage());
		}
		
		sendProgressMessage(0, 0, 0,
				16694, sError, ex.getLocalizedMessage());

	}

	/**
	 * Sends the error key and localized message as type 16694, tracing first when enabled.
	 */
	public void iOExceptionCaught(String sError, IOException ex)
	{
		if (TWGRas.isTraceEnabled(4294967296L))
		{
			TWGRas.entry(4294967296L, 
					"iOExceptionCaught " + ex.getLocalizedMessage());
		}

		sendProgressMessage(0, 0, 0,
				16694, sError,
						ex.getLocalizedMessage());

	}
	
	/**
	 * Same as the two-argument form; phfile must be non-null when tracing is on.
	 */
	public void iOExceptionCaught(File phfile, String sError, IOException ex)
	{

		if (TWGRas.isTraceEnabled(4294967296L))
		{
			TWGRas.entry(4294967296L, 
							"iOExceptionCaught - files: " + phfile.getName() +
																" e " + ex.getMessage());
		}

		sendProgressMessage(0, 0, 0,
				16694, sError,
						ex.getLocalizedMessage());

	}

	/**
	 * For a single-file image, a final progress message at the full size pushes the percentage to
	 * 100 before type 8201 is sent with the issues list.
	 */
	public void imageCreationComplete()
	{
		if (TWGRas.isTraceEnabled(4294967296L))
		{
			TWGRas.entry(4294967296L, 
						  	"imageCreationComplete");
		}

		/*
		 * Make sure 100 percent done is sent by the progress messages.
		 */
		if (totalListFilesSelected != null)
		{
			if (totalListFilesSelected.size() == 1)
			{
				progressMessage(Math.max(lImageSizeInK, 1), 1);
			}
		}
		sendProgressMessage(100, 0, 0,
				8201, arrlFilesWithIssues);

	}

	/**
	 * Type 8202 marks one volume as finished.
	 */
	public void imageVolumeComplete()
	{

		sendProgressMessage(100, 0, 0,
				8202, null,
						(String) null);

	}

	/**
	 * Type 8214 tells the console the cancellation has finished.
	 */
	public void imageCreationCancellationComplete()
	{

		sendProgressMessage(100, 0, 0,
				8214, null,
						(String) null);

	}

	/**
	 * Maps the transfer header's error codes 1 through 7 to message keys, with any other code as
	 * unknown, and sends type 8281 with the text and the file name.
	 */
	public void imageCreationFailedComplete(FileTransferHeader fileTransferHeader)
	{

		/*
		 * Determine the appropiate error message to send back
		 */
		String errorMeesage = "";
		String failedMessageKey = "";

		int errorReturnCode = fileTransferHeader.getError();
		
		switch (errorReturnCode){
        
			case 1: failedMessageKey = "ERROR_FILE_IS_NULL_MESSAGE";
				break;
	
			case 2: failedMessageKey = "ERROR_FILE_NAME_INVALID_MESSAGE"; 
				break;
		
			case 3: failedMessageKey = "ERROR_FILE_DOES_NOT_EXIST_MESSAGE";
				break;
	
			case 4: failedMessageKey = "ERROR_FILE_CANNOT_READ_MESSAGE";
				break;
		
			case 5: failedMessageKey = "ERROR_FILE_CANNOT_OPEN_MESSAGE";
				break;
			
			case 6: failedMessageKey = "ERROR_FILE_FAILED_TO_READ_MESSAGE";
				break;
			
			case 7: failedMessageKey = "ERROR_FILE_FAILED_TO_CLOSE_MESSAGE";
				break;
			
			default: failedMessageKey = "ERROR_UNKNOWN_MESSAGE";

		}

		errorMeesage = rdmResourceBundle.getMessage(failedMessageKey);
		
		sendProgressMessage(100, 0, 0,
				8281, errorMeesage + " File name: " + fileTransferHeader.getFile (), null);

	}
	
	/**
	 * The connection opened for getImageRoot is closed before the path is returned.
	 */
	protected String getImagePath()
	{

		String sReturn = getImageRoot();

		closeConnection();

		return sReturn;
	}

	/**
	 * SimpleDateFormat pattern: year, day in year, hour 1-24, minute, second and millisecond,
	 * without padding; jar images (structure 1) get ".zip" added.
	 */
	protected String getInternalName()
	{
		Date dateNow = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yDkmsS");
		String sImageName = sdf.format(dateNow);
		
		if (timImageDesc.timImage.getImageStruct() == 1)
		{
			sImageName += ".zip";
		}

		return sImageName;
	}

	/**
	 * Records the file path and error as a two-element array, creating the list on first use; no
	 * message is sent.
	 */
	public void issueCopyingFile(File inputFile, String sError)
	{
		if (TWGRas.isTraceEnabled(4294967296L))
		{
			TWGRas.entry(4294967296L, 
					       "issueCopyingFile - files: " + inputFile.getName() +
						   " sError " + sError);
		}

		if (arrlFilesWithIssues == null)
		{
			arrlFilesWithIssues = new ArrayList();

		}

		String[] entry = new String[2];

		entry[0] = inputFile.toString();
		entry[1] = sError;

		arrlFilesWithIssues.add(entry);

	}

	/**
	 * Like the two-argument form but also sends a type 16694 message carrying the file name and
	 * the warning flag.
	 */
	public void issueCopyingFile(File inputFile, String sError, boolean bWarningOnly)
	{
		if (TWGRas.isTraceEnabled(4294967296L))
		{
			TWGRas.entry(4294967296L, 
					"issueCopyingFile - files: " + inputFile.getName() +
					" sError " + sError);
		}

		sendProgressMessage(0, 0, 0,
				16694, sError,
				inputFile.getName(), bWarningOnly);

		if (arrlFilesWithIssues == null)
		{
			arrlFilesWithIssues = new ArrayList();

		}

		String[] entry = new String[2];

		entry[0] = inputFile.toString();
		entry[1] = sError;

		arrlFilesWithIssues.add(entry);

	}

	/**
	 * Packs the statement, access type and key name into a request bean for the database access
	 * layer.
	 */
	protected DbAccessRequestBean buildDbRequest(String sStatement, int iAccessType, String sKeyName)
	{
		DbAccessRequestBean returnBean = new DbAccessRequestBean();

		returnBean.setAccessType(iAccessType);
		returnBean.setSqlStatement(sStatement);
		returnBean.setObjectQName(sKeyName);
		return returnBean;

	}

	/**
	 * Creates the service node used to talk to the console. Returns null if
	 * the service node could not be created.
	 */
	protected ImageControllerServiceNode createServiceNode(String sServerNodeName)
	{
		ImageControllerServiceNode cl = null;

		try
		{
			// A failure in the constructor leaves cl null, but a failure in Create returns the
			// constructed node.
			cl = new ImageControllerServiceNode(this,sServerNodeName);
			cl.Create();
		} catch (BadServiceNodeImplException e)
		{

		} catch (ServiceNodeClosedException e)
		{

		} catch (ServiceNodeException e)
		{

		}

		return cl;

	}

	/**
	 * Service node that passes console commands to its controller: 16696 cancels, 16716 returns
	 * the files-with-issues list with 8226, or 8227 if it cannot be serialized, and any other code
	 * gets 8195. CommandReceived returns true in every case.
	 */
	static class ImageControllerServiceNode extends ServiceNode
	{
		/**
		 * The controller whose fields and cancel method the received commands act on.
		 */
		final TimImageController timImageController;

		/**
		 * Handles the commands received by the service node.
		 */
		public boolean CommandReceived(Command cl)
		{
			if (TWGRas.isTraceEnabled(4294967296L))
			{
				TWGRas.entry(4294967296L, 
				   "ImageProgressReceiver.CommandReceived()" + (int) cl.CommandCode ());
			}

			switch ((int) cl.CommandCode())
			{
				case 16696:
					RdmDebug.debug("received cancel message!!!!!!!");
					timImageController.cancelImageCreation();

					break;
					
				case 16716:
					try
					{
						cl.AddObjectAsOutputParm(timImageController.arrlFilesWithIssues);

						cl.SetReturnCode(8226L);
					} catch (NotSerializableException e1)
					{
						TWGRas.error(4294967296L,
									   ("NotSerializableException " + e1.getMessage()));
						cl.SetReturnCode(8227L);
					}
					break;

				default:
					RdmDebug.debug("ImageControllerServiceNode.CommandReceived() " +
									"unknown command:" + (int) cl.CommandCode ());
					
					cl.SetReturnCode(8195L);
					break;
			}

			return true;
		}

		/**
		 * Builds the node without a server node name; only the named constructor is used by
		 * createServiceNode.
		 */
		ImageControllerServiceNode(
				TimImageController isn)
						   throws BadServiceNodeImplException,
								  ServiceNodeClosedException,
								  ServiceNodeException
		{
			timImageController = isn;
		}

		public ImageControllerServiceNode(
				TimImageController isn,
				String sServerNodeName)
						   throws BadServiceNodeImplException,
								  ServiceNodeClosedException,
								  ServiceNodeException
		{
			super (sServerNodeName);
			timImageController = isn;
		}
	}

	/**
	 * Returns null when no template id is found; a template without a handler class lets the image
	 * be deleted.
	 */
	protected RdmReturnOkDeleteImage okToDeleteImage(int iId)
	{
		RdmReturnOkDeleteImage ok = null;
		TemplateImage tImage = null;

		long templateId = templateIdFromImageId(iId);

		if (templateId == -1)
		{
			RdmDebug.debug("TimImageController templateIdFromImageId failed " +
																	Integer.toString(iId));
		} else
		{
			// The template specific handler decides whether the image can be
			// deleted.
			tImage = getTemplateImage(templateId);
			if (tImage != null)
			{
				ok = tImage.okToDeleteImage(iId);
			} else
			{
				/*
				 * Without a template specific handler the image can be
				 * deleted.
				 */
				ok = new RdmReturnOkDeleteImage();
				ok.bOkToDelete = true;
				ok.sReasonCantDelete = null;

			}
		}

		return ok;
	}

	/**
	 * Instantiates by reflection the class named in the Template table; a failure to load or
	 * create it is logged and gives null, which callers treat as no handler.
	 */
	protected TemplateImage getTemplateImage(long templateId)
	{

		TemplateImage tImage = null;

		String sDbClass = getDatabaseClass(templateId);

		if (sDbClass != null)
		{
			try
			{
				tImage = (TemplateImage) Class.forName(sDbClass).newInstance();

			} catch (InstantiationException e)
			{
				RdmDebug.debug("TimImageController okToDeleteImage ", e);
			} catch (IllegalAccessException e)
			{
				RdmDebug.debug("TimImageController okToDeleteImage ", e);

			} catch (ClassNotFoundException e1)
			{
				RdmDebug.debug("TimImageController okToDeleteImage ", e1);

			}
		}
		return tImage;
	}

	/**
	 * Given the image Id return the template id of the image, or -1 if it
	 * can't be found.
	 * 
	 * @param imageId
	 * @return the template id
	 */
	protected long templateIdFromImageId(long imageId)
	{
		String sStatement;

		// Returns -1 unless the query gives exactly one row.
		sStatement = RdmUtil.
				sqlSubstituteSubstring("select templateId from RdmImage where id = %id%",
										"%id%",
										imageId);

		ArrayList al = runDbQuery(sStatement,
				"com.ibm.rdm.base.DbColumnReturnSingleLong");

		if (al.size() != 1)
		{
			return -1;
		}

		DbColumnReturnSingleLong rList = (DbColumnReturnSingleLong) al.get(0);

		return rList.getValue();
	}

	/**
	 * Returns null unless there is exactly one row, or when the stored value equals the column
	 * name ignoring case.
	 */
	protected String getDatabaseClass(long lTemplateId)
	{
		String sStatement;

		sStatement = RdmUtil.
					sqlSubstituteSubstring("select databaseClassName from "+
											"Template where templateId = %templateId%", 
											"%templateId%", 
											lTemplateId);

		ArrayList alRows = runDbQuery(sStatement,
				"com.ibm.rdm.base.DbColumnReturnSingleString");

		if (alRows.size() != 1)
		{
			return null;
		}

		DbColumnReturnSingleString rList = (DbColumnReturnSingleString) alRows.get(0);
		String sReturn = null;
		if (rList.getValue().equalsIgnoreCase("databaseClassName"))
		{
			// The placeholder value means there is no template database
			// class.
			sReturn = null;

		} else
			sReturn = rList.getValue();

		return sReturn;
	}

	/**
	 * Cancels file listing first and records that it happened, then cancels the builder, marks the
	 * image incomplete and runs template cleanup; it is reached from the service node's cancel
	 * command and from a failed list build.
	 */
	void cancelImageCreation()
	{
		if (bBuildingFileList)
		{
			fileListBuilder.cancelProcessing();
			bCancelWhileBuildingFileList = true;
		}

		if (imageBuilder != null)
		{
			imageBuilder.cancelImageCreationAndCleanup();
		}

		bCompleteImage = false;
		
		templateSpecificCleanUpAtCancel();
	}

	/**
	 * Runs the template handler's cleanup when the image's template has one.
	 */
	public void templateSpecificCleanUpAtCancel()
	{
		TemplateImage tImage = getTemplateImage(timImageDesc.getTimImage().
												getTemplateId());
		if (tImage != null)
		{
			tImage.cleanUpAfterCancelImageCreate(timImageDesc);
		}

	}

	/**
	 * Returns null when the image's template has no handler.
	 */
	public ArrayList getAdditionalFilesToReplicate(long imageId)
	{
		long templateId = templateIdFromImageId(imageId);
		TemplateImage tImage = getTemplateImage(templateId);
		ArrayList list = null;

		if (tImage != null)
		{
			list = tImage.additionalFilesToDownload(imageId);
		}

		return list;
	}

	/**
	 * Stored until run starts the next volume and answers the held request.
	 */
	public void acceptAsyncReturnKey(Long lAsyncKey)
	{
		this.lAsyncKey = lAsyncKey;
	}

	/**
	 * Starts bCompleteImage true and lTimError at 12288, so an image counts as complete until a
	 * cancel, error or list failure changes them.
	 */
	private final void initFields()
	{
		timImageDesc = null;

		/*
		 * The database server itself.
		 */
		dbAccessServer = null;
		lImageSizeInK = 0;

		iPercentDoneLastMessage=0;
		lTotalKCopiedLastMessage=0;
		lFileCopiedLastMessage=0;

	    lNewKey=0;

		bDone=false;
		bFirstInvocation=false;

		/*
		 * This is the file list returned by the File list build for directory
		 * trees.
		 */
		totalListFilesSelected=null;

		/*
		 * This is the array list of files that are complained about by creating
		 * image code.
		 */
		arrlFilesWithIssues = null;

		/*
		 * This performs the actual creation of the image.
		 */
		imageBuilder = null;

		bCompleteImage = true;
		receiveFileViaServiceNode = null;

		bRemoteJarDone = false;

		bBuildingFileList = false;
		bCancelWhileBuildingFileList = false;
		fileListBuilder = null;
		lTimError = 12288L;

		lAsyncKey = null;

        rdmResourceBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.tim.nls.TimNLS");

	}

	/**
	 * All state comes from initFields, so the description must be set before createImage.
	 */
	public TimImageController()
	{
		initFields();
	}

}
