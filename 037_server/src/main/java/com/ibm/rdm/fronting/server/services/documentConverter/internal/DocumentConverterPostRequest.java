/*
 * Converts a Word document into a requirement, or pours a converted document into an existing
 * requirement, and reports progress and failures as a tree of status objects. validateRequest
 * reads the request parameters into the fields, and performConversion relies on those fields, so
 * validateRequest must run first. execute then calls doConversion, which runs performConversion on
 * the conversion scheduler and blocks until it finishes. performConversion takes its source from a
 * stored resource, a target requirement plus an upload, or a plain upload. It converts the
 * document, stores the images, rewrites anchors and bookmarks, then saves requirements and creates
 * links and comments. Failing sub-steps go through performNonFatalOperation, which adds the
 * failure to the shared status field and lets the run continue.
 */
package com.ibm.rdm.fronting.server.services.documentConverter.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.FolderUtil;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownLinkType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.util.SecurityUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.URIUtil.ParsedURI;
import com.ibm.rdm.fronting.server.core.importapi.ImportAPIHeader;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalDomainService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSPostRequest;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.RrsXhtmlProcessor;
import com.ibm.rdm.fronting.server.core.request.xhtml.internal.XhtmlLinkFilter;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.BookmarkData;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.CommentData;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.ConvertOptions;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.ImageData;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.ImageMimeTypes;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.AbstractWordConverter.Warning;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.RequirementsUtil;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.WordConverter;
import com.ibm.rdm.fronting.server.services.folders.IFolderHelper;
import com.ibm.rdm.fronting.server.services.links.IInternalLinksHelper;
import com.ibm.rdm.fronting.server.services.links.internal.LinkServiceUtil;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementGetRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementPutRequest;
import com.ibm.rdm.fronting.server.services.requirements.internal.RequirementServiceInternal;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.uid.IUIDService;
import com.ibm.rdm.fronting.server.services.uid.UIDService;
import com.ibm.rdm.fronting.server.services.wrappedresources.internal.WrappedResourceServiceInternal;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IProjectAreaService;
import com.ibm.rdm.fronting.server.util.SanitizingFileUploader;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

import javax.xml.xpath.XPathExpressionException;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.eclipse.osgi.util.NLS;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ranges.Range;

/**
 * POST request to save a document as a requirement and/or update a requirement with a given document
 * 
 */
public class DocumentConverterPostRequest extends RRSPostRequest
{
   /**
    * Message of the final progress child that doConversion adds to the status tree.
    */
   public final static String MESSAGE_COMMAND_COMPLETED = "Completed";

   /**
    * Operation name given to every progress child, both the intermediate ones and the final
    * completion entry.
    */
   public final static String MESSAGE_COMMAND_PROGRESS = "Progress";
   
   /**
    * Logger handed to the WordConverter and used for warnings about failed conversions and header
    * handling.
    */
   private static final Log logger = LogFactory.getLog(WordConverter.class);

   /**
    * First file part of the multipart body. validateRequest sets it only when no sourceURI was
    * given, and only the plain-upload branch of performConversion reads it.
    */
   private FileItem uploadedItem;
   private String sourceURI;
   /**
    * Target folder. When the caller omits it, performConversion fills it with the "parent" of the
    * source or target resource, and both createImages and the final move use the result.
    */
   private String folderURI;
   /**
    * Requirement type for new resources. In the target-requirement branch it is overwritten with
    * the target's ofType, so images created there take the target's type.
    */
   private String typeURI;
   private String fileName;
   /**
    * Defaults to true. It decides both whether the converter extracts comments (COMMENTS option)
    * and whether createComments posts them afterwards.
    */
   private boolean createComments = true;
   /**
    * Set from the "simulateError" parameter. When true, every call through
    * performNonFatalOperation fails, which exercises the error reporting without a real fault.
    */
   private boolean errorMode;

   /**
    * Root of the status tree shared by all steps. It starts at code 200, and addStatus switches it
    * to 500 as soon as a failing child is attached. Progress entries accumulate here too, and
    * doConversion returns this same object.
    */
   final RDMStatus status = new RDMStatus(200, ServerMessages.ConversionResults,
         ServerMessages.ConversionResults);

   /**
    * Either "edit" or "view" after validateRequest. Only "edit" adds the LIMITED_STYLES conversion
    * option.
    */
   private String convertMode = "edit";

   protected DocumentConverterPostRequest(IInternalHttpServiceExecutionContext context,
         IInternalDomainService domainService)
   {
      super(context, domainService);
   }

   /**
    * Appends a progress child to the root and returns the root, not the child. Each published
    * message therefore carries the whole accumulated tree, including all earlier progress entries
    * and errors.
    */
   private RDMStatus createProgressStatus(String message, int percentage, int severity)
   {
      RDMStatus msg = new RDMStatus(severity, percentage, message, null, MESSAGE_COMMAND_PROGRESS);
      status.addChild(msg);
      return status;
   }

   @Override
   protected void publishStatus(String status)
   {
      // Wraps a plain message as the JSON of the whole status tree, with percentage 0 and severity
      // 1.
      super.publishStatus(createProgressStatus(status, 0, 1).toJSON(false).toString());
   }

   @Override
   protected void publishStatus(String status, int percentageComplete)
   {
      // Same as the one-argument form, but records the given completion percentage on the new
      // progress child.
      super.publishStatus(createProgressStatus(status, percentageComplete, 1).toJSON(false).toString());
   }

   /**
    * Runs performConversion on the shared scheduler and waits for it. It then adds a final
    * progress child and publishes completion. If a failure was recorded and no requirement
    * location exists, severity is 4 and no resource is sent. If a failure was recorded but a
    * location exists, severity is 2 and that location is published. Otherwise severity is 0, with
    * the location from result[1].
    */
   RDMStatus doConversion(final IInternalHttpServiceExecutionContext context, final String targetURI,
         final Map<String, String> bookmarkURImap, final Map<String, String> bookmarkTextMap) throws Exception
   {
      publishStatus(ServerMessages.WaitingForConversion);
      // A one-slot array lets the anonymous Callable pass an exception back out, because captured
      // locals must be effectively final.
      final Exception[] holder = new Exception[1];
      Future<Object[]> future = ConversionScheduler.INSTANCE.schedule(new Callable<Object[]>()
      {
         @Override
         public Object[] call() throws Exception
         {
            try
            {
               return performConversion(context, targetURI, bookmarkURImap, bookmarkTextMap, status);
            }
            catch (Exception e)
            {
               holder[0] = e;
               return null;
            }
         }
      });
      Object[] result = null;
      boolean interrupted = false;
      // Keeps waiting after an interruption instead of abandoning a conversion that is still
      // running. The remembered flag restores the thread's interrupt status once the result is in,
      // so callers still see the interruption.
      while (true)
      {
         try
         {
            result = future.get();
            break;
         }
         catch (InterruptedException e)
         {
            interrupted = true;
         }
      }
      if (interrupted)
      {
         Thread.currentThread().interrupt();
      }
      // Non-good root means at least one child was added through addStatus during the run.
      if (!status.isGood())
      {
         if (result[1] == null)
         {
            RDMStatus progress = new RDMStatus(4, 100, MESSAGE_COMMAND_COMPLETED, null,
                  MESSAGE_COMMAND_PROGRESS);
            status.addChild(progress);
            publishCompletion(status.toJSON(false).toString(), null);
            logger.warn(status.toString());
         }
         else
         {
            String resource = (String) result[1];
            RDMStatus progress = new RDMStatus(2, 100, MESSAGE_COMMAND_COMPLETED, null,
                  MESSAGE_COMMAND_PROGRESS);
            status.addChild(progress);
            publishCompletion(status.toJSON(false).toString(), resource);
            logger.warn(resource + ' ' + status.toString());
         }
      }
      else
      {
         RDMStatus progress = new RDMStatus(0, 100, MESSAGE_COMMAND_COMPLETED, null, MESSAGE_COMMAND_PROGRESS);
         status.addChild(progress);
         publishCompletion(status.toJSON(false).toString(), (String) result[1]);
      }
      // The captured exception is rethrown only after completion has been published, so the client
      // always receives the final status tree first.
      if (holder[0] != null)
      {
         throw holder[0];
      }
      return status;
   }

   /**
    * Runs op and returns its value. On any exception it returns null and records a severity-2
    * child named after the operation under root, which also turns root's code to 500. Callers must
    * accept null results, for example a missing document name or image folder.
    */
   private <T> T performNonFatalOperation(Callable<T> op, String operationName, RDMStatus root)
   {
      try
      {
         if (errorMode)
         {
            throw new RuntimeException("Fake runtime exception");
         }
         return op.call();
      }
      catch (Exception e)
      {
         // Local status deliberately shadows the field. The failure is attached to the given root,
         // which may be a per-batch node such as the image or link status.
         RDMStatus status = createStatus(operationName, e);
         addStatus(status, root);
         return null;
      }
   }

   private RDMStatus createStatus(String operationName, Exception e)
   {
      // Severity 2 and 0 percent. operationName serves both as the bound message argument and as
      // the status name.
      return new RDMStatus(2, 0,
            NLS.bind(ServerMessages.DocumentConverterPostRequest_errors_performing_operation, operationName), e,
            operationName);
   }

   /**
    * Attaches only statuses that are not good, and every attachment forces the root's code to 500.
    * A good status passed here is silently dropped.
    */
   private void addStatus(RDMStatus status, RDMStatus root)
   {
      if (!status.isGood())
      {
         root.setCode(500);
         root.addChild(status);
      }
   }

   /**
    * Does the whole conversion and returns a two-element array {bookmarkIdToContent, reqLocation}.
    * Exceptions never escape; each one becomes a severity-4 child of status. reqLocation stays
    * null when the failure happens before a requirement is saved or chosen.
    */
   private Object[] performConversion(final IInternalHttpServiceExecutionContext context, final String targetURI,
         final Map<String, String> bookmarkURImap, final Map<String, String> bookmarkTextMap, final RDMStatus status)
   {
      publishStatus(ServerMessages.Initializing, 1);
      final IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
      final boolean reqProMigrationRequest = isReqProMigrationRequest(context);
      // Stays an empty map unless the target-requirement branch replaces it with bookmark contents
      // from replaceLinks.
      Map<String, String> bookmarkIdToContent = Collections.emptyMap();
      final IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
      // Example: convertMode "view" with createComments false yields {IMAGES}. "edit" with
      // comments yields {IMAGES, LIMITED_STYLES, COMMENTS}. The target-requirement branch later
      // adds BOOKMARKS.
      final Set<ConvertOptions> options = new HashSet<ConvertOptions>();
      options.add(ConvertOptions.IMAGES);
      if ("edit".equals(convertMode))
      {
         options.add(ConvertOptions.LIMITED_STYLES);
      }
      if (createComments)
      {
         options.add(ConvertOptions.COMMENTS);
      }
      String reqLocation = null;
      try
      {
         final HttpRequest request = context.getRequest();
         final String documentName;
         Model wrapperResourceModel = null;
         Model reqModel = null;
         String projectUrl;
         InputStream sourceContent;
         // Branch 1 converts a document that is already stored. The wrapper model is read, the
         // wrapped content URI is resolved from it, and that content is downloaded.
         if (this.sourceURI != null)
         {
            final String pUrl = context.getService(IProjectAreaService.class).getProjectForResource(this.sourceURI,
                  context);
            final Model model = RequirementsUtil.getModelFromURI(context, this.sourceURI, pUrl);
            String unwrappedURI = WrappedResourceServiceInternal.getWrappedResourceURIFromModel(this.sourceURI, model);
            sourceContent = RequirementsUtil.getContentFromURI(request, unwrappedURI, httpClient);
            // No folder given, so the new requirement goes into the same folder as the source
            // document.
            if (this.folderURI == null)
            {
               Map<String, String> map = QueryServiceUtil.describe(this.sourceURI, context);
               // use the parent of the source as the target folder
               this.folderURI = map.get("parent"); //$NON-NLS-1$
            }
            // An explicit fileName wins. Otherwise the name comes from the source's title
            // attribute, and it is null if that lookup fails.
            if (fileName != null)
            {
               documentName = fileName;
            }
            else
            {
               documentName = performNonFatalOperation(new Callable<String>()
               {
                  public String call() throws Exception
                  {
                     return getName(model, sourceURI, context, pUrl);
                  }
               }, ServerMessages.DocumentConverterPostRequest_retrieve_name_from_doc, status);
            }
            wrapperResourceModel = model;
            projectUrl = pUrl;
         }
         else if (targetURI != null)
         {
            options.add(ConvertOptions.BOOKMARKS);
            projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(targetURI, context);
            SanitizingFileUploader uploader = new SanitizingFileUploader();
            List<FileItem> items = uploader.parseRequest((HttpEntityEnclosingRequest) context.getRequest());
            if (this.folderURI == null)
            {
               Map<String, String> map = QueryServiceUtil.describe(targetURI, context);
               this.folderURI = map.get("parent"); //$NON-NLS-1$
            }
            // The multipart body must carry at least one file, and only the first one is
            // converted.
            if (items.size() <= 0)
            {
               throw RRSException
                     .newBadRequestException(ServerMessages.DocumentConverterPostRequest_body_content_must_include_one_file_exception);
            }
            sourceContent = items.get(0).getInputStream();

            // The target's model serves as the name source here, and later as the template that
            // updateRequirement rewrites.
            final Model model = readRequirementModel(context, targetURI, internalExecutionService, projectUrl);
            if (fileName != null)
            {
               documentName = fileName;
            }
            else
            {
               final String pUrl2 = projectUrl;
               documentName = performNonFatalOperation(new Callable<String>()
               {
                  public String call() throws Exception
                  {
                     return getName(model, targetURI, context, pUrl2);
                  }
               }, ServerMessages.DocumentConverterPostRequest_retrieve_name_from_doc, status);
            }
            reqModel = model;
            // Reads the target's ofType, so images created later get the same type as the target
            // requirement.
            Statement s = model.getResource(targetURI).getProperty(RRMRequirements.ofType);
            typeURI = s.getResource().getURI();
         }
         else
         {
            // Branch 3 is a plain upload. validateRequest has already ensured that folderURI,
            // typeURI and uploadedItem are present.
            projectUrl = context.getService(IProjectAreaService.class).getProjectForResource(this.folderURI, context);
            sourceContent = uploadedItem.getInputStream();
            documentName = fileName == null ? uploadedItem.getName() : fileName;
         }
         publishStatus(ServerMessages.ConvertingDocument, 25);
         final AbstractWordConverter converter = new WordConverter(sourceContent, null, options, logger);
         // The converter keeps a failure rather than throwing from its constructor, so it is
         // rethrown here and the outer catch records it as fatal.
         if (converter.getConversionException() != null)
         {
            throw converter.getConversionException();
         }
         // Drops the stream reference so it is not held during the rest of the long conversion.
         sourceContent = null;
         reportWarnings(status, converter);

         publishStatus(ServerMessages.ConvertingImages, 75);

         // Returns one entry per stored image: {wrappedResourceURI, locationURI}. Images that
         // failed to store are absent and keep their original element.
         Map<ImageData, String[]> img = createImages(this.sourceURI, converter.getImages(), context, httpClient,
               request, documentName, projectUrl, this.folderURI, this.typeURI, status);
         List<String[]> anchors = new ArrayList<String[]>();
         List<Element> unsupported = new ArrayList<Element>();
         List<String[]> images = new ArrayList<String[]>();
         for (Map.Entry<ImageData, String[]> e : img.entrySet())
         {
            ImageData data = e.getKey();
            String[] loc = e.getValue();
            String wrappedResourceURI = loc[0];
            String locationURI = loc[1];
            // EMF, PICT and WMF images are replaced by a download anchor. They go to the anchors
            // list and later become Link links. All other images keep their element, get a new
            // src, and go to the images list for Embedding links. Each entry is {id, locationURI,
            // label}.
            if (ImageMimeTypes.EMF.getMimeType().equals(data.mimetype)
                  || ImageMimeTypes.PICT.getMimeType().equals(data.mimetype)
                  || ImageMimeTypes.WMF.getMimeType().equals(data.mimetype))
            {
               // replace the element with a link to the binary
               Element anchor = converter.createNewElement("a"); //$NON-NLS-1$
               anchor.setTextContent(ServerMessages.UnsupportedImageTypeDownloadLink);
               anchor.setAttribute(
                     "href", wrappedResourceURI + "?accept=none&private=true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               data.element.getParentNode().replaceChild(anchor, data.element);
               // Remembering these anchors lets addAnchors skip them, so they are not normalised
               // or listed a second time.
               unsupported.add(anchor);
               anchors.add(new String[] { anchor.getAttribute("id"), locationURI, getText(anchor) }); //$NON-NLS-1$
            }
            else
            {
               data.element.setAttribute(
                     "src", wrappedResourceURI + "?accept=none&private=true"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
               images.add(new String[] { data.element.getAttribute("id"), locationURI, null }); //$NON-NLS-1$
            }
         }
         // Bookmarks exist only in the target-requirement branch. Each entry becomes {id, href,
         // text} of the element that replaced the bookmark.
         final List<String[]> bookmarks = new ArrayList<String[]>();
         if (targetURI != null)
         {
            bookmarkIdToContent = performNonFatalOperation(new Callable<Map<String, String>>()
            {
               public Map<String, String> call() throws Exception
               {
                  return replaceLinks(context, converter, bookmarkURImap, bookmarkTextMap);
               }
            }, ServerMessages.DocumentConverterPostRequest_replace_bookmarks_with_links, status);
            final Collection<BookmarkData> books = converter.getBookmarks();
            for (BookmarkData bookmarkData : books)
            {
               Element e = (Element) bookmarkData.getReplaced();
               // Bookmarks that replaceLinks did not replace have no replacement element and
               // produce no link.
               if (e != null)
               {
                  bookmarks.add(new String[] { e.getAttribute("id"), e.getAttribute("href"), getText(e) }); //$NON-NLS-1$ //$NON-NLS-2$
               }
            }
         }

         // Each table-of-contents range is emptied and replaced by a placeholder paragraph. Inside
         // an ol or ul the paragraph is wrapped in an li, so the list keeps only li children.
         for (Range range : converter.getTableOfContents())
         {
            // remove the content
            Element p = range.getStartContainer().getOwnerDocument().createElement("p"); //$NON-NLS-1$
            p.setTextContent(ServerMessages.TableOfContentsOmitted);
            range.deleteContents();
            if ("ol".equals(range.getStartContainer().getNodeName()) //$NON-NLS-1$
                  || "ul".equals(range.getStartContainer().getNodeName())) //$NON-NLS-1$
            {
               // ensure the range is wrapped in an appropriate parent
               Element tmp = p;
               p = range.getStartContainer().getOwnerDocument().createElement("li"); //$NON-NLS-1$
               p.appendChild(tmp);
            }
            // insert the substitute block
            range.insertNode(p);
         }

         publishStatus(ServerMessages.SavingDocument, 80);

         // Must run after the image anchors and table-of-contents edits, because it scans every a
         // element left in the document.
         addAnchors(converter, anchors, unsupported);
         // The content and the comments are read before dipose, since the converter's document is
         // released there.
         String docContent = converter.getDocumentContent();

         final Collection<CommentData> comments;
         if (createComments)
         {
            comments = converter.getComments();
         }
         else
         {
            comments = null;
         }
         converter.dipose();
         // New-requirement path. Links are checked against the schema using a placeholder resource
         // URL as base, and any validation error aborts the conversion as fatal.
         if (targetURI == null)
         {
            RrsXhtmlProcessor proc = new RrsXhtmlProcessor();
            String baseURL = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/") //$NON-NLS-1$
                  .append(RRCConstants.Service.Resources.getName()).append("/").append("placeholder").toString(); //$NON-NLS-1$ //$NON-NLS-2$
            docContent = proc.convertLinks(new StringReader(docContent), baseURL, XhtmlLinkFilter.LinkStyle.preserve,
                  RrsXhtmlProcessor.ValidationPolicy.useSchema);
            if (proc.hasErrors())
            {
               throw new RuntimeException("XHTML validation errors");
            }
            proc = null;
            // wrapperResourceModel is null in the plain-upload branch. In branch 1 it carries the
            // source's properties over to the new requirement.
            Model requirementModel = RequirementsUtil.createModelAndTransferProperties(context, wrapperResourceModel,
                  this.sourceURI, projectUrl, documentName, docContent, this.typeURI);
            docContent = null;
            wrapperResourceModel = null;
            reqLocation = RequirementsUtil.persistRequirement(context, requirementModel, projectUrl);
            // A converted stored document gets an Extraction link from the source to the new
            // requirement. Only slot 1 (the target) is set, so the link has no id and no label.
            if (this.sourceURI != null)
            {
               String sourceURI = this.sourceURI;
               String uri = WellKnownLinkType.Extraction.getResource().getURI();
               String[] ss = new String[3];
               ss[1] = reqLocation;
               createLinks(context, projectUrl, sourceURI, uri, Collections.singletonList(ss), status);
            }
         }
         else
         {
            // Update path. The target is updated first, then each nested requirement named by a
            // bookmark, and finally Embedding links to those nested requirements are added.
            reqLocation = targetURI;
            updateRequirement(context, request, reqModel, targetURI, projectUrl, docContent, reqProMigrationRequest);
            updateNestedRequirements(context, reqLocation, bookmarkURImap, bookmarkIdToContent, projectUrl,
                  reqProMigrationRequest);
            createLinks(context, projectUrl, reqLocation, WellKnownLinkType.Embedding.getResource().getURI(), bookmarks,
                  status);
         }

         // Anchor links and image links are created in both paths, always from reqLocation.
         createLinks(context, projectUrl, reqLocation, WellKnownLinkType.Link.getResource().getURI(), anchors, status);
         createLinks(context, projectUrl, reqLocation, WellKnownLinkType.Embedding.getResource().getURI(), images,
               status);

         // Only a newly created requirement is moved into folderURI. An updated target stays where
         // it is.
         if (targetURI == null)
         {
            final String rLoc = reqLocation;
            performNonFatalOperation(new Callable<Object>()
            {
               public Object call() throws Exception
               {
                  RequirementsUtil.moveToFolder(context, rLoc, projectUrl, DocumentConverterPostRequest.this.folderURI);
                  return null;
               }
            }, ServerMessages.DocumentConverterPostRequest_moving_converted_doc_to_folder, status);
         }
         // Comments come last because they are attached to reqLocation, which exists only after
         // the save or update.
         if (createComments)
         {
            publishStatus(ServerMessages.CreatingComments, 85);
            createComments(comments, context, request, projectUrl, reqLocation, status);
         }
      }
      catch (Exception e)
      {
         String message = ServerMessages.DocumentConverterPostRequest_Errors_while_coverting_document;
         // Example: an exception whose message is "timeout" yields FatalErrorsDuringConversionX
         // followed by "timeout". A null or empty message falls back to the generic
         // conversion-error text.
         if (e.getMessage() != null && !e.getMessage().equals("")) //$NON-NLS-1$
         {
            message = ServerMessages.FatalErrorsDuringConversionX + e.getMessage();
         }
         RDMStatus fatal = new RDMStatus(4, 0, message, e,
               ServerMessages.DocumentConverterPostRequest_conversion_error_fatal_name);
         addStatus(fatal, status);
      }
      return new Object[] { bookmarkIdToContent, reqLocation };
   }

   /**
    * Concatenates, in document order, every text node under content that is not inside script or
    * style. An XPath failure returns null.
    */
   protected String getText(Node content)
   {
      try
      {
         NodeList list = XPathParser
               .findNodes(".//text()[not(ancestor::script)][not(ancestor::style)]", content); //$NON-NLS-1$
         StringBuilder nameBuilder = new StringBuilder();
         for (int i = 0; i < list.getLength(); i++)
         {
            nameBuilder.append(list.item(i).getTextContent());
         }
         return nameBuilder.toString();
      }
      catch (XPathExpressionException e)
      {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Normalises the href of every a element not in unsupported. mailto keeps its parsed form,
    * javascript throws, and anything else is converted to a URI. Each valid anchor is added to
    * anchors as {id, href, text}. A failing anchor is recorded as a severity-2 warning, numbered
    * from 1 in document order, and its href is emptied.
    */
   private void addAnchors(AbstractWordConverter converter, List<String[]> anchors, List<Element> unsupported)
         throws XPathExpressionException
   {
      NodeList anchorsNodes = XPathParser.findNodes("//a", converter.getDocument()); //$NON-NLS-1$

      for (int i = 0; i < anchorsNodes.getLength(); i++)
      {
         Element a = (Element) anchorsNodes.item(i);
         if (!unsupported.contains(a))
         {
            ParsedURI uri = URIUtil.parse(a.getAttribute("href")); //$NON-NLS-1$
            try
            {
               if (uri.scheme != null)
               {
                  if (uri.scheme.toLowerCase().equals("mailto")) //$NON-NLS-1$
                  {
                     a.setAttribute("href", uri.toString()); //$NON-NLS-1$
                  }
                  else if (uri.scheme.toLowerCase().equals("javascript")) //$NON-NLS-1$
                  {
                     throw new RuntimeException("Javascript not allowed"); //$NON-NLS-1$
                  }
                  else
                  {
                     a.setAttribute("href", uri.toURI().toString()); //$NON-NLS-1$
                  }
               }
               else
               {
                  a.setAttribute("href", uri.toURI().toString()); //$NON-NLS-1$
               }
               anchors.add(new String[] { a.getAttribute("id"), a.getAttribute("href"), a.getTextContent() }); //$NON-NLS-1$ //$NON-NLS-2$
            }
            catch (Exception e)
            {
               addStatus(new RDMStatus(2, 0, NLS.bind(
                     ServerMessages.DocumentConverterPostRequest_html_anchor_invalid,
                     new StringBuilder("'").append(uri.toString()).append("'").toString()), //$NON-NLS-1$ //$NON-NLS-2$
                     e,
                     NLS.bind(ServerMessages.DocumentConverterPostRequest_html_anchor_warning_name, i + 1)),
                     status);
               // Clearing the href keeps the anchor text in the document while removing a link
               // that could not be accepted.
               a.setAttribute("href", ""); //$NON-NLS-1$ //$NON-NLS-2$
            }
         }
      }
   }

   /**
    * Each converter warning becomes a severity-2 child named with a running number starting at 1.
    * A single warning is enough to turn the root's code to 500.
    */
   private void reportWarnings(RDMStatus status, AbstractWordConverter converter)
   {
      int count = 0;
      for (final Warning warning : converter.getWarnings())
      {
         addStatus(new RDMStatus(2, 0, warning.toString(), null, NLS.bind(
               ServerMessages.DocumentConverterPostRequest_conversion_warning_name, ++count)),
               status);
      }
   }

   /**
    * True only when the migration header is present and its value equals "true" ignoring case. A
    * missing header or any other value yields false.
    */
   static boolean isReqProMigrationRequest(IInternalHttpServiceExecutionContext context)
   {
      Header reqProMigrationRequest = context.getRequest().getFirstHeader(
            "X-com-ibm-rdm-reqpro-migration-request"); //$NON-NLS-1$
      if (reqProMigrationRequest != null && reqProMigrationRequest.getValue().equalsIgnoreCase("true")) //$NON-NLS-1$
      {
         return true;
      }
      return false;
   }

   /**
    * Example: a 50-character label becomes its first 45 characters plus "...", 48 in total. A
    * label of exactly 45 characters still gets "..." because the test is >=. Null passes through.
    */
   private String truncate(String string)
   {
      if (string == null)
         return string;
      else if (string.length() >= 45)
         return new StringBuilder().append(string.substring(0, 45)).append("...").toString(); //$NON-NLS-1$    
      else
         return string;
   }

   private Model readRequirementModel(IInternalHttpServiceExecutionContext context, String targetURI,
         IInternalExecutionService internalExecutionService, String projectUrl) throws Exception, IOException
   {
      // Uses a throwaway buffer, so the last-modified user read by the GET is discarded.
      return readRequirementModelWithLastModUser(context, targetURI, internalExecutionService, projectUrl,
            new StringBuffer());
   }

   /**
    * Runs an in-process GET on the Resources service with the project as owning context, and
    * appends the response's X-Last-Modified-User value to lastModifiedUser. The response body is
    * then parsed into a fresh RRM model for targetURI. The method assumes that header is present.
    */
   private Model readRequirementModelWithLastModUser(IInternalHttpServiceExecutionContext context, String targetURI,
         IInternalExecutionService internalExecutionService, String projectUrl, StringBuffer lastModifiedUser)
         throws Exception, IOException
   {
      IInternalHttpServiceExecutionContext getContext = internalExecutionService.createCommandContextForGet(
            internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
            RRCConstants.Service.Resources,
            targetURI,
            Collections.singletonMap("net.galbenia.jfs.owning-context", //$NON-NLS-1$
                  projectUrl),
            internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
      IRRSServiceCommand cmd = RequirementGetRequest.create(getContext, new RequirementServiceInternal());
      cmd.call();
      lastModifiedUser.append(getContext.getResponse().getFirstHeader("X-Last-Modified-User").getValue()); //$NON-NLS-1$
      Model reqModel = RRMWrapperResource.initialiseRRMModel();
      BaseJenaServiceClient.readStreamIntoModel(targetURI, reqModel, getContext.getResponse().getEntity().getContent());
      return reqModel;

   }

   /**
    * For each bookmark that has converted content, fetches the nested requirement and replaces its
    * primary text with that content. Bookmarks that replaceLinks did not handle have no content
    * and are skipped.
    */
   private void updateNestedRequirements(IInternalHttpServiceExecutionContext context, String reqLocation,
         Map<String, String> bookmarkURImap, Map<String, String> bookmarkIdToContent, String projectUrl,
         final boolean reqProMigrationRequest) throws Exception
   {
      IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
      for (Map.Entry<String, String> entry : bookmarkURImap.entrySet())
      {
         String bookmarkId = entry.getKey();
         String nestedURI = entry.getValue();
         String newContent = bookmarkIdToContent.get(bookmarkId);
         if (newContent != null)
         {
            // XHTML fragments are defined without any namespace, so the serialized XHTML is wrapped
            // within a <div> element which has the default XHTML namespace.
            newContent = new StringBuilder().append("<div xmlns=\"http://www.w3.org/1999/xhtml\">").append(newContent) //$NON-NLS-1$
                  .append("</div>").toString(); //$NON-NLS-1$
            // In migration mode the nested requirement's last modifier is copied into the
            // contributor header of the shared incoming request, so that updateRequirement
            // forwards it. The header is removed again after each update so it does not leak into
            // the next one.
            final StringBuffer reqproLastModUser = new StringBuffer();
            Model nestedModel = null;
            if (reqProMigrationRequest)
            {
               nestedModel = readRequirementModelWithLastModUser(context, nestedURI, internalExecutionService,
                     projectUrl, reqproLastModUser);
               try
               {
                  if (reqproLastModUser != null)
                  {
                     context.getRequest().setHeader(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(),
                           reqproLastModUser.toString());

                  }
                  else
                  {
                     context.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName());
                  }
               }
               catch (Exception e)
               {
                  logger.error("Exception occurred while setting the last modified header", e); //$NON-NLS-1$
                  e.printStackTrace();
               }
            }
            else
            {
               nestedModel = readRequirementModel(context, nestedURI, internalExecutionService, projectUrl);
            }
            updateRequirement(context, context.getRequest(), nestedModel, nestedURI, projectUrl, newContent,
                  reqProMigrationRequest);
            if (reqProMigrationRequest)
            {
               context.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName());
            }
         }
      }
   }

   /**
    * Replaces the body of each bookmark named in bookmarkURImap with an embedded block pointing at
    * the mapped requirement. It returns a map from bookmark id to the serialized content that was
    * replaced. An empty input map returns at once without touching the document.
    */
   private Map<String, String> replaceLinks(IInternalHttpServiceExecutionContext context,
         final AbstractWordConverter converter, Map<String, String> bookmarkURImap, Map<String, String> bookmarkTextMap)
   {
      if (bookmarkURImap.isEmpty())
      {
         return Collections.emptyMap();
      }

      List<BookmarkData> list = new ArrayList<BookmarkData>(converter.getBookmarks());
      // binarySearch needs the list in its natural order. The probe object carries only the
      // bookmark name, so lookup matches by name alone.
      Collections.sort(list); // sorted so we can binary lookup
      Map<String, String> bookmarkIdToContent = new HashMap<String, String>();

      Set<Map.Entry<String, String>> entries = bookmarkURImap.entrySet();
      int count = 0;
      for (Map.Entry<String, String> entry : entries)
      {
         String bookmark = entry.getKey();
         String reqURI = entry.getValue();
         int index = Collections.binarySearch(list, new BookmarkData(bookmark, null, null));
         if (index >= 0)
         {
            BookmarkData data = list.get(index);
            Node[] newElements = RequirementsUtil.createEmbeddedCodeBlock(converter, reqURI);
            String name = getNameFromReqUri(context, reqURI);

            // A null result means the content could not be cut out, and the bookmark gets the
            // table-cell warning instead of an entry in the result map.
            DocumentFragment content = data.replaceContent(reqURI, name, converter, newElements);
            if (content != null)
            {
               bookmarkIdToContent.put(bookmark, XMLUtil.serialize(content));
               // The replacement element recorded here is what performConversion later reads to
               // build the Embedding link {id, href, text}.
               data.setReplaced(((Element) newElements[1]).getFirstChild());
            }
            else
            {
               addStatus(
                     new RDMStatus(
                           2,
                           0,
                           NLS.bind(
                                 ServerMessages.DocumentConverterPostRequest_bookmark_spans_table_cells,
                                 data.name, name), null, NLS.bind(
                                 ServerMessages.DocumentConverterPostRequest_bookmark_warning_name, count)),
                     status);
            }
         }
      }
      return bookmarkIdToContent;
   }

   /**
    * Returns the "title" from a describe query on reqURI. A missing description or any exception
    * yields null, so the embedded block is built without a name.
    */
   private String getNameFromReqUri(IInternalHttpServiceExecutionContext context, String reqURI)
   {
      try
      {
         Map<String, String> map = QueryServiceUtil.describe(reqURI, context);
         if (map == null)
         {
            return null;
         }
         return map.get("title"); //$NON-NLS-1$
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Walks the resource's attribute values and returns the value whose attribute definition equals
    * the project's well-known Title definition. It returns null when no such attribute exists.
    */
   private String getName(Model wrapperResourceModel, String sourceURI, IInternalHttpServiceExecutionContext context,
         String projectUrl) throws Exception
   {
      IProjectTypeSystemProvider projectTypeProvider = context.getService(IProjectTypeSystemProvider.class);
      IProjectTypeSystem typeSystem = projectTypeProvider.getProjectTypesystem(projectUrl);

      com.hp.hpl.jena.rdf.model.Resource projectScopedTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(
            WellKnownAttributeDefinition.Title, context);

      for (StmtIterator itr = wrapperResourceModel.getResource(sourceURI).listProperties(
            RRMRequirements.hasAttrVal); itr.hasNext();)
      {
         Statement s = itr.next();
         Statement def = s.getProperty(RRMRequirements.hasAttrDef);
         if (def.getResource().equals(projectScopedTitleAttrDef))
         {
            return s.getProperty(RDF.value).getString();
         }
      }
      return null;
   }

   private void checkURI(String sourceURI, String type) throws RRSException
   {
      if (sourceURI == null)
         return;

      if (!(sourceURI.toLowerCase().startsWith("http") || sourceURI.toLowerCase().startsWith("https") || sourceURI.toLowerCase().startsWith("ftp")) || sourceURI.contains("../")) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      {
         throw RRSException.newBadRequestException(NLS.bind(
               ServerMessages.DocumentConverterPostRequest_bad_uri_request_exception, new String[] { sourceURI, type }));
      }

   }

   /**
    * Posts one comment per extracted CommentData to the Comments service. Each comment is attached
    * to the requirement, unresolved, with priority Low, and sent as UTF-8 XML with the resourceURI
    * query parameter. Failures gather under their own status node, numbered from 0, and that node
    * joins the root only when something failed.
    */
   private void createComments(final Collection<CommentData> comments,
         final IInternalHttpServiceExecutionContext context, final HttpRequest request, final String projectURL,
         final String requirementLocation, RDMStatus status) throws Exception
   {
      final IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
      final OAuthAccessToken token = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
      final String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
      final Map<String, String> headers = Collections.singletonMap(
            "net.galbenia.jfs.owning-context", projectURL); //$NON-NLS-1$

      RDMStatus commentsStatus = new RDMStatus(200, ServerMessages.CreatingComments,
            ServerMessages.CreatingComments);
      int commentCount = 0;
      for (final CommentData commentData : comments)
      {
         performNonFatalOperation(new Callable<Object>()
         {
            public Object call() throws Exception
            {
               CommentEntry entry = new CommentEntry();
               Comment comment = new Comment();
               comment.getResourceUri().add(requirementLocation);
               comment.setLocationId(commentData.locationId);
               comment.setText(commentData.getContent());
               comment.setIsResolved("false"); //$NON-NLS-1$
               comment.setPriority("Low"); //$NON-NLS-1$
               Content entryContent = new Content();
               entryContent.setComment(comment);
               entry.setContent(entryContent);

               byte[] contents = ClientComments.getCommentXML(entry).getBytes("UTF-8"); //$NON-NLS-1$

               String requestParams = "resourceURI"; //$NON-NLS-1$
               List<String> uris = entry.getContent().getComment().getResourceUri();
               String[] values = uris.toArray(new String[uris.size()]);
               internalExecutionService.doPost(token, RRCConstants.Service.Comments, contents,
                     HttpContentTypes.RRCComments.getMimeType(), headers,
                     Collections.singletonMap(requestParams, values), correlationId);
               return null;
            }
         }, NLS.bind(ServerMessages.DocumentConverterPostRequest_creating_comment, commentCount), commentsStatus);
         commentCount++;
      }
      if (!commentsStatus.isGood())
      {
         addStatus(commentsStatus, status);
      }
   }

   /**
    * The req model needs to be passed as it doesn't contain the content. The model is used as a
    * template.
    */
   private void updateRequirement(final IInternalHttpServiceExecutionContext context, HttpRequest request,
         Model reqModel, final String targetURI, String projectUrl, String documentContent,
         boolean reqProMigrationRequest) throws Exception
   {
      // Writes documentContent into the requirement's primary-text attribute and removes system
      // attributes. The model is then serialized and sent through an in-process
      // RequirementPutRequest, and any response other than 200 becomes an RRSException holding the
      // status, reason and response body.
      IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
      Map<String, String> headers = new HashMap<String, String>();
      //required
      headers.put("net.galbenia.jfs.owning-context", projectUrl);//$NON-NLS-1$
      //do not check etags.
      headers.put("If-Match", "*");//$NON-NLS-1$ //$NON-NLS-2$
      headers.put("DoorsRP-Request-Type", "private");//$NON-NLS-1$ //$NON-NLS-2$
      // In migration mode the creator and contributor headers of the incoming request are copied
      // onto the update, when present.
      if (reqProMigrationRequest)
      {
         Header creatorHeader = context.getRequest().getFirstHeader(
               ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName());
         if (creatorHeader != null && creatorHeader.getValue() != null)
         {
            headers.put(ImportAPIHeader.X_JAZZ_CREATOR.getHeaderName(),
                  creatorHeader.getValue());

         }
         Header contributorHeader = context.getRequest().getFirstHeader(
               ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName());
         if (contributorHeader != null && contributorHeader.getValue() != null)
         {
            headers.put(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName(),
                  contributorHeader.getValue());
         }
      }
      IProjectTypeSystemProvider projectTypeProvider = context.getService(IProjectTypeSystemProvider.class);
      IProjectTypeSystem typeSystem = projectTypeProvider.getProjectTypesystem(projectUrl);

      com.hp.hpl.jena.rdf.model.Resource projectScopedPrimaryTextAttrDef = typeSystem
            .getWellKnownAttributeDefinition(WellKnownAttributeDefinition.PrimaryText, context);

      // Only the first primary-text value is replaced, as a well-formed XML literal. If the model
      // has no such value the content is not written, and the update still goes out.
      for (StmtIterator itr = reqModel.getResource(targetURI).listProperties(RRMRequirements.hasAttrVal); itr
            .hasNext();)
      {
         Statement s = itr.nextStatement();
         Statement def = s.getProperty(RRMRequirements.hasAttrDef);
         if (projectScopedPrimaryTextAttrDef.getURI().equals(def.getResource().getURI()))
         {
            s.getProperty(RDF.value).changeObject(documentContent, true);
            break;
         }
      }

      // System attributes and wrapped-resource properties are stripped from the template before it
      // is sent back.
      removeSystemPropertiesInOrderToUpdate(reqModel, targetURI, typeSystem, context);

      String serializedModel = RRMRequirements.serializeModelToString(reqModel);
      byte[] byteArray = serializedModel.getBytes("UTF-8"); //$NON-NLS-1$

      IInternalHttpServiceExecutionContext commandContext = internalExecutionService.createCommandContextForPost(
            internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources,
            targetURI, new ByteArrayInputStream(byteArray), HttpContentTypes.RdfXml.getMimeType(), headers,
            internalExecutionService.getCorrelationIdFromRequest(request));

      IRRSServiceCommand put = RequirementPutRequest.create(commandContext, new RequirementServiceInternal());
      put.call();
      HttpResponse response = commandContext.getResponse();
      if (response.getStatusLine().getStatusCode() != 200)
      {
         // The error body is decoded with the charset from the Content-Type header, or with the
         // platform default when none is given.
         String contentEncoding = getContentEncoding(response.getEntity().getContentType().getValue());
         InputStreamReader reader;
         if (contentEncoding == null)
            reader = new InputStreamReader(response.getEntity().getContent());
         else
            reader = new InputStreamReader(response.getEntity().getContent(), contentEncoding);
         throw new RRSException(NLS.bind(ServerMessages.ErrorUpdatingRequirementXYX, new Object[] {
               response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase(),
               StreamUtil.readReader(reader) }), null);
      }
   }

   /**
    * Extracts the text after "charset=". Example: for "text/html; charset=UTF-8", "charset="
    * starts at 11, so encodingNdx is 11+7+1=19 and the result is "UTF-8". Anything after the
    * value, such as a later parameter, is kept. A null header, no charset, or nothing after "="
    * returns null.
    */
   public static String getContentEncoding(String contentTypeHeader)
   {
      if (contentTypeHeader == null)
         return null;
      int ndx = contentTypeHeader.indexOf("charset="); //$NON-NLS-1$
      if (ndx == -1)
         return null;
      int encodingNdx = ndx + "charset".length() + 1; //$NON-NLS-1$
      if (encodingNdx == contentTypeHeader.length())
         return null;
      return contentTypeHeader.substring(encodingNdx);
   }

   private void createLinks(final IInternalHttpServiceExecutionContext context, final String projectUrl,
         final String sourceURI, final String linkTypeURI, final List<String[]> targetInfos, RDMStatus status)
         throws Exception
   {
      // Adds the owning-context header to the shared incoming request, so each call to createLinks
      // appends another copy of it.
      context.getRequest().addHeader("net.galbenia.jfs.owning-context", projectUrl); //$NON-NLS-1$
      final IInternalLinksHelper helper = context.getService(IInternalLinksHelper.class);
      // The link type's internal URL is resolved once per call and reused for every link in
      // targetInfos.
      final String internalUrl = LinkServiceUtil.getLinkTypeInternalURL(context, linkTypeURI);
      RDMStatus linksStatus = new RDMStatus(200, ServerMessages.CreatingLinks,
            ServerMessages.CreatingLinks);
      // Each entry is {id, target, label}. The label is cut to 45 characters plus "...", and a
      // failing link is recorded without stopping the others.
      for (final String[] targetInfo : targetInfos)
      {
         performNonFatalOperation(new Callable<Object>()
         {
            public Object call() throws Exception
            {
               String id = targetInfo[0];
               String target = targetInfo[1];
               String label = truncate(targetInfo[2]);
               // Removes the contributor header before each link, so a value left by a migration
               // update is not applied to link creation.
               context.getRequest().removeHeaders(ImportAPIHeader.X_JAZZ_CONTRIBUTOR.getHeaderName());
               helper.createLink(context, sourceURI, target, internalUrl, id, label);
               return null;
            }
         }, NLS.bind(ServerMessages.DocumentConverterPostRequest_create_link_to_with_label, new String[] {
               targetInfo[1], truncate(targetInfo[2]) }), linksStatus);
      }
      if (!linksStatus.isGood())
      {
         addStatus(linksStatus, status);
      }
   }

   /**
    * Stores each extracted image as a wrapped resource and returns a map from image to
    * {wrappedResourceURI, locationURI}. When there are no images it returns an empty map without
    * creating a folder. Otherwise a folder named after the document is created first; if that
    * fails, images stay where they were created. The finally block attaches the image status to
    * the root even when an exception escapes.
    */
   private Map<ImageData, String[]> createImages(final String wrapperLocation, final Collection<ImageData> images,
         final IInternalHttpServiceExecutionContext context, final IHttpClientWrapperService httpClient,
         HttpRequest incoming, final String docName, final String projectURL, final String parentFolderURI,
         final String typeURI, RDMStatus status) throws Exception
   {

      if (images.isEmpty())
      {
         return Collections.emptyMap();
      }
      final Map<ImageData, String[]> imgMap = new HashMap<ImageData, String[]>();
      RDMStatus imageStatus = new RDMStatus(200, ServerMessages.CreatingImages,
            ServerMessages.CreatingImages);
      try
      {
         final IInternalExecutionService internalExecutionService = context
               .getService(IInternalExecutionService.class);
         final OAuthAccessToken token = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
         final String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
         //create a folder to place the images in iff there are images.
         String imageFolderURI = performNonFatalOperation(new Callable<String>()
         {
            public String call() throws Exception
            {
               return createFolder(context, internalExecutionService, projectURL, parentFolderURI, docName);
            }

         }, ServerMessages.DocumentConverterPostRequest_creating_folder_for_images, imageStatus);
         // A one-slot counter so the anonymous Callable can number unnamed images. It counts every
         // image, named or not, starting at 0.
         final int[] imageCount = new int[1];
         for (final ImageData imageData : images)
         {
            performNonFatalOperation(new Callable<Object>()
            {
               public Object call() throws Exception
               {
                  // A missing or blank file name becomes the ImageX message bound to the current
                  // count.
                  if (imageData.filename == null || "".equals(imageData.filename.trim())) //$NON-NLS-1$
                  {
                     imageData.filename = NLS.bind(ServerMessages.ImageX, imageCount[0]);
                  }
                  imageCount[0]++;
                  HttpResponse response = internalExecutionService.doPost(token, RRCConstants.Service.WrappedResources,
                        imageData.data, imageData.mimetype,
                        Collections.singletonMap("net.galbenia.jfs.owning-context", projectURL), correlationId);
                  // The Location header of the upload response is both the key of the new wrapper
                  // in the response model and the resource that gets moved and updated.
                  Header location = response.getFirstHeader("Location"); //$NON-NLS-1$
                  String locationURI = location.getValue();
                  if (location != null && locationURI != null)
                  {
                     Model newResourceModel = RRMWrapperResource.initialiseRRMModel();
                     BaseJenaServiceClient.readStreamIntoModel(locationURI, newResourceModel, response.getEntity()
                           .getContent());
                     Resource resource = newResourceModel.getResource(locationURI);
                     // Only wrappers whose model names a wrapped resource URI get a map entry and
                     // are moved. Title and type are set in any case, as a separate non-fatal
                     // step.
                     if (resource != null && resource.hasProperty(RRMWrapperResource.wrappedResourceURI))
                     {
                        Statement prop = resource.getProperty(RRMWrapperResource.wrappedResourceURI);
                        String wrappedResourceURI = prop.getResource().getURI();
                        imgMap.put(imageData, new String[] { wrappedResourceURI, locationURI });
                        if (imageFolderURI != null)
                        {
                           RequirementsUtil.moveToFolder(context, locationURI, projectURL, imageFolderURI);
                        }
                     }
                     performNonFatalOperation(new Callable<Object>()
                     {
                        public Object call() throws Exception
                        {
                           updateWrapperWithTitleAndType(httpClient, context, projectURL, wrapperLocation,
                                 newResourceModel, locationURI, imageData, typeURI);
                           return null;
                        }
                     }, NLS.bind(ServerMessages.DocumentConverterPostRequest_set_title_and_type_for_image,
                           imageData.filename), imageStatus);
                  }
                  return null;
               }
            }, NLS.bind(ServerMessages.DocumentConverterPostRequest_error_storing_image, fileName), imageStatus);
         }
      }
      finally
      {
         if (!imageStatus.isGood())
         {
            addStatus(imageStatus, status);
         }
      }
      return imgMap;
   }

   /**
    * Turns the new image wrapper into a typed resource. It adds ofType typeURI, sets the title to
    * the filtered "filename.type", strips system properties, and PUTs the model back as RDF/XML.
    * Example: filename "chart" and type "png" give the title "chart.png".
    */
   private void updateWrapperWithTitleAndType(IHttpClientWrapperService httpClient,
         IInternalHttpServiceExecutionContext context, String projectURL, String wrapperLocation,
         Model newResourceModel, String newModelLocation, ImageData image, String typeURI) throws Exception
   {
      IProjectTypeSystemProvider projectTypeProvider = context.getService(IProjectTypeSystemProvider.class);
      IProjectTypeSystem typeSystem = projectTypeProvider.getProjectTypesystem(projectURL);
      // add the ofType so it saves as a requirement
      newResourceModel.getResource(newModelLocation).addProperty(RRMRequirements.ofType,
            newResourceModel.createResource(typeURI));
      com.hp.hpl.jena.rdf.model.Resource projectScopedTitleAttrDef = typeSystem.getWellKnownAttributeDefinition(
            WellKnownAttributeDefinition.Title, context);
      String name = filterName(image.filename + "." + image.type);
      addOrUpdate(newResourceModel.getResource(newModelLocation), projectScopedTitleAttrDef, name);
      removeSystemPropertiesInOrderToUpdate(newResourceModel, newModelLocation, typeSystem, context);
      ByteArrayOutputStream content = new ByteArrayOutputStream();
      RRMRequirements.getUpdateWriter(newResourceModel).write(newResourceModel,
            content, null);
      IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
      OAuthAccessToken token = internalExecutionService.getAccessTokenFromRequest(context.getRequest());
      String correlationId = internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
      internalExecutionService.doPut(token, RRCConstants.Service.Resources, newModelLocation, content.toByteArray(),
            HttpContentTypes.RdfXml.getMimeType(), Collections.singletonMap("net.galbenia.jfs.owning-context", projectURL),
            correlationId);

   }

   /**
    * Drops every character below 0x20 except 0x11, 0x12 and 0x13; all other characters pass
    * unchanged. Example: "a\tb.png" becomes "ab.png", because tab is 0x09.
    */
   public static String filterName(String imageName)
   {
      char[] imageNameChar = imageName.toCharArray();
      StringBuilder filteredName = new StringBuilder();
      for (char c : imageNameChar)
      {
         // filter control characters
         if (c < 0x20)
         {
            // only the control characters 0x11, 0x12 and 0x13 are kept
            switch (c)
            {
               case 0x11:
               case 0x12:
               case 0x13:
                  filteredName.append(c);
                  break;
            }
            // else dropped
         }
         else
         {
            filteredName.append(c);
         }
      }
      return filteredName.toString();
   }

   /**
    * Sets value on the first attribute value whose definition URI matches property. When none
    * matches, it adds a new blank node linked through hasAttrVal, carrying hasAttrDef property and
    * an RDF value.
    */
   public static void addOrUpdate(com.hp.hpl.jena.rdf.model.Resource modelResource,
         com.hp.hpl.jena.rdf.model.Resource property, String value)
   {
      StmtIterator hasAttrValStmts = modelResource.listProperties(RRMRequirements.hasAttrVal);
      boolean found = false;
      while (hasAttrValStmts.hasNext())
      {
         Statement nextStatement = hasAttrValStmts.nextStatement();
         Statement p = nextStatement.getProperty(RRMRequirements.hasAttrDef);
         if (property.getURI().equals(p.getResource().getURI()))
         {
            nextStatement.getProperty(RDF.value).changeObject(value);
            found = true;
            break;
         }
      }
      if (!found)
      {
         com.hp.hpl.jena.rdf.model.Resource hasAttrValResource = modelResource.getModel().createResource();
         modelResource.addProperty(RRMRequirements.hasAttrVal, hasAttrValResource);
         hasAttrValResource.addProperty(RRMRequirements.hasAttrDef, property);
         hasAttrValResource.addProperty(RDF.value, value);
      }
   }

   /**
    * For every attribute value whose definition the type system marks as a system attribute,
    * removes the hasAttrVal link, its definition statement and its value. The wrapped-resource
    * MIME type, revision and URI properties are removed too. The same model is returned, modified
    * in place.
    */
   public static Model removeSystemPropertiesInOrderToUpdate(Model model, String resourceUri,
         IProjectTypeSystem typeSystem, IInternalHttpServiceExecutionContext context) throws Exception
   {
      com.hp.hpl.jena.rdf.model.Resource reqResource = model.getResource(resourceUri);
      // Statements are collected first and removed after the loop, so the model is not changed
      // while the iterator is still walking it.
      List<Statement> statementsToRemove = new ArrayList<Statement>();
      StmtIterator hasAttrValStmts = reqResource.listProperties(RRMRequirements.hasAttrVal);
      while (hasAttrValStmts.hasNext())
      {
         Statement nextStatement = hasAttrValStmts.nextStatement();
         Statement property = nextStatement.getProperty(RRMRequirements.hasAttrDef);
         String attrDefUrl = property.getObject().toString();
         if (typeSystem.isSystemAttribute(attrDefUrl, context))
         {
            statementsToRemove.add(nextStatement);
            statementsToRemove.add(property);
            Statement rdfValue = nextStatement.getProperty(RDF.value);
            if (rdfValue != null)
            {
               statementsToRemove.add(rdfValue);
            }

         }
      }
      for (Statement stmt : statementsToRemove)
      {
         model.remove(stmt);
      }
      reqResource.removeAll(RRMWrapperResource.wrappedResourceMimeType);
      reqResource.removeAll(RRMWrapperResource.wrappedResourceRevisionURI);
      reqResource.removeAll(RRMWrapperResource.wrappedResourceURI);
      return model;
   }

   /**
    * Creates a folder under parentFolderURI titled with Xconversion bound to docName, through
    * in-process folder commands, and returns the new folder's URI from the Location header. The
    * parent is first read with a GET whose response object is then thrown away.
    */
   private String createFolder(IInternalHttpServiceExecutionContext context,
         IInternalExecutionService internalExecutionService, String projectURI, String parentFolderURI, String docName)
         throws UnsupportedEncodingException, Exception
   {

      IFolderHelper folderHelper = context.getService(IFolderHelper.class);
      Map<String, String> headers = new HashMap<String, String>();
      headers.put("net.galbenia.jfs.owning-context", projectURI); //$NON-NLS-1$
      IInternalHttpServiceExecutionContext getContext = internalExecutionService
            .createCommandContextForGet(internalExecutionService.getAccessTokenFromRequest(context.getRequest()),
                  RRCConstants.Service.Folders, parentFolderURI, headers,
                  internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
      BasicHttpResponse r = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("HTTP", //$NON-NLS-1$
            1, 1), 500, "")); //$NON-NLS-1$

      folderHelper.doGetFolderPojo(parentFolderURI, r, getContext);
      Parent parent = new Parent();
      parent.setResource(parentFolderURI);
      Folder conversionFolder = new Folder();
      conversionFolder.setParent(parent);
      conversionFolder.setTitle(NLS.bind(ServerMessages.Xconversion, docName));

      byte[] contents = FolderUtil.serializeFolder(conversionFolder).getBytes("UTF-8"); //$NON-NLS-1$

      IInternalHttpServiceExecutionContext updateContext = internalExecutionService.createCommandContextForPost(
            internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Folders,
            contents, HttpContentTypes.RdfXml.getMimeType(), headers,
            internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));

      ProjectContext projectContext = new ProjectContext(projectURI);
      // The POST response lives in updateContext, which is why the Location header is read from
      // there afterwards.
      folderHelper.doPostFolder(new ByteArrayInputStream(contents), updateContext.getResponse(), updateContext,
            projectContext);
      String frontendURL = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/") //$NON-NLS-1$
            .append(RRCConstants.Service.Folders.getName()).toString();

      String folderURI = updateContext.getResponse().getFirstHeader("Location").getValue(); //$NON-NLS-1$

      return folderURI;
   }

   /**
    * Fragments used only by serializeContainedResources to build the containment RDF/XML by string
    * concatenation.
    */
   private static String containedResourceRDF_Start = "<ns:containedResource rdf:resource=\""; //$NON-NLS-1$

   private static String containedResourceRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>"; //$NON-NLS-1$

   private static String containedFolderRDF_Start = "<ns:containedFolder rdf:resource=\""; //$NON-NLS-1$

   private static String containedFolderRDF_End = "\" xmlns:ns=\"http://com.ibm.rdm/navigation#\"/>"; //$NON-NLS-1$

   private static String containedResourcesRDF_Start = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><ns:containedResources xmlns:ns=\"http://com.ibm.rdm/navigation#\" rdf:about=\"\">"; //$NON-NLS-1$

   private static String containedResourcesRDF_End = "</ns:containedResources></rdf:RDF>"; //$NON-NLS-1$

   /**
    * Builds RDF/XML listing all contained resources first, then all contained folders, each URI
    * XML-escaped, inside a containedResources element with an empty rdf:about. Example: one
    * resource "r1" and no folders give the header, then one containedResource element for r1, then
    * the closing tags.
    */
   public static String serializeContainedResources(ContainedResources containedResources)
   {
      StringBuffer resources = new StringBuffer();
      for (ContainedResource containedResource : containedResources.getContainedResource())
      {
         resources.append(containedResourceRDF_Start);
         resources.append(XMLUtil.escapeStringForXML(containedResource.getResource()));
         resources.append(containedResourceRDF_End);
      }

      for (ContainedFolder containedFolder : containedResources.getContainedFolder())
      {
         resources.append(containedFolderRDF_Start);
         resources.append(XMLUtil.escapeStringForXML(containedFolder.getResource()));
         resources.append(containedFolderRDF_End);
      }

      StringBuffer rdf = new StringBuffer(containedResourcesRDF_Start);
      rdf.append(resources.toString());
      rdf.append(containedResourcesRDF_End);
      return rdf.toString();
   }

   /**
    * Takes the next number from the UID service for the Resources namespace, which also increments
    * the counter, and returns it as a decimal string.
    */
   protected String getWrapperUniqueRequirementID(IInternalHttpServiceExecutionContext context)
         throws UIDService.UIDUpdateException
   {
      IUIDService uidService = context.getService(IUIDService.class);
      int incrementNextNumber = uidService.getAndIncrementNextNumber(
            RRCConstants.Service.Resources.getNamespace(), null, context);
      return String.valueOf(incrementNextNumber);
   }

   @Override
   protected void execute() throws Exception
   {
      // Passes a null target and null bookmark maps. The mode is therefore branch 1 or branch 3,
      // and the bookmark maps are never read on those paths.
      doConversion((IInternalHttpServiceExecutionContext) context, null, null, null);
   }

   /**
    * Reads all parameters into the fields and checks them. A rule violation returns the
    * RRSException wrapped as an HTTP status. Any other exception becomes a 500 whose message falls
    * back to the exception's class name.
    */
   public RDMStatus validateRequest()
   {
      try
      {
         HttpRequest request = ((IInternalHttpServiceExecutionContext) context).getRequest();
         sourceURI = RequestUtils.getFirstParameterValue(request, "sourceURI"); //$NON-NLS-1$
         checkURI(sourceURI, "sourceURI"); //$NON-NLS-1$
         folderURI = RequestUtils.getFirstParameterValue(request, "targetFolderURI"); //$NON-NLS-1$
         checkURI(folderURI, "targetFolderURI"); //$NON-NLS-1$
         typeURI = RequestUtils.getFirstParameterValue(request, "typeURI");// optional //$NON-NLS-1$
         checkURI(typeURI, "typeURI"); //$NON-NLS-1$

         errorMode = Boolean.parseBoolean(SecurityUtil.sanitizeParamValue(RequestUtils.getFirstParameterValue(request,
               "simulateError"))); //$NON-NLS-1$
         // convertMode defaults to "edit". Any value other than "edit" or "view", such as "print",
         // is rejected as a bad request.
         convertMode = SecurityUtil.sanitizeParamValue(RequestUtils.getFirstParameterValue(request,
               "convertMode", "edit")); //$NON-NLS-1$ //$NON-NLS-2$
         if (!"edit".equals(convertMode) //$NON-NLS-1$
               && !"view".equals(convertMode)) //$NON-NLS-1$
         {
            // they passed a bad value
            throw RRSException.newBadRequestException(NLS.bind(
                  ServerMessages.DocumentConverterPostRequest_parameter_has_unknown_value, new String[] {
                        "convertMode", convertMode })); //$NON-NLS-1$
         }
         fileName = SecurityUtil.sanitizeParamValue(
               RequestUtils.getFirstParameterValue(request, "fileName")); //$NON-NLS-1$
         // Defaults to "true". Boolean.parseBoolean ignores case, so any value other than "true"
         // turns comment creation off.
         createComments = Boolean.parseBoolean(SecurityUtil.sanitizeParamValue(RequestUtils.getFirstParameterValue(
               request, "createComments", "true"))); //$NON-NLS-1$ //$NON-NLS-2$
         // Without a source document, the request must name a target folder and a type and carry
         // at least one file. The first file is kept for the plain-upload branch. With a source
         // document, the body is not parsed here.
         if (sourceURI == null)
         {
            if (folderURI == null)
            {
               throw RRSException.newBadRequestException(NLS.bind(
                     ServerMessages.DocumentConverterPostRequest_request_parameter_unspecified,
                     "targetFolderURI")); //$NON-NLS-1$
            }
            if (typeURI == null)
            {
               throw RRSException.newBadRequestException(NLS.bind(
                     ServerMessages.DocumentConverterPostRequest_request_parameter_unspecified,
                     "typeURI")); //$NON-NLS-1$
            }
            // in convert mode, upload must exist
            SanitizingFileUploader uploader = new SanitizingFileUploader();
            List<FileItem> items = uploader.parseRequest((HttpEntityEnclosingRequest) ((IInternalHttpServiceExecutionContext) context).getRequest());
            if (items.size() <= 0)
            {
               throw RRSException
                     .newBadRequestException(ServerMessages.DocumentConverterPostRequest_body_content_must_include_one_file_exception);
            }
            uploadedItem = items.get(0);
         }
      }
      catch (RRSException e)
      {
         return new RDMHttpStatus(e);
      }
      catch (Exception e)
      {
         String msg = e.getMessage();
         if (msg == null)
         {
            msg = e.getClass().getName();
         }
         return new RDMHttpStatus(500, NLS.bind(ServerMessages.ValidationFailed, msg), e, ServerMessages.DocumentConverterPostRequest_validation_failed_name);
      }

      return RDMStatus.OK;

   }

}
