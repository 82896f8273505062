package com.ibm.team.repository.service.internal.vvc.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The JSON beans of the local versioning REST services: request bodies and answers. Each is a
 * plain bean (public no-argument constructor, getters and setters) so the JSON serializer and
 * parser map it to and from a JSON object with properties of the same names.
 */
public final class LocalVersioningRestResourceBeans {

	/**
	 * No instances. The class only groups the bean classes.
	 */
	private LocalVersioningRestResourceBeans() {
	}

	/**
	 * Body of the requests that create or change a configuration. What configurationId names
	 * depends on the request: the baseline a stream is created from (none for a root stream), the
	 * stream a baseline or change set is created in, or the change set to complete, commit or
	 * discard.
	 */
	public static class ConfigurationBean {
		private String configurationId;
		private String name;
		private String description;
		private String componentId;

		public ConfigurationBean() {
		}

		/**
		 * Lets callers build a request body directly. Every argument may be null.
		 */
		public ConfigurationBean(String configurationId, String name, String description, String componentId) {
			this.configurationId = configurationId;
			this.name = name;
			this.description = description;
			this.componentId = componentId;
		}

		public String getConfigurationId() {
			return configurationId;
		}

		public void setConfigurationId(String configurationId) {
			this.configurationId = configurationId;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getComponentId() {
			return componentId;
		}

		public void setComponentId(String componentId) {
			this.componentId = componentId;
		}

		@Override
		public String toString() {
			// Null fields print as "null".
			return new StringBuilder("ConfigurationBean[configurationId=").append(configurationId).append(", name=").append(name) //$NON-NLS-1$ //$NON-NLS-2$
					.append(", description=").append(description).append(", componentId=").append(componentId).append(']').toString(); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	/**
	 * A configuration as answered by <code>configurations</code>; type is one of the
	 * DefaultLocalVersioningRestService.CONFIG_NAME_* names, creator the creator's user id.
	 */
	public static class ConfigurationDataBean {
		private String id;
		private String name;
		private String description;
		private String type;
		/**
		 * False when the JSON leaves it out.
		 */
		private boolean archived;
		private String componentUri;
		private String creator;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		/**
		 * Named get rather than is. The JSON property is still "archived".
		 */
		public boolean getArchived() {
			return archived;
		}

		public void setArchived(boolean archived) {
			this.archived = archived;
		}

		public String getComponentUri() {
			return componentUri;
		}

		public void setComponentUri(String componentUri) {
			this.componentUri = componentUri;
		}

		public String getCreator() {
			return creator;
		}

		public void setCreator(String creator) {
			this.creator = creator;
		}
	}

	/**
	 * A change set as answered by <code>configurations/changesets</code>: state is the lower case
	 * state name, creator and modifiedBy user ids; versions (concept to version) only when asked
	 * for.
	 */
	public static class ChangeSetDataBean {
		private String id;
		private String name;
		private String state;
		private String creator;
		private String modifiedBy;
		private String parentStreamUri;
		private String componentUri;
		/**
		 * Null unless the versions were asked for.
		 */
		private Map<String, String> versions;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getState() {
			return state;
		}

		public void setState(String state) {
			this.state = state;
		}

		public String getCreator() {
			return creator;
		}

		public void setCreator(String creator) {
			this.creator = creator;
		}

		public String getModifiedBy() {
			return modifiedBy;
		}

		public void setModifiedBy(String modifiedBy) {
			this.modifiedBy = modifiedBy;
		}

		public String getParentStreamUri() {
			return parentStreamUri;
		}

		public void setParentStreamUri(String parentStreamUri) {
			this.parentStreamUri = parentStreamUri;
		}

		public String getComponentUri() {
			return componentUri;
		}

		public void setComponentUri(String componentUri) {
			this.componentUri = componentUri;
		}

		public Map<String, String> getVersions() {
			return versions;
		}

		public void setVersions(Map<String, String> versions) {
			this.versions = versions;
		}
	}

	/**
	 * One change set of a bulk change set request.
	 */
	public static class ChangeSetResourceRequestBean {
		private String uri;

		public String getUri() {
			return uri;
		}

		public void setUri(String uri) {
			this.uri = uri;
		}
	}

	/**
	 * Body of a bulk change set request: <code>{"queries":[{"uri":...},...]}</code>.
	 */
	public static class ChangeSetResourceRequestBeans {
		/**
		 * Starts empty, so a body without queries gives an empty list rather than null.
		 */
		public List<ChangeSetResourceRequestBean> queries = new ArrayList<ChangeSetResourceRequestBean>();

		public List<ChangeSetResourceRequestBean> getQueries() {
			return queries;
		}

		public void setQueries(List<ChangeSetResourceRequestBean> queries) {
			this.queries = queries;
		}
	}

	/**
	 * One query of the configuration view: the children of a configuration, the top level
	 * configurations of a component, or all top level configurations, filtered by type, name and
	 * archived state, and paged (pageEnd 0 means no end).
	 */
	public static class ConfigurationViewBean {
		private boolean includeArchived;
		private boolean archivedOnly;
		private String configurationId;
		private String componentId;
		private String searchTerm;
		/**
		 * Defaults to 0, the first result, when the JSON leaves it out.
		 */
		private int pageStart;
		/**
		 * Defaults to 0, meaning no end, when the JSON leaves it out.
		 */
		private int pageEnd;
		public List<String> validTypes;

		public boolean getIncludeArchived() {
			return includeArchived;
		}

		public void setIncludeArchived(boolean includeArchived) {
			this.includeArchived = includeArchived;
		}

		public boolean getArchivedOnly() {
			return archivedOnly;
		}

		public void setArchivedOnly(boolean archivedOnly) {
			this.archivedOnly = archivedOnly;
		}

		public String getConfigurationId() {
			return configurationId;
		}

		public void setConfigurationId(String configurationId) {
			this.configurationId = configurationId;
		}

		public String getComponentId() {
			return componentId;
		}

		public void setComponentId(String componentId) {
			this.componentId = componentId;
		}

		public String getSearchTerm() {
			return searchTerm;
		}

		public void setSearchTerm(String searchTerm) {
			this.searchTerm = searchTerm;
		}

		public int getPageStart() {
			return pageStart;
		}

		public void setPageStart(int pageStart) {
			this.pageStart = pageStart;
		}

		public int getPageEnd() {
			return pageEnd;
		}

		public void setPageEnd(int pageEnd) {
			this.pageEnd = pageEnd;
		}

		public List<String> getValidTypes() {
			return validTypes;
		}

		public void setValidTypes(List<String> validTypes) {
			this.validTypes = validTypes;
		}
	}

	/**
	 * Body of the configuration view request: <code>{"queries":[...]}</code>.
	 */
	public static class ConfigurationViewBeans {
		/**
		 * The field name differs from the JSON property. The getter and setter name the property
		 * "queries", which matches the body shown above.
		 */
		public List<ConfigurationViewBean> viewBeans = new ArrayList<ConfigurationViewBean>();

		public List<ConfigurationViewBean> getQueries() {
			return viewBeans;
		}

		public void setQueries(List<ConfigurationViewBean> queries) {
			this.viewBeans = queries;
		}
	}

	/**
	 * One query of the change set view: the change sets of a stream, filtered by creator and
	 * state, paged (pageEnd 0 means no end).
	 */
	public static class ChangeSetViewBean {
		private String parentConfigurationId;
		private List<String> validUserIds;
		private List<String> validStates;
		private int pageStart;
		/**
		 * Defaults to 0, meaning no end, when the JSON leaves it out.
		 */
		private int pageEnd;

		public String getParentConfigurationId() {
			return parentConfigurationId;
		}

		public void setParentConfigurationId(String parentConfigurationId) {
			this.parentConfigurationId = parentConfigurationId;
		}

		public List<String> getValidUserIds() {
			return validUserIds;
		}

		public void setValidUserIds(List<String> validUserIds) {
			this.validUserIds = validUserIds;
		}

		public List<String> getValidStates() {
			return validStates;
		}

		public void setValidStates(List<String> validStates) {
			this.validStates = validStates;
		}

		public int getPageStart() {
			return pageStart;
		}

		public void setPageStart(int pageStart) {
			this.pageStart = pageStart;
		}

		public int getPageEnd() {
			return pageEnd;
		}

		public void setPageEnd(int pageEnd) {
			this.pageEnd = pageEnd;
		}
	}

	/**
	 * Body of the change set view request: <code>{"queries":[...]}</code>.
	 */
	public static class ChangeSetViewBeans {
		/**
		 * Starts empty, so a body without queries gives an empty list.
		 */
		private List<ChangeSetViewBean> queries = new ArrayList<ChangeSetViewBean>();

		public List<ChangeSetViewBean> getQueries() {
			return queries;
		}

		public void setQueries(List<ChangeSetViewBean> queries) {
			this.queries = queries;
		}
	}

	/**
	 * Body of a search: configurations whose name contains the search term (ignoring case), of
	 * the valid types (all types when none are given; the type "archived" admits archived
	 * configurations, which are left out otherwise).
	 */
	public static class SearchConfigurationBean {
		private String searchTerm;
		private List<String> validTypes;

		public String getSearchTerm() {
			return searchTerm;
		}

		public void setSearchTerm(String searchTerm) {
			this.searchTerm = searchTerm;
		}

		public List<String> getValidTypes() {
			return validTypes;
		}

		public void setValidTypes(List<String> validTypes) {
			this.validTypes = validTypes;
		}
	}

	/**
	 * Body of a request for the local configurations a global configuration selects for the
	 * given components (all its local configurations when <code>all</code> is true).
	 */
	public static class GlobalConfigurationBean {
		private String globalConfigurationUri;
		private List<String> componentUris;
		/**
		 * Defaults to false when the JSON leaves it out, so only the listed components are
		 * selected.
		 */
		private boolean all;

		public GlobalConfigurationBean() {
		}

		/**
		 * The list is kept as given, not copied.
		 */
		public GlobalConfigurationBean(String globalConfigurationUri, List<String> componentUris, boolean all) {
			this.globalConfigurationUri = globalConfigurationUri;
			this.componentUris = componentUris;
			this.all = all;
		}

		public String getGlobalConfigurationUri() {
			return globalConfigurationUri;
		}

		public void setGlobalConfigurationUri(String globalConfigurationUri) {
			this.globalConfigurationUri = globalConfigurationUri;
		}

		public List<String> getComponentUris() {
			return componentUris;
		}

		public void setComponentUris(List<String> componentUris) {
			this.componentUris = componentUris;
		}

		public boolean getAll() {
			return all;
		}

		public void setAll(boolean all) {
			this.all = all;
		}
	}
}
