/*
 * Holds pending edits for one repository. Each setter stores a value in a field that stays null
 * until set, and each getter returns that value or falls back to the backing repository's current
 * one. reconcile writes the set fields onto the repository, first closing its editors if the user
 * id or URL differs, and reports whether anything was written. The create, remove and prevName
 * flags are read by RepositoryListWorkingCopy, which decides whether reconcile is called at all.
 */
package com.ibm.rdm.ui.preferences;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.cache.AcceptancePolicy;
import com.ibm.rdm.repository.client.cache.CachingScheme;
import com.ibm.rdm.repository.client.cache.EvictionPolicy;
import com.ibm.rdm.repository.client.cache.EvictionStrategy;
import com.ibm.rdm.ui.dialogs.SaveAllDirtyEditorsForRepositoryDialog;
import com.ibm.rdm.ui.utils.UserImageUtil;

import java.net.URL;

import org.eclipse.ui.IEditorPart;

/**
 * A working copy of one repository
 */
public class RepositoryWorkingCopy {
	
	/**
	 * Null in the placeholder left under an old name after a rename; the getters and reconcile
	 * dereference it.
	 */
	Repository repo;
	
	URL url;
	String userId;
	String name;
	String password;
	boolean create;
	boolean remove;
	String prevName;
	boolean disableCache;
	AcceptancePolicy cacheAcceptancePolicy;
	EvictionPolicy cacheEvictionPolicy;
	EvictionStrategy cacheEvictionStrategy;
	/**
	 * Boolean so that null can mean the proxy setting was never edited.
	 */
	Boolean useProxy;
	
	RepositoryWorkingCopy(Repository repo){
		this.repo = repo;
		// A repository with no caching scheme starts with caching disabled. For such a repository
		// reconcile sets the scheme to null again and always reports a change.
		this.disableCache = (repo != null && repo.getCachingScheme() == null);
	}
	
	/**
	 * Apply the working copy to the actual repository.
	 */
	boolean reconcile(){
		// Compares effective values, so fields that were never set never trigger this. Matching
		// editors are closed without saving.
		if(!repo.getUserId().equals(getUserId()) || !repo.getUrl().toString().equals(getUrl().toString())){
			for(IEditorPart savedEditor : SaveAllDirtyEditorsForRepositoryDialog.getAllEditors(repo)){
				savedEditor.getEditorSite().getPage().closeEditor(savedEditor, false);
			}
		}
		boolean changed = false;
		if(userId != null || url != null){
			// Stored credentials are cleared before a new user id or URL is applied.
			repo.resetAuthenticationInfo();
		}
		
		if(name != null){
			repo.setName(name);
			changed = true;
		}		
		if(userId != null){
			repo.setUserId(userId);
			changed = true;
		}
		if(password != null){
			repo.setPassword(password);
			changed = true;
		}
		if(url != null){
	    	repo.setURL(url);
			changed = true;
		}
			
		// Disabling the cache takes precedence over any edited cache policies.
		if(disableCache){
			repo.setCachingScheme(null);
			changed = true;
		} else if (cacheAcceptancePolicy != null || cacheEvictionStrategy != null || cacheEvictionPolicy != null){
			// Unset parts come from the current scheme. For example, editing only the eviction
			// strategy keeps the existing acceptance and eviction policies.
			repo.setCachingScheme(CachingScheme.create(getCacheAcceptancePolicy(), getCacheEvictionPolicy(), getCacheEvictionStrategy()));
			changed = true;
		}
		
		if(useProxy != null){
			boolean excludeFromProxy = !useProxy.booleanValue();
			// useProxy true means excludeFromProxy false. The HTTP client is reset only when the
			// setting actually flips.
			if(repo.isExcludeFromProxy() != excludeFromProxy){
				repo.setExcludeFromProxy(excludeFromProxy);
				repo.resetHttpClient();
				changed = true;
			}
		}
		
		if(userId != null || url != null || password != null){
			
	        // Saved after all setters have run, so the stored authentication reflects the new
	        // values.
	        repo.saveAuthenticationInfo();
	        UserImageUtil.INSTANCE.clearImagesForRepository(repo);
		}
		// The repository is marked available whether or not anything changed.
		repo.setAvailable(true);
		return changed;		
	}

	void setURL(URL url){
		this.url = url;
	}
	
	void setUserId(String userId){
		this.userId = userId;
	}
	
	void setName(String newName){
	    this.name = newName;
	}
	
	void setPassword(String password){
		this.password = password;
	}
	
	void setCacheAcceptancePolicy(AcceptancePolicy acceptancePolicy){
		cacheAcceptancePolicy = acceptancePolicy;
	}
	
	void setCacheEvictionPolicy(EvictionPolicy evictionPolicy){
		cacheEvictionPolicy = evictionPolicy;
	}
	
	void setCacheEvictionStrategy(EvictionStrategy evictionStrategy){
		cacheEvictionStrategy = evictionStrategy;
	}
	
	boolean isUseProxy(){
		return useProxy == null ? !repo.isExcludeFromProxy() : useProxy.booleanValue();
	}
	
	void setUseProxy(boolean useProxy){
		this.useProxy = useProxy;
	}
	
	URL getUrl(){
		return url == null ? repo.getUrl() : url;
	}
	
	String getUserId(){
		return userId == null ? repo.getUserId() : userId;
	}
	
	String getName(){
		return name == null ? repo.getName() : name;
	}
	
	String getPassword() {
		return password == null ? repo.getPassword() : password;
	}

	AcceptancePolicy getCacheAcceptancePolicy(){
		if(cacheAcceptancePolicy == null){
			CachingScheme cachingScheme = repo.getCachingScheme();
			return cachingScheme == null ? null : cachingScheme.getAcceptancePolicy();
		}
		return cacheAcceptancePolicy;
	}
	
	EvictionPolicy getCacheEvictionPolicy(){
		if(cacheEvictionPolicy == null){
			CachingScheme cachingScheme = repo.getCachingScheme();
			return cachingScheme == null ? null : cachingScheme.getEvictionPolicy();
		}
		return cacheEvictionPolicy;
	}
	
	EvictionStrategy getCacheEvictionStrategy(){
		if(cacheEvictionStrategy == null){
			CachingScheme cachingScheme = repo.getCachingScheme();
			return cachingScheme == null ? null : cachingScheme.getEvictionStrategy();
		}
		return cacheEvictionStrategy;
	}
}
