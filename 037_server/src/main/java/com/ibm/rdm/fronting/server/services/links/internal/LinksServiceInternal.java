/*
 * Handles the links service. GET requests whose path ends in /links become a SPARQL DESCRIBE of
 * links, POSTs to the two OSLC fragments become link creations, and every other request goes to
 * the base class. For an OSLC POST the code resolves the link type URL through LinkServiceUtil,
 * parses the form with OslcLinkCreationForm, and turns the incoming request into an RDF/XML POST
 * carrying a ClientLink for the base POST handler. It then rewrites the Location header that
 * handler set so that it points at the front-side links URL. Link queries take an optional
 * resource and baseline from the query string.
 */
package com.ibm.rdm.fronting.server.services.links.internal;

import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.util.Map;

import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.apache.http.message.BasicHttpEntityEnclosingRequest;

public class LinksServiceInternal extends InternalDomainServiceBase {

  public static final String FRONTING_LINKS_FRAGMENT = "/links";
  public static final String FRONTING_LINKS_OSLC_IMPLEMENTED_FRAGMENT = "/oslc/implementedByLinks";
  public static final String FRONTING_LINKS_OSLC_VALIDATED_FRAGMENT = "/oslc/validatedByLinks";

  @Override
  public void doGetInternal(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {

    // get the request URI
    String requestURIString = RequestUtils.getRequestURI(internalServiceExecContext.getRequest());
    URI requestURI = new URI(requestURIString);

    // test the end of the path to determine how to handle the request
    if (requestURI.getPath().endsWith(FRONTING_LINKS_FRAGMENT)) {
      queryLinks(internalServiceExecContext);
    } else {
      super.doGetInternal(internalServiceExecContext);
    }
  }

  @Override
  public void doHeadInternal(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {
    super.doHeadInternal(internalServiceExecContext);
  }

  @Override
  public void doPostInternal(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {

    String requestURI = RequestUtils.getRequestURI(internalServiceExecContext.getRequest());

    // This test runs on the whole request URI string, query part included, unlike the path-only
    // test in doGetInternal.
    if (requestURI.endsWith(FRONTING_LINKS_OSLC_VALIDATED_FRAGMENT) ||
        requestURI.endsWith(FRONTING_LINKS_OSLC_IMPLEMENTED_FRAGMENT)) {
      createOslcLink(internalServiceExecContext);
    } else {
      super.doPostInternal(internalServiceExecContext);
    }
  }

  private void createOslcLink(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {

    HttpRequest incomingRequest = internalServiceExecContext.getRequest();
    HttpResponse outgoingResponse = internalServiceExecContext.getResponse();
    
    // Determine OSLC link type
    String requestURI = RequestUtils.getRequestURI(incomingRequest);
    String linkTypeURL = null; 
    // Any URI that is not the validatedBy fragment is treated as implementedBy, since
    // doPostInternal only routes these two fragments here.
    if(requestURI.endsWith(FRONTING_LINKS_OSLC_VALIDATED_FRAGMENT)){
      linkTypeURL = LinkServiceUtil.getLinkTypeInternalURL(internalServiceExecContext, OSLCLinkType.ValidatedBy);
    } else {
      linkTypeURL = LinkServiceUtil.getLinkTypeInternalURL(internalServiceExecContext, OSLCLinkType.ImplementedBy);
    }
    
    // A null URL means the project type system has no resource for the well-known link type. The
    // code answers 500 before the form is read, so nothing is posted.
    if(linkTypeURL == null){
      outgoingResponse.setStatusCode(500);
      outgoingResponse.setReasonPhrase(ServerMessages.OslcLinkTypeNotFound);
      return;
    }
    
    // Parse request parameters
    OslcLinkCreationForm form = null;
    // A missing OSLC_LINK_SOURCE or OSLC_LINK_TARGET parameter comes back as the exception's
    // status, 400, with its message as the reason phrase.
    try {
      form = OslcLinkCreationForm.buildFormFromRequest(incomingRequest);
    } catch (OslcFormParseException oslcFormParseEx) {
      outgoingResponse.setStatusCode(oslcFormParseEx.getStatusCode());
      outgoingResponse.setReasonPhrase(oslcFormParseEx.getMessage());
      return;
    }
      
    // Build RDF Link object
    ClientLink oslcLink = new ClientLink();
    // Without an OSLC_LINK_LABEL parameter the link gets the fixed label "OSLC Link".
    String linkLabel = (form.isLabelDefined()) ? form.getLabel() : "OSLC Link";
    oslcLink.setLabel(linkLabel);
    oslcLink.addSourceUrl(form.getSourceUrl());
    oslcLink.addTargetUrl(form.getTargetUrl());
    oslcLink.setLinkTypeUrl(linkTypeURL);
    InputStream oslcLinkAsStream = new ByteArrayInputStream(oslcLink.getXmlString().getBytes());
    
    // Modify request to be a POST with our RDF XML link creation content
    BasicHttpEntity linkContentEntity = new BasicHttpEntity();
    ((BasicHttpEntityEnclosingRequest)incomingRequest).setEntity(linkContentEntity);
    // The entity and the Content-Type header must both be in place before super.doPostInternal
    // runs. The base handler then posts this RDF/XML link body in place of the original form
    // content.
    linkContentEntity.setContent(oslcLinkAsStream);
    incomingRequest.setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
    
    // Call the parent to handle the link creation
    super.doPostInternal(internalServiceExecContext);

    // The link creation post provides the caller with a "Location" header containing the URL of the created link
    // Extract the link ID, so we can construct our proxied RDM link URL
    if (outgoingResponse.getFirstHeader("Location") == null) {
      // If the base handler set no Location header, its response is left exactly as it produced
      // it.
      return;
    }
    String responseLocation = outgoingResponse.getFirstHeader("Location").getValue();
    // The link ID is the text after the last slash. For ".../links/abc123" this gives "abc123";
    // with no slash, lastIndexOf gives -1, so the whole value is kept.
    String linkId = responseLocation.substring(responseLocation.lastIndexOf("/") + 1);
    
    // Now, replace the RDM "Location" header with the front side link URL
    IConfig config = Config.getInstance();
    String realResponseLocation = new StringBuilder(String.valueOf(config.getRDMFrontSideURL()))
                                        .append(LinksServiceInternal.FRONTING_LINKS_FRAGMENT)
                                        .append("/")
                                        .append(linkId).toString();
    
    // setHeader replaces the Location value from the base handler, for example with
    // "<frontSideURL>/links/abc123".
    outgoingResponse.setHeader("Location", realResponseLocation);

  }

  @Override
  public void doPutInternal(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {
    super.doPutInternal(internalServiceExecContext);
  }

  @Override
  public void doDeleteInternal(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {
    super.doDeleteInternal(internalServiceExecContext);
  }

  @Override
  protected RRCConstants.Service getServiceInfo(String requestURI) {
    return RRCConstants.Service.Links;
  }

  /**
   * Builds a DESCRIBE query over links and runs it, optionally against the baseline given in the
   * query string.
   */
  private void queryLinks(IInternalHttpServiceExecutionContext internalServiceExecContext) throws Exception {

    // get the request URI
    String requestURIString = RequestUtils.getRequestURI(internalServiceExecContext.getRequest());
    // build the query parameters map
    Map<String, String> params = RequestUtils.buildQueryParamsMap(requestURIString);

    // Both parameters stay null when absent; a null resource selects the query over all links.
    String resourceURI = null;
    if (params.containsKey("resource")) {
      resourceURI = params.get("resource");
    }

    String baselineURI = null;
    if (params.containsKey("baseline")) {
      baselineURI = params.get("baseline");
    }

    // The service name is set before the query runs, so doQueryInternal sees "getAggregateLinks".
    internalServiceExecContext.setServiceName("getAggregateLinks");

    // build the query
    String queryString = buildAggregateLinksQueryString(resourceURI);

    // execute the query
    if (resourceURI != null) {
      // we are getting links for a specific resource
      super.doQueryInternal(internalServiceExecContext, queryString, baselineURI);
    } else {
      // we are getting context links in the provider's public context
      super.doQueryInternal(internalServiceExecContext, queryString, baselineURI, "_PUBLIC_CONTEXT");

    }
  }

  /**
   * Returns a DESCRIBE ?uri query text; the optional resource URI narrows it to links that touch
   * that resource.
   */
  public String buildAggregateLinksQueryString(String resourceURI) {

    StringBuilder queryBuilder = new StringBuilder();

    queryBuilder.append("PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n")
        .append("PREFIX rrm: <http://www.ibm.com/xmlns/rrm/1.0/>\n").append("\n").append("DESCRIBE ?uri\n");

    if (resourceURI != null) {
      // The resource URI is escaped before it is placed between angle brackets. Otherwise a
      // character such as ">" would end the IRI and change the query text.
      String safeResourceURI = escapeIri(resourceURI);
      queryBuilder.append(new StringBuilder("WHERE { GRAPH ?g { { ?uri rrm:linkSource <").append(safeResourceURI)
          .append("> .}\n").toString()).append(new StringBuilder("UNION { ?uri rrm:linkTarget <").append(safeResourceURI)
          .append("> .} ?uri rdf:type rrm:Link; } }\n").toString());
    } else {
      // With no resource, the query describes every resource typed rrm:Link.
      queryBuilder.append("WHERE { ?uri rdf:type rrm:Link . }");
    }

    return queryBuilder.toString();
  }

  // Percent-encodes characters that are not allowed inside a SPARQL IRI reference
  private static String escapeIri(String uri) {
    StringBuilder escaped = new StringBuilder();
    for (char c : uri.toCharArray()) {
      // Characters up to 0x20 (controls and space) and the listed punctuation are replaced with
      // %XX using two uppercase hex digits. A space becomes "%20" and "<" becomes "%3C"; all other
      // characters are copied unchanged.
      if (c <= 0x20 || "<>\"{}|^`\\".indexOf(c) >= 0) {
        escaped.append(String.format("%%%02X", (int) c));
      } else {
        escaped.append(c);
      }
    }
    return escaped.toString();
  }

  @Override
  public boolean requiresLicenseCheck() {
    return true;
  }

}
