/*
 * Serves OSLC QM vocabulary documents over HTTP GET, built from the resource shapes that lifecycle
 * managers return for every registered item type in every project area. perform_GET runs a fixed
 * pipeline: it collects shape URIs per item type, fetches the shape models, extracts class entries
 * keyed by class URI, and extracts property entries keyed by property definition URI. It then
 * builds one ontology model per requested namespace and serializes it in a format chosen from the
 * Accept header. The intermediate maps live in fields that each request replaces. A hand-written
 * RDF/XML rendering is echoed to standard output while the models are built.
 */
package com.ibm.rqm.oslc.service;

import com.hp.hpl.jena.ontology.OntClass;
import com.hp.hpl.jena.ontology.OntModel;
import com.hp.hpl.jena.ontology.OntModelSpec;
import com.hp.hpl.jena.ontology.OntProperty;
import com.hp.hpl.jena.ontology.OntResource;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rqm.common.trs.ITrsBaseContributor;
import com.ibm.rqm.common.trs.TrsBaseContributorRegistry;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.Messages;
import com.ibm.rqm.oslc.common.IOslcLifecycleManager;
import com.ibm.rqm.oslc.common.IRdfVocabularyService;
import com.ibm.rqm.oslc.internal.util.UriUtils;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.service.IQueryService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Holds the intermediate results of one vocabulary build in instance fields. perform_GET is
 * synchronized, so calls on one instance rebuild those fields one at a time.
 */
public class RdfVocabularyService extends AbstractOslcService implements IRdfVocabularyService, IOslcConstants 
{

	/**
	 * Maps a class URI to predicate URI to a single value: type, isDefinedBy, label and comment,
	 * plus seeAlso for classes in the OSLC QM namespace. findClasses fills it.
	 */
	private Map<String, Map<String, String>> qmClasses;
	/**
	 * Maps a property definition URI to predicate URI to a list of values. The lists let domains
	 * and ranges seen in several shapes accumulate under one property.
	 */
	private Map<String, Map<String, List<String>>> qmProperties;
	/**
	 * Maps an item type to one shape URI per project area, in the order the project area query
	 * returned them.
	 */
	private Map<IItemType, List<String>> resourceShapeUris;
	/**
	 * Maps a resource type reported by a lifecycle manager to the shape models it could fetch. A
	 * failed or null fetch is left out, so a list can be shorter than its URI list, or empty.
	 */
	private Map<String, List<Model>> resourceShapeModels;
	/**
	 * The last model built for each of the four namespaces. Each is reassigned whenever a request
	 * builds it.
	 */
	private OntModel qmModel;
	private OntModel rqmModel;
	private OntModel processModel;
	private OntModel lmModel;
	
	/**
	 * Handle HTTP GET requests for OSLC QM RDF vocabulary documents
	 * 
	 * @param path
	 * @param request
	 * @param resopnse
	 */
	@Override
	public synchronized void perform_GET(String path, HttpServletRequest request, HttpServletResponse resopnse){
		// Every request rebuilds all four maps from scratch, in this order, because each step
		// feeds the next. findProperties works from the URIs and fetches the shapes again itself;
		// it does not read resourceShapeModels.
		resourceShapeUris = getResourceShapeUris();
		resourceShapeModels = getAllResourceShapeModels(resourceShapeUris);
		qmClasses = findClasses(resourceShapeModels);
		qmProperties = findProperties(resourceShapeUris);
				
		// create ontology models
		try {
			// A null or empty path selects the combined document. The four known file names each
			// select one namespace. Any other path gets 404 with no body.
			if(path != null && !path.isEmpty()){
				if(path.equals("qm.rdf")){		
					// The header and closing tag frame the console echo that the create* helpers
					// print while buildOntologyModel runs. None of this printing reaches the
					// response.
					printXMLHeader();
					// The model holds only the classes whose namespace equals this one. It holds
					// the properties whose namespace equals this one or starts with the public
					// repository URL.
					qmModel = buildOntologyModel("http://open-services.net/ns/qm#", qmClasses, qmProperties);
					printClosingTag();
					writeToResponse(request, resopnse, qmModel);
				} else if(path.equals("rqm.rdf")){
					printXMLHeader();
					rqmModel = buildOntologyModel("http://galbenia.net/ns/qm/rqm#", qmClasses, qmProperties);
					printClosingTag();
					writeToResponse(request, resopnse, rqmModel);
				} else if(path.equals("rqm_process.rdf")){
					printXMLHeader();
					processModel = buildOntologyModel("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", qmClasses, qmProperties);
					printClosingTag();
					writeToResponse(request, resopnse, processModel);
				} else if(path.equals("rqm_lm.rdf")){
					printXMLHeader();
					lmModel = buildOntologyModel("http://galbenia.net/ns/qm/rqm/labmanagement#", qmClasses, qmProperties);
					printClosingTag();
					writeToResponse(request, resopnse, lmModel);
				} else {
					// no such services but don't throw exception
					resopnse.setStatus(HttpServletResponse.SC_NOT_FOUND);
				}
			} else {
				// The combined path builds all four namespace models from the same class and
				// property maps.
				printXMLHeader();
				// default representation - a model containing all sub-ontologies
				qmModel = buildOntologyModel("http://open-services.net/ns/qm#", qmClasses, qmProperties);
				rqmModel = buildOntologyModel("http://galbenia.net/ns/qm/rqm#", qmClasses, qmProperties);
				processModel = buildOntologyModel("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/", qmClasses, qmProperties);
				lmModel = buildOntologyModel("http://galbenia.net/ns/qm/rqm/labmanagement#", qmClasses, qmProperties);
				
				// The four models become sub-models of one fresh ontology model, and that model is
				// the one written to the response.
				OntModel model = createDefaultModel();
				model.addSubModel(qmModel);
				model.addSubModel(rqmModel);
				model.addSubModel(processModel);
				model.addSubModel(lmModel);
				
				printClosingTag();
				writeToResponse(request, resopnse, model);
			}
		} catch (Exception e) {
			// Any exception from shape parsing, model building or serialization ends up here. The
			// status becomes 500, and the flush below still runs.
			resopnse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
		
		// flush the output
		try {
			// Commits whatever was written. An IOException from the flush also maps to status 500.
			resopnse.flushBuffer();
		} catch (IOException e) {
			resopnse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}
	}

	
	/**
	 * Builds, for each registered item type, the list of resource shape
	 * uris of all project areas
	 * 
	 * @return
	 */
	private Map<IItemType, List<String>> getResourceShapeUris() {
		// Produces the cross product of registered item types and project areas, each pair turned
		// into a shape URI.
		IQueryService queryService = (IQueryService) getService(IQueryService.class);
		Map<IItemType, List<String>> resourceShapeUris = new HashMap<IItemType, List<String>>();
		try {
			TrsBaseContributorRegistry registry = TrsBaseContributorRegistry
					.getInstance();
			// Only the key set of the registry's type-to-contributor map is used; the contributors
			// themselves are ignored.
			Map<IItemType, ITrsBaseContributor> contributors = registry
					.getBaseContributorTypeMap();
			Set<IItemType> itemTypes = contributors.keySet();

			// Project areas are queried with a page size of 512. getAllItemsForPages merges the
			// result pages into a single list.
			IItemQueryPage page = queryService.queryItems(
					ALL_PROJECT_AREAS_QUERY, IQueryService.EMPTY_PARAMETERS,
					512);
			List<IItem> allProjectAreas = getAllItemsForPages(page);

			// Example: with 3 item types and 2 project areas, the map gets 3 entries, each holding
			// 2 URIs in project area order.
			for (IItemType itemType : itemTypes) {
				List<String> resourceShapeUriForOneItemType = new ArrayList<String>();
				for (IItem item : allProjectAreas) {
					// The cast relies on ALL_PROJECT_AREAS_QUERY returning project area items.
					IProjectArea projectArea = (IProjectArea) item;
					resourceShapeUriForOneItemType.add(createResourceShapeUri(
							projectArea, itemType));
				}
				resourceShapeUris.put(itemType,
						resourceShapeUriForOneItemType);
			}
		} catch (Exception e) {
			// A failure leaves the map holding the item types completed so far, and that partial
			// map is returned. An empty map leads to empty class and property maps, so the models
			// carry only their ontology header.
			e.printStackTrace();
		}

		return resourceShapeUris;
	}

	

	/**
	 * 
	 * This methods gets all the resource shape models from the lifecycle
	 * managers, keyed by resource type
	 * 
	 * @param resourceShapeUris
	 * @return
	 */

	private Map<String, List<Model>> getAllResourceShapeModels(Map<IItemType, List<String>> resourceShapeUris) {
		
		// Assigns the field and also returns it, so the assignment in perform_GET stores this same
		// map.
		resourceShapeModels = new HashMap<String, List<Model>>();
		for (IItemType itemType : resourceShapeUris.keySet()) {
			// An item type without a lifecycle manager gets no entry at all.
			IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(itemType);
			
			if(lifecycleManager == null){
				continue;
			}
			
			// Entries are keyed by resource type, not item type. If two item types report the same
			// resource type, the later put replaces the earlier list.
			String resourceType = lifecycleManager.getResourceType();
			
			List<String> resourceShapeUrisInOneProject = resourceShapeUris.get(itemType);
			List<Model> resourceShapeModelsInOneProject = new ArrayList<Model>();
			for (String resourceShapeUri : resourceShapeUrisInOneProject) {
				Model resourceShapeModel = null;
				
				// A failing fetch is printed and skipped, so one bad project area does not drop
				// the shapes of the others.
				try {
					resourceShapeModel = lifecycleManager.getResourceShape(createUri(resourceShapeUri));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (resourceShapeModel != null) {
					resourceShapeModelsInOneProject.add(resourceShapeModel);
				}
			}
			resourceShapeModels.put(resourceType,resourceShapeModelsInOneProject);
		}
		return resourceShapeModels;
	}


	/**
	 * Parses the resource shape models to find classes and thier attributes
	 * 
	 * @param resourceShapeModels
	 * @return
	 */
	private Map<String, Map<String, String>> findClasses(
			Map<String, List<Model>> resourceShapeModels) {

		// Replaces the field with a new map, which this method also returns.
		qmClasses = new HashMap<String, Map<String, String>>();

		for (String resourceType : resourceShapeModels.keySet()) {
			for (Model resourceShapeModel : resourceShapeModels.get(resourceType)) {
				// createResource only yields a handle for the ResourceShape type URI, used to
				// select the shape resources in this model.
				Resource type = resourceShapeModel.createResource("http://open-services.net/ns/core#ResourceShape");
				// A single shape model can hold several shapes, and each one yields one class
				// entry.
				List<Resource> shapes = resourceShapeModel
						.listResourcesWithProperty(RDF.type, type).toList();
				for (Resource shape : shapes) {

					// extract the class
					String classURI = shape
							.listProperties(
									resourceShapeModel.createProperty(
											"http://open-services.net/ns/core#", "describes")).toList()
							.get(0).getObject().asResource().getURI();

					// The class URI comes from the object of the first describes statement. If a
					// shape has no such statement, get(0) throws and perform_GET answers 500.
					Map<String, String> properties = new HashMap<String, String>();
					properties.put("http://www.w3.org/1999/02/22-rdf-syntax-ns#type",
							"http://www.w3.org/2000/01/rdf-schema#Class");

					// Splits at the later of the last '/' and '#'. For example, "x/ns#TestCase"
					// gives namespace "x/ns#" and name "TestCase".
					String namespace = getResourceNamespaceUri(classURI);

					properties.put("http://www.w3.org/2000/01/rdf-schema#isDefinedBy", namespace);
					String resourceName = getResourceName(classURI);
					properties.put("http://www.w3.org/2000/01/rdf-schema#label", resourceName);

					// The description is looked up in the message bundle by "ResourceShape" and
					// the resource name, with the "description" key.
					String description = Messages.getClientString("ResourceShape", resourceName, null, "description");
					properties.put("http://www.w3.org/2000/01/rdf-schema#comment", description);
					
					// see also
					String seeAlso = null;
					// Only classes in the OSLC QM namespace get a seeAlso, built by appending the
					// resource name to the specification anchor prefix.
					if(namespace.equals("http://open-services.net/ns/qm#")){
						seeAlso = new StringBuilder("http://open-services.net/bin/view/Main/QmSpecificationV2#Resource_").append(resourceName).toString();
						properties.put("http://www.w3.org/2000/01/rdf-schema#seeAlso", seeAlso);
					}
					
					// When several project areas or item types describe the same class URI, the
					// last entry written wins.
					qmClasses.put(classURI, properties);
				}

			}

		}
		return qmClasses;
	}

	/**
	 * Parses the resource shape models to find properties and thier attributes
	 * 
	 * @param resourceShapeUris
	 * @return
	 */
	private Map<String, Map<String, List<String>>> findProperties(Map<IItemType, List<String>> resourceShapeUris) {

		// Replaces the field; the whole map is rebuilt on each call.
		qmProperties = new HashMap<String, Map<String, List<String>>>();

		for (IItemType itemType: resourceShapeUris.keySet()) {
			
			// Item types without a lifecycle manager are skipped, as in getAllResourceShapeModels.
			IOslcLifecycleManager<?> lifecycleManager = getLifecycleManager(itemType);
			if(lifecycleManager == null){
				continue;
			}
			
			List<String> resourceShapeUrisInOneProject = resourceShapeUris.get(itemType);
			for (String resourceShapeUri : resourceShapeUrisInOneProject) {
						
				Model resourceShapeModel = null;
				
				try {
					// Shapes are fetched again from their URIs. A failed fetch is printed, and a
					// null model skips that URI.
					resourceShapeModel = lifecycleManager.getResourceShape(createUri(resourceShapeUri));
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				if (resourceShapeModel == null) {
					continue;
				}
				Resource type = resourceShapeModel.createResource("http://open-services.net/ns/core#ResourceShape");
				List<Resource> shapes = resourceShapeModel
						.listResourcesWithProperty(RDF.type, type).toList();

				for (Resource shape : shapes) {
	
					// extract the class
					String classURI = shape
							.listProperties(
									resourceShapeModel.createProperty(
											"http://open-services.net/ns/core#", "describes")).toList()
							.get(0).getObject().asResource().getURI();
	
					// finding properties
					List<Statement> objects = shape
							.listProperties(resourceShapeModel
									.createProperty("http://open-services.net/ns/core#property"))
							.toList();
					// Each oslc:property statement points to a node describing one property of the
					// class this shape describes.
					for (Statement stmt : objects) {
						Resource propertyResource = stmt.getObject().asResource();
						// Only the first propertyDefinition statement counts. A property node
						// without one makes get(0) throw.
						Statement propertyDefinitionStmt = propertyResource
								.listProperties(resourceShapeModel.createProperty(
										"http://open-services.net/ns/core#propertyDefinition")).toList().get(0);
						String propertyResourceUri = "";
						// Properties whose definition is not a URI resource are skipped entirely.
						if (propertyDefinitionStmt.getObject().isURIResource()) {
							propertyResourceUri = propertyDefinitionStmt.getObject().asResource().getURI();
	
							// The first time a definition URI is seen, its full entry is created.
							// Later sightings, from other shapes or project areas, only merge
							// domain and range.
							if (!qmProperties.containsKey(propertyResourceUri)) {
								Map<String, List<String>> aPropertyList = new HashMap<String, List<String>>();
	
								List<Statement> names = propertyResource
										.listProperties(
												resourceShapeModel.createProperty(
														"http://open-services.net/ns/core#name")).toList();
	
								// The label is the first oslc:name literal. Without a name, no
								// label key is stored.
								if (names != null && names.size() > 0) {
									String name = names.get(0).getObject()
											.asLiteral().getString();
									List<String> nameList = new ArrayList<String>();
									nameList.add(name);
									aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#label", nameList);
								}
	
								List<Statement> descs = propertyResource
										.listProperties(
												resourceShapeModel.createProperty(
														"http://purl.org/dc/terms/description")).toList();
	
								// The comment is the first dcterms:description literal, when there
								// is one.
								if (descs != null && descs.size() > 0) {
									String desc = descs.get(0).getObject().asLiteral().getString();
									List<String> descList = new ArrayList<String>();
									descList.add(desc);
									aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#comment", descList);
								}
	
								List<Statement> ranges = propertyResource
										.listProperties(
												resourceShapeModel.createProperty(
														"http://open-services.net/ns/core#range")).toList();
	
								// Every oslc:range object is kept, as its toString form, so a
								// property can carry several ranges.
								if (ranges != null && ranges.size() > 0) {
	
									List<String> rangeList = new ArrayList<String>();
									for (Statement rangeStmt : ranges) {
										String range = rangeStmt.getObject()
												.toString();
										rangeList.add(range);
									}
	
									 
									aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#range", rangeList);
								}
	
								List<Statement> valueTypes = propertyResource
										.listProperties(
												resourceShapeModel.createProperty(
														"http://open-services.net/ns/core#valueType")).toList();
								
								// If the first valueType is an XML Schema datatype, it replaces
								// the whole range list. For example, ranges [A, B] with valueType
								// xsd:string become [xsd:string]. A valueType of any other kind
								// leaves the ranges as they were.
								if (valueTypes != null && valueTypes.size() > 0) {
									String valueType = valueTypes.get(0).getObject().asResource().toString();
									// XML schema value types replace the range
									if(valueType.startsWith("http://www.w3.org/2001/XMLSchema#")){									
										List<String> valueTypeList = new ArrayList<String>();
										valueTypeList.add(valueType);
										aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#range", valueTypeList);
									} 
								}
	
								// The domain starts out as just the class described by the current
								// shape.
								List<String> domainList = new ArrayList<String>();
								domainList.add(classURI);
								aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#domain", domainList);
	
								List<String> isDefinedByList = new ArrayList<String>();
								// isDefinedBy is the namespace of the property definition URI, as
								// computed by UriUtils.
								String isDefinedBy = UriUtils.getResourceNamespaceUri(propertyResourceUri);
								isDefinedByList.add(isDefinedBy);
								aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#isDefinedBy",
										isDefinedByList);
	
								qmProperties.put(propertyResourceUri, aPropertyList);
							} else {
	
								// Merge branch: the existing entry's lists are modified in place,
								// and the puts below store the same references again.
								Map<String, List<String>> aPropertyList = qmProperties.get(propertyResourceUri);
								List<String> domainList = aPropertyList
										.get("http://www.w3.org/2000/01/rdf-schema#domain");
								// The domain acts as a set. Seeing a property under class A and
								// then class B gives [A, B], and seeing it again under A changes
								// nothing.
								if (!domainList.contains(classURI)) {
									domainList.add(classURI);
									aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#domain", domainList);
									qmProperties.put(propertyResourceUri,
											aPropertyList);
								}
	
								// range
								List<String> rangeList = aPropertyList
										.get("http://www.w3.org/2000/01/rdf-schema#range");
								// Ranges are merged only when the first sighting stored a range
								// list. The valueType override is not applied again here, so later
								// range URIs are appended even to a datatype range.
								if (rangeList != null) {
	
									List<Statement> ranges = propertyResource
											.listProperties(
													resourceShapeModel
															.createProperty(
																	"http://open-services.net/ns/core#range"))
											.toList();
	
									if (ranges != null && ranges.size() > 0) {
	
										for (Statement rangeStmt : ranges) {
											String range = rangeStmt
													.getObject().toString();
											if (!rangeList.contains(range)) {
												rangeList.add(range);
											}
										}
									}
									aPropertyList.put("http://www.w3.org/2000/01/rdf-schema#range", rangeList);
									qmProperties.put(propertyResourceUri,
											aPropertyList);
								}
							}
						}
	
					}
	
				}
			}
		}
		
		addOOTBLiterails();
		return qmProperties;
	}
	
	/**
	 * Builds a model for one namespace from the shared class and property maps. It first adds the
	 * ontology header resource for the known namespaces; any other namespace gets no header. It
	 * then adds every class and property, and createClass and createProperty decide which of them
	 * belong in this namespace.
	 */
	private OntModel buildOntologyModel(String ontologyNamespace,
			Map<String, Map<String, String>> classes,
			Map<String, Map<String, List<String>>> properties) {
		OntModel model = createDefaultModel();

		// creating an ontology resource
		if (ontologyNamespace.equals("http://open-services.net/ns/qm#")) {
			createOntologyResource(
					model,
					"http://open-services.net/ns/qm#",
					"The OSLC Quality Management(QM) Vocabulary", //$NON-NLS-1$
					"All vocabulary URIs defined in the OSLC Quality Management (QM) namespace.", //$NON-NLS-1$
					"OSLC Quality Management (QM)", //$NON-NLS-1$
					new String[] { "http://open-services.net/bin/view/Main/QmHome",//$NON-NLS-1$
							"http://open-services.net/bin/view/Main/QmSpecificationV2",//$NON-NLS-1$
							"http://open-services.net/ns/qm/qm.rdf" });//$NON-NLS-1$
		} else if (ontologyNamespace.equals("http://galbenia.net/ns/qm/rqm#")) {
			createOntologyResource(
					model,
					"http://galbenia.net/ns/qm/rqm#",
					"The Rational Quality Manager (RQM) Vocabulary", //$NON-NLS-1$
					"All vocabulary URIs defined in the Rational Quality Manager (RQM) namespace.", //$NON-NLS-1$
					"Rational Quality Manager", //$NON-NLS-1$
					new String[] {
							"http://galbenia.net/projects/rational-quality-manager/",//$NON-NLS-1$
							"http://galbenia.net/",//$NON-NLS-1$
							"http://galbenia.net/ns/rqm_qm/rqm.rdf" });//$NON-NLS-1$
		} else if (ontologyNamespace.equals("http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/")) {
			createOntologyResource(
					model,
					"http://galbenia.net/xmlns/prod/jazz/rqm/process/1.0/",
					"The Rational Quality Manager Process Vocabulary", //$NON-NLS-1$
					"All vocabulary URIs defined in the Rational Quality Manager Process namespace.", //$NON-NLS-1$
					"Rational Quality Manager Process", //$NON-NLS-1$
					new String[] {
							"http://galbenia.net/projects/rational-quality-manager/",//$NON-NLS-1$
							"http://galbenia.net/",//$NON-NLS-1$
							"http://galbenia.net/ns/rqm_qm/rqm_process.rdf" });//$NON-NLS-1$
		}else if (ontologyNamespace.endsWith("http://galbenia.net/ns/qm/rqm/labmanagement#")) {
			createOntologyResource(
					model,
					"http://galbenia.net/ns/qm/rqm/labmanagement#",
					"Rational Quality Manager Lab Management Vocabulary", //$NON-NLS-1$
					"All vocabulary URIs defined in the Rational Quality Manager (RQM) Lab Management namespace.", //$NON-NLS-1$
					"Rational Quality Manager Lab Management", //$NON-NLS-1$
					new String[] {
							"http://galbenia.net/projects/rational-quality-manager/",//$NON-NLS-1$
							"http://galbenia.net/",//$NON-NLS-1$
							"http://galbenia.net/ns/rqm_qm/rqm_lm.rdf" });//$NON-NLS-1$
		}

		// class
		for (String classUri : classes.keySet()) {
			// The namespace is recomputed from the class URI. createClass compares it with
			// ontologyNamespace to decide whether to include the class.
			String namespace = UriUtils.getResourceNamespaceUri(classUri);
			String resourceName = UriUtils.getResourceName(classUri);
			Map<String, String> props = classes.get(classUri);
			String description = props.get("http://www.w3.org/2000/01/rdf-schema#comment");
			String seeAlso = props.get("http://www.w3.org/2000/01/rdf-schema#seeAlso");
			String isDefinedBy = props.get("http://www.w3.org/2000/01/rdf-schema#isDefinedBy"); 
			createClass(model, ontologyNamespace, namespace, resourceName, isDefinedBy,
					description, seeAlso);
		}

		// properties
		for (String propertyUri : properties.keySet()) {
			String namespace = UriUtils.getResourceNamespaceUri(propertyUri);
			Map<String, List<String>> props = properties.get(propertyUri);
			// The label becomes the local name in createProperty. For example, namespace "x#" with
			// label "title" gives "x#title", so a name that differs from the definition's local
			// part yields a different URI.
			String label = props.get("http://www.w3.org/2000/01/rdf-schema#label").get(0);		// first label
			List<String> commentList = props.get("http://www.w3.org/2000/01/rdf-schema#comment");
			String comment = null;
			if(commentList != null && commentList.size() > 0){
				// Only the first comment is used; a property without one gets no comment.
				comment = props.get("http://www.w3.org/2000/01/rdf-schema#comment").get(0);
			}
			String isDefinedBy = props.get("http://www.w3.org/2000/01/rdf-schema#isDefinedBy").get(0); 
			List<String> ranges = props.get("http://www.w3.org/2000/01/rdf-schema#range");
			List<String> domains = props.get("http://www.w3.org/2000/01/rdf-schema#domain");
			// findProperties stores no seeAlso key, so this is null and createProperty adds
			// nothing for it.
			List<String> seeAlsos = props.get("http://www.w3.org/2000/01/rdf-schema#seeAlso");

			createProperty(model, ontologyNamespace, namespace, isDefinedBy, label,
					comment, ranges, domains, seeAlsos);
		}

		return model;
	}

	private void writeToResponse(HttpServletRequest request, HttpServletResponse resopnse, OntModel model) throws IOException {
		// serialise data based on what the client is accepting.
		String contentTypeValue = request.getHeader("Accept"); 
		String format = "";
		if(contentTypeValue != null && contentTypeValue.equals("application/xml")){
			format = "RDF/XML-ABBREV";
		}else if(contentTypeValue != null && contentTypeValue.equals("text/turtle")){
			format = "TURTLE";
		}else{
			//default
			format = "RDF/XML";
			contentTypeValue = "application/rdf+xml";   //$NON-NLS-1$
		}
	
		// The encoding and Content-Type are set before the output stream is obtained and written.
		resopnse.setCharacterEncoding("UTF-8");
		resopnse.setHeader("Content-Type", contentTypeValue);
	
		// serialise the model to the servlet output stream
		RDFWriter rdfWriter = model.getWriter(format);
		// A null base means resource URIs are written in full, not relative to any base.
		rdfWriter.write(model, resopnse.getOutputStream(), null);
	
		// done
		resopnse.getOutputStream().flush();
		// The 200 status is set only after the body has been written and flushed.
		resopnse.setStatus(HttpServletResponse.SC_OK);
	}


	@SuppressWarnings("deprecation")
	private OntModel createDefaultModel(){
		
		// An in-memory model using the RDFS profile. The prefixes registered below are used by the
		// writers for the abbreviated output.
		OntModel model = ModelFactory.createOntologyModel(OntModelSpec.RDFS_MEM);
		
		// namespaces
		model.setNsPrefix("rdf", "http://www.w3.org/1999/02/22-rdf-syntax-ns#");
		model.setNsPrefix("rdfs", "http://www.w3.org/2000/01/rdf-schema#");
		model.setNsPrefix("dcterms", "http://purl.org/dc/terms/");
		model.setNsPrefix("owl", "http://www.w3.org/2002/07/owl#");

		return model;
	}
	
	
	/**
	 * Adds the owl:Ontology resource for a namespace with its dcterms title and description,
	 * label, and one seeAlso per non-empty entry, then echoes the same content to standard output.
	 */
	private OntModel createOntologyResource(OntModel model, String namespace, String title,
			String desc, String label, String[] seeAlsos) {
		
		OntResource resource = model.createOntResource(namespace);
		resource.addRDFType(model.createResource("http://www.w3.org/2002/07/owl#Ontology"));
		resource.addProperty(
				model.createProperty("http://purl.org/dc/terms/", "title"), title);
		resource.addProperty(
				model.createProperty("http://purl.org/dc/terms/", "description"), desc);
		resource.addLabel(model.createLiteral(label));
		for (String seeAlso : seeAlsos) {
			if(seeAlso != null && !seeAlso.isEmpty()){
				resource.addSeeAlso(model.createResource(seeAlso));
			}
		}

		// For printing
		System.out.println(new StringBuilder("<owl:Ontology rdf:about=\"")
				.append(namespace).append("\">").toString());
		System.out.println(new StringBuilder(" <rdfs:label>").append(label)
				.append("</rdfs:label>").toString());
		System.out.println(new StringBuilder(" <dcterms:title>").append(title)
				.append("</dcters:title>").toString());
		System.out.println(new StringBuilder(" <dcterms:description>")
				.append(desc).append("</dcterms:description>").toString());

		for (String seeAlso : seeAlsos) {
			System.out.println(new StringBuilder(" <rdfs:seeAlso rdf:resource=\"")
							.append(seeAlso).append("\"/>")
							.toString());
		}
		System.out.println("</owl:Ontology>");
		return model;
	}

	/**
	 * Returns the model unchanged for a class outside the requested namespace, so each namespace
	 * model holds only its own classes. The class URI is the namespace plus the name. For example,
	 * "x/ns#" and "TestCase" rebuild "x/ns#TestCase".
	 */
	private OntModel createClass(OntModel model, String ontologyNamespace, String namespace, String className,
			String isDefinedBy, String comment, String seeAlso) {

		if (!namespace.equals(ontologyNamespace)) {
			return model;
		}

		OntClass ontClass = model.createClass(new StringBuilder(namespace).append(className).toString());
		ontClass.addLabel(model.createLiteral(className));
		// isDefinedBy comes from the class entry. The console echo below prints the recomputed
		// namespace instead.
		ontClass.addIsDefinedBy(model.createResource(isDefinedBy));

		// Empty comments and seeAlso values are skipped in both the model and the echo.
		if (comment != null && !comment.isEmpty()) {
			ontClass.addComment(model.createLiteral(comment));
		}
		if (seeAlso != null && !seeAlso.isEmpty()) {
			ontClass.addSeeAlso(model.createResource(seeAlso));
		}

		// For printing
		System.out.println(new StringBuilder("<rdfs:Class rdf:about=\"").append(ontClass.getURI()).append("\">").toString());
		System.out.println(new StringBuilder("  <rdfs:label>").append(className).append("</rdfs:label>").toString());
		
		if(comment != null && !comment.isEmpty()){
			System.out.println(new StringBuilder("  <rdfs:comment>").append(comment).append("</rdfs:comment>").toString());
		}

		System.out.println(new StringBuilder("  <rdfs:isDefinedBy rdf:resource=\"").append(namespace).append("\"/>").toString());

		if (seeAlso != null && !seeAlso.isEmpty()) {
			System.out.println(new StringBuilder("  <rdfs:seeAlso rdf:resource=\"").append(seeAlso).append("\"/>").toString());
		}
		
		System.out.println("</rdfs:Class>");

		return model;
	}

	/**
	 * Adds a property to the model if its namespace equals the requested one or starts with the
	 * public repository URL. Properties of the second kind therefore appear in every namespace
	 * model, including the combined one four times over.
	 */
	private OntModel createProperty(OntModel model, String ontologyNamespace, String namespace, String isDefinedBy,String propertyName,
			String comment, List<String> ranges, List<String> domains,
			List<String> seeAlsos) {
		
		if (namespace.equals(ontologyNamespace) || namespace.startsWith(getPublicRepositoryURL())) {

			// The property URI is the namespace plus the label, not necessarily the definition URI
			// it was found under.
			OntProperty ontProperty = model
					.createOntProperty(new StringBuilder(namespace).append(propertyName).toString());
			ontProperty.addProperty(RDF.type, model.createResource("http://www.w3.org/1999/02/22-rdf-syntax-ns#Property"));
			ontProperty.addLabel(model.createLiteral(propertyName));
			ontProperty.addIsDefinedBy(model.createResource(isDefinedBy));

			if (comment != null && !comment.isEmpty()) {
				ontProperty.addComment(model.createLiteral(comment));
			}
			if (ranges != null && ranges.size() > 0) {
				// Null or empty range, domain and seeAlso entries are skipped one by one; the rest
				// are added as resources.
				for (String range : ranges) {
					if (range != null && !range.isEmpty()) {
						ontProperty.addRange(model.createResource(range));
					}
				}
			}
			if (domains != null && domains.size() > 0) {
				for (String domain : domains) {
					if (domain != null && !domain.isEmpty()) {
						ontProperty.addDomain(model.createResource(domain));
					}
				}
			}
			if (seeAlsos != null && seeAlsos.size() > 0) {
				for (String seeAlso : seeAlsos) {
					if (seeAlso != null && !seeAlso.isEmpty()) {
						ontProperty.addSeeAlso(model.createResource(seeAlso));
					}
				}
			}
			
			// For printing
			System.out.println(new StringBuilder("<rdf:Property rdf:about=\"").append(ontProperty.getURI()).append("\">").toString());
			System.out.println(new StringBuilder("  <rdfs:label>").append(propertyName).append("</rdfs:label>").toString());
			if(comment != null && !comment.isEmpty()){
				System.out.println(new StringBuilder("  <rdfs:comment>").append(comment).append("</rdfs:comment>").toString());
			}
			System.out.println(new StringBuilder("  <rdfs:isDefinedBy rdf:resource=\"").append(namespace).append("\"/>").toString());
			if (ranges != null && ranges.size() > 0) {
				for (String range : ranges) {
					if (range != null && !range.isEmpty()) {
						System.out.println(new StringBuilder("  <rdfs:range rdf:resource=\"").append(range).append("\"/>").toString());
					}
				}
			}
			if (domains != null && domains.size() > 0) {
				for (String domain : domains) {
					if (domain != null && !domain.isEmpty()) {
						System.out.println(new StringBuilder("  <rdfs:domain rdf:resource=\"").append(domain).append("\"/>").toString());
					}
				}
			}
			if (seeAlsos != null && seeAlsos.size() > 0) {
				for (String seeAlso : seeAlsos) {
					if (seeAlso != null && !seeAlso.isEmpty()) {
						System.out.println(new StringBuilder("  <rdfs:seeAlso rdf:resource=\"").append(seeAlso).append("\"/>").toString());
					}
				}
			}

			System.out.println("</rdfs:Property>");
			
		}

		return model;
	}
		
	/**
	 * Returns a String which is a valid namespace URI, given some resource URI.
	 * i.e., everything up to and including the last '/' or '#'
	 */
	private static String getResourceNamespaceUri(String resourceTypeUri){
		// Uses whichever of the last '/' and the last '#' comes later. "a/b#C" gives "a/b#" (hash
		// at 3, slash at 1), and "a#b/C" gives "a#b/". A null input, or one with neither
		// character, is returned unchanged.
		if(resourceTypeUri != null){
			int delimiterIndex = -1;
			int lastSlashIndex = resourceTypeUri.lastIndexOf('/');
			int lastHashIndex = resourceTypeUri.lastIndexOf('#');
			if(lastHashIndex > lastSlashIndex){
				delimiterIndex = lastHashIndex;
			}else{
				delimiterIndex = lastSlashIndex;
			}
			if(delimiterIndex != -1){
				return resourceTypeUri.substring(0, delimiterIndex + 1);
			}
		}
		return resourceTypeUri;
	}

	private static String getResourceName(String resourceTypeUri){
		// The counterpart of getResourceNamespaceUri, returning the text after the same delimiter.
		// "a/b#C" gives "C". A null input, or one with no delimiter, is returned whole.
		if(resourceTypeUri != null){
			int delimiterIndex = -1;
			int lastSlashIndex = resourceTypeUri.lastIndexOf('/');
			int lastHashIndex = resourceTypeUri.lastIndexOf('#');
			if(lastHashIndex > lastSlashIndex){
				delimiterIndex = lastHashIndex;
			}else{
				delimiterIndex = lastSlashIndex;
			}
			if(delimiterIndex != -1){
				return resourceTypeUri.substring(delimiterIndex + 1);
			}
		}
		return resourceTypeUri;
	}
	
	private void printXMLHeader(){
		// Writes only to standard output. It opens the rdf:RDF element whose content the create*
		// helpers print.
		System.out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		System.out.println("<rdf:RDF");
		System.out.println(" xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"");
		System.out.println(" xmlns:dcterms=\"http://purl.org/dc/terms/\"");
		System.out.println(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema#\"");
		System.out.println(" xmlns:rdfs=\"http://www.w3.org/2000/01/rdf-schema#\"");
		System.out.println(" xmlns:owl=\"http://www.w3.org/2002/07/owl#\">");
	}
	
	private void printClosingTag(){
		System.out.println("</rdf:RDF>");
	}
	
	private void addOOTBLiterails() {
		//nothing to do
	}
	
	@Override
	public String getServiceAlias() {
		// The alias this service is registered under.
		return "oslc_qm";
	}

	@Override
	public String getVersion() {
		// The OSLC version this service reports.
		return "2.0";
	}


	@Override
	public String getOslcNamespaceURI() {
		return null;
	}


	@Override
	protected String getCatalogTitle() {
		return null;
	}

}
