/*
 * Creates, updates and reads category value sets, which pair a category type and a key category
 * with a list of value categories, and turns them into DTOs. postCategoryValueSet finds the set
 * through getCategoryValueSet, falling back to the current transaction's items. It applies
 * removals and then additions to a working copy, and saves through TransactionUtils only when the
 * list changed. save runs that same path and wraps the result in a transaction status, while toDTO
 * bulk-fetches the value categories to fill in their names.
 */
package com.ibm.rqm.planning.service.internal.rest;

import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.PagedQueryUtil;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryTypeHandle;
import com.ibm.rqm.planning.common.ICategoryValueSet;
import com.ibm.rqm.planning.common.ICategoryValueSetHandle;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryValueSetRestService;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryMinimalDTO;
import com.ibm.rqm.planning.common.web.rest.dto.CategoryValueSetDTO;
import com.ibm.rqm.planning.common.web.rest.dto.RestFactory;
import com.ibm.team.links.common.IReference;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;

import java.util.List;

import org.eclipse.core.runtime.Status;

public class CategoryValueSetRestService extends AbstractService implements ICategoryValueSetRestService {

    /**
     * Synchronized on the service instance, so two posts on it never interleave their
     * lookup-then-create steps. itemId, categoryType and key are each optional, and the method
     * returns null unless returnDto is set.
     */
    public synchronized CategoryValueSetDTO postCategoryValueSet(ParamsPostCategoryValueSet params) throws TeamRepositoryException {
        UUID itemId = RestUtils.isParameterSet(params.itemId) ? UUID.valueOf(params.itemId) : null;
        UUID categoryType = RestUtils.isParameterSet(params.categoryType) ? UUID.valueOf(params.categoryType) : null;
        UUID key = RestUtils.isParameterSet(params.key) ? UUID.valueOf(params.key) : null;
        ICategoryValueSet valueSet = getCategoryValueSet(itemId, categoryType, key);

        // If the normal lookup finds nothing and the request belongs to a multi-update
        // transaction, the set is also looked for among that transaction's items by type and key,
        // so a later update in the same transaction edits that set instead of creating another.
        if (valueSet == null && params.isMultipleUpdatesTransaction) {
            valueSet = CategoryRestCommon.findCategoryValueSetFromCurrentTransaction((IRepositoryItemService) getService(IRepositoryItemService.class), (ITransactionService) getService(ITransactionService.class), categoryType,
                    key);
        }
        if (valueSet == null) {
            // no existing value set, so create it from scratch
            valueSet = (ICategoryValueSet)ICategoryValueSet.ITEM_TYPE.createItem();
            // A new set takes its type and key straight from the request; it reaches the
            // repository only if the edits below set needToSave.
            valueSet.setCategoryType((ICategoryTypeHandle)ICategoryType.ITEM_TYPE.createItemHandle(categoryType, null));
            valueSet.setKey((ICategoryHandle)ICategory.ITEM_TYPE.createItemHandle(key, null));
        } else {
            /* Create the working copy of the value set. */
            valueSet = (ICategoryValueSet) valueSet.getWorkingCopy();
        }
        
        /* Modify the set if necessary. */
        boolean needToSave = false;
        // Removals run before additions, so a value named in both lists ends up present. Each
        // removal matches by item id through findIn and removes the list's own handle rather than
        // the freshly built one; ids not in the set are ignored.
        if (RestUtils.isParameterSet(params.valuesRemoved)) {
            for (String value : params.valuesRemoved) {
                ICategoryHandle category = (ICategoryHandle) ICategory.ITEM_TYPE.createItemHandle(UUID.valueOf(value), null);
                List<ICategoryHandle> values = valueSet.getValues();
                ICategoryHandle found = (ICategoryHandle)findIn(values.toArray(new ICategoryHandle[values.size()]), category);
                if (found != null) {
                    values.remove(found);
                    needToSave = true;
                }
            }
        }
        // Additions skip any id already present, compared as a string against each handle's
        // getUuidValue, so a value repeated in valuesAdded is added once.
        if (RestUtils.isParameterSet(params.valuesAdded)) {
            for (String value : params.valuesAdded) {
                if(!isContained(value, valueSet.getValues())){
                    ICategoryHandle category = (ICategoryHandle) ICategory.ITEM_TYPE.createItemHandle(UUID.valueOf(value), null);
                    valueSet.getValues().add(category);
                    needToSave = true;
                }
            }
        }
        // After a save, the item TransactionUtils returns replaces the working copy, so the DTO is
        // built from the saved item.
        if (needToSave) {
            valueSet = saveValueSet(valueSet);
        }
        if (params.returnDto) {
            return toDTO(valueSet);
        }
        return null;
    }

    /**
     * Linear scan over the current values; categoryUuid must be non-null because equals is called
     * on it.
     */
    private boolean isContained(String categoryUuid, List<ICategoryHandle> values) {
        for(ICategoryHandle value: values) {
            if(categoryUuid.equals(value.getItemId().getUuidValue())) {
                return true;
            }
        }
        return false;
    }

    public CategoryValueSetDTO getCategoryValueSetDTO(ParamsGetCategoryValueSet params)
            throws TeamRepositoryException {
        UUID itemId = RestUtils.isParameterSet(params.itemId) ? UUID.valueOf(params.itemId) : null;
        UUID categoryType = RestUtils.isParameterSet(params.categoryType) ? UUID.valueOf(params.categoryType) : null;
        UUID key = RestUtils.isParameterSet(params.key) ? UUID.valueOf(params.key) : null;
        // toDTO turns a null lookup result into a null DTO.
        ICategoryValueSet valueSet = getCategoryValueSet(itemId, categoryType, key);
        return toDTO(valueSet);
    }

    /*
     * Get the desired value set, either by item id or by category type and key.
     */
    public ICategoryValueSet getCategoryValueSet(UUID itemId, UUID categoryType, UUID key) throws TeamRepositoryException {
        // itemId takes precedence: when given, categoryType and key are ignored and the complete
        // item is fetched by handle. Otherwise both must be non-null, which the asserts check only
        // when assertions are enabled.
        ICategoryValueSet valueSet;
        if (itemId != null) {
            ICategoryValueSetHandle handle = (ICategoryValueSetHandle)ICategoryValueSet.ITEM_TYPE.createItemHandle(itemId, null);
            valueSet = (ICategoryValueSet) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE);
        } else {
            assert categoryType != null;
            assert key != null;
            valueSet = ((ICategoryRestService)getService(ICategoryRestService.class)).getCategoryValueSet(categoryType, key);
        }
        return valueSet;
    }

    /**
     * Returns null for a null set. The set's item id, state id, type id and key id are copied
     * directly. The value categories are loaded in one bulk fetch, and each becomes a minimal DTO
     * holding only its id and name, in the order the fetch returns them.
     */
    private CategoryValueSetDTO toDTO(ICategoryValueSet valueSet)
            throws TeamRepositoryException {
        if (valueSet == null) {
            return null;
        }
        CategoryValueSetDTO dto = RestFactory.eINSTANCE.createCategoryValueSetDTO();
        dto.setItemId(valueSet.getItemId());
        dto.setStateId(valueSet.getStateId());
        dto.setCategoryTypeItemId(valueSet.getCategoryType().getItemId());
        dto.setKey(valueSet.getKey().getItemId());
        List<ICategoryHandle> categoryHandles = valueSet.getValues();
        for (IItem categoryItem : fetchItemsBulk(categoryHandles.toArray(new ICategoryHandle[categoryHandles.size()]), IRepositoryItemService.COMPLETE)) {
            ICategory category = (ICategory) categoryItem;
            CategoryMinimalDTO catDTO = RestFactory.eINSTANCE.createCategoryMinimalDTO();
            catDTO.setItemId(category.getItemId());
            catDTO.setName(category.getName());
            dto.getValues().add(catDTO);
        }
        return dto;
    }

    /**
     * Delegates to PagedQueryUtil with this service's repository item service, fetching the given
     * properties for every handle.
     */
    public IItem[] fetchItemsBulk(IItemHandle[] itemHandles, String[] properties) throws TeamRepositoryException {
        return PagedQueryUtil.fetchItemsBulk(itemHandles, properties, (IRepositoryItemService) getService(IRepositoryItemService.class));
    }

    /**
     * Returns the item TransactionUtils hands back after saving the working copy.
     */
    private ICategoryValueSet saveValueSet(ICategoryValueSet wc) throws TeamRepositoryException {
        return (ICategoryValueSet) TransactionUtils.saveItem((IRepositoryItemService) getService(IRepositoryItemService.class), wc);
    }

    @Override
    public ITransactionStatus save(TransactionItem item, ParamsPostCategoryValueSet wrapper) throws TeamRepositoryException {
        // The status needs the item id, so a DTO is always requested here.
        wrapper.returnDto = true;
        CategoryValueSetDTO result = postCategoryValueSet(wrapper);
        // The status is OK whenever this line is reached; failures leave postCategoryValueSet as a
        // TeamRepositoryException.
        return new TransactionStatus(Status.OK_STATUS, result.getItemId(), result);
    }

    /**
     * Compares item ids only, ignoring any state id, and returns the array element itself so the
     * caller can remove that exact handle.
     */
    private static IItemHandle findIn(IItemHandle[] handles, IItemHandle handle) {
        for (int i = 0; i < handles.length; i++) {
            if (handle.getItemId().equals(handles[i].getItemId())) {
                return handles[i];
            }
        }
        return null;
    }

    public void linkAdded(IReference source) throws TeamRepositoryException {
        // nothing to do
    }

    /**
     * Archiving is rejected for every handle.
     */
    public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
        throw new TeamRepositoryException("archiveFollowUp Not Supported");
    }
}
