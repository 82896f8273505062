/*
 * Holds server-wide string constants and the Service enum. Service maps each fronting service's
 * URL path segment to its storage namespace, display label, storage content kind, index and
 * history rules, and per-request flags. Callers classify a request with Service.getServiceType,
 * find a constant with forName (by path segment), forLiteral (by Java constant name) or
 * forNameSpace, and then read its flags or build a storage URL with getStorageLocation.
 * RDM_PATH_FOR_COOKIES and JAZZ_CONTEXT_ROOT are computed once from Config while the class
 * initializes, with fixed fallbacks when the configured URL is absent or unusable, so Config must
 * be ready before anything touches this class.
 */
package com.ibm.rdm.fronting.server.services;

import com.google.common.base.Objects;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.core.URIUtil;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo.HISTORY_MODE;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo.INDEX_RULE;
import com.ibm.rdm.fronting.server.util.Config;

import java.net.URI;
import java.net.URISyntaxException;

import org.eclipse.core.runtime.IPath;

/**
 * Every member of the class is static, since nested enums are implicitly static, and all of its
 * state is fixed once class and enum initialization ends.
 */
public class RRCConstants {

	public static final String RRC_PROCESS_TEMPLATES_VERSION = "4.03"; //$NON-NLS-1$

	/**
	 * Suffix appended directly after a cookie value, hence the leading semicolon and space. It
	 * adds the standard Secure and HttpOnly attributes, so browsers send the cookie only over
	 * HTTPS and hide it from page scripts.
	 */
	public static final String COOKIE_SECURITY_ARGUMENTS_ALL= "; secure; HttpOnly"; //$NON-NLS-1$

	/**
	 * Same suffix without HttpOnly, which leaves the cookie readable from page scripts while still
	 * limiting it to HTTPS.
	 */
	public static final String COOKIE_SECURITY_ARGUMENTS_SECURE = "; secure"; //$NON-NLS-1$

	/**
	 * Each constant pairs a URL path segment (the name field) with its settings. The five
	 * constructors differ only in which settings a constant states. Anything left unstated takes a
	 * default: INDEX_RULE.ALL, HISTORY_MODE.SINGLE, not internal, license check on, data redirect
	 * allowed and internal header required, with compact rendering, TRS operation and CSRF check
	 * off. Declaration order matters only to the linear lookups, where the first match wins.
	 */
	public enum Service {
		
		// Name, NameSpace, DisplayName
		
		AccessControl("accessControl", null, "OSLC Access Control", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		/**
		 * Ten-value form. Its six booleans are, in order, requiresLicenseCheck,
		 * allowsDataRedirect, requiresInternalHeader, supportsCompactRendering,
		 * requiresTRSOperation and requiresCSRFCheck, which is not the order the fields are
		 * declared in. Here that gives no license check, no redirect, internal header required,
		 * and the other three off.
		 */
		AdminHome("admin-home", null, "Admin Home", StorageAreaContent.NOT_APPLICABLE, false, false, true, false, false, false), //$NON-NLS-2$
		/**
		 * Twelve-value form: the index rule and history mode come before the same six booleans.
		 * This constant is therefore not indexed, keeps no history, needs a license check and has
		 * every other flag off.
		 */
		ArchivedLinks("archivedLinks", "com.ibm.rdm.archivedLinks", "CLM links, archived on opt-in", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Baselines("rmBaselines", null, "Project Snapshots", StorageAreaContent.NOT_APPLICABLE, true, true, true, true, false, false), //$NON-NLS-2$
		BinaryResources("binary", "com.ibm.rdm.binary.resources", "Binary Resources", StorageAreaContent.BINARY), //$NON-NLS-2$ //$NON-NLS-3$
		/**
		 * Six-value form: sets the index rule and history mode but leaves all six flags at their
		 * defaults.
		 */
		Bookmarks("bookmarks", "com.ibm.rdm.bookmarks", "Bookmarks", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.SINGLE ), //$NON-NLS-2$ //$NON-NLS-3$
		VvcClientSupport("vvc-client-support", null, "VVC Client Support", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		BulkUrlAllocation("uris", null, "Bulk Url Allocation", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		CalmFilter("calmFilter", null, "Calm Filter", StorageAreaContent.NOT_APPLICABLE, true,true,false, false, false, false), //$NON-NLS-2$
		CalmQuery("calmquery", null, "Calm Query", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		Datagen("datagen", null, "Datagen", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		DerivedLinks("derivedlinks", null, "Derived Links", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		Diff("diff", null, "Diff", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		ClientInit("clientinit", null, "Client Initialization", StorageAreaContent.NOT_APPLICABLE, true, false, true, false, false, false ), //$NON-NLS-2$
		CmState("cmstate", "com.ibm.rdm.cmstate", "CM State", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		Comments("comments", "com.ibm.rdm.comments", "Comments", StorageAreaContent.XML, true, true, true, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Components("Components", null, "Components", StorageAreaContent.NOT_APPLICABLE, true, true, false, false, false, false), //$NON-NLS-2$
		ConverterProxy("converterproxy", null, "Converter proxy", StorageAreaContent.NOT_APPLICABLE, true, true, true, true, false, false), //$NON-NLS-2$
		Configure("configure", null, "Configuration", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$
		ContentTypeHandlers("contenttypehandlers", "com.ibm.rdm.contenttypehandlers", "Content-Type Handlers", StorageAreaContent.UNDETERMINED), //$NON-NLS-2$ //$NON-NLS-3$ 
		/**
		 * Five-value form whose trailing boolean is the internal flag, not a license flag. Because
		 * the name is null, forName never returns this constant. getServiceType's Objects.equal
		 * comparison can still match it when a request has no segment after the context root.
		 */
		Debug(null, null, "Debug", StorageAreaContent.NOT_APPLICABLE, true), //$NON-NLS-2$
		DocumentConverter("documentConverter", "com.ibm.rdm.documentConverter", "Document Converter", StorageAreaContent.UNDETERMINED), //$NON-NLS-2$ //$NON-NLS-3$
		/**
		 * The name is a bare slash. Eclipse path segments never contain a separator, so
		 * getServiceType cannot match this constant by segment, though forName("/") returns it.
		 */
		ContextRoot("/", null, "Context Root Service", StorageAreaContent.NOT_APPLICABLE),//$NON-NLS-2$ //$NON-NLS-3$
		Counters("counters", null, "Counters", StorageAreaContent.NOT_APPLICABLE, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Discovery("oslc_rm", null, "Discovery", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		ETLLicenseKey("etllicensekey", null, "Data Collector License Key", StorageAreaContent.NOT_APPLICABLE),//$NON-NLS-2$ //$NON-NLS-3$
		Export("export", null, "Export", StorageAreaContent.NOT_APPLICABLE),//$NON-NLS-2$ //$NON-NLS-3$
		ExternalLogger("log", null, "External Logger", StorageAreaContent.NOT_APPLICABLE, true), //$NON-NLS-2$ //$NON-NLS-3$
		Folders("folders", "com.ibm.rdm.folders", "Folders", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		Friends("friends", null, "Friends", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$  //$NON-NLS-3$
		Glossary("glossary",  "com.ibm.rdm.glossary", "Glossary", StorageAreaContent.UNDETERMINED), //$NON-NLS-2$
		History("rmHistory",  "com.ibm.rdm.history", "History", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.SINGLE), //$NON-NLS-2$
		/**
		 * Seven-value form: index rule, history mode, then the internal flag, with the six flags
		 * left at their defaults.
		 */
		ChangeLogs("changelogs",  "com.ibm.rdm.changelogs", "ChangeLogs", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true), //$NON-NLS-2$
		HomeMenu("home-menu", null, "Home Menu", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		Images("images", "com.ibm.rdm.images", "Images", StorageAreaContent.BINARY, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Indexing("rmIndexing", null, "Indexing", StorageAreaContent.NOT_APPLICABLE, true, true, true, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
		Import("import", null, "Import", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		/**
		 * Has a namespace but no name, so forNameSpace and forLiteral can return it but forName
		 * never does.
		 */
		Internal(null,  "com.ibm.rdm.internal", "Internal", StorageAreaContent.UNDETERMINED, INDEX_RULE.RDF, HISTORY_MODE.NONE, true), //$NON-NLS-2$
		InternalState("internalState", "com.ibm.rdm.internal.state", "Internal State", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Indexes(null, "com.ibm.rdm.indexes", "Indexes", StorageAreaContent.UNDETERMINED, true), //$NON-NLS-2$
		LicenseKey("licensekey", null, "License Key", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		Links("links", "com.ibm.rdm.links", "Links", StorageAreaContent.RDF_XML, true, false, true, false, false, false), //$NON-NLS-2$
		LinksCache("linksCache", "com.ibm.rdm.linksCache", "LinksCache", StorageAreaContent.NOT_APPLICABLE, INDEX_RULE.NONE, HISTORY_MODE.NONE, true, false, false, false, false, false), //$NON-NLS-2$
		LinkConstraints("schema", "com.ibm.rdm.schema", "Link Constraints", StorageAreaContent.UNDETERMINED), //$NON-NLS-2$
		LinkPreferences("linkPreferences", "com.ibm.rdm.preferences", "Link Preferences", StorageAreaContent.RDF_XML), //$NON-NLS-2$//$NON-NLS-3$
		LinkTypes("linkTypes", "com.ibm.rdm.linkTypes", "Link Types", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		/**
		 * The only constant whose last flag, requiresCSRFCheck, is true. It also turns off the
		 * data redirect and the internal header while keeping the license check.
		 */
		Locks("locks", "com.ibm.rdm.locks", "Locks", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE, true, false, false, false, false, true), //$NON-NLS-2$ //$NON-NLS-3$
		Logout("logout", null, "Logout", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		Logging("logs", "com.ibm.rdm.logging", "Logs", StorageAreaContent.UNDETERMINED), //$NON-NLS-2$//$NON-NLS-3$
		Mail("mail", null, "Mail", StorageAreaContent.NOT_APPLICABLE, true, true, true, false, false, false), // use this for all mail related operations //$NON-NLS-2$//$NON-NLS-3$
		Migration("migration", null, "Migration", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		ModuleStructure("modulestructure", "com.ibm.rdm.modulestructure", "Structure", StorageAreaContent.RDF_XML, true, true, true, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		ModuleStructureAnnotation("annotations", "com.ibm.rdm.annotations", "Annotations", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true), //$NON-NLS-2$ //$NON-NLS-3$
		ModuleBaselines("modulebaselines", "com.ibm.rdm.modulebaselines", "Module Snapshots", StorageAreaContent.RDF_XML, true, true, true, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$
        ModuleTextSearch("moduleTextSearch", null, "Module Text Search", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		MultiFetch("multi-fetch", null, "MultiFetch", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		MultiRequest("multi-request", null, "Multi Request", StorageAreaContent.NOT_APPLICABLE, true, false, true, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Neighbors("neighbors", "com.ibm.rdm.neighbors", "Neighbors", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Operations("operations", null, "Operations", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		OSLC("requirementFactory", null, "Requirement Factory", StorageAreaContent.NOT_APPLICABLE, true, false, false, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Ping("ping", null, "Ping", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		ProcessSecurity("rm-process-security", null, "Process Security", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		processTemplatesVersion("processTemplatesVersion", null, "Process Templates Version", StorageAreaContent.NOT_APPLICABLE),//$NON-NLS-2$ //$NON-NLS-3$
		ProjectResources("project-resources", "com.ibm.rdm.project-resources", "Project Resources", StorageAreaContent.XML),//$NON-NLS-2$ //$NON-NLS-3$
		ProjectTemplates("projectTemplates", "com.ibm.rdm.projectTemplates", "Project Templates", StorageAreaContent.BINARY_AND_RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		Properties("properties", null, "Properties", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		/**
		 * Carries a namespace while its storage content is NOT_APPLICABLE; getStorageLocation does
		 * not look at the content kind and builds a URL from the namespace regardless.
		 */
		Diagram("diagram", "com.ibm.rdm.diagramming", "Diagram", StorageAreaContent.NOT_APPLICABLE, INDEX_RULE.NONE, HISTORY_MODE.NONE, true, false, false, false, false, false), //$NON-NLS-2$
		CLMSampleProject("clmSampleProject", "com.ibm.rdm.clmSampleProject", "CLM Sample Projects", StorageAreaContent.UNDETERMINED), //$NON-NLS-2$ //$NON-NLS-3$
		Projects("projects", null, "Projects", StorageAreaContent.NOT_APPLICABLE, false, false, false, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Query("rmQuery", null, "Query", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		StoredQuery("storedquery", null, "Stored Query", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		RRMMigration("rrm-migration", null, "RRM Migration", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		Configurations("configurations", "com.ibm.rdm.configurations", "Configurations", StorageAreaContent.RDF_XML, false, true, true, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
		Resources("resources", "com.ibm.rdm.resources", "Resources", StorageAreaContent.RDF_XML, true, true, true, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		ReqProInt("reqproInt", null, "ReqPro Int", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		ReqPro("reqpro", null, "ReqPro", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		ReqIf("reqif", "com.ibm.rdm.reqif", "ReqIF", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.SINGLE, true, true, true, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		ReqIfPackages("reqif-packages", "com.ibm.rdm.reqif-packages", "ReqIF Packages", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE), //$NON-NLS-2$ //$NON-NLS-3$
		RequirementsParser("requirementsParser", "com.ibm.rdm.requirementsParser", "Requirements Parser", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE, true, true, false, false, false, false ), //$NON-NLS-2$ //$NON-NLS-3$
		RequirementsParsingOperation("requirementsParsingOperation", "com.ibm.rdm.requirementsParsingOperation", "Requirements Parsing Operation", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true, true, false, false, false, false ), //$NON-NLS-2$ //$NON-NLS-3$
		RecentFeeds("recentfeeds", null, "RecentFeeds", StorageAreaContent.NOT_APPLICABLE),   //$NON-NLS-2$ //$NON-NLS-3$
		Reviews("reviews", "com.ibm.rdm.reviews", "Review and Approval", StorageAreaContent.RDF_XML),//$NON-NLS-2$ //$NON-NLS-3$
		Revisions("revisions", null, "Revisions", StorageAreaContent.NOT_APPLICABLE, true, true, true, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Status("status", null, "Status", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		ServerRenameStatus("appServerRenameStatus", null, "Server Rename Status Service", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		SuspectProfiles("suspectProfiles", "com.ibm.rdm.suspect.profiles", "Suspect Profiles", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		SuspectEntries("suspectEntries", "com.ibm.rdm.suspect.entries", "Suspect Entries", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		SuspectDiscovery("suspectDiscovery", "com.ibm.rdm.suspect.discovery", "Suspect Discovery", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		SuspectIndex("suspectIndex", "com.ibm.rdm.suspect.index", "Suspect Index", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		Tags("tags", "com.ibm.rdm.tags", "Tags", StorageAreaContent.XML, true, true, true, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		TaskTracker("taskTracker", "com.ibm.rdm.taskTracker", "Task Tracker", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		/**
		 * TRS, TRSBase and TRSChangeLogs are the only constants with requiresTRSOperation set;
		 * TRSRebase below leaves it off.
		 */
		TRS("trs", "com.ibm.rdm.trs", "Tracked Resource Set", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true, false, false, false, true, false), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		TRSBase("trsBase", "com.ibm.rdm.trs.base", "TRS Base", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true, false, false, false, true, false), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		TRSRebase("trsRebase", null, "TRS Rebase", StorageAreaContent.NOT_APPLICABLE, true, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		TRSChangeLogs("trsChangeLogs", "com.ibm.rdm.trs.changeLogs", "TRS Change Logs", StorageAreaContent.RDF_XML, INDEX_RULE.NONE, HISTORY_MODE.NONE, true, false, false, false, true, false), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		TRSLicenseKey("trslicensekey", null, "TRS License Key", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		Types("types", "com.ibm.rdm.types", "Types", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		TypeSystemCopy("typeCopy", null, "TypeSystemCopy", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		Templates("templates", "com.ibm.rdm.templates", "Templates", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		UserPreferences("preferences", "com.ibm.rdm.userPreferences", "User Preferences", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		UID("UID",  "com.ibm.rdm.uid", "UID", StorageAreaContent.UNDETERMINED, INDEX_RULE.NONE, HISTORY_MODE.NONE, true), //$NON-NLS-2$
		Warmup("warmup", null, "Warmup", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$
		ReqProMigration("reqproMigration", "com.ibm.rdm.reqpromigration", "RequisitePro migration", StorageAreaContent.UNDETERMINED, false, false, false, true, false, false), //$NON-NLS-2$//$NON-NLS-3$ 
		RmConfigurations("cm", null, "RM Configurations Service", StorageAreaContent.NOT_APPLICABLE, false, true, false, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
		WrappedResources("wrappedResources", "com.ibm.rdm.wrapped-resources", "Wrapped Resources", StorageAreaContent.BINARY, false, false, false, true, false, false), //$NON-NLS-2$ //$NON-NLS-3$
		EmbeddedDocuments("embeddeddocuments", "com.ibm.rdm.embedded-documents", "Embedded Documents",  StorageAreaContent.BINARY, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		Validation("validation", null, "Validation", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$ 
		Views("views", "com.ibm.rdm.views", "Views", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		ViewSchedule("viewschedule", "com.ibm.rdm.viewschedule", "View Schedule", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$
		ViewResults("viewResults", "com.ibm.rdm.views.results", "View Results", StorageAreaContent.RDF_XML), //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
		
		WS("ws", null, "WS", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$
		
        /**
         * All six flags false: no license check, no data redirect and no internal header, unlike
         * the defaults.
         */
        SetupWizardDescriptor("setupWizardDescriptor", null, "Setup Wizard Stepdescriptor", StorageAreaContent.NOT_APPLICABLE, false, false,false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
        ConfigureCpaRegistration("configureCpaRegistration", null, "CPA Application Registration", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$

        /**
         * The namespace equals the name, so storage URLs for this service end in publish/ followed
         * by the artifact name.
         */
        Publish("publish", "publish", "Publishing Service", StorageAreaContent.UNDETERMINED),

        // begin versioning
		SparqlQuery("sparqlquery", null, "Sparql Query Service", StorageAreaContent.NOT_APPLICABLE, false, true, true, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        VvcQuery("vvcquery", null, "VVC Query Service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        QueryVvc("queryvvc", null, "VVC URL and Space service", StorageAreaContent.NOT_APPLICABLE), //$NON-NLS-2$ //$NON-NLS-3$ 
        Deliver("deliver", null, "Local versioning compare and deliver service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        DeliverUI("deliverui", null, "Local versioning compare and deliver wizard", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        LocalVersioning("localVersioning", null, "Local versioning pass thru service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        VvcProxy("vvcproxy", null, "VVC Proxy Service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        VvcCompare("vvccompare", null, "VVC Compare Service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        VvcConfigPicker("oslc_config", null, "VVC Configuration Picker Service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$ 
        VvcRevisions("vvcrevisions", null, "VVC Revisions Service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false ), //$NON-NLS-2$ //$NON-NLS-3$
		VvcDefaultProjectConfiguration("vvcdefaultprojectconfiguration", "com.ibm.rdm.vvc.defaultprojectconfig", "VVC Default Project Configuration", StorageAreaContent.RDF_XML, INDEX_RULE.RDF, HISTORY_MODE.NONE), //$NON-NLS-2$//$NON-NLS-3$
        VvcUpgrade("vvcupgrade", null, "VVC Upgrade Service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false ), //$NON-NLS-2$ //$NON-NLS-3$
        VvcVersionIdentification("vvcversionidentification", null, "VVC Version Identification Service", StorageAreaContent.NOT_APPLICABLE, false, false, false, false, false, false), //$NON-NLS-2$ //$NON-NLS-3$
        /**
         * The lone semicolon ends the constant list; the enum's fields and methods follow.
         */
        ;
		// end versioning


		public final String name;

		/**
		 * Storage namespace, null for services that own no storage. getStorageLocation uses it as
		 * a path segment and forNameSpace matches on it.
		 */
		private final String namespace;

		private final String displayName;

		private final INDEX_RULE indexRule;

		private final HISTORY_MODE historyMode;
		
		/**
		 * Kind of payload in the service's storage area, read back only through
		 * getStorageAreaContent.
		 */
		private final StorageAreaContent storageAreaContent;
		
		/**
		 * Set only through the constructors whose trailing boolean is the internal flag; every
		 * other constructor writes false.
		 */
		private final boolean internal;
		
		/**
		 * The six flags carry initializers because the shorter constructors never assign them, so
		 * the initializer values are the defaults those constants keep. They cannot be final,
		 * because a final field with an initializer could not be reassigned by the longer
		 * constructors. Only constructors write them.
		 */
		private boolean allowsDataRedirect = true;
		
		private boolean supportsCompactRendering = false;
		
		private boolean requiresLicenseCheck = true;
		
		private boolean requiresTRSOperation = false;
		
		private boolean requiresCSRFCheck = false;
		private boolean requiresInternalHeader = true;
		
		/**
		 * Classifies a request by comparing leading path segments with the configured JTS and RM
		 * URIs, checking JTS first. Any shared leading segment with the JTS path gives JTS_REST,
		 * and none with the RM path gives REMOTE_REST. Otherwise the first segment after the RM
		 * prefix decides between RM_REST, for a known service name, and APP_SDK_REST. For example,
		 * with an RM path of /rm and a JTS path of /jts, /rm/resources/TX_1 finds resources and
		 * returns RM_REST, while /rm/custom/x returns APP_SDK_REST.
		 */
		public static ServiceType getServiceType(URIUtil.ParsedURI uri){
			
			URIUtil.ParsedURI rm = Config.getInstance().getRmURI();
			URIUtil.ParsedURI jts = Config.getInstance().getJtsURI();
			
			IPath rp = rm.toPath();
			IPath sp = uri.toPath();
			IPath jp = jts.toPath();
			
			// Checked before the RM prefix, so a request that shares even one leading segment with
			// the JTS path is treated as JTS, whatever it shares with the RM path.
			final int jtsmatching = sp.matchingFirstSegments(jp);
			if(jtsmatching > 0 )
				return ServiceType.JTS_REST;
			
			final int matching = sp.matchingFirstSegments(rp);
			if( matching == 0)
				return ServiceType.REMOTE_REST;
			
			// Removes only as many segments as actually matched. With an RM path of /a/rm, a
			// request for /a/x matches one segment, so x becomes the service name.
			IPath contextRootRelative = sp.removeFirstSegments(matching);
			// IPath.segment returns null when nothing follows the matched prefix. Objects.equal
			// then matches the first constant whose name is null, Debug, so such a request counts
			// as RM_REST.
			String serviceName = contextRootRelative.segment(0);
			
			// Linear scan over every constant, repeated on each call.
			for (Service s : Service.values()) {
				if(Objects.equal(s.name, serviceName))
					return ServiceType.RM_REST;
				
			}
			
			return ServiceType.APP_SDK_REST;
			
		}

		/**
		 * Four-value form: sets the defaults described on the enum and leaves the six flags at
		 * their field initializers.
		 */
		private Service(String name, String namespace, String displayName, StorageAreaContent storageAreaContent) {
			this.name = name;
			this.namespace = namespace;
			this.displayName = displayName;
			this.indexRule = INDEX_RULE.ALL;
			this.historyMode = HISTORY_MODE.SINGLE;
			this.storageAreaContent = storageAreaContent;	
			this.internal = false;
		}

		/**
		 * Assigns the flags in its own parameter order, not the field order. All six are booleans,
		 * so swapping two arguments in a constant silently swaps two flags with no compile error.
		 */
		private Service(String name, String namespace, String displayName, StorageAreaContent storageAreaContent, boolean requiresLicenseCheck, boolean allowsDataRedirect, boolean requiresInternalHeader, boolean supportsCompactRendering, boolean requiresTRSOperation, boolean requiresCSRFCheck) {
			this.name = name;
			this.namespace = namespace;
			this.displayName = displayName;
			this.indexRule = INDEX_RULE.ALL;
			this.historyMode = HISTORY_MODE.SINGLE;
			this.storageAreaContent = storageAreaContent;	
			this.internal = false;
			this.allowsDataRedirect = allowsDataRedirect;
			this.supportsCompactRendering = supportsCompactRendering;
			this.requiresLicenseCheck = requiresLicenseCheck;
			this.requiresTRSOperation = requiresTRSOperation;
			this.requiresCSRFCheck = requiresCSRFCheck;
			this.requiresInternalHeader = requiresInternalHeader;
		}

		/**
		 * Like the four-value form, but the caller supplies the internal flag.
		 */
		private Service(String name, String namespace, String displayName, StorageAreaContent storageAreaContent, boolean internal) {
			this.name = name;
			this.namespace = namespace;
			this.displayName = displayName;
			this.indexRule = INDEX_RULE.ALL;
			this.historyMode = HISTORY_MODE.SINGLE;
			this.storageAreaContent = storageAreaContent;	
			this.internal = internal;
		}
		
		/**
		 * Supplies the index rule and history mode; internal stays false and the flags keep their
		 * initializer values.
		 */
		private Service(String name, String namespace, String displayName, StorageAreaContent storageAreaContent, INDEX_RULE indexRule, HISTORY_MODE historyMode) {
			this.name = name;
			this.namespace = namespace;
			this.displayName = displayName;
			this.indexRule = indexRule;
			this.historyMode = historyMode;
			this.storageAreaContent = storageAreaContent;	
			this.internal = false;
		}
		
		/**
		 * Delegates to the six-value constructor, whose field initializers run first, then
		 * overwrites the six flags in the same parameter order as the ten-value form.
		 */
		private Service(String name, String namespace, String displayName, StorageAreaContent storageAreaContent, INDEX_RULE indexRule, HISTORY_MODE historyMode, boolean requiresLicenseCheck, boolean allowsDataRedirect, boolean requiresInternalHeader, boolean supportsCompactRendering, boolean requiresTRSOperation, boolean requiresCSRFCheck) {
			this(name, namespace, displayName, storageAreaContent, indexRule, historyMode);
			this.allowsDataRedirect = allowsDataRedirect;
			this.supportsCompactRendering = supportsCompactRendering;
			this.requiresLicenseCheck = requiresLicenseCheck;
			this.requiresTRSOperation = requiresTRSOperation;
			this.requiresCSRFCheck = requiresCSRFCheck;
			this.requiresInternalHeader = requiresInternalHeader;
		}
		
		/**
		 * Index rule, history mode and internal flag are supplied, while the six flags keep their
		 * initializer values.
		 */
		private Service(String name, String namespace, String displayName, StorageAreaContent storageAreaContent, INDEX_RULE indexRule, HISTORY_MODE historyMode, boolean internal) {
			this.name = name;
			this.namespace = namespace;
			this.displayName = displayName;
			this.indexRule = indexRule;
			this.historyMode = historyMode;
			this.storageAreaContent = storageAreaContent;	
			this.internal = internal;
		}

		/**
		 * Returns the URL segment, which can differ from the constant name given by name();
		 * History, for instance, has the segment rmHistory.
		 */
		public String getName() {
			return name;
		}

		public String getNamespace() {
			return namespace;
		}
		
		/**
		 * @return true if this service provides internal functionality for other fronting services, false otherwise
		 */
		public boolean isInternal() {
			return internal;
		}
		
		public String getDisplayName() {
			return displayName;
		}
		
		/**
		 * Looks the mapping up by the Java constant name from name(), not by the name field, so
		 * History is requested as History rather than rmHistory. The registry is fetched from the
		 * Activator on every call.
		 */
		public IRRSResourceMapping getServiceURI() {
			IServiceInfoRegistry reg = (IServiceInfoRegistry) Activator.getInstance().getService(IServiceInfoRegistry.class);
			return reg.getServiceMapping(name());
		}
		
		public ServiceInfo.INDEX_RULE getIndexRule() {
			return indexRule;
		}

		public ServiceInfo.HISTORY_MODE getHistoryMode() {
			return historyMode;
		}
		
		/**
		 * Matches the name field, the URL segment. Null input returns null at once, and constants
		 * with a null name never match because equals on a null argument is false. The first match
		 * in declaration order wins, and the method returns null when nothing matches, so callers
		 * must check.
		 */
		public static Service forName(String name) {
			if (name == null)
				return null;
			for (Service service : Service.values()) {
				if (name.equals(service.name))
					return service;
			}
			return null;
		}
		
		/**
		 * Matches the Java constant name case-sensitively, so forLiteral("History") finds History
		 * while forName("History") finds nothing. It is the only name-based lookup that can return
		 * the constants with a null name field.
		 */
		public static Service forLiteral(String name) {
			if (name == null)
				return null;
			for (Service service : Service.values()) {
				if (name.equals(service.name()))
					return service;
			}
			return null;
		}
		
		/**
		 * Matches the namespace field, so constants without a namespace are never returned; null
		 * input returns null.
		 */
		public static Service forNameSpace(String namespace) {
			if (namespace == null)
				return null;
			for (Service service : Service.values()) {
				if (namespace.equals(service.namespace))
					return service;
			}
			return null;
		}
		
		/**
		 * Builds the storage URL from the last path segment of the request, with query and
		 * fragment removed, placed under this service's namespace. For /rm/resources/TX_1#sec the
		 * name is TX_1, and the result is the configured storage URL, the namespace, a slash and
		 * TX_1. The storage URL is joined as is, so any separator before the namespace must come
		 * from Config.
		 */
		public String getStorageLocation(String requestURI) {
			// Splitting on the escaped question mark drops the query and any fragment after it.
			// split returns at least one element, so element zero exists even when there is no
			// query.
			String path = requestURI.split("\\?")[0];
    		// lastIndexOf gives -1 when there is no slash, so adding one keeps the whole string; a
    		// trailing slash leaves an empty name.
    		String name = path.substring(path.lastIndexOf("/") + 1);
    		//The fragment/anchor part of the URI is not part of the artifact.
    		//If this is present then strip it off.
    		String[] nameFragmentSplit = name.split("#"); //$NON-NLS-1$
    		// Also holds without a fragment, since split then returns the whole name as element
    		// zero.
    		name = nameFragmentSplit[0];
			
			return Config.getInstance().getJFSStorageUrl()
					+ this.getNamespace()
					+ '/'
					+ name;
		}
		
		public StorageAreaContent getStorageAreaContent() {
			return this.storageAreaContent;
		}
		
		public boolean allowsDataRedirect(){
			return allowsDataRedirect;
		}
		
		public boolean supportsCompactRendering() {
			return supportsCompactRendering;
		}

		/**
		 * True unless a constructor turned it off, as AdminHome and SetupWizardDescriptor do.
		 */
		public boolean requiresLicenseCheck() {
			return requiresLicenseCheck;
		}
		
		public boolean requiresTRSOperation() {
			return requiresTRSOperation;
		}
		
		public boolean requiresCSRFCheck() {
			return requiresCSRFCheck;
		}
		
		public boolean requiresInternalHeader() {
			return requiresInternalHeader;
		}
	}
	
	/**
	 * Result of getServiceType: RM_REST for a known service under the RM path, APP_SDK_REST for
	 * any other segment under it, JTS_REST for paths sharing a leading segment with the JTS path,
	 * and REMOTE_REST for the rest.
	 */
	public static enum ServiceType {
		RM_REST, APP_SDK_REST, JTS_REST, REMOTE_REST
	}
	
	/**
	 * Declared per Service constant and returned by getStorageAreaContent; nothing in this class
	 * branches on it.
	 */
	public enum StorageAreaContent {
		RDF_XML, BINARY, BINARY_AND_RDF_XML, NOT_APPLICABLE, XML, UNDETERMINED
	}
	
	/**
	 * Computed once during class initialization, before JAZZ_CONTEXT_ROOT, since static
	 * initializers run in textual order. A runtime exception from Config here surfaces as
	 * ExceptionInInitializerError on first use of the class.
	 */
	public static final String RDM_PATH_FOR_COOKIES = initializeRDM_PATH_FOR_COOKIES();
	
	/**
	 * Derives the cookie path from the front-side URL's path, removing one trailing slash: /rm/
	 * yields /rm, while a bare / is kept because the trim needs more than one character. A missing
	 * URL, a URISyntaxException or an empty path falls back to /rdm. Unlike JAZZ_CONTEXT_ROOT, the
	 * leading slash is kept.
	 */
	private static String initializeRDM_PATH_FOR_COOKIES() {
		String cookiePath = null;
		String frontSideURL = Config.getInstance().getRDMFrontSideURL() ;
		if (frontSideURL != null) {
			try {
				URI rdmPathUri = new URI (frontSideURL);
				cookiePath = rdmPathUri.getPath();
				if ((cookiePath.length() > 1) && cookiePath.endsWith("/")) { //$NON-NLS-1$
					cookiePath = cookiePath.substring(0, cookiePath.length() - 1);
				}
			} catch (URISyntaxException e) {
				// The exception is only printed; cookiePath stays null and the fallback below
				// applies.
				e.printStackTrace();
			}
		}
		if (cookiePath == null || cookiePath.length() == 0) {
			cookiePath = "/rdm"; //$NON-NLS-1$
		}
		return cookiePath;
	}
	/**
	 * Bare context-root name with outer slashes removed, also computed during class initialization
	 * right after the cookie path.
	 */
	public static final String JAZZ_CONTEXT_ROOT = initializeJAZZ_CONTEXT_ROOT();
	
	public static final String RRC_PREFIX = "rrc"; //$NON-NLS-1$

	/**
	 * A compile-time constant, so it is already usable inside initializeJAZZ_CONTEXT_ROOT even
	 * though JAZZ_CONTEXT_ROOT's initializer runs before this declaration is reached.
	 */
	public static final String URL_PATH_SEPARATOR = "/"; //$NON-NLS-1$
	
	public static final String EQUALS_CHARACTER = "="; //$NON-NLS-1$
	
	public static final String QUERYSTRING_CHARACTER = "?"; //$NON-NLS-1$
	public static final String QUERYSTRING_AMPERSAND_CHARACTER = "&"; //$NON-NLS-1$
	public static final String REFERENCE_CHARACTER = "#"; //$NON-NLS-1$

	/**
	 * Bare parameter names without the question mark or equals sign, to be joined with
	 * EQUALS_CHARACTER and the query separators.
	 */
	public static final String BASELINE_PARAM = "baseline"; //$NON-NLS-1$
	public static final String JFS_QUERY_CONTEXT_PARAM = "context"; //$NON-NLS-1$
	/**
	 * These values begin with the question mark, so each must be the first parameter of a URL;
	 * further parameters join with QUERYSTRING_AMPERSAND_CHARACTER. All but the _NO_EQUALS
	 * variants end in the equals sign, so the value follows directly.
	 */
	public static final String JFS_REVISIONS_HISTORY_PARAM = "?url="; //$NON-NLS-1$
	public static final String JFS_QUERY_PARAM = "?query="; //$NON-NLS-1$
	public static final String JFS_QUERY_PARAM_NO_EQUALS = "?query"; //$NON-NLS-1$
	public static final String JFS_SEARCH_PARAM = "?q="; //$NON-NLS-1$
	public static final String JFS_SEARCH_HISTORY_PARAM = "?history.q="; //$NON-NLS-1$
	public static final String JFS_HISTORY_PARAM = "?history.query="; //$NON-NLS-1$
	public static final String JFS_HISTORY_PARAM_NO_EQUALS = "?history.query"; //$NON-NLS-1$
	
	/**
	 * Each path constant below begins with a slash, so appending one to a base URL that already
	 * ends in a slash gives a double slash.
	 */
	public static final String JFS_REINDEX_URL = "/indexing"; //$NON-NLS-1$
	
	public static final String JFS_SECURITY_OPERATIONS_URL = "/process-security/operations/";  //$NON-NLS-1$
	public static final String JFS_SECURITY_OPERATION_REPORT = "/report";  //$NON-NLS-1$
	
	/**
	 * Held as a String so it can go straight into a query string; parse it wherever a number is
	 * needed.
	 */
	public static final String QUERY_PAGE_SIZE_DEFAULT = "512"; //$NON-NLS-1$
	
	public static final String EMPTY_STRING = ""; //$NON-NLS-1$
	
	public static final String OSLC_PROPERTIES = "oslc.properties"; //$NON-NLS-1$
	
	public static final String CONTAINED_RESOURCES_SEGMENT = "/containedResources"; //$NON-NLS-1$
	
	public static final String VVC_DELIVER_SEGMENT = "/deliver"; //$NON-NLS-1$
	
	public static final String PROJECT_TEMPLATE_STATUS = "status"; //$NON-NLS-1$
	
	private final static String FORM_IDENTITY_URI = "/authenticated/identity"; //$NON-NLS-1$


	/**
	 * Same shape as the other question-mark parameters: first parameter only, value appended
	 * directly after the equals sign.
	 */
	public static final String JFS_BASELINES_REQUEST_PARAM = "?request="; //$NON-NLS-1$
	
	/**
	 * Ends in a slash, so appending a local name gives a full property URI.
	 */
	public static final String NAMESPACE_RM = "http://www.ibm.com/xmlns/rrm/1.0/"; //$NON-NLS-1$
	
	public static final String NAME_HEADER = "Name"; //$NON-NLS-1$
	
	public static final String CONTEXT_HEADER = "net.galbenia.jfs.owning-context"; //$NON-NLS-1$
	
	/**
	 * Media type values suitable for Content-Type and Accept headers.
	 */
	public static final String CONTENT_TYPE_RDF = "application/rdf+xml"; //$NON-NLS-1$
	
	public static final String CONTENT_TYPE_JSON = "application/json"; //$NON-NLS-1$
	
	/**
	 * SimpleDateFormat patterns: the quoted T is literal and Z writes the zone as a four-digit
	 * offset such as +0100. A SimpleDateFormat is not thread-safe, so share these patterns, not
	 * formatter instances.
	 */
	public static final String XSD_DATETIME_FORMAT_TEMPLATE = "yyyy-MM-dd'T'HH:mm:ssZ"; //$NON-NLS-1$

	public static final String XSD_DATE_FORMAT_TEMPLATE = "yyyy-MM-dd"; //$NON-NLS-1$

	public static final String XSD_TIME_FORMAT_TEMPLATE = "HH:mm:ssZ"; //$NON-NLS-1$

	@Deprecated
	public static final String ACCESS_TOKEN = "accessToken"; //$NON-NLS-1$
	
	/**
	 * Logger category name, so logging configuration can target these interactions on their own.
	 */
	public static final String RRS_INTERACTIONS_LOG4J_CATEGORY = "com.ibm.rdm.fronting.server.rrs.interactions"; //$NON-NLS-1$
	
	public static final String PUBLIC_CONTEXT = "_PUBLIC_CONTEXT"; //$NON-NLS-1$

	/**
	 * The backslashes only escape the quotes in Java; the text is the standard XML 1.0 declaration
	 * for UTF-8.
	 */
	public static final String XML10_VERSION_HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"; //$NON-NLS-1$
	
	public static final String ETL_HEADER_NAME="publish_etl"; //$NON-NLS-1$
	
	/**
	 * Standard OAuth 1.0 parameter name for the consumer key.
	 */
	public static final String OAUTH_CONSUMER_KEY = "oauth_consumer_key"; //$NON-NLS-1$
	
	public static final String EMPTY_REQUIREMENT_PLACEHOLDER = "placeholder"; //$NON-NLS-1$

	/**
	 * Same scheme as the cookie path, but it strips both the trailing and the leading slash to
	 * leave a bare name: /jts/ becomes /jts and then jts, and /a/jts/ becomes a/jts. A path of
	 * exactly / fails both length checks and is returned as /. No URL, a URISyntaxException or an
	 * empty path gives jts.
	 */
	private static String initializeJAZZ_CONTEXT_ROOT() {
		String contextRootPath = null;
		String jfsURL = Config.getInstance().getSharedJFSServerURL() ;
		if (jfsURL != null) {
			try {
				URI jfsPathURI = new URI (jfsURL);
				contextRootPath = jfsPathURI.getPath();
				if ((contextRootPath.length() > 1) && contextRootPath.endsWith(URL_PATH_SEPARATOR)) {
					contextRootPath = contextRootPath.substring(0, contextRootPath.length() - 1);
				}
				if ((contextRootPath.length() > 1) && contextRootPath.startsWith(URL_PATH_SEPARATOR)) {
					contextRootPath = contextRootPath.substring(1, contextRootPath.length());
				}
			} catch (URISyntaxException e) {
				// Printed only; contextRootPath stays null and the jts fallback below applies.
				e.printStackTrace();
			}
		}
		if (contextRootPath == null || contextRootPath.length() == 0) {
			contextRootPath = "jts"; //$NON-NLS-1$
		}
		return contextRootPath;
	}
}
