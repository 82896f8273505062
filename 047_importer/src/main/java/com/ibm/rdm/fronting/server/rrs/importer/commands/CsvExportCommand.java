/*
 * Streams the rows of a grid view as a downloadable CSV file. validate loads the ExportContext and
 * rewrites its link columns to well-known link type URIs. execute fills in default paging and
 * hands the view to AutoPagingGridViewExecutor, which writes the header record and then loops over
 * pages. For each page it optionally attaches tags, runs a second link query limited to that
 * page's artifacts and joins it in, then passes each solution to CsvViewQueryResultsWriter. That
 * writer groups the row's link bindings by link type and calls doRequirementBody, which parses the
 * artifact's RDF into one CSV record. exportContext, originalColumnUrls and userNameCache are
 * instance state shared by all these steps, so validate has to run before execute.
 */
package com.ibm.rdm.fronting.server.rrs.importer.commands;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.sparql.vocabulary.FOAF;
import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.RDF;
import com.hp.hpl.jena.vocabulary.XSD;
import com.ibm.icu.text.DateFormat;
import com.ibm.icu.util.Calendar;
import com.ibm.icu.util.TimeZone;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.CommonMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.jena.core.RRMModel;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMViews;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.views.GridView;
import com.ibm.rdm.fronting.server.common.views.GridViewState;
import com.ibm.rdm.fronting.server.common.views.View;
import com.ibm.rdm.fronting.server.common.views.ViewNs;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.servlet.StreamingHttpResponse;
import com.ibm.rdm.fronting.server.rrs.importer.ExportContext;
import com.ibm.rdm.fronting.server.rrs.importer.IImporterHelper;
import com.ibm.rdm.fronting.server.rrs.importer.ImportServiceMessages;
import com.ibm.rdm.fronting.server.rrs.importer.csv.CSVStreamParser;
import com.ibm.rdm.fronting.server.rrs.views.ViewExecutionRequest;
import com.ibm.rdm.fronting.server.rrs.views.execution.ViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.ArtifactGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.FullLinkGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.LinkGridViewExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.grid.Messages;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResults;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQueryResultsWriterExecutor;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.users.IJazzUsers;
import com.ibm.rdm.fronting.server.util.Formatter;
import com.ibm.rdm.rql.expr.Params;
import com.ibm.rdm.rql.expr.RqlQuery;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.regex.Matcher;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;

/**
 * Holds per-export state: exportContext, originalColumnUrls and userNameCache are filled during a
 * run and never cleared, so they carry over if an instance is reused.
 */
public class CsvExportCommand extends ViewExecutionRequest {
   
   private final static Log logger = LogFactory.getLog(CsvExportCommand.class);
   /**
    * Turns primary-text XHTML into plain text for String attributes. It is built once per command,
    * and a SAXException from its construction reaches the caller as IllegalStateException.
    */
   private final RrsXhtmlProcessor rrsXhtmlProcessor;
   /**
    * Charset for the header record and each row's bytes, and for the XHTML-to-text conversion; it
    * agrees with the charset=UTF-8 literal sent in Content-Type.
    */
   public static final CharSet EXPORT_CONTENT_ENCODING = CharSet.Utf8;

   /**
    * Page size used when the request URL has no size parameter; the export still walks every page,
    * only in chunks of this size.
    */
   private static final String DEFAULT_PAGE_SIZE = Integer.toString(100);
   /**
    * Display names keyed by user URI, kept for the life of this command.
    */
   private final Map<String, String> userNameCache = new HashMap<String, String>();


   /**
    * Filled by convertExportContext. The key is the rewritten link column (well-known type URI
    * plus designator) and the value is the column string the header record still holds, so
    * processLinkColumns can find the column index after the rewrite. Two columns that rewrite to
    * the same key keep only the last original.
    */
   private Map<String, String> originalColumnUrls = new HashMap<String, String>();

   /**
    * Only creates the XHTML processor; the export context is not available until validate runs.
    */
   public CsvExportCommand(IInternalHttpServiceExecutionContext context,
         IInternalDomainService domainService) {
      super(context, domainService);  
      
      try {
         rrsXhtmlProcessor = new RrsXhtmlProcessor();
         
      } catch (SAXException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * Set in validate and null before that; execute, both inner classes and the link helpers all
    * dereference it.
    */
   private ExportContext exportContext = null;

   /**
    * Fetches the ExportContext stored under the key "ExportContext" and rewrites its link columns.
    * The columns must be rewritten before any row is rendered, because render keys each row's
    * links by the rewritten type URI.
    */
   @Override
   protected void validate() throws Exception {
      exportContext = (ExportContext) context.getObject("ExportContext");
      convertExportContext();

   }

   /**
    * Builds the view from the export's view definition and merges paging parameters from the
    * request URL. An explicit page or size in the URL is kept; only missing ones get page 1 and
    * DEFAULT_PAGE_SIZE.
    */
   @Override
   protected void execute() throws Exception {

      View view = View.create(exportContext.getViewDefinitionModel());
      Map<String, String[]> paramsMap = RequestUtils.getQueryParameterMapFromUrl(RequestUtils
            .getRequestURI(httpContext.getRequest()));
      if (paramsMap.get("page") == null) {
         paramsMap.put("page", new String[] { "1" });
      }

      if (paramsMap.get("size") == null) {
         paramsMap.put("size", new String[] { DEFAULT_PAGE_SIZE });
      }

      // Params carry the page and size into the view before executeView runs it.
      Params params = new Params(view.getModel(), paramsMap);
      view.addParams(params);
      executeView(httpContext, view);
   }

   /**
    * Rewrites each link column through toSameAsUrlIfExists, keeping its designator suffix, and
    * records the reverse mapping. The array is changed in place and then set back on the context.
    * A column that does not match RRMViews.LINK_URL_CLIENT_PATTERN makes getLinkColumnUri throw,
    * and the caller receives that wrapped in a RuntimeException.
    */
   private void convertExportContext() {
      String[] linkColumns = exportContext.getLinkColumns();

      for (int i = 0; i < linkColumns.length; ++i) {
         String originalUrl = linkColumns[i];
         String sameAsUrl = toSameAsUrlIfExists(originalUrl, true);
         originalColumnUrls.put(sameAsUrl, originalUrl);
         linkColumns[i] = sameAsUrl;
      }

      
      exportContext.setLinkColumns(linkColumns);
   }


   /**
    * Sets the CSV content type, an attachment file name of export.csv and status 200, then commits
    * them. The body is streamed only after this.
    */
   protected void prepareHttpResponse(IInternalHttpServiceExecutionContext context) {
     
      StreamingHttpResponse httpResponse = (StreamingHttpResponse) context.getResponse();
      httpResponse.setHeader("Content-Type", HttpContentTypes.TextCsv.getMimeType()+";charset=UTF-8");
      httpResponse.setHeader("Content-Disposition", "attachment;filename=export.csv");
      httpResponse.setStatusCode(200);
      httpResponse.commitHeadersAndStatus();
   }


   /**
    * Rejects non-streaming responses, because the whole export is written straight to the
    * response's output stream page by page. Any Throwable during execution sets a message entity
    * and status 500, is logged, and is rethrown wrapped in RuntimeException. A failure while
    * building that entity is ignored, so the status, log and rethrow still happen.
    */
   protected void executeView(IInternalHttpServiceExecutionContext context, View view) {
      HttpResponse response = context.getResponse();

      if (!(response instanceof StreamingHttpResponse)) {
         throw new RuntimeException("Not a streaming response");
      }
        
      prepareHttpResponse(context);

      try {
         // A view definition that is not a GridView fails this cast with ClassCastException, which
         // goes to the catch below like any other error.
         ViewExecutor viewExecutor = getViewExecutor((GridView) view);
         ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter = getViewQueryResultsWriter(view);
         viewExecutor.execute(((StreamingHttpResponse) response).getOutputStream(),
               viewQueryResultsWriter);
      } catch (Throwable th) {
         // error
         try {
            response.setEntity(new StringEntity(NLS.bind(
                  ImportServiceMessages.Unexpected_Exception, th.getMessage()), CharSet.Utf8
                  .toString()));
            
         } catch (Exception e) {
           
         }
         response.setStatusCode(500);
         logger.error(NLS.bind(ImportServiceMessages.Unexpected_Exception,  th.getMessage()), th);
         throw new RuntimeException(th);
      }
   }
   

   /**
    * Overridable hook. The default executor pages through the whole grid using the command's
    * exportContext, so it is only valid after validate.
    */
   protected ViewExecutor getViewExecutor(GridView view) {
      return new AutoPagingGridViewExecutor(domainService, httpContext, view, 
            exportContext);
   }


   /**
    * Overridable hook. The default writer turns each solution into one CSV record through
    * doRequirementBody.
    */
   protected ViewQueryResultsWriterExecutor.ViewQueryResultsWriter getViewQueryResultsWriter(View view) {
      return new CsvViewQueryResultsWriter();
   }

   /**
    * Builds one CSV record from an artifact's RDF content. linkMap maps a rewritten link type URI
    * to that row's links, keyed by link order and then by binding name such as R1, R1_obj or
    * linkDir. Returns null when RRMRequirements.artifactType does not occur in the parsed model,
    * and the caller then writes nothing for the row.
    */
   public CSVStreamParser.ExportRecord doRequirementBody(IInternalHttpServiceExecutionContext context,
         CSVStreamParser.Record headerRecord, String resourceContent, String resourceUrl,
         Map<String, Map<Integer, Map<String, Binding>>> linkMap, String tags) throws Exception {

      IImporterHelper helperService = context.getService(IImporterHelper.class);

      IProjectTypeSystemProvider projectTypeSystemProviderService = context
            .getService(IProjectTypeSystemProvider.class);

      IProjectTypeSystem projectTypeSystem = projectTypeSystemProviderService
            .getProjectTypesystem(context.getJfsOwningContext());

      IJazzUsers jazzUsersService = context.getService(IJazzUsers.class);

      CSVStreamParser.ExportRecord requirementRecord = new CSVStreamParser.ExportRecord(
            exportContext.getDelimiter());
      // The first type field is always the localized Requirement label; iterateProperties may add
      // the artifact format as a further type field.
      CSVStreamParser.Field field = new CSVStreamParser.Field(CommonMessages.Requirement, exportContext.getTextDelimiter());
      requirementRecord.addTypeField(field);

      Model model = RRMModel.initialiseRRMModel();
      // Content is encoded as UTF-8 before parsing, and resourceUrl is the base URI, so relative
      // URIs in the content resolve against the artifact.
      model.read(new ByteArrayInputStream(resourceContent.getBytes(CharSet.Utf8.name())), resourceUrl);

      // Check if this is an exported artefact
      if (!model.containsResource(RRMRequirements.artifactType)) {
         return null;
      }

      // Each resource carrying RRMType.ofType contributes the first title from a describe query on
      // its type. Titles are joined with commas, so two types titled Feature and Risk give
      // "Feature,Risk".
      ResIterator resourceIterator = model.listResourcesWithProperty(RRMType.ofType);

      StringBuffer buffer = new StringBuffer();
      while (resourceIterator.hasNext()) {
         Resource oftypeResourceOfArtefact = resourceIterator.next();
         Statement statement = oftypeResourceOfArtefact.getProperty(RRMType.ofType);

         String ref = ((Resource) statement.getObject()).getURI();
         DescribeResult describe = QueryServiceUtil.describe(ref, null, context);
         DescribeEntry[] titles = describe.getDescribeEntries("title");
         buffer.append(titles[0].getValue());
         if (resourceIterator.hasNext()) {
            buffer.append(',');
         }
      }
      
      CSVStreamParser.Field field2;

      // With no ofType resources the object-types field is still added, as an empty string, so the
      // field is present on every record.
      field2 = buffer.length() > 0 ? 
            new CSVStreamParser.Field(buffer.toString(), exportContext.getTextDelimiter()) : 
               new CSVStreamParser.Field("", exportContext.getTextDelimiter());
      requirementRecord.addObjectTypesField(field2);
      
      // Adds the identifier and format fields and writes each exported attribute into its header
      // column. The fillEmptyFields call that follows is given the header width minus the number
      // of link columns; the link cells are placed afterwards by index.
      iterateProperties(model, projectTypeSystem, requirementRecord, headerRecord, helperService, jazzUsersService);
      // Determine which columns to write data into

      requirementRecord.fillEmptyFields(exportContext.getHeaderRecord().size() - exportContext.getLinkColumns().length, exportContext.getTextDelimiter());

      // The tags cell goes into the header column whose original URL is the tag URL of
      // RRMNavigation. A row with no tags binding gets an empty cell rather than none.
      if(exportContext.isExportTags())
      {
         CSVStreamParser.Field tagsField = new CSVStreamParser.Field(tags == null ? "" : tags, exportContext.getTextDelimiter());
         
         int columnForTags = 
            headerRecord.getIndexByOriginalUrl(XmlNamespaces.RRMNavigation.getURL()+"tag");
         
         requirementRecord.addField(tagsField, columnForTags, exportContext.getTextDelimiter());
      }

      // Get columns for links
      processLinkColumns(projectTypeSystem, exportContext, requirementRecord, linkMap);

      // OSLC link columns are filled last. They are located through the URI the project type
      // system gives for each well-known OSLC link type.
      processOslcLinkColumns(projectTypeSystem, exportContext, requirementRecord, linkMap);

      return requirementRecord;
   }



   /**
    * For each OSLC link type, the project's type-system resource for its well-known URI supplies
    * both the linkMap key and the header column, found by original URL. A type with no links in
    * this row still gets a cell, which makeCellForOslcLink leaves empty.
    */
   private void processOslcLinkColumns(IProjectTypeSystem projectTypeSystem, ExportContext exportContext,
         CSVStreamParser.Record requirementRecord, Map<String, Map<Integer, Map<String, Binding>>> linkMap) throws Exception {
      OSLCLinkType[] oslcLinkTypes = exportContext.getOslcLinkColumns();
      for (int i = 0; i < oslcLinkTypes.length; ++i) {
         Resource typeSystemResourceByWellKnownUri = projectTypeSystem.getTypeSystemResourceByWellKnownUri(oslcLinkTypes[i].getWellKnownURI(), httpContext);
         Map<Integer, Map<String, Binding>> linktypeToLinks = linkMap.get(typeSystemResourceByWellKnownUri.getURI());
         StringBuilder buffer = new StringBuilder();
         buffer = makeCellForOslcLink(linktypeToLinks);
         CSVStreamParser.Field linkField = new CSVStreamParser.Field(buffer.toString(), exportContext.getTextDelimiter());
         
         Resource linkTypeUrl = projectTypeSystem.getTypeSystemResourceByWellKnownUri(oslcLinkTypes[i].getWellKnownURI(), httpContext);
         int columnForLink = exportContext.getHeaderRecord().getIndexByOriginalUrl(linkTypeUrl.getURI());
         // Add the column
         requirementRecord.addField(linkField, columnForLink, exportContext.getTextDelimiter());        
      }
   }



   /**
    * Lists only the last path segment of each linked R1 URI, one per line, so a target ending in
    * /resources/TX12 becomes TX12. Iteration follows the HashMap key set, which is not sorted by
    * link order. A null map gives an empty cell.
    */
   private StringBuilder makeCellForOslcLink(Map<Integer, Map<String, Binding>> linktypeToLinks) throws Exception {
      int j;
      StringBuilder buffer;
      j=0;
      buffer = new StringBuilder();

      if(linktypeToLinks == null){
         return buffer;
      }
      for(Iterator<Integer> it = linktypeToLinks.keySet().iterator(); it.hasNext(); )
      {
         Integer linkOrder = it.next();
         Map<String, Binding> link = linktypeToLinks.get(linkOrder);
            
         Binding resource = link.get("R1");
         String uri = resource.getUri();
         String s = uri.substring(uri.lastIndexOf('/')+1);
         // Entries in one cell are separated by newlines; j counts the entries already written, so
         // the cell never starts with a newline.
         if(j > 0)
         {
            buffer.append("\n");
         }
         buffer.append(s);
         j++;
      }

      return buffer;
   }

   /**
    * Fills one cell per rewritten link column. Each column string splits into a link type URI and
    * a designator. The type URI selects this row's links from linkMap, and the designator decides
    * which directions are included. External link types list raw target URIs; every other type,
    * well-known or not, lists labelled targets. A type with no links in the row still gets an
    * empty cell. The header column is found through originalColumnUrls, because the header still
    * holds the unrewritten column string.
    */
   private void processLinkColumns(IProjectTypeSystem projectTypeSystem,
         ExportContext exportContext, CSVStreamParser.Record requirementRecord,
         Map<String, Map<Integer, Map<String, Binding>>> linkMap) throws Exception {
      String[] linkTypeUrls = exportContext.getLinkColumns();
      for (int i = 0; i < linkTypeUrls.length; ++i) {
         String linkTypeUrl = linkTypeUrls[i];
         // Group 1 of the rewritten column is already the well-known type URI when one exists, so
         // it matches the keys render builds with toSameAsUrlIfExists.
         String linkTypeUri = getLinkColumnUri(linkTypeUrl);
         String linkDesignation = getLinkColumnDesignator(linkTypeUrl);
         RRMType.WellKnownLinkType wellKnownLinktype = getWellKnownLinkType(linkTypeUri);
         
         // Get the links for the current link type
         Map<Integer, Map<String, Binding>> linktypeToLinks = linkMap.get(linkTypeUri);
         
         StringBuilder buffer = new StringBuilder();
         if(linktypeToLinks != null && wellKnownLinktype != null){
         switch(wellKnownLinktype){
                  
         case External:
            buffer = makeCellForExternalLinkType(
                  linktypeToLinks, linkDesignation);
            break;
         default:
            buffer = makeCellForInternalLinkType(linktypeToLinks,
                  linkDesignation);
            break;
         }
         
         } else {
            if(linktypeToLinks != null){
               buffer = makeCellForInternalLinkType(
                     linktypeToLinks, linkDesignation);
            }
         }
         CSVStreamParser.Field linkField = new CSVStreamParser.Field(buffer.toString(), exportContext.getTextDelimiter());
         
         int columnForLink = 
            exportContext.getHeaderRecord().getIndexByOriginalUrl(originalColumnUrls.get(linkTypeUrls[i]));
         
         // Add the column
         requirementRecord.addField(linkField, columnForLink, exportContext.getTextDelimiter());        
      }
   }
   /**
    * Returns the well known link type based on the last part of the uri
    */
   private RRMType.WellKnownLinkType getWellKnownLinkType(String linkTypeUrl) {
      // Keeps the text after the last slash, then the text after the first '#'. A URI ending in
      // /types#External therefore yields External, which is matched against enum names ignoring
      // case; null comes back when no constant matches.
      String uri = linkTypeUrl.substring(linkTypeUrl.lastIndexOf('/') + 1);
      if(uri.contains("#")){
         uri = uri.substring(uri.indexOf("#")+1);
      }
      for(RRMType.WellKnownLinkType wellKnown : RRMType.WellKnownLinkType.values()){
         if(uri.equalsIgnoreCase(wellKnown.name())){
            return wellKnown;
         }
      }
      return null;
   }



   /**
    * Lists only outgoing links, and only for a column with the _SUB designator; any other
    * designator gives an empty cell. Each listed target is the full R1 URI, newline separated.
    * Every link must carry a linkDir literal binding.
    */
   private StringBuilder makeCellForExternalLinkType(
         Map<Integer, Map<String, Binding>> linktypeToLinks,
         String linkDesignation) throws Exception {
      StringBuilder buffer;
      int j;
      String uri;
      j=0;
      buffer = new StringBuilder();
         
      for(Iterator<Integer> it = linktypeToLinks.keySet().iterator(); it.hasNext(); )
      {
         Integer linkOrder = it.next();
         Map<String, Binding> link = linktypeToLinks.get(linkOrder);

         uri = null;
         Binding resource = link.get("R1");
         Binding bindingLinkDir = link.get("linkDir");
         
         if("out".equals(bindingLinkDir.getLiteral().getContent()) && // This link goes from the current requirement to an external source
               RRMViews.ClientConstants._SUB.name().equals(linkDesignation))
         {
            uri = resource.getUri();
            if(j > 0){
               buffer.append("\n");
            }
            buffer.append(uri);
            j++;
         }
      }
      return buffer;
   }



   /**
    * Chooses links by direction and column designator: outgoing links for _SUB, and incoming links
    * for _OBJ and for _BI. A link without an R1_resourceContext binding is labelled with its
    * target URI. Otherwise an "identifier: title" label is built from the R1_obj content.
    */
   private StringBuilder makeCellForInternalLinkType(
         Map<Integer, Map<String, Binding>> linktypeToLinks,
         String linkDesignation) throws Exception {
      String uri;
      StringBuilder buffer;
      int j;
      j=0;
      buffer = new StringBuilder();
      for(Iterator<Integer> it = linktypeToLinks.keySet().iterator(); it.hasNext(); )
      {
         Integer linkOrder = it.next();
         Map<String, Binding> link = linktypeToLinks.get(linkOrder);
         Binding bindingContent = link.get("R1_obj");
         Binding bindingUri = link.get("R1");
         Binding bindingResourceContext = link.get("R1_resourceContext");
         Binding bindingLinkDir = link.get("linkDir");
         String label;

         if(("out".equals(bindingLinkDir.getLiteral().getContent()) && // This link goes from the current requirement to another artifact
               RRMViews.ClientConstants._SUB.name().equals(linkDesignation))
               ||
               ("in".equals(bindingLinkDir.getLiteral().getContent()) && // This link is an incoming link to the current requirement
                     RRMViews.ClientConstants._OBJ.name().equals(linkDesignation))
                     ||
                     ("in".equals(bindingLinkDir.getLiteral().getContent()) && // This link is an incoming bidirectional link to the current requirement
                           RRMViews.ClientConstants._BI.name().equals(linkDesignation)))

         {
            try{

               if(bindingResourceContext == null)
               {
                  uri = bindingUri.getUri();
                  label = uri;               
               } else{
                  // The title and identifier definitions are looked up in the project named by the
                  // resource context, not in the exporting project.
                  IProjectTypeSystem otherProject = httpContext.getProjectTypeSystem(bindingResourceContext.getUri());
                  Resource dcTitleResource = otherProject.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, httpContext);

                  Resource dcIdentifierResource  = otherProject.
                  getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Identifier, httpContext);

                  label = makeLinkEndPointlabel(dcTitleResource, dcIdentifierResource,
                        bindingContent.getLiteral().getContent(), bindingUri.getUri());
               }
               if(j > 0){
                  buffer.append("\n");
               }
               buffer.append(label);
               j++;
                   
            }
            catch(UnsupportedEncodingException e)
            {
               // A link whose label hits an encoding error is left out of the cell; other
               // exceptions propagate to the caller.
               continue;
            }
         }
      }
      
      return buffer;
   }

   /**
    * Parses the endpoint's RDF and scans its attribute values by definition URI, returning
    * identifier + ": " + title, such as "27: Login screen". A value that is not found keeps its
    * placeholder, giving "(no identifier): (no title)" when neither is found. If a definition
    * occurs more than once, the last value scanned wins.
    */
   private String makeLinkEndPointlabel(Resource dcTitleResource, Resource dcIdentifierResource,
         String content, String uri) throws Exception {
      Model model;
      model = RRMModel.initialiseRRMModel();
      String titleValue = "(no title)";
      String identifierValue="(no identifier)";

      try
      {
         model.read(new ByteArrayInputStream(content.getBytes(CharSet.Utf8.getJavaCanonicalForm())), uri);
         ResIterator attributeValueIterator = model.listResourcesWithProperty(RRMType.hasAttrDef);

         while(attributeValueIterator.hasNext())
         {
            Resource anAttributeValue = attributeValueIterator.next();
            Statement aStatement = anAttributeValue.getProperty(RRMType.hasAttrDef);
            RDFNode statementValue = aStatement.getObject();

            String attributeDefinitionUrl = statementValue.asResource().getURI();

            if(dcTitleResource.getURI().equals(attributeDefinitionUrl))
            {
               Statement valueResourceValue = anAttributeValue.getProperty(RDF.value);
               RDFNode value = valueResourceValue.getObject();
               titleValue = value.asLiteral().getString();
            }
            if(dcIdentifierResource.getURI().equals(attributeDefinitionUrl))
            {
               Statement valueResourceValue = anAttributeValue.getProperty(RDF.value);
               RDFNode value = valueResourceValue.getObject();
               identifierValue = value.asLiteral().getString();
            }
         }
      }
      catch(UnsupportedEncodingException e)
      {
      }

      return identifierValue + ": " + titleValue;
   }

   /**
    * Works in three passes: gather every attribute value by its definition URL, sort lists holding
    * more than one value, then write. adUrls gets one entry per value in model order, so a
    * definition with three values is visited three times, and each visit processes the full sorted
    * list for the same column.
    */
   private void iterateProperties(Model model, IProjectTypeSystem projectTypeSystem,
         CSVStreamParser.Record requirementRecord, CSVStreamParser.Record headerRecord,
         IImporterHelper helperService, IJazzUsers jazzUsersService) throws Exception {

      String attributeDefinitionUrl;
      List<String> adUrls = new ArrayList<String>();
      ResIterator attrDefIterator = model.listResourcesWithProperty(RRMType.hasAttrDef);
      Map<String, List<RDFNode>> mvMap = new HashMap<String, List<RDFNode>>();

      // Collect values for multi-valued attributes
      while (attrDefIterator.hasNext()) {
         Resource anAttributeValue = attrDefIterator.next();

         Statement aStatement = anAttributeValue.getProperty(RRMType.hasAttrDef);
         RDFNode statementValue = aStatement.getObject();

         attributeDefinitionUrl = statementValue.asResource().getURI();

         adUrls.add(attributeDefinitionUrl);

         List<RDFNode> list = mvMap.get(attributeDefinitionUrl);
         if (list == null) {
            list = new ArrayList<RDFNode>();
            mvMap.put(attributeDefinitionUrl, list);
         }

         Statement valueResourceValue = anAttributeValue.getProperty(RDF.value);
         // Each value is kept as its raw RDF node; the output pass decides from the node kind and
         // the attribute type how to render it.
         list.add(valueResourceValue.getObject());
      }
      
      // First sort multichoices
      for(Iterator<String> it = mvMap.keySet().iterator(); it.hasNext(); ) {
         attributeDefinitionUrl = it.next();
         List<RDFNode> values = mvMap.get(attributeDefinitionUrl);
         // Only lists with two or more values are reordered, by enumeration order.
         if(values.size() > 1) {
            sortMultiValueList(projectTypeSystem, attributeDefinitionUrl, values);
         }
      }

      // Now output the results
      for(Iterator<String> it = adUrls.iterator(); it.hasNext(); ) {
         attributeDefinitionUrl = it.next();
         List<RDFNode> values = mvMap.get(attributeDefinitionUrl);
         // values is never empty here, because every key received at least one value. The first
         // value is used only by the Identifier and ArtifactFormat cases; the write loop below
         // reassigns value for each entry.
         RDFNode value = values.size() > 0 ? values.get(0) : null;
         

         // First determine if this is a well-known attribute definition
         Model attrDefModel = projectTypeSystem.getAttributeDefinition(httpContext, attributeDefinitionUrl).getModel();

         // Identifier and ArtifactFormat never get a header column: they go to the record's
         // identifier and type fields, and the loop moves on.
         RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition = projectTypeSystem.
         getWellKnownAttributeDefinition(httpContext,
               new RequirementServiceInternal(),
               attrDefModel);

         // What if one of these well known attrdefs appeared multiple times???
         if(wellKnownAttributeDefinition != null && (
               wellKnownAttributeDefinition == RRMType.WellKnownAttributeDefinition.Identifier ||
               wellKnownAttributeDefinition == RRMType.WellKnownAttributeDefinition.ArtifactFormat)) {
            switch(wellKnownAttributeDefinition) {
            case ArtifactFormat:
               // The format is the fragment after '#' in the value's resource URI, so a URI ending
               // in formats#Text gives Text. The value must be a resource whose URI contains '#'.
               String artifactFormat = ((Resource)value).getURI().split("#")[1];

               CSVStreamParser.Field artifactFormatField = new CSVStreamParser.Field(
                     artifactFormat, exportContext.getTextDelimiter());

               requirementRecord.addTypeField(artifactFormatField);
               break;
            case Identifier:
               String identifier = ((Literal)value).getString();
               CSVStreamParser.Field identifierField = new CSVStreamParser.Field(
                     identifier, exportContext.getTextDelimiter());
               requirementRecord.addIdentifierField(identifierField);
               break;
            }
            
          continue;
         }

         // Now find attribute type
         Model model2 = projectTypeSystem.getAttributeTypeFromAttributeDefinitionRange(httpContext, attributeDefinitionUrl).getModel();
         // The attribute type comes from the definition's range. When the type system does not
         // recognise it as well known, the first resource with a valueType property is used, and
         // its valueType target is mapped to a well-known type.
         RRMType.WellKnownAttributeType wellKnownAttributeType = 
            projectTypeSystem.getWellKnownAttributeType(httpContext, domainService, model2);
         
         if(wellKnownAttributeType == null) {
            ResIterator attrDefTypeIterator = model2.listResourcesWithProperty(RRMType.valueType);
            Statement attrDefTypeIteratorStatement = 
               attrDefTypeIterator.next().getProperty(RRMType.valueType);
            wellKnownAttributeType = RRMType.WellKnownAttributeType.findWellKnownAttributeTypeByResource(
                  attrDefTypeIteratorStatement.getObject().asResource());    
         }

         // Attribute columns are matched by URL, while tag and link columns use
         // getIndexByOriginalUrl.
         int columnIndex = headerRecord.getIndexByUrl(attributeDefinitionUrl);

         // If the column is not in the list of attrdefs to be exported then skip it
         if(columnIndex < 0) {
            continue;
         }

         String aValue = null;
         
         StringBuilder localValue = new StringBuilder();

         try {
            aValue = "";
            int n = values.size();
            for(int i = 0; i < n; ++i) {
               value = values.get(i);
               // Resource values other than users are fetched over HTTP and resolved to display
               // text by getValue. The response is released in finally, even when getValue throws.
               if(RRMType.WellKnownAttributeType.User != wellKnownAttributeType && value.isResource()) 
               {
                  Resource resourceId = model2.getResource(value.asResource().getURI());

                  HttpResponse httpResponse = helperService.doGet(httpContext, domainService, resourceId
                        .getURI());
                  try {
                     InputStream is = httpResponse.getEntity().getContent();
                     aValue = this.getValue(httpContext, resourceId.getURI(), is, projectTypeSystem);
                  } finally {
                     HttpResponseUtil.finalize(httpResponse);
                  }
               }
               else
               {
                  // Not a resource, but a specific literal
                  String theValue;
                  // User values arrive here as resources and are passed on as their URI; literals
                  // pass their string form.
                  if(value.isResource()){
                     theValue = value.asResource().getURI();
                  } else {
                     theValue = value.asLiteral().getString();
                  }
                  aValue = getWellKnownAttributeTypeValue(jazzUsersService, wellKnownAttributeDefinition, wellKnownAttributeType,
                        theValue);
               }
               
               // A null value drops that entry from the cell. For a multi-valued definition each
               // value is CSV-escaped against the field delimiter before joining, so a value
               // containing the delimiter stays one value. The joined string, such as High,Low for
               // two values and a comma delimiter, becomes a single field.
               if(aValue != null) {
                  boolean multiValued = helperService.isMultiValued(attrDefModel);
                  CharSet charSet = CharSet.Utf8;
                  if(multiValued) {
                     CSVStreamParser.Field field = new CSVStreamParser.Field(
                        aValue, exportContext.getTextDelimiter());
                     aValue = field.getCsvEscapedValue(charSet, exportContext.getDelimiter());
                  }
                  if(localValue.length() > 0)
                     localValue.append(exportContext.getDelimiter());
                  localValue.append(aValue);
               }
            }            
         } catch (Exception e) {
            // Any failure while rendering a value aborts the whole record; render catches and logs
            // it, so that row is not written.
            throw new RuntimeException(e);
         }        
         aValue = localValue.toString();
         CSVStreamParser.Field field = new CSVStreamParser.Field(aValue, exportContext.getTextDelimiter());
         requirementRecord.addField(field, columnIndex, exportContext.getTextDelimiter());
      }
    
   }


   /**
    * Orders values by the rdf:value of their entry in the range type's enumEntries sequence.
    * Orders are rebuilt as NodeValues that keep lexical form, language and datatype, so typed
    * integers compare numerically and 2 sorts before 10. Values with no known order sort after
    * ordered ones, and because Collections.sort is stable they keep their original relative order.
    * Every value must be a resource, since the comparator casts it.
    */
   private void sortMultiValueList(IProjectTypeSystem projectTypeSystem, String attributeDefinitionUrl,
         List<RDFNode> values) throws Exception {
      final Map<String, NodeValue> ordering = new HashMap<String, NodeValue>();
      Resource rangeType = projectTypeSystem.getAttributeTypeFromAttributeDefinitionRange(httpContext, attributeDefinitionUrl);
      if(rangeType != null) {
         Statement enumStmt = rangeType.getProperty(RRMType.enumEntries);
         if(enumStmt != null) {
            Seq seq = enumStmt.getSeq();
            NodeIterator it = seq.iterator();
            while(it.hasNext()) {
               Resource enumEntry = (Resource)it.next();
               Statement valueStmt = enumEntry.getProperty(RDF.value);
               if(valueStmt != null && valueStmt.getLiteral() != null) {
                  String enumUri = enumEntry.getURI();
                  Literal order = valueStmt.getLiteral();
                  NodeValue nv = NodeValue.makeNode(Node.createLiteral(order.getLexicalForm(), order.getLanguage(), order.getDatatype()));
                  ordering.put(enumUri, nv);
               }
            }
         }
      }

      Collections.sort(values, new Comparator<RDFNode>() {
         public int compare(RDFNode arg0, RDFNode arg1) {
            Resource res1 = (Resource)arg0;
            Resource res2 = (Resource)arg1;
            String uri1 = res1.getURI();
            String uri2 = res2.getURI();
            NodeValue ordering1 = ordering.get(uri1);
            NodeValue ordering2 = ordering.get(uri2);
            if(ordering1 == null && ordering2 != null)
               return 1;
            if(ordering1 != null &  ordering2 == null)
               return -1;
            if(ordering1 == null && ordering2 == null)
               return 0;
            return NodeValue.compare(ordering1, ordering2);
         }            
      });

   }



   /**
    * Turns a raw string into display text by attribute type. PrimaryText XHTML becomes plain text,
    * users become display names, and dates and date-times are formatted in the export locale with
    * DateFormat.LONG; the remaining types are trimmed. A user whose model cannot be loaded keeps
    * the URI as the value.
    */
   private String getWellKnownAttributeTypeValue(IJazzUsers jazzUsersService, RRMType.WellKnownAttributeDefinition wellKnownAttributeDefinition, RRMType.WellKnownAttributeType wellKnownAttributeType, String value) throws Exception{
      switch(wellKnownAttributeType)
      {
      case String:
         if(wellKnownAttributeDefinition != null && RRMType.WellKnownAttributeDefinition.PrimaryText == wellKnownAttributeDefinition){
            ByteArrayInputStream in = new ByteArrayInputStream(value.getBytes(CharSet.Utf8.getJavaCanonicalForm()));

            // The conversion produces UTF-8 bytes, which are decoded with the same charset so
            // non-ASCII characters survive; the text is trimmed afterwards.
            ByteArrayOutputStream transformAndSanitiseOutput = rrsXhtmlProcessor.transformToText(in, "", 
                  EXPORT_CONTENT_ENCODING, exportContext.getLocale());
            value = new String(transformAndSanitiseOutput.toByteArray(), CharSet.Utf8.getJavaCanonicalForm());
         }
         value = value.trim();
         break;
      case User:

         // The user model is fetched on every call; getUserDisplayName caches only the name taken
         // from it.
         Model userModel = jazzUsersService.getJazzUserAsModel(httpContext, domainService, value);
         if(userModel != null)
         {
            value = getUserDisplayName(userModel, value);
         }
         break;
      case Date:
         // Dates are parsed as XSD dates and shown in the long date style of the export locale; no
         // time zone is set on this formatter.
         DateFormat dateFormater = DateFormat.getDateInstance(DateFormat.LONG, exportContext.getLocale());
         Date xsdDateStr=Formatter.dateFromXsdString(value);
         value = dateFormater.format(xsdDateStr.getTime());
         break;
      case Time:
         // We simply treat it as a string for now
         value = value.trim();
         break;
      case DateTime:
         DateFormat dateFormator = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.LONG, exportContext.getLocale());
         // Both parse branches below format in the export's time zone.
         dateFormator.setTimeZone(TimeZone.getTimeZone(exportContext.getTimezone().getID()));
         try
         {
            // The pattern quotes Z as a literal, so the zone used for parsing is the one passed
            // in, not one read from the text. Before formatting, the parsed instant is moved by
            // the zone's offset at that instant, for example 3,600,000 ms for a zone one hour
            // ahead.
            Date xsdDate = DateFormatUtil.parseNoDefault("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                  value, exportContext.getLocale(), exportContext.getTimezone());
            Calendar localTime = Calendar.getInstance(TimeZone.getTimeZone(exportContext.getTimezone().getID()));

            // Shift by the time zone offset at that instant
            long dstOffset = localTime.getTimeZone().getOffset(xsdDate.getTime());

            localTime.setTimeInMillis(xsdDate.getTime() + (dstOffset));

            value= dateFormator.format(localTime.getTime());
         }
         catch(ParseException e)
         {
            // Values without milliseconds fail the first pattern and are parsed here, with no
            // offset shift. A ParseException from this pattern propagates.
            Date xsdDate = DateFormatUtil.parseNoDefault("yyyy-MM-dd'T'HH:mm:ss",
                  value, exportContext.getLocale(), exportContext.getTimezone());
            value= dateFormator.format(xsdDate);
         }
         break;
      default:
         value = value.trim();
         break;
      }
      return value;
   }

   /**
    * Resolves a referenced value to its text. A URI containing '#' is read as an enumeration
    * entry: the part before '#' names the attribute type, and the matching entry's dcterms title
    * is returned trimmed, or null when there is no such entry; attributeStream is not read in that
    * case. Otherwise the fetched document is parsed and searched for an rdf:value entry whose
    * fragment equals the URI's, and IllegalStateException is thrown when none matches.
    */
   private String getValue(IInternalHttpServiceExecutionContext context, String resourceUri, InputStream attributeStream, IProjectTypeSystem projectTypeSystem)
   throws Exception
   {
      String[] parts = resourceUri.split("#"); // Check if this is an enumeration entry reference 
      if( parts.length > 1){
         Model attributeTypeModel = projectTypeSystem.getAttributeType(httpContext, parts[0]).getModel();
         ResIterator listResourcesWithProperty = attributeTypeModel.listResourcesWithProperty(RRMType.valueType);
         
         if(listResourcesWithProperty.hasNext()){
            Resource res1 = listResourcesWithProperty.next();
            Statement enums = res1.getProperty(RRMType.enumEntries);
            if(enums != null){
               Seq seq = enums.getSeq();
               if(seq != null){
                  Property create = attributeTypeModel.createProperty(RRMType.getDcTermsUrlFor(DC.title));
                  // RDF sequences are indexed from 1, so the loop runs from 1 to size inclusive.
                  for(int i=1; i<=seq.size(); ++i){
                     Resource childRes = seq.getResource(i);
                     if(childRes.getURI().equals(resourceUri)){
                        Statement statement2 = childRes.getProperty(create);
                        return statement2.getLiteral().getString().trim();
                     }
                  }
               }
            }
         }
         return null;
         
      }
      Model model = RRMModel.initialiseRRMModel();
      model.read(attributeStream, resourceUri);

      String aValue = null;

      ResIterator resourceIterator2 = model.listResourcesWithProperty(RDF.value);

      while(resourceIterator2.hasNext())
      {
         Resource aEntry = resourceIterator2.next();

         Statement aStatement2 = aEntry.getProperty(RDF.value);
         String uri = aEntry.getURI();
         String[] dump = uri.split("#");
         String[] parts2 = resourceUri.split("#");
         // Only fragments are compared, and both URIs must split into exactly two pieces around
         // '#'.
         if(dump.length == 2 && parts2.length == 2 && dump[1].equals(parts2[1]))
         {
            aValue = ((Literal)aStatement2.getObject()).getString();
            break;
         }

      }

      if(aValue != null){
         return aValue;
      }

      throw new IllegalStateException("value not found for: "+resourceUri);
   }
   
   /**
    * With checkAndStripColumnSuffix, url is a link column string. Its designator is removed, the
    * type URI is replaced by the well-known link type's resource URI when the project recognises
    * it, and the designator is appended again. Without the flag, url is a bare link type URI and
    * only the replacement happens. Unrecognised types come back unchanged, and any failure is
    * wrapped in RuntimeException.
    */
   private String toSameAsUrlIfExists(String url, boolean checkAndStripColumnSuffix){

      String sameAsUrlString;
      String columnSuffix = "";

      try {

         String linkColumntype = url;
         if(checkAndStripColumnSuffix){
            linkColumntype = getLinkColumnUri(url);
            // Link direction designator of the column
            columnSuffix = getLinkColumnDesignator(url);
         }

         IProjectTypeSystem projectTypeSystem = httpContext.getProjectTypeSystem();

         RRMType.WellKnownLinkType wellKnownLinkType = 
            projectTypeSystem.getWellKnownLinkType(httpContext, domainService, linkColumntype);

         if(wellKnownLinkType != null){
            linkColumntype = wellKnownLinkType.getResource().getURI();
         }

         sameAsUrlString = linkColumntype+=columnSuffix;

      } catch (Exception e) {
         throw new RuntimeException(e);
      }


      return sameAsUrlString;
   }

   /**
    * The whole string must match RRMViews.LINK_URL_CLIENT_PATTERN with exactly two groups. Group 1
    * is the link type URI; anything else throws IllegalStateException.
    */
   private String getLinkColumnUri(String linkTypeUrlAndSuffix){
      Matcher matcher = RRMViews.LINK_URL_CLIENT_PATTERN.matcher(linkTypeUrlAndSuffix);
      int count = matcher.groupCount();
      boolean found = matcher.matches();
      if(count == 2 && found){
         return matcher.group(1);
      }
      
      throw new IllegalStateException("Only for use for link columns.");
      
   }

   /**
    * Uses the same match as getLinkColumnUri. Group 2 is the designator, which other methods
    * compare with the names _SUB, _OBJ and _BI of RRMViews.ClientConstants.
    */
   private String getLinkColumnDesignator(String linkTypeUrlAndSuffix){
      Matcher matcher = RRMViews.LINK_URL_CLIENT_PATTERN.matcher(linkTypeUrlAndSuffix);
      int count = matcher.groupCount();
      boolean found = matcher.matches();
      if(count == 2 && found){
         return matcher.group(2);
      }
      
      throw new IllegalStateException("Only for use for link columns.");
      
   }

   /**
    * Runs the export view through an ArtifactGridViewExecutor into an in-memory buffer with a
    * writer whose render does nothing, so the rows are computed and then discarded.
    */
   private void executeLinkView() {
      View view = View.create(exportContext.getViewDefinitionModel());

      ViewExecutor viewExecutor = 
         new ArtifactGridViewExecutor(domainService, httpContext, (GridView) view);

      ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter = 
         new ViewQueryResultsWriterExecutor.ViewQueryResultsWriter() {
         @Override
         protected void render(ViewQuerySolution solution, long row) throws IOException {

         }
      };
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      viewExecutor.execute(baos, viewQueryResultsWriter);
   }    

   /**
    * Takes the first resource with a FOAF name in the user model. When there is none, the user URI
    * stands in as the name and is cached as well.
    */
   private String getUserDisplayName(Model userModel, String jazzUserUri)
   {

      String jazzUserName = userNameCache.get(jazzUserUri);
      if(jazzUserName != null)
         return jazzUserName; // User cached

      ResIterator resourceIterator = userModel.listResourcesWithProperty(FOAF.name);
      if(resourceIterator.hasNext())
      {
         Resource nameResource = resourceIterator.next();
         Statement userNameStatement = nameResource.getProperty(FOAF.name);
         jazzUserName = userNameStatement.getObject().asLiteral().getString(); 
      } else
      {
         jazzUserName = jazzUserUri;
      }
      userNameCache.put(jazzUserUri, jazzUserName);

      return jazzUserName;

   }

   /**
    * Receives each joined solution and writes one CSV record per artifact row to the writer's
    * output stream.
    */
   protected class CsvViewQueryResultsWriter extends ViewQueryResultsWriterExecutor.ViewQueryResultsWriter {

      /**
       * Link bindings arrive as variables named link<order>-<name>, such as link3-linkType or
       * link3-R1. They are regrouped by link type URI, then order, then name, which is the linkMap
       * shape doRequirementBody expects. R1 and R1_obj are removed first, so only the remaining
       * variables are scanned.
       */
      public void render(ViewQuerySolution solution, long row) throws IOException {

         final Binding bindingUri = (Binding) solution.remove("R1");
         final Binding bindingObj = (Binding) solution.remove("R1_obj");
         Set<String> varSet = solution.getVarNames();
         Map<String, Map<Integer, Map<String, Binding>>> linktypeToLinks = new TreeMap<String, Map<Integer, Map<String, Binding>>>();

         // Grouping is skipped when no link columns are exported, which leaves linkMap empty.
         if(exportContext.getLinkColumns().length > 0 || exportContext.getOslcLinkColumns().length > 0){
            Map<String, List<Integer>> groupedByUri = new HashMap<String, List<Integer>>();
            Map<Integer, Map<String, Binding>> groupedByOrder = new HashMap<Integer, Map<String, Binding>>();
            for (String var : varSet) {
               if (var.startsWith("link")) {
                  String[] result = var.split("-");
                  String name0 = result[0];
                  String name1 = result[1];
                  // The order is whatever follows the link prefix, so link3 gives 3; a non-numeric
                  // remainder throws NumberFormatException.
                  int order = Integer.parseInt(name0.replaceFirst("link", ""));
                  Map<String, Binding> entry = groupedByOrder.get(order);
                  if (entry == null) {
                     entry = new HashMap<String, Binding>();
                     groupedByOrder.put(order, entry);
                  }
                  Binding value = (Binding) solution.get(var);
                  entry.put(name1, value);
                  // Each link type is normalised with toSameAsUrlIfExists without suffix
                  // stripping, so rows group under the same rewritten URI that validate gave the
                  // link columns. Only the first linkType binding seen for a URI has its own URI
                  // replaced.
                  if ("linkType".equals(name1)) {
                     String uri = value.getUri();
                     uri = toSameAsUrlIfExists(uri, false);
                     
                     List<Integer> list = groupedByUri.get(uri);
                     if (list == null) {
                        list = new ArrayList<Integer>();
                        value.setUri(uri);
                        groupedByUri.put(uri, list);
                     }
                     list.add(order);
                  }
               }
            }

            // groupedByOrder.remove moves each link into exactly one type's map. A link whose
            // order has no linkType binding is left behind and never exported.
            for (String linkType : groupedByUri.keySet()) {
               Map<Integer, Map<String, Binding>> tmpLinks = new HashMap<Integer, Map<String, Binding>>();
               List<Integer> orderList = groupedByUri.get(linkType);
               for (Integer order : orderList) {
                  tmpLinks.put(order, groupedByOrder.remove(order));
               }
               linktypeToLinks.put(linkType, tmpLinks);
            }
         }
         
         
         // Every row must bind R1 to a URI, and R1_obj must be a literal; otherwise render throws.
         // Only plain or xsd:string literals are exported, and a literal with any other datatype
         // produces no output for the row.
         if (bindingUri == null || !bindingUri.getBindingType().equals(Binding.BINDING_TYPE.URI))
            throw new IllegalStateException("Unexpected binding type for: " + "R1");
         else {
            String bindingUrl = bindingUri.getUri();
            if (bindingObj != null && bindingObj.getBindingType().equals(Binding.BINDING_TYPE.LITERAL)) {

               com.ibm.rdm.fronting.server.common.query.Literal literal = bindingObj.getLiteral();

               String datatypeURI = literal.getDatatype();
               if (datatypeURI == null || datatypeURI.equals(XSD.xstring.getURI())) {
                  String lit = literal.getContent();
                  try {
                     // Tags are read from the variable R1.<tag URL>. A missing binding passes
                     // null, which doRequirementBody writes as an empty cell when tags are
                     // exported.
                     Binding tagsBinding = (Binding) solution
                           .get("R1" + ".<"
                                 + XmlNamespaces.RRMNavigation.getURL() + "tag>");
                     String tags = tagsBinding == null ? null : tagsBinding.getLiteral().getContent();
                     // The export's own header record is passed, so attribute, tag and link cells
                     // line up with the header written at the start.
                     CSVStreamParser.Record doc = doRequirementBody(httpContext, exportContext.getHeaderRecord(), 
                           lit, bindingUrl, linktypeToLinks, tags);

                     // Need to convert to UTF-8 and back to the normal Java String standard so that non-ascii characters are presented correctly.
                     if(doc != null){
                        StringBuilder csvBuffer = doc.encodeCsv();
                        getOutputStream().write(csvBuffer.toString().getBytes(EXPORT_CONTENT_ENCODING.name()));
                        lit = null;
                     }            

                  } catch (Exception e) {
                     // A failure in building or writing one record is logged, and the export
                     // continues with the next row.
                     logger.error("Unexpected exception", e);
                  }
               }
            } else throw new IllegalStateException("Unexpected binding type for: " + "R1_obj");
         }
      }
   }

   /**
    * Grid executor that writes the CSV header once and then repeats query, tag and link
    * attachment, and writing until a page is not full. It holds the same exportContext that
    * validate loaded.
    */
   public class AutoPagingGridViewExecutor extends ArtifactGridViewExecutor {
      private final ExportContext exportContext;

      public AutoPagingGridViewExecutor(IInternalDomainService domainService, IInternalHttpServiceExecutionContext context,
            GridView view,  ExportContext exportContext) {
         super(domainService, context, view);
         this.exportContext = exportContext;
      }

      @Override
      public void execute(OutputStream outputStream,
            ViewQueryResultsWriterExecutor.ViewQueryResultsWriter viewQueryResultsWriter) {
         try {
            // The header record goes out before any page is queried, so even an export with no
            // rows contains it.
            outputStream.write(exportContext.getHeaderRecord().encodeCsv().toString().getBytes(EXPORT_CONTENT_ENCODING.getJavaCanonicalForm()));

            boolean pageFull = true;
            GridViewState state;         
            while (pageFull) {
               // State is read from the view at the start of each pass and replaced by the
               // writer's state after writing; the writer's state is the one that gets reset and
               // advanced.
               state = (GridViewState) view.getViewState();
               ViewQueryResults queryResults = this.executeGridViewRequest(null, outputStream, state);
               boolean export = exportContext.isExportTags();
               // Tags are attached to this page's results before they are written, using this
               // executor's baseline.
               if(export)
               {
                  TagLoader.getInstance().addTags(context, queryResults, getBaseline());
               }

               // The link query runs only when link or OSLC link columns exist and the page has
               // rows; otherwise rows are written without link bindings.
               if((exportContext.getOslcLinkColumns().length > 0 || exportContext.getLinkColumns().length > 0)
                     && queryResults.getCount().intValue() > 0){
                  // reqs records this page's artifact URIs in result order and becomes the state's
                  // selected objects.
                  String[] reqs = new String[queryResults.getCount().intValue()];

                  StringBuilder rowQuery = new StringBuilder();
                  // The row query restricts the link query to the artifacts of this page only;
                  // an empty page never reaches this point.
                  rowQuery.append("select R1 where R1 in ");
                  // Builds a list such as <u1>,<u2>,<u3>: each URI is wrapped in angle brackets,
                  // and a comma follows every one except the last.
                  int i=0;
                  for(Iterator<ViewQuerySolution> solutions = queryResults.iterator(); solutions.hasNext(); )
                  {
                     ViewQuerySolution solution = solutions.next();
                     Binding bindingId = (Binding) solution.get("R1");
                     reqs[i] = bindingId.getUri();
                     i++;
                     rowQuery.append('<').append(bindingId.getUri());
                     if(solutions.hasNext()){
                        rowQuery.append(">,");
                     } else {
                        rowQuery.append('>');
                     }
                  }

                  state.setSelectedObjects(reqs);

                  // OSLC columns contribute their well-known URI with no designator; regular
                  // columns contribute the rewritten column string, which has one.
                  List<String> linkUris = new ArrayList<String>();

                  StringBuilder linkQuery = new StringBuilder();
                  linkQuery.append("where\n");
                  linkQuery.append("R1 links R2\n");
                  linkQuery.append("constrain roles(");

                  // Collect the urls of all link columns

                  for (int j = 0; j < exportContext.getOslcLinkColumns().length; ++j) {
                     linkUris.add(exportContext.getOslcLinkColumns()[j].getWellKnownURI());
                  }

                  for (int j = 0; j < exportContext.getLinkColumns().length; ++j) {
                     linkUris.add(exportContext.getLinkColumns()[j]);
                  }



                  // Each entry becomes a role term inside constrain roles(...). A matched column
                  // gives <type>.in for _SUB, <type>.out for _OBJ, and <type>.in,<type>.out for
                  // _BI. A _SUB column on type A and a _BI column on type B give constrain
                  // roles(<A>.in,<B>.in,<B>.out).
                  for(Iterator<String> itolink = linkUris.iterator(); itolink.hasNext(); )
                  {
                     // Get the applicable roles for this link
                     String linkIdOrUri=itolink.next();


                     Matcher matcher = RRMViews.LINK_URL_CLIENT_PATTERN.matcher(linkIdOrUri);
                     int count = matcher.groupCount();
                     boolean found = matcher.matches();

                     // This throws only when the pattern lacks two groups and the entry also fails
                     // to match; an entry that merely fails to match takes the else branch below.
                     if(count != 2 && !found){
                        throw new IllegalStateException("Only for use for link columns.");
                     }

                     if(found){

                        String linkTypeUri = matcher.group(1);
                        String designator = matcher.group(2);

                        linkQuery.append('<').append(linkTypeUri).append(">.");
                        if(RRMViews.ClientConstants._BI.name().equals(designator))
                        {
                           linkQuery.append("in").append(",<").append(linkTypeUri).append(">.out");
                        }
                        else if(RRMViews.ClientConstants._OBJ.name().equals(designator))
                        {
                           linkQuery.append("out");
                        }
                        else if(RRMViews.ClientConstants._SUB.name().equals(designator))
                        {
                           linkQuery.append("in");
                        }

                     } else {

                        // An entry that does not match the pattern is used whole as a link type
                        // URI with the in role.
                        linkQuery.append('<').append(linkIdOrUri);

                        linkQuery.append(">").append(".in");
                     }
                     if(itolink.hasNext()){
                        linkQuery.append(",");
                     }
                  }

                  linkQuery.append(")\n");

                  // A fresh public GridView with empty title and description carries the page
                  // state's params, the page-limited row query and the link query.
                  GridView gridView = new GridView();

                  gridView.addParams(state.getParams());

                  Model model = gridView.getModel();
                  ViewNs.setPrefixes(model);
                  // Prefixes are set on the model before both queries are parsed against it.
                  RqlQuery qRows = RqlQuery.parse(model, rowQuery.toString());
                  RqlQuery qLinks = RqlQuery.parse(model, linkQuery.toString());

                  gridView.setTitle("");
                  gridView.setDescription("");
                  gridView.setOfType("GridView");
                  gridView.setScope("public");

                  gridView.setRowQuery(qRows);
                  gridView.setLinkQuery(qLinks);

                  // Run the links query
                  LinkGridViewExecutor linkViewExecutor = new FullLinkGridViewExecutor(domainService, context, gridView);
                  // The link executor shares the page state and output stream. Its results are
                  // joined into queryResults on R1 under the prefix link, which render parses as
                  // link<order>-<name>.
                  ViewQueryResults linkResults = linkViewExecutor.executeGridViewRequest(null, outputStream, state);
                  queryResults.joinLinks(linkResults, "R1", "link", true);
               }

               // Rows are written through the supplied writer into the response stream. An
               // IOException here becomes a RuntimeException carrying the GridViewExecutor_0
               // message.
               ViewQueryResultsWriterExecutor viewQueryResultsWriterExecutor = new ViewQueryResultsWriterExecutor(
                     queryResults, state, outputStream, viewQueryResultsWriter);

               try {
                  viewQueryResultsWriterExecutor.execute();
               } catch (IOException e) {
                  throw new RuntimeException(Messages.GridViewExecutor_0 + e, e);
               }

               state = viewQueryResultsWriter.getGridViewState();

               // Paging stops once the writer reports a page that was not full.
               pageFull = state.isPageFull();

               // ready for next page
               state.resetRowState();
               // Flushing after each page sends the finished rows to the client before the next
               // query runs.
               state.incrementPage();
               outputStream.flush();
            }
         } catch (IOException e) {          
         }
      }
   }   
}
