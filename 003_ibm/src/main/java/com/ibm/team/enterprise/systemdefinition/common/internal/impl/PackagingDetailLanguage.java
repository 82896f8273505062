package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetailDefaults;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingElements;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.PackagingDetailDefinitionImpl;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.PartStatus;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionLogString;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.Auditable;

/**
 * Packaging Detail Language Definition
 * 
 * <ul>
 * <li> Language <i>defaults</i> are supplied at object creation. </li>
 * <li> Optional properties have <i>get</i> and <i>set</i> methods. To find
 * out whether a property has a value, use the <i>has</i> method. </li>
 * </ul>
 * 
 */
public class PackagingDetailLanguage extends PackagingDetailDefinitionImpl implements IPackagingDetailDefinition,
        IPackagingDetail {
    /**
     * Every setter calls dbg.isDebug(), including the setters run from the constructors. This must
     * therefore be non-null and assigned before any setter runs; a null debugger makes
     * construction throw NullPointerException.
     */
    private final IDebugger dbg;
    /**
     * Taken from the runtime class, so a subclass logs under its own name. It is assigned before
     * any setter runs because Debug.inout uses it.
     */
    private final String simpleName;
    /**
     * Each instance gets its own defaults object, but only the constructor that takes just a
     * debugger applies it.
     */
    private final IPackagingDetailDefaults packagingDefaults;

    /**
     * Kept in this class rather than in the inherited model. It starts false and changes only
     * through setAdded.
     */
    private boolean added;

    /**
     * Constructor
     */
    public PackagingDetailLanguage() {
        // Each object built this way gets its own new Debugger rather than sharing one.
        this(new Debugger());
    }

    /**
     * Constructor
     * 
     * @param dbg
     *            <code>IDebugger</code>
     * 
     */
    public PackagingDetailLanguage(final IDebugger dbg) {
        super();

        // Must come before initNew and the defaults, since any setter they call reads dbg and
        // simpleName.
        this.dbg = dbg;

        simpleName = getClass().getSimpleName();

        packagingDefaults = new PackagingDetailLanguageDefaults();

        // The defaults run after initNew, so nothing later in this constructor overwrites what
        // they set.
        initNew();

        // establish language defaults
        packagingDefaults.execute(this);

        // Setup runs last, so any logging done by setters during construction happens before
        // Debug.setup for this object.
        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Constructor
     * 
     * @param packagingDetail
     */
    public PackagingDetailLanguage(final IPackagingDetailDefinition packagingDetail) {
        // Same as the two-argument form, with a new Debugger.
        this(packagingDetail, new Debugger());
    }

    /**
     * Constructor
     * 
     * @param packagingDetail
     * @param dbg
     * 
     */
    public PackagingDetailLanguage(final IPackagingDetailDefinition packagingDetail, final IDebugger dbg) {
        super();

        this.dbg = dbg;

        simpleName = getClass().getSimpleName();

        packagingDefaults = new PackagingDetailLanguageDefaults();

        // There is no initNew call and no language defaults on this path; every attribute comes
        // from copy. A null packagingDetail takes copy's reset branch, which uses the
        // IPackagingElements defaults and empty strings, not PackagingDetailLanguageDefaults.
        copy(packagingDetail);

        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Makes this object a full copy of original, including item id, state id, audit data and
     * working-copy state. A null original resets this object instead of failing. Returns this so
     * calls can be chained.
     */
    @Override
    public final IPackagingDetail copy(final IPackagingDetailDefinition original) {
        // Null resets to the generic IPackagingElements defaults, with blank strings and added
        // false. Blanks count as unset, so afterwards the has methods for description, name,
        // distname, extension, folder and shipalias return false.
        if (original == null) {
            initNew();

            setDescription(""); //$NON-NLS-1$
            setName(""); //$NON-NLS-1$

            setAdded(false);
            setBinary(IPackagingElements.EDEFAULT_PACKAGING_BINARY);
            setDistlib(IPackagingElements.EDEFAULT_PACKAGING_DISTLIB);
            setDistname(""); //$NON-NLS-1$
            setExtension(""); //$NON-NLS-1$
            setFmidoverride(IPackagingElements.EDEFAULT_PACKAGING_FMIDOVERRIDE);
            setFolder(""); //$NON-NLS-1$
            setId(IPackagingElements.EDEFAULT_PACKAGING_ID);
            setLocation(IPackagingElements.EDEFAULT_PACKAGING_LOCATION);
            setMcstype(IPackagingElements.EDEFAULT_PACKAGING_MCSTYPE);
            setOriginalDistlib(IPackagingElements.EDEFAULT_PACKAGING_ORIGINALDISTLIB);
            setOriginalFmidoverride(IPackagingElements.EDEFAULT_PACKAGING_ORIGINALFMIDOVERRIDE);
            setOriginalSyslib(IPackagingElements.EDEFAULT_PACKAGING_ORIGINALSYSLIB);
            setProcessor(IPackagingElements.EDEFAULT_PACKAGING_PROCESSOR);
            setShipalias(""); //$NON-NLS-1$
            setSyslib(IPackagingElements.EDEFAULT_PACKAGING_SYSLIB);
        } else {
            /*-
             * Repackage.Literals ...
             */
            setArchived(original.isArchived());
            setContextId(original.getContextId());
            setDescription(original.getDescription());
            setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
            setImmutable(original.isImmutable());
            // Item id and state id are copied, so the result refers to the same repository item
            // and state as original.
            setItemId(original.getItemId());
            setMigratedItemId(original.getMigratedItemId());
            setMigratedStateId(original.getMigratedStateId());
            setModifiedBy(original.getModifiedBy());
            // The modified time comes from getRequestedModified.
            setModified(original.getRequestedModified());
            setName(original.getName());
            setNonImpacting(original.isNonImpacting());
            setOrigin(original.getOrigin());
            setProjectArea(original.getProjectArea());
            setRedactedCopy(original.isRedactedCopy());
            setStateId(original.getStateId());
            setWorkingCopy(original.isWorkingCopy());

            /*-
             * Package others ...
             */
            if (original instanceof IPackagingDetail) {
                setAdded(((IPackagingDetail) original).isAdded());
            } else {
                setAdded(false);
            }
            setBinary(original.getBinary());
            setDistlib(original.getDistlib());
            setDistname(original.getDistname());
            setExtension(original.getExtension());
            setFmidoverride(original.getFmidoverride());
            setFolder(original.getFolder());
            setId(original.getId());
            setLocation(original.getLocation());
            setMcstype(original.getMcstype());
            setOriginalDistlib(original.getOriginalDistlib());
            setOriginalFmidoverride(original.getOriginalFmidoverride());
            setOriginalSyslib(original.getOriginalSyslib());
            setProcessor(original.getProcessor());
            setShipalias(original.getShipalias());
            setSyslib(original.getSyslib());

            // Reads the working-copy flag just copied from original, so predecessors are copied
            // only when original is a working copy.
            if (isWorkingCopy()) {
                final Auditable auditableThis = this;
                // original must also be an Auditable here; otherwise the cast throws
                // ClassCastException.
                final Auditable auditableThat = ((Auditable) original);
                auditableThis.setWorkingCopyPredecessor(auditableThat.getWorkingCopyPredecessor());
                auditableThis.setWorkingCopyMergePredecessor(auditableThat.getWorkingCopyMergePredecessor());
                auditableThis.setPredecessor(auditableThat.getPredecessor());
                auditableThis.setMergePredecessor(auditableThat.getMergePredecessor());
                protect();
            }
        }

        return this;
    }

    /**
     * Copies content and descriptive attributes but keeps this object's own identity. Item id,
     * state id, migrated ids, immutable, modified data, redacted and working-copy state are not
     * taken from original. original must be non-null because it is dereferenced at once. Returns
     * this.
     */
    @Override
    public final IPackagingDetail duplicate(final IPackagingDetailDefinition original) {
        setArchived(original.isArchived());
        setContextId(original.getContextId());
        setDescription(original.getDescription());
        setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
        setName(original.getName());
        setNonImpacting(original.isNonImpacting());
        setOrigin(original.getOrigin());
        setProjectArea(original.getProjectArea());

        /*-
         * Package others ...
         */
        if (original instanceof IPackagingDetail) {
            setAdded(((IPackagingDetail) original).isAdded());
        }
        setBinary(original.getBinary());
        setDistlib(original.getDistlib());
        setDistname(original.getDistname());
        setExtension(original.getExtension());
        setFmidoverride(original.getFmidoverride());
        setFolder(original.getFolder());
        setId(original.getId());
        setLocation(original.getLocation());
        setMcstype(original.getMcstype());
        setOriginalDistlib(original.getOriginalDistlib());
        setOriginalFmidoverride(original.getOriginalFmidoverride());
        setOriginalSyslib(original.getOriginalSyslib());
        setProcessor(original.getProcessor());
        setShipalias(original.getShipalias());
        setSyslib(original.getSyslib());

        return this;
    }

    /**
     * The copy gets a new Debugger, not this object's dbg. It is built through copy, so it also
     * takes this object's identity and working-copy state.
     */
    @Override
    public final IPackagingDetail newCopy() {
        return new PackagingDetailLanguage(this);
    }

    /**
     * A fresh object with language defaults and a new Debugger; nothing is taken from this one.
     */
    @Override
    public final ISystemDefinition newInstance() {
        return new PackagingDetailLanguage();
    }

    /**
     * Applies updated on top of this object. Item, state and migrated ids are taken from updated.
     * Immutable, modified data, redacted and working-copy state keep this object's values, and no
     * predecessors are copied. updated must be non-null. Returns this.
     */
    @Override
    public final IPackagingDetail update(final IPackagingDetailDefinition updated) {
        /*-
         * Repackage.Literals ...
         */
        setArchived(updated.isArchived());
        setContextId(updated.getContextId());
        setDescription(updated.getDescription());
        setIgnoredOnceForBuild(updated.isIgnoredOnceForBuild());
        setItemId(updated.getItemId());
        setMigratedItemId(updated.getMigratedItemId());
        setMigratedStateId(updated.getMigratedStateId());
        setName(updated.getName());
        setNonImpacting(updated.isNonImpacting());
        setOrigin(updated.getOrigin());
        setProjectArea(updated.getProjectArea());
        setStateId(updated.getStateId());

        /*-
         * Update others ...
         */
        if (updated instanceof IPackagingDetail) {
            setAdded(((IPackagingDetail) updated).isAdded());
        }
        setBinary(updated.getBinary());
        setDistlib(updated.getDistlib());
        setDistname(updated.getDistname());
        setExtension(updated.getExtension());
        setFmidoverride(updated.getFmidoverride());
        setFolder(updated.getFolder());
        setId(updated.getId());
        setLocation(updated.getLocation());
        setMcstype(updated.getMcstype());
        setOriginalDistlib(updated.getOriginalDistlib());
        setOriginalFmidoverride(updated.getOriginalFmidoverride());
        setOriginalSyslib(updated.getOriginalSyslib());
        setProcessor(updated.getProcessor());
        setShipalias(updated.getShipalias());
        setSyslib(updated.getSyslib());

        return this;
    }

    /**
     * The string value of the <i>description</i> attribute. Uses inherited
     * type; the local flag is ignored.
     * 
     * @param local
     *            <code>boolean</code>
     * @return String
     */
    @Override
    public final String getDescription(final boolean local) {
        return getDescription();
    }

    /**
     * The string value of the <i>name</i> attribute. Uses inherited type; the
     * local flag is ignored.
     * 
     * @param local
     *            <code>boolean</code>
     * @return String
     */
    @Override
    public final String getName(final boolean local) {
        return getName();
    }

    @Override
    public final IDebugger getDbg() {
        return dbg;
    }

    /**
     * The string value of the <i>uuid</i> attribute. May be null.
     * 
     * @return String
     */
    @Override
    public final String getUuid() {
        return getItemId() == null ? null : getItemId().getUuidValue();
    }

    /**
     * Get the <i>binary</i> attribute.
     * 
     * @return {@link Boolean}
     */
    @Override
    public final Boolean getBinary(final boolean local) {
        return getBinary();
    }

    /**
     * Get the <i>distlib</i> attribute.
     * 
     * @return {@link IDataSetDefinitionHandle}
     */
    @Override
    public final IDataSetDefinitionHandle getDistlib(final boolean local) {
        return getDistlib();
    }

    /**
     * Get the <i>distname</i> attribute.
     * 
     * @return {@link String}
     */
    @Override
    public final String getDistname(final boolean local) {
        return getDistname();
    }

    /**
     * Get the <i>extension</i> attribute.
     * 
     * @return {@link String}
     */
    @Override
    public final String getExtension(final boolean local) {
        return getExtension();
    }

    /**
     * Get the <i>fmidoverride</i> attribute.
     * 
     * @return {@link IFunctionDefinitionHandle}
     */
    @Override
    public final IFunctionDefinitionHandle getFmidoverride(final boolean local) {
        return getFmidoverride();
    }

    /**
     * Get the <i>folder</i> attribute.
     * 
     * @return {@link String}
     */
    @Override
    public final String getFolder(final boolean local) {
        return getFolder();
    }

    /**
     * Get the <i>id</i> attribute.
     * 
     * @return {@link Id}
     */
    @Override
    public final Id getId(final boolean local) {
        return getId();
    }

    /**
     * Get the <i>location</i> attribute.
     * 
     * @return {@link IDataSetDefinitionHandle}
     */
    @Override
    public final IDataSetDefinitionHandle getLocation(final boolean local) {
        return getLocation();
    }

    /**
     * Get the <i>mcstype</i> attribute.
     * 
     * @return {@link Mcstype}
     */
    @Override
    public final Mcstype getMcstype(final boolean local) {
        return getMcstype();
    }

    /**
     * Get the <i>originalDistlib</i> attribute.
     * 
     * @return {@link IDataSetDefinitionHandle}
     */
    @Override
    public final IDataSetDefinitionHandle getOriginalDistlib(final boolean local) {
        return getOriginalDistlib();
    }

    /**
     * Get the <i>originalFmidoverride</i> attribute.
     * 
     * @return {@link IFunctionDefinitionHandle}
     */
    @Override
    public final IFunctionDefinitionHandle getOriginalFmidoverride(final boolean local) {
        return getOriginalFmidoverride();
    }

    /**
     * Get the <i>originalSyslib</i> attribute.
     * 
     * @return {@link IDataSetDefinitionHandle}
     */
    @Override
    public final IDataSetDefinitionHandle getOriginalSyslib(final boolean local) {
        return getOriginalSyslib();
    }

    /**
     * Get the <i>processor</i> attribute.
     * 
     * @return {@link Processor}
     */
    @Override
    public final Processor getProcessor(final boolean local) {
        return getProcessor();
    }

    /**
     * Get the <i>shipalias</i> attribute.
     * 
     * @return {@link String}
     */
    @Override
    public final String getShipalias(final boolean local) {
        return getShipalias();
    }

    /**
     * Get the <i>syslib</i> attribute.
     * 
     * @return {@link IDataSetDefinitionHandle}
     */
    @Override
    public final IDataSetDefinitionHandle getSyslib(final boolean local) {
        return getSyslib();
    }

    /**
     * Return whether this type has a set <i>description</i> property.
     * 
     * @return boolean
     */
    @Override
    public final boolean hasDescription() {
        return Verification.isNonBlank(getDescription());
    }

    /**
     * Return whether this type has a set <i>description</i> property.
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasDescription(final boolean local) {
        return Verification.isNonBlank(getDescription(local));
    }

    /**
     * Return whether this type has a set <i>name</i> property.
     * 
     * @return boolean
     */
    @Override
    public final boolean hasName() {
        return Verification.isNonBlank(getName());
    }

    /**
     * Return whether this type has a set <i>name</i> property.
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasName(final boolean local) {
        return Verification.isNonBlank(getName(local));
    }

    /**
     * return whether this type has a set <i>binary</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasBinary() {
        return Verification.isNonNull(getBinary());
    }

    /**
     * return whether this type has a set <i>binary</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasBinary(final boolean local) {
        return Verification.isNonNull(getBinary(local));
    }

    /**
     * return whether this type has a set <i>distlib</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasDistlib() {
        return Verification.isNonNull(getDistlib());
    }

    /**
     * return whether this type has a set <i>distlib</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasDistlib(final boolean local) {
        return Verification.isNonNull(getDistlib(local));
    }

    /**
     * return whether this type has a set <i>distname</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasDistname() {
        return Verification.isNonBlank(getDistname());
    }

    /**
     * return whether this type has a set <i>distname</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasDistname(final boolean local) {
        return Verification.isNonBlank(getDistname(local));
    }

    /**
     * return whether this type has a set <i>extension</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasExtension() {
        return Verification.isNonBlank(getExtension());
    }

    /**
     * return whether this type has a set <i>extension</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasExtension(final boolean local) {
        return Verification.isNonBlank(getExtension(local));
    }

    /**
     * return whether this type has a set <i>fmidoverride</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasFmidoverride() {
        return Verification.isNonNull(getFmidoverride());
    }

    /**
     * return whether this type has a set <i>fmidoverride</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasFmidoverride(final boolean local) {
        return Verification.isNonNull(getFmidoverride(local));
    }

    /**
     * return whether this type has a set <i>folder</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasFolder() {
        return Verification.isNonBlank(getFolder());
    }

    /**
     * return whether this type has a set <i>folder</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasFolder(final boolean local) {
        return Verification.isNonBlank(getFolder(local));
    }

    /**
     * return whether this type has a set <i>id</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasId() {
        return Verification.isNonNull(getId());
    }

    /**
     * return whether this type has a set <i>id</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasId(final boolean local) {
        return Verification.isNonNull(getId(local));
    }

    /**
     * return whether this type has a set <i>location</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasLocation() {
        return Verification.isNonNull(getLocation());
    }

    /**
     * return whether this type has a set <i>location</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasLocation(final boolean local) {
        return Verification.isNonNull(getLocation(local));
    }

    /**
     * return whether this type has a set <i>mcstype</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasMcstype() {
        return Verification.isNonNull(getMcstype());
    }

    /**
     * return whether this type has a set <i>mcstype</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasMcstype(final boolean local) {
        return Verification.isNonNull(getMcstype(local));
    }

    /**
     * return whether this type has a set <i>originalDistlib</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasOriginalDistlib() {
        return Verification.isNonNull(getOriginalDistlib());
    }

    /**
     * return whether this type has a set <i>originalDistlib</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasOriginalDistlib(final boolean local) {
        return Verification.isNonNull(getOriginalDistlib(local));
    }

    /**
     * return whether this type has a set <i>originalFmidoverride</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasOriginalFmidoverride() {
        return Verification.isNonNull(getOriginalFmidoverride());
    }

    /**
     * return whether this type has a set <i>originalFmidoverride</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasOriginalFmidoverride(final boolean local) {
        return Verification.isNonNull(getOriginalFmidoverride(local));
    }

    /**
     * return whether this type has a set <i>originalSyslib</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasOriginalSyslib() {
        return Verification.isNonNull(getOriginalSyslib());
    }

    /**
     * return whether this type has a set <i>originalSyslib</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasOriginalSyslib(final boolean local) {
        return Verification.isNonNull(getOriginalSyslib(local));
    }

    /**
     * return whether this type has a set <i>processor</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasProcessor() {
        return Verification.isNonNull(getProcessor());
    }

    /**
     * return whether this type has a set <i>processor</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasProcessor(final boolean local) {
        return Verification.isNonNull(getProcessor(local));
    }

    /**
     * return whether this type has a set <i>shipalias</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasShipalias() {
        return Verification.isNonBlank(getShipalias());
    }

    /**
     * return whether this type has a set <i>shipalias</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasShipalias(final boolean local) {
        return Verification.isNonBlank(getShipalias(local));
    }

    /**
     * return whether this type has a set <i>syslib</i> property
     * 
     * @return boolean
     */
    @Override
    public final boolean hasSyslib() {
        return Verification.isNonNull(getSyslib());
    }

    /**
     * return whether this type has a set <i>syslib</i> property
     * 
     * @param local
     *            boolean
     * @return boolean
     */
    @Override
    public final boolean hasSyslib(final boolean local) {
        return Verification.isNonNull(getSyslib(local));
    }

    @Override
    public boolean isAdded() {
        return this.added;
    }

    /**
     * Returns the value of the '<em><b>Binary</b></em>' attribute.
     * 
     * @param local
     *            ignored; the inherited attribute is returned.
     * @return the value of the '<em>Binary</em>' attribute.
     */
    @Override
    public final boolean isBinary(final boolean local) {
        return getBinary(local);
    }

    /**
     * @param description
     *            String
     */
    @Override
    public final void setDescription(final String description) {
        super.setDescription(description);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(description));
        }
    }

    /**
     * @param name
     *            String
     */
    @Override
    public final void setName(final String name) {
        super.setName(name);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(name));
        }
    }

    /**
     * @param binary
     *            {@link Boolean}
     */
    @Override
    public final void setBinary(final Boolean binary) {
        super.setBinary(binary);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(binary));
        }
    }

    /**
     * @param distlib
     *            {@link IDataSetDefinitionHandle}
     */
    @Override
    public final void setDistlib(final IDataSetDefinitionHandle distlib) {
        super.setDistlib(distlib);
        if (dbg.isDebug()) {
            // Handle values are logged through SystemDefinitionLogString, while plain values go
            // through LogString.
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), SystemDefinitionLogString.valueOf(distlib));
        }
    }

    /**
     * @param distname
     *            {@link String}
     */
    @Override
    public final void setDistname(final String distname) {
        super.setDistname(distname);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(distname));
        }
    }

    /**
     * @param extension
     *            {@link String}
     */
    @Override
    public final void setExtension(final String extension) {
        super.setExtension(extension);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(extension));
        }
    }

    /**
     * @param fmidoverride
     *            {@link IFunctionDefinitionHandle}
     */
    @Override
    public final void setFmidoverride(final IFunctionDefinitionHandle fmidoverride) {
        super.setFmidoverride(fmidoverride);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), SystemDefinitionLogString.valueOf(fmidoverride));
        }
    }

    /**
     * @param folder
     *            {@link String}
     */
    @Override
    public final void setFolder(final String folder) {
        super.setFolder(folder);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(folder));
        }
    }

    /**
     * @param id
     *            {@link Id}
     */
    @Override
    public final void setId(final Id id) {
        super.setId(id);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(id));
        }
    }

    /**
     * @param location
     *            {@link IDataSetDefinitionHandle}
     */
    @Override
    public final void setLocation(final IDataSetDefinitionHandle location) {
        super.setLocation(location);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), SystemDefinitionLogString.valueOf(location));
        }
    }

    /**
     * @param mcstype
     *            {@link Mcstype}
     */
    @Override
    public final void setMcstype(final Mcstype mcstype) {
        super.setMcstype(mcstype);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(mcstype));
        }
    }

    /**
     * @param originalDistlib
     *            {@link IDataSetDefinitionHandle}
     */
    @Override
    public final void setOriginalDistlib(final IDataSetDefinitionHandle originalDistlib) {
        super.setOriginalDistlib(originalDistlib);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), SystemDefinitionLogString.valueOf(originalDistlib));
        }
    }

    /**
     * @param originalFmidoverride
     *            {@link IFunctionDefinitionHandle}
     */
    @Override
    public final void setOriginalFmidoverride(final IFunctionDefinitionHandle originalFmidoverride) {
        super.setOriginalFmidoverride(originalFmidoverride);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), SystemDefinitionLogString.valueOf(originalFmidoverride));
        }
    }

    /**
     * @param originalSyslib
     *            {@link IDataSetDefinitionHandle}
     */
    @Override
    public final void setOriginalSyslib(final IDataSetDefinitionHandle originalSyslib) {
        super.setOriginalSyslib(originalSyslib);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), SystemDefinitionLogString.valueOf(originalSyslib));
        }
    }

    /**
     * @param processor
     *            {@link Processor}
     */
    @Override
    public final void setProcessor(final Processor processor) {
        super.setProcessor(processor);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(processor));
        }
    }

    /**
     * @param shipalias
     *            {@link String}
     */
    @Override
    public final void setShipalias(final String shipalias) {
        super.setShipalias(shipalias);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(shipalias));
        }
    }

    /**
     * @param syslib
     *            {@link IDataSetDefinitionHandle}
     */
    @Override
    public final void setSyslib(final IDataSetDefinitionHandle syslib) {
        super.setSyslib(syslib);
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), SystemDefinitionLogString.valueOf(syslib));
        }
    }

    /**
     * Only the field is written; no inherited setter is involved.
     */
    @Override
    public final void setAdded(final boolean added) {
        this.added = added;
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(added));
        }
    }

    /**
     * @param uuid
     *            {@link String}
     */
    @Override
    public final void setUuid(final String uuid) {
        // A null uuid clears the item id. Any other value is parsed by UUID.valueOf, and any
        // exception from parsing reaches the caller before anything is logged.
        super.setItemId(uuid == null ? null : UUID.valueOf(uuid));
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() { // NOPMD
                    }.getName(), LogString.valueOf(uuid));
        }
    }

    /**
     * This type has no part status: both getters always return null and both has methods always
     * return false.
     */
    @Override
    public PartStatus getPartStatus() {
        return null;
    }

    @Override
    public PartStatus getPartStatus(boolean local) {
        return null;
    }

    /**
     * Relfile and relfile override likewise never hold a value here: their getters return null and
     * their has methods return false.
     */
    @Override
    public Integer getRelfile() {
        return null;
    }

    @Override
    public Integer getRelfile(boolean local) {
        return null;
    }

    @Override
    public Integer getRelfileOverride() {
        return null;
    }

    @Override
    public Integer getRelfileOverride(boolean local) {
        return null;
    }

    @Override
    public boolean hasPartStatus() {
        return false;
    }

    @Override
    public boolean hasPartStatus(boolean local) {
        return false;
    }

    @Override
    public boolean hasRelfile() {
        return false;
    }

    @Override
    public boolean hasRelfile(boolean local) {
        return false;
    }

    @Override
    public boolean hasRelfileOverride() {
        return false;
    }

    @Override
    public boolean hasRelfileOverride(boolean local) {
        return false;
    }

    /**
     * The argument is discarded, so getPartStatus still returns null afterwards.
     */
    @Override
    public void setPartStatus(PartStatus partStatus) {
    }

    /**
     * The argument is discarded, so getRelfile still returns null afterwards.
     */
    @Override
    public void setRelfile(Integer relfile) {
    }

    /**
     * The argument is discarded, so getRelfileOverride still returns null afterwards.
     */
    @Override
    public void setRelfileOverride(Integer relfile) {
    }

    @Override
    public final void unsetDescription() {
    }

    @Override
    public final void unsetName() {
    }

    @Override
    public final void unsetBinary() {
    }

    @Override
    public final void unsetDistlib() {
    }

    @Override
    public final void unsetDistname() {
    }

    @Override
    public final void unsetExtension() {
    }

    @Override
    public final void unsetFmidoverride() {
    }

    @Override
    public final void unsetFolder() {
    }

    @Override
    public final void unsetId() {
    }

    @Override
    public final void unsetLocation() {
    }

    @Override
    public final void unsetMcstype() {
    }

    @Override
    public final void unsetOriginalDistlib() {
    }

    @Override
    public final void unsetOriginalFmidoverride() {
    }

    @Override
    public final void unsetOriginalSyslib() {
    }

    @Override
    public final void unsetProcessor() {
    }

    @Override
    public final void unsetShipalias() {
    }

    @Override
    public final void unsetSyslib() {
    }
}
