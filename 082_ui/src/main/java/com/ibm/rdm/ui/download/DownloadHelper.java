package com.ibm.rdm.ui.download;

import com.ibm.rdm.base.resource.BaseConstants;
import com.ibm.rdm.client.api.RRCRestClient;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;
import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.client.api.query.QueryServiceClient;
import com.ibm.rdm.client.api.util.RRCRestClientUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.attribute.query.AttributeGroupStyleQueryManager;
import com.ibm.rdm.emf.resource.common.CommonResourceSet;
import com.ibm.rdm.emf.resource.common.CommonResourceSetImpl;
import com.ibm.rdm.fronting.server.common.query.DescribeEntry;
import com.ibm.rdm.fronting.server.common.query.DescribeResult;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.RDMRepositoryClientPlugin;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.cache.CachingScheme;
import com.ibm.rdm.repository.client.query.CommentsCollectionUtil;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.ExtendedResourceQuery;
import com.ibm.rdm.repository.client.query.JRSResultsParser;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.repository.client.query.XQuery;
import com.ibm.rdm.repository.client.query.model.QueryNamespace;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.repository.client.utils.TransformerFactoryUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.RDMTagPlugin;
import com.ibm.rdm.tag.Tag;
import com.ibm.rdm.tag.util.FolderUtil;
import com.ibm.rdm.tag.util.TagUtil;
import com.ibm.rdm.template.TemplateEntry;
import com.ibm.rdm.template.util.TemplateUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.projects.ILinkFixer;
import com.ibm.rdm.ui.projects.ILinkFixerFactory;
import com.ibm.rdm.ui.projects.LinkFixerFactoryRegistry;
import com.ibm.rdm.ui.upload.UploadHelper;
import com.ibm.rdm.ui.wizards.DownloadWizard;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Helper class with utility methods related to downloading artifacts.
 */
public class DownloadHelper {

	public static final String MANIFEST_INDEX = "Manifest-Index";
	public static final String MANIFEST_CONTENT_TYPE = "Content-Type";
	public static final String MANIFEST_NAME = "Name";
	public static final String MANIFEST_RESOURCE_ID = "Id";
	public static final String MANIFEST_SOURCE_PROJECT_URL = "Source-Project-URL";
	public static final String MANIFEST_SOURCE_PROJECT_NAME = "Source-Project-Name";
	public static final String MANIFEST_FOLDER_NAME = "META-INF";
	public static final URI MANIFEST_LOCATION = URI.createURI(MANIFEST_FOLDER_NAME + "/MANIFEST.MF");
	public static final String MANIFEST_RESOURCE_TYPE = "Resource-Type";
	public static final String TEMPLATE = "__TEMPLATE__";
	public static final String WRAPPER = "__WRAPPER__";
	public static final String COMMENTS_FEED = "__COMMENTFEED__";
	public static final String TAGS = "__PUBLICTAGS__";
	public static final String TAG_DESCRIPTION_START = "<description>";
	public static final String TAG_DESCRIPTION_END = "</description>";
	public static final String WRAPPER_TYPE = "http://galbenia.net/xmlns/alm/rm/Reference/v0.1#ReferenceElement";
	public static final String DUP_SUFFIX = ".$$_DUP_$$";
	public static final String ARCHIVE_EXTENSION = "rrc";
	
	private static DownloadHelper INSTANCE;
	private static final byte READ_BUFFER[] = new byte[64*1024];
	private static final Token[] READ_TOKEN = new Token[1];
	
	public static final Comparator<Map.Entry<String, Attributes>> ENTRY_COMPARATOR = new EntryComparator();

	private boolean noToAll = false;
	private boolean yesToAll = false;

	/**
	 * Constructor
	 */
	private DownloadHelper() {
	}

	/**
	 * Get an instance of the DownloadHelper class.
	 * 
	 * @return An instance of DownloadHelper
	 */
	public static DownloadHelper getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new DownloadHelper();
		}
		return INSTANCE;
	}

	/**
	 * Extracts content type of a resource specified using OSLC query against a project.
	 * 
	 * @param project
	 *            The project to query for the resource's content type
	 * @param resourceURL
	 *            The resource to query
	 * @return a string representing the content type of the resource
	 */
	public static String getResourceContentType(Project project, String resourceURL) {
		Repository jfsRepo = project.getRepository().getJFSRepository();
		RestMethodObject restMethodObject = new RestMethodObject();

		Map<String, String> describe = QueryServiceClient.describe(resourceURL, jfsRepo, restMethodObject);
		return describe.get("format");
	}

	/**
	 * Tests if a resource URL is a folder URL.
	 * 
	 * @param project
	 *            The project to which the URL belongs.
	 * @param resourceURL
	 *            The resource URL to be tested.
	 * @return A Boolean indicating whether the resource is a folder.
	 */
	public static Boolean isFolderURL(Project project, String resourceURL) {
		project.getRepository().getJFSRepository();
		return (resourceURL.contains("folders"));
	}

	/**
	 * Tests if a resource URL is a wrapper resource URL
	 * 
	 * @param resourceURL
	 *            The resource URL to be tested
	 * @return a Boolean indicating whether the URL is a wrapper resource URL
	 */
	public static Boolean isWrapperURL(String resourceURL) {
		return (resourceURL.contains("wrapper-resource"));
	}

	/*
	 * Creates a folder in the local file system representing a folder contained 
	 * in the downloaded package. 
	 *
	 * @param folderPath
	 * 		  The path of the folder to be created
	 * @param destinationPath
	 * 		  The absolute path of the destination folder for the new folder to be created under 
	 */
	private void createFolder(String folderPath, String destinationPath) {
		//Replace characters that are not valid in file names on this OS
		folderPath = DownloadHelper.makeStringOSCompliant(folderPath, null);
		URI folderURI = URI.createURI(folderPath);
		URI destinationURI = URI.createFileURI(destinationPath);
		folderURI = destinationURI.appendSegments(folderURI.segments());
		File dir = new File(folderURI.toFileString());
		dir.mkdirs();
	}

	/**
	 * Check whether the download wizard was set to download tags.
	 * 
	 * @return true if the download wizard was initialized with Tag download option
	 */
	public Boolean getDownloadTags() {
		return DownloadWizard.getInstance().getDownloadTags();
	}

	/**
	 * Check whether the download wizard was set to download comments.
	 * 
	 * @return true if the download wizard was initialized with Comment download option
	 */
	public Boolean getDownloadComments() {
		return DownloadWizard.getInstance().getDownloadComments();
	}

	/**
	 * Downloads a set of artifacts defined in the provided manifest.
	 * 
	 * @param manifest
	 *            a jar manifest with JAZZ specific attributes for each entry specifying (inter alia) the URL of the resource.
	 * @param monitor
	 *            a progress monitor used for tracking download status and indicating completion
	 */
	public List<String> downloadManifest(Manifest manifest, final IProgressMonitor monitor) {
		if (monitor.isCanceled()) {
			return Collections.emptyList();
		}

		monitor.beginTask(RDMUIMessages.DownloadHelper_Downloading_Artifacts, manifest.getEntries().size());

		Boolean downloadComments = DownloadWizard.getInstance().getDownloadComments();
		Boolean shouldArchive = DownloadWizard.getInstance().getShouldArchive();
		String destinationPath = DownloadWizard.getInstance().getDestinationPath();

		// This is an array so the anonymous Runnables can write the user's answer back; it starts
		// true so that the manifest is written when no question is asked.
		boolean[] overrideConfirm = { true };

		Project manifestProject = getManifestProject(manifest);
		Map<String, FolderTag> folderCache = FolderUtil.getFolders(manifestProject);
		Map<String, Tag> tagCache = new HashMap<String, Tag>();
		// The repository's caching scheme is cleared for the whole download and restored in the
		// finally block, even when the download is cancelled or fails.
		CachingScheme saved = manifestProject.getRepository().getCachingScheme();
		manifestProject.getRepository().setCachingScheme(null);
		List<String> results = new ArrayList<String>();
		// The Yes to All / No to All answers apply only within one call, so they are reset at the
		// start of each download.
		noToAll = false;
		yesToAll = false;

		JarOutputStream archiveStream = null;
		if (shouldArchive) {
			try {
				// The archive path is joined with the platform's path separator.
				String newFileName = destinationPath + File.separator + 
						manifestProject.getName() + "." + DownloadHelper.ARCHIVE_EXTENSION;
				File newFile = new File(newFileName);
				if (newFile.exists()) {
					Display.getDefault().syncExec(new Runnable() {
						public void run() {
							overrideConfirm[0] = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
									RDMUIMessages.DownloadHelper_Overwrite_Title,
									RDMUIMessages.DownloadHelper_Archive_Overwrite_Message);
						}
					});

					// Declining the overwrite returns before the try, so the finally block does
					// not run: the caching scheme is restored and the monitor marked done here.
					if (!overrideConfirm[0]) {
						monitor.done();
						manifestProject.getRepository().setCachingScheme(saved);
						return results;
					}
				}
				archiveStream = new JarOutputStream(new FileOutputStream(newFile), manifest);
			} catch (IOException e) {
				RDMPlatform.log("com.ibm.rdm.ui", e);
				results.add(NLS.bind(RDMUIMessages.DownloadHelper_Unexpected_Error_1, e.getLocalizedMessage()));
			}
		}
		try {
			File manifestFile = new File(URI.createFileURI(destinationPath).appendSegments(MANIFEST_LOCATION.segments())
					.toFileString());
			if (manifestFile.exists()) {
				Display.getDefault().syncExec(new Runnable() {
					public void run() {
						overrideConfirm[0] = MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
								RDMUIMessages.DownloadHelper_Overwrite_Title,
								RDMUIMessages.DownloadHelper_Archive_Overwrite_Message);
					}
				});
				
				// This return happens inside the try, so the finally block still runs;
				// overrideConfirm is false at this point, so the manifest file is not rewritten.
				if (!overrideConfirm[0]) {
					return results;
				}
			}
			for (String key: getReorderedKeys(manifest)) {
				// verify that operation has not been canceled.
				if (monitor.isCanceled()) {
					return results;
				}
	
				// Define attributes for the current entry
				Attributes attribs = manifest.getAttributes(key);
				String contentType = attribs.getValue(MANIFEST_CONTENT_TYPE);
				// Download the current entry
				if (MimeTypeRegistry.FOLDER.getMimeType().equals(contentType)) { 
					// When archiving, folders are not created on disk; their entries in the
					// manifest are enough.
					if (archiveStream == null) {
						createFolder(key, destinationPath);
					}
				} else {
					downloadResource(key, manifest, manifestProject, folderCache, tagCache, destinationPath, archiveStream,
							downloadComments, results, monitor);
				}
			}
		} finally {
			// The archive is finished before it is closed so the central directory is written.
			if (archiveStream != null) {
				try {
					archiveStream.finish();
					archiveStream.close();
					archiveStream.flush();
				} catch (IOException e) {
					RDMPlatform.log("com.ibm.rdm.ui", e);
				}
			} else if (overrideConfirm[0]) { //save the current extracted archive - overwrite extracted manifest
				OutputStream out = null;
				File manifestFile = new File(URI.createFileURI(destinationPath)
						.appendSegments(MANIFEST_LOCATION.segments()).toFileString());
				manifestFile.getParentFile().mkdirs();
				try {
					manifestFile.createNewFile();
					out = new BufferedOutputStream(new FileOutputStream(manifestFile));
					manifest.write(out);
					out.flush();
					out.close();
				} catch (IOException e) {
					RDMPlatform.log("com.ibm.rdm.ui", e);
				} finally {
					if (out != null) {
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
						}
					}
				}
			}
	
			monitor.done();
			manifestProject.getRepository().setCachingScheme(saved);
		}
		
		return results;
	}


	/**
	 * One resource set is shared across calls; each call removes its resource again so the set
	 * does not grow.
	 */
	private final CommonResourceSet resourceSet = new CommonResourceSetImpl();
	
	public void updateArtifactContents(URI uri, InputStream in, OutputStream out, String contentType) throws IOException {
		Resource resource = resourceSet.createResource(uri, contentType);
		try {
			resource.load(in, BaseConstants.ResourceDefaults.DEFAULT_LOAD_OPTIONS);
			for (Iterator<EObject> iter = resource.getContents().iterator(); iter.hasNext();) {
				EObject modelObject = iter.next();
				ILinkFixer fixer = null;
				// The first factory that returns a non-null fixer wins. A factory that throws is
				// logged and skipped, and the next one is tried.
				for (ILinkFixerFactory factory : LinkFixerFactoryRegistry.getFactories()) {
					try {
						fixer = factory.getFixer(modelObject);
						if (fixer != null)
							break;
					} catch (Exception e) {
						RDMPlatform.log("com.ibm.rdm.ui", e);
					}
				}
				if (fixer != null)
					fixer.processLinksOnDownload(modelObject);
			}
			resource.save(out, null);
		} finally {
			resource.unload();
			resourceSet.getResources().remove(resource);
		}
	}

	/**
	 * Streams a resource body into the given output: raw bytes when no update is needed, otherwise
	 * loaded as a model so links can be fixed before it is saved.
	 */
	private class DownloadHelperRepositoryClientReader extends RepositoryClient.RepositoryClientReader {

		private final URL resourceURL;
		private final OutputStream os;
		private final IProgressMonitor monitor;
		private final String contentType;

		DownloadHelperRepositoryClientReader(URL resourceURL, String contentType, OutputStream os, IProgressMonitor monitor) {
			this.resourceURL = resourceURL;
			this.os = os;
			this.monitor = monitor;
			this.contentType = contentType;
		}

		@Override
		public void read(InputStream inputStream) throws IOException {
			if (!UploadHelper.getInstance().updateRequired(contentType)) {
				int n = -1;
				// READ_BUFFER is a single static buffer shared by every instance, so reads through
				// it must not run at the same time.
				while ((n = inputStream.read(READ_BUFFER)) != -1) {
					os.write(READ_BUFFER, 0, n);
					// Cancelling stops the copy after the current chunk, leaving a partial file or
					// archive entry.
					if (monitor.isCanceled()) {
						break;
					}
				}
			} else {
				updateArtifactContents(URI.createURI(resourceURL.toExternalForm()), inputStream, os, contentType);
			}
			try {
				inputStream.close();
			} catch (IOException e) {
				// don't care
			}
		}
	}

	/*
	 * Download resource for a package being downloaded from the repository.
	 * 
	 * @param relativePath
	 * 		  Path relative to the download destination path
	 * @param manifest
	 * 		  Which package manifest is referenced
	 * @param project
	 * 		  The project from which the resource is downloaded
	 * @param folderCache
	 *        A map of folders of the project
	 * @param tagCache A map of tags
	 * @param destinationPath
	 * 		  The path where the downloaded artifact should be extracted to
	 * @param archiveStream
	 *        The archive to write to, or null if the download is not archived
	 * @param downloadComments
	 *        Whether comments should be downloaded as well
	 * @param results
	 *        A list of strings containing the download results
	 * @param monitor
	 * 		  ProgressMonitor used to track progress in the UI
	 */
	private boolean downloadResource(String relativePath, Manifest manifest, Project project, Map<String,FolderTag> folderCache,
			Map<String, Tag> tagCache, String destinationPath, JarOutputStream archiveStream, boolean downloadComments, List<String> results, final IProgressMonitor monitor) {
		boolean success = true;
		OutputStream os = null;
		if (monitor.isCanceled()) {
			return false;
		}
		// notify user of which artifact is being downloaded
		monitor.subTask(NLS.bind(RDMUIMessages.DownloadHelper_Downloading_Resource, relativePath));
		String status = MessageFormat.format(RDMUIMessages.AttributeGroupsManager_downloaded, URI.decode(relativePath));

		Attributes attribs = manifest.getAttributes(relativePath);
		String permalinkName = attribs.getValue(MANIFEST_RESOURCE_ID);
		String contentType = attribs.getValue(MANIFEST_CONTENT_TYPE);
		String resourceType = attribs.getValue(MANIFEST_RESOURCE_TYPE);
		com.ibm.rdm.repository.client.Repository repo = project.getRepository();
		boolean shouldDownloadCommentsOrTags = false;

		// Get an inputStream and an outputStream.
		try {
			URL collectionURL = null;
			// Wrappers, attribute group styles and templates are fetched from their own
			// collections; only ordinary resources get comments and tags.
			if (MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType)) {
				collectionURL = new URL(repo.getJFSRepository().getWrapperResourceUrl());
			} else if (MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType().equals(contentType)) {
				collectionURL = new URL(repo.getJFSRepository().getAttributeGroupsUrl());
			} else if (TEMPLATE.equals(resourceType)) {
				collectionURL = new URL(repo.getJFSRepository().getTemplatesUrl());
			} else {
				collectionURL = repo.getResourcesCollectionUrl();
				shouldDownloadCommentsOrTags = true;
			}

			// For example, a collection URL ending in "/resources" and id "abc" give
			// ".../resources/abc".
			URL resourceURL = new URL(collectionURL.toString() + '/' + permalinkName);

			if (archiveStream != null) {
				relativePath.substring(1);
				JarEntry jarEntry = new JarEntry(relativePath);
				archiveStream.putNextEntry(jarEntry);
				// All archive entries share the single jar stream, so it must not be closed per
				// resource; the finally block closes only file streams.
				os = archiveStream;
			} else {
				File file = new File(destinationPath, relativePath);
				if (file.exists()) {
					// A remembered Yes to All skips the dialog and overwrites the file.
					if (!yesToAll && !noToAll) {
						int response = showOverrideDialog(file.getPath(), null);
						switch (response) {
							case IDialogConstants.YES_ID: {
								break;
							}
							case IDialogConstants.NO_ID: {
								success = false;
								status = MessageFormat.format(RDMUIMessages.DownloadHelper_Resource_Exists, relativePath);
								break;
							}
							case IDialogConstants.YES_TO_ALL_ID: {
								noToAll = false;
								yesToAll = true;
								break;
							}
							case IDialogConstants.NO_TO_ALL_ID: {
								noToAll = true;
								yesToAll = false;
								status = MessageFormat.format(RDMUIMessages.DownloadHelper_Resource_Exists, relativePath);
								success = false;
								break;
							}
						}
					} else if (noToAll) {
						status = MessageFormat.format(RDMUIMessages.DownloadHelper_Resource_Exists, relativePath);
						success = false;
					}
				}
				// an existing file the user chose to keep is not overwritten
				if (success) {
					os = new BufferedOutputStream(new FileOutputStream(file));
				}
			}
			if (os != null) {
				RepositoryClient.INSTANCE.read(resourceURL, DownloadHelper.READ_TOKEN, false, new DownloadHelperRepositoryClientReader(resourceURL, contentType, os, monitor));

				//Only downloads comments and tags if the content type is not template, attributegroup, or wrapper
				if (shouldDownloadCommentsOrTags && !monitor.isCanceled()) {
					//Download comments
					if (downloadComments) {
						downloadComments(relativePath, resourceURL, destinationPath, project, archiveStream, monitor);
					}
					
					//Download tags if they exist.
					if (getDownloadTags()) {
						downloadTags(relativePath, resourceURL, project, tagCache, destinationPath, archiveStream);
					}
				}
			}

		} catch (Exception ex) {
			RDMPlatform.log("com.ibm.rdm.ui", ex.getLocalizedMessage(), ex, IStatus.ERROR);
			success = false;
			status = NLS.bind(RDMUIMessages.DownloadHelper_Unexpected_Error_2, new String[] { relativePath, ex.getLocalizedMessage() });
		} finally {
			try {
				// Only streams opened for local files are closed here, never the shared archive
				// stream.
				if (os != null && archiveStream == null) {
					os.flush();
					os.close();
				}
			} catch (IOException e) {
			}
		}

		// Update the progress monitor
		monitor.worked(1);
		String result = RDMUIMessages.AttributeGroupsManager_ok;
		if (!success) {
			result = RDMUIMessages.AttributeGroupsManager_skipped;
		}
		String resultString = NLS.bind(RDMUIMessages.DownloadHelper_Status, new String[] { status, result });
		// Wrapper entries are downloaded but not listed in the results.
		if (!MimeTypeRegistry.WRAPPER.getMimeType().equals(contentType))
			results.add(resultString);
		return success;
	}

	/**
	 * Writes a tag entry.
	 *
	 * @param tag - The tag entry that will be downloaded.
	 * @param document - The document used to create the list of tags.
	 * @param docRoot - The root of the document being built. 
	 */
	protected void writeTagEntry(Tag tag, Document document, Element docRoot) {
		Element root;
		Element element;
		
		root = document.createElementNS("http://www.w3.org/2005/Atom", "entry");
		
		element = document.createElement("title");
		element.setTextContent(tag.getName());
		root.appendChild(element);

		element = document.createElement("category");
		element.setAttribute("scheme", "http://com.ibm.rdm/category/tag");
		element.setAttribute("term", tag.getTerm().getValue());
		root.appendChild(element);

		element = document.createElementNS("http://com.ibm.rdm/navigation#", "summary");
		element.setPrefix("rrmNav");
		element.setTextContent(tag.getDescription());
		root.appendChild(element);

		element = document.createElementNS("http://com.ibm.rdm/navigation#", "scope");
		element.setPrefix("rrmNav");
		element.setTextContent(tag.getScope().toString());
		root.appendChild(element);

		element = document.createElement("link");
		element.setAttribute("rel", "self");
		element.setAttribute("href", tag.getRelativeUrl());
		element.setAttribute("type", "application/atom+xml;type=entry");
		root.appendChild(element);

		element = document.createElement("link");
		element.setAttribute("rel", "edit");
		element.setAttribute("href", tag.getRelativeUrl());
		element.setAttribute("type", "application/atom+xml;type=entry");
		root.appendChild(element);
		
		docRoot.appendChild(root);
	}

	/*
	 * Download tags (if any) for a resource being downloaded from the repository.
	 * 
	 * @param relativePath
	 * 		  Path relative to the download destination path
	 * @param resourceURL
	 * 		  The URL for the resource
	 * @param project
	 *        The project the resource belongs to
	 * @param tagCache
	 *        A map of tags
	 * @param destinationPath
	 * 		  The path where the downloaded artifact should be extracted to
	 * @param archiveStream
	 * 		  The archive to write to, or null if the download is not archived
	 * @return true if at least one tag entry was written
	 */
	private boolean downloadTags(String relativePath, URL resourceURL, Project project, Map<String, Tag> tagCache, String destinationPath, JarOutputStream archiveStream) throws IOException {
		List<Tag> tags = TagUtil.getInstance().getTagsForResource(project, resourceURL.toString());
		boolean wroteSomething = false;
		if (!tags.isEmpty()) {
			PrintStream printStream = null;
			try {
				if (archiveStream != null) {
					JarEntry jarEntry = new JarEntry(relativePath + TAGS);
					archiveStream.putNextEntry(jarEntry);
					try {
				        printStream = new PrintStream(archiveStream, true, "UTF-8");
				    } catch (UnsupportedEncodingException e) {
				        // Cannot happen - Java is required to support UTF-8.
				    }
				} else {
					File file = new File(destinationPath, relativePath + TAGS);
					try {
				        printStream = new PrintStream(file, "UTF-8");
				    } catch (UnsupportedEncodingException e) {
				        // Cannot happen - Java is required to support UTF-8.
				    }
				}
				
				DocumentBuilder db = JRSResultsParser.getDocumentBuilder();
				if (db == null)   
				    return false;			
				// If the UTF-8 constructor failed, printStream would stay null; the writer
				// encodes in UTF-8 as well.
				OutputStreamWriter writer = new OutputStreamWriter(printStream, "UTF-8");
				Result result = new StreamResult(writer);
				Transformer xformer = null;
				try {
					Document document = db.newDocument();
					Element root;
					root = document.createElementNS("http://www.w3.org/2005/Atom", "feed");		
					
					for (Tag tag : tags) {
						// Tags without a URL are left out; wroteSomething stays false if every tag
						// is skipped.
						if (tag != null && tag.getURL() != null) {
							writeTagEntry(tag, document, root);
							wroteSomething = true;
						}
					}
					Source source = new javax.xml.transform.dom.DOMSource(root);
					xformer = TransformerFactoryUtil.getInstance().checkoutTransformer();  
					xformer.transform(source, result);  
					} catch (TransformerException e) {
						RDMPlatform.log(RDMTagPlugin.getPluginId(), e);
					} finally {
						JRSResultsParser.returnDocumentBuilder(db);
						// The builder and transformer are returned to their pools even when the
						// transform fails.
						TransformerFactoryUtil.getInstance().checkinTransformer(xformer);	
					}
			} finally {
				if (printStream != null) {
					printStream.flush();
					// The archive stream is only flushed here; it is closed once the whole
					// download ends.
					if (archiveStream == null) {
						printStream.close();
					}
				}
			}
		}
		return wroteSomething;
	}

	/*
	 * Download comments for a resource being downloaded from the repository.
	 * 
	 * @param relativePath
	 * 		  Path relative to the download destination path
	 * @param resourceURL
	 *        The URL for the resource
	 * @param destinationPath
	 * 		  The path where the downloaded artifact should be extracted to
	 * @param project
	 *        The project the resource belongs to
	 * @param archiveStream
	 *        The archive to write to, or null if the download is not archived
	 */
	private boolean downloadComments(String relativePath, URL resourceURL, String destinationPath, 
			Project project, JarOutputStream archiveStream, IProgressMonitor monitor) throws Exception{

		InputStream is = null;
		OutputStream os = null;
		// Nothing is written when the resource has no comments, so there is no empty comment file.
		if (CommentsCollectionUtil.getInstance().getCommentCount(resourceURL) > 0) {

			try				
			{
				is = getComments(resourceURL.toString(), project);
				if (archiveStream != null) {
					JarEntry jarEntry = new JarEntry(relativePath + COMMENTS_FEED);
					archiveStream.putNextEntry(jarEntry);
					os = archiveStream;
				} else {
					File file = new File(destinationPath, relativePath + COMMENTS_FEED);
					os = new BufferedOutputStream(new FileOutputStream(file));
				}
				
				int n = -1;
				while ((n = is.read(DownloadHelper.READ_BUFFER)) != -1)
				{
					os.write(DownloadHelper.READ_BUFFER, 0, n);
				}
				
				return true;
			} finally {
				if(is != null) {
					is.close();
				}
				if(os != null) {
					os.flush();
					if (archiveStream == null) {
						os.close();
					}
				}
			}
		} else {
			return false;
		}
	}

	/**Sets jar manifest attributes for source project.
	 * @param manifest
	 *            the jar manifest to add attributes to.
	 * @param project
	 *            source project for resources.
	 */
	private void setManifestProject(Manifest manifest, Project project) {
		// A manifest needs a version attribute; an existing one is left unchanged.
		if (manifest.getMainAttributes().getValue(Attributes.Name.MANIFEST_VERSION) == null)
			manifest.getMainAttributes().putValue(Attributes.Name.MANIFEST_VERSION.toString(), "2.0");

		manifest.getMainAttributes().putValue(MANIFEST_SOURCE_PROJECT_URL, project.getURL().toString());
		manifest.getMainAttributes().putValue(MANIFEST_SOURCE_PROJECT_NAME, project.getName());
	}

	/**Gets project corresponding to the Source-Project-URL attribute of passed jar manifest
	 * @param manifest
	 * @return project corresponding to the jar manifest's Source-Project-URL attribute.
	 */
	public Project getManifestProject(Manifest manifest) {
		try {
			// A missing Source-Project-URL makes the URL constructor throw, which is logged and
			// yields null.
			URL projectURL = new URL(manifest.getMainAttributes().getValue(MANIFEST_SOURCE_PROJECT_URL));
			com.ibm.rdm.repository.client.Repository repo = RepositoryList.getInstance().findRepositoryForResource(projectURL);
			return repo.getProjectFromProjectURL(projectURL);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e);
			return null;
		}
	}

	/**
	 * Gets the FolderTag in the repository associated with a given URI.
	 * 
	 * @param project
	 *            Parent project for the folder.
	 * @param folderURI
	 *            URI for the folder.
	 * @param parentFolder
	 *            URL for the start of the range for the folder search.
	 * @param folderTree
	 *            A Map from parent folder URLs to lists of the corresponding child folders.
	 * @return The found Folder Tag instance, or null if no such folder can be found.
	 */
	public FolderTag getFolderTag(Project project, java.net.URI folderURI, String parentFolder,
			Map<String, List<FolderTag>> folderTree) {
		FolderTag folder = null;
		List<FolderTag> childFolders = null;
		// A null parent starts the search at the project's root folder.
		if (parentFolder != null) {
			childFolders = folderTree.get(parentFolder);
		} else {
			String folderUrl = FolderUtil.getRootProjectFolder(project).getURL().toString();
			childFolders = folderTree.get(folderUrl);
		}

		if (childFolders != null) {
			// This is a depth-first search: each child is compared, then its subtree is searched,
			// and the loop stops at the first hit.
			for (Iterator<FolderTag> folders = childFolders.iterator(); folders.hasNext() && folder == null;) {
				FolderTag child = folders.next();
				if (child.getURL().toString().equals(folderURI.toString())) {
					folder = child;
					break;
				}
				folder = getFolderTag(project, folderURI, child.getURL().toString(), folderTree);
			}
		}

		return folder;
	}

	/*
	 * Generates a manifest describing the selected resources for the current download
	 * 
	 * @return A Manifest with an entry for each resource to be downloaded
	 */
	public Manifest generateDownloadManifest(List<URL> selectedObjects) throws IOException {
		Project project = null;

		Manifest manifest = new Manifest();

		//Nothing selected, nothing to describe.
		if ((selectedObjects == null) || (selectedObjects.size() == 0))
			return manifest;

		Map<String, List<FolderTag>> folderTree = null;
		LinkedHashSet<FolderTag> selectedFolders = new LinkedHashSet<FolderTag>();
		LinkedHashSet<FolderTag> selectedFoldersHierarchy = new LinkedHashSet<FolderTag>();
		LinkedHashSet<FolderTag> emptyFolders = new LinkedHashSet<FolderTag>();

		List<String> resourceURLs = new ArrayList<String>();

		boolean isProject = false;
		for (URL url : selectedObjects) {
			com.ibm.rdm.repository.client.Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
			// Selecting a project takes precedence: the loop stops, and the whole project is
			// exported from its root folder.
			if (repo.isProjectURL(url)) {
				project = repo.getProjectFromResourceURL(url);
				folderTree = FolderUtil.getParentToChildFolderMap(project);
				isProject = true;
				break;
			}

			if (project == null) {
				project = ProjectUtil.getInstance().getProject(url);
				// The folder tree is built from the first selection that resolves to a project;
				// later selections are assumed to be in that project.
				if ((project != null) && (folderTree == null))
					folderTree = FolderUtil.getParentToChildFolderMap(project);
			}

			if (isFolderURL(project, url.toString())) {
				FolderTag folder = getFolderTag(project, java.net.URI.create(url.toString()), null, folderTree);
				if (folder != null)
					selectedFolders.add(folder);
			} else {
				resourceURLs.add(url.toString());
			}
		}

		if (isProject) {
			//get the attribute group style information from the project
			XQuery query = AttributeGroupStyleQueryManager.getInstance().getByProjectQuery(project);
			ResultSet results = query.run(null);
			String baseRepoStr = project.getRepository().getUrl().toString();
			baseRepoStr = baseRepoStr.substring(0, baseRepoStr.indexOf(project.getRepository().getRepoPath()));
			for (Entry entry : results.getEntries()) {
				org.eclipse.emf.common.util.URI attrGrpURI = org.eclipse.emf.common.util.URI.createURI(entry.getUrl()
						.toString());
				String name = ((StyleEntry) entry).getShortName();
				String permalinkName = attrGrpURI.lastSegment();
				addManifestEntry(manifest, name, permalinkName, MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType(), null);
			}
		}

		if (isProject) {
			FolderTag folderTag = FolderUtil.getRootProjectFolder(project);
			if (folderTag != null) {
				selectedFolders.add(folderTag);
			}
		}

		if (!selectedFolders.isEmpty()) {
			for (FolderTag ft : selectedFolders) {
				selectedFoldersHierarchy.addAll(getFolderSubtree(folderTree, ft));
			}
		}

		// The selected folders are added after their subtrees, so subfolders come first in the
		// iteration order.
		selectedFoldersHierarchy.addAll(selectedFolders);
		List<String> containedResources;

		for (FolderTag ft : selectedFoldersHierarchy) {
			containedResources = FolderUtil.getContainedResources(project, ft);
			// Folders without contents still get manifest entries so they are recreated on
			// download.
			if (containedResources.isEmpty()) {
				emptyFolders.add(ft);
			} else {
				for (String resource : containedResources) {
					URL url = new URL(ft.getURL(), resource);
					resourceURLs.add(url.toString());
				}
			}
		}

		if (!emptyFolders.isEmpty()) {
			for (FolderTag ef : emptyFolders) {
				addFolderPath(manifest, ef, project, folderTree);
			}
		}

		if (!resourceURLs.isEmpty()) {
			Map<String, DescribeResult> describeResults = QueryServiceClient.describe(resourceURLs, project
					.getRepository().getJFSRepository(), new RestMethodObject());
			handleDescribe(describeResults, project, folderTree, manifest);
		}

		if (isProject) {
			List<TemplateEntry> templateEntries = TemplateUtil.getInstance().getAllTemplates(project);
			for (TemplateEntry templateEntry : templateEntries) {
				org.eclipse.emf.common.util.URI templateURI = org.eclipse.emf.common.util.URI.createURI(templateEntry.getUrl()
						.toString());
				String name = templateEntry.getShortName();
				String permalinkName = templateURI.lastSegment();
				addManifestEntry(manifest, makeStringOSCompliant(name, null), permalinkName, templateEntry.getMimeType(), TEMPLATE);
			}
		}

		// This runs even when nothing resolved to a project; a null project would throw here.
		setManifestProject(manifest, project);

		return manifest;
	}

	private static class EntryComparator implements Comparator<Map.Entry<String,Attributes>> {
		public int compare(Map.Entry<String,Attributes> o1, Map.Entry<String,Attributes> o2) {
			if (o1 == o2) {
				return 0;
			}
			if ((o1 == null && o2 != null)) {
				return -1;
			}
			if ((o1 != null && o2 == null)) {
				return 1;
			}
			String o1IdxStr = o1.getValue().getValue(DownloadHelper.MANIFEST_INDEX);
			String o2IdxStr = o2.getValue().getValue(DownloadHelper.MANIFEST_INDEX);
			// Entries without an index sort before every indexed entry.
			if (o1IdxStr == null && o2IdxStr != null) {
				return -1;
			}
			if (o1IdxStr != null && o2IdxStr == null) {
				return 1;
			}
			int o1Idx = 0;
			try {
				o1Idx = Integer.parseInt(o1IdxStr);
			} catch (NumberFormatException e) {
				//handled by default value of o1Idx
			}
			int o2Idx = 0;
			try {
				o2Idx = Integer.parseInt(o2IdxStr);
			} catch (NumberFormatException e) {
				//handled by default value of o2Idx
			}
			// Subtraction is exact only while both indexes stay well inside the int range; indexes
			// produced by addManifestEntry are small non-negative counts. An index that fails to
			// parse compares as 0.
			return o1Idx - o2Idx;
		}
	}
	
	private void handleDescribe(Map<String, DescribeResult> describeResults, Project project, Map<String, List<FolderTag>> folderTree, Manifest manifest) {
		List<String> addedUrls = new LinkedList<String>();
		for (String key: describeResults.keySet()) {
			try {
				Boolean isWrapper = null;
				DescribeResult desc = describeResults.get(key);
				String resourceName = "";
				// The name comes from the dc:terms title, then the base namespace name, then the
				// last segment of the resource location; with none of these it stays "".
				DescribeEntry e = desc.getFirstDescribeEntryNS("title", "http://purl.org/dc/terms/");
				if (e == null) {
					e = desc.getFirstDescribeEntryNS("name", QueryNamespace.BASE.getNamespaceUrl());
					if (e == null) {
						e = desc.getFirstDescribeEntry("resourceLocation");
						if (e != null) resourceName = URI.createURI(e.getValue()).lastSegment();
					} else {
						resourceName = e.getValue();
					}
				} else {
					resourceName = e.getValue();
				}

				// A describe result without a format or parent entry throws here; the error is
				// logged and only that resource is skipped.
				String format = desc.getFirstDescribeEntry("format").getValue();
				String parentURLString = desc.getFirstDescribeEntry("parent").getValue();
				
				String type = null;
				DescribeEntry typeEntry = desc.getFirstDescribeEntry("type");
				if (typeEntry != null) {
					type = typeEntry.getValue();
				}
				
				String resourceURLString = desc.getAboutResourceURL();
				
				if (type != null && type.equals(WRAPPER_TYPE)) {
					isWrapper = true;
				}
				
				// Members of a collection are described in a second round below, so their own
				// entries are added too.
				if (format != null && format.equals(MimeTypeRegistry.COLLECTION.getMimeType())) {
					DescribeEntry[] describeEntries = desc.getDescribeEntriesNS("artifact", "http://galbenia.net/xmlns/alm/rm/Collection/v1.0/");
					for (DescribeEntry entry: describeEntries) {
						String memberId = URI.decode(URI.createURI(entry.getValue()).lastSegment());
						if (!hasEntryForId(manifest, memberId)) {
							addedUrls.add(entry.getValue());
						}
					}
				}

				if (parentURLString != null) {
					FolderTag parentFolder = getFolderTag(project, java.net.URI.create(parentURLString), null, folderTree);
					String parentPath = addFolderPath(manifest, parentFolder, project, folderTree);
					// Slashes in the resource name are replaced so that only the folder path adds
					// directory levels.
					String name = parentPath + makeFilenameOSCompliant(resourceName);
					name = makeStringOSCompliant(name);
					String permalinkName = URI.createURI(resourceURLString).lastSegment();
					String mimeType = format;
					addManifestEntry(manifest, name, permalinkName, mimeType, null);
					
					if (isWrapper == null) {
						isWrapper = isWrapperURL(resourceURLString);
					}
					
					if (isWrapper) {
						String wrapperMimeType = MimeTypeRegistry.WRAPPER.getMimeType();
						addManifestEntry(manifest, name, permalinkName, wrapperMimeType, WRAPPER);
					}
				}
			} catch (Exception e) { 
	            RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), NLS.bind(RDMUIMessages.DownloadHelper_Unexpected_Error_2, new String[] { key, e.getMessage()}), e, IStatus.ERROR);

			}
		}
		// This recurses while collections keep naming members. Members already in the manifest are
		// not queued again, so a collection that contains itself does not recurse without end.
		if (!addedUrls.isEmpty()) {
			Map<String, DescribeResult> nestedDescribeResults = QueryServiceClient.describe(addedUrls, project
					.getRepository().getJFSRepository(), new RestMethodObject());
			handleDescribe(nestedDescribeResults, project, folderTree, manifest);
		}
	}
	
	/**
	 * Gets all entries in a given ATOM feed
	 * 
	 * @param feedURL
	 *            The feed URL
	 * @return A ResultSet object containing entries for the given source
	 */
	public static ResultSet getFeedEntries(URL feedURL) {
		ResultSet results = new ResultSet(null, Entry.class);
		try {
			InputStream feedStream;
			feedStream = RepositoryClient.INSTANCE.read(feedURL, new Token[1]);
			Node feed = JRSResultsParser.read(feedStream);
			JRSResultsParser.parseFeed(feed, results);
		} catch (Exception e) {
			RDMPlatform.log(RDMRepositoryClientPlugin.getPluginId(), e);
		}

		return results;
	}

	/**
	 * Creates a list of all subfolders of the provided folder tag.
	 * 
	 * @param folder
	 *            The folder serving as the root of the subfolder tree
	 * @param folderTree
	 *            A Map from folder URLs to lists of subfolders
	 * @return A List containing the URIs of all subfolders of the input folder
	 */
	private List<java.net.URI> getFolderSubtree(FolderTag folder, Map<String, List<FolderTag>> folderTree) {
		ArrayList<java.net.URI> folderURIs = new ArrayList<java.net.URI>();
		// The folder is dereferenced before the null check below, so a null folder throws here.
		folderURIs.add(folder.getRelativeUri());

		if (folder != null) {
			List<FolderTag> childFolders = folderTree.get(folder.getURL().toString());
			if (childFolders != null) {
				for (FolderTag f : childFolders) {
					folderURIs.add(f.getRelativeUri());
					folderURIs.addAll(getFolderSubtree(f, folderTree));
				}
			}
		}

		return folderURIs;
	}

	/**
	 * Creates a list of all subfolders of the provided folder tag.
	 * 
	 * @param folder
	 *            The folder serving as the root for the subfolder tree
	 * @param folderTree
	 *            A Map from folder URLs to lists of subfolders
	 * @return A set containing all subfolders of the input folder
	 */
	private LinkedHashSet<FolderTag> getFolderSubtree(Map<String, List<FolderTag>> folderTree, FolderTag folder) {
		LinkedHashSet<FolderTag> subFolders = new LinkedHashSet<FolderTag>();
		List<FolderTag> childFolders = folderTree.get(folder.getURL().toString());
		if (childFolders != null) {
			for (FolderTag f : childFolders) {
				subFolders.add(f);
				subFolders.addAll(getFolderSubtree(folderTree, f));
			}
		}

		return subFolders;
	}

	private String addFolderPath(Manifest manifest, FolderTag folder, Project project,
			Map<String, List<FolderTag>> folderTree) {
		String folderPath = "";
		List<FolderTag> pathFolders = new ArrayList<FolderTag>();
		// The path is collected from leaf up to root, then reversed so it reads from the root
		// down.
		for (FolderTag f = folder; f != null; f = f.getParent())
			pathFolders.add(f);

		Collections.reverse(pathFolders);
		URL rootFolderURL = FolderUtil.getRootProjectFolder(project).getURL();
		for (FolderTag f : pathFolders) {
			// The project root folder contributes no path segment.
			if (!f.getURL().equals(rootFolderURL)) {
				if (!"".equals(folderPath))
					folderPath += "/";

				String name = makeStringOSCompliant(f.getName(), null);
				folderPath += name;
				// Every ancestor folder also gets its own manifest entry, so its directory is
				// created on download.
				this.addManifestEntry(manifest, folderPath, f.getRelativeUrl(), MimeTypeRegistry.FOLDER.getMimeType(), null);
			}
		}

		if (!"".equals(folderPath))
			folderPath += "/";
		return folderPath;
	}

	/*
	 * Adds entries to the manifest corresponding to the provided folder tree. Entries are added for the subtree of the provided 
	 * target folder.
	 * 
	 * @param manifest
	 *            The manifest to be populated using the folder tree.
	 * @param project
	 * 			  Project to which the folders belong
	 * @param folderTree
	 *            A Map from folder URLs to lists of folders
	 * @param targetFolder
	 *            The folder serving as the root of the tree being added
	 * @param extendedResources
	 *            The ResultSet containing resources extended with wrapper and parent folder properties
	 */
	private void addFolderTree(Manifest manifest, Project project, Map<String, List<FolderTag>> folderTree,
			FolderTag targetFolder, ResultSet extendedResources) {
		String targetUrlString = null;
		String parentPath = "";
		if (targetFolder != null) {
			targetUrlString = targetFolder.getURL().toString();
			parentPath = addFolderPath(manifest, targetFolder, project, folderTree);
		} else {
			targetUrlString = project.getURL().toString();
		}

		java.net.URI parentURI = (targetFolder != null) ? targetFolder.getRelativeUri() : ProjectUtil
				.getTeamPathRelativeURI(project.getRepository(), project.getName());
		for (Entry entry : extendedResources.getEntries()) {
			// Only resources whose parent folder is this target are added at this level; children
			// are handled by the recursion below.
			if (parentURI.equals(entry.getProperty(ExtendedResourceQuery.PARENT_FOLDER))) {
				String name = parentPath + entry.getShortName();
				String permalinkName = URI.createURI(entry.getUrl().toString()).lastSegment();
				String mimeType = entry.getMimeType();
				addManifestEntry(manifest, makeStringOSCompliant(name, null), permalinkName, mimeType, null);
				addWrapperManifestEntry(manifest, entry, name);
			}
		}

		List<FolderTag> childFolders = folderTree.get(targetUrlString);
		if (childFolders != null) {
			for (FolderTag childFolder : childFolders)
				addFolderTree(manifest, project, folderTree, childFolder, extendedResources);
		}
	}

	public void addWrapperManifestEntry(Manifest manifest, Entry entry, String name){
		java.net.URI wrapperURI = entry.getProperty(ExtendedResourceQuery.WRAPPER_RESOURCE);
		if (wrapperURI != null) {
			String wrapperName = makeStringOSCompliant(name, null);
			String permalinkName = URI.createURI(wrapperURI.toString()).lastSegment();
			String mimeType = MimeTypeRegistry.WRAPPER.getMimeType();
			addManifestEntry(manifest, wrapperName, permalinkName, mimeType, WRAPPER);
		}
	}

	/**
	 * Gets the path of the provided resource and converts the string to a URI
	 * 
	 * @param resourceURL
	 *            the resource whose path information is to be extracted
	 * @return path information of the resource
	 */
	public static final java.net.URI getPathURI(URL resourceURL) {
		return java.net.URI.create(resourceURL.getPath());
	}

	public List getResourceNames(Manifest manifest) {
		ArrayList<String> resourceNames = new ArrayList<String>();
		int count = 0;
		for (String resourceName : getReorderedKeys(manifest)) {
			Attributes attribs = manifest.getAttributes(resourceName);
			// remove display of folder entries
			if (!(MimeTypeRegistry.FOLDER.getMimeType().equals(attribs.getValue(MANIFEST_CONTENT_TYPE))) && 
					!(MimeTypeRegistry.WRAPPER.getMimeType().equals(attribs.getValue(MANIFEST_CONTENT_TYPE)))) {
						// Folders and wrappers are hidden from the list; for example, the visible
						// names read "1. a", "2. b" in index order.
						resourceNames.add(String.valueOf(++count) + ". " + resourceName);
			}
		}
		return resourceNames;
	}

	/**
	 * get a ordered set of manifest entries according to MANIFEST_INDEX (entries without an index come first).
	 * 
	 * @param manifest
	 * @return the sorted manifest entries
	 */
	public static Set<Map.Entry<String,Attributes>> getSortedEntries(Manifest manifest) {
		// The TreeSet treats entries that compare equal as duplicates, so two entries with the
		// same index keep only the first one added.
		Set<Map.Entry<String,Attributes>> sortedEntries = new TreeSet<Map.Entry<String,Attributes>>(ENTRY_COMPARATOR);
		sortedEntries.addAll(manifest.getEntries().entrySet());
		return sortedEntries;
	}
	
	/**
	 * Get a reordered array of manifest keys
	 * according to MANIFEST_INDEX
	 * @param manifest
	 * 
	 */
	public static String[] getReorderedKeys(Manifest manifest) {
		String[] reorderedKeys = new String[manifest.getEntries().size()];
		for (Map.Entry<String,Attributes> entry: manifest.getEntries().entrySet()) {
			// Each entry's Manifest-Index must be a distinct integer from 0 to size-1: a missing
			// or non-numeric index throws NumberFormatException, an out-of-range one throws
			// ArrayIndexOutOfBoundsException, and two entries sharing an index leave a null slot
			// in the returned array.
			int index = Integer.parseInt(entry.getValue().getValue(MANIFEST_INDEX));
			reorderedKeys[index] = entry.getKey(); 
		}
		return reorderedKeys;
	}
	

	/**
	 * syncExec runs the dialog on the UI thread and blocks this thread until the user answers.
	 */
	private synchronized int showOverrideDialog(final String resourceName, Shell shell) {

		// Initialize a new Dialog
		Dialog resultDlg = new Dialog(shell) {

			public void create() {
				super.create();
				getShell().setText(RDMUIMessages.DownloadHelper_Overwrite_Title);
			}

			protected Control createDialogArea(Composite parent) {
				Composite composite = (Composite) super.createDialogArea(parent);
				Label totalSelectedLabel = new Label(composite, SWT.NONE);
				totalSelectedLabel.setText(MessageFormat.format(RDMUIMessages.DownloadHelper_Overwrite_Message, resourceName));
				GridData gridData = new GridData(GridData.BEGINNING);
				totalSelectedLabel.setLayoutData(gridData);
				return composite;
			}

			protected void createButtonsForButtonBar(Composite parent) {
				createButton(parent, IDialogConstants.YES_ID, IDialogConstants.YES_LABEL, true);
				createButton(parent, IDialogConstants.YES_TO_ALL_ID, IDialogConstants.YES_TO_ALL_LABEL, false);
				createButton(parent, IDialogConstants.NO_ID, IDialogConstants.NO_LABEL, true);
				createButton(parent, IDialogConstants.NO_TO_ALL_ID, IDialogConstants.NO_TO_ALL_LABEL, false);
			}

			protected void buttonPressed(int buttonId) {
				setReturnCode(buttonId);
				close();
			}
		};
		final int retval[] = new int[1];

		Display.getDefault().syncExec(new Runnable() {
			public void run() {
				retval[0] = resultDlg.open();
			}
		});
		return retval[0];
	}

	private boolean hasEntryForId(Manifest manifest, String permalinkName) {
		for (Attributes attribs : manifest.getEntries().values()) {
			String id = attribs.getValue(MANIFEST_RESOURCE_ID);
			if (id != null && id.equals(permalinkName)) {
				return true;
			}
		}
		return false;
	}

	private boolean hasMatchingEntry(Manifest manifest, String name, String permalinkName, String contentType) {
		Attributes attribs = manifest.getAttributes(name);
		if (attribs != null && permalinkName.equals(attribs.getValue(MANIFEST_RESOURCE_ID)) && contentType.equals(attribs.getValue(MANIFEST_CONTENT_TYPE))) {
			return true;
		} else {
			return false;
		}
	}

	private boolean hasConflictingEntry(Manifest manifest, String name, String permalinkName, String contentType) {
		Attributes attribs = getManifestAttrCaseInSensitive(manifest,name);
		if (attribs != null && (!permalinkName.equals(attribs.getValue(MANIFEST_RESOURCE_ID)) || !contentType.equals(attribs
				.getValue(MANIFEST_CONTENT_TYPE)))) {
			return true;
		} else {
			return false;
		}
	}

	/**as jar entry is case insensitive, returns attribs if a jar entry matches, else null.
	 * @param manifest
	 * @param name
	 * @return Attributes matching jar entry name
	 */
	private Attributes getManifestAttrCaseInSensitive(Manifest manifest, String name) {
		Attributes attribs = null;
		for (Iterator iterator = manifest.getEntries().keySet().iterator(); iterator.hasNext();) {
			String key = (String) iterator.next();
			// This matches names ignoring case, so entries that differ only in case count as
			// conflicts.
			if (key.toLowerCase().equals(name.toLowerCase())) {
				attribs = manifest.getAttributes(key);
				break;
			}
		}
		return attribs;
	}
	
	private void addManifestEntry(Manifest manifest, String name, String permalinkName, String contentType,
			String resourceType) {
		// An empty name adds nothing.
		if (!name.equals("")) {
			name = URI.decode(name);
			// A name that matches an existing entry ignoring case but has a different id or
			// content type is renamed with a numbered suffix. For example, "Doc" clashing with
			// "doc" becomes "Doc.$$_DUP_$$1", then "Doc.$$_DUP_$$2" if that name also clashes.
			if (hasConflictingEntry(manifest, (resourceType == null) ? name : name + resourceType, permalinkName, contentType)) {
				String newName = name + DUP_SUFFIX + "1";
				if (resourceType != null) {
					newName = newName + resourceType;
				}
				int i = 2;
				while (hasConflictingEntry(manifest, newName, permalinkName, contentType)) {
					newName = name + DUP_SUFFIX + String.valueOf(i);
					if (resourceType != null) {
						newName = newName + resourceType;
					}
					i++;
				}
				name = newName;
			}
			// When the dup loop ran, the type suffix is already on the name, so this appends it
			// only in the no-conflict case.
			if (resourceType != null && !name.endsWith(resourceType)) {
				name = name + resourceType;
			}
			// An exact match by name, id and content type is skipped, so adding the same resource
			// twice leaves a single entry.
			if (!hasMatchingEntry(manifest, name, permalinkName, contentType)) {
				Attributes attribs = new Attributes();
				attribs.putValue(MANIFEST_RESOURCE_ID, URI.decode(permalinkName));
				attribs.putValue(MANIFEST_CONTENT_TYPE, contentType);
				// The index is the entry count before the put, so entries built only through this
				// method are numbered 0, 1, 2, ... in insertion order, which is what
				// getReorderedKeys relies on. For example, the fourth entry added gets index "3".
				attribs.putValue(MANIFEST_INDEX, String.valueOf(manifest.getEntries().size()));
				if (resourceType != null) {
					attribs.putValue(MANIFEST_RESOURCE_TYPE, resourceType);
				}
				manifest.getEntries().put(name, attribs);
			}
		}
	}

	/**
	 * Returns InputStream containing the comments for the resource uri passed.
	 * 
	 * @param resourceUri URI of the resource for which comments have to be obtained
	 * @param project Project object the resource belongs to.
	 * @return InputStream object, or null if the request did not succeed.
	 * @throws IOException 
	 */
	public static InputStream getComments(String resourceUri, Project project) throws IOException{
		RRCRestClient restClient = new RRCRestClient();

		Map<String, String[]> queryParams = new HashMap<String, String[]>();
		queryParams.put("resourceURI", new String[] {resourceUri});
		Repository repository = project.getRepository().getJFSRepository();
		String commentsRestServiceURL = repository.getCommentsUrl() +
				RRCRestClientUtil.buildUrlQueryParameters(queryParams);

		RRCRestClient.RestResponse restResponse = restClient.performGet(repository, commentsRestServiceURL, null);

		// Any status other than 200 gives null, which the caller then reads without a null check.
		if (restResponse.getResponseCode() != 200) {
			return null;
		}

		return restResponse.getStream();
	}
	
	public static String makeStringOSCompliant (String sourceString, char... placeholder) {
		char newChar = '_';
		// The placeholder defaults to '_'. Passing null as the varargs array also selects the
		// default.
		if (placeholder != null && placeholder.length > 0) {
			newChar = placeholder[0];
		}
		for (char invalidChar : ResourceUtil.INVALID_DOWNLOAD_HELPER_CHARS) {
			sourceString = sourceString.replace(invalidChar, newChar);
		}
		return sourceString;
	}
	
	public static String makeFilenameOSCompliant (String sourceString, char... placeholder) {
		char newChar = '_';
		if (placeholder != null && placeholder.length > 0) {
			newChar = placeholder[0];
		}
		sourceString = makeStringOSCompliant(sourceString);
		// Slashes are replaced too, so a resource name cannot create directories.
		sourceString = sourceString.replace('/', newChar);
		return sourceString;
	}

}
