package com.ibm.rdm.ui.dnd;

import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.cache.DefaultCache;
import com.ibm.rdm.repository.client.query.model.Entry;
import com.ibm.rdm.repository.client.query.model.properties.ResourceProperties;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.tag.FolderTag;
import com.ibm.rdm.tag.util.FolderUtil;

import java.net.URL;
import java.util.Collection;
import java.util.List;
import java.util.Map;

 /**
  * Keeps URL-keyed lookups of entries and folders so drag-and-drop code can resolve a dropped URL
  * without a repository call. Both caches hold at most 500 items each.
  */
 public class DragAndDropUtility
 {
  //stores entries indexed by URL
  private DefaultCache<String, Entry> entryCache 
            = new DefaultCache<String, Entry>(500);
  //stores folders indexed by URL
  private DefaultCache<String, FolderTag> folderCache 
            = new DefaultCache<String, FolderTag>(500);
  
  /**
   * Eagerly created single shared instance, so every caller primes and reads the same caches.
   */
  private static DragAndDropUtility INSTANCE = new DragAndDropUtility();
  
  private DragAndDropUtility(){};
  
  public static DragAndDropUtility getInstance(){
 	 return INSTANCE;
  }
  
  //to be called by code that returns a list of entries
  public void primeCaches(Collection<Entry> entries){
	  for (Entry entry : entries) {
		  //put entry into the project cache
		  ProjectUtil.getInstance().primeCache(entry);
		  // Keyed by the URL's string form; a later entry with the same URL replaces the earlier
		  // one.
		  entryCache.put(entry.getUrl().toString(), entry);
	  }
  }
  
  public Entry getCachedEntry(URL url){
	  // Returns null when the entry was never primed or has left the cache.
	  return entryCache.get(url.toString());
  }
  
  //return the URL for the parent folder for an entry or a folder
  public String getParentFolderURL(URL targetResourceURL){
	  // Stays null when the URL is in neither cache, so callers must handle an unknown parent.
	  String parentFolder = null;
	  // Entries are checked before folders, so a URL present in both caches resolves through its
	  // entry.
	  Entry entry = getCachedEntry(targetResourceURL);
	  if(entry!= null){
		  parentFolder = entry.getProperty(ResourceProperties.PARENT_FOLDER);
	  }else{
		  FolderTag folder = folderCache.get(targetResourceURL.toString());
		  if(folder!= null){
			  FolderTag parent = folder.getParent();
			  // A folder with no parent is top level, so its parent is taken to be the project's
			  // root folder.
			  if (parent == null) {
				  Project project = folder.getRepository().getProject(folder.getProjectName());
				  parentFolder = FolderUtil.getRootProjectFolder(project).getURL().toString();
			  } else {
				  parentFolder = parent.getURL().toString();
			  }
		  }
	  }
	  
	  return parentFolder;
  }
  
  //to be called when new folders are added
  public void primeCaches(FolderTag folder){
	 folderCache.put(folder.getURL().toString(), folder); 
  }
  
  public FolderTag getFolder(URL url){
	  return folderCache.get(url.toString());
  }
  
  //TODO confirm that we need to cache all folders. We may want to change the api to just get the 
  //		folders at a specific level of the hierarchy.
  //to be called when an entry is expanded and its children are retrieved
  public void primeCaches(Map<String,List<FolderTag>> folderTreeMap){
	  // Map keys are ignored; every folder in every list is cached, duplicates simply overwrite.
	  for(List<FolderTag> folderList: folderTreeMap.values()){
		  for(FolderTag folder:folderList){
			 primeCaches(folder);
		  }
	  }
  }

}
