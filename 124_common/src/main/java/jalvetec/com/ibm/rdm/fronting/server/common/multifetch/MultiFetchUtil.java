/*
 * Holds the settings for a multi-fetch request: search string, query, namespaces, a mode, two
 * constraint conditions and a page size. The constructor is private, so instances come only from
 * the two newMultiFetchSettings factories. The shorter factory keeps the defaults, and the longer
 * one also sets the mode and both conditions. Setters change the object in place, and values are
 * stored as given.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.multifetch;

public class MultiFetchUtil {

	public static class MultiFetchSettings {
		
		public static enum CONSTRAINT_CONDITIONS {
			MUST, MAY, MUST_NOT
		}
		
		public static enum MODE {
			EXTENDED_COMMENT, EXTENDED, BASIC
		}
		
		/**
		 * Defaults are MAY for both conditions and BASIC for mode; pageSize stays -1 until
		 * setPageSize is called.
		 */
		CONSTRAINT_CONDITIONS folders = CONSTRAINT_CONDITIONS.MAY;
		CONSTRAINT_CONDITIONS wrapperResources = CONSTRAINT_CONDITIONS.MAY;
		MODE mode = MODE.BASIC;
	    String searchString, query;
	    String[] namespaces;
	    int pageSize=-1;
	    int maxSize=0;

		public void setContstraintForFolders(CONSTRAINT_CONDITIONS cons) {
			folders = cons;
		}
		
		public void setContstraintForWrapperResources(CONSTRAINT_CONDITIONS cons) {
			wrapperResources = cons;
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

		/**
		 * Stores the caller's array reference, so later changes to that array show through
		 * getNamespaces.
		 */
		public void setNamespaces(String[] namespaces) {
			this.namespaces = namespaces;
		}

		private MultiFetchSettings(String searchString, String query,String[] namespaces) {
			this.searchString = searchString;
			this.query = query;
			this.namespaces = namespaces;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}
		
		public int getPageSize() {
			return pageSize;
		}
	}
	
	public static MultiFetchSettings newMultiFetchSettings(String searchString, String query,String[] namespaces) {
		return new MultiFetchSettings(searchString, query, namespaces);
	}
	
	public static MultiFetchSettings newMultiFetchSettings(
			String searchString,
			String query,
			String[] namespaces, 
			MultiFetchSettings.MODE mode, 
			MultiFetchSettings.CONSTRAINT_CONDITIONS folderConds,
			MultiFetchSettings.CONSTRAINT_CONDITIONS wrapperResourceConds) {
		// These values replace the defaults even when null, because the setters assign without
		// checks.
		MultiFetchSettings settings = new MultiFetchSettings(searchString, query, namespaces);
		settings.setContstraintForFolders(folderConds);
		settings.setContstraintForWrapperResources(wrapperResourceConds);
		settings.setMode(mode);
		return settings;
	}
}
