/*
 * Stages edits to a repository list in RepositoryWorkingCopy objects keyed by their current name:
 * additions, removals, renames and per-repository changes. It applies them to the backing list
 * only when reconcile runs. A rename moves the working copy to the new key and leaves a
 * placeholder with no repository under the old key, which the name listing, the uniqueness checks
 * and reconcile all skip. getRepositoryNames, isNameUnique and isURIUnique answer against the
 * backing list overlaid with these staged changes, so a dialog can validate input before anything
 * is saved.
 */
package com.ibm.rdm.ui.preferences;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.ui.dialogs.RepositoryDialog;
import com.ibm.rdm.ui.dialogs.SaveAllDirtyEditorsForRepositoryDialog;
import com.ibm.rdm.ui.utils.RDMUIRepositoryUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.eclipse.ui.IEditorPart;

class RepositoryListWorkingCopy implements RepositoryDialog.NameUniquenessCheck, RepositoryDialog.URIUniquenessCheck {

	private RepositoryList repoList;
	/**
	 * Insertion order is kept, so passes over the working copies follow the order in which each
	 * key was first staged.
	 */
	private Map<String, RepositoryWorkingCopy> repositoryWorkingCopies = new LinkedHashMap<String, RepositoryWorkingCopy>();
	
	RepositoryListWorkingCopy(RepositoryList repoList) {
		this.repoList = repoList;
	}
	
	/**
	 * Renames run in a separate first pass so that repoList knows each repository by its new name
	 * before the second pass removes it by getName(). New repositories are skipped there because
	 * they are not yet in repoList.
	 */
	void reconcile() {
		// apply all the renames first
		for(String newRepoName : repositoryWorkingCopies.keySet()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(newRepoName);
			if(!repoWC.create && repoWC.prevName != null) {
				repoList.updateName(repoWC.prevName, repoWC.getName());
			}
		}
		// now apply actual changes to the repositories
		for(String newRepoName : repositoryWorkingCopies.keySet()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(newRepoName);
			// Placeholders that updateName leaves under old names have no repository and are
			// ignored.
			if(repoWC.repo != null){
				if(repoWC.remove) {
					
					if(repoWC.repo != null && repoWC.repo.getUrl() != null){
						repoWC.repo.resetAuthenticationInfo();
					}

					// first make sure that any editors for this repository are closed
					for(IEditorPart savedEditor : SaveAllDirtyEditorsForRepositoryDialog.getAllEditors(repoWC.repo)){
						savedEditor.getEditorSite().getPage().closeEditor(savedEditor, false);
					}
					RDMUIRepositoryUtil.resetRepository(repoWC.repo);
					repoList.removeRepository(repoWC.getName());
					// A removed repository must not also have its edits reconciled.
					continue;
				} if(repoWC.create){
					repoList.addRepository(repoWC.repo);
					if(repoWC.repo != null) {
						repoWC.repo.saveAuthenticationInfo();
					}
				}
				// reconcile() runs first and is not short-circuited, so a new repository still
				// gets its staged edits. Only an existing repository that actually changed is
				// reset and reported through repositoryUpdated.
				if(repoWC.reconcile() && !repoWC.create){
					RDMUIRepositoryUtil.resetRepository(repoWC.repo);
					repoList.repositoryUpdated(repoWC.repo);
				}
			}
		}
	}
	
	/**
	 * @return An array of all repository names present in this list or any working copies of repositories in the list.
	 * Note that this method may return repositories that do not have a corresponding backing repositories in the repoList.
	 */
	String[] getRepositoryNames() {
		// The linked set keeps the listing order and collapses a name that both passes would add.
		Set<String> result = new LinkedHashSet<String>();
		for(String repoName : repoList.getRepositoryNames()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(repoName);
			if(repoWC == null){
				result.add(repoName);
			} else if(!repoWC.remove && repoWC.repo != null){
				result.add(repoWC.getName());
			}
		}
		
		for(String newRepoName : repositoryWorkingCopies.keySet()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(newRepoName);
			// This second pass adds only created or renamed entries that are not removed. A
			// renamed repository therefore appears once: its old key yields a placeholder above,
			// and its new key is listed here.
			if(!(repoWC.create || repoWC.prevName != null) || repoWC.remove) {
				continue;
			}
			result.add(repoWC.getName());
		}
		return result.toArray(new String[0]);
	}
	
	/**
	 * @param repositoryName The name of the repository to get a working copy of
	 * @return A working copy bound to a backing repository with the specified name
	 */
	RepositoryWorkingCopy getRepository(String repositoryName) {
		// Created lazily and cached, so repeated calls for the same name return the same pending
		// edits.
		RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(repositoryName);
		if(repoWC == null){
			Repository repo = repoList.getRepository(repositoryName);
			repoWC  = new RepositoryWorkingCopy(repo);
			repositoryWorkingCopies.put(repositoryName, repoWC);
		}
		return repoWC;
	}
	
	void addRepository(String name, Repository repository) {
		RepositoryWorkingCopy repoWC  = new RepositoryWorkingCopy(repository);
		repositoryWorkingCopies.put(name, repoWC);
		// The create flag makes reconcile add the repository to repoList instead of updating an
		// existing one.
		repoWC.create = true;
	}
	
	void removeRepository(String repositoryName) {
		// Goes through getRepository so a working copy exists to carry the remove flag.
		RepositoryWorkingCopy repoWC = getRepository(repositoryName);
		repoWC.remove = true;
	}
	
	void updateName(String prevName, String newName) {
		// A working copy must already be staged under prevName, through getRepository or
		// addRepository.
		RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(prevName);			
		// Only the first original name is kept across chained renames. For example, after A to B
		// to C, prevName stays A, which is the name repoList still holds when reconcile renames
		// it.
		if(repoWC.prevName == null) {
			repoWC.prevName = prevName;
		}
		// The placeholder under the old key hides that name from the listing and the checks, and
		// reconcile skips it.
		repositoryWorkingCopies.put(prevName, new RepositoryWorkingCopy(null));
		repositoryWorkingCopies.put(newName, repoWC);
	}

	public boolean isNameUnique(String name) {
		for(String repoName : repoList.getRepositoryNames()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(repoName);
			// A repository with no staged edits is compared by the name stored in repoList.
			if(repoWC == null){
				if(repoName.equals(name)){
					return false;
				}
			} else if(!repoWC.remove && repoWC.repo != null && repoWC.getName().equals(name)){
				return false;
			}
		}
		
		for(String newRepoName : repositoryWorkingCopies.keySet()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(newRepoName);
			// only created or renamed working copies carry a new name
			if(!(repoWC.create || repoWC.prevName != null) ) {
				continue;
			}
			if(repoWC.getName().equals(name)){
				return false;
			}
		}
		return true;
	}

	public boolean isURIUnique(String url) {
		// A trailing slash is appended before comparing, so an existing URL matches only if its
		// string form also ends in '/'.
		if (!url.endsWith("/"))		//$NON-NLS-1$
			url += '/';
		try {
			new URI(url);
		}
		catch (URISyntaxException e) {
			// A string that does not parse as a URI is reported as unique; this check never
			// rejects it.
			return true;
		}

		for(String repoName : repoList.getRepositoryNames()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(repoName);
			if(repoWC == null){
				// A repository with no staged edits is compared by its stored URL.
				if(repoList.getRepository(repoName).getUrl().toString().equals(url.toString())){
					return false;
				}
			} else if(!repoWC.remove && repoWC.repo != null && repoWC.getUrl().toString().equals(url.toString())){
				return false;
			}
		}
		
		for(String newRepoName : repositoryWorkingCopies.keySet()){
			RepositoryWorkingCopy repoWC = repositoryWorkingCopies.get(newRepoName);
			if(!(repoWC.create || repoWC.prevName != null) ) {
				continue;
			}
			if(repoWC.getUrl().toString().equals(url.toString())){
				return false;
			}
		}
		return true;
	}
}
