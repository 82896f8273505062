package com.ibm.rdm.fronting.server.services.requirements;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.Formatter;

import java.util.ArrayList;
import java.util.List;

/**
 * Copies each rrm:hasAttrVal value onto the subject under the attribute definition's matching
 * property, so the value can be read directly.
 */
public class AttributeDenormalizerHelper implements IAttributeDenormalizerHelper {
	private static final int MAX_PRIMARY_TEXT_LENGTH_BEFORE_TRUNCATE = 1024;

	/**
	 * Denormalizes all rrm:hasAttrVal properties in the supplied requirement model
	 * @param httpContext
	 * @param model
	 * @param removeExistingTriples
	 * @return
	 * @throws Exception
	 */
	public boolean denormalize(IInternalHttpServiceExecutionContext httpContext, Model model, boolean removeExistingTriples) throws Exception
	{
		// Returns true only when triples were added, or removed with removeExistingTriples set; a
		// null model returns false.
		boolean modified = false;
		if (model != null)
		{
			StmtIterator stmtIt = model.listStatements();
			// Additions and removals are collected and applied after the loop so the model is not
			// changed while listStatements is being iterated.
			List<Statement> statementsToAdd = new ArrayList<Statement>();
			List<Statement> statementsToRemove = new ArrayList<Statement>();
			while (stmtIt.hasNext())
			{
				Statement stmt = stmtIt.next();
				if (stmt.getPredicate().equals(RRS30.hasAttrVal))
				{
					Statement attrDefStmt = null;
					if (stmt.getResource().hasProperty(RRS30.hasAttrDef))
					{
						attrDefStmt = stmt.getProperty(RRS30.hasAttrDef);
					}
					Statement rdfValueStmt = null;
					if (stmt.getResource().hasProperty(RDF.value))
					{
						rdfValueStmt = stmt.getProperty(RDF.value);
					}
					// A hasAttrVal node missing either its definition or its value is skipped and
					// denormalizes nothing.
					if (attrDefStmt != null && rdfValueStmt != null)
					{
						String attrDef = attrDefStmt.getResource().getURI();
						RDFNode object = rdfValueStmt.getObject();
						Resource attributeDefinitionResource = httpContext.getProjectTypeSystem().getAttributeDefinition(httpContext, attrDef);
						// Definitions without a matching property produce no denormalized triple.
						if (attributeDefinitionResource.hasProperty(RRMType.matchingProperty))
						{
							String matchingValueUrl = attributeDefinitionResource.getProperty(RRMType.matchingProperty).getResource().getURI();
							
							Property denormProp = model.createProperty(matchingValueUrl);
							if (RRMType.WellKnownTypes.PrimaryText.getNamespace().equals(matchingValueUrl))
							{
								// special handling if the definition is using the text value as a matching string, we have to add a 'summarized'
								// value as a preview
								if (object != null && object.isLiteral())
								{
									Literal literal = object.asLiteral();
									Object value = literal.getValue();
									if(value != null)
									{
										// Primary text is stored only as a summary capped at
										// MAX_PRIMARY_TEXT_LENGTH_BEFORE_TRUNCATE characters, not
										// as the full XHTML.
										String summarisedXhtml = Formatter.summariseXhtml(value.toString(),
												MAX_PRIMARY_TEXT_LENGTH_BEFORE_TRUNCATE);
										Statement tripleSummaryText = model.createStatement(stmt.getSubject(),
												denormProp, summarisedXhtml);
										statementsToAdd.add(tripleSummaryText);
									}
								}
							}
							else
							{
								if (object != null && object.isLiteral())
								{
									Literal literal = object.asLiteral();
									Object value = literal.getValue();
									if (XSDDatatype.XSDtime == literal.getDatatype())
									{
										// strip the leading "-T" from time values before recreating the literal
										String toString = value.toString();
										// For example a value "-T10:30:00" becomes "10:30:00"
										// before the typed literal is rebuilt.
										if (toString.startsWith("-T"))
										{
											value = toString.substring(2);
										}
									}
									// The literal is recreated with its original datatype;
									// resources and null objects are copied unchanged.
									object = model.createTypedLiteral(value, literal.getDatatype());
								}
								
								Statement triple = model.createStatement(stmt.getSubject(), denormProp, object);
								statementsToAdd.add(triple);							
							}
						}
					}
				}
				else if (removeExistingTriples)
				{
					// Remove existing triples of well known attribute definitions or in the RM attribute namespace.
					Property predicate = stmt.getPredicate();
					if (predicate != null)
					{
						boolean remove = false;
						// A predicate is removed if it is a well known attribute definition or
						// lies under the RM attribute namespace.
						remove = RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(predicate.getURI()) != null; 
						// remove all existing triples that might have a denormalized value.
						// we identify them by the prefix.
						remove = remove || predicate.getURI().startsWith(XmlNamespaces.RMAttrUris.getURL());
						if (remove)
						{
							statementsToRemove.add(stmt);
						}
					}
				}
			}
			
			// Removals run before additions so a freshly denormalized triple with the same
			// predicate and value is not deleted again.
			if (removeExistingTriples)
			{
				for (Statement statement : statementsToRemove)
				{
					model.remove(statement);
				}
			}
			for (Statement statement : statementsToAdd)
			{
				model.add(statement);
			}
			
			modified = !statementsToAdd.isEmpty() || (removeExistingTriples && !statementsToRemove.isEmpty());
		}
		return modified;
	}

	/**
	 * Removes denormalized values from a requirement model, preserving the normalized values and any non-requirement
	 * RDF values
	 * @param model
	 * @return
	 * @throws Exception
	 */
	public boolean removeDenormalizedTriples(Model model, String baseRequestUri) throws Exception
	{
		boolean modified = false;
		if (model != null)
		{
			// Only properties of the resource at baseRequestUri are examined; other subjects in
			// the model are left as they are.
			Resource requirementResource = model.getResource(baseRequestUri);
			StmtIterator stmtIt = requirementResource.listProperties();
			List<Statement> statementsToRemove = new ArrayList<Statement>();
			while (stmtIt.hasNext())
			{
				Statement stmt = stmtIt.next();
				// the normalized part is the stuff we preserve 
				if (!stmt.getPredicate().equals(RRS30.hasAttrVal) && !stmt.getPredicate().equals(RRMRequirements.ofType) && !stmt.getPredicate().equals(RDF.type))
				{	
					/*
					 * A type change can leave triples with different matching strings
					 * for the same attribute definition. Remove any triples whose predicate
					 * is a well known AttributeDefinition matching string.
					 */
					Property predicate = stmt.getPredicate();
					if (predicate != null) {
						// remove all existing triples that might have a denormalized value.
						// we identify them by the prefix.
						if (predicate.getURI().startsWith(XmlNamespaces.RMAttrUris.getURL())
								|| RRMType.WellKnownAttributeDefinition.findWellKnownAttributeDefinition(predicate.getURI()) != null) {
							statementsToRemove.add(stmt);
						}
					}
				}
			}
			// The RM attribute namespace prefix is dropped together with the triples, so the
			// serialized model no longer declares it.
			if (statementsToRemove.isEmpty() == false)
			{
				modified = true;
				String nsURIPrefix = model.getNsURIPrefix(XmlNamespaces.RMAttrUris.getURL());
				if (nsURIPrefix != null)
				{
					model.removeNsPrefix(nsURIPrefix);
				}
				for (Statement statement : statementsToRemove)
				{
					model.remove(statement);	
				}
			}
		}
		return modified;
	}
}
