/*
 * Builds and searches the in-memory mapping model of resource groups, resources, table and column
 * mappings, predicates, filters and rows, all through static methods with no shared state. The
 * factory methods wrap the concrete model classes and fill their setters, and the lookup methods
 * scan model lists for the first element whose name, URL or XPath matches. During delivery,
 * getInColumnsFromTableMappings projects an input row onto the keys the mappings need,
 * isInRowFilted decides whether that row is dropped, and putOutColumn or putDBTransformOutColumn
 * append values to an output row. getQueryXPathsByResource turns a resource's predicates, filters
 * and transformations into query paths with filter expressions.
 */
package com.ibm.rational.datacollection.model.utils;

import com.ibm.rational.datacollection.model.ActionType;
import com.ibm.rational.datacollection.model.AuthType;
import com.ibm.rational.datacollection.model.BaseResourceGroup;
import com.ibm.rational.datacollection.model.ColumnMapping;
import com.ibm.rational.datacollection.model.DBType;
import com.ibm.rational.datacollection.model.DataFilter;
import com.ibm.rational.datacollection.model.DeliveryType;
import com.ibm.rational.datacollection.model.DimensionTableMapping;
import com.ibm.rational.datacollection.model.FilterType;
import com.ibm.rational.datacollection.model.InColumn;
import com.ibm.rational.datacollection.model.InRow;
import com.ibm.rational.datacollection.model.LookupColumnMapping;
import com.ibm.rational.datacollection.model.LookupKey;
import com.ibm.rational.datacollection.model.MapGroup;
import com.ibm.rational.datacollection.model.NotMatchType;
import com.ibm.rational.datacollection.model.OutColumn;
import com.ibm.rational.datacollection.model.OutRow;
import com.ibm.rational.datacollection.model.Parameter;
import com.ibm.rational.datacollection.model.Predicate;
import com.ibm.rational.datacollection.model.PureSQL;
import com.ibm.rational.datacollection.model.QueryXPath;
import com.ibm.rational.datacollection.model.RGType;
import com.ibm.rational.datacollection.model.ResourceGroup;
import com.ibm.rational.datacollection.model.ResourceInfo;
import com.ibm.rational.datacollection.model.ResourceRow;
import com.ibm.rational.datacollection.model.TableMapping;
import com.ibm.rational.datacollection.model.TaskStatus;
import com.ibm.rational.datacollection.model.TransformType;
import com.ibm.rational.datacollection.model.Transformation;
import com.ibm.rational.datacollection.model.impl.BaseResourceGroupImpl;
import com.ibm.rational.datacollection.model.impl.ColumnMappingImpl;
import com.ibm.rational.datacollection.model.impl.DataFilterImpl;
import com.ibm.rational.datacollection.model.impl.DimensionTableMappingImpl;
import com.ibm.rational.datacollection.model.impl.FactTableMappingImpl;
import com.ibm.rational.datacollection.model.impl.InColumnImpl;
import com.ibm.rational.datacollection.model.impl.InRowImpl;
import com.ibm.rational.datacollection.model.impl.LookupColumnMappingImpl;
import com.ibm.rational.datacollection.model.impl.LookupKeyImpl;
import com.ibm.rational.datacollection.model.impl.MapGroupImpl;
import com.ibm.rational.datacollection.model.impl.OutColumnImpl;
import com.ibm.rational.datacollection.model.impl.OutRowImpl;
import com.ibm.rational.datacollection.model.impl.ParameterImpl;
import com.ibm.rational.datacollection.model.impl.PredicateImpl;
import com.ibm.rational.datacollection.model.impl.PureSQLImpl;
import com.ibm.rational.datacollection.model.impl.QueryXPathImpl;
import com.ibm.rational.datacollection.model.impl.ResourceGroupImpl;
import com.ibm.rational.datacollection.model.impl.ResourceInfoImpl;
import com.ibm.rational.datacollection.model.impl.ResourceRowImpl;
import com.ibm.rational.datacollection.model.impl.SQLMapGroupImpl;
import com.ibm.rational.datacollection.model.impl.TableMappingImpl;
import com.ibm.rational.datacollection.model.impl.TaskStatusImpl;
import com.ibm.rational.datacollection.model.impl.TransformationImpl;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ModelUtil {

	/**
	 * Protected rather than private, so callers use the static methods while subclasses can still
	 * be declared.
	 */
	protected ModelUtil() {

	}

	public static MapGroup createMapGroup(String name) {
		return new MapGroupImpl(name);
	}

	public static MapGroup createSQLMapGroup(String name) {
		return new SQLMapGroupImpl(name);
	}

	/**
	 * The title is set after construction because the base group constructor takes only the name.
	 */
	public static BaseResourceGroup createBaseResourceGroup(String name,
			String title) {
		BaseResourceGroup baseResourceGroup = new BaseResourceGroupImpl(name);
		baseResourceGroup.setTitle(title);
		return baseResourceGroup;
	}

	public static ResourceGroup createResourceGroup(String name) {
		return new ResourceGroupImpl(name);
	}

	/**
	 * Copies each argument into the matching setter; supportFields feeds setSupportQuery, and the
	 * strings are stored unparsed and unchecked.
	 */
	public static ResourceGroup createResourceGroup(String name, boolean enable,
			boolean supportFields, AuthType authType, RGType type,
			DBType dbType, String title, String url, String user,
			String password, String version, String repoID, String loadType, String modifiedSince) {
		ResourceGroup resourceGroup = new ResourceGroupImpl(name);
		resourceGroup.setEnable(enable);
		resourceGroup.setSupportQuery(supportFields);
		resourceGroup.setAuthType(authType);
		resourceGroup.setType(type);
		resourceGroup.setDBType(dbType);
		resourceGroup.setTitle(title);
		resourceGroup.setURL(url);
		resourceGroup.setUser(user);
		resourceGroup.setPassword(password);
		resourceGroup.setVersion(version);
		resourceGroup.setRepoItemID(repoID);
		resourceGroup.setLoadType(loadType);
		resourceGroup.setModifiedSince(modifiedSince);
		return resourceGroup;
	}

	/**
	 * Execution order is parsed only when given, so a null string leaves the resource's default
	 * order and a non-numeric string throws NumberFormatException from Integer.parseInt.
	 */
	public static ResourceInfo createResource(String name, String relativeURL,
			String baseXPath, String statement, String strExecutionOrder,
			String strFullLoad, String strLargeResource, String strVersion) {
		ResourceInfo resourceInfo = new ResourceInfoImpl();
		resourceInfo.setName(name);
		resourceInfo.setBaseXPath(baseXPath);
		resourceInfo.setRelativeURL(relativeURL);
		resourceInfo.setStatement(statement);
		if (strExecutionOrder != null) {
			int executionOrder = Integer.parseInt(strExecutionOrder);
			resourceInfo.setExecutionOrder(executionOrder);
		}
		// Only a case-insensitive "true" sets the flag; any other value, including null, leaves
		// the resource's default untouched rather than forcing false.
		if (strFullLoad != null && "TRUE".equalsIgnoreCase(strFullLoad)) {
			resourceInfo.setFullLoad(true);
		}
		if (strLargeResource != null
				&& "TRUE".equalsIgnoreCase(strLargeResource)) {
			resourceInfo.setLargeResource(true);
		}

		resourceInfo.setVersion(strVersion);

		return resourceInfo;
	}

	public static TableMapping createTableMapping(String name) {
		return new TableMappingImpl(name);
	}

	/**
	 * The type string picks the concrete class: the dimension-table URI gives a dimension mapping,
	 * the fact-table URI a fact mapping, and anything else, including null, a plain mapping.
	 */
	public static TableMapping createTableMapping(String name, String dbSchema, String type, String surrogateKey,
			String mapURI) {
		TableMapping tableMapping = null;
		if (type != null && "http://galbenia.net/ns/dcc#DimensionTableMap".equals(type)) {
			tableMapping = new DimensionTableMappingImpl(name);
		} else if (type != null && "http://galbenia.net/ns/dcc#FactTableMap".equals(type)) {
			tableMapping = new FactTableMappingImpl(name);
		} else {
			tableMapping = new TableMappingImpl(name);
		}
		tableMapping.setSurrogateKey(surrogateKey);
		tableMapping.setMapURI(mapURI);
		tableMapping.setDBSchema(dbSchema);
		// The qualified name is the schema followed by the quoted table name, so schema RIDW and
		// name PROJECT give RIDW."PROJECT"; the quotes keep the table name case-sensitive in SQL.
		StringBuilder bui = new StringBuilder();
		bui.append(dbSchema).append(".").append("\"").append(name).append("\"");
		tableMapping.setQualifiedName(bui.toString());
		return tableMapping;
	}

	public static PureSQL createPureSQL(String name, String statement) {
		PureSQL pureSQL = new PureSQLImpl(name);
		pureSQL.setStatement(statement);
		return pureSQL;
	}

	public static ColumnMapping createTableColumn() {
		return new ColumnMappingImpl();
	}

	public static Predicate createPredicate(String xPath, String name,
			String column) {
		Predicate preObj = new PredicateImpl();
		// The XPath is stored after XMLUtil.stripNS, so later lookups by XPath compare against the
		// stripped form, not the caller's string.
		preObj.setXPath(XMLUtil.stripNS(xPath));
		preObj.setName(name);
		preObj.setColumn(column);
		return preObj;
	}

	public static ColumnMapping createColumnMapping(String name) {
		return new ColumnMappingImpl(name);
	}

	public static ColumnMapping createColumnMapping(String name,
			boolean isDeliveryKey, TableMapping tableMapping) {
		ColumnMapping column = new ColumnMappingImpl(name);
		column.setDeliveryKey(isDeliveryKey);
		column.setTableMapping(tableMapping);
		return column;
	}

	/**
	 * Builds a lookup column but returns it as the plain ColumnMapping type; the wider overload
	 * below also sets the parent table, parent column, match mode and AND flag.
	 */
	public static ColumnMapping createLookupColumnMapping(String name,
			boolean isDeliveryKey, TableMapping tableMapping) {
		ColumnMapping column = new LookupColumnMappingImpl(name);
		column.setDeliveryKey(isDeliveryKey);
		column.setTableMapping(tableMapping);
		return column;
	}

	public static LookupColumnMapping createLookupColumnMapping(String name,
			boolean isDeliveryKey, TableMapping tableMapping,
			TableMapping parentTableMapping, String parentColumnName,
			NotMatchType notMatchType, boolean lookupAndCondition) {
		LookupColumnMapping column = new LookupColumnMappingImpl(
				name);
		column.setDeliveryKey(isDeliveryKey);
		column.setTableMapping(tableMapping);
		column.setParentTableMapping(parentTableMapping);
		column.setParentColumn(parentColumnName);
		column.setLookupAnd(lookupAndCondition);
		column.setNotMatchType(notMatchType);
		return column;
	}

	public static LookupKey createLookupKey(String name, Predicate predicate) {
		LookupKey lookupKey = new LookupKeyImpl(name);
		lookupKey.setPredicate(predicate);
		return lookupKey;
	}

	/**
	 * Returns null instead of an empty row for a null or empty list, so callers must check the
	 * result before use.
	 */
	public static ResourceRow createResourceRow(List<InRow> inRows) {
		if (inRows == null || inRows.size() == 0) {
			return null;
		}
		ResourceRow resourceRow = new ResourceRowImpl();
		for (InRow inRow : inRows) {
			resourceRow.getInRows().add(inRow);
		}
		return resourceRow;
	}

	public static InRow createInRow() {
		return new InRowImpl();
	}

	/**
	 * Each call appends a new OutColumn to the list kept for that mapping, so repeated calls for
	 * the same mapping hold several values in call order; null row or mapping does nothing.
	 */
	public static void putOutColumn(OutRow outRow,
			ColumnMapping columnMapping, Object value) {
		if (outRow == null || columnMapping == null) {
			return;
		}

		Map<ColumnMapping, List<OutColumn>> outColumnsMap = outRow
				.getOutColumns();
		List<OutColumn> outColumns = outColumnsMap.get(columnMapping);
		if (outColumns == null) {
			outColumns = new ArrayList<OutColumn>();
			outColumnsMap.put(columnMapping, outColumns);
		}
		OutColumn outColumn = new OutColumnImpl();
		outColumn.setValue(value);
		outColumns.add(outColumn);
	}

	/**
	 * Reads only the first value stored for the mapping, matching the first putOutColumn call;
	 * later values for the same mapping are ignored here.
	 */
	public static Object getColumnValueFromOutRow(OutRow outRow, ColumnMapping columnMapping) {
		Object result = null;
		if (outRow == null || columnMapping == null) {
			return result;
		}
		
		Map<ColumnMapping, List<OutColumn>> outColumnsMap = outRow
				.getOutColumns();
		List<OutColumn> outColumns = outColumnsMap.get(columnMapping);
		if (outColumns != null && outColumns.size() > 0) {
			OutColumn outColumn = outColumns.get(0);
			if (outColumn != null) {
				result = outColumn.getValue();
			}
		}
		return result;
	}
	
	/**
	 * Adds one OutColumn per Predicate in the list, in list order, taking its value from the input
	 * row by the key that suits the group type; non-Predicate entries are skipped, and a key
	 * absent from the row yields a null value.
	 */
	public static void putDBTransformOutColumn(OutRow outRow,
			List<Object> predicates, Map<String, InColumn> inColumnMap,
			ColumnMapping columnMapping, RGType type) {
		if (outRow == null || columnMapping == null || predicates == null
				|| inColumnMap == null) {
			return;
		}

		Map<ColumnMapping, List<OutColumn>> outColumnsMap = outRow
				.getOutColumns();
		List<OutColumn> outColumns = outColumnsMap.get(columnMapping);
		if (outColumns == null) {
			outColumns = new ArrayList<OutColumn>();
			outColumnsMap.put(columnMapping, outColumns);
		}

		for (Object predicate : predicates) {
			if (predicate instanceof Predicate) {
				String value = ModelUtil.getValueFromInColumnMap(
						(Predicate) predicate, inColumnMap, type);
				OutColumn outColumn = new OutColumnImpl();
				outColumn.setValue(value);
				outColumns.add(outColumn);
			}
		}
	}

	public static OutRow createOutRow() {
		return new OutRowImpl();
	}

	public static InColumn createInColumn() {
		return new InColumnImpl();
	}

	/**
	 * The transformation type and statement go straight to the constructor; no other fields are
	 * set here.
	 */
	public static Transformation createTransformation(TransformType type,
			String statement) {
		return new TransformationImpl(type, statement);
	}

	public static Parameter createParameter(String name, Object value,
			Transformation transform) {
		Parameter rgParameter = new ParameterImpl(name);
		rgParameter.setValue(value);
		rgParameter.setTransformation(transform);
		return rgParameter;
	}

	/**
	 * The filter type and predicate are constructor arguments; the action type, which decides how
	 * isInRowFilted and getQueryFilterString treat the values, is set afterwards.
	 */
	public static DataFilter createDataFilter(FilterType type,
			ActionType actionType, Predicate predicate) {
		DataFilter preObj = new DataFilterImpl(type, predicate);
		preObj.setActionType(actionType);
		return preObj;

	}

	public static TaskStatus createTaskStatus(String name, boolean isMapGroup) {
		return new TaskStatusImpl(name, isMapGroup);
	}

	public static QueryXPath createQueryXPath(String xPath) {
		return new QueryXPathImpl(xPath);
	}

	/**
	 * Linear scan returning the first group whose name equals the argument, or null when the name
	 * or list is null or empty; getResourceGroupByName and getResourceGroupByURL follow the same
	 * pattern.
	 */
	public static BaseResourceGroup getBaseResourceGroupByName(
			List<BaseResourceGroup> baseResourceGroups, String name) {
		BaseResourceGroup result = null;
		if (name == null || baseResourceGroups == null
				|| baseResourceGroups.size() <= 0) {
			return result;
		}
		for (BaseResourceGroup rg : baseResourceGroups) {
			if (name.equals(rg.getName())) {
				result = rg;
				break;
			}
		}

		return result;
	}

	public static ResourceGroup getResourceGroupByName(
			List<ResourceGroup> resourceGroups, String name) {
		ResourceGroup result = null;
		if (name == null || resourceGroups == null
				|| resourceGroups.size() <= 0) {
			return result;
		}
		for (ResourceGroup rg : resourceGroups) {
			if (name.equals(rg.getName())) {
				result = rg;
				break;
			}
		}

		return result;
	}

	public static ResourceGroup getResourceGroupByURL(
			List<ResourceGroup> resourceGroups, String URL) {
		ResourceGroup result = null;
		if (URL == null || resourceGroups == null || resourceGroups.size() <= 0) {
			return result;
		}
		for (ResourceGroup rg : resourceGroups) {
			if (URL.equals(rg.getURL())) {
				result = rg;
				break;
			}
		}

		return result;
	}

	/**
	 * Needs the original group enabled; if it has a repository item ID and the same auth type, URL
	 * and a non-null user as the new group, the answer turns on credentials, otherwise on whether
	 * the new group has a user at all.
	 */
	public static boolean needResourceGroupSetRepoID(ResourceGroup oriOne,
			ResourceGroup newOne) {
		boolean result = false;
		if (oriOne == null || newOne == null) {
			return result;
		}
		if (oriOne.isEnable()
				&& ((oriOne.getRepoItemID() != null
				&& oriOne.getRepoItemID().length() != 0
				&& oriOne.getAuthType().equals(newOne.getAuthType())
				&& oriOne.getURL().equals(newOne.getURL())
				&& oriOne.getUser() != null)
						? ((oriOne.getUser().equals(newOne.getUser())
								&& oriOne.getPassword() != null)
								? !oriOne.getPassword().equals(newOne.getPassword())
								: newOne.getPassword() != null)
						: newOne.getUser() != null)) {
			result = true;
		}
		return result;
	}

	/**
	 * True when the group is enabled and has no repository item ID yet, a null or empty ID both
	 * counting as missing.
	 */
	public static boolean needResourceGroupSetRepoID(ResourceGroup rg) {
		boolean result = false;
		if (rg == null) {
			return result;
		}
		if (rg.isEnable()
				&& (rg.getRepoItemID() == null || rg.getRepoItemID().length() == 0)) {
			result = true;
		}
		return result;

	}

	/**
	 * A null local name matches a resource whose name is also null, so this can find an unnamed
	 * resource; the first match in list order wins.
	 */
	public static ResourceInfo getResourceByLocalName(
			List<ResourceInfo> resources, String localName) {
		ResourceInfo result = null;
		if (resources == null || resources.size() <= 0) {
			return result;
		}
		for (ResourceInfo resource : resources) {
			if ((resource.getName() == null && localName == null)
					|| (localName != null && localName
							.equals(resource.getName()))) {
				result = resource;
				break;
			}
		}

		return result;
	}

	/**
	 * XPath and column must both match, with null equal to null; when name is null the name is
	 * ignored and the first XPath and column match is returned, otherwise the name must match too.
	 */
	public static Predicate getPredicate(List<Predicate> predicates,
			String xPath, String column, String name) {
		if (predicates == null || predicates.size() <= 0) {
			return null;
		}
		if (name != null) {
			for (Predicate preObj : predicates) {
				if (!((preObj.getXPath() == null && xPath == null) || (xPath != null && xPath
						.equals(preObj.getXPath())))) {
					continue;
				} else if (!((preObj.getColumn() == null && column == null) || (column != null && column
						.equals(preObj.getColumn())))) {
					continue;
				}
				if (((preObj.getName() == null && name == null) || (name != null && name
						.equals(preObj.getName())))) {
					return preObj;
				}
			}
			return null;
		}
		for (Predicate preObj : predicates) {
			if (!((preObj.getXPath() == null && xPath == null) || (xPath != null && xPath
					.equals(preObj.getXPath())))) {
				continue;
			} else if (!((preObj.getColumn() == null && column == null) || (column != null && column
					.equals(preObj.getColumn())))) {
				continue;
			}
			return preObj;
		}
		return null;

	}

	/**
	 * The break leaves only the inner loop, so the scan goes on through later column mappings and
	 * the result is the match found in the last mapping that has one.
	 */
	public static Predicate getPredicateByDCCName(
			List<ColumnMapping> columnMappings, String name) {
		Predicate result = null;
		if (columnMappings == null || columnMappings.size() <= 0) {
			return result;
		}
		for (ColumnMapping columnMapping : columnMappings) {
			List<Predicate> predicates = columnMapping.getPredicates();
			for (Predicate predicate : predicates) {
				if ((predicate.getName() == null && name == null)
						|| (name != null && name.equals(predicate.getName()))) {
					result = predicate;
					break;
				}
			}
		}
		return result;
	}

	/**
	 * Same name test as the list overload, including null matching null, but limited to one
	 * mapping's predicates and returning the first match.
	 */
	public static Predicate getPredicateByDCCName(ColumnMapping columnMapping,
			String name) {
		Predicate result = null;
		if (columnMapping == null) {
			return result;
		}
		List<Predicate> predicates = columnMapping.getPredicates();
		for (Predicate predicate : predicates) {
			if ((predicate.getName() == null && name == null)
					|| (name != null && name.equals(predicate.getName()))) {
				result = predicate;
				break;
			}
		}
		return result;
	}

	/**
	 * if one column can't be found or is cloned, return false
	 * 
	 * @param inRows
	 * @param xPath
	 */
	public static boolean containInColumnByXPath(List<InRow> inRows, String xPath) {
		// An empty row list leaves the result true, so the check holds vacuously when there are no
		// rows.
		boolean result = true;
		for (InRow inRow : inRows) {
			InColumn tempcolumn = inRow.getInColumns().get(xPath);
			if (tempcolumn == null || tempcolumn.isCloned()) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Collects the qualified names of REPLACE-delivered tables across all resources of the group,
	 * without duplicates and in first-seen order; a null group gives null while a group with none
	 * gives an empty list.
	 */
	public static List<String> getTableNamesFromMapGroup(MapGroup mg) {
		List<String> result = null;
		if (mg == null) {
			return result;
		}
		List<ResourceInfo> resources = mg.getContainedResources();
		result = new ArrayList<String>();
		for (ResourceInfo resource : resources) {
			List<TableMapping> tables = resource.getTableMappings();
			for (TableMapping table : tables) {
				String tableName = table.getQualifiedName();
				if (DeliveryType.REPLACE == table.getDeliveryType()
						&& !result.contains(tableName)) {
					result.add(tableName);
				}
			}
		}

		return result;
	}

	/**
	 * Same REPLACE selection as getTableNamesFromMapGroup but over a flat list, and here an empty
	 * input gives null rather than an empty list.
	 */
	public static List<String> getReplaceTablesFromList(List<TableMapping> tables) {
		List<String> result = null;
		if (tables == null || tables.size() == 0) {
			return result;
		}
		result = new ArrayList<String>();
		for (TableMapping table : tables) {
			String tableName = table.getQualifiedName();
			if (DeliveryType.REPLACE == table.getDeliveryType()
					&& !result.contains(tableName)) {
				result.add(tableName);
			}
		}
		return result;
	}

	public static ColumnMapping getColumnMappingByName(
			List<ColumnMapping> columnMappings, String name) {
		ColumnMapping result = null;
		if (name == null || columnMappings == null || columnMappings.size() <= 0) {
			return result;
		}
		for (ColumnMapping columnMapping : columnMappings) {
			if (name.equals(columnMapping.getName())) {
				result = columnMapping;
				break;
			}
		}
		return result;
	}

	public static QueryXPath getQueryXPathByXPath(
			List<QueryXPath> queryXPaths, String xPath) {
		QueryXPath result = null;
		if (xPath == null || queryXPaths == null || queryXPaths.size() <= 0) {
			return result;
		}
		for (QueryXPath queryXPath : queryXPaths) {
			if (xPath.equals(queryXPath.getXPath())) {
				result = queryXPath;
				break;
			}
		}

		return result;
	}

	/**
	 * Builds one QueryXPath per distinct XPath, considering only the resource's table mappings
	 * that are also in containedTMs, and records in onlyQueryList the XPaths that need real query
	 * output.
	 */
	public static List<QueryXPath> getQueryXPathsByResource(
			ResourceInfo resource, List<TableMapping> containedTMs) {
		List<QueryXPath> result = null;
		if (resource == null || containedTMs == null) {
			return result;
		}

		// get from resource info
		result = new ArrayList<QueryXPath>();
		List<TableMapping> tmList = resource.getTableMappings();
		List<String> onlyQueryList = new ArrayList<String>();
		List<DataFilter> addDataFilters = new ArrayList<DataFilter>();
		for (TableMapping tm : tmList) {
			// Mappings not in containedTMs are skipped entirely, so their predicates, filters and
			// transformations add nothing to the result.
			if (tm == null || (tm != null && containedTMs.contains(tm))) {
				List<ColumnMapping> cmList = tm.getColumnMappings();
				for (ColumnMapping cm : cmList) {
					List<Predicate> pList = cm.getPredicates();
					// create queryXPath from predicate
					for (Predicate p : pList) {
						String xpath = p.getXPath();
						QueryXPath queryXPath = null;
						if (xpath != null) {
							queryXPath = ModelUtil.getQueryXPathByXPath(result,
									xpath);
							if (queryXPath == null) {
								queryXPath = ModelUtil.createQueryXPath(xpath);
								result.add(queryXPath);
							}

							if (!onlyQueryList.contains(xpath)) {
								onlyQueryList.add(xpath);
							}
						}
					}
					// create queryXPath from filter
					List<DataFilter> dfList = cm.getDataFilters();
					for (DataFilter df : dfList) {
						// The same filter object can be reached from several column mappings;
						// remembering processed filters keeps its expression from being built
						// twice.
						if (addDataFilters.contains(df)) {
							continue;
						}
						addDataFilters.add(df);
						Predicate p = df.getPredicate();
						if (p != null) {
							String xpath = p.getXPath();
							QueryXPath queryXPath = ModelUtil
									.getQueryXPathByXPath(result, xpath);
							List<String> filterStr = null;
							if (queryXPath == null) {
								queryXPath = ModelUtil.createQueryXPath(xpath);
								result.add(queryXPath);
							}

							// A data service filter's XPath is not recorded as a queried path, so
							// unless a column predicate also uses it, the path ends up marked
							// filter-only below.
							if (xpath != null
									&& FilterType.DATASERVICE != df.getType()
									&& !onlyQueryList.contains(xpath)) {
								onlyQueryList.add(xpath);
							}

							filterStr = queryXPath.getDataFilter();
							String filterValue = getQueryFilterString(df);
							// The expression is added to the path's filter list only when not
							// already present, so identical filters on one path appear once.
							if (filterStr != null && filterValue != null
									&& !filterStr.contains(filterValue)) {
								filterStr.add(filterValue);
							}
						}
					}

					// create queryXPath from transform's predicate parameters
					Transformation tf = cm.getTransformation();
					if (tf != null) {
						// Transformation references may hold non-predicate objects; only
						// Predicates add paths, and their XPaths are not put in onlyQueryList, so
						// they are marked filter-only unless also used by a column predicate or a
						// non-data-service filter.
						List<Object> tfpList = tf.getReferObjs();
						for (Object tfp : tfpList) {
							if (tfp instanceof Predicate) {
								String xpath = ((Predicate) tfp).getXPath();
								if (xpath != null) {
									QueryXPath queryXPath = ModelUtil
											.getQueryXPathByXPath(result, xpath);
									if (queryXPath == null) {
										queryXPath = ModelUtil
												.createQueryXPath(xpath);
										result.add(queryXPath);
									}

								}
							}
						}
					}
				}
			}
		}

		// mark xpaths that are used only by filters
		for (QueryXPath queryXPath : result) {
			// Every path absent from onlyQueryList is flagged filter-only; paths that came from
			// column predicates keep the default flag.
			String xPath = queryXPath.getXPath();
			if (!onlyQueryList.contains(xPath)) {
				queryXPath.setOnlyFilter(true);
				continue;
			}
		}

		return result;
	}

	/**
	 * Local filters give null because they are applied in memory by isInRowFilted instead of in
	 * the query; so does a filter with no predicate or an empty XPath.
	 */
	private static String getQueryFilterString(DataFilter df) {
		String result = null;
		if (df == null
				|| FilterType.LOCAL == df.getType() // local filters are not
													// added to the query
		) {
			return result;
		}

		String xpath = null;
		Predicate predicate = df.getPredicate();
		if (predicate != null) {
			xpath = predicate.getXPath();
		}

		if (xpath == null || xpath.length() == 0) {
			return result;
		}

		List<String> values = df.getValues();
		StringBuilder resultBuilder = new StringBuilder();
		// Exclude yields inequality tests joined by and, include yields equality tests joined by
		// or, and any other action type falls back to the exclude form.
		boolean isAnd = true;
		ActionType actionType = df.getActionType();
		if (ActionType.EXCLUDE == actionType) {
			isAnd = true;
		} else if (ActionType.INCLUDE == actionType) {
			isAnd = false;
		}

		for (int i = 0; i < values.size(); i++) {
			String value = values.get(i);
			// The leading slash is dropped so the path is relative in the expression; for /a/b,
			// exclude and values x and y the result is a/b!="x" and a/b!="y".
			if (xpath.startsWith("/")) {
				xpath = xpath.substring(1);
			}
			resultBuilder.append(xpath);
			if (isAnd) {
				resultBuilder.append("!=");
			} else {
				resultBuilder.append("=");
			}
			resultBuilder.append("\"").append(value).append("\"");
			if (i < values.size() - 1) {
				if (isAnd) {
					resultBuilder.append(" and ");
				} else {
					resultBuilder.append(" or ");
				}
			}
		}

		result = resultBuilder.toString();
		return result;
	}

	/**
	 * Each name is the map group URI, an underscore and the group name, so URI mg1 and group rgA
	 * give mg1_rgA; a null URI gives _rgA, and the one builder is cleared on every pass.
	 */
	public static List<String> getRGNamesInRGList(String mgURI,
			List<ResourceGroup> rgList) {
		List<String> result = null;
		if (rgList == null || rgList.size() <= 0) {
			return result;
		}
		result = new ArrayList<String>();

		StringBuilder rgBuilder = new StringBuilder();
		for (ResourceGroup rg : rgList) {
			rgBuilder.delete(0, rgBuilder.length());
			rgBuilder.append(mgURI == null ? "" : mgURI).append("_")
					.append(rg.getName());
			result.add(rgBuilder.toString());
		}

		return result;
	}

	/**
	 * Returns null for a null mapping or one with no columns, otherwise the delivery-key columns
	 * in mapping order, which may be an empty list.
	 */
	public static List<ColumnMapping> getDeliveryKeysFromTableMapping(
			TableMapping tm) {
		List<ColumnMapping> result = null;
		if (tm == null) {
			return result;
		}
		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() <= 0) {
			return result;
		}
		result = new ArrayList<ColumnMapping>();
		for (ColumnMapping column : columns) {
			if (column.isDeliveryKey()) {
				result.add(column);
			}
		}

		return result;
	}

	/**
	 * With isPartition the surrogate key is appended after the delivery keys, creating the list if
	 * needed; without it, a mapping with no columns gives null.
	 */
	public static List<String> getDeliveryKeyNamesFromTableMapping(
			TableMapping tm, boolean isPartition) {
		List<String> result = null;
		if (tm == null) {
			return result;
		}
		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() > 0) {
			result = new ArrayList<String>();
			for (ColumnMapping column : columns) {
				if (column.isDeliveryKey()) {
					result.add(column.getName());
				}
			}
		}
		if (isPartition) {
			if (result == null) {
				result = new ArrayList<String>();
			}
			result.add(tm.getSurrogateKey());
		}

		return result;
	}

	/**
	 * True when at least one column is not a delivery key, meaning the table carries data beyond
	 * its keys.
	 */
	public static boolean containedNormalColumnMapping(TableMapping tm) {
		boolean result = false;
		if (tm == null) {
			return result;
		}
		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() <= 0) {
			return result;
		}
		for (ColumnMapping column : columns) {
			if (!column.isDeliveryKey()) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Gathers only local filters, the ones getQueryFilterString leaves out of the query, so they
	 * can be applied row by row; null when there are none.
	 */
	public static List<DataFilter> getFiltersFromTableMappings(TableMapping tm) {
		List<DataFilter> result = null;
		if (tm == null) {
			return result;
		}
		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() <= 0) {
			return result;
		}
		for (ColumnMapping column : columns) {
			List<DataFilter> filters = column.getDataFilters();
			for (DataFilter filter : filters) {
				if (FilterType.LOCAL == filter.getType()) {
					if (result == null) {
						result = new ArrayList<DataFilter>();
					}
					result.add(filter);
				}
			}
		}

		return result;
	}

	/**
	 * Get value from Predicate which is the key of InColumn's map
	 * 
	 * @param rg
	 * @param pred
	 * @return
	 */
	public static String getValueFromPredicate(ResourceGroup rg, Predicate pred) {
		String result = null;
		if (pred == null) {
			return result;
		}

		if (RGType.DATASERVICE == rg.getType()) {
			result = pred.getXPath();
		}

		return result;
	}

	/**
	 * Returns the value of the first parameter whose name equals the argument; a parameter with a
	 * null name never matches.
	 */
	public static Object getParamValueByName(List<Parameter> params, String name) {
		Object result = null;
		if (name == null || params == null) {
			return result;
		}
		for (Parameter param : params) {
			String temp = param.getName();
			if (temp != null && temp.equals(name)) {
				result = param.getValue();
				break;
			}
		}
		return result;
	}

	/**
	 * Returns true when the row should be dropped; filters are checked in order and the loop stops
	 * at the first one that rejects the row.
	 */
	public static boolean isInRowFilted(ResourceGroup rg,
			List<DataFilter> filters, Map<String, InColumn> inColumnMap) {
		boolean result = false;
		if (filters == null || filters.size() == 0 || inColumnMap == null) {
			return result;
		}
		for (DataFilter filter : filters) {
			String predicate = getValueFromPredicate(rg, filter.getPredicate());
			if (predicate == null) {

				continue;
			}
			InColumn filterColumn = null;

			filterColumn = inColumnMap.get(predicate);

			String value;
			boolean notfilter = false; // false means row is filtered
			ActionType type = filter.getActionType();
			String columnValue = null;
			if (filterColumn != null) {
				columnValue = filterColumn.getValue();
			}
			List<String> values = filter.getValues();
			// Value-based actions need a non-empty value list; not-null ignores the values, and a
			// filter matching neither branch leaves the result unchanged.
			if (values != null && values.size() > 0
					&& ActionType.NOTNULL != type) {
				// Include keeps the row only when the column value equals one of the listed
				// values, so a missing column or null value rejects it.
				if (ActionType.INCLUDE == type) {
					for (Iterator iterator = values.iterator(); iterator
							.hasNext();) {
						value = (String) iterator.next();
						if (value.equals(columnValue)) {
							notfilter = true;
							break;
						}
					}

				} else if (ActionType.EXCLUDE == type) {
					notfilter = true;
					for (Iterator iterator = values.iterator(); iterator
							.hasNext();) {
						value = (String) iterator.next();
						if (value.equals(columnValue)) {
							notfilter = false;
							break;
						}
					}
				} else if (ActionType.NOTSTART == type) {
					notfilter = true;
					for (Iterator iterator = values.iterator(); iterator
							.hasNext();) {
						value = (String) iterator.next();
						if (columnValue != null && columnValue.startsWith(value)) {
							notfilter = false;
							break;
						}
					}
				} else if (ActionType.NOTTIMEBEFORE == type) {
					notfilter = true;
					for (Iterator iterator = values.iterator(); iterator
							.hasNext();) {
						value = (String) iterator.next();
						if (columnValue != null) {
							Timestamp ts = null;
							Timestamp valueTS = null;
							try {
								ts = Timestamp.valueOf(columnValue);
								valueTS = Timestamp.valueOf(value);
							} catch (Exception e) {
								notfilter = false;
								break;
							}
							if (ts != null && valueTS != null) {
								if (valueTS.after(ts)) {
									notfilter = false;
									break;
								}
							}
						}
					}
				} else if (ActionType.NOTCONTAIN == type) {
					notfilter = true;
					for (Iterator iterator = values.iterator(); iterator
							.hasNext();) {
						value = (String) iterator.next();
						if (columnValue != null && columnValue.contains(value)) {
							notfilter = false;
							break;
						}
					}
				} else if (ActionType.CONTAIN == type) {
					notfilter = false;
					for (Iterator iterator = values.iterator(); iterator
							.hasNext();) {
						value = (String) iterator.next();
						if (columnValue != null && columnValue.contains(value)) {
							notfilter = true;
							break;
						}
					}
				}
				// Results from successive filters are ORed, so one rejecting filter is enough to
				// drop the row.
				result |= !notfilter;

			} else if (ActionType.NOTNULL == type) {
				if (columnValue == null) {
					notfilter = false;
				} else {
					notfilter = true;
				}
				result |= !notfilter;

			}
			if (result) {
				break;
			}

		}
		return result;
	}

	/**
	 * Constructing a new InRow by column mapping when delivering a inRow from
	 * data service or JDBC
	 * 
	 * @param columns
	 * @param inRow
	 * @param rg
	 * @return null means a delivery key column had no value
	 */
	public static InRow getInColumnsFromTableMappings(
			List<ColumnMapping> columns, InRow inRow, ResourceGroup rg) {
		InRow result = null;
		if (columns == null || columns.size() == 0 || inRow == null || rg == null) {
			return result;
		}
		RGType rgType = rg.getType();
		result = ModelUtil.createInRow();
		Map<String, InColumn> resultMap = result.getInColumns();
		Map<String, InColumn> inColumnMap = inRow.getInColumns();
		for (ColumnMapping column : columns) {
			boolean success = setInColumn(column.getPredicates(), inColumnMap,
					resultMap, rgType, column.isDeliveryKey(), column);
			if (!success) {
				result = null;
				break;
			}

			// for table column from local transform parameter predicate
			Transformation transform = column.getTransformation();
			if (transform != null) {
				List<Predicate> tPredicates = new ArrayList<Predicate>();
				List<Object> tObjects = transform.getReferObjs();
				for (Object tObject : tObjects) {
					if (tObject instanceof Predicate) {
						tPredicates.add((Predicate) tObject);
					}
				}

				setInColumn(tPredicates, inColumnMap, resultMap, rgType, false,
						null);
			}

		}
		return result;
	}

	/**
	 * Copies each predicate's input column into resultMap under the key for the group type and
	 * reports false only for a delivery-key column where no predicate gave a usable value.
	 */
	private static boolean setInColumn(List<Predicate> columnPres,
			Map<String, InColumn> inColumnMap,
			Map<String, InColumn> resultMap, RGType rgType,
			boolean isDeliveryKey, ColumnMapping cm) {
		String key;
		InColumn inColumn;
		boolean isSuccess = false;
		boolean result = true;
		if (columnPres.size() != 0) {
			for (Predicate columnPre : columnPres) {
				key = null;
				if (RGType.DATASERVICE == rgType) {
					key = columnPre.getXPath();
				} else if (RGType.DB == rgType) {
					key = columnPre.getColumn();
				}
				if (key != null) {
					// A key already present is reused; a key missing from the input row still
					// stores null in resultMap.
					inColumn = resultMap.get(key);
					if (inColumn == null) {
						inColumn = inColumnMap.get(key);
						resultMap.put(key, inColumn);
					}
					if (!isDeliveryKey) {
						continue;
					}

					// And binds tighter than or, so a nullable column passes at once, otherwise
					// the column must exist with a non-empty value; one passing predicate is
					// enough for the whole column.
					if (cm.isNullable()
							|| (inColumn != null)
							&& (inColumn.getValue() != null)
							&& (inColumn.getValue().length() > 0)) {
						isSuccess = true;
					}

				} else {
					// no key: a default value counts as success
					if (cm != null && cm.getDefaultValue() != null) {
						isSuccess = true;
					}
				}

			}
		} else {
			// A column with no predicates counts as satisfied, so it never blocks the row.
			isSuccess = true;
		}
		if (isDeliveryKey && !isSuccess) {
			result = false;
		}
		return result;
	}

	/**
	 * Returns null for a null mapping or one with no columns, otherwise only the columns whose
	 * runtime class is a lookup column mapping.
	 */
	public static List<LookupColumnMapping> getLookupColumnsFromTableMapping(
			TableMapping tm) {
		List<LookupColumnMapping> result = null;
		if (tm == null) {
			return result;
		}
		List<ColumnMapping> columns = tm.getColumnMappings();
		if (columns.size() <= 0) {
			return result;
		}
		result = new ArrayList<LookupColumnMapping>();
		for (ColumnMapping column : columns) {
			if (column instanceof LookupColumnMapping) {
				result.add((LookupColumnMapping) column);
			}
		}

		return result;
	}

	// get the predicate key in the InColumn Map according to the rg type
	public static String getPredicate(Predicate predicate, RGType type) {
		String result = null;
		if (predicate == null || type == null) {
			return result;
		}
		if (RGType.DATASERVICE == type) {
			result = predicate.getXPath();
		} else if (RGType.DB == type) {
			result = predicate.getColumn();
		}
		return result;
	}

	/**
	 * Resolves the key with getPredicate, so for a group type other than data service or DB the
	 * key is null and the value comes from whatever the map stores under null.
	 */
	public static String getValueFromInColumnMap(Predicate predicate,
			Map<String, InColumn> inColumnMap, RGType type) {
		String result = null;
		if (predicate == null || inColumnMap == null) {
			return result;
		}

		String preKey = getPredicate(predicate, type);
		InColumn inColumn = inColumnMap.get(preKey);
		if (inColumn != null) {
			result = inColumn.getValue();
		}
		return result;
	}
	
	/**
	 * Only groups whose base group has the fixed name in the test qualify, and the host is
	 * compared without case against the value StringUtil.getAppWholeURL derives from the group
	 * URL.
	 */
	public static ResourceGroup getJTSResourceGroupByHost(List<ResourceGroup> rgs, String hostApp) {
		ResourceGroup result = null;
		if (rgs == null || hostApp == null) {
			return result;
		}
		for (ResourceGroup tempRg : rgs) {
			BaseResourceGroup tempBRG = tempRg.getBaseResourceGroup();
			if (tempBRG == null || !"JFSBaseResourceGroup".equals(tempBRG.getName())) {
				
				continue;
			}
			String jtsHostApp = StringUtil.getAppWholeURL(tempRg.getURL());
			if (jtsHostApp != null && jtsHostApp.equalsIgnoreCase(hostApp)) {
				result = tempRg;
				break;
			}
		}
		return result;
	}
	
	/**
	 * For each local transformation whose statement is getparameter, ignoring case, with exactly
	 * one reference, that reference is read as a parameter name and its thread-local value becomes
	 * the column default.
	 */
	public static void setParameterValues(TableMapping table, ResourceGroup rg) {
		if (table == null || rg == null || rg.getThreadLocalParameters().size() == 0) {
			return;
		}
		String defaultValue;
		List<ColumnMapping> columns = table.getColumnMappings();
		for (ColumnMapping column : columns) {
			Transformation transform = column.getTransformation();
			if (transform != null && TransformType.LOCAL == transform.getType()) {
				String statement = transform.getStatement();
				if ("getparameter".equalsIgnoreCase(statement)) {
					List<Object> referObjs = transform.getReferObjs();
					String paraName = null;
					defaultValue = null;
					// The reference is cast to String, so any other object type throws
					// ClassCastException; a parameter not found leaves the column's existing
					// default in place.
					if (referObjs != null && referObjs.size() ==1) {
						paraName = (String) referObjs.get(0);
						Object value = getParamValueByName(rg.getThreadLocalParameters(), paraName);
						if (value != null) {
							defaultValue = value.toString();
							column.setDefaultValue(defaultValue);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Picks each resource owning a dimension table whose depended table belongs to another
	 * resource that is either in the same list or running by name; each resource is added at most
	 * once.
	 */
	public static List<ResourceInfo> getDependedResourcesList(List<ResourceInfo> resources,List<ResourceInfo> wholeResources, Set<String> runningResources) {
		List<ResourceInfo> result = null;
		if (resources == null || resources.size() == 0) {
			return result;
		}
		result = new ArrayList<ResourceInfo>();
		List<TableMapping> tables;
		ResourceInfo containedResource;
		for (ResourceInfo resource : resources) {
			tables = resource.getTableMappings();
			if (tables != null) {
				for (TableMapping table : tables) {
					if (table instanceof DimensionTableMapping) {
						TableMapping dimenTable = ((DimensionTableMapping)table).getDependedTableMapping();
						containedResource = getContainedResource(wholeResources, dimenTable);
						if (containedResource != null && containedResource != resource && (resources.contains(containedResource) || (runningResources != null && runningResources.contains(containedResource.getName()))) && !result.contains(resource)) {
							result.add(resource);
						}
					}
				}
			}
		}
		return result;
	}
	
	
	/**
	 * An empty version on either side allows the run; otherwise the group version must start with
	 * one of the comma-separated entries, so 3.0.1 against 2.0, 3.0 matches on 3.0.
	 */
	public static boolean canRun(String resourceGroupVersion, String version) {
		if (resourceGroupVersion == null || resourceGroupVersion.trim().length() == 0 || version == null || version.trim().length() == 0) {
			return true;
		}
		boolean containSupportedVersion = false;
		String[] versions = version.split(",");
		resourceGroupVersion = resourceGroupVersion.trim();
		for (String v : versions) {
			if (v != null && v.trim().length() != 0) {
				v = v.trim();
				if (resourceGroupVersion.startsWith(v)) {
					containSupportedVersion = true;
					break;
				}
			}
		}
		return containSupportedVersion;
	}
	
	/**
	 * Tables are matched by identity, not equals; the break leaves only the inner loop, so when
	 * several resources hold the same table the last one scanned is returned.
	 */
	private static ResourceInfo getContainedResource(List<ResourceInfo> resources, TableMapping table) {
		ResourceInfo result = null;
		if (resources == null || resources.size() == 0 || table == null) {
			return result;
		}
		List<TableMapping> tables;
		for (ResourceInfo resource : resources) {
			tables = resource.getTableMappings();
			if (tables != null) {
				for (TableMapping tempTable : tables) {
					if (tempTable == table) {
						result = resource;
						break;
					}
				}	
			}
		}
		return result;
	}
}
