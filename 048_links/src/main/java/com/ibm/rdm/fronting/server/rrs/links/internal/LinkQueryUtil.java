/*
 * Builds link queries for one resource, runs them through the context's JFS services, and turns
 * the results into a link count or a list of ClientLink objects. getLinks parses a DESCRIBE
 * response into a Jena model and keeps it on the request context. It then walks each rm:Link
 * resource, copying its predicate, subject and object and asking getLabel for a label. getLabel
 * prefers a non-empty rdf:value. Otherwise it makes sure the request carries a project-context
 * header, looks up the well-known Title attribute definition, and scans the link's attribute
 * values for a definition that resolves to the same absolute URL.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.datatypes.RDFDatatype;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.JFSFoundationVocabulary;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRS30;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.requirements.Attribute;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.links.ILinkQueryUtil;
import com.ibm.rdm.fronting.server.services.query.internal.IQueryService;
import com.ibm.rdm.fronting.server.util.InternalContextUtil;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class LinkQueryUtil implements ILinkQueryUtil
{
   
   /**
    * Used by every call on this instance; the builder class declares no fields, so sharing it
    * across requests carries no per-request state.
    */
   private ILinksQueryBuilder linksQueryBuilder = new LinksQueryBuilder();
   
   @Override
   public int countLinks(IInternalHttpServiceExecutionContext context, String resourceUrl, String baseline) throws Exception
   {
      // The resource URL goes in as sourceOrTarget, so links with the resource at either end
      // match; describe is false, so a SELECT ?uri query is built.
      String query = linksQueryBuilder.buildQuery(null, null, resourceUrl, null, false); 
      
      QueryResults results = context.getJFSServices(null).runQueryParseResults(query, false);

      // The result is the number of rows of that SELECT; a null result counts as zero.
      if(results != null)
      {
         return results.getResults().size();
      }
      
      return 0;
   }  
   
   @Override
   public List<ClientLink> getLinks(IInternalHttpServiceExecutionContext context, String resourceUrl, String baseline) throws Exception
   {
      // Passes a null predicate, so no link-type filter is applied and the cache key is just "L_"
      // plus the URL.
      return getLinks(context, resourceUrl, baseline, null);
   }
   
   @Override
   public List<ClientLink> getLinks(IInternalHttpServiceExecutionContext context, String resourceUrl, String baseline, String predicate) throws Exception
   {
      // Made on every call, but on a cache hit it is replaced by the cached model and this one is
      // dropped.
      Model responseModel = RRS30.createModel();
      
      // The parsed model is cached on the context under "L_" plus the resource URL and predicate,
      // so later calls in the same request with the same predicate reuse it.
      String key = "L_" + resourceUrl + (predicate == null ? "" : " " + predicate);
      if(context.getObject(key) == null)
      {
         //build query string
         String query = linksQueryBuilder.buildQuery(null, null, resourceUrl, predicate, true);
         
         //create context
         IInternalHttpServiceExecutionContext nestedContext = InternalContextUtil.createContext(context, resourceUrl);
         
         //run query using constructed query string
         nestedContext.getJFSServices(null).runQuery(query, false);
         
         //get response content
         InputStream is = nestedContext.getResponse().getEntity().getContent();
         
         // Jena reads the stream as RDF/XML by default, with an empty base URI.
         responseModel.read(is, "");
         context.putObject(key, responseModel);
      }
      else
         responseModel = (Model)context.getObject(key);
      
      //build client links
      List<ClientLink> links = new ArrayList<ClientLink>();
      // Only resources typed rm:Link become ClientLinks. The predicate, subject and object are
      // each set only when present, so a link can lack any of them.
      ResIterator resIter = responseModel.listResourcesWithProperty(RDF.type, RRS30.linkClass);
      while(resIter.hasNext())
      {
         Resource linkResource = resIter.next();
         
         ClientLink link = new ClientLink();
         // This can add a header to the request and can run a describe, once for each link.
         link.setLabel(getLabel(context, resourceUrl, linkResource));
         if(linkResource.hasProperty(RDF.predicate))
            link.setLinkTypeUrl(linkResource.getProperty(RDF.predicate).getResource().getURI());
         if(linkResource.hasProperty(RDF.subject))
            link.addSourceUrl(linkResource.getProperty(RDF.subject).getResource().getURI());
         if(linkResource.hasProperty(RDF.object))
            link.addTargetUrl(linkResource.getProperty(RDF.object).getResource().getURI());
         
         links.add(link);
      }
      
      return links;
   }
   
   /**
    * Returns rdf:value when it is non-empty, otherwise the value of the first attribute whose
    * definition matches Title, or null when none matches. Example: rdf:value "" plus a hasAttrVal
    * whose resolved definition equals the Title definition returns that attribute's value.
    */
   public String getLabel(IInternalHttpServiceExecutionContext context, String resourceUrl, Resource linkResource) throws Exception
   {
      // Use a non-empty rdf:value as the label
      if(linkResource.hasProperty(RDF.value) && !linkResource.getProperty(RDF.value).getLiteral().getString().equals(""))
         return linkResource.getProperty(RDF.value).getLiteral().getString();
        
      String title = null;
            
      // Runs before getProjectTypeSystem so that the project-context header is present and the
      // owning context is initialized when the Title definition is looked up.
      ensureRequirementProjectContextIsPresentInRequestHeaders(resourceUrl, context);
      
      // Otherwise look for the well-known title attribute
      String titleAttributeDefinition = context.getProjectTypeSystem().getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context).getURI();
      StmtIterator attrValIt = linkResource.listProperties(RRMRequirements.hasAttrVal);
      String linkUrl = linkResource.getURI();
      // Resolve both attribute definitions against the link URL so they are compared as absolute URLs
      titleAttributeDefinition = toAbsoluteUrl(linkUrl, titleAttributeDefinition);
      while(attrValIt.hasNext())
      {
         Statement attrValSt = attrValIt.next();
         // Each hasAttrVal object must be a resource carrying both hasAttrDef and rdf:value, since
         // resourceToAttribute reads both without checks.
         Attribute attr = resourceToAttribute(attrValSt.getResource());
         String attrDef = toAbsoluteUrl(linkUrl, attr.getAttrDef());
         // The first match wins, so any later Title value on the same link is ignored.
         if(attrDef.equals(titleAttributeDefinition)) {
            title = attr.getAttrValue();
            break;
         }
      }
      
      return title;
   }

   private String toAbsoluteUrl(String base, String rest) {
      try {
         return new URL(new URL(base), rest).toString();
      }
      catch (Exception mfe) {
         throw new RuntimeException(mfe);
      }
   }

   /**
    * A literal rdf:value yields its lexical form and datatype with type LITERAL. A resource value
    * yields its URI with a null datatype and type RESOURCE, and a blank node gives a null URI.
    */
   private Attribute resourceToAttribute(Resource attrVal)
   {
      String attrDef = attrVal.getProperty(RRMRequirements.hasAttrDef).getResource().getURI();
      Statement rdfValue = attrVal.getProperty(RDF.value);
      String attrValue = null;
      RDFDatatype datatype = null;
      Attribute.Type type;

      RDFNode valueObject = rdfValue.getObject();
      if (valueObject.isLiteral())
      {
         Literal rdfValueLiteral = valueObject.asLiteral();
         attrValue = rdfValueLiteral.getLexicalForm();
         datatype = rdfValueLiteral.getDatatype();
         type = Attribute.Type.LITERAL;
      }
      else
      {
         Resource rdfValueResource = valueObject.asResource();
         attrValue = rdfValueResource.getURI();
         type = Attribute.Type.RESOURCE;
      }

      return new Attribute(attrDef, attrValue, datatype, type);
   }
   
   /**
    * Finds the requirement's project-context URI, first from a describe model cached on the
    * context under the requirement URI and otherwise from a describe query. It adds that URI as a
    * header unless an existing header already contains it; because the match is a substring check,
    * a header listing several contexts still matches.
    */
   public static void ensureRequirementProjectContextIsPresentInRequestHeaders(String requirementUri, IInternalHttpServiceExecutionContext context) throws Exception
   {
      final String PROJECT_CONTEXT_HEADER = "net.galbenia.jfs.owning-context";

      String projectContextUri = null;
      
      // Try to get project context from describe of 'recent' entries
      Model describeModel = (Model)context.getObject(requirementUri); 
      if(describeModel != null)
      {
         // Builds the resourceContext property in the JFS namespace from the vocabulary's local
         // name, so the lookup uses the same namespace as the describe fallback.
         String projectContextElement = XmlNamespaces.Jfs.getURL() + JFSFoundationVocabulary.resourceContext.getLocalName();
         Property projectContextProp = describeModel.createProperty(projectContextElement);
         Resource resource = describeModel.getResource(requirementUri);
         Statement projectContextStmt = resource.getProperty(projectContextProp);
         if(projectContextStmt != null)
            projectContextUri = projectContextStmt.getResource().getURI();
      }
      
      // Fall back to describing to try to get the project context 
      if (projectContextUri == null) 
      {
         IQueryService queryService = context.getService(IQueryService.class);
         // Used only when no cached model supplies the context; if the describe finds no
         // resourceContext entry, the project context stays null.
         DescribeResult result = queryService.describe(requirementUri, null, context); 
         
         if(result != null)
         {
            DescribeEntry entry = result.getFirstDescribeEntryNS(JFSFoundationVocabulary.resourceContext.getLocalName(), XmlNamespaces.Jfs.getURL());
            if(entry != null)
               projectContextUri = entry.getValue();
         }
      }

      // If no context URI was found, any existing header counts as a match. If no header exists at
      // all, one is added even when the URI is null.
      boolean foundMatchingContextHeader = false;
      Header[] projectContextHeaders = context.getRequest().getHeaders(PROJECT_CONTEXT_HEADER);
      if (projectContextHeaders.length > 0)
      {         
         for(Header projectContextHeader : projectContextHeaders)
         {
            if (projectContextUri == null || projectContextHeader.getValue().contains(projectContextUri))
            {
               foundMatchingContextHeader = true;
               break;
            }
         }
      }

      if (!foundMatchingContextHeader)
      {
         context.getRequest().addHeader(PROJECT_CONTEXT_HEADER, projectContextUri);
      }

      // Called last, after any header has been added.
      context.initializeOwningContext();
   }
}
