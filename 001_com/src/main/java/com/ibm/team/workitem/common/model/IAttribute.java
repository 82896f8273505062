package com.ibm.team.workitem.common.model;

import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider2;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;

/**
 * This item represents a team process defined attribute.  These attributes are both the ones that
 * come out of the box with our team process as well as custom attributes that are added to the
 * team process.  This should typically not be used directly.  Instead use either
 * {@link IWorkItem IWorkItems}s or {@link IWorkItemType IWorkItemType}s as appropriate.
 * 
 * @see IWorkItem
 * @see IWorkItemType
 */
public interface IAttribute extends com.ibm.team.workitem.common.model.IAttributeHandle, com.ibm.team.repository.common.IAuditable, com.ibm.team.workitem.common.model.IProjectScoped {

    /**
     * Looks the item type up in the registry by the model class name and namespace at class load,
     * so the model package must be initialized before this interface is touched.
     */
    public static final com.ibm.team.repository.common.IItemType ITEM_TYPE = com.ibm.team.repository.common.IItemType.IRegistry.INSTANCE.getItemType(com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute().getName(), "com.ibm.team.workitem"); //$NON-NLS-1$

    /**
     * Property names come from the model feature names, so renaming a model feature changes these
     * strings and any profiles or queries built from them.
     */
    public final static String PROJECT_AREA_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_ProjectArea().getName();
    public final static String IDENTIFIER_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_Identifier().getName();
    public final static String TYPE_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_AttributeType().getName();
    public final static String DISPLAY_NAME_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_DisplayName().getName();
    public final static String EXTERNAL_URI_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_ExternalURI().getName();
    public final static String DEPENDENCIES_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_Dependencies().getName();
    /**
     * Feeds SMALL_PROFILE below; queries that only load that profile can read the built in flag
     * but none of the properties missing from it.
     */
    public final static String BUILT_IN_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_BuiltIn().getName();
    public final static String READ_ONLY_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_ReadOnly().getName();
    public final static String INTERNAL_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_Internal().getName();
    /**
     * Property name for the full text kind; the FULL_TEXT_KIND constants below are the values it
     * may take, with null meaning the type-based default.
     */
    public final static String FULL_TEXT_KIND_PROPERTY = com.ibm.team.workitem.common.internal.model.ModelPackage.eINSTANCE.getAttribute_FullTextKind().getName();
    
    /**
     * Returns the default full text kind.
     * @see #getFullTextKind()
     */
    public final static String FULL_TEXT_KIND_DEFAULT = null;
    
    /**
     * Full text index should ignore any content.
     * @see #getFullTextKind()
     */
    public final static String FULL_TEXT_KIND_NONE = ""; //$NON-NLS-1$
    /**
     * Full text index indexes only the ID.
     * @see #getFullTextKind()
     */
    public final static String FULL_TEXT_KIND_ID = "_id"; //$NON-NLS-1$
    /**
     * Full text index indexes only the Name.
     * @see #getFullTextKind()
     */
    public final static String FULL_TEXT_KIND_NAME = "_name"; //$NON-NLS-1$
    /**
     * Full text index indexes only the Content.
     * @see #getFullTextKind()
     */
    public final static String FULL_TEXT_KIND_CONTENT = "_content"; //$NON-NLS-1$
    /**
     * Full text index indexes only the Tags.
     * @see #getFullTextKind()
     */
    public final static String FULL_TEXT_KIND_TAGS = "_tags"; //$NON-NLS-1$
    /**
     * Full text index indexes only meta data.
     * @see #getFullTextKind()
     */
    public final static String FULL_TEXT_KIND_META = "_meta"; //$NON-NLS-1$

    /**
     * Profile including identifier, type, display name, internal, built in and project area.
     */
	public final static ItemProfile<IAttribute> SMALL_PROFILE = ItemProfile.createProfile(ITEM_TYPE, com.ibm.team.workitem.common.internal.util.AuditablesHelper.AUDITABLE_SMALL_PROFILE)
		.createExtension(Arrays.asList(IDENTIFIER_PROPERTY, TYPE_PROPERTY, DISPLAY_NAME_PROPERTY, INTERNAL_PROPERTY, BUILT_IN_PROPERTY, PROJECT_AREA_PROPERTY));  

    /**
     * Profile including all properties required for computing value sets.
     */
	public final static ItemProfile<IAttribute> DEFAULT_PROFILE = SMALL_PROFILE;

	/**
	 * Profile including all properties required for the UI.
	 */
	public final static ItemProfile<IAttribute> MEDIUM_PROFILE = DEFAULT_PROFILE;

	/**
	 * Profile including all relevant properties.
	 */
	public final static ItemProfile<IAttribute> LARGE_PROFILE = MEDIUM_PROFILE.createExtension(com.ibm.team.workitem.common.internal.util.AuditablesHelper.AUDITABLE_LARGE_PROFILE);
	
	/**
	 * Profile including all properties.
	 */
	public final static ItemProfile<IAttribute> FULL_PROFILE = ItemProfile.createFullProfile(ITEM_TYPE);

	/**
	 * Get the project area associated with this attribute
	 * 
	 * @return the project area associated with this attribute
	 */
	public com.ibm.team.process.common.IProjectAreaHandle getProjectArea();

	/**
	 * Get the identifier (id) for this attribute.
	 * 
	 * @return the identifier string
	 */
	public String getIdentifier();

    /**
     * Sets the identifier (id) for this attribute.
     * Does nothing if project area is read-only.
     * 
     * @param identifier the new identifier.
     * @deprecated should never have to set the identifier. They will be generated automatically
     */
    @Deprecated
    public void setIdentifier(String identifier);
    	    
    /**
     * Get the attribute type for this attribute.
     * 
     * @return the attribute type string
     */
    public String getAttributeType();
    
    /**
     * Sets the new attribute type for this attribute.
     * Does nothing if project area is read-only.
     * 
     * @param type the new type.
     * @deprecated should never set the attribute type. Instead create a new attribute of the proper type
     */
    @Deprecated
    public void setAttributeType(String type);    
    
    /**
     * Get the end-user readable display name for this attribute.
     * 
     * @return the display name string
     */
    public String getDisplayName();
    
    /**
     * Sets the display name for this attribute.
     * Does nothing if project area is read-only.
     * 
     * @param displayName the new display name.
     */
    public void setDisplayName(String displayName);
    
    /**
     * Get the external URI value.
     * 
     * @return The URI or null to indicate it is unspecified.
     */
    public String getExternalURI();
    
    /**
     * Set the external URI value
     * 
     * @param externalURI the String representation of the URI or null for unspecified
     */
    public void setExternalURI(String externalURI);
    
    /**
     * High level API to get the attributes that this one depends on. Dependent
     * attributes are used in calculations of this attribute, and therefore their
     * values should be determined before determining this attribute.
     * 
     * @return the set of attributes that this one depends on in its processing
     */
    public List<IAttributeHandle> getDependencies();

    /**
     * The default null value for this attribute.
     * 
     * @param context the context to use for any computation
     * @param monitor progress monitor
     * @return the null value for this attribute.
     * @throws TeamRepositoryException
     */
    public Object getNullValue(IAuditableCommon context, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Returns the default value for this attribute.
     * 
     * @param context
     *          The context to use in retrieving necessary information.
     * @param workingCopy
     *          The new working copy that the default value is being computed
     *          for.
     * @param monitor
     *          A progress monitor.
     * @return the default value for this attribute.
     * @throws TeamRepositoryException
     */
    public Object getDefaultValue(IAuditableCommon context, IWorkItem workingCopy, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Returns the current value for this attribute.
     * 
     * @param context
     *          The context to use in retrieving necessary information.
     * @param workingCopy
     *          The working copy for which this attribute's value is being
     *          retrieved.
     * @param monitor
     *          A progress monitor.
     * @return A possibly dynamically computed value of this attribute.
     * @throws TeamRepositoryException
     */
    public Object getValue(IAuditableCommon context, IWorkItem workingCopy, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Returns whether the value for this attribute is calculated dynamically or
     * not.
     * <p>
     * This information is not used when the attribute assumes the null value
     * because the attribute provider assumes the null value.
     * 
     * @param context
     *          The context providing the attribute values.
     * @param monitor
     *          A progress monitor.
     * @return <code>true</code> if this attribute has a calculated value,
     *         <code>false</code> is it is statically set.
     * @throws TeamRepositoryException
     *           Exception while accessing the repository.
     */
    public boolean hasCalculatedValue(IAuditableCommon context, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Returns whether this attribute has a fixed set of possible values.
     * 
     * @param context
     *          The context providing value information.
     * @param monitor
     *          A progress monitor.
     * @return <code>true</code> if this attribute has a fixed value set,
     *         <code>false</code> is it does not.
     * @throws TeamRepositoryException
     *           Exception while accessing the repository.
     */
    public boolean hasValueSet(IAuditableCommon context, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Returns the possible values for this attribute
     * <p>
     * This includes the null value and special marker attributes if applicable
     * for the attribute. In addition, this returns null if this attribute does
     * not have a fixed set of values, as is the case with many String and
     * HTML-based attributes. Any values that are not in the returned list are
     * invalid values for this attribute.
     * 
     * @param context
     *          The context to use for resolving value set information.
     * @param workingCopy
     *          The working copy that will ultimately be used as a context for
     *          this attribute (or its parent if it is a computed aspect).
     * @param monitor
     *          A progress monitor.
     * @return the set of values that this attribute can have
     * @throws TeamRepositoryException
     *           Some error occurred accessing the repository.
     */
    public Object[] getValueSet(IAuditableCommon context, IWorkItem workingCopy, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Returns the possible values for this attribute
     * <p>
     * This includes the null value and special marker attributes if applicable
     * for the attribute. In addition, this returns null if this attribute does
     * not have a fixed set of values, as is the case with many String and
     * HTML-based attributes. Any values that are not in the returned list are
     * invalid values for this attribute.
     * 
     * @param context
     *          The context to use for resolving value set information.
     * @param workingCopy
     *          The working copy that will ultimately be used as a context for
     *          this attribute (or its parent if it is a computed aspect).
     * @param applyOnce
     *          If reevaluation should be applied until a fixpoint is reached
     * @param monitor
     *          A progress monitor.
     * @return the set of values that this attribute can have
     * @throws TeamRepositoryException
     *           Some error occurred accessing the repository.
     */
    public Object[] getValueSet(IAuditableCommon context, IWorkItem workingCopy,  boolean applyOnce, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Returns the possible values for this attribute. See also {@link #getValueSet(IAuditableCommon, IWorkItem, IProgressMonitor)}.
     * <p>
     * The results returned by this method have the same format as those returned by {@link #getValueSet(IAuditableCommon, IWorkItem, IProgressMonitor)}:
     * <ul>
     *   <li>It includes the null value and special marker attributes, if applicable for the attribute.</li>
     *   <li>It returns <code>null</code> if this attribute does not have a fixed set of values,
     *       as is the case with, for example, many String and HTML-based attributes.</li>
     *   <li>Any values that are not in the returned list are invalid values for this attribute.</li>
     * </ul>
     * 
     * @param input
     *          the encapsulated information needed to find the possible values for this attribute
     * @param monitor
     *          A progress monitor.
     * @return the set of values that this attribute can have
     * @throws TeamRepositoryException
     *           Some error occurred accessing the repository.
     * @see com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider2
     * @see #getValueSet(IAuditableCommon, IWorkItem, IProgressMonitor)
     */
    public Object[] getValueSet(IValueSetProvider2.ValueSetProviderInput input, IProgressMonitor monitor) throws TeamRepositoryException;

    /**
     * Tests the given value to see if it is a valid value for this attribute.
     * <p>
     * This can be used both to see if a value is valid for displaying to a user
     * as a valid suggestion.
     * 
     * @param context
     *          The context to use for resolving value set information.
     * @param value
     *          The value to test.
     * @param monitor
     *          A progress monitor.
     * @return the IStatus of validating the value.
     * @throws TeamRepositoryException
     *           Some error occurred accessing the repository.
     */
    public IStatus validate(IAuditableCommon context, IWorkItem value, IProgressMonitor monitor) throws TeamRepositoryException;
    
    /**
     * Whether or not this attribute was built in to our default team process.
     * 
     * @return True if it is built in, false otherwise
     */
    public boolean isBuiltIn();
    
    /**
     * Whether or not this attribute may be updated by users.
     * <p>
     * An attribute that is not readOnly is not necessarily not modifiable.  
     * Some attributes that can be modified by attribute providers do not allow users to modify them.  To determine if an attribute is applicable 
     * for a type, use {@link IWorkItemType#findAttribute(String, IAuditableCommon, IProgressMonitor)}, if found then the attribute is
     * applicable and may be modified, with an exception if the provider does not allow the modification.
     * 
     * @return True if it is read only, false otherwise
     */
    public boolean isReadOnly();
  
    /**
     * Whether or not this attribute is considered internal.
     * 
     * @return True if internal, false otherwise
     */
    public boolean isInternal();
  
    /**
     * Determines whether an attribute is internal or not.  Internal attributes allow users to store information in the work item
     * without it appearing in the UI.  This can be useful for users that wish to store custom information outside of the main attributes.
     * Note that internal attributes have to be explicitly *added* to work items so if they're not displayed
     * in the UI you'll have to use the java API to make it visible.
     * 
     * @param internal the new value for whether the attribute is internal or not
     */
    public void setInternal(boolean internal);
    
    /**
     * Returns the kind of this attribute when used as a full text index field.
     * <p>
     * A kind is just a string identifier which can be used in a full text query
     * with the prefix "field:". For example, with the default kind the following query:
     * <pre>
     * _content:foo
     * </pre>
     * will match all elements with "foo" in the content.
     * </p><p>
     * If the value of this is <code>null</code>, this will use a default kind for the attribute
     * based on the type of the attribute. This determines which query will be considered a match
     * for this attribute.
     * </p><p>
     * Two special values of this attribute is that of {@link #FULL_TEXT_KIND_NAME} and
     * {@link #FULL_TEXT_KIND_CONTENT}. The former makes this attribute searchable along with the
     * name of the work item (as returned by {@link IWorkItem#getHTMLSummary()})
     * and the latter makes this attribute searchable along with the rest of the content of
     * the work item (as returned by {@link IWorkItem#getHTMLDescription()}).
     * </p><p>
     * The other possible values of this property do not have a built-in meaning but
     * can be used as query terms to look for work items with matching attributes.
     * </p><p>
     * The value of this property may be one of the character sequences [A-Z][a-z][0-9]
     * or underscore. It must start with letter or an underscore. Furthermore, the 
     * value of this property may not represent one of the reserved keywords. 
     * </p>
     */
    public String getFullTextKind();

    /** 
     * See {@link #getValueSet(IAuditableCommon, IWorkItem, IProgressMonitor)}.
     * @deprecated
     */
    @Deprecated
	public Object[] getValueSet(IAuditableCommon iAuditable, IWorkItem workItem)
    	throws com.ibm.team.repository.common.TeamRepositoryException;

	
	/** 
	 * See {@link #getNullValue(IAuditableCommon, IProgressMonitor)}.
	 * @deprecated
	 */
	@Deprecated
	public Object getNullValue (IAuditableCommon auditable) throws TeamRepositoryException;   
}
