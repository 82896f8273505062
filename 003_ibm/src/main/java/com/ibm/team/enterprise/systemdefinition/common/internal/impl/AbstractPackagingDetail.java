/*
 * Presents a packaging detail through both the generated definition model and the IPackagingDetail
 * interface by forwarding each getter, has-check, setter and unset method declared here to the
 * wrapped packagingDetail object. The state inherited from PackagingDetailDefinitionImpl is
 * written only through the final super_set helpers, which call the parent setters directly and
 * never touch the wrapped object. As a result, the overridden getters always report
 * packagingDetail's values, not the inherited ones, so the two copies can drift apart. Subclasses
 * must assign packagingDetail before any forwarding method runs, because none of them checks it
 * for null and a missing delegate ends in a NullPointerException.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.PackagingDetailDefinitionImpl;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.PartStatus;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;

/**
 * Abstract wrapper of IPackagingDetail that delegates to the referenced packagingDetail object.
 */
public abstract class AbstractPackagingDetail
    extends PackagingDetailDefinitionImpl
    implements IPackagingDetailDefinition, IPackagingDetail
{
    /**
     * The referenced IPackagingDetail object
     */
    protected IPackagingDetail packagingDetail;

    
    /**
     * Internal helper methods to set the values of the inherited IPackagingDetailDefinition part directly
     */
    protected final void super_setDescription(String newDescription) {
        // Calls the parent implementation explicitly. A plain setDescription call here would be
        // dispatched to the override further down, which writes to packagingDetail and leaves the
        // inherited value unchanged.
        super.setDescription(newDescription);
    }

    /**
     * Like the other super_ helpers, this is final, so a subclass cannot redirect it. It writes
     * only the inherited name, while getName on this object still returns the wrapped object's
     * name, so a value stored here is not visible through this class's own getters.
     */
    protected final void super_setName(String newName) {
        super.setName(newName);
    }

    /**
     * The boxed Boolean is handed to the parent exactly as given, null included. How an absent
     * value is treated is decided by PackagingDetailDefinitionImpl, not by this helper.
     */
    protected final void super_setBinary(Boolean newBinary) {
        super.setBinary(newBinary);
    }

    protected final void super_setDistlib(IDataSetDefinitionHandle newDistlib) {
        super.setDistlib(newDistlib);
    }

    protected final void super_setDistname(String newDistname) {
        super.setDistname(newDistname);
    }

    protected final void super_setExtension(String newExtension) {
        super.setExtension(newExtension);
    }

    protected final void super_setFmidoverride(IFunctionDefinitionHandle newFmidoverride) {
        super.setFmidoverride(newFmidoverride);
    }

    protected final void super_setFolder(String newFolder) {
        super.setFolder(newFolder);
    }

    protected final void super_setId(Id newId) {
        super.setId(newId);
    }

    protected final void super_setLocation(IDataSetDefinitionHandle newLocation) {
        super.setLocation(newLocation);
    }

    protected final void super_setMcstype(Mcstype newMcstype) {
        super.setMcstype(newMcstype);
    }

    protected final void super_setOriginalDistlib(IDataSetDefinitionHandle newOriginalDistlib) {
        super.setOriginalDistlib(newOriginalDistlib);
    }

    /**
     * This class overrides no getter, setter, has-check or unset for the original fmid override.
     * Unlike most fields here, that value is therefore not redirected to packagingDetail, and this
     * helper is the only route shown for writing it.
     */
    protected final void super_setOriginalFmidoverride(IFunctionDefinitionHandle newOriginalFmidoverride) {
        super.setOriginalFmidoverride(newOriginalFmidoverride);
    }

    protected final void super_setOriginalSyslib(IDataSetDefinitionHandle newOriginalSyslib) {
        super.setOriginalSyslib(newOriginalSyslib);
    }

    protected final void super_setProcessor(Processor newProcessor) {
        super.setProcessor(newProcessor);
    }

    protected final void super_setShipalias(String newShipalias) {
        super.setShipalias(newShipalias);
    }

    /**
     * Helpers exist for seventeen inherited values. Part status, relfile and relfile override have
     * none, so this class offers no way to write those three into the inherited part.
     */
    protected final void super_setSyslib(IDataSetDefinitionHandle newSyslib) {
        super.setSyslib(newSyslib);
    }

    /**
     * Every getter reads from packagingDetail alone and never consults the inherited field set
     * through super_setDescription. With packagingDetail still null, the call throws
     * NullPointerException.
     */
    @Override
    public String getDescription() {
        return packagingDetail.getDescription();
    }

    /**
     * The local flag is passed through unchanged. What true or false selects is decided by
     * packagingDetail's implementation, and this wrapper adds no logic of its own.
     */
    @Override
    public String getDescription(boolean local) {
        return packagingDetail.getDescription(local);
    }

    @Override
    public String getName() {
        return packagingDetail.getName();
    }

    @Override
    public String getName(boolean local) {
        return packagingDetail.getName(local);
    }

    /**
     * The debugger is taken from the wrapped object too. This wrapper therefore shares
     * packagingDetail's debugger rather than holding one of its own, and debug settings follow
     * whichever object is assigned.
     */
    @Override
    public IDebugger getDbg() {
        return packagingDetail.getDbg();
    }

    /**
     * Part status, like relfile and relfile override, is read only from the delegate. There is no
     * super_ helper for these three, so the delegate is their sole source through this class.
     */
    @Override
    public PartStatus getPartStatus() {
        return packagingDetail.getPartStatus();
    }

    @Override
    public PartStatus getPartStatus(boolean local) {
        return packagingDetail.getPartStatus(local);
    }

    @Override
    public Integer getRelfile() {
        return packagingDetail.getRelfile();
    }

    @Override
    public Integer getRelfile(boolean local) {
        return packagingDetail.getRelfile(local);
    }

    @Override
    public Integer getRelfileOverride() {
        return packagingDetail.getRelfileOverride();
    }

    @Override
    public Integer getRelfileOverride(boolean local) {
        return packagingDetail.getRelfileOverride(local);
    }

    @Override
    public Boolean getBinary() {
        return packagingDetail.getBinary();
    }

    @Override
    public Boolean getBinary(boolean local) {
        return packagingDetail.getBinary(local);
    }

    @Override
    public IDataSetDefinitionHandle getDistlib() {
        return packagingDetail.getDistlib();
    }

    @Override
    public IDataSetDefinitionHandle getDistlib(boolean local) {
        return packagingDetail.getDistlib(local);
    }

    @Override
    public String getDistname() {
        return packagingDetail.getDistname();
    }

    @Override
    public String getDistname(boolean local) {
        return packagingDetail.getDistname(local);
    }

    @Override
    public String getExtension() {
        return packagingDetail.getExtension();
    }

    @Override
    public String getExtension(boolean local) {
        return packagingDetail.getExtension(local);
    }

    @Override
    public IFunctionDefinitionHandle getFmidoverride() {
        return packagingDetail.getFmidoverride();
    }

    @Override
    public IFunctionDefinitionHandle getFmidoverride(boolean local) {
        return packagingDetail.getFmidoverride(local);
    }

    @Override
    public String getFolder() {
        return packagingDetail.getFolder();
    }

    @Override
    public String getFolder(boolean local) {
        return packagingDetail.getFolder(local);
    }

    @Override
    public Id getId() {
        return packagingDetail.getId();
    }

    @Override
    public Id getId(boolean local) {
        return packagingDetail.getId(local);
    }

    @Override
    public IDataSetDefinitionHandle getLocation() {
        return packagingDetail.getLocation();
    }

    @Override
    public IDataSetDefinitionHandle getLocation(boolean local) {
        return packagingDetail.getLocation(local);
    }

    @Override
    public Mcstype getMcstype() {
        return packagingDetail.getMcstype();
    }

    @Override
    public Mcstype getMcstype(boolean local) {
        return packagingDetail.getMcstype(local);
    }

    /**
     * The original distlib and syslib values are taken from the delegate in the same way as the
     * current ones. Comparing original and current through this object therefore compares two
     * values both held by packagingDetail.
     */
    @Override
    public IDataSetDefinitionHandle getOriginalDistlib() {
        return packagingDetail.getOriginalDistlib();
    }

    @Override
    public IDataSetDefinitionHandle getOriginalDistlib(boolean local) {
        return packagingDetail.getOriginalDistlib(local);
    }

    @Override
    public IDataSetDefinitionHandle getOriginalSyslib() {
        return packagingDetail.getOriginalSyslib();
    }

    @Override
    public IDataSetDefinitionHandle getOriginalSyslib(boolean local) {
        return packagingDetail.getOriginalSyslib(local);
    }

    @Override
    public Processor getProcessor() {
        return packagingDetail.getProcessor();
    }

    @Override
    public Processor getProcessor(boolean local) {
        return packagingDetail.getProcessor(local);
    }

    @Override
    public String getShipalias() {
        return packagingDetail.getShipalias();
    }

    @Override
    public String getShipalias(boolean local) {
        return packagingDetail.getShipalias(local);
    }

    @Override
    public IDataSetDefinitionHandle getSyslib() {
        return packagingDetail.getSyslib();
    }

    @Override
    public IDataSetDefinitionHandle getSyslib(boolean local) {
        return packagingDetail.getSyslib(local);
    }

    /**
     * Has-checks are forwarded as well. Whether a value counts as present is judged by
     * packagingDetail, even when the inherited part has been filled through a super_ helper; for
     * example, after only super_setName("X"), hasName() reports whatever the delegate holds.
     */
    @Override
    public boolean hasDescription() {
        return packagingDetail.hasDescription();
    }

    @Override
    public boolean hasDescription(boolean local) {
        return packagingDetail.hasDescription(local);
    }

    @Override
    public boolean hasName() {
        return packagingDetail.hasName();
    }

    @Override
    public boolean hasName(boolean local) {
        return packagingDetail.hasName(local);
    }

    @Override
    public boolean hasPartStatus() {
        return packagingDetail.hasPartStatus();
    }

    @Override
    public boolean hasPartStatus(boolean local) {
        return packagingDetail.hasPartStatus(local);
    }

    @Override
    public boolean hasRelfile() {
        return packagingDetail.hasRelfile();
    }

    @Override
    public boolean hasRelfile(boolean local) {
        return packagingDetail.hasRelfile(local);
    }

    @Override
    public boolean hasRelfileOverride() {
        return packagingDetail.hasRelfileOverride();
    }

    @Override
    public boolean hasRelfileOverride(boolean local) {
        return packagingDetail.hasRelfileOverride(local);
    }

    @Override
    public boolean hasBinary() {
        return packagingDetail.hasBinary();
    }

    @Override
    public boolean hasBinary(boolean local) {
        return packagingDetail.hasBinary(local);
    }

    @Override
    public boolean hasDistlib() {
        return packagingDetail.hasDistlib();
    }

    @Override
    public boolean hasDistlib(boolean local) {
        return packagingDetail.hasDistlib(local);
    }

    @Override
    public boolean hasDistname() {
        return packagingDetail.hasDistname();
    }

    @Override
    public boolean hasDistname(boolean local) {
        return packagingDetail.hasDistname(local);
    }

    @Override
    public boolean hasExtension() {
        return packagingDetail.hasExtension();
    }

    @Override
    public boolean hasExtension(boolean local) {
        return packagingDetail.hasExtension(local);
    }

    @Override
    public boolean hasFmidoverride() {
        return packagingDetail.hasFmidoverride();
    }

    @Override
    public boolean hasFmidoverride(boolean local) {
        return packagingDetail.hasFmidoverride(local);
    }

    @Override
    public boolean hasFolder() {
        return packagingDetail.hasFolder();
    }

    @Override
    public boolean hasFolder(boolean local) {
        return packagingDetail.hasFolder(local);
    }

    @Override
    public boolean hasId() {
        return packagingDetail.hasId();
    }

    @Override
    public boolean hasId(boolean local) {
        return packagingDetail.hasId(local);
    }

    @Override
    public boolean hasLocation() {
        return packagingDetail.hasLocation();
    }

    @Override
    public boolean hasLocation(boolean local) {
        return packagingDetail.hasLocation(local);
    }

    @Override
    public boolean hasMcstype() {
        return packagingDetail.hasMcstype();
    }

    @Override
    public boolean hasMcstype(boolean local) {
        return packagingDetail.hasMcstype(local);
    }

    @Override
    public boolean hasOriginalDistlib() {
        return packagingDetail.hasOriginalDistlib();
    }

    @Override
    public boolean hasOriginalDistlib(boolean local) {
        return packagingDetail.hasOriginalDistlib(local);
    }

    @Override
    public boolean hasOriginalSyslib() {
        return packagingDetail.hasOriginalSyslib();
    }

    @Override
    public boolean hasOriginalSyslib(boolean local) {
        return packagingDetail.hasOriginalSyslib(local);
    }

    @Override
    public boolean hasProcessor() {
        return packagingDetail.hasProcessor();
    }

    @Override
    public boolean hasProcessor(boolean local) {
        return packagingDetail.hasProcessor(local);
    }

    @Override
    public boolean hasShipalias() {
        return packagingDetail.hasShipalias();
    }

    @Override
    public boolean hasShipalias(boolean local) {
        return packagingDetail.hasShipalias(local);
    }

    @Override
    public boolean hasSyslib() {
        return packagingDetail.hasSyslib();
    }

    @Override
    public boolean hasSyslib(boolean local) {
        return packagingDetail.hasSyslib(local);
    }

    /**
     * isBinary returns a primitive while getBinary returns a boxed value that may be null. Any
     * mapping of an absent binary value to true or false is done inside packagingDetail, not by
     * this wrapper.
     */
    @Override
    public boolean isBinary() {
        return packagingDetail.isBinary();
    }

    @Override
    public boolean isBinary(boolean local) {
        return packagingDetail.isBinary(local);
    }



    /**
     * Setters write only to packagingDetail, and the inherited definition fields keep whatever the
     * super_ helpers last stored. For example, super_setDescription("A") followed by
     * setDescription("B") leaves "A" in the inherited part and "B" in the delegate, and
     * getDescription returns "B".
     */
    @Override
    public void setDescription(String description) {
        packagingDetail.setDescription(description);
    }

    @Override
    public void setName(String name) {
        packagingDetail.setName(name);
    }

    /**
     * Part status, relfile and relfile override can be changed through this class only by these
     * forwarding setters. Any validation or null handling of the argument happens in
     * packagingDetail.
     */
    @Override
    public void setPartStatus(PartStatus partStatus) {
        packagingDetail.setPartStatus(partStatus);
    }

    @Override
    public void setRelfile(Integer relfile) {
        packagingDetail.setRelfile(relfile);
    }

    @Override
    public void setRelfileOverride(Integer relfileOverride) {
        packagingDetail.setRelfileOverride(relfileOverride);
    }

    @Override
    public void setBinary(Boolean binary) {
        packagingDetail.setBinary(binary);
    }

    @Override
    public void setDistlib(IDataSetDefinitionHandle distlib) {
        packagingDetail.setDistlib(distlib);
    }

    @Override
    public void setDistname(String distname) {
        packagingDetail.setDistname(distname);
    }

    @Override
    public void setExtension(String extension) {
        packagingDetail.setExtension(extension);
    }

    @Override
    public void setFmidoverride(IFunctionDefinitionHandle fmidoverride) {
        packagingDetail.setFmidoverride(fmidoverride);
    }

    @Override
    public void setFolder(String folder) {
        packagingDetail.setFolder(folder);
    }

    /**
     * Replacing the id changes only the delegate. Code that reads the inherited id directly,
     * rather than through getId, will not see the new value.
     */
    @Override
    public void setId(Id id) {
        packagingDetail.setId(id);
    }

    @Override
    public void setLocation(IDataSetDefinitionHandle location) {
        packagingDetail.setLocation(location);
    }

    @Override
    public void setMcstype(Mcstype mcstype) {
        packagingDetail.setMcstype(mcstype);
    }

    @Override
    public void setOriginalDistlib(IDataSetDefinitionHandle originalDistlib) {
        packagingDetail.setOriginalDistlib(originalDistlib);
    }

    @Override
    public void setOriginalSyslib(IDataSetDefinitionHandle originalSyslib) {
        packagingDetail.setOriginalSyslib(originalSyslib);
    }

    @Override
    public void setProcessor(Processor processor) {
        packagingDetail.setProcessor(processor);
    }

    @Override
    public void setShipalias(String shipalias) {
        packagingDetail.setShipalias(shipalias);
    }

    @Override
    public void setSyslib(IDataSetDefinitionHandle syslib) {
        packagingDetail.setSyslib(syslib);
    }

    /**
     * Unset calls are forwarded too and clear only the wrapped object's value. This class
     * overrides no unset for description, name, part status, relfile or relfile override.
     */
    @Override
    public void unsetBinary() {
        packagingDetail.unsetBinary();
    }

    @Override
    public void unsetDistlib() {
        packagingDetail.unsetDistlib();
    }

    @Override
    public void unsetDistname() {
        packagingDetail.unsetDistname();
    }

    @Override
    public void unsetExtension() {
        packagingDetail.unsetExtension();
    }

    @Override
    public void unsetFmidoverride() {
        packagingDetail.unsetFmidoverride();
    }

    @Override
    public void unsetFolder() {
        packagingDetail.unsetFolder();
    }

    @Override
    public void unsetId() {
        packagingDetail.unsetId();
    }

    @Override
    public void unsetLocation() {
        packagingDetail.unsetLocation();
    }

    @Override
    public void unsetMcstype() {
        packagingDetail.unsetMcstype();
    }

    @Override
    public void unsetOriginalDistlib() {
        packagingDetail.unsetOriginalDistlib();
    }

    @Override
    public void unsetOriginalSyslib() {
        packagingDetail.unsetOriginalSyslib();
    }

    @Override
    public void unsetProcessor() {
        packagingDetail.unsetProcessor();
    }

    @Override
    public void unsetShipalias() {
        packagingDetail.unsetShipalias();
    }

    /**
     * As with every unset here, only packagingDetail is affected. A syslib stored earlier through
     * super_setSyslib stays in the inherited part after this call.
     */
    @Override
    public void unsetSyslib() {
        packagingDetail.unsetSyslib();
    }

}
