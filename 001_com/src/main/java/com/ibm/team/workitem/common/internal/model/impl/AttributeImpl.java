package com.ibm.team.workitem.common.internal.model.impl;

import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.workitem.common.IAuditableCommon;
import com.ibm.team.workitem.common.IWorkItemCommon;
import com.ibm.team.workitem.common.internal.attributeValueProviders.AttributeValueProviderRegistry;
import com.ibm.team.workitem.common.internal.attributeValueProviders.FallbackProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IDefaultValueProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IProviderConfiguration;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValidator;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider;
import com.ibm.team.workitem.common.internal.attributeValueProviders.IValueSetProvider2;
import com.ibm.team.workitem.common.internal.model.Attribute;
import com.ibm.team.workitem.common.internal.model.AttributeHandle;
import com.ibm.team.workitem.common.internal.model.ModelPackage;
import com.ibm.team.workitem.common.model.AttributeTypes;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Attribute</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * <ul>
 *   <li>{@link com.ibm.team.workitem.common.internal.model.impl.AttributeImpl#getIdentifier <em>Identifier</em>}</li>
 *   <li>{@link com.ibm.team.workitem.common.internal.model.impl.AttributeImpl#getAttributeType <em>Attribute Type</em>}</li>
 *   <li>{@link com.ibm.team.workitem.common.internal.model.impl.AttributeImpl#getDisplayName <em>Display Name</em>}</li>
 *   <li>{@link com.ibm.team.workitem.common.internal.model.impl.AttributeImpl#getExternalURI <em>External URI</em>}</li>
 *   <li>{@link com.ibm.team.workitem.common.internal.model.impl.AttributeImpl#getDependencies <em>Dependencies</em>}</li>
 *   <li>{@link com.ibm.team.workitem.common.internal.model.impl.AttributeImpl#isBuiltIn <em>Built In</em>}</li>
 *   <li>{@link com.ibm.team.workitem.common.internal.model.impl.AttributeImpl#getProjectArea <em>Project Area</em>}</li>
 * </ul>
 * </p>
 *
 * @generated
 */
public class AttributeImpl extends AuditableImpl 
	implements Attribute 
{
	protected int ALL_FLAGS = 0;

	/**
	 * The default value of the '{@link #getIdentifier() <em>Identifier</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getIdentifier()
	 * @generated
	 * @ordered
	 */
	protected static final String IDENTIFIER_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getIdentifier() <em>Identifier</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getIdentifier()
	 * @generated
	 * @ordered
	 */
	protected String identifier = IDENTIFIER_EDEFAULT;

	/**
	 * The flag representing whether the Identifier attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getIdentifier()
	 * @generated
	 * @ordered
	 */
	protected static final int IDENTIFIER_ESETFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #getAttributeType() <em>Attribute Type</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getAttributeType()
	 * @generated
	 * @ordered
	 */
	protected static final String ATTRIBUTE_TYPE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getAttributeType() <em>Attribute Type</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getAttributeType()
	 * @generated
	 * @ordered
	 */
	protected String attributeType = ATTRIBUTE_TYPE_EDEFAULT;

	/**
	 * The flag representing whether the Attribute Type attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getAttributeType()
	 * @generated
	 * @ordered
	 */
	protected static final int ATTRIBUTE_TYPE_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getDisplayName() <em>Display Name</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getDisplayName()
	 * @generated
	 * @ordered
	 */
	protected static final String DISPLAY_NAME_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getDisplayName() <em>Display Name</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getDisplayName()
	 * @generated
	 * @ordered
	 */
	protected String displayName = DISPLAY_NAME_EDEFAULT;

	/**
	 * The flag representing whether the Display Name attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getDisplayName()
	 * @generated
	 * @ordered
	 */
	protected static final int DISPLAY_NAME_ESETFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #getExternalURI() <em>External URI</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getExternalURI()
	 * @generated
	 * @ordered
	 */
	protected static final String EXTERNAL_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getExternalURI() <em>External URI</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getExternalURI()
	 * @generated
	 * @ordered
	 */
	protected String externalURI = EXTERNAL_URI_EDEFAULT;

	/**
	 * The flag representing whether the External URI attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getExternalURI()
	 * @generated
	 * @ordered
	 */
	protected static final int EXTERNAL_URI_ESETFLAG = 1 << 17;

	/**
	 * The cached value of the '{@link #getDependencies() <em>Dependencies</em>}' reference list.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getDependencies()
	 * @generated
	 * @ordered
	 */
	protected EList dependencies;

	/**
	 * The default value of the '{@link #isBuiltIn() <em>Built In</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isBuiltIn()
	 * @generated
	 * @ordered
	 */
	protected static final boolean BUILT_IN_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isBuiltIn() <em>Built In</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isBuiltIn()
	 * @generated
	 * @ordered
	 */
	protected static final int BUILT_IN_EFLAG = 1 << 18;

	/**
	 * The flag representing whether the Built In attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isBuiltIn()
	 * @generated
	 * @ordered
	 */
	protected static final int BUILT_IN_ESETFLAG = 1 << 19;

	/**
	 * The cached value of the '{@link #getProjectArea() <em>Project Area</em>}' reference.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getProjectArea()
	 * @generated
	 * @ordered
	 */
	protected IProjectAreaHandle projectArea;

	/**
	 * The flag representing whether the Project Area reference has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getProjectArea()
	 * @generated
	 * @ordered
	 */
	protected static final int PROJECT_AREA_ESETFLAG = 1 << 20;

	/**
	 * The default value of the '{@link #isInternal() <em>Internal</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isInternal()
	 * @generated
	 * @ordered
	 */
	protected static final boolean INTERNAL_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isInternal() <em>Internal</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isInternal()
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_EFLAG = 1 << 21;

	/**
	 * The flag representing whether the Internal attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isInternal()
	 * @generated
	 * @ordered
	 */
	protected static final int INTERNAL_ESETFLAG = 1 << 22;

	/**
	 * The default value of the '{@link #getFullTextKind() <em>Full Text Kind</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getFullTextKind()
	 * @generated
	 * @ordered
	 */
	protected static final String FULL_TEXT_KIND_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getFullTextKind() <em>Full Text Kind</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getFullTextKind()
	 * @generated
	 * @ordered
	 */
	protected String fullTextKind = FULL_TEXT_KIND_EDEFAULT;

	/**
	 * The flag representing whether the Full Text Kind attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #getFullTextKind()
	 * @generated
	 * @ordered
	 */
	protected static final int FULL_TEXT_KIND_ESETFLAG = 1 << 23;

	/**
	 * The default value of the '{@link #isReadOnly() <em>Read Only</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isReadOnly()
	 * @generated
	 * @ordered
	 */
	protected static final boolean READ_ONLY_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isReadOnly() <em>Read Only</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isReadOnly()
	 * @generated
	 * @ordered
	 */
	protected static final int READ_ONLY_EFLAG = 1 << 24;

	/**
	 * The flag representing whether the Read Only attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isReadOnly()
	 * @generated
	 * @ordered
	 */
	protected static final int READ_ONLY_ESETFLAG = 1 << 25;

	/**
	 * The default value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isArchived()
	 * @generated
	 * @ordered
	 */
	protected static final boolean ARCHIVED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isArchived()
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_EFLAG = 1 << 26;

	/**
	 * The flag representing whether the Archived attribute has been set.
	 * <!-- begin-user-doc -->
     * @generated
	 * <!-- end-user-doc -->
	 * @see #isArchived()
	 * @generated
	 * @ordered
	 */
	protected static final int ARCHIVED_ESETFLAG = 1 << 27;

	/**
	 * When we derivate our feature id, we need to map it back to the 
	 * object which we extend. Object which we extend may (and usually will)
	 * have different amount of features than ours, so we need to consider this. 
	 */
	private static final int EOFFSET_CORRECTION =
		ModelPackage.Literals.ATTRIBUTE.getFeatureID(ModelPackage.Literals.ATTRIBUTE__IDENTIFIER) - 
		20;

	protected AttributeImpl() {
		super();
	}

	protected EClass eStaticClass() {
		return ModelPackage.Literals.ATTRIBUTE;
	}

	public String getIdentifier() {
		if (!isSetIdentifier())
		{
			throw new IllegalStateException("Attempting to get unset feature: Identifier");
		}
		return identifier;
	}

	public void setIdentifier(String newIdentifier) {
		String oldIdentifier = identifier;
		identifier = newIdentifier;
		boolean oldIdentifierESet = (ALL_FLAGS & IDENTIFIER_ESETFLAG) != 0;
		ALL_FLAGS |= IDENTIFIER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldIdentifier, identifier, !oldIdentifierESet));
	}

	public void unsetIdentifier() {
		String oldIdentifier = identifier;
		boolean oldIdentifierESet = (ALL_FLAGS & IDENTIFIER_ESETFLAG) != 0;
		identifier = IDENTIFIER_EDEFAULT;
		ALL_FLAGS &= ~IDENTIFIER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldIdentifier, IDENTIFIER_EDEFAULT, oldIdentifierESet));
	}

	public boolean isSetIdentifier() {
		if ((ALL_FLAGS & IDENTIFIER_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public String getAttributeType() {
		if (!isSetAttributeType())
		{
			throw new IllegalStateException("Attempting to get unset feature: AttributeType");
		}
		return attributeType;
	}

	public void setAttributeType(String newAttributeType) {
		String oldAttributeType = attributeType;
		attributeType = newAttributeType;
		boolean oldAttributeTypeESet = (ALL_FLAGS & ATTRIBUTE_TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= ATTRIBUTE_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldAttributeType, attributeType, !oldAttributeTypeESet));
	}

	public void unsetAttributeType() {
		String oldAttributeType = attributeType;
		boolean oldAttributeTypeESet = (ALL_FLAGS & ATTRIBUTE_TYPE_ESETFLAG) != 0;
		attributeType = ATTRIBUTE_TYPE_EDEFAULT;
		ALL_FLAGS &= ~ATTRIBUTE_TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldAttributeType, ATTRIBUTE_TYPE_EDEFAULT, oldAttributeTypeESet));
	}

	public boolean isSetAttributeType() {
		if ((ALL_FLAGS & ATTRIBUTE_TYPE_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public String getDisplayName() {
		if (!isSetDisplayName())
		{
			throw new IllegalStateException("Attempting to get unset feature: DisplayName");
		}
		return displayName;
	}

	public void setDisplayName(String newDisplayName) {
		String oldDisplayName = displayName;
		displayName = newDisplayName;
		boolean oldDisplayNameESet = (ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= DISPLAY_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldDisplayName, displayName, !oldDisplayNameESet));
	}

	public void unsetDisplayName() {
		String oldDisplayName = displayName;
		boolean oldDisplayNameESet = (ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0;
		displayName = DISPLAY_NAME_EDEFAULT;
		ALL_FLAGS &= ~DISPLAY_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldDisplayName, DISPLAY_NAME_EDEFAULT, oldDisplayNameESet));
	}

	public boolean isSetDisplayName() {
		if ((ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public String getExternalURI() {
		if (!isSetExternalURI())
		{
			throw new IllegalStateException("Attempting to get unset feature: ExternalURI");
		}
		return externalURI;
	}

	public void setExternalURI(String newExternalURI) {
		String oldExternalURI = externalURI;
		externalURI = newExternalURI;
		boolean oldExternalURIESet = (ALL_FLAGS & EXTERNAL_URI_ESETFLAG) != 0;
		ALL_FLAGS |= EXTERNAL_URI_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldExternalURI, externalURI, !oldExternalURIESet));
		}
	}

	public void unsetExternalURI() {
		String oldExternalURI = externalURI;
		boolean oldExternalURIESet = (ALL_FLAGS & EXTERNAL_URI_ESETFLAG) != 0;
		externalURI = EXTERNAL_URI_EDEFAULT;
		ALL_FLAGS &= ~EXTERNAL_URI_ESETFLAG;
		if (eNotificationRequired()) {
			eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldExternalURI, EXTERNAL_URI_EDEFAULT, oldExternalURIESet));
		}
	}

	public boolean isSetExternalURI() {
		if ((ALL_FLAGS & EXTERNAL_URI_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public List getDependencies() {
		if (dependencies == null)
		{
			dependencies = new EObjectResolvingEList.Unsettable(IAttributeHandle.class, this, 24 + EOFFSET_CORRECTION);
		}
		return dependencies;
	}

	public void unsetDependencies() {
		if (dependencies != null)
		{
			((InternalEList.Unsettable)dependencies).unset();
		}
	}

	public boolean isSetDependencies() {
		if (dependencies != null && ((InternalEList.Unsettable)dependencies).isSet())
		{
			return true;
		}

		return false;
	}

	public boolean isBuiltIn() {
		if (!isSetBuiltIn())
		{
			throw new IllegalStateException("Attempting to get unset feature: BuiltIn");
		}
		return (ALL_FLAGS & BUILT_IN_EFLAG) != 0;
	}

	public void setBuiltIn(boolean newBuiltIn) {
		boolean oldBuiltIn = (ALL_FLAGS & BUILT_IN_EFLAG) != 0;
		if (newBuiltIn) ALL_FLAGS |= BUILT_IN_EFLAG; else ALL_FLAGS &= ~BUILT_IN_EFLAG;
		boolean oldBuiltInESet = (ALL_FLAGS & BUILT_IN_ESETFLAG) != 0;
		ALL_FLAGS |= BUILT_IN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 25 + EOFFSET_CORRECTION, oldBuiltIn, newBuiltIn, !oldBuiltInESet));
	}

	public void unsetBuiltIn() {
		boolean oldBuiltIn = (ALL_FLAGS & BUILT_IN_EFLAG) != 0;
		boolean oldBuiltInESet = (ALL_FLAGS & BUILT_IN_ESETFLAG) != 0;
		ALL_FLAGS &= ~BUILT_IN_EFLAG;
		ALL_FLAGS &= ~BUILT_IN_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 25 + EOFFSET_CORRECTION, oldBuiltIn, BUILT_IN_EDEFAULT, oldBuiltInESet));
	}

	public boolean isSetBuiltIn() {
		if ((ALL_FLAGS & BUILT_IN_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public IProjectAreaHandle getProjectArea() {
		if (!isSetProjectArea())
		{
			throw new IllegalStateException("Attempting to get unset feature: ProjectArea");
		}
		if (projectArea != null && ((EObject)projectArea).eIsProxy())
		{
			InternalEObject oldProjectArea = (InternalEObject)projectArea;
			projectArea = (IProjectAreaHandle)eResolveProxy(oldProjectArea);
			if (projectArea != oldProjectArea)
			{
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 26 + EOFFSET_CORRECTION, oldProjectArea, projectArea));
			}
		}
		return projectArea;
	}

	public IProjectAreaHandle basicGetProjectArea() {
		return projectArea;
	}

	public void setProjectArea(IProjectAreaHandle newProjectArea) {
		IProjectAreaHandle oldProjectArea = projectArea;
		projectArea = newProjectArea;
		boolean oldProjectAreaESet = (ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0;
		ALL_FLAGS |= PROJECT_AREA_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 26 + EOFFSET_CORRECTION, oldProjectArea, projectArea, !oldProjectAreaESet));
	}

	public void unsetProjectArea() {
		IProjectAreaHandle oldProjectArea = projectArea;
		boolean oldProjectAreaESet = (ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0;
		projectArea = null;
		ALL_FLAGS &= ~PROJECT_AREA_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 26 + EOFFSET_CORRECTION, oldProjectArea, null, oldProjectAreaESet));
	}

	public boolean isSetProjectArea() {
		if ((ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return getIdentifier();
			case 21:
				return getAttributeType();
			case 22:
				return getDisplayName();
			case 23:
				return getExternalURI();
			case 24:
				return getDependencies();
			case 25:
				return isBuiltIn() ? Boolean.TRUE : Boolean.FALSE;
			case 26:
				if (resolve) return getProjectArea();
				return basicGetProjectArea();
			case 27:
				return isInternal() ? Boolean.TRUE : Boolean.FALSE;
			case 28:
				return getFullTextKind();
			case 29:
				return isReadOnly() ? Boolean.TRUE : Boolean.FALSE;
			case 30:
				return isArchived() ? Boolean.TRUE : Boolean.FALSE;
		}
		return super.eGet(featureID, resolve, coreType);
	}

	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				setIdentifier((String)newValue);
				return;
			case 21:
				setAttributeType((String)newValue);
				return;
			case 22:
				setDisplayName((String)newValue);
				return;
			case 23:
				setExternalURI((String)newValue);
				return;
			case 24:
				getDependencies().clear();
				getDependencies().addAll((Collection)newValue);
				return;
			case 25:
				setBuiltIn(((Boolean)newValue).booleanValue());
				return;
			case 26:
				setProjectArea((IProjectAreaHandle)newValue);
				return;
			case 27:
				setInternal(((Boolean)newValue).booleanValue());
				return;
			case 28:
				setFullTextKind((String)newValue);
				return;
			case 29:
				setReadOnly(((Boolean)newValue).booleanValue());
				return;
			case 30:
				setArchived(((Boolean)newValue).booleanValue());
				return;
		}
		super.eSet(featureID, newValue);
	}

	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				unsetIdentifier();
				return;
			case 21:
				unsetAttributeType();
				return;
			case 22:
				unsetDisplayName();
				return;
			case 23:
				unsetExternalURI();
				return;
			case 24:
				unsetDependencies();
				return;
			case 25:
				unsetBuiltIn();
				return;
			case 26:
				unsetProjectArea();
				return;
			case 27:
				unsetInternal();
				return;
			case 28:
				unsetFullTextKind();
				return;
			case 29:
				unsetReadOnly();
				return;
			case 30:
				unsetArchived();
				return;
		}
		super.eUnset(featureID);
	}

	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return isSetIdentifier();
			case 21:
				return isSetAttributeType();
			case 22:
				return isSetDisplayName();
			case 23:
				return isSetExternalURI();
			case 24:
				return isSetDependencies();
			case 25:
				return isSetBuiltIn();
			case 26:
				return isSetProjectArea();
			case 27:
				return isSetInternal();
			case 28:
				return isSetFullTextKind();
			case 29:
				return isSetReadOnly();
			case 30:
				return isSetArchived();
		}
		return super.eIsSet(featureID);
	}

	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IAttributeHandle.class) {
			switch (baseFeatureID) {
				default: return -1;
			}
		}
		if (baseClass == AttributeHandle.class) {
			switch (baseFeatureID) {
				default: return -1;
			}
		}
		if (baseClass == IAttribute.class) {
			switch (baseFeatureID) {
				default: return -1;
			}
		}
		if (baseClass == Attribute.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 20: return 20 + EOFFSET_CORRECTION;
				case 21: return 21 + EOFFSET_CORRECTION;
				case 22: return 22 + EOFFSET_CORRECTION;
				case 23: return 23 + EOFFSET_CORRECTION;
				case 24: return 24 + EOFFSET_CORRECTION;
				case 25: return 25 + EOFFSET_CORRECTION;
				case 26: return 26 + EOFFSET_CORRECTION;
				case 27: return 27 + EOFFSET_CORRECTION;
				case 28: return 28 + EOFFSET_CORRECTION;
				case 29: return 29 + EOFFSET_CORRECTION;
				case 30: return 30 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	public Object getNullValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		return AttributeTypes.getAttributeType(getAttributeType()).getNullValue(auditableCommon, this, monitor);
	}

	public Object getNullValue(IAuditableCommon auditableCommon) throws TeamRepositoryException {
		return getNullValue(auditableCommon, null);
	}

	public Object getDefaultValue(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor)
	        throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = getWorkItemCommon(auditableCommon);
		IProviderConfiguration providerConfiguration = getConfiguration(workItemCommon, monitor);
		IConfiguration configuration = (providerConfiguration != null)
		        ? providerConfiguration.getDefaultValueProvider()
		        : null;
		IDefaultValueProvider< ? extends IAttribute> provider = AttributeValueProviderRegistry
		        .getInstance().getDefaultValueProvider(configuration, this);
		return provider.getDefaultValue(this, workItem, workItemCommon, configuration, monitor);
	}

	public Object getValue(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor)
	        throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = getWorkItemCommon(auditableCommon);
		IProviderConfiguration providerConfiguration = getConfiguration(workItemCommon, monitor);
		IConfiguration configuration = (providerConfiguration != null) ? providerConfiguration.getValueProvider()
		        : null;
		IValueProvider< ? extends IAttribute> provider = AttributeValueProviderRegistry.getInstance().getValueProvider(
		        configuration, this);
		return provider.getValue(this, workItem, workItemCommon, configuration, monitor);
	}

	public Object[] getValueSet(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor)
	        throws TeamRepositoryException {
		return getValueSet(auditableCommon, workItem, false, monitor);
	}

	public Object[] getValueSet(IAuditableCommon auditableCommon, IWorkItem workItem, boolean includeArchived,
	        IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = getWorkItemCommon(auditableCommon);
		IProviderConfiguration providerConfiguration = getConfiguration(workItemCommon, monitor);
		IConfiguration configuration = (providerConfiguration != null) ? providerConfiguration.getValueSetProvider()
		        : null;
		return getValueSet(
		        new IValueSetProvider2.ValueSetProviderInput(this, workItem, configuration, includeArchived,
		                workItemCommon), monitor);
	}

	public Object[] getValueSet(IValueSetProvider2.ValueSetProviderInput input, IProgressMonitor monitor)
	        throws TeamRepositoryException {
		IValueSetProvider< ? extends IAttribute> provider = AttributeValueProviderRegistry.getInstance()
		        .getValueSetProvider(input.getConfiguration(), this, true);
		if (provider instanceof IValueSetProvider2)
			return ((IValueSetProvider2< ? extends IAttribute>) provider).getValueSet(input, monitor).toArray();
		else
			return provider.getValueSet(this, input.getWorkItem(), input.getWorkItemCommon(), input.getConfiguration(),
			        monitor).toArray();
	}

	public Object[] getValueSet(IAuditableCommon auditableCommon, IWorkItem workItem) throws TeamRepositoryException {
		return getValueSet(auditableCommon, workItem, null);
	}

	public IStatus validate(IAuditableCommon auditableCommon, IWorkItem workItem, IProgressMonitor monitor)
	        throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = getWorkItemCommon(auditableCommon);
		IProviderConfiguration providerConfiguration = getConfiguration(workItemCommon, monitor);
		IConfiguration configuration = (providerConfiguration != null) ? providerConfiguration.getValidator() : null;
		IValidator provider = AttributeValueProviderRegistry.getInstance().getValidator(configuration,
		        this);
		return provider.validate(this, workItem, workItemCommon, configuration, monitor);
	}

	private IProviderConfiguration getConfiguration(IWorkItemCommon workItemCommon, IProgressMonitor monitor)
	        throws TeamRepositoryException {
		return workItemCommon.getProviderConfiguration(this, monitor);
	}

	private IWorkItemCommon getWorkItemCommon(IAuditableCommon auditableCommon) {
		return ((IWorkItemCommon) auditableCommon.getPeer(IWorkItemCommon.class));
	}

	public boolean isInternal() {
		if (!isSetInternal())
		{
			throw new IllegalStateException("Attempting to get unset feature: Internal");
		}
		return (ALL_FLAGS & INTERNAL_EFLAG) != 0;
	}

	public void setInternal(boolean newInternal) {
		boolean oldInternal = (ALL_FLAGS & INTERNAL_EFLAG) != 0;
		if (newInternal) ALL_FLAGS |= INTERNAL_EFLAG; else ALL_FLAGS &= ~INTERNAL_EFLAG;
		boolean oldInternalESet = (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		ALL_FLAGS |= INTERNAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 27 + EOFFSET_CORRECTION, oldInternal, newInternal, !oldInternalESet));
	}

	public void unsetInternal() {
		boolean oldInternal = (ALL_FLAGS & INTERNAL_EFLAG) != 0;
		boolean oldInternalESet = (ALL_FLAGS & INTERNAL_ESETFLAG) != 0;
		ALL_FLAGS &= ~INTERNAL_EFLAG;
		ALL_FLAGS &= ~INTERNAL_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 27 + EOFFSET_CORRECTION, oldInternal, INTERNAL_EDEFAULT, oldInternalESet));
	}

	public boolean isSetInternal() {
		if ((ALL_FLAGS & INTERNAL_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public String getFullTextKind() {
		if (!isSetFullTextKind())
		{
			throw new IllegalStateException("Attempting to get unset feature: FullTextKind");
		}
		return fullTextKind;
	}

	public void setFullTextKind(String newFullTextKind) {
		String oldFullTextKind = fullTextKind;
		fullTextKind = newFullTextKind;
		boolean oldFullTextKindESet = (ALL_FLAGS & FULL_TEXT_KIND_ESETFLAG) != 0;
		ALL_FLAGS |= FULL_TEXT_KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 28 + EOFFSET_CORRECTION, oldFullTextKind, fullTextKind, !oldFullTextKindESet));
	}

	public void unsetFullTextKind() {
		String oldFullTextKind = fullTextKind;
		boolean oldFullTextKindESet = (ALL_FLAGS & FULL_TEXT_KIND_ESETFLAG) != 0;
		fullTextKind = FULL_TEXT_KIND_EDEFAULT;
		ALL_FLAGS &= ~FULL_TEXT_KIND_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 28 + EOFFSET_CORRECTION, oldFullTextKind, FULL_TEXT_KIND_EDEFAULT, oldFullTextKindESet));
	}

	public boolean isSetFullTextKind() {
		if ((ALL_FLAGS & FULL_TEXT_KIND_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public boolean isReadOnly() {
		if (!isSetReadOnly())
		{
			throw new IllegalStateException("Attempting to get unset feature: ReadOnly");
		}
		return (ALL_FLAGS & READ_ONLY_EFLAG) != 0;
	}

	public void setReadOnly(boolean newReadOnly) {
		boolean oldReadOnly = (ALL_FLAGS & READ_ONLY_EFLAG) != 0;
		if (newReadOnly) ALL_FLAGS |= READ_ONLY_EFLAG; else ALL_FLAGS &= ~READ_ONLY_EFLAG;
		boolean oldReadOnlyESet = (ALL_FLAGS & READ_ONLY_ESETFLAG) != 0;
		ALL_FLAGS |= READ_ONLY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 29 + EOFFSET_CORRECTION, oldReadOnly, newReadOnly, !oldReadOnlyESet));
	}

	public void unsetReadOnly() {
		boolean oldReadOnly = (ALL_FLAGS & READ_ONLY_EFLAG) != 0;
		boolean oldReadOnlyESet = (ALL_FLAGS & READ_ONLY_ESETFLAG) != 0;
		ALL_FLAGS &= ~READ_ONLY_EFLAG;
		ALL_FLAGS &= ~READ_ONLY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 29 + EOFFSET_CORRECTION, oldReadOnly, READ_ONLY_EDEFAULT, oldReadOnlyESet));
	}

	public boolean isSetReadOnly() {
		if ((ALL_FLAGS & READ_ONLY_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public boolean isArchived() {
		if (!isSetArchived())
		{
			throw new IllegalStateException("Attempting to get unset feature: Archived");
		}
		return (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
	}

	public void setArchived(boolean newArchived) {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		if (newArchived) ALL_FLAGS |= ARCHIVED_EFLAG; else ALL_FLAGS &= ~ARCHIVED_EFLAG;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS |= ARCHIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 30 + EOFFSET_CORRECTION, oldArchived, newArchived, !oldArchivedESet));
	}

	public void unsetArchived() {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS &= ~ARCHIVED_EFLAG;
		ALL_FLAGS &= ~ARCHIVED_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 30 + EOFFSET_CORRECTION, oldArchived, ARCHIVED_EDEFAULT, oldArchivedESet));
	}

	public boolean isSetArchived() {
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0)
		{
			return true;
		}

		return false;
	}

	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (identifier: ");
		if ((ALL_FLAGS & IDENTIFIER_ESETFLAG) != 0) result.append(identifier); else result.append("<unset>");
		result.append(", attributeType: ");
		if ((ALL_FLAGS & ATTRIBUTE_TYPE_ESETFLAG) != 0) result.append(attributeType); else result.append("<unset>");
		result.append(", displayName: ");
		if ((ALL_FLAGS & DISPLAY_NAME_ESETFLAG) != 0) result.append(displayName); else result.append("<unset>");
		result.append(", externalURI: ");
		if ((ALL_FLAGS & EXTERNAL_URI_ESETFLAG) != 0) result.append(externalURI); else result.append("<unset>");
		result.append(", builtIn: ");
		if ((ALL_FLAGS & BUILT_IN_ESETFLAG) != 0) result.append((ALL_FLAGS & BUILT_IN_EFLAG) != 0); else result.append("<unset>");
		result.append(", internal: ");
		if ((ALL_FLAGS & INTERNAL_ESETFLAG) != 0) result.append((ALL_FLAGS & INTERNAL_EFLAG) != 0); else result.append("<unset>");
		result.append(", fullTextKind: ");
		if ((ALL_FLAGS & FULL_TEXT_KIND_ESETFLAG) != 0) result.append(fullTextKind); else result.append("<unset>");
		result.append(", readOnly: ");
		if ((ALL_FLAGS & READ_ONLY_ESETFLAG) != 0) result.append((ALL_FLAGS & READ_ONLY_EFLAG) != 0); else result.append("<unset>");
		result.append(", archived: ");
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	public boolean hasCalculatedValue(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = getWorkItemCommon(auditableCommon);
		IProviderConfiguration providerConfiguration = getConfiguration(workItemCommon, monitor);
		IConfiguration configuration = (providerConfiguration != null) ? providerConfiguration.getValueProvider()
		        : null;
		IValueProvider< ? extends IAttribute> provider = AttributeValueProviderRegistry.getInstance().getValueProvider(
		        configuration, this);
		return !(provider instanceof FallbackProvider);
	}

	public boolean hasValueSet(IAuditableCommon auditableCommon, IProgressMonitor monitor) throws TeamRepositoryException {
		IWorkItemCommon workItemCommon = getWorkItemCommon(auditableCommon);
		IProviderConfiguration providerConfiguration = getConfiguration(workItemCommon, monitor);
		IConfiguration configuration = (providerConfiguration != null) ? providerConfiguration.getValueSetProvider()
		        : null;
		IValueSetProvider< ? extends IAttribute> provider = AttributeValueProviderRegistry.getInstance()
		        .getValueSetProvider(configuration, this);

		if (provider instanceof FallbackProvider) {
			FallbackProvider< ? extends IAttribute> fallbackProvider = (FallbackProvider< ? extends IAttribute>) provider;

			return fallbackProvider.hasValueSet(this);
		} else
			return true;
	}

} //AttributeImpl
