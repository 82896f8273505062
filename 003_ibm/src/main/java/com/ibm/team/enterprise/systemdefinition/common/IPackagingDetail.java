/*
 * Declares the packaging-detail type, combining the packaging-detail model definition, the model
 * system definition and the z/OS platform object contracts. It adds copy, duplicate and update
 * operations that take a model definition and return this type, plus newCopy and newInstance. Most
 * attributes come as a family: a getter, a has query and an unset, where the getter and has query
 * also exist in an overload taking resolveProxy. The interface also carries an added flag and a
 * string uuid.
 */
package com.ibm.team.enterprise.systemdefinition.common;

import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosPlatformObject;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.PartStatus;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;

public interface IPackagingDetail extends IPackagingDetailDefinition,
		com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition, IZosPlatformObject {
	/**
	 * Type key string for this kind of definition; the NON-NLS marker keeps it out of translation.
	 */
	String TYPE = "languageextensionsmpedetails"; //$NON-NLS-1$
	
	/**
	 * newCopy returns this interface type, while newInstance is typed only as the model system
	 * definition.
	 */
	IPackagingDetail newCopy();
	com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition newInstance();

	/**
	 * copy, duplicate and update each accept any packaging-detail model definition and return this
	 * richer interface.
	 */
	IPackagingDetail copy(IPackagingDetailDefinition obj);
	IPackagingDetail duplicate(IPackagingDetailDefinition obj);

	IPackagingDetail update(IPackagingDetailDefinition obj);

	/**
	 * These overloads take resolveProxy, which controls whether a proxied value is resolved before
	 * it is read.
	 */
	String getDescription(boolean resolveProxy);

	String getName(boolean resolveProxy);

	IDebugger getDbg();

	String getUuid();

	PartStatus getPartStatus();

	PartStatus getPartStatus(boolean resolveProxy);

	/**
	 * The relfile and its override are boxed Integers, so either can be null as well as set.
	 */
	Integer getRelfile();

	Integer getRelfile(boolean resolveProxy);

	Integer getRelfileOverride();

	Integer getRelfileOverride(boolean resolveProxy);

	Boolean getBinary(boolean resolveProxy);

	IDataSetDefinitionHandle getDistlib(boolean resolveProxy);

	String getDistname(boolean resolveProxy);

	String getExtension(boolean resolveProxy);

	IFunctionDefinitionHandle getFmidoverride(boolean resolveProxy);

	String getFolder(boolean resolveProxy);

	Id getId(boolean resolveProxy);

	IDataSetDefinitionHandle getLocation(boolean resolveProxy);

	Mcstype getMcstype(boolean resolveProxy);

	IDataSetDefinitionHandle getOriginalDistlib(boolean resolveProxy);

	IFunctionDefinitionHandle getOriginalFmidoverride(boolean resolveProxy);

	IDataSetDefinitionHandle getOriginalSyslib(boolean resolveProxy);

	Processor getProcessor(boolean resolveProxy);

	String getShipalias(boolean resolveProxy);

	IDataSetDefinitionHandle getSyslib(boolean resolveProxy);

	/**
	 * Each has query reports whether an attribute is present; the overload with resolveProxy may
	 * resolve a proxy before checking.
	 */
	boolean hasDescription();

	boolean hasDescription(boolean resolveProxy);

	boolean hasName();

	boolean hasName(boolean resolveProxy);

	boolean hasPartStatus();

	boolean hasPartStatus(boolean resolveProxy);

	boolean hasRelfile();

	boolean hasRelfile(boolean resolveProxy);

	boolean hasRelfileOverride();

	boolean hasRelfileOverride(boolean resolveProxy);

	boolean hasBinary();

	boolean hasBinary(boolean resolveProxy);

	boolean hasDistlib();

	boolean hasDistlib(boolean resolveProxy);

	boolean hasDistname();

	boolean hasDistname(boolean resolveProxy);

	boolean hasExtension();

	boolean hasExtension(boolean resolveProxy);

	boolean hasFmidoverride();

	boolean hasFmidoverride(boolean resolveProxy);

	boolean hasFolder();

	boolean hasFolder(boolean resolveProxy);

	boolean hasId();

	boolean hasId(boolean resolveProxy);

	boolean hasLocation();

	boolean hasLocation(boolean resolveProxy);

	boolean hasMcstype();

	boolean hasMcstype(boolean resolveProxy);

	boolean hasOriginalDistlib();

	boolean hasOriginalDistlib(boolean resolveProxy);

	boolean hasOriginalFmidoverride();

	boolean hasOriginalFmidoverride(boolean resolveProxy);

	boolean hasOriginalSyslib();

	boolean hasOriginalSyslib(boolean resolveProxy);

	boolean hasProcessor();

	boolean hasProcessor(boolean resolveProxy);

	boolean hasShipalias();

	boolean hasShipalias(boolean resolveProxy);

	boolean hasSyslib();

	boolean hasSyslib(boolean resolveProxy);

	/**
	 * The added flag is plain state read by isAdded and written by setAdded, with no resolveProxy
	 * variant.
	 */
	boolean isAdded();

	boolean isBinary(boolean resolveProxy);

	void setAdded(boolean added);

	void setUuid(String value);

	void setPartStatus(PartStatus newPartStatus);

	void setRelfile(Integer newRelfile);

	void setRelfileOverride(Integer newRelfileOverride);

	/**
	 * Each unset method clears one attribute that also has a has query, pairing presence checks
	 * with removal.
	 */
	void unsetDescription();

	void unsetName();

	void unsetBinary();

	void unsetDistlib();

	void unsetDistname();

	void unsetExtension();

	void unsetFmidoverride();

	void unsetFolder();

	void unsetId();

	void unsetLocation();

	void unsetMcstype();

	void unsetOriginalDistlib();

	void unsetOriginalFmidoverride();

	void unsetOriginalSyslib();

	void unsetProcessor();

	void unsetShipalias();

	void unsetSyslib();
}
