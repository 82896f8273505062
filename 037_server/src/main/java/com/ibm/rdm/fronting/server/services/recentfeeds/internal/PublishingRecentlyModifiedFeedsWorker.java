package com.ibm.rdm.fronting.server.services.recentfeeds.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.TransformerFactoryUtil;
import com.ibm.rdm.fronting.server.common.util.XPathParser;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.RelativeUriHelper;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

/**
 * Singleton timer task that batches queued feed items per project and writes each project's
 * publishing feed document back in one request per cycle.
 */
public class PublishingRecentlyModifiedFeedsWorker extends TimerTask {
	public static final PublishingRecentlyModifiedFeedsWorker INSTANCE = new PublishingRecentlyModifiedFeedsWorker();
	protected Queue<ArtifactRecentFeedItem> artifactRecentFeedItemQueue = new LinkedList<ArtifactRecentFeedItem>();
	private boolean sheduled = false;
	private Timer timer = new Timer();
	private static final String RECENT_PUBLISHING_ITEMS_SFEED_CONTENT_TYPE = "application/x-com.ibm.rdm.recentfeeds.recentpubitemsfeed+xml";
	private static final String RECENT_PUBLISHING_ITEMS_RESOURCE_DESC = "This resource saves all rhe recently modified publishing items. Links, requirements and artifact types";

	private final int maxLimit = 1000; //for now limit this 1000  

	
	private static Log logger = LogFactory.getLog(PublishingRecentlyModifiedFeedsWorker.class);

	
	public synchronized void addArtifactRecentFeedItem(ArtifactRecentFeedItem recentFeedItem) {
		artifactRecentFeedItemQueue.add(recentFeedItem);
		logger.debug("Adding the artifact item to the queue" + recentFeedItem.getFeedItemURL());
		if( !sheduled ) {
			// The shared INSTANCE is scheduled once, on the first add; a TimerTask cannot be
			// scheduled twice, so the flag must stay set once this succeeds.
			timer.schedule(INSTANCE, FeedsConstants.RECENT_ARTIFACTS_FEEDS_INTERVAL, FeedsConstants.RECENT_ARTIFACTS_FEEDS_INTERVAL);
			sheduled = true;
		}
	}

	/**
	 * This is the method that gets called when there are any artifacts to be added to recent artifacts feed
	 * 
	 */
	public synchronized void run() { 
		
		HashMap<String,String> processedArtifactWorkItems = new HashMap<String,String>();
		HashMap<String,Document> existingProjectFeedDocs = new HashMap<String,Document>();
		HashMap<String,Document> newProjectFeedDocs = new HashMap<String,Document>();
		
		Document recentFeedDoc = null;
		// Peeking leaves the first item queued so its headers can seed the shared request context
		// before the drain loop polls it.
		ArtifactRecentFeedItem artifactRecentItem = artifactRecentFeedItemQueue.peek();
		if (artifactRecentItem != null) { // check if the queue is empty
			// Every item polled in this run, put back on the queue if the run fails as a whole.
			ArrayList<ArtifactRecentFeedItem> drainedItems = new ArrayList<ArtifactRecentFeedItem>();
			try {

				HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion(
						"https", 1, 1), 200, "OK")); //$NON-NLS-1$
				org.apache.http.HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(),
						Config.getInstance().getJFSServerURL());	
				
				
				// Only the first item's headers go on the request, so every item drained in this
				// cycle runs under them.
				if (artifactRecentItem.getAdditionalHeaders() != null) {
					Iterator headers = artifactRecentItem.getAdditionalHeaders().keySet().iterator();
					while( headers.hasNext()) {
						String key = (String)headers.next();
						Header header = new BasicHeader(key, artifactRecentItem.getAdditionalHeaders().get(key)); 
						request.setHeader(header);
					}
				}
				IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(Activator.getInstance(), request, response, true);
				ArrayList<ArtifactRecentFeedItem> failedItems = new ArrayList<ArtifactRecentFeedItem>();
				// Adds from other threads block during this loop because both methods are
				// synchronized on the instance, so the drain sees a stable queue.
				while( (artifactRecentItem = artifactRecentFeedItemQueue.poll()) != null ) {
					drainedItems.add(artifactRecentItem);
					try {
						String projectUrl = artifactRecentItem.getProjectURL();
						if( projectUrl == null) {
							logger.debug("Could not get the project URL for the resource, so skipping this artifact and will not be processed into recent artifacts feed: "
									+ artifactRecentItem.getFeedItemURL());
							continue; //skip this 
						}
						// Feed documents are cached per project for the cycle, so several items
						// for one project land in one document and one save.
						recentFeedDoc = getRecentFeedDoc(existingProjectFeedDocs, newProjectFeedDocs, projectUrl, "Publishing Items",
																		context);
						// A null here means the project has no stored feed yet; the new document
						// already holds this item as its first entry, so it must not be added
						// again.
						if( recentFeedDoc == null) {
							recentFeedDoc = generateRecentArtifactsFeedDoc(artifactRecentItem, context);
							//to ensure that we always have a record to track that we started processing this item
							//put this in proccessedArtifact workitems
							processedArtifactWorkItems.put(artifactRecentItem.getFeedItemURL(), artifactRecentItem.getFeedItemURL()  );
							newProjectFeedDocs.put(projectUrl, recentFeedDoc); //add the project as there could be other artifacts to this project 
						}
						else {
							addArtifactToRecentArtifactFeedXml(recentFeedDoc, getArtifactXML(artifactRecentItem, context, recentFeedDoc), artifactRecentItem);
							processedArtifactWorkItems.put(artifactRecentItem.getFeedItemURL(), artifactRecentItem.getFeedItemURL() );
						}
 
						logger.debug("Recent artifacts feed completed processing the recent artifact: " + artifactRecentItem.getFeedItemURL());
					} catch (Exception e1) {
						logger.debug("Exception occurred while processing the recent artifact: " + artifactRecentItem.getFeedItemURL(), e1);
						// An item is retried until its counter reaches 5; with the check before
						// the increment, it gets five requeues before it is dropped.
						if( artifactRecentItem.getFailedAttempts() != 5) {
							//add the item to a temp list and add back into the queue after sometime
							artifactRecentItem.incrementAttemptedCounter();
							failedItems.add(artifactRecentItem);
						}
						else {
							logger.debug("Tried the mximum number of attempts, skipping the artifact and removing from the queue: " + artifactRecentItem.getFeedItemURL(), e1);

						}
					}
								
				}
				//PUT the existing files 
				saveRecentFeedDocs(existingProjectFeedDocs, true, context, "Publishing Items",
						RECENT_PUBLISHING_ITEMS_RESOURCE_DESC,
						RECENT_PUBLISHING_ITEMS_SFEED_CONTENT_TYPE, maxLimit);
				//Create the new files 
				saveRecentFeedDocs(newProjectFeedDocs, false, context, "Publishing Items",
						RECENT_PUBLISHING_ITEMS_RESOURCE_DESC,
						RECENT_PUBLISHING_ITEMS_SFEED_CONTENT_TYPE, maxLimit);
				// Failed items are requeued only after both saves, so they are picked up on a
				// later timer run rather than looping in this drain.
				if( failedItems != null && !failedItems.isEmpty())
					artifactRecentFeedItemQueue.addAll(failedItems);
			}
			catch(Exception ex) {
				logger.debug("Exception occurred while running the PublishingRecentlyDeletedFeedsWorker " + ex); //$NON-NLS-1$ 
				artifactRecentFeedItemQueue.addAll(drainedItems);
			}
		}
	} 

	/**
	 * Get the document for the recent feeds for project specified by the projectURL and the resourcename
	 * @param existingProjectFeedDocs  this is the map of the docs for the item that has been modified or present already for this cycle of processing 
	 * document being updated
	 * @param newProjectFeedDocs
	 * @param projectUrl
	 * @param resourceName
	 * @param context
	 * @return
	 * @throws Exception
	 */
	protected Document getRecentFeedDoc(HashMap<String, Document> existingProjectFeedDocs,
			HashMap<String, Document> newProjectFeedDocs, String projectUrl,
			String resourceName, IInternalHttpServiceExecutionContext context) throws Exception { 
		
		Document recentFeedDoc = existingProjectFeedDocs.get(projectUrl);
		if( recentFeedDoc == null) {
			recentFeedDoc = newProjectFeedDocs.get(projectUrl);
		}
		if( recentFeedDoc != null) {
			return recentFeedDoc;
		}
		//now its not in the cache, so read it from the recent feeds service
		HttpResponse jfsResp = RecentFeedsServiceWrapper.doGetRecentFeedsResource(context, resourceName, projectUrl);
		try {
		// A 404 or 410 means no feed exists and other error statuses fail the item; a null response is
		// treated as absent and the project gets a new document that is later POSTed.
		boolean bRecentArtifactsFeedExits = RecentFeedsServiceWrapper.recentFeedsResourceExists(jfsResp);
		if( bRecentArtifactsFeedExits) {//build the xml doc
			InputStream inputStream = jfsResp.getEntity().getContent();
			byte[] recentArtifactsFeedBytes   =   StreamUtil.toBytes(inputStream);
			String recentArtifactsFeed = new String(recentArtifactsFeedBytes, "UTF-8");
			boolean invalidDoc = false; 
			try{ 
				recentFeedDoc = parseFeedsDoc(recentArtifactsFeed);
			}catch(Exception e){  
				invalidDoc = true;
				logger.debug("exception occurred while parsing the feeds doc", e);
			}  
			if(invalidDoc) { 
					String fixedRecentFeedsXML = null;
				logger.debug("Seems like an error happened while parsing the doc, check if we can fix the invalid XML: " + recentArtifactsFeed);
				// Repair only handles a final entry cut off before its closing tag: the text from
				// the last entry start onward is dropped and the root is closed again.
				int potentialNonMatchingEntryBeg = recentArtifactsFeed.lastIndexOf("<entry>");
				int potentialNonMatchingEntryEnd = recentArtifactsFeed.indexOf("</entry>", potentialNonMatchingEntryBeg);
				if( potentialNonMatchingEntryEnd < 0 ) { //seems like an entry without a matching end entry, strip it out
					logger.debug("Seems like an entry without a matching end entry, strip it out");
					// If the last entry starts at index 0 or is absent, nothing usable comes
					// before it and an empty root replaces the whole feed.
					if( potentialNonMatchingEntryBeg > 0 )
						fixedRecentFeedsXML = recentArtifactsFeed.substring(0, potentialNonMatchingEntryBeg);
					if( fixedRecentFeedsXML == null ) { //most-likely factor
						fixedRecentFeedsXML = "<recentArtifactsFeed></recentArtifactsFeed>";
						//This document will be saved at the end of processing all the feed items
					}
					else { 
						if (fixedRecentFeedsXML.indexOf("</recentArtifactsFeed>") < 0)
							fixedRecentFeedsXML += "</recentArtifactsFeed>";
					}
					logger.debug("Tried to fix the XML, and the XML is: " + fixedRecentFeedsXML );
					// If the fault is not a truncated last entry, recentFeedDoc stays null and the
					// item fails.
					recentFeedDoc = parseFeedsDoc(fixedRecentFeedsXML);
				}
				if( recentFeedDoc == null )
					throw new Exception("Could not fix the invalid recent feeds XML");
			}
			
			// Cached as existing so the save uses PUT, including a repaired or emptied document.
			existingProjectFeedDocs.put(projectUrl, recentFeedDoc);
		}
		} finally {
			if( jfsResp != null) { //finalize the response
				context.getService(IPreAuthorizedHttpClientWrapperService.class).finalizeResponse(jfsResp);
			}
		}
		return recentFeedDoc;
	}
	

	/**
	 * 
	 * @param projectFeedDocs
	 * @param bRecentArtifactsFeedExits
	 * @param context
	 * @param resourcename
	 * @param resourceDesc
	 * @param contentType
	 * @throws Exception
	 */
	protected void saveRecentFeedDocs(HashMap<String, Document> projectFeedDocs,
			boolean bRecentArtifactsFeedExits, IInternalHttpServiceExecutionContext context, String resourcename,
			String resourceDesc, String contentType, int maxEntries) throws Exception{
		
		
		Iterator projectUrls = projectFeedDocs.keySet().iterator();
		while( projectUrls.hasNext()) { 
			String projectUrl = (String)projectUrls.next();
			Document recentFeedDoc = projectFeedDocs.get(projectUrl);
			
			try {
				// Trimming failures are logged only, so the document is still saved untrimmed.
				enforceTheMaximumNumber(recentFeedDoc, maxEntries);
			}
			catch(Exception ex) { 
				logger.debug("Exception occurred while enforcing the limit", ex);
			}
			
			ByteArrayOutputStream xmlOutPut = new ByteArrayOutputStream();
            Result result = new StreamResult( xmlOutPut );  
            Transformer xformer = null;
			try {
				Source source = new DOMSource(recentFeedDoc.getDocumentElement());
				// The transformer is checked in inside finally even if transform fails; after a
				// failure the output may be empty and that empty body is still sent.
				xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();
				xformer.transform(source, result);
			} catch (TransformerConfigurationException e) {
				e.printStackTrace();
			} catch (TransformerException e) {
				e.printStackTrace();
			}finally {
				TransformerFactoryUtil.getInstance().checkinTransformer(xformer);
			} 
			
			//print the xml that is going to be saved
			if(logger.isDebugEnabled()) {
				logger.debug("Trying to PUT the XML of feed");
			 	logger.debug(xmlOutPut.toString("UTF-8"));
			}
			byte[] recentFeedsContent = xmlOutPut.toByteArray();
			// New documents are created with POST and documents read from the service are replaced
			// with PUT.
			if( !bRecentArtifactsFeedExits) { //means that there does not exist a resoure for recent artifacts feed, create one  
				//POST the resource for artifact   
				RecentFeedsServiceWrapper.doPost(context, resourcename, resourceDesc, 
						projectUrl, recentFeedsContent,
						contentType, recentFeedsContent.length);
			}
			else {
				RecentFeedsServiceWrapper.doPut(context, resourcename,
						projectUrl,
						recentFeedsContent,
						contentType, recentFeedsContent.length);	
			}
		}
	}
	 

	
	protected void enforceTheMaximumNumber(Document recentFeedDoc, int maxEntries) throws Exception { 
		// Newest entries sit first, so keeping the first maxEntries drops the oldest; with a limit
		// of 1000 and 1005 entries, items 1000 to 1004 are removed.
		NodeList entries = XPathParser.findNodes("/recentArtifactsFeed/entry", recentFeedDoc);
		
		int numEntries = entries.getLength();
		Node rootElement   =   recentFeedDoc.getDocumentElement();
		if( entries != null && numEntries > maxEntries  ) { //trying to enforce the maximum number
			logger.debug("reached the maximum limit removing the entries: current entries and the limit are"+numEntries+"and"+maxEntries);
	        // The NodeList from XPath is not affected by the removals, so indexes stay valid while
	        // removing.
	        for( int entryIndex = maxEntries; entryIndex < numEntries; ++entryIndex) {
	        	rootElement.removeChild(entries.item(entryIndex));
	        }
		}
		
	}

	
	
	
	
	protected Element getArtifactXML(ArtifactRecentFeedItem artifactRecentFeedItem, IInternalHttpServiceExecutionContext context 
			, Document doc) throws Exception {
		//get the last modifie date of the artifact being POSTed
		String lastModifiedDate = artifactRecentFeedItem.getDeletedTimeStamp();
		
		String format="";
		String linkTo = "";
		boolean isDelete = false;
		isDelete =  artifactRecentFeedItem.isDeleteArtifact();
		if(artifactRecentFeedItem instanceof PublishingRecentFeedItem) {
			format = "Link";
			linkTo =((PublishingRecentFeedItem)artifactRecentFeedItem).getLinkToUrl(); 
		}
		else if(artifactRecentFeedItem instanceof ArtifactRecentFeedItem) {
			// Checks "type" before "resource", so a URL with both becomes Artifact; a URL with
			// neither leaves format empty.
			if(artifactRecentFeedItem.getFeedItemURL().contains("type"))
				format = "Artifact";
			else if(artifactRecentFeedItem.getFeedItemURL().contains("resource"))
				format = "Requirement";
		}
		
		return getArtifactXML(lastModifiedDate, artifactRecentFeedItem.getFeedItemURL(), linkTo, format, format.equalsIgnoreCase("Link"), isDelete, doc);
	}
	
	
	
	protected Element getArtifactXML(String lastModifiedDate, String artifactURL,
			String linkTo, String format, boolean isLink, boolean isDelete, Document doc)
			throws Exception {

		Element artifactEntryElement = doc.createElement("entry");

		Element updatedElement = doc.createElement("updated");
 
    	// A null date gives an empty updated element rather than a missing one.
    	Text updatedElementText = doc.createTextNode(lastModifiedDate == null? "": lastModifiedDate);

    	updatedElement.appendChild( updatedElementText );
    	artifactEntryElement.appendChild( updatedElement );
    	
    	Element contentElement = doc.createElement("content");
    	contentElement.setAttribute("lang", "english");
    	contentElement.setAttribute("type", "application/xml");
    	
    	artifactEntryElement.appendChild(contentElement);
		
    	Element artifactElement = doc.createElement("artifact");
    	contentElement.appendChild(artifactElement);
    	
    	Element resourceUriElement = doc.createElement("resourceUri");
    	// The stored URI is relative to the recent feeds URL after the wrapped-resources segment
    	// becomes the resources segment; removal looks entries up by the same form.
    	Text resourceUriElementText = doc.createTextNode(RelativeUriUtil.getRelativeUri(getResourceNamefromWrapperResource(artifactURL),
				RelativeUriHelper.getRecentFeedsUrl()));
    	
    	resourceUriElement.appendChild(resourceUriElementText);
    	artifactElement.appendChild(resourceUriElement);
    	 
    	if(isLink){
    		
    		Element resourceUriElementTo = doc.createElement("resourceToUri");
        	Text resourceUriElementTextTo = doc.createTextNode(RelativeUriUtil.getRelativeUri(getResourceNamefromWrapperResource(linkTo),
    				RelativeUriHelper.getRecentFeedsUrl()));
        	
        	resourceUriElementTo.appendChild(resourceUriElementTextTo);
        	artifactElement.appendChild(resourceUriElementTo);

    	}
    	// The deleted element is an empty marker; its presence alone flags the deletion.
    	if (isDelete) {
			Element formatElement = doc.createElement("deleted");
			artifactElement.appendChild(formatElement);
    	}
    	
		Element formatElement = doc.createElement("format");
		Text formatElementText = doc.createTextNode(format != null ? format : "");
		formatElement.appendChild(formatElementText);
		artifactElement.appendChild(formatElement);
		
		return artifactEntryElement;
	}
	
	
	/**
	 * Generate a fresh recent artifacts feed Document.
	 * @param artifactRecentFeedItem the artifact that is being added to the recent artifacts feed document.
	 * @param context  
	 * @return recent artifacts feed Document
	 * @throws Exception 
	 */
	protected Document generateRecentArtifactsFeedDoc(ArtifactRecentFeedItem artifactRecentFeedItem, 
			IInternalHttpServiceExecutionContext context) throws Exception {
	
        
        
    	// External entities are off and secure processing on, for both the new documents and the
    	// parsed stored feeds.
    	DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();


    	docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); 
    	docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	docFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); 
    	DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

    	// root elements
    	Document recentFeedDoc = docBuilder.newDocument();
    	
    	//1 fill in the XML 
    	//the entry of the document
    	Element recentArtifactsFeedElement = recentFeedDoc.createElement("recentArtifactsFeed");
    	recentFeedDoc.appendChild(recentArtifactsFeedElement);

    	
    	Element artifactElement = getArtifactXML(artifactRecentFeedItem, context, recentFeedDoc);
    	recentArtifactsFeedElement.appendChild(artifactElement);
    	return recentFeedDoc;
	}
	

	/**
	 * Method to add the <entry> element to the recent artifacts Document. 
	 * The entry element has the all the required information from the artifact.
	 * 
	 * @param recentFeedDoc recent artifacts feed document the entry is to be added to.
	 * 
	 * @param artifactXML The Element <entry> with all the relevant information from the artifact
	 * XML to track this artifact in revent feeds.
	 * @param artifactRecentItem recently created/modified
	 */
	protected void addArtifactToRecentArtifactFeedXml(Document recentFeedDoc,
			Element artifactXML,
			ArtifactRecentFeedItem artifactRecentItem) {
		
		if(artifactXML == null)
			return;
		try{
			
			Node recentFeedsElem   =  recentFeedDoc.getDocumentElement();
			// Inserting before the first child keeps newest entries first, which the trimming
			// depends on.
			Node entry = recentFeedsElem.getFirstChild();
			if( entry != null )
				recentFeedsElem.insertBefore(artifactXML, entry);
			else {
				logger.debug("No elements in the doc, insert it at the end");
				recentFeedsElem.appendChild(artifactXML);	
			}
		}catch(Exception e1){
			logger.debug("Exception occurred while adding the entries to the recent feeds", e1);	 
		} 	}
	

	/**
	 * Method to remove  <entry> element from the recent artifacts Document. 
	 * The entry element that gets removed in this case has the information about the delete artifact.
	 * This needs to be removed as the artifact no longer exists.
	 * 
	 * @param recentFeedDoc recent artifacts feed document the entry is to be removed from.
	 * 
	 * @param artifactURL The URL of the artifact whose <entry> is to be removed from the recent feeds.
	 */
	protected void removeArtifactFromRecentArtifactsFeed(Document recentFeedDoc, String artifactURL) {
		
		
		try{
			String resFromWraperRes = getResourceNamefromWrapperResource(artifactURL);
			// Matches on the same relative URI that getArtifactXML writes; only the first match is
			// removed.
			NodeList entries = XPathParser.findNodes("/recentArtifactsFeed/entry[content/artifact/resourceUri=" + "\"" + RelativeUriUtil.getRelativeUri(resFromWraperRes,
					RelativeUriHelper.getRecentFeedsUrl()) +"\"]", recentFeedDoc);
			if( entries != null && entries.getLength() > 0 ) {
				logger.debug("entries that need to be removed are" + entries.getLength() );
				recentFeedDoc.getDocumentElement().removeChild(entries.item(0));
			}
		}catch(Exception e1){
			logger.debug("Exception occurred while removing the entries from the recent feeds", e1);	 
		} 
	}

	
	/**
	 * Utility method that gets a resourceName from a wrappedResourceName. For example this utility method has the following implementation:
	 * <code>
	 * return requestURI.replaceFirst(RRCConstants.Service.WrappedResources.getName(), RRCConstants.Service.Resources.getName());
	 * </code> 
	 * @param requestURI The URL of the wrapped resource that needs to be converted into resource url 
	 * @return
	 */
	protected String getResourceNamefromWrapperResource(String requestURI) {
		// replaceFirst reads the service name as a regular expression, so its characters are not
		// taken literally.
		return requestURI.replaceFirst(RRCConstants.Service.WrappedResources.getName(), RRCConstants.Service.Resources.getName());
	}

	/**
	 * Utility method to parse the document from the feed xml String.
	 * @param feedXML
	 * @return
	 * @throws Exception
	 */
	protected Document parseFeedsDoc(String feedXML) throws Exception {

 		// Encoding with UTF-8 matches the decoding of the response body, so the bytes round-trip
 		// unchanged.
 		ByteArrayInputStream parseIS = new ByteArrayInputStream(feedXML.getBytes("UTF-8"));
		DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    	
		docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false); 
    	docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	docFactory.setFeature("http://javax.xml.XMLConstants/feature/secure-processing", true); 
    	
    	DocumentBuilder docBuilder =  docFactory.newDocumentBuilder();
    	return docBuilder.parse(parseIS);
	}  
}
