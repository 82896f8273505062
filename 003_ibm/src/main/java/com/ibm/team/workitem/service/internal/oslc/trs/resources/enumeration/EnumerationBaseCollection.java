/*
 * Supplies enumeration entries to the paged collection in AbstractProcessBaseCollection.
 * getBaseItems walks every project area returned by a root project area query and collects the
 * enumerations that the enumeration service resolves. Unless the _dbOnly request parameter is
 * true, it also collects those defined in the process configuration, then sorts the combined list
 * and returns it for caching and paging. createResolvedResult turns each cached pair back into an
 * EnumerationBaseResource, and the class name serves as the cache id.
 */
package com.ibm.team.workitem.service.internal.oslc.trs.resources.enumeration;

import com.ibm.team.calm.foundation.common.Property;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.internal.common.model.specification.ConfigurationDataElement;
import com.ibm.team.process.internal.common.query.BaseProjectAreaQueryModel;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.workitem.common.internal.IEnumerationService;
import com.ibm.team.workitem.common.internal.enumeration.Enumeration;
import com.ibm.team.workitem.common.query.IResolvedResult;
import com.ibm.team.workitem.service.IAuditableServer;
import com.ibm.team.workitem.service.internal.oslc.BadRequestException;
import com.ibm.team.workitem.service.internal.oslc.IRequestParameter;
import com.ibm.team.workitem.service.internal.oslc.IResource;
import com.ibm.team.workitem.service.internal.oslc.RequestParameters;
import com.ibm.team.workitem.service.internal.oslc.ResourceContext;
import com.ibm.team.workitem.service.internal.oslc.ResourceUtils;
import com.ibm.team.workitem.service.internal.oslc.util.EnumerationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class EnumerationBaseCollection extends AbstractProcessBaseCollection {

    private final IEnumerationService fEnumerationService;

    /*** Inner classes *******************************************************/

    private class EnumerationResourceResolvedResult implements IResolvedResult<IResource> {
        /**
         * Wraps one EnumerationBaseResource as a result with a fixed score of 0.
         */
        private EnumerationBaseResource fEnumeration;

        public EnumerationResourceResolvedResult(EnumerationBaseResource enumeration) {
            fEnumeration = enumeration;
        }

        public EnumerationBaseResource getItem() {
            return fEnumeration;
        }

        public double getScore() {
            return 0;
        }
    }

    /*** Static members *******************************************************/
	public static final Property DB_ONLY = new Property("_dbOnly"); //$NON-NLS-1$

    /*** Constructors *********************************************************/

    public EnumerationBaseCollection(ResourceContext context, RequestParameters params,
            IAuditableServer auditableServer, IEnumerationService enumerationService, IRepositoryItemService repositoryService,
            IProcessServerService processServerService, IDistributedOperationService distributedOperationService) {
        super(context, params, auditableServer, repositoryService, processServerService, distributedOperationService);
        fEnumerationService = enumerationService;
    }

    /*** Methods ***************************************************************/

	protected ArrayList<BaseItem> getBaseItems(RequestParameters parameters) throws TeamRepositoryException,
			BadRequestException {
		
		// The flag stays false when the parameter is absent, so both sources are read unless a
		// request asks for stored enumerations only.
		IRequestParameter dbParameter = parameters.getParameter(DB_ONLY);
		Boolean dbOnly = false;
		if (dbParameter != null) {
			dbOnly = ResourceUtils.getBoolean(dbParameter.getValue());
		}
		
		ArrayList<BaseItem> enumerationBases = new ArrayList<BaseItem>();
		BaseProjectAreaQueryModel.ProjectAreaQueryModel model = BaseProjectAreaQueryModel.ProjectAreaQueryModel.ROOT;
		IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
		// Lists the project areas matched by the root project area query model, with no condition
		// added here.
		List<IProjectAreaHandle> projectAreaHandles = getAuditableServer().getItemQueryIterator(query, null, null, null).toList(null);
		for (IProjectAreaHandle projectAreaHandle: projectAreaHandles)
		{
 			// Persisted enumerations come from the enumeration service, and each is keyed by its
 			// project area's UUID string and its identifier.
 			Enumeration[] persistedEnumerations = fEnumerationService.resolveEnumerations(projectAreaHandle);
 			
 			for (int i = 0; i < persistedEnumerations.length; i++) {
 				enumerationBases.add(new BaseItem(persistedEnumerations[i].getProjectArea().getItemId().getUuidValue(), persistedEnumerations[i].getIdentifier()));
 			}
 			
 			if (!dbOnly) {
				// Reads the enumerations entry of the process configuration; when it is null the
				// project area adds nothing from this source.
				ConfigurationDataElement data = (ConfigurationDataElement) (Object) getProcessConfigurationData(projectAreaHandle, "com.ibm.team.workitem.configuration.enumerations"); //$NON-NLS-1$
		
				if (data != null)
				{
					List<Enumeration> enumerations = EnumerationUtil.findEnumerations(projectAreaHandle, data);
					
					for (Enumeration enumeration: enumerations)
					{
						// Nothing here removes an enumeration found both in storage and in the
						// configuration, so such an entry can be listed twice.
						enumerationBases.add(new BaseItem(enumeration.getProjectArea().getItemId().getUuidValue(), enumeration.getIdentifier()));
					}
				}
 			}
		}
		// Sorting by the project area id followed directly by the identifier gives the list a
		// fixed order, so a rebuilt list is cut into the same pages by start index. For example,
		// ("a1","x") and ("a1","b") compare as "a1x" and "a1b", so the second comes first. A null
		// project area id compares as the text "null".
		Collections.sort(enumerationBases ,new Comparator(){
			public int compare(Object arg0, Object arg1) {

				BaseItem enumeration1 = (BaseItem)arg0;
				BaseItem enumeration2 = (BaseItem)arg1;

				String identifier1 = new StringBuilder(String.valueOf(enumeration1.getProjectAreaId())).append(enumeration1.getId()).toString();
				String identifier2 = new StringBuilder(String.valueOf(enumeration2.getProjectAreaId())).append(enumeration2.getId()).toString();
				return identifier1.compareTo(identifier2);
			}
		});
		return enumerationBases;
	}

    protected IResolvedResult<IResource> createResolvedResult(String projectId, String itemId)
            throws TeamRepositoryException {
        // The project area id and the URI-encoded identifier from the paging provider go straight
        // to EnumerationBaseResource.createResource.
        return new EnumerationResourceResolvedResult(EnumerationBaseResource.createResource(projectId, itemId));
    }

    protected String getCacheUniqueId() {
        // The class name is what getBaseItemCache receives as the cache id for this collection.
        return EnumerationBaseCollection.class.getName();
    }

}
