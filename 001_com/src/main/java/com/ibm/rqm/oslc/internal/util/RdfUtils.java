/*
 * Helpers for Jena RDF models: creating models preloaded with the provider namespace prefixes,
 * copying one resource into another model, serializing a model as RDF/XML, and reading
 * single-valued properties. Every write overload ends in one method. That method writes its own
 * UTF-8 XML declaration and picks either the abbreviated Lyo writer or the model's writer. It
 * strips control characters from string literals in the model itself and turns any error reported
 * during serialization into an IOException. Most getters return a fallback whenever a property
 * does not appear exactly once.
 */
package com.ibm.rqm.oslc.internal.util;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFErrorHandler;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.RSIterator;
import com.hp.hpl.jena.rdf.model.ReifiedStatement;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.common.OslcLifecycleOperationException;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.sun.xml.internal.bind.marshaller.NamespacePrefixMapper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;
import java.util.List;

import javax.xml.XMLConstants;

import org.eclipse.lyo.oslc4j.provider.jena.RdfXmlAbbreviatedWriter;
import org.eclipse.osgi.util.NLS;

public final class RdfUtils implements IOslcConstants {
    
    public static Model getDefaultModel() {
        Model model = ModelFactory.createDefaultModel();
        setDefaultNSValues(model);
        return model;
    }
    
    /**
     * Each provider namespace is registered under the prefix preferred by the same mapper that
     * OslcUtils.marshal uses. requirePrefix is true, so no namespace ends up as the default one.
     */
    public static void setDefaultNSValues(final Model model) {
        final NamespacePrefixMapper mapper = new OslcNamespacePrefixMapper();
        for (final String namespaceURI : OslcNamespacePrefixMapper.PROVIDER_NAMESPACE_URIS) {
            final String prefix = mapper.getPreferredPrefix(namespaceURI, XMLConstants.DEFAULT_NS_PREFIX, true);
            model.setNsPrefix(prefix, namespaceURI);
        }
    }
    
    /**
     * Copies into a new model that already carries the default prefixes.
     */
    public static Resource copy(final Resource inResource) {
        return copy(getDefaultModel(), inResource);
    }
    
    /**
     * Creates a resource with the same URI in the target model; a blank input resource gives a new
     * blank node. rdf:type is set from getRequiredProperty, so the input must have a type. Every
     * other statement whose subject is the input is then added. Further type statements and the
     * rdf:subject, rdf:predicate and rdf:object properties are skipped.
     */
    public static Resource copy(final Model model, final Resource inResource) {
        final Resource outResource = model.createResource(inResource.getURI());
        outResource.addProperty(RDF.type, model.createResource(inResource.getRequiredProperty(RDF.type).getResource().getURI()));
        for (final StmtIterator iterator = inResource.getModel().listStatements(inResource, null, (RDFNode) null); iterator.hasNext();) {
            final Statement stmt = iterator.next();
            final Property prop = stmt.getPredicate();
            if (!prop.equals(RDF.type) &&
                !prop.equals(RDF.subject) &&
                !prop.equals(RDF.predicate) &&
                !prop.equals(RDF.object)) {
                outResource.addProperty(prop, stmt.getObject());
                // For each reification of the source statement, a new reified statement is created
                // in the output model and given all of that reification's properties.
                if (stmt.isReified()) {
                    for (final RSIterator rsiterator = stmt.getModel().listReifiedStatements(stmt); rsiterator.hasNext();) {
                        final ReifiedStatement rstmt = outResource.getModel().createReifiedStatement(stmt);
                        for (final StmtIterator statementIterator = rsiterator.next().listProperties(); statementIterator.hasNext();) {
                            final Statement s = statementIterator.next();
                            rstmt.addProperty(s.getPredicate(), s.getObject());
                        }
                    }
                }
            }
        }
        return outResource;
    }
    
    /**
     * The shorter overloads fill in defaults: a null language, which leaves the choice of writer
     * to model.getWriter, a written XML declaration, and indent 0.
     */
    public static void write(final OutputStream outputStream, final Model model) throws IOException {
        write(outputStream, model, null);
    }
    
    public static void write(final OutputStream outputStream, final Model model, final String language) throws IOException {
        write(outputStream, model, language, true);
    }
    
    public static void write(final OutputStream outputStream, final Model model, final String language, final boolean showXmlDeclaration) throws IOException {
        write(outputStream, model, language, showXmlDeclaration, 0);
    }
    
    public static void write(final OutputStream outputStream, final Model model, final String language, final boolean showXmlDeclaration, final int indentOut)
        throws IOException {
        // UTF-8 is used here, matching the encoding named in the XML declaration.
        write(new OutputStreamWriter(outputStream, "UTF-8"), model, language, showXmlDeclaration, indentOut);
    }
    
    public static void write(final Writer writer, final Model model) throws IOException {
        write(writer, model, null);
    }
    
    public static void write(final Writer writer, final Model model, final String language) throws IOException {
        write(writer, model, language, true);
    }    
    
    public static void write(final Writer writer, final Model model, final String language, final boolean showXmlDeclaration) throws IOException {
        write(writer, model, language, showXmlDeclaration, 0);
    }
    
    /**
     * Serializes the model to writer with a UTF-8 declaration unless showXmlDeclaration is false;
     * language picks the serializer and indentOut affects only the abbreviated form.
     */
    public static void write(final Writer writer, final Model model, final String language, final boolean showXmlDeclaration, final int indentOut) throws IOException {
        PrintWriter printWriter = null;
        // A PrintWriter passed in is used directly; any other writer is wrapped in a new one.
        if (writer instanceof PrintWriter) {
            printWriter = (PrintWriter)writer;
        } else {
            printWriter = new PrintWriter(writer);
        }
        
        // The XML declaration is written here; the serializer's own one is switched off below
        if (showXmlDeclaration) {
            printWriter.println(NLS.bind("<?xml version=\"1.0\" encoding=\"{0}\"?>", "UTF-8"));
        }
        
        // Only the exact name "RDF/XML-ABBREV" selects the Lyo abbreviated writer and its indent
        // setting. Any other language, or null, goes to the model's own writer, which gets a width
        // of Integer.MAX_VALUE instead.
        final boolean isAbbrev = "RDF/XML-ABBREV".equals(language);
        RDFWriter rdfSerializer = null;
        if (isAbbrev) {
            rdfSerializer = new RdfXmlAbbreviatedWriter();
        } else {
            rdfSerializer = model.getWriter(language);
        }
        
        final RdfUtilsErrorHandler errorHandler = new RdfUtilsErrorHandler();
        rdfSerializer.setErrorHandler(errorHandler);
        // Off because the declaration may already have been printed above; leaving it on would
        // risk a second one.
        rdfSerializer.setProperty("showXmlDeclaration", Boolean.FALSE.toString());
        if (isAbbrev) {
            rdfSerializer.setProperty("indent", String.valueOf(indentOut));
        }
        rdfSerializer.setProperty("tab", String.valueOf(1));
        if (!isAbbrev) {
            rdfSerializer.setProperty("width", String.valueOf(Integer.MAX_VALUE));
        }
        
        // This runs on the caller's model before writing, so the xsd:string literals stay altered
        // after the call returns.
        removeControlCharacters(model);
        rdfSerializer.write(model, printWriter, null);
        
        // The handler keeps only the last error or fatal error, and warnings are dropped. Output
        // already written to the writer stays there when this raises the IOException.
        final Exception exception = errorHandler.getException();
        if (exception != null) {
            throw new IOException(exception.getMessage());
        }
    }
    
    /**
     * Collects all statements into a list first, because changeObject alters the model and would
     * disturb a live iterator. Only literals typed xsd:string are rewritten, with their text
     * passed through StringUtils.removeControlCharacters. Plain literals and literals of other
     * types are left unchanged.
     */
    private static void removeControlCharacters(Model model) {
        if (model != null) {
            List<Statement> stmtList = model.listStatements(null, null, (RDFNode) null).toList();
            for (Statement stmt : stmtList) {
                if (stmt != null) {
                    RDFNode object = stmt.getObject();
                    if (object != null & object.isLiteral()) {
                        Literal lit = object.asLiteral();
                        if (XSD.xstring.getURI().equals(lit.getDatatypeURI())) {
                            Literal lit2 = model.createTypedLiteral(StringUtils.removeControlCharacters(lit.getString()));
                            stmt.changeObject(lit2);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Records the most recent error or fatal error so that write can check it after serialization;
     * warnings are ignored.
     */
    private static class RdfUtilsErrorHandler implements RDFErrorHandler {
        private Exception exception = null;
        
        public Exception getException() {
            return this.exception;
        }
        
        public void error(final Exception e) {
            this.exception = e;
        }
        
        public void fatalError(final Exception e) {
            this.exception = e;
        }
        
        public void warning(final Exception e) {
        }
    }
    
    /**
     * Returns 0 when the property is absent or appears more than once. With a single statement the
     * value comes from getInt, so the 0 fallback does not cover a literal that is not an integer.
     */
    public static Integer getPropertyIntegerValue(Resource testPlanResourceRdf, Property prop) {
        Integer propertyValue = 0;    	
    	List<Statement> stmts = testPlanResourceRdf.listProperties( prop ).toList();
    	if ( stmts != null ) {
    		if ( stmts.size() == 1 ) {
    			Statement stmt = stmts.get( 0 );
    			propertyValue = stmt.getInt();
    			return propertyValue;
    		}
    	}
    	// We are returning a 0 since it is a number and it is null or invalid
    	return propertyValue;
    }
    
    /**
     * Works like getPropertyIntegerValue but gives null on zero or several values. It queries the
     * given model rather than the resource's own model, so a resource from another model can be
     * looked up.
     */
    public static Float getPropertyFloatValue(Model model, Resource resource, Property prop) {
        Float propertyValue = null;    	
    	List<Statement> stmts = model.listStatements(resource, prop, (RDFNode) null).toList();
    	if ( stmts != null ) {
    		if ( stmts.size() == 1 ) {
    			Statement stmt = stmts.get( 0 );
    			propertyValue = stmt.getFloat();
    			return propertyValue;
    		}
    	}
    	// We are returning a null since it is a number and it is null or invalid
    	return propertyValue;
    }

    /**
     * Gives an empty string on zero or several values; a single value is read with getString.
     */
    public static String getPropertyStringValue(Resource testPlanResourceRdf, Property prop) {
    	String propertyValue = "";    	
    	List<Statement> stmts = testPlanResourceRdf.listProperties( prop ).toList();
    	if ( stmts != null ) {
    		if ( stmts.size() == 1 ) {
    			Statement stmt = stmts.get( 0 );
    			propertyValue = stmt.getString();
    			return propertyValue;
    		}
    	}
    	return "";
    }
    
    /**
     * Get the value of a given property in the RDF document and make sure there is only one instance of this
      */
    public static String getPropertyResourceValue(Resource resourceRdf, Property prop) {
    	// A single value yields the object's URI, which is null for a blank node; zero or several
    	// values yield an empty string.
    	String propertyValue = "";    	
    	List<Statement> stmts = resourceRdf.listProperties( prop ).toList();
    	if ( stmts != null ) {
    		if ( stmts.size() == 1 ) {
    			Statement stmt = stmts.get( 0 );
    			propertyValue = stmt.getResource().getURI();
    			return propertyValue;
    		}
    	}
    	return "";
    }
    
    /**
     * Returns the resource URI of the first statement in the model with the given property, or null.
      */
    public static String getPropertyResourceValue(Model rdfModel, String namespaceURI, String localName) {
    	// Statements with any subject count. When there are several, the one returned depends on
    	// the model's iteration order.
    	StmtIterator stmtIter = rdfModel.listStatements(null, rdfModel.createProperty(namespaceURI, localName), (RDFNode) null);
    	Statement stmt = null;
    	if ( stmtIter.hasNext() ) {
    		stmt = stmtIter.next();
    		if ( stmt != null ) {
    			return stmt.getResource().getURI();
    		}
    	}
    	return null;
    }

    /**
     * Returns the date of a single xsd:dateTime property value, or null.
     */
    public static Date getPropertyDateValue(Resource resource, Property prop) throws OslcLifecycleOperationException {
    	List<Statement> stmts = resource.listProperties( prop ).toList();
    	if ( stmts != null ) {
    		if ( stmts.size() == 1 ) {
    			Statement stmt = stmts.get( 0 );
    			// A resource value makes getLiteral throw rather than return null, so only the
    			// datatype check below falls through to null.
    			Literal literal = stmt.getLiteral();
    			// Any other datatype, including a plain literal, gives null. A literal with no
    			// datatype has a null datatype URI, which this comparison accepts.
    			if ( (literal != null) && ( "http://www.w3.org/2001/XMLSchema#dateTime".equals( literal.getDatatypeURI() ) ) ) {
    				return TimeUtils.parseDate( literal.toString() );
    			}
    		}
    	}
    	return null;
    }
    
}
