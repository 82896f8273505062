package com.ibm.rdm.web.htmlgen.convert;

import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.client.api.Repository.ExecuteListener;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.URLRedirector;
import com.ibm.rdm.ui.image.GraphicalViewerHandle;
import com.ibm.rdm.ui.image.ImageProvider;
import com.ibm.rdm.ui.utils.BaseDocumentUtil;
import com.ibm.rdm.web.htmlgen.cache.ConverterMultiRequestUtil;
import com.ibm.rdm.web.htmlgen.exceptions.ConversionException;
import com.ibm.rdm.web.htmlgen.templates.ResourceDiagramPageTemplate;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.Writer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.URIException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Base for a diagram rendered to a PNG image plus an HTML page. Instances are kept in a shared
 * in-memory map and also serialized to one file per LogicalResource under the cache directory.
 */
public abstract class ConvertedResource implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	private static final int CACHE_SIZE = 32;

	private static volatile File cacheDirectory;
	private static Log logger = LogFactory.getLog(ConvertedResource.class);
	
	private static final Pattern HTTPS_REPOSITORY_URL = Pattern.compile("https://.*?/.*?/"); //$NON-NLS-1$
	private static final Pattern HTTP_REPOSITORY_URL = Pattern.compile("http://.*?/.*?/"); //$NON-NLS-1$
	
	public final LogicalResource resource;
	
	/**
	 * a map between eTags and resource urls on the server
	 */
	private final Map<String, String> eTags = new HashMap();
	private transient Map<String,Long> permissionCache;
	/**Uses to determine if a HTTP GET of a resource returned 403 and is therefore not cachable*/
	private transient boolean cacheable;
	
	private String html;
	private byte[] image;
	/**
	 * Access-ordered eviction is not used; entries leave in insertion order. The check is size()
	 * >= CACHE_SIZE after the put, so at most 31 entries remain.
	 */
	private static final Map<LogicalResource, ConvertedResource> map = new LinkedHashMap<LogicalResource, ConvertedResource>()
	{
		protected boolean removeEldestEntry(Map.Entry<LogicalResource, ConvertedResource> eldest)
		{
			if (size() >= CACHE_SIZE) {
				return true;
			}
			return false;
		}
	};

	public ConvertedResource(LogicalResource resource)
	{
		this.resource = resource;
	}

	/**
	 * Both write methods synchronize on the instance, so a conversion and its staleness check
	 * never interleave with another request for the same resource.
	 */
	public synchronized void writeHTML(Repository repository, Writer writer, String user)
			throws Exception
	{
		convertConditionally(repository, user);
		
		writer.write(html);
	}

	public synchronized void writeImage(Repository repository, OutputStream os, String user)
			throws Exception
	{
		convertConditionally(repository, user);
		
		os.write(image);
	}

	/**
	 * Returns the shared instance for this request's logical resource. It is created from the disk
	 * cache or by content type when it is absent or not cacheable, so the result may be null for
	 * an unknown type.
	 */
	public static ConvertedResource forRequest(HttpServletRequest request)
	{
		synchronized (map) {
			LogicalResource key = LogicalResource.forRequest(request);
			ConvertedResource resource = map.get(key);
			// An entry whose last conversion saw a 403 is rebuilt on every request, so the
			// rendering for one user is never handed to another.
			if (resource == null || !resource.cacheable) {
				map.put(key, resource = create(key, request));
			}
			
			return resource;
		}
	}
	
	public static void setCacheDirectoryLocation(String cacheDirectoryLocation) {
		cacheDirectory = new File(cacheDirectoryLocation);
		try {
			if (!cacheDirectory.exists()) {
				cacheDirectory.mkdirs();
			}
		} catch (SecurityException e) {
			logger.error(Messages.bind(Messages.ConvertedResource_CREATE_CACHE_ERROR, cacheDirectory));
		}
	}

	public String getURL()
	{
		return resource != null ? resource.url : null;
	}

	private void convert(Repository repository)
			throws ConversionException
	{
		if(logger.isDebugEnabled()) logger.debug("Converting resource: " + getURL() ); //$NON-NLS-1$
		// The ETag map, output and cacheable flag are reset before the listener records the GETs
		// of this run. Leftover entries would otherwise be checked in isStale forever.
		this.eTags.clear();
		html = null;
		image = null;
		cacheable = true;
		GraphicalViewerHandle viewerHandle = createGraphicalViewerHandle();
		ExecuteListener l = new ExecuteListener() {

			public void handleExecute(HttpMethod method)
			{
				ConvertedResource.this.record(method);
			}
		};
	
		// Every HTTP method the repository executes during the conversion is recorded. The
		// listener is removed in finally so it cannot outlive this run.
		repository.getJFSRepository().addExecuteListener(l);
		try {

			if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " initializing graphical viewer handle"); //$NON-NLS-1$ //$NON-NLS-2$
			
			URLRedirector urlRedirector = ConverterURLRedirectorFactory.create(resource,
					repository);
			initGraphicalViewerHandle(viewerHandle, resource.url, urlRedirector);
			ImageProvider provider = createImageProvider();
			
			Dimension size = resource.size;
			if(size.isEmpty()) // null indicates to just give the default size
				size = null;
			if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " generating image"); //$NON-NLS-1$ //$NON-NLS-2$
			ImageData imageData = generateImage(provider, viewerHandle, size);
			image = encodeImage(imageData);
			if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " generating HTML"); //$NON-NLS-1$ //$NON-NLS-2$
			html = generateHTML(repository, viewerHandle, imageData.width, imageData.height);
			// The instance is written to disk only when no request returned 403. Otherwise the
			// file would serve content the next user may not be allowed to see.
			if (cacheable) {
				if(logger.isInfoEnabled()) logger.info("Resource: " + resource.url + " persisted to converter cache with filename: " + hashCode()); //$NON-NLS-1$ //$NON-NLS-2$
				persist();	
			}
			else {
				if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " was not cacheable"); //$NON-NLS-1$ //$NON-NLS-2$
			}
		} catch (Exception e) {
			logger.error(Messages.bind(Messages.ConvertedResource_EXCEPTION, getURL())); 
			e.printStackTrace();
			throw new ConversionException(e);
		} finally {
			if (viewerHandle != null && viewerHandle.getGraphicalViewer() != null) {
				viewerHandle.dispose();
			}
			repository.getJFSRepository().removeExecuteListener(l);
		}
	}

	
	/**
	 * Persist the ConvertedResource to disk
	 */
	private void persist() {
		File file = resource.getFile();
		try {
			FileOutputStream fos = new FileOutputStream(file);
			try {
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				oos.writeObject(this);
				oos.flush();
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			logger.error(Messages.bind(Messages.ConvertedResource_EXCEPTION, getURL()));
			e.printStackTrace();
		}
	}


	abstract GraphicalViewerHandle createGraphicalViewerHandle();

	abstract ImageProvider createImageProvider();

	abstract void initGraphicalViewerHandle(GraphicalViewerHandle handle, String resourceURL,
			URLRedirector urlRedirector);

	abstract ImageData generateImage(ImageProvider provider, GraphicalViewerHandle viewerHandle,
			Dimension size);

	private String generateHTML(Repository repository, GraphicalViewerHandle viewerHandle,
			int width, int height)
	{
		ResourceDiagramPageTemplate template = ResourceDiagramPageTemplate.create(null);
		final Set<String> embedList = new HashSet<String>();
		boolean isSecure = getURL().startsWith("https"); //$NON-NLS-1$
		Matcher m = isSecure ? HTTPS_REPOSITORY_URL.matcher(getURL()) : HTTP_REPOSITORY_URL.matcher(getURL());
		// Use a simple match, an exception would be thrown if there's no match.
		m.find();

		String filename = m.group() + Messages.ConvertedResource_RENDER_URI
				+ resource.queryString + Messages.ConvertedResource_ACCEPT_PRIVATE;
		
		template.setImageFilename(filename);
		
		template.setSuppressCommeningDivCreation(resource.suppressCommenting);
		template.setImageDimensions(width, height);
		template.setEmbedList(embedList);
		
		String htmlStr = template.generate(viewerHandle);
		
		try{
			// In order to reduce the amount of requests to the server, perform a multiHEAD request to the server passing in all of the 
			// embedded URLs that will appear in the image. The results will be used to obtain the Revision information for these resources.
			Map<String, Resource> results = ConverterMultiRequestUtil.executeMultiHeadRequest(repository.getJFSRepository(), embedList); 
			// Generate the ETag map
			Map<String,String> revisionMap = ConverterMultiRequestUtil.generateRevisionMap(results);	
			// Add revision mappings to the ETag map
			this.eTags.putAll(revisionMap);
		}
		catch(IOException e){
			logger.error(Messages.bind(Messages.ConvertedResource_EXCEPTION, getURL()));
			e.printStackTrace();
		}
	
		return htmlStr;
	}

	/**
	 * Returns true when the HTML was never built, when embeds became inaccessible or deleted, or
	 * when any ETag changed. A positive result is remembered per user for 2 seconds, so checks
	 * within that window skip the server.
	 */
	private boolean isStale(Repository repository, String user)
			throws ConversionException
	{
		if(logger.isDebugEnabled()) logger.debug("Checking if resource: " + resource.url + " is stale in cache"); //$NON-NLS-1$ //$NON-NLS-2$
		if (html == null) {
			if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " was not in cache"); //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}

		Long timestamp = getPermissionCache().get(user);
		if (timestamp != null && timestamp > System.currentTimeMillis()) {
			if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " found in permission cache"); //$NON-NLS-1$ //$NON-NLS-2$
			return false;
		}

		boolean checkFailed = false;
		try {
			if(logger.isDebugEnabled()) logger.debug("Getting eTag information for resource: " + resource.url); //$NON-NLS-1$ 
			// In order to reduce the amount of requests to the server, perform a multiHEAD request to the server passing in all of the 
			// embedded URLs that will appear in the image. The results will be used to obtain the Revision information for these resources.
			Map<String, Resource> results = ConverterMultiRequestUtil.executeMultiHeadRequest(repository.getJFSRepository(), eTags.keySet());
			Map<String,String> revisionMap = ConverterMultiRequestUtil.generateRevisionMap(results);
			
			// If the results from the multiHEAD request gave us a Revision for each of the URLs that we are interested in.
			if(revisionMap.size() == eTags.size()){
				List<String> unauthorizedList = ConverterMultiRequestUtil.generateUnauthorizedURLsList(results);
				// If the unauthorized list isn't null or empty, then we know that the user making the MultiHEAD request has access to some of the embeds.
				// and no longer does. The converted resouce is considered stale; regardless of what the revision mappings show.
				if(unauthorizedList != null && !unauthorizedList.isEmpty()){
					if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " has embeds that this user doesn't have permissions to view"); //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				
				List<String> removedList = ConverterMultiRequestUtil.generateDeletedURLsList(results);
				// If the removed list isn't null or empty, then we know that some of the embeds on the diagram have been removed.
				// The converted resource is considered stale.
				if(removedList != null && !removedList.isEmpty()) {
					if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " has embeds that have been removed."); //$NON-NLS-1$ //$NON-NLS-2$
					return true;
				}
				
				// Compare the list of eTags from the reduced request against the cached eTag values for each of the embedded resources.
				// If there is a difference, then we know that the resource underneath has changed and should be considered stale.
				for(String url : revisionMap.keySet()){
					String etag = revisionMap.get(url);
					// revisionMap has the same size as eTags, but its keys are not proven to be
					// eTags keys. A URL missing from eTags throws NullPointerException here, which
					// becomes a ConversionException.
					if (etag == null || eTags.get(url).equals(etag) == false) {
						if(logger.isDebugEnabled()) logger.debug("eTags for URL: " + url + " were stale"); //$NON-NLS-1$ //$NON-NLS-2$
						return true;
					}
				}
			}
			// The user making this request does not have permissions on 1 or many embedded resource(s). The converted resource
			// is considered stale.
			else if(revisionMap.size() < eTags.size()){
				if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " has embeds that this user doesn't have permissions to view"); //$NON-NLS-1$ //$NON-NLS-2$
				return true;
			}
			if(logger.isDebugEnabled()) logger.debug("Resource: " + resource.url + " cache entry is still fresh"); //$NON-NLS-1$ //$NON-NLS-2$
		} catch (Exception e) {
			checkFailed = true;
			logger.error(Messages.bind(Messages.ConvertedResource_EXCEPTION, getURL()));
			e.printStackTrace();
			throw new ConversionException(e);
		} finally {
			// The timestamp is stored even when the check returns true because the entry is stale.
			if (!checkFailed) {
				getPermissionCache().put(user, System.currentTimeMillis() + 2000);
			}
		}

		return false;
	}

	/**
	 * The cache is transient and built lazily, so an instance read back from disk starts with an
	 * empty permission cache. It holds at most CACHE_SIZE users.
	 */
	private Map<String,Long> getPermissionCache() {
		if (permissionCache == null) {
			permissionCache = new LinkedHashMap()
			{
				protected boolean removeEldestEntry(Map.Entry eldest)
				{
					if (size() > CACHE_SIZE) {
						return true;
					}
					return false;
				}
			};
		}
		return permissionCache;
	}

	/**
	 * A 403 on any request makes the whole conversion non-cacheable. Other responses contribute
	 * their ETag, keyed by the full request URI.
	 */
	private void record(HttpMethod method) {
		try {
			String url = method.getURI().getURI();
			if (method.getStatusCode() == 403) {
				cacheable = false;
			}else {
				Header etagHeader = method.getResponseHeader("ETag"); //$NON-NLS-1$
				if (etagHeader != null) {
					String etag = etagHeader.getValue();
					eTags.put(url, etag);
				}
			}
		} catch (URIException e) {
			e.printStackTrace();
		}
	}
	
	private void convertConditionally(Repository repository, String user)
			throws Exception
	{
		if (isStale(repository, user)) {
			convert(repository);
		}
	}

	/**
	 * The disk copy is used only if its key equals the requested one, because a hash collision can
	 * map two keys to the same file name. If the copy is unreadable, a new instance is built.
	 * Unknown MIME types return null.
	 */
	private static ConvertedResource create(LogicalResource key, HttpServletRequest request)
	{
		String type = request.getParameter(Messages.ConvertedResource_CONTENT_TYPE_PARAM);

		type = BaseDocumentUtil.getContentType(type).getId();
		MimeType mimeType = MimeTypeRegistry.findMimeTypeForMimeTypeString(type);

		File file = key.getFile();
		
		if (file.exists()) {
			ObjectInputStream ois = null;
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				ois = new ObjectInputStream(fis);
				ConvertedResource obj = (ConvertedResource)ois.readObject();
				if(obj.resource.equals(key))
					return obj;
			} catch (FileNotFoundException e) {
				//Shouldn't never happen since we know the file exists
				throw new RuntimeException(e);
			} catch (ClassNotFoundException e) {
				//Shouldn't never happen since we know the object exists
				throw new RuntimeException(e);
			} catch (Exception e) {
				// Most likely the file got corrupted. Just keep going...
				e.printStackTrace();
				//Fall-through
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		
		if (mimeType == MimeTypeRegistry.SKETCH) {
			return new ConvertedSketch(key);
		}
		if (mimeType == MimeTypeRegistry.PART) {
			return new ConvertedPart(key);
		}
		if (mimeType == MimeTypeRegistry.STORY) {
			return new ConvertedStoryboard(key);
		}
		if (mimeType == MimeTypeRegistry.FLOW) {
			return new ConvertedScreenflow(key);
		}
		if (mimeType == MimeTypeRegistry.USECASE_DIAGRAM) {
			return new ConvertedUseCase(key);
		}
		if (mimeType == MimeTypeRegistry.PROCESS) {
			return new ConvertedProcessDiagram(key);
		}
		return null;
	}

	/**
	 * The logical screen size is set to the image size so the saved PNG is exactly width by
	 * height.
	 */
	private static byte[] encodeImage(ImageData data)
	{
		ImageLoader imageLoader = new ImageLoader();
		imageLoader.data = new ImageData[] { data };
		imageLoader.logicalScreenWidth = data.width;
		imageLoader.logicalScreenHeight = data.height;

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		imageLoader.save(os, SWT.IMAGE_PNG);
		return os.toByteArray();
	}

	/**
	 * Cache key for one rendering. equals and hashCode both cover url (which carries the
	 * revision), size, index, suppressCommenting, reviewUri and snapshotUri. Because the query
	 * string is excluded, requests that differ only in other parameters share an entry.
	 */
	protected static class LogicalResource implements Serializable
	{
	    final String revision;	
		final String url;
		final String queryString;
		final Dimension size;
		final int index;
		final boolean suppressCommenting;
		final String reviewUri;
		final String snapshotUri;

		private LogicalResource(String url, String queryString, String revision, Dimension size,
				int index, boolean suppressCommenting, String reviewUri, String snapshotUri)
		{
			// Adding the revision as a query parameter prevents two LogicalResources
			// from being considered equal if a different revision is used.
			this.url = url + "?"  + Messages.ConvertedResource_REVISION_PARAM + "=" + revision;
			this.revision = revision;
			this.queryString = queryString;
			this.size = size;
			this.index = index;
			this.suppressCommenting = suppressCommenting;
			this.reviewUri = reviewUri;
			this.snapshotUri = snapshotUri;
		}
		
		public File getFile()
		{
			// The file name is the hash code, so equal keys map to the same file and colliding
			// keys overwrite each other's file.
			return new File(cacheDirectory, String.valueOf(hashCode()));
		}

		/**
		 * Does not compare contentType because different content types should
		 * be equal.
		 */
		public boolean equals(Object obj)
		{
			if (obj instanceof LogicalResource) {
				LogicalResource resource = (LogicalResource) obj;
				/* URL already contains the revision so don't compare that one if different */
				if (resource.url.equals(this.url) && 
					resource.size.equals(this.size) && 
					resource.index == this.index &&
					resource.suppressCommenting == this.suppressCommenting)
					if(reviewAndBaselineMatches(resource))
						return true;
				return false;
			}
			return false;
		}

		private boolean reviewAndBaselineMatches(LogicalResource resource) {
			boolean reviewsMatch;
			// Two null URIs match, while null and non-null do not.
			if (resource.reviewUri == this.reviewUri) 
				reviewsMatch = true;
			else
				reviewsMatch = (this.reviewUri != null && this.reviewUri.equals(resource.reviewUri));
			
			boolean baselinesMatch;
			if (resource.snapshotUri == this.snapshotUri) 
				baselinesMatch = true;
			else
				baselinesMatch = (this.snapshotUri != null && this.snapshotUri.equals(resource.snapshotUri));
			
			if (reviewsMatch && baselinesMatch)
				return true;
			else
				return false;
		}

		public int hashCode()
		{
			/* Append the revision, review and snapshot URIs to the url, this
			   allows us to distinguish between two resources using the same URL
			   at different points in history */
			String urlString = url;
			
			if(this.revision != null)
				urlString = urlString + this.revision;

			if (this.reviewUri != null)
				urlString = urlString + this.reviewUri;
			
			if (this.snapshotUri != null)
				urlString = urlString + this.snapshotUri;
			
			// For example, index 2 with commenting on adds 94 + 41 to the URL and size hashes.
			return urlString.hashCode() + index * 47 + size.hashCode() + (suppressCommenting ? 0 : 41);
		}

		public static LogicalResource forRequest(HttpServletRequest request)
		{
			String url = request.getParameter(Messages.ConvertedResource_RESOURCE_PARAM);
			String widthString = request.getParameter(Messages.ConvertedResource_WIDTH_PARAM);
			String heightString = request.getParameter(Messages.ConvertedResource_HEIGHT_PARAM);
			// A 0x0 size means the default size. It becomes null in convert.
			Dimension size = new Dimension(0, 0);
			if (widthString != null) {
				// If width is present, height must also be present, or parseInt throws
				// NumberFormatException.
				size = new Dimension(Integer.parseInt(widthString), Integer
						.parseInt(heightString));
			}
			int index = 0;
			if (request.getParameter(Messages.ConvertedResource_FRAME_INDEX_PARAM) != null) {
				index = Integer.parseInt(request.getParameter(Messages.ConvertedResource_FRAME_INDEX_PARAM));
			}
			String reviewUri = request.getParameter("reviewUri"); //$NON-NLS-1$
			String revision = request.getParameter(Messages.ConvertedResource_REVISION_PARAM);
			String snapshotUri = request.getParameter("snapshotUri"); //$NON-NLS-1$
			boolean suppressCommenting = false;
			if (request.getParameter(Messages.ConvertedResource_SUPPRESS_COMMENT_DIV) != null) {
				suppressCommenting = Boolean.parseBoolean(request.getParameter(Messages.ConvertedResource_SUPPRESS_COMMENT_DIV));
			}

			return new LogicalResource(url, request.getQueryString(), revision, size, index,
					suppressCommenting, reviewUri, snapshotUri);
		}

	}
}
