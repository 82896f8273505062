/*
 * Joins the previous step to a pivot table that is named by an OrderByPivotTable, and takes the
 * path from that table. The join relation links the first parent column of the feature's owning
 * relationship to the pivot table's join column.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;

/**
 * A join step that does a specialized join between a pivot table and parent
 * table for a multi-valued property.
 */
public class PivotTableJoinStep extends JoinStep {

	
	private final OrderByPivotTable pivotTable;
	
    public PivotTableJoinStep(IMappingService mappingService, MultivaluedFeatureMap m,
    			OrderByPivotTable cteTable, IJoinStep prev, 
                String anAlias) {
        super(mappingService, anAlias, cteTable.path());
        this.pivotTable = cteTable;
        previous(prev);
        prev.setNotLeaf();
        
        this.relation(new JoinRelation(m.getOwningRelationship().getParentColumns().get(0), cteTable.joinColumn()));
    }

    public OrderByPivotTable pivotTable() {
		return pivotTable;
	}

	public String cteName() {
    	return pivotTable().cteTable();
    }

	/**
	 * Emits the pivot table's name when it has no inlined query. Otherwise it emits the inlined
	 * query in parentheses.
	 */
	public void addPivotTable(JazzStringBuilder b) {
		if(pivotTable().inLinedQuery() == null) {
			b.append(cteName());
		}
		else {
			b.parens(pivotTable().inLinedQuery());
		}
	}

	public String toString() {
		JazzStringBuilder b = new JazzStringBuilder();
		b.append(getClass().getSimpleName()).
		  openParen().
		  append(pivotTable().cteTable()).
		  commaSpace().
		  append(alias()).
		  space().
		  hyphen().
		  space();
		equiJoinOn(b);
		b.closeParen();
		return b.toString();
	}
}
