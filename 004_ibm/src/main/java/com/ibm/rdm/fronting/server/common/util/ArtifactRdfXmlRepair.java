/*
 * Parses artifact RDF/XML into a Jena Model, falling back to textual repairs when parsing fails.
 * deserializeModel buffers the whole input and rejects an empty one. It then tries a plain parse,
 * then a parse after stripping a namespace attribute from pre tags, then a parse after wrapping
 * the first rdf:value Literal div body in CDATA. Only that last repair yields an ArtifactModel
 * marked invalid, carrying the wrapped markup as its text.
 */
package com.ibm.rdm.fronting.server.common.util;

import com.google.common.base.Charsets;
import com.google.common.io.ByteStreams;
import com.google.common.io.CharStreams;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.shared.JenaException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ArtifactRdfXmlRepair {
    private static final Log logger = LogFactory.getLog(ArtifactRdfXmlRepair.class);
    private static final String RDF_ABOUT_REPLACE_FROM = "<rm:Artifact rdf:about=\"../resources\">";
    private static final String RDF_ABOUT_REPLACE_TO = "<rm:Artifact rdf:about=\"\">";
    private static final String XMLNS_REPLACE_FROM = "<pre xmlns=\"http://www.w3.org/XML/1998/namespace\" ";
    private static final String XMLNS_REPLACE_TO = "<pre ";

    private static final String START_DIV = "<div xmlns=\"http://www.w3.org/1999/xhtml\">";
    private static final String END_DIV = "</div>";

    private static final String START_RDF_LITERAL= "<rdf:value rdf:parseType=\"Literal\">";
    private static final String END_RDF_LITERAL = "</rdf:value>";

    private static final String START_CDATA = "<![CDATA[";
    private static final String END_CDATA = "]]>";

    public static ArtifactModel deserializeModel(InputStream is, String conceptUri) throws Exception{
    	// The left value is taken as the byte count; zero means empty input, which throws before
    	// any parse is tried.
    	Pair<Long, InputStream> copy = StreamUtil.copyAndSize(is, false);
    	if(((Long)copy.getLeft()).equals(0L)){
    		throw EmptyRdfInputStream.create(conceptUri);
    	}
    	// Buffered once so each of the three parse attempts can read the content from its start.
    	byte[] content = ByteStreams.toByteArray((InputStream) copy.getRight());
        try{
            Model model = RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.RDFXML, new ByteArrayInputStream(content), conceptUri);
            return new ArtifactModel(model);
        }catch (JenaException e){
            logger.debug("Failed to deserialize model from input stream for concept: " + conceptUri + ". Trying to repair it.");
            // Each attempt reads its own stream over the copied content.
            try{
	            Model model = repairInvalidXml(new ByteArrayInputStream(content), conceptUri);
	            return new ArtifactModel(model);
            }catch(JenaException e1){
            	try{
	            	return separateInvalidXHTML(new ByteArrayInputStream(content), conceptUri);
            	}catch (JenaException je3) {
	                logger.error("Unable to repair RDF/XML whilst deserializing for concept: " + conceptUri, je3);
	                throw je3;
	            }
            }
        }
    }

    /**
     * Applies the pre xmlns repair only; repairRdfAbout is not part of this chain.
     */
    private static Model repairInvalidXml(InputStream is, String conceptUri) throws Exception {
        return repairInvalidXmlns(is, conceptUri);
    }

    public static Model repairRdfAbout(InputStream artifactRdfXmlBytes, String conceptUri) throws IOException {
        return replace(artifactRdfXmlBytes, conceptUri, RDF_ABOUT_REPLACE_FROM, RDF_ABOUT_REPLACE_TO);
    }

    public static String repairSpaceAttrPrefix(String xmlString){
		// Adds the xml prefix to a space attribute inside a pre tag, keeping the attributes before
		// it through $1: <pre class="a" space="preserve"> becomes <pre class="a"
		// xml:space="preserve">. An existing xml:space is left alone because the pattern needs a
		// blank right before space.
		return xmlString.replaceAll("<pre([^>]*) space=", "<pre$1 xml:space=");
    }

    private static Model repairInvalidXmlns(InputStream artifactRdfXmlBytes, String conceptUri) throws IOException {
        return replace(artifactRdfXmlBytes, conceptUri, XMLNS_REPLACE_FROM, XMLNS_REPLACE_TO);
    }

    private static Model replace(InputStream artifactRdfXmlBytes, String conceptUri, String replaceFrom, String replaceTo) throws IOException {
        // Decodes the whole stream as UTF-8 and re-encodes after replacing, so multibyte
        // characters survive the round trip.
        String original = CharStreams.toString(new InputStreamReader(artifactRdfXmlBytes, Charsets.UTF_8));
        // replaceFrom is read as a regular expression, and every match is replaced, not only the
        // first.
        String replaced = original.replaceAll(replaceFrom, replaceTo);

        ByteArrayInputStream strm = new ByteArrayInputStream(replaced.getBytes(Charsets.UTF_8));
        return RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.RDFXML, strm, conceptUri);
    }
    
    private static ArtifactModel separateInvalidXHTML(InputStream stream, String conceptUri) throws IOException {
    	String startTag = START_RDF_LITERAL + START_DIV;
    	String endTag = END_DIV + END_RDF_LITERAL;
    	
        String original = CharStreams.toString(new InputStreamReader(stream, Charsets.UTF_8));
        // startPos points just past the opening rdf:value and div pair, endPos at the first
        // closing pair after it; the markup between them is what gets wrapped.
        int startPos = original.indexOf(startTag) + startTag.length();
        int endPos = original.indexOf(endTag, startPos);
        
        StringBuilder builder = new StringBuilder();
        builder.append(original.substring(0, startPos));
        // Inside CDATA the body parses as plain text, so ill-formed XHTML there no longer breaks
        // the RDF/XML parse; a body a<b becomes <![CDATA[a<b]]>.
        builder.append(START_CDATA);
        builder.append(original.substring(startPos, endPos));
        builder.append(END_CDATA);
        builder.append(original.substring(endPos));
        String replaced = builder.toString();

        ByteArrayInputStream strm = new ByteArrayInputStream(replaced.getBytes(Charsets.UTF_8));
        Model repairedModel = RDFWriterUtil.deserializeModelFromUTF8(RDFWriterUtil.RDFLanguage.RDFXML, strm, conceptUri);
        String subStr = original.substring(startPos, endPos);
        // The raw body, rewrapped in its div, is kept beside the model so callers get the primary
        // text that was turned into plain text.
        String content = START_DIV + subStr + END_DIV;
        return new ArtifactModel(repairedModel, content);
    }

}
