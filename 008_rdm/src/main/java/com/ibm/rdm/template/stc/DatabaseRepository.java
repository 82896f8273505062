/*
 * Reads and writes the data behind a task's client-task grid through SQL: task parameters, tab and
 * column layout, selectable items, control attributes, helper objects, per-machine client values
 * and column positions. Each method builds SQL text by replacing placeholders such as %1 and %2
 * with the toid, parm id or tab name, then runs it through the SqlExecutor that StcEnvironment
 * supplies at call time, naming the class each result row is mapped to. The class has no fields,
 * so every call is independent and the only shared state is the environment's executor and the
 * database. getNotebookGridList is the main read path: it fetches tab keys, then the columns of
 * each tab with their reflectively created controls and comparators, then the items for those
 * controls, and finally the reference column. Writes are collected as lists of statement strings
 * and handed to executeBatchUpdate, with a delete placed before the matching inserts so old rows
 * are replaced rather than duplicated.
 */
package com.ibm.rdm.template.stc;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TaskParamInfo;
import com.ibm.rdm.template.qualification.QualifierResult;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * This class accesses the data store for the data services required of the
 * template. It implements the InputRepository and OutputRepository
 * interfaces.
 */
public class DatabaseRepository implements 	InputRepository,
											OutputRepository,
											TaskCommonConstants,
											StcConstants,
											Serializable

{
	/**
	 * The executor is looked up on every call instead of being kept in a field, so a repository
	 * instance carries no executor reference and always uses the one the environment currently
	 * holds.
	 */
	private final SqlExecutor getSqlExecutor()
	{
		RdmDebug.entryExit("DatabaseRepository.getSqlExecutor()");
		return StcEnvironment.instance().getSqlExecutor();
	}

	/**
	 * The class name tells the executor which type each returned row becomes, so the caller casts
	 * list elements to that same class.
	 */
	public List executeQuery(String query, String className) throws SqlExecutorException
	{
		RdmDebug.entryExit("DatabaseRepository.executeQuery()");
		return getSqlExecutor().executeQuery(query, className);
	}
	
	/**
	 * Retrieves the parameter values for a given task
	 * 
	 * @param toid
	 *            - toid of the task whose parameter values will be retrieved
	 * @return array of the parameter ids and values of the given task
	 * @throws SqlExecutorException
	 */
	public TaskParmValueResult[] getParmValuesByTask(long toid) throws SqlExecutorException
	{

		RdmDebug.entry("DatabaseRepository.getParmValuesByTask()");
		// The toid is written into the SQL as its decimal text; for example toid 42 gives "SELECT
		// ParmId, TaskValue FROM TaskParameter WHERE Toid = 42".
		String queryParmIds = RdmUtil.substituteSubstring(
				"SELECT ParmId, TaskValue" + " FROM TaskParameter" + " WHERE Toid = %1", "%1",
				String.valueOf(toid));

		List taskParmValueResultList = executeQuery(queryParmIds, TaskParmValueResult.class.getName());

		// The array is sized from the list and filled by toArray, so it has one element per row
		// and is empty when the task has no parameter rows.
		TaskParmValueResult[] taskParmValueResults = new TaskParmValueResult[taskParmValueResultList
				.size()];
		taskParmValueResultList.toArray(taskParmValueResults);

		RdmDebug.exit("DatabaseRepository.getParmValuesByTask()");
		return taskParmValueResults;
	}

	/**
	 * Retrieves the valid parameter id's for a given task
	 * 
	 * @param toid
	 *            - toid of the task whose parameters will be retrieved
	 * @return array of all parameter ids which could be assigned for the given
	 *         task
	 * @throws SqlExecutorException
	 */
	public ColumnResult[] getParmIdsFromParmNamesByToid(long toid) throws SqlExecutorException
	{

		RdmDebug.entry("DatabaseRepository.getParmIdsFromParmNamesByToid()");
		// The task's template is reached through TaskGeneral, so the result lists the parameters
		// the template defines, not the ones the task has values for; only parm ids above 0 are
		// returned, in ascending id order.
		String queryParmNames = RdmUtil.substituteSubstring(
				"SELECT TemplateParameter.ParmId," + " TemplateParameter.ParmName, "
						+ " TemplateParameter.ReadOnly " + " FROM TemplateParameter, TaskGeneral "
						+ " WHERE TaskGeneral.Toid = %1" + " AND TaskGeneral.TemplateId = TemplateParameter.TemplateId"
						+ " AND TemplateParameter.ParmId > 0 " + " ORDER BY ParmId", "%1",
				String.valueOf(toid));
		List columnResultList = executeQuery(queryParmNames, ColumnResult.class
				.getName());

		ColumnResult[] columnResults = new ColumnResult[columnResultList.size()];
		columnResultList.toArray(columnResults);

		RdmDebug.exit("DatabaseRepository.getParmIdsFromParmNamesByToid()");
		return columnResults;
	}

	/**
	 * Retrieves the moid for each client assigned to the given task
	 * 
	 * 
	 * @param toid
	 *            toid of the task
	 * @return array of moid's associated with the given toid
	 * @throws SqlExecutorException
	 */
	public long[] getClientMachinesByToid(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getClientMachinesByToid()");
		long[] moids = null;
		// DISTINCT yields each machine once even though a machine has one row per parameter; rows
		// with ParmId 2000003 and rows with Moid 0 are left out, and moids come back in ascending
		// order.
		String moidQuery = RdmUtil.substituteSubstring(
				"SELECT DISTINCT Moid FROM StcClientTaskData"
						+ " WHERE Toid = %1 AND ParmId <> 2000003 AND Moid <> 0"
						+ "  ORDER BY Moid", "%1", String
						.valueOf(toid));
		List resultList = executeQuery(moidQuery, LongResult.class
				.getName());

		// A null or empty result becomes a zero-length array, so callers never receive null from
		// this method.
		if ((resultList != null) && (resultList.size() > 0))
		{
			moids = new long[resultList.size()];
			for (int i = 0; i < moids.length; i++)
			{
				moids[i] = ((LongResult) resultList.get(i)).getResult();
			}
		}
		else
		{
			moids = new long[0];
		}
		RdmDebug.exit("DatabaseRepository.getClientMachinesByToid()");
		return moids;
	}

	/**
	 * Gets the general info for the given task.
	 * 
	 * @param toid
	 * @return List of TaskGeneralInfo
	 */
	public List getTaskGeneralInfoByToid(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getTaskGeneralInfoByToid()");
		String query = "SELECT toid, templateId, taskDescription, bSkipSTCGrid, "
				+ "taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, ClientFailQDialogSetting, builtIn "
				+ "FROM taskGeneral WHERE toid = %1";
		// sqlSubstituteSubstring is used here, while most other queries in this class use
		// substituteSubstring; only the toid is substituted.
		query = RdmUtil.sqlSubstituteSubstring(query, "%1", String.valueOf(toid));
		List results = executeQuery(query, TaskGeneralInfo.class
				.getName());
		// When rows exist the executor's own list is returned; otherwise a new empty ArrayList, so
		// the result is never null.
		if(results != null && results.size() > 0)
		{
			RdmDebug.exit("DatabaseRepository.getTaskGeneralInfoByToid()");
			return results;
		}
		RdmDebug.exit("DatabaseRepository.getTaskGeneralInfoByToid()");
		return new ArrayList();
	}
	
	/**
	 * Builds the grids of all tabs of the given task with their columns and
	 * column items.
	 */
	public NotebookGridList getNotebookGridList(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getNotebookGridList()");
		NotebookGridList gridList = new NotebookGridList();

		// Tab keys come back in TabPosition order, which becomes the order of the grids.
		String[] tabKeys = getTabKeysByTask(toid);
		// If no tabs were found, display only one tab with the general tab
		// name.
		if (tabKeys.length == 0)
		{
			// With no tab rows a single "General" tab is used, and its columns are then looked up
			// under that tab name like any other tab, so it only gets columns if the template has
			// a tab stored under that name.
			tabKeys = new String[1];
			tabKeys[0] = "General";
		}
		// For each tab, create a GridColumnList with all the columns which
		// are assigned to the tab.
		for (int i = 0; i < tabKeys.length; i++)
		{
			// One GridColumnList is built per tab key, holding that tab's columns in query order
			// and carrying the tab key as its name key.
			GridColumnList colList = new GridColumnList();
			Column[] cols = getColumnInfoByTab(toid, tabKeys[i]);
			for (int j = 0; j < cols.length; j++)
			{
				colList.addColumn(cols[j]);
			}
			colList.setNameKey(tabKeys[i]);
			RdmDebug.debug("Getting non-localized name of tab key" + tabKeys[i]);
			gridList.addGrid(colList);
		}

		// Items are fetched for all parameters of the task in one query and each is attached to
		// the column with the same parm id; items whose parm id matches no column in any grid are
		// skipped.
		ParmItem[] items = getParmItemsByToid(toid);
		for (int i = 0; i < items.length; i++)
		{
			ParmItem item = items[i];
			Column col = gridList.findColumnByParmId(item.getParmId());
			if (col != null)
			{
				// The selector value is passed with each item, so a column whose control depends
				// on another parameter can offer different items per selector value.
				col.getControl().addItem(item.getSelectorValue(), item.getItem());
			}
		}

		// The reference column is set last; when the task has no stored reference column it
		// becomes 2000001.
		gridList.setRefColumnParmId(getRefColumnByTask(toid));

		RdmDebug.exit("DatabaseRepository.getNotebookGridList()");
		return gridList;
	}

	/**
	 * Does nothing in this repository.
	 * 
	 * @param toid
	 *            toid of the task the clients would be added to
	 * @param newMachines
	 *            List of ClientMachine objects
	 */
	public void addClientMachinesToTask(long toid, ClientMachine[] newMachines)
	{
	}

	/**
	 * Does nothing in this repository.
	 * 
	 * @param toid
	 *            toid of the task the clients would be removed from
	 * @param rmMachines
	 *            List of Client objects
	 */
	public void removeClientMachinesFromTask(long toid, ClientMachine[] rmMachines)
	{
	}

	/**
	 * Retrieves the tab keys for all available tabs for a specified toid.
	 * 
	 * @param toid
	 * @return non-Localized tab names
	 */
	private final String[] getTabKeysByTask(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getTabKeysByTask()");
		// The key returned for each tab is its TabName_nls value, which later selects the tab's
		// columns by exact match.
		String queryTabKeys = RdmUtil
				.substituteSubstring(
						"SELECT StcTabByTemplate.TabName_nls, StcTabByTemplate.TabPosition"
								+ " FROM StcTabByTemplate, TaskGeneral"
								+ " WHERE StcTabByTemplate.TemplateId = TaskGeneral.TemplateId "
								+ " AND TaskGeneral.Toid = %1" + " ORDER BY TabPosition", "%1",
						String.valueOf(toid));
		List tabKeyResultList = executeQuery(queryTabKeys, TabPosition.class
				.getName());

		String[] tabKeys = new String[tabKeyResultList.size()];
		for (int i = 0; i < tabKeyResultList.size(); i++)
		{
			TabPosition tabPos = (TabPosition) tabKeyResultList.get(i);

			// intern returns the JVM's pooled instance of the tab key, so equal keys share one
			// String object.
			tabKeys[i] = tabPos.getTab().intern();
			RdmDebug.debug("Tab(" + i + "): " + tabKeys[i]);
		}

		RdmDebug.exit("DatabaseRepository.getTabKeysByTask()");
		return tabKeys;
	}

	/**
	 * Retrieves the columns of the given tab for a specified toid.
	 * 
	 * @param toid
	 * @param tabName
	 * @return columns of the tab
	 */
	private final Column[] getColumnInfoByTab(long toid, String tabName) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getColumnInfoByTab()");
		// The inner call fills the toid placeholder and the outer call the tab name, which ends up
		// inside quotes in the SQL; parameters whose TaskColumnNumber is -1 are excluded, so such
		// parameters get no column.
		String queryColumnInfo = RdmUtil
				.substituteSubstring(
						RdmUtil
								.substituteSubstring(
										"SELECT StcColumn.ParmId, TemplateParameter.ParmName, CON.ControlClassName, "
												+ "    COM.ComparatorClassName, StcColumn.SelectorParmId,"
												+ " TemplateParameter.ReadOnly"
												+ " FROM TaskGeneral, StcTabByTemplate, TaskParameter, TemplateParameter, StcColumn, StcControlClass AS CON, StcComparatorClass AS COM "
												+ " WHERE TaskGeneral.Toid = %1"
												+ "    AND TemplateParameter.TemplateId = TaskGeneral.TemplateId"
												+ "    AND StcTabByTemplate.TabName_nls = '%2' AND StcTabByTemplate.TemplateId = TaskGeneral.TemplateId"
												+ "    AND TemplateParameter.TemplateId = TaskGeneral.TemplateId AND TemplateParameter.TabId = StcTabByTemplate.TabId"
												+ "     AND StcColumn.TemplateId = TaskGeneral.TemplateId AND StcColumn.ParmId = TemplateParameter.ParmId"
												+ "     AND TaskParameter.Toid = %1 AND TaskParameter.ParmId = TemplateParameter.ParmId"
												+ "     AND CON.ControlClassId = StcColumn.ControlClassId AND COM.ComparatorClassId = StcColumn.ComparatorClassId"
												+ "    AND TaskParameter.TaskColumnNumber <> -1",
										"%1", String.valueOf(toid)), "%2", tabName);
		List columnResultList = executeQuery(queryColumnInfo, Parm.class
				.getName());
		Column[] columns = new Column[columnResultList.size()];
		for (int i = 0; i < columnResultList.size(); i++)
		{
			Parm parm = (Parm) columnResultList.get(i);
			// Each row becomes a Column keyed by parm id, with the interned parameter name and the
			// selector parm id that ties its items to another parameter's value.
			Column col = new Column(parm.getParmId(), parm.getParmName().intern());
			col.setSelectorParmId(parm.getSelectorParmId());
			// Only a ReadOnly value of 1 marks the column read-only; any other value leaves the
			// column's default.
			if (parm.getReadOnly() == 1)
			{
				col.setReadOnly(true);
			}
			try
			{
				// The control class is created by name through its no-argument constructor, then
				// every stored attribute of this parameter is applied before the control is
				// attached to the column.
				Control con = (Control) Class.forName(parm.getControlClassName()).newInstance();
				ParmControlAttribute[] attrs = getParmControlAttributes(toid, col.getParmId());
				for (int j = 0; j < attrs.length; j++)
				{
					ParmControlAttribute attr = attrs[j];
						if(attr != null )
						{
							con.setAttribute(attr.getAttributeKey(),attr.getAttributeValue());
						}
					
				}
				col.setControl(con);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				col.setControl(new TextFieldControl());
			}

			try
			{
				// The comparator is created the same way; if that fails, a StringComparator is
				// used, so every column always ends up with both a control and a comparator.
				col.setComparator((Comparator) Class.forName(parm.getComparatorClassName()).newInstance());
			}
			catch (Exception e)
			{
				e.printStackTrace();
				col.setComparator(new StringComparator());
			}
			columns[i] = col;
		}
		RdmDebug.exit("DatabaseRepository.getColumnInfoByTab()");
		return columns;

	}

	public ColumnPosition[] getColumnPositions(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getColumnPositions()");
		// Positions come from two tables: TaskParameter rows first, then TaskImage rows appended
		// to the same list, so the returned array lists parameter positions before image
		// positions; rows with a null TaskColumnNumber are left out.
		String query = RdmUtil.substituteSubstring(
				"SELECT ParmId, TaskColumnNumber" + " FROM TaskParameter" + " WHERE Toid = %1"
						+ " AND TaskColumnNumber IS NOT NULL", "%1", String.valueOf(toid));
		List columnPositions = executeQuery(query, ColumnPosition.class
				.getName());
		String queryForImage = RdmUtil.substituteSubstring(
				"SELECT ParmId, TaskColumnNumber" + " FROM TaskImage" + " WHERE Toid = %1"
						+ " AND TaskColumnNumber IS NOT NULL", "%1", String.valueOf(toid));
		List columnPositionsForImage = executeQuery(queryForImage,
				ColumnPosition.class.getName());

		// The image rows are added into the list the executor returned, so that list must accept
		// additions.
		for (Iterator iter = columnPositionsForImage.iterator(); iter.hasNext();)
		{
			columnPositions.add(iter.next());

		}
		ColumnPosition[] positions = new ColumnPosition[columnPositions.size()];
		columnPositions.toArray(positions);

		RdmDebug.exit("DatabaseRepository.getColumnPositions()");
		return positions;
	}

	private final ParmItem[] getParmItemsByToid(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getParmItemsByToid()");
		// The toid fills both placeholders, so items are limited to this task's parameters and to
		// the template the task uses; rows are ordered by Item, which is the order controls
		// receive them.
		String query = "SELECT TaskParameter.ParmId, StcParmItem.SelectorParmValue, StcParmItem.Item"
				+ " FROM TaskGeneral, TaskParameter, StcParmItem"
				+ " WHERE TaskGeneral.Toid = %1"
				+ "     AND TaskParameter.Toid = %1"
				+ "     AND StcParmItem.TemplateId = TaskGeneral.TemplateID "
				+ "     AND StcParmItem.ParmId = TaskParameter.ParmId" + " ORDER BY Item";
		query = RdmUtil.substituteSubstring(query, "%1", String.valueOf(toid));

		List parmItems = executeQuery(query, ParmItem.class
				.getName());
		ParmItem[] items = new ParmItem[parmItems.size()];
		parmItems.toArray(items);

		RdmDebug.exit("DatabaseRepository.getParmItemsByToid()");
		return items;
	}

	public ParmItem[] getParmItemsByParmId(long toid, int parmId) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getParmItemsByParmId()");
		// Unlike getParmItemsByToid this lists items for one parameter without reading
		// TaskParameter, and has no ORDER BY, so item order is whatever the database returns.
		String query = "SELECT ParmId, SelectorParmValue, Item"
				+ " FROM TaskGeneral, StcParmItem"
				+ " WHERE TaskGeneral.Toid = %1" + "    AND StcParmItem.TemplateId = TaskGeneral.TemplateId"
				+ " AND StcParmItem.ParmId = %2";
		query = RdmUtil.substituteSubstring(query, "%1", String.valueOf(toid));
		query = RdmUtil.substituteSubstring(query, "%2", String.valueOf(parmId));
		List parmItems = executeQuery(query, ParmItem.class
				.getName());
		ParmItem[] items = new ParmItem[parmItems.size()];
		parmItems.toArray(items);
		RdmDebug.exit("DatabaseRepository.getParmItemsByParmId()");
		return items;
	}

	private final ParmControlAttribute[] getParmControlAttributes(long toid, int parmId) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getParmControlAttributes()");
		// Attributes are stored per template and parm id, so every task built from the same
		// template gets the same attributes for a given parameter.
		String query = RdmUtil.substituteSubstring(
				"SELECT AttributeKey, AttributeValue" + " FROM TaskGeneral, StcControlAttributeByParm"
						+ " WHERE TaskGeneral.Toid = %1"
						+ "     AND StcControlAttributeByParm.TemplateId = TaskGeneral.TemplateId "
						+ "     AND ParmId = %2", "%1", String.valueOf(toid));
		query = RdmUtil.substituteSubstring(query, "%2", String.valueOf(parmId));
		List attributes = executeQuery(query, ParmControlAttribute.class
				.getName());
		ParmControlAttribute[] attrs = new ParmControlAttribute[attributes.size()];
		attributes.toArray(attrs);

		RdmDebug.exit("DatabaseRepository.getParmControlAttributes()");
		return attrs;
	}

	private final int getRefColumnByTask(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getRefColumnByTask()");
		String query = RdmUtil.substituteSubstring(
				"SELECT ParmId FROM StcRefColumnByTask WHERE Toid = %1", "%1", String.valueOf
				(toid));
		List intList = executeQuery(query, IntResult.class
				.getName());
		// With no row the fixed value 2000001 is returned; with several rows only the first one
		// counts, while updateReferenceColumnByTask keeps at most one row per task.
		if (intList.size() < 1)
		{
			RdmDebug.exit("DatabaseRepository.getRefColumnByTask()");
			return 2000001;
		}
		RdmDebug.exit("DatabaseRepository.getRefColumnByTask()");
		return ( (IntResult) intList.get(0)).getResult();
	}

	/**
	 * Not implemented; always returns null.
	 */
	public ClientMachineAttribute[] getClientAttributesByKey(long toid, long[] moids)
	{
		RdmDebug.entryExit("DatabaseRepository.getClientAttributesByKey()");
		return null;
	}

	/**
	 * Joins the values into an IN list; for example "Moid" with {5, 7, 9} gives "Moid IN (5,7,9)".
	 * vals[0] is read before the loop, so the array must hold at least one value or an
	 * ArrayIndexOutOfBoundsException is thrown.
	 */
	private final String buildSqlInClause(String colName, long[] vals)
	{
		RdmDebug.entry("DatabaseRepository.buildSqlInClause()");
		StringBuffer buffer = new StringBuffer();
		buffer.append(colName + " IN (");
		buffer.append(vals[0]);
		for (int i = 1; i < vals.length; i++)
		{
			buffer.append(",");
			buffer.append(vals[i]);
		}
		buffer.append(")");
		RdmDebug.entry("DatabaseRepository.buildSqlInClause()");
		return buffer.toString();
	}

	/**
	 * Same as the long version, but the strings are appended as given with no quotes added, so
	 * text values must already be SQL literals; {"'a'", "'b'"} gives "Col IN ('a','b')". An empty
	 * array throws as well.
	 */
	private final String buildSqlInClause(String colName, String[] vals)
	{
		RdmDebug.entry("DatabaseRepository.buildSqlInClause()");
		StringBuffer buffer = new StringBuffer();
		buffer.append(colName + " IN (");
		buffer.append(vals[0]);
		for (int i = 1; i < vals.length; i++)
		{
			buffer.append(",");
			buffer.append(vals[i]);
		}
		buffer.append(")");
		RdmDebug.entry("DatabaseRepository.buildSqlInClause()");
		return buffer.toString();
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL
	 * literal.
	 */
	private static String escapeSqlLiteral(String value)
	{
		// Each single quote is doubled, so it's becomes it''s; null is returned unchanged, and
		// when that null is concatenated into a statement it is written as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * @see com.ibm.rdm.template.stc.InputRepository#getHelperObjects(long)
	 */
	public StcHelper[] getHelperObjects(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getHelperObjects()");
		// The task's template names a helper class; one helper is created per returned row.
		String query = "SELECT TaskGeneral.Toid, Template.StcHelperClassName"
				+ " FROM TaskGeneral, Template" + " WHERE TaskGeneral.Toid = %1"
				+ "     AND Template.TemplateId = TaskGeneral.TemplateId";
		query = RdmUtil.substituteSubstring(query, "%1", String.valueOf(toid));
		List helperObjects = executeQuery(query, QualifierResult.class
				.getName());
		StcHelper[] helpers = new StcHelper[helperObjects.size()];
		for (int i = 0; i < helperObjects.size(); i++)
		{
			QualifierResult qr = (QualifierResult) helperObjects.get(i);
			StcHelper helper = null;
			try
			{
				// Each helper is created through its no-argument constructor and receives the toid
				// before it is stored.
				helper = (StcHelper) Class.forName(qr.getClassName()).newInstance();
				helper.setToid(toid);
				RdmDebug.debug("Setting toid of helpers to " + toid);
				helpers[i] = helper;
			}
			catch (Exception e)
			{
				// A row whose class cannot be loaded, created or cast to StcHelper leaves a null
				// element, so the array keeps one slot per row and callers must allow null
				// entries.
				e.printStackTrace();
			}
		}
		RdmDebug.exit("DatabaseRepository.getHelperObjects()");
		return helpers;
	}

	/**
	 * @see com.ibm.rdm.template.stc.OutputRepository#updateClientMachinesByTask(long,
	 *      com.ibm.rdm.template.stc.ClientMachineAttribute[])
	 */
	public void updateClientMachinesByTask(long toid, ClientMachineAttribute[] machines) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.updateClientMachinesByTask()");
		// The attribute array is first grouped into ClientMachine objects by ClientMachineFactory,
		// then the private overload writes their rows.
		updateClientMachinesByTask(toid, new ClientMachineFactory().buildClientMachines(machines));
		RdmDebug.exit("DatabaseRepository.updateClientMachinesByTask()");

	}

	/**
	 * Replaces the reference column of the given task.
	 */
	public void updateReferenceColumnByTask(long toid, int parmId) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.updateReferenceColumnByTask()");

		// The delete and the insert go out in one batch with the delete first, so the task ends
		// with a single reference row; toid 42 and parmId 7 give "DELETE FROM StcClientTaskData...
		// WHERE Toid = 42" style text followed by "INSERT INTO StcRefColumnByTask(Toid,
		// ParmId)VALUES (42,7)".
		List batchUpdates = new ArrayList();
		batchUpdates.add("DELETE FROM StcRefColumnByTask WHERE Toid = " + String.valueOf(toid));
		String insertStatement = "INSERT INTO StcRefColumnByTask(Toid, ParmId)" + "VALUES (" + String.valueOf(toid)
				+ ',' + parmId + ')';
		batchUpdates.add(insertStatement);
		String[] batchArray = new String[batchUpdates.size()];
		batchUpdates.toArray(batchArray);
		getSqlExecutor().executeBatchUpdate(batchArray);
		RdmDebug.exit("DatabaseRepository.updateReferenceColumnByTask()");
	}

	/**
	 * Updates the StcClientTaskData table with the given information
	 * 
	 * @param toid
	 * @param machines
	 */
	private final void updateClientMachinesByTask(long toid,
			ClientMachine[] machines)
			throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.updateClientMachinesByTask()");
		// For each machine all its rows for this task are deleted and then one row is inserted per
		// parameter it carries; a machine with two parameters adds three statements. The delete
		// must precede that machine's inserts in the batch, otherwise it would remove the rows
		// just written.
		List batchUpdates = new ArrayList();
		for (int i = 0; i < machines.length; i++)
		{
			ClientMachine machine = machines[i];
			// Following (Delete) statement cleans up old client data. This
			// assumes that a client record will come through to data class
			// with all parms
			String clientDelete = "DELETE FROM StcClientTaskData WHERE Toid = " + String.valueOf(toid)
					+ " AND Moid = " + String.valueOf(machine.getMoid());
			batchUpdates.add(clientDelete);
			ClientMachineAttribute[] clientParms = machine.getClientParameters();
			for (int parmIndex = 0; parmIndex < clientParms.length; parmIndex++)
			{
				// Insert client data for each parameter
				int parm = clientParms[parmIndex].getParmId();
				String value = clientParms[parmIndex].getValue();
				// Values are quoted and have quotes doubled by escapeSqlLiteral; a null value is
				// stored as the text 'null'.
				String insertStatement = "INSERT INTO StcClientTaskData (Toid, Moid, ParmId, ParmValue) VALUES ("
						+ String.valueOf(toid) + ',' + String.valueOf(machine.getMoid()) + ',' + parm + ", '"
						+ escapeSqlLiteral(value) + "')";
				batchUpdates.add(insertStatement);
				RdmDebug.debug("In DatabaseRepository updateClientMachinesByTask");
				RdmDebug.debug("Inserting toid of " + String.valueOf(toid) + "*** Moid of "
						+ String.valueOf(machine.getMoid()) + "***ParmId of " + parm + "***Value of " + value);
			}

		}
		String[] batchArray = new String[batchUpdates.size()];
		batchUpdates.toArray(batchArray);
		// The whole batch is sent at once; an empty machines array still sends an empty batch.
		getSqlExecutor().executeBatchUpdate(batchArray);
		RdmDebug.exit("DatabaseRepository.updateClientMachinesByTask()");
	}

	/**
	 * Deletes the rows of the given task with the given moids from the
	 * StcClientTaskData table
	 * 
	 * @param toid
	 * @param moids
	 */
	public void deleteClientMachineData(long toid, long[] moids) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.deleteClientMachineData()");
		// moids is turned into an IN list, so it must hold at least one moid; every
		// StcClientTaskData row of this task for those machines is removed, whatever its ParmId.
		String statement = "DELETE FROM StcClientTaskData WHERE Toid = " + String.valueOf(toid) + " AND "
				+ buildSqlInClause("Moid", moids);

		getSqlExecutor().executeUpdate(statement);
		RdmDebug.exit("DatabaseRepository.deleteClientMachineData()");
	}

	/*
	 * Gets the templateId for the given toid, or -1 if none is found. This is
	 * a helper function for getTaskParamInfo
	 */
	private final int getTemplateIdFromToid(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getTemplateIdFromToid()");
		// Only the first row counts; -1 is returned when the toid has no TaskGeneral row.
		String query = RdmUtil.substituteSubstring("SELECT TemplateId from TaskGeneral where Toid = %1",
				"%1", String.valueOf(toid));
		
		SqlExecutor executor = getSqlExecutor();
		List templateList = executor.executeQuery(query,IntResult.class.getName());
		if (templateList != null && templateList.size() > 0)
		{
			RdmDebug.exit("DatabaseRepository.getTemplateIdFromToid()");
			return ( (IntResult) templateList.get(0)).getResult();
		}
		RdmDebug.exit("DatabaseRepository.getTemplateIdFromToid()");
		return -1;

	}

	/*
	 * Returns the TaskParamInfo objects of the given task.
	 */
	public TaskParamInfo[] getTaskParamInfo(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getTaskParamInfo()");
		// If the toid is unknown the template id is -1, and the join then matches only template
		// parameters stored under -1, so normally an empty array results.
		int templateId = getTemplateIdFromToid(toid);
		String query = "SELECT taskParameter.parmId, templateParameter.parmName, taskParameter.taskValue, "
				+ "taskParameter.taskColumnNumber FROM taskParameter, templateParameter "
				+ "WHERE (taskParameter.toid = %1 and taskParameter.parmId = templateParameter.parmId "
				+ "and templateParameter.templateId = %2) ORDER BY templateParameter.parmId";
		query = RdmUtil.sqlSubstituteSubstring(query, "%1", String.valueOf(toid));
		query = RdmUtil.sqlSubstituteSubstring(query, "%2", String.valueOf(templateId));
		
		SqlExecutor executor = getSqlExecutor();
		List taskParamInfoList = executor.executeQuery(query, TaskParamInfo.class.getName());
		// A null or empty result becomes a zero-length array, never null.
		if (taskParamInfoList != null && taskParamInfoList.size() > 0)
		{
			TaskParamInfo[] taskParmInfoArray = new TaskParamInfo[taskParamInfoList.size()];
			taskParamInfoList.toArray(taskParmInfoArray);
			RdmDebug.exit("DatabaseRepository.getTaskParamInfo()");
			return taskParmInfoArray;
		}

		RdmDebug.exit("DatabaseRepository.getTaskParamInfo()");
		return new TaskParamInfo[0];
	}

	/*
	 * Builds the statements to rewrite the taskParameter rows of the given
	 * toid; the statements are not executed.
	 */
	public void updateColumnPositionByTask(long toid, TaskParamInfo[] taskParamInfo) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.updateColumnPositionByTask()");
		List batchUpdates = new ArrayList();

		String deleteStatement = RdmUtil.sqlSubstituteSubstring(
				"DELETE from taskParameter WHERE taskParameter.toid = %1",
				"%1", String.valueOf(toid));

		batchUpdates.add(deleteStatement);
		String insertStatement = null;

		for (int parmCount = 0; parmCount < taskParamInfo.length; parmCount++)
		{
			// The INSERT lists no column names, so its four values map to taskParameter's columns
			// in table order: toid, parm id, quoted task value and column number.
			insertStatement = RdmUtil.sqlSubstituteSubstring(RdmUtil.sqlSubstituteSubstring(RdmUtil
					.sqlSubstituteSubstring(RdmUtil.sqlSubstituteSubstring("INSERT INTO taskParameter VALUES ( %1,  %2,  '%3',  %4)", "%1", String.valueOf(toid)),
							"%2", String.valueOf(taskParamInfo[parmCount].getParmId())),
					"%3", String.valueOf(taskParamInfo[parmCount].getTaskValue())),
					"%4", String.valueOf(taskParamInfo[parmCount].getTaskColumnNumber()));
		}
	}

	/* Updates the value of the parameter for each given Moid by deleting
	 * the existing value and inserting the new one.
	 */

	public void updateParameterValueForAMoid(long toid, ClientMachine[] clientMachine, int parmId)
			throws SqlExecutorException
	{
			
		RdmDebug.entry("DatabaseRepository.updateParameterValueForAMoid()");
		List batchUpdates = new ArrayList();
		
		// Only the one given parameter is replaced per machine: its row is deleted and the
		// machine's current value for parmId is inserted, leaving the machine's other parameter
		// rows untouched, unlike the private updateClientMachinesByTask.
		for (int i = 0; i < clientMachine.length; i++)
		{
			ClientMachine machine = clientMachine[i];
			// If getParameter returns null for this parm id, escapeSqlLiteral keeps it null and
			// the inserted value becomes the text 'null'.
			String recoverableQ = machine.getParameter(parmId);
		
			String clientDelete = "DELETE FROM StcClientTaskData WHERE Toid = " + String.valueOf(toid)
					+ " AND Moid = " + String.valueOf(machine.getMoid()) + " AND ParmId = " +parmId;
			
			batchUpdates.add(clientDelete);
			
			String insertStatement = "INSERT INTO StcClientTaskData (Toid, Moid, ParmId, ParmValue) VALUES ("
			+ String.valueOf(toid) + ',' + String.valueOf(machine.getMoid()) + ',' + parmId + ", '"
			+ escapeSqlLiteral(recoverableQ) + "')";
			batchUpdates.add(insertStatement);
			
			RdmDebug.debug("In DatabaseRepository updateParameterValueForAMoid");
			RdmDebug.debug("Inserting toid of " + String.valueOf(toid) + "*** Moid of "
					+ String.valueOf(machine.getMoid()) + "***ParmId of " + parmId + "***Value of " + recoverableQ);
			
		}
		String[] batchArray = new String[batchUpdates.size()];
		batchUpdates.toArray(batchArray);
		getSqlExecutor().executeBatchUpdate(batchArray);
		RdmDebug.exit("DatabaseRepository.updateParameterValueForAMoid()");
}



	/*
	 * Updates the column positions of the parameters of the given task in
	 * the TaskParameter table.
	 */

	public void updateColumnPositionInTaskParameterByTask(long toid, TaskParamInfo[] taskParamInfo)
			throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.updateColumnPositionInTaskParameterByTask()");

		List batchUpdates = new ArrayList();
		String updateStatement = null;
		// One UPDATE per entry; for toid 42, parmId 5 and column number 3 the statement reads
		// "UPDATE TaskParameter SET TaskColumnNumber = 3 WHERE toid = 42 and parmId = 5".
		// Parameters not in the array keep their positions, and no row is inserted when none
		// matches.
		for (int parmCount=0; parmCount< taskParamInfo.length;parmCount++)
		{
			int parmId = taskParamInfo[parmCount].getParmId();
			updateStatement = RdmUtil.sqlSubstituteSubstring(RdmUtil.sqlSubstituteSubstring(RdmUtil.sqlSubstituteSubstring(
					"UPDATE TaskParameter SET  TaskColumnNumber = %1  WHERE toid = %2  and parmId = %3 ",
					"%1", String.valueOf(taskParamInfo[parmCount].getTaskColumnNumber())),
					"%2", String.valueOf(toid)),
						"%3", String.valueOf(parmId));
		batchUpdates.add(updateStatement);
		}
		String[] batchArray = new String[batchUpdates.size()];
		batchUpdates.toArray(batchArray);
		getSqlExecutor().executeBatchUpdate(batchArray);
		RdmDebug.exit("DatabaseRepository.updateColumnPositionInTaskParameterByTask()");

	}

	/*
	 * Updates the column positions of the parameters of the given task in
	 * the TaskImage table.
	 */

	public void updateColumnPositionInTaskImageByTask(long toid, TaskImageResult[] taskImageResult)	
			throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.updateColumnPositionByTask()");

		List batchUpdates = new ArrayList();
		String updateStatement = null;
		// Same pattern as the TaskParameter version, but against TaskImage and taking the position
		// from getTaskColPos.
		for (int countImages=0; countImages< taskImageResult.length;countImages++)
			{
				int parmId = taskImageResult[countImages].getParmId();
				updateStatement = RdmUtil.sqlSubstituteSubstring(RdmUtil.sqlSubstituteSubstring(RdmUtil
					.sqlSubstituteSubstring(
						"UPDATE TaskImage SET  TaskColumnNumber = %1  WHERE toid = %2  and parmId = %3 ", "%1", String.valueOf(taskImageResult[countImages].getTaskColPos())), 
							"%2", String.valueOf(toid)), "%3", String.valueOf(parmId));
			
				batchUpdates.add(updateStatement);	
			}
			String[] batchArray = new String[batchUpdates.size()];
			batchUpdates.toArray(batchArray);
			getSqlExecutor().executeBatchUpdate(batchArray);
		RdmDebug.exit("DatabaseRepository.updateColumnPositionByTask()");

	}

	public void updateColumnPositionByTask(long toid, ColumnPosition[] columnPositions)	
			throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.updateColumnPositionByTask()");

		List parmBatchUpdates = new ArrayList();
		List imageBatchUpdates = new ArrayList();
		String updateStatement = null;
		// Entries are split by their table flag into two batches so each table gets its own UPDATE
		// text while positions are read from one array.
		for (int countParms=0; countParms< columnPositions.length;countParms++)
			{
				int parmId = columnPositions[countParms].getParmId();
				int pos = columnPositions[countParms].getPosition();
				// Table 0 is TaskParameter, any other value is TaskImage
				if(columnPositions[countParms].getTable() == 0) {
					updateStatement = RdmUtil.sqlSubstituteSubstring(RdmUtil.sqlSubstituteSubstring(RdmUtil
						.sqlSubstituteSubstring(
							"UPDATE TaskParameter SET  TaskColumnNumber = %1  WHERE toid = %2  and parmId = %3 ",
							"%1", String.valueOf(pos)),
								"%2", String.valueOf(toid)),
									"%3", String.valueOf(parmId));
					parmBatchUpdates.add(updateStatement);	
					} else {
						updateStatement = RdmUtil.sqlSubstituteSubstring(RdmUtil.sqlSubstituteSubstring(RdmUtil
								.sqlSubstituteSubstring(
									"UPDATE TaskImage SET  TaskColumnNumber = %1  WHERE toid = %2  and parmId = %3 ",
									"%1", String.valueOf(pos)),
										"%2", String.valueOf(toid)),
											"%3", String.valueOf(parmId));
						imageBatchUpdates.add(updateStatement);	
					}
				
			}
				
	
		// The TaskParameter batch runs before the TaskImage batch, and each is sent even when
		// empty; if the first batch throws, the second is not sent.
		String[] parmBatchArray = new String[parmBatchUpdates.size()];
		parmBatchUpdates.toArray(parmBatchArray);
		getSqlExecutor().executeBatchUpdate(parmBatchArray);						
		
		String[] imageBatchArray = new String[imageBatchUpdates.size()];
		imageBatchUpdates.toArray(imageBatchArray);
		getSqlExecutor().executeBatchUpdate(imageBatchArray);	
		
		RdmDebug.exit("DatabaseRepository.updateColumnPositionByTask()");

	}

	/*
	 * Get information for System Image Parameters from TaskImage table
	 * 
	 */

	public TaskImageResult[] getTaskImageInfoByToid(long toid) throws SqlExecutorException
	{
		RdmDebug.entry("DatabaseRepository.getTaskImageInfoByToid()");

		// Only rows with a positive column number are returned, so images whose TaskColumnNumber
		// is 0 or negative are left out, while getColumnPositions keeps any non-null number.
		String query = "SELECT ParmId,  ImageId, TaskColumnNumber  FROM TaskImage  WHERE Toid = %1 AND TaskColumnNumber IS NOT NULL  "
			+ "AND TaskColumnNumber > 0";
		query = RdmUtil.substituteSubstring( query, "%1", String.valueOf(toid));

		SqlExecutor executor = getSqlExecutor();
		List listTaskImageResults = executor.executeQuery(query, TaskImageResult.class.getName());
		// A null or empty result falls through to a zero-length array, so callers never receive
		// null.
		if (listTaskImageResults != null && listTaskImageResults.size() != 0)
		{
			RdmDebug.debug( "Size of listTaskImageResults is " + listTaskImageResults.size());
			TaskImageResult[] taskImageResultArray = new TaskImageResult[listTaskImageResults.size()];
			listTaskImageResults.toArray(taskImageResultArray);
			RdmDebug.exit("DatabaseRepository.getTaskParamInfo()");
			return taskImageResultArray;
		}
		
		RdmDebug.debug( "Error occurred, returning empty list");
		RdmDebug.exit( "DatabaseRepository.getTaskImageInfoByToid()");
		return new TaskImageResult[0];
	}

	/**
	 * The constructor only traces; since the class has no fields, a new instance is ready to use
	 * at once and takes its executor from StcEnvironment on each call.
	 */
	public DatabaseRepository()
	{
		RdmDebug.entryExit("DatabaseRepository.DatabaseRepository()");
	}
}
