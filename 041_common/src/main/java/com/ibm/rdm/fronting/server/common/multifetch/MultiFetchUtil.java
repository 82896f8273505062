/*
 * Creates settings objects that carry a search string, a query, namespaces and constraints for a
 * multi-fetch. The settings constructor is private, so instances come from the two factory
 * methods. The shorter one keeps the defaults of MAY for folders and wrapper resources and BASIC
 * mode, while the longer one replaces all three after construction. Later changes go through the
 * setters.
 */
package com.ibm.rdm.fronting.server.common.multifetch;

public class MultiFetchUtil {

	
	public static MultiFetchSettings newMultiFetchSettings(String searchString, String query,String[] namespaces) {
		return new MultiFetchSettings(searchString,query,namespaces);
	}
	
	public static MultiFetchSettings newMultiFetchSettings(String searchString, String query, String[] namespaces, MultiFetchSettings.MODE mode, MultiFetchSettings.CONSTRAINT_CONDITIONS folderCondition, MultiFetchSettings.CONSTRAINT_CONDITIONS replicaCondition) {
		MultiFetchSettings multiFetchSettings = new MultiFetchSettings(searchString,query,namespaces);
		multiFetchSettings.setContstraintForFolders(folderCondition);
		multiFetchSettings.setContstraintForWrapperResources(replicaCondition);
		multiFetchSettings.setMode(mode);
		return multiFetchSettings;
	}
	
	public static class MultiFetchSettings {
		
		public enum CONSTRAINT_CONDITIONS {MUST,MAY,MUST_NOT};
	
		public enum MODE {EXTENDED_COMMENT, EXTENDED, BASIC};
		
		/**
		 * These defaults stay in place until a factory or setter replaces them.
		 */
		CONSTRAINT_CONDITIONS folders = CONSTRAINT_CONDITIONS.MAY;
		
		CONSTRAINT_CONDITIONS wrapperResources = CONSTRAINT_CONDITIONS.MAY;
		
		MODE mode = MODE.BASIC;
		
		String searchString;
		
		String query;
		
		/**
		 * The caller's array is stored as given, not copied.
		 */
		String[] namespaces;
		
		/**
		 * Stays at -1 until setPageSize is called.
		 */
		int pageSize = -1; 

		int maxSize = 0;
		
		private MultiFetchSettings(String searchString,String query, String[] namespaces) {
			super();
			this.searchString = searchString;
			this.query = query;
			this.namespaces = namespaces;
		}

		public void setContstraintForFolders(MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS folderCondition) {
			this.folders = folderCondition;
		}
		
		public void setContstraintForWrapperResources(MultiFetchUtil.MultiFetchSettings.CONSTRAINT_CONDITIONS replicaCondition) {
			this.wrapperResources = replicaCondition;
		}
		
		public CONSTRAINT_CONDITIONS getFoldersConstraint() {
			return folders;
		}

		public CONSTRAINT_CONDITIONS getWrapperResourcesConstraint() {
			return wrapperResources;
		}

		public MODE getMode() {
			return mode;
		}

		public void setMode(MODE mode) {
			this.mode = mode;
		}

		public String getSearchString() {
			return searchString;
		}

		public void setSearchString(String searchString) {
			this.searchString = searchString;
		}

		public String getQuery() {
			return query;
		}

		public void setQuery(String query) {
			this.query = query;
		}

		public String[] getNamespaces() {
			return namespaces;
		}

		public void setNamespaces(String[] namespaces) {
			this.namespaces = namespaces;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}
		
		 public int getPageSize() {
			return pageSize;
		}

	
	}	 
}
