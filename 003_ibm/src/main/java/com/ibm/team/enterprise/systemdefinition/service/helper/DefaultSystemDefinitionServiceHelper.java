/*
 * Builds repository item queries for four kinds of system definition items and checks a definition
 * before it is stored. getQuery tests the given item type against language definitions,
 * translators, resource definitions and search paths in that order, collects optional filters for
 * the first match, and ANDs them into one predicate. validate runs a case-insensitive name check
 * for every definition, then, for language definitions only, checks that no other non-archived
 * language definition claims one of the same default patterns. Both checks reject a definition by
 * throwing SystemDefinitionValidationException, with a message that names the conflicting item's
 * project area.
 */
package com.ibm.team.enterprise.systemdefinition.service.helper;

import com.ibm.team.enterprise.common.EnterpriseLog;
import com.ibm.team.enterprise.systemdefinition.common.ISystemDefinitionModelService;
import com.ibm.team.enterprise.systemdefinition.common.helper.Messages;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IResourceDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISearchPath;
import com.ibm.team.enterprise.systemdefinition.common.model.IStringHelper;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ITranslator;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseLanguageDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseResourceDefinitionQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseSearchPathQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.model.query.BaseTranslatorQueryModel;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.enterprise.systemdefinition.common.validation.SystemDefinitionValidationException;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.osgi.util.NLS;

/**
 * Service helper for generating queries given an item type and a project area
 * (i.e., containment context) handle, and for validating system definitions
 * 
 */
public class DefaultSystemDefinitionServiceHelper extends AbstractService implements ISystemDefinitionServiceHelper{

	/**
	 * Static logger shared by all instances; here it is written to only when a colliding
	 * definition's project area cannot be found.
	 */
	public static EnterpriseLog logger =  new EnterpriseLog(DefaultSystemDefinitionServiceHelper.class);
	
	/**
	 * Returns null when the type matches none of the four item types, so callers must handle a
	 * null query. A null projectAreaHandle means no project area restriction, and includeArchived
	 * true drops the archived filter.
	 */
	@Override
	public IItemQuery getQuery(IItemType type, IProjectAreaHandle projectAreaHandle, int usageType, boolean includeArchived, List parms) {
		IItemQuery query = null;
		List<IPredicate> filters = new  ArrayList<IPredicate>();

		// The branches are tested in order, so the first base type that the given type belongs to
		// chooses the query model.
		if (SystemDefinitionUtil.isTypeOf(type, ILanguageDefinition.ITEM_TYPE)) {
			BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel model = BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel.ROOT;
			query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);

			// For the exact base type, the root model already limits results to that type. For a
			// subtype, _isTypeOf narrows the results to items of that subtype.
			if (!SystemDefinitionUtil.isExactType(type, ILanguageDefinition.ITEM_TYPE)) {
				filters.add(model._isTypeOf(type));
			}
			if (!includeArchived) {
				filters.add(model.archived()._isFalse());
			}
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
			
		} else if (SystemDefinitionUtil.isTypeOf(type, ITranslator.ITEM_TYPE)) {
			BaseTranslatorQueryModel.TranslatorQueryModel model = BaseTranslatorQueryModel.TranslatorQueryModel.ROOT;
			query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);

			if (!SystemDefinitionUtil.isExactType(type, ITranslator.ITEM_TYPE)) {
				filters.add(model._isTypeOf(type));
			}
			if (!includeArchived) {
				filters.add(model.archived()._isFalse());
			}
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
			
		} else if (SystemDefinitionUtil.isTypeOf(type, IResourceDefinition.ITEM_TYPE)) {
			BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel model = BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel.ROOT;
			query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);

			if (!SystemDefinitionUtil.isExactType(type, IResourceDefinition.ITEM_TYPE)) {
				filters.add(model._isTypeOf(type));
			}
			if (!includeArchived) {
				filters.add(model.archived()._isFalse());
			}
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
			// A usageType of -1 means any usage type. Only the resource definition branch reads
			// usageType; the other branches ignore it.
			if (usageType != -1){
				filters.add(model.usageType()._eq(usageType));
			}
		} else if (SystemDefinitionUtil.isTypeOf(type, ISearchPath.ITEM_TYPE)) {
			BaseSearchPathQueryModel.SearchPathQueryModel model = BaseSearchPathQueryModel.SearchPathQueryModel.ROOT;
			query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);

			if (!SystemDefinitionUtil.isExactType(type, ISearchPath.ITEM_TYPE)) {
				filters.add(model._isTypeOf(type));
			}
			if (!includeArchived) {
				filters.add(model.archived()._isFalse());
			}
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
		}
		// Combine all collected filters with AND
		if (query != null && !filters.isEmpty()){
			IPredicate anded = null;
			for (IPredicate filter: filters){
				if (anded == null){
					anded = filter;
				} else {
					anded = anded._and(filter);
				}
			}
			query.filter(anded);
		}
		return query;
	}

	/**
	 * The name check runs first for every definition, so a name clash is reported before any
	 * default pattern clash is looked for.
	 */
	@Override
	public void validate(ISystemDefinition systemDefinition) throws TeamRepositoryException {
		validateName(systemDefinition);
		if (systemDefinition instanceof ILanguageDefinition){
			validateLanguageDefinition((ILanguageDefinition) systemDefinition);
		}
	}
	
	/**
	 * Names are compared in lower case, so "Cobol" and "COBOL" collide. The query has no archived
	 * or project area filter, so a same-named definition that is archived or in another project
	 * area still causes a rejection. A null name makes toLowerCase throw NullPointerException.
	 */
	private void validateName(ISystemDefinition systemDefinition) throws TeamRepositoryException{
		// Each of the four branches below replaces this key with one specific to its item type.
		String errorMessageKey = "SystemDefinitionError.8";
		String lowercaseName = systemDefinition.getName().toLowerCase();
		IItemQuery query = null;
		Map<UUID, IProjectArea> projectAreas = new HashMap<UUID, IProjectArea>();
		if (systemDefinition instanceof ILanguageDefinition){
			errorMessageKey = "LanguageDefinitionError.1";
			BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel model = BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel.ROOT;
			query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		} else if (systemDefinition instanceof ITranslator){
			errorMessageKey = "TranslatorError.1";
			BaseTranslatorQueryModel.TranslatorQueryModel model = BaseTranslatorQueryModel.TranslatorQueryModel.ROOT;
			query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		} else if (systemDefinition instanceof IResourceDefinition){
			errorMessageKey = "ResourceDefinitionError.1";
			BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel model = BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel.ROOT;
			query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		} else if (systemDefinition instanceof ISearchPath){
			errorMessageKey = "SearchPathError.1";
			BaseSearchPathQueryModel.SearchPathQueryModel model = BaseSearchPathQueryModel.SearchPathQueryModel.ROOT;
			query = (IItemQuery)IItemQuery.FACTORY.newInstance(model);
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		}
		// For a definition that is none of the four types, query stays null and the name is not
		// checked.
		if (query != null){
			IItemQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryItems(query, new Object[0]);
		    IItemHandle[] handles = queryResult.toHandleArray();
		    // A match with the same item id is the definition itself, so re-saving an existing
		    // definition passes. The first match with a different id ends validation with an
		    // exception.
		    for (IItemHandle handle: handles){
		    	if (!handle.sameItemId(systemDefinition)){
		    		// Only the id, name and project area are fetched, since these are the only
		    		// fields the error message and lookup need.
		    		ISystemDefinition collisionDef = (ISystemDefinition) (((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(handle, new String[]{ISystemDefinition.ITEM_ID_PROPERTY, ISystemDefinition.NAME_PROPERTY, ISystemDefinition.PROJECT_AREA_PROPERTY}));
		    		// The local map is checked before the project area is fetched from the
		    		// repository.
		    		IProjectArea pa = projectAreas.get(collisionDef.getProjectArea().getItemId());
		    		if (pa == null){
			    		try {
							pa = (IProjectArea) (((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(collisionDef.getProjectArea(), new String[]{IProjectArea.ITEM_ID_PROPERTY, "name"}));
				    		projectAreas.put(systemDefinition.getProjectArea().getItemId(), pa);
						} catch (ItemNotFoundException e) {
							logger.log(NLS.bind("Project area for system deifnition {0} ({1}) not found in the repository", collisionDef.getName(), collisionDef.getItemId().getUuidValue()));
							// The suffixed key selects a message bound with only the definition
							// name, because no project area name is available.
							errorMessageKey += ".unknwonProject";
							throw new SystemDefinitionValidationException(NLS.bind(Messages.getCommonString(errorMessageKey), systemDefinition.getName()));
						}
		    		}
		    		// Message arguments: {0} is the name being validated and {1} is the name of
		    		// the project area that holds the clashing definition.
		    		throw new SystemDefinitionValidationException(NLS.bind(Messages.getCommonString(errorMessageKey), systemDefinition.getName(), pa.getName()));
		    	}
		    }
		}
	}
	
	/**
	 * Each default pattern is lowercased and matched against the lowercased patterns of all
	 * non-archived language definitions, so "*.CBL" and "*.cbl" clash. Null or empty pattern
	 * values are skipped. Unlike the name check, archived definitions do not block a pattern.
	 */
	private void validateLanguageDefinition(ILanguageDefinition langDef) throws TeamRepositoryException{
		List<IStringHelper> defaultPatterns = langDef.getDefaultPatterns();
		if (defaultPatterns != null && !defaultPatterns.isEmpty()){
			try {
				for (IStringHelper pattern : defaultPatterns){
					String normalizedPattern = (pattern.getValue() != null) ? pattern.getValue().toLowerCase() : "";
					if (!normalizedPattern.isEmpty()){
						BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel model = BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel.ROOT;
						IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
						IPredicate filter = model.archived()._isFalse()._and(model.defaultPatterns().value()._lower()._eq(normalizedPattern));
						query.filter(filter);
						IItemQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryItems(query, new Object[0]);
					    IItemHandle[] handles = queryResult.toHandleArray();
					    for (IItemHandle handle: handles){
					    	if (!handle.sameItemId(langDef)){
					    		// The complete definition is fetched so that its name and project
					    		// area are available for the message.
					    		ISystemDefinition foundDef = getService(ISystemDefinitionModelService.class).fetchDefinitionComplete((ISystemDefinitionHandle)handle);
					    		IProjectArea projectArea = (IProjectArea) (((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(foundDef.getProjectArea(), null));
					    		// Message arguments: the other definition's name, its project area
					    		// name, and the pattern exactly as entered, in its original case.
					    		throw new SystemDefinitionValidationException(NLS.bind(Messages.getCommonString("LanguageDefinitionError.7"), new Object[]{foundDef.getName(), projectArea.getName(), pattern.getValue()}));
					    	}
					    }
					}
				}
			} catch (SystemDefinitionValidationException tre){
				// Caught first so that the validation message reaches the caller unchanged rather
				// than being wrapped by the general handler below.
				throw tre;
			} catch (Exception e){
				// Any other failure, such as a query, fetch or runtime error, is rethrown as a
				// TeamRepositoryException that carries only the localized message, not the
				// original exception.
				throw new TeamRepositoryException(e.getLocalizedMessage());
			}
		}
	}

}
