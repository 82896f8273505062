/*
 * Declares lookups that resolve query fields and attribute-definition URIs against a project type
 * system for a query Context: attribute details, enum and range types, and project-level or
 * well-known equivalents of URIs.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.List;
import java.util.Set;

public interface ITypeModel {

	public AttributeDefinitionDetails getAttributeDefinition(FieldValue fv, Context ctx);

	public boolean isEnumType(FieldValue field, Context context);

	public boolean isEnumType(String url, Context ctx);
	
	public String getAttributeDefinitionRangeType(String url, Context ctx);

	public List<String> getAllAttributeDefintionUrisForProject(Context ctx);

	public Set<String> getWellKnownJfsIndexProperties(Context ctx);

	/**
	 * True only for non-null URIs that start with the configured front-side URL, so unlike the
	 * other lookups it needs no Context.
	 */
	public boolean isProjectLevelTypeUrl(String uri);

	public List<String> getProjectUrlsForWellKnownUrl(
			Context ctx, String wellKnownTypeUri);

	public String getMostWellKnownLinkType(Context ctx, String linkTypeUrl);
}
