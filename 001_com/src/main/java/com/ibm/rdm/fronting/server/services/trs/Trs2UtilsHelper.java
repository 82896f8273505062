package com.ibm.rdm.fronting.server.services.trs;

import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.ServiceManager;
import com.ibm.rdm.fronting.server.concurrent.RRSConcurrency;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsService;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.services.vvc.IConfigurationCacheService;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.jfs.indexing.service.IHttpIndexingService;
import com.ibm.team.jfs.indexing.service.internal.task.LiveIndexAgent;
import com.ibm.team.repository.common.UUID;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Utility methods used by the TRS services. 
 */
public class Trs2UtilsHelper {
	
	/**
	 * Single shared instance; its thread pool is built when the class loads and lives until
	 * dispose is called.
	 */
	public static final Trs2UtilsHelper INSTANCE = new Trs2UtilsHelper(); 
	
    private static final int QUEUE_SIZE = 500;
	/**
	 * Thread pool used to post TRS events outside of the calling thread. 
	 */
	private ThreadPoolExecutor threadPool;
	
	private Trs2UtilsHelper() {
		// construct the thread pool for POSTing of TRS events
		int corePoolSize = Runtime.getRuntime().availableProcessors() * 2;
		threadPool = 
			new ThreadPoolExecutor(
					corePoolSize, corePoolSize, 60, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(QUEUE_SIZE), 
					RRSConcurrency.makeThreadFactory("TRSPoster[" + System.currentTimeMillis() + "]")); 
		// Core threads also stop after 60 idle seconds, so an idle pool holds no threads.
		threadPool.allowCoreThreadTimeOut(true); 
		// When all threads are busy and the queue is full, the submitting thread runs the task
		// itself. That blocks the caller, and it still holds this object's lock while it does.
		threadPool.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy() {
			@Override
			public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
				if (e.isShutdown())
					throw new RejectedExecutionException();
				super.rejectedExecution(r, e);
			}
		});
		
		// Paired with unregisterExecutor in dispose; keep both calls together.
		RRSConcurrency.registerExecutor(threadPool);
	}
	
	public void dispose() {
		// Interrupts running posts and drops queued ones, so events still in the queue are never
		// written.
		threadPool.shutdownNow();
		RRSConcurrency.unregisterExecutor(threadPool);
	}

	private static IConfigurationCacheService SERVICE_ConfigurationCache;
	public static IConfigurationCacheService getConfigService(){
		// Lazy lookup with no locking; concurrent first calls may each fetch the service, and the
		// last one stored wins.
		if(SERVICE_ConfigurationCache==null){
			SERVICE_ConfigurationCache = Activator.getInstance().getService(
					IConfigurationCacheService.class);
		}
		return SERVICE_ConfigurationCache;
	}

	private static IProjectTypeSystemProvider SERVICE_TSProvider;
	public static IProjectTypeSystemProvider getTSProvider(){
		if(SERVICE_TSProvider==null){
			SERVICE_TSProvider = Activator.getInstance().getService(
					IProjectTypeSystemProvider.class);
		}
		return SERVICE_TSProvider;
	}

	private static IProjectAreaService SERVICE_ProjectArea;
	public static IProjectAreaService getProjectService(){
		if(SERVICE_ProjectArea==null){
			SERVICE_ProjectArea = Activator.getInstance().getService(
					IProjectAreaService.class);
		}
		return SERVICE_ProjectArea;
	}

	/**
	 * @param objects - Object[] array (suitable for varargs function declarations of Strings) to convert to List<String>
	 * @return List<String> view over the supplied object[] 
	 */
	public static List<String> toList(Tracer _tracer, Object[] objects) {
		// Entries that are not Strings are logged and dropped, so the result can be shorter than
		// the input. A null element is logged as "null".
		List<String> strings = new ArrayList<String>(objects.length) ;
		for (Object o : objects) {
			if (! (o instanceof String)) {
				_tracer.error("Unexpected non-String Object in objects array: " + o); 
			} else {
				strings.add((String)o); 
			}
		}
		return strings; 
	}

	
	
	/*************************************************************************
	* SECTION: INDEXING SUPPORT
	*************************************************************************/

	// HTTP Indexing service.
	private IHttpIndexingService indexService = null;

	public IHttpIndexingService getIndexService() {
		// Looked up once and cached for the life of the singleton.
		if (indexService == null)
			indexService = ServiceManager.getService(this, IHttpIndexingService.class);
		return indexService;
	}
	
	//indexing agent for triples
	private LiveIndexAgent tripleIndex = null;
	
	public LiveIndexAgent getTripleIndex() {
		if (tripleIndex == null)
			tripleIndex = getIndexService().getLiveIndexAgent(2, null);
		return tripleIndex;
	}
		
	//indexing agent for text
	private LiveIndexAgent textIndex = null;
	
	public LiveIndexAgent getTextIndex() {
		if (textIndex == null)
			textIndex = getIndexService().getLiveIndexAgent(1, null);
		return textIndex;
	}
	
	
	/*************************************************************************
	 * SECTION: TRS APT PUBLISHING support 
	 *************************************************************************/
	
	/**
	 * @param toPublish the modification events to post to the TRS change log
	 * @return <code>true</code> if the modification events are successfully posted
	 */
	public synchronized boolean publishModifications(final List<ChangeLogEvent> toPublish) {
		
		// Null is an error (false). An empty list counts as success (true) and submits nothing.
		if (toPublish == null) {
			String msg = "Null argument for publishModifications";
			TrsLogger.error(msg); 
			return false; 
		}
		
		if (toPublish.isEmpty()) {
			String msg = "Empty list, nothing to post in TRS";
			TrsLogger.warn(msg); 
			return true; 
		}
		
		// True means the task was queued, not that the events are already in the change log.
		boolean status = true; 
		try {
			threadPool.submit(new Runnable() { // no result
				@Override
				public void run() {
					// now add the modification events to the change log
					TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish); 
					TrsLogger.warn(toPublish.size() + " modification events posted to TRS changelog");
				}
			});
		} catch (RejectedExecutionException e) {
			// False here means the events were written synchronously, not that they were lost.
			status = false; 
			TrsLogger.warn("Failed to submit TRS modifications task; executing directly"); 
			
			// now add the modification events to the change log
			TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish); 
			TrsLogger.warn(toPublish.size() + " modification events sync-posted to TRS changelog");
		}
		return status; 
	}
	
	/**
	 * delegate PUBLICATION of ModificationEvent
	 * @param versionedURL versioned resource
	 */
	public synchronized void publishModification(final String versionedURL) {
		try {
			threadPool.submit(new Runnable() { // no result
				@Override
				public void run() {
					modificationEvent(versionedURL);
					TrsLogger.warn("Modification event posted to TRS changelog for " + versionedURL);
				}
			});
		} catch (RejectedExecutionException e) {
			TrsLogger.warn("Failed to submit TRS modification event task; executing directly"); 
			modificationEvent(versionedURL);
			TrsLogger.warn("Modification event sync-posted to TRS changelog for " + versionedURL);
		}
		
	}

	/**
	 * Static synchronized, so it locks on the class, not the instance. Single-event posts are
	 * serialized among themselves, but not against the batch posts.
	 */
	private static synchronized void modificationEvent(final String versionedURL) {
		List<ChangeLogEvent> changeLogEvents = new ArrayList<ChangeLogEvent>(1);
		changeLogEvents.add(new ChangeLogEvent(ChangeLogEvent.EventType.MODIFICATION, versionedURL));
		TrsService.instance().trs20ChangeLogService().addChangeLogEvents(changeLogEvents);			
	}
	

	/**
	 * @param versionedURLs the urls to publish as deleted from TRS
	 * @return <code>true</code> if the delete events are successfully posted
	 */
	public synchronized boolean publishTRSDeleteEvents(final String[] versionedURLs) {
		
		TrsLogger.debug("Posting TRS delete events"); 

		// Only entries that pass checkVersionedURL become events; rejected ones are logged and
		// skipped.
		final List<ChangeLogEvent> toPublish = versionedURLsToChangeLogEvents(versionedURLs,ChangeLogEvent.EventType.DELETION);
		
		// Null comes back only when the array itself is null.
		if ( toPublish == null) {
			return false;
		}
		
		if (toPublish.isEmpty()) {
			return true; 
		}
		
		TrsLogger.warn( "Posting delete events on demand for urls list", toPublish);

		boolean status = true; 
		try {
			threadPool.submit(new Runnable() { // no result
				@Override
				public void run() {
					// now add the delete events to the change log
					TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish); 
					if (1 == toPublish.size()) {
						TrsLogger.warn("Delete event posted to TRS changelog for " + toPublish.get(0));
					} else {
						TrsLogger.warn(toPublish.size() + " delete events posted to TRS changelog");
					}
				}
			});
		} catch (RejectedExecutionException e) {
			status = false; 
			TrsLogger.warn("Failed to submit TRS deletions task; executing directly"); 
			
			// now add the delete events to the change log
			TrsService.instance().trs20ChangeLogService().addChangeLogEvents(toPublish); 
			if (1 == toPublish.size()) {
				TrsLogger.warn("Delete event sync-posted to TRS changelog for " + toPublish.get(0));
			} else {
				TrsLogger.warn(toPublish.size() + " delete events sync-posted to TRS changelog");
			}
		}
		return status; 
	}
	
	/**
	 * 
	 * @param versionedURLs
	 * @return <code>null</code> on errors or <br>
	 *         a possibly empty list of events for the valid given versionedURLs
	 */
	public static List<ChangeLogEvent> versionedURLsToChangeLogEvents(final String[] versionedURLs, ChangeLogEvent.EventType eventsType) {

		// The message names publishTRSDeleteEvents even when another event type is requested.
		if (versionedURLs == null) {
			String msg = "Null argument for publishTRSDeleteEvents";
			TrsLogger.error(msg); 
			return null; 
		}
		
		List<ChangeLogEvent> toPublish = new ArrayList<ChangeLogEvent>(versionedURLs.length);
		
		if (versionedURLs.length == 0) {
			String msg = "Empty list, nothing to delete from TRS";
			TrsLogger.warn(msg); 
			return toPublish; 
		}
		
		boolean status = true; 
		for (final String versionedURL : versionedURLs) {
			// Status is reset for each entry, so one bad URL skips only that entry, not the whole
			// batch.
			status = checkVersionedURL(versionedURL); 
			if (status)
				toPublish.add(new ChangeLogEvent(eventsType, versionedURL));
		}
		
		return toPublish;
	}


	private static boolean checkVersionedURL(String versionedURL) {
		if (CharUtil.isNullOrBlank(versionedURL)) {
			TrsLogger.error("Empty or null URL in the list to delete from TRS"); 
			return false; // skip this entry 
		}
		
		// A URL is kept only if it starts with this server's front-side URL.
		if (! versionedURL.startsWith(Config.getInstance().getRDMFrontSideURL())) {
			TrsLogger.error("URL to POST does not seem to point to this server: " + versionedURL); 
			return false; // skip this entry 
		}
		return true;
	}
	
	/**
	 * @param url - URL in the form of /slug/id/versionid, or <code>null</code>.
	 * @return the last path segment, or <code>null</code> if the url is <code>null</code>.
	 */
	public static String getSlug(String url) {
		if (url == null) {
			return null;
		}
		// "/slug/id/v3" gives "v3". A string without '/' is returned whole, and a trailing '/'
		// gives "".
		return url.substring(url.lastIndexOf('/')+1);
	}
	
	/**
	 * Decodes the URL as UTF-8 if decoding shortens it; otherwise returns it unchanged. 
	 */
	public static String decodeIfNeeded(String streamUrl) throws UnsupportedEncodingException {
		
		String decoded = 
				URLDecoder.decode(
			        streamUrl, 
			        CharSet.Utf8.getJavaNioCanonicalForm()); 
		
		// A shorter result means percent escapes were decoded, e.g. "a%20b" (5 chars) becomes "a
		// b" (3). A '+' turns into a space without changing the length, so in that case the input
		// comes back undecoded.
		if (decoded.length() < streamUrl.length()) {
			return decoded; 
		} else {
			return streamUrl;
		}
	}
	
	/**
	 * Close the specified objects if they implement {@link Closeable} or {@link AutoCloseable} interfaces and ignore the possible exceptions.
	 * @param objects the closeable resources to close
	 */
	public static void close(Object ... objects) {
		// Null elements fail both instanceof checks and are skipped. A close failure on one object
		// does not stop the others from being closed.
		for (Object o : objects) {
			try {
				if (o instanceof AutoCloseable) {
					((AutoCloseable) o).close();
				} else if (o instanceof Closeable) {
					((Closeable)o).close();
				}
			} catch (Exception e) {
				// ignore 
			}
		}
	}
	
	/** Sleep the specified number of milliseconds ignoring the interruption signal */
	public static void waitAsec(long ms) {
		try {
			// An interrupt ends the sleep early, and the method returns without rethrowing.
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// ignore 
		}
	}
	
	/**
	 * Extract zip archive to a temporary directory 
	 * @param zipFilePath - the path to the archive we want to extract
	 */
	public static File extract(String zipFilePath) throws IOException {
		File reportZip = new File(zipFilePath);
		final ZipInputStream zis = 
				new ZipInputStream(new FileInputStream(reportZip));
		try {
			// The temporary file serves only to find the temporary directory through its parent.
			File dummy = File.createTempFile(System.currentTimeMillis()+"",null);
			String tempDirPath = dummy.getParent();
			if(tempDirPath==null)
				throw new IOException("Cannot find the temporary directory through "+dummy.getAbsolutePath());
			if(!tempDirPath.endsWith(File.separator))
				tempDirPath+= File.separator;
			
			// The UUID gives each call its own directory under the temporary directory.
			final File zipDir = new File (tempDirPath+"zip"+ UUID.generate().toString());
			boolean created = zipDir.mkdir();
			// mkdir returning false is accepted if the directory already exists.
			if(!created && !zipDir.exists())
				throw new IOException("Cannot create "+zipDir+"; make sure DNG process can create folders and files in "+tempDirPath);
		
			ZipEntry entry;
			while((entry=zis.getNextEntry())!=null){
				try {
					//Ignore directories inside ZIP file
					if(entry.isDirectory()) continue;
					
					// Directory entries were skipped above, so only file entries reach this call.
					extractEntry(zipDir, entry, zis);
				} finally {
					// Runs even when extraction throws, so the stream is positioned for the next
					// entry.
					zis.closeEntry();
				}
			}
			
			return zipDir;
		} finally {
			// The archive stream is closed on both success and failure; close errors are ignored.
			close(zis);
		}
	}
	
	/**
	 * Extract the specified zip entry into the given extraction folder
	 */	
	private static void extractEntry(File extractionFolder, ZipEntry entry, ZipInputStream zis) throws IOException {
		String extractedFile = extractionFolder.getAbsolutePath(); 
		if(!extractedFile.endsWith(File.separator)) 
			extractedFile+= File.separator;
		// Only the last path segment of the entry name is used. All files land flat in one folder,
		// and entries with the same file name in different folders write to the same file.
		extractedFile += Trs2UtilsHelper.getSlug(entry.getName());
		FileOutputStream output = new FileOutputStream(extractedFile);
		try {
			byte[] buffer = new byte[1024 * 4];
			while(1==zis.available()){
				int read = zis.read(buffer, 0, buffer.length);
				if(read>0)
					output.write(buffer, 0, read);
			}
		} finally {
			output.close();
		}
	}
	
	private static final long SECOND = 1000; 
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;
	
	/**
	 * @param duration duration in milliseconds; values below one second are printed as milliseconds
	 * @return the human-readable duration
	 */
	public static String formatDuration(long duration) {
		// Every branch truncates: partial units are dropped, never rounded.
		if (duration < SECOND) {
			return String.format("%s ms", duration); 
		} else if (duration < MINUTE) {
			// 1500 ms prints "1 seconds"; the plural is fixed.
			return String.format("%s seconds", 1L * duration/SECOND); 
		} else if (duration < HOUR) {
			long millis = duration;
			long minutes = millis/MINUTE; 
			// 125000 ms gives 2 minutes 5 seconds.
			long seconds = (millis % MINUTE) / SECOND;
			return String.format("%s minutes %s seconds", minutes, seconds); 
		} else if (duration < DAY) {
			long millis = duration;
			long hours = millis/HOUR; 
			// 5400000 ms gives 1 hours 30 minutes.
			long minutes = (millis % HOUR) / MINUTE;
			return String.format("%s hours %s minutes", hours, minutes); 
		} else {
			long millis = duration;
			long days = millis/DAY; 
			long hours = (millis % DAY) / HOUR;
			// 90061000 ms gives 1 days 1 hours 1 minutes; the seconds are dropped.
			long minutes = ((millis % DAY) % HOUR) / MINUTE; 
			return String.format("%s days %s hours %s minutes", days, hours, minutes); 
		}
	}
}
