/*
 * Imports an exported package into a project on the repository server: either a packed jar-style
 * archive or a directory that holds a manifest, plus single files. uploadArchive reads the
 * manifest and walks its entries in the order DownloadHelper.getReorderedKeys gives. In that pass
 * it creates folders and empty-bodied resources and records each manifest Id against its server
 * URI in nameToIdMap. After that pass it handles templates, non-model ("foreign") files with their
 * wrappers, and overwritten existing artifacts. A final pass rewrites each model artifact's links
 * through that map and attaches comments and tags. The singleton keeps per-run state
 * (skippedFolders, yesToAll, manifestSize, manifestVersion, the static folderCache and the
 * shouldUpload flag set from UI dialogs), so uploadArchive must set this state before
 * shouldUpload, uploadComments or the wrapper handlers read it.
 */
package com.ibm.rdm.ui.upload;

import com.ibm.rdm.base.resource.BaseConstants;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.ResourceServiceClient;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.reference.util.ReferenceElementUtil;
import com.ibm.rdm.emf.resource.common.CommonResourceSet;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.cache.CachingScheme;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.JRSNavigationResponseParser;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.NavigationProperties;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.query.model.parameters.StringParameter;
import com.ibm.rdm.repository.client.utils.MimeType;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.TagFactory;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.download.DownloadHelper;
import com.ibm.rdm.ui.projects.ILinkFixer;
import com.ibm.rdm.ui.projects.ILinkFixerFactory;
import com.ibm.rdm.ui.projects.LinkFixerFactoryRegistry;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.SubMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Provides uploading functionality
 */
public class UploadHelper {

	/**
	 * Size of the zero-filled body returned for folders and directory entries, and of the body
	 * posted when a resource is first created before its real content is written.
	 */
	public static final int PLACEHOLDER_LENGTH = 42; 

	/**
	 * Lazily created by getInstance; all per-upload fields below live on this one object.
	 */
	private static UploadHelper instance;
	private UploadHelper() {}
	/**
	 * Result flag that the Runnables passed to Display.syncExec write, because an anonymous class
	 * cannot assign a local variable. It is read back after syncExec returns and is shared by
	 * shouldUpload, the attribute group style branch and handleTemplateArtifacts.
	 */
	private boolean shouldUpload;
	/**
	 * Set when the user picks Yes to All in the three-button dialog. Once true, every later
	 * existing resource in the same run is overwritten without asking. uploadArchive resets it at
	 * the start of each run.
	 */
	private boolean yesToAll = false;
	/**
	 * Number of per-entry sections in the manifest. A value above 1 makes shouldUpload offer the
	 * three-button dialog instead of a plain Yes/No box.
	 */
	private Integer manifestSize;
	/**
	 * Major Manifest-Version of the archive. Values above 1 select uploadNewComments and the
	 * upload of link-fixed wrapper documents. It is unboxed where read, so setManifestVersion must
	 * have run first.
	 */
	private Integer manifestVersion;
	/**
	 * Manifest entries with this type or the registry wrapper type are skipped in the main loop of
	 * uploadArchive. Wrappers are read instead from the "__WRAPPER__" sidecar of their artifact.
	 */
	public static final String WRAPPER_CONTENT_TYPE_V1 = "application/x-com.ibm.rdm.reference+xml";
	
	
	/**
	 * Instance accessor
	 * 
	 * @return the instance
	 */
	public static UploadHelper getInstance() {
		if (instance == null) {
			instance = new UploadHelper();
		}
		
		return instance;
	}
	
	
	/**
	 * Every project folder, fetched once by findFolder and reused for later lookups. uploadArchive
	 * clears it at the start of each run so the next lookup fetches the folders afresh.
	 */
	private static Map<String, ? extends FolderTag> folderCache;
	/**
	 * EMF resource set used to load and save artifacts while fixing links, and as the URI
	 * converter for manifests and non-file URIs. Each method removes the resources it creates, so
	 * the set does not grow across uploads.
	 */
	private final CommonResourceSet resourceSet = new CommonResourceSetImpl();
	/**
	 * Manifest paths of folders that were not uploaded. Any entry whose parent path equals one of
	 * them is skipped. Skipped subfolders are appended as well, so the skipping cascades down the
	 * tree.
	 */
	ArrayList<String> skippedFolders;

	/**
	 * Load option key; getGlossaryLoadOptions sets it to false when glossaries are loaded for link
	 * fixing.
	 */
	public static final String LOAD_TERMS_OPTION = "load_terms";
	
	// mime-types which we have to parse when uploading the resource in order to
	// resolve internal references to other resources
	private static final List<MimeType> UPDATABLE_MIME_TYPES;
	static {
		// The registry list is copied so that removing the attribute group style type changes only
		// this list. updateRequired checks types against the result.
		UPDATABLE_MIME_TYPES = new ArrayList<MimeType>(MimeTypeRegistry.ARTIFACT_TYPES_LIST);
		// attribute group styles are not parsed
		UPDATABLE_MIME_TYPES.remove(MimeTypeRegistry.ATTRIBUTEGROUPSTYLE);
	}

	/**
	 * Indicates an upload where the file was too large to be uploaded 
	 */
	public static class FileTooBigException extends IOException {

		public FileTooBigException(String message) {
			super(message);
		}
	
	}

	/**
	 * Stores both the entry count and the major version. uploadArchive calls it right after
	 * reading the manifest, before any dialog or comment upload needs either value.
	 */
	private void setManifestVersion(Manifest manifest) {
		manifestSize = manifest.getEntries().size();
		manifestVersion = getManifestVersion(manifest);
	}
	
	/**
	 * Defaults to 1 when the main section lacks Manifest-Version. Otherwise it parses the text
	 * before the first dot, so "1.0" gives 1 and "2.0" gives 2; the value is expected to contain a
	 * dot.
	 */
	private int getManifestVersion(Manifest manifest) {
		int retVal = 1;
		Attributes attributes = manifest.getMainAttributes();
	
		if (attributes != null) {
			if (attributes.containsKey(Attributes.Name.MANIFEST_VERSION)) {
				String version = attributes.getValue(Attributes.Name.MANIFEST_VERSION);
				String majorVersion = version.substring(0, version.indexOf('.'));
				retVal = Integer.valueOf(majorVersion);
			}
		}

		return retVal;
	}

	/**
	 * Rewrites references inside an already loaded model so they point at server URIs from
	 * nameToIdMap, keyed by manifest Id. Each registered factory is asked in turn for a fixer for
	 * the root object, and the first non-null one is used. A factory that throws is logged and the
	 * next is tried. An unloaded resource, or no matching factory, leaves the model unchanged.
	 */
	public void fixLinks(Resource resource, Map<String, URI> nameToIdMap) {
		if (resource.isLoaded()) {
			// The root is the first content object, so a loaded resource must have at least one.
			EObject rootObject = resource.getContents().get(0);
			ILinkFixer linkFixer = null;
			Iterator<ILinkFixerFactory> iter = LinkFixerFactoryRegistry.getFactories().iterator();
			while (iter.hasNext()) {
				ILinkFixerFactory factory = iter.next();
				try {
					linkFixer = factory.getFixer(rootObject);
					if (linkFixer != null) {
						break;
					}
				}catch (Exception e) {
					RDMPlatform.log("com.ibm.rdm.ui", e);
				}
			}
			if (linkFixer != null) {
				linkFixer.fixLinks(nameToIdMap, null, rootObject);
			}
		}

	}

	
	 /**
	  * Loads content into a temporary resource at the target server URI, fixes its links and
	  * serializes it back to bytes. When the caller passes an array, contentLength[0] receives the
	  * byte count. The stream is closed, and the resource unloaded and removed, whether or not
	  * loading succeeds.
	  */
	 public byte[] getUpdatedArtifactContents (URI newResourceURI, 
	    String contentType, InputStream stream, Map<String, URI> nameToIdMap, long [] contentLength) throws IOException {
	    Resource resource = resourceSet.createResource(newResourceURI, contentType);
	    Map<Object,Object> loadOptions = null;
		// Glossaries are loaded with only the load_terms=false option rather than the default
		// options.
		if (MimeTypeRegistry.GLOSSARY.getMimeType().equals(contentType)) {
			loadOptions = getGlossaryLoadOptions();
		}else {
			loadOptions = BaseConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS;
		}
	    try {
	      if (stream != null) {
	        resource.load(stream, loadOptions);
	      }else {
	        resource.load(loadOptions);
	      }
	      fixLinks(resource, nameToIdMap);
	      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	      resource.save(outputStream, BaseConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	      byte[] bytes = outputStream.toByteArray();
	      if (contentLength != null) {
	        contentLength[0] = bytes.length;
	      }
	      return bytes;
	    }finally { 
	      if (stream != null) {
	        try {
	          stream.close();
	        }catch (IOException e) {
	          // ignore
	        }
	      }
	      // Unloading and removing the resource keeps the shared resourceSet from accumulating one
	      // resource per artifact.
	      resource.unload();
	      resourceSet.getResources().remove(resource);
	    }
	  }	
	
	/**
	 * True for every registry artifact type except attribute group styles. uploadArchive creates
	 * such artifacts with an empty body first and writes their link-fixed content in the final
	 * pass.
	 */
	public boolean updateRequired (String contentType) {
	  return MimeTypeRegistry.contains(contentType, UPDATABLE_MIME_TYPES);
	}
	
	/**
	 * A packed archive (a file URI with the archive extension) yields the jar's own manifest.
	 * Otherwise the manifest file at DownloadHelper.MANIFEST_LOCATION below the directory is read
	 * through the URI converter. A missing or unreadable manifest throws IOException, which
	 * uploadArchive reports as an invalid location.
	 */
	private Manifest getManifest(URI archiveRoot) throws IOException{
		
		 boolean isArchiveFile = archiveRoot.isFile() && 
	     "rrc".equals(archiveRoot.fileExtension());
		 if (isArchiveFile) {
			 JarFile archiveFile = new JarFile(new File(archiveRoot.toFileString()));
			 return archiveFile.getManifest();
		 }
		 URI manifestURI = archiveRoot.appendSegments(DownloadHelper.MANIFEST_LOCATION.segments());
		 InputStream in = resourceSet.getURIConverter().createInputStream(manifestURI);
		 return new Manifest(in);
		
	}
	
	
	/**
	 * A new map each call. It carries only load_terms=false, not the default load options.
	 */
	private Map<Object, Object> getGlossaryLoadOptions() {
		HashMap<Object, Object> glossaryLoadOptions = new HashMap<Object, Object>();
		glossaryLoadOptions.put(LOAD_TERMS_OPTION, false);
		return glossaryLoadOptions;
	}

	
	
	/**
	 * Determines whether the current resource should be uploaded.
	 * Asks the user whether an existing resource should be overwritten.
	 */
	public boolean shouldUpload(ArrayList<String> results, Project project,
	  String contentType, FolderTag parentFolder, String name, 
	  boolean checkUniqueness,
	  Token [] existing, 
	  String [] existingRes) throws IOException {
	  // A false return here sends uploadArchive to its else branch, which records the location of
	  // the first comment feed.
	  if ("application/atom+xml;type=feed".equals(contentType)) {
	    return false; // we handle comments separately
	  }
	  // The flag is a shared field, so it is reset to true for each entry before the checks below
	  // may clear it.
	  shouldUpload = true;
	  final boolean isFolder = MimeTypeRegistry.FOLDER.getMimeType().equals(contentType);
	  // The parent path is the entry name minus its last segment, e.g. "Docs/Specs/a.txt" gives
	  // "Docs/Specs". It is compared as a string with the skippedFolders entries.
	  URI uri = URI.createURI(name); 
	  String currentParentURL = uri.trimSegments(1).toString();
	  // skip any folder or resources which descend from a folder that we did not create
	  for (String folder : skippedFolders) {
	    if (currentParentURL.equals(folder)) {
	      if (isFolder) {
	        // I need to add the uri to the skipped folders for when looking at nested folders that need to be skipped
	        skippedFolders.add(uri.toString());
	      }
	      results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Parent_Skipped, name));
	      shouldUpload = false;
	      // The break right after the add is needed: continuing the for-each over the list just
	      // modified would throw ConcurrentModificationException.
	      break;
	    }
	  }
	  
	  // With no slash, idx is -1 and fileName is the whole name; "Docs/a.txt" gives "a.txt".
	  int idx = name.lastIndexOf('/');
	  final String resourceName = name;
	  final String fileName = name.substring(idx + 1);
	  // The server lookup runs even for entries already skipped above. existingRes[0] is filled
	  // only when uniqueness is checked, and uploadArchive reads it only after a true return.
	  if (checkUniqueness) {
	    existingRes[0] = getExistingResourceOrFolder(project, parentFolder, fileName, contentType);
	  }
	  if (shouldUpload) {
	    // Questions are asked only when uniqueness is checked and the lookup found a folder or
	    // artifact of the same name and type.
	    if (checkUniqueness && (existingRes[0] != null)) {
	      if (yesToAll) {
	        shouldUpload = true;
	      } else {
	        // Dialogs must run on the UI thread. syncExec blocks until the user answers, so
	        // shouldUpload holds the answer before the code continues.
	        Display.getDefault().syncExec(new Runnable() {
	          public void run() {
	            // A manifest with several entries gets the dialog with Yes to All; a single-entry
	            // manifest gets a plain Yes/No box.
	            if (manifestSize > 1) {
	              int response = showOverrideDialog(resourceName, isFolder, null);
	              // showOverrideDialog returns the pressed button's JFace id: 2 is YES_ID, 3 is
	              // NO_ID and 4 is YES_TO_ALL_ID.
	              switch( response ) {
	                case 2:
	                  shouldUpload = true;
	                  break;
	                case 3:
	                  shouldUpload = false;
	                  break;
	                case 4:
	                  yesToAll = true;
	                  shouldUpload = true;
	                  break;
	              }
	            } else {
	              MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION|SWT.YES|SWT.NO);
	              if (isFolder) {
	                messageBox.setMessage(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Overwrite_Folder_Message, resourceName));
	              }
	              else {
	                messageBox.setMessage(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Overwrite_Message, resourceName));
	              }
	              messageBox.setText(RDMUIMessages.UploadHelper_Existing_Resource);
	              int response = messageBox.open();
	              if (response == SWT.YES) {
	                shouldUpload = true;
	              }
	              else {
	                shouldUpload = false;
	              }
	            }

	          }});

	      }
	      // A declined folder is recorded so that the parent check at the top of later calls skips
	      // everything inside it.
	      if (isFolder && (!shouldUpload)) {
	        // I need to add the uri to the skipped folders for when looking at nested folders that need to be skipped
	        skippedFolders.add(uri.toString());
	      }
	      // Entries skipped because of a skipped parent got their own message above and never
	      // reach this block, so each entry adds at most one result line.
	      if (!shouldUpload) {
	        results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Skipped, name));
	      }
	    }
	    
	  }
	  
	  return shouldUpload;
	}

	/**
	 * A packed archive file always counts as an archive. For anything else, the answer is whether
	 * a manifest file exists at MANIFEST_LOCATION below the given path.
	 */
	public boolean isArchive (URI fileURI) {
	  boolean isArchiveFile = fileURI.isFile() && "rrc".equals(fileURI.fileExtension());
	  if (isArchiveFile) {
	    return true; // if this is a zip file then it is definitely an archive so non-archive rules do not apply
	  }
	  URI manifestURI = fileURI.appendSegments(DownloadHelper.MANIFEST_LOCATION.segments());
	  File file = new File(manifestURI.toFileString());
	  return file.exists();
	   
	}
	
	/**
	 * Queries the parent folder (the project root when parentFolder is null) for a resource whose
	 * dc:title equals the escaped name. It returns the "resource" binding of the first result, or
	 * null when nothing matches. Unlike the four-argument overload, it does not filter on format.
	 */
	public static String getExistingArtifact (Project project, FolderTag parentFolder, String name) throws IOException {
	  String parentFolderString;
	    if (parentFolder == null) {
	      parentFolderString = FolderUtil.getRootProjectFolder(project).getURL().toString();
	    }else {
	      parentFolderString = parentFolder.getURL().toString();
	    }
	    RestMethodObject rmo = new RestMethodObject();
	    RepositoryUtil.getInstance().setResourceContextParameter(rmo, new com.ibm.rdm.client.api.Project[] {project.getJFSProject()});
	    QueryResults queryResults = QueryServiceClient.query("parentFolder=<"+parentFolderString+"> and dc:title=\""+
	    StringParameter.getValueForSparql(name)+"\"", new String[] {"contentType"}, null, project.getJFSProject().getRepository(), rmo);
	    if(queryResults.getResults().isEmpty()) return null;
	    List<Result> results = queryResults.getResults();
	    if (results.size() > 0) {
	      Result result = results.get(0);
	      return result.getBindingByName("resource").getUri();
	    }
	    return null;
	}
	
	/**
	 * Folders are matched case-insensitively under the parent by findFolder. Other types are
	 * matched by title and format through the four-argument getExistingArtifact. The result is a
	 * server URL string, or null when nothing exists.
	 */
	private static String getExistingResourceOrFolder(Project project,
	  FolderTag parentFolder, String name, String contentType) throws IOException {
	  String existingResource = null;
	  if (MimeTypeRegistry.FOLDER.getMimeType().equals(contentType)) {
	    FolderTag folder = findFolder(project, parentFolder, name);
	    if (folder != null) {
	      existingResource = folder.getURL().toString();  
	    }
	  }
	  else {
	    existingResource = getExistingArtifact(project, parentFolder, name, contentType);
	  }
	  return existingResource;
	}
	
	/**
	 * Overwrites a server resource with a local file's bytes. The resource is described first. If
	 * the description has a "reference" entry, the bytes are written to that URL instead of
	 * resourceURL, otherwise to resourceURL itself. The PUT carries no ETag.
	 */
	public static void updateExistingArtifact (String filePath, String contentType,String resourceURL, Project project) throws FileTooBigException, IOException {
	  File fileToUpload = new File(filePath);
	  // files of 2,147,483,647 bytes or more are rejected
	  IStatus status = validateSize(fileToUpload.length());
	  if (! status.isOK()) {
	    throw new FileTooBigException(status.getMessage()); 
	  }
	  
	  FileInputStream fis = new FileInputStream(fileToUpload);
	  Repository jfsRepo = project.getRepository().getJFSRepository();
	  RestMethodObject restMethodObject = new RestMethodObject();
	  restMethodObject.setResourceContext(project.getJFSProject().getUrl());
	  Map<String, String> describe = QueryServiceClient.describe(resourceURL, jfsRepo, restMethodObject);
	  String wrapperURL = describe.get("reference");
	  String targetURL = null;
	  if (wrapperURL == null) {
	    targetURL = resourceURL;
	  }else {
	    targetURL = wrapperURL;
	  }
	  RestMethodObject restMethodObject2 = new RestMethodObject();
	  restMethodObject2.setResourceContext(project.getJFSProject().getUrl());
	  // The int cast cannot overflow, because validateSize already rejected any length of
	  // Integer.MAX_VALUE or more.
	  CachingRRCRestClient.INSTANCE.updateResource(targetURL, fis, (int) fileToUpload.length(), contentType, null, jfsRepo, restMethodObject2);
	  
	}
	
	/**
	 * An exact string comparison, so the same folder written with and without a trailing slash
	 * compares unequal.
	 */
	public static Boolean isRootFolderURL(Project project, String resourceURL) {
	  return resourceURL.equals(FolderUtil.getRootProjectFolder(project).getURL().toString());
	}
	
	/**
	 * Opens the path as a plain file (a directory yields the zero-filled body) and passes its
	 * measured length to the token-based overload.
	 */
	public static URI updateExistingArtifact (String filePath, String contentType, Token token) throws IOException {
	  long[] contentLength = new long[1];
	  InputStream in = getInstance().getInputStream(filePath, null, contentLength);
	  return updateExistingArtifact(in, contentLength[0], contentType, token);
	}
	
	public static URI updateExistingArtifact (InputStream stream, String contentType, Project project, URL existingURL) throws IOException {
	  // The server's described "format" must equal contentType exactly, otherwise IOException is
	  // thrown before anything is written.
	  if (!contentType.equals(getResourceMimetype(project, existingURL.toString()))) {
	    throw new IOException(RDMUIMessages.UploadHelper_Uploading_Error_ContentTypeDifference);
	  }
	  
	  URI uploaded = URI.createURI(existingURL.toString());
	  // Folders have no content to write, so for them only the URI is returned.
	  if (MimeTypeRegistry.FOLDER.getMimeType().equals(contentType)) {
	  }else {
	    RestMethodObject restMethodObject = new RestMethodObject();
	    restMethodObject.setResourceContext(project.getJFSProject().getUrl());
	    // The length is taken from stream.available(), and the request carries the resource's
	    // current ETag as fetched by describe.
	    CachingRRCRestClient.INSTANCE.updateResource(existingURL.toString(), stream, stream.available(), contentType, getResourceETag(project, existingURL.toString()),
	
	        project.getRepository().getJFSRepository(), restMethodObject);
	  }
	
	  return uploaded;
	}
	
	public static URI updateExistingArtifact (InputStream stream, long contentLength, String contentType, Token token) throws IOException {
	  // The token's mime type must equal contentType; folders then return the URI without writing
	  // anything.
	  if (!contentType.equals(token.getMimeType())) {
	    throw new IOException(RDMUIMessages.UploadHelper_Uploading_Error_ContentTypeDifference);
	  }
	  
	  URL existingURL = token.getUrl();
	  URI uploaded = URI.createURI(existingURL.toString());
	  if (MimeTypeRegistry.FOLDER.getMimeType().equals(contentType)) { }
	  else {
	    RepositoryClient.INSTANCE.update(existingURL, contentType, stream, contentLength, token, false);
	  }
	
	  return uploaded;
	}

	/**
	 * Uploads the given archive file to the given project and folder
	 * @param parentMonitor progress monitor
	 * @param project project to upload into
	 * @param folder folder to upload into, may be null
	 * @param archiveRoot location of archive file
	 * @param results results list to be added to
	 * @return uploaded URIs if successful, or empty list if failed
	 */
	@SuppressWarnings("unused")
	public List<URI> uploadArchive(IProgressMonitor parentMonitor, Project project, FolderTag folder,
			URI archiveRoot, ArrayList<String> results, boolean checkUniqueness) {
	  // Per-run state is reset here: no folders skipped yet, the folder cache cleared so it is
	  // fetched afresh, and no Yes to All answer.
	  skippedFolders = new ArrayList<String>();
	  folderCache = null;
	  yesToAll = false;
	  boolean isArchiveFile = archiveRoot.isFile() && 
	    "rrc".equals(archiveRoot.fileExtension());
	  // A null target becomes the project root, so the parent fallback below always has a folder.
	  if (folder == null) {
	    folder = FolderUtil.getRootProjectFolder(project);
	  }
	  
	  JarFile archiveFile = null;
	  try {
	    // Maps manifest folder entry names to server folders, whether created or reused, so that
	    // child entries are placed inside them. An entry whose parent is not in the map goes into
	    // the target folder.
	    Map<String, FolderTag> manifestFolderEntryToFolderTag = new HashMap<String, FolderTag>();
	    HashMap<URL, URL> urlToBookmarkURL = new HashMap<URL, URL>();
	    // Shared by every uploadTags call in this run, so a tag URL that appears in several tag
	    // feeds creates only one tag.
	    Map<String, Tag> createdTags = new HashMap<String, Tag>();
	    
	    // determine manifest
	    Manifest manifest = null;
	    try {
	      // The manifest is read and its size and version recorded before anything is uploaded.
	      // The jar is opened only for packed archives and is closed in the outer finally.
	      manifest = getManifest(archiveRoot);
	      setManifestVersion(manifest);
	      if (isArchiveFile) {
	        archiveFile = new JarFile(new File(archiveRoot.toFileString()));
	      }
	    }catch(IOException e) {
	      results.add(RDMUIMessages.UploadWizardArchivePage_ERROR_Archive_Location_Invalid); 
	      RDMPlatform.log("com.ibm.rdm.ui", e);
	      // Without a readable manifest, nothing is uploaded and the caller gets an empty list
	      // plus one error line in results.
	      return Collections.emptyList(); // can't upload without a valid manifest file. 
	    }
	    
	    // The keys are manifest names of model artifacts whose links must be rewritten in the
	    // final pass. Their values may be null, since only the keys drive that pass.
	    Map<String, Token> nameToTokenMap = new HashMap<String, Token>();
	    // Maps manifest Id values to server URIs. It feeds every link fixer and becomes the
	    // returned list.
	    Map<String, URI> nameToIdMap = new HashMap<String, URI>();
	    // Existing non-folder artifacts that the user chose to overwrite, keyed by manifest name.
	    // handleExistingForeignArtifacts handles them after the main loop.
	    Map<String, URL> existingArtifacts = new HashMap<String, URL>();
	    // Newly created resources whose types are outside the non-foreign list. Their real bytes
	    // and wrappers are uploaded after the main loop, once all Ids are known.
	    Map<String, URL> newForeignArtifacts = new HashMap<String, URL>();
	    List<String> templateNames = new ArrayList<String>();
	    // Folders created in this run. A child of one of them skips the uniqueness lookup, since a
	    // folder created moments ago holds nothing that could clash.
	    Set<FolderTag> newFolders = new HashSet<FolderTag>();
	    URI commentsURI = null;
	    
	    Set<StyleEntry> defaultWrapperStyleEntries = ReferenceElementUtil.getDefaultAttributeGroups(project);
	    
	    
	    // Folder lookups below only find a parent that came earlier in this order. A child that
	    // comes before its parent folder is placed in the target folder.
	    String [] reorderedKeys = DownloadHelper.getReorderedKeys(manifest);
	    // One unit of work per key; the finally block reports each unit, whatever the outcome.
	    IProgressMonitor monitor = SubMonitor.convert(parentMonitor, RDMUIMessages.UploadHelper_Uploading_Contents, reorderedKeys.length);
	    List<Entry> attributeGroupStyles = null;
	    for (String name : reorderedKeys) {
	      // Cancelling stops only this pass; the template, foreign-artifact and link steps below
	      // still run for the entries gathered so far.
	      if (monitor.isCanceled()) {
	        break;
	      }
	      if (name == null) {
	        continue;
	      }
	      // The last segment is decoded, and any ".$$_DUP_$$" marker after the first character is
	      // cut off with everything behind it. For example, "Docs/Plan.$$_DUP_$$1" gives fixedName
	      // "Plan" and fixedURI "Docs/Plan".
	      URI folderURI = URI.createURI(name);
	      String fixedName = URI.decode(folderURI.lastSegment());
	      int suffixIdx = fixedName.indexOf(".$$_DUP_$$");
	      if (suffixIdx > 0) {
	        fixedName = fixedName.substring(0,suffixIdx);
	      }
	      URI fixedURI = folderURI.trimSegments(1).appendSegment(fixedName);
	      Attributes attribs = manifest.getAttributes(name);
	      String contentType = attribs.getValue(Attributes.Name.CONTENT_TYPE);
	      String resourceType = attribs.getValue("Resource-Type");
	      try {
	        // Templates are only collected here. They are uploaded by handleTemplateArtifacts once
	        // nameToIdMap is complete, so their links can be fixed.
	        if ("__TEMPLATE__".equals(resourceType)) {
	          templateNames.add(name);
	        }else if (MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType().equals(contentType)) {
	          final String finalName = fixedName;
	          // The flag is reset because no dialog may run for this style, and the check below
	          // must then find true.
	          shouldUpload = true;
	          URL existing = null;
	          if (checkUniqueness) {
	            // The project's attribute group styles are queried once, on the first style entry
	            // of the run, and reused for later ones.
	            if (attributeGroupStyles == null) {
	              XQuery query = AttributeGroupStyleQueryManager.getInstance().getByProjectQuery(project);
	              ResultSet r = query.run(null);
	              String baseRepoStr = project.getRepository().getUrl().toString();
	              baseRepoStr = baseRepoStr.substring(0, baseRepoStr.indexOf(project.getRepository().getRepoPath()));
	              attributeGroupStyles = r.getEntries();
	            }
	            // Existing styles are matched by exact short name against the name with its
	            // duplicate marker removed.
	            for (Entry style : attributeGroupStyles) {
	              if (fixedName.equals(style.getShortName())) {
	                existing = style.getUrl();
	                break;
	              }
	            }
	            if (existing != null) {
	              Display.getDefault().syncExec(new Runnable(){
	                public void run() {
	                  MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION|SWT.YES|SWT.NO);
	                  messageBox.setMessage(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Overwrite_Message, finalName));
	                  messageBox.setText(RDMUIMessages.UploadHelper_Existing_Resource);
	                  int response = messageBox.open();
	                  if (response == SWT.YES) {
	                    shouldUpload = true;
	                  }
	                  else {
	                    shouldUpload = false;
	                  }
	                }});
	            }
	          }
	          
	          if (shouldUpload) {
	            InputStream stream = null;
	            long [] contentLength = new long [1];
	            // A packed archive is read by entry name. A directory layout is read from the file
	            // at the same relative path below archiveRoot.
	            if (isArchiveFile) {
	              stream = getInputStream(name, archiveFile, contentLength);
	            } else {
	              URI fileURI = archiveRoot.appendSegments(folderURI.segments());    
	              stream = getInputStream(fileURI, contentType, contentLength);      
	            } 
	            
	            if (existing != null) {
	              // Overwriting requires the server's format for the existing style to equal the
	              // manifest content type.
	              updateExistingArtifact(stream, contentType, project, existing);
	              
	            }else {
	              RestMethodObject restMethodObject = new RestMethodObject();
	              restMethodObject.setResourceContext(project.getJFSProject().getUrl());
	              Repository jfsRepo = project.getRepository().getJFSRepository();
	              // A new style is posted to the repository's attribute groups collection, with
	              // stream.available() as its length.
	              ResourceServiceClient.createResource(jfsRepo.getAttributeGroupsUrl(), stream, stream.available(), contentType, null, jfsRepo, restMethodObject);
	            }
	            results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Uploaded, finalName));
	          }
	        } else if (! (MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType) | WRAPPER_CONTENT_TYPE_V1.equals(contentType))) {
	          // The parent is the folder created or reused for the entry's parent path, falling
	          // back to the target folder.
	          String parentEntry = folderURI.trimSegments(1).toString();
	          FolderTag parentFolder = manifestFolderEntryToFolderTag.get(parentEntry);
	          if (parentFolder == null) {
	            parentFolder = folder;
	          }
	          // Single-element arrays act as out-parameters for shouldUpload.
	          final Token [] existing = new Token [1];
	          final String [] existingRes = new String [1];
	          final String fileName = folderURI.lastSegment();
	
	          // Uniqueness is checked only when the parent was not created in this run.
	          boolean notNew = (! newFolders.contains(parentFolder));
	          if (shouldUpload(results, project, contentType, parentFolder, name, checkUniqueness && notNew,existing, existingRes)) {
	            String id = attribs.getValue("Id");
	            String existingResource = existingRes[0];
	            // For an existing folder, its server folder is recorded so children go inside it.
	            // For an existing artifact, its URI is recorded against the manifest Id for link
	            // fixing, and it is queued for the final pass and for
	            // handleExistingForeignArtifacts.
	            if (existingResource != null) {
	              if (MimeTypeRegistry.FOLDER.getMimeType().equals(contentType)) {
	                manifestFolderEntryToFolderTag.put(name, findFolder(project, parentFolder, fileName));
	              } else {
	                nameToTokenMap.put(name, existing[0]);
	                URI uri = URI.createURI(existingResource);
	                nameToIdMap.put(id, uri);
	                existingArtifacts.put(name, new URL(existingResource));
	              }
	            }
	            monitor.subTask(NLS.bind(RDMUIMessages.UploadHelper_Uploading_Resource, URI.decode(name)));
	            Token [] token = null;
	            InputStream stream = null;
	            boolean isAttributeGroupStyle = MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType().equals(contentType);
	            boolean updateRequired = updateRequired(contentType);
	            long [] contentLength = new long [1];
	            // For updatable types a token array is passed on. Its presence later decides
	            // whether the entry joins nameToTokenMap, whose keys drive the link pass.
	            if (updateRequired) {
	              token = new Token [1];
	              // Content is read now only to overwrite an existing updatable artifact. New
	              // resources start with an empty body, and the final pass writes their real
	              // content.
	              if (existingResource != null) {
	                if (isArchiveFile) {
	                  stream = getInputStream(name, archiveFile, contentLength);
	                } else {
	                  URI fileURI = archiveRoot.appendSegments(folderURI.segments());    
	                  stream = getInputStream(fileURI, contentType, contentLength);      
	                } 
	              }
	            }
	            if (existingResource != null) {
	              if (updateRequired) {
	                // The existing artifact gets the archive's raw bytes now and its link-fixed
	                // bytes in the final pass. Existing artifacts of other types are written by
	                // handleExistingForeignArtifacts.
	                UploadHelper.updateExistingArtifact(stream, contentType, project, new URL(existingResource));
	                results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Uploaded, name));
	              }
	            }else {
	              URL [] bookmarkURLs = new URL [1];
	              // Creates the folder, or a resource with a zero-filled body, in the resolved
	              // parent. Uniqueness is passed as false because shouldUpload already checked it,
	              // and wrapper creation is enabled for foreign types.
	              URL lastCreatedURL = UploadHelper.getInstance().uploadFile(stream,contentLength[0], -2,
	                    null, 
	                    fixedName, 
	                    project,
	                    parentFolder,
	                    contentType,
	                    token,
	                    defaultWrapperStyleEntries,
	                    bookmarkURLs,
	                    false,
	                    true, 
	                    false);
	              // A null URL means nothing was created; the entry is reported as an error and
	              // gets no Id mapping.
	              if (lastCreatedURL != null) {
	                results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Uploaded, name));
	                if (MimeTypeRegistry.FOLDER.getMimeType().equals(contentType)) {
	                  FolderTag newlyCreatedFolder = TagFactory.createFolderTag(lastCreatedURL);
	                  String key = name;
	                  // Normally a created folder is keyed by its manifest name. If its name had a
	                  // duplicate marker and the manifest also lists the stripped path with a
	                  // different content type, the stripped path becomes the key. For example,
	                  // folder "Docs/Plan.$$_DUP_$$1" with a file "Docs/Plan" is keyed
	                  // "Docs/Plan".
	                  if (!fixedURI.equals(folderURI)) {
	                    Attributes fixedAttribs = manifest.getAttributes(fixedURI.toString());
	                    if (fixedAttribs != null) {
	                      String fixedContentType = fixedAttribs.getValue(Attributes.Name.CONTENT_TYPE);
	                      if (!fixedContentType.equals(contentType)) {
	                        // an entry with the fixed name but another content type exists
	                        key = fixedURI.toString();
	                      }
	                    }
	                  }
	                  manifestFolderEntryToFolderTag.put(key, newlyCreatedFolder);
	                  // keep track of new folders, in order to check uniqueness
	                  newFolders.add(newlyCreatedFolder);
	                }else if (!isAttributeGroupStyle){
	                  // Artifacts other than styles record the new URI against their manifest Id.
	                  // Updatable ones also join the link pass, and foreign ones are queued for
	                  // upload of their real bytes.
	                  if (token != null) {
	                    nameToTokenMap.put(name, token[0]);
	                  }
	                  URI newResourceURI = URI.createURI(lastCreatedURL.toString());
	                  nameToIdMap.put(id, newResourceURI);
	                  urlToBookmarkURL.put(lastCreatedURL, bookmarkURLs[0]);
	                  if (! MimeTypeRegistry.contains(contentType, MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST)) {
	                    newForeignArtifacts.put(name, lastCreatedURL);
	                  }
	                }
	              } else {
	                results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Error, name));
	              }
	            }
	          } else if ((commentsURI == null) && "application/atom+xml;type=feed".equals(contentType)) {
	            commentsURI = archiveRoot.appendSegments(folderURI.segments());
	          }
	        }
	      }catch (IOException e) {
	        String msg = NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Error, new String [] {name, e.getLocalizedMessage()});
	        results.add(msg);
	        RDMPlatform.log("com.ibm.rdm.ui", msg, e, Status.ERROR);
	      }finally {
	        monitor.worked(1);
	      }
	    }
	    // handle template artifacts
	    handleTemplateArtifacts(project, folder, templateNames, manifest, archiveRoot, nameToIdMap, archiveFile, isArchiveFile, results, checkUniqueness);
	
	    // Foreign content and wrappers are uploaded only after the loop, so the wrappers' links
	    // can be fixed against the complete nameToIdMap.
	    handleNewForeignArtifacts(project, newForeignArtifacts,
	        manifest, archiveRoot, archiveFile, 
	        isArchiveFile,
	        urlToBookmarkURL, 
	        nameToIdMap, results, createdTags);
	    
	    // Existing artifacts get their comments, tags, wrappers and archive bytes here, after the
	    // new ones.
	    handleExistingForeignArtifacts(project, existingArtifacts,
	        manifest, archiveRoot, archiveFile, 
	        nameToIdMap, results, createdTags);
	
	    monitor.done();
	    // A fresh monitor is used for the link pass, sized by the number of artifacts queued for
	    // it.
	    monitor = SubMonitor.convert(parentMonitor, RDMUIMessages.UploadHelper_Updating_Links, nameToTokenMap.size());
	
	    // then update the links
	    for (Map.Entry<String, Token> entry : nameToTokenMap.entrySet()) {
	      if (monitor.isCanceled()) {
	        break;
	      }
	      String name = entry.getKey();
	      Attributes attribs = manifest.getAttributes(name);
	      String contentType = attribs.getValue(Attributes.Name.CONTENT_TYPE);
	      // Only updatable types are rewritten. The original archive content is read again, its
	      // document links fixed, its model links fixed, and the result written over the server
	      // resource.
	      if (updateRequired(contentType)) {
	        // The Id's last segment is the lookup key, e.g. an Id of "x/y/17" looks up "17".
	        String id = URI.createURI(attribs.getValue("Id")).lastSegment();
	        try {
	          URL newResourceURL = new URL(nameToIdMap.get(id).toString());
	          monitor.subTask(NLS.bind(RDMUIMessages.UploadHelper_Updating_Resource, name));
	          String filePath = name;
	          InputStream stream = null;
	          
	          // A null jar means the directory layout, so content is read from the file below
	          // archiveRoot.
	          if (archiveFile == null){
	            URI fileURI = archiveRoot.appendSegments(URI.createURI(name).segments());
	            stream = getInputStream(fileURI, contentType, null);
	          }else {
	            stream = getInputStream(filePath, archiveFile, null);
	          }
	          URI serverResourceURI = nameToIdMap.get(id);
	          // Document-level fixing through fixDocument runs first, then model-level fixing
	          // through getUpdatedArtifactContents, both against the same URI map.
	          stream = fixDocument(stream, contentType, serverResourceURI.toString(), nameToIdMap, manifest);
	          long [] contentLength = new long [1];
	          byte [] in = getUpdatedArtifactContents(serverResourceURI, contentType, stream, nameToIdMap, contentLength);
	          Repository jfsRepo = project.getRepository().getJFSRepository();
	          RestMethodObject restMethodObject = new RestMethodObject();
	          restMethodObject.setResourceContext(project.getJFSProject().getUrl());
	          ResourceServiceClient.updateResource(newResourceURL.toString(), in, contentType, null, jfsRepo, restMethodObject);
	          // Comments and tags come from sidecar entries named after the artifact and are
	          // attached to its server URL once the content is written.
	          uploadComments(project, archiveFile, archiveRoot, filePath, newResourceURL, nameToIdMap);
	          uploadTags(project, archiveFile, archiveRoot, filePath, newResourceURL, nameToIdMap, createdTags);
	        }catch (IOException e) {
	          results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Error, name, e.getLocalizedMessage()));
	        }finally {
	          monitor.worked(1);
	        }
	
	      }
	    }
	      
	    monitor.done();
	
	    if (parentMonitor != null) {
	      parentMonitor.done();
	    }
	    // Returns the server URIs of every artifact, existing or new, recorded by Id. Folders,
	    // styles and templates are not included, and the order follows the HashMap.
	    return new ArrayList<URI>(nameToIdMap.values());
	
	  }finally {
	    // The jar is closed on every exit path; a failure to close is ignored.
	    if (archiveFile != null) {
	      try {
	        archiveFile.close();
	      }catch (IOException e) {
	        // ignore
	      }
	    }
	  }
	  
	}

	/**
	 * Uploads or overwrites the templates collected by uploadArchive. Each template's links are
	 * fixed against the finished nameToIdMap, and each may trigger an overwrite question. Failures
	 * are reported per template and do not stop the others.
	 */
	private void handleTemplateArtifacts(Project project, FolderTag folder,List<String> templateNames, Manifest manifest,
	    URI archiveRoot, Map<String, URI> nameToIdMap, JarFile archiveFile, boolean isArchiveFile, ArrayList<String> results,
	    boolean checkUniqueness) {
	  // The project's templates are fetched once for all names; the null check below fetches them
	  // again only if this returned null.
	  List<TemplateEntry> templates = TemplateUtil.getInstance().getAllTemplates(project);
	  for (String name: templateNames) {
	    URI folderURI = URI.createURI(name);
	    // Both markers are stripped in turn, e.g. "Spec__TEMPLATE__.$$_DUP_$$1" becomes
	    // "Spec__TEMPLATE__" and then "Spec".
	    String fixedName = URI.decode(folderURI.lastSegment());
	    int suffixIdx = fixedName.indexOf(".$$_DUP_$$");
	    if (suffixIdx > 0) {
	       fixedName = fixedName.substring(0,suffixIdx);
	    }
	    suffixIdx = fixedName.indexOf("__TEMPLATE__");
	    if (suffixIdx > 0) {
	      fixedName = fixedName.substring(0,suffixIdx); 
	    }
	    final String finalName = fixedName;
	    URL existing = null;
	    // The flag is reset per template because the dialog below may not run.
	    shouldUpload = true;
	    try {
	      if (checkUniqueness) {
	        if (templates == null) {
	          templates = TemplateUtil.getInstance().getAllTemplates(project);
	        }
	
	        for (TemplateEntry template : templates) {
	          // Existing templates are matched by exact short name.
	          if (fixedName.equals(template.getShortName())) {
	            existing = template.getUrl();
	            break;
	          }
	        }
	        if (existing != null) {
	          Display.getDefault().syncExec(new Runnable() {
	            public void run() {
	              MessageBox messageBox = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_QUESTION|SWT.YES|SWT.NO);
	              messageBox.setMessage(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Overwrite_Message, finalName));
	              messageBox.setText(RDMUIMessages.UploadHelper_Existing_Resource);
	              int response = messageBox.open();
	              if (response == SWT.YES) {
	                shouldUpload = true;
	              }
	              else {
	                shouldUpload = false;
	              }
	            }});
	        }
	      }
	      if (shouldUpload) {
	        InputStream stream = null;
	        long [] contentLength = new long [1];
	        Attributes attribs = manifest.getAttributes(name);
	        String contentType = attribs.getValue(Attributes.Name.CONTENT_TYPE);
	        if (isArchiveFile) {
	          stream = getInputStream(name, archiveFile, contentLength);
	        } else {
	          URI fileURI = archiveRoot.appendSegments(folderURI.segments());    
	          stream = getInputStream(fileURI, contentType, contentLength);      
	        } 
	        
	        // A temporary URI under the templates collection, used only as the model's location
	        // while its links are fixed.
	        URI resourceURI = URI.createURI(project.getRepository().getJFSRepository().getTemplatesUrl()).appendSegment("tempURI");
	        // Link fixing here relies on nameToIdMap, which is why templates wait until every
	        // other entry has an Id.
	        InputStream in = getUpdatedArtifactContents(resourceURI, stream, contentType, nameToIdMap, contentLength); 
	        // An existing template is overwritten, which requires matching server format;
	        // otherwise a new one is posted to the templates collection.
	        if (existing != null) {
	          UploadHelper.updateExistingArtifact(in, contentType, project, existing);
	          
	        }else {
	          RestMethodObject restMethodObject = new RestMethodObject();
	          Repository jfsRepo = project.getRepository().getJFSRepository();
	          restMethodObject.setResourceContext(project.getJFSProject().getUrl());
	          String templatesURL = jfsRepo.getTemplatesUrl();
	          ResourceServiceClient.createResource(templatesURL, in, in.available(), contentType, null, jfsRepo, restMethodObject);
	        }
	        results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Uploaded, finalName));
	      }
	    }catch (IOException e) {
	      String msg = NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Error, new String [] {finalName, e.getLocalizedMessage()});
	      results.add(msg);
	      RDMPlatform.log("com.ibm.rdm.ui", msg, e, Status.ERROR);
	    }
	  }
	  
	}

	private void uploadComments(Project project, JarFile archiveFile, URI archiveRoot, String filePath, URL newResourceURL,
	    Map<String, URI> nameToIdMap) throws IOException {
	  // The comment sidecar path is the artifact path plus "__COMMENTFEED__", e.g.
	  // "Docs/a.txt__COMMENTFEED__".
	  String commentsFilePath = filePath+"__COMMENTFEED__";
	  InputStream stream = null;
	  // A missing jar entry, or a missing file in a directory layout, leaves stream null, and then
	  // nothing is uploaded.
	  if (archiveFile != null) {
	    JarEntry entry = archiveFile.getJarEntry(commentsFilePath);
	    if (entry != null){
	      stream = new BufferedInputStream(archiveFile.getInputStream(entry));
	    }
	  }else {
	    URI fileURI = archiveRoot.appendSegments(URI.createURI(commentsFilePath).segments());
	    stream = getInputStream(fileURI, null, null);
	  }
	  if (stream != null) {
	    // The comment helper comes from the platform adapter manager. If none is registered,
	    // comments are not uploaded.
	    IUploadCommentsHelper uploadCommentsHelper = (IUploadCommentsHelper) Platform.getAdapterManager().loadAdapter(this, IUploadCommentsHelper.class.getName());
	    if (uploadCommentsHelper != null) {
	      // Archives with a major version above 1 go through uploadNewComments, version 1 archives
	      // through uploadComments.
	      if (manifestVersion > 1) {
	          uploadCommentsHelper.uploadNewComments(project, newResourceURL, stream, nameToIdMap);
	      }else {
	        uploadCommentsHelper.uploadComments(project, newResourceURL, stream, nameToIdMap);
	      }
	    }
	  }
	}
	
	private void uploadTags(Project project, JarFile archiveFile, URI archiveRoot, String filePath, URL newResourceURL,
	    Map<String, URI> nameToIdMap, Map<String, Tag> createdTags) throws IOException {
	  // The tag sidecar path is the artifact path plus "__PUBLICTAGS__".
	  String tagsFilePath = filePath+"__PUBLICTAGS__";
	  InputStream stream = null;
	  if (archiveFile != null) {
	    JarEntry entry = archiveFile.getJarEntry(tagsFilePath);
	    if (entry != null){
	      stream = new BufferedInputStream(archiveFile.getInputStream(entry));
	    }
	  }else {
	    URI fileURI = archiveRoot.appendSegments(URI.createURI(tagsFilePath).segments());
	    stream = getInputStream(fileURI, null, null);
	  }
	  if (stream != null) {
	    List<Tag> tags = new ArrayList<Tag>();
	    try {
	      // The feed is parsed into Entry objects, with the new resource URL as the result set's
	      // base.
	      ResultSet entries = new ResultSet(new HashMap(), Entry.class, newResourceURL);
	      Node node = JRSResultsParser.read(stream);
	      JRSNavigationResponseParser.parseFeed(node, entries);
	      for (Entry entry : entries.getEntries()) {
	        String url = entry.getUrl().toString();
	        // Tags are cached by the URL they had in the archive, so one tag is created per run
	        // even when many artifacts carry it.
	        Tag tag = createdTags.get(url);
	        if (tag == null) {
	          // A new project tag takes its short name, summary, scope and author from the feed
	          // entry.
	          tag = new Tag(null, Tag.Term.TAG,
	            project.getName(), entry.getShortName(), entry.getProperty(NavigationProperties.SUMMARY),
	          Tag.Scope.getScope(entry.getProperty(NavigationProperties.SCOPE)),
	          entry.getAuthor());
	          tag = TagUtil.getInstance().createTag(project, tag);
	          createdTags.put(url, tag);
	        }
	        // A tag that createTag did not return is left out.
	        if (tag != null) {
	          tags.add(tag);
	        }
	      }
	    } catch (ParserConfigurationException e) {
	      RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
	    } catch (SAXException e) {
	      RDMPlatform.log(RDMUIPlugin.getPluginId(), e);
	    }
	    // All collected tags are attached to this one resource in a single call.
	    if (!tags.isEmpty()) {
	      List<URL> resources = new ArrayList<URL>();
	      resources.add(newResourceURL);
	      TagUtil.getInstance().addTagsToResources(project, tags, resources);
	    }
	  }
	}
	
	/**
	 * For each new foreign artifact it uploads comments and tags, then the real bytes over the
	 * zero-filled body, then the link-fixed wrapper for manifest versions above 1. A file too
	 * large for upload has its freshly created resource deleted and is reported as an error.
	 */
	private void handleNewForeignArtifacts(Project project,
	  Map<String, URL> newForeignArtifacts, Manifest manifest,
	  URI archiveRoot, JarFile archiveFile, 
	  boolean isArchiveFile,
	  HashMap<URL, URL> urlToBookmarkURL,
	  Map<String, URI> nameToIdMap,
	  ArrayList<String> results, Map<String, Tag> createdTags) {
	  if (newForeignArtifacts.size() > 0) {
	    Iterator<Map.Entry<String, URL>> iter = newForeignArtifacts.entrySet().iterator();
	    while (iter.hasNext()) {
	      Map.Entry<String, URL> newForeign = iter.next();
	      String wrapperName = newForeign.getKey();
	      try {
	        URL newForeignURL = newForeign.getValue();
	        InputStream stream; 
	        InputStream wrapperStream;
	        // Comments and tags are uploaded first, so they survive a later failure on the
	        // content.
	        uploadComments(project, archiveFile, archiveRoot, newForeign.getKey(), newForeignURL, nameToIdMap);
	        uploadTags(project, archiveFile, archiveRoot, newForeign.getKey(), newForeignURL, nameToIdMap, createdTags);
	        
	        // Without manifest attributes for the name, only comments and tags are uploaded.
	        Attributes attribs = manifest.getAttributes(wrapperName);
	        if (attribs != null) {
	          wrapperStream = null;
	          // The server URL comes from the Id's last segment, and the wrapper URL is derived
	          // from it by string substitution in getResourceWrapper.
	          String id = URI.createURI(attribs.getValue("Id")).lastSegment();
	          URL newResourceURL = new URL(nameToIdMap.get(id).toString());
	          URL newWrapperURL = getResourceWrapper(newResourceURL, project);
	          String contentType = attribs.getValue(Attributes.Name.CONTENT_TYPE);
	          String name = newForeign.getKey(); 
	          String filePath = name;
	          String wrapperFilePath = filePath+"__WRAPPER__";
	          stream = null;
	          if (archiveFile == null) {
	            URI fileURI = archiveRoot.appendSegments(URI.createURI(name).segments());
	            URI wrapperFileURI = archiveRoot.appendSegments(URI.createURI(wrapperFilePath).segments());
	            stream = getInputStream(fileURI, contentType, null);
	            wrapperStream = getInputStream(wrapperFileURI, MimeTypeRegistry.WRAPPER.getMimeType(), null);
	          }else {
	            stream = getInputStream(filePath, archiveFile, null);
	            wrapperStream = getInputStream(wrapperFilePath, archiveFile, null);
	          }
	
	          // Size is judged by stream.available(). An oversized file has its already created
	          // resource deleted before FileTooBigException is thrown and caught below.
	          IStatus status = UploadHelper.validateSize(stream.available());
	          Repository jfsRepo = project.getRepository().getJFSRepository();
	          if (! status.isOK()) {
	            Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
	            requestHeaderAttributes.put("net.galbenia.jfs.owning-context", project.getJFSProject().getUrl());
	            // delete the resource
	            CachingRRCRestClient.INSTANCE.performDelete(jfsRepo, newForeignURL.toString(), requestHeaderAttributes);
	            throw new FileTooBigException(status.getMessage()); 
	          }
	          RestMethodObject restMethodObject = new RestMethodObject();
	          restMethodObject.setResourceContext(project.getJFSProject().getUrl());
	
	          // The archive bytes replace the zero-filled body posted when the resource was
	          // created.
	          CachingRRCRestClient.INSTANCE.updateResource(newForeignURL.toString(), stream, stream.available(), contentType, null, jfsRepo, restMethodObject);
	        
	          if (manifestVersion > 1) {
	            RestMethodObject restObject = new RestMethodObject();
	            restObject.setResourceContext(project.getJFSProject().getUrl());
	            // The wrapper document is parsed and its links rewritten against the full Id map
	            // before it is written to the derived wrapper URL.
	            InputStream fixedWrapperStream = fixDocument(wrapperStream, MimeTypeRegistry.WRAPPER.getMimeType(), newWrapperURL.toString(), nameToIdMap, manifest);
	            CachingRRCRestClient.INSTANCE.updateResource(newWrapperURL.toString(), fixedWrapperStream, fixedWrapperStream.available(), MimeTypeRegistry.WRAPPER.getMimeType(), null, jfsRepo, restObject);
	          }
	        }
	        
	        URL url = urlToBookmarkURL.get(newForeignURL);
	      }catch (IOException e) {
	        String msg = NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Error, new String [] {newForeign.getKey(), e.getLocalizedMessage()});
	        results.add(msg);
	        RDMPlatform.log("com.ibm.rdm.ui", msg, e, Status.ERROR);
	      }
	    }
	  }
	}
	
	/**
	 * Handles every existing artifact overwritten in the main loop. Comments and tags are always
	 * attached. The archive bytes, plus the link-fixed wrapper for manifest versions above 1, are
	 * written only when the manifest has a "__WRAPPER__" section for the artifact.
	 */
	private void handleExistingForeignArtifacts(Project project,
	  Map<String, URL> existingArtifacts, Manifest manifest, URI archiveRoot, JarFile archiveFile, 
	  Map<String, URI> nameToIdMap, ArrayList<String> results, Map<String, Tag> createdTags) {
	  if (existingArtifacts.size() > 0) {
	    Iterator<Map.Entry<String, URL>> iter = existingArtifacts.entrySet().iterator();
	    while (iter.hasNext()) {
	      Map.Entry<String, URL> existing = iter.next();
	      String resourceName = existing.getKey();
	      // The wrapper sidecar name is the artifact's manifest name plus "__WRAPPER__".
	      String wrapperName = existing.getKey()+"__WRAPPER__";
	      URL resourceURL = existing.getValue();
	      InputStream wrapperStream;
	      // The wrapper URL is derived by string substitution on the resource URL, so it needs no
	      // server request.
	      URL wrapperResourceURL = getResourceWrapper(resourceURL, project);
	      try {
	        uploadComments(project, archiveFile, archiveRoot, existing.getKey(), resourceURL, nameToIdMap);
	        uploadTags(project, archiveFile, archiveRoot, existing.getKey(), resourceURL, nameToIdMap, createdTags);
	        Attributes attribs = manifest.getAttributes(wrapperName);
	        if (attribs != null) {
	          URI.createURI(attribs.getValue("Id")).lastSegment();
	          wrapperStream = null;
	          InputStream resourceStream = null;
	          if (archiveFile != null) {
	            wrapperStream = getInputStream(wrapperName, archiveFile, null);
	            resourceStream = getInputStream(resourceName, archiveFile, null);
	          }else {
	            URI wrapperFolderURI = URI.createURI(wrapperName);
	            URI resourceFolderURI = URI.createURI(resourceName);
	            URI wrapperFileURI = archiveRoot.appendSegments(wrapperFolderURI.segments());
	            URI resourceFileURI = archiveRoot.appendSegments(resourceFolderURI.segments());
	            
	            wrapperStream = getInputStream(wrapperFileURI, MimeTypeRegistry.WRAPPER.getMimeType(), null);          
	            resourceStream = getInputStream(resourceFileURI, MimeTypeRegistry.WRAPPER.getMimeType(), null);
	          }
	          if (manifestVersion > 1) {
	            Repository jfsRepo = project.getRepository().getJFSRepository();
	            RestMethodObject restObject = new RestMethodObject();
	            restObject.setResourceContext(project.getJFSProject().getUrl());
	            InputStream fixedWrapperStream = fixDocument(wrapperStream, MimeTypeRegistry.WRAPPER.getMimeType(), wrapperResourceURL.toString(), nameToIdMap, manifest);
	            CachingRRCRestClient.INSTANCE.updateResource(wrapperResourceURL.toString(), fixedWrapperStream, fixedWrapperStream.available(), MimeTypeRegistry.WRAPPER.getMimeType(), null, jfsRepo, restObject);
	          }
	          URI folderURI = URI.createURI(existing.getKey());
	          URI fileURI = archiveRoot.appendSegments(folderURI.segments());
	          // The server-reported format is used as the content type, so
	          // updateExistingArtifact's format check always passes here.
	          String resourceType = getResourceMimetype(project, resourceURL.toString());        	
	          getInputStream(fileURI, resourceType, null);
	
	          // The archive bytes overwrite the existing resource, with its current ETag sent
	          // along.
	          UploadHelper.updateExistingArtifact(resourceStream, resourceType, project, resourceURL);
	            
	          results.add(NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Uploaded, folderURI.toString()));
	        }
	      }catch (IOException e) {
	        String msg = NLS.bind(RDMUIMessages.UploadWizardArchivePage_Results_Error, new String [] {existing.getKey(), e.getLocalizedMessage()});
	        results.add(msg);
	        RDMPlatform.log("com.ibm.rdm.ui", msg, e, Status.ERROR);
	      }
	    }
	  }
	}


	/**
	 * The file extension is tried first. Only when that yields the default type is the nearest
	 * manifest in the file's directory or its ancestors consulted, using the entry name relative
	 * to the manifest directory.
	 */
	public MimeType determineMimeType(URI fileURI) {
		MimeType mimeType = MimeTypeRegistry.findMimeTypeForExtension(fileURI.fileExtension());
		if (mimeType.equals(MimeTypeRegistry.DEFAULT_MIME_TYPE)) {
			// if we're uploading from a manifest file, we have the content type stashed away there
			File file = new File(fileURI.toFileString());
			URI [] manifestPath = new URI [1];
			Manifest manifest = getManifest(file, manifestPath);
			if (manifest != null) {
				// Deresolving against the manifest directory gives the relative entry name, e.g.
				// file:/x/Docs/a%20b against file:/x/ gives "Docs/a b" after decoding.
				URI deresolved = fileURI.deresolve(manifestPath[0], true, true, true);
				String name = URI.decode(deresolved.toString());
				Attributes attribs = manifest.getAttributes(name);
				if (attribs != null) {
					String contentType = attribs.getValue(Attributes.Name.CONTENT_TYPE);
					return MimeTypeRegistry.findMimeTypeForMimeTypeString(contentType);
				}
			}
		}
		return mimeType;
	}


	/**
	 * Unlike determineMimeType, the manifest's Content-Type is preferred over the extension, and
	 * the extension lookup is used only when no manifest entry or type is found.
	 */
	public String getContentType(URI fileURI) {
	  File file = new File(fileURI.toFileString());
	  URI [] manifestPath = new URI [1];
	  Manifest manifest = getManifest(file, manifestPath);
	  if (manifest != null) {
	    URI deresolved = fileURI.deresolve(manifestPath[0], true, true, true);
	    String name = URI.decode(deresolved.toString());
	    Attributes attribs = manifest.getAttributes(name);
	    if (attribs != null) {
				String mimetype = attribs.getValue(Attributes.Name.CONTENT_TYPE);
				if (mimetype != null) {
					return mimetype;
				}
	    }
	  
	  }
	  return determineMimeType(fileURI).getMimeType();
	}

	/**
	 * The extension is tried first. The given manifest is used only for the default type, and it
	 * is looked up by the bare file name rather than a relative path.
	 */
	public String getContentType(URI fileURI, Manifest manifest) {
	  File file = new File(fileURI.toFileString());
	  Path path = new Path(file.getAbsolutePath());
	  MimeType mimeType = MimeTypeRegistry.findMimeTypeForExtension(path.getFileExtension());
	  if (mimeType.equals(MimeTypeRegistry.DEFAULT_MIME_TYPE) && (manifest != null)) {
	    Attributes attribs = manifest.getAttributes(file.getName());
	    if (attribs != null) {
	      return attribs.getValue(Attributes.Name.CONTENT_TYPE);
	    }
	  }
	  return mimeType.getMimeType();
	}

	public Manifest getManifest(File file) {
		return getManifest(file, null);
	}
	
	/**
	 * Fetches the resource's current "etag" from a describe request, which updateExistingArtifact
	 * sends when it overwrites a resource.
	 */
	public static String getResourceETag(Project project, String resourceLocation) {
	  Repository jfsRepo = project.getRepository().getJFSRepository();
	  RestMethodObject restMethodObject = new RestMethodObject();
	  Map<String, String> describe = QueryServiceClient.describe(resourceLocation, jfsRepo, restMethodObject);
	  return describe.get("etag");
	}
	
	/**
	 * The describe request's "parent" value, or null when the description lacks it.
	 */
	public static String getResourceFolder(Project project, String resourceLocation) {
    Repository jfsRepo = project.getRepository().getJFSRepository();
    RestMethodObject restMethodObject = new RestMethodObject();
    Map<String, String> describe = QueryServiceClient.describe(resourceLocation, jfsRepo, restMethodObject);
    return describe.get("parent");
  }
	
	/**
	 * The describe request's "format" value, compared by the URL-based updateExistingArtifact with
	 * the upload's content type.
	 */
	public static String getResourceMimetype(Project project, String resourceLocation) {
	  Repository jfsRepo = project.getRepository().getJFSRepository();
	  RestMethodObject restMethodObject = new RestMethodObject();
	  Map<String, String> describe = QueryServiceClient.describe(resourceLocation, jfsRepo, restMethodObject);
	  return describe.get("format");
	}
	
	/**
	 * Every "wrapper-resources" in the URL becomes "resources", e.g. ".../wrapper-resources/7"
	 * gives ".../resources/7". A malformed result is logged and yields null.
	 */
	public static URL getWrapperResource(URL wrapperURL, Project project) {
	  Repository jfsRepo = project.getRepository().getJFSRepository();
	  String wrapperURLString = wrapperURL.toString();
	  String resourceURLString = wrapperURLString.replaceAll("wrapper-resources", "resources");
	  URL resourceURL = null;
	  try {
	    resourceURL = new URL(resourceURLString);
	  }catch (MalformedURLException e) {
	    RDMPlatform.log("com.ibm.rdm.ui", e);
	  }
	  return resourceURL;
	}
	
	/**
	 * Every "resources" in the URL becomes "wrapper-resources", e.g. ".../resources/7" gives
	 * ".../wrapper-resources/7". The argument is expected to be a content URL, and a malformed
	 * result is logged and yields null.
	 */
	public static URL getResourceWrapper(URL wrapperURL, Project project) {
    Repository jfsRepo = project.getRepository().getJFSRepository();
    String wrapperURLString = wrapperURL.toString();
    String resourceURLString = wrapperURLString.replaceAll("resources", "wrapper-resources");
    URL resourceURL = null;
    try {
      resourceURL = new URL(resourceURLString);
    }catch (MalformedURLException e) {
      RDMPlatform.log("com.ibm.rdm.ui", e);
    }
    return resourceURL;
  }
	
	
	/**
	 * For a directory, its own manifest is tried first. Then each ancestor in turn, nearest first,
	 * and the first manifest found wins. When an array is passed, manifestPath[0] receives the
	 * manifest directory as a URI ending in a slash (/x becomes file:/x/), which deresolve needs
	 * to produce relative entry names.
	 */
	public Manifest getManifest(File file, URI [] manifestPath) {
		// try to find manifest file in the given file or a directory
		File manifestFile = null;
		if (file.isDirectory()) {
			manifestFile = new File(file, DownloadHelper.MANIFEST_LOCATION.toString());
			if (manifestFile.exists()) {
				InputStream stream = null;
				try {
					stream = new BufferedInputStream(new FileInputStream(manifestFile));
					if (manifestPath != null) {
						manifestPath[0] = URI.createFileURI(file.getAbsolutePath()).appendSegment("");
					}
					// A read failure here is only logged, and the search continues upward.
					return new Manifest(stream);
				}catch (IOException e) {
					RDMPlatform.log("com.ibm.rdm.ui", e);
				}finally {
					if (stream != null) {
						try {
							stream.close();
						}catch (IOException e) {
							// ignore
						}
					}
				}				
			}
		}
		
		// try finding a manifest upward
		while (file.getParentFile() != null) {
			// The upward search starts at the parent, so for a plain file its own folder is
			// checked first.
			file = file.getParentFile();
			manifestFile = new File(file, DownloadHelper.MANIFEST_LOCATION.toString());
			if (manifestFile.exists()) {
				InputStream stream = null;
				try {
					stream = new BufferedInputStream(new FileInputStream(manifestFile));
					if (manifestPath != null) {
						manifestPath[0] = URI.createFileURI(file.getAbsolutePath()).appendSegment("");
					}
					return new Manifest(stream);
				}catch (IOException e) {
					RDMPlatform.log("com.ibm.rdm.ui", e);
					// A read failure during the upward search ends the search with null instead of
					// trying higher directories.
					return null;
				}finally {
					if (stream != null) {
						try {
							stream.close();
						}catch (IOException e) {
							// ignore
						}
					}
				}
			}
		}

		return null;
	}

	public HashMap<String,String> buildFolderHierarchy(Map<String, Attributes> entries) {
		return new HashMap<String,String>();
	}

	/**
	 * Folders are created through the private overload with no content, everything else through
	 * the path-based overload.
	 */
	public URL uploadFile(String filePath, Project project, FolderTag folder,
	  String mimeType, boolean checkUniqueness) throws IOException {
    String fileName = URI.createFileURI(filePath).lastSegment();
    if (mimeType.equals(MimeTypeRegistry.FOLDER.getMimeType())) {
      long [] contentLength = new long [1];
      return uploadFile(null, contentLength[0], -2, null, fileName, project, folder,
      mimeType, new Token [1], null, new URL [1], true, true, checkUniqueness);
    }
    return uploadFile(filePath, fileName, project, folder, mimeType, checkUniqueness);
	}
	
	/**
	 * Rewrites links inside an XML document through the first registered factory that supplies a
	 * document fixer for the content type. With no such fixer, or when parsing or serializing
	 * fails (which is logged), the original stream is returned.
	 */
	private InputStream fixDocument(InputStream is, String contentType, String resourceURI, Map<String, URI> map, Manifest manifest) {
	  InputStream retStream = is;
	  ILinkFixer linkFixer = null;
	  Iterator<ILinkFixerFactory> iter = LinkFixerFactoryRegistry.getFactories().iterator();
	  while (iter.hasNext()) {
	    ILinkFixerFactory factory = iter.next();
	    linkFixer = factory.getDocumentFixer(contentType);
	    if (linkFixer != null) {
	      break;
	    }
	  }
	  if (linkFixer != null) {
	    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    factory.setNamespaceAware(true);
	
	    Writer writer = null;
	    try {
	      // do not resolve external entities of the uploaded documents
	      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
	      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
	      factory.setExpandEntityReferences(false);
	      DocumentBuilder documentBuilder = factory.newDocumentBuilder();
	      Document document = documentBuilder.parse(is);
	      
	      // The document URI is set to the server location, which may be null for direct file
	      // uploads.
	      document.setDocumentURI(resourceURI);
	      linkFixer.fixDocument(document, map);
	      ByteArrayOutputStream outStream = new ByteArrayOutputStream();
	      writer = new BufferedWriter(new OutputStreamWriter(outStream, "UTF-8"));
	      DOMSource domSource = new DOMSource(document);
	      StreamResult result = new StreamResult(writer); 
	      // An identity transform serializes the fixed DOM as UTF-8 into the in-memory buffer.
	      TransformerFactory.newInstance().newTransformer().transform(domSource, result);
	      retStream = new ByteArrayInputStream(outStream.toByteArray());
	      
	    } catch (ParserConfigurationException e) {
	      RDMPlatform.log("com.ibm.rdm.ui", e);
	    } catch (SAXException e) {
	      RDMPlatform.log("com.ibm.rdm.ui", e);
	    } catch (IOException e) {
	      RDMPlatform.log("com.ibm.rdm.ui", e);
	    }catch (TransformerConfigurationException e) {
	      RDMPlatform.log("com.ibm.rdm.ui", e);
	    }catch (TransformerException e) {
	      RDMPlatform.log("com.ibm.rdm.ui", e);
	    }catch (TransformerFactoryConfigurationError e) {
	      RDMPlatform.log("com.ibm.rdm.ui", e);
	    }finally {
	      if (writer != null) {
	        try {
	          writer.close();
	        }catch (IOException e) {
	          RDMPlatform.log("com.ibm.rdm.ui", e);
	        }
	
	      }
	    }
	  }
	  return retStream;
	}

	/**
	 * Posts a local file directly to the repository's resources collection after a size check and
	 * document link fixing with no Id map. The owning project context is sent as a request header.
	 * Foreign types also get a wrapper resource, and the result is filed in a folder; filing
	 * errors are logged, not thrown.
	 */
	public URL uploadFile(String filePath, String fileName, Project project,
	  FolderTag folder, String mimeType, boolean checkUniqueness) throws FileTooBigException, IOException {
	  fileName = URI.decode(fileName);
	  com.ibm.rdm.repository.client.Repository rrc = project.getRepository();
	
	  Repository jfsRepository = project.getRepository().getJFSRepository();
	  File fileToUpload = new File(filePath);
	  
	  // files of 2,147,483,647 bytes or more are rejected
	  IStatus status = validateSize(fileToUpload.length());
	  if (! status.isOK()) {
	    throw new FileTooBigException(status.getMessage()); 
	  }
	  
	  InputStream inputStream = fixDocument(new FileInputStream(fileToUpload), mimeType, null, null, getManifest(fileToUpload));
	  String mime = mimeType;
	  Map<String, String> requestHeaderAttributes = new HashMap<String, String>();
	  requestHeaderAttributes.put("net.galbenia.jfs.owning-context",project.getJFSProject().getUrl());
	  RestResponse response = CachingRRCRestClient.INSTANCE.performPost(jfsRepository, jfsRepository.getResourcesUrl(),inputStream, mime, 
	      requestHeaderAttributes);
	
	  // The new resource's URL comes from the POST response's Location.
	  String resourceUrl = response.getLocation().toString();
	
	  if (resourceUrl == null)
	    return null;
	  
	  String labelStr = resourceUrl.substring(resourceUrl.lastIndexOf('/') + 1);
	  URL location = new URL(resourceUrl);
	  
	  boolean isForeign = !MimeTypeRegistry.contains(mimeType, MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST);
	  if (isForeign) {
	    ReferenceElementUtil.createWrapperResource(project.getRepository(), project, fileName, new URL(resourceUrl),
	        null, mimeType, new HashSet<StyleEntry>());
	  }
	  try {
	    if (folder == null) {
	      folder = FolderUtil.getRootProjectFolder(project);
	    }
	    // If the given folder URL is not a folder, its parent folder is used instead.
	    if (!DownloadHelper.isFolderURL(project, folder.getURL().toString())) {
	      folder = FolderUtil.getParentFolder(project, folder.getURL());
	    }
	    FolderUtil.addResourcesToFolder(project, folder, new URL [] {location} );
	  } catch (Exception e) {
	    RDMPlatform.log("com.ibm.rdm.ui", e);
	  }
	  
	  return new URL(resourceUrl);
	}

	public URL uploadFile(InputStream inputStream, long contentLength, String fileName, Project project,
	    FolderTag folder, String mimeType) throws IOException {
	  return uploadFile(inputStream, contentLength, fileName, project,
	      folder, mimeType, new Token [1], null);
	}
	
	public URL uploadFile(InputStream inputStream, long contentLength, String fileName, Project project,
	  FolderTag folder, String mimeType, Token [] tokens, 
	  Set<StyleEntry> defaultWrapperStyleEntries) throws IOException {
	  return uploadFile(inputStream, contentLength, fileName, project,
	      folder, mimeType, tokens,
	      defaultWrapperStyleEntries, true);
	}
	
	/**
	 * Creates the resource with a zero-filled body, then writes the stream's content over it. The
	 * overwrite requires the server's format to equal mimeType. A name clash returns null with
	 * nothing written.
	 */
	public URL uploadFile(InputStream inputStream, long contentLength, String fileName, Project project,
	  FolderTag folder, String mimeType, Token [] tokens, 
	  Set<StyleEntry> defaultWrapperStyleEntries, boolean checkUniqueness) throws IOException {
	  URL createdURL = uploadFile(inputStream, contentLength, -2, 
	      null, fileName, project, folder, mimeType, 
	      tokens, defaultWrapperStyleEntries, new URL [1], 
	      true, true, checkUniqueness);
	  if (createdURL != null) {
	    updateExistingArtifact(inputStream, mimeType, project, createdURL);
	  }
	  return createdURL;
	}

	/**
	 * From a jar, an existing non-directory entry yields its bytes and ZipEntry size, which is -1
	 * when unknown. A missing or directory entry yields the zero-filled body. Without a jar the
	 * path is a local file: a directory yields the zero-filled body, anything else a file stream
	 * with File.length().
	 */
	public InputStream getInputStream(String filePath, JarFile archiveFile, long [] contentLength) throws IOException {
	  if (archiveFile != null) {
	    JarEntry entry = archiveFile.getJarEntry(filePath);
	    if ((entry != null) && (! entry.isDirectory())) {
	      
	      if (contentLength != null) {
	        contentLength[0] = entry.getSize();
	      }
	      return new BufferedInputStream(archiveFile.getInputStream(entry));
	    }
	    if (contentLength != null) {
        contentLength[0] = PLACEHOLDER_LENGTH;
      }
      return new ByteArrayInputStream(new byte[PLACEHOLDER_LENGTH]);
	  }else {
	    File file = new File(filePath);
	    if (file.isDirectory()) {
	      if (contentLength != null) {
          contentLength[0] = PLACEHOLDER_LENGTH;
        }
        return new ByteArrayInputStream(new byte[PLACEHOLDER_LENGTH]);
	    }
	    if (contentLength != null) {
        contentLength[0] = file.length();
	    }
      return new BufferedInputStream(new FileInputStream(file));
	  }
	  
	}
	
	/**
	 * Folder types yield the zero-filled body. A file URI yields null when the file is missing, or
	 * its stream and length. Any other URI sets the length to -2 and is opened through the URI
	 * converter, yielding null when the converter reports it absent.
	 */
	public InputStream getInputStream(URI uri, String contentType, long [] contentLength) throws IOException {
	  if (MimeTypeRegistry.FOLDER.getMimeType().equals(contentType)) {
	    if (contentLength != null) {
	      contentLength[0] = PLACEHOLDER_LENGTH;
      }      

      return new ByteArrayInputStream(new byte[PLACEHOLDER_LENGTH]);
	  }else {
	    if (uri.isFile()) {
	      File file = new File(uri.toFileString());
	      if (!file.exists()) {
	        return null;
	      }

	      if (contentLength != null) {
	        contentLength[0] = file.length();
	      }
	      return new BufferedInputStream(new FileInputStream(file));
	    }else {
	      if (contentLength != null) {
	        contentLength[0] = -2;
	      }      
        if (resourceSet.getURIConverter().exists(uri, null)) {
          return new BufferedInputStream(resourceSet.getURIConverter().createInputStream(uri));
        }
        return null; 
	    }
	  }
	}

	/**
	 * Creates a folder, or a resource with a zero-filled body, and returns its URL. Returns null
	 * when uniqueness is checked and the name is taken; attribute group styles are exempt from
	 * that check.
	 */
	private URL uploadFile(InputStream inputStream, long contentLength, long wrapperLength,
	  InputStream wrapperStream, 	String fileName, Project project,
	  FolderTag folder, String mimeType, Token []tokens, Set<StyleEntry> defaultWrapperStyleEntries,
	  URL [] bookmarkURLs, boolean createExtendedResource, boolean createWrapperResource, boolean checkUniqueness) throws IOException {
    URL createdURL = null;
	  fileName = URI.decode(fileName);

    boolean isAttributeGroupStyle = MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType().equals(mimeType);
    // The repository's caching scheme is switched off for the call and restored in finally.
    CachingScheme saveScheme = project == null ? null : project.getRepository().getCachingScheme();
    if (saveScheme != null) {
      project.getRepository().setCachingScheme(null);
    }

    // Only the outermost call starts queuing change events, and it flushes them at the end, so
    // nested uploads deliver one batch to listeners.
    boolean notifyListeners = ! ResourceChangeNotifier.getInstance().areEventsQueued();
    try {
      if (notifyListeners) {
        ResourceChangeNotifier.getInstance().queueEvents();
      }
      com.ibm.rdm.repository.client.Repository rrc = project.getRepository();

      if (!isAttributeGroupStyle && checkUniqueness && !FolderUtil.isArtifactNameUnique(project, folder, fileName)) {
        return null;
      }

      if (mimeType.equals(MimeTypeRegistry.FOLDER.getMimeType())) {
        // The new folder takes the parent's URL (null when there is no parent), the project's
        // encoded name and the imported-folder description.
        FolderTag childFolder = new FolderTag(folder == null ? null : folder.getURL(), Tag.Term.FOLDER, project.getEncodedName(), fileName, RDMUIMessages.UploadHelper_imported_folder);
        childFolder.setParent(folder);
        childFolder = FolderUtil.createFolder(project, childFolder);
        createdURL = childFolder.getURL();
      }else {
        boolean isForeign = !MimeTypeRegistry.contains(mimeType, MimeTypeRegistry.ALL_NON_FOREIGN_MIMETYPES_LIST);
        Repository jfsRepository = project.getRepository().getJFSRepository();
        String label = null;
        if (isForeign) {
          label = fileName;
        }

        RestMethodObject restMethodObject = new RestMethodObject();
        restMethodObject.setResourceContext(project.getJFSProject().getUrl());
        // Every new resource is first posted with the zero-filled body. Its URL is read from the
        // response's Location header.
        ResourceServiceClient.createResource(new byte[PLACEHOLDER_LENGTH], mimeType, null, jfsRepository, restMethodObject);
        int code = restMethodObject.getResponseCode();
        String location  = restMethodObject.getResponseHeaderAttributes().get("Location");
        createdURL = new URL(location);

        // Non-foreign resources are filed in the given folder straight away. Foreign ones are
        // filed only when a wrapper is created, in the root folder if none was given.
        if (!isForeign) {
          try {
            FolderUtil.addResourcesToFolder(project, folder,new URL[] { createdURL });
          } catch (Exception e) {
            RDMPlatform.log("com.ibm.rdm.ui", e);
          }
        }

        if (isForeign && createWrapperResource) {
          ReferenceElementUtil.createWrapperResource(project.getRepository(), project, fileName, new URL(location),
              null, mimeType, new HashSet<StyleEntry>());
          try {
            if (folder == null) {
              folder = FolderUtil.getRootProjectFolder(project);
            }
            FolderUtil.addResourcesToFolder(project, folder, new URL[] {createdURL} );
          } catch (Exception e) {
            RDMPlatform.log("com.ibm.rdm.ui", e);
          }
        }
      }
    }finally {
      if (saveScheme != null) {
        project.getRepository().setCachingScheme(saveScheme);
      }
      if (notifyListeners) {
        ResourceChangeNotifier.getInstance().notifyQueuedEventListeners();
      }
    }
    return createdURL;
	}
	
	/**
	 * Same load, fix and save cycle as the byte-array variant, but always with default load
	 * options. It returns an in-memory stream whose available() is the full length.
	 */
	public ByteArrayInputStream getUpdatedArtifactContents(URI newResourceURI, 
	  InputStream stream, String contentType, Map<String, URI> nameToIdMap, long [] contentLength) throws IOException {
	  Resource resource = resourceSet.createResource(newResourceURI, contentType);
	  try {
	    if (stream != null) {
	      resource.load(stream, BaseConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS);
	    }else {
	      resource.load(BaseConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS);
	    }
	    fixLinks(resource, nameToIdMap);
	    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
	    resource.save(outputStream, BaseConstants.ResourceDefaults.DEFAULT_SAVE_OPTIONS);
	    byte[] bytes = outputStream.toByteArray();
	    if (contentLength != null) {
	      contentLength[0] = bytes.length;
	    }
	    return new ByteArrayInputStream(bytes);
	  }finally { 
	    if (stream != null) {
        try {
          stream.close();
        }catch (IOException e) {
          // ignore
        }
	    }
	    resource.unload();
	    resourceSet.getResources().remove(resource);
	  }
	}

	/**
	 * Builds a three-button dialog whose return code is the pressed button's id (YES_ID,
	 * YES_TO_ALL_ID or NO_ID) and opens it through syncExec. When the caller is already on the UI
	 * thread, as in shouldUpload, syncExec runs it at once.
	 */
	private synchronized int showOverrideDialog(final String resourceName, final Boolean isFolder, Shell shell) {
    Dialog resultDlg = new Dialog(shell) {
      public void create() {
        super.create();
        getShell().setText(RDMUIMessages.UploadHelper_Existing_Resource);
      }
 
      protected Control createDialogArea(Composite parent) {
        
        Composite composite = (Composite) super.createDialogArea(parent);
        Label totalSelectedLabel = new Label(composite, SWT.NONE);
        if (isFolder) {
          totalSelectedLabel.setText(MessageFormat.format(RDMUIMessages.UploadWizardArchivePage_Overwrite_Folder_Message, resourceName));
        }
        else {
          totalSelectedLabel.setText(MessageFormat.format(RDMUIMessages.UploadWizardArchivePage_Overwrite_Message, resourceName));
        }
        GridData gridData = new GridData(GridData.BEGINNING);
        totalSelectedLabel.setLayoutData(gridData);
        return composite;
      }

      protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
        createButton(parent, IDialogConstants.YES_TO_ALL_ID, IDialogConstants.YES_TO_ALL_LABEL, false);
        createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, true);
      }


        
      protected void buttonPressed(int buttonId) {
        setReturnCode(buttonId);
        close();
      }
    };
    final int[] retval = new int[1];
    Display.getDefault().syncExec(new Runnable() {
        public void run() {
          retval[0] = resultDlg.open();
        }
     });
    return retval[0];
  }
	
  /**
   * Like the three-argument overload, but it also requires dc:format to equal mimetype and returns
   * null when the query returns no result set.
   */
  public static String getExistingArtifact (Project project, FolderTag parentFolder, String name, String mimetype) throws IOException {
    String parentFolderString;
    if (parentFolder == null) {
      parentFolderString = FolderUtil.getRootProjectFolder(project).getURL().toString();
    }else {
      parentFolderString = parentFolder.getURL().toString();
    }
    RestMethodObject rmo = new RestMethodObject();
    RepositoryUtil.getInstance().setResourceContextParameter(rmo, new com.ibm.rdm.client.api.Project[] {project.getJFSProject()});
    QueryResults queryResults = QueryServiceClient.query("parentFolder=<"+parentFolderString+"> and dc:title=\""+
    StringParameter.getValueForSparql(name)+"\"" + " and dc:format=\"" + mimetype +"\"" , new String[] {"contentType"}, null, project.getJFSProject().getRepository(), rmo);
    if (queryResults != null) {
      if(queryResults.getResults().isEmpty()) return null;
      List<Result> results = queryResults.getResults();
      if (results.size() > 0) {
        Result result = results.get(0);
        return result.getBindingByName("resource").getUri();
      }
    }

    return null;
  }
  
  /**
   * Finds a folder under the given parent by case-insensitive name, e.g. "specs" matches "Specs".
   * A null name or parent gives null, and folders without a parent never match. The project's
   * folders are fetched once per run into folderCache.
   */
  private static FolderTag findFolder(Project project, FolderTag parent, String folderName) {
    if (folderName == null || parent == null) return null;
    if (folderCache == null) {
      folderCache = FolderUtil.getFolders(project);
    }
    String lowerCaseName = folderName.toLowerCase();
    Iterator<? extends FolderTag> iter = folderCache.values().iterator();
    while (iter.hasNext()) {
      FolderTag folder = iter.next();

      if (lowerCaseName.equals(folder.getName().toLowerCase())) {
        if ((parent != null) && (folder.getParent() != null)) {
          if (parent.getURL().toString().equals(folder.getParent().getURL().toString())) {
            return folder;  
          }
        }
      }
     
    }
    return null;
  }

  /**
   * True when FolderUtil reports the name as not unique in the parent folder.
   */
  public static Boolean artifactExisits(Project project, FolderTag parentFolder, String name) throws IOException {
    return !FolderUtil.isArtifactNameUnique(project, parentFolder, name);
   }

  /**
   * Only sizes strictly below Integer.MAX_VALUE pass: 2147483646 is OK, while 2147483647 gives an
   * ERROR status with the message "> 2147483647".
   */
  public static IStatus validateSize(long size) {
    if (size < ((long) Integer.MAX_VALUE)) {
      return Status.OK_STATUS;
    }else {
      return new Status(Status.ERROR, RDMUIPlugin.getPluginId(), "> "+ Integer.MAX_VALUE);  //$NON-NLS-1$
    }
  }
  
}
