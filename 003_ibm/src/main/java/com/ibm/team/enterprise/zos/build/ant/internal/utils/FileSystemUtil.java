package com.ibm.team.enterprise.zos.build.ant.internal.utils;

import com.ibm.jzos.ZUtil;
import com.ibm.team.enterprise.build.ant.AbstractFileSystemUtil;
import com.ibm.team.enterprise.build.ant.IFileSystemUtil;
import com.ibm.team.enterprise.build.ant.internal.utils.SimulationUtil;
import com.ibm.team.enterprise.build.buildmap.common.model.IBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IOutputBuildFile;
import com.ibm.team.enterprise.build.common.IDeletedOutputFile;
import com.ibm.team.enterprise.simulationregistry.ISimulationRegistryFile;
import com.ibm.team.filesystem.client.ILocation;
import com.ibm.teamz.build.ant.jni.ISPFStatistics;
import com.ibm.teamz.build.ant.zos.exceptions.UndefinedRecordFormatException;
import com.ibm.teamz.build.ant.zos.exceptions.ZosException;
import com.ibm.teamz.build.ant.zos.utils.SSISupport;
import com.ibm.teamz.fileagent.DataSetLocationFactory;

import java.util.Date;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Utility class used to help deal with possible zOS native filesystem
 * interactions.
 */
@SuppressWarnings("restriction")
public class FileSystemUtil extends AbstractFileSystemUtil {

	/**
	 * Read once when the class loads; setting the property later has no effect.
	 */
	public static final boolean SIMULATION_ENABLED = System.getProperty("scmee.simulate") != null; //$NON-NLS-1$

	private static final String RIGHT_PARENTHESIS = ")"; //$NON-NLS-1$
	private static final String LEFT_PARENTHESIS = "("; //$NON-NLS-1$
	private static final long ONE_THOUSAND = 1000;
	
	/**
	 * Lazy creation has no synchronization, so concurrent first calls may each create an instance.
	 */
	private static IFileSystemUtil singleton = null;

	private FileSystemUtil() {
		// do nothing
	}

	/**
	 * Get the singleton FileSystemUtil instance
	 * 
	 * @return
	 */
	public static IFileSystemUtil getInstance() {
		if (singleton == null) {
			singleton = new FileSystemUtil();
		}
		return singleton;
	}

	/**
	 * Creates a new file system util
	 * 
	 * @param prefix
	 * @param workspaceUuid
	 */
	public FileSystemUtil(String prefix, String workspaceUuid) {
		super(prefix, workspaceUuid);
	}

	/**
	 * ZOS simply returns whether we are on a z/OS system or not.
	 */
	public boolean isNativePlatform() {
		return ZOS.isZOS();
	}

	/***********************************************************************************************
	 * Deletes the build file. If it is a member of a partitioned dataset and it
	 * is the only member left, the PDS is also deleted
	 * 
	 * @param task
	 *            - Ant task using this method
	 * @param buildFile
	 *            - Buildfile to delete
	 */
	public void delete(Task task, IBuildFile buildFile) {
		if (SimulationUtil.isSimulationMode()) {
			SimulationUtil.delete(buildFile);
			return;
		}

		try {
			SubProcessMacroExec spme = SubProcessManager.getSubProcessMacroExec(task);
			if (spme != null)
			  ZOS.removeDataset(task, getDataSetNameWithMember(buildFile), spme);
			else ZOS.removeDataset(task, getDataSetNameWithMember(buildFile));
		} catch (ZosException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Deletes the build file. If it is a member of a partitioned dataset and it
	 * is the only member left, the PDS is also deleted
	 * 
	 * @param task
	 *            - Ant task using this method
	 * @param buildFile
	 *            - Buildfile to delete
	 * @param buildPath
	 *            - Dataset containing the build file.
	 */
	public void delete(Task task, String buildFile, String buildPath, String sequential) {
		// In simulation mode nothing is deleted and no registry entry is changed, unlike the
		// IBuildFile overload.
		if (SimulationUtil.isSimulationMode())
			return;
		try {
			SubProcessMacroExec spme = SubProcessManager.getSubProcessMacroExec(task);
			if (spme != null)
        ZOS.removeDataset(task, getDataSetNameWithMember(buildFile, buildPath, sequential), spme);
			else ZOS.removeDataset(task, getDataSetNameWithMember(buildFile, buildPath, sequential));	
		} catch (ZosException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * If simulation is enabled, check registry to determine whether the build
	 * file previously existed. If it does, always return true. Otherwise, we
	 * will check the actual dataset if we are on zOS. If we are not on zOS,
	 * return false.
	 * 
	 * @param task - Ant task using this method
	 * @param buildFile - Buildfile to search for in registry
	 * @param buildPath - Dataset containing the build file
	 * @return whether the build file exists.
	 */
	public boolean exists(Task task, String buildFile, String buildPath, String sequential) {
		if (SimulationUtil.isSimulationMode()) {
			// A registry hit is enough; a miss still checks the real dataset when running on z/OS.
			if (SimulationUtil.exists(buildFile, buildPath, getDataSetNameWithMember(buildFile, buildPath, sequential), false)) return true; //don't force, keep overwritten files in registry
			if (!isNativePlatform())
				return false;
		}
		try {
			return ZOS.datasetExists(task, getDataSetNameWithMember(buildFile, buildPath, sequential));
		} catch (ZosException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Checks if a particular IBuildFile exists in the filesystem on z/OS.
	 * 
	 * @param task
	 *            - Ant task using this method
	 * @param buildFile
	 *            - Buildfile which may or may not exist
	 * @return - whether the buildfile exists
	 */
	public boolean exists(Task task, IBuildFile buildFile) {
		if (SimulationUtil.isSimulationMode()) {
			// check the simulation registry first
			if (SimulationUtil.exists(buildFile, buildFile.isHFS() ? getHFSPath(buildFile) : getDataSetNameWithMember(buildFile))) return true;
			if (!isNativePlatform())
				return false;
		}
		if (buildFile.isHFS()) {
			return fileExistsHFS(task, getHFSPath(buildFile), task.getProject().getProperty(
					"team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		}

		try {
			return ZOS.datasetExists(task, getDataSetNameWithMember(buildFile));
		} catch (ZosException e) {
			throw new BuildException(e);
		}
	}

	/**
	 * Checks if a given PDS is a valid PDS or not.
	 * 
	 * @param task
	 *            - Ant task using this method
	 * @param pdsName
	 *            the name of the PDS in question
	 * @return true if the PDS is valid, false if it is not
	 */
	public boolean isPDSValid(Task task, String pdsName) {
		if (!SimulationUtil.isSimulationMode()) {
			try {
				return ZOS.isPDSValid(task, pdsName);
			} catch (ZosException e) {
				throw new BuildException(e);
			}
		} else if (isNativePlatform()) {
			try {
				return ZOS.isPDSValid(task, pdsName);
			} catch (ZosException e) {
				throw new BuildException(e);
			}
		} else {
			// In simulation off z/OS there is nothing to check, so every PDS counts as valid.
			return true;
		}
	}

	/**
	 * Checks whether the native file behind a simulation registry entry exists.
	 * Returns false if the dataset check fails.
	 */
	public boolean fileExists(Task task, ISimulationRegistryFile registryFile) {
		if (registryFile.isHFS()) {
			return fileExistsHFS(task, registryFile.getNativePath(), task.getProject().getProperty(
					"team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		}
		try {
			return ZOS.datasetExists(task, registryFile.getNativePath());
		} catch (ZosException e) {
			// A failed dataset check reads as "does not exist" rather than throwing.
			return false;
		}
	}

	/**
	 * Does nothing on z/OS.
	 * 
	 * @param buildFile
	 *            - Buildfile whose buildpath to normalize
	 */
	public void normalize(Task task, IBuildFile buildFile) {
		return;
	}

	public long lastModified(Task task, IBuildFile buildFile) {
		return lastModified(task, buildFile, false);
	}
	
	@Override
	public long lastModified(Task task, IBuildFile buildFile, boolean save) {
		boolean isHFS = buildFile.isHFS();
		
		// Off z/OS in simulation the registry is the only source of timestamps.
		if (SimulationUtil.isSimulationMode() && !isNativePlatform()) {
			return SimulationUtil.lastModified(buildFile, save, isHFS ? getHFSPath(buildFile) : getDataSetNameWithMember(buildFile));
		}
		
		// Return an invalid time for Sequential datasets
		if (buildFile instanceof IOutputBuildFile) {
			IOutputBuildFile outBuildFile = (IOutputBuildFile)buildFile;
			// 0 is the agreed "no usable time" value; sequential datasets have no member
			// statistics.
			if (outBuildFile.isSequential()) return 0;
		}
		
		// Optionally skip the SSI check
		boolean isSkipSSICheck = Boolean.valueOf(
				task.getProject().getProperty("team.enterprise.build.ant.skipSSICheck")); //$NON-NLS-1$

		ISPFStatistics stats = null;
		long value = 0;
		if (isHFS) {
			value = lastModifiedHFS(task, buildFile, task.getProject().getProperty("team.enterprise.build.hfs.outputdir")); //$NON-NLS-1$
		} else {
			try {
				try {
					stats = new ISPFStatistics(getDataSetName(buildFile), getMemberName(buildFile));
					// Both dates being 0 means the member has no ISPF statistics yet; this writes
					// them only when saving and outside simulation.
					if (save && stats != null && (stats.getCreationDate().getTime() == 0) && 
						(stats.getModificationDate().getTime() == 0) && !SimulationUtil.isSimulationMode()) {
						// Modification date is 0 -- use the build time instead
						Date now = new Date(System.currentTimeMillis()/ONE_THOUSAND*ONE_THOUSAND); //round down to nearest second
						stats.setCreationDate(now);
						stats.setModificationDate(now);
						long count = ZOS.getRecordCount(task, getDataSetNameWithMember(buildFile));
						// A count of -1 means it is unknown, and the line counts are then left
						// alone.
						if (count != -1) {
							stats.setInitialLines((int)count);
							stats.setCurrentLines((int)count);
						}
						stats.save();
					}
				} catch (UndefinedRecordFormatException e) {
					// The retry with the extra flag runs only if the SSI check is not skipped;
					// otherwise stats may stay null and the time is 0.
					if (!isSkipSSICheck)
						stats = new ISPFStatistics(getDataSetName(buildFile), getMemberName(buildFile), true);					
				}
			} catch (Exception e) {
				// Any other failure is logged at debug level only and gives a time of 0.
				task.log(e, Project.MSG_DEBUG);
			}

			value = stats == null ? 0 : stats.getModificationDate().getTime();
		}
		
		// Outside simulation any value, 0 included, is returned as is; in simulation a 0 falls
		// through to the checks below.
		if (value > 0 || !SimulationUtil.isSimulationMode())
		{
			if (save && SimulationUtil.isSimulationMode()) {
				SimulationUtil.addToRegistry(buildFile, value, isHFS ? getHFSPath(buildFile) : getDataSetNameWithMember(buildFile));
			}
			return value;
		}

		if (stats != null) {
			try {
				// isHFS is always false here, because stats is only set on the dataset branch.
				if (isHFS) {
					String hfsPath = getHFSPath(buildFile);
					if (fileExistsHFS(task, hfsPath, task.getProject().getProperty("team.enterprise.build.hfs.outputdir"))) { //$NON-NLS-1$
						if (save)
							SimulationUtil.addToRegistry(buildFile, value, hfsPath);
					}
				} else {
					if (ZOS.datasetExists(task, getDataSetNameWithMember(buildFile))) {
						if (save)
							SimulationUtil.addToRegistry(buildFile, value, getDataSetNameWithMember(buildFile));
						// Only an existing dataset returns the 0 value; otherwise the registry
						// value is used.
						return value;
					}
				}
			} catch (ZosException e) {}
		}

		//now check simulation registry
		return SimulationUtil.lastModified(buildFile, save, isHFS ? getHFSPath(buildFile) : getDataSetNameWithMember(buildFile));
	}

	/**
	 * Creates an ILocation based on the given String.
	 * 
	 * @param prefix - String from which to create the ILocation. This String could take
	 *        the following forms: 1. Fully qualified dataset name and membername:
	 *        "PROD.TSTTEAMZ.BUILD(HELLO1)" 2. Partitioned dataset:
	 *        "PROD.TSTTEAMZ.BUILD"
	 */
	public ILocation createLocation(String prefix) {
		ILocation location = null;

		if (prefix != null) {
			location = DataSetLocationFactory.createDataSetLocation(prefix, null, null);
		}
		return location;
	}

	/**
	 * Internal utility method to get the dataset name from the build file path,
	 * formatted appropriately for z/OS.
	 * 
	 * @param buildFile
	 *            - BuildFile to get dataset name for
	 * @return dataset - dataset name as required by z/OS
	 */
	private String getDataSetNameWithMember(IBuildFile buildFile) {
		// if sequential, the name will not contain "()"
		if (buildFile instanceof IOutputBuildFile && ((IOutputBuildFile)buildFile).isSequential()) {
			// Sequential names are joined with a dot, for example path "A.B" and file "C" give
			// "A.B.C"; with an empty file the path alone is used.
			if (buildFile.getBuildFile() != null && !buildFile.getBuildFile().isEmpty())
				return buildFile.getBuildPath()+"."+buildFile.getBuildFile();
			else
				return buildFile.getBuildPath();
		}
		// Partitioned form, for example "PROD.BUILD(HELLO1)"; a null member produces "(null)".
		return buildFile.getBuildPath() + LEFT_PARENTHESIS + buildFile.getBuildFile() + RIGHT_PARENTHESIS;
	}

	/**
	 * Internal utility method to get the dataset name from the build file path,
	 * formatted appropriately for z/OS.
	 * 
	 * @param buildFile
	 * @param buildPath
	 */
	private String getDataSetNameWithMember(String buildFile, String buildPath, String sequential) {
		// if sequential, the name will not contain "()"
		if (Boolean.parseBoolean(sequential)) {
			if (buildFile != null && !buildFile.isEmpty()) 
				return buildPath+"."+buildFile;	
			else	
				return buildPath;
		}
		return buildPath + LEFT_PARENTHESIS + buildFile + RIGHT_PARENTHESIS;
	}

	/**
	 * Internal utility method to get the dataset name from the build file path
	 * 
	 * @param buildFile
	 * @return
	 */
	private String getDataSetName(IBuildFile buildFile) {
		return buildFile.getBuildPath();
	}

	/**
	 * Internal utility method to get the dataset member name from the build file
	 * 
	 * @param buildFile
	 * @return
	 */
	private String getMemberName(IBuildFile buildFile) {
		return buildFile.getBuildFile();
	}
	
	public String substituteSystemSymbols(String value) {
		// skip system symbol substitution in simulation
	    if(!SIMULATION_ENABLED && value != null && !value.isEmpty() && value.indexOf('&') != -1) {
			String substitutedValue = ZUtil.substituteSystemSymbols(value);
			// A null or empty result keeps the original value.
			if (substitutedValue != null && !substitutedValue.isEmpty()) {
				return substitutedValue;
			}
			return value;
		}
		return value;
	}
	
	public long lastModified(Task task, IDeletedOutputFile outputFile) {
		String dataset = outputFile.getBuildPath();
		String member = outputFile.getBuildFile();
		//Cannot find the last modified time because dataset name is NULL
		if (dataset == null) {
			task.log("Cannot find the last modified time because dataset is NULL", Project.MSG_DEBUG); //$NON-NLS-1$
			return 0;
		}
		//Cannot find the last modified time because member is NULL for a dataset name
		if (member == null) {
			task.log("Cannot find last modified time for the member of dataset("+dataset+") because the member is NULL", Project.MSG_DEBUG); //$NON-NLS-1$
			return 0;
		}
		//Cannot find the last modified time because the member is sequential
		if (Boolean.parseBoolean(outputFile.getSequential())) {
			task.log("Cannot find the last modified time because the member("+member+") in the dataset("+dataset+") is sequential",  Project.MSG_DEBUG);
			return 0;
		}
		try {
			ISPFStatistics stats = new ISPFStatistics(dataset, member);
			return stats.getModificationDate().getTime();
		} catch (UndefinedRecordFormatException e) {
			// Members with an undefined record format fall back to the SSI timestamp.
			try {
				SSISupport ssi = new SSISupport(dataset, member);
				return ssi.getTimestamp();
			} catch (Exception e1) {
				task.log(e1, Project.MSG_DEBUG);
			}
		} catch (Exception e) {
			task.log(e, Project.MSG_DEBUG);
		}
		// Reached only when both lookups failed; an exception inside the SSI fallback leads here
		// too.
		task.log("Cannot find the last modified timestamp for the member("+member+") in the dataset("+dataset+") in both ISPF and SSI");
		return 0;
	}


}
