/*
 * Maintains a per-project feed of recently changed comments as CommentEntry objects, built on the
 * inherited entryList, entryMap and projectUrl state of UpdatedResourcesProjectEntry. Initial
 * entries come from a SPARQL query whose result rows are turned into entries by
 * QueryResultCreateCommentEntryHelper. Those rows carry only artifact data, so init then sends one
 * batched GET per comment URI and copies each comment's text, flags and links into the cached
 * entry. Single entries built from a change event take their comment data from the request context
 * and their artifact data from a second query, through ChangeEventCreateEntryHelper. Both helpers
 * feed the shared createEntry(CreateEntryHelper) builder.
 */
package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.common.comment.Author;
import com.ibm.rdm.fronting.server.common.comment.Comment;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.comment.Content;
import com.ibm.rdm.fronting.server.common.comment.Link;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType.WellKnownAttributeDefinition;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.recentartifact.Artifact;
import com.ibm.rdm.fronting.server.common.recentartifact.RecentFeedsUtil;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IInternalServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.BatchRequestCommand;
import com.ibm.rdm.fronting.server.core.internal.request.IBatchableCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.comments.CommentsHelper;
import com.ibm.rdm.fronting.server.services.comments.internal.CommentsServiceInternal;
import com.ibm.rdm.fronting.server.services.configure.internal.ConfigureServiceInternal;
import com.ibm.rdm.fronting.server.services.multiRequest.MultiRequestInfo;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceInternal;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * A project entry for computing the updated comments
 * 
 *
 */
public class UpdatedCommentsProjectEntry extends UpdatedResourcesProjectEntry<CommentEntry> {

	
	/**
	 * Finds comment resources and their artifact data, newest modification first. The first UNION
	 * branch reads title, format, identifier and MIME type straight from the commented resource.
	 * The second handles a commented resource bound into a module: it reads those values from the
	 * bound artifact and also returns the module and its title. The ${FILTER_FOR_RESOURCES_IN}
	 * placeholder is not replaced in this class, so it must be substituted before the query runs.
	 * The variable names must match the binding names read by QueryResultCreateCommentEntryHelper,
	 * such as "resource" and "resourceUri".
	 */
	private static final String LOAD_INITIAL_ENTRIES_QUERY = 
			toString(
					"PREFIX owl:<http://www.w3.org/2002/07/owl#>",
					"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>",
					"PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>",
					"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#>",
					"PREFIX jazz:<http://galbenia.net/xmlns/foundation/1.0/>",
					"PREFIX dc:<http://purl.org/dc/terms/>",
					"PREFIX rmTypes:<http://www.ibm.com/xmlns/rdm/types/>",
					"PREFIX commenting:<http://com.ibm.rdm.comments#>",
					"SELECT DISTINCT ?resource ?creator ?ArtifactFormat ?identifier ?title ?resourceUri ?modified ?wrappedResourceMimeType ?module ?moduleTitle",
					"WHERE",
					"{",
					"      {   ${FILTER_FOR_RESOURCES_IN}",
					"  ?resource commenting:resourceUri ?resourceUri .",
					"    GRAPH ?g1 {",
					"      ?resourceUri dc:title ?title .",
					"      OPTIONAL {?resourceUri rmTypes:ArtifactFormat ?ArtifactFormat .}",
					"      OPTIONAL {?resourceUri dc:identifier ?identifier .}",
					"      OPTIONAL {?resourceUri rm:wrappedResourceMimeType ?wrappedResourceMimeType.}",
					"    }",
					// RIF artifact or module
					"  } UNION {   ${FILTER_FOR_RESOURCES_IN}",
					"  ?resource commenting:resourceUri ?resourceUri .",
					// module information is attached
	                "    GRAPH ?g2 {",
	                "      ?resourceUri rm:boundArtifact ?boundArtifact .",
	                "      ?resourceUri rm:module ?module .",
	                "    }",
	                "    ?module dc:title ?moduleTitle .",
	                // get information from the artifact
			        "    GRAPH ?g3 {",
					"      ?boundArtifact dc:title ?title .",
					"      ?boundArtifact rmTypes:ArtifactFormat ?ArtifactFormat .",
					"      ?boundArtifact dc:identifier ?identifier .",
		            "      OPTIONAL  {?boundArtifact rm:wrappedResourceMimeType ?wrappedResourceMimeType.}",
					"    }",
					"  }",
					"  ?resource dc:modified ?modified .",
					"  ?resource dc:creator ?creator",
					"}",
					"ORDER BY DESC(?modified)"
					);

	
	/**
	 * Constructor
	 * 
	 * @param projectUrl
	 */
	public UpdatedCommentsProjectEntry(String projectUrl) {
		super(projectUrl);
	}

	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedResourcesProjectEntry#getInitialEntriesQuery()
	 */
	@Override
	protected String getInitialEntriesQuery() {
		return LOAD_INITIAL_ENTRIES_QUERY;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedResourcesProjectEntry#getDaysModifiedSince()
	 */
	protected int getDaysModifiedSince() {
		// The window comes from the comment-specific setting in Config, not from any setting used
		// for other resource types.
		return Config.getInstance().getRDMRecentCommentsQueryModifiedSinceDuaration();
	}

	/**
	 * This will initialize the internal list of entries in the entry
	 */
	public void init(IInternalHttpServiceExecutionContext context, List<String> resHits) throws Exception {
		// entryList is checked only after super.init, so the batch GET covers whatever entries the
		// superclass loaded from the initial query.
		super.init(context, resHits);
		if (!entryList.isEmpty()) {
			// initialize the comments by getting all the comment labels.
			BatchRequestCommand batchCmd = buildMultiGetCommandForComments(context);
			
			// now run the multi-get
		    ICommandRunnerService commandRunner =  context.getService(ICommandRunnerService.class);
		    // The batch runs synchronously here, so every command's context holds its response by
		    // the time getCommands is read below.
		    commandRunner.runCommand(batchCmd);

    		List<IBatchableCommand> executedCommands = batchCmd.getCommands();
    		// Entries built from query rows have empty comment fields, so this step supplies their
    		// text, title and resolution data.
    		populateCommentEntriesWithCommentInfo(executedCommands);
		}
	}

	/**
	 * Build up the multi-get command for all comments in the internal entryList
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	private BatchRequestCommand buildMultiGetCommandForComments(IInternalHttpServiceExecutionContext context)
			throws Exception {
		// Every GET built below is added to this one batch, so all comments are fetched through a
		// single command run.
		BatchRequestCommand batchCmd  = BatchRequestCommand.create(context, null);
		IInternalExecutionService internalExecutionService = context.getService(IInternalExecutionService.class);
		
		List<MultiRequestInfo> multiRequests = new ArrayList<MultiRequestInfo>();
		
	    // Each key of entryMap is used as the GET location, and
	    // populateCommentEntriesWithCommentInfo later looks responses up by that same key.
	    Set<String> keySet = entryMap.keySet();
	    for (String commentUri : keySet) {
			MultiRequestInfo multiRequest = new MultiRequestInfo(commentUri, HttpConstants.HttpMethod.GET.name());
			multiRequests.add(multiRequest);
	    }

		for (MultiRequestInfo requestInfo : multiRequests) {
			
			// The map is left empty, so no extra headers are added to the GET.
			HashMap<String, String> additionalHeaders = new HashMap<String, String>();
			
			String resourceUrl = requestInfo.getLocation();
			// Each per-comment GET context reuses the incoming request's access token and
			// correlation ID, so the fetches run as the same caller and can be traced to the
			// originating request.
			IInternalHttpServiceExecutionContext commandCtx = internalExecutionService.createCommandContextForGet(internalExecutionService.getAccessTokenFromRequest(context.getRequest()), RRCConstants.Service.Resources, resourceUrl, additionalHeaders, internalExecutionService.getCorrelationIdFromRequest(context.getRequest()));
			RRSGetRequest getCommentCmd = (RRSGetRequest) RRSGetRequest.create(commandCtx,null);
			
			// add this GET command to the batch
			batchCmd.addCommand(getCommentCmd);
		}
		return batchCmd;
	}
	
	/**
	 * Loop through the executed commands and populate the given comment entries labels and comment text etc
	 * The incoming parameter is the list of executed commands with info about the RQ Artifact and each batch artifact command will contain an artifact entry
	 * 
	 * @param executedCommands
	 * @throws Exception
	 */
	private void populateCommentEntriesWithCommentInfo(List<IBatchableCommand> executedCommands) throws Exception {
		// Responses are matched to cached entries by the request's base URI rather than by list
		// position, so the order of executed commands does not matter.
		for (int i = 0; i < executedCommands.size(); i++) {
			IBatchableCommand getRequirementCmd = executedCommands.get(i);
			HttpResponse batchedArtifactGETResponse = getRequirementCmd.getContext().getResponse();
			int batchedArtifactGETStatus = batchedArtifactGETResponse.getStatusLine().getStatusCode();

			// if the resource uri is retrieved properly, then continue to populate the entry with artifact info
			if (HttpStatus.SC_OK == batchedArtifactGETStatus) {
				String artifactUri = RequestUtils.getBaseUri(getRequirementCmd.getContext(), false);
				CommentEntry cachedCommentEntry = entryMap.get(artifactUri);
				// A URI that is not in entryMap is skipped, so a stray response never creates a
				// new entry.
				if (cachedCommentEntry != null) {
		    		InputStream content = batchedArtifactGETResponse.getEntity().getContent();
		    		String contentString = StreamUtil.readStream(content);
		    		// The body is read once into a string because it is used twice: once, as UTF-8
		    		// bytes, for URL relativisation and deserialisation, and once, raw, for
		    		// getText.
		    		List<CommentEntry> commentEntries = RecentFeedsUtil.deserializeCommentEntries(CommentsHelper.processCommentResourceForURLRelativisation(new ByteArrayInputStream(contentString.getBytes("UTF-8")), artifactUri));
		    		if (commentEntries != null && !commentEntries.isEmpty()) {
		    			// Only the first deserialised entry is used; an empty or null list leaves
		    			// the cached entry as it was.
		    			CommentEntry commentEntry = commentEntries.get(0);
		    			cachedCommentEntry.setTitle(commentEntry.getTitle());
		    			Comment cachedComment = cachedCommentEntry.getContent().getComment();
		    			Comment comment = commentEntry.getContent().getComment();
		    			cachedComment.setIsResolved(comment.getIsResolved());
		    			cachedComment.setLocationId(comment.getLocationId());
		    			cachedComment.setPriority(comment.getPriority());
		    			cachedComment.setReviewId(comment.getReviewId());
		    			// The text is pulled from the raw XML with getText rather than taken from
		    			// the deserialised comment.
		    			cachedComment.setText(getText(contentString));
		    			// The recipients are appended to the cached list, not used to replace it.
		    			cachedComment.getDirectedTo().addAll(comment.getDirectedTo());

		    			if (comment.getParentComment() != null) {
		    				// The parent and root links are resolved against the comment service
		    				// URL, so the cached entry holds the resolved URI form.
		    				cachedComment.setParentComment(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(), comment.getParentComment()));
		    			}

		    			if (comment.getRootComment() != null) {
		    				cachedComment.setRootComment(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(), comment.getRootComment()));
		    			}
		    		}
				}
			}
		}
	}

	/**
	 * getText from a comment XML page
	 * 
	 * <text>blah</text>
	 * 
	 * @param commentXML
	 * @return
	 */
	private String getText(String commentXML) {
		// Only the first <text> and the first </text> are found, so nested or repeated text
		// elements are not handled.
		int start = commentXML.indexOf("<text>");
		int end = commentXML.indexOf("</text>");
		// Example: for "<c><text>Hi</text></c>", start is 3 and end is 11, so the substring runs
		// from 3+6=9 to 11 and gives "Hi". A missing tag, or a closing tag before the opening one,
		// gives "" instead.
		if (-1 != start && end > start) {
			return commentXML.substring(start+"<text>".length(), end);
		}
				
		return "";
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedResourcesProjectEntry#getUrl(java.lang.Object)
	 */
	protected String getUrl(CommentEntry entry) {
		// The entry's identity is its link href, which createEntry sets to the comment URL.
		return entry.getLink().getHref();
	}
	
	/**
	 * Create an entry with specific data in the helper
	 * @param helper
	 * @return
	 */
	private CommentEntry createEntry(CreateEntryHelper helper) {
		// Builds one complete CommentEntry from any CreateEntryHelper, so both the query path and
		// the change-event path produce entries of the same shape.
		Artifact artifact = new Artifact();
		artifact.setFormat(helper.getArtifactFormat());
		artifact.setName(helper.getArtifactName());
		artifact.setResourceUri(helper.getArtifactResourceUri());
		artifact.setIdentifier(helper.getArtifactIdentifier());
		// The resource context is always this entry's project, whatever the helper reports.
		artifact.setResourceContextUri(projectUrl);
		artifact.setWrappedResourceMimeType(helper.getArtifactWrappedResourceMimeType());
		
		Comment comment = new Comment();
		List<String> directedTo = helper.getDirectedTo();
		// The null check is needed because QueryResultCreateCommentEntryHelper returns null for
		// directedTo.
		if (directedTo != null) {
			comment.getDirectedTo().addAll(directedTo);
		}
		comment.setIsResolved(helper.getCommentIsResolved());
		comment.setLocationId(helper.getCommentLocationId());
		comment.setPriority(helper.getCommentPriority());
		comment.setReviewId(helper.getCommentReviewId());
		comment.setText(helper.getCommentText());
		
		if (helper.getParentComment() != null) {
			// A relative parent or root reference is resolved against the comment service URL;
			// when the helper returns null, the field is left unset.
			comment.setParentComment(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(), helper.getParentComment()));
		}

		if (helper.getRootComment() != null) {
			comment.setRootComment(RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(), helper.getRootComment()));
		}
		

		Content content = new Content();
		content.setComment(comment);
		
		Link link = new Link();
		// The comment URL becomes the link href, and getUrl uses it as the entry's key.
		link.setHref(helper.getCommentUrl());
		
		Author author = new Author();
		author.setName(helper.getAuthorName());
		
		CommentEntry commentEntry = new CommentEntry();
		commentEntry.setArtifact(artifact);
		commentEntry.setContent(content);
		commentEntry.setLink(link);
		commentEntry.setAuthor(author);
		// The updated time comes from the ModifiedOn binding on the query path and from the
		// X-Last-Modified-XSD response header on the change-event path.
		commentEntry.setUpdated(helper.getUpdated());
		commentEntry.setTitle(helper.getCommentTitle());
		
		return commentEntry;
	}

	/**
	 * Finds the artifact data for one comment. It locates any resource sharing the given comment's
	 * jazz:etag and follows its resourceUri to the artifact's title, format, identifier and MIME
	 * type. ${COMMENT_URL} is filled by a plain string replace before the query runs. LIMIT 1
	 * returns at most one row, which the ChangeEventCreateEntryHelper constructor keeps.
	 */
	private static final String GET_COMMENT_INFO_QUERY = 
			toString(
					"PREFIX owl:<http://www.w3.org/2002/07/owl#>",
					"PREFIX rdf:<http://www.w3.org/1999/02/22-rdf-syntax-ns#>",
					"PREFIX rm:<http://www.ibm.com/xmlns/rdm/rdf/>",
					"PREFIX xsd:<http://www.w3.org/2001/XMLSchema#>",
					"PREFIX jazz:<http://galbenia.net/xmlns/foundation/1.0/>",
					"PREFIX dc:<http://purl.org/dc/terms/>",
					"PREFIX rmTypes:<http://www.ibm.com/xmlns/rdm/types/>",
					"PREFIX commenting:<http://com.ibm.rdm.comments#>",					
					"SELECT DISTINCT ?creator ?ArtifactFormat ?identifier ?title ?wrappedResourceMimeType",
					"WHERE {",
					"{",
					"<${COMMENT_URL}> jazz:etag ?etag .",
					"?resource jazz:etag ?etag . ",
					"}",
					"?resource commenting:resourceUri ?resourceUri . ",
					"?resource dc:creator ?creator .",
					"GRAPH ?g1 {",
					"?resourceUri dc:title ?title .",
	                "OPTIONAL {?resourceUri rmTypes:ArtifactFormat ?ArtifactFormat .}",
	                "OPTIONAL {?resourceUri dc:identifier ?identifier .}",
		            "OPTIONAL {?resourceUri rm:wrappedResourceMimeType ?wrappedResourceMimeType.}",
					"}",		
					"}",
					"LIMIT 1"
					);

	/**
	 * A class that gets info from the event query results (when there is a change event sent to us)
	 * either a create, update or delete event
	 */
	private class ChangeEventCreateEntryHelper implements CreateEntryHelper {

		/**
		 * The URL of the changed comment, used for the query and as the entry link.
		 */
		private String commentUrl;
		/**
		 * The deserialised comment taken from the request context; it supplies the resource URI,
		 * recipients, title, flags and links.
		 */
		private CommentEntry commentEntry;
		/**
		 * The request context whose response headers supply the updated time.
		 */
		private IInternalHttpServiceExecutionContext context;
		/**
		 * The single row of GET_COMMENT_INFO_QUERY; it stays null when the query returns nothing,
		 * and then every artifact getter returns null.
		 */
		private Result artifactInfoResult;
		/**
		 * The raw comment document bytes; getCommentText decodes them.
		 */
		private byte[] commentXML;
		/**
		 * The author name, passed in by the caller rather than read from the query's creator
		 * binding.
		 */
		private String creator;
		
		/**
		 * Constructor
		 * @param commentUrl
		 * @param commentEntry 
		 * @param context
		 * @throws Exception 
		 */
		public ChangeEventCreateEntryHelper(String commentUrl, CommentEntry commentEntry, byte[] commentXML, String creator, IInternalHttpServiceExecutionContext context) throws Exception {
			this.commentUrl = commentUrl;
			this.commentEntry = commentEntry;
			this.commentXML = commentXML;
			this.context = context;
			this.creator = creator;

			// The query is limited to this project by passing projectUrl as the context parameter.
			Map<String, String[]> paramMap = new HashMap<String, String[]>();
			paramMap.put(QueryServiceInternal.CONTEXT_PARAM, new String[]{projectUrl});
			
			// The indexing wait happens before the query, so the query runs only after the wait
			// returns.
			ConfigureServiceInternal.waitForIndexing(context);
						
			QueryResults queryResults = QueryServiceUtil.querySparql(GET_COMMENT_INFO_QUERY.replace("${COMMENT_URL}", commentUrl), context, paramMap, true);
			if (queryResults != null && queryResults.getResults() != null && !queryResults.getResults().isEmpty()) {
				artifactInfoResult = queryResults.getResults().get(0);
			}
		}

		/**
		 * Given an attribute definition, get the string property associated with it
		 * 
		 * @param attrDef
		 * @return
		 */
		private String getStringProperty(WellKnownAttributeDefinition attrDef) {
			// The binding is looked up by the local name of the attribute's resource, so it must
			// match a SELECT variable in GET_COMMENT_INFO_QUERY.
			return getStringProperty(attrDef.getResource().getLocalName());
		}

		/**
		 * Given an attribute name, get the string property
		 * 
		 * @param attributeLocalName
		 * @return
		 */
		private String getStringProperty(String attributeLocalName) {
			String result = null;
			if (artifactInfoResult != null) {
				Binding bindingByName = artifactInfoResult.getBindingByName(attributeLocalName);
				if (bindingByName != null) {
					// The binding is read as a literal; a name that is not bound in the row gives
					// null.
					result = bindingByName.getLiteral().getContent();
				}
			}
			return result;
		}

		/**
		 * Given an attribute definition, get the URI property associated with it
		 * 
		 * @param attrDef
		 * @return
		 */
		private String getUrlProperty(WellKnownAttributeDefinition attrDef) {
			if (artifactInfoResult != null) {
				Binding bindingByName = artifactInfoResult.getBindingByName(attrDef.getResource().getLocalName());
				if (bindingByName != null) {
					// The binding is read as a URI, unlike getStringProperty, which reads the
					// literal content.
					return bindingByName.getUri();
				}
			}
			return null;
		}
		
		/**
		 * Get a response header from the context
		 * 
		 * @param context
		 * @param header
		 * @return
		 */
		private String getResponseHeader(IInternalServiceExecutionContext context, String header) {
			// The context is cast to the HTTP form to reach the response; only the first header
			// with this name is returned, or null when none exists.
			Header[] headers = ((IInternalHttpServiceExecutionContext)context).getResponse().getHeaders(header);
			if (headers != null && headers.length != 0) {
				return headers[0].getValue();
			}
			
			return null;
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactFormat()
		 */
		public String getArtifactFormat() {
			// The format is read as a URI binding, and the identifier and title below are read as
			// literals.
			return getUrlProperty(WellKnownAttributeDefinition.ArtifactFormat);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactIdentifier()
		 */
		public String getArtifactIdentifier() {
			return getStringProperty(WellKnownAttributeDefinition.Identifier);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactName()
		 */
		public String getArtifactName() {
			return getStringProperty(WellKnownAttributeDefinition.Title);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactResourceUri()
		 */
		public String getArtifactResourceUri() {
			List<String> resourceUri = commentEntry.getContent().getComment().getResourceUri();
			// The resource URI comes from the comment itself, not from the query. Only the first
			// URI is used, resolved against the comment service URL, and an empty list gives null.
			return resourceUri.isEmpty() ? null : RelativeUriUtil.resolveRelativeUri(RelativeUriHelper.getCommentUrl(), resourceUri.get(0));
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactWrappedResourceMimeType()
		 */
		public String getArtifactWrappedResourceMimeType() {
			// The binding name is the local name of the wrapped-resource MIME type property,
			// matching the ?wrappedResourceMimeType variable.
			return getStringProperty(RRMWrapperResource.wrappedResourceMimeType.getLocalName());
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getAuthorName()
		 */
		public String getAuthorName() {
			return creator;
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getCommentUrl()
		 */
		public String getCommentUrl() {
			return commentUrl;
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getDirectedTo()
		 */
		public List<String> getDirectedTo() {
			return commentEntry.getContent().getComment().getDirectedTo();
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getUpdated()
		 */
		public String getUpdated() {
			// The value is taken from the response held by the context, so it is only present once
			// that response carries the header.
			return getResponseHeader(context, "X-Last-Modified-XSD");
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getCommentTitle()
		 */
		public String getCommentTitle() {
			return commentEntry.getTitle();
		}

		/**
		 * The comment fields are passed through unchanged from the deserialised comment in the
		 * context.
		 */
		public String getCommentIsResolved() {
			return commentEntry.getContent().getComment().getIsResolved();
		}

		public String getCommentLocationId() {
			return commentEntry.getContent().getComment().getLocationId();
		}

		public String getCommentPriority() {
			return commentEntry.getContent().getComment().getPriority();
		}

		public String getCommentReviewId() {
			return commentEntry.getContent().getComment().getReviewId();
		}

		public String getCommentText() {
			String commentXML = null;
	    	try {
	    		// The bytes are decoded as UTF-8. The platform default charset is used only if
	    		// UTF-8 is reported as unsupported, which every standard JVM supports.
	    		commentXML = new String(this.commentXML, "UTF-8");
	    	} catch (UnsupportedEncodingException e) {
	    		commentXML = new String(this.commentXML);
	    	}
			return getText(commentXML);
		}

		public String getRootComment() {
			return commentEntry.getContent().getComment().getRootComment();
		}

		public String getParentComment() {
			return commentEntry.getContent().getComment().getParentComment();
		}
	}

	/**
	 * This interface contains all the necessary methods for creating a CommentEntry.
	 * An implementing class must define methods to resolve all of these properties.
	 *
	 */
	private interface CreateEntryHelper {
		/**
		 * Every getter may return null; createEntry tolerates null for directedTo and the parent
		 * and root links, and passes the other values into the entry unchanged.
		 */
		public String getArtifactFormat();
		public String getArtifactName();
		public String getArtifactResourceUri();
		public String getArtifactIdentifier();
		public List<String> getDirectedTo();
		public String getCommentUrl();
		public String getAuthorName();
		public String getUpdated();
		public String getCommentTitle();
		
		public String getCommentIsResolved();
		public String getCommentLocationId();
		public String getCommentPriority();
		public String getCommentReviewId();
		public String getCommentText();
		public String getRootComment();
		public String getParentComment();
		
		public String getArtifactWrappedResourceMimeType();
	}
	
	/**
	 * Create a CommentEntry for the given comment document
	 * 
	 * @param commentUrl
	 * @param commentXML
	 * @param context
	 * @throws Exception 
	 */
	public CommentEntry createEntry(String commentUrl, byte[] commentXML, String creator, IInternalHttpServiceExecutionContext context) throws Exception {
		// The comment is taken from the context under CommentsServiceInternal.COMMENT; without it
		// no entry is built and null is returned.
		CommentEntry comment = (CommentEntry) context.getObject(CommentsServiceInternal.COMMENT);
		if (comment != null) {
			// set the ETag from what was on the server
			setETag(context);
			
			// Building the helper runs GET_COMMENT_INFO_QUERY, so this call can block on indexing
			// and on the query.
			return createEntry(new ChangeEventCreateEntryHelper(commentUrl, comment, commentXML, creator, context));
		}
		
		return null;
	}	


	/**
	 * A class that gets info from the query results
	 */
	private class QueryResultCreateCommentEntryHelper extends QueryResultCreateEntryHelper implements CreateEntryHelper {

		/**
		 * Constructor
		 * @param result
		 */
		public QueryResultCreateCommentEntryHelper(Result result) {
			// Wraps one row of LOAD_INITIAL_ENTRIES_QUERY; the lookup helpers come from
			// QueryResultCreateEntryHelper.
			super(result);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactFormat()
		 */
		public String getArtifactFormat() {
			return getUrlProperty(WellKnownAttributeDefinition.ArtifactFormat);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactIdentifier()
		 */
		public String getArtifactIdentifier() {
			return getStringProperty(WellKnownAttributeDefinition.Identifier);
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactName()
		 */
		public String getArtifactName() {
			return getStringProperty(WellKnownAttributeDefinition.Title);
		}		
		
		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactResourceUri()
		 */
		public String getArtifactResourceUri() {
			// "resourceUri" and "resource" are the raw SELECT variable names in
			// LOAD_INITIAL_ENTRIES_QUERY; renaming those variables breaks these lookups.
			return getUrlProperty("resourceUri");
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getArtifactWrappedResourceMimeType()
		 */
		public String getArtifactWrappedResourceMimeType() {
			return getStringProperty(RRMWrapperResource.wrappedResourceMimeType.getLocalName());
		}

		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getAuthorName()
		 */
		public String getAuthorName() {
			// The author is read from the ?creator binding as a URI.
			return getUrlProperty(WellKnownAttributeDefinition.Creator);
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getCommentUrl()
		 */
		public String getCommentUrl() {
			return getUrlProperty("resource");
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getDirectedTo()
		 */
		public List<String> getDirectedTo() {
			// A query row has no comment-level data, so this method and the comment getters below
			// return null. The batched GET in init fills those fields in afterwards.
			return null;
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getUpdated()
		 */
		public String getUpdated() {
			// The updated time is read from the ModifiedOn binding, which corresponds to the
			// ?modified variable.
			return getStringProperty(WellKnownAttributeDefinition.ModifiedOn);
		}
		
		/* (non-Javadoc)
		 * @see com.ibm.rdm.fronting.server.services.recentfeeds.internal.UpdatedCommentsProjectEntry.CreateEntryHelper#getCommentTitle()
		 */
		public String getCommentTitle() {
			return null;
		}

		public String getCommentIsResolved() {
			return null;
		}

		public String getCommentLocationId() {
			return null;
		}

		public String getCommentPriority() {
			return null;
		}

		public String getCommentReviewId() {
			return null;
		}

		public String getCommentText() {
			return null;
		}

		public String getParentComment() {
			return null;
		}

		public String getRootComment() {
			return null;
		}
	}
	
	/**
	 * Create an entry for the supplied result
	 * 
	 * @param result
	 * @return
	 */
	protected CommentEntry createEntry(Result result) {
		// This path only builds the skeleton entry; the comment details are added later in
		// populateCommentEntriesWithCommentInfo.
		return createEntry(new QueryResultCreateCommentEntryHelper(result));
	}

	/**
	 * Delete all entries for the given requirement URL
	 * @param requirementUrl
	 */
	public void deleteEntriesForArtifact(String requirementUrl, IInternalHttpServiceExecutionContext context) {
		// The loop runs over an array snapshot rather than the list itself, so it stays valid even
		// if deleteEntry changes entryList.
		for (CommentEntry comment : entryList.toArray(new CommentEntry[entryList.size()])) {
			// Matching uses exact string equality against the artifact resource URI stored at
			// creation, which is the resolved form on the change-event path.
			if (comment.getArtifact().getResourceUri().equals(requirementUrl)) {
				// Entries are deleted by their link href, the same key that getUrl returns.
				deleteEntry(comment.getLink().getHref(), context);
			}
		}
		
	}




}
