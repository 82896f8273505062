/*
 * Gathers data about the authenticated contributor: the fetched contributor item marshalled to
 * JSON, its URI from the contributor service, and the names of the roles whose permission checks
 * pass. Roles are probed one at a time with assertPermission, and a PermissionDeniedException
 * counts as "not held". A TeamRepositoryException from any fetch or lookup is logged and the
 * partly filled object is still returned, so callers can find later keys missing.
 */
package com.ibm.team.repository.service.internal.webuiInitializer;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.marshal.MarshalFactory;
import com.ibm.team.repository.common.internal.marshal.MarshallerType;
import com.ibm.team.repository.common.internal.marshal.impl.EObjectJSONMarshaller;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IPermissionService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IWebUIInitializer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Obtains the current contributor, its URI and the roles it holds. This data can be accessed via the "startup.data" object,
 * for example: startup.data.currentContributor, startup.data.currentContributorUri 
 */
public class CurrentContributorInitializer extends AbstractService implements IWebUIInitializer {

	private static final String CURRENT_CONTRIBUTOR = "currentContributor";
    private static final String CURRENT_CONTRIBUTOR_URI = "currentContributorUri";
    private static final String CURRENT_CONTRIBUTOR_ROLES = "currentContributorRoles";
    private static Log logger = LogFactory.getLog(CurrentContributorInitializer.class);
    
    
    @Override
    public JSONObject getInitializationData() {
        
	    // The marshaller is cast because marshalObjectToJSON is called on EObjectJSONMarshaller.
	    // If the factory returned another type, the cast would throw ClassCastException outside
	    // the try block.
	    EObjectJSONMarshaller marshaller = (EObjectJSONMarshaller) MarshalFactory.eINSTANCE.getMarshaller(MarshallerType.JSON_LITERAL);
	    JSONObject currentContributorAsJSON = new JSONObject();

	    try{
	        
	        IContributorHandle authenticatedContributor = getAuthenticatedContributor();
	        // The handle only identifies the contributor. fetchItem loads the full item, which is
	        // needed both for marshalling and for getURIForContributor.
	        IContributor internalContributor = (IContributor) getService(IRepositoryItemService.class).fetchItem(authenticatedContributor, null);
	        
	        // Keys are added in the order contributor, URI, roles. If a later step throws, the
	        // keys already added stay in the returned object.
	        currentContributorAsJSON.put(CURRENT_CONTRIBUTOR, (JSONObject)marshaller.marshalObjectToJSON(internalContributor));
	        currentContributorAsJSON.put(CURRENT_CONTRIBUTOR_URI, getService(IContributorService.class).
	                getURIForContributor(internalContributor));
	        
	        IPermissionService permissionService = getService(IPermissionService.class);
	        JSONArray roles = new JSONArray();
	        
	        // a role is listed only when its permission check passes
	        try {
	            // assertPermission signals denial by throwing, so add runs only when the check
	            // passes. The five checks are independent and keep this fixed order. For example,
	            // if only the JazzUsers and JazzGuests checks pass, the array is
	            // ["JazzUsers","JazzGuests"].
	            permissionService.assertPermission("JazzAdmins");
	            roles.add("JazzAdmins");
	        } catch (PermissionDeniedException e){
	        }
	        
	        try {
	            permissionService.assertPermission("JazzDWAdmins");
	            roles.add("JazzDWAdmins");
	        } catch (PermissionDeniedException e){
	        }
	        
	        try {
	            permissionService.assertPermission("JazzProjectAdmins");
	            roles.add("JazzProjectAdmins");
	        } catch (PermissionDeniedException e){
	        }
	        
	        try {
	            permissionService.assertPermission("JazzUsers");
	            roles.add("JazzUsers");
	        } catch (PermissionDeniedException e){
	        }
	        
	        try {
	            permissionService.assertPermission("JazzGuests");
	            roles.add("JazzGuests");
	        } catch (PermissionDeniedException e){
	        }
            
	        // The array is stored even when it is empty. An empty array means no checked role
	        // passed, while a missing key means an earlier step failed.
	        currentContributorAsJSON.put(CURRENT_CONTRIBUTOR_ROLES, roles);
	        
        } catch (TeamRepositoryException e) {
            // The exception is logged, not rethrown, so the caller still gets an object.
            logger.error("Failed to get current contributor", e);
        }

        return currentContributorAsJSON;
    }

}
