/*
 * Applies a PUT of a category type resource to the planning repository, creating the type when no
 * existing one matches the URI and updating it otherwise. unmarshal looks the type up by the URI's
 * internal or external id and copies the scope, links, flags and name from the request into post
 * parameters. For an update it also builds the default-category change and one value-set request
 * per key. Every reference is resolved and checked before runInTransaction, so a bad link ends the
 * request with 400 before anything is written. The writes then run in a single transaction.
 */
package com.ibm.rqm.oslc.service.internal.integration.handler.put;

import com.ibm.rqm.integration.common.DuplicateResourceException;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.common.IntegrationServiceURIException;
import com.ibm.rqm.integration.common.InvalidIdException;
import com.ibm.rqm.integration.handler.AbstractPostHandler;
import com.ibm.rqm.integration.service.Messages;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.ICategory;
import com.ibm.rqm.planning.common.ICategoryHandle;
import com.ibm.rqm.planning.common.ICategoryType;
import com.ibm.rqm.planning.common.ICategoryValueSet;
import com.ibm.rqm.planning.common.service.IColumnMappingService;
import com.ibm.rqm.planning.common.service.rest.CategoryArtifactParameterWrapper;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService.ParamsGetCategories;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService.ParamsGetCategoryTypes;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService.ParamsPostCategoryType;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService.ParamsPostDefaultCategory;
import com.ibm.rqm.planning.common.service.rest.ICategoryValueSetRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryValueSetRestService.ParamsPostCategoryValueSet;
import com.ibm.rqm.planning.service.integration.jaxb.CategoryJaxbUtils;
import com.ibm.rqm.planning.service.internal.rest.CategoryTypeValidationException;
import com.ibm.rqm.xml.bind.CategoryType;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Handler for CategoryType resources built on the post-handler base, supplying unmarshal for the
 * parsed body and ICategoryType.ITEM_TYPE as the item type.
 */
public class CategoryTypePutHandler extends AbstractPostHandler<CategoryType> {
    
	/**
	 * Turns the parsed CategoryType into ParamsPostCategoryType and, for updates, into
	 * default-category and value-set parameters, then saves them. It answers 201 on create and 200
	 * on update. It answers 400 for unresolvable links, a missing scope on create, repeated
	 * value-set keys or validation failures, and 303 with a Location header when another category
	 * type already holds the external id.
	 */
	@Override
    protected void unmarshal(CategoryType resource, IIntegrationServiceURI iuri, UUID stateID, 
            			     HttpServletResponse response) throws TeamRepositoryException {
		
    	ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService)getService(ICategoryTypeRestService.class);
    	ParamsGetCategoryTypes paramsGet = new ParamsGetCategoryTypes();
		// The lookup is scoped to the URI's project area, and setQueryOnField then picks the
		// internal id or the external id.
		paramsGet.processAreaUUID = iuri.getProjectAreaHandle().getItemId().getUuidValue();
		
		setQueryOnField(iuri, paramsGet);
		
		ICategoryType categoryType = null;
		try {
			categoryType = categoryTypeRestService.getCategoryType(paramsGet);
		} catch (TeamRepositoryException e) {
			// The assignment above has not completed when this catch runs, so the outcome depends
			// only on whether the URI carries an internal id: such URIs get InvalidIdException,
			// and all others rethrow the original error.
			if (categoryType == null && iuri.hasInternalId()) {
				// Resources can't be created by internal id via PUT
				String errMsg = Messages.getServerString("Cannt_Create_Resource_By_Internal_Id", 
				        new Object[] {iuri.getResourceType(), getInternalIdPrefix(iuri) + iuri.getInternalId()});
				throw new InvalidIdException((errMsg));
			}
			
			throw e;
		}
    	
		ParamsPostCategoryType postParams = new ParamsPostCategoryType();
		
		IProjectAreaHandle projectArea = iuri.getProjectArea();
		postParams.processArea = projectArea.getItemId().getUuidValue();
		
		// A null lookup result means create, so the request's scope becomes the item type and no
		// itemId is sent. Otherwise the existing item's UUID names the type to update.
		if (categoryType == null) {
			postParams.newCategoryType = true;
			postParams.itemType = resource.getScope();
		} else {
			postParams.itemId = categoryType.getItemId().getUuidValue();
		}
		
		// Parse global scope
		if ("Global".equalsIgnoreCase(resource.getScope())) {
            // A Global scope overrides the item type set above, on an update as well as on a
            // create.
            postParams.itemType = "Global";
            postParams.isGlobal = true;
            if (resource.getGlobalScope() != null) {
                StringBuilder globalScopeStr = new StringBuilder();
                for (String ccNameScope : resource.getGlobalScope()) {
                    // Entries are comma-joined, each mapped through getGlobalScope. For example,
                    // two names where only the first matches an ArtifactType ccName give that
                    // enum's name, a comma, then the second name unchanged.
                    if (globalScopeStr.length() != 0)
                        globalScopeStr.append(",");
                    String scope = getGlobalScope(ccNameScope);
                    globalScopeStr.append(scope);
                }
                postParams.globalScope = globalScopeStr.toString();
            }
        }
		
		// Only an external id is forwarded; a URI with an internal id sends none.
		if (iuri.hasId() && !iuri.hasInternalId()) {
			postParams.externalId = iuri.getId();
		}
		
		// Local copy that the anonymous transaction runnable can read; it decides between 201 and
		// 200 and whether the update-only steps run.
		boolean create = postParams.newCategoryType;
		
		// Resolve the "dependsOn" link
		if (resource.getDependsOn() != null) {
			ICategoryType dependsOn = getCategoryTypeItemFromUriRef(iuri, resource.getDependsOn().getHref());
			if (dependsOn == null) {
				// A dependsOn href that resolves to no category type ends the request with a bare
				// 400: no body is sent and nothing has been written yet.
				response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
				return;
			} else {
				postParams.dependsOn = dependsOn.getItemId().getUuidValue();
			}
		}
		
		// The scope is mandatory when creating a new category type
		if (create && postParams.itemType == null) {
			// itemType is still null here only when creating with no scope in the request, since a
			// Global scope or any other scope fills it.
			try {
				response.sendError(HttpServletResponse.SC_BAD_REQUEST, "The scope must be specified when creating a new categoryType");
				return;
			} catch (IOException e) {
				// The IOException from sendError is wrapped so the method throws only
				// TeamRepositoryException.
				throw new TeamRepositoryException(e);
			}
		}
		
		if (resource.getTeamArea() != null){
			String href = resource.getTeamArea().getUrl();
			ITeamAreaHandle teamAreaHandle = getTeamArea(href, iuri.getProjectAreaHandle(), 
					                                     (IRepositoryItemService)getService(IRepositoryItemService.class));
			// An unresolved team-area link is only logged, and the request continues without a
			// team area.
			if (teamAreaHandle != null) {
				postParams.teamArea = teamAreaHandle.getItemId().getUuidValue();
			} else {
				log.warn("no teamarea found for link " + href + " from category type " + postParams.name );
			}
            
		}else if (categoryType != null &&
		          categoryType.getProcessArea().getItemType() == ITeamArea.ITEM_TYPE){
				// With no team-area link in the request, an existing type owned by a team area
				// keeps that team area; one owned by the project area gets none.
				postParams.teamArea = categoryType.getProcessArea().getItemId().getUuidValue();
		}
		
		// The title is trimmed with Util.trimToSmallString before it becomes the name.
		postParams.name = Util.trimToSmallString(resource.getTitle());
		
		// Only modify the multi-select property if one is provided
		Boolean multiSelect = resource.isMultiSelectable();
		if (multiSelect != null) { 
			postParams.multiSelectable = multiSelect; 
		}

		// Only modify the required property if one is provided
		Boolean isRequired = resource.isRequired();
		if (isRequired != null) {postParams.required = isRequired; }
		
		// Set the external URI
		postParams.externalURI = Util.trimToMediumString(resource.getExternalURI());
		
		// Handle default categories
		final ParamsPostDefaultCategory postDefaultParams = new ParamsPostDefaultCategory();
		
		// Handle value sets
		final Map<UUID, ICategoryValueSet> categoryValueSetMap = new HashMap<UUID, ICategoryValueSet>();
		// Both maps are keyed by the item id of the value set's key category. The first holds
		// existing sets not yet claimed by the request, and the second holds one request per key
		// in the body.
		final Map<UUID, ParamsPostCategoryValueSet> paramsPostCategoryValueSetMap = new HashMap<UUID, ParamsPostCategoryValueSet>();
		
		// Default categories and value sets are handled only for updates; on create these parts of
		// the request are not read.
		if (!create) {
			if (resource.getDefaultCategory() != null) {
				ICategory defaultCategory = getCategoryItemFromUriRef(iuri, resource.getDefaultCategory().getHref());
				if (defaultCategory == null) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				} else {
					postDefaultParams.processAreaUUID = iuri.getProjectArea().getItemId().getUuidValue();
					postDefaultParams.defaultCategoryItemId = defaultCategory.getItemId();
				}
			} else {
				// Omitting the default category clears it: removeDefault is sent with the type,
				// and postDefaultCategory is skipped in the transaction.
				postParams.removeDefault = true;
			}
				
			// Handle value sets
			ICategoryValueSet[] categoryValueSets = ((ICategoryRestService)getService(ICategoryRestService.class)).getCategoryValueSets(categoryType);
			for (ICategoryValueSet categoryValueSet : categoryValueSets) {
				// Indexes the type's current value sets by key category id so each entry in the
				// request can find its match.
				categoryValueSetMap.put(categoryValueSet.getKey().getItemId(), categoryValueSet);
			}
				
			for (CategoryType.Valueset valueSet : resource.getValueset()) {
				ICategory valueSetKey = getCategoryItemFromUriRef(iuri, valueSet.getKey().getHref());
				if (valueSetKey == null) {
					response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
					return;
				}

				ParamsPostCategoryValueSet paramsPostCategoryValueSet = null;
				// A key seen earlier in the same request is rejected with 400, and the message
				// carries the repeated href.
				if (!paramsPostCategoryValueSetMap.containsKey(valueSetKey.getItemId())) {
					paramsPostCategoryValueSet = new ParamsPostCategoryValueSet();
					paramsPostCategoryValueSet.isMultipleUpdatesTransaction = false;
					paramsPostCategoryValueSet.returnDto = false;
					paramsPostCategoryValueSet.categoryType = categoryType.getItemId().getUuidValue();
					paramsPostCategoryValueSet.key = valueSetKey.getItemId().getUuidValue();
				} else {
					String errMsg = Messages.getServerString("SameKey_Repeation", 
							                                 new Object[] { valueSet.getKey().getHref() });
					try {
						response.sendError(HttpServletResponse.SC_BAD_REQUEST, errMsg);
						return;
					} catch (IOException e) {
						throw new TeamRepositoryException(e);
					}
				}

				// The lookup uses the category's item id as the key, like the duplicate check above.
				// An entry removed here is kept; whatever is still in
				// categoryValueSetMap after the loop gets deleted in the transaction.
				ICategoryValueSet categoryValueSet = categoryValueSetMap.get(valueSetKey.getItemId());
				if (categoryValueSet != null) {
					// Update the existing value set, starting with all of its current values marked as removed

					paramsPostCategoryValueSet.itemId = categoryValueSet.getItemId().getUuidValue();
					// Every current value starts in valuesRemoved, and the loop below takes back
					// each one the request still lists.
					List<String> valueUuids = new ArrayList<String>();
					for (ICategoryHandle value : categoryValueSet.getValues()) {
						valueUuids.add(value.getItemId().getUuidValue());
					}
					paramsPostCategoryValueSet.valuesRemoved = valueUuids.toArray(new String[valueUuids.size()]);

					categoryValueSetMap.remove(valueSetKey.getItemId());
				} else {
					// No existing set has this key, so the value set is created.
					paramsPostCategoryValueSet.isNewItem = true;
				}
				paramsPostCategoryValueSetMap.put(valueSetKey.getItemId(), paramsPostCategoryValueSet);
					
				List<String> addedValueUuids = new ArrayList<String>();
				// valuesAdded is not assigned on a fresh ParamsPostCategoryValueSet before this
				// point, so the added list starts empty. The guard only avoids calling
				// Arrays.asList on null.
				if (paramsPostCategoryValueSet.valuesAdded != null) addedValueUuids.addAll(Arrays.asList(paramsPostCategoryValueSet.valuesAdded));
				List<String> removedValueUuids = new ArrayList<String>();
				if (paramsPostCategoryValueSet.valuesRemoved != null) removedValueUuids.addAll(Arrays.asList(paramsPostCategoryValueSet.valuesRemoved));

				for (CategoryType.Valueset.Value valueRef : valueSet.getValue()) {
					ICategory value = getCategoryItemFromUriRef(iuri, valueRef.getHref());
					if (value == null) {
						response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
						return;
					}

					String valueUuid = value.getItemId().getUuidValue();
					// Worked case: current values {A,B} and request {B,C}. removed starts as
					// [A,B], B drops it to [A], and C joins added, giving valuesAdded [C] and
					// valuesRemoved [A]. A value repeated in the request is added once.
					if (removedValueUuids.contains(valueUuid)) {
						removedValueUuids.remove(valueUuid);
					} else if (!addedValueUuids.contains(valueUuid)) addedValueUuids.add(valueUuid);
				}
				
				paramsPostCategoryValueSet.valuesAdded = addedValueUuids.toArray(new String[addedValueUuids.size()]);
				paramsPostCategoryValueSet.valuesRemoved = removedValueUuids.toArray(new String[removedValueUuids.size()]);
			}
		}
		// The runnable returns the HTTP status it settled on, and the cast unboxes it.
		int status = (Integer)runInTransaction(false, new ITransactionRunnable<Integer>() {
	            @Override
	            public Integer run() throws TeamRepositoryException {
		        	int status = 200;

		            // Save the categoryType and any categoryValueSet changes in the same transaction
		            ICategoryTypeRestService ctsvc = (ICategoryTypeRestService)getService(ICategoryTypeRestService.class);
		            try {
			            // The type is posted first, and on create nothing else is saved.
			            ctsvc.postCategoryType(postParams);

			            if (create) {
			            	status = 201;
			            } else {
			            	// postDefaultParams is filled only when a default category was given;
			            	// removeDefault marks the other case.
			            	if (!postParams.removeDefault) ctsvc.postDefaultCategory(postDefaultParams);

			            	// Value sets still in categoryValueSetMap have keys the request no
			            	// longer lists, so they are deleted before the remaining value-set
			            	// requests are posted.
			            	for (ICategoryValueSet categoryValueSet : categoryValueSetMap.values()) {
			            		((IRepositoryItemService)getService(IRepositoryItemService.class)).deleteItem(categoryValueSet);
			            	}

			            	for (ParamsPostCategoryValueSet valueSetParams : paramsPostCategoryValueSetMap.values()) {
			            		((ICategoryValueSetRestService)getService(ICategoryValueSetRestService.class)).postCategoryValueSet(valueSetParams);
			            	}
			            }
		            } catch (CategoryTypeValidationException e) {
		            	try {
							response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
						} catch (IOException e1) {
							throw new TeamRepositoryException(e1);
						}

						// sendError has already committed the response, so the final setStatus
						// after the transaction is skipped for this case.
						status = 400;
					} catch (DuplicateResourceException e) {
						// A category type already exists with the specified external id
						IIntegrationServiceURI otherLocation = CategoryJaxbUtils.resolveCategoryType((ICategoryType) e.getItem(), iuri, getIRIPrefix());
						response.setStatus(HttpServletResponse.SC_SEE_OTHER);
						response.setHeader("Location", otherLocation.toString());
						status = 303;
					}

		          return status;
		      }
		});
        
        // sendError commits the response. This sets the status only when nothing
        // was sent: 200 for an update, 201 for a create.
        if (!response.isCommitted()) response.setStatus(status);
    }
    
    /**
     * Returns the name of the ArtifactType whose ccName matches the given name, ignoring case; an
     * unmatched name passes through unchanged.
     */
    private String getGlobalScope(String ccScopeName) {
        for (IColumnMappingService.ArtifactType artifactType : IColumnMappingService.ArtifactType.values()) {
            if (artifactType.ccName().equalsIgnoreCase(ccScopeName))
                return artifactType.name();
        }
        return ccScopeName;
    }

	/**
	 * Resolves href against the request URI and fetches the category it names, searching the
	 * request URI's project area with the referenced URI's internal or external id. Callers treat
	 * a null result as a bad reference and answer 400.
	 */
	private ICategory getCategoryItemFromUriRef(IIntegrationServiceURI iuri, String href) throws IntegrationServiceURIException, TeamRepositoryException {
		IIntegrationServiceURI categoryUri = iuri.resolveHref(href);
		iuri.sameProjectArea(categoryUri);

        ParamsGetCategories paramsGet = new ParamsGetCategories();
        paramsGet.processAreaUUID = iuri.getProjectArea().getItemId().getUuidValue();
        setQueryOnField(categoryUri, paramsGet);
        final ICategory category = ((ICategoryRestService)getService(ICategoryRestService.class)).getCategory(paramsGet);

        return category;
	}
	
	/**
	 * Same lookup as getCategoryItemFromUriRef but for a category type; it serves the dependsOn
	 * link.
	 */
	private ICategoryType getCategoryTypeItemFromUriRef(IIntegrationServiceURI iuri, String href) throws IntegrationServiceURIException, TeamRepositoryException {
		IIntegrationServiceURI categoryTypeUri = iuri.resolveHref(href);
		iuri.sameProjectArea(categoryTypeUri);

		ParamsGetCategoryTypes paramsGet = new ParamsGetCategoryTypes();
		paramsGet.processAreaUUID = iuri.getProjectArea().getItemId().getUuidValue();
		setQueryOnField(categoryTypeUri, paramsGet);
		final ICategoryType categoryType = ((ICategoryTypeRestService)getService(ICategoryTypeRestService.class)).getCategoryType(paramsGet);

		return categoryType;
	}
	
	/**
	 * An internal id takes precedence, and the external id is used only when the URI has none. It
	 * serves both the category and the category-type lookups through their shared parameter
	 * wrapper.
	 */
	private static void setQueryOnField(IIntegrationServiceURI uri, CategoryArtifactParameterWrapper params) {
		if (uri.hasInternalId()) {
			params.itemId = uri.getInternalId();
		} else {
			params.externalId = uri.getId();
		}
	}

    /**
     * Item type this handler reports to its base class.
     */
    @Override
    public IItemType getItemType() {
        return ICategoryType.ITEM_TYPE;
    }
}
