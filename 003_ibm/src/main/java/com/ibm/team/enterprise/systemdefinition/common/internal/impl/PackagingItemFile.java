/*
 * Implements a packaging item for a single file, layered over a wrapped IPackagingItem that it
 * keeps as its source of key data. It adds three attributes of its own: a file versionable, a file
 * name and a JCLIN flag. Each no-argument getter returns the local value, or the inherited one
 * when the local field is null, while the overloads called with true return only the stored field.
 * copy, duplicate and update pull state from another definition along three paths: a full
 * PackagingItemFile, any IPackagingItem (local values only) or a bare definition. init builds the
 * detail list by wrapping inherited details and then applying add, remove and order lists of
 * UUIDs.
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
import com.ibm.team.scm.common.IVersionable;

import java.util.ArrayList;
import java.util.List;

/**
 * PackagingItemFile
 * <p>
 * Internal implementation of {@link IPackagingItem} for the file item object.
 */
@SuppressWarnings("unused")
public class PackagingItemFile extends AbstractPackagingItemCommon implements IPackagingItemDefinition, IPackagingItem {

    /**
     * {@link IPackagingItem} for <code>this</code> file item object.
     */
    private final IPackagingItem fileItem;

    /**
     * fileVersionable 
     * <p>
     * Versionable instance attribute for the file versionable item.
     * <p>
     * @see IPackagingProperties
     * @see PackagingItemFileDefaults
     * @see IPackagingItemDefinition
     */
    private IVersionable fileVersionable = IPackagingProperties.EDEFAULT_FILEITEM_FILEVERSIONABLE;

    /**
     * fileName 
     * <p>
     * String instance attribute for the file name item.
     * <p>
     * @see IPackagingProperties
     * @see PackagingItemFileDefaults
     * @see IPackagingItemDefinition
     */
    private String fileName = IPackagingProperties.EDEFAULT_FILEITEM_FILENAME;

    /**
     * jclin 
     * <p>
     * Boolean instance attribute for the <code>JCLIN</code> item.
     * <p>
     * @see IPackagingProperties
     * @see PackagingItemFileDefaults
     * @see IPackagingItemDefinition
     */
    private Boolean jclin = IPackagingProperties.EDEFAULT_FILEITEM_JCLIN;

    /**
     * PackagingItemFile
     * <p>
     * Constructor for the package item default instance when no
     * existing initialized instance can be supplied.
     * <p>
     * @param	packagingItem	The interface package object to be wrapped.
     */
    public PackagingItemFile(IPackagingItem packagingItem) {
    	// Takes the debugger from the wrapped item itself, so packagingItem must be non-null here;
    	// a null argument throws NullPointerException before any state is set.
    	this(packagingItem, packagingItem.getDbg());
    }

    /**
     * PackagingItemFile
     * <p>
     * Constructor for the package item default instance when no
     * existing initialized instance can be supplied.
     * <p>
     * @param	packagingItem	The interface package object to be wrapped.
     * @param	dbg				The {@link IDebugger} instance.
     */
    public PackagingItemFile(IPackagingItem packagingItem, IDebugger dbg) {
   		// The superclass receives the wrapped item and a fresh PackagingItemFileDefaults; the
   		// three file-specific fields keep the IPackagingProperties defaults from their
   		// initializers.
   		super(packagingItem, new PackagingItemFileDefaults());

   		// The file item is always this object, so getFileItem and getItemLabel resolve to this
   		// instance and not to the wrapped item.
   		this.fileItem	= this;

		// Carry forward the key data
		this.setItemId(packagingItem.getItemId());
		// Origin and project area join the item id copied just above, so the new default instance
		// keeps the identity and project area of the item it wraps, while all descriptive
		// attributes start at their defaults.
		this.setOrigin(packagingItem.getOrigin());
		this.setProjectArea(packagingItem.getProjectArea());
		
   		// The debugger is set up with this class's simple name only when debugging is on;
   		// otherwise no debug setup happens.
   		if (dbg.isDebug()) {
			Debug.setup(dbg, this.simpleName);
		}
    }

    /**
     * PackagingItemFile
     * <p>
     * Constructor for the package item default instance when an
     * existing initialized instance can be supplied.
     * <p>
     * @param	packagingItem	The interface package object to be wrapped.
     * @param	original		The original instance to be copied.
     */
    public PackagingItemFile(IPackagingItem packagingItem, IPackagingItem original) {
    	// Like the single-argument constructor, this reads the debugger from packagingItem, not
    	// from original.
    	this(packagingItem, original, packagingItem.getDbg());
    }

    /**
     * PackagingItemFile
     * <p>
     * Constructor for the package item default instance when an
     * existing initialized instance can be supplied.
     * <p>
     * @param	packagingItem	The interface package object to be wrapped.
     * @param	original		The original instance to be copied.
     * @param	dbg				The {@link IDebugger} instance.
     */
    public PackagingItemFile(IPackagingItem packagingItem, IPackagingItem original, IDebugger dbg) {
		// Unlike the first pair of constructors, item id, origin and project area are not copied
		// here; the superclass is given original together with the defaults object.
		super(packagingItem, original, new PackagingItemFileDefaults());
		
		this.fileItem	= this;
		
   		if (dbg.isDebug()) {
			Debug.setup(dbg, this.simpleName);
		}
	}/* PackagingItemFile() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.impl.AbstractPackagingItemCommon#copy(com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition)
	 */
	@Override
	public final IPackagingItem copy(IPackagingItemDefinition original) {
		// A null original resets this item. initNew runs first, then every attribute, including
		// the three file-specific ones, is set to its EDEFAULT_FILEITEM constant. Packaging
		// details are not touched in this branch.
		if (original == null) {
			
			this.initNew();

			this.setDescription(EDEFAULT_FILEITEM_DESCRIPTION);
			this.setName(EDEFAULT_FILEITEM_NAME);
			this.setFileName(EDEFAULT_FILEITEM_FILENAME);
			this.setFileVersionable(EDEFAULT_FILEITEM_FILEVERSIONABLE);
			this.setJclin(EDEFAULT_FILEITEM_JCLIN);
			this.setIgnore(EDEFAULT_FILEITEM_IGNORE);
			this.setAlias(EDEFAULT_FILEITEM_ALIAS);
			this.setClazz(EDEFAULT_FILEITEM_CLASS);
			this.setCsect(EDEFAULT_FILEITEM_CSECT);
			this.setDeleted(EDEFAULT_FILEITEM_DELETED);
			this.setDisttype(EDEFAULT_FILEITEM_DISTTYPE);
			this.setFmid(EDEFAULT_FILEITEM_FMID);
			this.setHfsdata(EDEFAULT_FILEITEM_HFSDATA);
			this.setHfspath(EDEFAULT_FILEITEM_HFSPATH);
			this.setLeparm(EDEFAULT_FILEITEM_LEPARM);
			this.setMcsclass(EDEFAULT_FILEITEM_MCSCLASS);
			this.setModule(EDEFAULT_FILEITEM_MODULE);
			this.setOriginalFmid(EDEFAULT_FILEITEM_ORIGINALFMID);
			this.setOriginalStateId(EDEFAULT_FILEITEM_ORIGINALSTATEID);
			this.setTransform(EDEFAULT_FILEITEM_TRANSFORM);
			this.setUpdated(EDEFAULT_FILEITEM_UPDATED);
			this.setVpl(EDEFAULT_FILEITEM_VPL);

		} else {
		
			// For a non-null original, identity and audit state come first: archive flag, context,
			// item and state ids, migration ids, modifier, modification time, and the working-copy
			// and redacted flags. setModified takes the value from getRequestedModified.
			this.setArchived(original.isArchived());
			this.setContextId(original.getContextId());
			this.setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
			this.setImmutable(original.isImmutable());
			this.setItemId(original.getItemId());
			this.setMigratedItemId(original.getMigratedItemId());
			this.setMigratedStateId(original.getMigratedStateId());
			this.setModifiedBy(original.getModifiedBy());
			this.setModified(original.getRequestedModified());
			this.setNonImpacting(original.isNonImpacting());
			this.setOrigin(original.getOrigin());
			this.setProjectArea(original.getProjectArea());
			this.setRedactedCopy(original.isRedactedCopy());
			this.setStateId(original.getStateId());
			this.setWorkingCopy(original.isWorkingCopy());
		
			// The most specific type of the source decides what is copied. An IPackagingItem
			// contributes its values read with true, so the source's inherited fallbacks are not
			// written into this item's own fields.
			if (original instanceof IPackagingItem) {
				IPackagingItem packagingItem = (IPackagingItem) original; 
		
				this.setDescription(packagingItem.getDescription(true));
				this.setName(packagingItem.getName(true));
				// Reading with true means a null in the source's local field is copied as null.
				// This item's getter then falls back to its own inherited value, not to the
				// source's.
				this.setFileVersionable(packagingItem.getFileVersionable(true));
				this.setFileName(packagingItem.getFileName(true));
				this.setJclin(packagingItem.getJclin(true));
				this.setIgnore(packagingItem.getIgnore(true));
				this.setAlias(packagingItem.getAlias(true));
				this.setClazz(packagingItem.getClazz(true));
				this.setCsect(packagingItem.getCsect(true));
				this.setDeleted(packagingItem.getDeleted(true));
				this.setDisttype(packagingItem.getDisttype(true));
				this.setFmid(packagingItem.getFmid(true));
				this.setHfsdata(packagingItem.getHfsdata(true));
				this.setHfspath(packagingItem.getHfspath(true));
				this.setLeparm(packagingItem.getLeparm(true));
				this.setMcsclass(packagingItem.getMcsclass(true));
				this.setModule(packagingItem.getModule(true));
				this.setOriginalFmid(packagingItem.getOriginalFmid(true));
				this.setOriginalStateId(packagingItem.getOriginalStateId(true));
				this.setTransform(packagingItem.getTransform(true));
				this.setUpdated(packagingItem.getUpdated(true));
				this.setVpl(packagingItem.getVpl(true));
		
				// Details and detail states are appended without clearing, so entries already in
				// this item stay ahead of the copied ones. duplicate and update clear first
				// instead.
				this.getPackagingDetails().addAll(packagingItem.getPackagingDetails(true));
				this.getPackagingDetailStates().putAll(packagingItem.getPackagingDetailStates());
			
				// When the source is another PackagingItemFile, its inherited setX markers are
				// also copied directly, so the marker state matches the source and not only the
				// values written by the setters above. The file-specific attributes have no marker
				// in this list.
				if (original instanceof PackagingItemFile) {
					PackagingItemFile concrete = (PackagingItemFile) original;
	
					this.setDescription							= concrete.setDescription;
					this.setName								= concrete.setName;
					this.setIgnore								= concrete.setIgnore;
					this.setAlias								= concrete.setAlias;
					this.setClazz								= concrete.setClazz;
					this.setCsect								= concrete.setCsect;
					this.setDeleted								= concrete.setDeleted;
					this.setDisttype							= concrete.setDisttype;
					this.setFmid								= concrete.setFmid;
					this.setHfsdata								= concrete.setHfsdata;
					this.setHfspath								= concrete.setHfspath;
					this.setLeparm								= concrete.setLeparm;
					this.setMcsclass							= concrete.setMcsclass;
					this.setModule								= concrete.setModule;
					this.setOriginalFmid						= concrete.setOriginalFmid;
					this.setOriginalStateId						= concrete.setOriginalStateId;
					this.setTransform							= concrete.setTransform;
					this.setUpdated								= concrete.setUpdated;
					this.setVpl									= concrete.setVpl;
				}
		
			} else {
				
				// A plain definition has no file name, versionable, JCLIN or ignore value, so
				// these four are reset to defaults. The remaining attributes come from the
				// definition's ordinary getters.
				this.setDescription(original.getDescription());
				this.setName(original.getName());
				this.setFileName(EDEFAULT_FILEITEM_FILENAME);
				this.setFileVersionable(EDEFAULT_FILEITEM_FILEVERSIONABLE);
				this.setJclin(EDEFAULT_FILEITEM_JCLIN);
				this.setIgnore(EDEFAULT_FILEITEM_IGNORE);
				this.setAlias(original.getAlias());
				this.setClazz(original.getClazz());
				this.setCsect(original.getCsect());
				this.setDeleted(original.getDeleted());
				this.setDisttype(original.getDisttype());
				this.setFmid(original.getFmid());
				this.setHfsdata(original.getHfsdata());
				this.setHfspath(original.getHfspath());
				this.setLeparm(original.getLeparm());
				this.setMcsclass(original.getMcsclass());
				this.setModule(original.getModule());
				this.setOriginalFmid(original.getOriginalFmid());
				this.setOriginalStateId(original.getOriginalStateId());
				this.setTransform(original.getTransform());
				this.setUpdated(original.getUpdated());
				this.setVpl(original.getVpl());
			
				// As in the other branch, details and detail states are added on top of the
				// current contents.
				this.getPackagingDetails().addAll(original.getPackagingDetails());
				this.getPackagingDetailStates().putAll(original.getPackagingDetailStates());
			}
			
			// Reads the working-copy flag just taken from original. For a working copy, the
			// predecessor and merge-predecessor links are carried across through the Auditable
			// view. The cast requires original to be an Auditable; otherwise a ClassCastException
			// is thrown.
			if (this.isWorkingCopy()) {
				Auditable auditableThis = this;
				Auditable auditableThat = (Auditable) original;
				
				auditableThis.setWorkingCopyPredecessor(auditableThat.getWorkingCopyPredecessor());
				auditableThis.setWorkingCopyMergePredecessor(auditableThat.getWorkingCopyMergePredecessor());
				auditableThis.setPredecessor(auditableThat.getPredecessor());
				auditableThis.setMergePredecessor(auditableThat.getMergePredecessor());
			
				// Protection is applied only after every field and link above has been written.
				this.protect();
			}
		}
		
		// Returns this same instance, so calls can be chained.
		return this;
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.impl.AbstractPackagingItemCommon#duplicate(com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition)
	 */
	@Override
	public final IPackagingItem duplicate(IPackagingItemDefinition original) {
		
		// Unlike copy, duplicate takes no item id, state id, migration ids, modifier or
		// working-copy state from original. This item keeps its own identity and receives only the
		// content.
		this.setArchived(original.isArchived());
		this.setContextId(original.getContextId());
		this.setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
		this.setNonImpacting(original.isNonImpacting());
		this.setOrigin(original.getOrigin());
		this.setProjectArea(original.getProjectArea());
		
		if (original instanceof IPackagingItem) {
			IPackagingItem packagingItem = (IPackagingItem) original; 
	
			this.setDescription(packagingItem.getDescription(true));
			this.setName(packagingItem.getName(true));
			this.setFileVersionable(packagingItem.getFileVersionable(true));
			this.setFileName(packagingItem.getFileName(true));
			this.setJclin(packagingItem.getJclin(true));
			this.setIgnore(packagingItem.getIgnore(true));
			this.setAlias(packagingItem.getAlias(true));
			this.setClazz(packagingItem.getClazz(true));
			this.setCsect(packagingItem.getCsect(true));
			this.setDeleted(packagingItem.getDeleted(true));
			this.setDisttype(packagingItem.getDisttype(true));
			this.setFmid(packagingItem.getFmid(true));
			this.setHfsdata(packagingItem.getHfsdata(true));
			this.setHfspath(packagingItem.getHfspath(true));
			this.setLeparm(packagingItem.getLeparm(true));
			this.setMcsclass(packagingItem.getMcsclass(true));
			this.setModule(packagingItem.getModule(true));
			this.setOriginalFmid(packagingItem.getOriginalFmid(true));
			this.setOriginalStateId(packagingItem.getOriginalStateId(true));
			this.setTransform(packagingItem.getTransform(true));
			this.setUpdated(packagingItem.getUpdated(true));
			this.setVpl(packagingItem.getVpl(true));
		
			if (original instanceof PackagingItemFile) {
				PackagingItemFile concrete = (PackagingItemFile) original;

				this.setDescription							= concrete.setDescription;
				this.setName								= concrete.setName;
				this.setIgnore								= concrete.setIgnore;
				this.setAlias								= concrete.setAlias;
				this.setClazz								= concrete.setClazz;
				this.setCsect								= concrete.setCsect;
				this.setDeleted								= concrete.setDeleted;
				this.setDisttype							= concrete.setDisttype;
				this.setFmid								= concrete.setFmid;
				this.setHfsdata								= concrete.setHfsdata;
				this.setHfspath								= concrete.setHfspath;
				this.setLeparm								= concrete.setLeparm;
				this.setMcsclass							= concrete.setMcsclass;
				this.setModule								= concrete.setModule;
				this.setOriginalFmid						= concrete.setOriginalFmid;
				this.setOriginalStateId						= concrete.setOriginalStateId;
				this.setTransform							= concrete.setTransform;
				this.setUpdated								= concrete.setUpdated;
				this.setVpl									= concrete.setVpl;
			}
	
		} else {
			
			// A plain definition carries no file-specific values, so file name, versionable, JCLIN
			// and ignore keep their current values here, unlike in copy, which resets them to
			// defaults.
			this.setDescription(original.getDescription());
			this.setName(original.getName());
			this.setAlias(original.getAlias());
			this.setClazz(original.getClazz());
			this.setCsect(original.getCsect());
			this.setDeleted(original.getDeleted());
			this.setDisttype(original.getDisttype());
			this.setFmid(original.getFmid());
			this.setHfsdata(original.getHfsdata());
			this.setHfspath(original.getHfspath());
			this.setLeparm(original.getLeparm());
			this.setMcsclass(original.getMcsclass());
			this.setModule(original.getModule());
			this.setOriginalFmid(original.getOriginalFmid());
			this.setOriginalStateId(original.getOriginalStateId());
			this.setTransform(original.getTransform());
			this.setUpdated(original.getUpdated());
			this.setVpl(original.getVpl());
		}
		
		// Detail lists are replaced, not appended: each is cleared and then refilled from
		// original. A protected item is unprotected for this and protected again afterwards, so
		// its protection state after the call matches the state before.
		if (ItemUtil.isProtected(this)) {
			ItemUtil.unprotect(this);
			
			this.getPackagingDetails().clear();
			this.getPackagingDetails().addAll(original.getPackagingDetails());
			this.getPackagingDetailStates().clear();
			this.getPackagingDetailStates().putAll(original.getPackagingDetailStates());
			
			this.protect();
		}
		else {
			// For an unprotected item, the same clear-and-refill runs without touching protection.
			this.getPackagingDetails().clear();
			this.getPackagingDetails().addAll(original.getPackagingDetails());
			this.getPackagingDetailStates().clear();
			this.getPackagingDetailStates().putAll(original.getPackagingDetailStates());
		}
		
		return this;
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#init()
	 */
	@Override
	public final void init() {
		// Rebuilds the local detail list from the inherited details. The unchecked cast assumes
		// every entry is an IPackagingDetail. If the inherited list is null, the current
		// packagingDetails is left unchanged.
		List<IPackagingDetail> packagingDetails = (List<IPackagingDetail>) super.getDetails();
		if (null != packagingDetails) {
			// A new list is created on each call, so calling init again discards anything added,
			// removed or reordered by an earlier init(add, remove, order).
			this.packagingDetails = new ArrayList<>();
			for (IPackagingDetail superItem : packagingDetails) {
				// Each inherited detail is wrapped in a PackagingDetailFile and marked as not
				// added, which sets it apart from entries created from the add list.
				IPackagingDetail localItem = new PackagingDetailFile(superItem);
				localItem.setAdded(false);
				((List) this.packagingDetails).add(localItem);
			}
		}
	}	/* init() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#init(java.util.List, java.util.List, java.util.List)
	 */
	@Override
	public final void init(List<String> add, List<String> remove, List<String> order) {
		// Starts from the inherited details, then applies add, remove and order in that fixed
		// sequence. A null list is skipped, and null UUIDs inside a list are ignored.
		init();

		if (null != add) {
			for (String uuid : add) {
				if (null != uuid) {
					// Each added UUID gets a new detail from newInstanceDetail, marked as added.
					// New details are appended after the inherited ones, in list order.
					IPackagingDetail localItem = newInstanceDetail(); 
					localItem.setUuid(uuid);
					localItem.setAdded(true);
					((List) packagingDetails).add(localItem);
				}
			}
		}
		
		if (null != remove) {
			for (String uuid : remove) {
				if (null != uuid) {
					// Only the first detail whose item-id UUID matches is removed. A UUID that
					// matches nothing removes nothing, and a UUID listed twice can remove a second
					// match. Null entries in the detail list are skipped.
					for (int idx=0; idx < packagingDetails.size(); idx++) {
						if (null != packagingDetails.get(idx) &&
						    uuid.equals(packagingDetails.get(idx).getItemId().getUuidValue())) {
						    
							// Breaking right after remove keeps the index loop valid, since the
							// removal shifts later entries down by one.
							packagingDetails.remove(idx);
							break;
						}
					}
				}			
			}
		}
		
		// order builds a new list holding only the details it names, in the order given. Example:
		// details A, B, C with order C, A give C, A, and B is dropped. A non-null empty order
		// empties the list, and a UUID listed twice adds the same detail twice.
		if (null != order) {
			List<IPackagingDetailDefinitionHandle> orderedDetails = new ArrayList<IPackagingDetailDefinitionHandle>();
			for (String uuid : order) {
				if (null != uuid) {
					for (int idx=0; idx < packagingDetails.size(); idx++) {
						if (null != packagingDetails.get(idx) &&
						    uuid.equals(packagingDetails.get(idx).getItemId().getUuidValue())) {
						    
							orderedDetails.add(packagingDetails.get(idx));
							break;
						}
					}
				}
			}
			// The field is replaced wholesale by the ordered list.
			this.packagingDetails = orderedDetails;
		}
	}	/* init() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.impl.AbstractPackagingItemCommon#newCopy()
	 */
	@Override
	public final IPackagingItem newCopy() {
		// Copies through the copying constructor, wrapping the same underlying item and passing
		// this as the original.
		return new PackagingItemFile(this.packagingItem, this);
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#newInstance()
	 */
	@Override
	public final ISystemDefinition newInstance() {
		// Builds a default instance around the same wrapped item. Only the key data that the
		// constructor reads from the wrapped item carries over, not this item's own attribute
		// values.
		return new PackagingItemFile(this.packagingItem);
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#newInstanceDetail()
	 */
	@Override
	public final IPackagingDetail newInstanceDetail() {
		// A new detail is a PackagingDetailFile layered over a fresh PackagingDetailLanguage, so
		// it has no link to this item's existing details.
		IPackagingDetail higher = new PackagingDetailLanguage();
		return new PackagingDetailFile(higher);
	}	/* newInstanceDetail() */
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#newInstanceDetail(int)
	 */
	@Override
	public final IPackagingDetail newInstanceDetail(int index) {
		// Wraps the inherited detail found at index in a new PackagingDetailFile.
		IPackagingDetail higher = super.getPackagingDetail(index);
		return new PackagingDetailFile(higher);
	}	/* newInstanceDetail() */
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.impl.AbstractPackagingItemCommon#update(com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition)
	 */
	@Override
	public final IPackagingItem update(IPackagingItemDefinition updated) {
			 
		// Takes the identity fields (item id, state id, migration ids) from updated. It does not
		// take the working-copy, immutable, redacted or modifier state that copy takes, and it
		// sets no predecessor links.
		this.setArchived(updated.isArchived());
		this.setContextId(updated.getContextId());
		this.setIgnoredOnceForBuild(updated.isIgnoredOnceForBuild());
		this.setItemId(updated.getItemId());
		this.setMigratedItemId(updated.getMigratedItemId());
		this.setMigratedStateId(updated.getMigratedStateId());
		this.setNonImpacting(updated.isNonImpacting());
		this.setOrigin(updated.getOrigin());
		this.setProjectArea(updated.getProjectArea());
		this.setStateId(updated.getStateId());
		
		if (updated instanceof IPackagingItem) {
			IPackagingItem packagingItem = (IPackagingItem) updated; 
	
			this.setDescription(packagingItem.getDescription(true));
			this.setName(packagingItem.getName(true));
			this.setFileVersionable(packagingItem.getFileVersionable(true));
			this.setFileName(packagingItem.getFileName(true));
			this.setJclin(packagingItem.getJclin(true));
			this.setIgnore(packagingItem.getIgnore(true));
			this.setAlias(packagingItem.getAlias(true));
			this.setClazz(packagingItem.getClazz(true));
			this.setCsect(packagingItem.getCsect(true));
			this.setDeleted(packagingItem.getDeleted(true));
			this.setDisttype(packagingItem.getDisttype(true));
			this.setFmid(packagingItem.getFmid(true));
			this.setHfsdata(packagingItem.getHfsdata(true));
			this.setHfspath(packagingItem.getHfspath(true));
			this.setLeparm(packagingItem.getLeparm(true));
			this.setMcsclass(packagingItem.getMcsclass(true));
			this.setModule(packagingItem.getModule(true));
			this.setOriginalFmid(packagingItem.getOriginalFmid(true));
			this.setOriginalStateId(packagingItem.getOriginalStateId(true));
			this.setTransform(packagingItem.getTransform(true));
			this.setUpdated(packagingItem.getUpdated(true));
			this.setVpl(packagingItem.getVpl(true));
		
			if (updated instanceof PackagingItemFile) {
				PackagingItemFile concrete = (PackagingItemFile) updated;

				this.setDescription							= concrete.setDescription;
				this.setName								= concrete.setName;
				this.setIgnore								= concrete.setIgnore;
				this.setAlias								= concrete.setAlias;
				this.setClazz								= concrete.setClazz;
				this.setCsect								= concrete.setCsect;
				this.setDeleted								= concrete.setDeleted;
				this.setDisttype							= concrete.setDisttype;
				this.setFmid								= concrete.setFmid;
				this.setHfsdata								= concrete.setHfsdata;
				this.setHfspath								= concrete.setHfspath;
				this.setLeparm								= concrete.setLeparm;
				this.setMcsclass							= concrete.setMcsclass;
				this.setModule								= concrete.setModule;
				this.setOriginalFmid						= concrete.setOriginalFmid;
				this.setOriginalStateId						= concrete.setOriginalStateId;
				this.setTransform							= concrete.setTransform;
				this.setUpdated								= concrete.setUpdated;
				this.setVpl									= concrete.setVpl;
			}
	
		} else {
			
			// As in duplicate, a plain definition leaves the file-specific values and ignore as
			// they are.
			this.setDescription(updated.getDescription());
			this.setName(updated.getName());
			this.setAlias(updated.getAlias());
			this.setClazz(updated.getClazz());
			this.setCsect(updated.getCsect());
			this.setDeleted(updated.getDeleted());
			this.setDisttype(updated.getDisttype());
			this.setFmid(updated.getFmid());
			this.setHfsdata(updated.getHfsdata());
			this.setHfspath(updated.getHfspath());
			this.setLeparm(updated.getLeparm());
			this.setMcsclass(updated.getMcsclass());
			this.setModule(updated.getModule());
			this.setOriginalFmid(updated.getOriginalFmid());
			this.setOriginalStateId(updated.getOriginalStateId());
			this.setTransform(updated.getTransform());
			this.setUpdated(updated.getUpdated());
			this.setVpl(updated.getVpl());
		}

		// Details are replaced with those of updated, inside the same unprotect and protect
		// bracket as in duplicate.
		if (ItemUtil.isProtected(this)) {
			ItemUtil.unprotect(this);
			
			this.getPackagingDetails().clear();
			this.getPackagingDetails().addAll(updated.getPackagingDetails());
			this.getPackagingDetailStates().clear();
			this.getPackagingDetailStates().putAll(updated.getPackagingDetailStates());
			
			this.protect();
		}
		else {
			this.getPackagingDetails().clear();
			this.getPackagingDetails().addAll(updated.getPackagingDetails());
			this.getPackagingDetailStates().clear();
			this.getPackagingDetailStates().putAll(updated.getPackagingDetailStates());
		}

		return this;
	}
		
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getItemLabel()
	 */
	@Override
	public final String getItemLabel() {
		// Labels the file item, which is always this object.
		return Packaging.getLabel(this.fileItem);
	}	/* getItemLabel() */
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getFileVersionable()
	 */
	@Override
	public final IVersionable getFileVersionable() {
		// Resolution order is the local field first, then the inherited value when the local field
		// is null. When both are null, the result is null.
		return (null == this.fileVersionable) ? super.getFileVersionable() : this.fileVersionable;
	}	/* getFileVersionable() */
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getFileVersionable()
	 */
	@Override
	public final IVersionable getFileVersionable(boolean local) {
		// With local true, returns the field as stored, possibly null, with no fallback; with
		// false, returns the resolved value.
		return (local) ? this.fileVersionable : this.getFileVersionable();
	}	/* getFileVersionable() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getFileItem()
	 */
	@Override
	public final IPackagingItem getFileItem() {
		// The fallback to the superclass is never reached after construction, because every
		// constructor sets fileItem to this.
		return (null == this.fileItem) ? super.getFileItem() : this.fileItem;
	}	/* getFileItem() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getFileItem()
	 */
	@Override
	public final IPackagingItem getFileItem(boolean local) {
		return (local) ? this.fileItem : this.getFileItem();
	}	/* getFileItem() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getFileName()
	 */
	@Override
	public final String getFileName() {
		// Uses the same fallback as getFileVersionable. Example: a local name of null and an
		// inherited name of PGM1.cbl yield PGM1.cbl.
		return (null == this.fileName) ? super.getFileName() : this.fileName;
	}	/* getFileName() */
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getFileName()
	 */
	@Override
	public final String getFileName(boolean local) {
		return (local) ? this.fileName : this.getFileName();
	}	/* getFileName() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getJclin()
	 */
	@Override
	public final Boolean getJclin() {
		// Can return null when neither this item nor the superclass holds a value.
		return (null == this.jclin) ? super.getJclin() : this.jclin;
	}	/* getJclin() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#getJclin()
	 */
	@Override
	public final Boolean getJclin(boolean local) {
		return (local) ? this.jclin : this.getJclin();
	}	/* getJclin() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasFileVersionable()
	 */
	@Override
	public final boolean hasFileVersionable() {
		// Checks the resolved value, so an inherited versionable counts even when the local field
		// is null.
		return Verification.isNonNull(this.getFileVersionable());
	}	/* hasFileVersionable() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasFileVersionable()
	 */
	@Override
	public final boolean hasFileVersionable(boolean local) {
		// With local true, only this item's own field is tested.
		return Verification.isNonNull(this.getFileVersionable(local));
	}	/* hasFileVersionable() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasFileItem()
	 */
	@Override
	public final boolean hasFileItem() {
		// Both overloads yield true once the object is constructed, because the fileItem field is
		// never null.
		return Verification.isNonNull(this.getFileItem());
	}	/* hasFileItem() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasFileItem()
	 */
	@Override
	public final boolean hasFileItem(boolean local) {
		return Verification.isNonNull(this.getFileItem(local));
	}	/* hasFileItem() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasFileName()
	 */
	@Override
	public final boolean hasFileName() {
		// Uses isNonBlank instead of the isNonNull check used for the other attributes. toName and
		// toType rely on this test before they split the name.
		return Verification.isNonBlank(this.getFileName());
	}	/* hasFileName() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasFileName()
	 */
	@Override
	public final boolean hasFileName(boolean local) {
		return Verification.isNonBlank(this.getFileName(local));
	}	/* hasFileName() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasJclin()
	 */
	@Override
	public final boolean hasJclin() {
		// Checks for the presence of a value, not for true: a stored false still counts.
		return Verification.isNonNull(this.getJclin());
	}	/* hasJclin() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#hasJclin()
	 */
	@Override
	public final boolean hasJclin(boolean local) {
		return Verification.isNonNull(this.getJclin(local));
	}	/* hasJclin() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#isJclin()
	 */
	@Override
	public final boolean isJclin() {
		// Unboxes the resolved Boolean. If neither level holds a value, unboxing throws
		// NullPointerException, so callers should check hasJclin first.
		return this.getJclin();
	}	/* isJclin() */
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#isJclin()
	 */
	@Override
	public final boolean isJclin(boolean local) {
		// With local true, a null local field throws NullPointerException on unboxing even when an
		// inherited value exists.
		return this.getJclin(local);
	}	/* isJclin() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#setFileVersionable(com.ibm.team.scm.common.IVersionable)
	 */
	@Override
	public final void setFileVersionable(IVersionable fileVersionable) {
		// A null argument is stored as is, which makes the no-argument getter fall back to the
		// inherited value. The field is written before logging, so the debug entry shows the new
		// value.
		this.fileVersionable	= fileVersionable;
		if (this.dbg.isDebug()) {
			Debug.inout(this.dbg, this.dbg.getDebugLevel(), this.simpleName, 
				new MethodName() {}.getName(), LogString.valueOf(this.fileVersionable));
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#setFileName(java.lang.String)
	 */
	@Override
	public final void setFileName(String fileName) {
		// Storing null reverts getFileName to the inherited name. No trimming or validation is
		// done.
		this.fileName	= fileName;
		if (this.dbg.isDebug()) {
			Debug.inout(this.dbg, this.dbg.getDebugLevel(), this.simpleName, 
				new MethodName() {}.getName(), LogString.valueOf(this.fileName));
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#setJclin(java.lang.Boolean)
	 */
	@Override
	public final void setJclin(Boolean jclin) {
		// Storing null clears the local flag, so getJclin falls back to the inherited value.
		this.jclin	= jclin;
		if (this.dbg.isDebug()) {
			Debug.inout(this.dbg, this.dbg.getDebugLevel(), this.simpleName, 
				new MethodName() {}.getName(), LogString.valueOf(this.jclin));
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.IPackagingItem#toFilePath()
	 */
	@Override
	public final String toFilePath() {
		// Joins the folder path and the resolved file name with a single slash. Example: folder
		// path src/cobol and file name PGM1.cbl give src/cobol/PGM1.cbl.
		return new StringBuilder()
			.append(LogString.valueOf(this.toFolderPath()))
			.append("/")
			.append(LogString.valueOf(this.getFileName()))
			.toString();
	}	// toFilePath()

	/************************************************/
	/* Converts the 'leparm' REUS option from the   */
	/* keyword style to the parenthesized style.    */
	/*                                              */
	/* Example: REUS=RENT  ->  REUS(RENT)           */
	/************************************************/
	@Override
	public final String toAncientFormat() {
		// Each REUS=value that ends at a comma or at the end of the string becomes REUS(value),
		// and the comma is kept. Example: AMODE=31,REUS=RENT,RMODE=ANY becomes
		// AMODE=31,REUS(RENT),RMODE=ANY. Other options are untouched. The resolved leparm must be
		// non-null, since replaceAll is called on it directly.
		return getLeparm().replaceAll("REUS=(.*?)($|,)", "REUS($1)$2");
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.impl.AbstractSystemDefinition#toName()
	 */
	@Override
	public final String toName() {
		// The name is the text before the first dot of the resolved file name. Example: PGM1.cbl
		// gives PGM1, and .cbl gives the empty string. When there is no usable file name, the
		// result is empty.
		return hasFileName() ? this.getFileName().split("\\.")[0] : "";
	}	/* toName() */

	/* (non-Javadoc)
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.impl.AbstractSystemDefinition#toType()
	 */
	@Override
	public final String toType() {
		if (!hasFileName()) {
			return "";
		}
		// The type is the second dot-separated segment only. Example: PGM1.cbl gives cbl, A.B.C
		// gives B, and PGM1 gives the empty string. A trailing dot, as in PGM1., also gives empty,
		// because split drops trailing empty strings.
		String[] parts = this.getFileName().split("\\.");
		return (parts.length > 1) ? parts[1] : "";
	}	/* toType() */

}	/* PackagingItemFile */
