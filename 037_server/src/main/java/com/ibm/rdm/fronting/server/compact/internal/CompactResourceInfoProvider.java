package com.ibm.rdm.fronting.server.compact.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.HttpClientUtil;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.jfs.app.oauth.OAuthConsumerProperties;

import java.io.IOException;

import org.apache.http.HttpResponse;

public class CompactResourceInfoProvider
{
    
    private static boolean isStandardCompactRenderingType(String type)
    {
        boolean isStandardCompactRenderingType = false;
        
        if (type.equals("http://galbenia.net/xmlns/alm/rm/Reference/v0.1#ReferenceElement"))
            isStandardCompactRenderingType = true;
        
        return isStandardCompactRenderingType;
    }

    /**
     * Picks the compact info for a resource: a filled CompactResourceInfoBase when the type
     * supports hover rendering, else a NullCompactInfo. The graph must hold a format property for
     * requestURI, or getProperty returns null and this throws.
     */
    public static ICompactResourceInfo getCompactInfo(IInternalHttpServiceExecutionContext context, 
        Model resourceGraph, String requestURI) throws Exception
    {
        boolean canBeRenderedWithCompactRendering = false;
        
        String formatElement = "http://purl.org/dc/terms/format";

        Property formatProp = resourceGraph.createProperty(formatElement);
        Resource resource = resourceGraph.getResource(requestURI);

        String format = resource.getProperty(formatProp).getString();    // Get the resource type

        // Parameters after ";" are dropped, e.g. "a/b;charset=UTF-8" compares as "a/b".
        String[] contentTypeSegments = format.split(";");
        String contentTypeSegment = contentTypeSegments[0];

        // First see if the resource has one of the RRC resource types.  If so, allow the resource to be rendered with hover-over.
        if (HttpContentTypes.RRCPart.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCGlossary.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCCollection.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCScreenFlow.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCActor.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCUseCase.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCStoryboard.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCTerm.getMimeType().equals(contentTypeSegment)  ||
                 HttpContentTypes.RRCRichText.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCRequirement.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCSketch.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCUseCaseDiagram.getMimeType().equals(contentTypeSegment) ||
                 HttpContentTypes.RRCBusinessProcessDiagram.getMimeType().equals(contentTypeSegment)  )
             canBeRenderedWithCompactRendering = true;
        
        // If we haven't yet determined that the resource can be rendered with a hover-over we look for
        // whether it is of a standard compact rendering format type (which is just an ALM link at the moment).
        if (!canBeRenderedWithCompactRendering)
        {
            // Falls back to the rdf:type values; any one matching type is enough, so the loop
            // stops at the first match.
            Resource resource2 = resourceGraph.getResource(requestURI);
            StmtIterator typeStatements = resource2.listProperties(RDF.type);
            
            while (typeStatements.hasNext())
            {
                Statement typeStatement = typeStatements.nextStatement();
                // The type object is compared through toString, so a literal with the same text
                // would also match.
                if (isStandardCompactRenderingType(typeStatement.getObject().toString()))
                {
                    canBeRenderedWithCompactRendering = true;
                    break;
                }
            }
            
        }
        
        // Based on whether the resource can be rendered as a hover-over we either return a NullCompactInfo object
        // (which provides no information so no hover-over will be made) or a CompactResourceInfoBase object from
        // which the hover-over will be populated.
        ICompactResourceInfo compactInfo = null;
        if (canBeRenderedWithCompactRendering)
        {
            compactInfo = new CompactResourceInfoBase();
            // The bare content type, without parameters, is passed so getIconName can match it
            // exactly.
            compactInfo.initialize(resourceGraph, context, contentTypeSegment);
        }
        else
        	compactInfo = new NullCompactInfo();

        // Return the compact information object for the given resource URI.
        return compactInfo;
    }

    /**
     * Same DESCRIBE query as in CompactResourceInfoBase; the response is finalized even when the
     * request or parsing fails.
     */
    protected static Model describeResource(IInternalHttpServiceExecutionContext context, String requestURI) throws IOException
    {
        Model rrmModel = null;
        
        String describeQueryString = new StringBuilder().append("DESCRIBE <").append(requestURI).append(">").toString();
        
        HttpClientUtil httpClientUtil = getHttpClientWithOAuth(context);
        HttpResponse queryResponse = null;
        try
        { 
            queryResponse = httpClientUtil.query(Config.getInstance().getJFSQueryUrl(), describeQueryString);
            rrmModel = ModelFactory.createDefaultModel();
            rrmModel.read(queryResponse.getEntity().getContent(), null, null);
        } finally
        { 
            httpClientUtil.finalizeResponse(queryResponse);
        }
        return rrmModel;
    }
    
    private static HttpClientUtil getHttpClientWithOAuth(IInternalHttpServiceExecutionContext context) throws IOException
    {
        OAuthConsumerProperties[] consumer = new OAuthConsumerProperties[1];
        OAuthAccessToken[] token = new OAuthAccessToken[1];       
        // Consumer and token come back through the one-element arrays.
        BookmarkUtil.getConsumerAndToken(context, token, consumer);
        HttpClientUtil httpClientUtil = new HttpClientUtil(consumer[0], token[0]);
        return  httpClientUtil;
    }

}
