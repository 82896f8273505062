/*
 * Keeps one process-wide map from data set name to IDataSetInformation and builds those entries.
 * Caching is turned on or off once, at class load, from the eclipse.application system property.
 * While it is off, the put methods still build and return information but store nothing. The
 * building put methods flag the data set as existing, then set its definition and location and
 * load its PDS info. After that they either read all members or record one given member, and any
 * failure returns null and caches nothing.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.filesystem.client.internal.IShareableInternal;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Cache of data set information, keyed by data set name.
 */
public class DataSetInformationCache {

  /**
   * Created on first use by getInstance, which is synchronized on the class.
   */
  private static DataSetInformationCache instance;

  private final Map<String, IDataSetInformation> dataSetInformationMap = Collections
      .synchronizedMap(new HashMap<String, IDataSetInformation>());

  /**
   * Set only by the static block below, so it cannot change after the class is loaded.
   */
  private static boolean active;

  static {
    // Caching is deactivated when running in the CLI application
    String id = System.getProperty("eclipse.application"); //$NON-NLS-1$
    if ("com.ibm.team.rtc.cli.infrastructure.id1".equals(id)) { //$NON-NLS-1$
      active = false;
    } else {
      active = true;
    }
  }

  private DataSetInformationCache() {
  }

  /**
   * Returns the instance of the Data Set Information Cache
   * 
   * @return Instance
   */
  public static synchronized DataSetInformationCache getInstance() {
    if (instance == null) {
      instance = new DataSetInformationCache();
    }
    return instance;
  }

  /**
   * Returns the map.
   * 
   * @return Map
   */
  public final Map<String, IDataSetInformation> getMap() {

    return dataSetInformationMap;
  }

  /**
   * Are we caching?
   * 
   * @return boolean True in case of active caching
   */
  public final boolean isActive() {

    return active;
  }

  // ==================================================================
  // PART: Put DataSets into the Caching Objects
  // ==================================================================

  public final synchronized IDataSetInformation put(final String dsName,
      final IDataSetInformation datasetInformation) {

    // Returns the previous entry for dsName, or null both when there was none and when caching is
    // off.
    return isActive() ? dataSetInformationMap.put(dsName, datasetInformation) : null;

  }

  public final synchronized IDataSetInformation put(IDataSetDefinition dsdef,
      DataSetLocation location, IShareableInternal shareable, IDebugger dbg) {
    IDataSetInformation datasetInformation = null;
    // Simulated mode passes the shareable so that setDatasetMemberMap can read members from local
    // storage.
    if (!MVSStorageManager.SIMULATION_ENABLED) {
      datasetInformation = new DataSetInformation(dbg);
    } else {
      datasetInformation = new DataSetInformation(dbg, shareable);
    }

    try {

      // Existence and location must be set before the two loaders run, because their guards
      // otherwise skip loading.
      datasetInformation.setDatasetExists(true);
      datasetInformation.setDatasetDefinition(dsdef);
      datasetInformation.setDatasetLocation(location);
      datasetInformation.setDatasetPDSInfo();
      datasetInformation.setDatasetMemberMap();

      if (isActive()) {
        // Keyed by the location's data set name, so a new entry replaces any earlier one for that
        // name.
        dataSetInformationMap.put(location.getDatasetName(), datasetInformation);
      }

    } catch (Exception e) {
      // incomplete information is not returned
      datasetInformation = null;
    }

    return datasetInformation;

  }

  public final synchronized IDataSetInformation put(IDataSetDefinition dsdef,
      DataSetLocation location, IShareableInternal shareable, MemberInfo memberInfo, IDebugger dbg) {
    IDataSetInformation datasetInformation = null;
    if (!MVSStorageManager.SIMULATION_ENABLED) {
      datasetInformation = new DataSetInformation(dbg);
    } else {
      datasetInformation = new DataSetInformation(dbg, shareable);
    }

    try {

      datasetInformation.setDatasetExists(true);
      datasetInformation.setDatasetDefinition(dsdef);
      datasetInformation.setDatasetLocation(location);
      datasetInformation.setDatasetPDSInfo();
      // Records only the given member instead of reading the directory. datasetMapped stays false,
      // so isMemberMapped and memberExists report false for this member.
      datasetInformation.updateMemberMap(memberInfo);

      if (isActive()) {
        dataSetInformationMap.put(location.getDatasetName(), datasetInformation);
      }

    } catch (Exception e) {
      // incomplete information is not returned
      datasetInformation = null;
    }
    return datasetInformation;
  }

}
