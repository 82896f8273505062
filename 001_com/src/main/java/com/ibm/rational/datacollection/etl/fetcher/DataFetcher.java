/*
 * Builds the query URL for one resource of a resource group, downloads the matching data over HTTP
 * and parses it so that rows reach the storage. call() first assembles the URL from the resource's
 * query XPaths, optional filters, a modified-since time and async=true, then configures one SAX
 * reader and handler for the whole run. Each page is sent with retries; when the server answers
 * 202 it is polled at its Location until it reports a status. Responses are spooled to a temp file
 * by readAndSaveToTempFile before parsing, and the handler supplies the next page URL until none
 * remains or cancel() has been called.
 */
package com.ibm.rational.datacollection.etl.fetcher;

import com.ibm.rational.datacollection.etl.authentication.ETLHttpClientFactory;
import com.ibm.rational.datacollection.etl.authentication.IETLHttpClient;
import com.ibm.rational.datacollection.etl.internal.XPathTree;
import com.ibm.rational.datacollection.etl.nls.ETLMessages;
import com.ibm.rational.datacollection.etl.storage.DataStorage;
import com.ibm.rational.datacollection.etl.xml.ReportableVersionOneSAXHandler;
import com.ibm.rational.datacollection.model.QueryXPath;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceInfo;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.utils.DateUtil;
import com.ibm.rational.datacollection.model.utils.ModelUtil;
import com.ibm.rational.datacollection.model.utils.StringUtil;
import com.ibm.rational.datacollection.model.utils.XMLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.log4j.Logger;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Fetches a single resource; the result is the side effect on storage and the count left in
 * fetchResources.
 */
public class DataFetcher extends BaseFetcher {
	
	
	/**
	 * Compared against the summed sleep time of the polling loop in milliseconds (1440 * 60000 =
	 * 86,400,000), so time spent waiting on each status request does not count.
	 */
	private static final long POLL_TIMEOUT = 1440; //in minutes (24 hours)
	
	/**
	 * Stays zero unless the constructor gets a positive value; the retry loop makes retryTimes + 1
	 * attempts per page.
	 */
	private int retryTimes = 0;
	private int timeout = -1;
	
	/**
	 * For delta loads the modified-since time is pushed back by 10 minutes before polling the server.
	 */
	private static final long DELTATIME_PUSHBACK_INTERVAL = 10 * 60 * 1000;
	
	/**
	 * Created once per call() and reused for every page and retry; the handler is restarted
	 * between attempts so its per-parse state does not carry over.
	 */
	private XMLReader reader = null;
	private ReportableVersionOneSAXHandler handler = null;
	private IETLHttpClient httpClient = null;
	/**
	 * Shared by all fetchers; its settings are reapplied in each call() right before a parser is
	 * made.
	 */
	private static SAXParserFactory theParserFactory = SAXParserFactory.newInstance();
    /**
     * Combined with the resource to choose which query XPaths are requested and parsed.
     */
    private List<TableMapping> containedTMs = null;
    
	/**
	 * A non-positive retryTimes leaves the default of zero, meaning a single attempt; timeout is
	 * passed unchanged to the HTTP client factory.
	 */
	public DataFetcher(ResourceGroup rg, List<TableMapping> containedTMs, ResourceInfo resource, String modifiedSince, DataStorage<ResourceRow> storage, AtomicLong retrievedResources, boolean isDeltaLoad, 
			int retryTimes, int timeout, Logger logger) {
		super(rg, resource, modifiedSince, storage, retrievedResources, isDeltaLoad, logger);
		this.containedTMs = containedTMs;
		if(retryTimes > 0) {
		   this.retryTimes = retryTimes;
		} 
		this.timeout = timeout;
	}
	
	@Override
	public Void call() throws Exception {
		
		// Without a group, resource or storage nothing is fetched and fetchResources keeps its
		// current value.
		if(rg == null || resource == null || storage == null){
			return null;
		}
		
		logger.info(ETLMessages.getServerString("FETCHER_INFO_BEGIN", new Object []{resource}));
		
		List<QueryXPath> queryXPathList = ModelUtil.getQueryXPathsByResource(resource, containedTMs);
		List<String> queryXPaths = new ArrayList<String>();
		
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(rg.getURL()).append(resource.getRelativeURL());
		String queryURL = urlBuilder.toString();
		
		// Only servers that support queries get a fields parameter; otherwise the XPaths are
		// collected just to tell the handler what to read.
		if(rg.isSupportQuery()){
			XPathTree xPathTree = new XPathTree("/");
			
			StringBuilder filterBuilder = new StringBuilder();
			boolean isFirstFilter = true;
			
			for(QueryXPath queryXPath : queryXPathList){
				if(isCancelled){
					break;
				}
				String xPath = queryXPath.getXPath();
				xPathTree.addChildren(xPath);
				// Filter-only XPaths still shape the fields tree but are not parsed, and
				// duplicates are kept out of the parse list.
				if(!queryXPath.isOnlyFilter() && !queryXPaths.contains(xPath)){
					queryXPaths.add(xPath);
				}
				List<String> filterValues = queryXPath.getDataFilter();
				// Filters of all XPaths are joined with " and ": A with ["x","y"] and B with ["z"]
				// give "x and y and z". A null value is skipped but its separator is still added.
				if(filterValues != null && filterValues.size() > 0){
					if(isFirstFilter){
						isFirstFilter = false;
					} else {
						filterBuilder.append(" and ");
					}
					for(int i=0; i<filterValues.size()&&!isCancelled; i++) {
						String filterValue = filterValues.get(i);
						if(filterValue != null){
							filterBuilder.append(filterValue);
						}
						if(i<filterValues.size()-1) {
							filterBuilder.append(" and ");
						}
					}
				}
			}
			
			// The joined filter becomes a predicate inside the fields string: with more than one
			// parsed XPath it goes before the first "/(", otherwise before the last "/", so
			// "a/b/c" turns into "a/b[f]/c".
			String fieldsParam = xPathTree.getFields(resource.getBaseXPath());
			String filterPart = filterBuilder.toString().trim();
			if(filterPart.length() > 0){
				StringBuilder sb = new StringBuilder(fieldsParam);
				int idx = 0;
				if(queryXPaths.size() > 1){
					idx = sb.indexOf("/(");
				} else {
					idx = sb.lastIndexOf("/");
				}
				filterPart = StringUtil.formatFilterPart(filterPart);
				sb.insert(idx, new StringBuilder("[").append(filterPart).append("]").toString());
				fieldsParam = sb.toString();
			}
			
			logger.debug(new StringBuilder("The fields part of the query URL for the resource \"").append(resource).append("\" is ").append(fieldsParam).toString());
	
			// Adds "?" when the URL has no query yet, or "&" when it already has parameters and
			// does not end in "?".
			int index = queryURL.indexOf("?");
			if(index > 0) {
				if(!queryURL.endsWith("?")) {
					queryURL += "&";
				}
			} else {
				queryURL += "?";
			}
			queryURL += "fields=" + URLEncoder.encode(fieldsParam, "UTF-8");
		}else{
			for(QueryXPath queryXPath : queryXPathList){
				if(isCancelled){
					break;
				}
				String xPath = queryXPath.getXPath();
				if(!queryXPath.isOnlyFilter() && !queryXPaths.contains(xPath)){
					queryXPaths.add(xPath);
				}
			}
		}
		
		String ms = null;
		//We need to poll 10 minutes before the modified since time for the delta load
		if (isDeltaLoad && modifiedSince!=null) {
			//pushback the delta load time 10 minutes
			modifiedSince = DateUtil.pushBackModifiedSince(modifiedSince, "yyyy-MM-dd HH:mm:ss.SSS", DELTATIME_PUSHBACK_INTERVAL);
			ms = DateUtil.formatDateValueForCST(modifiedSince, "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		}
		else {
			ms =  DateUtil.formatDateValueForCST("1899-12-31", "yyyy-MM-dd", "yyyy-MM-dd'T'HH:mm:ss.SSSZ");
		}
		
		// If formatting gives null, the modifiedsince parameter is left out.
		if(ms != null) {
			int questionIndex = queryURL.indexOf("?");
			ms = URLEncoder.encode(ms, "UTF-8");
			
			if(questionIndex > -1) {
				if(questionIndex == queryURL.length()-1){
					queryURL += "modifiedsince=" + ms;
				} else {
				    queryURL += "&modifiedsince=" + ms;
				}
			} else {
			    queryURL += "?modifiedsince=" + ms;
			}
		}
		
		// async=true is always the last parameter, which is why a 202 answer is handled in the
		// request loop below.
		int questionIndex = queryURL.indexOf("?");
		if(questionIndex > -1) {
			if(questionIndex == queryURL.length()-1){
				queryURL += "async=true";
			} else {
			    queryURL += "&async=true";
			}
		} else {
			queryURL += "?async=true";
		}
		
		logger.info(new StringBuilder("The fetcher of the resource \"").append(resource).append("\" generates the query URL =>\n").append(queryURL).toString());
		
		// The reader is namespace aware and reports prefixed attributes, which the handler
		// receives along with the stripped base XPath.
		theParserFactory.setValidating(false);
		theParserFactory.setNamespaceAware(true);
		theParserFactory.setFeature("http://xml.org/sax/features/namespace-prefixes", true);
		// Do not resolve external entities in server responses
		theParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		theParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader = theParserFactory.newSAXParser().getXMLReader();
		handler = new ReportableVersionOneSAXHandler(storage, resource, XMLUtil.stripNS(resource.getBaseXPath()), queryXPaths, retrievedResources, logger);

		reader.setContentHandler(handler);
		reader.setErrorHandler(handler);
		
		// Reset before any page is read, so a cancelled run reports zero.
		fetchResources = 0;

		if(isCancelled) {
			return null;
		}
		
		httpClient = ETLHttpClientFactory.getHttpClient(rg, timeout, logger);
		
		//This is total time spent on reading (including on network, inefficiency of socket buffering, etc)
		long sumReadTime = 0;
		//This is total time spent on parsing
		long sumParsingTime = 0;
		
		// One iteration per page; queryURL is replaced by the handler's next URL and a null ends
		// the loop.
		while(queryURL != null && !isCancelled){

            InputStream in = null;
			// A successful attempt breaks out; a failure retries until i reaches retryTimes.
			for(int i=0; i<=retryTimes && !isCancelled; i++) {
				HttpResponse response = null;
				try{
					if(i>0) {
						StringBuilder msgCode = new StringBuilder();
						msgCode.append("The ").append(i).append(" retry to retrieve the resources through the URL==>").append(queryURL);
						logger.debug(msgCode.toString());
						// Back-off grows linearly: 20, 40, 60 ms for retries 1, 2, 3.
						Thread.sleep(i*20); 
					}
					
					long stime = System.currentTimeMillis();
					HttpUriRequest request = new HttpGet(queryURL);
					StringBuilder msg = new StringBuilder();
					msg.append("The fetcher of the resource \"")
						.append(resource)
						.append("\" about to send the query URL => (attempt ")
						.append(i)
						.append(")\n")
						.append(queryURL);
					logger.info(msg.toString());
					response = httpClient.send(request);
					
					// Long polling: the server accepted the request and reports a location to poll
					if(HttpStatus.SC_ACCEPTED == response.getStatusLine().getStatusCode()){	
						// The location is trimmed and an empty value is treated as missing, which
						// ends the attempt with an error.
						Header locationHeader = response.getFirstHeader("Location");
						String location = null;
						if (locationHeader != null) {
							location = locationHeader.getValue();
							if (location != null)
								location = location.trim();
							if (location.length() == 0)
								location = null;
						}	
						
						// The 202 response is released before polling starts so its connection is
						// not held during the wait.
						httpClient.cleanupConnections(response, true);
						//Release the handle of the http response.
						response = null;
						
						if (location == null) {
							throw new FetcherException("FETCHER_ERROR_LOCATION_NOT_NULL");

						} else {
							// The delay doubles from 10 ms (10, 20, ..., 5120, 10240) and then
							// stays at 10240 ms because doubling stops once it reaches 10 seconds.
							int sleep = 10;
							int total = 0;
							String status = null;
				
							while (true) {
								Thread.sleep(sleep);
								total += sleep;
								request = new HttpGet(StringUtil.validateURL(location));
								response = httpClient.send(request);
								
								// The status is trimmed and lowercased; an absent or empty header
								// means the server is still working.
								Header statusHeader = response.getFirstHeader("com.ibm.rdm.etl.status");
								status = null;
								if (statusHeader != null) {
									status = statusHeader.getValue();
									if (status != null)
										status = status.trim().toLowerCase(Locale.ENGLISH);
									if (status.length() == 0)
										status = null;
								}
								
								httpClient.cleanupConnections(response, true);
								//Release the handle of the http response.
								response = null;
								
								// Any status ends polling, but only "done" leads to the result
								// request; every other status fails the attempt.
								if (status != null) {
									break;
									
								} else if (total > POLL_TIMEOUT * 60000) {
									throw new FetcherException("FETCHER_ERROR_TIMEOUT", new Object[] {POLL_TIMEOUT});
								
								} else if (sleep < 10 * 1000){
									sleep *= 2;
								}
							}
							
							// The result is requested at the same location with getresponse=true,
							// and that response's body is the one parsed below.
							if (status.equals("done")) {
								int questionIndex1 = location.indexOf("?");
								String newLocation = null;
								if(questionIndex1 > -1) {
									if(questionIndex1 == location.length()-1){
										newLocation = location + "getresponse" + "=true";
									} else {
										newLocation = location + "&" + "getresponse" + "=true";
									}
								} else {
									newLocation = location + "?" + "getresponse" + "=true";
								}
								request = new HttpGet(StringUtil.validateURL(newLocation));
								response = httpClient.send(request);
								
							} else{
								throw new FetcherException("FETCHER_ERROR_INVALID_STATUS", new Object[] {status});
							}
						}
					}
					
					in = response.getEntity().getContent();
					
					long rtime = System.currentTimeMillis();
					
					// A missing body fails the attempt so it is retried like any other error.
					if (in == null) {
						throw new FetcherException("FETCHER_ERROR_INPUTSTREAM_NOT_NULL");
					}
					
					handler.restart();
					
					File xmlTempFile = null;
					// queryURL is never null inside the loop, so spooling is always attempted; a
					// null file means the temp directory was unusable and the stream is parsed
					// directly.
					if(queryURL != null){
						xmlTempFile = readAndSaveToTempFile(in);
					}

			        InputSource input = null;
			        if(xmlTempFile != null){

			        	// The temp file is closed and deleted whether or not parsing succeeds.
			        	FileInputStream fis = new FileInputStream(xmlTempFile);
						try {
							input = new InputSource(fis);

							reader.parse(input);
							
						} finally {

							fis.close();
							xmlTempFile.delete();
						}
						
			        }else{
			        	input = new InputSource(in);
			        	try {

			        		reader.parse(input);

			        	} finally {
		        			in.close();
			        	}
			        }
			        
					long ptime = System.currentTimeMillis();
					// Read time covers sending, polling and opening the body; spooling to disk
					// falls after rtime and so counts as parsing time.
					sumReadTime += (rtime - stime);
					sumParsingTime += (ptime - rtime);
					
					if(handler.getResourceSize() > 0){
						
						logger.debug(new StringBuilder("All the data fetchers for the resource group \"").append(rg.getName()).append("\" has retrieved ").append(handler.getTotalResourceSize()).append(" resources.").toString());
						logger.debug(new StringBuilder("The data fetcher of the resource \"").append(resource).append("\" has retrieved ").append(handler.getResourceSize()).append(" resources containing ").append(handler.getRealRowSize()).append(" rows.").toString());
					}
					
					// Parse errors are recorded by the handler rather than thrown from parse();
					// rethrowing them sends the attempt to the retry path.
					SAXException error = handler.getError();
					
					if (error != null) {
						handler.restart();
						throw error;
					}
					// Detect an incomplete batch parse.
					else if (!handler.ended()) {
						
						handler.restart();
						throw new FetcherException("FETCHER_ERROR_INCOMPLETE_DATA");
					}
					
					handler.restart();
					// The next page URL found in the parsed response drives the outer loop.
					queryURL = handler.getNextURL();
					break;
					
				} catch(Exception e) {
					
					// On failure the handler is cleared and the response released, so the next
					// attempt starts from a fresh parse.
					handler.restart();
					
					//If exception causes the parsing of server response
					//we need to release the connections used by HttpClient
					if(response != null){
						httpClient.cleanupConnections(response, true);
						response = null; 
					}
					
					logger.error(new StringBuilder("An exception occurred when connecting to the server: ").append(e).toString());
					
					//If the exception still occurs after the max retry count,
					//then throw the exception
					if(i >= retryTimes) {
						logger.error(new StringBuilder("Can not retrieve the resources after ").append(i).append(" retries.").toString(), e);
						throw new FetcherException(e);
					} 

					//Recreate the HttpClient instance before retrying.
					httpClient = ETLHttpClientFactory.getHttpClient(rg, timeout, logger);
				
				}finally{
					// A response still held here came from a successful parse and is released
					// without the flag used on the error path.
					if(response != null){
						httpClient.cleanupConnections(response, false);
						response = null; 
					}
				}
			}
		}
		
		// The handler's count after all pages becomes the value returned by getFetchResources().
		fetchResources = handler.getResourceSize();
		logger.info(ETLMessages.getServerString("FETCHER_INFO_END", new Object []{resource, fetchResources, sumReadTime, sumParsingTime}));
		
		return null;
	}
	
	public int getFetchResources(){
		return fetchResources;
	}
	
	@Override
	public <T> void cancel(Future<T> future) {
		if(httpClient != null){
			httpClient.shutdown();
		}
		super.cancel(future);
	}
	
	/*
	 * Write the HTTP response to a temporary file on disk to avoid running out of memory
	 * when reading large server responses.
	 */
	private File readAndSaveToTempFile(InputStream is) throws IOException{
		// Returns null when the temp directory is unknown, not writable, or its DCC folder cannot
		// be made; the caller then parses the stream itself.
		String tmpdirPath = null;
		
		tmpdirPath = System.getProperty("java.io.tmpdir");
		
		if(tmpdirPath == null) {
			
			logger.debug("Cannot obtain the temporary directory path");
			return null;
		}
		
		if(!new File(tmpdirPath).canWrite()) {
			
			StringBuilder msg = new StringBuilder();
			
			msg.append("Cannot write to '");
			msg.append(tmpdirPath);
			msg.append("'; no responses will be saved!");			
			
			logger.debug(msg.toString());
			return null;
		}
		
        File tmpXmlFolder = new File(tmpdirPath, "DCC");
        
        if (!tmpXmlFolder.exists() && !tmpXmlFolder.mkdir()) {
        	
        	StringBuilder msg = new StringBuilder();
			
			msg.append("Cannot create directory ");
			msg.append(tmpXmlFolder);
			logger.error(msg.toString());
            
            return null;
        }
        
        // A unique file name inside the DCC folder keeps concurrent fetchers from writing to the
        // same file.
        File file = File.createTempFile("DccResponse_", ".xml", tmpXmlFolder);
        
        FileOutputStream fos = new FileOutputStream(file);
        try
        {
            // Copies in 1000-byte chunks until read returns zero or -1.
            byte[] buf = new byte[1000];
    
            int i = 0;
            while ((i = is.read(buf)) > 0)
            {
                fos.write(buf, 0, i);
            }
        }
        finally
        {
        	// Nested finally blocks close the file first and then the input stream, even if
        	// closing the file fails.
        	try {
        		
        		fos.close();
        	}
        	finally {
        		
		        is.close();
        	}
        }
        
        return file;
	}
}
