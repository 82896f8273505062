package com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field;

import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.IQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.utils.InvalidQueryStructureException;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.ISqlQueryModelProvider;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBArtifactSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBBindingSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBLinkSqlQM;
import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBTitledResourceSqlQM;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBArtifactQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingContainerQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBBindingQueryModel;
import com.ibm.rdm.service.artifacts.internal.dngartifacts.query.BaseDBTextQueryModel;
import com.ibm.rdm.service.links.internal.dnglinks.query.BaseDBLinkQueryModel;

import java.util.HashMap;

/**
  * 	Base class used represent a DNG Artifact field value.  It holds Selectable, Sortable, and other fields that all attributes share in common
  */
public abstract class QAttribute extends QItem
{
	/**
	 * Shared by all instances, so aliases are assigned across every query built in this process,
	 * not per query.
	 */
	private static final PerfLog.Logger	logger				= PerfLog.getLogger(QAttribute.class);
	/**
	 * Read and incremented only inside the lock on mapAliases, so each new alias number is handed
	 * out once.
	 */
	private static long					nAliasCounter		= 0;
	/**
	 * A plain HashMap read and written only while holding its own monitor.
	 */
	private static final HashMap<String, String>	mapAliases			= new HashMap<String, String>();
	
	/**
	 * The attribute name or fully qualified path name that every query-model lookup below passes
	 * on to the inherited helpers.
	 */
	private final String				sFieldObject;
	
	
	/**
	 * 	Constructor for Data Query Field value
	 * 
	 * 	@param		sFieldObject		Attribute Name or fully qualified Alt Path Name 
	 * 	@param		pathItem_Previous	Owning object preceding this field in the path
	 */
	protected QAttribute(String sFieldObject, IFieldPath pathItem_Previous)
	{
		super(pathItem_Previous);
		
		this.sFieldObject = sFieldObject;
	}
	
	
    /**
     * 	Access Data Query field value selectability capability
     * 
     * 	@return		Select facility if selectable field; NULL otherwise
     * 
     *	@see 		IFieldValue_Selectable
     */
	@Override
	public IFieldValue_Selectable getSelectFacility()
	{
		// The facility getters rely on the subclass implementing the capability interface; a
		// subclass lacking it makes the getter return null, so callers must check.
		if (this instanceof IFieldValue_Selectable)
			return (IFieldValue_Selectable)this;
		return null;
	}
	
	
    /**
     * 	Access Data Query field value sort-ability capability
     * 
     * 	@return		Sort facility if sortable field; NULL otherwise
     * 
     *	@see 		IFieldValue_Sortable
     */
	@Override
	public IFieldValue_Sortable getSortFacility()
	{
		if (this instanceof IFieldValue_Sortable)
			return (IFieldValue_Sortable)this;
		return null;
	}
	
	
	/**
	 *  Access Data Query field value comparable match capability
	 * 
	 *	@return		compare facility if filterable field; NULL otherwise
	 * 
	 * 	@see 		IFieldValue_Comparable
	 */
	@Override
	public IFieldValue_Comparable getCompareFilterFacility()
	{
		if (this instanceof IFieldValue_Comparable)
			return (IFieldValue_Comparable)this;
		return null;
	}
	
	
	/**
	 * 	Access current Data Query field value filterable by-match capability
	 * 
	 *	@return		match facility if filterable field; NULL otherwise
	 * 
	 * 	@see 		IFieldValue_Matchable
	 */
	@Override
	public IFieldValue_Matchable getMatchFilterFacility()
	{
		if (this instanceof IFieldValue_Matchable)
			return (IFieldValue_Matchable)this;
		return null;
	}
	
	
	/**
	 * 	Access current Data Query field value values-check capability
	  * 
	 *	@return		in check facility if filterable field; NULL otherwise
	 * 
	 * 	@see 		IFieldValue_InValuesCheck
	 */
	@Override
	public IFieldValue_InValuesCheck getInValuesFilterFacility()
	{
		if (this instanceof IFieldValue_InValuesCheck)
			return (IFieldValue_InValuesCheck)this;
		return null;
	}
	
	
	/**
	 * 	Access current Data Query field value valued existence-check capability
	 * 
	 *	@return		exists-check facility if filterable field; NULL otherwise
	 * 
	 * 	@see 		IFieldValue_ExistCheck
	 */
	@Override
	public IFieldValue_ExistCheck getExistsFilterFacility()
	{
		if (this instanceof IFieldValue_ExistCheck)
			return (IFieldValue_ExistCheck)this;
		return null;
	}
	
	
	/**
	 * 	Access current Data Query field value presence-check capability
	 * 
	 *	@return		presence-check facility if filterable field; NULL otherwise
	 * 
	 * 	@see 		IFieldValue_UnassignedCheck
	 */
	@Override
	public IFieldValue_UnassignedCheck getUnassignedFilterFacility()
	{
		if (this instanceof IFieldValue_UnassignedCheck)
			return (IFieldValue_UnassignedCheck)this;
		return null;
	}

	
	/**
	 * 	Access Artifact Query Model generation capability.  That is - for this being referenced from another query
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Artifact Query Model representing this Artifact Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
	 *  
	 * 	@see				BaseDBArtifactQueryModel.DBArtifactQueryModel		BaseDBArtifactQueryModel.DBArtifactQueryModel base class
	 */
	@Override
	public BaseDBArtifactQueryModel.DBArtifactQueryModel getArtifactQMFromPreviousPathItem(IQueryModelProvider queryModelProvider)
		throws InvalidQueryStructureException
	{
		// Delegates with this field's own name so the inherited lookup can resolve the artifact
		// model reached through the preceding path item.
		return getArtifactQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access Artifact DBStatement builder generation capability.   That is -  for this being referenced from another DBStatement Builder Query Model
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Artifact Query Model representing this Artifact Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
	 */
	public DBArtifactSqlQM sql_getArtifactSqlQMFromPreviousPathItem(ISqlQueryModelProvider queryModelProvider)
		throws InvalidQueryStructureException
	{
		return sql_getArtifactSqlQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access Binding Query Model generation capability.  That is - for this being referenced from another Data Query Model definition
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Binding Query Model representing this Binding Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
	 * 
	 * 	@see				BaseDBBindingQueryModel		BaseDBBindingQueryModel base class
	 */
	@Override
	public BaseDBBindingQueryModel.DBBindingQueryModel getBindingQMFromPreviousPathItem(IQueryModelProvider queryModelProvider)
		throws InvalidQueryStructureException
	{
		return getBindingQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access Binding DBStatement builder generation capability.  That is - for this being referenced from another DBStatement Query Model
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 * 
 	 *	@return		Binding Query Model representing this Binding Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
	 */
	public DBBindingSqlQM sql_getBindingSqlQMFromPreviousPathItem(ISqlQueryModelProvider queryModelProvider)
		throws InvalidQueryStructureException
	{
		return sql_getBindingSqlQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access Binding Container Query Model generation capability.  That is - for this being referenced from another Data Query Model definition
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Binding Container Query Model representing this Binding Container Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
	 */
	public BaseDBBindingContainerQueryModel.DBBindingContainerQueryModel getBindingContainerQMFromPreviousPathItem(IQueryModelProvider queryModelProvider)
		throws InvalidQueryStructureException
	{
		return getBindingContainerQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access Text Query Model generation capability.  That is - for this being referenced from another Query Model definition
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Text Query Model representing this Text Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
 	 *
	 * 	@see				BaseDBTextQueryModel		BaseDBTextQueryModel base class
	 */
	@Override
	public BaseDBTextQueryModel.DBTextQueryModel getTextQMFromPreviousPathItem(IQueryModelProvider queryModelProvider)
		throws InvalidQueryStructureException
	{
		return getTextQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	
	/**
	 * 	Access Link Query Model generation capability.  That is - for this being referenced from another Query Model definition
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Link Query Model representing this Link Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
 	 *
 	 * 	@see				BaseDBLinkQueryModel		BaseDBLinkQueryModel base class
	 */
	@Override
	public BaseDBLinkQueryModel.DBLinkQueryModel getLinkQMFromPreviousPathItem(IQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException
	{
		return getLinkQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access Link DBStatement builder generation capability.   That is -  for this being referenced from another DBStatement Builder Query Model
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Link Query Model representing this Link Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
	 */
	public DBLinkSqlQM sql_getLinkSqlQMFromPreviousPathItem(ISqlQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException
	{
		return sql_getLinkSqlQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access Titled Resource DBStatement builder generation capability.   That is -  for this being referenced from another DBStatement Builder Query Model
	 * 
	 *	@param		queryModelProvider		QueryModelProvider instance
 	 *
 	 *	@return		Titled Resource Query Model representing this Titled Resource Attribute field
	 * 
	 *  @throws		InvalidQueryStructureException 		Data Query structure invalid 
	 */
	public DBTitledResourceSqlQM sql_getTitledResourceSqlQMFromPreviousPathItem(ISqlQueryModelProvider queryModelProvider)
			throws InvalidQueryStructureException
	{
		return sql_getTitledResourceSqlQMFromPreviousPathItem(sFieldObject, queryModelProvider);
	}
	
	
	/**
	 * 	Access current Data Query field value Name
	 * 
 	 *	@return		Data Query field Object (name)
	 */
	protected String getFieldObject()
	{
		return sFieldObject;
	}
	
	
	/**
	 * 	Form non-duplicating alias representing passed-in Data Query field name/binding
	 * 
	 *	@param 		sViewBindingName		Data Query field name / binding
	 *
	 *	@return		non-duplicated alias form
	 */
	protected static String formatFieldAlias(String sViewBindingName)
	{
		// The lookup is made under the lock so two threads racing on one name cannot create two
		// aliases.
		synchronized (mapAliases)
		{
			String sAlias = mapAliases.get(sViewBindingName);
			if (sAlias == null)
			{
				// The counter is pre-incremented, so the first alias handed out is "COL_1",
				// never "COL_0". Entries are never removed, so the map grows with every
				// distinct name.
				sAlias = new StringBuilder("COL_").append(Long.toString(++nAliasCounter)).toString();
				mapAliases.put(sViewBindingName, sAlias);
				// The message is built only when debug logging is on, avoiding the string work
				// otherwise.
				if (logger.isDebugEnabled())
					logger.debug(new StringBuilder("Assigning ").append(sViewBindingName).append(" field alias ").append(sAlias).toString());
			}
			return sAlias;
		}
	}
	
	
}
