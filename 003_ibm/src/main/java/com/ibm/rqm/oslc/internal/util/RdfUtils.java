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

import org.eclipse.lyo.oslc4j.provider.jena.RdfXmlAbbreviatedWriter;
import org.eclipse.osgi.util.NLS;

/**
 * OSLC RDF Utilities
 */
public final class RdfUtils implements IOslcConstants {

    public static Model getDefaultModel() {
        final Model defaultModel = ModelFactory.createDefaultModel();
        setDefaultNSValues(defaultModel);
        return defaultModel;
    }

    /**
     * Registers a prefix for each provider namespace URI. Prefixes come from the OSLC mapper and
     * are called with an empty suggestion and required set to true.
     */
    public static void setDefaultNSValues(final Model model) {
        final NamespacePrefixMapper prefixMapper = new OslcNamespacePrefixMapper();     
        for (final String nsUri : OslcNamespacePrefixMapper.PROVIDER_NAMESPACE_URIS) {
            model.setNsPrefix(prefixMapper.getPreferredPrefix(nsUri, "", true), nsUri);	 //$NON-NLS-1$
        }
        
    }
    
    public static Resource copy(final Resource sourceResource) {
    	return copy(getDefaultModel(), sourceResource);
    }
    
    /**
     * Copies a resource and its properties to a destination model.
     * 
     * @param destinationResourceModel The model the resource is copied to
     * @param sourceResource The source resource which is copied to the destination model
     * 
     * @return the resource that corresponds to the sourceResource which is contained in the destination model
     */
    public static Resource copy(final Model destinationResourceModel, final Resource sourceResource) {
        
        // The destination resource reuses the source URI. A blank source resource would therefore
        // become a fresh blank node in the destination.
        final Resource destinationResource = destinationResourceModel.createResource(sourceResource.getURI());
        // Set the resource type
        destinationResource.addProperty(RDF.type, destinationResourceModel.createResource(sourceResource.getRequiredProperty(RDF.type).getResource().getURI()));
            
        for (StmtIterator sIter = sourceResource.getModel().listStatements(sourceResource, null, (RDFNode) null); sIter.hasNext();) {
            
            final Statement statement = sIter.next();
            final Property propertyToCopy = statement.getPredicate();
            
            // rdf:type was already added above, and copying it again would duplicate it. The
            // reification properties are skipped so that the copy does not itself look like a
            // reified statement.
            if (RDF.type.equals(propertyToCopy) || RDF.subject.equals(propertyToCopy) || 
            	RDF.predicate.equals(propertyToCopy) || RDF.object.equals(propertyToCopy)) {
                // The type has already been set; reification properties are not copied.
                continue;
            }
            
            destinationResource.addProperty(propertyToCopy, statement.getObject());
            
	    	// Now we handle the reified statements, step 1: make sure that the reified statement
	        // exists in the model.
	        if (statement.isReified()) {
				// Each reification of the source statement gets its own new reification of the
				// same triple in the destination. Every property of the original reification is
				// copied onto it, including its reification triples, so those triples are re-added
				// as well.
				for(RSIterator rsIter = statement.getModel().listReifiedStatements(statement); rsIter.hasNext(); ){
					// Step 2: create a new reified statement for the copy.
					final ReifiedStatement reifiedStatement = destinationResource.getModel().createReifiedStatement(statement);
					// Step 3: now copy the properties from the original reified statement to the 
					// copied statement
					for(StmtIterator pIter = rsIter.next().listProperties(); pIter.hasNext();){
						final Statement reifiedStatementProp = pIter.next();
						reifiedStatement.addProperty(reifiedStatementProp.getPredicate(), reifiedStatementProp.getObject());
					}
				}
	        }
        }
        
        return destinationResource;    	    		
    }
    
    /**
     * Default write method. <p>
     * Uses the model's default serialization language.
     */
    public static void write(final OutputStream outputStream, final Model model) throws IOException{
    	write(outputStream, model, null);
    }
    
    /**
     * Write method provided to format and filter the output.
     */
    public static void write(final OutputStream outputStream, final Model model, final String serializationLanguage) throws IOException{
    	write(outputStream, model, serializationLanguage, true);
    }
    
    /**
     * Write method provided to format and filter the output.
     * 
     * @param outputStream - OutputStream
     * @param model - the jena model
     * @param serializationLanguage - the serialization language for the RDF XML to used, see {@link http://jena.apache.org/documentation/io/} for document language options
     * @param showXmlDeclaration - Indicates if the XML Declaration should be rendered in the serialization
     * 
     * 
     * @throws IOException
     */
    public static void write(final OutputStream outputStream, final Model model, final String serializationLanguage, final boolean showXmlDeclaration) throws IOException{
    	write(outputStream, model, serializationLanguage, showXmlDeclaration, 0);
    }
    
    /**
     * Write method provided to format and filter the output.
     * 
     * @param outputStream - OutputStream
     * @param model - the jena model
     * @param serializationLanguage - the serialization language for the RDF XML to used, see {@link http://jena.apache.org/documentation/io/} for document language options
     * @param showXmlDeclaration - Indicates if the XML Declaration should be rendered in the serialization. The default value <code>true</code> will render the declaration, where as <code>false</code> will not render it.
     * @param indentation - the number of spaces of indent the XML should use.  The default value <code>0</code> will not indent the document.
     * 
     * 
     * @throws IOException
     */
    public static void write(final OutputStream outputStream, final Model model, final String serializationLanguage, 
    		final boolean showXmlDeclaration, final int indentation) throws IOException {
    	// The OutputStreamWriter uses UTF-8, matching the declaration written below. This writer
    	// is never closed here, and whether output is flushed depends on the RDF writer.
    	write(new OutputStreamWriter(outputStream, "UTF-8"),model, serializationLanguage, showXmlDeclaration, indentation);
    }
    /**
     * Default write method. <p>
     * Uses the model's default serialization language.
     */
    public static void write(final Writer writer, final Model model) throws IOException{
    	write(writer, model, null);
    }
    
    /**
     * Write method provided to format and filter the output.
     */
    public static void write(final Writer writer, final Model model, final String serializationLanguage) throws IOException{
    	write(writer, model, serializationLanguage, true);
    }
    
    /**
     * Write method provided to format and filter the output.
     * 
     * @param writer - Writer
     * @param model - the jena model
     * @param serializationLanguage - the serialization language for the RDF XML to used, see {@link http://jena.apache.org/documentation/io/} for document language options
     * @param showXmlDeclaration - Indicates if the XML Declaration should be rendered in the serialization
     * 
     * 
     * @throws IOException
     */
    public static void write(final Writer writer, final Model model, final String serializationLanguage, final boolean showXmlDeclaration) throws IOException{
    	write(writer, model, serializationLanguage, showXmlDeclaration, 0);
    }
    
    /**
     * Write method provided to format and filter the output.
     * 
     * @param writer - Writer
     * @param model - the jena model
     * @param serializationLanguage - the serialization language for the RDF XML to used, see {@link http://jena.apache.org/documentation/io/} for document language options
     * @param showXmlDeclaration - Indicates if the XML Declaration should be rendered in the serialization. The default value <code>true</code> will render the declaration, where as <code>false</code> will not render it.
     * @param indentation - the number of spaces of indent the XML should use.  The default value <code>0</code> will not indent the document.
     * 
     * 
     * @throws IOException
     */
    public static void write(final Writer writer, final Model model, final String serializationLanguage, final boolean showXmlDeclaration, 
    		final int indentation) throws IOException {
		// An existing PrintWriter is reused so the declaration and the RDF share one buffer and
		// stay in order.
		final PrintWriter printWriter;
    	if(writer instanceof PrintWriter){
    		printWriter = (PrintWriter) writer;
    	} else {
    		printWriter = new PrintWriter(writer);
    	}
    	
		if(showXmlDeclaration){
			// The declaration is printed here by hand, and the RDF writer's own declaration is
			// switched off below. This keeps exactly one declaration, and only when
			// showXmlDeclaration is true.
			printWriter.println(NLS.bind("<?xml version=\"1.0\" encoding=\"{0}\"?>", "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$
		}
    	final boolean abbrev = "RDF/XML-ABBREV".equals(serializationLanguage); //$NON-NLS-1$
    	// For RDF/XML-ABBREV the OSLC4J abbreviated writer is used instead of the model's own
    	// writer. A null language selects the model's default writer.
    	final RDFWriter rdfWriter = abbrev ? new RdfXmlAbbreviatedWriter() : model.getWriter(serializationLanguage);
    	final RdfUtilsErrorHandler rdfUtilsErrorHandler = new RdfUtilsErrorHandler();
    	rdfWriter.setErrorHandler(rdfUtilsErrorHandler);
    	rdfWriter.setProperty("showXmlDeclaration",Boolean.FALSE.toString()); //$NON-NLS-1$
    	// Indentation is only applied to the abbreviated writer. Other writers ignore the
    	// indentation argument.
    	if(abbrev){
    		rdfWriter.setProperty("indent", String.valueOf(indentation)); //$NON-NLS-1$
    	}
    	
    	rdfWriter.setProperty("tab", String.valueOf(1)); //$NON-NLS-1$
    	
        // Non-abbreviated output gets the maximum line width, so lines are not wrapped.
        if (!abbrev) {
            
    		rdfWriter.setProperty("width", String.valueOf(Integer.MAX_VALUE)); //$NON-NLS-1$
        }
    	// remove control characters from string literals before serializing
    	removeControlCharacters(model);
    	rdfWriter.write(model, printWriter, null);
    	// report errors collected by the error handler
    	final Exception exception = rdfUtilsErrorHandler.getException();
    	if (exception != null){
    		throw new IOException(exception.getMessage());
    	}

    }

    /**
     * Only literals with datatype xsd:string are cleaned. Plain and language-tagged literals are
     * left as they are.
     */
    private static void removeControlCharacters(final Model model) {
        if (model != null) {
            // The statements are collected into a list first because changeObject alters the model
            // while it is being walked. Iterating the live model instead could fail partway
            // through.
            final List<Statement> stmts = model.listStatements(null, null, (RDFNode) null).toList();
            
            for (final Statement stmt : stmts) {
                if (stmt != null) {
                    final RDFNode object = stmt.getObject();
                    if ( object != null & object.isLiteral()) {
                        final Literal literal = object.asLiteral();
                        if (XSD.xstring.getURI().equals(literal.getDatatypeURI())) {
                            // The replacement is built with createTypedLiteral from a String, so
                            // it keeps the xsd:string type.
                            stmt.changeObject(model.createTypedLiteral(StringUtils.removeControlCharacters(literal.getString())));
                        }
                    }
                }
            }
        }
        
    }
    
    private static class RdfUtilsErrorHandler implements RDFErrorHandler {
    	
    	private Exception exception = null;
    	
    	public Exception getException(){
    		return exception;
    	}
		public void warning(Exception exception) {
			// It's a warning don't throw exception
		}
		
		public void error(Exception exception) {
			this.exception = exception;
		}
		
		public void fatalError(Exception exception) {
			this.exception = exception;
		}
    }
    
    /**
     * This returns 0 when the property is absent or has more than one value, so callers cannot
     * tell a missing value from a real 0.
     */
    public static Integer getPropertyIntegerValue(Resource resource, Property property) {
        List<Statement> stmts = resource.listProperties(property).toList();
        Integer propertyValue = 0;
        if (stmts != null && stmts.size() == 1) {
            Statement stmt = stmts.get(0);
            propertyValue = stmt.getInt();
            return propertyValue;
        }
        
        return propertyValue;
   }
    
    /**
     * This returns null unless the property has exactly one value.
     */
    public static Float getPropertyFloatValue(Model model, Resource resource, Property property) {       
         List<Statement> stmts = model.listStatements(resource, property, (RDFNode) null).toList();
         Float propertyValue = null;
         if (stmts != null && stmts.size() == 1) {
             Statement stmt = stmts.get(0);
             propertyValue = stmt.getFloat();
             return propertyValue;
         }
         return propertyValue;
    }
    
    /**
     * This returns an empty string when the property is absent or has more than one value.
     */
    public static String getPropertyStringValue(Resource resource, Property property) {
        List<Statement> stmts = resource.listProperties(property).toList();
        String propertyValue = ""; //$NON-NLS-1$
        if (stmts != null && stmts.size() == 1) {
            Statement stmt = stmts.get(0);
            propertyValue = stmt.getString();
            return propertyValue;
        }
        
        return propertyValue;
   }
    
    /**
     * This returns the URI of the single object resource, or an empty string when there is not
     * exactly one value. getResource throws if the object is a literal, and a blank-node object
     * yields null.
     */
    public static String getPropertyResourceValue(Resource resource, Property property) {
        List<Statement> stmts = resource.listProperties(property).toList();
        String resourceURI = ""; //$NON-NLS-1$
        // for now we are only using a single valued relationship
        if (stmts != null && stmts.size() == 1) {
            Statement stmt = stmts.get(0);
            resourceURI = stmt.getResource().getURI();
            return resourceURI;
        }
        return resourceURI;       
    }
    
    /**
     * A date is parsed only from a single literal typed xsd:dateTime. Any other case returns null,
     * while getLiteral throws if the object is a resource. The value passed to TimeUtils comes
     * from the literal's toString.
     */
    public static Date getPropertyDateValue(Resource resource, Property property) throws OslcLifecycleOperationException {
        Date date = null;
        List<Statement> stmts = resource.listProperties(property).toList();
        if (stmts != null && stmts.size() == 1) {
            Statement stmt = stmts.get(0);
            
            Literal propertyValue = stmt.getLiteral();
            if (propertyValue != null){
                if ("http://www.w3.org/2001/XMLSchema#dateTime".equals(propertyValue.getDatatypeURI())) { //$NON-NLS-1$
            	    date = TimeUtils.parseDate(propertyValue.toString());
                    return date;
                }
            }
        }
        return date;
   }
}
