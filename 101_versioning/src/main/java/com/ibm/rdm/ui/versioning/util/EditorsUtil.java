package com.ibm.rdm.ui.versioning.util;

import com.ibm.rdm.client.api.IRequirementsRepository;
import com.ibm.rdm.client.api.RestResponse;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.repository.client.ConcurrentResourceModificationException;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.CachingRRCRestClient;
import com.ibm.rdm.repository.client.listener.ResourceChangeNotifier;
import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.FetchProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.ui.RDMUIPlugin;
import com.ibm.rdm.ui.utils.EditorUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

public class EditorsUtil {
	
	/**
	 * Restores a resource to the given version by reading that revision's content and writing it
	 * back as the current resource.
	 */
	public static void restoreVersion(Entry version){
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(version.getUrl());
		IRequirementsRepository jfsRepo = repo.getJFSRepository();
		InputStream resStream = null;
		try {
			// If this GET fails, the error is logged and the restore is abandoned.
			final RestResponse getResp = CachingRRCRestClient.INSTANCE.performGet(jfsRepo, version.getUrl().toString(), new HashMap<String,String>() );
			resStream =  getResp.getStream();
			
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.versioning", e);
			return;
		}
		
		// The PUT targets the revision-free URI, so restoring writes the old revision's content
		// over the current resource rather than over the version itself.
		String putURL = ResourceUtil.getUriWithoutRevision(version.getUrl().toString());
		
		URL u = null;
		try {
			u = new URL(putURL);
		} catch (MalformedURLException e) {
			RDMPlatform.log("com.ibm.rdm.ui.versioning", e);
		}
    	
    	String contentType = ProjectUtil.getInstance().getContentType(u);
    	
    	// The version's project reference is tried first; the entry itself is the fallback lookup,
    	// and the restore is abandoned if neither lookup finds a project.
    	Project project = ProjectUtil.getInstance().getProject(version.getProject());
    	
    	if (project == null){
    		project = ProjectUtil.getInstance().getProject(version);
    	}
    	
    	if (project == null){
    		return;
    	}
    	
    	Map<String,String> requestHeaterAttributes = new HashMap<String,String>();
    	requestHeaterAttributes.put("net.galbenia.jfs.owning-context", project.getJFSProject().getUrl()); //$NON-NLS-1$
    	

    	try {
    		RestResponse resp = CachingRRCRestClient.INSTANCE.performPut(jfsRepo, putURL, resStream, contentType ,requestHeaterAttributes);
    		
    		// Only a 200 response to a wrapper-resources URL triggers notification and refresh;
    		// any other success code or URL form completes the PUT silently.
    		if (200 == resp.getResponseCode() && putURL.indexOf("/wrapper-resources/") != -1) {
    			//Map the wrapper resource URL to the resource URL the ResourceChangeNotifier expects
    			String resourceUrl =  putURL.replace("/wrapper-resources/", "/resources/");
    				
    			// Listeners are told before the cache refresh, so they see the change event even
    			// if the forced fetch that follows throws.
    			ResourceChangeNotifier.getInstance().notifyListeners(new ResourceEvent(new URL(resourceUrl), contentType, 0, project.getName()));
    			
    			FetchProperties.fetch(repo.getJFSRepository(), resourceUrl, FetchProperties.CachingPolicy.FORCE_REFRESH);
    		}
    	
		} catch (ConcurrentResourceModificationException e) {
			RDMPlatform.log("com.ibm.rdm.ui.versioning", e);
		} catch (IOException e) {
			RDMPlatform.log("com.ibm.rdm.ui.versioning", e);
		}
	}
	
    /**
     * Closes all open editors that have input from the specified URL.  A URL matches
     * if it is the same as the editor input or a sub-document of the editor input.
     * 
     * @param url the URL to match against
     */
    public static void closeEditorsForUrl(URL url){
        List<IEditorReference> refs = EditorsUtil.getEditorReferences();
        
        for(int i=0;i<refs.size();i++){
            EditorsUtil.closeEditorsForUrl(url, refs.get(i));
        }
    }
    
    private static void closeEditorsForUrl(URL url, IEditorReference editorRef){
        URI editorInputUri = EditorUtil.getEditorInputURI(editorRef);

        if(editorInputUri!=null){
            String editorUrlStr = editorInputUri.toString().toLowerCase();
            String toMatchAgainst = url.toString().toLowerCase();
            
            //if the editor input is the same as the url passed in or if it is a sub 
            //document then close it
            if(editorUrlStr.startsWith(toMatchAgainst)){
                EditorsUtil.closeEditor(editorRef);
            }
        }
    }

    private static void closeEditor(IEditorReference editorRef){
        IEditorPart editor = editorRef.getEditor(false);
        // Closed without prompting, so unsaved changes in the editor are discarded.
        editorRef.getPage().closeEditor(editor,false);
    }
	
	/**
	 * Only the active page of each window is scanned; editors on other pages of a window are never
	 * returned.
	 */
	private static List<IEditorReference> getEditorReferences(){
		//get the active page for every workbench window and add every editor on that
		//page to the list of editor refs to return
		ArrayList<IEditorReference> refs = new ArrayList<IEditorReference>();
		IWorkbenchWindow[] windows = RDMUIPlugin.getDefault().getWorkbench().getWorkbenchWindows();
		
		if(windows != null){
			for(int i=0;i<windows.length;i++){
				IWorkbenchPage page = windows[i].getActivePage();
				
				if(page != null){
					IEditorReference[] pageRefs = page.getEditorReferences();
					
					for(int j=0;j<pageRefs.length;j++){
						refs.add(pageRefs[j]);
					}
				}
			}
		}
		return refs;
	}
	
	public static boolean isEditorDirty(URL url) {
		List<IEditorReference> editorRefs = EditorsUtil.getEditorReferences();
		for (int i = 0; i < editorRefs.size(); i++) {
			IEditorReference ref = editorRefs.get(i);
			URI uri = EditorUtil.getEditorInputURI(ref);
			// Unlike closeEditorsForUrl, this is an exact, case-sensitive match, and only the
			// first matching editor decides the result.
			if ( uri != null && uri.toString().equals(url.toString()) ) {
				if(ref.isDirty()) {
					return true;
				}
				return false;
			}
		}
		return false;
	}
	
	public static void saveEditor(URL url) {
		List<IEditorReference> editorRefs = EditorsUtil.getEditorReferences();
		for (int i = 0; i < editorRefs.size(); i++) {
			IEditorReference ref = editorRefs.get(i);
			URI uri = EditorUtil.getEditorInputURI(ref);
			// Every editor whose input equals the URL exactly is saved, not just the first;
			// getEditor(true) restores an editor that is not yet instantiated.
			if ( uri != null && uri.toString().equals(url.toString()) ) {
				IEditorPart editor = editorRefs.get(i).getEditor(true);
				editor.doSave(new NullProgressMonitor());
			}
		}
	}

	public static IEditorPart getEditor(URL url) {
		List<IEditorReference> editorRefs = EditorsUtil.getEditorReferences();
		for (int i = 0; i < editorRefs.size(); i++) {
			IEditorReference ref = editorRefs.get(i);
			URI uri = EditorUtil.getEditorInputURI(ref);
			if ( uri != null && uri.toString().equals(url.toString()) ) {
				// Returns the first exact match, restoring the editor if needed; null when no
				// editor's input equals the URL.
				return editorRefs.get(i).getEditor(true);
			}
		}
		return null;
	}
}
