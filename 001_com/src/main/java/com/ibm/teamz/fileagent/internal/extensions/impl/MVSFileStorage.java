/*
 * Adapts an MVS data set or member to the file-storage interface used when loading a sandbox, with
 * partitioned data sets shown as folders and members shown as files. Each instance resolves its
 * DataSetLocation once, then creates a ZFileInterface on first use through getFile; allocation,
 * existence checks, deletion, content reads and writes, timestamps and freeing all go through that
 * object. Child storages are built on demand as FileStorageWrapper instances over new
 * MVSFileStorage objects that share the same load tracing. ZFileException failures go through
 * throwAppropriateException, which adds diagnostic fields and may raise
 * AbortLoadOperationException for three abend codes. Server charset names can be remapped through
 * a properties file that the static initializer loads once.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.ZFileException;
import com.ibm.team.enterprise.scmee.common.EEZFileException;
import com.ibm.team.enterprise.scmee.common.SCMEEFileStorage;
import com.ibm.team.enterprise.scmee.common.SCMEELoadTracing;
import com.ibm.team.filesystem.client.FileSystemException;
import com.ibm.team.filesystem.client.IRelativeLocation;
import com.ibm.team.filesystem.client.ISandbox;
import com.ibm.team.filesystem.client.ResourceType;
import com.ibm.team.filesystem.client.internal.FileStorage;
import com.ibm.team.filesystem.client.internal.FileStorageWrapper;
import com.ibm.team.filesystem.client.internal.IFileOptions;
import com.ibm.team.filesystem.client.internal.IFileStorage;
import com.ibm.team.filesystem.client.internal.INonEFS;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.team.filesystem.client.internal.Shareable;
import com.ibm.team.filesystem.client.internal.exceptions.ContentRetrievalFailure;
import com.ibm.team.filesystem.client.internal.utils.CancellationMonitor;
import com.ibm.team.filesystem.common.FileLineDelimiter;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.Zutility;
import com.ibm.teamz.fileagent.importz.PDSManagerException;
import com.ibm.teamz.fileagent.internal.binary.BinaryConverterException;
import com.ibm.teamz.fileagent.internal.extensions.mutators.DataSetInfo;
import com.ibm.teamz.fileagent.internal.jzos.FileAgentJZOSException;
import com.ibm.teamz.fileagent.internal.messages.Messages;
import com.ibm.teamz.fileagent.internal.utility.CaseInsensitiveProperties;
import com.ibm.teamz.fileagent.internal.utility.ReaderToInputStreamEE;
import com.ibm.teamz.mapping.agent.MappingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * File storage backed by MVS data sets and members
 *
 */
public class MVSFileStorage extends SCMEEFileStorage implements INonEFS {

	private static final Logger logger = Logger.getLogger(MVSFileStorage.class);
	
	/**
	 * Read once when the class loads; any value of the property, even an empty one, turns it on.
	 * When on, updateSpecialContents skips the write and transmitBinaryContents throws.
	 */
	private static final boolean doNotManageLoadModule = (System.getProperty("rtcz.no.load.module") != null) ? true : false;
	
	/**
	 * When this property is set, throwAppropriateException never raises
	 * AbortLoadOperationException and always throws a plain FileSystemException. Nothing in this
	 * class writes the field after class load.
	 */
	private static boolean doNotAbortLoad_37 = (System.getProperty("rtcz.do.not.abort.load.37") != null) ? true : false;

	/**
	 * Stays null unless the static initializer loads a mapping file; checkIfReplacedEncodingNeeded
	 * treats null as no remapping.
	 */
	private static CaseInsensitiveProperties cpMappingProperties = null;

	/**
	 * Resolved once in the constructor; getFile uses it to open the data set, and it supplies the
	 * path text in every error message.
	 */
	private final DataSetLocation location;
	
	/**
	 * Passed to ZFileInterface.createZFileInterface and to every child storage created in
	 * resolveChildStorage.
	 */
	private SCMEELoadTracing loadTracing = null;
	
	/**
	 * The wrapped storage's full path must adapt to DataSetLocation, or an
	 * IllegalArgumentException is thrown. This means only MVS paths can back this storage.
	 */
	protected MVSFileStorage(IFileStorage storage, SCMEELoadTracing lt) {
		super(storage);
		DataSetLocation location = (DataSetLocation)storage.getShareable().getFullPath().getAdapter(DataSetLocation.class);
		if (location == null)
			throw new IllegalArgumentException();
		this.location = location;
		loadTracing = lt;
	}

	/**
	 * The type of additionalInfo picks the path. An IDataSetDefinition is handled here and
	 * allocates by definition only when the data set is missing. A DataSetInfo goes to allocate,
	 * which allocates under its DD name. Anything else, including null, gives
	 * IllegalStateException.
	 */
	public void create(boolean createParents, Object additionalInfo, IProgressMonitor progress) throws FileSystemException {
		IDataSetDefinition dsdef = null;
		if (additionalInfo instanceof IDataSetDefinition) {
			dsdef = (IDataSetDefinition) additionalInfo;

			// Undefined data sets are not processed in any way
			if (dsdef.getRecordFormat().equals("U")) {
				return;
			}

			// Usage types 0 and 1 allocate a missing data set. Type 3 only requires that the data
			// set already exists; for example, type 3 with no data set gives the MVSFileStorage_13
			// error naming the definition. Any other type fails with MVSFileStorage_15.
			if (dsdef.getDsDefUsageType() == 0
					|| dsdef.getDsDefUsageType() == 1) {
				// Allocation works on whole data sets, so a member location is rejected before
				// anything is allocated.
				if (getFile().isMember())
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_0, location.toOSString(), new Object[0]));
				try {
					// An existing data set is left as it is. A ZFileException thrown by exists()
					// itself reaches the outer catch and gets the _12 message, while allocation
					// failures get _5.
					if (!getFile().exists()) {
						try {
							getFile().allocateDataset(dsdef);
						} catch (ZFileException e) {
							// throwAppropriateException always throws, so no step after a failed
							// allocation runs.
							throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[]{e.getMessage()}));
						} catch (MappingException e) {
							throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_6, location.toOSString(), new Object[]{e.getMessage()}), e);
						} catch (FileAgentJZOSException e) {
							throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[]{e.getMessage()}), e);
						}
					}
				} catch (ZFileException e) {
					throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[]{e.getMessage()}));
				}
			}
			else if (dsdef.getDsDefUsageType() == 3) {
				try {
					if (!getFile().exists())
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_13, dsdef.getName(), new Object[]{location.toOSString()}));
				} catch (ZFileException e) {
					throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_14, location.toOSString(), new Object[]{e.getMessage()}));
				}
			}
			else throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_15, dsdef.getName(), new Object[]{dsdef.getItemId(), location.toOSString()}));
		}
		else if (additionalInfo instanceof DataSetInfo) {
			allocate(createParents, additionalInfo, progress);
		}
		else {
			throw new IllegalStateException();
		}
	}

	/**
	 * Applies the same record-format and usage-type rules as create, except that types 0 and 1
	 * allocate under the DD name from DataSetInfo without first checking whether the data set
	 * exists.
	 */
	private void allocate(boolean createParents, Object additionalInfo, IProgressMonitor progress) throws FileSystemException {
		IDataSetDefinition dsdef = null;
		if (!(additionalInfo instanceof DataSetInfo)) {
			throw new IllegalStateException();
		}
		DataSetInfo dsInfo = (DataSetInfo) additionalInfo;
		dsdef = dsInfo.getDatasetDefinition();

		// Undefined data sets are not processed in any way
		if (dsdef.getRecordFormat().equals("U")) {
			return;
		}

		if (dsdef.getDsDefUsageType() == 0
				|| dsdef.getDsDefUsageType() == 1) {
			if (getFile().isMember())
				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_0, location.toOSString(), new Object[0]));
				try {
					getFile().allocateDatasetByDDname(dsdef, dsInfo.getDdName());
				} catch (ZFileException e) {
					throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[]{e.getMessage()}));
				} catch (MappingException e) {
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_6, location.toOSString(), new Object[]{e.getMessage()}), e);
				} catch (FileAgentJZOSException e) {
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[]{e.getMessage()}), e);
				}
			}
			else if (dsdef.getDsDefUsageType() == 3) {
				try {
					if (!getFile().exists())
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_13, dsdef.getName(), new Object[]{location.toOSString()}));
				} catch (ZFileException e) {
					throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_14, location.toOSString(), new Object[]{e.getMessage()}));
				}
			}
			else throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_15, dsdef.getName(), new Object[]{dsdef.getItemId(), location.toOSString()}));
	}

	/**
	 * Splits 100 progress units. For a folder, each shared child is deleted first, and the data
	 * set itself is removed only if listing it again shows no members left. For a member, it is
	 * removed directly. A failed remove is treated as success when the data set or member is
	 * already gone.
	 */
	public void delete(IProgressMonitor monitor) throws FileSystemException {
		SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		if (!isFile(subMonitor.newChild(10))) {
			Collection<IFileStorage> children = getChildren(false, subMonitor.newChild(30));
			// Gives 10 units per child plus 30 for the second listing; with 4 children this sets
			// 70 units remaining.
			subMonitor.setWorkRemaining(children.size()*10 + 30);
			for (IFileStorage child : children) {
				child.delete(subMonitor.newChild(10));
			}
			// Members that getChildren skipped because they are not shared are still listed here,
			// so the data set is kept in that case and the method returns without error.
			ArrayList<String> members = null;
			try {
				members = getFile().getMemberNames();
				subMonitor.worked(30);
			} catch (IOException e) {
				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[]{e.getMessage()}), e);
			}
			if (members.size() == 0) {
				subMonitor.setWorkRemaining(10);
				try {
					getFile().remove();
					subMonitor.worked(10);
				} catch (ZFileException e) {
					// Check if data set does not exist
					try {
						// The remove failure is reported only if the data set still exists or if
						// its existence can't be checked.
						if (getFile().exists()) {
							throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}));
						}
					} catch (ZFileException e1) {
						throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}));
					}
				} catch (FileAgentJZOSException e) {
					// Check if data set does not exist
					try {
						if (getFile().exists()) {
							throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}), e);
						}
					} catch (ZFileException e1) {
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}), e);
					}
				}
			}
		} else {
			// Member path: remove() deletes just this member, and the same "already gone"
			// tolerance applies as in the folder path.
			try {
				getFile().remove();
				subMonitor.worked(90);
			} catch (ZFileException e) {
				// Check if data set does not exist
				try {
					if (getFile().exists()) {
						throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}));
					}
				} catch (ZFileException e1) {
					throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}));
				}
			} catch (FileAgentJZOSException e) {
				// Check if data set does not exist
				try {
					if (file.exists()) {
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}), e);
					}
				} catch (ZFileException e1) {
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[]{e.getMessage()}), e);
				}
			}
		}
	}

	/**
	 * Returns the upper-cased name, or an empty string when the file interface can't be created.
	 */
	public String getActualName() {
		try {
			return getFile().getName().toUpperCase();
		} catch (FileSystemException e) {
			return "";
		}
	}

	/**
	 * Uses isAssignableFrom, so a request for ZFileInterface or for any of its supertypes, such as
	 * Object, returns the file. Other requests, and any failure in getFile, return null.
	 */
	public Object getAdapter(Class adaptTo) {
		if (adaptTo.isAssignableFrom(ZFileInterface.class)) {
			try {
				return getFile();
			} catch (FileSystemException e) {
				return null;
			}
		} else {
			return null;
		}
	}

	public long getModificationStamp() throws FileSystemException {
		try {
			// A stamp of 0 is reported as -1, so 0 never reaches callers.
			long timeStamp = getFile().getModificationStamp();
			return (timeStamp == 0) ? -1 : timeStamp;
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_17, location.toOSString().toString(), new Object[]{e.getMessage()}), e);
		}
	}

	public void setLocalTimeStamp(long timeStamp, IProgressMonitor progress) throws FileSystemException {
		try {
			// The progress monitor is not used; the stamp is written directly.
			getFile().setModificationStamp(timeStamp);
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_21, location.toOSString().toString(), new Object[]{e.getMessage()}), e);
		}
	}

	public void move(FileStorage target, IProgressMonitor monitor) throws FileSystemException {
		// The target must be an MVSFileStorage; any other FileStorage fails this cast with
		// ClassCastException before the rename.
		MVSFileStorage mvsTarget = (MVSFileStorage) target;
		try {
			getFile().rename(mvsTarget.getFile());
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_18, location.toOSString(), new Object[]{mvsTarget.getLocalPath(), e.getMessage()}));
		}
	}

	/*
	 * Creates storages for data set members on demand.
	 */
	public void resolveChildStorage(FileStorageWrapper childStorage, String name, ResourceType type) {
		// The child shares this storage's load tracing and resolves its own location from the
		// wrapper's path.
		childStorage.setUnderlyingStorage(new MVSFileStorage(childStorage, loadTracing));
	}

	public boolean storageExists(IProgressMonitor progress) throws FileSystemException {
		try {
			return getFile().exists();
		} catch (ZFileException e) {
			// throwAppropriateException always throws, so the return below is never reached and
			// exists only to satisfy the compiler.
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_19, location.toOSString(), new Object[]{e.getMessage()}));
			return false;
		}
	}

	/**
	 * Looks up a member by name, ignoring case, and the first listed match wins. Returns null when
	 * this storage is a member, when the data set doesn't exist, when no member matches, or when
	 * the matching member is not shared.
	 */
	public IFileStorage getChild(String name, IProgressMonitor newChild) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(newChild, 100);
		if (!isFile(monitor.newChild(10)) && storageExists(monitor.newChild(10))) {
			ArrayList<String> members = null;
			try {
				members = getFile().getMemberNames();
				monitor.worked(50);
			} catch (IOException e) {
				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[]{e.getMessage()}), e);
			}
		// Rescales progress to 10 units per listed member.
		monitor.setWorkRemaining(members.size()*10);
		for (String child : members) {
			if (child.equalsIgnoreCase(name)) {
				// The child path uses the member name as listed rather than the requested name.
				// For example, asking for "prog1" when "PROG1" is listed gives a path ending in
				// PROG1.
				IShareableInternal childShareable = new Shareable(getSandbox(), getLocalPath().append(child), ResourceType.FILE);
				FileStorageWrapper storage = new FileStorageWrapper(childShareable, getStorage(), ResourceType.FILE);
				if (storage.getShareable().isShare(monitor.newChild(10))) {
					return storage;
				} else {
					return null;
				}
			} // end of if equals ignore case
			monitor.worked(10);
		} // end of for
		return null;
		} else {
			return null;
		}
	}

	/**
	 * Lists the members and wraps each one as a file storage, keeping only shared members;
	 * refreshAllowed is not used. Returns an empty list for a member, for a data set that doesn't
	 * exist, or for one with no members.
	 */
	public Collection<IFileStorage> getChildren(boolean refreshAllowed, IProgressMonitor progress) throws FileSystemException {
		SubMonitor monitor = SubMonitor.convert(progress, 100);
		if (!isFile(monitor.newChild(10)) && storageExists(monitor.newChild(10))) {
				ArrayList<String> members = null;
				try {
					members = getFile().getMemberNames();
					monitor.worked(50);
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[]{e.getMessage()}), e);
				}
				if (members.size() == 0) {
					return Collections.emptyList();
				} else {
					monitor.setWorkRemaining(members.size()*10);
					ArrayList<IFileStorage> children = new ArrayList<IFileStorage>(members.size());
					ISandbox sandbox = getSandbox();
					IRelativeLocation path = getLocalPath();
					for (String child : members) {
						// The sandbox and path are fetched once, before the loop, and reused for
						// every child.
						IShareableInternal childShareable = new Shareable(sandbox, path.append(child), ResourceType.FILE);
						FileStorageWrapper storage = new FileStorageWrapper(childShareable, getStorage(), ResourceType.FILE);
						if (storage.getShareable().isShare(monitor.newChild(10))) {
							children.add(storage);
						}
					}
					return children;
				}
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Returns null when nothing exists at the location, FILE for a member, and FOLDER for any
	 * other existing data set. A non-partitioned data set is therefore reported as FOLDER here
	 * even though isFolder returns false for it.
	 */
	public ResourceType getResourceType(IProgressMonitor progress) throws FileSystemException {
		try {
			if (!getFile().exists()) {
				return null;
			}
			if (getFile().isMember()) {
				return ResourceType.FILE;
			}
			return ResourceType.FOLDER;
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_20, location.toOSString(), new Object[]{e.getMessage()}));
			return null;
		}
	}

	/**
	 * Not implemented, returns -1
	 */
	public long getSize(IProgressMonitor progress) throws FileSystemException {
		return -1;
	}

	public boolean isFile(IProgressMonitor progress) throws FileSystemException {
		// A member counts as a file. isFolder instead tests isPDS, so a sequential data set is
		// neither a file nor a folder by these two checks.
		return getFile().isMember();
	}

	public boolean isFolder(IProgressMonitor progress) throws FileSystemException {
		return getFile().isPDS();
	}

	protected String getPlatformDefaultEncoding() {
		// When the simulation property is set, a fixed code page is returned instead of querying
		// the platform.
		if (System.getProperty("scmee.simulate") != null) {
			return "IBM-1047";
		} else {
			return Zutility.getDefaultPlatformEncoding();
		}
	}

	/**
	 * Resolves the local encoding in this order: the mvsCodePage option if not blank, then the
	 * ZLANG environment variable, then the platform default. For example, a blank mvsCodePage with
	 * ZLANG unset gives the platform default.
	 */
	protected final String retrieveLocalEncoding(IFileOptions options) {
		String codePage = options.getProperties().get("mvsCodePage");
		if ((codePage == null) || (codePage.trim().length() < 1)) { // mvsCodePage not received by SCM operation
			 codePage = System.getenv("ZLANG");
		}
		return codePage == null ? getPlatformDefaultEncoding() : codePage;
	}

	protected boolean updateSpecialContents(InputStream in)	throws FileSystemException {
		// With load-module management off, the write is skipped but still reported as successful.
		if (doNotManageLoadModule) {
			logger.info("Load module management is not yet implemented for this tool");
			return true;
		}
		try {
			// The contents are handed to the file unchanged; the file decides how to write special
			// binary members.
			return getFile().updateSpecialMemberContents(in);
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_10, location.toOSString(), new Object[]{e.getMessage()}));
			return false;
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_10, location.toOSString(), new Object[]{e.getMessage()}), e);
		} catch (BinaryConverterException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_11, location.toOSString(), new Object[]{e.getMessage()}), e);
		}
	}

	/**
	 * Writes the given stream into the member, converting text to the local encoding
	 * unless the file has no line delimiter.
	 */
	protected boolean updateContents(InputStream in, IFileOptions fileOptions, String localCodePage) throws FileSystemException {
		// The server encoding is remapped first. Text content is decoded from the server encoding
		// and re-encoded to the local one as it streams; content with no line delimiter is passed
		// through as bytes. The DD name and timestamp properties, when present, are forwarded to
		// the write.
		boolean success = false;
		InputStream contentStream = null;
		try {
			FileLineDelimiter lineDelimiter = fileOptions.getLineDelimiter();
			boolean bConvertSOSI = false;
			String serverEncoding = checkIfReplacedEncodingNeeded(fileOptions.getCharacterEncoding());
			if (!lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_NONE)) {
				// An explicit local code page has priority
				String localEncoding = ((localCodePage != null) && (localCodePage.trim().length() >= 1)) ? localCodePage : this.retrieveLocalEncoding(fileOptions);
				// Whether shift-out/shift-in conversion is needed depends only on the chosen local
				// encoding.
				bConvertSOSI = ZFileInterface.SOSIConversionNeeded(localEncoding);
				contentStream = new ReaderToInputStreamEE(new InputStreamReader(in, serverEncoding), localEncoding);
			} else { // Data stream is copied without changes
				contentStream = in;
			}
			String ddName = null;
			// -1 means no timestamp property was supplied.
			long timeStamp = -1;
			Map<String, String> properties = fileOptions.getProperties();
			if (properties != null && !properties.isEmpty()) {
				if (properties.containsKey("PrivateZOSProp_DDName")) {
					ddName = (String) properties.get("PrivateZOSProp_DDName");
				}
				if (properties.containsKey("PrivateZOSProp_Timestamp")) {
					// Parsed in base 10; a value that isn't a number throws NumberFormatException,
					// which is not caught here.
					timeStamp = Long.parseLong((String) properties.get("PrivateZOSProp_Timestamp"), 10);
				}
			}
			// The second argument is true exactly when the content is copied as binary with no
			// line delimiter.
			success = getFile().updateMemberContents(contentStream, lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_NONE), ddName, timeStamp, bConvertSOSI);
			return success;
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_3, location.toOSString(), new Object[]{e.getMessage()}));
			return success;
		} catch (EEZFileException e) {
		    throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_30, e.getMessage(), new Object[]{location.toOSString()}), e);
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_3, location.toOSString(), new Object[]{e.getMessage()}), e);
		} finally {
			if (contentStream != null) { // Either adapted or original input stream
				try {
					contentStream.close();
				} catch (IOException e) {
					if (success) // Do not override current exception
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_3, location.toOSString(), new Object[]{e.getMessage()}), e);
				}
			}
		}
	}

	/**
	 * Always throws. If the abend code is 0x0B37, 0x0D37 or 0x0E37 and the abort property is
	 * unset, it throws AbortLoadOperationException; otherwise it throws FileSystemException. Both
	 * are anonymous subclasses that append getAddMessages to the message each time getMessage is
	 * called.
	 */
	private void throwAppropriateException(final ZFileException zfe, String message) throws FileSystemException {
		if (!doNotAbortLoad_37) {
			// 0 matches no case below, so when the abend getter is missing the plain exception is
			// thrown.
			int abendCode = 0;
			try {
				abendCode = zfe.getAbendCode();
			} catch (NoSuchMethodError e) {
				// zfe.getAbendCode() is not available in this version of jzos
			}
			switch (abendCode) {
			case 0x0B37:
			case 0x0D37:
			case 0x0E37:
				throw new AbortLoadOperationException(message, zfe) {
					private static final long serialVersionUID = 1L;
			        public String getMessage() {
			        	StringBuffer messages = new StringBuffer(super.getMessage());
			        	messages.append(getAddMessages(zfe));
			        	return messages.toString();
			        }
				};
			// Any other code falls out of the switch to the plain FileSystemException below.
			default:
			}
		}
		throw new FileSystemException(message, zfe) {
			private static final long serialVersionUID = 1L;
	        public String getMessage() {
	        	StringBuffer messages = new StringBuffer(super.getMessage());
	        	messages.append(getAddMessages(zfe));
	        	return messages.toString();
	        }
		};
	}

	/**
	 * fileOptions is required. A folder target is rejected. Content marked as special binary goes
	 * to updateSpecialContents and all other content to updateContents. The input stream is closed
	 * in finally whatever the outcome.
	 */
	public void create(IFileOptions fileOptions, InputStream in, IProgressMonitor monitor) throws FileSystemException {
		if (fileOptions == null) {
			throw new IllegalStateException();
		}
		SubMonitor progress = SubMonitor.convert(monitor, 10);
		boolean success = false;
		try {
			// Two of the ten progress units are used for the folder check; done() in finally
			// completes the rest.
			if (isFolder(progress.newChild(2))) {
				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_2, location.toOSString(), new Object[0]));
			} else {
				if (isSpecialBinaryContent(fileOptions)) {
					success = updateSpecialContents(in);
				} else {
					// The explicit mvsCodePage option is passed as the local code page. If it is
					// blank, updateContents falls back to retrieveLocalEncoding, which checks the
					// same option before ZLANG.
					success = updateContents(in, fileOptions, fileOptions.getProperties().get("mvsCodePage"));
				}
			}
		} finally {
			progress.done();
			if (in != null) { // No checks for cancellation status
				try {
					in.close();
				} catch (IOException e) {
					if (success) // Do not override current exception
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_1, location.toOSString(), new Object[]{e.getMessage()}), e);
				}
			}
		}
	}

	/**
	 *  Frees previously allocated data set.
	 */
	public void free(Object additionalInfo, CancellationMonitor cMon) throws FileSystemException {
		// An IDataSetDefinition frees by definition and a DataSetInfo frees by its DD name,
		// matching how create allocated it. Any other argument gives IllegalStateException, and a
		// record format of "U" is skipped as in create.
		IDataSetDefinition dsdef = null;
		DataSetInfo dsInfo = null;
		if (additionalInfo instanceof IDataSetDefinition) {
			dsdef = (IDataSetDefinition) additionalInfo;
		} else if (additionalInfo instanceof DataSetInfo) {
			dsInfo = (DataSetInfo) additionalInfo;
			dsdef = dsInfo.getDatasetDefinition();
		} else {
			throw new IllegalStateException();
		}

		// Undefined data sets are not processed in any way
		if (dsdef.getRecordFormat().equals("U")) {
			return;
		}

		try {
			if (dsInfo == null) {
				getFile().free(dsdef);
			} else {
				getFile().freeByDDname(dsInfo.getDdName());
			}
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_22, location.toOSString(), new Object[]{e.getMessage()}));
		} catch (MappingException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_23, location.toOSString(), new Object[]{e.getMessage()}), e);
		} catch (FileAgentJZOSException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_22, location.toOSString(), new Object[]{e.getMessage()}), e);
		}
	}


	/**
	 * Created lazily by getFile and reused for the life of this storage.
	 */
	private ZFileInterface file = null;

	/**
	 * If creation throws, file stays null and the next call tries again.
	 */
	private ZFileInterface getFile() throws FileSystemException {
		if (file == null) {
			file = ZFileInterface.createZFileInterface(location, loadTracing);
		}
		return file;
	}

	/**
	 *  Returns the binary contents of the data set / member.
	 */
	protected InputStream getBinaryContents() throws ContentRetrievalFailure {
		// FileSystemException from getFile is wrapped plainly. ZFileException is wrapped in a
		// subclass whose message carries the diagnostics from getAddMessages.
		try {
			return getFile().getBinaryContents();
		} catch (FileSystemException e) {
		      throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_9, location.toOSString().toString(), new Object[]{e.getMessage()}), null, e);
		} catch (ZFileException e) {
			throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_9, location.toOSString().toString(), new Object[]{e.getMessage()}), null, e) {
				private static final long serialVersionUID = 1L;
		        public String getMessage() {
		        	StringBuffer messages = new StringBuffer(super.getMessage());
		        	messages.append(getAddMessages(e));
		        	return messages.toString();
		        }
			};
		}
	}

	/**
	 *  Returns the contents of the data set / member as a stream in the desired encoding.
	 */
	protected InputStream getEncodedContents(String localEncoding, String serverEncoding) throws UnsupportedEncodingException, ContentRetrievalFailure {
		try {
			// The server charset name is remapped through the mapping file, if one is loaded,
			// before the file decodes the contents.
			return getFile().getEncodedContents(localEncoding, checkIfReplacedEncodingNeeded(serverEncoding));
		} catch (FileSystemException e) {
		      throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_25, location.toOSString().toString(), new Object[]{e.getMessage()}), null, e);
		} catch (ZFileException e) {
			throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_25, location.toOSString().toString(), new Object[]{e.getMessage()}), null, e) {
				private static final long serialVersionUID = 1L;
		        public String getMessage() {
		        	StringBuffer messages = new StringBuffer(super.getMessage());
		        	messages.append(getAddMessages(e));
		        	return messages.toString();
		        }
			};
		}
	}

	/**
	 *  Returns the load module data of the member.
	 */
	protected InputStream transmitBinaryContents() throws ContentRetrievalFailure {
		// With load-module management off, this always fails instead of reading the member.
		if (doNotManageLoadModule) {
			logger.info("Load module management is not implemented for this tool");
			throw new ContentRetrievalFailure(NLS.bind("Getting contents of load module {0} is not yet implemented for this tool", location.toOSString(), new Object[0]), getLocalPath());
		}
		try {
			return getFile().transmitBinaryContents();
		} catch (BinaryConverterException e) {
			// Only this failure records the local path in the ContentRetrievalFailure; the other
			// two pass null.
			throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_7, location.toOSString(), new Object[]{e.getMessage()}), getLocalPath(), e);
		} catch (ZFileException e) {
			throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_7, location.toOSString(), new Object[]{e.getMessage()}), null, e) {
				private static final long serialVersionUID = 1L;
		        public String getMessage() {
		        	StringBuffer messages = new StringBuffer(super.getMessage());
		        	messages.append(getAddMessages(e));
		        	return messages.toString();
		        }
			};
		} catch (FileSystemException e) {
			throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_7, location.toOSString(), new Object[]{e.getMessage()}), null, e);
		}
	}

	protected boolean isSpecialBinaryContent(IFileOptions fileOptions) throws FileSystemException {
		// Checks three things in order and stops at the first true one: the isBinary option
		// (Boolean.valueOf, so "TRUE" also counts), the RECFM option equal to "U", and finally an
		// inspection of the data set itself.
		boolean isSpecial = Boolean.valueOf((String)fileOptions.getProperties().get("isBinary"));
		if (!isSpecial) {
			Map<String, String> properties = fileOptions.getProperties();
			if (properties != null && !properties.isEmpty()) {
				if (properties.containsKey("PrivateZOSProp_RECFM")) {
					String recfm = (String) properties.get("PrivateZOSProp_RECFM");
					if ("U".equals(recfm)) {
						isSpecial = true;
					}
				}
			}
		}
		if (!isSpecial) {
			try {
				isSpecial = getFile().isSpecialBinary();
			} catch (PDSManagerException e) {
				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_24, location.toOSString(), new Object[]{e.getMessage()}), null, e);
			} catch (ZFileException e) {
				// throwAppropriateException always throws, so a failed inspection never returns
				// false.
				throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_24, location.toOSString(), new Object[]{e.getMessage()}));
			}
		}
		return isSpecial;
	}
	
	/**
	 * Builds the text appended to exception messages. For the three abend codes it adds a label
	 * and a bound message with the abend name, the return code in hex and a message id. It then
	 * adds one more note for a specific errno2 value, and finally every diagnostic field in hex
	 * inside parentheses, such as AbendCode=0xb37.
	 */
	protected StringBuffer getAddMessages(final ZFileException zfe) {
		StringBuffer addMess = new StringBuffer();
		try {
			switch (zfe.getAbendCode()) {
				case 0x0B37:
					addMess.append(" ");
					addMess.append(Messages.MVSFileStorage_26);
					addMess.append(" ");
					addMess.append(NLS.bind(Messages.MVSFileStorage_27, "B37", new Object[]{Integer.toHexString(zfe.getAbendRc()), "IEC030I"}));
					break;
				case 0x0D37:
					addMess.append(" ");
					addMess.append(Messages.MVSFileStorage_26);
					addMess.append(" ");
					addMess.append(NLS.bind(Messages.MVSFileStorage_27, "D37", new Object[]{Integer.toHexString(zfe.getAbendRc()), "IEC031I"}));
					break;
				case 0x0E37:
					addMess.append(" ");
					addMess.append(Messages.MVSFileStorage_26);
					addMess.append(" ");
					addMess.append(NLS.bind(Messages.MVSFileStorage_27, "E37", new Object[]{Integer.toHexString(zfe.getAbendRc()), "IEC032I"}));
					break;
				default: break;
			}
			// This errno2 value adds one more fixed message before the field dump.
			if (zfe.getErrno2() == 0xC0120076) {
				addMess.append(". ");
				addMess.append(Messages.MVSFileStorage_29);
			}
			
			addMess.append(" (");
			addMess.append("errorCode=0x").append(Integer.toHexString(zfe.getErrorCode()));
			addMess.append(" AbendCode=0x").append(Integer.toHexString(zfe.getAbendCode()));
			addMess.append(" AbendRc=0x").append(Integer.toHexString(zfe.getAbendRc()));
			addMess.append(" AllocSvc99Info=0x").append(Integer.toHexString(zfe.getAllocSvc99Info()));
			addMess.append(" AllocSvc99Error=0x").append(Integer.toHexString(zfe.getAllocSvc99Error()));
			addMess.append(" FeedbackFdbk=0x").append(Integer.toHexString(zfe.getFeedbackFdbk()));
			addMess.append(" FeedbackFtncd=0x").append(Integer.toHexString(zfe.getFeedbackFtncd()));
			addMess.append(" FeedbackRc=0x").append(Integer.toHexString(zfe.getFeedbackRc()));
			addMess.append(")");
		} catch (NoSuchMethodError e) {
			// zfe.getAbendCode() is not available in this version of jzos
		}
		return addMess;
	}

	/**
	 * Case-insensitive lookup; a name with no mapping entry, or no loaded mapping at all, is
	 * returned unchanged.
	 */
	private String checkIfReplacedEncodingNeeded(String charsetName) {
		String retCharsetName = charsetName;
		if (cpMappingProperties != null) {
			retCharsetName = cpMappingProperties.getPropertyIgnoreCase(charsetName, charsetName);
		}
		return retCharsetName;
	}

	/**
	 * The field is assigned only after load succeeds, so a failed load leaves it null. Errors
	 * while closing the stream are ignored so they can't replace the load result.
	 */
	private synchronized static void initCodePagesMapping(String cpMappingFile) throws IOException {
		CaseInsensitiveProperties prop;
		FileInputStream inputStream = null;
		try {
			prop = new CaseInsensitiveProperties();
			inputStream = new FileInputStream(new File(cpMappingFile));
			prop.load(inputStream);
			cpMappingProperties = prop;
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
					inputStream = null;
				}
			} catch (IOException e) {
				// Ignored
			}
		}
	}

	static {
		// The environment variable names the mapping file; when it is unset or empty, no mapping
		// is used. A load failure is only logged, so the class still loads. This block runs after
		// the earlier static initializers, so logger is ready and the null assignment to
		// cpMappingProperties doesn't overwrite the loaded mapping.
		final String value = System.getenv("SCMEE_CODEPAGE_MAPPING");
		if (value != null) {
			if (value.length() > 0) {
				try {
					initCodePagesMapping(value);
				} catch (IOException e) {
					logger.warn(NLS.bind(Messages.MVSFileStorage_28, e.getMessage(), new Object[0]),e);
				}
			}
		}
	}

}
