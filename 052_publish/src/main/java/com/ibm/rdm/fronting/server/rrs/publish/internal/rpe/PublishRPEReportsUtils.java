package com.ibm.rdm.fronting.server.rrs.publish.internal.rpe;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.client.api.BaseJenaServiceClient;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.jena.core.RRMRequirements;
import com.ibm.rdm.fronting.server.common.jena.core.RRMType;
import com.ibm.rdm.fronting.server.common.jena.core.RRMWrapperResource;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.internal.IHttpClientWrapperService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.ServiceBase;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.DocumentConverterPostRequest;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystem;
import com.ibm.rdm.fronting.server.services.types.IProjectTypeSystemProvider;
import com.ibm.rdm.fronting.server.util.BookmarkUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.team.jfs.app.RestService;
import com.ibm.team.jfs.app.oauth.OAuthAccessToken;
import com.ibm.team.repository.common.FileLocator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.galbenia.ajax.service.sso.CookieFilter;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.osgi.util.NLS;

/**
 * Utilities for creating the RRDG request from the output
 */
public class PublishRPEReportsUtils {
	/** Empty string */
	private static final String EMPTY_STR = "";
	/** Temporary directory for storing the output files and configuration resources */ 
	private static String tempFolder = null;
	/** Directory for storing the output files */
	private static final String TEMP_FOLDER = "rrc_reports";

	/**
	 * The location of the reports within JFS. This is the folder where to store the report files.
	 */
	private static final RRCConstants.Service ReportsLocation = RRCConstants.Service.Internal;
	
	/** Configuration files to be copied to the temporary folder. */
	private static final String[] CONFIG_FILES = new String[]{
		"log4j_linux.properties",
		"log4j.properties",
		"RPEColorThemes.xml",
		"rpeconfig.xml",
		"RPEElementsDefinitions.xml",
		"RPEElementsRules.xml",
		"RPESnippets.xml" 
	};

	private static final int UTILS_FILES_ROOT = 4;
	/** Utility files and folders to be copied to the temporary folder; folder entries end with "/". */
	private static final String[] UTILS_FILES = new String[]{
		"publish.bat",
		"template.dta",
		"word/",
		"word/insertOLEs.txt",
		"word/rpe.dot",
		"word/rpe_signed.dot",
		"word/runmacro.vbs",
		"word/updateFields.txt",
		"word/updateTablesOfFigures.txt",
		"word/macros/",
		"word/macros/insertOLEs.txt",
		"word/macros/updateTOCs.txt",
		"word/macros/updateFields.txt",
		"word/macros/updateTablesOfFigures.txt",
		"html/", 
		"html/script.css",
		"html/script.js",
	}; 
	/**
	 * Gets the oauth cookies for the user in the context, so they can be used to consume
	 * RRCG restricted server services.
	 */
	public static String getOAuthCookies(IInternalHttpServiceExecutionContext context) {
		// The OAuth token comes from the incoming request, so the cookies act on behalf of the
		// requesting user.
		IInternalExecutionService _internalExecutionService = context.getService(IInternalExecutionService.class);
		OAuthAccessToken oauthtoken = _internalExecutionService.getAccessTokenFromRequest(
				context.getRequest());
		
        StringBuffer sb = new StringBuffer();
        
        // Token cookies are added only when both token and secret are non-empty; otherwise only
        // the filtered session cookies are returned.
        if (oauthtoken != null && !oauthtoken.token.equals(EMPTY_STR) && !oauthtoken.secret.equals(EMPTY_STR)) {
        	sb.append("jfs-oauth-access-token" + "0");
            sb.append("="); sb.append(oauthtoken.token);
            sb.append(";");
            sb.append("jfs-oauth-access_token-secret" + "0");
            sb.append("="); sb.append(oauthtoken.secret);
            PublishService.logger.debug("OAuth cookies for RRDG created");
        } else {
        	PublishService.logger.info(PublishMessages.RRDG_Request_UnableTeRetrieveOAuth);
        }
        
        // Add session cookies in
        Header cookie = context.getRequest().getFirstHeader("Cookie");
        String filtered = "";
        if (cookie != null) {
        	filtered = CookieFilter.getInstance().filter(
                    context.getRequest().getRequestLine().getUri(), cookie.getValue());
        	PublishService.logger.debug("Cookies header filtered");
        } else {
        	PublishService.logger.debug("No cookies header found");
        }
        
        // The separator is always added, so the result starts with ";" when no OAuth token was
        // found, and ends with ";" when there is no Cookie header.
        return sb.toString() + ";" + filtered; 
	}
	
	/**
	 * Deletes the downloaded file
	 */
	public static void deleteDownloadedFile(String location) {
		File f = new File(location);
		
		// These checks only log; deletion is still attempted, and its result is logged below.
		if (!f.exists()) {
			PublishService.logger.debug("Delete: no such file or directory:" + location);
        }
 
        if (!f.canWrite()) {
        	PublishService.logger.debug("Delete: write protected: " + location);
        }
 
        // Children are deleted first because File.delete fails on a non-empty directory.
        if (f.isDirectory()) {
            // listFiles can return null for an unreadable directory.
            for (File child : f.listFiles()) {
            	deleteDownloadedFile(child.getAbsolutePath());
            }
        }
 
        boolean success = f.delete();
        if (success == false) {
        	PublishService.logger.debug("Delete: deletion failed on file " + location);
        } else {
        	PublishService.logger.debug("Delete: file " + location + " deleted");
        }
	}
	
	/**
	 * Obtains the temporary folder used for the report files.
	 * 
	 * The folder is based on the java.io.tmpdir system property, with rrc_reports appended.
	 */
	public static String getTempFolder() throws IOException {
		// The folder is computed once and cached in a static field; later calls reuse it and only
		// re-check that the directory exists.
		if (tempFolder == null || tempFolder.length() == 0) {
			String propertyTemp = System.getProperty("java.io.tmpdir");
			// Only a trailing backslash is tested here, so a tmpdir ending in "/" gets another
			// separator appended; the resulting double separator is tolerated by File.
			if (!propertyTemp.endsWith("\\")) {
				propertyTemp += File.separator;
			}
			propertyTemp += TEMP_FOLDER;
			// propertyTemp already has TEMP_FOLDER appended, so this test always passes and the
			// fallback branches below are reached only if the property lookup itself yields
			// something unexpected.
			if (propertyTemp != null && propertyTemp.length() > 0) {
				tempFolder = propertyTemp;
			}		
			
			if (tempFolder == null) {
				try {
					// Fallback: a temporary file is created and deleted purely to reserve a unique
					// path that can be reused as a directory name.
					File temp = File.createTempFile(TEMP_FOLDER,	EMPTY_STR);
					if (temp.delete()) {
						tempFolder = temp.getAbsolutePath();
					}
				} catch (IOException e) {
					throw e;
				}
			}

			if (tempFolder == null) {
			   tempFolder = System.getProperty("java.io.tmpdir");
			   if (tempFolder == null || tempFolder.length() == 0) {
			      tempFolder = "/tmp";
			   } 
				
			   if (!tempFolder.endsWith("/") && !tempFolder.endsWith("\\")) {
				   tempFolder += "/";
			   }
			   tempFolder += TEMP_FOLDER;
			}
			// Trimming guards against stray whitespace carried in from the system property.
			tempFolder = tempFolder.trim();

		} 
		
		// The existence check runs on every call, so a directory removed after caching is
		// recreated.
		File directory = new File(tempFolder);
		ensureDirectoryExists(directory);
		return tempFolder;
	}
	
	/**
	 * Ensures the passed directory exists and is writeable
	 * @param directory
	 * @throws FileNotFoundException
	 */
	public static void ensureDirectoryExists(File directory) throws FileNotFoundException {
		PublishService.logger.debug("Checking " + directory + " is a directory and is accesible");
		if (directory.exists()) {
			if (!(directory.isDirectory() && directory.canRead() && directory.canWrite())) {
				throw new FileNotFoundException(NLS.bind(PublishMessages.CantAccessDirectory,
						directory.getAbsolutePath()));
			}
		} else {
			if (!directory.mkdirs()) {
				throw new FileNotFoundException(
						PublishMessages.CantCreateTemporaryDirectory);
			} else {
				// Only directories created here are marked for deletion on JVM exit, and
				// File.deleteOnExit removes a directory only if it is empty by then.
				directory.deleteOnExit();
			}
		}
	}
		
	/**
	 * Copies the bundled CONFIG_FILES into <temp>/rrdg/<rrdgVersion>/config and returns the
	 * rrdg/<rrdgVersion> folder, so each version gets its own copy.
	 */
	public static File copyConfigDirectory(String rrdgVersion) throws IOException {
		String tempFolderString = getTempFolder();
		tempFolderString += File.separator + "rrdg" + File.separator + rrdgVersion + File.separator + "config";
		
		// Create the structure if not created yet
		File tempFolder = new File(tempFolderString);
		
		// If we already copied the config files, return
		if (tempFolder.exists()) {
			// The copy is treated as complete when the recursive count equals CONFIG_FILES.length
			// (7); any extra or missing file makes every file be copied again, overwriting.
			if (countFilesInDirectory(tempFolder) == CONFIG_FILES.length ) {
				return tempFolder.getParentFile();
			}
		}
		ensureDirectoryExists(tempFolder);
		
		// Create the contents of the directory
		InputStream in;
		FileOutputStream out;
		byte[] buffer;
		PublishService.logger.debug("Copying RRDG configuration files to " + tempFolderString);
		
		for (int i = 0; i < CONFIG_FILES.length; i++) {
			// FileLocator.find resolves the file inside the publish bundle; a file missing from
			// the bundle leaves configURL null.
			URL configURL = FileLocator.find("com.ibm.rdm.fronting.server.rrs.publish", new Path("config/" + CONFIG_FILES[i]));
			in = configURL.openStream();
			File outputFile = new File(tempFolder, CONFIG_FILES[i]);
			out = new FileOutputStream(outputFile, false);
			try {
				buffer = new byte[8192];
				int charsRead = in.read(buffer);
				while (charsRead != -1) {
					out.write(buffer, 0, charsRead);
					charsRead = in.read(buffer);
				}
			} catch (IOException ioe) {
				throw ioe;
			} finally {
				in.close();
				out.close();
				PublishService.logger.debug("Configuration file " + CONFIG_FILES[i] + " successfully copied to " + outputFile.getAbsolutePath());
			}
		}
		// A count mismatch after copying fails the whole operation, unlike copyUtilsDirectory,
		// which only logs.
		if (countFilesInDirectory(tempFolder) != CONFIG_FILES.length ) {
			throw new IOException(PublishMessages.RRDG_ConfigurationFilesNotCopied);
		}
		
		return tempFolder.getParentFile();
	}
	
	/**
	 * Copies UTILS_FILES into <temp>/rrdg/<rrdgVersion>/utils and returns the same
	 * rrdg/<rrdgVersion> parent as copyConfigDirectory.
	 */
	public static File copyUtilsDirectory(String rrdgVersion) throws IOException {
		String UTILS_FOLDER = "utils";
		String tempFolderString = getTempFolder();
		tempFolderString += File.separator + "rrdg" + File.separator + rrdgVersion 
				+ File.separator + UTILS_FOLDER;
		
		// Create the structure if not created yet
		File tempFolder = new File(tempFolderString);
		
		// If we already copied the utils files, return
		if (tempFolder.exists()) {
			// Folder entries count toward the total because countFilesInDirectory counts
			// directories too, so the 17 entries of UTILS_FILES match a complete copy.
			if (countFilesInDirectory(tempFolder) == UTILS_FILES.length ) {
				return tempFolder.getParentFile();
			}
		}
		ensureDirectoryExists(tempFolder);
		
		// Create the contents of the directory
		InputStream in;
		FileOutputStream out;
		byte[] buffer;
		PublishService.logger.debug("Copying RRDG configuration files to " + tempFolderString);
		String path;
		File createFolder;
		
		for (int i = 0; i < UTILS_FILES.length; i++) {
			path = UTILS_FILES[i];
			// Entries ending in "/" are folders; they are listed before their files so the parent
			// exists when a file is written below it.
			if (path.endsWith("/")) {
				path = tempFolderString + File.separator + path.substring(0, path.length() - 1);
				createFolder = new File(path);
				ensureDirectoryExists(createFolder);
			} else {
				// Bundle paths always use "/", whereas the local output path is resolved through
				// File against tempFolder.
				path = UTILS_FOLDER + "/" + path;
				URL configURL = FileLocator.find("com.ibm.rdm.fronting.server.rrs.publish", new Path(path));
				in = configURL.openStream();
				File outputFile = new File(tempFolder, UTILS_FILES[i]);
				out = new FileOutputStream(outputFile, false);
				try {
					buffer = new byte[8192];
					int charsRead = in.read(buffer);
					while (charsRead != -1) {
						out.write(buffer, 0, charsRead);
						charsRead = in.read(buffer);
					}
				} catch (IOException ioe) {
					throw ioe;
				} finally {
					in.close();
					out.close();
					PublishService.logger.debug("Configuration file " + UTILS_FILES[i] + " successfully copied to " + outputFile.getAbsolutePath());
				}
			}
		}
		// A mismatch here is only logged and the possibly incomplete folder is still returned.
		if (countFilesInDirectory(tempFolder) != UTILS_FILES.length ) {
			PublishService.logger.error(PublishMessages.RRDG_ConfigurationFilesNotCopied);
		}
		
		return tempFolder.getParentFile();
	}
	
	/**
	 * Counts and return the files and folders found in a directory, recursively
	 * @param directory
	 * @return 
	 */
	public static int countFilesInDirectory(File directory) {
		// Counts both files and directories, recursively; for example utils holding word/ with 2
		// files plus 1 top-level file gives 4.
		int count = 0;
		
		// listFiles returns null when the path is not a readable directory, so callers must pass
		// an existing directory.
		for (File file : directory.listFiles()) {
	        if (file.isFile()) {
	            count ++;
	        } else if (file.isDirectory()) {
	        	count++;
	        	count+=countFilesInDirectory(file);
	        }
	    }

		return count;
	}
	
	/**
	 * Uploads the resource to the JFS storage and returns the Location for the entry where it is being stored.
	 */
	public static String uploadReport(IInternalHttpServiceExecutionContext context, File resourceFile, String contentType, String name) throws Exception {
		// The whole file is read into memory before upload.
		byte[] resourceFileContents = StreamUtil.toBytes(new FileInputStream(resourceFile));
		IHttpClientWrapperService _httpClientService = context.getService(IHttpClientWrapperService.class);
		
		// Check if it the resource already exists, if it does then delete it
		String reportUrl = Config.getInstance().getJFSStorageUrl() + ReportsLocation.getNamespace() + "/" + name;
	   // An existing resource with the same name is deleted first, so the post below replaces it
	   // rather than colliding.
	   HttpResponse headResponse = _httpClientService.headResource(reportUrl, context.getRequest());
	   try {
	   	if (headResponse != null && headResponse.getStatusLine().getStatusCode() == 200) {
	   		// The HEAD response is finalized here and again in the finally block, so
	   		// finalizeResponse is called twice on this path.
	   		_httpClientService.finalizeResponse(headResponse);
	   		_httpClientService.deleteResource(reportUrl, "*", context.getRequest());
	   	}
	   } finally {
	   	_httpClientService.finalizeResponse(headResponse);
	   }

	   HttpResponse jfsStorageResponse = 
				_httpClientService.postResource(Config.getInstance().getJFSStorageUrl() + ReportsLocation.getNamespace(), 
				resourceFileContents, 
				resourceFileContents.length, 
				contentType, 
				name, 
				context.getRequest());
		try {
			if (jfsStorageResponse == null) {
				RestService.setError(context.getResponse(), HttpStatus.SC_INTERNAL_SERVER_ERROR,
						PublishMessages.RRDG_CouldNotCreateResource);
				return null;
			}

			Header locationHeader = jfsStorageResponse
					.getFirstHeader("Location");
			if (locationHeader == null) {
				return null;
			}
			// Only the last path segment of the Location header is returned, e.g.
			// ".../storage/abc123" yields "abc123".
			return locationHeader.getValue().substring(
					locationHeader.getValue().lastIndexOf("/") + 1);

		} finally {
	   	_httpClientService.finalizeResponse(jfsStorageResponse);
		}
	}
	
	/**
	 * Saves the content of the RPEReportRequest and stores it inside JAZZ as a report resource
	 */
	public static String storeReport(File file, ReportPostRequest reportRequest, OutputFormat outputFormat) throws Exception {
		StringBuilder log = new StringBuilder();
		String folderUri = reportRequest.getReportRequest().getRPEReportRequest().getOutputLocation();
		String outputName = reportRequest.getReportRequest().getReportName();
		try {
			// The report name arrives URL-encoded; if decoding fails the raw name is kept.
			outputName = URLDecoder.decode(outputName, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			PublishService.logger.debug("Unable to decode report name: " + outputName);
		}
		
		String typeURI = reportRequest.getReportRequest().getRPEReportRequest().getOfType();
		String contentType = outputFormat.getMimeType();
		IInternalHttpServiceExecutionContext context = reportRequest.getReportRequest().getContext();
		String[] tagUrls = reportRequest.getReportRequest().getRPEReportRequest().getTags();

		// Retrieve the project owning the folder
		Map<String, String> folderDescribe = QueryServiceUtil.describe(folderUri, context);
		String contextUrl = folderDescribe.get("resourceContext");
		// Defined the owning context in the headers
		context.getRequest().addHeader("net.galbenia.jfs.owning-context", contextUrl);
		context.initializeOwningContext();
		
		context.getRequest().addHeader("DoorsRP-Request-Type",	contentType);
		
		log.append("Storing report on the server. Data:");
		log.append("\nOutputName: ");log.append(outputName);
		log.append("\nFolderUri: ");log.append(folderUri);
		log.append("\nContent-Type: ");log.append(contentType);
		log.append("\nArtifact-Type: ");log.append(typeURI);
		log.append("\nFile location: ");log.append(file.getPath());
		PublishService.logger.debug(log);
		
		// Create the wrapper
		IInternalExecutionService _internalExecutionService = context.getService(IInternalExecutionService.class);
		OAuthAccessToken oauthtoken = ServiceBase.getAccessToken(context.getRequest());
		Map<String, String> headers = Collections.singletonMap("net.galbenia.jfs.owning-context", contextUrl);
		
		byte[] fileContent = StreamUtil.toBytes(new FileInputStream(file));
		
		HttpResponse wrapperPostResponse = _internalExecutionService.doPost(oauthtoken, RRCConstants.Service.WrappedResources, fileContent, contentType, headers, null);
		
		// The wrapper POST is expected to return a Location header; without one this line throws.
		String createdResourceLocation = wrapperPostResponse.getFirstHeader("Location").getValue();
		PublishService.logger.debug("Wrapper url for the report: " + createdResourceLocation);
		
		// The wrapper is being an RDF model, so we need to load it into a model that the server knows about
		Model newResourceModel = RRMWrapperResource.initialiseRRMModel();
		// Read the resource can in the rdf model
		BaseJenaServiceClient.readStreamIntoModel(createdResourceLocation, newResourceModel,
				wrapperPostResponse.getEntity().getContent());
		
		// Having the wrapper we update it to add some properties, added to the create wrapper we do not
		// lose the content in the resource
		if (!(typeURI == null || outputName == null || typeURI.equals(EMPTY_STR) || outputName.equals(EMPTY_STR))) {
			updateWrapperWithTitleAndType(
					oauthtoken,
					context,
					newResourceModel,
					createdResourceLocation,
					outputName + outputFormat.getOutputExtension(),
					typeURI);
		}
		
		// We assume the last add has been successful, so we obtain the response and fill up the current one
		for (Header respHeader : context.getResponse().getAllHeaders()) {
			// Remove all the headers
			context.getResponse().removeHeader(respHeader);
		}
		
		// If everything went fine, then we add the created resource (headers)
		for (Header wrapResponseHeader : wrapperPostResponse.getAllHeaders()) {
			// Add the headers of the response to the property that was created
			context.getResponse().addHeader(wrapResponseHeader);
		}

		context.getResponse().setStatusLine(wrapperPostResponse.getStatusLine());
		
		// The status check follows the header copy, so a failed wrapper creation still passes its
		// status to the client while null is returned.
		if (wrapperPostResponse.getStatusLine().getStatusCode() != 201) {
			// There was an error creating the wrapper for the report
			PublishService.logger.debug("Error while creating the wrapper for the report");
			return null;
		} 
		PublishService.logger.debug("Wrapper " + createdResourceLocation + " title updated to " + outputName);
		
		ProjectContext projectContext = new ProjectContext(context.getJfsOwningContext());
		
		// Tag the entry with the tags if available
		if (tagUrls != null) {
			try {
				BookmarkUtil.tagResources(createdResourceLocation, context, projectContext, tagUrls);
				PublishService.logger.debug("Tags created for the report");
			} catch (Exception e) {
				PublishService.logger.error(PublishMessages.RRDG_ReportRunner_UnableAddTags, e);
			}				  
		}
			
		// Create the bookmark for the entry inside the specified folder
		String relativeURI = RelativeUriUtil.getRelativeUri(createdResourceLocation, folderUri);
		String relativeFolder = RelativeUriUtil.getRelativeUri(folderUri, createdResourceLocation);
		int containedResourcesStatus = 
				BookmarkUtil.updateParent(relativeURI, relativeFolder, context,
						projectContext);
		// Without a folder bookmark the report is treated as not stored and null is returned, even
		// though the wrapper exists.
		if (containedResourcesStatus == 200 || containedResourcesStatus == 201) {
			PublishService.logger.debug("Bookmark creted for the report");
		} else {
			PublishService.logger.error(PublishMessages.RRDG_ReportRunner_UnableCreateBookmark);
			return null;
		}
		
		return createdResourceLocation;
	}
	
	/**
	 * Updates the wrapper with the required title and type of the output.
	 */
	private static HttpResponse updateWrapperWithTitleAndType(OAuthAccessToken oauthtoken, IInternalHttpServiceExecutionContext context,
			Model newResourceModel, String newModelLocation,
			String title, String typeURI) throws Exception {
		
		IProjectTypeSystemProvider _typeSystemProvider = context.getService(IProjectTypeSystemProvider.class);
		IProjectTypeSystem typeSystem = _typeSystemProvider.getProjectTypesystem(context.getJfsOwningContext());
		
		// Add a wellknown resource property which is the name
		Resource wrapperResource = newResourceModel.getResource(newModelLocation);

		Resource artifactTypeResource = null;
		if (!(typeURI == null || typeURI.equals(EMPTY_STR))) {
			artifactTypeResource = newResourceModel.createResource(typeURI);
			wrapperResource.addProperty(RRMRequirements.ofType, artifactTypeResource);
		}
		
		Resource projectScopedTitleAttrDef = 
				typeSystem.getWellKnownAttributeDefinition(RRMType.WellKnownAttributeDefinition.Title, context);	
		
		if (title != null) {
			DocumentConverterPostRequest.addOrUpdate(wrapperResource,
					projectScopedTitleAttrDef, title);
		}
		
		// System-managed properties are removed so the server accepts the PUT of the modified
		// model.
		DocumentConverterPostRequest.removeSystemPropertiesInOrderToUpdate(
				newResourceModel, newModelLocation, typeSystem, context);
		
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
    	RDFWriter rdfWriter = RRMRequirements.getUpdateWriter(newResourceModel);
    	rdfWriter.write(newResourceModel, bos, null);    	
				
		
		IInternalExecutionService _internalExecutionService = context.getService(IInternalExecutionService.class);
		String correlationId = _internalExecutionService.getCorrelationIdFromRequest(context.getRequest());
		
		// Do the PUT request and return the response, so the caller can get code and headers
		return _internalExecutionService.doPut(oauthtoken,
				RRCConstants.Service.Resources, newModelLocation, bos.toByteArray(),
				HttpContentTypes.RdfXml.getMimeType(), Collections
						.singletonMap("net.galbenia.jfs.owning-context",
								context.getJfsOwningContext()), correlationId);
	}
	
	
	/**
	 * Generates a zip file containing all the exported files
	 */
	public static File generateZipFile(File folder, String fileName) throws IOException {
		// Entry names are made relative by cutting this prefix from each absolute path; the "/"
		// suffix means it matches only where "/" is the separator.
		String rootURI = folder.getAbsolutePath() + "/";
		File zipFile = new File(folder, fileName);
		PublishService.logger.debug("Zip file created at " + zipFile.getAbsolutePath());
		// The zip is created inside the folder being zipped, so addFolderToZip skips it to avoid
		// adding the archive to itself.
		zipFile.deleteOnExit();
		
		ZipOutputStream zos = null;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(zipFile);
	    zos = new ZipOutputStream(fos);
			
			addFolderToZip(zipFile, zos, rootURI, folder);
		} finally {
			// Closing the ZipOutputStream also closes fos, so the second close is on an already
			// closed stream.
			if (zos != null) {
				zos.close();
			}
			if (fos != null) {
				fos.close();
			}
		}
		
		return zipFile;
	}
	 
	private static void addFolderToZip(File zipFile, ZipOutputStream zos,
			String rootFolderURI, File folder) throws IOException {
		if (folder.isDirectory()) {
			File[] outFiles = folder.listFiles();
			PublishService.logger.debug(outFiles.length + " files found on folder " + folder.getAbsolutePath());
			for (int i = 0; i < outFiles.length; i++) {
				if (zipFile.equals(outFiles[i])) {
					continue;
				}
				String filePath = outFiles[i].getAbsolutePath();
				// For example, root "/tmp/out/" and file "/tmp/out/html/a.css" give the entry
				// "html/a.css".
				filePath = filePath.substring(filePath.indexOf(rootFolderURI) + rootFolderURI.length());
				if (filePath.startsWith(File.separator)) {
					filePath = filePath.substring(1);
				}
				PublishService.logger.debug("Zipping file: " + outFiles[i].getAbsolutePath() + " to " + filePath);
				// Directories get no entry of their own; only their files are added, so empty
				// folders are left out of the zip.
				if (outFiles[i].isDirectory()) {
					addFolderToZip (zipFile, zos, rootFolderURI, outFiles[i]);
				} else {
					ZipEntry ze = new ZipEntry(filePath);
					zos.putNextEntry(ze);
					byte[] buf = new byte[4096];
					int n;
					InputStream in;
					
					in = new FileInputStream(outFiles[i]);
					try {
						while ((n = in.read(buf)) > 0) {
							zos.write(buf, 0, n);
						}
					} finally {
						if (in != null) {
							in.close();
						}
					}
					zos.closeEntry();
				}
			}
		}
	}

	/**
	 * Always returns true; every operating system is treated as supported.
	 */
	public static boolean isOSSupported() {
		return true;
	}
}
