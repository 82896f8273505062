/*
 * Implements a REST service for reading and writing execution variable values, which are named
 * values tied to an execution variable within a project area. Reads go through
 * getExecutionVariableValues, which picks one lookup from the supplied parameters, builds a
 * repository query and returns every match. The single-value, DTO and post methods all build on
 * that lookup. Saves are checked for duplicates, both in the repository and in the current
 * transaction, and run inside a bucket lock keyed by variable and name, with retries. Items are
 * turned into DTOs that can carry the owning variable and a flag marking the variable's default
 * value.
 */
package com.ibm.rqm.common.service.internal.rest;

import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableHandle;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.IExecutionVariableValueHandle;
import com.ibm.rqm.common.rest.dto.ExecutionVariableValueDTO;
import com.ibm.rqm.common.rest.dto.NamedItemDTO;
import com.ibm.rqm.common.rest.dto.RestFactory;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.IExecutionVariableService;
import com.ibm.rqm.common.service.internal.RetryableExceptionUtils;
import com.ibm.rqm.common.service.rest.BasePagedSearchRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.deployment.model.query.BaseExecutionVariableValueQueryModel;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Every lookup and save is scoped by a project area, passed as a UUID string in processArea.
 */
public class ExecutionVariableValueRestService extends BasePagedSearchRestService implements IExecutionVariableValueRestService {

    @Override
    public IExecutionVariableValue[] getExecutionVariableValues(ParamsGetVariableValue params) throws TeamRepositoryException {
        // The query model ROOT is the base for every predicate built below. The query and its
        // argument array must stay in step: each newUUIDArg or newStringArg call takes the next
        // entry of queryParams, in order.
        BaseExecutionVariableValueQueryModel.ExecutionVariableValueQueryModel model = BaseExecutionVariableValueQueryModel.ExecutionVariableValueQueryModel.ROOT;

        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
        Object[] queryParams = IQueryService.EMPTY_PARAMETERS;
        
        // Fails before any lookup when no project area is given, so each branch below can assume
        // projectAreaUUID is set.
        if (!RestUtils.isParameterSet(params.processArea)) {
            throw new TeamRepositoryException("ExecutionVariableRestService_5");
        }

        UUID projectAreaUUID = UUID.valueOf(params.processArea);
        

        IPredicate predicate = null;

        // The branches are checked in priority order, so only the first matching one counts. For
        // example, if both itemId and name are set, the other parameters are ignored. The itemId
        // branch returns at once, so the includeArchived filter below never applies to it.
        if (RestUtils.isParameterSet(params.itemId)) {

            IExecutionVariableValueHandle valueHandle = (IExecutionVariableValueHandle) IExecutionVariableValue.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), null);
           
            IExecutionVariableValue fetchedValue = (IExecutionVariableValue)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(valueHandle,IRepositoryItemService.COMPLETE);

            // A fetched value from a different project area, or from none, is hidden by returning
            // an empty array rather than an error.
            if (fetchedValue != null && (fetchedValue.getProjectArea() == null || !projectAreaUUID.equals(fetchedValue.getProjectArea().getItemId()))) {
                return new IExecutionVariableValue[0];
            }

            IExecutionVariableValue[] results = new IExecutionVariableValue[1];
            results[0] = fetchedValue;
            
            return results;
            
        } else if (RestUtils.isParameterSet(params.name) && RestUtils.isParameterSet(params.executionVariableName)) {

            // Both names are compared in upper case here, so the name and variable-name match
            // ignores case. Arguments are bound in order: project area, value name, variable name.
            predicate = model.projectArea().itemId()._eq(query.newUUIDArg());
            predicate = predicate._and(model.name()._upper()._eq(query.newStringArg()._upper()));
            predicate = predicate._and(model.executionVariable().name()._upper()._eq(query.newStringArg()._upper()));

            queryParams = new Object[] { projectAreaUUID, params.name, params.executionVariableName };

        } else if (RestUtils.isParameterSet(params.name) && RestUtils.isParameterSet(params.executionVariableItemId)) {

            // The variable is matched by item id, but the value name still ignores case. Argument
            // order is project area, variable UUID, name, which differs from the branch above.
            predicate = model.projectArea().itemId()._eq(query.newUUIDArg());
            predicate = predicate._and(model.executionVariable().itemId()._eq(query.newUUIDArg()));
            predicate = predicate._and(model.name()._upper()._eq(query.newStringArg()._upper()));

            queryParams = new Object[] { projectAreaUUID, UUID.valueOf(params.executionVariableItemId), params.name };

        } else if (RestUtils.isParameterSet(params.externalId)) {
            // The external id must match exactly, with case included.
            predicate = model.projectArea().itemId()._eq(query.newUUIDArg());
            predicate = predicate._and(model.externalId()._eq(query.newStringArg()));

            queryParams = new Object[] { projectAreaUUID, params.externalId };

        } else if (RestUtils.isParameterSet(params.executionVariableName)) {

            // Unlike the name-based branch above, the variable name here is compared without
            // upper-casing, so it is case-sensitive.
            predicate = model.projectArea().itemId()._eq(query.newUUIDArg());
            predicate = predicate._and(model.executionVariable().name()._eq(query.newStringArg()));

            queryParams = new Object[] { projectAreaUUID, params.executionVariableName };

        } else if (RestUtils.isParameterSet(params.executionVariableItemId)) {

            predicate = model.projectArea().itemId()._eq(query.newUUIDArg());
            predicate = predicate._and(model.executionVariable().itemId()._eq(query.newUUIDArg()));

            queryParams = new Object[] { projectAreaUUID, UUID.valueOf(params.executionVariableItemId) };
        } else {
            // None of the lookup keys was given, so there is nothing to filter on beyond the
            // project area.
            throw new TeamRepositoryException("ExecutionVariableRestService_6");
        }

        // Archived values are left out unless the caller asks for them.
        if (!params.includeArchived) {
            predicate = predicate._and(model.archived()._isFalse());
        }

        query.filter(predicate);

        IQueryService qSvc = getService(IQueryService.class);
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

        // Results are fetched 512 per page, and CommonUtils.getAllItemsForPages then collects the
        // items from the page chain.
        IItemQueryPage page = qSvc.queryItems(query, queryParams, 512);
        List<IItem> results = CommonUtils.getAllItemsForPages(page, rSvc, qSvc);

        return results.toArray(new IExecutionVariableValue[results.size()]);
    }

    /**
     * Narrows the search to at most one item. More than one match raises an error that includes
     * the match count, exactly one is returned as is, and none gives null.
     */
    public IExecutionVariableValue getExecutionVariableValue(ParamsGetVariableValue params) throws TeamRepositoryException {
        IExecutionVariableValue[] values = getExecutionVariableValues(params);

        if (values != null && values.length > 1) {
            throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_7", new Object[] { Integer.valueOf(values.length) }));
        } else if (values != null && values.length == 1) {
            return values[0];
        }

        return null;
    }

    /**
     * The variable is added to the DTO only when params.includVariable is set.
     */
    public ExecutionVariableValueDTO getExecutionVariableValueDTO(ParamsGetVariableValue params) throws TeamRepositoryException {
        return ExecutionVariableValueToDTO(getExecutionVariableValue(params), params.includVariable);
    }

    @Override
    public ExecutionVariableValueDTO[] getpostExecutionVariableValuesDTO(ParamsGetVariableValue params) throws TeamRepositoryException {
        return toDTO(getExecutionVariableValues(params), params.includVariable);
    }

    /**
     * Saves each entry in turn through postExecutionVariableValueDTO, each in its own locked
     * transaction. A failure part way through throws, and entries already saved stay saved.
     */
    public ExecutionVariableValueDTO[] postExecutionVariableValuesDTO(ParamsPostExecutionVariableValue[] params) throws TeamRepositoryException {

        List<ExecutionVariableValueDTO> dtoList = new ArrayList<ExecutionVariableValueDTO>();
        for (ParamsPostExecutionVariableValue param : params) {
            dtoList.add(postExecutionVariableValueDTO(param));
        }

        return dtoList.toArray(new ExecutionVariableValueDTO[dtoList.size()]);
    }

    /**
     * Creates a new value or updates an existing one, then saves it under the bucket lock. The
     * caller must pass a valid processArea UUID string, because it is parsed without a check.
     */
    public IExecutionVariableValue postExecutionVariableValue(ParamsPostExecutionVariableValue params) throws TeamRepositoryException {
        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

        IExecutionVariableValue value = null;
        boolean isNew = false;

        IPermissionService permissionSvc = getService(IPermissionService.class);

        // Looks up any existing value with the same identifying parameters. This decides whether a
        // create becomes an unarchive or a duplicate error, and gives the edit path its item.
        ParamsGetVariableValue getParams = null;
        getParams = new ParamsGetVariableValue();
        getParams.processArea = params.processArea;
        getParams.name = params.name;
        getParams.executionVariableName = params.executionVariableName;
        getParams.executionVariableItemId = params.executionVariableItemId;
        getParams.externalId = params.externalId;
        getParams.itemId = params.itemId;

        value = getExecutionVariableValue(getParams);
        IProjectAreaHandle processArea = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea),null);
        
        // In create mode, an existing archived match is brought back by clearing its archive flag.
        // It is saved and returned at once, so the name, variable, lock and setDefault steps below
        // are skipped. An active match is reported as a duplicate.
        if (params.newExecutionVariableValue) {
            // check for add permission
            permissionSvc.assertPermissionProcessAreaParam(params,
                    "com.ibm.rqm.common.executionvariablevalue.save",
                    "create");
            
            isNew = true;

            if (value != null) {
                if (value.isArchived()) {
                    value = (IExecutionVariableValue) value.getWorkingCopy();
                    value.setArchived(false);
                    value = (IExecutionVariableValue) TransactionUtils.saveItem(rSvc, value);
                    return value;
                } else {
                    IExecutionVariable executionVariable = (IExecutionVariable) rSvc.fetchItem(value.getExecutionVariable(), null);
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_11", new Object[] { executionVariable.getName(), value.getName() }));
                }
            } else {
                // A new item gets the project area and, if given, the external id here. Its name
                // and variable are set further down, in the isNew block.
                value = (IExecutionVariableValue) IExecutionVariableValue.ITEM_TYPE.createItem();
                value.setProjectArea((IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea),null));
                if (RestUtils.isParameterSet(params.externalId)) {
                    value.setExternalId(params.externalId);
                }
            }
        } else {
            // check for edit permission
            permissionSvc.assertPermissionProcessArea(
                    params.processArea,
                    "com.ibm.rqm.common.executionvariablevalue.save",
                    "edit");
            
            // Edits must go through a working copy of the fetched item before any setter is
            // called.
            value = (IExecutionVariableValue) value.getWorkingCopy();
        }

        // A purged value is returned without any change or save.
        if (value.isPurged()) {
            return value;
        }

        // Names longer than 1000 characters are cut to their first 1000 characters before they are
        // set.
        if (RestUtils.isParameterSet(params.name) && params.name.length() > 1000) {
            params.name = params.name.substring(0, 1000);
        }

        IExecutionVariable variable = null;

        // A new value needs a name and either a variable item id or a variable name. When both are
        // present, the item id wins, and in that case the fetched variable is not checked for
        // null.
        if (isNew) {
            if (!RestUtils.isParameterSet(params.name)) {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_2"));
            }

            if (!RestUtils.isParameterSet(params.executionVariableName) && !RestUtils.isParameterSet(params.executionVariableItemId)) {
                throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_8"));
            } else {
                value.setName(params.name);
                if (params.executionVariableItemId != null) {
                    IExecutionVariableHandle variableHandle = (IExecutionVariableHandle)IExecutionVariable.ITEM_TYPE.createItemHandle(UUID.valueOf(params.executionVariableItemId),null);
                    variable = (IExecutionVariable)rSvc.fetchItem(variableHandle, null); 
                } else if (params.executionVariableName != null) {
                    // The name lookup goes through IExecutionVariableService and is limited to the
                    // request's project area.
                    variable = getService(IExecutionVariableService.class).findExecutionVariableByName(params.executionVariableName, processArea);
                    
                    if (variable == null) {
                        throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_9", new Object[] { params.executionVariableItemId, params.executionVariableName }));
                    }
                } else {
                    throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_9", new Object[] { params.executionVariableItemId, params.executionVariableName }));
                }
                value.setExecutionVariable(variable);
            }
        } else {
            // On edit, a missing name leaves the current name unchanged. A change to the archive
            // state needs the extra archive permission, which is checked only when the flag
            // actually changes.
            if (RestUtils.isParameterSet(params.name)) {
                value.setName(params.name);
            }

            if (params.archive != value.isArchived()) {
                // check for archive permission
                permissionSvc.assertPermissionProcessArea(
                        params.processArea,
                        "com.ibm.rqm.common.executionvariablevalue.save",
                        "archive");
                
                value.setArchived(params.archive);
            }
        }

        IExecutionVariableValue savedValue = null;

        // Declared final so the anonymous transaction runnable can capture it.
        final IExecutionVariableValue valueToSave = value;

        // The lock key joins the variable's UUID and the value name. Saves of the same name under
        // the same variable are therefore serialized, while other names do not block each other.
        String bucketKey = valueToSave.getExecutionVariable().getItemId().getUuidValue() + valueToSave.getName();
        IBucketLockService bucketLockService = getService(IBucketLockService.class);
        
        // retry the save while the bucket lock reports a retryable failure
        int maxCount = 10;
        // Makes up to 10 attempts. A non-retryable error is rethrown at once. After a retryable
        // one, the duplicate check runs again outside the transaction, so a duplicate saved
        // meanwhile by another request shows up as a duplicate error and not as a lock failure. On
        // the last attempt (count 9) the error is rethrown, with "BucketLock" in the message
        // replaced by a name the user can recognize.
        for(int count = 0; count < maxCount; count++){
            try{
                savedValue = bucketLockService.runInTransactionS(new ITransactionRunnable<IExecutionVariableValue>() {
                    @Override
                    public IExecutionVariableValue run() throws TeamRepositoryException {
                    	// The duplicate check runs inside the same transaction as the save, while
                    	// the lock is held, so two requests racing for the same variable and name
                    	// cannot both pass it.
                    	assertNoDuplicate(valueToSave);
                    	
                        IExecutionVariableValue returnVal = (IExecutionVariableValue) TransactionUtils.saveItem(rSvc, valueToSave);

                        return returnVal;
                    }
                },processArea,IExecutionVariableValue.ITEM_TYPE.getName(),bucketKey);
                // A successful save leaves the loop, and savedValue holds the stored item.
                break;
            }catch(TeamRepositoryException e){
                if(!RetryableExceptionUtils.isRetryableException(e)){
                    throw e;
                }
                assertNoDuplicate(valueToSave);
                
                if(maxCount-1 == count){                    
                    String message = e.getLocalizedMessage();
                    message = message.replace("BucketLock", "Execution variable Value");
                    throw new TeamRepositoryException(message, e);
                }
            }
        }

        // Setting the default needs edit permission on the execution variable itself. On the edit
        // path the variable was never resolved, so it is fetched from the saved value. This second
        // save runs outside the bucket lock transaction.
        if (params.setDefault) {
            // check for edit permission for execution variable
            permissionSvc.assertPermissionProcessArea(params.processArea,
                    "com.ibm.rqm.common.executionvariable.save",
                    "edit");
            
            if (variable == null) {
                variable = (IExecutionVariable) rSvc.fetchItem(savedValue.getExecutionVariable(), null);
            }
            variable = (IExecutionVariable) variable.getWorkingCopy();
            variable.setDefaultValue(savedValue);
            variable = (IExecutionVariable) TransactionUtils.saveItem(rSvc, variable);
        }

        return savedValue;
    }

    /*
     * Check if there are duplicate values, while taking into account values that were modified in the current transaction
     * @param IExecutionVariableValue value - value to be checked for duplicates
     * @throws TeamRepositoryExeption - if there is a duplicate
     */
    private void assertNoDuplicate(IExecutionVariableValue value) throws TeamRepositoryException {

        // Searches for a non-archived value with the same project area, variable and name. The
        // name is matched without regard to case, as in the name plus variable item id branch of
        // the query.
        ParamsGetVariableValue params = new ParamsGetVariableValue();
        params.processArea = value.getProjectArea().getItemId().getUuidValue();
        params.executionVariableItemId = value.getExecutionVariable().getItemId().getUuidValue();
        params.name = value.getName();
        params.includeArchived = false;

        IRepositoryItemService rSvc = getService(IRepositoryItemService.class);

        // If more than one value already matches, getExecutionVariableValue throws its own
        // too-many-results error before this check.
        IExecutionVariableValue duplicateCandidate = getExecutionVariableValue(params);

        // if another value with the same name exists for the variable, throw an exception
        if (duplicateCandidate != null && !value.sameItemId(duplicateCandidate)) {
            IExecutionVariable executionVariable = (IExecutionVariable) rSvc.fetchItem(value.getExecutionVariable(), null);
            throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_11", new Object[] { executionVariable.getName(), duplicateCandidate.getName() }));
        }

        assertNoDuplicatesInCurrentTransaction(value, rSvc);
    }

    /***
     *  Checks if value to be saved has a duplicate, with a value that has been saved in the current tranaction and thus is not yet avaialble from getExecutionVariableValue() method
     * @param currentValue - value to be saved
     * @param rSvc - repositoryService
     * @throws TeamRepositoryException - Exception is threw if there is will be a duplicate of values
     */
    private void assertNoDuplicatesInCurrentTransaction(IExecutionVariableValue currentValue, IRepositoryItemService rSvc) throws TeamRepositoryException {
        // itemsModifiedInTxn fills both lists, but only the saved handles are checked. Deleted
        // items are collected and then ignored.
        List<IItemHandle> savedItemHandles = new ArrayList<IItemHandle>();
        List<IItemHandle> deletedItemHandles = new ArrayList<IItemHandle>();

        rSvc.itemsModifiedInTxn(IExecutionVariableValue.ITEM_TYPE, savedItemHandles, deletedItemHandles);

        for (IItemHandle savedItemHandle : savedItemHandles) {
            IExecutionVariableValue savedValue = (IExecutionVariableValue) rSvc.fetchItem(savedItemHandle, IRepositoryItemService.COMPLETE);

            // The name comparison here uses equals and is case-sensitive, unlike the upper-case
            // match in the repository query.
            if (savedValue.getName().equals(currentValue.getName()) && savedValue.getExecutionVariable().sameItemId(currentValue.getExecutionVariable())) {
                IExecutionVariable executionVariable = (IExecutionVariable) rSvc.fetchItem(currentValue.getExecutionVariable(), null);
                throw new TeamRepositoryException(Messages.getClientString("ExecutionVariableRestService_11", new Object[] { executionVariable.getName(), currentValue.getName() }));
            }
        }
    }

    @Override
    public ExecutionVariableValueDTO postExecutionVariableValueDTO(ParamsPostExecutionVariableValue params) throws TeamRepositoryException {
        // Always includes the owning variable in the returned DTO.
        return toDTO(new IExecutionVariableValue[] { postExecutionVariableValue(params) }, true)[0];
    }

    /**
     * Keeps input order, giving one DTO per value.
     */
    public ExecutionVariableValueDTO[] toDTO(IExecutionVariableValue[] values, boolean includVariable) throws TeamRepositoryException {
        List<ExecutionVariableValueDTO> dtoList = new ArrayList<ExecutionVariableValueDTO>();
        for (IExecutionVariableValue value : values) {

            dtoList.add(ExecutionVariableValueToDTO(value, includVariable));
        }

        return dtoList.toArray(new ExecutionVariableValueDTO[dtoList.size()]);

    }

    /**
     * Item id, name, archived and purged flags are always filled in. A purged value returns right
     * after that, with no project area, variable or default flag.
     */
    public ExecutionVariableValueDTO ExecutionVariableValueToDTO(IExecutionVariableValue value, boolean includeVariable) throws TeamRepositoryException {

        IRepositoryItemService service = getService(IRepositoryItemService.class);

        ExecutionVariableValueDTO dto = RestFactory.eINSTANCE.createExecutionVariableValueDTO();

        dto.setItemId(value.getItemId().getUuidValue());
        dto.setName(value.getName());
        dto.setArchived(value.isArchived());
        dto.setPurged(value.isPurged());

        if (value.isArchived() || value.isPurged()) {
            value.getModifiedBy();

            if (value.isPurged()) {
                return dto;
            }
        }

        dto.setProjectAreaItemId(value.getProjectArea().getItemId().getUuidValue());

        IExecutionVariableHandle variableH = value.getExecutionVariable();
        // The variable is fetched even when includeVariable is false, because the default-value
        // check below needs it.
        IExecutionVariable variable = (IExecutionVariable) getService(IRepositoryItemService.class).fetchItem(variableH, null);

        if (includeVariable) {
            NamedItemDTO varDto = RestFactory.eINSTANCE.createNamedItemDTO();
            varDto.setItemId(variable.getItemId());
            varDto.setName(variable.getName());
            dto.setExecutionVariable(varDto);
        }

        // The flag is set only when the variable's default value points to this same item.
        // Otherwise it is left at whatever the DTO factory supplies.
        if (variable.getDefaultValue() != null && variable.getDefaultValue().sameItemId(value)) {
            dto.setIsDefault(true);
        }

        return dto;
    }

}
