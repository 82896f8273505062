/*
 * Builds server queries for the five system definition item types and rejects definitions whose
 * name or id clashes with another stored item. getQuery chooses a query model from the requested
 * type, gathers optional predicates for subtype, archived state and project area, and ANDs them
 * onto the query. validate runs validateName and then validateId. Each one builds a
 * case-insensitive equality query for its type, runs it through the IServerQueryService obtained
 * from AbstractService.getService, and throws SystemDefinitionValidationException if any result is
 * a different item. Types that no branch recognises get a null query or no check at all.
 */
package com.ibm.team.enterprise.smpe.service.helper;

import com.ibm.team.enterprise.smpe.common.nls.CommonMessage;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingDetailDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseFmidItemDefinitionQueryModel.FmidItemDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseFunctionDefinitionQueryModel.FunctionDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BasePackagingDetailDefinitionQueryModel.PackagingDetailDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BasePackagingItemDefinitionQueryModel.PackagingItemDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseVersionDefinitionQueryModel.VersionDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.common.validation.SystemDefinitionValidationException;
import com.ibm.team.enterprise.systemdefinition.service.helper.ISystemDefinitionServiceHelper;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.osgi.util.NLS;

/**
 * Custom service helper to do querying of fields for System Definition Items
 *
 */
@SuppressWarnings({ "restriction", "deprecation" })
public class SystemDefinitionServiceHelper extends AbstractService implements ISystemDefinitionServiceHelper {

    // Returns null when type falls under none of the five definition types. The usageType and
    // parms arguments are never read here.
    @Override
    public IItemQuery getQuery(IItemType type, IProjectAreaHandle projectAreaHandle, int usageType, boolean includeArchived, List<Object> parms) {      

        // Stays null unless a branch below matches, and that null is what the method returns for
        // unknown types.
        IItemQuery query = null;

        // Predicates are collected first and combined only at the end, so each branch can add any
        // subset of them.
        List<IPredicate> filters = new ArrayList<IPredicate>();

        // Branches are tested in order, so a type accepted by more than one isTypeOf check uses
        // the first model that matches.
        if (SystemDefinitionUtil.isTypeOf(type, IFmidItemDefinition.ITEM_TYPE)) {
            FmidItemDefinitionQueryModel model = FmidItemDefinitionQueryModel.ROOT;
            query = IItemQuery.FACTORY.newInstance(model);

            // The type filter is needed only for a narrower type; without it, a query for a
            // subtype would return every item of the base model.
            if (!SystemDefinitionUtil.isExactType(type, IFmidItemDefinition.ITEM_TYPE)) {
                filters.add(model._isTypeOf(type));
            }

            // Archived items are excluded unless the caller asks for them.
            if (!includeArchived) {
                filters.add(model.archived()._isFalse());
            }

            // A null project area adds no filter, so items from every project area are returned.
            if (projectAreaHandle != null) {
                filters.add(model.projectArea()._eq(projectAreaHandle));
            }
        } else if (SystemDefinitionUtil.isTypeOf(type, IFunctionDefinition.ITEM_TYPE)) {
            FunctionDefinitionQueryModel model = FunctionDefinitionQueryModel.ROOT;
            query = IItemQuery.FACTORY.newInstance(model);

            if (!SystemDefinitionUtil.isExactType(type, IFunctionDefinition.ITEM_TYPE)) {
                filters.add(model._isTypeOf(type));
            }

            if (!includeArchived) {
                filters.add(model.archived()._isFalse());
            }

            if (projectAreaHandle != null) {
                filters.add(model.projectArea()._eq(projectAreaHandle));
            }
        } else if (SystemDefinitionUtil.isTypeOf(type, IPackagingDetailDefinition.ITEM_TYPE)) {
            PackagingDetailDefinitionQueryModel model = PackagingDetailDefinitionQueryModel.ROOT;
            query = IItemQuery.FACTORY.newInstance(model);

            if (!SystemDefinitionUtil.isExactType(type, IPackagingDetailDefinition.ITEM_TYPE)) {
                filters.add(model._isTypeOf(type));
            }

            if (!includeArchived) {
                filters.add(model.archived()._isFalse());
            }

            if (projectAreaHandle != null) {
                filters.add(model.projectArea()._eq(projectAreaHandle));
            }
        } else if (SystemDefinitionUtil.isTypeOf(type, IPackagingItemDefinition.ITEM_TYPE)) {
            PackagingItemDefinitionQueryModel model = PackagingItemDefinitionQueryModel.ROOT;
            query = IItemQuery.FACTORY.newInstance(model);

            if (!SystemDefinitionUtil.isExactType(type, IPackagingItemDefinition.ITEM_TYPE)) {
                filters.add(model._isTypeOf(type));
            }

            if (!includeArchived) {
                filters.add(model.archived()._isFalse());
            }

            if (projectAreaHandle != null) {
                filters.add(model.projectArea()._eq(projectAreaHandle));
            }
        } else if (SystemDefinitionUtil.isTypeOf(type, IVersionDefinition.ITEM_TYPE)) {
            VersionDefinitionQueryModel model = VersionDefinitionQueryModel.ROOT;
            query = IItemQuery.FACTORY.newInstance(model);

            if (!SystemDefinitionUtil.isExactType(type, IVersionDefinition.ITEM_TYPE)) {
                filters.add(model._isTypeOf(type));
            }

            if (!includeArchived) {
                filters.add(model.archived()._isFalse());
            }

            if (projectAreaHandle != null) {
                filters.add(model.projectArea()._eq(projectAreaHandle));
            }

        }           

        // Modify the query, if any
        if (query != null && !filters.isEmpty()) {

            // Left fold of the filters: for filters A, B, C the loop builds (A and B) and C; with
            // a single filter that filter is used as it is.
            IPredicate anded = null;

            for (IPredicate filter : filters) {
                if (anded == null) {
                    anded = filter;
                } else {
                    anded = anded._and(filter);
                }
            }

            // Reached only with a non-empty list, so anded is never null here.
            query.filter(anded);

            return query;
        }

        // Reached either with an unfiltered query (exact base type, archived included, no project
        // area) or with null for an unrecognised type.
        return query;
    }

    // Name is checked before id, so a definition that clashes on both reports the name error.
    @Override
    public void validate(ISystemDefinition systemDefinition) throws TeamRepositoryException {

        // Validate the name
        validateName(systemDefinition);

        // Validate the id
        validateId(systemDefinition);
    }

    // Only an IFunctionDefinition with a non-null id is checked; every other definition, or a null
    // id, leaves query null and returns without a query.
    private void validateId(ISystemDefinition systemDefinition) throws TeamRepositoryException {
        
        IItemQuery query = null;
        // Unlike validateName, the message key is fixed, because only function definitions reach
        // the query.
        String errorMessageKey = "FunctionDefinitionError.2"; //$NON-NLS-1$       
        String lowercaseId = null;
        
        if (systemDefinition instanceof IFunctionDefinition) {
            
            IFunctionDefinition fdef = (IFunctionDefinition)systemDefinition;
            lowercaseId = fdef.getId();
            FunctionDefinitionQueryModel model = FunctionDefinitionQueryModel.ROOT;        
        
            if (lowercaseId != null) {
                lowercaseId = lowercaseId.toLowerCase();
            
                query = IItemQuery.FACTORY.newInstance(model);                        
                // Lowering the stored id and comparing it to the lowercased input makes the match
                // case-insensitive, e.g. input "ABC" matches a stored "abc".
                IPredicate filter = model.id()._lower()._eq(lowercaseId);                    
                query.filter(filter);
            }
        }
        
        // Run the query, if any; any other item with the same id is a duplicate
        if (query != null) {
            // The predicate uses literal values rather than query parameters, so an empty argument
            // array is passed.
            IItemQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryItems(query, new Object[0]);
            
            IItemHandle[] handles = queryResult.toHandleArray();
            for (IItemHandle handle : handles) {
                // The definition's own stored copy is skipped, so re-saving an existing item does
                // not flag itself; the first other item found aborts with the definition's name
                // bound into the message.
                if (!handle.sameItemId(systemDefinition)) {
                    throw new SystemDefinitionValidationException(NLS.bind(CommonMessage.getCommonString(errorMessageKey), systemDefinition.getName()));
                }
            }
            return;   
        }
        
    }

    // Covers FMID item, function, packaging item and version definitions; a packaging detail
    // definition matches no branch and is never checked for duplicate names.
    private void validateName(ISystemDefinition systemDefinition) throws TeamRepositoryException {
        
        IItemQuery query = null;
        String errorMessageKey = null;
        // getName must not be null, because the name is lowercased before the type is inspected,
        // even for types that then get no query.
        String lowercaseName = systemDefinition.getName().toLowerCase();
        
        if (systemDefinition instanceof IFmidItemDefinition) {
            // Each branch records its own message key so the error names the kind of definition
            // that clashed.
            errorMessageKey = "FmidItemDefinitionError.1"; //$NON-NLS-1$            
            FmidItemDefinitionQueryModel model = FmidItemDefinitionQueryModel.ROOT;                        
            query = IItemQuery.FACTORY.newInstance(model);        
            // Same case-insensitive comparison as the id check, applied to the name attribute of
            // this model.
            IPredicate filter = model.name()._lower()._eq(lowercaseName);                    
            query.filter(filter);
        } else if (systemDefinition instanceof IFunctionDefinition) {
            errorMessageKey = "FunctionDefinitionError.1"; //$NON-NLS-1$
            FunctionDefinitionQueryModel model = FunctionDefinitionQueryModel.ROOT;        
            query = IItemQuery.FACTORY.newInstance(model);        
            IPredicate filter = model.name()._lower()._eq(lowercaseName);                    
            query.filter(filter);
        } else if (systemDefinition instanceof IPackagingItemDefinition) {
            errorMessageKey = "PackagingItemDefinitionError.1"; //$NON-NLS-1$
            PackagingItemDefinitionQueryModel model = PackagingItemDefinitionQueryModel.ROOT;        
            query = IItemQuery.FACTORY.newInstance(model);        
            IPredicate filter = model.name()._lower()._eq(lowercaseName);                    
            query.filter(filter);
        } else if (systemDefinition instanceof IVersionDefinition) {
            errorMessageKey = "VersionDefinitionError.1"; //$NON-NLS-1$
            VersionDefinitionQueryModel model = VersionDefinitionQueryModel.ROOT;        
            query = IItemQuery.FACTORY.newInstance(model);        
            IPredicate filter = model.name()._lower()._eq(lowercaseName);                    
            query.filter(filter);
        }
        
        // Run the query, if any; any other item with the same name is a duplicate
        if (query != null) {
            // Runs the name query through the service from AbstractService; there are no query
            // parameters to bind.
            IItemQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryItems(query, new Object[0]);
            
            IItemHandle[] handles = queryResult.toHandleArray();
            for (IItemHandle handle : handles) {
                // Any returned handle other than the definition itself means another item already
                // uses this name, whatever its case.
                if (!handle.sameItemId(systemDefinition)) {
                    throw new SystemDefinitionValidationException(NLS.bind(CommonMessage.getCommonString(errorMessageKey), systemDefinition.getName()));
                }
            }
            return;   
        }
    }
}
