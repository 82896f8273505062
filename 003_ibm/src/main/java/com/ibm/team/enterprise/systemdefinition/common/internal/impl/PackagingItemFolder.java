/*
 * Models a packaging item scoped to one folder. Six folder fields (component handle, component
 * name, folder versionable, folder name, extended folder name, project name) sit on top of the
 * item this one wraps. Each plain getter returns the local field and falls back to the superclass
 * getter when the field is null, while the overload called with true returns the local field
 * alone. copy, duplicate and update pull state from another definition in three tiers: another
 * PackagingItemFolder, any IPackagingItem, or a plain definition. The init methods rebuild the
 * detail list as folder details, then apply uuid-based additions, removals and ordering.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingProperties;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;

import java.util.ArrayList;
import java.util.List;

public class PackagingItemFolder extends AbstractPackagingItemCommon implements IPackagingItemDefinition, IPackagingItem {

    /**
     * Assigned `this` in every constructor and never reassigned, so getFolderItem and getItemLabel
     * always work on this instance itself.
     */
    private final IPackagingItem folderItem;

    /**
     * The six folder fields start from the IPackagingProperties defaults, the same values
     * copy(null) writes back. A null in any of them makes the matching plain getter defer to the
     * superclass.
     */
    private IComponentHandle componentHandle = IPackagingProperties.EDEFAULT_FOLDERITEM_COMPONENTHANDLE;
    private String componentName = IPackagingProperties.EDEFAULT_FOLDERITEM_COMPONENTNAME;
    private IVersionable folderVersionable = IPackagingProperties.EDEFAULT_FOLDERITEM_FOLDERVERSIONABLE;
    private String folderName = IPackagingProperties.EDEFAULT_FOLDERITEM_FOLDERNAME;
    private String folderNameExtended = IPackagingProperties.EDEFAULT_FOLDERITEM_FOLDERNAMEEXTENDED;
    private String projectName = IPackagingProperties.EDEFAULT_FOLDERITEM_PROJECTNAME;

    /**
     * Reuses the wrapped item's debugger, so debug output for this folder item follows the same
     * debug switch as the item it wraps.
     */
    public PackagingItemFolder(IPackagingItem packagingItem) {
        this(packagingItem, packagingItem.getDbg());
    }

    /**
     * Builds a fresh folder item on top of packagingItem, giving the superclass a new
     * PackagingItemFolderDefaults. Item id, origin and project area are then taken from the
     * wrapped item, so the new instance reports the same identity and project area. Debug setup
     * runs only when the debugger is in debug mode.
     */
    public PackagingItemFolder(IPackagingItem packagingItem, IDebugger dbg) {

        super(packagingItem, new PackagingItemFolderDefaults());

        this.folderItem = this;

        setItemId(packagingItem.getItemId());
        setOrigin(packagingItem.getOrigin());
        setProjectArea(packagingItem.getProjectArea());

        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Copy-construction variant that takes the debugger from the wrapped item, not from original.
     */
    public PackagingItemFolder(IPackagingItem packagingItem, IPackagingItem original) {
        this(packagingItem, original, packagingItem.getDbg());
    }

    /**
     * Passes original on to the superclass constructor. Unlike the single-item constructor, it
     * does not set item id, origin or project area itself.
     */
    public PackagingItemFolder(IPackagingItem packagingItem, IPackagingItem original, IDebugger dbg) {

        super(packagingItem, original, new PackagingItemFolderDefaults());

        this.folderItem = this;

        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Returns this after filling it from original. With null it resets every attribute to its
     * folder default. Otherwise it copies audit metadata first, then the packaging fields by tier,
     * then either links predecessors or protects the item. Detail lists and detail states are
     * appended to what this item already holds, not cleared first.
     */
    @Override
    public final IPackagingItem copy(IPackagingItemDefinition original) {
        // A null original means "start blank": initNew runs before any setter, and every folder
        // and packaging attribute, including ignore, gets its EDEFAULT_FOLDERITEM value.
        if (original == null) {
            initNew();
            setDescription(EDEFAULT_FOLDERITEM_DESCRIPTION);
            setName(EDEFAULT_FOLDERITEM_NAME);
            setComponentHandle(EDEFAULT_FOLDERITEM_COMPONENTHANDLE);
            setComponentName(EDEFAULT_FOLDERITEM_COMPONENTNAME);
            setFolderVersionable(EDEFAULT_FOLDERITEM_FOLDERVERSIONABLE);
            setFolderName(EDEFAULT_FOLDERITEM_FOLDERNAME);
            setFolderNameExtended(EDEFAULT_FOLDERITEM_FOLDERNAMEEXTENDED);
            setProjectName(EDEFAULT_FOLDERITEM_PROJECTNAME);
            setIgnore(EDEFAULT_FOLDERITEM_IGNORE);
            setAlias(EDEFAULT_FOLDERITEM_ALIAS);
            setClazz(EDEFAULT_FOLDERITEM_CLASS);
            setCsect(EDEFAULT_FOLDERITEM_CSECT);
            setDeleted(EDEFAULT_FOLDERITEM_DELETED);
            setDisttype(EDEFAULT_FOLDERITEM_DISTTYPE);
            setFmid(EDEFAULT_FOLDERITEM_FMID);
            setHfsdata(EDEFAULT_FOLDERITEM_HFSDATA);
            setHfspath(EDEFAULT_FOLDERITEM_HFSPATH);
            setLeparm(EDEFAULT_FOLDERITEM_LEPARM);
            setMcsclass(EDEFAULT_FOLDERITEM_MCSCLASS);
            setModule(EDEFAULT_FOLDERITEM_MODULE);
            setOriginalFmid(EDEFAULT_FOLDERITEM_ORIGINALFMID);
            setOriginalStateId(EDEFAULT_FOLDERITEM_ORIGINALSTATEID);
            setTransform(EDEFAULT_FOLDERITEM_TRANSFORM);
            setUpdated(EDEFAULT_FOLDERITEM_UPDATED);
            setVpl(EDEFAULT_FOLDERITEM_VPL);
        } else {
            // Bookkeeping state is copied for every non-null original: item id, state id, migrated
            // ids, modifier, working-copy and immutable flags. The copy therefore stands for the
            // same stored item, not a new one. The modified time comes from getRequestedModified.
            setArchived(original.isArchived());
            setContextId(original.getContextId());
            setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
            setImmutable(original.isImmutable());
            setItemId(original.getItemId());
            setMigratedItemId(original.getMigratedItemId());
            setMigratedStateId(original.getMigratedStateId());
            setModifiedBy(original.getModifiedBy());
            setModified(original.getRequestedModified());
            setNonImpacting(original.isNonImpacting());
            setOrigin(original.getOrigin());
            setProjectArea(original.getProjectArea());
            setRedactedCopy(original.isRedactedCopy());
            setStateId(original.getStateId());
            setWorkingCopy(original.isWorkingCopy());

            // For an IPackagingItem source, each getter is called with true, so only values the
            // source holds locally are copied. A null local value on the source stays null here
            // and keeps this copy falling back to its own superclass.
            if (original instanceof IPackagingItem) {
                IPackagingItem packagingItem = (IPackagingItem)original;
                setDescription(packagingItem.getDescription(true));
                setName(packagingItem.getName(true));
                setComponentHandle(packagingItem.getComponentHandle(true));
                setComponentName(packagingItem.getComponentName(true));
                setFolderVersionable(packagingItem.getFolderVersionable(true));
                setFolderName(packagingItem.getFolderName(true));
                setFolderNameExtended(packagingItem.getFolderNameExtended(true));
                setProjectName(packagingItem.getProjectName(true));
                setIgnore(packagingItem.getIgnore(true));
                setAlias(packagingItem.getAlias(true));
                setClazz(packagingItem.getClazz(true));
                setCsect(packagingItem.getCsect(true));
                setDeleted(packagingItem.getDeleted(true));
                setDisttype(packagingItem.getDisttype(true));
                setFmid(packagingItem.getFmid(true));
                setHfsdata(packagingItem.getHfsdata(true));
                setHfspath(packagingItem.getHfspath(true));
                setLeparm(packagingItem.getLeparm(true));
                setMcsclass(packagingItem.getMcsclass(true));
                setModule(packagingItem.getModule(true));
                setOriginalFmid(packagingItem.getOriginalFmid(true));
                setOriginalStateId(packagingItem.getOriginalStateId(true));
                setTransform(packagingItem.getTransform(true));
                setUpdated(packagingItem.getUpdated(true));
                setVpl(packagingItem.getVpl(true));
                // addAll and putAll append to the existing detail list and state map. Calling copy
                // on an item that already has details therefore accumulates entries instead of
                // replacing them.
                getPackagingDetails().addAll(packagingItem.getPackagingDetails(true));
                getPackagingDetailStates().putAll(packagingItem.getPackagingDetailStates());

                // When the source is the same concrete class, the inherited setDescription…setVpl
                // fields are overwritten with the source's values after the setters above have
                // run, so these fields match the source exactly.
                if (original instanceof PackagingItemFolder) {
                    PackagingItemFolder concrete = (PackagingItemFolder)original;
                    this.setDescription = concrete.setDescription;
                    this.setName = concrete.setName;
                    this.setIgnore = concrete.setIgnore;
                    this.setAlias = concrete.setAlias;
                    this.setClazz = concrete.setClazz;
                    this.setCsect = concrete.setCsect;
                    this.setDeleted = concrete.setDeleted;
                    this.setDisttype = concrete.setDisttype;
                    this.setFmid = concrete.setFmid;
                    this.setHfsdata = concrete.setHfsdata;
                    this.setHfspath = concrete.setHfspath;
                    this.setLeparm = concrete.setLeparm;
                    this.setMcsclass = concrete.setMcsclass;
                    this.setModule = concrete.setModule;
                    this.setOriginalFmid = concrete.setOriginalFmid;
                    this.setOriginalStateId = concrete.setOriginalStateId;
                    this.setTransform = concrete.setTransform;
                    this.setUpdated = concrete.setUpdated;
                    this.setVpl = concrete.setVpl;
                }

            } else {
                // A plain definition offers none of the folder-specific getters, so description,
                // name and the packaging attributes come from its plain getters.
                setDescription(original.getDescription());
                setName(original.getName());
                // The six folder fields and ignore are reset to their defaults here, not left as
                // they were. A copy of a plain definition therefore never keeps stale folder
                // values.
                setComponentHandle(EDEFAULT_FOLDERITEM_COMPONENTHANDLE);
                setComponentName(EDEFAULT_FOLDERITEM_COMPONENTNAME);
                setFolderVersionable(EDEFAULT_FOLDERITEM_FOLDERVERSIONABLE);
                setFolderName(EDEFAULT_FOLDERITEM_FOLDERNAME);
                setFolderNameExtended(EDEFAULT_FOLDERITEM_FOLDERNAMEEXTENDED);
                setProjectName(EDEFAULT_FOLDERITEM_PROJECTNAME);
                setIgnore(EDEFAULT_FOLDERITEM_IGNORE);
                setAlias(original.getAlias());
                setClazz(original.getClazz());
                setCsect(original.getCsect());
                setDeleted(original.getDeleted());
                setDisttype(original.getDisttype());
                setFmid(original.getFmid());
                setHfsdata(original.getHfsdata());
                setHfspath(original.getHfspath());
                setLeparm(original.getLeparm());
                setMcsclass(original.getMcsclass());
                setModule(original.getModule());
                setOriginalFmid(original.getOriginalFmid());
                setOriginalStateId(original.getOriginalStateId());
                setTransform(original.getTransform());
                setUpdated(original.getUpdated());
                setVpl(original.getVpl());
                // The source's details and detail states are appended, as in the IPackagingItem
                // branch.
                getPackagingDetails().addAll(original.getPackagingDetails());
                getPackagingDetailStates().putAll(original.getPackagingDetailStates());
            }

            // Predecessor links are copied only for working copies; a copy of a stored item is
            // locked with protect() once every field is written, and a working copy stays editable.
            if (isWorkingCopy()) {
                // Both casts assume this item and original are Auditable; a non-Auditable original
                // would fail here with a ClassCastException.
                @SuppressWarnings("cast")
                final Auditable auditableThis = (Auditable)this;
                @SuppressWarnings("cast")
                final Auditable auditableThat = (Auditable)original;
                auditableThis.setWorkingCopyPredecessor(auditableThat.getWorkingCopyPredecessor());
                auditableThis.setWorkingCopyMergePredecessor(auditableThat.getWorkingCopyMergePredecessor());
                auditableThis.setPredecessor(auditableThat.getPredecessor());
                auditableThis.setMergePredecessor(auditableThat.getMergePredecessor());
            } else {
                // Protection is the last step, after all fields and detail collections have been
                // written.
                protect();
            }
        }

        return this;
    }

    /**
     * Like copy, but keeps this item's own identity: item id, state id, migrated ids, modifier,
     * immutable and working-copy flags are not taken from original. original must not be null,
     * since its first call would throw.
     */
    @Override
    public final IPackagingItem duplicate(IPackagingItemDefinition original) {

        // Only context, flags, origin and project area are carried over as metadata, so the
        // duplicate stays a separate item in the same project area.
        setArchived(original.isArchived());
        setContextId(original.getContextId());
        setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
        setNonImpacting(original.isNonImpacting());
        setOrigin(original.getOrigin());
        setProjectArea(original.getProjectArea());

        // Same local-value tiering as copy. An IPackagingItem source gives its locally held
        // values, and a PackagingItemFolder source also gives its setDescription…setVpl fields.
        if (original instanceof IPackagingItem) {
            IPackagingItem packagingItem = (IPackagingItem)original;
            setDescription(packagingItem.getDescription(true));
            setName(packagingItem.getName(true));
            setComponentHandle(packagingItem.getComponentHandle(true));
            setComponentName(packagingItem.getComponentName(true));
            setFolderVersionable(packagingItem.getFolderVersionable(true));
            setFolderName(packagingItem.getFolderName(true));
            setFolderNameExtended(packagingItem.getFolderNameExtended(true));
            setProjectName(packagingItem.getProjectName(true));
            setIgnore(packagingItem.getIgnore(true));
            setAlias(packagingItem.getAlias(true));
            setClazz(packagingItem.getClazz(true));
            setCsect(packagingItem.getCsect(true));
            setDeleted(packagingItem.getDeleted(true));
            setDisttype(packagingItem.getDisttype(true));
            setFmid(packagingItem.getFmid(true));
            setHfsdata(packagingItem.getHfsdata(true));
            setHfspath(packagingItem.getHfspath(true));
            setLeparm(packagingItem.getLeparm(true));
            setMcsclass(packagingItem.getMcsclass(true));
            setModule(packagingItem.getModule(true));
            setOriginalFmid(packagingItem.getOriginalFmid(true));
            setOriginalStateId(packagingItem.getOriginalStateId(true));
            setTransform(packagingItem.getTransform(true));
            setUpdated(packagingItem.getUpdated(true));
            setVpl(packagingItem.getVpl(true));

            if (original instanceof PackagingItemFolder) {
                PackagingItemFolder concrete = (PackagingItemFolder)original;
                this.setDescription = concrete.setDescription;
                this.setName = concrete.setName;
                this.setIgnore = concrete.setIgnore;
                this.setAlias = concrete.setAlias;
                this.setClazz = concrete.setClazz;
                this.setCsect = concrete.setCsect;
                this.setDeleted = concrete.setDeleted;
                this.setDisttype = concrete.setDisttype;
                this.setFmid = concrete.setFmid;
                this.setHfsdata = concrete.setHfsdata;
                this.setHfspath = concrete.setHfspath;
                this.setLeparm = concrete.setLeparm;
                this.setMcsclass = concrete.setMcsclass;
                this.setModule = concrete.setModule;
                this.setOriginalFmid = concrete.setOriginalFmid;
                this.setOriginalStateId = concrete.setOriginalStateId;
                this.setTransform = concrete.setTransform;
                this.setUpdated = concrete.setUpdated;
                this.setVpl = concrete.setVpl;
            }

        } else {
            // Unlike copy, this branch leaves the six folder fields and ignore untouched for a
            // plain definition. Whatever this item already held for them survives.
            setDescription(original.getDescription());
            setName(original.getName());
            setAlias(original.getAlias());
            setClazz(original.getClazz());
            setCsect(original.getCsect());
            setDeleted(original.getDeleted());
            setDisttype(original.getDisttype());
            setFmid(original.getFmid());
            setHfsdata(original.getHfsdata());
            setHfspath(original.getHfspath());
            setLeparm(original.getLeparm());
            setMcsclass(original.getMcsclass());
            setModule(original.getModule());
            setOriginalFmid(original.getOriginalFmid());
            setOriginalStateId(original.getOriginalStateId());
            setTransform(original.getTransform());
            setUpdated(original.getUpdated());
            setVpl(original.getVpl());
        }

        // The detail list and state map are cleared and refilled, not appended. A protected item
        // is unprotected for the rewrite and protected again, so its protected state is the same
        // before and after. An unprotected item is rewritten directly.
        if (ItemUtil.isProtected(this)) {
            ItemUtil.unprotect(this);
            getPackagingDetails().clear();
            getPackagingDetails().addAll(original.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates().putAll(original.getPackagingDetailStates());
            protect();
        } else {
            getPackagingDetails().clear();
            getPackagingDetails().addAll(original.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates().putAll(original.getPackagingDetailStates());
        }

        return this;
    }

    /**
     * Replaces the detail list with PackagingDetailFolder wrappers around each detail the
     * superclass reports. When the superclass returns null, the existing list is left as it is.
     */
    @Override
    public final void init() {

        // Unchecked cast: the superclass's detail collection must hold IPackagingDetail elements
        // in a List, or later element access fails.
        List<IPackagingDetail> packagingDetails = (List<IPackagingDetail>)super.getDetails();

        if (packagingDetails != null) {
            this.packagingDetails = new ArrayList<IPackagingDetail>();
            for (IPackagingDetail superItem : packagingDetails) {
                IPackagingDetail localItem = new PackagingDetailFolder(superItem);
                // Details rebuilt from the superclass are marked as not added, which separates
                // them from those appended by init(add, remove, order).
                localItem.setAdded(Boolean.FALSE);
                ((List<IPackagingDetail>)this.packagingDetails).add(localItem);
            }
        }
    }

    /**
     * Runs four steps in a fixed order: rebuild from the superclass, append added uuids, drop
     * removed uuids, then reorder. Removal and ordering therefore see the newly added details too.
     * Null lists and null uuids are skipped.
     */
    @Override
    public final void init(List<String> add, List<String> remove, List<String> order) {
        init();
        if (add != null) {
            for (String uuid : add) {
                if (uuid != null) {
                    // Each new detail is a folder detail over a fresh PackagingDetailLanguage,
                    // tagged with the uuid and marked as added.
                    final IPackagingDetail localItem = newInstanceDetail();
                    localItem.setUuid(uuid);
                    localItem.setAdded(Boolean.TRUE);
                    ((List<IPackagingDetail>)this.packagingDetails).add(localItem);
                }
            }
        }
        // For each uuid, only the first detail whose item id carries that uuid is removed. A uuid
        // with no match changes nothing, and null entries in the list are passed over.
        if (remove != null) {
            for (String uuid : remove) {
                if (uuid != null) {
                    for (int i = 0; i < packagingDetails.size(); i++) {
                        if (packagingDetails.get(i) != null && uuid.equals(packagingDetails.get(i).getItemId().getUuidValue())) {
                            packagingDetails.remove(i);
                            break;
                        }
                    }
                }
            }
        }
        // The result holds only details named in order, in that order. With details [A, B, C] and
        // order [C, A], the list becomes [C, A] and B is dropped. A uuid listed twice adds its
        // first match twice, and an unmatched uuid adds nothing.
        if (order != null) {
            final List<IPackagingDetailDefinitionHandle> orderedDetails = new ArrayList<IPackagingDetailDefinitionHandle>();
            for (String uuid : order) {
                if (uuid != null) {
                    for (int i = 0; i < packagingDetails.size(); i++) {
                        if (packagingDetails.get(i) != null && uuid.equals(packagingDetails.get(i).getItemId().getUuidValue())) {
                            orderedDetails.add(packagingDetails.get(i));
                            break;
                        }
                    }
                }
            }
            // The ordered list of handles replaces the field entirely, so an empty order list
            // leaves no details at all.
            this.packagingDetails = orderedDetails;
        }
    }

    /**
     * New instance around the same wrapped packagingItem, built through the copy constructor with
     * this as original.
     */
    @Override
    public final IPackagingItem newCopy() {
        return new PackagingItemFolder(packagingItem, this);
    }

    /**
     * Blank folder item around the same wrapped packagingItem, taking that item's id, origin and
     * project area through the single-item constructor.
     */
    @Override
    public final ISystemDefinition newInstance() {
        return new PackagingItemFolder(packagingItem);
    }

    /**
     * A standalone detail: a fresh PackagingDetailLanguage wrapped as a folder detail. init(add,
     * remove, order) uses it for each added uuid.
     */
    @Override
    public final IPackagingDetail newInstanceDetail() {
        IPackagingDetail higher = new PackagingDetailLanguage();
        return new PackagingDetailFolder(higher);
    }

    /**
     * Wraps the superclass's detail at index. Which indexes are valid, and what happens outside
     * them, is decided by super.getPackagingDetail.
     */
    @Override
    public final IPackagingDetail newInstanceDetail(int index) {
        IPackagingDetail higher = super.getPackagingDetail(index);
        return new PackagingDetailFolder(higher);
    }

    /**
     * Brings this item up to the state of updated. Unlike duplicate, it also takes item id,
     * migrated ids and state id. Modifier, immutable and working-copy flags are kept. The detail
     * list and detail states are replaced, and a protected item is briefly unprotected and then
     * protected again.
     */
    @Override
    public final IPackagingItem update(IPackagingItemDefinition updated) {

        setArchived(updated.isArchived());
        setContextId(updated.getContextId());
        setIgnoredOnceForBuild(updated.isIgnoredOnceForBuild());
        setItemId(updated.getItemId());
        setMigratedItemId(updated.getMigratedItemId());
        setMigratedStateId(updated.getMigratedStateId());
        setNonImpacting(updated.isNonImpacting());
        setOrigin(updated.getOrigin());
        setProjectArea(updated.getProjectArea());
        setStateId(updated.getStateId());

        // Local values and, for a PackagingItemFolder, the setDescription…setVpl fields are copied
        // in the same way as in copy and duplicate.
        if (updated instanceof IPackagingItem) {
            IPackagingItem packagingItem = (IPackagingItem)updated;
            setDescription(packagingItem.getDescription(true));
            setName(packagingItem.getName(true));
            setComponentHandle(packagingItem.getComponentHandle(true));
            setComponentName(packagingItem.getComponentName(true));
            setFolderVersionable(packagingItem.getFolderVersionable(true));
            setFolderName(packagingItem.getFolderName(true));
            setFolderNameExtended(packagingItem.getFolderNameExtended(true));
            setProjectName(packagingItem.getProjectName(true));
            setIgnore(packagingItem.getIgnore(true));
            setAlias(packagingItem.getAlias(true));
            setClazz(packagingItem.getClazz(true));
            setCsect(packagingItem.getCsect(true));
            setDeleted(packagingItem.getDeleted(true));
            setDisttype(packagingItem.getDisttype(true));
            setFmid(packagingItem.getFmid(true));
            setHfsdata(packagingItem.getHfsdata(true));
            setHfspath(packagingItem.getHfspath(true));
            setLeparm(packagingItem.getLeparm(true));
            setMcsclass(packagingItem.getMcsclass(true));
            setModule(packagingItem.getModule(true));
            setOriginalFmid(packagingItem.getOriginalFmid(true));
            setOriginalStateId(packagingItem.getOriginalStateId(true));
            setTransform(packagingItem.getTransform(true));
            setUpdated(packagingItem.getUpdated(true));
            setVpl(packagingItem.getVpl(true));

            if (updated instanceof PackagingItemFolder) {
                PackagingItemFolder concrete = (PackagingItemFolder)updated;
                this.setDescription = concrete.setDescription;
                this.setName = concrete.setName;
                this.setIgnore = concrete.setIgnore;
                this.setAlias = concrete.setAlias;
                this.setClazz = concrete.setClazz;
                this.setCsect = concrete.setCsect;
                this.setDeleted = concrete.setDeleted;
                this.setDisttype = concrete.setDisttype;
                this.setFmid = concrete.setFmid;
                this.setHfsdata = concrete.setHfsdata;
                this.setHfspath = concrete.setHfspath;
                this.setLeparm = concrete.setLeparm;
                this.setMcsclass = concrete.setMcsclass;
                this.setModule = concrete.setModule;
                this.setOriginalFmid = concrete.setOriginalFmid;
                this.setOriginalStateId = concrete.setOriginalStateId;
                this.setTransform = concrete.setTransform;
                this.setUpdated = concrete.setUpdated;
                this.setVpl = concrete.setVpl;
            }

        } else {
            // For a plain definition, the six folder fields and ignore keep their current values,
            // matching duplicate.
            setDescription(updated.getDescription());
            setName(updated.getName());
            setAlias(updated.getAlias());
            setClazz(updated.getClazz());
            setCsect(updated.getCsect());
            setDeleted(updated.getDeleted());
            setDisttype(updated.getDisttype());
            setFmid(updated.getFmid());
            setHfsdata(updated.getHfsdata());
            setHfspath(updated.getHfspath());
            setLeparm(updated.getLeparm());
            setMcsclass(updated.getMcsclass());
            setModule(updated.getModule());
            setOriginalFmid(updated.getOriginalFmid());
            setOriginalStateId(updated.getOriginalStateId());
            setTransform(updated.getTransform());
            setUpdated(updated.getUpdated());
            setVpl(updated.getVpl());
        }

        // Same unprotect, rewrite, protect sequence as duplicate, so update works on an item that
        // copy has already protected.
        if (ItemUtil.isProtected(this)) {
            ItemUtil.unprotect(this);
            getPackagingDetails().clear();
            getPackagingDetails().addAll(updated.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates().putAll(updated.getPackagingDetailStates());
            protect();
        } else {
            getPackagingDetails().clear();
            getPackagingDetails().addAll(updated.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates().putAll(updated.getPackagingDetailStates());
        }

        return this;
    }

    /**
     * The label is built from folderItem, which is this item, so it reflects this item's own
     * state.
     */
    @Override
    public final String getItemLabel() {
        return Packaging.getLabel(folderItem);
    }

    /**
     * Fallback getter: a local handle wins, and only a null field consults the superclass. For
     * example, after setComponentHandle(null) the superclass value is returned. The five getters
     * for the other folder fields that follow use the same null test.
     */
    @Override
    public final IComponentHandle getComponentHandle() {
        return componentHandle==null?super.getComponentHandle():componentHandle;
    }

    /**
     * With local true the raw field is returned, null included. copy, duplicate and update call
     * this form so they do not freeze an inherited value into the target.
     */
    @Override
    public final IComponentHandle getComponentHandle(boolean local) {
        if (local) {
            return componentHandle;
        }
        return getComponentHandle();
    }

    @Override
    public final String getComponentName() {
        return componentName==null?super.getComponentName():componentName;
    }

    @Override
    public final String getComponentName(boolean local) {
        if (local) {
            return componentName;
        }
        return getComponentName();
    }

    @Override
    public final IVersionable getFolderVersionable() {
        return folderVersionable==null?super.getFolderVersionable():folderVersionable;
    }

    @Override
    public final IVersionable getFolderVersionable(boolean local) {
        if (local) {
            return folderVersionable;
        }
        return getFolderVersionable();
    }

    /**
     * folderItem is this in every constructor, so the superclass branch is not reached from the
     * constructors shown.
     */
    @Override
    public final IPackagingItem getFolderItem() {
        return folderItem==null?super.getFolderItem():folderItem;
    }

    @Override
    public final IPackagingItem getFolderItem(boolean local) {
        if (local) {
            return folderItem;
        }
        return getFolderItem();
    }

    @Override
    public final String getFolderName() {
        return folderName==null?super.getFolderName():folderName;
    }

    @Override
    public final String getFolderName(boolean local) {
        if (local) {
            return folderName;
        }
        return getFolderName();
    }

    @Override
    public final String getFolderNameExtended() {
        return folderNameExtended==null?super.getFolderNameExtended():folderNameExtended;
    }

    @Override
    public final String getFolderNameExtended(boolean local) {
        if (local) {
            return folderNameExtended;
        }
        return getFolderNameExtended();
    }

    @Override
    public final String getProjectName() {
        return projectName==null?super.getProjectName():projectName;
    }

    @Override
    public final String getProjectName(boolean local) {
        if (local) {
            return projectName;
        }
        return getProjectName();
    }

    /**
     * Presence checks run on the fallback value, while the boolean overloads run on the local
     * field only. Component handle and name, versionable, folder item and project name use
     * isNonNull. The two folder-name checks use isNonBlank.
     */
    @Override
    public final boolean hasComponentHandle() {
        return Verification.isNonNull(getComponentHandle());
    }

    @Override
    public final boolean hasComponentHandle(boolean local) {
        return Verification.isNonNull(getComponentHandle(local));
    }

    @Override
    public final boolean hasComponentName() {
        return Verification.isNonNull(getComponentName());
    }

    @Override
    public final boolean hasComponentName(boolean local) {
        return Verification.isNonNull(getComponentName(local));
    }

    @Override
    public final boolean hasFolderVersionable() {
        return Verification.isNonNull(getFolderVersionable());
    }

    @Override
    public final boolean hasFolderVersionable(boolean local) {
        return Verification.isNonNull(getFolderVersionable(local));
    }

    @Override
    public final boolean hasFolderItem() {
        return Verification.isNonNull(getFolderItem());
    }

    @Override
    public final boolean hasFolderItem(boolean local) {
        return Verification.isNonNull(getFolderItem(local));
    }

    @Override
    public final boolean hasFolderName() {
        return Verification.isNonBlank(getFolderName());
    }

    @Override
    public final boolean hasFolderName(boolean local) {
        return Verification.isNonBlank(getFolderName(local));
    }

    @Override
    public final boolean hasFolderNameExtended() {
        return Verification.isNonBlank(getFolderNameExtended());
    }

    @Override
    public final boolean hasFolderNameExtended(boolean local) {
        return Verification.isNonBlank(getFolderNameExtended(local));
    }

    @Override
    public final boolean hasProjectName() {
        return Verification.isNonNull(getProjectName());
    }

    @Override
    public final boolean hasProjectName(boolean local) {
        return Verification.isNonNull(getProjectName(local));
    }

    /**
     * Stores the value as given, null included; a null re-enables the superclass fallback. When
     * debugging is on, the stored value is logged through LogString.valueOf. The five folder
     * setters below follow the same pattern.
     */
    @Override
    public final void setComponentHandle(IComponentHandle componentHandle) {
        this.componentHandle = componentHandle;
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() {
            }.getName(), LogString.valueOf(this.componentHandle));
        }
    }

    @Override
    public final void setComponentName(String componentName) {
        this.componentName = componentName;
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() {
            }.getName(), LogString.valueOf(this.componentName));
        }
    }

    @Override
    public final void setFolderVersionable(IVersionable folderVersionable) {
        this.folderVersionable = folderVersionable;
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() {
            }.getName(), LogString.valueOf(this.folderVersionable));
        }
    }

    @Override
    public final void setFolderName(String folderName) {
        this.folderName = folderName;
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() {
            }.getName(), LogString.valueOf(this.folderName));
        }
    }

    @Override
    public final void setFolderNameExtended(String folderNameExtended) {
        this.folderNameExtended = folderNameExtended;
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() {
            }.getName(), LogString.valueOf(this.folderNameExtended));
        }
    }

    @Override
    public final void setProjectName(String projectName) {
        this.projectName = projectName;
        if (dbg.isDebug()) {
            Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName() {
            }.getName(), LogString.valueOf(this.projectName));
        }
    }

    /**
     * Joins the fallback project name and folder name with a slash. A project "P" and a folder "F"
     * give "P/F". Each part passes through LogString.valueOf before being appended.
     */
    @Override
    public final String toFolderPath() {
        return new StringBuilder()
            .append(LogString.valueOf(getProjectName()))
            .append("/")
            .append(LogString.valueOf(getFolderName()))
            .toString();
    }
}
