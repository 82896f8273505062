package com.ibm.team.enterprise.build.buildmap.common.model;

import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.sql.Timestamp;

/**
 * Represents a software artifact that was included as input to a source build. 
 * 
 * @noimplement Clients are not expected to provide new implementations of this interface.
 */
public interface IInputBuildFile extends IInputBuildFileHandle, IBuildFile {

	/** The item type for API Abstraction */
	IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType(BuildmapPackage.eINSTANCE.getInputBuildFile().getName(), "com.ibm.team.enterprise.build.buildmap"); //$NON-NLS-1$

	/**
	 * Feature name of the file reference, taken from the EMF model so it stays in step with the
	 * generated package.
	 */
	public static final String PROPERTY_FILE = BuildmapPackage.eINSTANCE.getInputBuildFile_File().getName(); 
	
	/**
	 * Feature name of the file state UUID, likewise read from the EMF model rather than written
	 * out.
	 */
	public static final String PROPERTY_FILE_STATE = BuildmapPackage.eINSTANCE.getInputBuildFile_FileStateUUID().getName(); 
	
	/**
	 * {@inheritDoc}
	 */
	IComponentHandle getComponent();
	
	/**
	 * {@inheritDoc}
	 */
	void setComponent(IComponentHandle componentHandle);
	
	/**
	 * {@inheritDoc}
	 */
	IVersionableHandle getFile();
	
	/**
	 * {@inheritDoc}
	 */
	void setFile(IVersionableHandle fileHandle);
	
	/**
	 * {@inheritDoc}
	 */
	UUID getFileStateUUID();
	
	/**
	 * {@inheritDoc}
	 */
	void setFileStateUUID(UUID fileStateUUID);
	
	/**
	 * {@inheritDoc}
	 */
	UUID getResourceDefinitionUUID();
	
	/**
	 * {@inheritDoc}
	 */
	void setResourceDefinitionUUID(UUID resourceDefinitionUUID);
	
	/**
	 * {@inheritDoc}
	 */
	UUID getResourceDefinitionStateUUID();
	
	/**
	 * {@inheritDoc}
	 */
	void setResourceDefinitionStateUUID(UUID resourceDefinitionUUID);

	/**
	 * {@inheritDoc}
	 */
	String getType();			
	/**
	 * {@inheritDoc}
	 */
	void setType(String type);
	
	/**
	 * {@inheritDoc}
	 */
	String getModule();	
	/**
	 * {@inheritDoc}
	 */
	void setModule(String module);
	
	/**
	 * {@inheritDoc}
	 */
	String getPathName();
	/**
	 * {@inheritDoc}
	 */
	void setPathName(String pathName);

	/**
	 * {@inheritDoc}
	 */
	String getSCMLocation();
	/**
	 * {@inheritDoc}
	 */
	void setSCMLocation(String scmLocation);
	
	/**
	 * {@inheritDoc}
	 */
	String getServiceProgram();
	/**
	 * {@inheritDoc}
	 */
	void setServiceProgram(String serviceProgram);

	/**
	 * {@inheritDoc}
	 */
	Timestamp getTimestamp();
	/**
	 * {@inheritDoc}
	 */
	void setTimestamp(Timestamp inputDate);

	/**
	 * {@inheritDoc}
	 */
	String getInputType();
	/**
	 * {@inheritDoc}
	 */
	void setInputType(String inputType);
	
	/**
	 * {@inheritDoc}
	 */
	void setParserOutputBuildPath(String parserOutputBuildPath);
	
	
	/**
	 * Counterpart of setParserOutputBuildPath; the path recorded for this input's parser output,
	 * which may be null when nothing set it.
	 */
	String getParserOutputBuildPath();
}
