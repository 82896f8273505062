/*
 * Gathers the terms of one RDF vocabulary under a single namespace: plain String URIs for resource
 * types and enumerated values, and Jena Property objects for predicates. Every member is static
 * and the class holds no other state, so callers read the constants directly. Each Property is
 * built once when the class loads, through ResourceFactory, which makes a term not bound to any
 * Model, so one object serves every model. Most URIs append a local name to DCC_NS, so changing
 * that namespace moves them together.
 */
package com.ibm.rational.datacollection.model.vocabulary;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResourceFactory;

//CHECKSTYLE:OFF
public class DataCollectionService {
    /** DCC namespace metadata **/
    public static final String DCC_PREFIX = "dcc";
    /**
     * Ends with a hash so that appending a local name yields a full term URI; DCC_PREFIX is the
     * short prefix name paired with it.
     */
    public static final String DCC_NS = "http://galbenia.net/ns/dcc#";
    
    /** MapGroup Types **/
    public static final String DCC_MAPGROUP_TYPE = DCC_NS + "MapGroup";
    
    /** BaseResourceGroup Types **/
    public static final String DCC_BASERESOURCEGROUP_TYPE = DCC_NS + "BaseResourceGroup";
    
    /** Resource Group Types **/
    public static final String DCC_RESOURCEGROUP_TYPE = DCC_NS + "ResourceGroup";
    
    /** TableMap Types **/
    public static final String DCC_ODSTABLEMAP = DCC_NS + "ODSTableMap";
    /**
     * Table-map type URIs, alongside DCC_ODSTABLEMAP above; the ODSTableMap local name is also
     * reused for the predicate DCC_ODSTABLEMAP_PROP.
     */
    public static final String DCC_DIMENSIONTABLEMAP = DCC_NS + "DimensionTableMap";
    public static final String DCC_FACTTABLEMAP = DCC_NS + "FactTableMap";
    
    /**
     * Resource group type values, matched by their full URI string.
     */
    public static final String DCC_RGTYPE_DATASERVICE = DCC_NS + "DataService";
    public static final String DCC_RGTYPE_DB = DCC_NS + "RDB";
    
    /**
     * Database type values; several share a local name with a dbTransform predicate further down,
     * so this string and that Property's URI are equal.
     */
    public static final String DCC_DBTYPE_DB2 = DCC_NS + "DB2";
    public static final String DCC_DBTYPE_DB2Z = DCC_NS + "DB2z";
    public static final String DCC_DBTYPE_DB2I = DCC_NS + "DB2i";
    public static final String DCC_DBTYPE_ORACLE = DCC_NS + "Oracle";
    public static final String DCC_DBTYPE_SQLSERVER = DCC_NS + "SQLServer";
    public static final String DCC_DBTYPE_DERBY = DCC_NS + "Derby";
    public static final String DCC_DBTYPE_DERBYCLIENT = DCC_NS + "DerbyClient";
    
    /**
     * Authentication type values, each the namespace plus its own local name.
     */
    public static final String DCC_AUTHTYPE_NONE = DCC_NS + "NoneAuthentication";
    public static final String DCC_AUTHTYPE_BASIC = DCC_NS + "BasicAuthentication";
    public static final String DCC_AUTHTYPE_JFS = DCC_NS + "JFSAuthentication";
    public static final String DCC_AUTHTYPE_JDBC = DCC_NS + "JDBCAuthentication";
    public static final String DCC_AUTHTYPE_JSA = DCC_NS + "JSAAuthentication";
    
    
    /**
     * Type URI with a capital T; the predicate DCC_TABLEINFO_PROP uses lowercase tableInfo, so the
     * two are different terms.
     */
    public static final String DCC_TABLEINFO = DCC_NS + "TableInfo";
    
    /**
     * The delivery type values are written out in full rather than built from this prefix, so they
     * must be edited along with it; removing the prefix from a value leaves its local name, such
     * as UPDATE_INSERT.
     */
    public static final String DCC_DELIVERY_TYPE_PREFIX= "http://galbenia.net/ns/dcc/deliveryType#";
    public static final String DCC_DELIVERY_TYPE_UPDATE = "http://galbenia.net/ns/dcc/deliveryType#UPDATE";
    public static final String DCC_DELIVERY_TYPE_UPDATE_INSERT= "http://galbenia.net/ns/dcc/deliveryType#UPDATE_INSERT";
    public static final String DCC_DELIVERY_TYPE_APPEND= "http://galbenia.net/ns/dcc/deliveryType#APPEND";
    public static final String DCC_DELIVERY_TYPE_INSERT = "http://galbenia.net/ns/dcc/deliveryType#INSERT";
    public static final String DCC_DELIVERY_TYPE_RELACE = "http://galbenia.net/ns/dcc/deliveryType#REPLACE";
    

	/**
	 * Same pattern as the delivery types: full literal values that begin with this prefix, leaving
	 * DEFAULT, REJECT or INSERT after it.
	 */
	public static final String DCC_LOOKUP_NOT_MATCH_PREFIX = "http://galbenia.net/ns/dcc/lookupNotMatch#";
    public static final String DCC_LOOKUP_NOT_MATCH_DEFAULT = "http://galbenia.net/ns/dcc/lookupNotMatch#DEFAULT";
    public static final String DCC_LOOKUP_NOT_MATCH_REJECT = "http://galbenia.net/ns/dcc/lookupNotMatch#REJECT";
    public static final String DCC_LOOKUP_NOT_MATCH_INSERT = "http://galbenia.net/ns/dcc/lookupNotMatch#INSERT";

    /** Properties used **/
    public static final Property DCC_VERSION_PROP = ResourceFactory.createProperty(DCC_NS + "version");
    /**
     * Predicates built by joining DCC_NS and a local name; each is one shared object created at
     * class load.
     */
    public static final Property DCC_SCHEDULE_PROP = ResourceFactory.createProperty(DCC_NS + "schedule");
    public static final Property DCC_BASERESOURCEGROUP_PROP = ResourceFactory.createProperty(DCC_NS + "baseResourceGroup");
    public static final Property DCC_BASEURL_PROP = ResourceFactory.createProperty(DCC_NS + "baseURL");
    public static final Property DCC_RESOUCEGROUPTYPE_PROP = ResourceFactory.createProperty(DCC_NS + "resourceGroupType");
    public static final Property DCC_DATABASETYPE_PROP = ResourceFactory.createProperty(DCC_NS + "dbType");
    /**
     * Uses the two-argument createProperty, which joins namespace and local name itself, giving
     * the same form of URI as the concatenated ones around it.
     */
    public static final Property DCC_REPO_ID = ResourceFactory.createProperty(DCC_NS, "repoID");
    public static final Property DCC_AUTHCONF_PROP     = ResourceFactory.createProperty(DCC_NS + "authenticationConfiguration");
    public static final Property DCC_AUTHTYPE_PROP     = ResourceFactory.createProperty(DCC_NS + "authenticationType");
    public static final Property DCC_UER_PROP           = ResourceFactory.createProperty(DCC_NS + "username");
    public static final Property DCC_PASSWORD_PROP      = ResourceFactory.createProperty(DCC_NS + "password");
    public static final Property DCC_PARAMETER_PROP     = ResourceFactory.createProperty(DCC_NS + "parameter");
    public static final Property DCC_VALUE_PROP         = ResourceFactory.createProperty(DCC_NS + "value");
    public static final Property DCC_RESOURCEINFO_PROP  = ResourceFactory.createProperty(DCC_NS + "resourceInfo");
    public static final Property DCC_BASEXPATH_PROP     = ResourceFactory.createProperty(DCC_NS + "baseXPath");
    public static final Property DCC_RELATIVEURL_PROP   = ResourceFactory.createProperty(DCC_NS + "relativeURL");
    public static final Property DCC_XPATH_PROP         = ResourceFactory.createProperty(DCC_NS + "XPath");
    public static final Property DCC_DBKEYCOLUMN_PROP   = ResourceFactory.createProperty(DCC_NS + "dbKeyColumn");
    public static final Property DCC_NULLABLE_PROP      = ResourceFactory.createProperty(DCC_NS + "nullable");
    public static final Property DCC_NEEDLOCK_PROP      = ResourceFactory.createProperty(DCC_NS + "needLock");
    public static final Property DCC_TRENDINTERVAL_PROP = ResourceFactory.createProperty(DCC_NS + "trendInterval");
    public static final Property DCC_BASETABLE_PROP     = ResourceFactory.createProperty(DCC_NS + "baseTable");
    public static final Property DCC_JSTRANSFORM_PROP   = ResourceFactory.createProperty(DCC_NS + "transform");
    public static final Property DCC_LOCALTRANSFORM_PROP= ResourceFactory.createProperty(DCC_NS + "localTransform");
    public static final Property DCC_DBTRANSFORM_PROP   = ResourceFactory.createProperty(DCC_NS + "dbTransform");
    /**
     * Per-database transform predicates plus a default one; each non-default one has the same URI
     * as the matching database type string above, though not every type string has one.
     */
    public static final Property DCC_DBTRANSFORM_DEFAULT_PROP  = ResourceFactory.createProperty(DCC_NS + "default");
    public static final Property DCC_DBTRANSFORM_ORACLE_PROP   = ResourceFactory.createProperty(DCC_NS +"Oracle");
    public static final Property DCC_DBTRANSFORM_SQLSERVER_PROP= ResourceFactory.createProperty(DCC_NS +"SQLServer");
    public static final Property DCC_DBTRANSFORM_DB2I_PROP  = ResourceFactory.createProperty(DCC_NS + "DB2i");
    public static final Property DCC_DBTRANSFORM_DB2Z_PROP  = ResourceFactory.createProperty(DCC_NS + "DB2z");
    public static final Property DCC_DBTRANSFORM_DERBY_PROP   = ResourceFactory.createProperty(DCC_NS +"Derby");
    /**
     * Same URI as the DCC_ODSTABLEMAP type string; the dimension and fact predicates differ from
     * their type strings only by a lowercase first letter.
     */
    public static final Property DCC_ODSTABLEMAP_PROP   = ResourceFactory.createProperty(DCC_NS + "ODSTableMap");
    public static final Property DCC_DEPENDENCY_PROP    = ResourceFactory.createProperty(DCC_NS + "dependency");
    public static final Property DCC_PARTITIONTABLE_PROP= ResourceFactory.createProperty(DCC_NS + "partitionTable");
    public static final Property DCC_DIMENSIONTABLEMAP_PROP = ResourceFactory.createProperty(DCC_NS + "dimensionTableMap");
    public static final Property DCC_FACTTABLEMAP_PROP = ResourceFactory.createProperty(DCC_NS + "factTableMap");
    public static final Property DCC_HISTORYTABLEMAP_PROP = ResourceFactory.createProperty(DCC_NS + "historyTableMap");
    public static final Property DCC_PURESQL_PROP = ResourceFactory.createProperty(DCC_NS + "pureSQL");
    public static final Property DCC_BASECOLUMN_PROP = ResourceFactory.createProperty(DCC_NS + "baseColumn");
    public static final Property DCC_FILTER_PROP = ResourceFactory.createProperty(DCC_NS + "filter");
    public static final Property DCC_FILTERVALUE_PROP = ResourceFactory.createProperty(DCC_NS + "filterValue");
    public static final Property DCC_EXECUTIONORDER_PROP = ResourceFactory.createProperty(DCC_NS + "executionOrder");
    public static final Property DCC_FULLLOAD_PROP = ResourceFactory.createProperty(DCC_NS + "fullLoad");
    public static final Property DCC_LARGERESOURCE_PROP = ResourceFactory.createProperty(DCC_NS + "largeResource");
    
    /**
     * Holds the same URI as DCC_FILTERACTION_PROP below, as a String.
     */
    public static final String DCC_FILTERACTION = DCC_NS + "filterAction";
    /**
     * Filter action values, written out in full like the delivery types, each beginning with this
     * prefix.
     */
    public static final String DCC_FILTERACTION_PREFIX = "http://galbenia.net/ns/dcc/filterAction#";
    public static final String DCC_FILTERACTION_INCLUDE = "http://galbenia.net/ns/dcc/filterAction#Include";
    public static final String DCC_FILTERACTION_NOTSTART = "http://galbenia.net/ns/dcc/filterAction#NotStart";
    public static final String DCC_FILTERACTION_NOTTIMEBEFORE = "http://galbenia.net/ns/dcc/filterAction#NotTimeBefore";
    public static final String DCC_FILTERACTION_NOTCONTAIN = "http://galbenia.net/ns/dcc/filterAction#NotContain";
    public static final String DCC_FILTERACTION_CONTAIN = "http://galbenia.net/ns/dcc/filterAction#Contain";
    public static final String DCC_FILTERACTION_EXCLUDE = "http://galbenia.net/ns/dcc/filterAction#Exclude";
    public static final String DCC_FILTERACTION_NOTNULL = "http://galbenia.net/ns/dcc/filterAction#NotNull";
    
    public static final String DCC_FILTERTYPE_PREFIX = "http://galbenia.net/ns/dcc/filterType#";
    /**
     * Same URI as DCC_FILTERTYPE_PROP; unlike the action values, the two filter type values are
     * built from their prefix constant, so editing the prefix updates both.
     */
    public static final String DCC_FILTERTYPE = DCC_NS + "filterType";
    public static final String DCC_FILTERTYPE_DATASERVICE = DCC_FILTERTYPE_PREFIX + "V1DatasourceFilter";
    public static final String DCC_FILTERTYPE_RDF = DCC_FILTERTYPE_PREFIX + "SparqlEndpointFilter";
    
    public static final Property DCC_FILTERACTION_PROP   = ResourceFactory.createProperty(DCC_NS + "filterAction");
    public static final Property DCC_FILTERTYPE_PROP   = ResourceFactory.createProperty(DCC_NS + "filterType");
    public static final Property DCC_LOOKUPKEY_PROP   = ResourceFactory.createProperty(DCC_NS + "lookupKey");
    public static final Property DCC_PARENTTABLE_PROP   = ResourceFactory.createProperty(DCC_NS + "parentTable");
    public static final Property DCC_SUPPORTQUERY_PROP   = ResourceFactory.createProperty(DCC_NS + "supportQuery");
    public static final Property DCC_ENABLED_PROP   = ResourceFactory.createProperty(DCC_NS + "enabled");
    public static final Property DCC_LOADTYPE_PROP = ResourceFactory.createProperty(DCC_NS + "loadType");
    public static Property DCC_MODIFIED_SINCE	= ResourceFactory.createProperty(DCC_NS + "modifiedSince");
    
    /**
     * Predicates for table information: tableInfo itself plus schema name, table name, surrogate
     * key and delivery key.
     */
    public static final Property DCC_TABLEINFO_PROP   = ResourceFactory.createProperty(DCC_NS + "tableInfo");
    public static final Property DCC_SCHEMANAME_PROP   = ResourceFactory.createProperty(DCC_NS + "schemaName");
    public static final Property DCC_TABLENAME_PROP   = ResourceFactory.createProperty(DCC_NS + "tableName");
    public static final Property DCC_SURROGATEKEY_PROP   = ResourceFactory.createProperty(DCC_NS + "surrogateKey");
    public static final Property DCC_DELIVERYKEY_PROP   = ResourceFactory.createProperty(DCC_NS + "deliveryKey");

    public static final Property DCC_NAME_PROP   = ResourceFactory.createProperty(DCC_NS + "name");
    public static final Property DCC_COLUMN_PROP   = ResourceFactory.createProperty(DCC_NS + "column");
    public static final Property DCC_LOOKUPCONDITION_PROP   = ResourceFactory.createProperty(DCC_NS + "lookupCondition");
    /**
     * This lookupNotMatch predicate sits in the main namespace, while the not-match values above
     * use their own lookupNotMatch# namespace, so a predicate URI never equals a value URI.
     */
    public static final Property DCC_LOOKUPNOTMATCH_PROP   = ResourceFactory.createProperty(DCC_NS + "lookupNotMatch");
    
    public static final Property DCC_PREDICATECOLUMNLOOKUP_PROP   = ResourceFactory.createProperty(DCC_NS + "predicateColumnLookup");
    public static final Property DCC_PREDICATENAME_PROP   = ResourceFactory.createProperty(DCC_NS + "predicateName");
    /**
     * The deliveryType predicate likewise sits in the main namespace, apart from the deliveryType#
     * namespace of the delivery type values.
     */
    public static final Property DCC_DELIVERY_TYPE_PROP = ResourceFactory.createProperty(DCC_NS + "deliveryType");
    
}
//CHECKSTYLE:ON
