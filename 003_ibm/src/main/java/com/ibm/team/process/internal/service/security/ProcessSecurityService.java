/*
 * Maps request paths under the process security REST service to resource objects, and resolves a
 * process area URL into a fully fetched project area or team area. mapUriToResource takes the path
 * relative to the service root and returns null when no resource matches. getProcessArea is static
 * and reads the item through the repository item service that it obtains from the given context.
 */
package com.ibm.team.process.internal.service.security;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.ITeamArea;
import com.ibm.team.process.common.ITeamAreaHandle;
import com.ibm.team.process.internal.common.NLS;
import com.ibm.team.process.internal.service.rest.AbstractProcessRestService;
import com.ibm.team.process.internal.service.rest.AbstractResource;
import com.ibm.team.process.internal.service.rest.IServiceContext;
import com.ibm.team.process.internal.service.security.resources.OperationReportResource;
import com.ibm.team.process.internal.service.security.resources.OperationReportsResource;
import com.ibm.team.process.internal.service.security.resources.OperationsResource;
import com.ibm.team.process.internal.service.security.resources.ProcessSecurityResource;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IRepositoryItemService;

public class ProcessSecurityService extends AbstractProcessRestService {

	public static final String SEGMENT_SECURITY_SERVICE_ROOT = "process-security"; //$NON-NLS-1$	
	public static final String SEGMENT_OPERATIONS = "operations"; //$NON-NLS-1$			
	public static final String SEGMENT_REPORT = "report"; //$NON-NLS-1$
	public static final String SEGMENT_OPERATION_REPORTS = "operation-reports"; //$NON-NLS-1$

	/**
	 * Matching is by exact string or by segment count. For example, "operations/X/report" splits
	 * into three segments and yields OperationReportResource, while "operations/X" matches nothing
	 * and returns null.
	 */
	protected AbstractResource mapUriToResource(String uri) {
		
		String[] segments = uri.split("/"); //$NON-NLS-1$
		
		if (uri.equals("")) { //$NON-NLS-1$
			return new ProcessSecurityResource();
		}
					
		if (uri.equals(SEGMENT_OPERATIONS)) {			
			return new OperationsResource();
		} 
		
		if (uri.startsWith(SEGMENT_OPERATIONS) && segments.length == 3) {
			if (segments[2].equals(SEGMENT_REPORT)) {
				return new OperationReportResource();
			} 		
		}
		
		if (uri.equals(SEGMENT_OPERATION_REPORTS)) {			
			return new OperationReportsResource();
		}
			
		return null;
	}
	
	/**
	 * Everything from "project-areas/" onward is split on "/". Two segments, as in
	 * ".../project-areas/P", fetch project area P. Four segments fetch a team area whose id is the
	 * fourth segment, and the third segment is not checked. String.split drops trailing empty
	 * strings, so a trailing slash does not change the count.
	 */
	public static IProcessArea getProcessArea(String processAreaUrl, IServiceContext context) throws TeamRepositoryException {

		int index = processAreaUrl.indexOf("/project-areas/"); //$NON-NLS-1$
		// The index must be above zero, so a URL that starts with "/project-areas/" or does not
		// contain it falls through to the exception.
		if (index > 0) {
			String relativeUrl = processAreaUrl.substring(index + 1);
			
			String[] segments = relativeUrl.split("/"); //$NON-NLS-1$
			if (segments.length == 2) {
				String uuid = segments[1];
				IProjectAreaHandle handle = (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return (IProjectArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class))
						.fetchItem(handle, IRepositoryItemService.COMPLETE);
			} else if (segments.length == 4) {
				String uuid = segments[3];
				ITeamAreaHandle handle = (ITeamAreaHandle) ITeamArea.ITEM_TYPE.createItemHandle(UUID.valueOf(uuid), null);
				return (ITeamArea) ((IRepositoryItemService) context.getPeerService(IRepositoryItemService.class))
						.fetchItem(handle, IRepositoryItemService.COMPLETE);
			}
		}
		// Any other shape ends here, including three segments; the URL is encoded before it is put
		// into the message.
		throw new ItemNotFoundException(NLS.bind("Invalid process area specified: {0}", AbstractResource.encodeString(processAreaUrl))); //$NON-NLS-1$
	}	

}
