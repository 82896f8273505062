package com.ibm.rdm.ui.attribute;

import com.ibm.rdm.client.api.Token;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.Folder;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.RepositoryClient;
import com.ibm.rdm.repository.client.impl.FolderImpl;
import com.ibm.rdm.repository.client.query.Entry;
import com.ibm.rdm.repository.client.query.Query;
import com.ibm.rdm.repository.client.query.QueryListener;
import com.ibm.rdm.repository.client.query.QueryParameter;
import com.ibm.rdm.repository.client.query.QueryProperty;
import com.ibm.rdm.repository.client.query.ResourceProperties;
import com.ibm.rdm.repository.client.query.ResourceQuery;
import com.ibm.rdm.repository.client.query.ResultSet;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.RepositoryUtil;
import com.ibm.rdm.richtext.model.util.RelativeUriUtil;
import com.ibm.rdm.ui.RDMUIMessages;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.utils.DocumentUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.content.IContentType;
import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

/**
 * Drives one download session: counting the selected repository resources and building a manifest,
 * then writing each resource to a local folder tree or into one jar. The per-session state
 * (counters, overwrite answers, archive flag, base path) must be reset through resetData and
 * getResourceCount before each run.
 */
public class AttributeGroupsManager {
	private static AttributeGroupsManager attributeGroupsManager;

	
	private ArrayList resourceNames;
	private ArrayList results;
	private ProgressBar bar;
	private int count = 0;
	private boolean noToAll = false;
	private boolean yesToAll = false;
	private Shell shell;
	private StringBuffer manifestFileContents;
	private boolean shouldArchive = false;
	private JarOutputStream jarOutputStream;
	
	//this is the repo base path.  For example, if you are doing a multi select and the paths are:
	// /resources/builders/AttributeGroupStylesCustomizer/defaultStyles
	// /resources/builders/AttributeGroupStylesCustomizer/someunit
	// the base repo path will be /resources/builders/AttributeGroupStylesCustomizer
	private String baseRepoPath = "";
    private static Label queryRunning;
    private static Table resultsTable = null;
    private Query query;
    
	private AttributeGroupsManager(Label queryRunning, Table resultsTable) {
		AttributeGroupsManager.queryRunning = queryRunning;
		
	    AttributeGroupsManager.resultsTable = resultsTable;
	    init();

	}
	
	/**
	 * A new instance is built on every call and replaces the stored one, and the label and table
	 * are static, so the most recent caller's widgets are the ones the query listener updates.
	 */
	public static AttributeGroupsManager getInstance(Label queryRunning, Table resultsTable) {		
		attributeGroupsManager = new AttributeGroupsManager(queryRunning, resultsTable);
		return attributeGroupsManager;
	}
	
    /**
     * Prepares a query for attribute group style resources only; it is not run until
     * handleRepositoryQuery schedules it.
     */
    protected void init()
    {
        query = new ResourceQuery();
        QueryParameter<String> mimeType = ResourceQuery.newMimeTypesParameter();
        mimeType.is(new String[] {MimeTypeRegistry.ATTRIBUTEGROUPSTYLE.getMimeType()});        
        query.setConditions(new QueryParameter[]{ mimeType });
        query.addQueryListener(queryListener);
    }
    
    protected void handleRepositoryQuery()
    {
        // Always queries the default repository, never the one a selection came from.
        query.setRepository(RepositoryList.getInstance().getDefaultRepository());
        
        setQueryRunning(true);
        query.schedule();
    }
    
    public void populateResults()
    {
    	handleRepositoryQuery();
    }
    
	private void setQueryRunning(boolean running)
	{
	    queryRunning.setVisible(running);
	}
    
    /**
     * The query finishes off the UI thread, so the label and table updates are posted to the
     * display thread with asyncExec.
     */
    protected QueryListener queryListener = new QueryListener()
    {
        public void queryFinished(final ResultSet results)
        {
            PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    setQueryRunning(false);
                    refreshTable(results);
                }
            });
        }
    };
    
    /**
     * Redraw is switched off while the rows are rebuilt to avoid flicker. On a non-OK status the
     * table is left empty, and the first row is selected only when there is one.
     */
    protected void refreshTable(ResultSet results)
    {
        resultsTable.setRedraw(false);
        resultsTable.removeAll();

        if (results.getStatus().getSeverity() == Status.OK)
        {
        	for(Entry entry : results.getEntries()){
        		TableItem item = new TableItem(resultsTable, SWT.NULL);
        		item.setText(URI.decode(entry.getShortName()));

                item.setData(entry);
                
                // The returned descriptor is not kept, so no image is set on the row.
                DocumentUtil.lookupImageDescriptor(entry
                        .getMimeType(), entry.getShortName());
        	}
        	
            if (resultsTable.getItemCount() > 0)
                resultsTable.setSelection(0);
        }
        
        resultsTable.setRedraw(true);
    }

	/**
	 * @param bar -
	 *            the progress bar
	 * @param shell -
	 *            the shell
	 */
	public void resetData(ProgressBar bar, Shell shell){
		this.bar = bar;
		this.shell = shell;
		this.results = new ArrayList();
		shouldArchive = false;
		resourceNames = new ArrayList();
		count = 0;
		yesToAll = false;
		noToAll = false;
	}
	/**
	 * Downloads a folder from the repository recursively.
	 * 
	 * @param folder - the folder to be saved
	 * @param destinationPath - the path to where the downloaded resources will be
	 * saved
	 */
	public void handleFolderDownload(Folder folder,
			String destinationPath) {
		
		// create the folder locally
		createFolder(folder.getRelativeUrl(), destinationPath);

		// create each subfolder of this folder recursively
		createSubFolders(folder, destinationPath);

		// for each files in this folder, copy it into the created
		// folder
		createFiles(folder, destinationPath);
	}
	
	/**
	 * Runs synchronously against the repository that owns the folder and limits results to the
	 * given mime types directly under that folder; "*" is passed to match any type. Results are
	 * sorted by content type.
	 */
	private ResultSet runQuery(Folder folder, String... mimetypes) {
		ResourceQuery query = new ResourceQuery();
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(folder.getURL());
		query.setRepository(repo);
		QueryParameter<String> mimeType = ResourceQuery.newMimeTypesParameter();
		mimeType.is(mimetypes);		
		QueryParameter<Folder> where = ResourceQuery.newResourcePathParameter();
		where.is(new Folder[] { folder });
		query.setConditions(new QueryParameter[] { mimeType, where });
		query.addProperty(new QueryProperty[] { ResourceProperties.NAME,
				ResourceProperties.URL, ResourceProperties.CONTENT_TYPE });
		query.setSortBy(new QueryProperty[] { ResourceProperties.CONTENT_TYPE });

		IProgressMonitor monitor = new NullProgressMonitor();
		return query.run(monitor);
	}


	/**
	 * Maps a repository folder URL to a local directory by dropping everything up to and including
	 * baseRepoPath and appending only segments that are single plain names. For example, with base
	 * /a/b, the URL .../a/b/c/d and destination /tmp, the result is /tmp/c/d.
	 */
	private String getResourceDestination(String folderURL, String destinationPath) {
		
		//we need to remove the server portion of the URL because destinationURI will start with the file location.  
		//we want to construct this:
		//file:///DownloadLocation/pathToFolder/TheResource.txt
		// otherwise, we would end up with something like this:
		//file:///DownloadLocation/http://server.example:1234/pathToFolder/TheResource.txt
		
		//get the server and port information and cut it off
		folderURL = folderURL.substring(folderURL.indexOf(baseRepoPath)
			+ baseRepoPath.length());
		
		URI folderURI = URI.createURI(folderURL);
		URI destinationURI = URI.createFileURI(destinationPath);
		for (String segment : folderURI.segments()) {			
			// Segments such as "." or "..", or segments containing a separator, are skipped so the
			// path cannot leave the destination directory.
			if (isSingleName(URI.decode(segment))) {
				destinationURI = destinationURI.appendSegment(segment);
			}
		}
		return destinationURI.toFileString();
	}

	/**
	 * Depth first: each subfolder is created locally before its own children are queried.
	 */
	private void createSubFolders(Folder parent, String destinationPath) {
		ResultSet subFolders = runQuery(parent,
				MimeTypeRegistry.FOLDER.getMimeType());
		for (Entry entry : subFolders.getEntries()) {
			Folder subFolder = new FolderImpl(entry.getUrl());
			createFolder(subFolder.getRelativeUrl(), destinationPath);
			createSubFolders(subFolder, destinationPath);

		}
	}

	private void createFolder(String folderURL, String destinationPath) {
		
		//we need to remove the server portion of the URL because destinationURI will start with the file location.  
		//we want to construct this:
		//file:///DownloadLocation/pathToFolder
		// otherwise, we would end up with something like this:
		//file:///DownloadLocation/http://server.example:1234/pathToFolder
		
		//get the server and port information and cut it off
		folderURL = folderURL.substring(folderURL.indexOf(baseRepoPath)
				+ baseRepoPath.length());
		
		URI folderURI = URI.createURI(folderURL);
		URI destinationURI = URI.createFileURI(destinationPath);
		for (String segment : folderURI.segments()) {
			// Empty segments from leading or double slashes are skipped. Every level is created in
			// turn because mkdir creates only one directory.
			if(segment != null && segment.trim().length() > 0 && isSingleName(URI.decode(segment))){
				destinationURI = destinationURI.appendSegment(segment);
				createLocalFolder(destinationURI.toFileString());
			}
		}
	}

	/**
	 * True only for a name that names itself as a file: not null, not "." or "..", and with no
	 * path separator, so new File(name).getName() returns it unchanged.
	 */
	private static boolean isSingleName(String name) {
		return name != null && !".".equals(name) && !"..".equals(name)
				&& new File(name).getName().equals(name);
	}

	/**
	 * Does nothing when archiving, since entries then go into the jar. It returns false if the
	 * folder already exists or mkdir was not attempted, and the return value of mkdir is ignored.
	 */
	private boolean createLocalFolder(String path) {
		File destinationFolder = new File(path);
		if (!destinationFolder.exists()) {
			if(!shouldArchive){
				destinationFolder.mkdir();
				return true;
			}
		}
		return false;
	}

	/**
	 * Saves every resource of the folder and its subfolders locally.
	 * @param parent
	 * @param destinationPath
	 */
	private void createFiles(Folder parent, String destinationPath) {
		ResultSet resources = runQuery(parent, "*");

		for (Entry entry : resources.getEntries()) {
			// A null content type property would throw here.
			if (entry.getProperty(ResourceProperties.CONTENT_TYPE)
					.equals(MimeTypeRegistry.FOLDER.getMimeType())) {
				createFiles(new FolderImpl(entry.getUrl()), destinationPath);
			} else {
				saveResourceLocally(entry.getUrl(),
						getResourceDestination(parent.getRelativeUrl(),
								destinationPath));
			}
		}
	}
	
	/**
	 * @param resourceURL
	 * @param destinationPath
	 */
	public boolean saveResourceLocally(URL resourceURL, String destinationPath) {
        boolean success = true;
        InputStream is = null;
        OutputStream os = null;
        String relativePath = getRelativePath(resourceURL);        
        String status = MessageFormat.format(RDMUIMessages.AttributeGroupsManager_downloaded, URI.decode(relativePath));
        try {
	       URI uri = URI.createURI(resourceURL.toString());
        	//only called if we are archiving
        	 if(shouldArchive){        	
        		 //we need to get the path relative to the repo base url
        		//so for example from /admin/project/DownloadMe/temp/folder1/resource1.txt
        		// we want DownloadMe/temp/folder1/resource1.txt
        		 int baseRepoPathLength = baseRepoPath.length();
        		 // The extra 1 skips the slash after the base path, for example base
        		 // /admin/project with path /admin/project/DownloadMe/x.txt gives
        		 // DownloadMe/x.txt.
        		 int start = baseRepoPathLength + 1;
        		 String substring = relativePath.substring(start);
        		 JarEntry jarEntry = new JarEntry(URI.decode(substring));
        		 jarOutputStream.putNextEntry(jarEntry);
        		 // The shared jar stream receives this entry's bytes. It must not be closed here,
        		 // since the finally block only closes local files.
        		 os = jarOutputStream;
        		
        	}
        	 else{ //otherwise we are not archiving the resources and instead save it to the local filesystem          	
        	      String decode = URI.decode(uri.lastSegment());
        	      // Refuses a last segment that is not a plain file name, so a file is never
        	      // written outside destinationPath.
        	      if (!isSingleName(decode)) {
        	    	  throw new IOException(decode);
        	      }
                  File file = new File(destinationPath, decode);
        	     //first look and see if we've already downloaded to this location (using before and after since 
        	     //multiple calls to this function are allowed)  So we check if the user has already 
        	     //indicated whether they do or do not want to overwrite
        	     //if so, then we just report the result but do not ask the user again.
                  if (file.exists()){
                  	// The dialog appears once until the user picks a "to all" answer. After that,
                  	// yesToAll overwrites silently and noToAll skips every existing file.
                  	if (!yesToAll && !noToAll)
                  	{
                  		int response = showOverrideDialog(file.getPath());
                  		switch (response) {
						case IDialogConstants.NO_ID:
							// A plain No or No to All is reported by throwing, which reuses the
							// catch path to mark the resource as skipped.
							throw new Exception(MessageFormat.format(RDMUIMessages.AttributeGroupsManager_overridden,
									uri.lastSegment()));
						case IDialogConstants.YES_TO_ALL_ID:
							noToAll = false;
							yesToAll = true;
							break;

						case IDialogConstants.NO_TO_ALL_ID:
							noToAll = true;
							yesToAll = false;
							throw new Exception(MessageFormat.format(RDMUIMessages.AttributeGroupsManager_overridden,
									uri.lastSegment()));
						// Yes and a closed dialog both fall through and overwrite the file.
						default:
                  		}
                  	}
                  	else if (noToAll)
                      	throw new Exception(MessageFormat.format(RDMUIMessages.AttributeGroupsManager_overridden,
								uri.lastSegment()));
                  }
                  
                  os = new BufferedOutputStream(new FileOutputStream(file));
                  
        	}
            

           is = new BufferedInputStream(RepositoryClient.INSTANCE.read(resourceURL, new Token[1]));

           // Copies in 64 KiB chunks until read returns -1.
           byte[] buffer = new byte[65536];
           int n = -1;
           while ((n = is.read(buffer)) != -1)
               os.write(buffer, 0, n);
           
        }
        catch (Exception ex) {
        	RDMUIPlugin.getDefault().getLog().log(
                    new Status(Status.ERROR, RDMUIPlugin.getDefault().getBundle().getSymbolicName(), ex
                            .getLocalizedMessage()));
           success = false;
           // The error text is prefixed to the status line and followed by the exception message.
           status = RDMUIMessages.AttributeGroupsManager_error + " - " + status + ex.getLocalizedMessage();
        }
        finally {
            try {
                if (is != null) is.close();
            }
            catch (IOException e) {
                // ignore
            }
            try {
            	//don't close os in the archive case as the jar stream is reused
            	//only close the os if we are writing to a local file
                if (os != null && !shouldArchive) os.close();
            }
            catch (IOException e) {
                // ignore
            }
        }
        
        //update the count
        bar.setSelection(++count);

        if (success)
        	results.add(status + " ............. " + RDMUIMessages.AttributeGroupsManager_ok); //$NON-NLS-1$
        else
            results.add(status + " ............. " + RDMUIMessages.AttributeGroupsManager_skipped); //$NON-NLS-1$
					   
        return success;
	}
	
	/*
	 * Recursively counts the number of resources to be downloaded
	 */
	public int getResourceCount(List<URL> selectedObjects) {
		this.resourceNames = new ArrayList();
		manifestFileContents = new StringBuffer(System.getProperty("line.separator"));
		baseRepoPath = "";
		//if nothing is selected then return the current count
		if( selectedObjects == null || selectedObjects.size() == 0){
			return count;
		}
		//first go through and figure out the base repo location which the URLs have in common
		for(URL url : selectedObjects){
			String relativePath = getRelativePath(url);
			// Uses the parent directory of each selection, so a single selected file makes its own
			// folder the base.
			if(relativePath.lastIndexOf("/") > -1){
				relativePath = relativePath.substring(0, relativePath.lastIndexOf("/"));
			}
			//if it is the first one, just set it
			if(baseRepoPath.length() == 0){
				baseRepoPath = relativePath;
			}
			//if it is a subsequent one, then find what the two Strings have in common...
			else{
				String current = relativePath;
				// Tokenizing with the slashes returned as tokens compares whole segments, so /a/bc
				// and /a/bd share /a/ and not /a/b. Comparison stops at the first differing token.
				StringTokenizer st = new StringTokenizer(current, "/", true);
				StringTokenizer st2 = new StringTokenizer(baseRepoPath, "/", true);
				StringBuffer sb = new StringBuffer();
				while(st2.hasMoreTokens() && st.hasMoreTokens()){
					String nextToken = st.nextToken();
					if(!nextToken.equals(st2.nextToken())){
						break;
					}
					sb.append(nextToken);
				}
				baseRepoPath = sb.toString();
			}
		} 
		if(baseRepoPath.endsWith("/")){
			baseRepoPath = baseRepoPath.substring(0, baseRepoPath.length() - 1);
		}
		for (URL url : selectedObjects) {
			Folder folder = null;
			if (isFolder(url)) {
				folder = new FolderImpl(url);
				countFolder(folder);				
			}
			else {
				addResourceName(url);
	        }
		}
		return count;
	}

	/*
	 * Adds a resource name to the resource names array list and a manifest entry for it
	 */
	private void addResourceName(URL resourceURL) {
		// The number shown is the running count, so the list is numbered 1, 2, 3 and so on in the
		// order of discovery.
		resourceNames.add(++count + ". " + URI.decode(getRelativePath(resourceURL))); //$NON-NLS-1$
		URI uri = URI.createURI(resourceURL.toString());
		String mimeType = MimeTypeRegistry.DEFAULT_MIME_TYPE.getMimeType();
		//if the file has an extension, use the mimetype registered for it
		//otherwise look up the content type of the resource
		if(uri.fileExtension() == null || uri.fileExtension().length() == 0){
	        try {
	   	        IContentType resourceContentType = DocumentUtil.getContentType(uri);	   	        
	   	        if (resourceContentType != null) {
	   	        	mimeType = resourceContentType.getId();
				}
			} 
	        catch (FileNotFoundException e) {
				RDMPlatform.log("com.ibm.rdm.ui", e);
			} 
	        catch (IOException e) {
	        	RDMPlatform.log("com.ibm.rdm.ui", e);
			}
		}
		else{
			mimeType = MimeTypeRegistry.findMimeTypeForExtension(uri.fileExtension()).getMimeType();
		}
		addManifestEntry(getRelativePath(resourceURL), mimeType);
	}

	/*
	 * Recursively counts a folders contents
	 */
	private int countFolder(Folder parent) {
		URI folderURI = URI.createURI(parent.getURL().toString());
		String folderString = RelativeUriUtil.deresolve(folderURI, URI.createURI(parent.getRepository().getResourcesUrl().toString())).toString();
		addManifestEntry(folderString, MimeTypeRegistry.FOLDER.getMimeType());
		
		ResultSet subFolders = runQuery(parent, "*");
		for (Entry entry : subFolders.getEntries()) {
			URL url = entry.getUrl();
			try {
				String contentType = RepositoryClient.INSTANCE.head(url).getContentType();
				if (contentType.equals(MimeTypeRegistry.FOLDER.getMimeType())) {
					Folder subFolder = new FolderImpl(url);
					countFolder(subFolder);
				} else {
					addResourceName(url);
				}
			} catch (IOException e) {
			}
		}
		return count;
	}
	
	private String getRelativePath(URL url) {
		String resourcePath = url.getPath();
		//strips off the fixed-length service prefix that is common to all urls
		resourcePath = resourcePath.substring(20, resourcePath.length());
		return resourcePath;
	}
	
	/**
	 * Folders and projects both count as folders. A failed HEAD request yields false, so the URL
	 * is then treated as a single resource.
	 */
	public boolean isFolder(URL url) {
		boolean isFolderType = false;

		try {
			String contentType = RepositoryClient.INSTANCE.head(url)
					.getContentType();
			isFolderType = contentType.equals(MimeTypeRegistry.FOLDER
					.getMimeType())
					|| contentType.equals(MimeTypeRegistry.PROJECT
							.getMimeType());

		} catch (IOException e) {
		}

		return isFolderType;
	}
	
	/**
	 * @return the resourceNames
	 */
	public ArrayList getResourceNames() {
		return resourceNames;
	}
	
	/**
	 * @return the results
	 */
	public ArrayList getResults() {
		return results;
	}
	
	 /**
     * @param resourceName
     * @return the id of the pressed button
     */
    private synchronized int showOverrideDialog(final String resourceName){
        Dialog resultDlg = new Dialog(shell){
            @Override
            public void create() {
                super.create();
                getShell().setText(RDMUIMessages.AttributeGroupsManager_override);                
            }
            
        	@Override
        	protected Control createDialogArea(Composite parent) {
        		Composite composite= (Composite)super.createDialogArea(parent);
                Label totalSelectedLabel = new Label(composite, SWT.NONE);
                totalSelectedLabel.setText(MessageFormat.format(RDMUIMessages.AttributeGroupsManager_already_exists, resourceName));               
                GridData gridData = new GridData(SWT.BEGINNING);                
                totalSelectedLabel.setLayoutData(gridData);
                return composite;
        	}
        	
        	@Override
        	protected void createButtonsForButtonBar(Composite parent) {
        		// Yes, Yes to All, No and No to All buttons
        		createButton(parent, IDialogConstants.YES_ID,
        				IDialogConstants.YES_LABEL, true);
        		createButton(parent, IDialogConstants.YES_TO_ALL_ID,
        				IDialogConstants.YES_TO_ALL_LABEL, false);
        		createButton(parent, IDialogConstants.NO_ID,
        				IDialogConstants.NO_LABEL, true);
        		createButton(parent, IDialogConstants.NO_TO_ALL_ID,
        				IDialogConstants.NO_TO_ALL_LABEL, false);
        	}
        	
        	@Override
        	protected void buttonPressed(int buttonId) {
        		setReturnCode(buttonId);
        		close();
        	}
        };

        return resultDlg.open();  
    }
    
    public int getCount() {
    	return count;
    }
    
    
    private void addManifestEntry(String name, String contentType){
		StringBuffer manifestEntry = new StringBuffer();
		// The base path itself gets no entry. Other names must start with the base path plus a
		// slash, or the substring is wrong. Identical entries are appended only once.
		if(!name.equals(baseRepoPath) ){
			//we only want relative path from manifest
			name = name.substring(baseRepoPath.length() + 1);
			manifestEntry.append("Name: ").append(URI.decode(name)).append(System.getProperty("line.separator"));
			manifestEntry.append("Content-Type: ").append(contentType).append(System.getProperty("line.separator"));
			manifestEntry.append(System.getProperty("line.separator"));
			//if the manifest entry is not already in there 
			if(manifestFileContents.indexOf(manifestEntry.toString()) < 0){
				manifestFileContents.append(manifestEntry);
			}
		}		
	}

    
    /**
     * The manifest must already be complete from getResourceCount, because the JarOutputStream
     * writes it first. On failure jarOutputStream stays null and later archive writes fail.
     */
    public void startDownload(String destinationPath, boolean archived, String archiveName){   	
    	this.shouldArchive = archived;
    	
    	if(shouldArchive){
            try {
            	ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
            			manifestFileContents.toString().getBytes("UTF-8"));    		
        		Manifest manifest = new Manifest(byteArrayInputStream);
    			// The platform's path separator joins the path and archive name.
    			jarOutputStream = new JarOutputStream(
    					new FileOutputStream(
    							new File(destinationPath+File.separator+archiveName)), manifest);
    		}
         	
           catch (UnsupportedEncodingException e) { 
			RDMPlatform.log("com.ibm.rdm.ui", e);
			//this particular error is being handled here by the static utility function RepositoryUtil.handleUnsupportedEncodingException
			RepositoryUtil.handleUnsupportedEncodingException(e);
		}
    	catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui", e);
		}

    	}	
    }
    
    /**
     * For an archive this ends and closes the jar. Otherwise it writes the collected manifest to
     * META-INF/MANIFEST.MF under destinationPath, replacing any previous content.
     */
    public void finishDownload(String destinationPath){
    	if(shouldArchive){
    		try {
				jarOutputStream.finish();
				jarOutputStream.close();
				jarOutputStream.flush();
			} 
    		catch (IOException e) {
    			RDMPlatform.log("com.ibm.rdm.ui", e);
			}
    	}
    	else{ //not creating an archive
    		//we need to create a manifest file
    		File manifestFolder = new File(URI.createFileURI(destinationPath).appendSegment("META-INF").toFileString());
    		if (!manifestFolder.exists())
    			manifestFolder.mkdir();
    		File manifest = new File(URI.createFileURI(manifestFolder.getPath()).appendSegment("MANIFEST.MF").toFileString());
    		try {
    			manifest.createNewFile();
    		} catch (IOException e) {
    			RDMPlatform.log("com.ibm.rdm.ui", e);
    		}
    		try {
    			FileWriter fileWriter = new FileWriter(manifest);
    			fileWriter.write(manifestFileContents.toString());
    			fileWriter.close();
    		} catch (IOException e) {
    			RDMPlatform.log("com.ibm.rdm.ui", e); 				
    		}
    	}
    }



    /**
     * This function is used to get the repository path that is common among all the URLs selected by user
     * @return String - common url path
     */
	public String getBaseRepositoryPath() {
		return this.baseRepoPath;
	}
	
}
