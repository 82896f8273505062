/*
 * Migrates repository resources by one schema step, one resource model or document per call. View
 * documents lose client-only statements, and their XML gridColumn children become an RDF sequence
 * that replaces the document. Type models record Identifier attribute definitions and attribute
 * types, and glossary link types are marked for deletion. Bookmark models re-parent their
 * contained bookmarks through BookmarkUtil and get relative parent URLs. Resource and link models
 * add to a map from type ids to artifact ids; the collected maps and lists build up across every
 * call on one instance and are read through the getters.
 */
package com.ibm.rdm.fronting.server.rrs.migration.delegate;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PrefixMapping;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.migration.ArtifactIdentifier;
import com.ibm.rdm.fronting.server.rrs.migration.ArtifactModel;
import com.ibm.rdm.fronting.server.rrs.migration.command.BaseMigrationCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class RRSM8toRRSRC0MigrationDelegate extends BaseMigrationDelegate {

	/**
	 * Filled by processTypeModel with each AttributeDefinition titled "Identifier", keyed by
	 * resource context, resource URI and title, together with the model it came from.
	 */
	private final Map<ArtifactIdentifier, ArtifactModel> identifierAttributeDefinitions = new HashMap<ArtifactIdentifier, ArtifactModel>();
	/**
	 * Filled by processTypeModel with one entry per AttributeType resource found; a type seen
	 * again is appended again.
	 */
	private final List<ArtifactIdentifier> attributeTypes = new ArrayList<ArtifactIdentifier>();
	// maps attribute and link type ids to artifact ids
	private final Map<String, List<String>> typeToArtifacts = new HashMap<String, List<String>>();
	/**
	 * Supplies the front-side URL used as the base URI when a view document is read into Jena.
	 */
	private final IConfig configServices;

	private final static Log log = LogFactory
	.getLog(RRSM7AtoRRSM8MigrationDelegate.class);

	/**
	 * Takes the IConfig service from the HTTP context once, so every later call shares it.
	 */
	public RRSM8toRRSRC0MigrationDelegate(
			IInternalHttpServiceExecutionContext httpContext,
			String sourceRepositoryBaseUri, String targetRepositoryBaseUri,
			String sourceFrontingBaseUri, String targetFrontingBaseUri) {
		super(httpContext, sourceRepositoryBaseUri, targetRepositoryBaseUri, sourceFrontingBaseUri,
				targetFrontingBaseUri);
		this.configServices = httpContext.getService(IConfig.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void processViewDocument(Document resourceDocument, BaseMigrationCommand.MigrationResource migrationResource) {
		List<String> changes = new ArrayList<String>();
		Source src;
		try {
			// An identity transform serializes the DOM to text, so that Jena can read the same
			// document as RDF/XML.
			src = new DOMSource(resourceDocument);
			StringWriter sw = new StringWriter();
			Result result = new StreamResult(sw);		
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = factory.newTransformer();
			transformer.transform(src, result);

			Document documentResult = resourceDocument;

			Model m = RRMModel.initialiseRRMModel();
			// Relative URIs in the view resolve against the front-side URL plus the Views service
			// name and a fixed last segment.
			m.read(new ByteArrayInputStream(sw.getBuffer().toString().getBytes(
					CharSet.Utf8.getJavaCanonicalForm())),
					configServices.getRDMFrontSideURL() + "/" + RRCConstants.Service.Views.name() + "/" + "_imaginary_value");

			//Remove idth, olURI, olType and ridColumn statements from the model
			StmtIterator stmts = m.listStatements();
			List<Statement> remove = new ArrayList<Statement>();
			Resource subj = null;
			// Marks statements whose predicate local name is idth, olURI or olType, or starts with
			// ridColumn, and keeps the subject of the last ridColumn statement seen.
			while (stmts.hasNext()){
				Statement stmt = stmts.next();
				String pred = stmt.getPredicate().getLocalName();
				boolean isClientData = false;
				if (pred.equals("idth")){
					isClientData = true;
				} else if (pred.equals("olURI")){
					isClientData = true;
				} else if (pred.equals("olType")){
					isClientData = true;
				} else if (pred.startsWith("ridColumn")){
					isClientData = true;
					subj = stmt.getSubject();
				} 
				if (isClientData) remove.add(stmt);
			}

			// With no ridColumn statement the view is left as it was: nothing is removed,
			// processGenericXml is not called and no replacement is set.
			if (subj == null) return;
			
			// Statements are removed only after the loop, so the model is not changed while its
			// iterator is still open.
			m.remove(remove);
			PrefixMapping pm = m.setNsPrefix("rrmViewdata", "http://com.ibm.rdm/viewdata#");
			m.setNsPrefixes(pm);

			// A blank node that collects the converted grid columns as rdf:_1, rdf:_2 and so on,
			// attached to the ridColumn subject through clientData.
			Resource seq = m.createResource();
			subj.addProperty(RRMViews.clientData, seq);

			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
			.newInstance();
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();

			// Loop over XML gridColumns and add them to the model
			NodeList list = resourceDocument.getFirstChild().getChildNodes();
			for (int j = 0; j < list.getLength(); j++) {
				Node n = list.item(j);
				if ("rm:View".equals(n.getNodeName())) {
					NodeList gridColumns = n.getChildNodes();
					// Numbering restarts at 1 for each rm:View element.
					int counter = 1;
					for (int i = 0; i < gridColumns.getLength(); i++){
						Node nb = gridColumns.item(i);
						if (nb.getNodeName().startsWith("gridColumn")){
							Resource rdfGridColumn = m.createResource();

							String colURIvalue = "";
							// Every gridColumn element needs colURI, colType and width attributes,
							// and width must parse as an integer; otherwise the exception is
							// rethrown as a RuntimeException.
							String colURIString = nb.getAttributes().getNamedItem("colURI").getNodeValue();
							// Maps short column names to property URIs, for example "id-col"
							// becomes the Dublin Core identifier term; any other value is used as
							// the URI as it stands.
							if ("name".equals(colURIString)){
								colURIvalue = "http://purl.org/dc/terms/title";
							} else if ("id-col".equals(colURIString)){
								colURIvalue = "http://purl.org/dc/terms/identifier";
							} else if ("tags".equals(colURIString)){
								colURIvalue = "http://www.ibm.com/xmlns/rdm/rdf/ofType";
							} else {
								colURIvalue = colURIString;
							}

							Resource colURI = m.createResource(colURIvalue);
							Literal colTypeStmt = m.createTypedLiteral(nb.getAttributes().getNamedItem("colType").getNodeValue());
							Literal widthStmt = m.createTypedLiteral(Integer.parseInt(nb.getAttributes().getNamedItem("width").getNodeValue()));
							
							// Each column becomes seq, then rdf:_n, then a blank node, then
							// gridColumn, then a blank node that holds colType, colURI and
							// colWidth.
							Resource gridCol = m.createResource();
							gridCol.addProperty(RRMViews.colType, colTypeStmt);
							gridCol.addProperty(RRMViews.colURI, colURI);
							gridCol.addProperty(RRMViews.colWidth, widthStmt);
							
							rdfGridColumn.addProperty(RRMViews.gridColumn, gridCol);

							m.add(seq, RDF.li(counter), rdfGridColumn);
							counter++;
							changes.add("Changed gridColumn XML element to RDF.");
						}
					}
				}
			}
			
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			// The rebuilt model is written as abbreviated RDF/XML and parsed back into a new DOM,
			// which replaces the original document.
			m.getWriter("RDF/XML-ABBREV").write(m, os, "RDF/XML-ABBREV");
			documentResult = docBuilder.parse(new ByteArrayInputStream(os.toByteArray()));
						
			// Generic XML processing runs on the rebuilt document before it is set as the
			// replacement.
			super.processGenericXml(documentResult, migrationResource);
			migrationResource.setReplacementObject(documentResult);

		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void processTypeModel(Model resourceModel, BaseMigrationCommand.MigrationResource migrationResource) {

		// look for the 'Identifier' attribute definition and save it for later
		// processing
		ResIterator attrDefs = resourceModel
		.listResourcesWithProperty(RRMType.defaultValue);
		try {
			while (attrDefs.hasNext()) {
				Resource subj = attrDefs.next();
				Statement stmt = subj.getProperty(RDF.type);
				Statement title = subj.getProperty(DCTerms.title);
				if (stmt.getObject().asResource().getURI().equals(
						RRMType.RmType.AttributeDefinition.getResource()
						.getURI())) {
					String t = title.getObject().asLiteral().getString();
					if ("Glossary".equals(t)
							|| "GlossaryTerm".equals(t)) {
						System.out.println();
					}
					// Only AttributeDefinitions titled exactly "Identifier" are kept, each
					// together with the whole type model, the described map and the revision.
					if ("Identifier".equals(t)) {
						ArtifactIdentifier identifier = new ArtifactIdentifier(
								migrationResource.getResourceContext(),
								migrationResource.resourceUri, t);
						identifierAttributeDefinitions
						.put(identifier, new ArtifactModel(
								identifier, resourceModel,
								migrationResource.describedMap,
								migrationResource.revision));
					}
				}
			}
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}

		// find all the attribute types
		ResIterator types = resourceModel
		.listResourcesWithProperty(RRMType.valueType);
		try {
			while (types.hasNext()) {
				Resource subj = types.next();
				Statement stmt = subj.getProperty(RDF.type);
				if (stmt.getObject().asResource().getURI().equals(
						RRMType.RmType.AttributeType.getResource()
						.getURI())) {
					Statement title = subj.getProperty(DCTerms.title);
					String t = title.getObject().asLiteral().getString();
					ArtifactIdentifier identifier = new ArtifactIdentifier(
							migrationResource.getResourceContext(),
							migrationResource.resourceUri, t);
					getAttributeTypes().add(identifier);
				}
			}
		} catch (Exception e1) {
			throw new RuntimeException(e1);
		}
		// if glossary ref then delete
		ResIterator props = resourceModel
		.listResourcesWithProperty(DCTerms.title);
		try {
			while (props.hasNext()) {
				Resource subj = props.next();
				Statement stmt = subj.getProperty(RDF.type);
				Statement title = subj.getProperty(DCTerms.title);
				if (stmt.getObject().asResource().getURI().equals(
						RRMType.RmType.LinkType.getResource().getURI())) {
					String t = title.getObject().asLiteral().getString();
					if ("Glossary Term Reference".equals(t)
							|| "Glossary Term".equals(t))
						migrationResource.setAction(BaseMigrationCommand.MigrationResource.Action.DELETE);
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void processBookmarkModel(Model resourceModel,
			BaseMigrationCommand.MigrationResource migrationResource) {
		// The folder id is the last path segment before any query string; for example
		// ".../bookmarks/abc?x=1" gives "abc" and a new parent of targetFrontingBaseUri +
		// "/folders/abc".
		String[] split = migrationResource.resourceUri.split("\\?");
		String urlId = split[0].substring(split[0].lastIndexOf('/') + 1);
		String newParent = targetFrontingBaseUri + "/folders/" + urlId;

		// fix the node urls
		Property containedResource = resourceModel
		.createProperty("http://com.ibm.rdm/navigation#containedResource");
		for (ResIterator resIter = resourceModel
				.listResourcesWithProperty(containedResource); resIter
				.hasNext();) {
			Resource parent = resIter.next();
			for (StmtIterator stmtIter = parent
					.listProperties(containedResource); stmtIter.hasNext();) {
				Statement contains = stmtIter.next();
				String bookmarkUri = contains.getObject().asResource().getURI();
				String[] segs = bookmarkUri.split("/");
				// Keeps the last two path segments of the contained URI under the target base; for
				// example ".../bookmarks/b1" becomes targetFrontingBaseUri + "/bookmarks/b1".
				String fixed = this.targetFrontingBaseUri + "/" + segs[segs.length - 2] + "/" + segs[segs.length - 1];
				// The described map must hold "resourceContext"; contexts containing "PUBLIC" get
				// no parent update.
				String context = migrationResource.describedMap.get("resourceContext").getValue();

				if (context.contains("PUBLIC")) {
					System.out.println();
				} else {

					ProjectContext projectContext = new ProjectContext(context);

					try {
						// Each contained bookmark is updated on its own, and the first failure
						// stops the migration as a RuntimeException.
						BookmarkUtil.updateParent(fixed, newParent, httpContext, projectContext);
						migrationResource.addChange("Updated bookmark.");
					} catch (Exception e) {
						throw new RuntimeException(e);
					}
				}
			}
		}
		// fix the parent urls

		Property parent = resourceModel
		.createProperty("http://com.ibm.rdm/navigation#parent");
		for (ResIterator resIter = resourceModel
				.listResourcesWithProperty(parent); resIter
				.hasNext();) {
			Resource stmt = resIter.next();
			// New objects are gathered first and applied after the loop, so the statements are not
			// changed while their iterator is open.
			Map<Statement, String> updates = new HashMap<Statement, String>();
			for (StmtIterator stmtIter = stmt
					.listProperties(parent); stmtIter.hasNext();) {
				Statement contains = stmtIter.next();

				String bookmarkUri = contains.getObject().asResource().getURI();
				String[] segs = bookmarkUri.split("/");
				String fixed = "../" + segs[segs.length - 2] + "/" + segs[segs.length - 1];
				updates.put(contains, fixed);
			}

			for (Statement s : updates.keySet()) {
				s.changeObject(resourceModel.createResource(updates.get(s)));
				migrationResource.addChange("Relativised parent URL.");
			}
		}

	}

	
	@Override
	public void processResourceModel(Model resourceModel,
			BaseMigrationCommand.MigrationResource migrationResource) {

		// Resources without byte content add no mappings.
		if (migrationResource.asBytes() == null)
			return;

		ResIterator attrTypes = resourceModel
		.listResourcesWithProperty(RRMType.hasAttrDef);

		while (attrTypes.hasNext()) {
			Resource subj = attrTypes.next();
			// Only one hasAttrDef value per subject is read; its last path segment is mapped to
			// this resource's id.
			Statement stmt = subj.getProperty(RRMType.hasAttrDef);
			String attDefId = stmt.getObject().asResource().getURI();

			attDefId = attDefId.substring(attDefId.lastIndexOf('/') + 1);
			addTypeMapping(attDefId, migrationResource.resourceId);
		}

	}

	/**
	 * maps a link type id to an artifact that uses that type
	 * 
	 */
	@Override
	public void processLinkModel(Model model,
			BaseMigrationCommand.MigrationResource migrationResource) {

		if (migrationResource.asBytes() == null)
			return;
		
		// Each reified link gives its type from rdf:predicate and its artifact from rdf:subject;
		// for example ".../LT1" and ".../A7" add "A7" under "LT1".
		ResIterator subjects = model.listResourcesWithProperty(RDF.subject);
		while (subjects.hasNext()) {
			Resource linkTypeSubject = subjects.next();
			Statement predicate = linkTypeSubject.getProperty(RDF.predicate);
			String linkTypeUri = predicate.getObject().asResource().getURI();
			
			Statement linkSubject = linkTypeSubject.getProperty(RDF.subject);
			String artifactUri = linkSubject.getObject().asResource().getURI();
			
			String linkTypeId = linkTypeUri.substring(linkTypeUri
					.lastIndexOf('/') + 1);
			String artifactId = artifactUri.substring(
					artifactUri.lastIndexOf('/') + 1);
			addTypeMapping(linkTypeId, artifactId);
		}

	}

	/**
	 * Creates the list on the first use of an id; the same artifact id is appended each time it is
	 * reported.
	 */
	private void addTypeMapping(String id, String artifactId){
		List<String> artifacts = typeToArtifacts.get(id);
		if (artifacts == null) {
			artifacts = new ArrayList<String>();
			typeToArtifacts.put(id, artifacts);
		}
		artifacts.add(artifactId);
	
	}
	
	
	/**
	 * Returns the live map itself, so callers see and can change this delegate's state.
	 */
	public Map<ArtifactIdentifier, ArtifactModel> getIdentifierAttributeDefinitions() {
		return identifierAttributeDefinitions;
	}

	public List<ArtifactIdentifier> getAttributeTypes() {
		return attributeTypes;
	}

	public Map<String, List<String>> getTypeToArtifacts() {
		return typeToArtifacts;
	}
	
}
