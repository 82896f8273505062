package com.ibm.rdm.ui.export.word.provider;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.client.api.util.DateFormatUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.fronting.server.common.OSLCLinkType;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.fronting.server.common.link.ClientLink;
import com.ibm.rdm.integration.calm.CalmLinkUtil;
import com.ibm.rdm.integration.calm.CompactRenderingService;
import com.ibm.rdm.linking.actions.IncomingLinksQueryManager;
import com.ibm.rdm.linking.actions.OutgoingLinksHelper;
import com.ibm.rdm.linking.adapter.ILink;
import com.ibm.rdm.linking.adapter.LinkAdapter;
import com.ibm.rdm.linking.ui.Messages;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.ui.export.word.ExportToWordMessages;
import com.ibm.rdm.ui.export.word.actions.ExportOptions;
import com.ibm.rdm.ui.export.word.helpers.AttributeGroupElementHelper;
import com.ibm.rdm.ui.export.word.helpers.AttributeGroupHelper;
import com.ibm.rdm.ui.export.word.helpers.AttributeGroupsQueryHelper;
import com.ibm.rdm.ui.export.word.helpers.CalmLinkTitleHelperThreadListener;
import com.ibm.rdm.ui.export.word.model.Break;
import com.ibm.rdm.ui.export.word.model.Paragraph;
import com.ibm.rdm.ui.export.word.model.Run;
import com.ibm.rdm.ui.export.word.model.Text;
import com.ibm.rdm.ui.export.word.model.WordDocument;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 * Word level export provider. Implements the export provider interface.
 * this class contains the methods and skeleton for Export Provider
 * extensions that export to word formats.
 */
public abstract class WordExportProvider implements ExportProvider { //abstract class viz. which all extension providers extend

	private Resource resource;
	private IProgressMonitor monitor;  
	protected ExportOptions options;
	
	/**
	 * Export the resource in specified file.
	 * @throws Exception 
	 */
	public void export(Entry entry,File file,IProgressMonitor monitor, ExportOptions options) throws Exception{		
		try{
			this.monitor = monitor;
			this.options = options;
			monitor.setTaskName(NLS.bind(ExportToWordMessages.ExportToWordOperation_Exporting_Named_Resource, entry.getShortName()));
			//Create the word document
			WordDocument document = createWordDocument();			
			//Include the content 
			writeIntro(entry, document);
			// The intro is always followed by a page break, so the title page is separate from the
			// content.
			pageBreak(document);			//add a page break
			writeResourceContents(entry, document,monitor);
			//Include comments
			if (options.isExportComments())
				writeComments(entry, document);
			 //	Include links
			if (options.isExportLinks())
				writeLinks(entry, document);		
			//Include custom attributes
			if (options.isExportAttributes())
				writeAttributes(entry, document);
			
			// The file is saved only after every selected section has been written. An exception
			// from any section propagates and nothing is saved.
			monitor.subTask(NLS.bind(ExportToWordMessages.ExportToWordOperation_Saving_File, file.toString()));
			document.save(file);
		}finally{
			// The cached resource is dropped even when export fails, so the next export for
			// another entry loads its own resource instead of reusing this one through
			// getResource.
			resource = null;
		}
	}

	/**
	 * Create and return a word document
	 * @return WordDocument
	 */
	protected WordDocument createWordDocument() {
		return new WordDocument();
	}
	
	/**
	 * Write the content for the resource into the given document
	 * and release the cached resource afterwards.
	 */
	public void write(Entry entry, WordDocument document, IProgressMonitor monitor) {			
		writeResourceContents(entry, document, monitor);
		// Clears the cached resource so a following write for another entry does not read the
		// previous entry's contents.
		resource = null;
	}
	
	/**
	 * @param entry - the resource meta data
	 * @param document - the resulting document where we should write the resource's content
	 */
	protected abstract void writeResourceContents(Entry entry, WordDocument document, IProgressMonitor monitor);

	/**
	 * @param entry - the comment meta data
	 * @param doc - the resulting document where we should write the resource's comment
	 */		
	protected void writeResourceComments(CommentEntry entry, WordDocument doc, IProgressMonitor monitor){
	}
	
	/**
	 * Write the introductory part of document for the resource.
	 * @param entry - the resource meta data
	 * @param document - the resulting document where we should write the resource's content
	 */		
	protected void writeIntro(Entry entry, WordDocument document){		
		
		Paragraph p;
		Run r;
		// Empty centred paragraphs push the title down the cover page. The blocks of three before
		// the description and the date space those lines out below it.
		newParagraph("center", document);
		newParagraph("center", document);
		newParagraph("center", document);
		newParagraph("center", document);
		newParagraph("center", document);		
		newParagraph("center", document);
		newParagraph("center", document);
		p = newParagraph("center",document); 
		r = newRun(p);
		// The title is the only run on the cover page with an explicit size, 28.
		r.setFontSize(28);
		newText(r, entry.getShortName());		
		String description = entry.getProperty(ResourceProperties.DESCRIPTION);
		// The description block is omitted entirely when the entry has no description. An empty
		// description still adds its spacing.
		if (description!= null){	
			description = description.trim();
			newParagraph("center", document);
			newParagraph("center", document);
			newParagraph("center", document);
			p = newParagraph("center",document); 
			r = newRun(p);
			newText(r, description);	
		}
		
		newParagraph("center", document);
		newParagraph("center", document);
		newParagraph("center", document);
		p = newParagraph("center",document); 
		r = newRun(p);
		// The date uses the default locale's date format and omits the time.
		String modifiedOn = DateFormat.getDateInstance().format(entry.getLastModifiedDate());
		newText(r,modifiedOn);			
	}
			
	protected Resource createResource(URI uri) {
		return new CommonResourceSetImpl().getResource(uri, true);
	}

	protected Resource getResource(URI uri) {
		// Caches the first resource loaded and ignores the uri on later calls. Every call before
		// the cache is cleared gets the same resource, even for a different entry, which is why
		// export and write reset it to null.
		if (resource == null) {
			resource = createResource(uri);
		}
		return resource;
	}

	protected Element getElement(Entry entry) {
		Resource resource = getResource(getURI(entry));
		// Assumes the resource has at least one root and that the first root is an Element. An
		// empty resource throws IndexOutOfBoundsException and any other root type throws
		// ClassCastException.
		return (Element)resource.getContents().get(0);
	}	

	//from URI in entry
	protected URI getURI(Entry entry) {
		return URI.createURI(entry.getURI());
	}
	
	/**
	 * Gather the linkable links in the selected resource
	 * @param entry - the resource whose outgoing links are being searched.
	 */
	protected List<ILink> getOutgoingLinks(Entry entry){
		Map<ILink, EObject> linkToContainer = new HashMap<ILink, EObject>();
		OutgoingLinksHelper.gatherLinks(linkToContainer, getResource(getURI(entry)));		
		return new ArrayList<ILink>(linkToContainer.keySet());
	}
	
	/**
	 * Gather the linkable links targeted to the selected resource
	 * @param entry - the resource whose incoming links are being searched.
	 */
	protected List<ILink> getIncomingLinks(Entry entry){
		Map<ILink, Properties> linkToContainer = new HashMap<ILink, Properties>();
		linkToContainer = IncomingLinksQueryManager.getInstance()
				.getAllIncomingLinksForURI(getURI(entry), entry.getRepository());
		return new ArrayList<ILink>(linkToContainer.keySet());
	}
	
	/**
	 * Include comments for the given resource.
	 * @param entry - the resource
	 * @param document - the resulting document where we should write comments
	 */	
	protected void writeComments(Entry entry, WordDocument document){
		try{
			monitor.subTask(ExportToWordMessages.ExportToWordOperation_Fetching_Comments);
			URL resourceURL = new URL(entry.getResourceUrl().toString());
			List<CommentEntry> comments = CommentsCollectionUtil.getInstance().getCommentsForURL(
														resourceURL, false);
		
			// If there are no comments then we shouldn't print the Comments section
			if (comments == null || comments.size() == 0)
				return;
		
			// place replies directly after the comments they answer
			if (comments.size() > 1)
				comments = sortComments(comments);
			
			pageBreak(document);
			Paragraph p = newParagraph("left", document);
			p.setStyleProperty("Heading2");
			Run r = newRun(p);
			newText(r, ExportToWordMessages.ExportToWordOperation_Comments);
			newParagraph("left", document);
		
			// Two empty paragraphs separate consecutive comments. Comments are numbered from 1.
			for (int i = 0; i<comments.size(); i++) {						
				if(i>0){
					newParagraph("left", document);
					newParagraph("left", document);
				}	
				String parentId = comments.get(i).getContent().getComment().getParentComment(); 
				// Replies are indented by 720 and top-level comments are not. Only one reply level
				// is shown: nested replies get the same 720 as direct replies.
				int indentation = ((parentId != null) && (parentId.length()!=0))? 720:0;		
				document.setMasterParagraphIndentation(indentation);		
				CommentEntry commentEntry = comments.get(i); 				
				writeComment(i+1 , commentEntry, document, resourceURL);
			}
			// Resets the master indentation so paragraphs written after the comments are not
			// indented like the last reply.
			document.setMasterParagraphIndentation(0);
			monitor.internalWorked(1);
		}catch (MalformedURLException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Reorders comments so each one is followed directly by its replies, depth first. Roots keep
	 * their original order. For example, A, B, reply-to-A becomes A, reply-to-A, B.
	 */
	private List<CommentEntry> sortComments(List<CommentEntry> comments)
	{
		List<CommentEntry> sortedComments = new ArrayList<CommentEntry>(comments.size());
		
		for (CommentEntry comment : comments) {
			// A reply already placed inside an earlier comment's tree is skipped so it is not
			// listed twice. A reply that appears before its parent in the input is still added
			// first as its own tree, then added again under its parent.
			if (!sortedComments.contains(comment))
				sortedComments.addAll(getCommentTree(comment, comments));
		}
		return sortedComments;
	}
	
	/**
	 * Builds the subtree rooted at entry by matching the last path segment of its link href
	 * against each comment's parent id. For example, href .../comments/42 yields the id "42". A
	 * cycle in parent ids would recurse without end.
	 */
	private List<CommentEntry> getCommentTree(CommentEntry entry, List<CommentEntry> list){
		String href = entry.getLink().getHref();
		String entryId = href.substring(href.lastIndexOf('/') + 1);
		
		List<CommentEntry> tree = new ArrayList<CommentEntry>();
		tree.add(entry);
		
		for(CommentEntry listEntry : list)
		{
			if(entryId.equals(listEntry.getContent().getComment().getParentComment()))
			{
				tree.addAll(getCommentTree(listEntry, list));
			}
		}
		
		return tree;
	}
	
	/**
	 * Construct and insert a paragraph with the given comment.
	 * @param commentNumber 
	 * @param comment
	 * @param document
	 */	
	protected void writeComment(int commentNumber, CommentEntry comment, WordDocument document, URL resourceURL){
		//print the comment subject
		 String subject= comment.getTitle();
		Paragraph p = newParagraph("left", document);
		p.setStyleProperty("Heading3");
		Run r = newRun(p);		
		newText(r, NLS.bind(ExportToWordMessages.ExportToWordOperation_Subject, subject));
		
		//print the created by
		String createdBy = comment.getAuthor().getName();
	
		// Note: it's possible the creator of the document is not in current project set.
		createdBy = RepositoryUtil.getInstance().getShortUserId(createdBy);
		
		//for the end user - display
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(resourceURL);
		// The author is looked up by short user id in the repository that holds the resource, and
		// its name and email are printed as given.
		RepositoryUtil.RepositoryUser author = RepositoryUtil.getInstance().getUser(repo, createdBy);
		
		p = newParagraph("left", document);		
		r = newRun(p);
		newText(r, NLS.bind(ExportToWordMessages.ExportToWordOperation_Created_By, author.getName()));
		newText(r, "(" +author.getEmail()+ ")");
		
		//print the time stamp
		Date  commentDate= null;
		// A comment with no updated stamp is shown with the current time of the export.
		if (comment.getUpdated() == null)
			commentDate = Calendar.getInstance().getTime();
		else {
			// The updated stamp is parsed as an RFC 1123 style date with kk, so hours run 1-24.
			commentDate= DateFormatUtil.parse("EEE, dd MMM yyyy kk:mm:ss z", comment.getUpdated());		
		}
		String createdOn = DateFormat.getDateTimeInstance().format(commentDate);
		p = newParagraph("left", document);		
		r = newRun(p);
		newText(r, NLS.bind(ExportToWordMessages.ExportToWordOperation_Created_On, createdOn));
				
		//print the receivers of comment
		for(String directedTo: comment.getContent().getComment().getDirectedTo()){
			// Empty recipient ids are skipped so no blank "directed to" lines appear.
			if(directedTo.length()>0){
				directedTo= RepositoryUtil.getInstance().getShortUserId(directedTo);
				
				p = newParagraph("left", document);
				r = newRun(p);
				newText(r, NLS.bind(ExportToWordMessages.ExportToWordOperation_Directed_To, directedTo));
			}
		}
		
		//print comment priority
		String priority = comment.getContent().getComment().getPriority();
		if (priority != null && priority.length() > 0) {
			p = newParagraph("left", document);
			r = newRun(p);
			newText(r, NLS.bind(ExportToWordMessages.ExportToWordOperation_Priority, priority));
		}
		

		//print the comment label
		p = newParagraph("left", document); 
		r = newRun(p);
		newText(r,ExportToWordMessages.ExportToWordOperation_Comment_Text);

		newParagraph("left", document);
		// Comment bodies are always written by the provider registered for "comment"/"doc", not by
		// this instance. If none is registered the call below throws NullPointerException.
		WordExportProvider provider = (WordExportProvider)
				ExportProviderRegistry.getInstance().getProvider("comment", "doc"); //$NON-NLS-1$ //$NON-NLS-2$
		
		//write the comment
		provider.writeResourceComments(comment, document, monitor);
	}
	
	/**
	 * Append the outgoing links in the selected resource.
	 * @param entry - the resource whose outgoing links are being included.
	 * @param document - the resulting document where we should write the links.
	 */	
	protected void writeLinks(Entry entry, WordDocument document){		
		// Links are read through the provider registered for the entry's MIME type, which may
		// differ from this instance. If no provider is registered, the whole links section,
		// including the CALM part, is skipped.
		WordExportProvider provider = (WordExportProvider)
				ExportProviderRegistry.getInstance().getProvider(entry.getMimeType(), "doc"); //$NON-NLS-1$
		
		if(provider!=null){
			List<ILink> links = provider.getOutgoingLinks(entry);
			
			//this boolean flag here describes whether a page break has been added or not
			//want to avoid a page break between outgoing and incoming
			//will add break later if we have incoming links and we have not entered a break yet
			boolean pageBreaked = false;
		
			if(links.size()>0){
				pageBreak(document);
				pageBreaked=true;
				monitor.subTask(ExportToWordMessages.ExportToWordOperation_Fetching_Links);
				Paragraph p = newParagraph("left", document);
				p.setStyleProperty("Heading2");
				Run r = newRun(p);
				newParagraph("left", document);
				newText(r,Messages.LinksSidebarComposite_OutgoingLinks);
				
				com.ibm.rdm.ui.export.word.model.List linksList = new com.ibm.rdm.ui.export.word.model.List(document, 32);
				for(int k=0; k<links.size(); k++)
				{
					String textInHyperLinkEle=null;
					String hrefInHyperLinkEle=null;
						
					try {
						// Outgoing links with no href are links embedded in the content. They are
						// listed by title as plain text, and only when they are LinkAdapters.
						if(links.get(k).getHref()==null)
						{
							//this is a linking link
							if(links.get(k) instanceof LinkAdapter){
								LinkAdapter link = (LinkAdapter) links.get(k);
								String linkTitle = link.getLinkObject().getTitle();
										
								com.ibm.rdm.ui.export.word.model.ListItem item = com.ibm.rdm.ui.export.word.model.
												ListItem.createSimpleListItem(linksList, linkTitle);
								linksList.add(item);
							}
						}else{
							hrefInHyperLinkEle= links.get(k).getHref().toString();
							//test whether the link is external or not
							if(DocumentUtil.isExternalURI(links.get(k).getHref())){
								//make alt the text for external links	
								textInHyperLinkEle=links.get(k).getAlternative();
							}else{
								//this is an RDM internal link, we need to use getText external way as alt (title) will 
								//be stale.
								
								URL link=new URL(links.get(k).getHref().toString());
								// Internal links take their current name from the server, since
								// the stored alternative text may be out of date. If the
								// repository is missing or unavailable, or the fetch fails, the
								// stored alternative text is used instead.
								Repository repo = RepositoryList.getInstance().findRepositoryForResource(link);
								
								Entry  linkEntry = null;
								try {
									if(repo!=null && repo.isAvailable())
										linkEntry = FetchProperties.fetch(repo.getJFSRepository(),link.toString(), Entry.class);
								} catch (Exception e) {
									// ignored, it's likely the user is not currently connected
								}
								
								 
								if(linkEntry==null){
									//the component might be removed from server, so just use the 
									//title as the value instead								
									textInHyperLinkEle=links.get(k).getAlternative();
								}else{
									textInHyperLinkEle=linkEntry.getShortName();
									
								}								
							}
							
							com.ibm.rdm.ui.export.word.model.ListItem item = new com.ibm.rdm.ui.export.word.model.ListItem(linksList);
							com.ibm.rdm.ui.export.word.model.Hyperlink hyperLinkEle = new com.ibm.rdm.ui.export.word.model.
																			Hyperlink(item, 64, 
																					   hrefInHyperLinkEle, textInHyperLinkEle);
							item.add(hyperLinkEle);
							linksList.add(item);
						}
					}
					catch (MalformedURLException e) 
					{
						// A malformed href skips only that link; the rest of the list is still
						// written.
						RDMPlatform.log("com.ibm.rdm.ui.export.word", e);
					}
				}
						
				document.add(linksList);
				monitor.internalWorked(1);
			}
			
			links = provider.getIncomingLinks(entry);
			if(links.size()>0){
				if(!pageBreaked){
					//entered by this point means that we know that
					//pageBreak was NOT called, tally we can add our pageBreak here.
					pageBreak(document);
					pageBreaked=true;
				}
				monitor.subTask(ExportToWordMessages.ExportToWordOperation_Fetching_Links);
				Paragraph p = newParagraph("left", document);
				p.setStyleProperty("Heading2");
				Run r = newRun(p);
				newParagraph("left", document);
				newText(r,Messages.LinksSidebarComposite_IncomingLinks);
				com.ibm.rdm.ui.export.word.model.List linksList = new com.ibm.rdm.ui.export.word.model.List(document, 32);
				for(int k=0; k<links.size(); k++)
				{
					String textInHyperLinkEle=null;
					String hrefInHyperLinkEle=null;
											
					try {
						// Incoming links with no href are silently left out of the list.
						if(links.get(k).getHref()==null)
						{
							//this is a linking link which is not possible here
						}else{
					 		hrefInHyperLinkEle= links.get(k).getHref().toString();
					 		
					 		//test whether the link is external or not
							if(DocumentUtil.isExternalURI(links.get(k).getHref())){
								//make alt the text for external links	
								
								textInHyperLinkEle=links.get(k).getAlternative();
							}
							else{
								//this is an RDM internal link, we need to use getText external way as alt (title) will 
								//be stale.
								URL link=new URL(links.get(k).getHref().toString());
								Repository repo = RepositoryList.getInstance().findRepositoryForResource(link);
																		 							
								Entry  linkEntry = null;
								try{
									if(repo!=null && repo.isAvailable())
										linkEntry = FetchProperties.fetch(repo.getJFSRepository(),link.toString(), Entry.class);
								} catch (Exception e) {
									// ignored, it's likely the user is not currently connected
								}	
								
								if(linkEntry==null){
									//the component might be removed from server, so just use the 
									//title as the value instead								
									textInHyperLinkEle=links.get(k).getAlternative();
								}else{
									textInHyperLinkEle=linkEntry.getShortName();
								}	
							}
							
							com.ibm.rdm.ui.export.word.model.ListItem item = new com.ibm.rdm.ui.export.word.model.ListItem(linksList);
							com.ibm.rdm.ui.export.word.model.Hyperlink hyperLinkEle = new com.ibm.rdm.ui.export.word.model.
																			Hyperlink(item, 64, 
																					   hrefInHyperLinkEle, textInHyperLinkEle);
							item.add(hyperLinkEle);
							linksList.add(item);
						}
					}catch (MalformedURLException e) 
					{
						RDMPlatform.log("com.ibm.rdm.ui.export.word", e);
					}
				}			
				document.add(linksList);			
				monitor.internalWorked(1);			
			}
	 				
			// CALM links
			monitor.subTask(ExportToWordMessages.ExportToWordOperation_Fetching_Calm_Links);
			// look for implements links					
			List<ClientLink> implementedLinks = CalmLinkUtil.getLinksForResourceURL(entry.getUrl(), OSLCLinkType.ImplementedBy);

			// look for validates: links
			List<ClientLink> validatedLinks = CalmLinkUtil.getLinksForResourceURL(entry.getUrl(), OSLCLinkType.ValidatedBy);	

			// Start another call to CRS to get the rest of the info.
			List<java.net.URI>  iURIs = new ArrayList<java.net.URI>();
			for(ClientLink link : implementedLinks){						
				// Only the first target URL of each CALM link is used. A link with no targets
				// throws IndexOutOfBoundsException.
				String target = link.getTargetURLs().get(0);
				java.net.URI tUri = java.net.URI.create(target);					
				iURIs.add(tUri);
			}


			// Each listener is registered before its fetch starts so a quickly returning reply is
			// not missed. Both are removed after the wait.
			CalmLinkTitleHelperThreadListener impListener = new
			CalmLinkTitleHelperThreadListener(implementedLinks);
			CompactRenderingService.getInstance().addListener(impListener);
			CompactRenderingService.getInstance().fetchCompactRendering(OSLCLinkType.ImplementedBy, iURIs.toArray(new java.net.URI[iURIs.size()]));

			List<java.net.URI>  vURIs = new ArrayList<java.net.URI>();
			for(ClientLink link : validatedLinks)
			{
				String target = link.getTargetURLs().get(0);
				java.net.URI tUri = java.net.URI.create(target);					
				vURIs.add(tUri);
			}
				CalmLinkTitleHelperThreadListener valListener = new	CalmLinkTitleHelperThreadListener(validatedLinks);
				CompactRenderingService.getInstance().addListener(valListener);
				CompactRenderingService.getInstance().fetchCompactRendering(OSLCLinkType.ValidatedBy, vURIs.toArray(new java.net.URI[vURIs.size()]));

				// wait til both threads return
				// wait here for a little bit to make sure the async api calls had enough time to 
				// finish.
				while(!impListener.allReturned() || !valListener.allReturned()) {
					try {
						if (Display.getCurrent() != null && !Display.getCurrent().readAndDispatch())
							Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				CompactRenderingService.getInstance().removeListener(impListener);
				CompactRenderingService.getInstance().removeListener(valListener);
								
				// The CALM page break depends on pageBreaked, so it is added only when neither
				// outgoing nor incoming links wrote one.
				if (implementedLinks.size() > 0 || validatedLinks.size() > 0)
				{					
					if (! pageBreaked)
						pageBreak(document);
						addCalmLinks(document, ExportToWordMessages.ExportToWordOperation_ImplementedByLinks, implementedLinks);
						addCalmLinks(document, ExportToWordMessages.ExportToWordOperation_ValidatedByLinks, validatedLinks);
				}
				monitor.internalWorked(1);
		}		
	}
	
	/**
	 * Append the provided CALM links.
	 * @param document - the resulting document where we should write the links.
	 * @param title - the title to be printed.
	 * @param links - A list of the Calm links that I want to be printed.
	 */	
	protected void addCalmLinks(WordDocument document, String title,List<ClientLink> links){		
		// An empty CALM list writes nothing, not even its heading.
		if(links.size()>0){
			Paragraph p = newParagraph("left", document); 
			p.setStyleProperty("Heading2");
			Run r = newRun(p);
			newText(r,title);
			newParagraph("left", document);
			com.ibm.rdm.ui.export.word.model.List linksList = new com.ibm.rdm.ui.export.word.model.List(document, 32);
			for (ClientLink link: links)
			{
				com.ibm.rdm.ui.export.word.model.ListItem item = new com.ibm.rdm.ui.export.word.model.ListItem(linksList);
				com.ibm.rdm.ui.export.word.model.Hyperlink hyperLinkEle = new com.ibm.rdm.ui.export.word.model.
																Hyperlink(item, 64, 
																		   link.getTargetURLs().get(0), link.getLabel());
				item.add(hyperLinkEle);
				linksList.add(item);
			}
			document.add(linksList);
		}
	}
	
	/**
	 * Append the attributes for the given resource.
	 * @param entry - the resource whose attributes we would include.
	 * @param document - the resulting document where we should write the attributes.
	 */			
	protected void writeAttributes(Entry entry, WordDocument document){
		WordExportProvider provider = (WordExportProvider)
				ExportProviderRegistry.getInstance().getProvider(entry.getMimeType(), "doc"); //$NON-NLS-1$
		if(provider!=null){
			Element ele = provider.getElement(entry);
			
			Project project= ProjectUtil.getInstance().getProject(entry.getUrl());
			
			ArrayList<AttributeGroupHelper> attributeGroups = 
				new AttributeGroupsQueryHelper(ele, project).getAttributeGroups();
			
			// Without attribute groups no heading or page break is written, and the loop below
			// does nothing.
			if(attributeGroups.size()==0){
				// If there are no attributes then we shouldn't print the Attributes section
			}else{
			
				pageBreak(document);			
				// print the heading for the Attributes section
				Paragraph p = newParagraph("left", document); 
				p.setStyleProperty("Heading2");
				Run r = newRun(p);
				newText(r, ExportToWordMessages.ExportToWordOperation_Attributes);
				newParagraph("left", document);
				
			}
			for(AttributeGroupHelper attributeGroup:attributeGroups){
				Paragraph p2 = newParagraph("left", document); 
				p2.setStyleProperty("Heading3");
				Run r2 = newRun(p2);
				newText(r2, attributeGroup.getAttributeGroupStyle().getDisplayName());

				com.ibm.rdm.ui.export.word.model.List attributesList = new com.ibm.rdm.ui.export.word.model.List(document, 32);
				for(AttributeGroupElementHelper ageh:attributeGroup.getAttributes()){
					// Each attribute is written as a single list item combining its name and value
					// through the dash-separation message.
					String text1 = NLS.bind(ExportToWordMessages.ExportToWordOperation_Dash_Separation, new String[]{ageh.getName(), ageh.getValue()});
					attributesList.add(com.ibm.rdm.ui.export.word.model.ListItem.createSimpleListItem(attributesList,text1,0));
				}
				document.add(attributesList);
			}
		}
	}
	
	/**
	 * A page break is an extra left-aligned paragraph holding one run with a page-type break.
	 */
	protected static void pageBreak(WordDocument document){
		Paragraph p = newParagraph("left", document); 
		Run r = newRun(p);
		Break b = new Break(r);
		b.setType("page");
		r.add(b);
	}

	protected static Paragraph newParagraph(String style, WordDocument document) {
		Paragraph p = new Paragraph(document);
		p.setAlignment(style);
		document.add(p);
		return p;
	}

	protected static Paragraph newParagraph(String style, int indentation, WordDocument document) {
		Paragraph p = new Paragraph(document);
		p.setAlignment(style);
		p.setIndentation(indentation);
		document.add(p);
		return p;
	}

	protected static Run newRun(Paragraph paragraph) {
		Run run = new Run(paragraph);
		paragraph.add(run);
		return run;
	}

	protected static Run newRun(Paragraph paragraph, int attribute, int fontSize) {
		Run run = newRun(paragraph);
		// Passing a negative attribute adds no attribute; the font size is set in every case.
		if (attribute > -1) {
			run.addAttribute(attribute);
		}
		run.setFontSize(fontSize);
		return run;
	}

	protected static Text newText(Run run, String text) {
		Text t = new Text(run, text);
		run.add(t);
		return t;
	
	}

	public void setOptions(ExportOptions options) {
		this.options = options;
		
	}
	
}
