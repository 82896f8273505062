/*
 * Stores and reads SCM-managed files as MVS data sets: a partitioned data set is treated as a
 * folder and each of its members as a file. Each instance resolves its DataSetLocation from the
 * wrapped storage's full path and lazily builds one ZFileInterface, which does all of the actual
 * allocation, listing, reading and writing. Allocation and freeing are chosen by the type of the
 * additionalInfo object. Writes go either to a special binary path for load modules or to a text
 * path that re-encodes between server and local code pages. Every ZFileException is routed through
 * throwAppropriateException, which appends diagnostic detail and turns three abend codes into
 * AbortLoadOperationException. A static code-page substitution table, loaded once from a file
 * named by an environment variable, is shared by every instance and applied to server encodings on
 * both read and write.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.ZFileException;
import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.DebuggerLoggerBasic;
import com.ibm.team.build.extensions.common.debug.IDebugLogger;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogField;
import com.ibm.team.build.extensions.common.debug.Mnm;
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
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

@SuppressWarnings("restriction")
public class MVSFileStorage extends SCMEEFileStorage implements INonEFS {
	
    /**
     * Used as the class tag in every Debug enter, leave and inout call.
     */
    private static final String className = MVSFileStorage.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(MVSFileStorage.class);
    /**
     * Set when the system property exists, whatever its value. In that case updateSpecialContents
     * reports success without writing anything, and transmitBinaryContents always fails.
     */
    private static final boolean doNotManageLoadModule = System.getProperty("rtcz.no.load.module") != null;
    /**
     * When the property is present, throwAppropriateException skips the abend-code check and
     * always throws a plain FileSystemException.
     */
    private static final boolean doNotAbortLoad_37 = System.getProperty("rtcz.do.not.abort.load.37") != null;

    /**
     * Shared by all instances. It is assigned only in initCodePagesMapping and read only in
     * checkIfReplacedEncodingNeeded. It stays null when no mapping file is configured or the file
     * fails to load, and then encodings pass through unchanged.
     */
    private static CaseInsensitiveProperties cpMappingProperties;

    /**
     * Set once in the constructor from the wrapped storage's full path. It identifies the data set
     * or member and appears in every error message.
     */
    private final DataSetLocation location;
    /**
     * Used here only as an argument to ZFileInterface.createZFileInterface in getFile.
     */
    private final IFileStorage storage;  // this seems to be the final corresponding FileStorageWrapper
    /**
     * May be null. It is handed on to child storages in resolveChildStorage and to ZFileInterface,
     * and it feeds DebugLogger.
     */
    private final SCMEELoadTracing loadTracing;
    private final IDebugger dbg;
    /**
     * Both flags are captured once at construction. trace gates the enter/leave logging in most
     * methods, while debug gates the logging in getAddMessages only.
     */
    private final boolean debug;
    private final boolean trace;
    
    static {
        // Runs once, when the class is loaded. An unset or zero-length variable leaves
        // cpMappingProperties null. A read failure is only logged as a warning, so loading the
        // class never fails because of the mapping file.
        String value = System.getenv("SCMEE_CODEPAGE_MAPPING");
        if (value != null && value.length() > 0) {
            try {
                initCodePagesMapping(value);
            } catch (IOException e) {
            	logger.warn(NLS.bind(Messages.MVSFileStorage_28, e.getMessage()), e);
            }
        }
    }
    /**
     * Loads into a fresh properties object and assigns the shared field only after load()
     * succeeds. A failing or partial read therefore leaves the previous mapping (null at startup)
     * in place. The method is synchronized so that concurrent loads cannot interleave the
     * assignment.
     */
    private static synchronized void initCodePagesMapping(String cpMappingFile) throws IOException  {
        FileInputStream inputStream = null;
        try {
            // load new ones
            CaseInsensitiveProperties prop = new CaseInsensitiveProperties();
            inputStream = new FileInputStream(new File(cpMappingFile));
            prop.load(inputStream);
            // update global variable must be done when file is loaded
            cpMappingProperties = prop;
        } finally {
            try {
                if(inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            }catch(IOException e) {
                // if inputStream was already closed we can't close it twice so swallow any exception
            }
        }
    }
    /**
     * Simulation mode only changes which default encoding getPlatformDefaultEncoding reports.
     */
    private static boolean isSimulatedModeOn() {
    	return MVSStorageManager.SIMULATION_ENABLED;
    }
    
    /**
     * Every instance needs a path that adapts to DataSetLocation. Any other path is rejected with
     * an IllegalArgumentException that carries no message. The instance then builds its own
     * Debugger and sets up tracing for this location.
     */
    protected MVSFileStorage(IFileStorage storage, SCMEELoadTracing lt) {
    	super(storage);
        DataSetLocation location = (DataSetLocation) storage.getShareable().getFullPath().getAdapter(DataSetLocation.class);
		if (location == null) {
			throw new IllegalArgumentException();
		}
    	this.location = location;
    	this.storage = storage;
    	this.loadTracing = lt;
    	this.dbg = new Debugger();
    	// A DebugLogger is attached only when load tracing exists; otherwise the debugger is given
    	// a null logger.
    	this.dbg.setLogger((lt == null ? null : new DebugLogger(lt)));
    	this.debug = dbg.isDebug();
    	this.trace = dbg.isTrace();
    	if (trace) Debug.setup(dbg, className, LogField.valueOf(location));
    }
    
	/**
	 * Dispatches on the type of additionalInfo. A data set definition is handled inline, a
	 * DataSetInfo goes to allocate (which allocates by DD name), and anything else, including
	 * null, raises IllegalStateException. createParents and progress are used only on the
	 * DataSetInfo path.
	 */
	public void create(boolean createParents, Object additionalInfo, IProgressMonitor progress) throws FileSystemException {
		// The method name is computed only when the debugger is on, so the anonymous-class cost is
		// avoided otherwise.
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
    	IDataSetDefinition dsdef = null;
    	if (additionalInfo instanceof IDataSetDefinition) {
    		dsdef = (IDataSetDefinition) additionalInfo;
            // Record format "U" returns at once, with no existence check and no allocation.
            if (dsdef.getRecordFormat().equals("U")) {
                // TODO - this could be SJ (load module)
                if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.valueOf(dsdef.getRecordFormat()));
                return ;
            }
    		// Usage type 3 never allocates. The data set must already exist, and its absence is
    		// reported with the definition's name.
    		if (dsdef.getDsDefUsageType() == 3) {
    			// TODO - do we create datasets which the driver does NOT know about anyway?
        		try {
        			if (!getFile().exists()) {
        				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_13, dsdef.getName(), new Object[] { location.toOSString() }));
        			}
        		} catch (ZFileException e) {
        			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_14, location.toOSString(), new Object[] { e.getMessage() }));
    			}
        	} else if (dsdef.getDsDefUsageType() == 0
		    	|| dsdef.getDsDefUsageType() == 1) {
            	// Types 0 and 1 allocate whole data sets, so a location naming a member is
            	// rejected before any allocation.
            	if (getFile().isMember()) {  // TODO - original didn't allow triplets!!
    	    		throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_0, location.toOSString()));  // presumably PDSE member ONLY?
    	    	}
                try {
                	// Allocation happens only when the data set is absent, so an existing data set
                	// is left as it is. The outer catch reports a failing existence check (message
                	// 12), while the inner catches report allocation failures (messages 5 and 6).
                	if (!getFile().exists()) {
                		try {
		                	getFile().allocateDataset(dsdef);  // note this should be cancelable!
                		}
                		catch (ZFileException e) {
                			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[] { e.getMessage() }));
                		} catch (MappingException e) {
                			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_6, location.toOSString(), new Object[] { e.getMessage() }), e);
                		} catch (FileAgentJZOSException e) {
                			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[] { e.getMessage() }), e);
                		}
                	}
                }
                catch (ZFileException e) {
                	throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[] { e.getMessage() }));
                }
    		} else {
                // throw unknown dsdef usage type error
    			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_15, dsdef.getName(), new Object[] { dsdef.getItemId(), location.toOSString() }));
    		}
    	} else if (additionalInfo instanceof DataSetInfo) {
    		allocate(createParents, additionalInfo, progress);
    	} else {
    		throw new IllegalStateException();
    	}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
	}
	
	/**
	 * Follows the same usage-type rules as the definition branch of create, using the definition
	 * held by the DataSetInfo. The difference is that types 0 and 1 call allocateDatasetByDDname
	 * with the DataSetInfo's DD name, and there is no prior existence check.
	 */
	private void allocate(boolean createParents, Object additionalInfo, IProgressMonitor progress) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        if (!(additionalInfo instanceof DataSetInfo)) {
    		throw new IllegalStateException();
        }
        DataSetInfo dsInfo = (DataSetInfo) additionalInfo;
    	IDataSetDefinition dsdef = dsInfo.getDatasetDefinition();
        if (dsdef.getRecordFormat().equals("U")) {
            // TODO - this could be SJ (load module)
            if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.valueOf(dsdef.getRecordFormat()));
            return ;
        }
		if (dsdef.getDsDefUsageType() == 3) {
    		try {
    			if (!getFile().exists()) {
    				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_13, dsdef.getName(), new Object[] { location.toOSString() }));
    			}
    		} catch (ZFileException e) {
    			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_14, location.toOSString(), new Object[] { e.getMessage() }));
			}
    	} else if (dsdef.getDsDefUsageType() == 0
	    	|| dsdef.getDsDefUsageType() == 1) {
        	if (getFile().isMember()) {  // TODO - original didn't allow triplets!!
	    		throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_0, location.toOSString()));  // presumably PDSE member ONLY?
	    	}
            try {
            	getFile().allocateDatasetByDDname(dsdef, dsInfo.getDdName());  // note this should be cancelable!
            }
            catch (ZFileException e) {
            	throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[] { e.getMessage() }));
     		} catch (MappingException e) {
     			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_6, location.toOSString(), new Object[] { e.getMessage() }), e);
			} catch (FileAgentJZOSException e) {
				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_5, location.toOSString(), new Object[] { e.getMessage() }), e);
			}
		} else {
            // throw unknown dsdef usage type error
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_15, dsdef.getName(), new Object[] { dsdef.getItemId(), location.toOSString() }));
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
	}

	/**
	 * For a data set, each child storage returned by getChildren is deleted first, then the member
	 * list is read again, and the data set is removed only when that list is empty. Progress uses
	 * 100 ticks: 10 for isFile and 30 for listing, then the remainder is rescaled. With 4 children
	 * the remaining work becomes 4*10+30 = 70, which gives 10 per child and 30 for the second
	 * listing.
	 */
	public void delete(IProgressMonitor monitor) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        SubMonitor subMonitor = SubMonitor.convert(monitor, 100);
		if (!isFile(subMonitor.newChild(10))) {
			Collection<IFileStorage> children = getChildren(false, subMonitor.newChild(30));
			subMonitor.setWorkRemaining(children.size() * 10 + 30);
			for (IFileStorage child : children) {
				child.delete(subMonitor.newChild(10));
			}
	       	List<String> members = null;
			try {
				members = getFile().getMemberNames();
		       	subMonitor.worked(30);
			} catch (IOException e) {
				throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[] { e.getMessage() }), e);
			}
	       	// Members still present after the child deletes (for example ones getChildren skipped
	       	// because they are not shares) leave the data set in place without any error.
	       	if (members.size() == 0) {
		        subMonitor.setWorkRemaining(10);
	        	try {
	        		getFile().remove();
	    			subMonitor.worked(10);
				} catch (ZFileException e) {
					try {
						if (getFile().exists())  // TODO - distinguish between deleting a dataset and a pds
							throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }));
					} catch (ZFileException e1) {
						throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }));
					}
				} catch (FileAgentJZOSException e) {
					try {
						if(getFile().exists())
							throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }),e);
					} catch (ZFileException e1) {
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }),e);
					}
				}
			}
		} else {
        	// Members are removed directly, which takes the remaining 90 ticks.
        	try {
        		getFile().remove();
    			subMonitor.worked(90);
			} catch (ZFileException e) {
				try {
					if (getFile().exists())
						throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }));
				} catch (ZFileException e1) {
					throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }));
				}
				
			} catch (FileAgentJZOSException e) {
				try {
					
					if (file.exists())
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }),e);
				} catch (ZFileException e1) {
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_16, location.toOSString(), new Object[] { e.getMessage() }),e);
				}
			}
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
	}

	/**
	 * Returns the upper-cased name from ZFileInterface, or an empty string when the interface
	 * cannot be created.
	 */
	public String getActualName() {
		try {
			return getFile().getName().toUpperCase();
		} catch (FileSystemException e) {
			return "";
		}
	}

	/**
	 * isAssignableFrom makes this succeed for ZFileInterface and for any supertype of it,
	 * including Object. Every other class gets null, and so does a failure to create the
	 * interface.
	 */
	public Object getAdapter(Class adaptTo) {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
		Object result = null;
		if (adaptTo.isAssignableFrom(ZFileInterface.class)) {
			try {
				result = getFile();
			} catch (FileSystemException e) {
				// ignore - null is returned
			}
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
		return result;
	}

	/**
	 * An IllegalStateException from the file counts as "no stamp". A stamp of 0 is reported as -1,
	 * so callers never see 0: a member with no stored stamp yields -1, while a stored stamp of
	 * 1234 is returned unchanged.
	 */
	public long getModificationStamp() throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
		long timeStamp;
		try {
			timeStamp = getFile().getModificationStamp();
		} catch (IllegalStateException e) {
			timeStamp = 0L;
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_17, location.toOSString().toString(), new Object[] { e.getMessage() }), e);
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
		return timeStamp == 0 ? -1 : timeStamp;
	}

	/**
	 * progress is unused. Any IOException while setting the stamp is wrapped with message 21.
	 */
	public void setLocalTimeStamp(long timeStamp, IProgressMonitor progress) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
		try {
			getFile().setModificationStamp(timeStamp);
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_21, location.toOSString().toString(), new Object[] { e.getMessage() }), e);
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
	}

	/**
	 * The target must be an MVSFileStorage, otherwise the cast throws ClassCastException. The
	 * rename goes from this file to the target's ZFileInterface.
	 */
	public void move(FileStorage target, IProgressMonitor monitor) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        MVSFileStorage mvsTarget = (MVSFileStorage) target;
        try {
			getFile().rename(mvsTarget.getFile());
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_18, location.toOSString(),
					new Object[]{mvsTarget.getLocalPath(),e.getMessage()}));
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
	}

	/**
	 * Each child wrapper gets a new MVSFileStorage sharing this instance's load tracing. name and
	 * type are ignored, because the child's location comes from the wrapper's own full path, and
	 * that path must adapt to DataSetLocation or the constructor throws.
	 */
	public void resolveChildStorage(FileStorageWrapper childStorage, String name, ResourceType type) {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
		childStorage.setUnderlyingStorage(new MVSFileStorage(childStorage, loadTracing));
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
	}

	/**
	 * When ZFileInterface has data set information, it checks member or data set existence
	 * depending on what the location names. Otherwise it falls back to the generic exists check.
	 */
	public boolean storageExists(IProgressMonitor progress) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        boolean result = false;
        try {
        	if (getFile().hasDatasetInformation()) {
	            if (getFile().isMember()) {
	                result = getFile().memberExists();
	            } else {
	                result = getFile().datasetExists();
	            }
        	} else {
        		result = getFile().exists();  // TODO - is this the best way?
        	}
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_19, location.toOSString(), new Object[] { e.getMessage() }));
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.valueOf(result));
		return result;
	}

	/**
	 * Returns null when this storage is a member, when the data set does not exist, when no member
	 * matches, or when the matching member is not a share. Names are compared ignoring case, and
	 * the search stops at the first match. Progress takes 10+10+50 ticks and is then rescaled to
	 * 10 per member.
	 */
	public IFileStorage getChild(String name, IProgressMonitor newChild) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        SubMonitor monitor = SubMonitor.convert(newChild, 100);
		IFileStorage result = null;
		if (!isFile(monitor.newChild(10))) {
			if (storageExists(monitor.newChild(10))) {
	        	List<String> members = null;
				try {
					members = getFile().getMemberNames();
		        	monitor.worked(50);
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[] { e.getMessage() }), e);
				}
	        	monitor.setWorkRemaining(members.size() * 10);
	        	for (String child: members) {
	        		if (child.equalsIgnoreCase(name)) {
	        			// The child path uses the spelling from the member listing, not the
	        			// caller's name, so asking for "abc" resolves to the member listed as
	        			// "ABC".
	        			IShareableInternal childShareable = new Shareable(getSandbox(), getLocalPath().append(child), ResourceType.FILE);
	            		FileStorageWrapper storage = new FileStorageWrapper(childShareable, getStorage(), ResourceType.FILE);
	            		if (storage.getShareable().isShare(monitor.newChild(10))) {
	            			result = storage;
	            		}
	            		break;
	        		} else {
	        			monitor.worked(10);
	        		}
	        	}
			}
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.nonNull(result));
		return result;
	}

	/**
	 * Wraps each member in a FileStorageWrapper over getStorage() and keeps only those whose
	 * shareable reports isShare. With three members of which one is not shared, two storages are
	 * returned. refreshAllowed is unused. Members, missing data sets and empty data sets all yield
	 * an empty list.
	 */
	public Collection<IFileStorage> getChildren(boolean refreshAllowed, IProgressMonitor progress) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        SubMonitor monitor = SubMonitor.convert(progress, 100);
		if (!isFile(monitor.newChild(10))) {
			if (storageExists(monitor.newChild(10))) {
	        	List<String> members = null;
				try {
					members = getFile().getMemberNames();
		        	monitor.worked(50);
				} catch (IOException e) {
					throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_12, location.toOSString(), new Object[] { e.getMessage() }), e);
				}
	        	if (members.size() == 0) {
	        		// optimize
					return Collections.emptyList();
	        	} else {
			        monitor.setWorkRemaining(members.size() * 10);
			        Collection<IFileStorage> children = new ArrayList<IFileStorage>(members.size());
		        	ISandbox sandbox = getSandbox();
		        	IRelativeLocation path = getLocalPath();
		        	for (String child: members) {
		        		IShareableInternal childShareable = new Shareable(sandbox, path.append(child), ResourceType.FILE);
		        		FileStorageWrapper storage = new FileStorageWrapper(childShareable, getStorage(), ResourceType.FILE);
		        		if (storage.getShareable().isShare(monitor.newChild(10))) {
		        			children.add(storage);
		        		}
		        	}
			        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
	        		return children;
	        	}
			}
		}
		return Collections.emptyList();
	}

	/**
	 * Returns null for a missing data set or member. Otherwise an existing member maps to FILE and
	 * an existing data set maps to FOLDER.
	 */
	public ResourceType getResourceType(IProgressMonitor progress) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
		ResourceType result = null;
		try {
			if (getFile().exists()) {
				if (getFile().isMember()) {
					result = ResourceType.FILE;
				} else {
					result = ResourceType.FOLDER;
				}
			}
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_20, location.toOSString(), new Object[] { e.getMessage() }));
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.valueOf(result));
		return result;
	}

	/**
	 * Always -1, whatever the data set's contents.
	 */
	public long getSize(IProgressMonitor progress) throws FileSystemException {
		// TODO - should probably just be directory information
		// .i.e. # of directories and files
		return -1;
	}

	/**
	 * Being a member is what makes a storage a file. delete, getChild and getChildren treat a
	 * false result as "this is a data set".
	 */
	public boolean isFile(IProgressMonitor progress) throws FileSystemException {
		boolean result = getFile().isMember();
        if (trace) Debug.inout(dbg, className, new Mnm(){}.get(), LogField.valueOf(location), LogField.valueOf(result));
		return result;
	}

	/**
	 * create refuses to write contents when this returns true.
	 */
	public boolean isFolder(IProgressMonitor progress) throws FileSystemException {
		boolean result = getFile().isFolder();
        if (trace) Debug.inout(dbg, className, new Mnm(){}.get(), LogField.valueOf(location), LogField.valueOf(result));
		return result;
	}

    /**
     * Created lazily by getFile and then reused for the life of this instance. If creation throws,
     * the field stays null and the next call tries again.
     */
    private ZFileInterface file = null;

    private ZFileInterface getFile() throws FileSystemException {
    	if (file == null) {
    		file = ZFileInterface.createZFileInterface(location, storage, loadTracing);
    	}
    	return file;
    }

	/**
	 * Simulation mode returns a fixed code page name instead of asking Zutility for the platform
	 * default.
	 */
	protected String getPlatformDefaultEncoding() {
        if (isSimulatedModeOn()) {
        	return "IBM-1047";
        } else {
            return Zutility.getDefaultPlatformEncoding();
        }
    }
    
	/**
	 * Precedence runs from a non-blank "mvsCodePage" option, to the ZLANG environment variable, to
	 * the platform default. For example, an option of "  " counts as blank, so ZLANG is used when
	 * it is set.
	 */
	protected final String retrieveLocalEncoding(IFileOptions options) {
        String codePage = (String) options.getProperties().get("mvsCodePage");

        if(codePage == null || codePage.trim().length() < 1)
        	codePage = System.getenv("ZLANG");
        return (codePage == null) ? getPlatformDefaultEncoding() : codePage;
    }

	/**
	 * Writes load-module content. When management is switched off, the stream is neither read nor
	 * stored and the method still returns true. Otherwise a ZFileException goes through
	 * throwAppropriateException, an IOException is wrapped with message 10, and a
	 * BinaryConverterException is wrapped with message 11.
	 */
	protected boolean updateSpecialContents(InputStream in) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
		if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
	    // for a load module...
		boolean result = false;
		if (doNotManageLoadModule) {
			logger.info("Load module management is not yet implemented for this tool");  // TODO - NOT YET IMPLEMENTED FOR THIS TOOL
			result = true;
		} else {
            try {
            	result = getFile().updateSpecialMemberContents(in);
            } catch (ZFileException e) {
            	throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_10, location.toOSString(), new Object[] { e.getMessage() }));
    		} catch (IOException e) {
    			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_10, location.toOSString(), new Object[] { e.getMessage() }), e);
    		} catch (BinaryConverterException e) {
    			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_11, location.toOSString(), new Object[] { e.getMessage() }), e);
    		}
	    }
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.valueOf(result));
        return result;
	}

	/**
	 * The line delimiter picks the mode. With a delimiter, the incoming bytes are decoded with the
	 * (possibly substituted) server encoding and re-encoded into the local encoding through
	 * ReaderToInputStreamEE. With no delimiter, the raw stream is written and flagged as binary. A
	 * DD name and timestamp, when present in the private options, are passed on; otherwise they
	 * default to null and -1.
	 */
	protected boolean updateContents(InputStream in, IFileOptions fileOptions, String localCodePage) throws FileSystemException {
		final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
		boolean success = false;
		InputStream contentStream = null;
		try {
			FileLineDelimiter lineDelimiter = fileOptions.getLineDelimiter();
			
			// apply the code page mapping file, if one was loaded
			String serverEncoding = checkIfReplacedEncodingNeeded(fileOptions.getCharacterEncoding());
			
			boolean bConvertSOSI = false;
			
			if (!lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_NONE)) {
				// default to actual local code page
				String localEncoding = (localCodePage == null || localCodePage.trim().length() < 1) ? retrieveLocalEncoding(fileOptions) : localCodePage;
				// Whether SOSI conversion is needed depends on the local encoding and the
				// location, and is decided only for text writes; binary writes always pass false.
				bConvertSOSI = ZFileInterface.SOSIConversionNeeded(localEncoding, location, dbg);
		    	contentStream = new ReaderToInputStreamEE(new InputStreamReader(in, serverEncoding), localEncoding);
			} else {
				contentStream = in;
			}
			String ddName = null;
			long timeStamp = -1;
			Map<String, String> properties =fileOptions.getProperties();
			if (properties != null && !properties.isEmpty() ) {

				if(properties.containsKey("PrivateZOSProp_DDName")) {
					ddName=properties.get("PrivateZOSProp_DDName");
				}

				if(properties.containsKey("PrivateZOSProp_Timestamp")) {
					// The value is parsed as base-10 long. A NumberFormatException is not among
					// the caught types and propagates unchanged.
					timeStamp=Long.parseLong(properties.get("PrivateZOSProp_Timestamp"), 10);
				}
			}
			// The second argument is true exactly when there is no line delimiter, which marks the
			// write as binary.
			success = getFile().updateMemberContents(contentStream, (lineDelimiter.equals(FileLineDelimiter.LINE_DELIMITER_NONE)), ddName, timeStamp,  bConvertSOSI);
            return success;
		} catch (ZFileException e) {
			throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_3, location.toOSString(), new Object[] { e.getMessage() }));
		} catch (EEZFileException eze) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_30, eze.getMessage(), new Object[] { location.toOSString() }), eze);
		} catch (IOException e) {
			throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_3, location.toOSString(), new Object[] { e.getMessage() }), e);
		} finally {
			// A failure to close is raised only after a successful write. After a failed write it
			// is suppressed so that the earlier exception is the one that propagates.
			if (contentStream != null) {
				try {
					contentStream.close();
				} catch (IOException e) {
					if (success) {
						throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_3, location.toOSString(), new Object[] { e.getMessage() }), e);
					}
				}
			}
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.valueOf(success));
        return success;
	}
	
    /**
     * Never returns normally, so statements after a call to it in a catch block are not reached.
     * An abend code of 0x0B37, 0xD37 or 0xE37 produces AbortLoadOperationException, and every
     * other code, including 0 when getAbendCode is unavailable, produces FileSystemException. Both
     * exception types rebuild their message on each getMessage call by appending
     * getAddMessages(zfe).
     */
    private void throwAppropriateException(ZFileException zfe, String message) throws FileSystemException {
    	if (!doNotAbortLoad_37) {
	    	int abendCode = 0;  // 0 means don't know...
			try {
                abendCode = zfe.getAbendCode();
			} catch (NoSuchMethodError e) {}  // earlier version of ZFileException...
	    	if (abendCode == 0x0B37 || abendCode == 0xD37 || abendCode == 0xE37) {
	    		throw new AbortLoadOperationException(message, zfe) {
					private static final long serialVersionUID = 1L;
					public String getMessage() {
	    				StringBuffer messages = new StringBuffer(super.getMessage());
	    				messages.append(getAddMessages(zfe));
	    				return messages.toString();
	    			}
	    		};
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
     * options must be non-null, or IllegalStateException is raised. Writing into a folder is
     * rejected. Load modules go to updateSpecialContents and everything else goes to
     * updateContents, with the "mvsCodePage" option as the local code page. The caller's stream is
     * closed here in all cases, but a failure to close is raised only when the write succeeded.
     */
    public void create(IFileOptions fileOptions, InputStream in, IProgressMonitor monitor) throws FileSystemException {
        final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        if (fileOptions == null) {
            throw new IllegalStateException();
        }
        SubMonitor progress = SubMonitor.convert(monitor, 10);
        boolean success = false;
        try {
            if (isFolder(progress.newChild(2))) {
            	throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_2, location.toOSString()));
            }
            if (isSpecialBinaryContent(fileOptions)) {
                success = updateSpecialContents(in);
            } else {
                success = updateContents(in, fileOptions, (String) fileOptions.getProperties().get("mvsCodePage"));
            }
        } finally {
			// done() runs even when an exception is thrown, so the monitor is never left partly
			// consumed.
			progress.done();
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    if (success) {
                        throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_1, location.toOSString(), e.getMessage()), e);
                    }
                }
            }
        }
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
    }

    /**
     * Mirrors create and allocate. A data set definition is freed by definition, a DataSetInfo by
     * its DD name, and any other object raises IllegalStateException. Record format "U" returns
     * without freeing anything and without the leave trace. cMon is unused.
     */
    public void free(Object additionalInfo, CancellationMonitor cMon) throws FileSystemException {
        final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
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
            throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_22, location.toOSString(), new Object[] { e.getMessage() }));
        } catch (MappingException e) {
            throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_23, location.toOSString(), new Object[] { e.getMessage() }), e);
        } catch (FileAgentJZOSException e) {
            throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_22, location.toOSString(), new Object[] { e.getMessage() }), e);
        }
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
    }

    /**
     * A FileSystemException here can only come from creating ZFileInterface. ZFileException
     * failures additionally carry the getAddMessages detail in their message.
     */
    protected InputStream getBinaryContents() throws ContentRetrievalFailure {
        final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        InputStream result;
        try {
            result = getFile().getBinaryContents();
        } catch (FileSystemException e) {
	        throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_9, location.toOSString(), new Object[] { e.getMessage() }), null, e);
		} catch (ZFileException e) {
	        throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_9, location.toOSString(), new Object[] { e.getMessage() }), null, e) {
				private static final long serialVersionUID = 1L;
				public String getMessage() {
	    			StringBuffer messages = new StringBuffer(super.getMessage());
	    			messages.append(getAddMessages(e));
	    			return messages.toString();
	    		}
	        };
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
        return result;
    }
    
    /**
     * The server encoding goes through the same substitution table as in updateContents, so reads
     * and writes of a member use the same replacement code page.
     */
    protected InputStream getEncodedContents(final String localEncoding, String serverEncoding) throws UnsupportedEncodingException, ContentRetrievalFailure {
        final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        InputStream result;
        try {
            result = getFile().getEncodedContents(localEncoding, checkIfReplacedEncodingNeeded(serverEncoding));
        } catch (FileSystemException e) {
            throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_25, location.toOSString(), new Object[] { e.getMessage() }), null, e);
		} catch (ZFileException e) {
			throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_25, location.toOSString(), new Object[] { e.getMessage() }), null, e) {
				private static final long serialVersionUID = 1L;
				public String getMessage() {
	    			StringBuffer messages = new StringBuffer(super.getMessage());
	    			messages.append(getAddMessages(e));
	    			return messages.toString();
	    		}
	        };
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
        return result;
    }
    
    /**
     * Reads a load module as binary. When load module management is switched off, it fails at once
     * with this storage's local path. A BinaryConverterException also carries the local path,
     * while the other failures pass null.
     */
    protected InputStream transmitBinaryContents() throws ContentRetrievalFailure {
        final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        if (doNotManageLoadModule) {
            throw new ContentRetrievalFailure(NLS.bind("Getting contents of load module {0} is not yet implemented for this tool", location.toOSString()), getLocalPath());  // TODO - NOT YET IMPLEMENTED FOR THIS TOOL
        }
        // for a load module...
        InputStream result;
        try {
            result = getFile().transmitBinaryContents();
		} catch (BinaryConverterException e) {
			throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_7, location.toOSString(), new Object[] { e.getMessage() }), getLocalPath(), e);
        } catch (ZFileException e) {
	        throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_7, location.toOSString(), new Object[] { e.getMessage() }), null, e) {
				private static final long serialVersionUID = 1L;
				public String getMessage() {
	    			StringBuffer messages = new StringBuffer(super.getMessage());
	    			messages.append(getAddMessages(e));
	    			return messages.toString();
	    		}
	        };
		} catch (FileSystemException e) {
	        throw new ContentRetrievalFailure(NLS.bind(Messages.MVSFileStorage_7, location.toOSString(), new Object[] { e.getMessage() }), null, e);
		}
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
        return result;
    }

    /**
     * Three checks run in order, and each later one runs only if the earlier ones said no. First,
     * the "isBinary" option is tested with Boolean.valueOf, so "TRUE" counts and null does not.
     * Second, a private RECFM option of exactly "U" is tested. Only if both are negative is
     * ZFileInterface asked. An option of "true" therefore decides the answer without touching the
     * data set.
     */
    protected boolean isSpecialBinaryContent(IFileOptions fileOptions) throws FileSystemException {
        final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (trace) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
        boolean isSpecial = Boolean.valueOf((String) fileOptions.getProperties().get("isBinary"));
        if(!isSpecial) {
        	Map<String, String> properties = fileOptions.getProperties();
        	if(properties != null && !properties.isEmpty() && properties.containsKey("PrivateZOSProp_RECFM")) {
        		String recfm = properties.get("PrivateZOSProp_RECFM");
                if ("U".equals(recfm)) {
                	isSpecial = true;
                }
        	}
        }
        if (!isSpecial) {
        	try {
                isSpecial = getFile().isSpecialBinary();
            } catch (PDSManagerException e) {
                throw new FileSystemException(NLS.bind(Messages.MVSFileStorage_24, location.toOSString(), new Object[] { e.getMessage() }), null, e);
            } catch(ZFileException e) {
                throwAppropriateException(e, NLS.bind(Messages.MVSFileStorage_24, location.toOSString(), new Object[] { e.getMessage() }));
            }
        }
        if (trace) Debug.leave(dbg, className, mnm, LogField.valueOf(location), LogField.valueOf(isSpecial));
        return isSpecial;
    }
    
    /**
     * Builds the text appended to exception messages. For abend codes 0x0B37, 0x0D37 and 0x0E37 it
     * first adds a label and a formatted message carrying the code, the hex return code and a
     * message id. Then comes an extra message for one specific errno2 value. Finally, all
     * diagnostic fields are always listed in lower-case hex; for example, abend code 0x0B37
     * appears as "AbendCode=0xb37" and -1 as "0xffffffff".
     */
    protected StringBuffer getAddMessages(final ZFileException e) {
        final String mnm = (dbg.isOn() ? new Mnm(){}.get() : null);
        if (debug) Debug.enter(dbg, className, mnm, LogField.valueOf(location));
		StringBuffer addMess = new StringBuffer();
		try {
			switch (e.getAbendCode()) {
			case 0x0B37:
				addMess.append(" ").append(Messages.MVSFileStorage_26).append(" ").append(NLS.bind(Messages.MVSFileStorage_27, "B37", new Object[]{
						Integer.toHexString(e.getAbendRc()),
						"IEC030I"}));
				break;
			case 0x0D37:
				addMess.append(" ").append(Messages.MVSFileStorage_26).append(" ").append(NLS.bind(Messages.MVSFileStorage_27, "D37", new Object[]{
						Integer.toHexString(e.getAbendRc()),
						"IEC031I"}));
				break;
			case 0x0E37:
				addMess.append(" ").append(Messages.MVSFileStorage_26).append(" ").append(NLS.bind(Messages.MVSFileStorage_27, "E37", new Object[]{
						Integer.toHexString(e.getAbendRc()),
						"IEC032I"}));
				break;
            default:
				break;
			}
			if (e.getErrno2() == -1072562058) {
				addMess.append(". ").append(Messages.MVSFileStorage_29);
			}
			addMess.append(" (");
			addMess.append("errorCode=0x");
			addMess.append(Integer.toHexString(e.getErrorCode()));
			addMess.append(" AbendCode=0x");
			addMess.append(Integer.toHexString(e.getAbendCode()));
			addMess.append(" AbendRc=0x");
			addMess.append(Integer.toHexString(e.getAbendRc()));
			addMess.append(" AllocSvc99Info=0x");
			addMess.append(Integer.toHexString(e.getAllocSvc99Info()));
			addMess.append(" AllocSvc99Error=0x");
			addMess.append(Integer.toHexString(e.getAllocSvc99Error()));
			addMess.append(" FeedbackFdbk=0x");
			addMess.append(Integer.toHexString(e.getFeedbackFdbk()));
			addMess.append(" FeedbackFtncd=0x");
			addMess.append(Integer.toHexString(e.getFeedbackFtncd()));
			addMess.append(" FeedbackRc=0x");
			addMess.append(Integer.toHexString(e.getFeedbackRc()));
			addMess.append(")");
		} catch (NoSuchMethodError er) {
			// earlier version of ZFileException
		}
        if (debug) Debug.leave(dbg, className, mnm, LogField.valueOf(location));
		return addMess;
	}
    
    /**
     * Returns the mapped name when the shared table has an entry for charsetName, ignoring case,
     * and charsetName itself otherwise. For example, if the file maps X to Y, a request for "x"
     * returns Y, and a name not in the file comes back unchanged.
     */
    private String checkIfReplacedEncodingNeeded(final String charsetName) {
    	String retCharsetName = charsetName;
    	if (cpMappingProperties != null) {
    		// check if property exist
    		retCharsetName = (String)cpMappingProperties.getPropertyIgnoreCase(charsetName, charsetName);
		}    	
    	return retCharsetName;
    }

    /**
     * Forwards Debugger output for this storage. Text goes to the load trace and to standard
     * output, while throwables go only to the trace writer. The constructor creates it only with
     * non-null tracing, so the null checks here do not change that path.
     */
    private class DebugLogger extends DebuggerLoggerBasic implements IDebugLogger {
		
        private final SCMEELoadTracing loadTracing;
    	
    	DebugLogger(SCMEELoadTracing loadTracing) {
            super(null);
            this.loadTracing = loadTracing;
    	}

		public void log(String s) {
            if (loadTracing != null) {
            	loadTracing.printToLog(s);
            }
            // Printed whether or not a load trace exists, so all debug output also appears on
            // standard output.
            System.out.println(s);
		}

		public void log(Throwable t) {
            if (loadTracing != null) {
                t.printStackTrace(loadTracing.getWriter());
            }
		}
    	
    	@SuppressWarnings("unused")
		public boolean isDebugOn() {
    		return true;
    	}
    }
}
