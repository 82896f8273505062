/*
 * Models a language-kind packaging item on top of the generated packaging item definition. Its
 * extension and language references are kept in fields of this class, while every other scalar
 * attribute lives in the superclass. An item is built either by initNew plus a
 * PackagingItemLanguageDefaults pass, or by copying another definition; copy, duplicate and update
 * differ in which identity and audit fields they carry over and in whether the detail list is
 * cleared first. Packaging details are addressed by index or by UUID, and the per-detail setters
 * call getPackagingDetail with add set to true, which pads the list with nulls and creates a
 * PackagingDetailLanguage on demand. Every local flag is ignored, the component, folder, file,
 * project, jclin and ignore members return null or false or store nothing, and the unset methods
 * do nothing.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingElements;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingExtension;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItemDefaults;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.PackagingItemDefinitionImpl;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Itemtype;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionLogString;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Auditable;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.common.util.EList;

/**
 * Serves as both the stored definition and the packaging item view of itself, since languageItem
 * and packagingItem both point at this object.
 */
public class PackagingItemLanguage extends PackagingItemDefinitionImpl
        implements IPackagingItemDefinition, IPackagingItem {

    /**
     * Debugger passed to Debug.setup and to every Debug.inout call; the constructors without a
     * debugger argument supply a fresh Debugger.
     */
    private final IDebugger dbg;
    /**
     * Runtime simple class name, used as the class label in every debug call.
     */
    private final String simpleName;
    /**
     * Setters read this as false while the no-argument constructor runs initNew and the defaults
     * pass, because a final field holds its default until it is assigned, so those setter calls
     * produce no debug output; the copy constructor assigns it before copy, so copying is logged.
     */
    private final boolean initialized;

    /**
     * Set to this object in both constructors; getLanguageItem and getItem return these, and
     * getItemLabel labels languageItem.
     */
    private final IPackagingItem languageItem;
    private final IPackagingItem packagingItem;
    /**
     * Executed only by the no-argument constructor; the copy constructor creates one but never
     * runs it.
     */
    private final IPackagingItemDefaults packagingDefaults;

    /**
     * Field initializers run after the superclass constructor and before the constructor body, so
     * both references start at the language defaults until setExtension or setLanguage replaces
     * them.
     */
    private IPackagingExtension<?, ?> packagingExtension = IPackagingElements.EDEFAULT_LANGUAGE_EXTENSION;
    private ILanguageDefinition packagingLanguage = IPackagingElements.EDEFAULT_LANGUAGE_LANGUAGE;

    /**
     * Builds a defaults-initialized item with its own new Debugger.
     */
    public PackagingItemLanguage() {
        this(new Debugger());
    }

    /**
     * initialized is assigned only after initNew and packagingDefaults.execute(this), so setter
     * calls made during that setup skip debug logging; Debug.setup runs last and only in debug
     * mode.
     */
    public PackagingItemLanguage(final IDebugger dbg) {
        this.dbg = dbg;
        simpleName = getClass().getSimpleName();

        languageItem = this;
        packagingItem = this;

        packagingDefaults = new PackagingItemLanguageDefaults();
        // initNew comes before the defaults pass, so the defaults are written onto the
        // reinitialized state.
        initNew();
        packagingDefaults.execute(this);

        initialized = true;

        // Debug setup is done only when the debugger is in debug mode, after the item is fully
        // built.
        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Copy constructor that supplies a fresh Debugger instead of reusing the original's.
     */
    public PackagingItemLanguage(final IPackagingItemDefinition original) {
        this(original, new Debugger());
    }

    /**
     * Unlike the no-argument path, initialized is true before copy runs, so each setter that copy
     * calls logs when debug is on, and no defaults pass is applied; a null original falls into
     * copy's reset branch.
     */
    public PackagingItemLanguage(final IPackagingItemDefinition original,
            final IDebugger dbg) {
        this.dbg = dbg;
        simpleName = getClass().getSimpleName();

        languageItem = this;
        packagingItem = this;
        packagingDefaults = new PackagingItemLanguageDefaults();
        initialized = true;

        copy(original);

        if (dbg.isDebug()) {
            Debug.setup(dbg, simpleName);
        }
    }

    /**
     * Works in two modes. With a null original it reinitializes and writes empty strings or
     * language defaults into every attribute. Otherwise it copies identity, audit and state fields
     * along with all packaging attributes, appends the original's details and detail states, and
     * for a working copy also copies the predecessor links and then protects the item. Returns
     * this so calls can be chained.
     */
    @Override
    public final IPackagingItem copy(final IPackagingItemDefinition original) {
        // A null original is not an error here: it resets this item instead of copying from it.
        if (original == null) {
            initNew();

            setDescription("");
            setName("");
            setItemtype(IPackagingElements.EDEFAULT_LANGUAGE_ITEMTYPE);
            setFolders("");
            setJclincs(false);
            // A reset item starts shipped, with jclincs false.
            setShipped(true);

            // Extension and language need their own reset because they are fields of this class,
            // not superclass attributes.
            setExtension(IPackagingElements.EDEFAULT_LANGUAGE_EXTENSION);
            setLanguage(IPackagingElements.EDEFAULT_LANGUAGE_LANGUAGE);

            setAlias("");
            setClazz("");
            setCsect("");
            setDeleted(IPackagingElements.EDEFAULT_LANGUAGE_DELETED);
            setDisttype(IPackagingElements.EDEFAULT_LANGUAGE_DISTTYPE);
            setFmid(IPackagingElements.EDEFAULT_LANGUAGE_FMID);
            setHfsdata(IPackagingElements.EDEFAULT_LANGUAGE_HFSDATA);
            setHfspath("");
            setLeparm("");
            setMcsclass(IPackagingElements.EDEFAULT_LANGUAGE_MCSCLASS);
            setModule("");
            setOriginalFmid(IPackagingElements.EDEFAULT_LANGUAGE_ORIGINALFMID);
            setOriginalStateId(
                    IPackagingElements.EDEFAULT_LANGUAGE_ORIGINALSTATEID);
            setTransform(IPackagingElements.EDEFAULT_LANGUAGE_TRANSFORM);
            setUpdated(IPackagingElements.EDEFAULT_LANGUAGE_UPDATED);
            setVpl(IPackagingElements.EDEFAULT_LANGUAGE_VPL);
        } else {
            // This identity and audit block is copied in full only by copy; update takes a subset,
            // and duplicate skips the IDs, modification data, immutability and working copy
            // status.
            setArchived(original.isArchived());
            setContextId(original.getContextId());
            setDescription(original.getDescription());
            setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
            setImmutable(original.isImmutable());
            setItemId(original.getItemId());
            setMigratedItemId(original.getMigratedItemId());
            setMigratedStateId(original.getMigratedStateId());
            setModifiedBy(original.getModifiedBy());
            // The original's requested modified time, not another timestamp, is what gets copied.
            setModified(original.getRequestedModified());
            setName(original.getName());
            setNonImpacting(original.isNonImpacting());
            setOrigin(original.getOrigin());
            setProjectArea(original.getProjectArea());
            setRedactedCopy(original.isRedactedCopy());
            setStateId(original.getStateId());
            setWorkingCopy(original.isWorkingCopy());

            // These four item-level attributes are copied in the same way by copy, duplicate and
            // update.
            setItemtype(original.getItemtype());
            setFolders(original.getFolders());
            setJclincs(original.getJclincs());
            setShipped(original.getShipped());

            // A plain definition carries no extension or language, so the language defaults
            // replace them rather than keeping this item's current values.
            if (original instanceof IPackagingItem) {
                setExtension(
                        ((IPackagingItem) original).getExtension());
                setLanguage(((IPackagingItem) original).getLanguage());
            } else {
                setExtension(IPackagingElements.EDEFAULT_LANGUAGE_EXTENSION);
                setLanguage(IPackagingElements.EDEFAULT_LANGUAGE_LANGUAGE);
            }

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

            // Appends rather than replaces, so details already on this item stay ahead of the
            // copied ones; duplicate and update clear the list first.
            getPackagingDetails()
                    .addAll(original.getPackagingDetails());

            // putAll overwrites states whose keys already exist and keeps any others this item
            // already had.
            getPackagingDetailStates()
                    .putAll(original.getPackagingDetailStates());

            // isWorkingCopy reflects the flag just copied from the original, so this branch
            // follows the original; the original must then also be an Auditable for the cast below
            // to succeed.
            if (isWorkingCopy()) {
                final Auditable auditableThis = this;
                // The predecessor setters and getters come from Auditable, which is why both sides
                // are viewed through that type.
                final Auditable auditableThat = (Auditable) original;
                auditableThis.setWorkingCopyPredecessor(
                        auditableThat.getWorkingCopyPredecessor());
                auditableThis.setWorkingCopyMergePredecessor(
                        auditableThat.getWorkingCopyMergePredecessor());
                auditableThis.setPredecessor(
                        auditableThat.getPredecessor());
                auditableThis.setMergePredecessor(
                        auditableThat.getMergePredecessor());
                // Protection is applied last, after every field, detail and predecessor link has
                // been written.
                protect();
            }
        }

        return this;
    }

    /**
     * Copies names, flags and every packaging attribute from original, but not item ID, state ID,
     * migrated IDs, modification data, immutability or working copy status, so this item keeps its
     * own identity. original must be non-null. Details and detail states are cleared and then
     * refilled from original.
     */
    @Override
    public final IPackagingItem duplicate(
            final IPackagingItemDefinition original) {

        setArchived(original.isArchived());
        setContextId(original.getContextId());
        setDescription(original.getDescription());
        setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
        setName(original.getName());
        setNonImpacting(original.isNonImpacting());
        setOrigin(original.getOrigin());
        setProjectArea(original.getProjectArea());

        setItemtype(original.getItemtype());
        setFolders(original.getFolders());
        setJclincs(original.getJclincs());
        setShipped(original.getShipped());

        // There is no else branch here, unlike in copy: a plain definition leaves this item's
        // extension and language as they were.
        if (original instanceof IPackagingItem) {
            setExtension(
                    ((IPackagingItem) original).getExtension());
            setLanguage(((IPackagingItem) original).getLanguage());
        }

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

        // When the item is protected, protection is lifted only while the detail list and state
        // map are cleared and refilled, then restored. In both branches the result holds only the
        // original's entries.
        if (ItemUtil.isProtected(this)) {
            ItemUtil.unprotect(this);
            getPackagingDetails().clear();
            getPackagingDetails()
                    .addAll(original.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates()
                    .putAll(original.getPackagingDetailStates());
            protect();
        } else {
            // On an unprotected item the same clear-and-refill runs without touching protection.
            getPackagingDetails().clear();
            getPackagingDetails()
                    .addAll(original.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates()
                    .putAll(original.getPackagingDetailStates());
        }

        return this;
    }

    @Override
    public final void init() {
        // Nothing to initialize for language items.
    }

    /**
     * Accepts add, remove and order lists and does nothing with them.
     */
    @Override
    public final void init(final List<String> add, final List<String> remove,
            final List<String> order) {
    }

    /**
     * Goes through the copy constructor, so the new item gets a fresh Debugger rather than this
     * item's dbg.
     */
    @Override
    public final IPackagingItem newCopy() {
        return new PackagingItemLanguage(this);
    }

    /**
     * Returns a new defaults-initialized item; nothing is taken from this one.
     */
    @Override
    public final ISystemDefinition newInstance() {
        return new PackagingItemLanguage();
    }

    /**
     * Builds a blank detail; getPackagingDetail(String, boolean) uses it when a UUID is not found
     * and add is set.
     */
    public final IPackagingDetail newInstanceDetail() {
        return new PackagingDetailLanguage();
    }

    /**
     * Passes whatever getPackagingDetail(index) returns for that slot to the
     * PackagingDetailLanguage constructor; when this is reached from getPackagingDetail(int,
     * boolean), the slot is missing or null at that moment.
     */
    public final IPackagingDetail newInstanceDetail(final int index) {
        final IPackagingDetail higher = getPackagingDetail(index);

        return new PackagingDetailLanguage(higher);
    }

    /**
     * Same as duplicate, except that item ID, migrated item and state IDs and state ID are also
     * taken from updated, so this item adopts updated's identity. Modification data, immutability
     * and working copy status are still left alone. updated must be non-null.
     */
    @Override
    public final IPackagingItem update(
            final IPackagingItemDefinition updated) {
        setArchived(updated.isArchived());
        setContextId(updated.getContextId());
        setDescription(updated.getDescription());
        setIgnoredOnceForBuild(updated.isIgnoredOnceForBuild());
        // Copying the item ID here is the main difference from duplicate: after update this object
        // carries updated's item ID.
        setItemId(updated.getItemId());
        setMigratedItemId(updated.getMigratedItemId());
        setMigratedStateId(updated.getMigratedStateId());
        setName(updated.getName());
        setNonImpacting(updated.isNonImpacting());
        setOrigin(updated.getOrigin());
        setProjectArea(updated.getProjectArea());
        setStateId(updated.getStateId());

        setItemtype(updated.getItemtype());
        setFolders(updated.getFolders());
        setJclincs(updated.getJclincs());
        setShipped(updated.getShipped());

        if (updated instanceof IPackagingItem) {
            setExtension(((IPackagingItem) updated).getExtension());
            setLanguage(((IPackagingItem) updated).getLanguage());
        }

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

        // Same unprotect, replace and re-protect sequence as duplicate, applied to updated's
        // details and detail states.
        if (ItemUtil.isProtected(this)) {
            ItemUtil.unprotect(this);
            getPackagingDetails().clear();
            getPackagingDetails()
                    .addAll(updated.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates()
                    .putAll(updated.getPackagingDetailStates());
            protect();
        } else {
            getPackagingDetails().clear();
            getPackagingDetails()
                    .addAll(updated.getPackagingDetails());
            getPackagingDetailStates().clear();
            getPackagingDetailStates()
                    .putAll(updated.getPackagingDetailStates());
        }

        return this;
    }

    /**
     * Here and in every other overload that takes local, the flag is ignored and the same value as
     * the no-argument form is returned.
     */
    @Override
    public final String getDescription(final boolean local) {
        return getDescription();
    }

    @Override
    public final String getName(final boolean local) {
        return getName();
    }

    @Override
    public final IDebugger getDbg() {
        return dbg;
    }

    /**
     * Returns the field held in this class, which the superclass attributes do not include.
     */
    @Override
    public final IPackagingExtension<?, ?> getExtension() {
        return packagingExtension;
    }

    @Override
    public final ILanguageDefinition getLanguage() {
        return packagingLanguage;
    }

    @Override
    public final IPackagingItem getLanguageItem() {
        return languageItem;
    }

    @Override
    public final IPackagingItem getItem() {
        return packagingItem;
    }

    /**
     * The label is computed by Packaging from the self reference.
     */
    @Override
    public final String getItemLabel() {
        return Packaging.getLabel(languageItem);
    }

    @Override
    public final String getAlias(final boolean local) {
        return getAlias();
    }

    @Override
    public final String getClazz(final boolean local) {
        return getClazz();
    }

    @Override
    public final String getCsect(final boolean local) {
        return getCsect();
    }

    @Override
    public final Boolean getDeleted(final boolean local) {
        return getDeleted();
    }

    @Override
    public final Disttype getDisttype(final boolean local) {
        return getDisttype();
    }

    @Override
    public final IFunctionDefinitionHandle getFmid(final boolean local) {
        return getFmid();
    }

    @Override
    public final Hfsdata getHfsdata(final boolean local) {
        return getHfsdata();
    }

    @Override
    public final String getHfspath(final boolean local) {
        return getHfspath();
    }

    @Override
    public final String getLeparm(final boolean local) {
        return getLeparm();
    }

    @Override
    public Mcstype getMcsclass(final boolean local) {
        return getMcsclass();
    }

    @Override
    public final String getModule(final boolean local) {
        return getModule();
    }

    @Override
    public IFunctionDefinitionHandle getOriginalFmid(final boolean local) {
        return getOriginalFmid();
    }

    @Override
    public UUID getOriginalStateId(final boolean local) {
        return getOriginalStateId();
    }

    @Override
    public final Boolean getTransform(final boolean local) {
        return getTransform();
    }

    @Override
    public final Boolean getUpdated(final boolean local) {
        return getUpdated();
    }

    @Override
    public final Boolean getVpl(final boolean local) {
        return getVpl();
    }

    @Override
    public List<?> getDetails(final boolean local) {
        return getDetails();
    }

    @Override
    public IPackagingDetailDefinition getDetail(
            final ISystemDefinitionHandle packagingDetailDefinition,
            final boolean local) {
        // Delegates to the inherited handle-based lookup and drops local.
        return getDetail(packagingDetailDefinition);
    }

    @Override
    public IPackagingDetailDefinition getDetail(final String uuid,
            final boolean local) {
        return getDetail(uuid);
    }

    @Override
    public final List<IPackagingDetailDefinitionHandle> getPackagingDetails(
            final boolean local) {
        return getPackagingDetails();
    }

    /**
     * Lookup only: add is false, so an unknown UUID never creates a detail.
     */
    @Override
    public final IPackagingDetail getPackagingDetail(final String uuid) {
        return getPackagingDetail(uuid, false);
    }

    /**
     * Lookup only: a negative index gives null, and otherwise the guarded read in
     * getPackagingDetail(int, boolean) decides the result.
     */
    @Override
    @SuppressWarnings("null")
    public final IPackagingDetail getPackagingDetail(final int index) {

        return getPackagingDetail(index, false);

    }

    /**
     * Scans the packagingDetails field linearly for the first non-null detail whose item UUID
     * string equals uuid. If nothing matches and add is true, a blank detail is appended and its
     * position becomes the index. The final call to getPackagingDetail(index, add) then returns
     * the found or created detail, or null when uuid is null or nothing matched with add false.
     */
    @Override
    @SuppressWarnings("null")
    public final IPackagingDetail getPackagingDetail(final String uuid,
            final boolean add) {
        // Starting at -1 means a null uuid, or a miss without add, ends in the negative-index
        // branch of the delegate and yields null.
        int index = -1;
        // The inherited field can be null here; the scan is then skipped, and with add set the
        // field is tied to getPackagingDetails before anything is appended.
        final List<IPackagingDetail> localDetails = packagingDetails;

        if (uuid != null) {
            if (localDetails != null) {
                for (int i = 0; i < localDetails.size(); i++) {
                    // Null slots left behind by index padding are skipped instead of being
                    // dereferenced.
                    if (localDetails.get(i) != null
                            && localDetails.get(i).getItemId().getUuidValue()
                                    .equals(uuid)) {
                        index = i;
                        break;
                    }
                }
            }

            // A detail is created only for a non-null uuid that matched nothing, and only when add
            // is set.
            if (index == -1 && add) {
                final IPackagingDetail result = newInstanceDetail();
                // Points the field at the list returned by getPackagingDetails, so the append goes
                // into that list even if the field was still null.
                packagingDetails = (EList) getPackagingDetails();
                packagingDetails.add(result);
                // Because result is a new object, indexOf finds it at the position where it was
                // just appended, that is size minus one.
                index = packagingDetails.indexOf(result);
            }
        }

        return getPackagingDetail(index, add);
    }

    /**
     * With add false this is a guarded read. With add true it makes sure a detail exists at index:
     * it pads with nulls up to index and appends a new detail, replaces a null slot with a new
     * detail, or returns the existing one. Example: with two details and index 4, nulls go into
     * slots 2 and 3 and the new detail lands in slot 4.
     */
    @Override
    public final IPackagingDetail getPackagingDetail(final int index,
            final boolean add) {
        if (index >= 0) {
            if (add) {
                // Pad the list with nulls up to the requested index.
                if (packagingDetails == null) {
                    // When the field is null it is first tied to getPackagingDetails, and padding
                    // counts from zero: for index 2, two nulls are added and the new detail
                    // follows them.
                    packagingDetails = (EList) getPackagingDetails();
                    for (int i = 0; i < index; i++) {
                        packagingDetails.add(null);
                    }
                    // The detail is created after padding, so newInstanceDetail(index) finds
                    // nothing in that slot yet.
                    final IPackagingDetail result = newInstanceDetail(index);
                    packagingDetails.add(result);
                    return result;
                }

                // Covers an index at or past the end: the list is filled from its current size up
                // to index, then the new detail is appended at exactly that position.
                if (packagingDetails.size() <= index) {
                    for (int i = packagingDetails.size(); i < index; i++) {
                        packagingDetails.add(null);
                    }
                    final IPackagingDetail result = newInstanceDetail(index);
                    packagingDetails.add(result);
                    return result;
                }

                // A null placeholder is swapped out by removing it and inserting the new detail at
                // the same position, so the size and all other positions stay the same.
                if (packagingDetails.get(index) == null) {
                    final IPackagingDetail result = newInstanceDetail(index);
                    packagingDetails.remove(index);
                    packagingDetails.add(index, result);
                    return result;
                }

                return (IPackagingDetail) packagingDetails.get(index);
            }
            // Without add nothing is created, and the Verification guard decides whether the slot
            // is read or null is returned.
            return (IPackagingDetail) (Verification.isNonNull(packagingDetails, index)
                    ? packagingDetails.get(index) : null);
        }
        // Negative indexes, including the -1 left by a failed UUID lookup, give null whatever add
        // is.
        return null;
    }

    /**
     * Reads from the list returned by getPackagingDetails rather than going through
     * getPackagingDetail, and casts the entry to IPackagingDetailDefinition, so entries must be
     * full definitions. An index the guard rejects yields null. Every per-index getter below
     * follows this same pattern.
     */
    @Override
    public final Boolean getBinary(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getBinary() : null;
    }

    @Override
    public final Boolean getBinary(final int index, final boolean local) {
        return getBinary(index);
    }

    @Override
    public final IDataSetDefinitionHandle getDistlib(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getDistlib() : null;
    }

    @Override
    public final IDataSetDefinitionHandle getDistlib(final int index,
            final boolean local) {
        return getDistlib(index);
    }

    @Override
    public final String getDistname(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getDistname() : null;
    }

    @Override
    public final String getDistname(final int index, final boolean local) {
        return getDistname(index);
    }

    @Override
    public final String getExtension(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getExtension() : null;
    }

    @Override
    public final String getExtension(final int index, final boolean local) {
        return getExtension(index);
    }

    @Override
    public final IFunctionDefinitionHandle getFmidoverride(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getFmidoverride() : null;
    }

    @Override
    public final IFunctionDefinitionHandle getFmidoverride(final int index,
            final boolean local) {
        return getFmidoverride(index);
    }

    @Override
    public final String getFolder(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getFolder() : null;
    }

    @Override
    public final String getFolder(final int index, final boolean local) {
        return getFolder(index);
    }

    @Override
    public final Id getId(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getId() : null;
    }

    @Override
    public final Id getId(final int index, final boolean local) {
        return getId(index);
    }

    @Override
    public final IDataSetDefinitionHandle getLocation(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getLocation() : null;
    }

    @Override
    public final IDataSetDefinitionHandle getLocation(final int index,
            final boolean local) {
        return getLocation(index);
    }

    @Override
    public final Mcstype getMcstype(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getMcstype() : null;
    }

    @Override
    public final Mcstype getMcstype(final int index, final boolean local) {
        return getMcstype(index);
    }

    @Override
    public final IDataSetDefinitionHandle getOriginalDistlib(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getOriginalDistlib() : null;
    }

    @Override
    public final IDataSetDefinitionHandle getOriginalDistlib(final int index,
            final boolean local) {
        return getOriginalDistlib(index);
    }

    @Override
    public final IFunctionDefinitionHandle getOriginalFmidoverride(
            final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getOriginalFmidoverride()
                : null;
    }

    @Override
    public final IFunctionDefinitionHandle getOriginalFmidoverride(
            final int index, final boolean local) {
        return getOriginalFmidoverride(index);
    }

    @Override
    public final IDataSetDefinitionHandle getOriginalSyslib(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getOriginalSyslib() : null;
    }

    @Override
    public final IDataSetDefinitionHandle getOriginalSyslib(final int index,
            final boolean local) {
        return getOriginalSyslib(index);
    }

    @Override
    public final Processor getProcessor(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getProcessor() : null;
    }

    @Override
    public final Processor getProcessor(final int index, final boolean local) {
        return getProcessor(index);
    }

    @Override
    public final String getShipalias(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getShipalias() : null;
    }

    @Override
    public final String getShipalias(final int index, final boolean local) {
        return getShipalias(index);
    }

    @Override
    public final IDataSetDefinitionHandle getSyslib(final int index) {
        return Verification.isNonEmpty(getPackagingDetails(), index)
                ? ((IPackagingDetailDefinition) getPackagingDetails().get(index)).getSyslib() : null;
    }

    @Override
    public final IDataSetDefinitionHandle getSyslib(final int index,
            final boolean local) {
        return getSyslib(index);
    }

    /**
     * Item-level text attributes use isNonBlank, so an empty or blank value counts as absent;
     * enums, handles, UUIDs and Booleans only need to be non-null.
     */
    @Override
    public final boolean hasDescription() {
        return Verification.isNonBlank(getDescription());
    }

    @Override
    public final boolean hasDescription(final boolean local) {
        return Verification.isNonBlank(getDescription(local));
    }

    @Override
    public final boolean hasName() {
        return Verification.isNonBlank(getName());
    }

    @Override
    public final boolean hasName(final boolean local) {
        return Verification.isNonBlank(getName(local));
    }

    @Override
    public final boolean hasItemtype() {
        return Verification.isNonNull(getItemtype());
    }

    @Override
    public final boolean hasFolders() {
        return Verification.isNonBlank(getFolders());
    }

    @Override
    public final boolean hasExtension() {
        return Verification.isNonNull(getExtension());
    }

    @Override
    public final boolean hasLanguage() {
        return Verification.isNonNull(getLanguage());
    }

    @Override
    public final boolean hasAlias() {
        return Verification.isNonBlank(getAlias());
    }

    @Override
    public final boolean hasAlias(final boolean local) {
        return Verification.isNonBlank(getAlias(local));
    }

    @Override
    public final boolean hasClazz() {
        return Verification.isNonBlank(getClazz());
    }

    @Override
    public final boolean hasClazz(final boolean local) {
        return Verification.isNonBlank(getClazz(local));
    }

    @Override
    public final boolean hasCsect() {
        return Verification.isNonBlank(getCsect());
    }

    @Override
    public final boolean hasCsect(final boolean local) {
        return Verification.isNonBlank(getCsect(local));
    }

    @Override
    public final boolean hasDeleted() {
        return Verification.isNonNull(getDeleted());
    }

    @Override
    public final boolean hasDeleted(final boolean local) {
        return Verification.isNonNull(getDeleted(local));
    }

    @Override
    public final boolean hasDisttype() {
        return Verification.isNonNull(getDisttype());
    }

    @Override
    public final boolean hasDisttype(final boolean local) {
        return Verification.isNonNull(getDisttype(local));
    }

    @Override
    public final boolean hasFmid() {
        return Verification.isNonNull(getFmid());
    }

    @Override
    public final boolean hasFmid(final boolean local) {
        return Verification.isNonNull(getFmid(local));
    }

    @Override
    public final boolean hasHfsdata() {
        return Verification.isNonNull(getHfsdata());
    }

    @Override
    public final boolean hasHfsdata(final boolean local) {
        return Verification.isNonNull(getHfsdata(local));
    }

    @Override
    public final boolean hasHfspath() {
        return Verification.isNonBlank(getHfspath());
    }

    @Override
    public final boolean hasHfspath(final boolean local) {
        return Verification.isNonBlank(getHfspath(local));
    }

    @Override
    public final boolean hasLeparm() {
        return Verification.isNonBlank(getLeparm());
    }

    @Override
    public final boolean hasLeparm(final boolean local) {
        return Verification.isNonBlank(getLeparm(local));
    }

    @Override
    public boolean hasMcsclass() {
        return Verification.isNonNull(getMcsclass());
    }

    @Override
    public boolean hasMcsclass(final boolean local) {
        return Verification.isNonNull(getMcsclass(local));
    }

    @Override
    public final boolean hasModule() {
        return Verification.isNonBlank(getModule());
    }

    @Override
    public final boolean hasModule(final boolean local) {
        return Verification.isNonBlank(getModule(local));
    }

    @Override
    public final boolean hasOriginalFmid() {
        return Verification.isNonNull(getOriginalFmid());
    }

    @Override
    public final boolean hasOriginalFmid(final boolean local) {
        return Verification.isNonNull(getOriginalFmid(local));
    }

    @Override
    public final boolean hasOriginalStateId() {
        return Verification.isNonNull(getOriginalStateId());
    }

    @Override
    public final boolean hasOriginalStateId(final boolean local) {
        return Verification.isNonNull(getOriginalStateId(local));
    }

    @Override
    public final boolean hasTransform() {
        return Verification.isNonNull(getTransform());
    }

    @Override
    public final boolean hasTransform(final boolean local) {
        return Verification.isNonNull(getTransform(local));
    }

    @Override
    public final boolean hasUpdated() {
        return Verification.isNonNull(getUpdated());
    }

    @Override
    public final boolean hasUpdated(final boolean local) {
        return Verification.isNonNull(getUpdated(local));
    }

    @Override
    public final boolean hasVpl() {
        return Verification.isNonNull(getVpl());
    }

    @Override
    public final boolean hasVpl(final boolean local) {
        return Verification.isNonNull(getVpl(local));
    }

    @Override
    public final boolean hasPackagingDetails() {
        return Verification.isNonEmpty(getPackagingDetails());
    }

    @Override
    public final boolean hasPackagingDetails(final boolean local) {
        return Verification.isNonEmpty(getPackagingDetails(local));
    }

    @Override
    public final boolean hasPackagingDetail(final String uuid) {
        return Verification.isNonNull(getPackagingDetail(uuid));
    }

    /**
     * Checks without creating anything, since getPackagingDetail(uuid) passes add as false.
     */
    @Override
    public boolean hasPackagingDetail(final String uuid, final boolean local) {
        return Verification.isNonNull(getPackagingDetail(uuid));
    }

    /**
     * Index checks apply the guard to the list directly and never create a detail.
     */
    @Override
    public final boolean hasPackagingDetail(final int index) {
        return Verification.isNonNull(getPackagingDetails(), index);
    }

    @Override
    public final boolean hasPackagingDetail(final int index,
            final boolean local) {
        return Verification.isNonNull(getPackagingDetails(local), index);
    }

    @Override
    public final boolean hasBinary(final int index) {
        return Verification.isNonNull(getBinary(index));
    }

    @Override
    public final boolean hasBinary(final int index, final boolean local) {
        return Verification.isNonNull(getBinary(index));
    }

    @Override
    public final boolean hasDistlib(final int index) {
        return Verification.isNonNull(getDistlib(index));
    }

    @Override
    public final boolean hasDistlib(final int index, final boolean local) {
        return Verification.isNonNull(getDistlib(index));
    }

    /**
     * Per-detail distname and shipalias must be non-blank to count as present.
     */
    @Override
    public final boolean hasDistname(final int index) {
        return Verification.isNonBlank(getDistname(index));
    }

    @Override
    public final boolean hasDistname(final int index, final boolean local) {
        return Verification.isNonBlank(getDistname(index));
    }

    @Override
    public final boolean hasExtension(final int index) {
        return Verification.isNonNull(getExtension(index));
    }

    @Override
    public final boolean hasExtension(final int index, final boolean local) {
        return Verification.isNonNull(getExtension(index));
    }

    @Override
    public final boolean hasFmidoverride(final int index) {
        return Verification.isNonNull(getFmidoverride(index));
    }

    @Override
    public final boolean hasFmidoverride(final int index, final boolean local) {
        return Verification.isNonNull(getFmidoverride(index));
    }

    /**
     * Unlike distname and shipalias, a folder or extension at an index counts as present even when
     * it is blank, because only non-null is checked.
     */
    @Override
    public final boolean hasFolder(final int index) {
        return Verification.isNonNull(getFolder(index));
    }

    @Override
    public final boolean hasFolder(final int index, final boolean local) {
        return Verification.isNonNull(getFolder(index));
    }

    @Override
    public final boolean hasId(final int index) {
        return Verification.isNonNull(getId(index));
    }

    @Override
    public final boolean hasId(final int index, final boolean local) {
        return Verification.isNonNull(getId(index));
    }

    @Override
    public final boolean hasLocation(final int index) {
        return Verification.isNonNull(getLocation(index));
    }

    @Override
    public final boolean hasLocation(final int index, final boolean local) {
        return Verification.isNonNull(getLocation(index));
    }

    @Override
    public final boolean hasMcstype(final int index) {
        return Verification.isNonNull(getMcstype(index));
    }

    @Override
    public final boolean hasMcstype(final int index, final boolean local) {
        return Verification.isNonNull(getMcstype(index));
    }

    @Override
    public final boolean hasOriginalDistlib(final int index) {
        return Verification.isNonNull(getOriginalDistlib(index));
    }

    @Override
    public final boolean hasOriginalDistlib(final int index,
            final boolean local) {
        return Verification.isNonNull(getOriginalDistlib(index));
    }

    @Override
    public final boolean hasOriginalFmidoverride(final int index) {
        return Verification.isNonNull(getOriginalFmidoverride(index));
    }

    @Override
    public final boolean hasOriginalFmidoverride(final int index,
            final boolean local) {
        return Verification.isNonNull(getOriginalFmidoverride(index));
    }

    @Override
    public final boolean hasOriginalSyslib(final int index) {
        return Verification.isNonNull(getOriginalSyslib(index));
    }

    @Override
    public final boolean hasOriginalSyslib(final int index,
            final boolean local) {
        return Verification.isNonNull(getOriginalSyslib(index));
    }

    @Override
    public final boolean hasProcessor(final int index) {
        return Verification.isNonNull(getProcessor(index));
    }

    @Override
    public final boolean hasProcessor(final int index, final boolean local) {
        return Verification.isNonNull(getProcessor(index));
    }

    @Override
    public final boolean hasShipalias(final int index) {
        return Verification.isNonBlank(getShipalias(index));
    }

    @Override
    public final boolean hasShipalias(final int index, final boolean local) {
        return Verification.isNonBlank(getShipalias(index));
    }

    @Override
    public final boolean hasSyslib(final int index) {
        return Verification.isNonNull(getSyslib(index));
    }

    @Override
    public final boolean hasSyslib(final int index, final boolean local) {
        return Verification.isNonNull(getSyslib(index));
    }

    /**
     * These is methods unbox the stored Boolean, so the value must be non-null when one is called;
     * the matching has method can check that first.
     */
    @Override
    public final boolean isDeleted(final boolean local) {
        return getDeleted(local);
    }

    @Override
    public final boolean isTransform(final boolean local) {
        return getTransform(local);
    }

    @Override
    public final boolean isUpdated(final boolean local) {
        return getUpdated(local);
    }

    @Override
    public final boolean isVpl(final boolean local) {
        return getVpl(local);
    }

    /**
     * getBinary gives null for an index the guard rejects, and unboxing that null throws
     * NullPointerException, so hasBinary(index) should be checked first.
     */
    @Override
    public final boolean isBinary(final int index) {
        return getBinary(index);
    }

    @Override
    public final boolean isBinary(final int index, final boolean local) {
        return getBinary(index, local);
    }

    /**
     * Each item attribute setter writes through to the superclass first. It then logs the new
     * value only after construction has set initialized and only in debug mode; the anonymous
     * MethodName instance supplies this setter's name for the log entry.
     */
    @Override
    public final void setDescription(final String description) {
        super.setDescription(description);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(description));
            }
        }
    }

    @Override
    public final void setName(final String name) {
        super.setName(name);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(name));
            }
        }
    }

    @Override
    public final void setItemtype(final Itemtype itemtype) {
        super.setItemtype(itemtype);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(itemtype));
            }
        }
    }

    @Override
    public final void setFolders(final String folders) {
        super.setFolders(folders);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(folders));
            }
        }
    }

    @Override
    public final void setJclincs(final boolean jclincs) {
        super.setJclincs(jclincs);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(jclincs));
            }
        }
    }

    @Override
    public final void setShipped(final boolean shipped) {
        super.setShipped(shipped);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(shipped));
            }
        }
    }

    /**
     * The value goes only into this class's field. Model references such as this one are logged
     * through SystemDefinitionLogString, while plain values go through LogString.
     */
    @Override
    public final void setExtension(
            final IPackagingExtension<?, ?> packagingExtension) {
        this.packagingExtension = packagingExtension;
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), SystemDefinitionLogString
                                .valueOf(packagingExtension));
            }
        }
    }

    /**
     * Also kept in a field of this class, which is why copy, duplicate and update each set it
     * explicitly.
     */
    @Override
    public final void setLanguage(
            final ILanguageDefinition packagingLanguage) {
        this.packagingLanguage = packagingLanguage;
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), SystemDefinitionLogString
                                .valueOf(packagingLanguage));
            }
        }
    }

    @Override
    public final void setAlias(final String alias) {
        super.setAlias(alias);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(alias));
            }
        }
    }

    @Override
    public final void setClazz(final String clazz) {
        super.setClazz(clazz);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(clazz));
            }
        }
    }

    @Override
    public final void setCsect(final String csect) {
        super.setCsect(csect);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(csect));
            }
        }
    }

    @Override
    public final void setDeleted(final Boolean deleted) {
        super.setDeleted(deleted);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(deleted));
            }
        }
    }

    @Override
    public final void setDisttype(final Disttype disttype) {
        super.setDisttype(disttype);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(disttype));
            }
        }
    }

    /**
     * The function handle is logged through SystemDefinitionLogString, the same as the other model
     * references.
     */
    @Override
    public final void setFmid(final IFunctionDefinitionHandle fmid) {
        super.setFmid(fmid);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), SystemDefinitionLogString.valueOf(fmid));
            }
        }
    }

    @Override
    public final void setHfsdata(final Hfsdata hfsdata) {
        super.setHfsdata(hfsdata);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(hfsdata));
            }
        }
    }

    @Override
    public final void setHfspath(final String hfspath) {
        super.setHfspath(hfspath);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(hfspath));
            }
        }
    }

    @Override
    public final void setLeparm(final String leparm) {
        super.setLeparm(leparm);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(leparm));
            }
        }
    }

    @Override
    public final void setMcsclass(final Mcstype mcsclass) {
        super.setMcsclass(mcsclass);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(mcsclass));
            }
        }
    }

    @Override
    public final void setModule(final String module) {
        super.setModule(module);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(module));
            }
        }
    }

    @Override
    public final void setOriginalFmid(
            final IFunctionDefinitionHandle originalFmid) {
        super.setOriginalFmid(originalFmid);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(),
                        SystemDefinitionLogString.valueOf(originalFmid));
            }
        }
    }

    @Override
    public final void setOriginalStateId(final UUID originalStateId) {
        super.setOriginalStateId(originalStateId);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(originalStateId));
            }
        }
    }

    @Override
    public final void setTransform(final Boolean transform) {
        super.setTransform(transform);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(transform));
            }
        }
    }

    @Override
    public final void setUpdated(final Boolean updated) {
        super.setUpdated(updated);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(updated));
            }
        }
    }

    @Override
    public final void setVpl(final Boolean vpl) {
        super.setVpl(vpl);
        if (initialized) {
            if (dbg.isDebug()) {
                Debug.inout(dbg, dbg.getDebugLevel(), simpleName,
                        new MethodName() {
                        }.getName(), LogString.valueOf(vpl));
            }
        }
    }

    /**
     * Replaces the contents in place instead of swapping the list object, so any reference the
     * packagingDetails field already holds stays valid.
     */
    @Override
    public void setPackagingDetails(
            final List<IPackagingDetailDefinitionHandle> packagingDetails) {
        getPackagingDetails().clear();
        getPackagingDetails().addAll(packagingDetails);
    }

    /**
     * Setting a value by index first makes sure a detail exists there, padding the list with nulls
     * as needed. Setting index 3 on an empty list leaves three null slots ahead of the new detail.
     * index must be zero or more, or there is no detail to write to.
     */
    @Override
    public final void setBinary(final int index, final Boolean binary) {
        getPackagingDetail(index, true).setBinary(binary);
    }

    /**
     * Setting a value by UUID appends a blank detail when nothing matches. uuid must be non-null,
     * because a null uuid yields no detail to write to.
     */
    @Override
    public final void setBinary(final String uuid, final Boolean binary) {
        getPackagingDetail(uuid, true).setBinary(binary);
    }

    /**
     * Writes the description of the detail, not of this item; the name overloads taking an index
     * or UUID likewise target a detail.
     */
    @Override
    public final void setDescription(final int index,
            final String description) {
        getPackagingDetail(index, true).setDescription(description);
    }

    @Override
    public final void setDescription(final String uuid,
            final String description) {
        getPackagingDetail(uuid, true).setDescription(description);
    }

    @Override
    public final void setDistlib(final int index,
            final IDataSetDefinitionHandle distlib) {
        getPackagingDetail(index, true).setDistlib(distlib);
    }

    @Override
    public final void setDistlib(final String uuid,
            final IDataSetDefinitionHandle distlib) {
        getPackagingDetail(uuid, true).setDistlib(distlib);
    }

    @Override
    public final void setDistname(final int index, final String distname) {
        getPackagingDetail(index, true).setDistname(distname);
    }

    @Override
    public final void setDistname(final String uuid, final String distname) {
        getPackagingDetail(uuid, true).setDistname(distname);
    }

    /**
     * Sets the text extension of a detail, which is separate from the item-level
     * IPackagingExtension held in this class.
     */
    @Override
    public final void setExtension(final int index, final String extension) {
        getPackagingDetail(index, true).setExtension(extension);
    }

    @Override
    public final void setExtension(final String uuid, final String extension) {
        getPackagingDetail(uuid, true).setExtension(extension);
    }

    @Override
    public final void setFmidoverride(final int index,
            final IFunctionDefinitionHandle fmidoverride) {
        getPackagingDetail(index, true).setFmidoverride(fmidoverride);
    }

    @Override
    public final void setFmidoverride(final String uuid,
            final IFunctionDefinitionHandle fmidoverride) {
        getPackagingDetail(uuid, true).setFmidoverride(fmidoverride);
    }

    @Override
    public final void setFolder(final int index, final String folder) {
        getPackagingDetail(index, true).setFolder(folder);
    }

    @Override
    public final void setFolder(final String uuid, final String folder) {
        getPackagingDetail(uuid, true).setFolder(folder);
    }

    @Override
    public final void setId(final int index, final Id id) {
        getPackagingDetail(index, true).setId(id);
    }

    @Override
    public final void setId(final String uuid, final Id id) {
        getPackagingDetail(uuid, true).setId(id);
    }

    @Override
    public final void setLocation(final int index,
            final IDataSetDefinitionHandle location) {
        getPackagingDetail(index, true).setLocation(location);
    }

    @Override
    public final void setLocation(final String uuid,
            final IDataSetDefinitionHandle location) {
        getPackagingDetail(uuid, true).setLocation(location);
    }

    /**
     * Names the detail found or created at index; the item's own name is untouched.
     */
    @Override
    public final void setName(final int index, final String name) {
        getPackagingDetail(index, true).setName(name);
    }

    @Override
    public final void setName(final String uuid, final String name) {
        getPackagingDetail(uuid, true).setName(name);
    }

    @Override
    public final void setMcstype(final int index, final Mcstype mcstype) {
        getPackagingDetail(index, true).setMcstype(mcstype);
    }

    @Override
    public final void setMcstype(final String uuid, final Mcstype mcstype) {
        getPackagingDetail(uuid, true).setMcstype(mcstype);
    }

    @Override
    public final void setOriginalDistlib(final int index,
            final IDataSetDefinitionHandle originalDistlib) {
        getPackagingDetail(index, true).setOriginalDistlib(originalDistlib);
    }

    @Override
    public final void setOriginalDistlib(final String uuid,
            final IDataSetDefinitionHandle originalDistlib) {
        getPackagingDetail(uuid, true).setOriginalDistlib(originalDistlib);
    }

    @Override
    public final void setOriginalFmidoverride(final int index,
            final IFunctionDefinitionHandle originalFmidoverride) {
        getPackagingDetail(index, true)
                .setOriginalFmidoverride(originalFmidoverride);
    }

    @Override
    public final void setOriginalFmidoverride(final String uuid,
            final IFunctionDefinitionHandle originalFmidoverride) {
        getPackagingDetail(uuid, true)
                .setOriginalFmidoverride(originalFmidoverride);
    }

    @Override
    public final void setOriginalSyslib(final int index,
            final IDataSetDefinitionHandle originalSyslib) {
        getPackagingDetail(index, true).setOriginalSyslib(originalSyslib);
    }

    @Override
    public final void setOriginalSyslib(final String uuid,
            final IDataSetDefinitionHandle originalSyslib) {
        getPackagingDetail(uuid, true).setOriginalSyslib(originalSyslib);
    }

    @Override
    public final void setProcessor(final int index,
            final Processor processor) {
        getPackagingDetail(index, true).setProcessor(processor);
    }

    @Override
    public final void setProcessor(final String uuid,
            final Processor processor) {
        getPackagingDetail(uuid, true).setProcessor(processor);
    }

    @Override
    public final void setShipalias(final int index, final String shipalias) {
        getPackagingDetail(index, true).setShipalias(shipalias);
    }

    @Override
    public final void setShipalias(final String uuid, final String shipalias) {
        getPackagingDetail(uuid, true).setShipalias(shipalias);
    }

    @Override
    public final void setSyslib(final int index,
            final IDataSetDefinitionHandle syslib) {
        getPackagingDetail(index, true).setSyslib(syslib);
    }

    @Override
    public final void setSyslib(final String uuid,
            final IDataSetDefinitionHandle syslib) {
        getPackagingDetail(uuid, true).setSyslib(syslib);
    }

    /**
     * String.split drops trailing empty strings, so "A,B,," gives [A, B], and an empty alias gives
     * a single empty string. The result is a modifiable ArrayList, and the alias must be non-null.
     */
    @Override
    public final List<String> toArrayAlias() {
        return new ArrayList<>(Arrays.asList(getAlias().split(",")));
    }

    /**
     * Uses the same split rule as toArrayAlias; csect must be non-null.
     */
    @Override
    public final List<String> toArrayCsect() {
        return new ArrayList<>(Arrays.asList(getCsect().split(",")));
    }

    /**
     * Uses the same split rule as toArrayAlias; leparm must be non-null.
     */
    @Override
    public final List<String> toArrayLeparm() {
        return new ArrayList<>(Arrays.asList(getLeparm().split(",")));
    }

    /**
     * Example: "A,," has two commas, so the limit is 3 and the result is [A, "", ""]; toArrayAlias
     * would return just [A]. With no comma the limit is 0 and the whole string is the single
     * entry.
     */
    public static final List<String> toArrayList(final String s) {
        // A limit of comma count + 1 keeps trailing empty entries.
        return new ArrayList<>(Arrays.asList(s.split(",",
                s.contains(",") ? 1 + s.length() - s.replace(",", "").length()
                        : 0)));
    }

    /**
     * Converts text to an Id only through the model's get method, with nothing added on top.
     */
    public static final Id toId(final String s) {
        return Id.get(s);
    }

    /**
     * Converts text to a Processor only through the model's get method, with nothing added on top.
     */
    public static final Processor toProcessor(final String s) {
        return Processor.get(s);
    }

    /**
     * A language item has no component, folder, file or project, so these accessors return null
     * and the matching has methods return false.
     */
    @Override
    public final IComponentHandle getComponentHandle() {
        return null;
    }

    @Override
    public final IComponentHandle getComponentHandle(final boolean local) {
        return null;
    }

    @Override
    public final String getComponentName() {
        return null;
    }

    @Override
    public final String getComponentName(final boolean local) {
        return null;
    }

    @Override
    public final IVersionable getFolderVersionable() {
        return null;
    }

    @Override
    public final IVersionable getFolderVersionable(final boolean local) {
        return null;
    }

    @Override
    public final IPackagingItem getFolderItem() {
        return null;
    }

    @Override
    public final IPackagingItem getFolderItem(final boolean local) {
        return null;
    }

    @Override
    public final String getFolderName() {
        return null;
    }

    @Override
    public final String getFolderName(final boolean local) {
        return null;
    }

    @Override
    public final String getFolderNameExtended() {
        return null;
    }

    @Override
    public final String getFolderNameExtended(final boolean local) {
        return null;
    }

    @Override
    public final String getProjectName() {
        return null;
    }

    @Override
    public final String getProjectName(final boolean local) {
        return null;
    }

    @Override
    public final IVersionable getFileVersionable() {
        return null;
    }

    @Override
    public final IVersionable getFileVersionable(final boolean local) {
        return null;
    }

    @Override
    public final IPackagingItem getFileItem() {
        return null;
    }

    @Override
    public final IPackagingItem getFileItem(final boolean local) {
        return null;
    }

    @Override
    public final String getFileName() {
        return null;
    }

    @Override
    public final String getFileName(final boolean local) {
        return null;
    }

    @Override
    public final Boolean getJclin() {
        return null;
    }

    @Override
    public final Boolean getJclin(final boolean local) {
        return null;
    }

    /**
     * Returns false, while the local overload returns null.
     */
    @Override
    public final Boolean getIgnore() {
        return false;
    }

    @Override
    public final Boolean getIgnore(final boolean local) {
        return null;
    }

    @Override
    public final boolean hasComponentHandle() {
        return false;
    }

    @Override
    public final boolean hasComponentHandle(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasComponentName() {
        return false;
    }

    @Override
    public final boolean hasComponentName(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasFolderVersionable() {
        return false;
    }

    @Override
    public final boolean hasFolderVersionable(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasFolderItem() {
        return false;
    }

    @Override
    public final boolean hasFolderItem(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasFolderName() {
        return false;
    }

    @Override
    public final boolean hasFolderName(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasFolderNameExtended() {
        return false;
    }

    @Override
    public final boolean hasFolderNameExtended(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasProjectName() {
        return false;
    }

    @Override
    public final boolean hasProjectName(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasFileVersionable() {
        return false;
    }

    @Override
    public final boolean hasFileVersionable(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasFileItem() {
        return false;
    }

    @Override
    public final boolean hasFileItem(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasFileName() {
        return false;
    }

    @Override
    public final boolean hasFileName(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasJclin() {
        return false;
    }

    @Override
    public final boolean hasJclin(final boolean local) {
        return false;
    }

    @Override
    public final boolean hasIgnore() {
        return false;
    }

    @Override
    public final boolean hasIgnore(final boolean local) {
        return false;
    }

    /**
     * Both jclin and ignore report false here, whatever setJclin or setIgnore were given.
     */
    @Override
    public final boolean isJclin() {
        return false;
    }

    @Override
    public final boolean isJclin(final boolean local) {
        return false;
    }

    @Override
    public final boolean isIgnore() {
        return false;
    }

    @Override
    public final boolean isIgnore(final boolean local) {
        return false;
    }

    /**
     * These setters discard their argument, so nothing they receive is stored or logged.
     */
    @Override
    public final void setComponentHandle(final IComponentHandle componentHandle) {
    }

    @Override
    public final void setComponentName(final String componentName) {
    }

    @Override
    public final void setFolderVersionable(
            final IVersionable folderVersionable) {
    }

    @Override
    public final void setFolderName(final String folderName) {
    }

    @Override
    public final void setFolderNameExtended(final String folderNameExtended) {
    }

    @Override
    public final void setProjectName(final String projectName) {
    }

    @Override
    public final void setFileVersionable(final IVersionable fileVersionable) {
    }

    @Override
    public final void setFileName(final String fileName) {
    }

    @Override
    public final void setJclin(final Boolean jclin) {
    }

    @Override
    public final void setIgnore(final Boolean ignore) {
    }

    /**
     * Path, name and type conversions have nothing to build from for a language item and return
     * null.
     */
    @Override
    public final String toFolderPath() {
        return null;
    }

    @Override
    public final String toAncientFormat() {
        return null;
    }

    @Override
    public final String toFilePath() {
        return null;
    }

    @Override
    public final String toName() {
        return null;
    }

    @Override
    public final String toType() {
        return null;
    }

    /**
     * The unset methods do nothing, so any value written earlier by a setter stays in place.
     */
    @Override
    public final void unsetDescription() {
    }

    @Override
    public final void unsetName() {
    }

    @Override
    public final void unsetIgnore() {
    }

    @Override
    public final void unsetAlias() {
    }

    @Override
    public final void unsetClazz() {
    }

    @Override
    public final void unsetCsect() {
    }

    @Override
    public final void unsetDeleted() {
    }

    @Override
    public final void unsetDisttype() {
    }

    @Override
    public final void unsetFmid() {
    }

    @Override
    public final void unsetHfsdata() {
    }

    @Override
    public final void unsetHfspath() {
    }

    @Override
    public final void unsetLeparm() {
    }

    @Override
    public final void unsetMcsclass() {
    }

    @Override
    public final void unsetModule() {
    }

    @Override
    public final void unsetOriginalFmid() {
    }

    @Override
    public final void unsetOriginalStateId() {
    }

    @Override
    public final void unsetTransform() {
    }

    @Override
    public final void unsetUpdated() {
    }

    @Override
    public final void unsetVpl() {
    }
}
