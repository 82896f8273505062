/*
 * Turns query rows into item handles, reading either a fully fetched Object[] array or a
 * QueryFetchRows cursor, depending on which constructor was used; isUsingResultSet chooses the
 * path at each call. Each row holds the item id as a string in column 0, an optional state id in
 * column 1 and an optional type discriminator in column 2, which narrows the handle's type and
 * must be a subtype of the declared return type. toList and toHandleArray drain the rows and close
 * the result, while nextHandles takes a bounded batch and leaves it open.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.Type;
import com.ibm.team.repository.common.util.NLS;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.internal.dataaccess.ItemTypesToDBIDs;
import com.ibm.team.repository.service.internal.dataaccess.QueryFetchRows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EClass;

public class ItemQueryResult extends AbstractQueryResult implements IItemQueryResult {

	private final IItemType fReturnType;

	public ItemQueryResult(Object[] data, IItemType returnType) {
		setData(data);
		fReturnType = returnType;
	}

	public ItemQueryResult(QueryFetchRows results, IItemType returnType) {
		setFetchRows(results);
		fReturnType = returnType;
	}

	private IItemType getReturnType() {
		return fReturnType;
	}

	/**
	 * On the cursor path the first call moves the cursor onto the first row, and after a row is
	 * read the cursor is advanced again, so hasFinished already reflects the following call;
	 * posAndIncr keeps the position in step with the rows read. On the array path a call after
	 * position has reached end throws.
	 */
	public IItemHandle nextHandle() throws TeamRepositoryException {
		if (isUsingResultSet()) {
			if (!getFetchRows().hasStarted()) {
				getFetchRows().next();
			}
			if (getFetchRows().hasFinished()) {
				throw new TeamRepositoryException("No more elements available");
			}
			IItemHandle handle = createHandle(getFetchRows().currentRow());
			posAndIncr();
			getFetchRows().next();
			return handle;
		}
		if (position() < end()) {
			return createHandle(getRow(posAndIncr()));
		}
		throw new TeamRepositoryException("No more elements available");
	}

	/**
	 * Column 1 is skipped for a one-column row, giving a null state id, and a null item id is only
	 * logged, not rejected. Without a discriminator the declared return type is used, so a
	 * two-column row {id, state} yields returnType.createItemHandle(id, state).
	 */
	private IItemHandle createHandle(Object[] dataRow) throws TeamRepositoryException {
		Integer discriminator = getDiscriminator(dataRow);
		IItemType instanceType = getReturnType();
		UUID itemId = UUID.valueOf((String) dataRow[0]);
		if (itemId == null) {
			getLog().warn("Returned itemId is null");
		}
		UUID stateId = dataRow.length == 1 ? null : UUID.valueOf((String) dataRow[1]);
		if (discriminator != null) {
			instanceType = ItemTypesToDBIDs.INSTANCE.getType(discriminator);
			if (!isSubclass(instanceType, getReturnType())) {
				String pattern = "{0} is not an instance of return type: {1}";
				String message = NLS.bind(pattern, instanceType.getName(), new Object[] {getReturnType().getName()});
				throw new TeamRepositoryException(message);
			}
		}
		return instanceType.createItemHandle(itemId, stateId);
	}

	/**
	 * EMF isSuperTypeOf is also true for the same class, so a row whose discriminator maps to
	 * exactly the return type passes.
	 */
	private boolean isSubclass(IItemType instanceType, IItemType returnType) {
		EClass supertype = ItemUtil.getTypeEClass((Type) returnType);
		EClass subtype = ItemUtil.getTypeEClass((Type) instanceType);
		return supertype.isSuperTypeOf(subtype);
	}

	/**
	 * Column 2 is read only when the row has more than two columns and the value is not null; a
	 * BigDecimal is narrowed with intValue, and any other value is cast to Integer.
	 */
	private Integer getDiscriminator(Object[] dataRow) {
		boolean hasDiscriminator = dataRow.length > 2;
		if (!hasDiscriminator) {
			return null;
		}
		if (dataRow[2] == null) {
			return null;
		}
		int result;
		if (dataRow[2] instanceof BigDecimal) {
			result = ((BigDecimal) dataRow[2]).intValue();
		} else {
			result = (Integer) dataRow[2];
		}
		return result;
	}

	/**
	 * Retrieves all remaining handles in a list and closes the result.
	 */
	@Override
	public List<IItemHandle> toList() throws TeamRepositoryException {
		if (isClosed()) {
			throw new TeamRepositoryException("Query result has been closed.");
		}
		// The cursor path calls emptyResultSet before numberRemaining is read to size the list.
		if (isUsingResultSet()) {
			emptyResultSet();
		}
		List<IItemHandle> aList = new ArrayList<IItemHandle>(numberRemaining());
		while (hasNext()) {
			aList.add(nextHandle());
		}
		close();
		return aList;
	}

	/**
	 * Retrieves all remaining handles in an array and closes the result.
	 */
	public IItemHandle[] toHandleArray() throws TeamRepositoryException {
		if (isClosed()) {
			throw new TeamRepositoryException("Query result has been closed.");
		}
		if (isUsingResultSet()) {
			emptyResultSet();
		}
		IItemHandle[] anArray = new IItemHandle[numberRemaining()];
		int i = 0;
		while (hasNext()) {
			anArray[i++] = nextHandle();
		}
		close();
		return anArray;
	}

	/**
	 * Obtain up to the given number of the next handles
	 */
	public IItemHandle[] nextHandles(int count) throws TeamRepositoryException {
		// A count of 0 returns an empty array, fewer than count come back once the rows run out,
		// and unlike toList the result stays open.
		if (count < 0)
			throw new IllegalArgumentException("The number of handles to fetch must be 0 or more");
		if (isClosed())
			throw new TeamRepositoryException("Query result has been closed.");
		List<IItemHandle> handles = new ArrayList<IItemHandle>(count);
		while (handles.size() < count && hasNext()) {
			handles.add(nextHandle());
		}
		return handles.toArray(new IItemHandle[handles.size()]);
	}

}
