/*
 * Converts datapool items, exposed here as OSLC TestData resources, to and from Jena RDF models,
 * and creates, updates and archives them through the datapool REST service. create and update both
 * fill one IDatapoolRestService.ParamsPostDatapool from the submitted resource and post it. update
 * first diffs the submission against the current representation from read, so unchanged title and
 * description values are not sent again. getConceptResource renders an item as RDF for reads, and
 * getResourceShape describes the accepted properties. The private getTestData fetch is shared by
 * reads, update, delete and state lookup, and buildVariableString encodes variables the same way
 * for create and update.
 */
package com.ibm.rqm.oslc.execution;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.datapool.common.IDatapool;
import com.ibm.rqm.datapool.common.IDatapoolHandle;
import com.ibm.rqm.datapool.common.IDatapoolVariable;
import com.ibm.rqm.datapool.common.model.query.BaseDatapoolQueryModel;
import com.ibm.rqm.datapool.common.service.rest.IDatapoolRestService;
import com.ibm.rqm.integration.service.IIntegrationService;
import com.ibm.rqm.integration.service.PerfLog;
import com.ibm.rqm.oslc.AbstractVersionResourceLifecycleManager;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IOslcProperty;
import com.ibm.rqm.oslc.common.IOslcPropertyList;
import com.ibm.rqm.oslc.common.IOslcQmService;
import com.ibm.rqm.oslc.common.IOslcQuerySupport;
import com.ibm.rqm.oslc.common.IOslcService;
import com.ibm.rqm.oslc.common.IOslcServiceUri;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.internal.util.RdfUtils;
import com.ibm.rqm.oslc.internal.util.TimeUtils;
import com.ibm.rqm.oslc.properties.OslcProperty;
import com.ibm.rqm.oslc.properties.OslcPropertyList;
import com.ibm.rqm.planning.common.IAttachmentHandle;
import com.ibm.rqm.planning.common.IDatapoolVariableHandle;
import com.ibm.rqm.planning.common.service.rest.ICategoryRestService;
import com.ibm.rqm.planning.common.service.rest.ICategoryTypeRestService;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Declares no fields and fetches every service through getService inside each call, so an instance
 * carries no state from one request to the next.
 */
public class TestDataLifecycleManager extends AbstractVersionResourceLifecycleManager {

	/**
	 * Reads the submitted resource into post parameters and creates one new datapool. The returned
	 * URI carries the new item's state id, so a read through it fetches that exact state rather
	 * than the current one.
	 */
	@Override
	public IOslcServiceUri create(IOslcServiceUri uri, Resource rdfObject) throws OslcLifecycleOperationException,
			TeamRepositoryException {
		// Start time for the PerfLog entry written just before returning.
		long start = System.currentTimeMillis();
		IQueryService querySvc = (IQueryService)getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService = (IOslcService) getService(IOslcQmService.class);
		IDatapoolRestService datapoolRestSvc = (IDatapoolRestService)getService(IDatapoolRestService.class);

		Model model = rdfObject.getModel();
	
		// Collects every value for the single postDatapool call; fields left unset here stay at
		// their defaults in the post.
		IDatapoolRestService.ParamsPostDatapool params = new IDatapoolRestService.ParamsPostDatapool();

		// process the statements except for the category for now
		StmtIterator stmtIter = model.listStatements(rdfObject,null,(RDFNode) null);
		// Only statements whose subject is rdfObject are visited, so the properties of nested
		// variable resources are not seen by this loop.
		while(stmtIter.hasNext()){
			Statement stmt = stmtIter.next();
			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();			
			
			// Unaccepted predicates are logged and skipped rather than failing the request;
			// isValidProperty accepts dcterms title and description, the rqm category, attachment
			// and testDataVariable, process projectArea, and any predicate in the RDF namespace.
			if(!this.isValidProperty(property, true)){
				this.getLog().info(Messages.getClientString("LifecycleManagerInvalidProperty", //$NON-NLS-1$
						new Object[] {namespace + name}));
				continue;
				
			}
			
			// Only title and description are taken from this loop; the other accepted predicates
			// are read straight from rdfObject by the helpers below. If title appears twice, the
			// last statement listed wins, and a non-literal object makes Jena's getString throw.
			if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$
				if ("title".equals(name)) { //$NON-NLS-1$
					params.name = stmt.getString();
					continue;
				}

				if ("description".equals(name)) { //$NON-NLS-1$
					params.description = stmt.getString();
				}
			}		
		}	

		// category
		List<String> categoryUuids = this.getCategoryUUIDs(rdfObject, uri.getProjectAreaHandle(), uri.getItemType().getName(),
				querySvc, integrationSvc);
		// Category UUIDs are posted as one comma-joined string, for example ["a1","b2"] becomes
		// "a1,b2"; with no categories the field stays unset.
		if (categoryUuids.size()>0)
			params.categories = StringUtils.join(categoryUuids.iterator(),',');		

		
		// datapool owner (project area)
		params.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		params.projectArea = params.processArea;

		//attachment
		params.isNewItem = true;
		// No existing attachments are passed for a new item, so the details are worked out against
		// an empty list.
		List<? extends IItemHandle> emptyList = Collections.emptyList();
		AddRemoveDetails details = this.getIntegrationResourceAddRemoveDetails(emptyList, rdfObject, "http://galbenia.net/ns/qm/rqm#", "attachment", false, //$NON-NLS-1$ //$NON-NLS-2$
				integrationSvc);
		// Only the first added attachment UUID is posted, because the datapool holds a single
		// attachment handle, as getData in getConceptResource shows; any further ones are dropped.
		if (details.addUUIDs.length>0)
			params.attachmentId = details.addUUIDs[0];
		
		//variables
		params.variables = buildVariableString(rdfObject);
		
		
		// go ahead and post the datapool
		IDatapool testData = datapoolRestSvc.postDatapool(params);

		// The new URI is built from the request's project area and the created item's id, not from
		// the request URI's own item.
		IOslcServiceUri newUri = oslcService.createResourceUri(uri
				.getProjectAreaHandle(), IDatapool.ITEM_TYPE, testData
				.getItemId());
		// Pins the returned URI to the state the post just produced.
		newUri.setStateId(CommonUtils.resolveStateId(testData, repositoryItemService));
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(this.getResourceType(), "TestDataLifecycleManager.create", System.currentTimeMillis()-start); //$NON-NLS-1$
		return newUri;
	}

	/**
	 * Applies only changed and permitted properties of rdfObject to the existing datapool. The
	 * same rdfObject is returned, and uri's state id is replaced with the state the post produced.
	 */
	@Override
	public Resource update(IOslcServiceUri uri, Resource rdfObject) throws OslcLifecycleOperationException,
			TeamRepositoryException {
		long start = System.currentTimeMillis();
		IQueryService querySvc = (IQueryService)getService(IQueryService.class);
		IIntegrationService integrationSvc = (IIntegrationService)getService(IIntegrationService.class);
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IDatapoolRestService datapoolRestSvc = (IDatapoolRestService)getService(IDatapoolRestService.class);

		Model model = rdfObject.getModel();
		IOslcPropertyList propertyList = uri.getPropertyList();
		// Validation runs before anything is fetched or posted, so a rejected property list stops
		// the update with no write.
		this.validatePropertyList(uri, propertyList, model);
		// Read-only properties named in the property list are only logged below; the update goes
		// on and simply never writes them.
		String readOnlyProperties[] = {"dcterms:identifier", "dcterms:modified", "dcterms:relation", "rdf:type", "acp:accessControl", "acc:accessContext", "oslc:instanceShape", "oslc:serviceProvider", "rqm_qm:orderIndex", "process:projectArea", "oslc_config:component"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$ //$NON-NLS-8$ //$NON-NLS-9$ //$NON-NLS-10$ //$NON-NLS-11$

		for (int i=0; i<readOnlyProperties.length; i++)
			if (propertyList.hasProperty(readOnlyProperties[i]))
				this.getLog().info(Messages.getClientString("LifecycleManagerReadOnlyProperty", //$NON-NLS-1$
						new Object[] {readOnlyProperties[i]}));
		
		// Set by each section that puts a real value into params; if it stays false the post only
		// increments the state.
		boolean resourceModified = false;
		
		// compare the current model with the model passed in to figure out what changed
		Resource currentTestData = read(uri, true);
		Model diffModel = model.difference(currentTestData.getModel());
		// The diff model gets the default namespaces first, then any prefix the submitted model
		// declares that it still lacks; prefixes it already has are not overwritten.
		RdfUtils.setDefaultNSValues(diffModel);
		for (String prefix : model.getNsPrefixMap().keySet())
			if (!diffModel.getNsPrefixMap().containsKey(prefix))
				diffModel.setNsPrefix(prefix, model.getNsPrefixMap().get(prefix));

		// The stored item is needed below so the submitted categories can be compared with the
		// ones it already has.
		IDatapool testDataItem = getTestData(uri);
		IDatapoolRestService.ParamsPostDatapool params = new IDatapoolRestService.ParamsPostDatapool();
		Set<String> emptySet = Collections.emptySet();
		
		// Walks only the diff, so a title or description reaches params only when its value
		// differs from the current one.
		StmtIterator stmtIter = diffModel.listStatements(rdfObject,null,(RDFNode) null);
		while(stmtIter.hasNext()){
			Statement stmt = stmtIter.next();

			Property property = stmt.getPredicate();
			String namespace = property.getNameSpace();
			String name = property.getLocalName();			
			if(!this.checkProperty(diffModel, property, emptySet)){
				continue;				
			}
			if ("http://purl.org/dc/terms/".equals(namespace)) { //$NON-NLS-1$
				// An empty property list means every writable property may be updated; otherwise
				// only the properties it names are applied.
				if ("title".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:title"))) { //$NON-NLS-1$ //$NON-NLS-2$
					params.name = stmt.getString();
					resourceModified=true;
					continue;
				}
				
				if ("description".equals(name) && (propertyList.isEmpty() || propertyList.hasProperty("dcterms:description"))) { //$NON-NLS-1$ //$NON-NLS-2$
					params.description = stmt.getString();
					resourceModified=true;
				}
			}
		}
		
		//category
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) { //$NON-NLS-1$
			AddRemoveDetails details = this.getCategoryAddRemoveDetails(testDataItem, rdfObject, uri.getProjectAreaHandle(), IDatapool.ITEM_TYPE
					.getName(), querySvc, integrationSvc);
			if (details.addUUIDs.length>0){
				params.categories = StringUtils.join(details.addUUIDs,',');
				resourceModified = true;
			}
		}

		// datapool owner (project area)
		params.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		params.projectArea = params.processArea;
		
		// Marks this post as an update of the item named by params.itemId below.
		params.isNewItem = false;
		
		//attachment
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:attachment")) { //$NON-NLS-1$

			// Attachments are compared against an empty list rather than the stored item's
			// attachment, and only the first added UUID is posted.
			List<? extends IItemHandle> emptyAttachmentsList = Collections.emptyList();
			AddRemoveDetails details = this.getIntegrationResourceAddRemoveDetails(emptyAttachmentsList, rdfObject, "http://galbenia.net/ns/qm/rqm#", "attachment", false, //$NON-NLS-1$ //$NON-NLS-2$
					integrationSvc);
			
			if (details.addUUIDs.length>0){
				params.attachmentId = details.addUUIDs[0];
				resourceModified = true;
			}
		}
		
		//variable
		if (propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testDataVariable")) { //$NON-NLS-1$
			String[] variables = buildVariableString(rdfObject);
			if (variables!=null){
				params.variables = variables;
				resourceModified = true;
			}

		}
		
		// if nothing of value has changed, just increment the state otherwise we'll update the datapool
		params.itemId = uri.getItemId().getUuidValue();
		if (uri.getStateId()!=null)
			params.stateId = uri.getStateId().getUuidValue();
		else
			params.stateId = getCurrentStateId(uri).getUuidValue();
		
		// For example, a submission that matches the current resource except for read-only
		// properties leaves resourceModified false, so the service only bumps the item's state.
		params.incrementStateOnly = !resourceModified;
		
		// post and update the new test data
		IDatapool updatedTestData = datapoolRestSvc.postDatapool(params);

		// Callers see the new state through uri; rdfObject itself is returned unchanged and is not
		// re-read.
		uri.setStateId(CommonUtils.resolveStateId(updatedTestData, repositoryItemService));
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(this.getResourceType(), "TestDataLifecycleManager.update", System.currentTimeMillis()-start); //$NON-NLS-1$
		return rdfObject;
	}

	/**
	 * Archives the datapool instead of removing it. An item that is already archived makes
	 * getTestData throw ItemNotFoundException, so a second delete fails as not found.
	 */
	@Override
	public void delete(IOslcServiceUri uri) throws OslcLifecycleOperationException, TeamRepositoryException {
		long start = System.currentTimeMillis();
		IDatapoolRestService datapoolRestService = (IDatapoolRestService)getService(IDatapoolRestService.class);

		IDatapool testData = getTestData(uri);
		IDatapoolRestService.ParamsArchive postParams = new IDatapoolRestService.ParamsArchive();
		postParams.archive = true;
		// The id comes from the fetched item, which has already passed the null and archived
		// checks in getTestData.
		postParams.itemId = testData.getItemId().getUuidValue();
		postParams.processArea = uri.getProjectAreaHandle().getItemId().getUuidValue();
		datapoolRestService.postArchiveDatapool(postParams);
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(this.getResourceType(), "TestDataLifecycleManager.delete", System.currentTimeMillis()-start); //$NON-NLS-1$

	}

	/**
	 * Resolves the state id of the item the URI points at, or of the exact state it names; only
	 * RESOURCE request URIs are allowed.
	 */
	@Override
	public UUID getCurrentStateId(IOslcServiceUri uri) throws OslcLifecycleOperationException,
			TeamRepositoryException, IllegalArgumentException {
		if (uri.getRequestType() != IOslcServiceUri.RequestType.RESOURCE) {
			throw new IllegalArgumentException(
					"Request type of provided URI must be RESOURCE"); //$NON-NLS-1$
		}
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IDatapool testData = getTestData(uri);
		return CommonUtils.resolveStateId(testData, repositoryItemService);
	}

	@Override
	public boolean isSupportedProperty(String property) {
		
		// Null or empty names are never supported. The list holds both read-only names and the
		// writable ones (title, description, category, attachment, testDataVariable), but not
		// rqm_qm:orderIndex, even though update treats it as read-only.
		if (property!=null && property.length()>0 && (

		property.equals("dcterms:modified") || //$NON-NLS-1$
		property.equals("dcterms:relation") || //$NON-NLS-1$
		property.equals("oslc:serviceProvider") || //$NON-NLS-1$
		property.equals("dcterms:title") || //$NON-NLS-1$
		property.equals("dcterms:identifier") || //$NON-NLS-1$
		property.equals("dcterms:description") || //$NON-NLS-1$
		property.equals("rqm_qm:category") || //$NON-NLS-1$
		property.equals("oslc:instanceShape") || //$NON-NLS-1$
		property.equals("rdf:type") || //$NON-NLS-1$
		property.equals("process:projectArea") || //$NON-NLS-1$
		property.equals("oslc_config:component") || //$NON-NLS-1$
		property.equals("acp:accessControl") || //$NON-NLS-1$
		property.equals("acc:accessContext") || //$NON-NLS-1$
		property.equals("rqm_qm:attachment") || //$NON-NLS-1$
		property.equals("rqm_qm:testDataVariable") //$NON-NLS-1$
		)) 
			return true;
		return false;
	}

	@Override
	public IOslcQuerySupport getQuerySupport() throws TeamRepositoryException {
		// A new query support object is built on every call, around the datapool query model root
		// and services fetched here.
		IOslcService oslcService  = (IOslcService) getService(IOslcQmService.class);
		IContributorService contributorService = (IContributorService) getService(IContributorService.class);
		ILinkService linkService = (ILinkService) getService(ILinkService.class);
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		return new TestDataQuerySupport(BaseDatapoolQueryModel.DatapoolQueryModel.ROOT, oslcService, contributorService, linkService, itemService, integrationService);
	}
	
	/**
	 * Used as the rdf:type of rendered resources and as the key in every PerfLog entry of this
	 * class.
	 */
	public String getResourceType() {
		return "http://galbenia.net/ns/qm/rqm#TestData"; //$NON-NLS-1$
	}

	/**
	 * Renders one datapool as RDF in the given model. Each optional property is added only when
	 * both the property list and select allow it, a null or empty list counting as "all". Project
	 * area, access control, access context and attachment are always added, and the component is
	 * added whenever FGC is enabled.
	 */
	@Override
	protected Resource getConceptResource(Model model,IOslcServiceUri uri, boolean includeReifications) throws TeamRepositoryException {
		long start = System.currentTimeMillis();
		IRepositoryItemService itemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IOslcService oslcService  = (IOslcService) getService(IOslcQmService.class);
		IIntegrationService integrationService = (IIntegrationService) getService(IIntegrationService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		// Read once up front; it decides below whether the component property is added.
		boolean isFgcEnabled = isFgcEnabled(uri);

		IDatapool testDataItem = getTestData(uri);
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		Resource testData = model
				.createResource(uri.getConceptResourceURI());

		// create the resource
		Resource root = model.createResource(getResourceType());
		// Types the concept resource with this manager's resource type.
		testData.addProperty(RDF.type, root);
		
		// Registers the local shape namespace under its prefix so the serialized output can use
		// the short form.
		String localResourceNSPrefix = this.getResourceShapeNSPrefix(uri, model);
		String localResourceNS = this.getResourceShapeNameSpace(uri);
		model.setNsPrefix(localResourceNSPrefix, localResourceNS);
		
		// title
		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:title")) &&  //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("dcterms:title"))) { //$NON-NLS-1$
			Property property = model.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$
			testData.addLiteral(property, testDataItem.getName());
		}
																																																			
		
		// description
		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:description")) && //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("dcterms:description"))) { //$NON-NLS-1$
			Property property = model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
					"description"); //$NON-NLS-1$
			// A null description is written as an empty literal, so a requested description is
			// always present in the output.
			if (testDataItem.getDescription() != null)
				testData.addLiteral(property, testDataItem.getDescription());
			else
				testData.addLiteral(property, ""); //$NON-NLS-1$
		}
		
			// externalid (identifier)
			if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:identifier")) && //$NON-NLS-1$
					(select==null || select.isEmpty() || select.hasProperty("dcterms:identifier"))) { //$NON-NLS-1$
				Property property = model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
						"identifier"); //$NON-NLS-1$
				// The identifier is the concept resource URI itself, not the item's external id.
				testData.addLiteral(property, uri.getConceptResourceURI());
		}
		
		// category
		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:category")) && //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("rqm_qm:category"))) //$NON-NLS-1$
			addCategoriesToResource(testDataItem.getCollections(), testData, itemService, integrationService);
		
		// modified
		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:modified")) && //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("dcterms:modified"))) { //$NON-NLS-1$
			Property property = model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
					"modified"); //$NON-NLS-1$
			// The item's modification time is turned into a Calendar so Jena writes a dated
			// literal rather than a raw number.
			Calendar calendar = TimeUtils.resolveCalendar(testDataItem.modified());
			testData.addLiteral(property, calendar);
		}

		// service provider

		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("oslc:serviceProvider")) && //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("oslc:serviceProvider"))) { //$NON-NLS-1$
			this.addServiceProvider(testData, uri, oslcService);
		}	

		// instanceShape

		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("oslc:instanceShape")) && //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("oslc:instanceShape"))) { //$NON-NLS-1$
			Property property = model.createProperty("http://open-services.net/ns/core#", "instanceShape"); //$NON-NLS-1$ //$NON-NLS-2$
			// Points the resource at the shape URI the OSLC service derives from the request URI.
			IOslcServiceUri instanceShapeUri = oslcService.getResourceShapeUri(uri);
			Resource instanceShapeResource = model.createResource(instanceShapeUri.toString());
			testData.addProperty(property, instanceShapeResource);

		}
		// dc:relation - link to reportable resource

		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("dcterms:relation")) && //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("dcterms:relation"))) { //$NON-NLS-1$
			// The relation links to the reportable form of the item, built from its external id;
			// resolveReportableResourceUri returns the same URL.
			URI datapoolUri = this.createReportableResourceUrl(uri, testDataItem.getExternalId());
			Resource reportableResource = model.createResource(datapoolUri.toString());
			Property property = model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
					"relation"); //$NON-NLS-1$
			Statement linkStatement = model.createStatement(testData,
					property, reportableResource);
			model.add(linkStatement);
		}
		
		// process:projectArea
		
		this.addProjectAreaToResource(uri, testData, processService);
		
		// fgc
		if(isFgcEnabled)
			this.addComponentToResource(uri, testData, testDataItem);
		
		// oslc access control
		addAccessControl(testData, uri, oslcService);
		
		//access context
		this.addProjectAccessContextToResource(uri, testData, processService);
		
		//attachment
		IAttachmentHandle attchmentHandle = testDataItem.getData();
		// The single attachment handle is wrapped in a one-element list because the shared helper
		// takes a list; with no attachment nothing is written.
		if (attchmentHandle!=null) {
			List<IAttachmentHandle> attachs = new ArrayList<IAttachmentHandle>(1);
			attachs.add(attchmentHandle);
			this.addAttachmentToResource(attachs, uri, testData, integrationService, itemService);
		}
		
		//variable
		addTestDataVariableToResource(testDataItem.getVariables(), uri, testData, itemService, oslcService, processService);
		// update the state id
		if (uri.getStateId() == null) {
			uri.setStateId(CommonUtils.resolveStateId(testDataItem, itemService));
		}
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(this.getResourceType(), "TestDataLifecycleManager.getConceptResource", System.currentTimeMillis()-start); //$NON-NLS-1$

		return testData;
	}
	
	/**
	 * Builds the shape model for TestData. Read-only properties are described only when
	 * includeReadOnlyProperties is true, writable ones always, and the nested TestDataVariable
	 * shape is added to the same model at the end.
	 */
	@Override
	protected Model getResourceShape(IOslcServiceUri resourceShapeUri, boolean includeReadOnlyProperties) {
		long start = System.currentTimeMillis();
		ICategoryTypeRestService categoryTypeRestService = (ICategoryTypeRestService)getService(ICategoryTypeRestService.class);
		ICategoryRestService categoryRestService = (ICategoryRestService)getService(ICategoryRestService.class);
		IIntegrationService integrationService = (IIntegrationService)getService(IIntegrationService.class);
		IRepositoryItemService itemService = (IRepositoryItemService)getService(IRepositoryItemService.class);
		IOslcService oslcService  = (IOslcService) getService(IOslcQmService.class);
		IProcessServerService processService = (IProcessServerService) getService(IProcessServerService.class);
		Resource resourceShapeResource = createResourceShapeResource(resourceShapeUri, true);
		Model model = resourceShapeResource.getModel();
		
		// A failure to resolve the local namespace is only logged, and the shape is still built
		// without that prefix.
		try {
			String localResourceNSPrefix = this.getResourceShapeNSPrefix(resourceShapeUri, model);
			String localResourceNS = this.getResourceShapeNameSpace(resourceShapeUri);
			model.setNsPrefix(localResourceNSPrefix, localResourceNS);
		}
		catch (TeamRepositoryException e) {
			this.getLog().warn(Messages.getClientString("LifecycleManagerCreateLocalNSPrefixFailed"), e); //$NON-NLS-1$
		}
		boolean isFgcEnabled = isFgcEnabled(resourceShapeUri);
		if(includeReadOnlyProperties) {
			this.createResourceShapeProperty(true, resourceShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.createResourceShapeProperty(true, resourceShapeResource, "dcterms:modified", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#dateTime"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.createResourceShapeProperty(true, resourceShapeResource, "dcterms:relation", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			this.createResourceShapeProperty(true, resourceShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestData", true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			this.createResourceShapeProperty(true, resourceShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			this.createResourceShapeProperty(true, resourceShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			this.createResourceShapeProperty(true, resourceShapeResource, "acp:accessControl", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			this.createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:orderIndex", "http://open-services.net/ns/core#Zero-or-one", true, "http://www.w3.org/2001/XMLSchema#integer", null, null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
			this.createResourceShapeProperty(true, resourceShapeResource, "process:projectArea", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/process#ProjectArea", false, "http://galbenia.net/ns/process/shapes/ProjectArea"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
			// The component property is declared exactly-one, but only when FGC is enabled.
			if(isFgcEnabled)
				this.createResourceShapeProperty(true, resourceShapeResource, "oslc_config:component", "http://open-services.net/ns/core#Exactly-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/config#Component", false, createComponentResourceShapeUri()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
			this.createResourceShapeProperty(true, resourceShapeResource, "acc:accessContext", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", null, true); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		}
		this.createResourceShapeProperty(true, resourceShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.createResourceShapeProperty(true, resourceShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Allowed category values are computed for the datapool item type and placed in the same
		// model as the shape.
		this.createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:category", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#Category", false, this.createLocalResourceShapeUri(oslcService, resourceShapeUri, "Category"), null,  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
				getCategoryAllowedValues(resourceShapeResource.getModel(), resourceShapeUri, IDatapool.ITEM_TYPE, categoryTypeRestService, categoryRestService, integrationService, itemService, oslcService, processService));
		// The attachment property is declared with exactly-one occurrence, and update and create
		// post at most one attachment UUID.
		this.createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:attachment", "http://open-services.net/ns/core#Exactly-one", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Reference"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		this.createResourceShapeProperty(true, resourceShapeResource, "rqm_qm:testDataVariable", "http://open-services.net/ns/core#Zero-or-many", false, "http://open-services.net/ns/core#AnyResource", "http://open-services.net/ns/core#Inline", "http://galbenia.net/ns/qm/rqm#TestDataVariable", false, this.createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestDataVariable"));   //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
		
		
		// The read-only flag is forwarded as the helper's includeMultiLanguage argument, which
		// becomes the first argument of every property it declares.
		createTestDataVariableResourceShape(model, oslcService, resourceShapeUri, includeReadOnlyProperties);
		
		if (PerfLog.isOslcEnabled())
			PerfLog.log_oslc(this.getResourceType(), "TestDataLifecycleManager.getResourceShape", System.currentTimeMillis()-start); //$NON-NLS-1$
		return model;
	}

	/**
	 * Returns null for every property name.
	 */
	@Override
	protected IOslcLifecycleManager<?> getPropertyLifecycleManager(String property) {
		return null;
	}

	@Override
	protected IOslcService getOslcService() {
		return (IOslcService) getService(IOslcQmService.class);
	}

	@Override
	public URI resolveReportableResourceUri(IOslcServiceUri uri) throws TeamRepositoryException {
		// Fetches the item first, so an archived or missing item throws ItemNotFoundException
		// instead of yielding a URL.
		return createReportableResourceUrl(uri, this.getTestData(uri).getExternalId());
	}
	
	/**
	 * Fetches the datapool named by the URI: the current item when no state id is set, otherwise
	 * that exact stored state. A result of another type is wrapped in TeamRepositoryException, and
	 * a null or archived result throws ItemNotFoundException, so archived items are hidden from
	 * every caller.
	 */
	private IDatapool getTestData(IOslcServiceUri uri) throws TeamRepositoryException {
		IRepositoryItemService repositoryItemService = (IRepositoryItemService) getService(IRepositoryItemService.class);
		IDatapoolHandle testDataHandle = (IDatapoolHandle) IDatapool.ITEM_TYPE.createItemHandle(uri.getItemId(), uri.getStateId());

		IDatapool testData = null;
		try{
			if (uri.getStateId()==null)
				testData = (IDatapool) repositoryItemService.fetchItem(testDataHandle, IRepositoryItemService.COMPLETE);
			else
				testData = (IDatapool) repositoryItemService.fetchState(testDataHandle, IRepositoryItemService.COMPLETE);
		}
		catch (ClassCastException cce) {
			throw new TeamRepositoryException(cce);
		}
		if (testData == null || testData.isArchived())
			throw new ItemNotFoundException(
					"TestData not found with id " + uri.getItemId()); //$NON-NLS-1$

		return testData;
	}

	@Override
	public IOslcPropertyList getPartialPropertyList() {
		OslcPropertyList oslcPropertyList = new OslcPropertyList();
		IOslcProperty[] plist = { new OslcProperty(
				"dcterms:modified"),  //$NON-NLS-1$
				new OslcProperty("rqm_qm:category"), //$NON-NLS-1$
				new OslcProperty("dcterms:description"), //$NON-NLS-1$
				new OslcProperty("dcterms:identifier"), //$NON-NLS-1$
				new OslcProperty("dcterms:title"), //$NON-NLS-1$
				new OslcProperty("dcterms:relation"), //$NON-NLS-1$
				new OslcProperty("oslc:instanceShape"), //$NON-NLS-1$
				new OslcProperty("oslc:serviceProvider"), //$NON-NLS-1$
				new OslcProperty("acp:accessControl") }; //$NON-NLS-1$
		oslcPropertyList.addAll(Arrays.asList(plist));
		return oslcPropertyList;
	}

	@Override
	public String[] getPropertiesForOslcRenderer() {
		// Only the identifier and the modification time are handed to the renderer.
		String[] properties = new String[2];
		properties[0] = "dcterms:identifier"; //$NON-NLS-1$
		properties[1] = "dcterms:modified"; //$NON-NLS-1$
		return properties;
	}	
	
	/**
	 * Adds the nested TestDataVariable shape to the given model at the same local URI that
	 * rendered variables point to through instanceShape. Each property is scoped with
	 * "TestDataVariable", and its types match what addTestDataVariableToResource writes and
	 * buildVariableString reads.
	 */
	private void createTestDataVariableResourceShape(Model model, IOslcService oslcService, IOslcServiceUri resourceShapeUri, boolean includeMultiLanguage) {
		//TestDataVariableResourceShape		
		String testdataVariableShapeUri = this.createLocalResourceShapeUri(oslcService, resourceShapeUri, "TestDataVariable"); //$NON-NLS-1$
		Resource variableShapeResource = createLocalResourceShapeResource(testdataVariableShapeUri, model, "http://galbenia.net/ns/qm/rqm#TestDataVariable", includeMultiLanguage); //$NON-NLS-1$
		// Marks the variable shape as hidden.
		variableShapeResource.addLiteral(model.createProperty("http://open-services.net/ns/core#", "hidden"), true); //$NON-NLS-1$ //$NON-NLS-2$
		this.addServiceProvider(variableShapeResource, resourceShapeUri, oslcService);

		//rdf:type
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "rdf:type", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://galbenia.net/ns/qm/rqm#TestDataVariable", false); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "oslc:instanceShape", "http://open-services.net/ns/core#Zero-or-one", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ResourceShape", true, "http://open-services.net/ns/core#ResourceShape"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "oslc:serviceProvider", "http://open-services.net/ns/core#Zero-or-many", true, "http://open-services.net/ns/core#Resource", "http://open-services.net/ns/core#Reference", "http://open-services.net/ns/core#ServiceProvider", true, "http://open-services.net/ns/core#ServiceProvider"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$

		// dcterms:identifier
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "dcterms:identifier", "http://open-services.net/ns/core#Exactly-one", true, "http://www.w3.org/2001/XMLSchema#string", null, null, true, null, "TestDataVariable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// dcterms:title
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "dcterms:title", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral", null, null, false, null, "TestDataVariable" ); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// dcterms:description
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "dcterms:description", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/1999/02/22-rdf-syntax-ns#XMLLiteral", null, null, false, null, "TestDataVariable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// dcterms:subject (role)
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "dcterms:subject", "http://open-services.net/ns/core#Zero-or-one", false, "http://www.w3.org/2001/XMLSchema#integer", null, null, false, null, "TestDataVariable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		// qm:variableType
		this.createResourceShapeProperty(includeMultiLanguage, variableShapeResource, "rqm_qm:variableType", "http://open-services.net/ns/core#Exactly-one", false, "http://www.w3.org/2001/XMLSchema#string", null, null, false, null, "TestDataVariable"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

	}

	
	/**
	 * Adds one inline resource per variable handle and links each one from the parent through rqm
	 * testDataVariable. Each handle costs one repository fetch, and an empty list adds nothing.
	 * The property list and select are checked once for the whole set.
	 */
	private void addTestDataVariableToResource(List<IDatapoolVariableHandle> variableHandles, IOslcServiceUri uri, Resource resource, IRepositoryItemService itemSvc,
			IOslcService oslcService, IProcessServerService processService) throws TeamRepositoryException {
		IOslcPropertyList propertyList = uri.getPropertyList();
		IOslcPropertyList select = uri.getSelect();
		if ((propertyList==null || propertyList.isEmpty() || propertyList.hasProperty("rqm_qm:testDataVariable")) && //$NON-NLS-1$
				(select==null || select.isEmpty() || select.hasProperty("rqm_qm:testDataVariable"))) { //$NON-NLS-1$
			Model model = resource.getModel();
			String testdataVariableShapeUri = this.createLocalResourceShapeUri(oslcService, uri, "TestDataVariable"); //$NON-NLS-1$
			for (IDatapoolVariableHandle variableHandle : variableHandles){
					IDatapoolVariable variable = (IDatapoolVariable) itemSvc.fetchItem(variableHandle, IRepositoryItemService.COMPLETE);
					String variableName = variable.getName();
					String variableDescription = variable.getDescription();
					// The variable's URI is built from its own UUID, so every variable gets its
					// own distinct resource.
					String variableUri = this.createLocalResourceUri(uri, "TestDataVariable", variable.getItemId().getUuidValue()); //$NON-NLS-1$
					Resource variableResource = model.createResource(variableUri);
					variableResource.addProperty(RDF.type, model.createResource("http://galbenia.net/ns/qm/rqm#TestDataVariable"));//$NON-NLS-1$
					variableResource.addProperty(model.createProperty("http://open-services.net/ns/core#", "instanceShape"), model.createResource(testdataVariableShapeUri)); //$NON-NLS-1$ //$NON-NLS-2$
					this.addServiceProvider(variableResource, uri, oslcService);
					this.addProjectAreaToResource(uri, variableResource, processService);
					String identifier = variable.getExternalId();
					// The identifier is written only when the external id is non-empty, so
					// buildVariableString sees it as absent and encodes NONE.
					if (identifier != null && identifier.length() > 0) {
						variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
								"identifier"), identifier); //$NON-NLS-1$
					}
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
							"title"), variableName); //$NON-NLS-1$
					// A null description becomes an empty literal; on a round trip
					// buildVariableString turns it into NONE.
					if (variableDescription != null) {
						variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
								"description"), variableDescription); //$NON-NLS-1$
					} else {
						variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
								"description"), ""); //$NON-NLS-1$ //$NON-NLS-2$
					}
					variableResource.addLiteral(model.createProperty("http://purl.org/dc/terms/", //$NON-NLS-1$
							"subject"), variable.getRole()); //$NON-NLS-1$
					variableResource.addLiteral(model.createProperty("http://galbenia.net/ns/qm/rqm#", //$NON-NLS-1$
							"variableType"), variable.getSuggestedType()!= null ? String.valueOf(variable.getSuggestedType().getSuggestedType()) : ""); //$NON-NLS-1$ //$NON-NLS-2$
					resource.addProperty(model.createProperty("http://galbenia.net/ns/qm/rqm#", //$NON-NLS-1$
							"testDataVariable"), variableResource); //$NON-NLS-1$

				}
		}	
	}
	
	
	
	/**
	 * Decides by namespace and local name whether create may use a predicate. A predicate in the
	 * RDF namespace passes whatever its name, so rdf:type is accepted. The isCreate argument does
	 * not affect the result.
	 */
	private boolean isValidProperty(Property p, boolean isCreate) {

		boolean validProperty = false;
		
		String namespace = p.getNameSpace();
		String name = p.getLocalName();			
		
		if ("http://purl.org/dc/terms/".equals(namespace)) //$NON-NLS-1$
		{			
			if ("title".equals(name) || "description".equals(name)) //$NON-NLS-1$ //$NON-NLS-2$
				validProperty=true;
		} 
		else if ("http://galbenia.net/ns/qm/rqm#".equals(namespace)) //$NON-NLS-1$
		{			
			// category, attachment and test data variables
			if("category".equals(name) || //$NON-NLS-1$
					"attachment".equals(name) ||  //$NON-NLS-1$
					"testDataVariable".equals(name)) { //$NON-NLS-1$
				validProperty=true;	
			}
		} 
		else if("http://galbenia.net/ns/process#".equals(namespace)){ //$NON-NLS-1$
				if("projectArea".equals(name)) //$NON-NLS-1$
					validProperty = true;
		}	
		
		else if ("http://www.w3.org/1999/02/22-rdf-syntax-ns#".equals(namespace)) //$NON-NLS-1$
				validProperty = true;
		
		return validProperty;
	}

	/**
	 * Encodes each testDataVariable of the resource as "id:title:type:description:role", with NONE
	 * for any missing or empty part. With no variable statements it returns null, which update
	 * reads as "leave the variables alone". Example: empty id, title "user", type "1", description
	 * "  login  " and role 2 give "NONE:user:1:login:2".
	 */
	private String[] buildVariableString(Resource resource) {
		Model model = resource.getModel();
		Property variableProp = model.createProperty("http://galbenia.net/ns/qm/rqm#", "testDataVariable"); //$NON-NLS-1$ //$NON-NLS-2$
		List<Statement> variableStmts = model.listStatements(resource, variableProp, (RDFNode)null).toList();
		if (variableStmts.isEmpty())
			return null;

		List<String> stringArray = new ArrayList<String>(variableStmts.size());
		for (Statement variableStmt : variableStmts) {
			// The object must be a resource, inline or referenced; a literal makes Jena's
			// asResource throw.
			Resource variableResource = variableStmt.getObject().asResource();
			StringBuilder sb = new StringBuilder();
			String id = null;
			String title = null;
			String type = null;
			String description = null;
			Integer role = null;
			Property p = model.createProperty("http://purl.org/dc/terms/", "identifier"); //$NON-NLS-1$ //$NON-NLS-2$
			StmtIterator iter = model.listStatements(variableResource, p, (RDFNode) null);
			// Only the first value of each property is used; further values are ignored.
			if (iter.hasNext()) {
				id = iter.next().getString();
			}
			p = model.createProperty("http://purl.org/dc/terms/", "title"); //$NON-NLS-1$ //$NON-NLS-2$
			iter = model.listStatements(variableResource, p, (RDFNode) null);
			if (iter.hasNext()) {
				title = iter.next().getString();
			}
			p = model.createProperty("http://galbenia.net/ns/qm/rqm#", "variableType"); //$NON-NLS-1$ //$NON-NLS-2$
			iter = model.listStatements(variableResource, p, (RDFNode) null);
			if (iter.hasNext()) {
				type = iter.next().getString();
			}
			p = model.createProperty("http://purl.org/dc/terms/", "description"); //$NON-NLS-1$ //$NON-NLS-2$
			iter = model.listStatements(variableResource, p, (RDFNode) null);
			if (iter.hasNext()) {
				description = iter.next().getString();
			}
			p = model.createProperty("http://purl.org/dc/terms/", "subject"); //$NON-NLS-1$ //$NON-NLS-2$
			iter = model.listStatements(variableResource, p, (RDFNode) null);
			if (iter.hasNext()) {
				// The subject value must be a literal Jena can read as an int.
				role = iter.next().getInt();
			}
			sb.append(((id != null && !id.isEmpty()) ? id : "NONE")).append(":"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(((title != null && !title.isEmpty()) ? title : "NONE")).append(":"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(((type != null && !type.isEmpty()) ? type : "NONE")).append(":"); //$NON-NLS-1$ //$NON-NLS-2$
			// Only the description is trimmed, and a whitespace-only description becomes NONE.
			sb.append(((description != null && !description.trim().isEmpty()) ? description.trim() : "NONE")).append(":"); //$NON-NLS-1$ //$NON-NLS-2$
			sb.append(((role == null) ? "NONE" : role)); //$NON-NLS-1$
			stringArray.add(sb.toString());
		}
		// The array keeps the order in which Jena listed the variable statements.
		return stringArray.toArray(new String[stringArray.size()]);
	}


}
