/*
 * Reads a migration zip whose META-INF/MANIFEST.MF lists each entry with Manifest-Index,
 * Content-Type and Id attributes, and serves its contents through RRCDataProvider by resource URL.
 * readArchive must run first: it sets ROOT_LABEL and fills the URL and content-type lookups from
 * the manifest. getProjectNames then builds the folder tree and each folder's contents from those
 * lookups, so getRootFolder, getFolder and getContainedResources find nothing before it.
 * makeResourceUrl builds resource URLs from the front-side URL, a storage area chosen by content
 * type and the entry's Id, and each URL maps back to its zip entry name.
 */
package com.ibm.rdm.fronting.server.rrs.migration.rrc;

import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.folder.ContainedFolder;
import com.ibm.rdm.fronting.server.common.folder.ContainedResource;
import com.ibm.rdm.fronting.server.common.folder.ContainedResources;
import com.ibm.rdm.fronting.server.common.folder.Folder;
import com.ibm.rdm.fronting.server.common.folder.Folders;
import com.ibm.rdm.fronting.server.common.folder.Parent;
import com.ibm.rdm.fronting.server.common.tag.Scope;
import com.ibm.rdm.fronting.server.common.util.RelativeUriUtil;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Bookmark;
import com.ibm.rdm.fronting.server.util.Config;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class RRCArchiveDataProvider implements RRCDataProvider {

	private ZipFile archiveFile;
	private Manifest manifest;
	/**
	 * Set by readArchive to the root folder's URL under the folders service; being static, one
	 * value is shared by every instance.
	 */
	private static String ROOT_LABEL = "";
	
	/**
	 * Manifest entry names grouped by Content-Type in Manifest-Index order, wrapper entries
	 * included.
	 */
	private final Map<String, List<String>> entriesByContentType = new HashMap<String, List<String>>();
	/**
	 * Resource URL to zip entry name, leaving out wrapper entries, plus the root URL mapped to
	 * itself.
	 */
	private final Map<String, String> entriesByUrl = new HashMap<String, String>();
	
	/**
	 * Each Folder to the folders and resources directly inside it, filled by
	 * initialiseFolderStructure.
	 */
	private final Map<Folder, ContainedResources> folderModel = new HashMap<Folder, ContainedResources>();
	/**
	 * Zip entry name of each folder to its Folder; the root is keyed by ROOT_LABEL.
	 */
	private final Map<String, Folder> folderMap = new HashMap<String, Folder>();

	/**
	 * Returns true whatever the archive holds; the next two methods do the same.
	 */
	public boolean isCreateFolders() {
		return true;
	}

	public boolean isCreateProject() {
		return true;
	}

	public boolean isMigrateResources() {
		return true;
	}

	/**
	 * Every resource shares one fixed context id, whatever URL is passed.
	 */
	public String getResourceContextId(String resourceUrl) {
		return "ARCHIVE_CONTEXT";
	}

	@SuppressWarnings("unused")
	public String getProjectUrl(String projectName) {
		return "archive:/ARCHIVE_CONTEXT";
	}

	/**
	 * Nothing is recorded for removals, nor for moves in the next method.
	 */
	@SuppressWarnings("unused")
	public void resourceRemoved(String resourceUrl) {
	}
	
	@SuppressWarnings("unused")
	public void resourceMoved(String resourceUrl, String newResourceUrl) {
	}
	
	/**
	 * ROOT_LABEL is built from the current front-side URL, the folders service name and ROOT,
	 * before any lookup that compares against it.
	 */
	public void readArchive(String fileName) throws Exception {
		ROOT_LABEL = Config.getInstance().getRDMFrontSideURL()+"/"+ RRCConstants.Service.Folders.getName()+"/"+"ROOT";
		
		archiveFile = new ZipFile(fileName);
		
		ZipEntry manifestEntry = archiveFile.getEntry("META-INF/MANIFEST.MF");
		
		manifest = new Manifest(archiveFile.getInputStream(manifestEntry));
		
		Set<String> names = manifest.getEntries().keySet();
		
		// The TreeMap sorts entries by Manifest-Index, so later steps see them in that order
		// rather than in the manifest map's order. An index that repeats another replaces the
		// earlier entry, and a missing or non-numeric index makes parseInt throw.
		Map<Integer, String> indexOrderedItems = new TreeMap<Integer, String>();

		for (String name : names) {
			int i = Integer.parseInt(manifest.getAttributes(name).getValue("Manifest-Index"));
			indexOrderedItems.put(i, name);

		}

		List<String> namesByContentType;
		
		for (Integer i : indexOrderedItems.keySet()) {
			String name = indexOrderedItems.get(i);
			
			Attributes attributes = manifest.getAttributes(name);
			
			String contentType = attributes.getValue("Content-Type");
			String id = attributes.getValue("Id");
			
			namesByContentType = entriesByContentType.get(contentType);
			if (namesByContentType == null) {
				entriesByContentType.put(contentType, new ArrayList<String>());
				namesByContentType = entriesByContentType.get(contentType);
			}

			namesByContentType.add(name);

			String resourceUrl = makeResourceUrl(contentType, id);

			// Wrapper entries still count under their content type above, but only main entries
			// get a URL here; getWrapperResourceStream reaches a wrapper by appending the suffix
			// to its main entry's name.
			if(!name.endsWith("__WRAPPER__")) {
				entriesByUrl.put(resourceUrl, name);
			}
				
		}
		
		// The root folder has no zip entry, so its URL maps to itself, which lets getHeaders and
		// the containment pass recognise it.
		entriesByUrl.put(ROOT_LABEL, ROOT_LABEL);
		
	}

	/**
	 * Also builds the folder tree, so it has to run after readArchive and before any folder
	 * lookup; it returns one name, Source-Project-Name.
	 */
	public String[] getProjectNames() {
		Attributes mainAttributes = manifest.getMainAttributes();
		String sourceProjectUrl = mainAttributes.getValue("Source-Project-URL");
		String sourceProjectName = mainAttributes.getValue("Source-Project-Name");
		
		initialiseFolderStructure(sourceProjectUrl); 
		
		return new String[] { sourceProjectName };
	}

	/**
	 * Looks the id up as if its type were Any, so the URL uses the default Resources area; the
	 * wrapper entry is the found name plus __WRAPPER__.
	 */
	@SuppressWarnings("unused")
	public InputStream getWrapperResourceStream(String resourceId) throws IOException {
			
			String resourceUrl = makeResourceUrl(HttpContentTypes.Any
					.getMimeType(), resourceId);
			
			String name = entriesByUrl.get(resourceUrl);
			
			name = name+"__WRAPPER__";
			
			ZipEntry zipEntry = archiveFile.getEntry(name);
			// ZipFile.getInputStream rejects a null entry with NullPointerException, so a missing
			// wrapper entry gives null.
			try {
					return archiveFile.getInputStream(zipEntry);
			} catch(NullPointerException e) {
				return null;
			}
		}

	public Folder getRootFolder(String projectName) {
		return folderMap.get(ROOT_LABEL);
	}

	@SuppressWarnings("unused")
	private void initialiseFolderStructure(String projectUrl) {
		
		// Folder URLs are fetched under the folder mime type without its +xml suffix, and the
		// containment pass tests against that same value.
		String folderMimeType = HttpContentTypes.RRCFolder.getMimeType().replace("+xml", "");

		List<String> folderUrls = getUrls(folderMimeType);
		
		Folders folders = new Folders(); 
		Parent rootParent = new Parent();
		// The root folder's parent points back at the root itself.
		rootParent.setResource(ROOT_LABEL);

		Folder rootFolder = new Folder();
		rootFolder.setTitle("root");
		rootFolder.setDescription("root");
		rootFolder.setAbout(ROOT_LABEL);
		rootFolder.setParent(rootParent);
		folderMap.put(ROOT_LABEL, rootFolder);
		// Maps each folder's entry name to a Parent pointing at that folder's URL, built before
		// the next loop so a child can find its parent by path.
		Map<String, Parent> parentFor = new HashMap<String, Parent>();
		
		for (String folderUrl : folderUrls) {
			Parent folderParent = new Parent();
			folderParent.setResource(folderUrl);
			parentFor.put(entriesByUrl.get(folderUrl), folderParent);
		}
		
		for (String folderUrl : folderUrls) {
			
			try {
				String name = entriesByUrl.get(folderUrl);
				// Entry names use / as separator: for a/b the title is b and the parent is the one
				// stored for a, while a single segment such as a hangs off the root.
				String[] routeToRoot =  name.split("/");
				
				Folder folder = new Folder();
				if(1==routeToRoot.length) {
					folder.setParent(rootParent);
				} else {
					// Parents are found by their full entry path, built for every folder before
					// this loop, so archive order does not matter.
					Parent parent = parentFor.get(name.substring(0, name.lastIndexOf("/")));
					folder.setParent(parent);
				}
				
				folder.setTitle(routeToRoot[routeToRoot.length-1]);
				folder.setAbout(folderUrl);
				
				folders.getFolder().add(folder);
				
				folderMap.put(name, folder);
				
			} catch(Exception e) {
				throw new RuntimeException(e);
			}
		}
		
		// Second pass: every URL, root and folders included, is filed under the folder named by
		// its entry path minus the last segment, so a/b/c goes under a/b.
		Set<String> allUrls = entriesByUrl.keySet();
		Folder containingFolder;
		for (String url : allUrls) {
			String name = entriesByUrl.get(url);
			String[] routeToRoot =  name.split("/");
			
			if(1!=routeToRoot.length) {
				String containingFolderName ="";
				//Search the containing Folder for each resource
				for(int i=0; i<routeToRoot.length-1;i++) {
					if(i>0) {
						containingFolderName = containingFolderName + "/";
					}
					containingFolderName = containingFolderName + routeToRoot[i];
				}
				containingFolder = folderMap.get(containingFolderName);
			}else {
				containingFolder = rootFolder;
			}
			
			ContainedResources containedResources = folderModel.get(containingFolder);
		
			if (containedResources == null) {
				containedResources = folderModel.put(containingFolder, new ContainedResources());
				containedResources = folderModel.get(containingFolder);
			}

			// The root has no manifest attributes, so its type is fixed here.
			String contentType = ROOT_LABEL.equals(name) ? HttpContentTypes.RRCFolder.getMimeType() : manifest.getAttributes(name).getValue("Content-Type");
			
			// Folders are listed by the last segment of their URL, other resources by their URL
			// relative to ROOT_LABEL.
			if(contentType.equals(folderMimeType)) {
				ContainedFolder containedFolder = new ContainedFolder();
				url = url.substring(url.lastIndexOf("/")+1);
				containedFolder.setResource(url);
				containedResources.getContainedFolder().add(containedFolder);
			} else {
			// Contained resource data
				ContainedResource containedResource = new ContainedResource();
				String relativeUrl = RelativeUriUtil.getRelativeUri(url, ROOT_LABEL);
				containedResource.setResource(relativeUrl);
				containedResources.getContainedResource().add(containedResource);
			}
		}
		
	}

	/**
	 * Goes from URL to entry name to Folder; an unknown URL gives null here and an empty
	 * ContainedResources in the next method.
	 */
	public Folder getFolder(String folderUrl) throws IOException {
		String name = entriesByUrl.get(folderUrl);
		return folderMap.get(name);
	}

	public ContainedResources getContainedResources(String folderUrl) {
		String name = entriesByUrl.get(folderUrl);
		Folder folder = folderMap.get(name);
		ContainedResources containedResources = folderModel.get(folder);
		
		if(containedResources == null){
			containedResources = new ContainedResources();
		}
		
		return containedResources;
	}

	public Map<String, String> getHeaders(String resourceUrl) throws IOException {
		Map<String, String> headers = new HashMap<String, String>();
		String contentType = "";
		
		// Only Content-Type carries a value; the other headers are always empty strings.
		if(ROOT_LABEL.equals(resourceUrl)) {
			contentType = HttpContentTypes.RRCFolder.getMimeType();
		} else {
			String name = entriesByUrl.get(resourceUrl);
			Attributes attributes = manifest.getAttributes(name);
			contentType = attributes.getValue("Content-Type");
		}
		
		headers.put("Content-Type", contentType);
		headers.put("created", "");
		headers.put("creator", "");
		headers.put("modified", "");
		headers.put("contributor", "");
		headers.put("title", "");

		return headers;
	}

	/**
	 * An unknown URL gives a null name, which ZipFile.getEntry rejects with NullPointerException,
	 * so the method returns null.
	 */
	public InputStream getResourceStream(String resourceUrl) throws IOException {
		String name = entriesByUrl.get(resourceUrl);
		try {
			ZipEntry zipEntry = archiveFile.getEntry(name);
			return archiveFile.getInputStream(zipEntry);
		} catch(NullPointerException e) {
			return null;
		}
	}

	/**
	 * URLs are rebuilt from each entry's Id in Manifest-Index order; an unknown content type gives
	 * an empty list.
	 */
	public List<String> getUrls(String contentType) {
		List<String> resourceUrls = new ArrayList<String>();

		List<String> names = entriesByContentType.get(contentType);

		if (names != null) {
			for (String name : names) {
				Attributes attributes = manifest.getAttributes(name);
				String id = attributes.getValue("Id");
				
				String resourceUrl = makeResourceUrl(contentType, id);
				
				resourceUrls.add(resourceUrl);
			}
			
			return resourceUrls;
		}
		
		return resourceUrls;
	}

	/**
	 * Ignores its argument and returns a public bookmark with a single empty tag URL.
	 */
	public Bookmark getBookmark(String bookmarkUrl) throws IOException {
		Bookmark bookmark = new Bookmark();
		bookmark.setScope(Scope.PUBLIC);
		bookmark.addTagUrls(new String[] { "" });
		return bookmark;
	}

	/**
	 * Requirements and rich text use the Resources area, wrapper resources use WrappedResources,
	 * and any other type keeps the Resources default. An id starting /rdm/folders/ loses every
	 * /rdm, so /rdm/folders/f1 becomes base + /folders/f1; any other id becomes base + / + area +
	 * / + id.
	 */
	private String makeResourceUrl(String contentType, String id) {
		String url = Config.getInstance().getRDMFrontSideURL();
		String storageArea = RRCConstants.Service.Resources.getName();
		
		if(contentType.equals(HttpContentTypes.RRCRequirement.getMimeType()) || contentType.equals(HttpContentTypes.RRCRichText.getMimeType())) {
			storageArea = RRCConstants.Service.Resources.getName();
		} else if (contentType.equals(HttpContentTypes.RRCWrapperResource.getMimeType())) { 
			storageArea = RRCConstants.Service.WrappedResources.getName();
		}
		
		url+=id.startsWith("/rdm/folders/") ? id.replace("/rdm", "") : ("/"+storageArea + "/" + id);
		
		return url;
	}

}
