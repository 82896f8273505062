package com.ibm.rational.test.lm.service.integration.jaxb;

import com.ibm.rational.test.lm.common.model.Family;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.service.ICatalogUpdateService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

/**
 * 
 * Utility class to implement most URI-based operations applied to types found in the Catalog
 */
public final class CatalogTypeHandlerUtils {
	
	public static final String RESOURCE_TYPE = "labresourceattribute";
	/**
	 * Evaluates to urn:com.ibm.rqm:labresourceattribute: so item id 42 becomes
	 * urn:com.ibm.rqm:labresourceattribute:42.
	 */
	public static final String PREFIX = "urn:com.ibm.rqm:"+ RESOURCE_TYPE + ":";
	
	/**
	 * get the href of the catalog item from the specified uuid 
	 * 
	 * @param identifier the uuid of the catalog item
	 * @param uri the integration service URI
	 * @return the href
	 * @throws TeamRepositoryException
	 */
	public static String getHref(final UUID identifier, final IIntegrationServiceURI uri) throws TeamRepositoryException {
		return getHref(identifier.getUuidValue(), uri);
	}

	/**
	 * get the href of the catalog item from the specified itemhandle id 
	 * 
	 * @param identifier the handle id of the catalog item
	 * @param uri the integration service URI
	 * @return the href
	 * @throws TeamRepositoryException
	 */	
	public static String getHref(final int identifier, final IIntegrationServiceURI uri) throws TeamRepositoryException {
		return getHref(String.valueOf(identifier), uri);
	}

	/**
	 * get the href of the catalog item from the specified identifier 
	 * 
	 * @param identifier the uuid or the id
	 * @param uri the integration service URI
	 * @return the href
	 * @throws TeamRepositoryException
	 */
	private static String getHref(final String identifier, final IIntegrationServiceURI uri) throws TeamRepositoryException {
		// UUIDs and integer ids share this urn form; getType tells them apart by trying the UUID
		// parse first.
		final IIntegrationServiceURI returnURI = uri.resolve( RESOURCE_TYPE, PREFIX + identifier);
		return returnURI.toString();
	}
		
	
	/**
	 * get the catalog item from the specified href
	 * 
	 * @param projectArea the project are handle
	 * @param iuri
	 * @param href
	 * @param externalId the external identifier
	 * @param rSvc
	 * @param catSvc
	 * @return the catalog item or null if not found
	 * @throws TeamRepositoryException
	 */
	public static Family getType(final IProjectAreaHandle projectArea, final IIntegrationServiceURI iuri, 
			final String href, final String externalId, final IRepositoryItemService rSvc,  ICatalogUpdateService catSvc) 
			throws TeamRepositoryException {
		return (getType(projectArea, iuri, href, externalId, null, rSvc, catSvc));
	}
	
	public static Family getType(final IProjectAreaHandle projectArea, final IIntegrationServiceURI iuri, 
			final String href, final String externalId, final Integer[] optInternalIdValue, final IRepositoryItemService rSvc, ICatalogUpdateService catSvc) 
					throws TeamRepositoryException {
		// A null href skips URI parsing, and the lookup falls back to externalId.
		final IIntegrationServiceURI newUri = href == null ? null : iuri.resolveHref(href);
		
		final IItemHandle handle = getType(projectArea, newUri, externalId, optInternalIdValue, catSvc);
		if (handle == null) return null;
		
		// A handle that already carries its state is returned without a repository fetch; the cast
		// expects the item to be a Family.
		return (Family)(handle.hasFullState() ? handle.getFullState() : rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE));		
	}

	/**
	 * Utility to obtain a type Handle from the specified URI (or the external id)
	 * 
	 * @param projectArea
	 * @param uri
	 * @param externalId
	 * @param catSvc
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static IItemHandle getType(final IProjectAreaHandle projectArea, final IIntegrationServiceURI uri, final String externalId, 
			final ICatalogUpdateService catSvc) throws TeamRepositoryException {
		return (getType(projectArea, uri, externalId, null, catSvc));
	}
	
	/**
	 * returns the href of the catalog item using the uri or the external identifier
	 * 
	 * @param family the family for which the href is looked for
	 * @param uri the integration service URI
	 * @return the href
	 * @throws TeamRepositoryException
	 */
	public static String getHref(final Family family, final IIntegrationServiceURI uri) throws TeamRepositoryException {
		IIntegrationServiceURI returnURI = null;
		
		if (family.getExternalId() != null) {
			// An external id is resolved as is, without the urn prefix; only families without one
			// get the internal-id form.
			returnURI = uri.resolve(RESOURCE_TYPE, family.getExternalId());
		} else {
			returnURI = uri.resolve(RESOURCE_TYPE, PREFIX + family.getId());
		}
		return returnURI.toString();
	}

	
	/**
	 * Utility to obtain a type Handle from the specified URI (or the external id)
	 * 
	 * @param projectArea
	 * @param uri
	 * @param externalId
	 * @param optInternalIdValue an optional array of size 1, used for an "out" value. When specified and the internal id of the uri
	 * is an int with a value less than 0, null is returned and the value is set into the element of the array.
	 * In all other cases, behaves as above 
	 * @param catSvc
	 * @return
	 * @throws TeamRepositoryException
	 */
	public static IItemHandle getType(final IProjectAreaHandle projectArea, final IIntegrationServiceURI uri, final String externalId, 
			final Integer[] optInternalIdValue, final ICatalogUpdateService catSvc) throws TeamRepositoryException {
		if (uri != null) {
			if (uri.hasInternalId()) {
				final String internalId = uri.getInternalId();
				// that can be a UUID or an int
				try {
					// A UUID is tried first; when parsing fails with IllegalArgumentException the
					// id is parsed as an int instead.
					final UUID uuid = UUID.valueOf(internalId);
					return ModeledItemTypes.FAMILY_ITEM_TYPE.createItemHandle(uuid, null);
				} catch (IllegalArgumentException e) {
					// not a UUID, handled as an int below
				}
				// A value that is neither a UUID nor an int throws NumberFormatException to the
				// caller.
				final int id = Integer.valueOf(internalId);
				
				// Negative ids are reported only through the out array, with null returned;
				// without the array they go to the catalog lookup like any other id.
				if ((optInternalIdValue != null) && (id < 0)) {
					optInternalIdValue[0] = id;
					return null;
				}
				
				return catSvc.getTypeById(projectArea, Integer.valueOf(internalId));
			} else {
				// With a URI but no internal id, the URI's id is used as the external id and the
				// externalId argument is ignored.
				return catSvc.getTypeByExternalId(projectArea, uri.getId());
			}
		} else {
			return catSvc.getTypeByExternalId(projectArea, externalId);
		}
	}
			
	/**
	 * Private default constructor
	 *
	 */
	private CatalogTypeHandlerUtils() {
		// Nothing to do
	}


	
}
