/*
 * Declares the mutable state kept for one data set: flags for whether it exists, is new and is
 * mapped, its definition, location and PDS information, and a map of member information by name.
 * The definition, location and PDS information each pair with a has-check, and members can be
 * queried by name.
 */
package com.ibm.teamz.fileagent.internal.extensions.impl;

import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.fileagent.importz.PDSInfo;
import com.ibm.teamz.fileagent.importz.PDSManagerException;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

public interface IDataSetInformation {

    boolean isDatasetExists();

    void setDatasetExists(boolean datasetExists);

    boolean isDatasetIsNew();

    void setDatasetIsNew(boolean datasetIsNew);

    boolean isDatasetMapped();

    void setDatasetMapped(boolean datasetMapped);

    IDataSetDefinition getDatasetDefinition();

    boolean hasDatasetDefinition();

    void setDatasetDefinition(IDataSetDefinition datasetDefinition);

    DataSetLocation getDatasetLocation();

    boolean hasDatasetLocation();

    void setDatasetLocation(DataSetLocation datasetLocation);

    PDSInfo getDatasetPDSInfo();

    boolean hasDatasetPDSInfo();

    void setDatasetPDSInfo(PDSInfo datasetPDSInfo);

    /**
     * No-argument overload that, unlike the setter taking a value, can fail with
     * PDSManagerException.
     */
    void setDatasetPDSInfo() throws PDSManagerException;

    Set<String> getDatasetMembers();

    Map<String, MemberInfo> getDatasetMemberMap();

    void setDatasetMemberMap(Map<String, MemberInfo> datasetMemberMap);

    /**
     * No-argument overload that can fail with IOException.
     */
    void setDatasetMemberMap() throws IOException;

    boolean isMemberMapped(String memberName);

    boolean memberExists(String memberName);

    void updateMemberMap(MemberInfo memberInfo);

    
}
