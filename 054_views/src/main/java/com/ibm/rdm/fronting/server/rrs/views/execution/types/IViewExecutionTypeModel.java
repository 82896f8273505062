package com.ibm.rdm.fronting.server.rrs.views.execution.types;

import com.ibm.rdm.fronting.server.common.views.AttributeDefinitionDetails;
import com.ibm.rdm.rql.expr.value.FieldValue;
import com.ibm.rdm.rql.expr.visitor.Context;

import java.util.List;
import java.util.Set;

/**
 * IViewExecution version of ViewTypeModel, except that it is scoped by the current project
 */
public interface IViewExecutionTypeModel {

	
	/**
	 * Retrieves the attribute definition for the provided field
	 * @param fv
	 * @param context
	 * @return
	 */
	public AttributeDefinitionDetails getAttributeDefinition(FieldValue fv, Context context);
	
	/**
	 * Determines whether the property for the field is an enum type
	 * @param fv
	 * @param context
	 * @return
	 */
	public boolean isEnumType(FieldValue fv, Context context);
	
	/**
	 * Determines whether the provided internal uri is an enum type
	 * @param internalUri
	 * @param context
	 * @return
	 */
	public boolean isEnumType(String internalUri, Context context);
	
	/**
	 * Determines whether the provided internal uri is a link type
	 * @param internalUri
	 * @param context
	 * @return
	 */
	public boolean isLinkType(String internalUri, Context context);
	
	/**
	 * Determines whether the attribute definition for the internal uri allows multiple values 
	 * @param internalUri
	 * @param context
	 * @return
	 */
	public boolean isMultiValuedType(String internalUri, Context context);
	
	
	
	/**
	 * Returns the range URI for a given attribute definition
	 * @param internalUri
	 * @param context
	 * @return
	 */
	public String getAttributeDefinitionRangeType(String internalUri, Context context);
	
	/**
	 * Returns a list of all known project attribute definitions 
	 * @param context
	 * @return
	 */
	public List<String> getAllAttributeDefintionUrisForProject(Context context);
	
	/**
	 * Returns the list of well known indexed properties
	 * @param context
	 * @return
	 */
	public Set<String> getWellKnownJfsIndexProperties(Context context);
	
	/**
	 * Whether this is a project level type uri.
	 * @param uri
	 * @return
	 */
	public boolean isProjectLevelTypeUrl(String uri);
	
	/**
	 * Returns the list of project urls that map to the well-known url
	 */
	public List<String> getProjectUrlsForWellKnownUrl(Context context, String wellKnownUrl);
	
	
	/**
	 * For the given project specific type url, returns the most well-known equivalent type (e.g. returns a well-known
	 * type that is currently the foundedBy of the foundedBy of ... the original type if one exists. Otherwise,
	 * returns the passed in type.
	 * For non project level type urls, this is a noop and simply returns the originally passed in type
	 * @param context the context
	 * @param uri the type to retrieve the most well known equivalent type for
	 * @return the most well known uri, something in the well-known repo, or something in the internal project repo if none in the well-known repo
	 */
	public String getMostWellKnownType(Context context, String uri);
	
	/**
	 * Determines whether the field is a multi-valued field
	 */
	public boolean isMultiValued(Context context, FieldValue field);
}
