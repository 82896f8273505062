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
import com.ibm.rqm.planning.service.integration.jaxb.JaxbUtils;
import com.ibm.rqm.template.common.ITemplateHandle;
import com.ibm.rqm.template.common.model.Template;
import com.ibm.team.process.common.IIteration;
import com.ibm.team.process.common.IProcessItem;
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
import java.util.Set;
import org.eclipse.osgi.util.NLS;

public abstract class AbstractOslcLifecycleManager<T>
	extends AbstractService
	implements IMultivaluedPropertyManager<T>, IOslcConstants {

	
	/**
	 * Sorts the resource's rqm_qm:variable entries into added, modified and removed project
	 * variables, plus plain name/value variables. The four JSON arrays are output and are only
	 * appended to. aevList is copied first, so it is left unchanged.
	 */
	protected void processVariableJsons (
	    IOslcServiceUri uri, Model model, Resource resoureUri,
	    List<IArtifactExecutionVariable> aevList,
	    JSONArray addedjsonArray, JSONArray modifiedjsonArray, JSONArray removedjsonArray,
	    JSONArray variablejsonArray,
	    IExecutionVariableRestService execVarRestSvc, IExecutionVariableValueRestService execVarValueRestSvc)
	    throws TeamRepositoryException {
	    // Working copy of the current artifact variables; entries that match the payload are
	    // removed, and whatever is left is reported as removed.
	    List<IArtifactExecutionVariable> existingVarList = new ArrayList<IArtifactExecutionVariable>(aevList.size());
	    existingVarList.addAll(aevList);
	    // Keyed by execution variable item id, so if the same variable appears twice, the later
	    // value id wins.
	    Map<UUID, UUID> addedAEV = new HashMap<UUID, UUID>();
	    Map<UUID, UUID> modifiedAEV = new HashMap<UUID, UUID>();
	    String projectUuid = uri.getProjectAreaHandle().getItemId().getUuidValue();
	    // values of rdf fragments
	    String name;
	    String value;
	    Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "variable");
	    // Taken as a list so later listStatements calls on the same model do not disturb this
	    // iteration.
	    List<Statement> variableStmts = model.listStatements(resoureUri, p, (RDFNode) null).toList();
	    if (variableStmts.size() > 0) {
		Property variableTypeProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType");
		for (Statement variableStmt : variableStmts) {
		  try {
		  Resource variableResource = variableStmt.getObject().asResource();
		  boolean isProjectVariable = false;
		  StmtIterator iter = model.listStatements(variableResource, variableTypeProp, (RDFNode) null);
		  // Only the first variableType statement is read; a missing type means a stand-alone
		  // variable.
		  if (iter.hasNext()) {
		    String variableType = iter.next().getString();
		    if ("ProjectVariable".equals(variableType)) {
		      isProjectVariable = true;
		    }
		  }
		  name = null;
		  value = null;
		  p = model.createProperty("http://purl.org/dc/terms/", "title");
		  iter = model.listStatements(variableResource, p, (RDFNode) null);
		  if (iter.hasNext()) {
		    name = iter.next().getString();
		  }
		  // Entries with no title or an empty title are skipped and neither added nor removed; the
		  // value is read only once a name exists.
		  if (name != null && name.length() != 0) {
		    p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "value");
		    iter = model.listStatements(variableResource, p, (RDFNode) null);
		    if (iter.hasNext()) {
		      value = iter.next().getString();
		    }
		  }
		  else {
		    getLog().debug(
		        "The name of variable is " + name + ", so skip it.");
		    continue;
		  }
		  if (isProjectVariable) {
		    IExecutionVariable execVariable;
		    IExecutionVariableRestService.ParamsGetExecutionVariable getExecVarParams =
		        new IExecutionVariableRestService.ParamsGetExecutionVariable();
		    getExecVarParams.processArea = projectUuid;
		    getExecVarParams.name = name;
		    // Archived variables are not matched, so a name held only by an archived variable
		    // leads to creating a new one.
		    getExecVarParams.includeArchived = false;
		    execVariable = execVarRestSvc.getExecutionVariable(getExecVarParams);
		    if (execVariable == null) {
		      getLog().debug("Can not find existing project execution variable with the name:" + name +
		          " in the project area:" + projectUuid + ", try to create it.");
		      try {
			IExecutionVariableRestService.ParamsPostExecutionVariable postExecVarParams =
			    new IExecutionVariableRestService.ParamsPostExecutionVariable();
			postExecVarParams.processArea = projectUuid;
			postExecVarParams.name = name;
			postExecVarParams.newExecutionVariable = true;
			execVariable = execVarRestSvc.postExecutionVariable(postExecVarParams);
		      }
		      catch (Exception e) {
			getLog().debug(
			    "Failed to create project execution variable with the name:" + name +
				" in the project area:" + projectUuid + ", so skip it.", e);
		      }
		    }
		    if (execVariable != null) {
		      IExecutionVariableValue execVarValue;
		      IExecutionVariableValueRestService.ParamsGetVariableValue getExecVarValueParams =
			  new IExecutionVariableValueRestService.ParamsGetVariableValue();
		      getExecVarValueParams.processArea = projectUuid;
		      // A missing value is looked up and created as the empty string, so every project
		      // variable gets some value.
		      getExecVarValueParams.name = value != null ? value : "";
		      getExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
		      getExecVarValueParams.includeArchived = false;
		      execVarValue = execVarValueRestSvc.getExecutionVariableValue(getExecVarValueParams);
		      if (execVarValue == null) {
			getLog().debug(
			    "Can not find existing project execution variable value with the value:" + value +
				" in the project area:" + projectUuid + ", try to create it.");
			try {
			  IExecutionVariableValueRestService.ParamsPostExecutionVariableValue postExecVarValueParams =
			      new IExecutionVariableValueRestService.ParamsPostExecutionVariableValue();
			  postExecVarValueParams.processArea = projectUuid;
			  postExecVarValueParams.name = value != null ? value : "";
			  postExecVarValueParams.executionVariableItemId = execVariable.getItemId().getUuidValue();
			  postExecVarValueParams.newExecutionVariableValue = true;
			  execVarValue = execVarValueRestSvc.postExecutionVariableValue(postExecVarValueParams);
			}
			catch (Exception e) {
			  getLog().debug(
			      "Failed to create project execution variable value with the value:" + value +
				  " in the project area:" + projectUuid, e);
			}
		      }
		      // Null when the value could not be found or created; the variable is then still
		      // recorded as added or modified, with a null value id.
		      UUID newValueItemId = execVarValue != null ? execVarValue.getItemId() : null;
		      // now that we have the execution variable and value, lets see if they are found in the
		      // existing set
		      boolean found = false;
		      int size = existingVarList.size();
		      for (int i = 0; i < size; i++) {
			IArtifactExecutionVariable aev = existingVarList.get(i);
			IExecutionVariableValueHandle oldExecValue = aev.getExecutionVariableValue();
			if (aev.getExecutionVariable().sameItemId(execVariable)) {
			  // Any null on either side counts as a change, so a variable whose value is null both
			  // before and after is still reported as modified with a null value id.
			  if ((oldExecValue == null && execVarValue != null) ||
			      (oldExecValue != null && execVarValue == null) ||
			      oldExecValue == null ||
			      execVarValue == null ||
			      !oldExecValue.sameItemId(execVarValue)) {
			    modifiedAEV.put(execVariable.getItemId(), newValueItemId);
			  }
			  // Removing the matched entry leaves existingVarList holding only the variables the
			  // payload did not mention, which are later reported as removed; the loop breaks at
			  // once, so the shifted index is never reused.
			  existingVarList.remove(i);
			  found = true;
			  break;
			}
		      }
		      if (!found) {
			// not in the existing set, so its new
			addedAEV.put(execVariable.getItemId(), newValueItemId);
		      }
		    }
		  }
		  else {
		    // this is a stand alone variable, so pass it along as a name/value JSON object
		    JSONObject jsonVariable = new JSONObject();
		    jsonVariable.put("name", name);
		    jsonVariable.put("value", value != null ? value : "");
		    variablejsonArray.add(jsonVariable);
		  }
		  }
		  catch (Exception e) {
		    // Every failure inside one rqm_qm:variable entry, including REST errors not caught
		    // below, is rethrown as an invalid-XML error, so a single bad entry aborts the whole
		    // request.
		    throw new OslcInvalidXMLException(
			"rqm_qm:variable properties must be a local resource to " + "indicate a project variable or artifact variable.",
			e);
		  }
		}
	    }
	    // Results are written only after every entry parsed; HashMap order means array order is
	    // not fixed.
	    for (UUID addedId : addedAEV.keySet()) {
		addedjsonArray.add(JaxbUtils.createJsonToProjectVariable(addedId, addedAEV.get(addedId)));
	    }
	    for (UUID modifiedId : modifiedAEV.keySet()) {
		modifiedjsonArray.add(JaxbUtils.createJsonToProjectVariable(modifiedId, modifiedAEV.get(modifiedId)));
	    }
	    // Removed entries carry no value id.
	    for (IArtifactExecutionVariable aev : existingVarList) {
		removedjsonArray.add(JaxbUtils.createJsonToProjectVariable(aev.getExecutionVariable().getItemId(), null));
	    }
	}
		
		protected boolean isExecutionVariableChanged(JSONArray variableJsonArray, Map<String, IVariableValue> variableMap) {
			
			if( variableJsonArray != null && variableMap != null) {
				
				// A differing count is a change at once; with equal counts, every map key must
				// still be found and match its value.
				if( variableJsonArray.size() != variableMap.size()) {
					return true;
				}
				
				Set<String> variables = variableMap.keySet();
				
				for(String variable:variables) {
					
					// The JSON array is searched for the variable name itself, not for a JSON
					// object holding that name, so a match depends on how the array entries are
					// stored.
					int index = variableJsonArray.indexOf(variable);
					
					if( index == -1){
						return true;
					}
		
					else if(!(variableJsonArray.get(index).equals(variableMap.get(variable).getValue()))) {
						return true;
					}
				}
				
				return false;
			}
			else if( variableJsonArray == null && variableMap != null) {
				return true;
			}
			else if( variableJsonArray != null && variableMap == null) {
				return true;
			}
		
			// both of them are null, so the returned value should not be changed.
			return false;
			
		}
	
	public boolean isSameResource(IOslcServiceUri uri1, IOslcServiceUri uri2) throws TeamRepositoryException {
	  if (uri1 == null || uri2 == null) {
	    // A null on either side is treated as the same resource, not as a mismatch.
	    return true;
	  }
	  return uri1.toString().equals(uri2.toString());
	}
		
	public IOslcServiceUri copy(IOslcServiceUri uri, String copyOptions) throws OslcLifecycleOperationException, TeamRepositoryException {
		throw new UnsupportedOperationException("The OslcLifecycleManager: " + this + " does not support the copy operation.");
	}
	
	protected Map<String, IVariableValue> getVariables(IVariableMapItem item) {
		Map<String, IVariableValue> variableMap = new HashMap<String, IVariableValue>();
		// The returned map is always a new, modifiable map, empty when the item has none, so
		// callers can change it without touching the item's map.
		if( item.getVariableMap() != null && item.getVariableMap().size() > 0) {
			// put a copy of the item's variables into the new map
			variableMap.putAll(item.getVariableMap());
		}
	
		return variableMap;
	}
	
	/**
	 * Null arguments and an empty name leave that field unchanged; the iteration is saved only
	 * when a field really changed.
	 */
	protected void updateIterationIfNecessary(IIteration iteration, String startDate, String endDate, String name)
		throws ProcessDataValidationException, TeamRepositoryException {
		IProcessService processSvc = getService(IProcessService.class);
		Date currentStartDate = iteration.getStartDate();
		Date currentEndDate = iteration.getEndDate();
		String currentName = iteration.getName();
		boolean iterationChanged = false;
		if (startDate != null) {
		  // A date string that cannot be parsed surfaces from Util.parseDate; nothing here catches
		  // it.
		  Date newStart = Util.parseDate(startDate);
		  if (!newStart.equals(currentStartDate)) {
		    iteration.setStartDate(newStart);
		    iterationChanged = true;
		  }
		}
		if (endDate != null) {
		  Date newEnd = Util.parseDate(endDate);
		  if (!newEnd.equals(currentEndDate)) {
		    iteration.setEndDate(newEnd);
		    iterationChanged = true;
		  }
		}
		if (name != null && name.length() > 0 && !name.equals(currentName)) {
		  iteration.setName(name);
		  iterationChanged = true;
		}
		if (iterationChanged) {
		  // Saved with override set to true.
		  processSvc.saveProcessItemsWithOverride(new IProcessItem[] {iteration}, true);
		}
	  }
	
	  /**
	   * Builds uri#resourceType/id1/id2. For example, with type "step" and ids "a", null, "b", the
	   * result is uri#step/a/b. A null uri gives an empty string even when ids are given.
	   */
	  protected String createLocalResourceUri(IOslcServiceUri uri, String resourceType, String... ids) {
	    StringBuilder sb = new StringBuilder();
	    if (uri != null) {
	      sb.append(uri.toString());
	      if (resourceType != null && !resourceType.isEmpty()) {
	        sb.append("#");
	        sb.append(resourceType);
	      }
	      if (ids != null && ids.length > 0) {
	        for (String id : ids) {
	          if (id != null && !id.isEmpty()) {
	            sb.append("/");
	            sb.append(id);
	          }
	        }
	      }
	    }
	    return sb.toString();
	  }
	
	  protected String createLocalResourceUri(IIntegrationServiceURI uri, String resourceType, String... ids) {
	    StringBuilder sb = new StringBuilder();
	    if (uri != null) {
	      sb.append(uri.toString());
	      if (resourceType != null && !resourceType.isEmpty()) {
	        sb.append("#");
	        sb.append(resourceType);
	      }
	      if (ids != null && ids.length > 0) {
	        for (String id : ids) {
	          if (id != null && !id.isEmpty()) {
	            sb.append("/");
	            sb.append(id);
	          }
	        }
	      }
	    }
	    return sb.toString();
	  }
	
	  /**
	   * Unlike the overloads above, the ids are appended even when localResourceUri is null,
	   * giving "/a/b".
	   */
	  protected String createLocalResourceUri(String localResourceUri, String... ids) {
	    StringBuilder sb = new StringBuilder();
	    if (localResourceUri != null) {
	      sb.append(localResourceUri);
	    }
	    if (ids != null && ids.length > 0) {
	      for (String id : ids) {
	        if (id != null && !id.isEmpty()) {
	          sb.append("/");
	          sb.append(id);
	        }
	      }
	    }
	    return sb.toString();
	  }
	
	  /**
	   * The default prefix for the namespace of the properties that resources in a specific project area for a specific type of resource.
	   */
	  private String getDefaultResourceShapePrefix(IOslcServiceUri uri) {
	    // The result is project_<project uuid>_<resource name with its first letter lower-cased>.
	    // English locale keeps the lower-casing independent of the server locale; an empty
	    // resource name would fail in substring.
	    String resourceName = UriUtils.getResourceName(getResourceType());
	    return NLS.bind(
	        "project_{0}_{1}",
	        new String[] {
	            uri.getProjectAreaHandle().getItemId().getUuidValue(),
	            resourceName.substring(0, 1).toLowerCase(Locale.ENGLISH) + resourceName.substring(1) });
	  }
	
	  /**
	   * The prefix of the namespace of the properties that resources in a specific project area for a specific type of resource.
	   */
	  protected String getResourceShapeNSPrefix(IOslcServiceUri resourceUri, Model model) throws TeamRepositoryException {
	    String namespace = getResourceShapeNameSpace(resourceUri);
	    String prefix = null;
	    if (model != null) {
	      prefix = model.getNsURIPrefix(namespace);
	    }
	    // The prefix the model declares for the shape namespace wins; the generated default is
	    // used only when there is none.
	    if (prefix == null || prefix.isEmpty()) {
	      prefix = getDefaultResourceShapePrefix(resourceUri);
	    }
	    return prefix;
	  }
	
	  protected String getResourceShapeNameSpace(IOslcServiceUri resourceUri) throws TeamRepositoryException {
	    // The trailing "#" makes this match namespaces declared in the model.
	    return getOslcService().getResourceShapeUri(resourceUri).toString() + "#";
	  }
	
	protected void addAttachmentToResource(List<IAttachmentHandle> attachmentHandles, IOslcServiceUri uri, Resource resource,
			      IIntegrationService integrationService, IRepositoryItemService itemService)
			      throws TeamRepositoryException {
			    // create a rqm:attachment integration URI for each attachment
			    IOslcPropertyList propertyList = uri.getPropertyList();
			    IOslcPropertyList select = uri.getSelect();
			    // Attachments are emitted only when neither the property list nor the select
			    // excludes rqm_qm:attachment; a null or empty list means everything is included.
			    if (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) {
			      if (select == null || select.isEmpty() || select.hasProperty("rqm_qm:attachment")) {
				if (attachmentHandles != null && !attachmentHandles.isEmpty()) {
				  Model model = resource.getModel();
				  Map<String, String[]> emptyMap = Collections.emptyMap();
				  for (IAttachmentHandle attachmentH : attachmentHandles) {
				    if( attachmentH != null ) {
				      Attachment attachment = (Attachment) getSubItemFromRepository(attachmentH);
				      // Missing and archived attachments are silently left out.
				      if( attachment != null && !attachment.isArchived()) {
					IIntegrationServiceURI attachmentUri = null;
					// An external id is preferred over the internal id for the attachment URI.
					if (attachment.getExternalId() != null && !attachment.getExternalId().isEmpty()) {
					  attachmentUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
					      "attachment", attachment.getExternalId(), emptyMap);
					}
					else {
					  attachmentUri = integrationService.createInternalIdURI(uri.getProjectAreaHandle(),
					      "attachment", attachment.getId(), emptyMap);
					}
					Resource attachmentResource = model.createResource(attachmentUri.toString());
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "attachment"),
					    attachmentResource);
				      }
				    }
				  }
				}
			      }
			    }
					
		}
		
	protected void addTemplateToResource(ITemplateHandle templateHandle, IOslcServiceUri uri, Resource resource,
	      IIntegrationService integrationService, IRepositoryItemService itemService)
	      throws TeamRepositoryException {
	    // create a rqm:template integration URI for template
	    IOslcPropertyList propertyList = uri.getPropertyList();
	    IOslcPropertyList select = uri.getSelect();
	    if (propertyList == null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:template")) {
	      if (select == null || select.isEmpty() || select.hasProperty("rqm_qm:template")) {
		if (templateHandle != null) {
		  Model model = resource.getModel();
		  Template template = (Template) getSubItemFromRepository(templateHandle);
		  if (template != null && !template.isArchived()) {
		    IIntegrationServiceURI templateUri;
		    Map<String, String[]> emptyMap = Collections.emptyMap();
		    // The template URI uses an external id of the form <lower-cased resource
		    // name>/<template id>.
		    templateUri = integrationService.createExternalIdURI(uri.getProjectAreaHandle(),
			"template", UriUtils.getResourceName(getResourceType()).toLowerCase(
			    Locale.ENGLISH) +
			"/" + template.getId(), emptyMap);
		    Resource templateResource = model.createResource(templateUri.toString());
		    resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", "template"), templateResource);   
		  }
		  else if (template != null) {
		    getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
		  }
		}
	      }
	    }
	  }
		
	protected String getTemplateItemId(IOslcServiceUri uri, Model model, Resource resource, IIntegrationService integrationService, IRepositoryItemService itemService)
			throws TeamRepositoryException {
		String templateItemId = null;
		Property p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "template");
		List<Statement> templateStatements = model.listStatements(resource, p, (RDFNode) null).toList();

		// No template statement gives null, and more than one is rejected.
		if (templateStatements.size() > 0) {
			if (templateStatements.size() > 1) {
				// only a single template is allowed
				throw new OslcInvalidXMLException("Only one instance of property allowed: " + "rqm_qm:template");
			}
			com.hp.hpl.jena.rdf.model.Statement stmt = templateStatements.get(0);
			try {

				ITemplateHandle templateHandle = null;
				URI templateUri = new URI(stmt.getResource().getURI());
				IIntegrationServiceURI templateInteUri = integrationService.resolveHref(templateUri);
				// Templates from another project area are refused with a warning and null, not an
				// error.
				if (uri.getProjectAreaHandle().getItemId().equals(templateInteUri.getProjectAreaHandle().getItemId())) {
					templateHandle = (ITemplateHandle) integrationService.resolve(templateInteUri);
					if (templateHandle != null) {
						try {
							// A fetch failure is logged and gives null; other exceptions in this
							// block, such as a bad URI or a non-resource object, become an
							// invalid-XML error.
							Template template = (Template) itemService.fetchItem(templateHandle,
									IRepositoryItemService.COMPLETE);
							if (!template.isArchived()) {
								templateItemId = templateHandle.getItemId().getUuidValue();
							} else {
							    getLog().warn(Messages.getClientString("LifecycleManagerTemplateArchived", new Object[] {template.getName()}));
							    // an archived template is ignored
							}
						} catch (TeamRepositoryException e) {
							// can not retrieve template, so ignore it
							getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotFound", new Object[] {templateHandle.getItemId().getUuidValue()}));
						}
					}
				} else {
				    getLog().warn(Messages.getClientString("LifecycleManagerTemplateNotInSameProject", new Object[] {templateUri.toString(), uri.toString()}));
					return null;
				}
			} catch (Exception e) {
				throw new OslcInvalidXMLException("Template not specified as valid URI", e);
			}
		}
		return templateItemId;
	}
  
}
