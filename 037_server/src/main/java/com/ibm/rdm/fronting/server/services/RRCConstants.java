/*
 * Holds the fixed strings and lookup tables that the fronting server shares: version labels,
 * cookie attribute suffixes, URL and query-string fragments, header names, date patterns, and the
 * Service enum. The Service enum maps each REST service to a URL path segment, a namespace, a
 * display name and its indexing and history settings. Two path constants, RDM_PATH_FOR_COOKIES and
 * JAZZ_CONTEXT_ROOT, are not literals. Each is computed once, when the class is first initialized,
 * from a URL read from Config, and falls back to a fixed default when that URL is absent, cannot
 * be parsed or has an empty path. The three Service lookups scan values() in declaration order and
 * return the first match or null.
 */
package com.ibm.rdm.fronting.server.services;

import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo;
import com.ibm.rdm.fronting.server.core.serviceInfo.ServiceInfo.INDEX_RULE;
import com.ibm.rdm.fronting.server.util.Config;

import java.net.URI;
import java.net.URISyntaxException;

public class RRCConstants
{
    public static final String CONFIGURATION_VERSION          = "3";
    public static final String MAJOR_VERSION                  = "3";
    public static final String VERSION                        = "3.0.1.0";
    public static final String JTS_VERSION_RANGE              = "[3.0.1.6,4.1.0)";
    public static final String RRC_EXTENSIONS                 = "0.1.3-0.1.5";

	/**
	 * Both suffixes begin with "; " so they can be appended straight onto a cookie string. The ALL
	 * form adds the HttpOnly attribute on top of Secure, which hides the cookie from page scripts.
	 * The SECURE form only restricts sending the cookie to HTTPS.
	 */
	public static final String COOKIE_SECURITY_ARGUMENTS_ALL = "; secure; HttpOnly";
	public static final String COOKIE_SECURITY_ARGUMENTS_SECURE = "; secure";

    /**
     * Each constant binds a URL path segment, a namespace, a display label, an indexing rule and a
     * history mode. Several entries have a null path segment or a null namespace, so the lookup
     * that matches on that field can never find them.
     */
    public enum Service
    {
        AdminHome                   ("admin-home",                  null,                                   "Admin Home"                ),
        AttributeGroups             ("attributeGroups",             "com.ibm.rdm.attributeGroups",          "Attribute Groups"          ),
        Baselines					("baselines",					"com.ibm.rdm.baselines",				"Project Snapshots"		    ),
        BinaryResources             ("binary",                      "com.ibm.rdm.binary.resources",         "Binary Resources"          ),
		/**
		 * One of four entries that use the five-argument constructor. Bookmarks keeps the default
		 * SINGLE history mode but indexes by RDF instead of ALL.
		 */
		Bookmarks                   ("bookmarks",                   "com.ibm.rdm.bookmarks",                "Bookmarks",                INDEX_RULE.RDF, ServiceInfo.HISTORY_MODE.SINGLE),
        CalmFilter                  ("calmFilter",                  null,                                   "Calm Filter"               ),
		CalmQuery                   ("calmquery",                   null,                                   "Calm Query"                ),
		ClientInit                  ("clientinit",                  null,                                   "Client Initialization"     ),
		Comments					("comments",					"com.ibm.rdm.comments",					"Comments"					),
		ConverterProxy				("converterproxy",				null,									"Converter proxy"			),
		CommentsFeed				("commentsFeed",				"com.ibm.rdm.resource.commentsfeed",	"Comments Feed"				),
		Configure                   ("configure",                   null,                                   "Configuration"             ),
		ContentTypeHandlers         ("contenttypehandlers",         "com.ibm.rdm.contenttypehandlers",	    "Content-Type Handlers"	    ),
        Debug                       (null,                          null,                                   "Debug"                     ),
        DocumentConverter           ("documentConverter",           "com.ibm.rdm.documentConverter",        "Document Converter"        ),
        Listeners                   ("listeners",                   "com.ibm.rdm.listeners",                "Listeners"                 ),
        EventTypes					("eventtypes",        			"com.ibm.rdm.eventtypes",				"RRS Internal Change Event Types"),
        ContextRoot                 ("/",                           null,                                   "Context Root Service"      ),
		Counters                    ("counters",                    null,                                   "Counters"                  ),
		Discovery                   ("discovery",                   null,                                   "Discovery"                 ),
		EasyConfigure               ("easyConfigure",               null,                                   "Easy Configuration"        ),
		Export						("export",						null,									"Export"			        ),
		Folders                     ("folders",                     "com.ibm.rdm.folders",                  "Folders"                   ),
		Friends                     ("friends",                     null,                                   "Friends"                   ),
		Glossary					("glossary",					"com.ibm.rdm.glossary",					"Glossary"					),
		History                     ("history",                     "com.ibm.rdm.history",                  "History",                  INDEX_RULE.RDF, ServiceInfo.HISTORY_MODE.SINGLE),
        HomeMenu                    ("home-menu",                   null,                                   "Home Menu"                 ),
        Images						("images",						"com.ibm.rdm.images",					"Images"					),
        Indexing                    ("indexing",                    null,                                   "Indexing"                  ),
        Import						("import",						null,									"Import"			        ),
		/**
		 * Internal turns history off (NONE) while still indexing by RDF; UID further down turns
		 * both off.
		 */
		Internal                    (null,                          "com.ibm.rdm.internal",                 "Internal",                 INDEX_RULE.RDF, ServiceInfo.HISTORY_MODE.NONE),
        Indexes						(null,							"com.ibm.rdm.indexes",					"Indexes"					),
        LicenseKey                  ("licensekey",                  null,                                   "License Key"               ),
        Links                       ("links",                       "com.ibm.rdm.links",                    "Links"                     ),
        LinkTypes                   ("linkTypes",                   "com.ibm.rdm.linkTypes",                "Link Types"                ),
        Logout                      (null,                          null,                                   "Logout"                    ),
		Logging  					("logs",            			"com.ibm.rdm.logging",  				"Logs"				        ),
        Mail                        ("mail",                        null,                                   "Mail"                      ),
        Migration                   ("migration",                   null,                                   "Migration"                 ),
        Modules   					("modules",     				"com.ibm.rdm.modules",                  "Modules"                   ),
        MultiFetch                  ("multi-fetch",                 null,                                   "MultiFetch"                ),
        MultiRequest                ("multi-request",               null,                                   "Multi Request"             ),
        Operations                  ("operations",                  null,                                   "Operations"                ),
		OSLC               			("requirementFactory",          null,                                   "Requirement Factory"       ),
        ProcessSecurity             ("process-security",            null,                                   "Process Security"          ),
		ProcessProxy                ("processProxy",                null,                                   "Process Proxy"             ),
		ProjectResources            ("project-resources",           "com.ibm.rdm.project-resources",        "Project Resources"         ),
		ProjectServiceDocument      ("project-service-document",   	null,                                   "Project Service Document"  ),
		ProjectTemplates          	("projectTemplates",			"com.ibm.rdm.projectTemplates",         "Project Templates"         ),
        Properties                  ("properties",                  null,                                   "Properties"                ),
		CLMSampleProject            ("clmSampleProject",            "com.ibm.rdm.clmSampleProject",         "CLM Sample Projects"       ),
		Projects                    ("projects",                    null,                                   "Projects"                  ),
        Query                       ("query",                       null,                                   "Query"                     ),
		StoredQuery                 ("storedquery",                 null,                                   "Stored Query"              ),
        RRMMigration                ("rrm-migration",               null,                                   "RRM Migration"             ),
        Configurations              ("configurations",              "com.ibm.rdm.configurations",           "Configurations"            ),
        Resources                   ("resources",                   "com.ibm.rdm.resources",                "Resources"                 ),
		ReqProInt					("reqproInt",					null,									"ReqPro Int"				),
		ReqPro						("reqpro",						null,									"ReqPro"				    ),
        RecentFeeds                 ("recentfeeds",                 null,                                   "RecentFeeds"               ),
        Reviews                     ("reviews",                     "com.ibm.rdm.reviews",                  "Review and Approval"       ),
        Revisions                   ("revisions",                   null,                                   "Revisions"                 ),
        ServiceDocument             ("service-document",            null,                                   "Service Document"          ),
        Status                  ("status",          null,                                   "Status"                    ),
        Tags                        ("tags",                        "com.ibm.rdm.tags",                     "Tags"                      ),
		TagCount					("tagCount",					null,									"Tag Count Feed"			),
		TaskTracker					("taskTracker",					"com.ibm.rdm.taskTracker",				"Task Tracker"				),
        Types                       ("types",                       "com.ibm.rdm.types",                    "Types"                     ),
        DOORS			            ("doorsdata",                   "com.ibm.rdm.doors.data",               "doorsdata"                 ),
        DOORSConfig                 ("doorsconfig",                 null,                                   "doors config"              ),
        DOORSConfiguration          ("doorsconfiguration",          null,                                   "doors configuration"       ),
        DOORSMigration              ("doorsmigration",              "com.ibm.rdm.doors.migration"       ,   "doors migration"           ),
        DOORSArchive                ("doorsarchive",                "com.ibm.rdm.doors.archive"       ,   "doors archive"           ),
        DOORSSession                ("doorssession",                "com.ibm.rdm.doors.session",            "doors session"             ),
        DOORSSysLock                ("doorssyslock",                "com.ibm.rdm.doors.syslock",            "doors syslock"             ),
        DOORSDataLock               ("doorslock",                   "com.ibm.rdm.doors.datalock",           "doors datalock"            ),
        Templates                   ("templates",                   "com.ibm.rdm.templates",                "Templates"                 ),
        UID                         (null,                          "com.ibm.rdm.uid",                      "UID",                      INDEX_RULE.NONE, ServiceInfo.HISTORY_MODE.NONE),
        Warmup                      ("warmup",                      null,                                   "Warmup"                    ),
        ReqProMigration				("reqproMigration",				"com.ibm.rdm.reqpromigration",			"RequisitePro migration"	),
        WrappedResources            ("wrappedResources",            "com.ibm.rdm.wrapped-resources",        "Wrapped Resources"         ),
        WrapperResources            ("wrapper-resources",           "com.ibm.rdm.wrapper-resources",        "Wrapper Resources"         ),
        Validation                  ("validation",                  null,                                   "Validation"                ),
        Views                       ("views",                       "com.ibm.rdm.views",                    "Views"                     ),
        ViewResults                 ("viewResults",                 "com.ibm.rdm.views.results",            "View Results"              ),
        ProjectAreaInitialize       ("projectAreaInit",             null,                           		"Project Area Initialization"	       ),
        SetupWizardDescriptor       ("setupWizardDescriptor",       null,                           		"Setup Wizard Stepdescriptor"	       ),
        ConfigureRegistration       ("configureRegistration",       null,                           		"Setup Wizard Application Registration"	       ),
        ConfigureCpaRegistration    ("configureCpaRegistration",    null,                           		"CPA Application Registration"	       ),
        /**
         * Every other non-null namespace here uses a dotted form, but Publish uses its plain path
         * segment as its namespace. So forNameSpace("publish") and forName("publish") both return
         * it.
         */
        Publish                     ("publish",                     "publish",                              "Publishing Service"        );

        /**
         * The name field holds the path segment that forName matches. It differs from the constant
         * identifier, which the built-in name() returns and forLiteral matches.
         */
        private final String            name;
        private final String            namespace;
        private final String            displayName;
        private final INDEX_RULE indexRule;
        private final ServiceInfo.HISTORY_MODE historyMode;

        /**
         * Most entries use this three-argument form, which fixes indexRule to ALL and historyMode
         * to SINGLE.
         */
        Service (String name, String namespace, String displayName)
        {
            this.name    = name;
            this.namespace = namespace;
            this.displayName = displayName;
            indexRule = INDEX_RULE.ALL;
            historyMode = ServiceInfo.HISTORY_MODE.SINGLE;
        }
        /**
         * Lets an entry set both the indexing rule and the history mode; the arguments are stored
         * exactly as passed.
         */
        Service (String name, String namespace, String displayName, INDEX_RULE indexRule, ServiceInfo.HISTORY_MODE historyMode)
        {
            this.name    = name;
            this.namespace = namespace;
            this.displayName = displayName;
            this.indexRule = indexRule;
            this.historyMode = historyMode;
        }

        public String getName()
        {
            return name;
        }

        public String getNamespace()
        {
            return namespace;
        }
        public String getDisplayName()
        {
            return displayName;
        }
        
        public INDEX_RULE getIndexRule()
        {
            return indexRule;
        }
        
        public ServiceInfo.HISTORY_MODE getHistoryMode()
        {
            return historyMode;
        }
        /**
         * Returns the first constant whose path segment equals the argument, or null when none
         * does. The match is case-sensitive: "recentfeeds" finds RecentFeeds, but "RecentFeeds"
         * finds nothing. Entries with a null segment are passed over because equals(null) is
         * false. A null argument throws NullPointerException, since equals is called on it.
         */
        public static Service forName(String name)
        {
            for(Service service : values())
            {
                if(name.equals(service.name))
                {
                    return service;
                }
            }

            return null;
        }
        /**
         * Matches the Java constant identifier, not the path segment: forLiteral("RecentFeeds")
         * returns RecentFeeds, while forLiteral("recentfeeds") returns null. Unlike Enum.valueOf,
         * it returns null instead of throwing for an unknown name. A null argument still throws
         * NullPointerException.
         */
        public static Service forLiteral(String name) {
            for(Service service : values())
            {
                if(name.equals(service.name()))
                {
                    return service;
                }
            }

            return null;
        }
        /**
         * Runs the same scan over namespaces; for example, "com.ibm.rdm.tags" returns Tags.
         * Entries with a null namespace never match, and a null argument throws
         * NullPointerException.
         */
        public static Service forNameSpace(String namespace)
        {
            for(Service service : values())
            {
                if(namespace.equals(service.namespace))
                {
                    return service;
                }
            }

            return null;
        }
    }


    /**
     * Config.getInstance() is called when RRCConstants is first initialized, and the value read at
     * that moment stays fixed for the life of the class.
     */
    public static final String RDM_PATH_FOR_COOKIES                     = initializeRDM_PATH_FOR_COOKIES();
	private static String initializeRDM_PATH_FOR_COOKIES()
	{
		String rdmPathForCookies = null;
		String fronterSideRdpURL = Config.getInstance().getRDMFrontSideURL();
		if (fronterSideRdpURL != null)
		{
			try
			{
				URI rdpPathURI = new URI(fronterSideRdpURL);	
				rdmPathForCookies = rdpPathURI.getPath();
				//strip a trailing slash unless the path is just "/"
				if ((rdmPathForCookies.length() > 1) && (rdmPathForCookies.endsWith("/")))
					rdmPathForCookies = rdmPathForCookies.substring(0, rdmPathForCookies.length() - 1);
			} 
			catch (URISyntaxException e)
			{
				// A parse failure is only printed. The path variable is still null at this point,
				// so the fallback below supplies "/rdm" and class initialization carries on.
				e.printStackTrace();
			}
		}
		// This one check covers three cases: no configured URL, a URL that fails to parse, and a
		// URL whose path is empty.
		if ((rdmPathForCookies == null) || (rdmPathForCookies.length() == 0))
			rdmPathForCookies = "/rdm";
		return rdmPathForCookies;
	}

	public static final String JAZZ_CONTEXT_ROOT                        = initializeJAZZ_CONTEXT_ROOT();
	private static String initializeJAZZ_CONTEXT_ROOT()
	{
		String jazzContextRoot = null;
		String jfsURL = Config.getInstance().getJFSServerURL();
		if (jfsURL != null)
		{
			try
			{
				URI jfsPathURI = new URI(jfsURL);	
				jazzContextRoot = jfsPathURI.getPath();
				//strip a trailing slash unless the path is just "/"
				if ((jazzContextRoot.length() > 1) && (jazzContextRoot.endsWith("/")))
					jazzContextRoot = jazzContextRoot.substring(0, jazzContextRoot.length() - 1);
			} 
			catch (URISyntaxException e)
			{
				e.printStackTrace();
			}
		}
		if ((jazzContextRoot == null) || (jazzContextRoot.length() == 0))
			jazzContextRoot = "/jazz";
		return jazzContextRoot;
	}

    public static final String RRC_PREFIX                               = "rrc";
    public static final String URL_PATH_SEPARATOR                = "/";
    public static final String EQUALS_CHARACTER                         = "=";
    public static final String QUERYSTRING_CHARACTER                    = "?";
    public static final String QUERYSTRING_AMPERSAND_CHARACTER          = "&";
    public static final String BASELINE_PARAM                           = "baseline";
    public static final String JFS_QUERY_CONTEXT_PARAM                  = "context";

    /**
     * These fragments carry both the leading "?" and the trailing "=", so a value can be appended
     * directly: JFS_QUERY_PARAM followed by "x" gives "?query=x". The _NO_EQUALS variants give the
     * same key without the "=".
     */
    public static final String JFS_REVISIONS_HISTORY_PARAM              = "?url=";
    public static final String JFS_QUERY_PARAM                          = "?query=";
    public static final String JFS_QUERY_PARAM_NO_EQUALS                = "?query";
    public static final String JFS_SEARCH_PARAM                         = "?q=";
    public static final String JFS_SEARCH_HISTORY_PARAM                 = "?history.q=";
    public static final String JFS_HISTORY_PARAM                        = "?history.query=";
    public static final String JFS_HISTORY_PARAM_NO_EQUALS              = "?history.query";
    public static final String JFS_REINDEX_URL                          = "/indexing";
    /**
     * This path ends in "/" and JFS_SECURITY_OPERATION_REPORT starts with one. A segment placed
     * between them therefore needs no extra separator.
     */
    public static final String JFS_SECURITY_OPERATIONS_URL              = "/process-security/operations/";
    public static final String JFS_SECURITY_OPERATION_REPORT            = "/report";
    /**
     * Held as a String rather than a number, so it can go into a query string as is; parse it
     * first before doing any arithmetic with it.
     */
    public static final String QUERY_PAGE_SIZE_DEFAULT                  = "512";
    public static final String EMPTY_STRING                             = "";
	public static final String PROJECT_TEMPLATE_STATUS         			= "status";

    private static final String FORM_IDENTITY_URI                        = "/authenticated/identity";

    //Constants for RM Baselines
    public static final String JFS_BASELINES_REQUEST_PARAM = "?request=";
    
    public static final String NAMESPACE_RM = "http://www.ibm.com/xmlns/rrm/1.0/";
    
    public static final String NAME_HEADER       = "Name";
    public static final String SLUG_HEADER = "Slug";
    public static final String CONTEXT_HEADER = "net.galbenia.jfs.owning-context";
    /**
     * The RDF/XML media type, for use where a Content-Type or Accept value is needed.
     */
    public static final String CONTENT_TYPE_RDF = "application/rdf+xml";

    //XML Schema constants
    public static final String XSD_DATETIME_FORMAT_TEMPLATE     = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * These follow java.text date pattern syntax, like the date-time pattern above. The quoted 'T'
     * is a literal separator, and Z yields a numeric zone offset such as -0500.
     */
    public static final String XSD_DATE_FORMAT_TEMPLATE         = "yyyy-MM-dd";
    public static final String XSD_TIME_FORMAT_TEMPLATE         = "HH:mm:ssZ";

    public static final String ACCESS_TOKEN                     = "accessToken";
    
    /**
     * A logger category name, so logging for RRS interaction traffic can be switched on and
     * leveled separately from the rest of the server.
     */
    public static final String RRS_INTERACTIONS_LOG4J_CATEGORY = "com.ibm.rdm.fronting.server.rrs.interactions";
    public static final String PUBLIC_CONTEXT = "_PUBLIC_CONTEXT";

}
