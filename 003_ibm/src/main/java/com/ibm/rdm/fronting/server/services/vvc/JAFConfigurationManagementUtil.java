package com.ibm.rdm.fronting.server.services.vvc;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IQuery;
import com.ibm.team.repository.common.query.ast.IInListValueSource;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.query.ast.IStringInputArg;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class JAFConfigurationManagementUtil {
	
	
	
	/**
	 * Return an object that can be used to generate the inClause to be used in a query. A single value
	 * gives an equality predicate, fewer than 1000 values give an 'in' clause with one argument per value,
	 * and 1000 or more values give an in large list clause that reads the values from the collection.
	 * The predicate set in the returned InClauseObject is used together with the values contained in it.
	 */
	public static InClauseObject inStringList(IStringField field, IQuery query, final Collection<String> values) {
		
		final int size = values.size();
		final InClauseObject inClauseObject = new InClauseObject();
		
		// An empty collection falls to the next branch and builds an 'in' predicate with no
		// arguments.
		if(size == 1) {
			
			inClauseObject.values = new ArrayList<Object>();
			inClauseObject.values.add(values.iterator().next());
			
			inClauseObject.predicate = field._eq(query.newStringArg());
		}
		else if(size < MAX_IN_CLAUSE_VALUES){
			
			// The values are copied in iteration order, so the nth value binds to the nth string
			// argument.
			inClauseObject.values = new ArrayList<Object>(values);
			
			IStringInputArg[] parameters = new IStringInputArg[size];
			for(int i = 0; i < size; i++){
				parameters[i] = query.newStringArg();
			}
			
			inClauseObject.predicate = field._in(parameters);
		}
		else {
			// Values stay empty because the large-list source streams them straight from the
			// caller's collection. That collection must not change before the query runs, and its
			// iterator can be read only once.
			inClauseObject.values = new ArrayList<Object>();
			inClauseObject.predicate = field._inLargeList(new IInListValueSource<String>() {
				private final Iterator<String> i = values.iterator(); 
				@Override
				public String next() throws TeamRepositoryException {
					return i.next();
				}
				@Override
				public boolean hasNext() throws TeamRepositoryException {
					return i.hasNext();
				}
			});
		}
		return inClauseObject;
	}
	
	/**
	 * Get UTF8 num bytes for the string
	 */
	public static long getUtf8ByteLength(String string) {
		int c;
		int length = string.length();
		long nbytes = 0;
		for (int i = 0; i < length; i++) {
			c = string.charAt(i);
			if ((c & 0xFF80) == 0) { // U+0000..U+007F
				nbytes += 1;
			} else if ((c & 0xF800) == 0) { // U+0080..U+07FF
				nbytes += 2;
			} else if ((c & 0xFC00) == 0xD800) { // U+10000..U+10FFFF
				nbytes += 4;
				i++;
			} else {
				// This branch covers other BMP characters, including lone low surrogates, counted
				// as 3 bytes each.
				nbytes += 3;
			}
		}
		return nbytes;
	}
	
	/**
	 * At 1000 values or more, inStringList switches to an in large list clause instead of one
	 * argument per value.
	 */
	private static final int MAX_IN_CLAUSE_VALUES = 1000;
	
	public static final class InClauseObject {
		public IPredicate predicate;
		public List<Object> values;
	}

}
