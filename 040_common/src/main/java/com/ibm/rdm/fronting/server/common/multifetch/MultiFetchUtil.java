/*
 * Bundles the parameters of a multi-fetch search into one mutable settings object. It holds the
 * search string, query and namespaces, a result mode, MUST/MAY/MUST_NOT constraints for folders
 * and for wrapper resources, a page size and a graph-clause flag. The constructor is private, so
 * instances come only from the two static factories. The longer factory also sets the mode and
 * both constraints in one call.
 */
package com.ibm.rdm.fronting.server.common.multifetch;

public class MultiFetchUtil {
	
	public static class MultiFetchSettings {
		/**
		 * Whether matching resources must, may or must not be of the constrained kind (folders or
		 * wrapper resources).
		 */
		public enum CONSTRAINT_CONDITIONS {
			MUST, MAY, MUST_NOT 
		}
		
		public enum MODE {
			EXTENDED_COMMENT, EXTENDED, BASIC
		}
		
		/**
		 * The defaults are MAY for both constraints and BASIC mode, so the short factory yields
		 * the least restrictive settings.
		 */
		MultiFetchSettings.CONSTRAINT_CONDITIONS folders = MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY;
		MultiFetchSettings.CONSTRAINT_CONDITIONS wrapperResources = MultiFetchSettings.CONSTRAINT_CONDITIONS.MAY;
		MODE mode = MODE.BASIC;
		String searchString;
		String query; 
		String[] namespaces;
		/**
		 * -1 is the default page size until setPageSize is called.
		 */
		int pageSize = -1;
		int maxSize = 0;
		
		/**
		 * Private so callers must go through newMultiFetchSettings.
		 */
		private MultiFetchSettings(String searchString, String query, String[] namespaces) {
			this.searchString = searchString;
			this.query = query;
			this.namespaces = namespaces;
		}
		
		public void setContstraintForFolders( MultiFetchSettings.CONSTRAINT_CONDITIONS condition) {
			this.folders = condition;
		}
		
		public void setContstraintForWrapperResources( MultiFetchSettings.CONSTRAINT_CONDITIONS condition) {
			this.wrapperResources = condition;
		}
		
		public MultiFetchSettings.CONSTRAINT_CONDITIONS getFoldersConstraint() {
			return this.folders;
		}
		
		public MultiFetchSettings.CONSTRAINT_CONDITIONS getWrapperResourcesConstraint() {
			return this.wrapperResources;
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
		
		/**
		 * Stores the caller's array reference itself, so later changes to that array show through
		 * getNamespaces.
		 */
		public void setNamespaces(String[] namespaces) {
			this.namespaces = namespaces;
		}
		
		public void setPageSize(int size) {
			this.pageSize = size;
		}
		
		public int getPageSize() {
			return this.pageSize;
		}
		
		
		/**
		 * False unless setUseGraphClause(true) is called.
		 */
		private boolean useGraphClause;
		public void setUseGraphClause( boolean b)
		{
			useGraphClause = b;
		}		
		public boolean getUseGraphClause()
		{
			return useGraphClause;
		}
	}
	
	//factory to create new instances
	public static MultiFetchSettings newMultiFetchSettings( String searchString, String query, String[] namespaces) {
		return new MultiFetchSettings( searchString, query, namespaces);
	}
	
	//factory to create new instances and set search settings directly
	public static MultiFetchSettings newMultiFetchSettings( String searchString, String query, String[] namespaces, MultiFetchSettings.MODE mode, MultiFetchSettings.CONSTRAINT_CONDITIONS folders, MultiFetchSettings.CONSTRAINT_CONDITIONS wrapperResources) {
		// Arguments are stored as given, so passing null replaces the MAY/BASIC defaults with
		// null.
		MultiFetchSettings settings =  new MultiFetchSettings( searchString, query, namespaces);
		settings.setContstraintForFolders(folders);
		settings.setContstraintForWrapperResources(wrapperResources);
		settings.setMode(mode);
		
		return settings;
	}
}
