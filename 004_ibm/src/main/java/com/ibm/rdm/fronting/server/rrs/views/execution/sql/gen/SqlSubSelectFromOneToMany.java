/*
 * Builds the text of a sub-select that returns the itemIds of one-to-many table rows joined to a
 * single source item. The source item id is registered as a UUID parameter on the builder, and its
 * placeholder is compared with the source itemId in the WHERE clause.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql.gen;

import com.ibm.rdm.fronting.server.rrs.views.execution.sql.qm.DBCaaSqlQM;
import com.ibm.team.repository.common.UUID;

import java.util.Arrays;
import java.util.List;

public class SqlSubSelectFromOneToMany 
{
	public static String generateSql(
			SqlQueryBuilder sqlQueryBuilder, 
			DBCaaSqlQM qmSource, SqlQMTable tableOneToMany, SqlQMField fieldReference, 
			UUID sSourceItemId) 
	{
		SqlQuery_Plain.ITableAliases aliasesBase = sqlQueryBuilder.sqlQuery().extraTableAliases();
		
		// Creating the parameter on the builder registers it for binding; only its placeholder
		// goes into the text.
		SqlQueryParameter parameter = sqlQueryBuilder.newUuidParameter(sSourceItemId);
		
		// The source itemId and the reference field are passed as select fields when the source
		// table's FROM text is generated.
		List<SqlQMField> listSelectFields = Arrays.asList(
				new SqlQMField[] { qmSource.itemId(), fieldReference }
		); 

		StringBuilder sb = new StringBuilder();
		sb.append("\n\tSELECT {"); 
		sb.append(aliasesBase.get(tableOneToMany)); 
		sb.append(".itemId}\n\tFROM "); 
		sb.append(qmSource.table().generateFromSql(
				sqlQueryBuilder.sqlQuery(), aliasesBase, 
				null, listSelectFields, null, null));
		sb.append("\n\t\t");
		// The one-to-many table's FROM text follows the source table's, and both use the same
		// alias set.
		sb.append(tableOneToMany.generateFromSql(
				sqlQueryBuilder.sqlQuery(), aliasesBase, 
				null, null, null, null));
		sb.append("\n\tWHERE "); 
		sb.append(qmSource.itemId().generateFieldSql(aliasesBase, null, false));
		sb.append(" = "); 
		sb.append(parameter.getPlaceholder());
		sb.append("\n");
		
		return sb.toString();
	}
}
