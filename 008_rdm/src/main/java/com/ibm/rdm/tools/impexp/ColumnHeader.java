/*
 * Holds one column's header name, its paired database field name, a column number and a list of
 * string cell values. The values live in arrlElement, which the constructor creates through
 * initFields, not in the inherited list storage.
 */
package com.ibm.rdm.tools.impexp;

import java.util.ArrayList;

public class ColumnHeader extends ArrayList {

	String columnName;

	String directorDbName; // director db field name

	int columnNo;

	ArrayList arrlElement;

	boolean bValid;

	protected void setColumnName(String name)

	{

		columnName = name;

		return;

	}

	protected void setcolumNo(int no)

	{

		columnNo = no;

		return;

	}

	protected void addElement(String ele)

	{

		arrlElement.add(ele);

		return

		;

	}

	protected void setElement(int index, String ele)

	{

		// Replaces an existing entry only; index must be below the number of values added so far.
		arrlElement.set(index, ele);

	}

	protected String getElement(int index)

	{

		return (String) arrlElement.get(index);

	}

	private final void initFields()

	{

		columnName = null;

		directorDbName = null;

		arrlElement = new ArrayList();

		bValid = false;

	}

	ColumnHeader(String header, String dHeader) {

		initFields();

		columnName = header;

		directorDbName = dHeader;

	}

}
