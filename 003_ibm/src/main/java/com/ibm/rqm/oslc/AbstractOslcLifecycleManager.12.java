package com.ibm.rqm.oslc;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.ibm.rqm.common.IExecutionVariable;
import com.ibm.rqm.common.IExecutionVariableValue;
import com.ibm.rqm.common.IExecutionVariableValueHandle;
import com.ibm.rqm.common.service.rest.IExecutionVariableRestService;
import com.ibm.rqm.common.service.rest.IExecutionVariableValueRestService;
import com.ibm.rqm.integration.common.IIntegrationServiceURI;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.IntegrationFrameworkConstants;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.common.IMultivaluedPropertyManager;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcInvalidXMLException;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.rqm.planning.common.IArtifactExecutionVariable;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IVariableMapItem;
import com.ibm.rqm.planning.common.IVariableValue;
import com.ibm.rqm.planning.common.model.Attachment;
import com.ibm.rqm.planning.common.service.IWorkflowService;
import com.ibm.rqm.planning.common.web.workflow.dto.StateInfo;
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.model.Template;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.common.service.ProcessDataValidationException;
import com.ibm.team.process.internal.common.service.IProcessService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractOslcLifecycleManager<T> extends AbstractService implements
        IMultivaluedPropertyManager<T>, IOslcConstants {

    protected void processVariableJsons(IOslcServiceUri uri, Model model, Resource resource, List<IArtifactExecutionVariable> aevList,
    		JSONArray addedjsonArray, JSONArray modifiedjsonArray, JSONArray removedjsonArray, JSONArray variablejsonArray,
    		IExecutionVariableRestService execVarRestSvc, IExecutionVariableValueRestService execVarValueRestSvc) throws TeamRepositoryException {
    	// This is a working copy of aevList. Entries are taken out as the model matches them and
    	// the rest become removals, so the caller's list is never changed.
    	List<IArtifactExecutionVariable> existinglist = new ArrayList<IArtifactExecutionVariable>(aevList.size());
    	existinglist.addAll(aevList);
    	// Both maps are keyed by execution variable item id. If the same project variable appears
    	// again, its later value replaces the earlier one in a map.
    	Map<UUID, UUID> addedAEV = new HashMap<UUID, UUID>();	// <execution variable uuid, value uuid>
    	Map<UUID, UUID> modifiedAEV = new HashMap<UUID, UUID>();	// <execution variable uuid, value uuid>
    	String projectUuid = uri.getProjectAreaHandle().getItemId().getUuidValue();
    
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable");
        List<Statement> variableStmts = model.listStatements(resource, p, (RDFNode)null).toList();
        if(variableStmts.size() > 0)
        {
            // Iterate through the execution variables
        	Property variableTypeProp=model.createProperty("http://galbenia.net/ns/qm/rqm#","variableType");
        	
        	for(Statement variableStmt : variableStmts)
        	{
        		try
        		{
	        		boolean isProjectVariable = false;
		        	Resource variableResource = variableStmt.getObject().asResource();
		        		        		
		        	StmtIterator iter = model.listStatements(variableResource, variableTypeProp, (RDFNode)null); 
		        	if (iter.hasNext())
		            {
		        		// Only the first variableType statement is read. A variable with no type,
		        		// or with any type other than "ProjectVariable", is handled as an artifact
		        		// variable.
		        		String variableType=iter.next().getString();
		        		if ("ProjectVariable".equals(variableType)){
		        			isProjectVariable=true;
		        		}
		            }
		            
		            String name = null;
		            String value = null;
		            // p is reused here, so it no longer holds the rqm#variable property after the
		            // first pass.
		            p = model.createProperty("http://purl.org/dc/terms/", "title");
		            iter = model.listStatements(variableResource, p, (RDFNode)null);
		            if(iter.hasNext())
		                name = iter.next().getString();
		            if(name==null || name.length()==0){
		            	// Ignore when the name doesn't exist
	    				getLog().debug("The name of variable is " + name + ", so skip it.");
		            	// A variable without a title is dropped before its type or value matters.
		            	// If it was an existing project variable, it then falls through to the
		            	// removal list.
		            	continue;
		            }
		            
	             	p = model.createProperty("http://galbenia.net/ns/qm/rqm#","value");
	                iter = model.listStatements(variableResource, p, (RDFNode)null);
	                if(iter.hasNext())
	                    value = iter.next().getString();
	                if(isProjectVariable){
	                	// When it is to modify project executin variable and value
	                	IExecutionVariable execVariable = null;
				 		IExecutionVariableRestService.ParamsGetExecutionVariable getExecVarParams = new IExecutionVariableRestService.ParamsGetExecutionVariable();
				 		getExecVarParams.processArea = projectUuid;
				 		getExecVarParams.name = name;
			 			getExecVarParams.includeArchived = false;
				   		execVariable = execVarRestSvc.getExecutionVariable(getExecVarParams);
				   		if(execVariable==null){
	    					// When cannot find existing execution variable, then create it
		    				getLog().debug("Can not find existing project execution variable with the name:" + name 
		    						+ " in the project area:" + projectUuid + ", try to create it.");
		    				try{
		    					IExecutionVariableRestService.ParamsPostExecutionVariable postExecVarParams = new IExecutionVariableRestService.ParamsPostExecutionVariable();
		    					postExecVarParams.processArea = projectUuid;
		    					postExecVarParams.name = name;
		    					postExecVarParams.newExecutionVariable = true;
		    					execVariable = execVarRestSvc.postExecutionVariable(postExecVarParams);
		    				} catch(Exception e){
				    			// When unable to create the execution variable, log the exception and ignore it
				    			getLog().debug("Failed to create project execution variable with the name:" + name 
				    					+ " in the project area:" + projectUuid + ", so skip it.", e);
			    			}
				   		}
				    	
					   	if(execVariable!=null){
			                // Get variable value
				    		IExecutionVariableValue execVarValue = null;
					 		IExecutionVariableValueRestService.ParamsGetVariableValue getExecVarValueParams = new IExecutionVariableValueRestService.ParamsGetVariableValue();
					 		getExecVarValueParams.processArea = projectUuid;
					 		// A missing rqm#value is looked up, and created at 147, as the empty
					 		// string rather than skipped.
					 		getExecVarValueParams.name = (value != null) ? value : "";
					 		getExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
					 		getExecVarValueParams.includeArchived = false;
				 			execVarValue = execVarValueRestSvc.getExecutionVariableValue(getExecVarValueParams);
				 			if(execVarValue==null){
		    					// When cannot find existing execution value, then create it
			    				getLog().debug("Can not find existing project execution variable value with the value:" + value 
			    						+ " in the project area:" + projectUuid + ", try to create it.");
			    				try{
			    					IExecutionVariableValueRestService.ParamsPostExecutionVariableValue postExecVarValueParams = new IExecutionVariableValueRestService.ParamsPostExecutionVariableValue();
			    					postExecVarValueParams.processArea = projectUuid;
			    					postExecVarValueParams.name = (value != null) ? value : "";
			    					postExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
			    					postExecVarValueParams.newExecutionVariableValue = true;
			    					execVarValue = execVarValueRestSvc.postExecutionVariableValue(postExecVarValueParams);
			    				} catch(Exception e){
					    			// When unable to create the execution value, log the exception and ignore it
					    			getLog().debug("Failed to create project execution variable value with the value:" + value 
					    					+ " in the project area:" + projectUuid, e);
				    			}
				 			}
			 		 		
					 		// A value that could not be found or created is recorded as a null
					 		// value id. The variable is still added or modified; only its value is
					 		// empty.
					 		UUID newValueItemId = (execVarValue!=null) ? execVarValue.getItemId() : null;
					 		int size = existinglist.size();
				 			boolean found = false;
			 				for(int index=0; index<size; index++ ){
				 				IArtifactExecutionVariable aev = existinglist.get(index);
				 				IExecutionVariableValueHandle oldExecValue = aev.getExecutionVariableValue();
								if(aev.getExecutionVariable().sameItemId(execVariable)){
			 					    // This test reduces to "either handle is null, or they point
			 					    // to different items". So any null on either side counts as a
			 					    // modification, even when both the old and the new value are
			 					    // null.
			 					    if(oldExecValue==null && execVarValue!=null || 
										oldExecValue!=null && execVarValue==null ||
										oldExecValue==null || execVarValue==null || !oldExecValue.sameItemId(execVarValue)){
										 modifiedAEV.put(execVariable.getItemId(), newValueItemId);
									}
								    // Removing the matched entry is what builds the removal set:
								    // whatever is still in existinglist after the loop gets
								    // reported as removed. Breaking right away is required,
								    // because the loop bound size is stale after the removal.
								    existinglist.remove(index);
								    found = true;
								    break;
								}
							}
							if(!found){
	 							addedAEV.put(execVariable.getItemId(), newValueItemId);
							}
					 	}
	                } else{
	                	// When it is to modify artifact execution variable, just append it into the list for creating them later
	                	//{"name":"name","value":"value"}
	                	JSONObject jsonVariable = new JSONObject();
	                	jsonVariable.put("name", name);
            			jsonVariable.put("value", (value != null) ? value : "");
            			// Artifact variables are only collected into variablejsonArray. They take
            			// no part in the added, modified or removed diff.
            			variablejsonArray.add(jsonVariable);
	                }
	            } catch(Exception e) {
	                // Every exception in this body is wrapped as invalid XML and ends the whole
	                // method, not just this variable. That includes failures from the REST lookups
	                // at 113 and 139. Only the two create calls swallow their own failures.
	                throw new OslcInvalidXMLException("rqm_qm:variable properties must be a local resource to indicate a project variable or artifact variable.", e);
	            }
	        }
        }
        // Project execution variables to add
        for(UUID addedId: addedAEV.keySet()){
        	// HashMap iteration order is not defined, so the order of entries in these JSON arrays
        	// is arbitrary.
        	addedjsonArray.add(JaxbUtils.createJsonToProjectVariable(addedId, addedAEV.get(addedId)));
        }
        // Project execution variables to modify
        for(UUID modifiedId: modifiedAEV.keySet()){
        	modifiedjsonArray.add(JaxbUtils.createJsonToProjectVariable(modifiedId, modifiedAEV.get(modifiedId)));
        }
        // Project execution variables to remove
        for(IArtifactExecutionVariable aev: existinglist){
        	// Removed variables carry a null value id.
        	removedjsonArray.add(JaxbUtils.createJsonToProjectVariable(aev.getExecutionVariable().getItemId(), null));
        }
    }
    
    /**
     * This method is used to determine if two IOslcServiceUri objects represent the same resource.
     * Returns true when either of them is null.
     */
    public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2)
        throws TeamRepositoryException
    {
        if(uri1==null || uri2==null)
            return true;
        // Resources are compared only by their string form. Two spellings of the same URI count as
        // different.
        return (uri1.toString().equals(uri2.toString()));
    }
    
    public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions) throws OslcLifecycleOperationException, TeamRepositoryException {
        // Copy is unsupported by default. Subclasses must override this method to allow it.
        throw new UnsupportedOperationException("The OslcLifecycleManager: " + this + " does not support the copy operation.");
    }

    /**
     * A convenience method that returns the execution variables of a
     * {@link IVariableMapItem}
     */
    protected Map<String, IVariableValue> getVariables(IVariableMapItem item) {
        Map<String, IVariableValue> variableMap = new HashMap<String, IVariableValue>();
        if (item.getVariableMap() != null && item.getVariableMap().size() > 0) {
            // A new map is returned, so changing it does not change the item's own variable map. A
            // null or empty map gives an empty result.
            variableMap.putAll(item.getVariableMap());
        }
        return variableMap;
    }
    
    /**
     * Update the iteration and save it when the dates or the name changed
     */
    protected void updateIterationIfNecessary(IIteration iteration, String startDate, String endDate, String name) throws ProcessDataValidationException, TeamRepositoryException{
    	IProcessService processSvc = (IProcessService)getService(IProcessService.class);

    	Date currentStartDate = iteration.getStartDate();
    	Date currentEndDate = iteration.getEndDate();
    	String currentName = iteration.getName();
    	
    	boolean iterationChanged = false;
    	if(startDate!=null){
    		Date newStart = Util.parseDate(startDate); 
    		// An unchanged date does not set the flag, so no save happens when every given field
    		// already matches.
    		if(!newStart.equals(currentStartDate)){
    			iteration.setStartDate(newStart);
    			iterationChanged = true;
    		}
    	}
    	
    	if(endDate!=null){
    		Date newEnd = Util.parseDate(endDate);
    		if(!newEnd.equals(currentEndDate)){
    			iteration.setEndDate(newEnd);
    			iterationChanged = true;
    		}
    	}
    	
    	// A null or empty name leaves the current name in place. Null start or end dates leave
    	// those dates untouched.
    	if(name!=null && name.length()>0 && !name.equals(currentName)){
    		iteration.setName(name);
    		iterationChanged = true;
    	}
    	
    	if(iterationChanged){
    		// Saving happens only once, after all three fields have been checked.
    		processSvc.saveProcessItemsWithOverride(new IProcessItem[]{iteration}, true);
    	}
    }
    
    /**
     * This method can be used to form a new uri of the format "uriBase"#"resourceType".
     *
     * @param uri
     *            The uri that will be the basis of the generated URI.
     * @param resourceType
     *            The new resource type of the generated uri.
     * @param ids
     *            The objects whose string form will be appended to the uri.
     * @return The generated URI.
     */
    protected String createLocalResourceUri(IOslcServiceUri uri, String resourceType, String... ids)
    {
        StringBuilder sb = new StringBuilder();
        // A null uri yields the empty string even when ids are given. For example, base "base",
        // type "testcase" and ids "1", "", "2" give "base#testcase/1/2". Empty ids are skipped.
        if((null!=uri))
        {
            sb.append(uri.toString());
            if(null!=resourceType && !resourceType.isEmpty())
            {
                sb.append("#");
                sb.append(resourceType);
            }
            if(null!=ids && ids.length>0)
            {
                for(String id:ids)
                {
                    if(null!=id && !id.isEmpty())
                        sb.append("/").append(id);
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * This method can be used to form a new uri of the format "uriBase"#"resourceType".
     *
     * @param uri
     *            The uri that will be the basis of the generated URI.
     * @param resourceType
     *            The new resource type of the generated uri.
     * @param ids
     *            The objects whose string form will be appended to the uri.
     * @return The generated URI.
     */
    protected String createLocalResourceUri(IIntegrationServiceURI uri, String resourceType, String... ids)
    {
        StringBuilder sb = new StringBuilder();
        // This works the same as the IOslcServiceUri variant: a null uri gives "", and empty ids
        // are skipped.
        if((null!=uri))
        {
            sb.append(uri.toString());
            if(null!=resourceType && !resourceType.isEmpty())
            {
                sb.append("#");
                sb.append(resourceType);
            }
            if(null!=ids && ids.length>0)
            {
                for(String id:ids)
                {
                    if(null!=id && !id.isEmpty())
                        sb.append("/").append(id);
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * This method can be used to form a new uri of the format "uriBase"/"id"/"id"...
     *
     * @param localResourceUri
     *            The uri that will be the basis of the generated URI.
     * @param ids
     *            The objects whose string form will be appended to the uri.
     * @return The generated URI.
     */
    protected String createLocalResourceUri(String localResourceUri, String... ids)
    {
        StringBuilder sb = new StringBuilder();
        // Unlike the other two variants, ids are still appended when the base is null. For
        // example, null with ids "a", "b" gives "/a/b".
        if((null!=localResourceUri))
        {
            sb.append(localResourceUri);
        }
        if(null!=ids && ids.length>0)
        {
            for(String id:ids)
            {
                if(null!=id && !id.isEmpty())
                    sb.append("/").append(id);
            }
        }
        return sb.toString();
    }

    private String getDefaultResourceShapePrefix(IOslcServiceUri resourceUri)
    {
        String resourceName = UriUtils.getResourceName(getResourceType());
    	// Only the first character of the resource name is lowercased. For example, resource name
    	// "TestCase" gives "project_<project uuid>_testCase".
    	return NLS.bind("project_{0}_{1}",
    			new String[]{resourceUri.getProjectAreaHandle().getItemId().getUuidValue(), 
    				  		resourceName.substring(0,1).toLowerCase(Locale.ENGLISH) + resourceName.substring(1)});
    }
    
    /**
     * Get namespace prefix that is used in jena model
     */
    protected String getResourceShapeNSPrefix(IOslcServiceUri resourceUri, Model model) throws TeamRepositoryException
    {    	
    	String nameSpace = getResourceShapeNameSpace(resourceUri);
    	String prefix = null;
    	// A prefix already registered in the model takes precedence. The generated default is used
    	// only when there is no model or no registered prefix.
    	if (model != null)
    		prefix = model.getNsURIPrefix(nameSpace);
    	
    	if (prefix == null || prefix.isEmpty()){
    		//default prefix
    		prefix = getDefaultResourceShapePrefix(resourceUri);
    	}
    	
    	return prefix;
    }

    /**
     * Get namespace name
     */
    protected String getResourceShapeNameSpace(IOslcServiceUri resourceUri) throws TeamRepositoryException
    {
    	// The trailing "#" makes the shape URI usable as a namespace that property local names are
    	// appended to.
    	return new StringBuilder(getOslcService().getResourceShapeUri(resourceUri).toString()).append("#").toString();
    }

    protected void addAttachmentToResource(List<IAttachmentHandle> attachmentHandles,
                                           IOslcServiceUri uri,
                                           Resource resource,
                                           IIntegrationService integrationService,
                                           IRepositoryItemService itemService)
        throws TeamRepositoryException
    {
        IOslcPropertyList propertyList = uri.getPropertyList();

        IOslcPropertyList select = uri.getSelect();

        // Both the property list and the select list must allow rqm_qm:attachment. A null or empty
        // list allows every property.
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) 
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:attachment"))
                && attachmentHandles != null && !attachmentHandles.isEmpty())
        {
            Model model = resource.getModel();
            
            Map<String, String[]> emptyMap = Collections.emptyMap();

            for(IAttachmentHandle attachmentH : attachmentHandles)
            {
                if(attachmentH != null)
                {
                    Attachment attachment = (Attachment)itemService.fetchItem(attachmentH, IRepositoryItemService.COMPLETE);

                    // Archived attachments are left out without any log entry.
                    if(!attachment.isArchived())
                    {
                        IIntegrationServiceURI attachmentUri = null;

                        // An external id is preferred. The internal id is used only when the
                        // external id is null or empty.
                        if ((attachment.getExternalId() != null) && (!attachment.getExternalId().isEmpty()))
                        {
                            attachmentUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
                                                                                   "attachment",
                                                                                   attachment.getExternalId(),
                                                                                   emptyMap);
                        }
                        else
                        {
                            attachmentUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(),
                                                                                   "attachment",
                                                                                   attachment.getId(),
                                                                                   emptyMap);
                        }

                        Resource attachmentResource = model.createResource(attachmentUri.toString());
                        resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "attachment"), attachmentResource);
                    }
                }
            }
        }
    }

    protected void addTemplateToResource(ITemplateHandle templateHandle,
                                         IOslcServiceUri uri,
                                         Resource resource,
                                         IIntegrationService integrationService,
                                         IRepositoryItemService itemService)
        throws TeamRepositoryException
    {
        IOslcPropertyList propertyList = uri.getPropertyList();

        IOslcPropertyList select = uri.getSelect();

        // Same filter as for attachments. An empty or null property list or select list allows
        // rqm_qm:template.
        if ((propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:template")) 
                && (select == null || select.isEmpty() || select.hasProperty("rqm_qm:template"))
                && templateHandle != null)
        {
            Model model = resource.getModel();

            Template template = (Template)itemService.fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
            if (!template.isArchived())
            {
                Map<String, String[]> emptyMap = Collections.emptyMap();
                // The template is addressed by external id as "<lowercased resource
                // name>/<template id>". For a resource name "TestCase" and id "5", that gives
                // "testcase/5".
                IIntegrationServiceURI templateUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
                	"template", UriUtils.getResourceName(this.getResourceType()).toLowerCase(Locale.ENGLISH)
                		+ "/"+template.getId(), emptyMap);

                Resource templateResource = model.createResource(templateUri.toString());
                resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "template"), templateResource);
            }
            else
            {
                getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
            }
        }
    }

    protected String getTemplateItemId(IOslcServiceUri uri, Model model, Resource resource, IIntegrationService integrationService,
        IRepositoryItemService itemService) throws TeamRepositoryException
    {
    	String templateItemId = null;
        Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "template");
        List<Statement> templateStatements = model.listStatements(resource, p, (RDFNode)null).toList();
        if(templateStatements.size() > 0)
        {
            if(templateStatements.size() > 1)
            {
                // This throw is outside the try block, so it reaches the caller as is and is not
                // wrapped as "not a valid URI".
                throw new OslcInvalidXMLException("Only one instance of property allowed: rqm_qm:template");
            }
            
            Statement stmt = templateStatements.get(0);
            try
            {
            	ITemplateHandle templateHandle = null;
            	URI templateUri = new URI(stmt.getResource().getURI());
                IIntegrationServiceURI templateInteUri = integrationService.resolveHref(templateUri);
                if (uri.getProjectAreaHandle().getItemId().equals(templateInteUri.getProjectAreaHandle().getItemId()))
                {
                    templateHandle = (ITemplateHandle)integrationService.resolve(templateInteUri);
                    if(templateHandle!=null){
                    	try{
                    		Template template = (Template)itemService.fetchItem(templateHandle, IRepositoryItemService.COMPLETE);
                            if (!template.isArchived())
                            {
                            	templateItemId = templateHandle.getItemId().getUuidValue();
                            }
                            else
                            {
                                getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
                            }
                    	} catch (TeamRepositoryException e) {
                    		// When template doesn't exist, ignore it
                    		getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotFound", new Object[] {templateHandle.getItemId().getUuidValue()}));
                    	}
                    }
                }
                else
                {
                	// A template from another project area is ignored with a warning
                    getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotInSameProject", new Object[] {
                    	templateUri.toString(), uri.toString()}));
                    // A template from another project area yields null without an exception. So do
                    // an archived template and one that cannot be fetched.
                    return null;
                }
            }
            catch(Exception e)
            {
                // Any other failure here becomes this exception. That covers a malformed URI, a
                // resolveHref failure and a resolved item that is not a template handle.
                throw new OslcInvalidXMLException("Template not specified as valid URI", e);
            }
        }
        return templateItemId;
    }

    /**
     * Returns the URI of the initial workflow state, or null when there is none.
     */
    protected String getWorkflowDefaultValue(IWorkflowService workflowService, IIntegrationService integrationService,
                                      IProjectAreaHandle projectArea, IWorkflowService.WorkflowType workflowType) throws TeamRepositoryException
    {
        String result = null;

        StateInfo initState = workflowService.getInitialStateInfo(projectArea, workflowType.name());

        if (initState != null)
        {
            // The path is built from the workflow id followed by the initial state id.
            result = integrationService.createProcessResourceURI(projectArea, 
            		IntegrationFrameworkConstants.ProcessResourceType.workflowstate,
                                                                         new String[] {initState.getWorkflowId(),
                                                                                       initState.getId()});
        }
        
        return result;
    }
    
}
