/*
 * Drives one conversion. It registers a temporary repository client, authenticated either by OAuth
 * cookies or by delegated authentication, and builds a resource URI that carries the revision. It
 * then hands that URI to the sketch or BAW diagram generator chosen by content type, and the
 * finally block tears the client down afterwards. Callers set every parameter through the
 * constructor and then call generateResourceFiles, which derives the three output paths.
 * Permission errors pass through unchanged, and other failures reach the caller as IOException.
 */
package com.ibm.rdm.web.htmlgen;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.impl.Factory;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.httpclient.Cookie;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.emf.common.util.URI;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;

public class ResourceHtmlGenerationManager {

	/**
	 * Created once during class initialisation and shared by all instances.
	 */
	static public final Display display = PlatformUI.createDisplay();
	
	/**
	 * Used as the source name in the debug log calls.
	 */
	public static final String CLASS_NAME = ResourceHtmlGenerationManager.class.getName();

	private ConverterCredentials converterCredentials;
	private String delegateHeader;
	private String originatingUserId;
 	private String originatingUserPassword;
 	
	// resource(s) and related stuff to generate html/png for.
 	private String resourceURL;
	private String revision;
	private String reviewId; 
	private String reviewRevision; 
	private String projectURL;
	private String baselineId; 
	private String contentType;
	private String baseName;
	private String directory;
	
	private int storyboardFrameIndex;
	private Dimension size;
	private boolean doSuppressCommentingDivCreation;

	
	/**
	 * Only stores the values; nothing is checked until generation runs. The storyboard frame index
	 * is used only for sketch-type content.
	 */
	public ResourceHtmlGenerationManager(ConverterCredentials converterCredentials, String delegateHeader, String originatingUserId, String originatingUserPassword, String resourceURL, String revision, 
			 String contentType,int storyboardFrameIndex,String reviewId, String reviewRevision, String projectURL, String baselineId, Dimension size,  boolean doSuppressCommentingDivCreation, String directory, String baseName) {
		this.converterCredentials = converterCredentials;
		this.delegateHeader = delegateHeader;
		this.originatingUserId = originatingUserId;
		this.originatingUserPassword = originatingUserPassword;
		this.resourceURL = resourceURL;
		this.revision = revision;
		this.reviewId = reviewId;
		this.reviewRevision = reviewRevision;
		this.projectURL = projectURL;
		this.baselineId = baselineId;
		this.contentType = contentType;
		
		this.storyboardFrameIndex=storyboardFrameIndex;
		
		this.size = size;
		this.directory=directory;
		this.baseName=baseName;
		this.doSuppressCommentingDivCreation=doSuppressCommentingDivCreation;
	}

	/**
	 * Any failure other than a permission error is logged and rethrown as an IOException, so callers
	 * see when no files were written.
	 */
	public void generateResourceFiles() throws ResourcePermissionException, IOException {
		try {
			// form filenames based on directory and root
			String filenameWithoutExtension = directory+ "/" + baseName;
			String htmlFilename =  filenameWithoutExtension + ".html";
			String imageFilename =  filenameWithoutExtension + ".png";
			String modelPropsFilename =  filenameWithoutExtension +".properties";


			// now generate html and image
			generateHtmlAndImageFiles(htmlFilename, imageFilename, modelPropsFilename);
		} catch (ResourcePermissionException e) {
			// Caught before the generic handler so that permission errors are not wrapped.
			throw e;
		} catch (IOException e) {
			// generateHtmlAndImageFiles has logged it already
			throw e;
		} catch (Exception e) {
			Activator.log(Messages.ResourceHtmlGenMgrGenError, e, IStatus.ERROR);
			throw new IOException(e.toString(), e);
		} 
	}
	
	/**
	 * True for the two types that BAWDomainHtmlGenerator has handles and providers for.
	 */
	private boolean isBAWDomainDiagramContentType() {
		if (contentType.equals(MimeTypeRegistry.USECASE_DIAGRAM.getMimeType()) ||
				contentType.equals(MimeTypeRegistry.PROCESS.getMimeType())) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The sketch test runs first in the dispatch below.
	 */
	private boolean isSketchDomainDiagramContentType() {
		if (contentType.equals(MimeTypeRegistry.SKETCH.getMimeType()) ||
				contentType.equals(MimeTypeRegistry.PART.getMimeType()) ||
				contentType.equals(MimeTypeRegistry.FLOW.getMimeType()) ||
				contentType.equals(MimeTypeRegistry.STORY.getMimeType())) {
			return true;
		} else {
			return false;
		}
	}
		
	private void generateHtmlAndImageFiles(String htmlFilename, String imageFilename, String modelPropsFilename) throws ResourcePermissionException, IOException {
		RepositoryList repoList = RepositoryList.getInstance();
		// The same name is passed to removeRepository in the finally block, so the registration
		// lasts only for this run.
		String repoName = "jrsrepohtmlgen";
		URL serverURL = converterCredentials.getServerURL();
		// The client starts at the credentials' server URL; the functional-user path later
		// replaces it with the configured repository URL.
		Repository repository = Factory.createRepository(repoName, null, serverURL);
		
		try {
			// The enum decides the cast, so the credentials object must be the subclass that
			// matches its type.
			if (converterCredentials.getAuthorizationType() == ConverterCredentials.AuthorizationType.OAUTH) 
				setRepositoryToUseOAuth(repository, (ConverterCredentials.OAuthCredentials)converterCredentials);
			else 
				setRepositoryToUseFunctionalUser(repository, (ConverterCredentials.FunctionalUserCredentials)converterCredentials);
			repoList.setDefaultRepository(repository);	
			repoList.addRepository(repository);
	
			// With resourceURL "R" and revision "3", the URI is "R?revision=3".
			URI uri = URI.createURI(resourceURL + "?revision="+revision);
	
			if (Platform.inDebugMode()) {
				Activator.log(CLASS_NAME, "generateHtmlAndImageFiles", "Will try to fetch and convert "+ uri);
			}
			if ((isSketchDomainDiagramContentType())) {
				//delegate to the sketch domain converter
				SketchDomainHtmlGenerator generator = new SketchDomainHtmlGenerator(uri, revision, contentType, reviewId, reviewRevision, projectURL, baselineId);
				// Only the sketch generator takes a frame index.
				generator.setStoryboardFrameIndex(storyboardFrameIndex);
				generator.generateFiles(converterCredentials, htmlFilename, imageFilename, modelPropsFilename, size, doSuppressCommentingDivCreation);
	
				if (Platform.inDebugMode()) {
					Activator.log(CLASS_NAME, "generateHtmlAndImageFiles", "Done with html/image generation for "+ uri);
				}
			} else if (isBAWDomainDiagramContentType()) {
				//delegate to the bawdomain converter
				BAWDomainHtmlGenerator generator = new BAWDomainHtmlGenerator(uri, revision, contentType, reviewId, reviewRevision, projectURL, baselineId);
				generator.generateFiles(converterCredentials, htmlFilename, imageFilename, modelPropsFilename, size, doSuppressCommentingDivCreation);
	
				if (Platform.inDebugMode()) {
					Activator.log(CLASS_NAME, "generateHtmlAndImageFiles", "Done with html/image generation for "+ uri);
				}
			} else {
				// An unsupported type is only logged, so generateResourceFiles returns normally
				// without writing any files.
				final String msg = NLS.bind(Messages.ResourceHtmlGenMgrImageGenError, contentType);
				Activator.log(msg, null, IStatus.ERROR);
			}
		} catch (ResourcePermissionException e) {
			throw e;
		} catch (Exception e) {
			// Other exceptions are logged here and passed on to generateResourceFiles as IOException.
			Activator.log(e);
			// An IOException is rethrown as it is; anything else is wrapped with its toString as
			// the message.
			throw e instanceof IOException ? (IOException) e : new IOException(e.toString(), e);
		} finally {
			// shut down the connection managers so no threads keep running
			// after the converter finishes
			cleanupRepository(repository);
			repoList.removeRepository(repoName);
		}
	}

	/**
	 * Shuts down both the repository's own HTTP client and its JFS repository client, each only
	 * when present.
	 */
	private void cleanupRepository(Repository repository) {
		HttpClient httpClient = repository.getHttpClient();
		if (httpClient != null)
			cleanupHttpClient(httpClient);

		com.ibm.rdm.client.api.Repository jfsRepository = repository.getJFSRepository();
		if (jfsRepository != null) {
			httpClient = jfsRepository.getHttpClient();
			if (httpClient != null)
				cleanupHttpClient(httpClient);
		}
	}

	private void cleanupHttpClient(HttpClient httpClient) {
		HttpConnectionManager httpConnectionManager = httpClient.getHttpConnectionManager();
		// Only multithreaded managers are shut down; any other kind of manager is left as it is.
		if (httpConnectionManager != null && httpConnectionManager instanceof MultiThreadedHttpConnectionManager) {
			((MultiThreadedHttpConnectionManager) httpConnectionManager).shutdown();
		}
	}

	private void setRepositoryToUseFunctionalUser(Repository repository,
			ConverterCredentials.FunctionalUserCredentials functionalUserCredentials) throws IOException {
		// User id, password and repository URL come from the properties file, not from the
		// credentials object passed in.
		final String dauserid = Activator.ComposerWebProperties.getProperty("com.ibm.rdm.web.dauserid");
		final String dapassword = Activator.ComposerWebProperties.getProperty("com.ibm.rdm.web.dapassword");
		final String jrsrepo = Activator.ComposerWebProperties.getProperty("com.ibm.rdm.web.jrsrepo");
		
		repository.setUserId(dauserid);
		// A malformed or missing property raises MalformedURLException, an IOException, which
		// reaches generateResourceFiles without being wrapped.
		repository.setURL(new URL(jrsrepo));
		repository.setPassword(dapassword);
		// The header supplied to the constructor names the user the service account acts for.
		repository.setDelegatedAuthentication(true);			
		repository.setDelegateHeader(delegateHeader);
	}

	private void setRepositoryToUseOAuth(Repository repository, ConverterCredentials.OAuthCredentials oauthCredentials) {
		// Replaces the JFS client's state with a fresh one that holds only the two token cookies.
		HttpClient httpClient = repository.getJFSRepository().getHttpClient();			
		HttpState state = new HttpState();			
		String oauthToken = oauthCredentials.getOauthToken();
		String requestTokenSecret = oauthCredentials.getRequestTokenSecret();
		
		String domain = repository.getUrl().getHost();
		// No expiry makes these session cookies, and the secure flag limits them to secure
		// connections under the RRS path.
		Cookie cookie1 = new Cookie(domain, "jfs-oauth-access-token0", oauthToken, ConverterCredentials.RRS_PATH, null, true);				
		Cookie cookie2 = new Cookie(domain, "jfs-oauth-access_token-secret0", requestTokenSecret, ConverterCredentials.RRS_PATH, null, true);
		
		state.addCookie(cookie1);				
		state.addCookie(cookie2);				
		httpClient.setState(state);
	}

}
