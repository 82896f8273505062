/*
 * Joins through an intermediate child table for a multi-valued feature. The owning relationship
 * ties the previous step's alias to the child table under joinAlias, and joinTableRelation ties
 * the child table's item-id to the target table's item-id under alias(). equiJoinOn gives only the
 * child-to-target condition, and hiddenTableEquiJoinOn gives the previous-to-child condition. Both
 * must be emitted to link the full chain.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

import com.ibm.team.repository.common.model.RepositoryPackage;
import com.ibm.team.repository.service.internal.IMappingService;
import com.ibm.team.repository.service.internal.db.util.JazzStringBuilder;
import com.ibm.team.repository.service.internal.rdbmap.ChildTableMap;
import com.ibm.team.repository.service.internal.rdbmap.MultivaluedFeatureMap;
import com.ibm.team.repository.service.internal.rdbmap.TableMap;
import com.ibm.team.repository.service.internal.rdbmodel.Column;
import com.ibm.team.repository.service.internal.rdbmodel.Table;

import java.util.List;

public class JoinStepWithJoinTable extends JoinStep {
	private Table   joinTable;
	private JoinRelation joinTableRelation;
	private String  joinAlias;
	/**
	 * The joinTable parameter is the target table's map. The joinTable field is set to the child
	 * table, and table() is set to the target.
	 */
	public JoinStepWithJoinTable(IMappingService mappingService, MultivaluedFeatureMap m, 
			TableMap joinTable,IJoinStep prev, String aPath, 
			String anAlias, String joinAlias)  {
		super(mappingService, anAlias, aPath);
		previous(prev);
		prev.setNotLeaf();
		ChildTableMap childTable = m.getChildTableMap();
		Column childId = childTable.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).
				getFirstAttributeColumn().getColumn();
		Column  joinId = joinTable.getFeatureMap(RepositoryPackage.eINSTANCE.getItemHandle_ItemId()).
				getFirstAttributeColumn().getColumn();
		joinTable(childTable.getTable());
		joinRelation(new JoinRelation(childId, joinId));
		table(joinTable.getTable());
		relation(new JoinRelation(m.getOwningRelationship()));
		joinAlias(joinAlias);
	}
	
	public Table joinTable() {
		return joinTable;
	}
	public void joinTable(Table t) {
		this.joinTable = t;
	}
	private void joinRelation(JoinRelation r) {
		this.joinTableRelation = r;
	}
	
	public String joinAlias() {
		return this.joinAlias;
	}
	
	public void joinAlias(String a) {
		this.joinAlias = a;
	}

	public void equiJoinOn(JazzStringBuilder b) {
		joinTableRelation.equiJoinOn(b, joinAlias, alias());
	}
	
	/**
	 * Uses this step's own joinAlias as the child table alias.
	 */
	public void hiddenTableEquiJoinOn(JazzStringBuilder b) {
		this.hiddenTableEquiJoinOn(b, joinAlias);
	}
	
	public void hiddenTableEquiJoinOn(JazzStringBuilder b, String joinAliasString) {
		relation().equiJoinOn(b, previous().alias(), joinAliasString);
	}

	public List joinColumns() {
		return joinTableRelation.columns();
	}
	
	public String toString() {
		JazzStringBuilder b = new JazzStringBuilder();
		b.append(getClass().getSimpleName()).
		  openParen().
		  append(path()).
		  commaSpace().
		  append(alias()).
		  space().
		  append("-").
		  space();
		  equiJoinOn(b);
		  b.append(" and ");
		  hiddenTableEquiJoinOn(b);
		  b.closeParen();
		return b.toString();
	}
	
	/**
	 * In a subselect, the child table is aliased x1 and the target table x2. The output is the
	 * previous-to-x1 condition, then "and", then the x1-to-x2 condition.
	 */
	public void equiJoinForSubselectOn(JazzStringBuilder b) {
		relation().equiJoinOn(b, previous().alias(), "x1");
		b.append(" and ");
		joinTableRelation.equiJoinOn(b, "x1", "x2");
	}
	/**
	 * Same as the subselect form, but the target side of the second condition is the given element
	 * list instead of the alias x2.
	 */
	public void equiJoinForSubselectInIsMemberOn(JazzStringBuilder b, List<String> element) {
		relation().equiJoinOn(b, previous().alias(), "x1");
		b.append(" and ");
		joinTableRelation.equiJoinOn(b, "x1", element);
	}
}
