/*
 * Stand-in for com.ibm.juno.core.dto.ResultSetList of a REST/serialization framework
 * which can't be had: the rows of a JDBC result set as a list that serializers can write.
 * The first entry is the list of column names, each further entry the list of a row's values.
 */
package com.ibm.juno.core.dto;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ResultSetList extends LinkedList<List<Object>> {

	private static final long serialVersionUID = 1L;

	/**
	 * @param rs the result set, read from its current position
	 * @param pos the number of rows to skip first
	 * @param limit the most rows to take
	 * @param includeRowNums whether each row starts with its number (column "ROW")
	 */
	public ResultSetList(ResultSet rs, int pos, int limit, boolean includeRowNums) throws SQLException {
		ResultSetMetaData md = rs.getMetaData();
		int cc = md.getColumnCount();
		List<Object> names = new ArrayList<Object>();
		if (includeRowNums)
			names.add("ROW");
		for (int i = 1; i <= cc; i++)
			names.add(md.getColumnLabel(i));
		add(names);
		int row = 0;
		while (row < pos && rs.next())
			row++;
		int taken = 0;
		while (taken < limit && rs.next()) {
			List<Object> values = new ArrayList<Object>();
			if (includeRowNums)
				values.add(row);
			for (int i = 1; i <= cc; i++)
				values.add(rs.getObject(i));
			add(values);
			row++;
			taken++;
		}
	}
}
