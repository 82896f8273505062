package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle;
import com.ibm.team.projectmove.analysisreport.IItemResolution;
import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.projectmove.analysisreport.IReportItemHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmove.ReportItem;
import com.ibm.team.projectmove.internal.projectmove.ReportItemHandle;
import com.ibm.team.projectmove.internal.projectmove.ReportType;
import com.ibm.team.repository.common.model.impl.SimpleItemImpl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectContainmentEList;
import org.eclipse.emf.ecore.util.InternalEList;

public class ReportItemImpl extends SimpleItemImpl implements ReportItem {

	protected int ALL_FLAGS = 0;
	/**
		 * The default value of the '{@link #getDescription() <em>Description</em>}
		 * ' feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getDescription()
		 * @generated
		 * @ordered
		 */
	protected static final String DESCRIPTION_EDEFAULT = "";

	/**
		 * The cached value of the '{@link #getDescription() <em>Description</em>}
		 * ' feature.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getDescription()
		 * @generated
		 * @ordered
		 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
		 * This is true if the Description attribute has been changed from the
		 * default value.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 * @ordered
		 */
	protected static final int DESCRIPTION_ESETFLAG = 1 << 11;

	/**
		 * The default value of the '{@link #getType() <em>Type</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getType()
		 * @generated
		 * @ordered
		 */
	protected static final ReportType TYPE_EDEFAULT = ReportType.INFO_LITERAL;

	/**
		 * The cached value of the '{@link #getType() <em>Type</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getType()
		 * @generated
		 * @ordered
		 */
	protected ReportType type = TYPE_EDEFAULT;

	/**
		 * This is true if the Type attribute has been changed from the default
		 * value.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 * @ordered
		 */
	protected static final int TYPE_ESETFLAG = 1 << 12;

	/**
		 * The cached value of the '{@link #getPossibleResolutions() <em>Possible Resolutions</em>}
		 * ' containment reference list.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getPossibleResolutions()
		 * @generated
		 * @ordered
		 */
	protected EList possibleResolutions;

	/**
		 * The cached value of the '{@link #getComponentAnalysisReport() <em>Component Analysis Report</em>}
		 * ' reference.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getComponentAnalysisReport()
		 * @generated
		 * @ordered
		 */
	protected IComponentAnalysisReportHandle componentAnalysisReport;

	/**
		 * This is true if the Component Analysis Report reference has been set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 * @ordered
		 */
	protected static final int COMPONENT_ANALYSIS_REPORT_ESETFLAG = 1 << 13;

	/**
		 * The default value of the '{@link #getOrder() <em>Order</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getOrder()
		 * @generated
		 * @ordered
		 */
	protected static final long ORDER_EDEFAULT = 0L;

	/**
		 * The cached value of the '{@link #getOrder() <em>Order</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getOrder()
		 * @generated
		 * @ordered
		 */
	protected long order = ORDER_EDEFAULT;

	/**
		 * This is true if the Order attribute has been changed from the default
		 * value.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 * @ordered
		 */
	protected static final int ORDER_ESETFLAG = 1 << 14;

	/**
		 * The cached value of the '{@link #getSelectedResolution() <em>Selected Resolution</em>}
		 * ' containment reference.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #getSelectedResolution()
		 * @generated
		 * @ordered
		 */
	protected IItemResolution selectedResolution;

	/**
		 * This is true if the Selected Resolution containment reference has been set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 * @ordered
		 */
	protected static final int SELECTED_RESOLUTION_ESETFLAG = 1 << 15;

	private static final int EOFFSET_CORRECTION = ProjectmovePackage.Literals.REPORT_ITEM.getFeatureID(ProjectmovePackage.Literals.REPORT_ITEM__DESCRIPTION) - 17;

	protected ReportItemImpl() {
		super();
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	protected EClass eStaticClass() {
		return ProjectmovePackage.Literals.REPORT_ITEM;
	}

	/**
		 * Returns the value of the '<em><b>Description</b></em>
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <p>
		 * If the meaning of the '<em>Description</em>
		 * ' attribute isn't clear, there really should be more of a description
		 * here...
		 * </p>
		 * <!-- end-user-doc -->
		 * <!-- begin-model-doc -->
		 * 
		 * The description for the report entry.  This is the message shown to user or in UI.
		 * <!-- end-model-doc -->
		 * @return the value of the '<em>Description</em>' attribute.
		 * @see #isSetDescription()
		 * @see #unsetDescription()
		 * @see #setDescription(String)
		 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getReportItem_Description()
		 * @model unsettable="true"
		 * @generated
		 */
	public String getDescription() {
		return description;
	}

	/**
		 * Sets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getDescription <em>Description</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @param value the new value of the '<em>Description</em>
		 *          ' attribute.
		 * @see #isSetDescription()
		 * @see #unsetDescription()
		 * @see #getDescription()
		 * @generated
		 */
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 17 + EOFFSET_CORRECTION, oldDescription, description, !oldDescriptionESet));
	}

	/**
		 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getDescription <em>Description</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #isSetDescription()
		 * @see #getDescription()
		 * @see #setDescription(String)
		 * @generated
		 */
	public void unsetDescription() {
		String oldDescription = description;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		description = DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 17 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT, oldDescriptionESet));
	}

	/**
		 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getDescription <em>Description</em>}
		 * ' attribute is set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @return whether the value of the '<em>Description</em>' attribute is set.
		 * @see #unsetDescription()
		 * @see #getDescription()
		 * @see #setDescription(String)
		 * @generated
		 */
	public boolean isSetDescription() {
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
		 * Returns the value of the '<em><b>Type</b></em>
		 * ' attribute.
		 * The default value is 'INFO'.
		 * The literals are from the enumeration {@link ReportType}.
		 * <!-- begin-user-doc -->
		 * <p>
		 * If the meaning of the '<em>Type</em>'
		 * attribute isn't clear, there really should be more of a description
		 * here...
		 * </p>
		 * <!-- end-user-doc -->
		 * <!-- begin-model-doc -->
		 * 
		 * The type of the report item, info, warning, or error.
		 * <!-- end-model-doc -->
		 * @return the value of the '<em>Type</em>' attribute.
		 * @see com.ibm.team.projectmove.internal.projectmove.ReportType
		 * @see #isSetType()
		 * @see #unsetType()
		 * @see #setType(ReportType)
		 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getReportItem_Type()
		 * @model default="INFO" unsettable="true"
		 * @generated
		 */
	public ReportType getType() {
		return type;
	}

	/**
		 * Sets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getType <em>Type</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @param value the new value of the '<em>Type</em>
		 *          ' attribute.
		 * @see com.ibm.team.projectmove.internal.projectmove.ReportType
		 * @see #isSetType()
		 * @see #unsetType()
		 * @see #getType()
		 * @generated
		 */
	public void setType(ReportType newType) {
		ReportType oldType = type;
		type = newType == null ? TYPE_EDEFAULT : newType;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		ALL_FLAGS |= TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 18 + EOFFSET_CORRECTION, oldType, type, !oldTypeESet));
	}

	/**
		 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getType <em>Type</em>}
		 * ' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #isSetType()
		 * @see #getType()
		 * @see #setType(ReportType)
		 * @generated
		 */
	public void unsetType() {
		ReportType oldType = type;
		boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
		type = TYPE_EDEFAULT;
		ALL_FLAGS &= ~TYPE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 18 + EOFFSET_CORRECTION, oldType, TYPE_EDEFAULT, oldTypeESet));
	}

	/**
		 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getType <em>Type</em>}
		 * ' attribute is set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @return whether the value of the '<em>Type</em>' attribute is set.
		 * @see #unsetType()
		 * @see #getType()
		 * @see #setType(ReportType)
		 * @generated
		 */
	public boolean isSetType() {
		if ((ALL_FLAGS & TYPE_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
		 * Returns the value of the '<em><b>Possible Resolutions</b></em>' containment reference list.
		 * The list contents are of type {@link com.ibm.team.projectmove.internal.projectmove.ItemResolution}.
		 * <!-- begin-user-doc -->
		 * <p>
		 * If the meaning of the '<em>Possible Resolutions</em>
		 * ' containment reference list isn't clear, there really should be more of a description
		 * here...
		 * </p>
		 * <!-- end-user-doc -->
		 * <!-- begin-model-doc -->
		 * 
		 * The list of possible resolutions this report item can be resolved by.  This might
		 * be empty or contain the available default options.
		 * <!-- end-model-doc -->
		 * @return the value of the '<em>Possible Resolutions</em>' containment reference list.
		 * @see #isSetPossibleResolutions()
		 * @see #unsetPossibleResolutions()
		 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getReportItem_PossibleResolutions()
		 * @model containment="true" unsettable="true"
		 * @generated
		 */
	public List getPossibleResolutions() {
		if (possibleResolutions == null) {
			possibleResolutions = new EObjectContainmentEList.Unsettable(IItemResolution.class, this, 19 + EOFFSET_CORRECTION);
		}
		return possibleResolutions;
	}

	/**
		 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getPossibleResolutions <em>Possible Resolutions</em>}
		 * ' containment reference list.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #isSetPossibleResolutions()
		 * @see #getPossibleResolutions()
		 * @generated
		 */
	public void unsetPossibleResolutions() {
		if (possibleResolutions != null)
			((InternalEList.Unsettable) possibleResolutions).unset();
	}

	/**
		 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getPossibleResolutions <em>Possible Resolutions</em>}
		 * ' containment reference list is set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @return whether the value of the '<em>Possible Resolutions</em>' containment reference list is set.
		 * @see #unsetPossibleResolutions()
		 * @see #getPossibleResolutions()
		 * @generated
		 */
	public boolean isSetPossibleResolutions() {
		if (possibleResolutions != null && ((InternalEList.Unsettable) possibleResolutions).isSet())
			return true;
		return false;
	}

	/**
		 * Returns the value of the '<em><b>Component Analysis Report</b></em>' reference.
		 * <!-- begin-user-doc -->
		 * <p>
		 * If the meaning of the '<em>Component Analysis Report</em>
		 * ' reference isn't clear, there really should be more of a description
		 * here...
		 * </p>
		 * <!-- end-user-doc -->
		 * <!-- begin-model-doc -->
		 * 
		 * The component analysis report this report item is a part of.
		 * <!-- end-model-doc -->
		 * @return the value of the '<em>Component Analysis Report</em>' reference.
		 * @see #isSetComponentAnalysisReport()
		 * @see #unsetComponentAnalysisReport()
		 * @see #setComponentAnalysisReport(IComponentAnalysisReportHandle)
		 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getReportItem_ComponentAnalysisReport()
		 * @model transient="true" unsettable="true"
		 * @generated
		 */
	public IComponentAnalysisReportHandle getComponentAnalysisReport() {
		if (componentAnalysisReport != null && ((EObject) componentAnalysisReport).eIsProxy()) {
			InternalEObject oldComponentAnalysisReport = (InternalEObject) componentAnalysisReport;
			componentAnalysisReport = (IComponentAnalysisReportHandle) eResolveProxy(oldComponentAnalysisReport);
			if (componentAnalysisReport != oldComponentAnalysisReport) {
				if (eNotificationRequired())
					eNotify(new ENotificationImpl(this, Notification.RESOLVE, 20 + EOFFSET_CORRECTION, oldComponentAnalysisReport, componentAnalysisReport));
			}
		}
		return componentAnalysisReport;
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public IComponentAnalysisReportHandle basicGetComponentAnalysisReport() {
		return componentAnalysisReport;
	}

	/**
		 * Sets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getComponentAnalysisReport <em>Component Analysis Report</em>}
		 * ' reference.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @param value the new value of the '<em>Component Analysis Report</em>' reference.
		 * @see #isSetComponentAnalysisReport()
		 * @see #unsetComponentAnalysisReport()
		 * @see #getComponentAnalysisReport()
		 * @generated
		 */
	public void setComponentAnalysisReport(IComponentAnalysisReportHandle newComponentAnalysisReport) {
		IComponentAnalysisReportHandle oldComponentAnalysisReport = componentAnalysisReport;
		componentAnalysisReport = newComponentAnalysisReport;
		boolean oldComponentAnalysisReportESet = (ALL_FLAGS & COMPONENT_ANALYSIS_REPORT_ESETFLAG) != 0;
		ALL_FLAGS |= COMPONENT_ANALYSIS_REPORT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldComponentAnalysisReport, componentAnalysisReport, !oldComponentAnalysisReportESet));
	}

	/**
		 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getComponentAnalysisReport <em>Component Analysis Report</em>}
		 * ' reference.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #isSetComponentAnalysisReport()
		 * @see #getComponentAnalysisReport()
		 * @see #setComponentAnalysisReport(IComponentAnalysisReportHandle)
		 * @generated
		 */
	public void unsetComponentAnalysisReport() {
		IComponentAnalysisReportHandle oldComponentAnalysisReport = componentAnalysisReport;
		boolean oldComponentAnalysisReportESet = (ALL_FLAGS & COMPONENT_ANALYSIS_REPORT_ESETFLAG) != 0;
		componentAnalysisReport = null;
		ALL_FLAGS &= ~COMPONENT_ANALYSIS_REPORT_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldComponentAnalysisReport, null, oldComponentAnalysisReportESet));
	}

	/**
		 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getComponentAnalysisReport <em>Component Analysis Report</em>}
		 * ' reference is set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @return whether the value of the '<em>Component Analysis Report</em>' reference is set.
		 * @see #unsetComponentAnalysisReport()
		 * @see #getComponentAnalysisReport()
		 * @see #setComponentAnalysisReport(IComponentAnalysisReportHandle)
		 * @generated
		 */
	public boolean isSetComponentAnalysisReport() {
		if ((ALL_FLAGS & COMPONENT_ANALYSIS_REPORT_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
		 * Returns the value of the '<em><b>Order</b></em>' attribute.
		 * The default value is 0.
		 * <!-- begin-user-doc -->
		 * <p>
		 * If the meaning of the '<em>Order</em>' attribute isn't clear,
		 * there really should be more of a description here...
		 * </p>
		 * <!-- end-user-doc -->
		 * <!-- begin-model-doc -->
		 * 
		 * The order in which this report item appears in the list.
		 * <!-- end-model-doc -->
		 * @return the value of the '<em>Order</em>' attribute.
		 * @see #isSetOrder()
		 * @see #unsetOrder()
		 * @see #setOrder(long)
		 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getReportItem_Order()
		 * @model default="0" unique="false" unsettable="true"
		 * @generated
		 */
	public long getOrder() {
		return order;
	}

	/**
		 * Sets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getOrder <em>Order</em>}' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @param value the new value of the '<em>Order</em>' attribute.
		 * @see #isSetOrder()
		 * @see #unsetOrder()
		 * @see #getOrder()
		 * @generated
		 */
	public void setOrder(long newOrder) {
		long oldOrder = order;
		order = newOrder;
		boolean oldOrderESet = (ALL_FLAGS & ORDER_ESETFLAG) != 0;
		ALL_FLAGS |= ORDER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldOrder, order, !oldOrderESet));
	}

	/**
		 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getOrder <em>Order</em>}' attribute.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #isSetOrder()
		 * @see #getOrder()
		 * @see #setOrder(long)
		 * @generated
		 */
	public void unsetOrder() {
		long oldOrder = order;
		boolean oldOrderESet = (ALL_FLAGS & ORDER_ESETFLAG) != 0;
		order = ORDER_EDEFAULT;
		ALL_FLAGS &= ~ORDER_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldOrder, ORDER_EDEFAULT, oldOrderESet));
	}

	/**
		 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getOrder <em>Order</em>}' attribute is set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @return whether the value of the '<em>Order</em>' attribute is set.
		 * @see #unsetOrder()
		 * @see #getOrder()
		 * @see #setOrder(long)
		 * @generated
		 */
	public boolean isSetOrder() {
		if ((ALL_FLAGS & ORDER_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
		 * Returns the value of the '<em><b>Selected Resolution</b></em>' containment reference.
		 * <!-- begin-user-doc -->
		 * <p>
		 * If the meaning of the '<em>Selected Resolution</em>' containment reference isn't clear,
		 * there really should be more of a description here...
		 * </p>
		 * <!-- end-user-doc -->
		 * <!-- begin-model-doc -->
		 * 
		 * The reference to the selected resolution.
		 * <!-- end-model-doc -->
		 * @return the value of the '<em>Selected Resolution</em>' containment reference.
		 * @see #isSetSelectedResolution()
		 * @see #unsetSelectedResolution()
		 * @see #setSelectedResolution(IItemResolution)
		 * @see com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage#getReportItem_SelectedResolution()
		 * @model containment="true" unsettable="true"
		 * @generated
		 */
	public IItemResolution getSelectedResolution() {
		return selectedResolution;
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public NotificationChain basicSetSelectedResolution(IItemResolution newSelectedResolution, NotificationChain msgs) {
		IItemResolution oldSelectedResolution = selectedResolution;
		selectedResolution = newSelectedResolution;
		boolean oldSelectedResolutionESet = (ALL_FLAGS & SELECTED_RESOLUTION_ESETFLAG) != 0;
		ALL_FLAGS |= SELECTED_RESOLUTION_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldSelectedResolution, newSelectedResolution, !oldSelectedResolutionESet);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	/**
		 * Sets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getSelectedResolution <em>Selected Resolution</em>}' containment reference.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @param value the new value of the '<em>Selected Resolution</em>' containment reference.
		 * @see #isSetSelectedResolution()
		 * @see #unsetSelectedResolution()
		 * @see #getSelectedResolution()
		 * @generated
		 */
	public void setSelectedResolution(IItemResolution newSelectedResolution) {
		if (newSelectedResolution != selectedResolution) {
			NotificationChain msgs = null;
			if (selectedResolution != null)
				msgs = ((InternalEObject) selectedResolution).eInverseRemove(this, -23 - EOFFSET_CORRECTION, null, msgs);
			if (newSelectedResolution != null)
				msgs = ((InternalEObject) newSelectedResolution).eInverseAdd(this, -23 - EOFFSET_CORRECTION, null, msgs);
			msgs = basicSetSelectedResolution(newSelectedResolution, msgs);
			if (msgs != null)
				msgs.dispatch();
		} else {
			boolean oldSelectedResolutionESet = (ALL_FLAGS & SELECTED_RESOLUTION_ESETFLAG) != 0;
			ALL_FLAGS |= SELECTED_RESOLUTION_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, newSelectedResolution, newSelectedResolution, !oldSelectedResolutionESet));
		}
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public NotificationChain basicUnsetSelectedResolution(NotificationChain msgs) {
		IItemResolution oldSelectedResolution = selectedResolution;
		selectedResolution = null;
		boolean oldSelectedResolutionESet = (ALL_FLAGS & SELECTED_RESOLUTION_ESETFLAG) != 0;
		ALL_FLAGS &= ~SELECTED_RESOLUTION_ESETFLAG;
		if (eNotificationRequired()) {
			ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldSelectedResolution, null, oldSelectedResolutionESet);
			if (msgs == null)
				msgs = notification;
			else
				msgs.add(notification);
		}
		return msgs;
	}

	/**
		 * Unsets the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getSelectedResolution <em>Selected Resolution</em>}' containment reference.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @see #isSetSelectedResolution()
		 * @see #getSelectedResolution()
		 * @see #setSelectedResolution(IItemResolution)
		 * @generated
		 */
	public void unsetSelectedResolution() {
		if (selectedResolution != null) {
			NotificationChain msgs = null;
			msgs = ((InternalEObject) selectedResolution).eInverseRemove(this, -23 - EOFFSET_CORRECTION, null, msgs);
			msgs = basicUnsetSelectedResolution(msgs);
			if (msgs != null)
				msgs.dispatch();
		} else {
			boolean oldSelectedResolutionESet = (ALL_FLAGS & SELECTED_RESOLUTION_ESETFLAG) != 0;
			ALL_FLAGS &= ~SELECTED_RESOLUTION_ESETFLAG;
			if (eNotificationRequired())
				eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, null, null, oldSelectedResolutionESet));
		}
	}

	/**
		 * Returns whether the value of the '{@link com.ibm.team.projectmove.internal.projectmove.ReportItem#getSelectedResolution <em>Selected Resolution</em>}' containment reference is set.
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @return whether the value of the '<em>Selected Resolution</em>' containment reference is set.
		 * @see #unsetSelectedResolution()
		 * @see #getSelectedResolution()
		 * @see #setSelectedResolution(IItemResolution)
		 * @generated
		 */
	public boolean isSetSelectedResolution() {
		if ((ALL_FLAGS & SELECTED_RESOLUTION_ESETFLAG) != 0)
			return true;
		return false;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void setReportItemType(int returnType) {
		ReportType reportType = ReportType.get(returnType);
		if (reportType != null) {
			setType(reportType);
		} else {
			throw new IllegalArgumentException("The valid report types are 0, 1 and 2"); //$NON-NLS-1$
		}		
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public int getReportItemType() {
		ReportType reportType = getType();
		if (reportType != null) {
			return reportType.getValue();
		}
		return 0;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public List<IItemResolution> itemResolutions() {
		List<IItemResolution> resolutions = new ArrayList<IItemResolution>(getPossibleResolutions().size());
		for (int i =0; i < getPossibleResolutions().size(); i++) {
			resolutions.add((IItemResolution) getPossibleResolutions().get(i));
		}
		return resolutions;
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void addItemResolution(IItemResolution itemResolution) {
		getPossibleResolutions().add(itemResolution);
	}

	/**
	 * <!-- begin-user-doc -->
	 * <!-- end-user-doc -->
	 * @generated
	 */
	public void removeItemResolution(IItemResolution itemResolution) {
		getPossibleResolutions().remove(itemResolution);
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch(featureID - EOFFSET_CORRECTION) {
			case 19 : {
				return (((InternalEList) getPossibleResolutions()).basicRemove(otherEnd, msgs));
			}
			case 22 : {
				return basicUnsetSelectedResolution(msgs);
			}
		}
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch(featureID - EOFFSET_CORRECTION) {
			case 17 : {
				return getDescription();
			}
			case 18 : {
				return getType();
			}
			case 19 : {
				return getPossibleResolutions();
			}
			case 20 : {
				if (resolve)
					return getComponentAnalysisReport();
				return basicGetComponentAnalysisReport();
			}
			case 21 : {
				return new Long(getOrder());
			}
			case 22 : {
				return getSelectedResolution();
			}
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public void eSet(int featureID, Object newValue) {
		switch(featureID - EOFFSET_CORRECTION) {
			case 17 : {
				setDescription((String) newValue);
				return;
			}
			case 18 : {
				setType((ReportType) newValue);
				return;
			}
			case 19 : {
				getPossibleResolutions().clear();
				getPossibleResolutions().addAll((Collection) newValue);
				return;
			}
			case 20 : {
				setComponentAnalysisReport((IComponentAnalysisReportHandle) newValue);
				return;
			}
			case 21 : {
				setOrder(((Long) newValue).longValue());
				return;
			}
			case 22 : {
				setSelectedResolution((IItemResolution) newValue);
				return;
			}
		}
		super.eSet(featureID, newValue);
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public void eUnset(int featureID) {
		switch(featureID - EOFFSET_CORRECTION) {
			case 17 : {
				unsetDescription();
				return;
			}
			case 18 : {
				unsetType();
				return;
			}
			case 19 : {
				unsetPossibleResolutions();
				return;
			}
			case 20 : {
				unsetComponentAnalysisReport();
				return;
			}
			case 21 : {
				unsetOrder();
				return;
			}
			case 22 : {
				unsetSelectedResolution();
				return;
			}
		}
		super.eUnset(featureID);
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public boolean eIsSet(int featureID) {
		switch(featureID - EOFFSET_CORRECTION) {
			case 17 : {
				return isSetDescription();
			}
			case 18 : {
				return isSetType();
			}
			case 19 : {
				return isSetPossibleResolutions();
			}
			case 20 : {
				return isSetComponentAnalysisReport();
			}
			case 21 : {
				return isSetOrder();
			}
			case 22 : {
				return isSetSelectedResolution();
			}
		}
		return super.eIsSet(featureID);
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IReportItemHandle.class) {
			return -1;
		}
		if (baseClass == ReportItemHandle.class) {
			return -1;
		}
		if (baseClass == IReportItem.class) {
			return -1;
		}
		if (baseClass == ReportItem.class) {
			switch(baseFeatureID - EOFFSET_CORRECTION) {
				case 17 : {
					return 17 + EOFFSET_CORRECTION;
				}
				case 18 : {
					return 18 + EOFFSET_CORRECTION;
				}
				case 19 : {
					return 19 + EOFFSET_CORRECTION;
				}
				case 20 : {
					return 20 + EOFFSET_CORRECTION;
				}
				case 21 : {
					return 21 + EOFFSET_CORRECTION;
				}
				case 22 : {
					return 22 + EOFFSET_CORRECTION;
				}
				default: {
					return -1;
				}
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
		 * <!-- begin-user-doc -->
		 * <!-- end-user-doc -->
		 * @generated
		 */
	public String toString() {
		if (eIsProxy()) return super.toString();
		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (description: "); //$NON-NLS-1$
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0)
			result.append(description);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", type: "); //$NON-NLS-1$
		if ((ALL_FLAGS & TYPE_ESETFLAG) != 0)
			result.append(type);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(", order: "); //$NON-NLS-1$
		if ((ALL_FLAGS & ORDER_ESETFLAG) != 0)
			result.append(order);
		else
			result.append("<unset>"); //$NON-NLS-1$
		result.append(')');
		return result.toString();
	}

}
