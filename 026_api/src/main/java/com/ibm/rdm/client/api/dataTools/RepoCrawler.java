/*
 * Runs a crawler task against every resource that each of the repository's projects holds in one
 * or more namespaces, and gathers the status messages. Both public entry points build a list of
 * namespace strings and pass it to doCrawlAgainstRepository. That method loops over projects and
 * then namespaces, sending a namespace query for each pair to one shared ResourceCrawler, which
 * runs the builder's tasks on a ten-thread pool. The all-namespaces run includes a Service only
 * when both its name and its namespace are set.
 */
package com.ibm.rdm.client.api.dataTools;

import com.ibm.rdm.client.api.Project;
import com.ibm.rdm.client.api.Repository;
import com.ibm.rdm.client.api.RestMethodObject;

import java.util.ArrayList;
import java.util.List;

public class RepoCrawler {

	// This list should be maintained. If there are any new namespaces created that you wish to run against
	// add them here. 
	private enum Service{
		AttributeGroups("attributeGroups", "com.ibm.rdm.attributeGroups", "Attribute Groups"),
		Baselines("snapshots", "com.ibm.rdm.baselines", "Snapshots"),
		Bookmarks("bookmarks", "com.ibm.rdm.bookmarks", "Bookmarks"),
		CalmQuery("calmquery", null, "Calm Query"),
		Comments("comments", "com.ibm.rdm.comments", "Comments"),
		CommentsFeed("commentsFeed", "com.ibm.rdm.resource.commentsfeed", "Comments Feed"),
		Configure("configure", null, "Configuration"),
		ContentTypeHandlers("contenttypehandlers", "com.ibm.rdm.contenttypehandlers", "Content-Type Handlers"),
		Counters("counters", null, "Counters"),		
		Discovery("discovery", null, "Discovery"),
		DOORS("doors", "com.ibm.rdm.doors", "doors"),
		DOORSMigration("doorsmigration", null, "doors migration"),
		Folders("folders", "com.ibm.rdm.folders", "Folders"),
		Friends("friends", null, "Friends"),
		Images("images", "com.ibm.rdm.images", "Images"),
		/**
		 * A null name keeps the service out of runAgainstAllNamespaces even with a non-null
		 * namespace.
		 */
		Indexes(null, "com.ibm.rdm.indexes", "Indexes"),
		Links("links", "com.ibm.rdm.links", "Links"),
		LinkTypes("linkTypes", "com.ibm.rdm.linkTypes", "Link Types"),
		Logging("logs", "com.ibm.rdm.logging", "Logs"),		
		Mail("mail", null, "Mail"),		
		Migration("migration", null, "Migration"),
		MultiFetch("multi-fetch", null, "MultiFetch"),
		MultiRequest("multi-request", null, "Multi Request"),
		Operations("operations", null, "Operations"),		
		ProjectResources("project-resources", "com.ibm.rdm.project-resources", "Project Resources"),
		ProjectServiceDocument("projectservicedocument", null, "Project Service Document"),
		Projects("projects", null, "Projects"),
		Publish("publish", null, "Publish"),
		Query("query", null, "Query"),		
		Resources("resources", "com.ibm.rdm.resources", "Resources"),
		RecentFeeds("recentfeeds", null, "RecentFeeds"),
		Reviews("reviews", "com.ibm.rdm.reviews", "Review and Approval"),
		Revisions("revisions", null, "Revisions"),
		ServiceDocument("servicedocument", null, "Service Document"),	
		Tags("tags", "com.ibm.rdm.tags", "Tags"),
		TagCount("tagCount", null, "Tag Count Feed"),
		Templates("templates", "com.ibm.rdm.templates", "Templates"),
		UID(null, "com.ibm.rdm.uid", "UID"),
		Warmup("warmup", null, "Warmup"),
		WrapperResources("wrapper-resources", "com.ibm.rdm.wrapper-resources", "Wrapper Resources");
		/**
		 * Path segment appended to the repository URL string to form the namespace used in the
		 * query. A null value keeps the service out of the all-namespaces run.
		 */
		private final String name;
		/**
		 * Only its nullness matters here: a null namespace excludes the service from
		 * runAgainstAllNamespaces.
		 */
		private final String namespace;
		private final String displayName;
		
		Service(String name, String namespace, String displayName){
			this.name = name;
			this.namespace = namespace;
			this.displayName = displayName;
		}
		
		public String getName(){
			return name;
		}
		
		public String getNamespace(){
			return namespace;
		}
		
		public String getDisplayName(){
			return displayName;
		}		
	}
		
	private ICrawlerTaskBuilder taskBuilder;
	private Repository repository;

	/**
	 * The task builder decides what is done with each resource, and the same builder is reused for
	 * every project and namespace.
	 */
	public RepoCrawler(Repository repository, ICrawlerTaskBuilder taskBuilder) {
		this.taskBuilder = taskBuilder;
		this.repository = repository;
	}
	
	/** Executes crawler against the passed in namespace.
	 * 
	 * @param namespace
	 * @return Status messages for each item in the repository for the namespace
	 * @throws Exception
	 */
	public List<String> runAgainstNamespace(String namespace) throws Exception{
			
		// The string goes into the query unchanged, so it should have the form
		// runAgainstAllNamespaces builds: the repository URL string followed by a service path.
		List<String> namespaces = new ArrayList<String>();
		namespaces.add(namespace);		
		return doCrawlAgainstRepository(namespaces);
	}
	
	/** Executes crawler against all known namespaces.
	 * 
	 * @return Status messages for each item in the repository for the namespaces
	 * @throws Exception
	 */
	public List<String> runAgainstAllNamespaces() throws Exception{
		
		List<String> namespaces = new ArrayList<String>();
		for(Service service : Service.values()){
			if(service.namespace != null && service.name != null){				
				// Example: a repository URL string ending in /rdm/ and the Comments service give
				// .../rdm/comments. No separator is inserted, so the result depends on the URL
				// string's own trailing slash.
				namespaces.add(repository.getUrlString() + service.name);				
			}
		}		
		return doCrawlAgainstRepository(namespaces);		
	}

	private List<String> doCrawlAgainstRepository(List<String> namespaces) throws Exception {
		
		List<String> statusMessages = new ArrayList<String>();
		// Because runAsync is true, one crawler with a ten-thread pool serves every project and
		// namespace of this call. A new crawler is created on each call.
		ResourceCrawler crawler = new ResourceCrawler(repository, true);
		
		for(Project project : repository.getProjects()){	
			// A new RestMethodObject for each project carries that project's URL as resource
			// context, which crawl requires for its query.
			RestMethodObject rmo = new RestMethodObject();				
			rmo.setResourceContext(project.getUrl());			
			for(String namespace : namespaces){
				final String query = "namespace=<" + namespace + ">";				
				// crawl follows every results page and returns the non-null task results. It adds
				// an error message for a page whose task fails or is interrupted, then moves on to
				// the next page.
				List<String> crawlerMessages = crawler.crawl(rmo, query, taskBuilder);			
				statusMessages.addAll(crawlerMessages);
			}					
		}
		
		// Messages are grouped by project, then by namespace. Within a page they follow task
		// completion order, not query order.
		return statusMessages;
	}
}
