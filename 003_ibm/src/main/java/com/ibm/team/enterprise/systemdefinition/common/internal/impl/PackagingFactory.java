/*
 * Static helpers that build the packaging model objects (versions, datasets, FMID items,
 * functions, language packaging items and details) and edit their child lists. The copy methods
 * wrap an original in a Packaging implementation, then rebuild its child list so that each fully
 * loaded child is wrapped too, and swap any function or fmidoverride reference on the source child
 * for a PackagingFunction. Every edit to a list or state map follows one protection pattern: a
 * protected item is unprotected, changed and protected again, while an unprotected item is changed
 * directly. Child lists and their UUID-keyed state maps are kept in step, and removals are
 * recorded under a "-" prefixed key.
 */
package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.build.extensions.common.debug.Debugger;
import com.ibm.team.build.extensions.common.debug.IDebugger;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingDetail;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingVersion;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IScopedProperty;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.ItemHandle;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Packaging Model Object Creation Factory
 * 
 */
public class PackagingFactory {

    /**
     * The constructor is private, so the class offers only static methods and cannot be
     * instantiated from outside.
     */
    private PackagingFactory() {
    }

    public static IVersionDefinition createVersionDefinition() {
        return new PackagingVersion();
    }

    public static IVersionDefinition createVersionDefinition(IDebugger dbg) {
        return new PackagingVersion(dbg);
    }

    /**
     * Passes a new Debugger, so callers without one still get the full child rewrap of the
     * two-argument form.
     */
    public static IVersionDefinition createVersionDefinition(IVersionDefinition original) {
        return createVersionDefinition(original, new Debugger());
    }

    /**
     * Wraps original in a PackagingVersion, then replaces its FMID item list with wrapped copies.
     * The function references changed in the loop belong to the items read from that list.
     */
    public static IVersionDefinition createVersionDefinition(IVersionDefinition original, IDebugger dbg) {
        IPackagingVersion ret = new PackagingVersion(original, dbg);
        // There is nothing to rewrap when the version has no FMID list or an empty one, so the
        // wrapper is returned as built.
        if (ret.getFmidItemDefinitions() == null || ret.getFmidItemDefinitions().isEmpty()) {
            return ret;
        }
        List<IFmidItemDefinitionHandle> handles = ret.getFmidItemDefinitions();
        // The list is sized to the handle count but ends up shorter when handles are skipped. For
        // example, three handles where one is null and one lacks full state leave one entry, and
        // that single entry replaces all three at the end.
        List<IFmidItemDefinition> fmidItems = new ArrayList<IFmidItemDefinition>(handles.size());

        for (IFmidItemDefinitionHandle handle : handles) {
            // Only handles that carry full state are cast and read. Null or state-less handles are
            // dropped from the rebuilt list, not kept as they were.
            if (handle == null || !handle.hasFullState()) {
                continue;
            }
            IFmidItemDefinition item = (IFmidItemDefinition) handle;
            // A working-copy version wraps each item's working copy instead of the item itself.
            if (ret.isWorkingCopy()) {
                IFmidItemDefinition fmidItem = (IFmidItemDefinition) item.getWorkingCopy();
                fmidItems.add(new PackagingFmidItem(fmidItem, dbg));
            } else {
                fmidItems.add(new PackagingFmidItem(item, dbg));
            }
            // The item's function is replaced by a PackagingFunction built from it. A protected
            // item is unprotected for the set and protected again, so its protection state is the
            // same afterwards.
            if (item.getFunction() != null) {
                if (ItemUtil.isProtected((ItemHandle) item)) {
                    ItemUtil.unprotect((ItemHandle) item);
                    IFunctionDefinition value = createFunctionDefinition((IFunctionDefinition) item.getFunction());
                    item.setFunction(value);
                    item.protect();
                } else {
                    IFunctionDefinition value = createFunctionDefinition((IFunctionDefinition) item.getFunction());
                    item.setFunction(value);
                }
            }
        }
        // The list is cleared and refilled in place rather than replaced, so any other reference
        // to the same list object sees the new contents.
        if (ItemUtil.isProtected((ItemHandle) ret)) {
            ItemUtil.unprotect((ItemHandle) ret);
            ret.getFmidItemDefinitions().clear();
            ret.getFmidItemDefinitions().addAll(fmidItems);
            ret.protect();
        } else {
            ret.getFmidItemDefinitions().clear();
            ret.getFmidItemDefinitions().addAll(fmidItems);
        }
        return ret;
    }

    public static IDataSetDefinition createDatasetDefinition() {
        return new PackagingDataset();
    }

    public static IDataSetDefinition createDatasetDefinition(IDebugger dbg) {
        return new PackagingDataset(dbg);
    }

    /**
     * Unlike the version and language item copies, the dataset, FMID item and function copies only
     * wrap the original and leave child objects alone.
     */
    public static IDataSetDefinition createDatasetDefinition(IDataSetDefinition original) {
        return new PackagingDataset(original);
    }

    public static IDataSetDefinition createDatasetDefinition(IDataSetDefinition original, IDebugger dbg) {
        return new PackagingDataset(original, dbg);
    }
    
    public static IFmidItemDefinition createFmidItemDefinition() {
        return new PackagingFmidItem();
    }

    public static IFmidItemDefinition createFmidItemDefinition(IDebugger dbg) {
        return new PackagingFmidItem(dbg);
    }

    public static IFmidItemDefinition createFmidItemDefinition(IFmidItemDefinition original) {
        return new PackagingFmidItem(original);
    }

    public static IFmidItemDefinition createFmidItemDefinition(IFmidItemDefinition original, IDebugger dbg) {
        return new PackagingFmidItem(original, dbg);
    }

    public static IFunctionDefinition createFunctionDefinition() {
        return new PackagingFunction();
    }

    public static IFunctionDefinition createFunctionDefinition(IDebugger dbg) {
        return new PackagingFunction(dbg);
    }

    public static IFunctionDefinition createFunctionDefinition(IFunctionDefinition original) {
        return new PackagingFunction(original);
    }

    public static IFunctionDefinition createFunctionDefinition(IFunctionDefinition original, IDebugger dbg) {
        return new PackagingFunction(original, dbg);
    }
    
    public static IPackagingItemDefinition createLanguagePackagingItemDefinition() {
        return new PackagingItemLanguage();
    }

    public static IPackagingItemDefinition createLanguagePackagingItemDefinition(IDebugger dbg) {
        return new PackagingItemLanguage(dbg);
    }

    public static IPackagingItemDefinition createLanguagePackagingItemDefinition(
            IPackagingItemDefinition original) {
        // Supplies a new Debugger and goes through the two-argument form, so the packaging details
        // are rewrapped here too.
        return createLanguagePackagingItemDefinition(original, new Debugger());
    }

    /**
     * Follows the same flow as the version copy, applied to packaging details: wrap original in a
     * PackagingItemLanguage, wrap each fully loaded detail in a PackagingDetailLanguage, convert
     * each fmidoverride to a PackagingFunction and swap the rebuilt list in.
     */
    public static IPackagingItemDefinition createLanguagePackagingItemDefinition(
            IPackagingItemDefinition original, IDebugger dbg) {
        IPackagingItemDefinition ret = new PackagingItemLanguage(original, dbg);
        if (ret.getPackagingDetails() == null || ret.getPackagingDetails().isEmpty()) {
            return ret;
        }
        List<IPackagingDetailDefinitionHandle> handles = ret.getPackagingDetails();
        List<IPackagingDetailDefinition> packagingDetails = new ArrayList<IPackagingDetailDefinition>(handles.size());
        for (IPackagingDetailDefinitionHandle handle : handles) {
            // As with FMID items, null details and details without full state are left out of the
            // rebuilt list.
            if (handle == null || !handle.hasFullState()) {
                continue;
            }
            IPackagingDetailDefinition item = (IPackagingDetailDefinition) handle;
            if (ret.isWorkingCopy()) {
                IPackagingDetailDefinition packaging = (IPackagingDetailDefinition) item.getWorkingCopy();
                packagingDetails.add(new PackagingDetailLanguage(packaging, dbg));
            } else {
                packagingDetails.add(new PackagingDetailLanguage(item, dbg));
            }

            // The fmidoverride is cast to IFunctionDefinition, so any other type throws
            // ClassCastException here. It is rebuilt as a PackagingFunction on the source detail,
            // with the same unprotect and re-protect step.
            if (item.getFmidoverride() != null) {
                if (ItemUtil.isProtected((ItemHandle) item)) {
                    ItemUtil.unprotect((ItemHandle) item);
                    IFunctionDefinition value = createFunctionDefinition((IFunctionDefinition) item.getFmidoverride());
                    item.setFmidoverride(value);
                    item.protect();
                } else {
                    IFunctionDefinition value = createFunctionDefinition((IFunctionDefinition) item.getFmidoverride());
                    item.setFmidoverride(value);
                }
            }
        }
        if (ItemUtil.isProtected((ItemHandle) ret)) {
            ItemUtil.unprotect((ItemHandle) ret);
            ret.getPackagingDetails().clear();
            ret.getPackagingDetails().addAll(packagingDetails);
            ret.protect();
        } else {
            ret.getPackagingDetails().clear();
            ret.getPackagingDetails().addAll(packagingDetails);
        }
        return ret;
    }
    
    public static IPackagingDetailDefinition createLanguagePackagingDetailDefinition() {
        return new PackagingDetailLanguage();
    }

    public static IPackagingDetailDefinition createLanguagePackagingDetailDefinition(IDebugger dbg) {
        return new PackagingDetailLanguage(dbg);
    }

    /**
     * Appends fmidItem and records its state id under its UUID string, keeping the list and the
     * state map in step. Adding the same item twice appends it to the list again but only
     * overwrites its map entry.
     */
    public static void addFmidItemDefinition(IVersionDefinition version, IFmidItemDefinition fmidItem) {
        if (ItemUtil.isProtected((ItemHandle) version)) {
            ItemUtil.unprotect((ItemHandle) version);
            version.getFmidItemDefinitions().add(fmidItem);
            version.getFmidItemStates().put(fmidItem.getItemId().getUuidValue(), fmidItem.getStateId());
            version.protect();
        } else {
            version.getFmidItemDefinitions().add(fmidItem);
            version.getFmidItemStates().put(fmidItem.getItemId().getUuidValue(), fmidItem.getStateId());
        }
    }
	
    /**
     * Replaces both the item list and the state map wholesale. Nothing here checks that the map
     * keys match the items in the list.
     */
    public static void addAllFmidItemDefinition(IVersionDefinition version, List<IFmidItemDefinition> fmidItems, Map<String, UUID> fmidItemStates) {
        if (ItemUtil.isProtected((ItemHandle) version)) {
            ItemUtil.unprotect((ItemHandle) version);
            version.getFmidItemDefinitions().clear();
            version.getFmidItemDefinitions().addAll(fmidItems);
            version.getFmidItemStates().clear();
            version.getFmidItemStates().putAll(fmidItemStates);
            version.protect();
        } else {
            version.getFmidItemDefinitions().clear();
            version.getFmidItemDefinitions().addAll(fmidItems);
            version.getFmidItemStates().clear();
            version.getFmidItemStates().putAll(fmidItemStates);
        }
    }

    /**
     * Drops the item from the list and its entry from the state map, then adds a removal marker
     * keyed by "-" plus its UUID string and mapped to its item id. For UUID value X, the entry X
     * goes away and -X is added. The marker is written even when the item was not in the list.
     */
    public static void removeFmidItemDefinition(IVersionDefinition version, IFmidItemDefinition fmidItem) {
        if (ItemUtil.isProtected((ItemHandle) version)) {
            ItemUtil.unprotect((ItemHandle) version);
            version.getFmidItemDefinitions().remove(fmidItem);
            version.getFmidItemStates().remove(fmidItem.getItemId().getUuidValue());
            version.getFmidItemStates().put("-"+fmidItem.getItemId().getUuidValue(), fmidItem.getItemId()); //$NON-NLS-1$
            version.protect();
        } else {
            version.getFmidItemDefinitions().remove(fmidItem);
            version.getFmidItemStates().remove(fmidItem.getItemId().getUuidValue());
            version.getFmidItemStates().put("-"+fmidItem.getItemId().getUuidValue(), fmidItem.getItemId()); //$NON-NLS-1$
        }
    }
	/**
	 * Appends the detail and records its state id under its UUID string, the same way
	 * addFmidItemDefinition does for versions.
	 */
	public static void addPackagingDetailDefinition(IPackagingItemDefinition packagingItem,  IPackagingDetailDefinition packagingDetail) {
        if (ItemUtil.isProtected((ItemHandle) packagingItem)) {
            ItemUtil.unprotect((ItemHandle) packagingItem);
            packagingItem.getPackagingDetails().add(packagingDetail);
            packagingItem.getPackagingDetailStates().put(packagingDetail.getItemId().getUuidValue(), packagingDetail.getStateId());
            packagingItem.protect();
        } else {
            packagingItem.getPackagingDetails().add(packagingDetail);
            packagingItem.getPackagingDetailStates().put(packagingDetail.getItemId().getUuidValue(), packagingDetail.getStateId());
        }
    }
   
    /**
     * Replaces the details and their states in full. An empty list and map leave the item with no
     * details and no state entries.
     */
    public static void addAllPackagingDetailDefinition(IPackagingItemDefinition packagingItem, List<IPackagingDetailDefinition> packagingDetails, Map<String, UUID> packagingDetailStates) {
        if (ItemUtil.isProtected((ItemHandle) packagingItem)) {
            ItemUtil.unprotect((ItemHandle) packagingItem);
            packagingItem.getPackagingDetails().clear();
            packagingItem.getPackagingDetails().addAll(packagingDetails);
            packagingItem.getPackagingDetailStates().clear();
            packagingItem.getPackagingDetailStates().putAll(packagingDetailStates);
            packagingItem.protect();
        } else {
            packagingItem.getPackagingDetails().clear();
            packagingItem.getPackagingDetails().addAll(packagingDetails);
            packagingItem.getPackagingDetailStates().clear();
            packagingItem.getPackagingDetailStates().putAll(packagingDetailStates);
        }
    }
    
    /**
     * Inserts at position insert and shifts later details right. List.add throws
     * IndexOutOfBoundsException when insert is negative or greater than the list size.
     */
    public static void addPackagingDetailDefinition(IPackagingItemDefinition packagingItem, int insert, IPackagingDetailDefinition packagingDetail){ 
        if (ItemUtil.isProtected((ItemHandle) packagingItem)) {
            ItemUtil.unprotect((ItemHandle) packagingItem);
            packagingItem.getPackagingDetails().add(insert, packagingDetail); 
            packagingItem.getPackagingDetailStates().put(packagingDetail.getItemId().getUuidValue(), packagingDetail.getStateId()); 
            packagingItem.protect(); 
        }
        else {
            packagingItem.getPackagingDetails().add(insert, packagingDetail); 
            packagingItem.getPackagingDetailStates().put(packagingDetail.getItemId().getUuidValue(), packagingDetail.getStateId());
        } 
    } 

    /**
     * Uses the same removal marker as removeFmidItemDefinition: the detail's entry goes away and a
     * "-" prefixed entry mapped to its item id is added.
     */
    public static void removePackagingDetailDefinition(IPackagingItemDefinition packagingItem, IPackagingDetailDefinition packagingDetail) {
        if (ItemUtil.isProtected((ItemHandle) packagingItem)) {
            ItemUtil.unprotect((ItemHandle) packagingItem);
            packagingItem.getPackagingDetails().remove(packagingDetail);
            packagingItem.getPackagingDetailStates().remove(packagingDetail.getItemId().getUuidValue());
            packagingItem.getPackagingDetailStates().put("-"+packagingDetail.getItemId().getUuidValue(), packagingDetail.getItemId()); //$NON-NLS-1$
            packagingItem.protect();
        } else {
            packagingItem.getPackagingDetails().remove(packagingDetail);
            packagingItem.getPackagingDetailStates().remove(packagingDetail.getItemId().getUuidValue());
            packagingItem.getPackagingDetailStates().put("-"+packagingDetail.getItemId().getUuidValue(), packagingDetail.getItemId()); //$NON-NLS-1$
        }
    }
    
    /**
     * Removes the detail and its state entry but, unlike removePackagingDetailDefinition, writes
     * no "-" marker. A following indexed addPackagingDetailDefinition can put the same detail back
     * at a new position.
     */
    public static void movePackagingDetailDefinition(IPackagingItemDefinition packagingItem, IPackagingDetailDefinition packagingDetail) {
        if (ItemUtil.isProtected((ItemHandle) packagingItem)) {
            ItemUtil.unprotect((ItemHandle) packagingItem);
            packagingItem.getPackagingDetails().remove(packagingDetail);
            packagingItem.getPackagingDetailStates().remove(packagingDetail.getItemId().getUuidValue());
            packagingItem.protect();
        } else {
            packagingItem.getPackagingDetails().remove(packagingDetail);
            packagingItem.getPackagingDetailStates().remove(packagingDetail.getItemId().getUuidValue());
        }
    }
    
    /**
     * Scoped properties are a plain list with no state map, so only the list changes. The version
     * and function overloads differ only in the owner type.
     */
    public static void addScopedProperty(IVersionDefinition version, IScopedProperty scopedProperty) {
        if (ItemUtil.isProtected((ItemHandle) version)) {
            ItemUtil.unprotect((ItemHandle) version);
            version.getScopedProperties().add(scopedProperty);
            version.protect();
        } else {
            version.getScopedProperties().add(scopedProperty);
        }
    }
    
    public static void addScopedProperty(IFunctionDefinition function, IScopedProperty scopedProperty) {
        if (ItemUtil.isProtected((ItemHandle) function)) {
            ItemUtil.unprotect((ItemHandle) function);
            function.getScopedProperties().add(scopedProperty);
            function.protect();
        } else {
            function.getScopedProperties().add(scopedProperty);
        }
    }
    
    /**
     * The index form places the property at position insert, under the List.add range rule above.
     */
    public static void addScopedProperty(IVersionDefinition version, int insert, IScopedProperty scopedProperty) {
        if (ItemUtil.isProtected((ItemHandle) version)) {
            ItemUtil.unprotect((ItemHandle) version);
            version.getScopedProperties().add(insert, scopedProperty);
            version.protect();
        } else {
            version.getScopedProperties().add(insert, scopedProperty);
        }
    }
    
    public static void addScopedProperty(IFunctionDefinition function, int insert, IScopedProperty scopedProperty) {
        if (ItemUtil.isProtected((ItemHandle) function)) {
            ItemUtil.unprotect((ItemHandle) function);
            function.getScopedProperties().add(insert, scopedProperty);
            function.protect();
        } else {
            function.getScopedProperties().add(insert, scopedProperty);
        }
    }
    
    /**
     * List.remove drops the first equal property and leaves the list unchanged when none matches.
     */
    public static void removeScopedProperty(IVersionDefinition version, IScopedProperty scopedProperty) {
        if (ItemUtil.isProtected((ItemHandle) version)) {
            ItemUtil.unprotect((ItemHandle) version);
            version.getScopedProperties().remove(scopedProperty);
            version.protect();
        } else {
            version.getScopedProperties().remove(scopedProperty);
        }
    }
    
    public static void removeScopedProperty(IFunctionDefinition function, IScopedProperty scopedProperty) {
        if (ItemUtil.isProtected((ItemHandle) function)) {
            ItemUtil.unprotect((ItemHandle) function);
            function.getScopedProperties().remove(scopedProperty);
            function.protect();
        } else {
            function.getScopedProperties().remove(scopedProperty);
        }
    }
    
    /**
     * Uses a new Debugger for the three-argument copy.
     */
    public static IPackagingItemDefinition copyLanguagePackagingItemDefinition(IPackagingItemDefinition original, String newName) {
        return copyLanguagePackagingItemDefinition(original, newName, new Debugger());
    }

    /**
     * Unlike createLanguagePackagingItemDefinition, this builds a new PackagingItemLanguage, fills
     * it with duplicate and then renames it, so the result is a separate object named newName
     * rather than a wrapper of original.
     */
    public static IPackagingItemDefinition copyLanguagePackagingItemDefinition(IPackagingItemDefinition original, String newName, IDebugger dbg) {
        IPackagingItemDefinition ret = new PackagingItemLanguage(dbg);
        IPackagingItem packaging = (IPackagingItem) ret;
        packaging.duplicate(original);
        packaging.setName(newName);

        // duplicate fills the detail list. When it leaves the list null or empty, there is nothing
        // to rebuild.
        if (ret.getPackagingDetails() == null || ret.getPackagingDetails().isEmpty()) {
            return ret;
        }
        List<IPackagingDetailDefinitionHandle> handles = ret.getPackagingDetails();
        List<IPackagingDetailDefinition> packagingDetails = new ArrayList<IPackagingDetailDefinition>(handles.size());

        for (IPackagingDetailDefinitionHandle handle : handles) {
            if (handle == null || !handle.hasFullState()) {
                continue;
            }
            IPackagingDetailDefinition item = (IPackagingDetailDefinition) handle;
            // Each fully loaded detail is copied into a new PackagingDetailLanguage with
            // duplicate, so the copy's details are new objects, not wrappers of the ones read from
            // the list.
            IPackagingDetailDefinition packagingDetailDefinition = new PackagingDetailLanguage(dbg);
            IPackagingDetail packagingDetail = (IPackagingDetail) packagingDetailDefinition;
            packagingDetail.duplicate(item);
            packagingDetails.add(packagingDetail);

            // The fmidoverride conversion runs on the detail read from the list, not on the
            // duplicate added above, and uses the same unprotect and re-protect step.
            if (item.getFmidoverride() != null) {
                if (ItemUtil.isProtected((ItemHandle) item)) {
                    ItemUtil.unprotect((ItemHandle) item);
                    IFunctionDefinition value = createFunctionDefinition((IFunctionDefinition) item.getFmidoverride());
                    item.setFmidoverride(value);
                    item.protect();
                } else {
                    IFunctionDefinition value = createFunctionDefinition((IFunctionDefinition) item.getFmidoverride());
                    item.setFmidoverride(value);
                }
            }
        }
        // The duplicated details replace the list that duplicate filled, so null and state-less
        // handles are not kept.
        if (ItemUtil.isProtected((ItemHandle) ret)) {
            ItemUtil.unprotect((ItemHandle) ret);
            ret.getPackagingDetails().clear();
            ret.getPackagingDetails().addAll(packagingDetails);
            ret.protect();
        } else {
            ret.getPackagingDetails().clear();
            ret.getPackagingDetails().addAll(packagingDetails);
        }
        return ret;
    }
    
}
