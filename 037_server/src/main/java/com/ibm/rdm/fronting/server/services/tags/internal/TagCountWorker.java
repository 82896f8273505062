/*
 * A single shared TimerTask that periodically recomputes the public tag counts of every registered
 * project and stores them as a project resource. schedule starts one Timer whose first delay and
 * period both equal the configured update interval. Each run copies the project list under the
 * instance lock and builds an internal GET context per project. It then queries the public counts,
 * serializes them to UTF-8 bytes and looks the project's tag count entry up in its service
 * document. With no entry a new resource is created and registered; otherwise the stored bytes are
 * fetched and replaced with a PUT only when they differ. A failure for one project is logged and
 * the loop goes on to the next.
 */
package com.ibm.rdm.fronting.server.services.tags.internal;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.tagCount.TagCount;
import com.ibm.rdm.fronting.server.common.tagCount.TagCountUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.IPreAuthorizedHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.internal.TagCountServiceUtil;
import com.ibm.rdm.fronting.server.services.tags.TagCountService;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.ProjectResourceServiceUtil;
import com.ibm.rdm.fronting.server.util.ServiceDocumentUtil;
import com.ibm.team.jfs.app.http.util.HttpConstants;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.ProtocolVersion;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;

public class TagCountWorker extends TimerTask {
	
	/**
	 * The only instance, since the constructor is private. A TimerTask can be scheduled only once,
	 * so the timer null checks in schedule keep INSTANCE from being handed to a second Timer.
	 */
	public static final TagCountWorker INSTANCE = new TagCountWorker();

	/**
	 * Guards only timer creation; projectUrls is guarded separately by the instance monitor.
	 */
	private static Object key = new Object();
	
	protected Timer timer = null;
	
	/**
	 * Nothing in this class removes entries, so a registered project is recounted on every run
	 * from then on.
	 */
	private List<String> projectUrls = new ArrayList<String>();
	
	
	private TagCountWorker(){
		
	}
	
	private static Log logger = LogFactory.getLog(TagCountWorker.class);

	public void schedule(){
		// The unsynchronized check is a fast path, and the check is repeated under key so that two
		// concurrent first calls create one Timer. When tag counting is disabled nothing starts,
		// and a later call made after it is enabled starts the timer.
		if( timer == null 
				&& Config.getInstance().getRDMTagCountEnabled() ) {
			synchronized (key) {
				if( timer == null ) {
					timer = new Timer();
					// Timer takes milliseconds and uses fixed-delay scheduling. An interval of
					// 600000, for example, gives a first run after ten minutes and then a run
					// about every ten minutes.
					timer.schedule( 
							INSTANCE,
							Config.getInstance().getRDMTagCountUpdateInterval(),
							Config.getInstance().getRDMTagCountUpdateInterval() );
				}
			}
		}
	}
	
	public synchronized void addProjToList(String projUrl){
		// The linear contains check keeps each project in the list once, so each project is
		// counted once per run.
		if(projectUrls.contains(projUrl)){
			return;
		}else{
			projectUrls.add(projUrl);
		}
	}
	

	@Override
	public void run() {
		
		// The setting is checked on every run, so disabling it skips the work while the timer
		// keeps firing.
		if(!Config.getInstance().getRDMTagCountEnabled()){
			logger.debug("Tag counts service is not enabled");
			return;
		}
		
		//use the scheduler thread to run the tag count calculation
		HttpResponse response = new BasicHttpResponse(new BasicStatusLine(new ProtocolVersion("https",1,1),200,"OK"));
		HttpRequest request = new BasicHttpRequest(HttpConstants.HttpMethod.POST.toString(), Config.getInstance().getJFSServerURL());
		IInternalHttpServiceExecutionContext context = new InternalHttpExecutionContext(Activator.getInstance(),request,response,true);

		// The client service comes from this first context, built against the server URL, and is
		// reused for every project.
		IPreAuthorizedHttpClientWrapperService httpClientService = context.getService(IPreAuthorizedHttpClientWrapperService.class);
		
		// projectUrls is copied under the instance lock that addProjToList takes.
		List<String> urls;
		synchronized (this) {
			// The copy lets addProjToList go on during the slow loop below; projects added mid-run
			// are counted on the next run.
			urls = new ArrayList<String>(projectUrls);
		}
		logger.debug("Number of projects running the tag counts is: " +urls.size());
		for(String projUrl : urls){
			try {
				logger.debug("Running the tag counts query for project" +projUrl);
				// The URL has the form front-side URL, then "/", the tags service name, "/" and
				// the tag count service name.
				String tagCountsQueryUrl = Config.getInstance().getRDMFrontSideURL() 
														+"/"+ RRCConstants.Service.Tags.getName()+"/"+RRCConstants.Service.TagCount.getName();
				request = new BasicHttpRequest(HttpConstants.HttpMethod.GET.toString(),tagCountsQueryUrl);
				context = new InternalHttpExecutionContext(Activator.getInstance(),request,response,true);
				// Each project's context carries the project URL in an owning-context header and
				// an empty request parameter map.
				context.getRequest().setHeader("net.galbenia.jfs.owning-context", projUrl);
				request.getParams().setParameter("com.ibm.team.jfs.request.parameter.map", new HashMap<String,String[]>());
				
				/**
				 * Compute the public tag counts and insert or update into JFS
				 */
				TagCount tagCount = TagCountServiceUtil.queryForPublicTagCount(projUrl, context);
				String tagCountStr = TagCountUtil.serializeTagCount(tagCount);
				byte[] tagCountBytes = null;
				// The same UTF-8 bytes are used for the comparison with the stored copy and as the
				// upload body.
				tagCountBytes = tagCountStr.getBytes(CharSet.Utf8.toString());
				String tagCountsService = ServiceDocumentUtil.getProjectServiceDocument(projUrl, context);
				Map<String,String> services = null;
				String tagCountUrl = null;
				// A null service document leaves tagCountUrl null, so the create path is taken.
				if(tagCountsService != null){
					services = ServiceDocumentUtil.getProjectServiceMap(tagCountsService, context);
					tagCountUrl = services.get(RRCConstants.Service.TagCount.getDisplayName());
				}
				if( tagCountUrl == null ) //if there are no previous tag counts then create a new resource
				{
					createTagCountResource(context,httpClientService,projUrl,tagCountBytes);
				}else //update existing resource 
				{
					updateTagCountResource(context,httpClientService,projUrl,tagCountBytes,tagCountUrl);
				}
			}catch(Exception e){
				// The exception is caught per project, so one failing project does not stop the
				// others or cancel the timer.
				logger.error("Unable to calcuate tag count for "+projUrl, e);
			}
		}
	}

	private void updateTagCountResource(
			IInternalHttpServiceExecutionContext context,
			IPreAuthorizedHttpClientWrapperService httpClientService,
			String projUrl, byte[] tagCountBytes, String tagCountUrl)
			throws Exception, IOException {
		// The storage address is derived from the service-map URL, and both the GET and the PUT go
		// to it.
		String tagCountStorageUrl = TagCountServiceUtil.getLocation(tagCountUrl);
		boolean storeTagCount = true;
		HttpResponse response = null;
		
		/**
		 *This is the costly part of the code where it downloads the tag counts of the project and 
		 *then does a byte comparison.
		 */
		try {
			//check if the contents are the same then don't store
			response = httpClientService.getResource(tagCountStorageUrl,context.getRequest());
			// A write is skipped only when the response is 200 and its bytes match exactly. A null
			// response or any other status, such as 404, leaves storeTagCount true and the PUT
			// proceeds.
			if( response != null ) {
				if( response.getStatusLine().getStatusCode() == 200 ) {
					byte[] tempBytes = StreamUtil.toBytes( response.getEntity().getContent() );
					storeTagCount = !Arrays.equals(tempBytes, tagCountBytes);
				}
			}					
		}finally {
			// The fetched response is released in finally even when reading its content throws.
			if( response != null ) {
				httpClientService.finalizeResponse( response );
			}
		}

		if( storeTagCount ) {
			//store the tag count
			HttpResponse putResponse = null;
			try {
				putResponse = httpClientService.putResource(tagCountStorageUrl, tagCountBytes, tagCountBytes.length, HttpContentTypes.RRCTagCount.getMimeType(), context.getRequest());
				// A failed write is logged under TagCountService's logger rather than thrown, so
				// the run continues. Here success means 200, while creation below expects 201.
				if( putResponse == null || putResponse.getStatusLine().getStatusCode() != 200 ) {
					LogFactory.getLog(TagCountService.class).error("Unable to calcuate tag count for "+projUrl);
				}
			} finally {
				if( putResponse != null ) {
					httpClientService.finalizeResponse( putResponse );
				}
			}					
		}
	}

	private void createTagCountResource(IInternalHttpServiceExecutionContext context,
			IPreAuthorizedHttpClientWrapperService httpClientService,
			String projUrl,byte[] tagCountBytes)
			throws Exception {
		HttpResponse response = null;
		
		try {
			// The display name is passed as both the first and the second argument, and the
			// service map later looks the entry up by that display name.
			response = ProjectResourceServiceUtil.createAndRegisterProjectResource(RRCConstants.Service.TagCount.getDisplayName(),RRCConstants.Service.TagCount.getDisplayName(), projUrl, tagCountBytes, tagCountBytes.length, HttpContentTypes.RRCTagCount.getMimeType(), context);
			if( response == null || response.getStatusLine().getStatusCode() != 201 ) {
				LogFactory.getLog(TagCountService.class).error("Unable to calcuate tag count for "+projUrl);
			}
		} finally {
			if( response != null ) {
				httpClientService.finalizeResponse( response );
			}
		}
	}
}
