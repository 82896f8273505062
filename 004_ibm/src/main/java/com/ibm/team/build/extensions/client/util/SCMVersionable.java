package com.ibm.team.build.extensions.client.util;

import com.ibm.team.build.extensions.client.debug.DebuggerClient;
import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.scm.client.IConfiguration;
import com.ibm.team.scm.common.IFolder;
import com.ibm.team.scm.common.IFolderHandle;
import com.ibm.team.scm.common.IVersionable;
import com.ibm.team.scm.common.IVersionableHandle;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Static helpers that walk an SCM configuration by exact names and turn versionables into log
 * text. Every overload without an IDebugger builds a new DebuggerClient for that call, and every
 * overload without a monitor passes null down to the configuration calls.
 */
public class SCMVersionable {

	/**
	 * Class label that the enter, leave and inout trace calls log alongside the method name.
	 */
	private static final String className = SCMVersionable.class.getSimpleName();


	/*
	 * findFile code
	 */    
	/**
	 * Find a file with the given path of names. The order of the names indicates where to start looking (root first) 
	 * and how to descend into the component structure (forward). 
	 * <p>
	 * For example, ['folder1', 'folder2', 'myfile.txt']
	 * 
	 * @param configuration IConfiguration from the client
	 * @param filePath String[] with a path to the file. Can include folders, no wildcards.
	 * @return IVersionable at the end of the path. null if file is not found.
	 * @throws TeamRepositoryException
	 * 
	 */
	public static IVersionable findFile(IConfiguration configuration, String[] filePath) throws TeamRepositoryException {
		return findFile(configuration, filePath, null, new DebuggerClient());
	}

	/**
	 * @see #findFile(IConfiguration, String[])
	 * @param configuration IConfiguration from the client
	 * @param filePath String[] with a path to the file. Can include folders, no wildcards.
	 * @param monitor IProgressMonitor
	 * @return IVersionable at the end of the path. null if file is not found.
	 * @throws TeamRepositoryException
	 */
	public static  IVersionable findFile(IConfiguration configuration, String[] filePath, IProgressMonitor monitor )
			throws TeamRepositoryException {
		return findFile(configuration, filePath, monitor, new DebuggerClient());
	}

	/**
	 * @see #findFile(IConfiguration, String[])
	 * @param configuration IConfiguration from the client
	 * @param filePath String[] with a path to the file. Can include folders, no wildcards.
	 * @param dbg IDebugger to assist logging
	 * @return IVersionable at the end of the path. null if file is not found.
	 * @throws TeamRepositoryException
	 */
	public static IVersionable findFile(IConfiguration configuration, String[] filePath, IDebugger dbg)
			throws TeamRepositoryException {
		return findFile(configuration, filePath, null, dbg);
	}

	/**
	 * @see #findFile(IConfiguration, String[])
	 * @param configuration IConfiguration from the client
	 * @param filePath String[] with a path to the file. Can include folders, no wildcards.
	 * @param monitor monitor IProgressMonitor
	 * @param dbg IDebugger to assist logging
	 * @return IVersionable at the end of the path. null if file is not found.
	 * @throws TeamRepositoryException
	 */
	public static IVersionable findFile(IConfiguration configuration, String[] filePath, IProgressMonitor monitor,
			IDebugger dbg) throws TeamRepositoryException {
		// dbg must be non-null. It is read before anything else, so a null debugger throws before
		// any lookup happens.
		if (dbg.isDebug()) {
			Debug.enter(dbg, className, new MethodName() {
			}.getName());
		}
		// An empty filePath skips the loop, so the result is null rather than a root node.
		IVersionable result = null;
		// A null parent makes the first name resolve against the configuration root.
		IVersionable parent = null;
		for (String name : filePath) {
			// Each name is looked up under the item found for the previous one. For ['folder1',
			// 'myfile.txt'], 'folder1' is taken from the root and 'myfile.txt' from inside
			// folder1. If a name in the middle resolves to a non-folder, the next lookup returns
			// null.
			result = getChild(configuration, parent, name, monitor, dbg);
			// Stop at the first missing name so the method returns null. Without the break, a
			// later name would be looked up from the root again.
			if (result == null)
				break;
			parent = result;
		}
		if (dbg.isDebug()) {
			Debug.leave(dbg, className, new MethodName() {
			}.getName(), LogString.valueOf(result));
		}
		return result;
	}


	/**
	 * Gets a child of a given parent from a given configuration. Name must match exactly (no
	 * wildcard matching). A null parent returns a root node, if found. Returns null if target is
	 * not found.
	 * 
	 * @param configuration IConfiguration from the client.
	 * @param parent IVersionable parent to the child to find. Can be null.
	 * @param childName String name of the sought child. 
	 * @return IVersionable found. null if not found, or parent is not an IFolder.
	 * @throws TeamRepositoryException
	 */
	public static IVersionable getChild(IConfiguration configuration, IVersionable parent, String childName)
			throws TeamRepositoryException {
		return getChild(configuration, parent, childName, null, new DebuggerClient());
	}

	/**
	 * Gets a child of a given parent from a given configuration. Name must match exactly (no
	 * wildcard matching). A null parent returns a root node, if found. Returns null if target is
	 * not found.
	 * @see #getChild(IConfiguration, IVersionable, String)
	 * @param configuration IConfiguration from the client.
	 * @param parent IVersionable parent to the child to find. Can be null.
	 * @param childName String name of the sought child. 
	 * @param monitor IProgressMonitor to manage the process
	 * @return IVersionable found. null if not found, or parent is not an IFolder.
	 * @throws TeamRepositoryException 
	 */
	public static IVersionable getChild(IConfiguration configuration, IVersionable parent, String childName, IProgressMonitor monitor)
			throws TeamRepositoryException {
		return getChild(configuration, parent, childName, monitor, new DebuggerClient());
	}

	/**
	 * Gets a child of a given parent from a given configuration. Name must match exactly (no
	 * wildcard matching). A null parent returns a root node, if found. Returns null if target is
	 * not found.
	 * @see #getChild(IConfiguration, IVersionable, String)
	 * @param configuration IConfiguration from the client.
	 * @param parent IVersionable parent to the child to find. Can be null.
	 * @param childName String name of the sought child. 
	 * @param dbg IDebugger used in logging
	 * @return IVersionable found. null if not found, or parent is not an IFolder.
	 * @throws TeamRepositoryException 
	 */
	public static IVersionable getChild(IConfiguration configuration, IVersionable parent, String childName, IDebugger dbg)
			throws TeamRepositoryException {
		return getChild(configuration, parent, childName, null, dbg);
	}

	/**
	 * Gets a child of a given parent from a given configuration. Name must match exactly (no
	 * wildcard matching). A null parent returns a root node, if found. Returns null if target is
	 * not found.
	 * @see #getChild(IConfiguration, IVersionable, String)
	 * @param configuration IConfiguration from the client.
	 * @param parent IVersionable parent to the child to find. Can be null.
	 * @param childName String name of the sought child. 
	 * @param monitor IProgressMonitor to manage the process
	 * @param dbg IDebugger used in logging
	 * @return IVersionable found. null if not found, or parent is not an IFolder.
	 * @throws TeamRepositoryException 
	 */
	public static IVersionable getChild(IConfiguration configuration, IVersionable parent, String childName, IProgressMonitor monitor, IDebugger dbg)
			throws TeamRepositoryException {
		if (dbg.isDebug()) {
			Debug.enter(dbg, className, new MethodName() {
			}.getName());
		}

		IVersionable result = null;		// returned IVersionable
		IVersionableHandle versionableHandle; 	// handle of the child

		// A parent that is neither null nor an IFolder reaches neither branch and returns null
		// without any repository call.
		if (parent instanceof IFolder) {
			// get children of the parent
			Map<String, IVersionableHandle> children  = configuration.childEntries((IFolderHandle)parent, monitor);
			// The map is keyed by child name, so the match is exact: no wildcards and no partial
			// names.
			if (children.containsKey(childName)) {
				versionableHandle = children.get(childName);
				// The complete item is fetched, not just the handle, so callers can read the name,
				// parent and state. The cast assumes every child entry is a versionable.
				result = (IVersionable)configuration.fetchCompleteItem(versionableHandle, monitor);
			}

		} else if (parent == null) {
			// Top-level entries of the configuration, used when there is no parent folder.
			Map<String, IVersionableHandle> children  = configuration.childEntriesForRoot(monitor);
			if (children.containsKey(childName)) {
				versionableHandle = children.get(childName);
				result = (IVersionable)configuration.fetchCompleteItem(versionableHandle, monitor);
			}
		} 
		// The leave trace logs the result even when it is null, so a failed lookup is visible in
		// the trace.
		if (dbg.isDebug()) {
			Debug.leave(dbg, className, new MethodName() {
			}.getName(), LogString.valueOf(result));
		}
		return result;
	}


	/*
	 * Utility code
	 */


	/**
	 * Message Binding that supports null doing something like 
	 * messageWriter.addMessage(MESSAGE_ID, SCMVersionable.getMessageBinding(versionable), severity);
	 * @param versionable IVersionable to be logged
	 * @return String for use in message binding
	 * @throws TeamRepositoryException
	 */
	public static String getMessageBinding(IVersionable versionable) throws TeamRepositoryException {
		return getMessageBinding(versionable, new DebuggerClient());
	}



	/**
	 * Message Binding that supports null doing something like 
	 * messageWriter.addMessage(MESSAGE_ID, SCMVersionable.getMessageBinding(versionable), severity);
	 * @param versionable IVersionable to be logged
	 * @param dbg Debugger for logging
	 * @return String for use in message binding
	 * @throws TeamRepositoryException
	 */
	public static String getMessageBinding(IVersionable versionable, IDebugger dbg) throws TeamRepositoryException {
		// Returned as is only if an exception is thrown before any branch assigns a value.
		String result = "";
		try {
			// Precedence is null item, then name, then item UUID, then the literal "null". A
			// message binding therefore always gets a non-null string.
			if (versionable == null) {
				result = "null";
			}
			else if (versionable.getName() != null) {
				result = versionable.getName();
			} 
			else if (versionable.getItemId() != null) {
				result = versionable.getItemId().getUuidValue();
			}  
			else {
				result = "null";
			}
		} catch (Exception e) {
			dbg.log(e.toString());
		}
		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogString.valueOf(result));
		}
		return result;

	}

	/**
	 * Logs IVersionable contents using the dbg.log method. Protects against null versionable.
	 * @param versionable  IVersionable to be logged
	 * @throws TeamRepositoryException
	 */
	public static void log(IVersionable versionable) throws TeamRepositoryException {
		log(versionable, new DebuggerClient());
	}


	/**
	 * Logs IVersionable contents using the dbg.log method. Protects against null versionable.
	 * @param versionable  IVersionable to be logged
	 * @param dbg Debugger for logging
	 * @throws TeamRepositoryException
	 */
	public static void log(IVersionable versionable, IDebugger dbg) throws TeamRepositoryException {
		StringBuilder display = new StringBuilder();
		// Platform line separator, so the multi-line dump matches the host's log format.
		String newLine = System.getProperty("line.separator");
		if (versionable == null) {
			display.append(newLine );
			display.append("IVersionable: null");
		} else {
			// The getters share one try block. The first getter that throws stops the remaining
			// lines, and the partial text is still logged below.
			try  {
				display.append(newLine );
				// The name appears both in the header line and again as getName, so each block can
				// be matched to its item.
				display.append("IVersionable: " + LogString.valueOf(versionable.getName()) + newLine);
				display.append("  getContextId:         " + LogString.valueOf(versionable.getContextId() )+ newLine);
				display.append("  getFullState:         " + LogString.valueOf(versionable.getFullState() )+ newLine);
				display.append("  getItemHandle:        " + LogString.valueOf(versionable.getItemHandle() )+ newLine);
				display.append("  getItemId:            " + LogString.valueOf(versionable.getItemId() )+ newLine);
				display.append("  getItemType:          " + LogString.valueOf(versionable.getItemType() )+ newLine);
				display.append("  getModifiedBy:        " + LogString.valueOf(versionable.getModifiedBy() )+ newLine);
				display.append("  getName:              " + LogString.valueOf(versionable.getName() )+ newLine);
				display.append("  getOrigin:            " + LogString.valueOf(versionable.getOrigin() )+ newLine);
				display.append("  getParent:            " + LogString.valueOf(versionable.getParent() )+ newLine);
				display.append("  getRequestedModified: " + LogString.valueOf(versionable.getRequestedModified() )+ newLine);
				display.append("  getRequestedStateId:  " + LogString.valueOf(versionable.getRequestedStateId() )+ newLine);
				display.append("  getStateHandle:       " + LogString.valueOf(versionable.getStateHandle() )+ newLine);
				display.append("  getStateId:           " + LogString.valueOf(versionable.getStateId() )+ newLine);
				display.append("  getUserProperties:    " + LogString.valueOf(versionable.getUserProperties() )+ newLine);
				display.append("  hasFullState:         " + LogString.valueOf(versionable.hasFullState() )+ newLine);
				display.append("  hasHistory:           " + LogString.valueOf(versionable.hasHistory() )+ newLine);
				display.append("  hasStateId:           " + LogString.valueOf(versionable.hasStateId() )+ newLine);
				display.append("  hashCode:             " + LogString.valueOf(versionable.hashCode() )+ newLine);
				display.append("  isAuditable:          " + LogString.valueOf(versionable.isAuditable() )+ newLine);
				display.append("  isComplete:           " + LogString.valueOf(versionable.isComplete() )+ newLine);
				display.append("  isConfigurationAware: " + LogString.valueOf(versionable.isConfigurationAware() )+ newLine);
				display.append("  isImmutable:          " + LogString.valueOf(versionable.isImmutable() )+ newLine);
				display.append("  isRedactedCopy:       " + LogString.valueOf(versionable.isRedactedCopy() )+ newLine);
				display.append("  isSimple:             " + LogString.valueOf(versionable.isSimple() )+ newLine);
				display.append("  isUnmanaged:          " + LogString.valueOf(versionable.isUnmanaged() )+ newLine);
				display.append("  isWorkingCopy:        " + LogString.valueOf(versionable.isWorkingCopy() )+ newLine);
				display.append("  modified:             " + LogString.valueOf(versionable.modified() )+ newLine);
				display.append("  size:                 " + LogString.valueOf(versionable.size() )+ newLine);
			} catch (Exception e) {
				dbg.log(e.toString());
			}
		}
		// Logged unconditionally, not only when debug is on. Only the inout trace after it depends
		// on isDebug.
		dbg.log(display.toString());
		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogString.valueOf(versionable));
		}
	}

}
