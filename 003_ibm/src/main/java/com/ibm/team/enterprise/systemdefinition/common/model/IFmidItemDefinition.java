/*
 * Declares the contract for one kind of system definition item: string, flag, revision and
 * platform attributes, each with a getter and a setter, plus links to a function definition and to
 * data set definitions. Each link is offered twice, as a handle (getFunction, getJclinDistlib) and
 * as a full definition object (getFunctionItem, getJclinDistlibItem). Relfiles come as a handle
 * list and as several String-keyed maps. The item can be copied from another instance, and it can
 * add its state to a ChangeLogDTO against a parent definition.
 */
package com.ibm.team.enterprise.systemdefinition.common.model;

import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDTO;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItemType;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IFmidItemDefinition extends IFmidItemDefinitionHandle, ISystemDefinition, IZosPlatformObject {

    /**
     * The item type is looked up once, when the interface is initialised, under the EMF model
     * class name and the namespace string; every implementation shares this single registered
     * type.
     */
    IItemType ITEM_TYPE = IItemType.IRegistry.INSTANCE.getItemType( 
             ModelPackage.eINSTANCE.getFmidItemDefinition().getName(), 
             "com.ibm.team.enterprise.systemdefinition" );

    /**
     * Takes the instance to copy from and returns an IFmidItemDefinition, so a caller can chain
     * from the result.
     */
    public IFmidItemDefinition copy(IFmidItemDefinition from);

    public String getAlias();
    public String getFesn();
    /**
     * Returns only a handle; getFunctionItem returns the IFunctionDefinition form of the same
     * link.
     */
    public IFunctionDefinitionHandle getFunction();
    public BigDecimal getInitialRevision();
    public IDataSetDefinitionHandle getJclinDistlib();
    public String getJclinId();
    public IDataSetDefinitionHandle getJclinLocation();
    public String getMcscpyrt();
    public String getMcscpyrtId();
    public IDataSetDefinitionHandle getMcscpyrtLocation();
    /**
     * Each Mcs value has a companion *File string getter, and the setters below come in the same
     * pairs.
     */
    public String getMcsDel();
    public String getMcsDelFile();
    public String getMcsNpr();
    public String getMcsNprFile();
    public String getMcsPre();
    public String getMcsPreFile();
    public String getMcsReq();
    public String getMcsReqFile();
    public String getMcsSup();
    public String getMcsSupFile();
    public String getMcsVer();
    public String getMcsVerFile();
    public OsPlatform getOsPlatform();
    public String getRfdsnpfx();
    /**
     * The relfiles as data set handles; the Item and Map accessors below give other views of the
     * same relfiles.
     */
    public List<IDataSetDefinitionHandle> getRelfiles();
	
	/**
	 * Each of these four returns the full definition type for a link that the getters above return
	 * as a handle.
	 */
	public IFunctionDefinition getFunctionItem();
    public IDataSetDefinition getJclinDistlibItem();
    public IDataSetDefinition getJclinLocationItem();
    public IDataSetDefinition getMcscpyrtLocationItem();
    /**
     * Both of these are typed with wildcards, so callers must cast their elements to a concrete
     * type.
     */
    public List<?> getRelfileItems();
    public Map<String, Integer> getRelfileMap();
    public Map<String, ?> getRelfileItemMap();
    /**
     * Each map is keyed by String; this one holds a set of Mcstype values under each key, so one
     * key can carry several types.
     */
    public Map<String, Set<Mcstype>> getRelfileTypeMap();

    /**
     * Boolean attributes use the is prefix for reading, while their setters below use the plain
     * set prefix.
     */
    public boolean isBase();
    public boolean isIgnore();
    public boolean isFullyResolved();
    public boolean isJclinCalllibs();
    public boolean isJclinInSource();
    public boolean isScp();
    
    public void setAlias(String value);
    public void setBase(boolean value);
    public void setFesn(String value);
    public void setFullyResolved(boolean value);
    public void setFunction(IFunctionDefinitionHandle value);
    public void setIgnore(boolean value);
    public void setInitialRevision(BigDecimal value);
    public void setJclinCalllibs(boolean value);
    public void setJclinDistlib(IDataSetDefinitionHandle value);
    public void setJclinId(String value);
    public void setJclinInSource(boolean value);
    public void setJclinLocation(IDataSetDefinitionHandle value);
    public void setMcscpyrt(String value);
    public void setMcscpyrtId(String value);
    public void setMcscpyrtLocation(IDataSetDefinitionHandle value);
    public void setMcsDel(String value);
    public void setMcsDelFile(String value);
    public void setMcsNpr(String value);
    public void setMcsNprFile(String value);
    public void setMcsPre(String value);
    public void setMcsPreFile(String value);
    public void setMcsReq(String value);
    public void setMcsReqFile(String value);
    public void setMcsSup(String value);
    public void setMcsSupFile(String value);
    public void setMcsVer(String value);
    public void setMcsVerFile(String value);
    public void setOsPlatform(OsPlatform value);
    public void setRfdsnpfx(String value);
    public void setScp(boolean value);
    
    /**
     * Takes the parent definition, the contributor, a timestamp, an existing ChangeLogDTO and a
     * described flag, and returns a ChangeLogDTO.
     */
    public ChangeLogDTO generateChangeLogDTO(ISystemDefinition parent, IContributorHandle contributor, Date timestamp, ChangeLogDTO changeLog, boolean described);
}
