package com.ibm.rdm.fronting.server.core.request;

import com.hp.hpl.jena.datatypes.xsd.XSDDatatype;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.IHttpRepeatableContentProvider;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpResponse;

/**
 * This class augments responses by fetching specified System Properties
 * from the Query Service and adding them to the RRS resource
 * representation so that the clients can have values for system properties even if they
 * cannot get the values through Query.
 */
public class UpdateResponseWithSysPropsCommand extends RRSHttpCommandBase {
    Log logger = LogFactory.getLog(UpdateResponseWithSysPropsCommand.class);
    
    /**
     * Always null; the base class is given no domain service.
     */
    private static IInternalDomainService DOMAIN_SERVICE_NOT_USED = null;
    private static final XSDDatatype DEFAULT_XSD_DATATYPE = XSDDatatype.XSDstring; 

    private final Map<String, String> requiredSystemPropertyMap;

    public static UpdateResponseWithSysPropsCommand create(
            final IInternalHttpServiceExecutionContext context, final Map<String, String> requiredPropertyMap) {
        return new UpdateResponseWithSysPropsCommand(context, requiredPropertyMap);
    }

    protected UpdateResponseWithSysPropsCommand(final IInternalHttpServiceExecutionContext context,
            final Map<String, String> requiredPropertyMap) {
        super(context, DOMAIN_SERVICE_NOT_USED);
        this.requiredSystemPropertyMap = requiredPropertyMap;
    }

    @Override
    protected void execute() throws Exception {

        // -------------------------------------------------
        // Get the JFS Response and process it
        final IHttpRepeatableContentProvider bufferContentProvider = httpContext.getBufferedContentProvider();
        // The body must be buffered first because it is read here and then replaced.
        bufferContentProvider.ensureRepeatableResponse();
        final HttpResponse response = httpContext.getResponse();

        // -------------------------------------------------
        // This code extracts and normalizes the Fronting Location header
        final Header responseLocationHeader = response.getFirstHeader("Content-Location");
        // The Content-Location is the subject URI in the RDF, so without it nothing can be merged.
        if (responseLocationHeader == null) {
            // there is no use in proceeding.
            final String message = "Expected a Content Location Header in JFS Response."; //$NON-NLS-1$
            throw new UnexpectedResponseException(message, response);
        }
        String responseFrontingLocation = responseLocationHeader.getValue();
        responseFrontingLocation = responseFrontingLocation.split("\\?")[0]; //$NON-NLS-1$
        if (responseFrontingLocation.endsWith("/")) { //$NON-NLS-1$
            responseFrontingLocation = responseFrontingLocation.substring(0, responseFrontingLocation.length() - 1);
        }

        // -------------------------------------------------
        // Create a graph from the JFS response
        final String responseContent = bufferContentProvider.getResponseBody();
        final Model responseModel = RRS30.createModel();
        final InputStream responseBytesIn = new ByteArrayInputStream(
                responseContent.getBytes(CharSet.Utf8.toString()));
        // The normalized location is the base URI, so relative references resolve to the same
        // resource looked up on the next line.
        responseModel.read(responseBytesIn, responseFrontingLocation, "RDF/XML-ABBREV"); //$NON-NLS-1$
        final Resource resource = responseModel.getResource(responseFrontingLocation);

        // -------------------------------------------------
        // We will make a DESCRIBE request to Query and merge information from it
        // into the response from JFS.
        final IQueryService queryService = context.getService(IQueryService.class);
        // DESCRIBE on the artifact; a null result leaves the original response body untouched.
        final DescribeResult result = queryService.describe(responseFrontingLocation, null, httpContext);
        if (result == null) {
            final String warningMessage = String.format("Null result from Query Service on DESCRIBE: %s", responseFrontingLocation); //$NON-NLS-1$
            logger.warn(warningMessage);
            return;
        }

        // -------------------------------------------------
        // This will find the required system properties for the artifact and
        // add them to the graph.
        for (final Map.Entry<String, String> requiredSystemProperty : requiredSystemPropertyMap.entrySet()) {

            final DescribeEntry describeEntry = result.getFirstDescribeEntryNS(requiredSystemProperty.getKey(),
                    requiredSystemProperty.getValue());
            if (describeEntry == null) {
                // The message joins namespace and name, so it shows the full property URI.
                final String warningMessage = String.format("Could not find required system property: %s%s", requiredSystemProperty.getValue(), requiredSystemProperty.getKey()); //$NON-NLS-1$
                logger.warn(warningMessage);
                continue;
            }
            
            // ---------------------------------------------
            // Basic information about the describe entry
            final DescribeEntry.BINDING_TYPE entryBinding = describeEntry.getBindingType();
            final String entryName = describeEntry.getName();
            final String entryNamespace = describeEntry.getNamespace();
            final String entryValue = describeEntry.getValue();

            // Full URI
            final String fullPropertyUri = String.format("%s%s", entryNamespace, entryName); //$NON-NLS-1$

            // ---------------------------------------------
            // This creates an AttrVal node and links it to the artifact
            final Resource attrValBlankNode = responseModel.createResource();
            resource.addProperty(RRMRequirements.hasAttrVal, attrValBlankNode);

            // ---------------------------------------------
            // This links the system property to attr def and the value if it is a literal
            attrValBlankNode.addProperty(RRMRequirements.hasAttrDef, responseModel.createResource(fullPropertyUri));
            if (DescribeEntry.BINDING_TYPE.LITERAL == entryBinding) {
                // Literal Case
                final String dataType = describeEntry.getDatatype();
                XSDDatatype xsdType = DEFAULT_XSD_DATATYPE;
                // Only xsd:dateTime keeps its type; every other literal datatype is written as
                // xsd:string.
                if (XSDDatatype.XSDdateTime.getURI().equals(dataType)) {
                    xsdType = XSDDatatype.XSDdateTime;
                }
                attrValBlankNode.addProperty(RDF.value, entryValue, xsdType);
            } else if (DescribeEntry.BINDING_TYPE.URI == entryBinding) {
                // URI Case 
                final Resource resourceValue = responseModel.createResource(entryValue);
                attrValBlankNode.addProperty(RDF.value, resourceValue);
            }
        }

        // -------------------------------------------------
        // This puts the system property information into a byte stream and replaces response content
        final ByteArrayOutputStream contentBytesWithSysAttrs = new ByteArrayOutputStream();
        // Written in the same abbreviated RDF/XML syntax it was read in, and returned as UTF-8
        // with the RDF/XML content type.
        responseModel.write(contentBytesWithSysAttrs, "RDF/XML-ABBREV"); //$NON-NLS-1$
        final String updatedContentString = new String(contentBytesWithSysAttrs.toByteArray(), CharSet.Utf8.toString());
        bufferContentProvider.setResponseBody(updatedContentString, HttpContentTypes.RdfXml.getMimeType());
    }

    @Override
    protected void validate() throws Exception {
        // no additional validations
    }
}
