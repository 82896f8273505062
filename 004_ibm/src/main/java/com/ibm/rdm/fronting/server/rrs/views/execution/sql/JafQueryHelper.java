/*
 * Static helpers that turn repository query models and fields into names used in generated SQL.
 * They give the table name from a model's item type, the subtable name from its path step, a
 * discriminator column built from that subtable, and dotted field paths. fieldSubPath ties a field
 * to a model by requiring the field's path to start with the model's path step.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sql;

import com.ibm.rdm.fronting.server.rrs.views.execution.dataquery.internal.field.QItem;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryModelField;
import com.ibm.team.repository.common.internal.querypath.AbstractQueryPathModel;
import com.ibm.team.repository.common.query.ast.IField;
import com.ibm.team.repository.common.query.ast.IQueryModel;

public class JafQueryHelper
{
	public static final String JZ_DISCRIMINATOR = "JZ_DISCRIMINATOR";
	/**
	 * Column name that SqlPredicate_Exists writes as {alias.JZ_PARENT_ID} when it matches against
	 * a joined table's parent id.
	 */
	public static final String JZ_PARENT_ID = "JZ_PARENT_ID";

	public static String tableName(IQueryModel queryModel)
	{
		return AbstractQueryPathModel.getImplementation(queryModel).getItemType().getName();
	}
	public static String subtableName(IQueryModel queryModel)
	{
		return AbstractQueryPathModel.getImplementation(queryModel).pathStep();
	}
	public static String referenceDiscriminator(IQueryModel queryModel)
	{
		// For a subtable named items this gives JZ_items_DISCRIMINATOR.
		return "JZ_" + subtableName(queryModel) + "_DISCRIMINATOR";
	}
	public static String fieldPath(IField field)
	{
		return fieldPath(field, false);
	}
	public static String fieldPath(IField field, boolean bFromVirtualTable)
	{
		AbstractQueryModelField queryModelField = (AbstractQueryModelField) field;
		String sFieldPath = queryModelField.toPathString();
		// The path is prefixed through QItem.path with the item type name of the field's root
		// model.
		if (bFromVirtualTable)
			return QItem.path(AbstractQueryPathModel.getImplementation(queryModelField.getRoot()).getItemType().getName(), sFieldPath);
		return sFieldPath;
	}
	public static String fieldSubPath(IQueryModel queryModel, IField field)
	{
		String sFieldFullPath = fieldPath(field);
		String sPathStart = subtableName(queryModel) + ".";
		if (!sFieldFullPath.startsWith(sPathStart))
			throw new IllegalArgumentException("The queryModel and the field are not related.");
		// Example: subtable items and field path items.name give name; a field path without the
		// items. prefix throws instead.
		return sFieldFullPath.substring(sPathStart.length());
	}
}
