/*
 * Reads RDF and turns each subject carrying the DOORS isDuplicateOf property into a Duplicate.
 * Each Duplicate pairs that subject with the property's target, both reduced to resource names
 * through DoorsResourceName. A lazily created shared instance does the work. Any failure while
 * reading or walking the model is logged and rethrown as an RRSException with code 500, and the
 * Jena model is closed whether parsing succeeds or fails.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DuplicateParser implements IParser<List<Duplicate>>
{
    private static Log logger = LogFactory.getLog(DuplicateParser.class);
    
    private static DuplicateParser parser;
    
    private DuplicateParser() {
        
    }
    
    public static DuplicateParser getInstance() {
        if (parser == null) {
            parser = new DuplicateParser();
        }
        return parser;
    }
    
    public List<Duplicate> parse(byte[] bs) throws RRSException {
        return parse(new ByteArrayInputStream(bs));
    }

    public List<Duplicate> parse(InputStream is) throws RRSException {
        List<Duplicate> duplicates = new ArrayList<Duplicate>();

        Model rdfModel = null;
        
        try {
            rdfModel = ModelFactory.createDefaultModel();
            // Jena reads RDF/XML by default here, and relative URIs in the input are resolved
            // against this base.
            rdfModel.read(is, "http://something"); //$NON-NLS-1$           

            Property isDuplicateOfProp = rdfModel.getProperty(DoorsRdfConstants.DOORS.IS_DUPLICATE_OF.getLongTerm());

            ResIterator iter = rdfModel.listSubjectsWithProperty(isDuplicateOfProp);

            while (iter.hasNext()) {
                Resource entry = iter.nextResource();
                String duplicate = normaliseURI(entry.getURI());
                // When a subject has several isDuplicateOf values, only the one getProperty
                // returns is used; a literal value makes getResource throw, which aborts the whole
                // parse.
                String isDuplicateOf = normaliseURI(entry.getProperty(
                        isDuplicateOfProp).getResource().getURI());

                Duplicate dup = new Duplicate(duplicate, isDuplicateOf);
                duplicates.add(dup);
            }

            // Input with no isDuplicateOf statements yields an empty list rather than an error.
            return duplicates;

        } catch (Exception e) {
            logger
                    .error(Messages
                            .getString("DuplicateParser.FailureDecodingDuplicateRecord")); //$NON-NLS-1$
            logger.error(e);
            throw new RRSException(Messages.getString("DuplicateParser.FailureDecodingDuplicateRecord"), 500); //$NON-NLS-1$
        } finally {
            if (rdfModel != null) {
                rdfModel.close();
            }
        }
    }
    
    private String normaliseURI(String uri) throws UnsupportedEncodingException {
        // Reduces a full URI to the resource name DoorsResourceName extracts, so both sides of a
        // pair use the same form.
        return DoorsResourceName.fromURI(uri).getResourceName();
    }
}
