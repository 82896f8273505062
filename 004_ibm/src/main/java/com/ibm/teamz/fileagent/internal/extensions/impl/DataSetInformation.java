/*
 * Holds what is known about one data set: whether it exists, is new or has its members loaded,
 * plus its location, definition, PDS characteristics and member names. The two no-argument loaders
 * fill state from the other fields. setDatasetPDSInfo needs datasetExists true and a location.
 * setDatasetMemberMap also needs datasetIsNew false and an empty member map, so callers set the
 * flags and the location first. In simulated mode the PDS info is a default PDSInfo, and members
 * come from the shareable's file storage adapter instead of the real directory. Member lookups
 * answer false until the data set is flagged both existing and mapped.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.jzos.PdsDirectory;
import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogField;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.PDSUtility;
import com.ibm.teamz.fileagent.importz.PDSInfo;
import com.ibm.teamz.fileagent.importz.PDSManagerException;
import com.ibm.teamz.fileagent.internal.jzos.JzosUtility;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Provides information for data sets.
 */
public class DataSetInformation implements IDataSetInformation {

	/**
	 * Both loaders and the debug setup in the constructor read this flag to choose between the
	 * simulated and the real path.
	 */
	private static boolean isSimulatedModeOn() {
		return MVSStorageManager.SIMULATION_ENABLED;
	}

	// ==================================================================
	// PART: declaration
	// ==================================================================

	// basics
	private final IDebugger dbg;
	private final String className;

	// datasets
	private boolean datasetExists = false;
	/**
	 * When true, setDatasetMemberMap does not read the directory, and the data set stays unmapped.
	 */
	private boolean datasetIsNew = false;
	/**
	 * Set by a successful setDatasetMemberMap or by the setter; isMemberMapped and memberExists
	 * return false while it is false.
	 */
	private boolean datasetMapped = false;
	private DataSetLocation datasetLocation;
	private IDataSetDefinition datasetDefinition;

	// local storage, used in simulated mode
	private IShareableInternal shareable;

	// PDS information
	private PDSInfo datasetPDSInfo; // only if the dataset is a PDS

	// stored members
	private final Set<String> datasetMembers = Collections.synchronizedSet(new HashSet<String>());
	/**
	 * datasetMembers holds every member name from the directory, while this map holds only members
	 * that have statistics, so memberExists can be true where isMemberMapped is false.
	 */
	private Map<String, MemberInfo> datasetMemberMap = Collections
			.synchronizedMap(new HashMap<String, MemberInfo>());

	// ==================================================================
	// PART: constructors
	// ==================================================================

	// default constructor
	public DataSetInformation() {
		this(new Debugger());
	}

	// constructor with simulatedMode
	public DataSetInformation(IDebugger dbg, IShareableInternal shareable) {
		// Debug setup is left to the one-argument constructor; the shareable is then kept for
		// simulated member loads.
		this(dbg);
		this.shareable = shareable;
	}

	// constructor
	public DataSetInformation(IDebugger dbg) {
		// basics
		this.dbg = dbg;
		className = this.getClass().getSimpleName();
		// Trace and debug each register their own setup, and with debug on the simulated-mode flag
		// is logged as well.
		if (dbg.isTrace()) {
			Debug.setup(dbg, className);
		}
		if (dbg.isDebug()) {
			Debug.setup(dbg, className, LogField.valueOf(isSimulatedModeOn()));
		}
	}

	// ==================================================================
	// PART: getter and setter
	// ==================================================================

	// datasets
	@Override
	public final boolean isDatasetExists() {
		return datasetExists;
	}

	@Override
	public final void setDatasetExists(boolean datasetExists) {
		this.datasetExists = datasetExists;

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetExists));
		}

	}

	@Override
	public final boolean isDatasetIsNew() {
		return datasetIsNew;
	}

	@Override
	public final void setDatasetIsNew(boolean datasetIsNew) {
		this.datasetIsNew = datasetIsNew;

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetIsNew));
		}

	}

	@Override
	public final boolean isDatasetMapped() {
		return datasetMapped;
	}

	@Override
	public final void setDatasetMapped(boolean datasetMapped) {
		this.datasetMapped = datasetMapped;

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetMapped));
		}

	}

	@Override
	public final IDataSetDefinition getDatasetDefinition() {
		return datasetDefinition;
	}

	@Override
	public final boolean hasDatasetDefinition() {
		if (datasetDefinition != null) {
			return true;
		}
		return false;
	}

	@Override
	public final void setDatasetDefinition(IDataSetDefinition datasetDefinition) {
		this.datasetDefinition = datasetDefinition;

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetDefinition));
		}

	}

	@Override
	public final DataSetLocation getDatasetLocation() {
		return datasetLocation;
	}

	@Override
	public final boolean hasDatasetLocation() {
		if (datasetLocation != null) {
			return true;
		}
		return false;
	}

	@Override
	public final void setDatasetLocation(DataSetLocation datasetLocation) {
		this.datasetLocation = datasetLocation;

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetLocation));
		}

	}

	// datasetPDSInfo
	@Override
	public final PDSInfo getDatasetPDSInfo() {
		return datasetPDSInfo;
	}

	@Override
	public final boolean hasDatasetPDSInfo() {
		if (datasetPDSInfo != null) {
			return true;
		}
		return false;
	}

	@Override
	public final void setDatasetPDSInfo(PDSInfo datasetPDSInfo) {
		this.datasetPDSInfo = datasetPDSInfo;

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.nonNull(datasetPDSInfo));
		}

	}

	@Override
	public final void setDatasetPDSInfo() throws PDSManagerException {

		// Loads at most once: an existing PDSInfo is kept. Calling this before
		// setDatasetExists(true) and setDatasetLocation leaves the info null without any error.
		if (datasetPDSInfo == null && datasetExists == true && datasetLocation != null) {

			if (isSimulatedModeOn() == false) {
				// call real implementation only outside of simulated mode
				datasetPDSInfo = PDSUtility.getPDSCharacteristics(datasetLocation.getDatasetName(), false);
			} else {
				// No characteristics are read in simulated mode; callers get a default PDSInfo.
				datasetPDSInfo = new PDSInfo();
			}

		}

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.nonNull(datasetPDSInfo));
		}

	}

	// datasetMembers / datasetMemberMap
	@Override
	public final Set<String> getDatasetMembers() {
		return datasetMembers;
	}

	@Override
	public final Map<String, MemberInfo> getDatasetMemberMap() {
		return datasetMemberMap;
	}

	@Override
	public final void setDatasetMemberMap(Map<String, MemberInfo> datasetMemberMap) {
		this.datasetMemberMap = datasetMemberMap;

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetMemberMap));
		}

	}

	@Override
	public final void setDatasetMemberMap() throws IOException {

		// A non-empty map, including one filled only by updateMemberMap, stops the directory from
		// being read. New data sets and those without a location are skipped and stay unmapped.
		if (datasetMemberMap.isEmpty() && datasetExists == true && datasetIsNew == false && datasetLocation != null) {

			if (isSimulatedModeOn()) {
				// call to retrieve simulated member map if running in
				// simulated mode
				final ZFileInterface memberZFile = (ZFileInterface) shareable.getFileStorage()
						.getAdapter(ZFileInterface.class);
				// A missing ZFileInterface adapter is reported as an IOException naming the
				// shareable's full path.
				if (memberZFile == null) {
					throw new IOException("Invalid member name: " + shareable.getFullPath()); //$NON-NLS-1$
				}
				final SimulatedZFileInterface simulatedZFile = (SimulatedZFileInterface) memberZFile;
				final HashSet<MemberInfo> memberInfos = simulatedZFile.getMemberInfos();

				// Every simulated member goes into both the map and the name set.
				for (MemberInfo memberInfo : memberInfos) {
					datasetMemberMap.put(memberInfo.getName(), memberInfo);
					datasetMembers.add(memberInfo.getName());
				}
			} else {
				// get member of the dataset
				PdsDirectory pdsDirectory = null;
				try {
					pdsDirectory = new PdsDirectory(
							JzosUtility.getSlashSlashQuotedDSN(datasetLocation.getDatasetName()));
					Iterator<PdsDirectory.MemberInfo> iterator = pdsDirectory.iterator();
					while (iterator.hasNext()) {
						PdsDirectory.MemberInfo pdsMemberInfo = iterator.next();
						// Only entries with statistics get a PDSMemberInfo in the map. For
						// example, a directory with A (with statistics) and B (without) gives the
						// map {A} and the set {A, B}.
						if (pdsMemberInfo.getStatistics() != null) {
							MemberInfo memberInfo = new PDSMemberInfo(pdsMemberInfo, dbg);
							datasetMemberMap.put(memberInfo.getName(), memberInfo);
						}
						// add all members to the list regardless if has stats
						datasetMembers.add(pdsMemberInfo.getName());
					}
				} catch (Exception e) {
					// A failed directory read drops any partial member list and is rethrown, so
					// the data set is not marked mapped and a later call can load it again.
					if (dbg.isDebug()) {
						Debug.debug(dbg, className, new MethodName() {
						}.getName(), e.getLocalizedMessage());
					}
					datasetMemberMap.clear();
					datasetMembers.clear();
					// Any failure, checked or not, reaches the caller as an IOException carrying
					// the original cause.
					throw new IOException(e.getLocalizedMessage(), e);
				} finally {
					// The directory is closed on both success and failure; it is still null if the
					// PdsDirectory constructor itself threw.
					if (pdsDirectory != null) {
						pdsDirectory.close();
					}
				}
			}
			// Marking happens after either path finishes, including when the directory held no
			// members, so an empty data set still counts as mapped.
			setDatasetMapped(true);
		}

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetMemberMap));
		}

	}

	// ==================================================================
	// PART: other methods
	// ==================================================================

	@Override
	public final boolean isMemberMapped(String member) {
		boolean mapped = false;

		// Returns false even when the name is in the map, unless datasetMapped has been set;
		// adding the name with updateMemberMap alone is not enough.
		if (isDatasetExists() && isDatasetMapped()) {
			Map<String, MemberInfo> memberMap = getDatasetMemberMap();
			mapped = memberMap.containsKey(member);
		}

		return mapped;
	}

	@Override
	public final boolean memberExists(String member) {
		boolean mapped = false;

		if (isDatasetExists() && isDatasetMapped()) {
			// Checks the full name set, which also includes members without statistics.
			mapped = datasetMembers.contains(member);
		}

		return mapped;
	}

	@Override
	public final void updateMemberMap(MemberInfo memberInfo) {

		// Adds or replaces the entry by name without touching datasetMembers or datasetMapped, so
		// memberExists does not see a member added only here.
		datasetMemberMap.put(memberInfo.getName(), memberInfo);

		if (dbg.isDebug()) {
			Debug.inout(dbg, className, new MethodName() {
			}.getName(), LogField.valueOf(datasetMemberMap));
		}

	}

}
