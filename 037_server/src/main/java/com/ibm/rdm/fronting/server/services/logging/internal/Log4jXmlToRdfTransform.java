package com.ibm.rdm.fronting.server.services.logging.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMLogging;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.exception.UnexpectedResponseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.http.util.DateUtil;

import java.io.ByteArrayOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements a SAX handler that receives Log4J log events in XML then builds 
 * an equivalent RDF Graph (in Jena memory store).
 * 
 */
public class Log4jXmlToRdfTransform extends DefaultHandler
{
    private boolean inLogElement;
    
    private boolean inEventElement;
    private boolean inMessageElement;
    private boolean inNdcElement;
    private boolean inThrowableElement;

    private static final String GET_CLIENT_SERVICE_ENTER = "GET CLIENT SERVICE [ENTER]";
    
	private Model logModel;
	private Model logSummaryModel;
	private Resource logModelContainerDesc;
	private Resource logSummaryModelContainerDesc;
	private Resource currentEventResource;
	
	private IInternalHttpServiceExecutionContext context;
	private String rawLogAboutUrl;
	private int eventBufferSize;
	int bufferedEventCount = 0;
	int totalEventCount = 0;
	int logResourceCount = 0;
	
	StringBuffer textOfElement = new StringBuffer();

	/**
	 * Creates a handler that converts log events to RDF and stores them in buffered fragments.
	 * @param context
	 * @param aboutUrl
	 * @param indexQueryUrl
	 * @param bufferSize
	 */
	public Log4jXmlToRdfTransform(IInternalHttpServiceExecutionContext context, String aboutUrl, String indexQueryUrl, int bufferSize)
	{
		this.context = context;
		this.rawLogAboutUrl = aboutUrl;
		this.eventBufferSize = bufferSize;
		// Create Jena model
		logModel = RRMLogging.initialiseRRMLoggingModel(null);
		logModelContainerDesc = logModel.createResource(rawLogAboutUrl);
		
		logSummaryModel = RRMLogging.initialiseRRMLoggingModel(null);
		logSummaryModelContainerDesc = logSummaryModel.createResource(rawLogAboutUrl);
		logSummaryModelContainerDesc.addProperty(RRMLogging.logIndexQueryEndpoint, logSummaryModel.createResource(indexQueryUrl));
	}


	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		// Flushes whatever events remain, even zero, so the last fragment is always posted, then
		// records the total count on the summary.
		try {
			postBufferToJFSStorage();
		} catch (Exception ex) {
			throw new SAXException(ex);
		}
		logSummaryModelContainerDesc.addProperty(RRMLogging.eventCount, String.valueOf(totalEventCount));
		super.endDocument();
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {
		if ("log4j:log".equals(name)) {
			this.inLogElement = true;
		} else if ("log4j:event".equals(name)) {
			this.inEventElement = true;
			// <log4j:event logger="config.log4j-format" timestamp="1305727578100" level="ERROR" thread="WebContainer : 0">
			long timeStamp = Long.parseLong(attributes.getValue("timestamp"));
			Date dateTime = new Date(timeStamp);
			String UTCTimeStamp = DateUtil.formatTimeRFC3339(dateTime);
			// The event is a blank node typed as a log event, since the XML gives no URI for it.
			currentEventResource = logModel.createResource(RRMLogging.logEventClass) // not about because we don't know a URI
								.addLiteral(RRMLogging.logger, attributes.getValue("logger"))
								.addLiteral(RRMLogging.timestamp, UTCTimeStamp)
								.addLiteral(RRMLogging.dateTime, dateTime)
								.addLiteral(RRMLogging.level, attributes.getValue("level"))
								.addLiteral(RRMLogging.thread, attributes.getValue("thread"))
								.addLiteral(RRMLogging.sequence, totalEventCount);
			
			logModelContainerDesc.addProperty(RRMLogging.hasEvent, currentEventResource);
			
		} else if ("log4j:message".equals(name)) {
			this.inMessageElement = true;
		} else if ("log4j:NDC".equals(name)) {
			this.inNdcElement = true;
		} else if ("log4j:throwable".equals(name)) {
			this.inThrowableElement = true;
		}
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(String uri, String localName, String name)  throws SAXException {
		if ("log4j:log".equals(name)) {
			this.inLogElement = false;
		} else if ("log4j:event".equals(name)) {
			// Every event ends up with a throwable literal, an empty one when the XML had none, so
			// each event carries the property.
			if (!currentEventResource.hasProperty(RRMLogging.throwable))
				currentEventResource.addLiteral(RRMLogging.throwable, "");
			this.inEventElement = false;
			// The flush check runs before the increment, so a fragment holds bufferSize + 2
			// events; with bufferSize 100, the flush happens at the end of the 102nd event, which
			// is then stored in that fragment.
			if (bufferedEventCount > eventBufferSize) {
				try {
					postBufferToJFSStorage();
				} catch (Exception ex) {
					throw new SAXException(ex);
				}
			}
			bufferedEventCount++;
			totalEventCount++;
		} else if ("log4j:message".equals(name)) {
			this.inMessageElement = false;
			String message = textOfElement.toString();
			// Such messages carry a URL after the first colon; the text after it, trimmed, is
			// linked as the event's associated resource.
			if (message.contains(GET_CLIENT_SERVICE_ENTER)) {
				String url = message.substring(message.indexOf(":") + 1).trim();
				currentEventResource.addProperty(RRMLogging.associatedResource, logModel.createResource(url));
			}
			currentEventResource.addLiteral(RRMLogging.message, message);
			// The text buffer is reset after each captured element so the next message, NDC or
			// throwable starts empty.
			textOfElement = new StringBuffer();
		} else if ("log4j:NDC".equals(name)) {
			this.inNdcElement = false;
			currentEventResource.addLiteral(RRMLogging.ndc, textOfElement.toString());
			textOfElement = new StringBuffer();
		} else if ("log4j:throwable".equals(name)) {
			this.inThrowableElement = false;
			currentEventResource.addLiteral(RRMLogging.throwable, textOfElement.toString());
			textOfElement = new StringBuffer();
		}
	}

	private void postBufferToJFSStorage() throws Exception {
		// Get a byte array of the content to push into JFS storage folder
		ByteArrayOutputStream modelOutStream = new ByteArrayOutputStream();
		logModel.write(modelOutStream, "RDF/XML-ABBREV", null);
		byte[] modelContentBytes = modelOutStream.toByteArray();
		// Construct a name for the resource file based on the last path
		// segment of the log URL, with a sequence suffix starting at 0
        String logSeqResourceName = getNextResourceSeqName();

        // Get the HTTP client to POST this content to the remote JFS
		IHttpClientWrapperService httpClient = context.getService(IHttpClientWrapperService.class);
		HttpResponse jfsStorageResponse = null;
		try
		{
		    // The storage URL is the configured storage root followed by the Logging namespace.
		    String jfsLogsStorageUrl = new StringBuilder(String.valueOf(Config.getInstance().getJFSStorageUrl())).append(RRCConstants.Service.Logging.getNamespace()).toString();
			jfsStorageResponse = httpClient.postResource(jfsLogsStorageUrl, modelContentBytes, modelContentBytes.length, HttpContentTypes.RdfXml.getMimeType(), logSeqResourceName,
					context.getRequest());

			// Did the storage allocation work as expected?
			if (201 == jfsStorageResponse.getStatusLine().getStatusCode()) {
				// Get the location of the newly created log fragment
				Header locationHeader = jfsStorageResponse.getFirstHeader("Location");
				// A 201 without a Location header is accepted but leaves no fragment link in the
				// summary.
				if (locationHeader != null) {
					String logFragmentLocation = locationHeader.getValue();
                    logSummaryModelContainerDesc.addProperty(RRMLogging.rdflogFragment, logSummaryModel.createResource(logFragmentLocation));
				}
			} else {
			    throw new UnexpectedResponseException(jfsStorageResponse);
			}
		} finally {
			// The response is released whether the post succeeds or throws.
			if (jfsStorageResponse != null)
				httpClient.finalizeResponse(jfsStorageResponse);
		}

		// re-initialise model & reset buffer count
		logModel = RRMLogging.initialiseRRMLoggingModel(null);
		logModelContainerDesc = logModel.createResource(rawLogAboutUrl);
		bufferedEventCount = 0;
	}

	/**
	 * Builds names like "server.log_0.rdf", "server.log_1.rdf" from the last path segment of the
	 * log URL; the counter advances on every call.
	 */
	private String getNextResourceSeqName() throws MalformedURLException {
		URL requestURL = new URL(this.rawLogAboutUrl);
		String[] pathSegments = requestURL.getPath().split("/");
		// Throws ArrayIndexOutOfBoundsException when the path has no non-empty segment, such as
		// "/" or an empty path.
		String lastPathSegment = pathSegments[pathSegments.length - 1];
		return lastPathSegment.concat(new StringBuilder("_").append(logResourceCount++).append(".rdf").toString());
	}

	/* (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Only text inside message, NDC or throwable elements is kept; SAX may deliver it in
		// several chunks, hence appending.
		if (this.inMessageElement || this.inNdcElement || this.inThrowableElement) {
			// Concatenate all of the characters for the target elements
			textOfElement.append(ch, start, length);
		}
	}

	/**
	 * @return the log summary RDF model
	 */
	public Model getLogSummaryRdfModel() {
		return logSummaryModel;
	}
	
}
