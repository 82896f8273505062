/*
 * Writes the FROM clause of a generated SQL query into a shared JazzStringBuilder by letting each
 * join step of the query's table joins write itself, passing this generator so the steps can call
 * back into its helpers. The protected helper writes a table filtered by read access as a
 * parenthesized derived table aliased r1, in one of three forms chosen by the query state. Two of
 * the forms add input arguments with addInputArg at the exact text position where each belongs, so
 * the order of appends and argument calls must stay in step.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.InternalRepositoryException;
import com.ibm.team.repository.service.internal.IComponentMetadataProviderManagerService;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.TeamServiceContext;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmodel.Table;
import com.ibm.team.repository.service.internal.verticalRegistry.MappingException;

/**
 * Generates the SQL from clause for the table joins of a query
 *
 */
public class FromClauseGenerator extends AbstractSqlGenerator {
    
    public FromClauseGenerator(IComponentMetadataProviderManagerService cmpms, 
                                            IMappingService mappingService) {
        super(cmpms, mappingService);
    }
    
    /**
     * Generate sql and bind into a buffer
     * @throws InternalRepositoryException 
     */
    @Override
    public void toSqlOn(JazzStringBuilder b) throws InternalRepositoryException  {
        
        // The keyword is written once, and each join step then appends its own table and join text
        // after it, in the order that joins() returns them.
        b.append(" from ");
        for (IJoinStep j : tableJoins().joins()) {
            j.toSqlOn(this, tableJoins(), b); 
        }
    }

    /**
     * Add a table for querying the read table that has access control
     * @param aTable
     * @param b
     * @throws InternalRepositoryException 
     */
	protected void addQualifiedTableForReadAccessControl(Table aTable, JazzStringBuilder b) throws InternalRepositoryException {

        // User-supplied context information takes priority over temp table support; the fragment
        // form without a temp table is used only when neither applies.
        if (userSuppliedContextInfo() != null)
        {
    		addQualifiedTableForReadAccessWithContextIds(aTable, b);
    	}
    	else if (supportsTempTableQuery())
    	{
    		addQualifiedTableForReadAccessControlTempTable(aTable, b);
    	}
    	else
    	{
        	addQualifiedTableForReadAccessControlNoTempTable(aTable, b);
    	}
    }

    /**
     * Add a table for querying the read table that has access control - based on temp table query
     * @param aTable
     * @param b
     * @throws InternalRepositoryException 
     */
    private void addQualifiedTableForReadAccessControlTempTable(Table aTable, JazzStringBuilder b) throws InternalRepositoryException 
    {
        // Produces "(select * from T r1 where r1.context in (select ctx_uuid from ctx))". The word
        // distinct is added only on Oracle, and the closing pair of parens ends the inner select
        // and then the derived table.
        b.openParen()
        .append("select ")
        .append("*")
        .append(" from ")
        .append(toQualifiedName(aTable))
        .space()
        .append("r1")
        .append(" where ")
        .append(toQualifiedName("r1", 
        		aTable.getColumnName("contextId")))
        .append(" in")
        .openParen()
        .append("select ")
        .append(isOracle() ? "distinct " : "")
        .append("ctx_uuid")
        .append(" from ")
        .append("ctx")
        .closeParen().closeParen();
    }
    
    /**
     * Add a table for querying the read table that has access control that uses user supplied context information
     * @param aTable
     * @param b
     * @throws MappingException 
     */
    private void addQualifiedTableForReadAccessWithContextIds(Table aTable, JazzStringBuilder b) throws MappingException {
		// The repository table and column names are looked up before anything is appended, so a
		// mapping failure leaves the builder untouched.
		Table cm = getRepoTable("CONTEXT_MEMBERS");
		Table cs = getRepoTable("CONTEXT_SUBCONTEXTS");
		String context_uuid = cm.getColumnName("CONTEXT_UUID");
		String member_uuid = cm.getColumnName("MEMBER_UUID");
		String r1_context_id = aTable.getColumnName("contextId");
		String subcontext_uuid = cs.getColumnName("SUBCONTEXT_UUID");
		
    	// Opens the derived table (depth 1) and then the first IN list (depth 2). The closing
    	// parens later in this method have to balance these.
    	b.openParen()
        .append("select ")
        .append("*")
        .append(" from ")
        .append(toQualifiedName(aTable))
        .space()
        .append("r1")
        .append(" where ")
        .append(toQualifiedName("r1", r1_context_id))
        .append(" in")
        .openParen();
    	// Adds one input argument per supplied context entry, with a comma-space between entries
    	// and none after the last; for three entries this gives three arguments and two
    	// separators.
    	for (int i = 0; i < userSuppliedContextInfo().length; i++)
    	{
        	addInputArg(newInputArg(4), b);
        	if (i < userSuppliedContextInfo().length - 1)
        		b.commaSpace();
        }
        // Closes the first IN list and opens the EXISTS subquery, which matches when r1's context
        // has a subcontext whose members include a listed id.
        b.closeParen()
        .append(" or ")    
        .append(" exists (")
        .append("select ")
        .append("distinct ")
        .append(cs.getQualifiedName()).append(".").append(context_uuid);
        b.append(" from ")
         .append(cs.getQualifiedName()).append(" join ")
         .append(cm.getQualifiedName()).append(" on ")
         .append(cm.getQualifiedName()).append(".").append(context_uuid).append(" = ").append(cs.getQualifiedName()).append(".").append(subcontext_uuid).append(" where ")
         .append(toQualifiedName("r1", r1_context_id)).append(" = ").append(cs.getQualifiedName()).append(".").append(context_uuid).append(" and ").append(cm.getQualifiedName()).append(".").append(member_uuid).append(" in")
         .openParen();

    	// Same argument list as before, repeated for the member IN list inside the subcontext
    	// join.
    	for (int i = 0; i < userSuppliedContextInfo().length; i++)
    	{
        	addInputArg(newInputArg(4), b);
        	if (i < userSuppliedContextInfo().length - 1)
        		b.commaSpace();
        }
    	// The UNION branch matches when r1's context lists one of the ids directly as a member.
    	// Its column names are left unqualified because only CONTEXT_MEMBERS is in scope there.
    	b.closeParen()
         .append()
         .space()
         .append(" union ")
         .space()
         .append("select ")
         .append("distinct ")
         .append(context_uuid).append(" from ").append(cm.getQualifiedName()).append(" where ").append(toQualifiedName("r1", r1_context_id)).append(" = ").append(cm.getQualifiedName()).append(".").append(context_uuid).append(" and ").append(member_uuid).append(" in")
         .openParen();
         
    	for (int i = 0; i < userSuppliedContextInfo().length; i++)
    	{
        	addInputArg(newInputArg(4), b);
        	if (i < userSuppliedContextInfo().length - 1)
        		b.commaSpace();
        }
    	// Closes three levels: the last IN list, the EXISTS subquery and the derived table.
    	b.closeParen().closeParen().closeParen();
    }
    
    /**
     * Add a table for querying the read table that has access control - based on a fragment 
     * select without using a temp table.
  	*/
	private void addQualifiedTableForReadAccessControlNoTempTable(Table aTable,
			JazzStringBuilder b) throws MappingException {
		Table cm = getRepoTable("CONTEXT_MEMBERS");
		Table cs = getRepoTable("CONTEXT_SUBCONTEXTS");
		String context_uuid = cm.getColumnName("CONTEXT_UUID");
		String member_uuid = cm.getColumnName("MEMBER_UUID");
		String r1_context_id = aTable.getColumnName("contextId");
		String subcontext_uuid = cs.getColumnName("SUBCONTEXT_UUID");
        // The argument count comes from the current TeamServiceContext, so the SQL text depends on
        // the calling contributor's identity count.
        int argCnt = TeamServiceContext.getCurrent().getContributorIdentities().length;
        
        b.openParen()
         .append("select ")
         .append("*")
         .append(" from ")
         .append(toQualifiedName(aTable))
         .space()
         .append("r1")
         .append(" where ")
         .append(toQualifiedName("r1", r1_context_id))
         .append(" in")
         .openParen();
        // Each IN list gets argCnt + 1 arguments: one written before the loop and then one per
        // identity, each preceded by a comma. With argCnt 2 that is three arguments, and with
        // argCnt 0 it is exactly one.
        addInputArg(newInputArg(4), b);
        for (int i = 0; i < argCnt; i++)
        {
        	b.commaSpace();
        	addInputArg(newInputArg(4), b);
        }
        b.closeParen()
              .append(" or ")    
              .append(" exists (")
              .append("select ")
              .append("distinct ")
              .append(cs.getQualifiedName()).append(".").append(context_uuid);
        b.append(" from ")
              .append(cs.getQualifiedName()).append(" join ")
              .append(cm.getQualifiedName()).append(" on ")
              .append(cm.getQualifiedName()).append(".").append(context_uuid).append(" = ").append(cs.getQualifiedName()).append(".").append(subcontext_uuid).append(" where ")
              .append(toQualifiedName("r1", r1_context_id)).append(" = ").append(cs.getQualifiedName()).append(".").append(context_uuid).append(" and ").append(cm.getQualifiedName()).append(".").append(member_uuid).append(" in")
              .openParen();
        addInputArg(newInputArg(4), b);
        
        for (int i = 0; i < argCnt; i++)
        {
        	b.commaSpace();
        	addInputArg(newInputArg(4), b);
        }
        // Only the member IN list is closed here; the EXISTS paren stays open for the UNION
        // branch.
        b.closeParen();

        b.append()
         .space()
         .append(" union ")
         .space()
         .append("select ")
         .append("distinct ")
         .append(context_uuid).append(" from ").append(cm.getQualifiedName()).append(" where ").append(toQualifiedName("r1", r1_context_id)).append(" = ").append(cm.getQualifiedName()).append(".").append(context_uuid).append(" and ").append(member_uuid).append(" in")
         .openParen();
        addInputArg(newInputArg(4), b);

        for (int i = 0; i < argCnt; i++)
        {
        	b.commaSpace();
        	addInputArg(newInputArg(4), b);
        }                 
        
        // Closes the union IN list, the EXISTS subquery and the derived table, returning to depth
        // 0.
        b.closeParen()
        .closeParen()
        .closeParen();
     }

}
