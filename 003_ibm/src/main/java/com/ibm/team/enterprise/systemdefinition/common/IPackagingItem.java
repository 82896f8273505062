/*
 * Declares the contract for a packaging item: item-level attributes plus a list of packaging
 * details that are read and written by detail index or detail name. Most members re-declare
 * IPackagingItemDefinition methods with @Override, several of them narrowing the return type to
 * IPackagingItem or IPackagingExtension. The members without @Override are added here, mainly the
 * per-detail getters, testers and setters. Attributes share a common naming scheme: getX reads,
 * hasX tests, setX writes and unsetX clears, though not every attribute has all four forms.
 * Creation goes through newCopy, newInstance, copy, duplicate and update.
 */
package com.ibm.team.enterprise.systemdefinition.common;

import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;

import java.util.List;

/**
 * Because the navigation accessors are overridden to return IPackagingItem, callers holding this
 * type get an IPackagingItem back from getItem, getLanguageItem, getFolderItem and getFileItem
 * without casting.
 */
public interface IPackagingItem extends IPackagingItemDefinition {

    /**
     * Interface constants are implicitly static and final, so every implementer shares this one
     * literal; the NON-NLS marker tells Eclipse string externalization to leave it untranslated.
     */
    public static final String TYPE = "languageextensionsmpe"; //$NON-NLS-1$

    // Creation
    IPackagingItem newCopy();
    /**
     * The return type is fully qualified because this package also has its own ISystemDefinition
     * (MemberNamePattern uses its Platform enum unqualified), so the model type has to be named
     * explicitly here.
     */
    com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition newInstance();
    /**
     * copy, duplicate and update all take the wider IPackagingItemDefinition, so an argument that
     * is only a definition, not an IPackagingItem, is accepted; all three return an
     * IPackagingItem.
     */
    IPackagingItem copy(IPackagingItemDefinition other);
    IPackagingItem duplicate(IPackagingItemDefinition other);
    IPackagingItem update(IPackagingItemDefinition other);

    // Initialization
    void init();
    /**
     * The three list parameters have the same List<String> shape that toArrayAlias, toArrayCsect
     * and toArrayLeparm return; the no-argument init above takes no such lists.
     */
    void init(List<String> alias, List<String> csect, List<String> leparm);

    // Accessors and Mutators
    @Override public String getDescription(boolean includeDefaultValueIfMissing);
    @Override public String getName(boolean includeDefaultValueIfMissing);

    @Override public IDebugger getDbg();
    /**
     * This no-argument getExtension returns the IPackagingExtension, while getExtension(int)
     * further down returns a String for one detail. Java picks the overload by its arguments, so
     * leaving out the index never reaches the per-detail value.
     */
    @Override public IPackagingExtension<?, ?> getExtension();
    @Override public ILanguageDefinition getLanguage();
    @Override public IPackagingItem getLanguageItem();
    @Override public IPackagingItem getItem();
    @Override public String getItemLabel();
    @Override public IComponentHandle getComponentHandle();
    @Override public IComponentHandle getComponentHandle(boolean includeDefaultValueIfMissing);
    @Override public String getComponentName();
    @Override public String getComponentName(boolean includeDefaultValueIfMissing);
    @Override public IVersionable getFolderVersionable();
    @Override public IVersionable getFolderVersionable(boolean includeDefaultValueIfMissing);
    @Override public IPackagingItem getFolderItem();
    /**
     * getFolderItem and getFileItem take a flag named autoresolve rather than
     * includeDefaultValueIfMissing, as do hasFolderItem, hasFileItem and the isX methods further
     * down; the two flags are separate parameters and should not be confused when calling.
     */
    @Override public IPackagingItem getFolderItem(boolean autoresolve);
    @Override public String getFolderName();
    @Override public String getFolderName(boolean includeDefaultValueIfMissing);
    @Override public String getFolderNameExtended();
    @Override public String getFolderNameExtended(boolean includeDefaultValueIfMissing);
    @Override public String getProjectName();
    @Override public String getProjectName(boolean includeDefaultValueIfMissing);
    @Override public IVersionable getFileVersionable();
    @Override public IVersionable getFileVersionable(boolean includeDefaultValueIfMissing);
    @Override public IPackagingItem getFileItem();
    @Override public IPackagingItem getFileItem(boolean autoresolve);
    @Override public String getFileName();
    @Override public String getFileName(boolean includeDefaultValueIfMissing);
    /**
     * getJclin, getIgnore and the other flag getters return the boxed Boolean. Unboxing the result
     * directly into a boolean throws NullPointerException if an implementation returns null; the
     * isJclin and isIgnore forms declare a primitive boolean instead.
     */
    @Override public Boolean getJclin();
    @Override public Boolean getJclin(boolean includeDefaultValueIfMissing);
    @Override public Boolean getIgnore();
    @Override public Boolean getIgnore(boolean includeDefaultValueIfMissing);

    @Override public String getAlias(boolean includeDefaultValueIfMissing);
    @Override public String getClazz(boolean includeDefaultValueIfMissing);
    @Override public String getCsect(boolean includeDefaultValueIfMissing);
    @Override public Boolean getDeleted(boolean includeDefaultValueIfMissing);
    @Override public Disttype getDisttype(boolean includeDefaultValueIfMissing);
    @Override public IFunctionDefinitionHandle getFmid(boolean includeDefaultValueIfMissing);
    @Override public Hfsdata getHfsdata(boolean includeDefaultValueIfMissing);
    @Override public String getHfspath(boolean includeDefaultValueIfMissing);
    @Override public String getLeparm(boolean includeDefaultValueIfMissing);
    @Override public Mcstype getMcsclass(boolean includeDefaultValueIfMissing);
    @Override public String getModule(boolean includeDefaultValueIfMissing);
    @Override public IFunctionDefinitionHandle getOriginalFmid(boolean includeDefaultValueIfMissing);
    @Override public UUID getOriginalStateId(boolean includeDefaultValueIfMissing);
    @Override public Boolean getTransform(boolean includeDefaultValueIfMissing);
    @Override public Boolean getUpdated(boolean includeDefaultValueIfMissing);
    @Override public Boolean getVpl(boolean includeDefaultValueIfMissing);

    /**
     * The wildcard List<?> hands elements back as Object, so callers must cast them.
     * getPackagingDetails below returns a typed List<IPackagingDetailDefinitionHandle> instead.
     */
    @Override public List<?> getDetails(boolean includeDefaultValueIfMissing);
    /**
     * getDetail looks a detail up by system definition handle or by name and returns
     * IPackagingDetailDefinition, whereas the getPackagingDetail overloads below return the
     * IPackagingDetail type.
     */
    @Override public IPackagingDetailDefinition getDetail(ISystemDefinitionHandle system, boolean includeDefaultValueIfMissing);
    @Override public IPackagingDetailDefinition getDetail(String name, boolean includeDefaultValueIfMissing); // definitionName
    public List<IPackagingDetailDefinitionHandle> getPackagingDetails(boolean includeDefaultValueIfMissing);
    /**
     * Detail lookup comes in a name-keyed form and an index-keyed form, each with and without
     * includeDefaultValueIfMissing. A String argument selects the name form and an int selects the
     * index form.
     */
    public IPackagingDetail getPackagingDetail(String definitionName);
    public IPackagingDetail getPackagingDetail(int index);
    public IPackagingDetail getPackagingDetail(String definitionName, boolean includeDefaultValueIfMissing);
    public IPackagingDetail getPackagingDetail(int index, boolean includeDefaultValueIfMissing);
    /**
     * Every per-detail getter from here to getSyslib takes only an index, with no name-keyed
     * variant. The setters further down offer both index and name forms, so reading by name means
     * resolving the detail through getPackagingDetail(String) first.
     */
    public Boolean getBinary(int index);
    public Boolean getBinary(int index, boolean includeDefaultValueIfMissing);
    public IDataSetDefinitionHandle getDistlib(int index);
    public IDataSetDefinitionHandle getDistlib(int index, boolean includeDefaultValueIfMissing);
    public String getDistname(int index);
    public String getDistname(int index, boolean includeDefaultValueIfMissing);
    public String getExtension(int index);
    public String getExtension(int index, boolean includeDefaultValueIfMissing);
    public IFunctionDefinitionHandle getFmidoverride(int index);
    public IFunctionDefinitionHandle getFmidoverride(int index, boolean includeDefaultValueIfMissing);
    public String getFolder(int index);
    public String getFolder(int index, boolean includeDefaultValueIfMissing);
    public Id getId(int index);
    public Id getId(int index, boolean includeDefaultValueIfMissing);
    public IDataSetDefinitionHandle getLocation(int index);
    public IDataSetDefinitionHandle getLocation(int index, boolean includeDefaultValueIfMissing);
    public Mcstype getMcstype(int index);
    public Mcstype getMcstype(int index, boolean includeDefaultValueIfMissing);
    public IDataSetDefinitionHandle getOriginalDistlib(int index);
    public IDataSetDefinitionHandle getOriginalDistlib(int index, boolean includeDefaultValueIfMissing);
    public IFunctionDefinitionHandle getOriginalFmidoverride(int index);
    public IFunctionDefinitionHandle getOriginalFmidoverride(int index, boolean includeDefaultValueIfMissing);
    public IDataSetDefinitionHandle getOriginalSyslib(int index);
    public IDataSetDefinitionHandle getOriginalSyslib(int index, boolean includeDefaultValueIfMissing);
    public Processor getProcessor(int index);
    public Processor getProcessor(int index, boolean includeDefaultValueIfMissing);
    public String getShipalias(int index);
    public String getShipalias(int index, boolean includeDefaultValueIfMissing);
    public IDataSetDefinitionHandle getSyslib(int index);
    public IDataSetDefinitionHandle getSyslib(int index, boolean includeDefaultValueIfMissing);
    /**
     * These testers mirror the getters, again in unflagged and flagged pairs. Unlike description
     * and name, whose getters appear only with the flag, both forms are declared here.
     */
    @Override public boolean hasDescription();
    @Override public boolean hasDescription(boolean includeDefaultValueIfMissing);
    @Override public boolean hasName();
    @Override public boolean hasName(boolean includeDefaultValueIfMissing);

    /**
     * hasItemtype, hasFolders, hasExtension and hasLanguage have no flagged overload and no
     * getItemtype or getFolders counterpart in this interface. Note that hasExtension() and
     * hasExtension(int) test different things: the item's extension object and one detail's
     * extension string.
     */
    @Override public boolean hasItemtype();
    @Override public boolean hasFolders();
    @Override public boolean hasExtension();
    @Override public boolean hasLanguage();
    @Override public boolean hasComponentHandle();
    @Override public boolean hasComponentHandle(boolean includeDefaultValueIfMissing);
    @Override public boolean hasComponentName();
    @Override public boolean hasComponentName(boolean includeDefaultValueIfMissing);
    @Override public boolean hasFolderVersionable();
    @Override public boolean hasFolderVersionable(boolean includeDefaultValueIfMissing);
    @Override public boolean hasFolderItem();
    @Override public boolean hasFolderItem(boolean autoresolve);
    @Override public boolean hasFolderName();
    @Override public boolean hasFolderName(boolean includeDefaultValueIfMissing);
    @Override public boolean hasFolderNameExtended();
    @Override public boolean hasFolderNameExtended(boolean includeDefaultValueIfMissing);
    @Override public boolean hasProjectName();
    @Override public boolean hasProjectName(boolean includeDefaultValueIfMissing);
    @Override public boolean hasFileVersionable();
    @Override public boolean hasFileVersionable(boolean includeDefaultValueIfMissing);
    @Override public boolean hasFileItem();
    @Override public boolean hasFileItem(boolean autoresolve);
    @Override public boolean hasFileName();
    @Override public boolean hasFileName(boolean includeDefaultValueIfMissing);
    @Override public boolean hasJclin();
    @Override public boolean hasJclin(boolean includeDefaultValueIfMissing);
    @Override public boolean hasIgnore();
    @Override public boolean hasIgnore(boolean includeDefaultValueIfMissing);

    @Override public boolean hasAlias();
    @Override public boolean hasAlias(boolean includeDefaultValueIfMissing);
    @Override public boolean hasClazz();
    @Override public boolean hasClazz(boolean includeDefaultValueIfMissing);
    @Override public boolean hasCsect();
    @Override public boolean hasCsect(boolean includeDefaultValueIfMissing);
    @Override public boolean hasDeleted();
    @Override public boolean hasDeleted(boolean includeDefaultValueIfMissing);
    @Override public boolean hasDisttype();
    @Override public boolean hasDisttype(boolean includeDefaultValueIfMissing);
    @Override public boolean hasFmid();
    @Override public boolean hasFmid(boolean includeDefaultValueIfMissing);
    @Override public boolean hasHfsdata();
    @Override public boolean hasHfsdata(boolean includeDefaultValueIfMissing);
    @Override public boolean hasHfspath();
    @Override public boolean hasHfspath(boolean includeDefaultValueIfMissing);
    @Override public boolean hasLeparm();
    @Override public boolean hasLeparm(boolean includeDefaultValueIfMissing);
    @Override public boolean hasMcsclass();
    @Override public boolean hasMcsclass(boolean includeDefaultValueIfMissing);
    @Override public boolean hasModule();
    @Override public boolean hasModule(boolean includeDefaultValueIfMissing);
    @Override public boolean hasOriginalFmid();
    @Override public boolean hasOriginalFmid(boolean includeDefaultValueIfMissing);
    @Override public boolean hasOriginalStateId();
    @Override public boolean hasOriginalStateId(boolean includeDefaultValueIfMissing);
    @Override public boolean hasTransform();
    @Override public boolean hasTransform(boolean includeDefaultValueIfMissing);
    @Override public boolean hasUpdated();
    @Override public boolean hasUpdated(boolean includeDefaultValueIfMissing);
    @Override public boolean hasVpl();
    @Override public boolean hasVpl(boolean includeDefaultValueIfMissing);

    /**
     * hasPackagingDetails tests the detail list as a whole. The hasPackagingDetail overloads test
     * a single entry, by definition name or by index, with the same String-versus-int overload
     * selection as getPackagingDetail.
     */
    @Override public boolean hasPackagingDetails();
    @Override public boolean hasPackagingDetails(boolean includeDefaultValueIfMissing);
    public boolean hasPackagingDetail(String definitionName);
    public boolean hasPackagingDetail(String definitionName, boolean includeDefaultValueIfMissing);
    public boolean hasPackagingDetail(int index);
    public boolean hasPackagingDetail(int index, boolean includeDefaultValueIfMissing);
    /**
     * The per-detail testers follow the getters field for field and are keyed only by index; there
     * is no name-keyed has method for an individual detail field.
     */
    public boolean hasBinary(int index);
    public boolean hasBinary(int index, boolean includeDefaultValueIfMissing);
    public boolean hasDistlib(int index);
    public boolean hasDistlib(int index, boolean includeDefaultValueIfMissing);
    public boolean hasDistname(int index);
    public boolean hasDistname(int index, boolean includeDefaultValueIfMissing);
    public boolean hasExtension(int index);
    public boolean hasExtension(int index, boolean includeDefaultValueIfMissing);
    public boolean hasFmidoverride(int index);
    public boolean hasFmidoverride(int index, boolean includeDefaultValueIfMissing);
    public boolean hasFolder(int index);
    public boolean hasFolder(int index, boolean includeDefaultValueIfMissing);
    public boolean hasId(int index);
    public boolean hasId(int index, boolean includeDefaultValueIfMissing);
    public boolean hasLocation(int index);
    public boolean hasLocation(int index, boolean includeDefaultValueIfMissing);
    public boolean hasMcstype(int index);
    public boolean hasMcstype(int index, boolean includeDefaultValueIfMissing);
    public boolean hasOriginalDistlib(int index);
    public boolean hasOriginalDistlib(int index, boolean includeDefaultValueIfMissing);
    public boolean hasOriginalFmidoverride(int index);
    public boolean hasOriginalFmidoverride(int index, boolean includeDefaultValueIfMissing);
    public boolean hasOriginalSyslib(int index);
    public boolean hasOriginalSyslib(int index, boolean includeDefaultValueIfMissing);
    public boolean hasProcessor(int index);
    public boolean hasProcessor(int index, boolean includeDefaultValueIfMissing);
    public boolean hasShipalias(int index);
    public boolean hasShipalias(int index, boolean includeDefaultValueIfMissing);
    public boolean hasSyslib(int index);
    public boolean hasSyslib(int index, boolean includeDefaultValueIfMissing);
    /**
     * Only jclin and ignore have an unflagged isX form; deleted, transform, updated and vpl below
     * are declared only with autoresolve. isBinary is the only per-detail isX method and takes an
     * index.
     */
    @Override public boolean isJclin();
    @Override public boolean isJclin(boolean autoresolve);
    @Override public boolean isIgnore();
    @Override public boolean isIgnore(boolean autoresolve);

    @Override public boolean isDeleted(boolean autoresolve);
    @Override public boolean isTransform(boolean autoresolve);
    @Override public boolean isUpdated(boolean autoresolve);
    @Override public boolean isVpl(boolean autoresolve);
    public boolean isBinary(int index);
    public boolean isBinary(int index, boolean autoresolve);

    /**
     * setExtension is overloaded three ways: this form stores the IPackagingExtension object,
     * while setExtension(int, String) and setExtension(String, String) write one detail's
     * extension string by index or by name.
     */
    @Override public void setExtension(IPackagingExtension<?, ?> packagingExtension);
    @Override public void setLanguage(ILanguageDefinition language);
    @Override public void setComponentHandle(IComponentHandle componentHandle);
    @Override public void setComponentName(String componentName);
    @Override public void setFolderVersionable(IVersionable folderVersionable);
    @Override public void setFolderName(String folderName);
    @Override public void setFolderNameExtended(String folderNameExtended);
    @Override public void setProjectName(String projectName);
    @Override public void setFileVersionable(IVersionable fileVersionable);
    @Override public void setFileName(String fileName);
    @Override public void setJclin(Boolean jclin);
    @Override public void setIgnore(Boolean ignore);

    /**
     * The parameter type matches what getPackagingDetails returns, so a list read from one item
     * can be passed straight to another; the parameter is named infoUnits rather than details.
     */
    @Override public void setPackagingDetails(List<IPackagingDetailDefinitionHandle> infoUnits);
    /**
     * Each per-detail setter comes as an index-keyed and a name-keyed pair. Passing an int selects
     * the index form and passing a String selects the name form, with the value as the second
     * argument in both.
     */
    public void setBinary(int index, Boolean binary);
    public void setBinary(String name, Boolean binary);
    @Override public void setDescription(int index, String description); // definitionIndex
    @Override public void setDescription(String name, String description); // definitionName
    public void setDistlib(int index, IDataSetDefinitionHandle distlib);
    public void setDistlib(String name, IDataSetDefinitionHandle distlib);
    public void setDistname(int index, String distname);
    public void setDistname(String name, String distname);
    public void setExtension(int index, String extension);
    public void setExtension(String name, String extension);
    public void setFmidoverride(int index, IFunctionDefinitionHandle fmidoverride);
    public void setFmidoverride(String name, IFunctionDefinitionHandle fmidoverride);
    public void setFolder(int index, String folder);
    public void setFolder(String name, String folder);
    public void setId(int index, Id id);
    public void setId(String name, Id id);
    public void setLocation(int index, IDataSetDefinitionHandle location);
    public void setLocation(String name, IDataSetDefinitionHandle location);
    /**
     * setName and setDescription are the only per-detail setters that override inherited
     * declarations; the others are added by this interface.
     */
    @Override public void setName(int index, String name); // definitionIndex & name
    /**
     * Both parameters are Strings, so argument order matters: swapping them still compiles and
     * picks this same overload.
     */
    @Override public void setName(String name, String name1); // definitionName & name
    public void setMcstype(int index, Mcstype mcstype);
    public void setMcstype(String name, Mcstype mcstype);
    public void setOriginalDistlib(int index, IDataSetDefinitionHandle originalDistlib);
    public void setOriginalDistlib(String name, IDataSetDefinitionHandle originalDistlib);
    public void setOriginalFmidoverride(int index, IFunctionDefinitionHandle originalFmidoverride);
    public void setOriginalFmidoverride(String name, IFunctionDefinitionHandle originalFmidoverride);
    public void setOriginalSyslib(int index, IDataSetDefinitionHandle originalSyslib);
    public void setOriginalSyslib(String name, IDataSetDefinitionHandle originalSyslib);
    public void setProcessor(int index, Processor processor);
    public void setProcessor(String name, Processor processor);
    public void setShipalias(int index, String shipalias);
    public void setShipalias(String name, String shipalias);
    public void setSyslib(int index, IDataSetDefinitionHandle syslib);
    public void setSyslib(String name, IDataSetDefinitionHandle syslib);

    public String toFolderPath();
    @Override public String toAncientFormat();
    @Override public String toFilePath();
    @Override public String toName();
    @Override public String toType();
    /**
     * Each of the three toArray methods returns a List<String> for one of the three attributes
     * that init(List, List, List) takes as input.
     */
    @Override public List<String> toArrayAlias();
    @Override public List<String> toArrayCsect();
    @Override public List<String> toArrayLeparm();

    /**
     * The unset methods take no arguments and have no index- or name-keyed counterparts, so in
     * this interface a per-detail value can only be changed through its setters.
     */
    @Override public void unsetDescription();
    @Override public void unsetName();

    @Override public void unsetIgnore();

    @Override public void unsetAlias();
    @Override public void unsetClazz();
    @Override public void unsetCsect();
    @Override public void unsetDeleted();
    @Override public void unsetDisttype();
    @Override public void unsetFmid();
    @Override public void unsetHfsdata();
    @Override public void unsetHfspath();
    @Override public void unsetLeparm();
    @Override public void unsetMcsclass();
    @Override public void unsetModule();
    @Override public void unsetOriginalFmid();
    @Override public void unsetOriginalStateId();
    @Override public void unsetTransform();
    @Override public void unsetUpdated();
    @Override public void unsetVpl();
}
