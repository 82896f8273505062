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

public class DefaultSystemDefinitionServiceHelper extends AbstractService implements ISystemDefinitionServiceHelper{

	public static EnterpriseLog logger = new EnterpriseLog(DefaultSystemDefinitionServiceHelper.class);
	/**
	 * Return a query for a system definition
	 * @param type the type of system definition
	 * @param projectAreaHandle the associated project area
	 * @param usageType the basic usage type of the system definition (See @ISystemDefinition for details) are exact matches to usage type
	 * @param includeArchived parameter to indicate whether system definitions archived in published states are included or not.
	 * @return the query, or null if the type is not a known system definition type
	 */
	public IItemQuery getQuery(IItemType type, IProjectAreaHandle projectAreaHandle, int usageType, boolean includeArchived, List parms){
		// Get the model query for the correct type for the item type the item has the query built against it.
		IItemQuery query = null;
		// Filters are gathered here and ANDed together at the end, so each branch only adds its
		// own conditions.
		List<IPredicate> filters  = new ArrayList<IPredicate>();
		if (SystemDefinitionUtil.isTypeOf(type, ILanguageDefinition.ITEM_TYPE)){
			BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel model = BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			// If not exact type then add on the type filter
			if (!SystemDefinitionUtil.isExactType(type, ILanguageDefinition.ITEM_TYPE))
				filters.add(model._isTypeOf(type));
			// If not including archived then exclude the archived system definitions
			if (!includeArchived)
				filters.add(model.archived()._isFalse());
			
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
		} else if (SystemDefinitionUtil.isTypeOf(type, ITranslator.ITEM_TYPE)){
			BaseTranslatorQueryModel.TranslatorQueryModel model = BaseTranslatorQueryModel.TranslatorQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			// If not exact type then add on the type filter
			if (!SystemDefinitionUtil.isExactType(type, ITranslator.ITEM_TYPE))
				filters.add(model._isTypeOf(type));
			// If not including archived then exclude the archived system definitions
			if (!includeArchived)
				filters.add(model.archived()._isFalse());
			
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
		} else if (SystemDefinitionUtil.isTypeOf(type, IResourceDefinition.ITEM_TYPE)){
			BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel model = BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			// If not exact type then add on the type filter
			if (!SystemDefinitionUtil.isExactType(type, IResourceDefinition.ITEM_TYPE))
				filters.add(model._isTypeOf(type));
			// If not including archived then exclude the archived system definitions
			if (!includeArchived)
				filters.add(model.archived()._isFalse());
			
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
			
			// -1 means any usage type. Only resource definitions are filtered by usage type, and
			// the value is ignored for the other kinds.
			if (usageType != -1){
				filters.add(model.usageType()._eq(usageType));
			}
		} else if (SystemDefinitionUtil.isTypeOf(type, ISearchPath.ITEM_TYPE)){
			BaseSearchPathQueryModel.SearchPathQueryModel model = BaseSearchPathQueryModel.SearchPathQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			// If not exact type then add on the type filter
			if (!SystemDefinitionUtil.isExactType(type, ISearchPath.ITEM_TYPE))
				filters.add(model._isTypeOf(type));
			// If not including archived then exclude the archived system definitions
			if (!includeArchived)
				filters.add(model.archived()._isFalse());
			
			if (projectAreaHandle != null){
				filters.add(model.projectArea()._eq(projectAreaHandle));
			}
		}
		// When no filter was added the query runs unfiltered, for example an exact type with
		// includeArchived true and no project area. An unknown type returns null.
		if (query != null && !filters.isEmpty()){
			IPredicate anded = null;
			for (IPredicate filter : filters) {
				// The predicates are chained left to right: with three filters the result is (f1
				// AND f2) AND f3.
				if (anded == null) anded = filter;
				else anded = anded._and(filter);
			}
			query.filter(anded);
		}
		return query;
	}
	public void validate(ISystemDefinition systemDefinition) throws TeamRepositoryException{
		// Check the initial string parms common to all definitions (currently only the name attribute)
		validateName(systemDefinition);

		// Check specific items.
		if (systemDefinition instanceof ILanguageDefinition){
			// Only language definitions get checks beyond the name check.
			validateLanguageDefinition((ILanguageDefinition)systemDefinition);
		}
	}
	
	// Validate name uniqueness
	private void validateName(ISystemDefinition systemDefinition) throws TeamRepositoryException{
		// Check to make sure the name of the system definition is unique
		IItemQuery query = null;
		// Default message key 
		String errorMessageKey = "SystemDefinitionError.8";
		
		// Names are matched case-insensitively: "Cobol" clashes with an existing "COBOL". A null
		// name throws a NullPointerException here.
		String lowercaseName = systemDefinition.getName().toLowerCase();
		Map<UUID,IProjectArea> projectAreas = new HashMap<UUID,IProjectArea>();
		if (systemDefinition instanceof ILanguageDefinition){
			errorMessageKey = "LanguageDefinitionError.1";
			BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel model = BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			// This query has no project area and no archived filter, so names must be unique
			// across every project area, archived definitions included.
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		} else if (systemDefinition instanceof ITranslator){
			errorMessageKey = "TranslatorError.1";
			BaseTranslatorQueryModel.TranslatorQueryModel model = BaseTranslatorQueryModel.TranslatorQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		} else if (systemDefinition instanceof IResourceDefinition){
			errorMessageKey = "ResourceDefinitionError.1";
			BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel model = BaseResourceDefinitionQueryModel.ResourceDefinitionQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		} else if (systemDefinition instanceof ISearchPath){
			errorMessageKey = "SearchPathError.1";
			BaseSearchPathQueryModel.SearchPathQueryModel model = BaseSearchPathQueryModel.SearchPathQueryModel.ROOT;
			query = IItemQuery.FACTORY.newInstance(model);
			IPredicate filter = model.name()._lower()._eq(lowercaseName);
			query.filter(filter);
		}
		// Nothing to test against
		if (query == null) 
			return;

		IItemQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryItems(query, new Object[0]);
		// Iterate over the handles to locate the corresponding object
		for (IItemHandle handle : queryResult.toHandleArray()){
			// The definition being validated is skipped, so saving it again under the same name
			// still passes.
			if (!handle.sameItemId(systemDefinition)){
				ISystemDefinition sysDef = (ISystemDefinition)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(handle,new String[]{
						ISystemDefinition.ITEM_ID_PROPERTY,
						ISystemDefinition.NAME_PROPERTY,
						ISystemDefinition.PROJECT_AREA_PROPERTY});
				// The project area is fetched only to name it in the error message; the map keeps
				// a second lookup from fetching it again.
				IProjectArea pa = projectAreas.get(sysDef.getProjectArea().getItemId());
				if (pa == null){
					try {
						pa = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(sysDef.getProjectArea(), 
								new String[]{
									IProjectArea.ITEM_ID_PROPERTY,
									"name"});
						// The cache key comes from the definition being validated, while the
						// lookup above uses the key of the definition that was found.
						projectAreas.put(systemDefinition.getProjectArea().getItemId(), pa);
					} catch(ItemNotFoundException infex){
						logger.log(NLS.bind("Project area for system deifnition {0} ({1}) not found in the repository",sysDef.getName(),sysDef.getItemId().getUuidValue()));
						// When the owning project area can't be fetched, a variant message key is
						// used that takes only the name argument.
						errorMessageKey = errorMessageKey+".unknwonProject";
						throw new SystemDefinitionValidationException(NLS.bind(Messages.getCommonString(errorMessageKey), systemDefinition.getName()));
					}
				}
				// The first clash with any other definition ends validation, so only one duplicate
				// is ever reported.
				throw new SystemDefinitionValidationException(NLS.bind(Messages.getCommonString(errorMessageKey), systemDefinition.getName(), pa.getName()));
			}
		}
	}
	
	// Validate language definition specific elements
	// Default patterns must not be duplicated amongst the language definitions
	private void validateLanguageDefinition(ILanguageDefinition langDef) throws TeamRepositoryException{
		List<IStringHelper> defaultPatterns = langDef.getDefaultPatterns();
		// A definition with no default patterns has nothing to clash with.
		if (defaultPatterns == null || defaultPatterns.isEmpty()) return;
		try {
			for (IStringHelper pattern : defaultPatterns){
				// A null pattern value becomes an empty string and is skipped, so blank patterns
				// are never compared.
				String normalizedPattern = (pattern.getValue()!=null) ? pattern.getValue().toLowerCase() : "";
				if (!normalizedPattern.isEmpty()){
					BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel model = BaseLanguageDefinitionQueryModel.LanguageDefinitionQueryModel.ROOT;
					IItemQuery query = IItemQuery.FACTORY.newInstance(model);
					// Unlike the name check, archived language definitions are left out here, so
					// their patterns may be used again.
					IPredicate filter = model.archived()._isFalse()._and(model.defaultPatterns().value()._lower()._eq(normalizedPattern));
					query.filter(filter);
					IItemQueryResult queryResult = ((IServerQueryService)getService(IServerQueryService.class)).queryItems(query, new Object[0]);
					// Look for handles that aren't the target one
					for (IItemHandle handle : queryResult.toHandleArray()){
						// The definition's own patterns are ignored, so saving it again does not
						// clash with itself.
						if (!handle.sameItemId(langDef)){
							ISystemDefinition foundDef = ((ISystemDefinitionModelService)getService(ISystemDefinitionModelService.class)).fetchDefinitionComplete((ISystemDefinitionHandle)handle);
							IProjectArea projectArea = (IProjectArea)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(foundDef.getProjectArea(), null);
							throw new SystemDefinitionValidationException(NLS.bind(Messages.getCommonString("LanguageDefinitionError.7"), new Object[]{foundDef.getName(),projectArea.getName(),pattern.getValue()}));
						}
					}
				}
			}
		} catch(SystemDefinitionValidationException exmm){
			// Validation errors are re-thrown unchanged so the caller still sees the specific
			// message. Any other failure is wrapped in a TeamRepositoryException that carries only
			// the message text.
			throw exmm;
		} catch (Exception ex) {
			throw new TeamRepositoryException(ex.getLocalizedMessage());
		}
	}
}
