/*
 * Implements a packaging item whose single-value attributes and list of packaging details are read
 * through two layers. The first layer is values held on this object. The second is values returned
 * by the superclass getters, used when a local value is null and was never explicitly set.
 * Construction either applies defaults from an IPackagingItemDefaults or runs copy(original), and
 * only then raises the initialized flag, so only later setter calls mark a field as set and emit
 * debug traces. Most attributes have a getter, a local-only getter, has-checks, a setter and an
 * unset that reapplies the default and clears the flag. Per-detail accessors address details by
 * position or uuid, and writes create local details and pad the list with null slots as needed.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import static com.ibm.team.build.extensions.common.util.Verification.isNonBlank;
import static com.ibm.team.build.extensions.common.util.Verification.isNonEmpty;
import static com.ibm.team.build.extensions.common.util.Verification.isNonNull;

import com.ibm.team.build.extensions.common.debug.Debug;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.debug.MethodName;
import com.ibm.team.build.extensions.common.util.BooleanUtil;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItemDefaults;
import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDTO;
import com.ibm.team.enterprise.systemdefinition.common.model.Disttype;
import com.ibm.team.enterprise.systemdefinition.common.model.Hfsdata;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.Id;
import com.ibm.team.enterprise.systemdefinition.common.model.Itemtype;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.Processor;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionLogString;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Abstract base for packaging items. It keeps per-field "explicitly set" flags so that a local
 * null can either mean "inherit" or "deliberately empty". Subclasses supply only the two detail
 * factories. Almost every public accessor is final, so the lookup and fallback rules below hold
 * for all subclasses.
 */
public abstract class AbstractPackagingItemCommon extends AbstractPackagingItem {

	/**
	 * Debugger shared by every setter's trace output; the shorter constructors take it from the
	 * packaging item passed in.
	 */
	protected final IDebugger dbg;
	/**
	 * Runtime class name of the concrete subclass, used as the source label in every debug trace.
	 */
	protected final String simpleName;

	/**
	 * Raised as the last step of both constructors. While it is false, setters neither mark their
	 * set flags nor log, so values written while defaults are applied or the original is copied
	 * count as not explicitly set.
	 */
	protected final boolean initialized;

	/**
	 * Source of default values, used by the first constructor and again by every unset method to
	 * restore a single field.
	 */
	protected IPackagingItemDefaults packagingDefaults;

	/**
	 * Local ignore value read by getIgnore. setIgnore writes this field directly, while the other
	 * setters store through super_set methods.
	 */
	protected Boolean ignore;

	/**
	 * Local list of packaging details; it may contain null slots left as padding by index-based
	 * writes. When this reference is null the list getters fall back to the superclass. An empty
	 * non-null list does not fall back, so it hides any inherited details.
	 */
	protected List<IPackagingDetailDefinitionHandle> packagingDetails = new ArrayList<IPackagingDetailDefinitionHandle>();

	/**
	 * One flag per attribute. Each becomes true once the attribute's setter has run after
	 * construction, and false again after its unset method. A true flag makes the getter return
	 * the local value even when it is null, and makes the local has-check report true even when
	 * the value is blank.
	 */
	protected boolean setDescription;
	protected boolean setName;
	protected boolean setIgnore;
	protected boolean setAlias;
	protected boolean setClazz;
	protected boolean setCsect;
	protected boolean setDeleted;
	protected boolean setDisttype;
	protected boolean setFmid;
	protected boolean setHfsdata;
	protected boolean setHfspath;
	protected boolean setLeparm;
	protected boolean setMcsclass;
	protected boolean setModule;
	protected boolean setOriginalFmid;
	protected boolean setOriginalStateId;
	protected boolean setTransform;
	protected boolean setUpdated;
	protected boolean setVpl;

	/**
	 * Delegates to the four-argument constructor, taking the debugger from packagingItem, which
	 * must therefore be non-null.
	 */
	public AbstractPackagingItemCommon(IPackagingItem packagingItem, IPackagingItemDefaults packagingDefaults) {
		this(packagingItem, packagingDefaults, packagingItem.getDbg());
	}

	/**
	 * Builds a fresh item. initNew and unprotect come first so the defaults can be written into
	 * this object, then the defaults run, and only then is initialized raised. packagingDefaults
	 * must be non-null because execute is called on it.
	 */
	public AbstractPackagingItemCommon(IPackagingItem packagingItem, IPackagingItemDefaults packagingDefaults, IDebugger dbg) {
		this.dbg = dbg;
		simpleName = getClass().getSimpleName();
		initNew();
		ItemUtil.unprotect(this);

		// Initialize from defaults.
		packagingDefaults.execute(this);

		// packagingDefaults is assigned only after execute has run, so while execute runs this
		// object's packagingDefaults field is still null.
		this.packagingDefaults = packagingDefaults;
		this.packagingItem = packagingItem;
		// From here on, setter calls record explicit sets and may produce trace output.
		initialized = true;

		// Debug setup is done once per instance, only when the debugger reports debug mode.
		if (dbg.isDebug()) {
			Debug.setup(dbg, simpleName);
		}
	}

	/**
	 * Copying variant; like the other short constructor, it takes the debugger from packagingItem.
	 */
	public AbstractPackagingItemCommon(IPackagingItem packagingItem, IPackagingItem original, IPackagingItemDefaults packagingDefaults) {
		this(packagingItem, original, packagingDefaults, packagingItem.getDbg());
	}

	/**
	 * Builds an item from an existing one. copy(original) runs while initialized is still false,
	 * so any setter it reaches does not mark a set flag. The defaults are stored for later unset
	 * calls but are not applied here.
	 */
	public AbstractPackagingItemCommon(IPackagingItem packagingItem, IPackagingItem original, IPackagingItemDefaults packagingDefaults, IDebugger dbg) {
		this.dbg = dbg;
		simpleName = getClass().getSimpleName();
		copy(original);

		this.packagingDefaults = packagingDefaults;
		this.packagingItem = packagingItem;
		initialized = true;

		if (dbg.isDebug()) {
			Debug.setup(dbg, simpleName);
		}
	}

	/**
	 * Factory for a new detail that the uuid-based lookup appends to the end of the local list
	 * when no match exists.
	 */
	protected abstract IPackagingDetail newInstanceDetail();
	/**
	 * Factory for a new detail placed at the given position by the index-based lookup. The index
	 * is the slot the returned object will occupy.
	 */
	protected abstract IPackagingDetail newInstanceDetail(int index);

	/**
	 * Two-layer read. A non-null local description wins. A null one also wins when setDescription
	 * has marked it as set. Otherwise the superclass getter supplies the value. Example: after
	 * construction with no description, setDescription(null) makes this return null instead of the
	 * inherited value. The other single-value getters below follow the same rule, each with its
	 * own flag.
	 */
	@Override
	public final String getDescription() {
		return description == null && !setDescription ? super.getDescription() : description;
	}

	/**
	 * With local true it returns only this object's field, with no fallback and no regard to the
	 * flag; otherwise it behaves as the no-argument getter. The other boolean-argument getters
	 * below split the same way.
	 */
	@Override
	public final String getDescription(boolean local) {
		if (local) {
			return description;
		} else {
			return getDescription();
		}
	}

	@Override
	public final String getName() {
		return name == null && !setName ? super.getName() : name;
	}

	@Override
	public final String getName(boolean local) {
		if (local) {
			return name;
		} else {
			return getName();
		}
	}

	/**
	 * Reads the ignore field declared in this class, the same field setIgnore writes.
	 */
	@Override
	public final Boolean getIgnore() {
		return ignore == null && !setIgnore ? super.getIgnore() : ignore;
	}

	@Override
	public final Boolean getIgnore(boolean local) {
		if (local) {
			return ignore;
		} else {
			return getIgnore();
		}
	}

	@Override
	public final String getAlias() {
		return alias == null && !setAlias ? super.getAlias() : alias;
	}

	@Override
	public final String getAlias(boolean local) {
		if (local) {
			return alias;
		} else {
			return getAlias();
		}
	}

	@Override
	public final String getClazz() {
		return clazz == null && !setClazz ? super.getClazz() : clazz;
	}

	@Override
	public final String getClazz(boolean local) {
		if (local) {
			return clazz;
		} else {
			return getClazz();
		}
	}

	@Override
	public final String getCsect() {
		return csect == null && !setCsect ? super.getCsect() : csect;
	}

	@Override
	public final String getCsect(boolean local) {
		if (local) {
			return csect;
		} else {
			return getCsect();
		}
	}

	@Override
	public final Boolean getDeleted() {
		return deleted == null && !setDeleted ? super.getDeleted() : deleted;
	}

	@Override
	public final Boolean getDeleted(boolean local) {
		if (local) {
			return deleted;
		} else {
			return getDeleted();
		}
	}

	@Override
	public final Disttype getDisttype() {
		return disttype == null && !setDisttype ? super.getDisttype() : disttype;
	}

	@Override
	public final Disttype getDisttype(boolean local) {
		if (local) {
			return disttype;
		} else {
			return getDisttype();
		}
	}

	/**
	 * Same null-or-flag rule: a local function definition handle wins once set, even to null;
	 * otherwise the superclass handle is returned.
	 */
	@Override
	public final IFunctionDefinitionHandle getFmid() {
		return fmid == null && !setFmid ? super.getFmid() : fmid;
	}

	@Override
	public final IFunctionDefinitionHandle getFmid(boolean local) {
		if (local) {
			return fmid;
		} else {
			return getFmid();
		}
	}

	@Override
	public final Hfsdata getHfsdata() {
		return hfsdata == null && !setHfsdata ? super.getHfsdata() : hfsdata;
	}

	@Override
	public final Hfsdata getHfsdata(boolean local) {
		if (local) {
			return hfsdata;
		} else {
			return getHfsdata();
		}
	}

	@Override
	public final String getHfspath() {
		return hfspath == null && !setHfspath ? super.getHfspath() : hfspath;
	}

	@Override
	public final String getHfspath(boolean local) {
		if (local) {
			return hfspath;
		} else {
			return getHfspath();
		}
	}

	@Override
	public final String getLeparm() {
		return leparm == null && !setLeparm ? super.getLeparm() : leparm;
	}

	@Override
	public final String getLeparm(boolean local) {
		if (local) {
			return leparm;
		} else {
			return getLeparm();
		}
	}

	@Override
	public final Mcstype getMcsclass() {
		return mcsclass == null && !setMcsclass ? super.getMcsclass() : mcsclass;
	}

	@Override
	public final Mcstype getMcsclass(boolean local) {
		if (local) {
			return mcsclass;
		} else {
			return getMcsclass();
		}
	}

	@Override
	public final String getModule() {
		return module == null && !setModule ? super.getModule() : module;
	}

	@Override
	public final String getModule(boolean local) {
		if (local) {
			return module;
		} else {
			return getModule();
		}
	}

	@Override
	public final IFunctionDefinitionHandle getOriginalFmid() {
		return originalFmid == null && !setOriginalFmid ? super.getOriginalFmid() : originalFmid;
	}

	@Override
	public final IFunctionDefinitionHandle getOriginalFmid(boolean local) {
		if (local) {
			return originalFmid;
		} else {
			return getOriginalFmid();
		}
	}

	/**
	 * Repository state id under the same rule; with a null field and a cleared flag the inherited
	 * id is used.
	 */
	@Override
	public final UUID getOriginalStateId() {
		return originalStateId == null && !setOriginalStateId ? super.getOriginalStateId() : originalStateId;
	}

	@Override
	public final UUID getOriginalStateId(boolean local) {
		if (local) {
			return originalStateId;
		} else {
			return getOriginalStateId();
		}
	}

	@Override
	public final Boolean getTransform() {
		return transform == null && !setTransform ? super.getTransform() : transform;
	}

	@Override
	public final Boolean getTransform(boolean local) {
		if (local) {
			return transform;
		} else {
			return getTransform();
		}
	}

	@Override
	public final Boolean getUpdated() {
		return updated == null && !setUpdated ? super.getUpdated() : updated;
	}

	@Override
	public final Boolean getUpdated(boolean local) {
		if (local) {
			return updated;
		} else {
			return getUpdated();
		}
	}

	@Override
	public final Boolean getVpl() {
		return vpl == null && !setVpl ? super.getVpl() : vpl;
	}

	@Override
	public final Boolean getVpl(boolean local) {
		if (local) {
			return vpl;
		} else {
			return getVpl();
		}
	}

	/**
	 * Returns the local list whenever its reference is non-null, including when it is empty. Only
	 * a null reference sends the call to the superclass list.
	 */
	public final List<?> getDetails() {
		return packagingDetails == null ? super.getPackagingDetails() : packagingDetails;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final List<?> getDetails(boolean local) {
		// The local form returns the reference itself, which may be null; callers must check
		// before iterating.
		if (local) {
			return packagingDetails;
		} else {
			return getPackagingDetails();
		}
	}

	/**
	 * Once a local list exists the lookup stays local, so an item present only in the inherited
	 * details yields null. The superclass is asked only when the local reference is null.
	 */
	@Override
	public final IPackagingDetailDefinition getDetail(ISystemDefinitionHandle packagingDetailDefinition) {
		return packagingDetails == null ? super.getDetail(packagingDetailDefinition) : getDetailByHandle(packagingDetailDefinition);
	}

	/**
	 * The local form always scans the local list, without the null check that the one-argument
	 * form makes first.
	 */
	@Override
	public final IPackagingDetailDefinition getDetail(ISystemDefinitionHandle packagingDetailDefinition, boolean local) {
		if (local) {
			return getDetailByHandle(packagingDetailDefinition);
		} else {
			return getDetail(packagingDetailDefinition);
		}
	}

	/**
	 * Scans the local list only. The list must be non-null, and null padding slots are skipped.
	 * Returns null when no item id matches.
	 */
	private final IPackagingDetailDefinition getDetailByHandle(ISystemDefinitionHandle packagingDetailDefinition) {
		for (Object detailObject : packagingDetails) {
			// Matches by item id through sameItemId; each non-null element must be an IItem for
			// the cast to succeed.
			if (detailObject != null && ((IItem)detailObject).sameItemId(packagingDetailDefinition)) {
				return (IPackagingDetailDefinition)detailObject;
			}
		}
		return null;
	}

	/**
	 * Same split as the handle form, but matches on the string form of each detail's item id.
	 */
	@Override
	public final IPackagingDetailDefinition getDetail(String uuid) {
		return packagingDetails == null ? super.getDetail(uuid) : getDetailByUuid(uuid);
	}

	@Override
	public final IPackagingDetailDefinition getDetail(String uuid, boolean local) {
		if (local) {
			return getDetailByUuid(uuid);
		} else {
			return getDetail(uuid);
		}
	}

	/**
	 * Linear scan comparing each detail's item-id uuid string with the argument. A null uuid
	 * matches nothing because equals is called on the detail's string, and no match gives null.
	 * The list reference must be non-null.
	 */
	private final IPackagingDetailDefinition getDetailByUuid(String uuid) {
		for (Object detailObject : packagingDetails) {
			if (detailObject == null) {
				continue;
			}
			// Each non-null slot must be an IItem whose item id is available, since its uuid
			// string is read directly.
			String detailUuid = ((IItem)detailObject).getItemId().getUuidValue();
			if (detailUuid.equals(uuid)) {
				return (IPackagingDetailDefinition)detailObject;
			}
		}
		return null;
	}

	/**
	 * Typed counterpart of getDetails with the same rule: a non-null local list, even an empty
	 * one, hides the inherited list.
	 */
	@Override
	public final List<IPackagingDetailDefinitionHandle> getPackagingDetails() {
		return packagingDetails == null ? super.getPackagingDetails() : packagingDetails;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final List<IPackagingDetailDefinitionHandle> getPackagingDetails(boolean local) {
		// The local form returns the field as is, null included.
		if (local) {
			return packagingDetails;
		} else {
			return getPackagingDetails();
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final IPackagingDetail getPackagingDetail(String uuid) {
		// Read-only lookup. It passes add as false, so no detail is created and neither list is
		// changed.
		return getPackagingDetail(uuid, false);
	}
	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final IPackagingDetail getPackagingDetail(int index) {
		// Read-only positional lookup: local slot first, superclass otherwise, with nothing
		// created.
		return getPackagingDetail(index, false);
	}

	/**
	 *	{@inheritDoc}
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public final IPackagingDetail getPackagingDetail(String uuid, boolean add) {
		// -1 means "not found"; it makes the final index-based call return null. This also covers
		// a null uuid, which skips both scans.
		int index = -1;
		List<IPackagingDetailDefinitionHandle> localDetails = packagingDetails;
		// The inherited list is fetched up front, but it is scanned only when the local scan finds
		// nothing.
		List<IPackagingDetailDefinitionHandle> superDetails = super.getPackagingDetails();

		if (uuid != null) {
			// Check for local first.
			if (localDetails != null) {
				// Finds the position of the first local detail whose item-id uuid equals the
				// argument; null padding slots are skipped.
				for (int i = 0; i < localDetails.size(); i++) {
					if (localDetails.get(i) != null && localDetails.get(i).getItemId().getUuidValue().equals(uuid)) {
						index = i;
						break;
					}
				}
			}
			// Check for inherited second.
			if (index == -1) {
				// Only a position is taken from the inherited list. The detail returned is chosen
				// afterwards by getPackagingDetail(int, boolean) at that position, which consults
				// the local list first. Example: the uuid is found at inherited position 2, add is
				// true, and the local list has size 1. The call then leaves local slot 1 null and
				// creates a new detail at slot 2.
				if (superDetails != null) {
					for (int i = 0; i < superDetails.size(); i++) {
						if (superDetails.get(i) != null && superDetails.get(i).getItemId().getUuidValue().equals(uuid)) {
							index = i;
							break;
						}
					}
				}
			}
			// If not found, need to add to end of list.
			if (index == -1 && add) {
				IPackagingDetail result = newInstanceDetail();
				if (packagingDetails == null) {
					packagingDetails = new ArrayList<IPackagingDetailDefinitionHandle>();
				}
				((List)packagingDetails).add(result);
				// Position of the appended detail. The index-based call that follows finds that
				// slot filled and returns the same object rather than creating another.
				index = packagingDetails.indexOf(result);
			}
		}
		// Hands the position, or -1, to the index form. add is carried through, so a match found
		// only in the inherited list is given a local detail at the same position when writing.
		return getPackagingDetail(index, add);
	}

	/**
	 *	{@inheritDoc}
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public final IPackagingDetail getPackagingDetail(int index, boolean add) {
		// Negative positions, including the -1 not-found marker, give null without touching the
		// list.
		if (index >= 0) {
			// Write path: makes sure a local detail exists at index, padding with null slots as
			// needed, and returns it.
			if (add) {
				if (packagingDetails == null) {
					packagingDetails = new ArrayList<IPackagingDetailDefinitionHandle>();
					// Fresh list: index null slots fill positions 0 to index-1, so the new detail
					// lands exactly at index. Example: index 3 gives [null, null, null, detail].
					for (int i = 0; i < index; i++) {
						packagingDetails.add(null);
					}
					IPackagingDetail result = newInstanceDetail(index);
					((List)packagingDetails).add(result);
					return result;
				} else {
					// Index at or past the end: pad from the current size up to index, then
					// append. Example: size 2 and index 4 add nulls at 2 and 3 and the detail at
					// 4. Size 4 and index 4 add no padding.
					if (packagingDetails.size() <= index) {
						for (int i = packagingDetails.size(); i < index; i++) {
							packagingDetails.add(null);
						}
						IPackagingDetail result = newInstanceDetail(index);
						((List)packagingDetails).add(result);
						return result;
					} else {
						// Index inside the list: a null padding slot is replaced by a new detail,
						// removed first so the list length stays the same. A filled slot is
						// returned unchanged.
						if (packagingDetails.get(index) == null) {
							IPackagingDetail result = newInstanceDetail(index);
							packagingDetails.remove(index);
							((List)packagingDetails).add(index, result);
							return result;
						} else {
							// The cast requires each filled slot to hold an IPackagingDetail, as
							// the slots written by this method do.
							return (IPackagingDetail)packagingDetails.get(index);
						}
					}
				}
			} else {
				// Read path: the local entry is returned when isNonNull accepts the list and
				// index; otherwise the superclass answers for that position. Nothing is created or
				// padded.
				return (IPackagingDetail)(isNonNull(packagingDetails, index) ? packagingDetails.get(index) : super.getPackagingDetail(index));
			}
		} else {
			return null;
		}
	}

	/**
	 * Per-detail read through the merged list. getPackagingDetails gives the local list when
	 * non-null, else the inherited one, and the element is cast to IPackagingDetailDefinition.
	 * When isNonEmpty rejects the list and index, null is returned. The other per-index getters
	 * below use this same form.
	 */
	@Override
	public final Boolean getBinary(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getBinary() : null;
	}

	/**
	 * The local form reads from the local list only and returns null when isNonEmpty rejects it;
	 * there is no inherited fallback.
	 */
	@Override
	public final Boolean getBinary(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getBinary() : null;
		} else {
			return getBinary(i);
		}
	}

	@Override
	public final IDataSetDefinitionHandle getDistlib(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getDistlib() : null;
	}

	@Override
	public final IDataSetDefinitionHandle getDistlib(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getDistlib() : null;
		} else {
			return getDistlib(i);
		}
	}

	@Override
	public final String getDistname(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getDistname() : null;
	}

	@Override
	public final String getDistname(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getDistname() : null;
		} else {
			return getDistname(i);
		}
	}

	@Override
	public final String getExtension(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getExtension() : null;
	}

	@Override
	public final String getExtension(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getExtension() : null;
		} else {
			return getExtension(i);
		}
	}

	@Override
	public final IFunctionDefinitionHandle getFmidoverride(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getFmidoverride() : null;
	}

	@Override
	public final IFunctionDefinitionHandle getFmidoverride(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getFmidoverride() : null;
		} else {
			return getFmidoverride(i);
		}
	}

	@Override
	public final String getFolder(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getFolder() : null;
	}

	@Override
	public final String getFolder(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getFolder() : null;
		} else {
			return getFolder(i);
		}
	}

	@Override
	public final Id getId(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getId() : null;
	}

	@Override
	public final Id getId(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getId() : null;
		} else {
			return getId(i);
		}
	}

	@Override
	public final IDataSetDefinitionHandle getLocation(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getLocation() : null;
	}

	@Override
	public final IDataSetDefinitionHandle getLocation(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getLocation() : null;
		} else {
			return getLocation(i);
		}
	}

	@Override
	public final Mcstype getMcstype(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getMcstype() : null;
	}

	@Override
	public final Mcstype getMcstype(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getMcstype() : null;
		} else {
			return getMcstype(i);
		}
	}

	@Override
	public final IDataSetDefinitionHandle getOriginalDistlib(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getOriginalDistlib() : null;
	}

	@Override
	public final IDataSetDefinitionHandle getOriginalDistlib(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getOriginalDistlib() : null;
		} else {
			return getOriginalDistlib(i);
		}
	}

	@Override
	public final IFunctionDefinitionHandle getOriginalFmidoverride(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getOriginalFmidoverride() : null;
	}

	@Override
	public final IFunctionDefinitionHandle getOriginalFmidoverride(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getOriginalFmidoverride() : null;
		} else {
			return getOriginalFmidoverride(i);
		}
	}

	@Override
	public final IDataSetDefinitionHandle getOriginalSyslib(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getOriginalSyslib() : null;
	}

	@Override
	public final IDataSetDefinitionHandle getOriginalSyslib(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getOriginalSyslib() : null;
		} else {
			return getOriginalSyslib(i);
		}
	}

	@Override
	public final Processor getProcessor(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getProcessor() : null;
	}

	@Override
	public final Processor getProcessor(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getProcessor() : null;
		} else {
			return getProcessor(i);
		}
	}

	@Override
	public final String getShipalias(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getShipalias() : null;
	}

	@Override
	public final String getShipalias(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getShipalias() : null;
		} else {
			return getShipalias(i);
		}
	}

	@Override
	public final IDataSetDefinitionHandle getSyslib(int i) {
		return isNonEmpty(getPackagingDetails(), i) ? ((IPackagingDetailDefinition)getPackagingDetails().get(i)).getSyslib() : null;
	}

	@Override
	public final IDataSetDefinitionHandle getSyslib(int i, boolean local) {
		if (local) {
			return isNonEmpty(packagingDetails, i) ? ((IPackagingDetailDefinition)packagingDetails.get(i)).getSyslib() : null;
		} else {
			return getSyslib(i);
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasDescription() {
		// Tests only whether the merged value is non-blank; the set flag plays no part here.
		return isNonBlank(getDescription());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasDescription(boolean local) {
		// True when the value is non-blank or the flag is set. Example: after setDescription("")
		// following construction, the value is blank but the flag is true, so this returns true
		// while hasDescription() returns false. The flag is consulted for local false as well. The
		// boolean-argument has-checks for the other single values follow this rule.
		return !isNonBlank(getDescription(local)) && !setDescription ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasName() {
		return isNonBlank(getName());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasName(boolean local) {
		return !isNonBlank(getName(local)) && !setName ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasIgnore() {
		// Boolean and object attributes use isNonNull instead of isNonBlank, so an explicit false
		// counts as present.
		return isNonNull(getIgnore());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasIgnore(boolean local) {
		return !isNonNull(getIgnore(local)) && !setIgnore ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasAlias() {
		return isNonBlank(getAlias());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasAlias(boolean local) {
		return !isNonBlank(getAlias(local)) && !setAlias ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasClazz() {
		return isNonBlank(getClazz());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasClazz(boolean local) {
		return !isNonBlank(getClazz(local)) && !setClazz ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasCsect() {
		return isNonBlank(getCsect());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasCsect(boolean local) {
		return !isNonBlank(getCsect(local)) && !setCsect ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasDeleted() {
		return isNonNull(getDeleted());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasDeleted(boolean local) {
		return !isNonNull(getDeleted(local)) && !setDeleted ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasDisttype() {
		return isNonNull(getDisttype());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasDisttype(boolean local) {
		return !isNonNull(getDisttype(local)) && !setDisttype ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasFmid() {
		return isNonNull(getFmid());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasFmid(boolean local) {
		return !isNonNull(getFmid(local)) && !setFmid ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasHfsdata() {
		return isNonNull(getHfsdata());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasHfsdata(boolean local) {
		return !isNonNull(getHfsdata(local)) && !setHfsdata ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasHfspath() {
		return isNonBlank(getHfspath());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasHfspath(boolean local) {
		return !isNonBlank(getHfspath(local)) && !setHfspath ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasLeparm() {
		return isNonBlank(getLeparm());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasLeparm(boolean local) {
		return !isNonBlank(getLeparm(local)) && !setLeparm ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasMcsclass() {
		return isNonNull(getMcsclass());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasMcsclass(boolean local) {
		return !isNonNull(getMcsclass(local)) && !setMcsclass ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasModule() {
		return isNonBlank(getModule());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasModule(boolean local) {
		return !isNonBlank(getModule(local)) && !setModule ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasOriginalFmid() {
		return isNonNull(getOriginalFmid());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasOriginalFmid(boolean local) {
		return !isNonNull(getOriginalFmid(local)) && !setOriginalFmid ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasOriginalStateId() {
		return isNonNull(getOriginalStateId());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasOriginalStateId(boolean local) {
		return !isNonNull(getOriginalStateId(local)) && !setOriginalStateId ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasTransform() {
		return isNonNull(getTransform());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasTransform(boolean local) {
		return !isNonNull(getTransform(local)) && !setTransform ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasUpdated() {
		return isNonNull(getUpdated());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasUpdated(boolean local) {
		return !isNonNull(getUpdated(local)) && !setUpdated ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasVpl() {
		return isNonNull(getVpl());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasVpl(boolean local) {
		return !isNonNull(getVpl(local)) && !setVpl ? false : true;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasPackagingDetails() {
		// Uses the merged list, so when a non-null local list exists only its contents are tested.
		return isNonEmpty(getPackagingDetails());
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasPackagingDetails(boolean local) {
		// The local form hands the local reference, possibly null, straight to isNonEmpty.
		return isNonEmpty(getPackagingDetails(local));
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasPackagingDetail(String uuid) {
		// Resolves through the uuid lookup with add false, so a check never creates a detail.
		return isNonNull(getPackagingDetail(uuid));
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasPackagingDetail(int index) {
		// Checks only the merged list. When a local list exists, a null local slot counts as
		// absent here, while getPackagingDetail(int) asks the superclass for that position.
		return isNonNull(getPackagingDetails(), index);
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final boolean hasPackagingDetail(int index, boolean local) {
		// The local form tests the local list only, passing a null reference to isNonNull as is.
		return isNonNull(getPackagingDetails(local), index);
	}

	@Override
	public final boolean hasBinary(int i) {
		// Per-detail has-checks reduce to a null test on the matching getter. A detail missing at
		// that index and a detail whose value is null both give false.
		return isNonNull(getBinary(i));
	}

	@Override
	public final boolean hasBinary(int i, boolean local) {
		return isNonNull(getBinary(i, local));
	}

	@Override
	public final boolean hasDistlib(int i) {
		return isNonNull(getDistlib(i));
	}

	@Override
	public final boolean hasDistlib(int i, boolean local) {
		return isNonNull(getDistlib(i, local));
	}

	@Override
	public final boolean hasDistname(int i) {
		// Distname and shipalias use a blank test. The other per-detail string checks, such as
		// extension and folder, use a null test, so an empty extension or folder counts as
		// present.
		return isNonBlank(getDistname(i));
	}

	@Override
	public final boolean hasDistname(int i, boolean local) {
		return isNonBlank(getDistname(i, local));
	}

	@Override
	public final boolean hasExtension(int i) {
		return isNonNull(getExtension(i));
	}

	@Override
	public final boolean hasExtension(int i, boolean local) {
		return isNonNull(getExtension(i, local));
	}

	@Override
	public final boolean hasFmidoverride(int i) {
		return isNonNull(getFmidoverride(i));
	}

	@Override
	public final boolean hasFmidoverride(int i, boolean local) {
		return isNonNull(getFmidoverride(i, local));
	}

	@Override
	public final boolean hasFolder(int i) {
		return isNonNull(getFolder(i));
	}

	@Override
	public final boolean hasFolder(int i, boolean local) {
		return isNonNull(getFolder(i, local));
	}

	@Override
	public final boolean hasId(int i) {
		return isNonNull(getId(i));
	}

	@Override
	public final boolean hasId(int i, boolean local) {
		return isNonNull(getId(i, local));
	}

	@Override
	public final boolean hasLocation(int i) {
		return isNonNull(getLocation(i));
	}

	@Override
	public final boolean hasLocation(int i, boolean local) {
		return isNonNull(getLocation(i, local));
	}

	@Override
	public final boolean hasMcstype(int i) {
		return isNonNull(getMcstype(i));
	}

	@Override
	public final boolean hasMcstype(int i, boolean local) {
		return isNonNull(getMcstype(i, local));
	}

	@Override
	public final boolean hasOriginalDistlib(int i) {
		return isNonNull(getOriginalDistlib(i));
	}

	@Override
	public final boolean hasOriginalDistlib(int i, boolean local) {
		return isNonNull(getOriginalDistlib(i, local));
	}

	@Override
	public final boolean hasOriginalFmidoverride(int i) {
		return isNonNull(getOriginalFmidoverride(i));
	}

	@Override
	public final boolean hasOriginalFmidoverride(int i, boolean local) {
		return isNonNull(getOriginalFmidoverride(i, local));
	}

	@Override
	public final boolean hasOriginalSyslib(int i) {
		return isNonNull(getOriginalSyslib(i));
	}

	@Override
	public final boolean hasOriginalSyslib(int i, boolean local) {
		return isNonNull(getOriginalSyslib(i, local));
	}

	@Override
	public final boolean hasProcessor(int i) {
		return isNonNull(getProcessor(i));
	}

	@Override
	public final boolean hasProcessor(int i, boolean local) {
		return isNonNull(getProcessor(i, local));
	}

	@Override
	public final boolean hasShipalias(int i) {
		return isNonBlank(getShipalias(i));
	}

	@Override
	public final boolean hasShipalias(int i, boolean local) {
		return isNonBlank(getShipalias(i, local));
	}

	@Override
	public final boolean hasSyslib(int i) {
		return isNonNull(getSyslib(i));
	}

	@Override
	public final boolean hasSyslib(int i, boolean local) {
		return isNonNull(getSyslib(i, local));
	}

	@Override
	public final boolean isIgnore() {
		// Converts the merged ignore value, local or inherited, to a primitive through
		// BooleanUtil.valueOf.
		return BooleanUtil.valueOf(getIgnore());
	}

	@Override
	public final boolean isIgnore(boolean local) {
		// The local form converts only this object's field, ignoring both the flag and the
		// inherited value.
		return BooleanUtil.valueOf(getIgnore(local));
	}

	public final boolean isDeleted() {
		return BooleanUtil.valueOf(getDeleted());
	}

	@Override
	public final boolean isDeleted(boolean local) {
		return BooleanUtil.valueOf(getDeleted(local));
	}

	public final boolean isTransform() {
		return BooleanUtil.valueOf(getTransform());
	}

	@Override
	public final boolean isTransform(boolean local) {
		return BooleanUtil.valueOf(getTransform(local));
	}

	public final boolean isUpdated() {
		return BooleanUtil.valueOf(getUpdated());
	}

	@Override
	public final boolean isUpdated(boolean local) {
		return BooleanUtil.valueOf(getUpdated(local));
	}

	public final boolean isVpl() {
		return BooleanUtil.valueOf(getVpl());
	}

	@Override
	public final boolean isVpl(boolean local) {
		return BooleanUtil.valueOf(getVpl(local));
	}

	@Override
	public final boolean isBinary(int i) {
		return BooleanUtil.valueOf(getBinary(i));
	}

	@Override
	public final boolean isBinary(int i, boolean local) {
		return BooleanUtil.valueOf(getBinary(i, local));
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final void setDescription(String description) {
		// Stores through super_setDescription. Then, only after construction, it marks the value
		// as set, so getDescription stops falling back to the superclass even for null.
		super.super_setDescription(description);
		if (initialized) {
			setDescription = true;
		}
		// Trace output needs both finished initialization and debug mode.
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(description));
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final void setName(String name) {
		super.super_setName(name);
		if (initialized) {
			setName = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(name));
		}
	}

	/**
	 * Itemtype, folders, jclincs and shipped have no set flag or unset method in this class; their
	 * setters only store and trace.
	 */
	public final void setItemtype(Itemtype itemtype) {
		super.super_setItemtype(itemtype);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(itemtype));
		}
	}

	public final void setFolders(String folders) {
		super.super_setFolders(folders);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(folders));
		}
	}

	public final void setJclincs(boolean jclincs) {
		super.super_setJclincs(jclincs);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(jclincs));
		}
	}

	public final void setShipped(boolean shipped) {
		super.super_setShipped(shipped);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(shipped));
		}
	}

	@Override
	public final void setIgnore(Boolean ignore) {
		// Writes the field declared in this class directly, which is the field getIgnore reads.
		this.ignore = ignore;
		if (initialized) {
			setIgnore = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(ignore));
		}
	}

	@Override
	public final void setAlias(String alias) {
		super.super_setAlias(alias);
		if (initialized) {
			setAlias = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(alias));
		}
	}

	@Override
	public final void setClazz(String clazz) {
		super.super_setClazz(clazz);
		if (initialized) {
			setClazz = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(clazz));
		}
	}

	@Override
	public final void setCsect(String csect) {
		super.super_setCsect(csect);
		if (initialized) {
			setCsect = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(csect));
		}
	}

	@Override
	public final void setDeleted(Boolean deleted) {
		super.super_setDeleted(deleted);
		if (initialized) {
			setDeleted = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(deleted));
		}
	}

	@Override
	public final void setDisttype(Disttype disttype) {
		super.super_setDisttype(disttype);
		if (initialized) {
			setDisttype = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(disttype));
		}
	}

	@Override
	public final void setFmid(IFunctionDefinitionHandle fmid) {
		// Handle-valued setters format their trace through SystemDefinitionLogString instead of
		// LogString.
		super.super_setFmid(fmid);
		if (initialized) {
			setFmid = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(fmid));
		}
	}

	@Override
	public final void setHfsdata(Hfsdata hfsdata) {
		super.super_setHfsdata(hfsdata);
		if (initialized) {
			setHfsdata = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(hfsdata));
		}
	}

	@Override
	public final void setHfspath(String hfspath) {
		super.super_setHfspath(hfspath);
		if (initialized) {
			setHfspath = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(hfspath));
		}
	}

	@Override
	public final void setLeparm(String leparm) {
		super.super_setLeparm(leparm);
		if (initialized) {
			setLeparm = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(leparm));
		}
	}

	@Override
	public final void setMcsclass(Mcstype mcsclass) {
		super.super_setMcsclass(mcsclass);
		if (initialized) {
			setMcsclass = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(mcsclass));
		}
	}

	@Override
	public final void setModule(String module) {
		super.super_setModule(module);
		if (initialized) {
			setModule = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(module));
		}
	}

	@Override
	public final void setOriginalFmid(IFunctionDefinitionHandle originalFmid) {
		super.super_setOriginalFmid(originalFmid);
		if (initialized) {
			setOriginalFmid = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(originalFmid));
		}
	}

	@Override
	public final void setOriginalStateId(UUID originalStateId) {
		super.super_setOriginalStateId(originalStateId);
		if (initialized) {
			setOriginalStateId = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(originalStateId));
		}
	}

	@Override
	public final void setTransform(Boolean transform) {
		super.super_setTransform(transform);
		if (initialized) {
			setTransform = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(transform));
		}
	}

	@Override
	public final void setUpdated(Boolean updated) {
		super.super_setUpdated(updated);
		if (initialized) {
			setUpdated = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(updated));
		}
	}

	@Override
	public final void setVpl(Boolean vpl) {
		super.super_setVpl(vpl);
		if (initialized) {
			setVpl = true;
		}
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(vpl));
		}
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final void setPackagingDetails(List<IPackagingDetailDefinitionHandle> packagingDetails) {
		// Replaces the list reference without copying and without a flag. Passing null restores
		// the fallback to the inherited list in the list getters. Later index- or uuid-based
		// writes add to and replace slots in the very list passed here.
		this.packagingDetails = packagingDetails;
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(packagingDetails));
		}
	}

	@Override
	public final void setBinary(int i, Boolean binary) {
		// Index-based writes first obtain a local detail at i through getPackagingDetail(i, true),
		// padding and creating as needed, then set the value on it. i must be non-negative, since
		// a negative index yields no detail to set on.
		getPackagingDetail(i, true).setBinary(binary);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(binary));
		}
	}

	@Override
	public final void setBinary(String uuid, Boolean binary) {
		// Uuid-based writes use the local or inherited match, or append a new detail when neither
		// list has the uuid. uuid must be non-null because a null uuid yields no detail to set on.
		getPackagingDetail(uuid, true).setBinary(binary);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(binary));
		}
	}

	@Override
	public final void setDescription(int i, String description) {
		// Sets the description of the detail at i, not of this item; this item's own description
		// and its flag are untouched.
		getPackagingDetail(i, true).setDescription(description);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(description));
		}
	}

	@Override
	public final void setDescription(String uuid, String description) {
		getPackagingDetail(uuid, true).setDescription(description);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(description));
		}
	}

	@Override
	public final void setDistlib(int i, IDataSetDefinitionHandle distlib) {
		getPackagingDetail(i, true).setDistlib(distlib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(distlib));
		}
	}

	@Override
	public final void setDistlib(String uuid, IDataSetDefinitionHandle distlib) {
		getPackagingDetail(uuid, true).setDistlib(distlib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(distlib));
		}
	}

	@Override
	public final void setDistname(int i, String distname) {
		getPackagingDetail(i, true).setDistname(distname);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(distname));
		}
	}

	@Override
	public final void setDistname(String uuid, String distname) {
		getPackagingDetail(uuid, true).setDistname(distname);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(distname));
		}
	}

	@Override
	public final void setExtension(int i, String extension) {
		getPackagingDetail(i, true).setExtension(extension);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(extension));
		}
	}

	@Override
	public final void setExtension(String uuid, String extension) {
		getPackagingDetail(uuid, true).setExtension(extension);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(extension));
		}
	}

	@Override
	public final void setFmidoverride(int i, IFunctionDefinitionHandle fmidoverride) {
		getPackagingDetail(i, true).setFmidoverride(fmidoverride);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(fmidoverride));
		}
	}

	@Override
	public final void setFmidoverride(String uuid, IFunctionDefinitionHandle fmidoverride) {
		getPackagingDetail(uuid, true).setFmidoverride(fmidoverride);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(fmidoverride));
		}
	}

	@Override
	public final void setFolder(int i, String folder) {
		getPackagingDetail(i, true).setFolder(folder);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(folder));
		}
	}

	@Override
	public final void setFolder(String uuid, String folder) {
		getPackagingDetail(uuid, true).setFolder(folder);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(folder));
		}
	}

	@Override
	public final void setId(int i, Id id) {
		getPackagingDetail(i, true).setId(id);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(id));
		}
	}

	@Override
	public final void setId(String uuid, Id id) {
		getPackagingDetail(uuid, true).setId(id);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(id));
		}
	}

	@Override
	public final void setLocation(int i, IDataSetDefinitionHandle location) {
		getPackagingDetail(i, true).setLocation(location);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(location));
		}
	}

	@Override
	public final void setLocation(String uuid, IDataSetDefinitionHandle location) {
		getPackagingDetail(uuid, true).setLocation(location);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(location));
		}
	}

	@Override
	public final void setName(int i, String name) {
		// Names the detail at i; this item's own name and its setName flag are untouched.
		getPackagingDetail(i, true).setName(name);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(name));
		}
	}

	@Override
	public final void setName(String uuid, String name) {
		getPackagingDetail(uuid, true).setName(name);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(name));
		}
	}

	@Override
	public final void setMcstype(int i, Mcstype mcstype) {
		// Uses the same padding and creation path as the other index-based writes, so setting slot
		// 5 on an empty local list leaves slots 0 to 4 null.
		getPackagingDetail(i, true).setMcstype(mcstype);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(mcstype));
		}
	}

	@Override
	public final void setMcstype(String uuid, Mcstype mcstype) {
		getPackagingDetail(uuid, true).setMcstype(mcstype);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(mcstype));
		}
	}

	@Override
	public final void setOriginalDistlib(int i, IDataSetDefinitionHandle originalDistlib) {
		getPackagingDetail(i, true).setOriginalDistlib(originalDistlib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(originalDistlib));
		}
	}

	@Override
	public final void setOriginalDistlib(String uuid, IDataSetDefinitionHandle originalDistlib) {
		getPackagingDetail(uuid, true).setOriginalDistlib(originalDistlib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(originalDistlib));
		}
	}

	@Override
	public final void setOriginalFmidoverride(int i, IFunctionDefinitionHandle originalFmidoverride) {
		getPackagingDetail(i, true).setOriginalFmidoverride(originalFmidoverride);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(originalFmidoverride));
		}
	}

	@Override
	public final void setOriginalFmidoverride(String uuid, IFunctionDefinitionHandle originalFmidoverride) {
		getPackagingDetail(uuid, true).setOriginalFmidoverride(originalFmidoverride);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(originalFmidoverride));
		}
	}

	@Override
	public final void setOriginalSyslib(int i, IDataSetDefinitionHandle originalSyslib) {
		getPackagingDetail(i, true).setOriginalSyslib(originalSyslib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(originalSyslib));
		}
	}

	@Override
	public final void setOriginalSyslib(String uuid, IDataSetDefinitionHandle originalSyslib) {
		getPackagingDetail(uuid, true).setOriginalSyslib(originalSyslib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(originalSyslib));
		}
	}

	@Override
	public final void setProcessor(int i, Processor processor) {
		getPackagingDetail(i, true).setProcessor(processor);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(processor));
		}
	}

	@Override
	public final void setProcessor(String uuid, Processor processor) {
		getPackagingDetail(uuid, true).setProcessor(processor);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(processor));
		}
	}

	@Override
	public final void setShipalias(int i, String shipalias) {
		getPackagingDetail(i, true).setShipalias(shipalias);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(shipalias));
		}
	}

	@Override
	public final void setShipalias(String uuid, String shipalias) {
		getPackagingDetail(uuid, true).setShipalias(shipalias);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), LogString.valueOf(shipalias));
		}
	}

	@Override
	public final void setSyslib(int i, IDataSetDefinitionHandle syslib) {
		getPackagingDetail(i, true).setSyslib(syslib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(syslib));
		}
	}

	@Override
	public final void setSyslib(String uuid, IDataSetDefinitionHandle syslib) {
		// Last uuid-based write. Like the others, it can append a new detail and, when the local
		// list is null, create it.
		getPackagingDetail(uuid, true).setSyslib(syslib);
		if (initialized && dbg.isDebug()) {
			Debug.inout(dbg, dbg.getDebugLevel(), simpleName, new MethodName(){}.getName(), SystemDefinitionLogString.valueOf(syslib));
		}
	}

	protected final void addOtherChangeLogDeltas(ISystemDefinition old, ChangeLogDTO changelog) {}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final List<String> toArrayAlias() {
		// Splits the merged alias on commas into a new modifiable list; the alias must be
		// non-null. String.split drops trailing empty strings, so "A,,B," gives [A, "", B], and no
		// whitespace is trimmed.
		return new ArrayList<String>(Arrays.asList(getAlias().split(",")));
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final List<String> toArrayCsect() {
		// Same comma split for the merged csect, which must be non-null.
		return new ArrayList<String>(Arrays.asList(getCsect().split(",")));
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final List<String> toArrayLeparm() {
		// Same comma split for the merged leparm, which must be non-null.
		return new ArrayList<String>(Arrays.asList(getLeparm().split(",")));
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final void unsetDescription() {
		// Reapplies the default for this one field through the defaults object. That call may go
		// through this object's setter, which would raise the flag.
		packagingDefaults.setDescription(this);
		// Cleared after the defaults call, so the field ends up unmarked and getDescription again
		// falls back to the superclass when the local value is null.
		setDescription = false;
	}

	/**
	 *	{@inheritDoc}
	 */
	@Override
	public final void unsetName() {
		packagingDefaults.setName(this);
		setName = false;
	}

	@Override
	public final void unsetIgnore() {
		// Same order as unsetDescription: default first, flag cleared last, so a setter reached
		// from the defaults cannot leave the flag raised.
		packagingDefaults.setIgnore(this);
		setIgnore = false;
	}

	@Override
	public final void unsetAlias() {
		packagingDefaults.setAlias(this);
		setAlias = false;
	}

	@Override
	public final void unsetClazz() {
		packagingDefaults.setClazz(this);
		setClazz = false;
	}

	@Override
	public final void unsetCsect() {
		packagingDefaults.setCsect(this);
		setCsect = false;
	}

	@Override
	public final void unsetDeleted() {
		packagingDefaults.setDeleted(this);
		setDeleted = false;
	}

	@Override
	public final void unsetDisttype() {
		packagingDefaults.setDisttype(this);
		setDisttype = false;
	}

	@Override
	public final void unsetFmid() {
		packagingDefaults.setFmid(this);
		setFmid = false;
	}

	@Override
	public final void unsetHfsdata() {
		packagingDefaults.setHfsdata(this);
		setHfsdata = false;
	}

	@Override
	public final void unsetHfspath() {
		packagingDefaults.setHfspath(this);
		setHfspath = false;
	}

	@Override
	public final void unsetLeparm() {
		packagingDefaults.setLeparm(this);
		setLeparm = false;
	}

	@Override
	public final void unsetMcsclass() {
		packagingDefaults.setMcsclass(this);
		setMcsclass = false;
	}

	@Override
	public final void unsetModule() {
		packagingDefaults.setModule(this);
		setModule = false;
	}

	@Override
	public final void unsetOriginalFmid() {
		packagingDefaults.setOriginalFmid(this);
		setOriginalFmid = false;
	}

	@Override
	public final void unsetOriginalStateId() {
		packagingDefaults.setOriginalStateId(this);
		setOriginalStateId = false;
	}

	@Override
	public final void unsetTransform() {
		packagingDefaults.setTransform(this);
		setTransform = false;
	}

	@Override
	public final void unsetUpdated() {
		packagingDefaults.setUpdated(this);
		setUpdated = false;
	}

	@Override
	public final void unsetVpl() {
		packagingDefaults.setVpl(this);
		// Last of the unset methods. Each keeps the default-then-clear order, and none touches the
		// packaging details list.
		setVpl = false;
	}

}
