/*
 * Hands out the rows of a data query as IDataRow objects, reading either from a preloaded array or
 * from a live QueryFetchRows cursor. Construction stores the source, then builds one DataField per
 * column from the query's return types and the supplied names. Each row's values pass through
 * createRawDataList, which turns them into strings or nulls. All rows share one name-to-column
 * map, which is built on first use. toList and toDataRowArray drain the remaining rows and close
 * the result.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.internal.queryast.AstQuery;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.DataField;
import com.ibm.team.repository.common.model.ItemType;
import com.ibm.team.repository.common.model.RepositoryFactory;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataQueryResult  extends AbstractQueryResult implements IDataQueryResult {

	// Initialized at construction time.
	private List/*<DataField>*/ fDataFields= new ArrayList();
	
	/**
	 * One type code per column, in column order, taken from the AstQuery. The codes set each
	 * DataField's type and pick how createRawDataList converts each value.
	 */
	private int[] fParsedReturnTypes;
	// Built lazily when the first row is created.
	private Map/*<String -> Integer>*/ fNamesToPositions;
	
	public DataQueryResult(Object[] results, IDataQuery query, List<String> names){
		setData(results);
		initalize(query, names);
	}
	public DataQueryResult(QueryFetchRows results, IDataQuery query, List<String> names){
		setFetchRows(results);
		initalize(query, names);
	}

	/**
	 * In cursor mode the cursor is advanced once before the first read. After that, each call
	 * reads the current row, bumps the position and advances again, so hasFinished tells whether
	 * another row exists. Both modes throw once the rows run out.
	 */
	public IDataRow nextDataRow() throws TeamRepositoryException{		
		if (isUsingResultSet()) {
			if (!getFetchRows().hasStarted()) {
				// prime it
				getFetchRows().next();
			}
			if (getFetchRows().hasFinished()) {
				throw new TeamRepositoryException("No more elements available");
			}
			IDataRow r = createDataRow(getFetchRows().currentRow());
			posAndIncr();      // expect next to be called.
			getFetchRows().next();
			return r;
		} else {
			if (position()<end()) {
				return createDataRow(getRow(posAndIncr()));
			}
			throw new TeamRepositoryException("No more elements available");
		}
	}
	
	private void parsedReturnTypes(int[] returnTypes) {
		fParsedReturnTypes = returnTypes;
	}
	private int[] parsedReturnTypes() {
		return fParsedReturnTypes;
	}
	
	@Override
	public List toList() throws TeamRepositoryException{
		if(isClosed())
			throw new TeamRepositoryException("Query result has been closed.");
		if (isUsingResultSet()) {
			emptyResultSet();
		}
		// emptyResultSet is called before numberRemaining, whose value sizes the list.
		int size = numberRemaining();
		List aList= new ArrayList(size);
		while(hasNext())
			aList.add(nextDataRow());
		close();  // synch
		return aList;
	}

	public IDataRow[] toDataRowArray() throws TeamRepositoryException{
		if(isClosed())
			throw new TeamRepositoryException("Query result has been closed.");
		if (isUsingResultSet()) {
			emptyResultSet();
		}
		IDataRow[] anArray = new IDataRow[numberRemaining()];
		int i = 0;
		while(hasNext())
			anArray[i++] = nextDataRow();
		close(); // synch
		return anArray;
	}


	public List getDataFields() {
		return fDataFields;
	}
	
	/**
	 * names must have at least as many entries as there are return types, or names.get throws
	 * IndexOutOfBoundsException; extra names are ignored.
	 */
	private void initalize(IDataQuery query, List<String> names) {
		parsedReturnTypes(((AstQuery)query).getReturnTypes());
		// create Data fields by name.
		for (int i = 0; i < parsedReturnTypes().length; i++) {
			DataField field= RepositoryFactory.eINSTANCE.createDataField();
			field.setFieldType(parsedReturnTypes()[i]);
			field.setName(names.get(i));
			getDataFields().add(field);			
		}		
	}
	
	/**
	 * A column whose type code is 7 is looked up through ItemTypesToDBIDs and replaced by the item
	 * type's string form. A BigDecimal there must hold an exact int, or intValueExact throws
	 * ArithmeticException. Timestamps become milliseconds since the epoch, so one second after the
	 * epoch yields "1000". rtypes must be at least as long as the row.
	 */
	public static List createRawDataList(Object[] currentRow, int[] rtypes) throws InternalRepositoryException{
		List aList=new ArrayList(currentRow.length);
		for(int j=0; j <currentRow.length; j++){
			Object each=currentRow[j];
			
			if(each==null)
				aList.add(null);
			else if(rtypes[j]==7){
				Integer dbid;
				if (each instanceof BigDecimal) {
					dbid = ((BigDecimal)each).intValueExact();
				} else {
					dbid = (java.lang.Integer)each;
				}
				ItemType type = ItemTypesToDBIDs.INSTANCE.getType(dbid);
				aList.add(ItemUtil.itemType2String(type));
			}
			else if(each instanceof Timestamp) {
				Timestamp time = (Timestamp)each;
				aList.add(Long.toString(time.getTime()));
			} else
				aList.add(each.toString());
		}
		return aList;
	}

	private IDataRow createDataRow(Object[] currentRow) throws TeamRepositoryException{
		List aList=createRawDataList(currentRow, parsedReturnTypes());
		return IDataRow.FACTORY.newInstance(getDataFields(),getNamesToPositions(), aList,0);			
	}
	
	private Map getNamesToPositions() {
		if (fNamesToPositions != null) {
			return fNamesToPositions;
		}
		// The capacity is chosen so the default 0.75 load factor never forces a rehash; 6 fields
		// give 6 * 4 / 3 + 1 = 9. If two fields share a name, the later index wins.
		fNamesToPositions = new HashMap(getDataFields().size() * 4 / 3 + 1);
		for (int i = 0; i < getDataFields().size(); i++) {
			fNamesToPositions.put(((DataField)getDataFields().get(i)).getName(), i);
		}
		return fNamesToPositions;
	}
}
