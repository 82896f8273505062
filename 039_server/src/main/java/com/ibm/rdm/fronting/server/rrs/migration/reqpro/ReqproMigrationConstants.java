package com.ibm.rdm.fronting.server.rrs.migration.reqpro;

/**
 * Constants needed while migration
 *
 */
public class ReqproMigrationConstants {

	/**
	 * Path segment names. They must match the names used wherever these paths are built or read.
	 */
	public final static String BASELINE_ARCIVE_SEGMENT = "baselinearchive";
	public final static String STATUS_SEGMENT = "status";   //$NON-NLS-1$
	public final static String GUIDS_MAP_SEGMENT = "guidsmap"; //$NON-NLS-1$	
	public final static String MIGRATED_PROJECTS_SEGMENT = "migratedprojects";   //$NON-NLS-1$
	public static final String GuidsMap = "GuidsMap";
	public static final String reqProGuidParam = "reqproGuid";
	public static final String REQPRO_PROJ_GUID_PROP_NAME="reqProProjGuid";
	public static final String REQPRO_PROJ_NAME_PROP_NAME="reqProProjName";
	/**
	 * Name of the group that holds users who were deleted from the source project.
	 */
	public final static String DELETED_USERS_GROUP_NAME = "<Deleted Users>"; //$NON-NLS-1$
	
	/**
	 * Element names that group log entries by severity.
	 */
	public final static String ERROR_LOG_ERRORS_ELEMENT = "Errors";  //$NON-NLS-1$
    public final static String ERROR_LOG_WARNINGS_ELEMENT = "Warnings";  //$NON-NLS-1$
    public final static String ERROR_LOG_INFORMATIONALS_ELEMENT = "Informationals";  //$NON-NLS-1$
    public final static String BASELINE_TYPE_PROJECT = "Project";  //$NON-NLS-1$
    //label of the unresolved CQ integration attribute
    public final static String REQPRO_CQINT_MAP_ATTR_LABEL = "UnresCQIntAttrLabel"; 
	//name of the unresolved CQ integration attribute
    public final static String REQPRO_CQINT_MAP_ATTR = "UnresCQIntAttr";
	//requirement type url key of the CQ integration mapping
	public final static String REQPRO_CQINT_MAP_REQTYPE = "requirementTypeUrl";
	//requirement url key of the CQ integration mapping
	public final static String REQPRO_CQINT_MAP_REQ = "requirementUrl";
	/**
	 * Suffix used in the label of the resource that holds the CQ integration mappings.
	 */
	public final static String REQPRO_CQ_INT_MAPPINGS_RES_LABEL = "_CQIntMappings";
	public final static String REQPRO_CQINT_MAP_ATTR_Value = "UnresCQIntAttrValue";
	public final static String REQPRO_TRACE_LINK_TYPE_NAME = "Trace";
	public final static String REQPRO_PARENT_CHILD_LINK_TYPE_NAME = "Child Of";
	public final static String REQPRO_TRACE_LINK_URL = "Trace to external Resource";
	
	//users audit column names for extracting the user information
	public final static String USERS_AUDIT_COLUMN_ID = "User ID";
	public final static String USERS_AUDIT_COLUMN_NAME  = "Full Name";
	public final static String USERS_AUDIT_COLUMN_EMAIL  = "e-mail";
	public final static String USERS_AUDIT_COLUMN_PROJECTROLE  = "Project Role";
	public final static String USERS_AUDIT_COLUMN_Comments="Additional comments";
}
