/*
 * Migrates one repository's resources to the layout of the next version, one resource at a time,
 * by editing each resource's Jena model or XML document in place and recording human-readable
 * notes on its MigrationResource. Comment and view documents go to the shared XML handling in the
 * base class. Review, link, bookmark, resource and type models each get their own URI and value
 * rewrites. Most rewrites either swap a source base URI for the matching target base, or cut a URI
 * down to its last two path segments behind "../". The resource and type passes consult the
 * project type system through httpContext, and the bookmark pass also updates parents on the
 * server through BookmarkUtil.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.Document;

public class RRSM7AtoRRSM8MigrationDelegate extends BaseMigrationDelegate
{
	/**
	 * Used only to log the exception from the validation round trip in processResourceModel.
	 */
	static final Log log = LogFactory.getLog(RRSM7AtoRRSM8MigrationDelegate.class);

	/**
	 * The base class keeps the four base URIs. The fronting pair drives the review, link and
	 * bookmark rewrites, and the repository pair drives the value rewrites in
	 * changeLiteralToResource.
	 */
	public RRSM7AtoRRSM8MigrationDelegate(IInternalHttpServiceExecutionContext httpContext, String sourceRepositoryBaseUri, String targetRepositoryBaseUri, String sourceFrontingBaseUri, String targetFrontingBaseUri) {
		super(httpContext, sourceRepositoryBaseUri, targetRepositoryBaseUri, sourceFrontingBaseUri, targetFrontingBaseUri);
	}

	/**
	 * Records the validation note only when validatedDocument returns one, and runs the generic
	 * XML rewrite afterwards whether or not validation changed anything.
	 */
	@Override
	public void processCommentDocument(Document resourceDocument, BaseMigrationCommand.MigrationResource migrationResource) {

		String validationChange = validatedDocument(resourceDocument, migrationResource);
		if (validationChange != null)
			migrationResource.addChange(validationChange);
		processGenericXml(resourceDocument, migrationResource);				
	}

	/**
	 * View documents need only the generic XML rewrite shared with comments.
	 */
	@Override
	public void processViewDocument(Document resourceDocument, BaseMigrationCommand.MigrationResource migrationResource) {

		processGenericXml(resourceDocument, migrationResource);
	}
	
	/**
	 * Points every statement object, resource or literal, whose text starts with the source
	 * fronting base at the target fronting base instead, so <source>/resources/R1 becomes
	 * <target>/resources/R1. String.replace swaps every occurrence, not only the leading one. New
	 * values are gathered first and applied after the scan, because changing a Jena model while
	 * one of its iterators is open fails.
	 */
	@Override
	public void processReviewModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {
		
		StmtIterator stmtIterator = resourceModel.listStatements();
		Map<Statement, String> newResourceValues = new HashMap<Statement, String>();
		Map<Statement, String> newLiteralValues = new HashMap<Statement, String>();
		
		while (stmtIterator.hasNext()) {
			Statement statement = stmtIterator.next();
			if (statement.getObject().isResource()) {
				String uri = statement.getObject().asResource().getURI();
				// Blank nodes have a null URI and are skipped.
				if (uri != null && uri.startsWith(sourceFrontingBaseUri)) {
					uri = uri.replace(sourceFrontingBaseUri, targetFrontingBaseUri);
					newResourceValues.put(statement, uri);
					// One note is added per rewritten statement, so a single review can record the
					// same note many times.
					migrationResource.addChange("Changed rdf:Resource URI.");
					continue;
				}
			} else if (statement.getObject().isLiteral()) {
				String uri = statement.getObject().asLiteral().getString();
				System.out.println(uri);
				if (uri != null && uri.startsWith(sourceFrontingBaseUri)) {
					uri = uri.replace(sourceFrontingBaseUri, targetFrontingBaseUri);
					newLiteralValues.put(statement, uri);
					migrationResource.addChange("Changed rdf:Literal URI.");
					continue;
				}
			}
		}
		
		// Resource objects are rebuilt as resources so they stay URI nodes, while literal objects
		// below are written back as strings.
		for (Statement statement : newResourceValues.keySet()) {
			statement.changeObject(resourceModel.createResource(newResourceValues.get(statement)));
		}
		
		for (Statement statement : newLiteralValues.keySet()) {
			statement.changeObject(newLiteralValues.get(statement));
		}		
	}
	
	/**
	 * Treats every resource carrying rdf:subject as a reified link. Any subject, predicate or
	 * object URI containing the source fronting base, anywhere in the URI, is cut to its last two
	 * path segments: <source>/resources/R1 becomes ../resources/R1. Updates for each property are
	 * applied only after that property's iterator is drained.
	 */
	@Override
    public void processLinkModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {
		
		Property[] uriProperties = {RDF.subject, RDF.predicate, RDF.object};
		
		ResIterator resIterator = resourceModel.listResourcesWithProperty(RDF.subject);
		while (resIterator.hasNext()) {
			Resource r = resIterator.next();
			
			for (Property property : uriProperties) {
								
				StmtIterator stmtIterator = r.listProperties(property);
				Map<Statement, String> updates = new HashMap<Statement, String>();
				while (stmtIterator.hasNext()) {
					Statement stmt = stmtIterator.next();
					String sourceUrl = stmt.getObject().asResource().getURI();
					if (sourceUrl.contains(sourceFrontingBaseUri)) {
						String[] segments = sourceUrl.split("/");
						String resourceUrl = "../" + segments[segments.length - 2] + "/" + segments[segments.length - 1];
						updates.put(stmt, resourceUrl);
						migrationResource.addChange("Relativised URLs for link representations");
					}
				}
				for (Statement statement : updates.keySet()) {
					statement.changeObject(resourceModel.createResource(updates.get(statement)));
				}
			}
		}
	}
	
	/**
	 * Needs describedMap to hold a resourceContext entry. First every containedResource target is
	 * re-parented on the server to this bookmark folder, then each parent link in the model is
	 * made relative. A failure from BookmarkUtil is wrapped in a RuntimeException, which stops the
	 * remaining bookmarks.
	 */
	@Override
	public void processBookmarkModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource){
		
		/***
		 * Read the contained resources in the model and update the parent annotation on each referenced resource
		 */
		String[] resourceUriSegments = migrationResource.resourceUri.split("\\?");
		// The folder id is the last path segment before any query, so .../folders/F1?x=1 gives F1
		// and a folder URL of <target>/folders/F1.
		String folderId = resourceUriSegments[0].substring(resourceUriSegments[0].lastIndexOf('/') + 1);
		String folderUrl = targetFrontingBaseUri + "/folders/" + folderId;
			
		Property containedResourceProperty = resourceModel.createProperty("http://com.ibm.rdm/navigation#containedResource");
		ResIterator resIterator = resourceModel.listResourcesWithProperty(containedResourceProperty);
		while (resIterator.hasNext()) {
			Resource r = resIterator.next();
			
			StmtIterator stmtIterator = r.listProperties(containedResourceProperty);
			while (stmtIterator.hasNext()) {
				Statement stmt = stmtIterator.next();
				String sourceUrl = stmt.getObject().asResource().getURI();
				
				String[] segments = sourceUrl.split("/");
				// The contained resource is addressed on the target fronting base by its last two
				// segments, so <source>/resources/R1 becomes <target>/resources/R1.
				String resourceUrl = targetFrontingBaseUri + "/" + segments[segments.length - 2] + "/" + segments[segments.length - 1];
				
				String resourceContext = migrationResource.describedMap.get("resourceContext").getValue();
				// Contexts whose value contains PUBLIC are not re-parented and record no change.
				if (resourceContext.contains("PUBLIC")){
					System.out.println();
				}else {
					
					// A new ProjectContext is built from the context string for each contained
					// resource.
					ProjectContext projectContext = new ProjectContext(resourceContext);
					try {
						
						BookmarkUtil.updateParent(resourceUrl, folderUrl, httpContext, projectContext);
						migrationResource.addChange("Updated bookmark.");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}			
			}
		}		
		
		// Parent links are relativised the same way as link URIs, so .../x/y becomes ../x/y, with
		// one note per rewritten statement. No base check is made here, so every parent value is
		// rewritten.
		Property parentProperty = resourceModel.createProperty("http://com.ibm.rdm/navigation#parent");
		ResIterator parentResourceIterator = resourceModel.listResourcesWithProperty(parentProperty);
		while (parentResourceIterator.hasNext()) {
			Resource r = parentResourceIterator.next();
			
			StmtIterator stmtIterator = r.listProperties(parentProperty);
			Map<Statement, String> updates = new HashMap<Statement, String>();
			while (stmtIterator.hasNext()) {
				Statement stmt = stmtIterator.next();
				String sourceUrl = stmt.getObject().asResource().getURI();
				
				String[] segments = sourceUrl.split("/");
				String resourceUrl = "../" + segments[segments.length - 2] + "/" + segments[segments.length - 1];
				
				updates.put(stmt, resourceUrl);
			}
			for (Statement statement : updates.keySet()) {
				statement.changeObject(resourceModel.createResource(updates.get(statement)));
				migrationResource.addChange("Relativised parent URL.");
			}
		}
	}

	/**
	 * Folder models are left untouched by this step.
	 */
	public void processFolderModel(String resourceUri, Model resourceModel, Map<String, DescribeEntry> describedMap){}
	
	/**
	 * Runs two passes. First the model is serialized to abbreviated RDF/XML and sent through
	 * doXhtmlValidation; a 200 reply replaces the model with the returned document, while a
	 * non-200 reply or any exception records its text as a change and the second pass still runs.
	 * Then every attribute value node, meaning a resource with hasAttrDef, is retyped from its
	 * attribute definition and type in the project type system, and a failure there is wrapped in
	 * a RuntimeException.
	 */
	@Override
	public void processResourceModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {

		try {
		
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			resourceModel.getWriter("RDF/XML-ABBREV").write(resourceModel, byteArrayOutputStream, "RDF/XML-ABBREV");

			HttpResponse requestResponse = doXhtmlValidation(migrationResource.resourceUri, HttpContentTypes.RdfXml.getMimeType(), byteArrayOutputStream.toByteArray());
			HttpEntity responseEntity = requestResponse.getEntity();
			InputStream inputStream = responseEntity.getContent();

			// On a non-200 status the body is the error text. It is recorded and the model is kept
			// as it is.
			if (200 != requestResponse.getStatusLine().getStatusCode()){

				// The error body is decoded with the platform default charset, unlike the UTF-8
				// success body.
				String errorMessage = new String(StreamUtil.toBytes(inputStream));
				migrationResource.addChange(errorMessage);
			} else {

				byte[] bytes = StreamUtil.toBytes(inputStream);
				String html = new String(bytes, CharSet.Utf8.getJavaCanonicalForm());
				
				// make type references relative
				html = html.replaceAll("\"types/","\"../types/");
							
				// The old statements are cleared before parsing so the returned document replaces
				// the model rather than merging into it. resourceUri is the base for any relative
				// URIs in it.
				resourceModel.removeAll();
				resourceModel.read(new ByteArrayInputStream(html.getBytes(CharSet.Utf8.getJavaCanonicalForm())), migrationResource.resourceUri,"RDF/XML-ABBREV");
			}
		} catch (Exception e) {
			log.error(e);
			migrationResource.addChange(e.getMessage());
		}
		
		ResIterator resourceIterator = resourceModel.listResourcesWithProperty(RRMType.hasAttrDef);
		
		// Needs describedMap to hold resourceContext. The type system is looked up once for all
		// value nodes.
		IProjectTypeSystem projectTypeSystem = httpContext.getProjectTypeSystem(migrationResource.describedMap.get("resourceContext").getValue());
		
		while (resourceIterator.hasNext()) {
			
			Resource resource = resourceIterator.next();
			
			// attrDefStmt is never null, since the iterator only yields resources with hasAttrDef.
			// If there are several rdf:value statements, valueStmt is just one of them.
			Statement attrDefStmt = resource.getProperty(RRMType.hasAttrDef);
			Statement valueStmt = resource.getProperty(RDF.value);
			String attrDefUri = attrDefStmt.getObject().asResource().getURI();
			
			String change = null;
			try {
				
				Model attrTypeModel = projectTypeSystem.getAttributeTypeFromAttributeDefinitionRange(httpContext, attrDefUri).getModel();
				RRMType.WellKnownAttributeDefinition knownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(httpContext, null, attrDefUri);
				RRMType.WellKnownAttributeType knownAttributeType = projectTypeSystem.getWellKnownAttributeType(httpContext, null, attrTypeModel); 
				
				// The Identifier definition forces its value to xsd:int, whatever attribute type
				// is found below.
				if (knownAttributeDefinition != null) {
				
					switch (knownAttributeDefinition) {
					
					case Identifier:
						change = addDataTypeToValue(resource, valueStmt, RRMType.WellKnownAttributeType.Integer);
						if (change != null)
							migrationResource.addChange(change);
						break;
				
					}
				}
			
				if (knownAttributeType != null) {

					// User and ArtifactFormats values must become resources. Every other type
					// gains a datatype only when its literal has none, and addDataTypeToValue
					// handles just Integer, so other types record nothing.
					switch (knownAttributeType){
						case User:
						case ArtifactFormats:
							change = changeLiteralToResource(resource, valueStmt);
							if (change != null) {
								migrationResource.addChange(change);
							}
						break;
	
						default:
							if (valueStmt.getObject().isLiteral()) {
								RDFDatatype datatype = valueStmt.getObject().asLiteral().getDatatype();
								if (datatype == null) {
									change = addDataTypeToValue(resource, valueStmt, knownAttributeType);
									if (change != null) {
										migrationResource.addChange(change);
									}
								}
							}
						break;
					}

				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	/**
	 * When the type is Integer and the literal is not already xsd:int, replaces a literal
	 * rdf:value with an xsd:int one, so untyped "42" becomes "42"^^xsd:int, and returns a note
	 * naming the resource. Returns null for non-literals, other types or literals already typed. A
	 * lexical form that Integer.parseInt rejects throws NumberFormatException to the caller.
	 */
	private String addDataTypeToValue(Resource resource, Statement valueStmt, RRMType.WellKnownAttributeType knownAttributeType) throws Exception {
		
		if (valueStmt.getObject().isLiteral()) {
			
			Literal literal = valueStmt.getObject().asLiteral();
			RDFDatatype datatype = literal.getDatatype();
			
			switch ((knownAttributeType)){
				
				case Integer:
					if (XSDDatatype.XSDint != datatype) {
						valueStmt.remove();
						resource.addProperty(RDF.value, resource.getModel().createTypedLiteral(Integer.parseInt(literal.getString()), XSDDatatype.XSDint));
						return NLS.bind("Changed rdf:value's rdf:dataType for: {0}", resource.getURI());
					}
				break;
				
			}
		}
		return null;
	}
	
	/**
	 * Turns a literal into a resource under rdf:value, with the source repository base swapped for
	 * the target one, and returns a note indented by two spaces that names the subject. The new
	 * statement is always rdf:value, whatever the old predicate was. A resource object only gets
	 * its base swapped in place and returns null, so no note is recorded for it.
	 */
	private String changeLiteralToResource(Resource resource, Statement valueStmt) throws Exception {
		
		if (valueStmt.getObject().isLiteral()) {
			
			valueStmt.remove();
			// Reading the object after remove works because the removed Statement still holds its
			// subject and object.
			String literalValue = valueStmt.getObject().asLiteral().getString();
			
			literalValue = literalValue.replace(sourceRepositoryBaseUri, targetRepositoryBaseUri);

			resource.addProperty(RDF.value, resource.getModel().createResource(literalValue));
			return new StringBuilder().append("  ").append(NLS.bind("Changed rdf:literal to rdf:resource for: {0}", valueStmt.getSubject().getURI())).toString();

		} else if (valueStmt.getObject().isResource()) {
			
			String resourceUri = valueStmt.getObject().asResource().getURI();
			if (resourceUri.contains(sourceRepositoryBaseUri)) {
				resourceUri = resourceUri.replace(sourceRepositoryBaseUri, targetRepositoryBaseUri);
				valueStmt.changeObject(resource.getModel().createResource(resourceUri));
			}			
		}
		return null;
	}
	
	/**
	 * Needs resourceContext in describedMap. First it turns http literal values of defaultValue
	 * and rdf:value on attribute definitions into resources. Then, on each object type, it moves
	 * system attributes from hasAttribute to hasSystemAttribute and rewrites attributeOrdering
	 * entries relative to ../types/. Any exception, including one from the type system, is wrapped
	 * in a RuntimeException and stops the rest.
	 */
	@Override
	public void processTypeModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {
		
			IProjectTypeSystem projectTypeSystem = httpContext.getProjectTypeSystem(migrationResource.describedMap.get("resourceContext").getValue());
			
			Property[] attributeDefinitionLiteralProperties = {RRMType.defaultValue, RDF.value};

			ResIterator resourceIterator = resourceModel.listResourcesWithProperty(RRMType.defaultValue);
			
			try {
				
				while (resourceIterator.hasNext()) {
					Resource resource = resourceIterator.next();
					
					Statement typeStatement = resource.getProperty(RDF.type);
					// Only the rdf:type that getProperty returns is checked; resources of any
					// other type are skipped.
					if (!typeStatement.getObject().asResource().getURI().equals(RRMType.RmType.AttributeDefinition.getResource().getURI())) {
						continue;
					}
					
					Map<Statement, String> newValues = new HashMap<Statement, String>();
					for (Property property : attributeDefinitionLiteralProperties) {
						
						StmtIterator stmtIterator = resource.listProperties(property);
						while (stmtIterator.hasNext()){
							Statement defaultValueStatement = stmtIterator.next();
							// only update the url if its an http address and not already updated
							if (defaultValueStatement.getObject().isLiteral()) {
								String uri = defaultValueStatement.getLiteral().getString();
								// A literal such as <base>/types/A1 maps to ../types/A1 in
								// newValues.
								if (uri.startsWith("http")) {
									String relativeUri = "../types/" + uri.substring(uri.lastIndexOf('/')+1);
									newValues.put(defaultValueStatement, relativeUri);
								}
							}
						}
					}
					// changeLiteralToResource works from each statement's own literal, swapping
					// the repository base, and adds the result under rdf:value. The map value is
					// not passed on.
					for (Statement statement : newValues.keySet()) {
						String change = changeLiteralToResource(resource, statement);
						if (change != null)
							migrationResource.addChange(change);
					}
				}
				
				ResIterator attributeResourceIterator = resourceModel.listResourcesWithProperty(RRMType.hasAttribute);
			
				while (attributeResourceIterator.hasNext()){
				
					Resource resource = attributeResourceIterator.next();				
					// only process objectTypes
					Statement typeStatement = resource.getProperty(RDF.type);
					if (!typeStatement.getObject().asResource().getURI().equals(RRMType.RmType.ObjectType.getResource().getURI()))
						continue;
										
					StmtIterator stmtIterator = resource.listProperties(RRMType.hasAttribute);
					List<Statement> systemAttributeStatements = new ArrayList<Statement>();
					
					// test if attribute is a system attribute and if so, move it from hasAttribute to hasSystemAttribute
					while (stmtIterator.hasNext()) {
						Statement hasAttributeStatement = stmtIterator.next();
						String attributeUri = hasAttributeStatement.getObject().asResource().getURI();
						
						try {
							
							RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.getWellKnownAttributeDefinition(httpContext, null, attributeUri);
							
							if (wellKnownAttributeDefinition != null) {
							
								// Creator, CreatedOn, Contributor, Identifier and ModifiedOn count
								// as system attributes; all others stay under hasAttribute.
								switch (wellKnownAttributeDefinition){
									case Creator:
									case CreatedOn:
									case Contributor:
									case Identifier:
									case ModifiedOn:
										systemAttributeStatements.add(hasAttributeStatement);
										break;
								}
							}
						
							
						} catch (Exception e) {
							throw e;
						}
					}
					
					// Moves happen after the iterator is drained, with one note per moved
					// attribute naming the migrated resource.
					for (Statement hasAttributeStatement : systemAttributeStatements) {
						hasAttributeStatement.remove();
						resource.addProperty(RRMType.hasSystemAttribute, hasAttributeStatement.getObject().asResource());
						
						migrationResource.addChange("  " + NLS.bind("Changed hasAttribute to hasSystemAttribute for: {0}", migrationResource.resourceUri));
					}
					

					StmtIterator stmtIterator0 = resource.listProperties(RRMType.attributeOrdering);
					Map<Statement, String> newValues = new HashMap<Statement, String>();
					while (stmtIterator0.hasNext()){
						Statement attributeOrdering = stmtIterator0.next();
						
						// Each entry keeps only the text after its last '/' and gains ../types/,
						// so "<base>/types/A1,<base>/types/A2" becomes "../types/A1,../types/A2".
						// An entry with no '/' is kept whole behind the prefix.
						String uris[] = attributeOrdering.getLiteral().getString().split("\\,");
						
						// split the comma separated urls and make each one relative to ../types/
						StringBuilder stringBuilder = new StringBuilder();
				        for (int i = 0; i < uris.length; i++){
				        	stringBuilder.append("../types/");
				        	stringBuilder.append(uris[i].substring(uris[i].lastIndexOf('/') + 1));
				        	// avoid appending comma char on last element of array
				        	if (i < uris.length -1)
				        		stringBuilder.append(",");
				        }

				        newValues.put(attributeOrdering, stringBuilder.toString());
					}
					 
					for (Statement statement : newValues.keySet()) {
						statement.changeObject(newValues.get(statement));
					}
					
					// Recorded once per object type, whether or not any ordering statement
					// existed.
					migrationResource.addChange("  " + "Updated attribute ordering");
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
