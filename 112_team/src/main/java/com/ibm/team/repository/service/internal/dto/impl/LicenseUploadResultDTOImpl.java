package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.common.model.LicenseTypeDTO;
import com.ibm.team.repository.common.model.impl.HelperImpl;
import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.LicenseUploadResultDTO;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>License Upload Result DTO</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.LicenseUploadResultDTOImpl#getFileName <em>File Name</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.LicenseUploadResultDTOImpl#getKeyType <em>Key Type</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.LicenseUploadResultDTOImpl#getPolicy <em>Policy</em>}</li>
 *   <li>{@link com.ibm.team.repository.service.internal.dto.impl.LicenseUploadResultDTOImpl#getAgreement <em>Agreement</em>}</li>
 * </ul>
 *
 * @generated
 */
public class LicenseUploadResultDTOImpl extends HelperImpl implements LicenseUploadResultDTO
{
  /**
   * Bit field recording which features have been explicitly set.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  protected int ALL_FLAGS = 0;

  /**
   * The default value of the '{@link #getFileName() <em>File Name</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see #getFileName()
   * @generated
   * @ordered
   */
  protected static final String FILE_NAME_EDEFAULT = null;

  /**
   * The default value of the '{@link #getKeyType() <em>Key Type</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see #getKeyType()
   * @generated
   * @ordered
   */
  protected static final String KEY_TYPE_EDEFAULT = null;

  /**
   * The default value of the '{@link #getAgreement() <em>Agreement</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see #getAgreement()
   * @generated
   * @ordered
   */
  protected static final String AGREEMENT_EDEFAULT = null;

  /**
   * The flag representing whether the File Name attribute has been set.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  protected static final int FILE_NAME_ESETFLAG = 1 << 1;

  /**
   * The flag representing whether the Key Type attribute has been set.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  protected static final int KEY_TYPE_ESETFLAG = 1 << 2;

  /**
   * The flag representing whether the Policy containment reference has been set.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  protected static final int POLICY_ESETFLAG = 1 << 3;

  /**
   * The flag representing whether the Agreement attribute has been set.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  protected static final int AGREEMENT_ESETFLAG = 1 << 4;

  /**
   * The cached value of the '{@link #getFileName() <em>File Name</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see #getFileName()
   * @generated
   * @ordered
   */
  protected String fileName = FILE_NAME_EDEFAULT;

  /**
   * The cached value of the '{@link #getKeyType() <em>Key Type</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see #getKeyType()
   * @generated
   * @ordered
   */
  protected String keyType = KEY_TYPE_EDEFAULT;

  /**
   * The cached value of the '{@link #getPolicy() <em>Policy</em>}' containment reference.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see #getPolicy()
   * @generated
   * @ordered
   */
  protected LicenseTypeDTO policy;

  /**
   * The cached value of the '{@link #getAgreement() <em>Agreement</em>}' attribute.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @see #getAgreement()
   * @generated
   * @ordered
   */
  protected String agreement = AGREEMENT_EDEFAULT;

  /**
   * Offset added to the local feature numbers (1 to 4) to obtain the feature IDs of this class,
   * derived from the File Name feature's position in the EClass.
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   * @ordered
   */
  private static final int EOFFSET_CORRECTION = DtoPackage.Literals.LICENSE_UPLOAD_RESULT_DTO.getFeatureID(DtoPackage.Literals.LICENSE_UPLOAD_RESULT_DTO__FILE_NAME) - 1;

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  protected LicenseUploadResultDTOImpl()
  {
    super();
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  protected EClass eStaticClass()
  {
    return DtoPackage.Literals.LICENSE_UPLOAD_RESULT_DTO;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public String getFileName()
  {
    return this.fileName;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void setFileName(String newFileName)
  {
    String oldFileName = this.fileName;
    this.fileName = newFileName;
    boolean oldFileNameESet = (this.ALL_FLAGS & FILE_NAME_ESETFLAG) != 0;
    this.ALL_FLAGS |= FILE_NAME_ESETFLAG;
    if (eNotificationRequired())
    {
      eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldFileName,
          this.fileName, !oldFileNameESet));
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void unsetFileName()
  {
    String oldFileName = this.fileName;
    boolean oldFileNameESet = (this.ALL_FLAGS & FILE_NAME_ESETFLAG) != 0;
    this.fileName = FILE_NAME_EDEFAULT;
    this.ALL_FLAGS &= ~FILE_NAME_ESETFLAG;
    if (eNotificationRequired())
    {
      eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION,
          oldFileName, FILE_NAME_EDEFAULT, oldFileNameESet));
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public boolean isSetFileName()
  {
    return (this.ALL_FLAGS & FILE_NAME_ESETFLAG) != 0;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public String getKeyType()
  {
    return this.keyType;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void setKeyType(String newKeyType)
  {
    String oldKeyType = this.keyType;
    this.keyType = newKeyType;
    boolean oldKeyTypeESet = (this.ALL_FLAGS & KEY_TYPE_ESETFLAG) != 0;
    this.ALL_FLAGS |= KEY_TYPE_ESETFLAG;
    if (eNotificationRequired())
    {
      eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldKeyType,
          this.keyType, !oldKeyTypeESet));
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void unsetKeyType()
  {
    String oldKeyType = this.keyType;
    boolean oldKeyTypeESet = (this.ALL_FLAGS & KEY_TYPE_ESETFLAG) != 0;
    this.keyType = KEY_TYPE_EDEFAULT;
    this.ALL_FLAGS &= ~KEY_TYPE_ESETFLAG;
    if (eNotificationRequired())
    {
      eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldKeyType,
          KEY_TYPE_EDEFAULT, oldKeyTypeESet));
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public boolean isSetKeyType()
  {
    return (this.ALL_FLAGS & KEY_TYPE_ESETFLAG) != 0;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public LicenseTypeDTO getPolicy()
  {
    return this.policy;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public NotificationChain basicSetPolicy(LicenseTypeDTO newPolicy, NotificationChain msgs)
  {
    LicenseTypeDTO oldPolicy = this.policy;
    this.policy = newPolicy;
    boolean oldPolicyESet = (this.ALL_FLAGS & POLICY_ESETFLAG) != 0;
    this.ALL_FLAGS |= POLICY_ESETFLAG;
    if (eNotificationRequired())
    {
      ENotificationImpl notification = new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldPolicy,
          newPolicy, !oldPolicyESet);
      if (msgs == null)
        msgs = notification;
      else
        msgs.add(notification);
    }
    return msgs;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void setPolicy(LicenseTypeDTO newPolicy)
  {
    if (newPolicy != this.policy)
    {
      NotificationChain msgs = null;
      if (this.policy != null)
        msgs = ((InternalEObject) this.policy).eInverseRemove(this, -(EOFFSET_CORRECTION + 4),
            null, msgs);
      if (newPolicy != null)
        msgs = ((InternalEObject) newPolicy).eInverseAdd(this, -(EOFFSET_CORRECTION + 4),
            null, msgs);
      msgs = basicSetPolicy(newPolicy, msgs);
      if (msgs != null) msgs.dispatch();
    }
    else
    {
      boolean oldPolicyESet = (this.ALL_FLAGS & POLICY_ESETFLAG) != 0;
      this.ALL_FLAGS |= POLICY_ESETFLAG;
      if (eNotificationRequired())
      {
        eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, newPolicy,
            newPolicy, !oldPolicyESet));
      }
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public NotificationChain basicUnsetPolicy(NotificationChain msgs)
  {
    LicenseTypeDTO oldPolicy = this.policy;
    this.policy = null;
    boolean oldPolicyESet = (this.ALL_FLAGS & POLICY_ESETFLAG) != 0;
    this.ALL_FLAGS &= ~POLICY_ESETFLAG;
    if (eNotificationRequired())
    {
      ENotificationImpl notification = new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION,
          oldPolicy, null, oldPolicyESet);
      if (msgs == null)
        msgs = notification;
      else
        msgs.add(notification);
    }
    return msgs;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void unsetPolicy()
  {
    if (this.policy != null)
    {
      NotificationChain msgs = null;
      msgs = ((InternalEObject) this.policy).eInverseRemove(this, -(EOFFSET_CORRECTION + 4),
          null, msgs);
      msgs = basicUnsetPolicy(msgs);
      if (msgs != null) msgs.dispatch();
    }
    else
    {
      boolean oldPolicyESet = (this.ALL_FLAGS & POLICY_ESETFLAG) != 0;
      this.ALL_FLAGS &= ~POLICY_ESETFLAG;
      if (eNotificationRequired())
      {
        eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION,
            null, null, oldPolicyESet));
      }
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public boolean isSetPolicy()
  {
    return (this.ALL_FLAGS & POLICY_ESETFLAG) != 0;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public String getAgreement()
  {
    return this.agreement;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void setAgreement(String newAgreement)
  {
    String oldAgreement = this.agreement;
    this.agreement = newAgreement;
    boolean oldAgreementESet = (this.ALL_FLAGS & AGREEMENT_ESETFLAG) != 0;
    this.ALL_FLAGS |= AGREEMENT_ESETFLAG;
    if (eNotificationRequired())
    {
      eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldAgreement,
          this.agreement, !oldAgreementESet));
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public void unsetAgreement()
  {
    String oldAgreement = this.agreement;
    boolean oldAgreementESet = (this.ALL_FLAGS & AGREEMENT_ESETFLAG) != 0;
    this.agreement = AGREEMENT_EDEFAULT;
    this.ALL_FLAGS &= ~AGREEMENT_ESETFLAG;
    if (eNotificationRequired())
    {
      eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldAgreement,
          AGREEMENT_EDEFAULT, oldAgreementESet));
    }
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  public boolean isSetAgreement()
  {
    return (this.ALL_FLAGS & AGREEMENT_ESETFLAG) != 0;
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs)
  {
    switch (featureID - EOFFSET_CORRECTION)
    {
      case 3:
        return basicUnsetPolicy(msgs);
    }
    return super.eInverseRemove(otherEnd, featureID, msgs);
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  public Object eGet(int featureID, boolean resolve, boolean coreType)
  {
    switch (featureID - EOFFSET_CORRECTION)
    {
      case 1:
        return getFileName();
      case 2:
        return getKeyType();
      case 3:
        return getPolicy();
      case 4:
        return getAgreement();
    }
    return super.eGet(featureID, resolve, coreType);
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  public void eSet(int featureID, Object newValue)
  {
    switch (featureID - EOFFSET_CORRECTION)
    {
      case 1:
        setFileName((String) newValue);
        return;
      case 2:
        setKeyType((String) newValue);
        return;
      case 3:
        setPolicy((LicenseTypeDTO) newValue);
        return;
      case 4:
        setAgreement((String) newValue);
        return;
    }
    super.eSet(featureID, newValue);
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  public void eUnset(int featureID)
  {
    switch (featureID - EOFFSET_CORRECTION)
    {
      case 1:
        unsetFileName();
        return;
      case 2:
        unsetKeyType();
        return;
      case 3:
        unsetPolicy();
        return;
      case 4:
        unsetAgreement();
        return;
    }
    super.eUnset(featureID);
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  public boolean eIsSet(int featureID)
  {
    switch (featureID - EOFFSET_CORRECTION)
    {
      case 1:
        return isSetFileName();
      case 2:
        return isSetKeyType();
      case 3:
        return isSetPolicy();
      case 4:
        return isSetAgreement();
    }
    return super.eIsSet(featureID);
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass)
  {
    if (baseClass == LicenseUploadResultDTO.class)
    {
      switch (baseFeatureID - EOFFSET_CORRECTION)
      {
        case 1: return 1 + EOFFSET_CORRECTION;
        case 2: return 2 + EOFFSET_CORRECTION;
        case 3: return 3 + EOFFSET_CORRECTION;
        case 4: return 4 + EOFFSET_CORRECTION;
        default: return -1;
      }
    }
    return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
  }

  /**
   * <!-- begin-user-doc -->
   * <!-- end-user-doc -->
   * @generated
   */
  @Override
  public String toString()
  {
    if (eIsProxy()) return super.toString();

    StringBuffer result = new StringBuffer(super.toString());
    result.append(" (fileName: ");
    if ((this.ALL_FLAGS & FILE_NAME_ESETFLAG) != 0) result.append(this.fileName); else result.append("<unset>");
    result.append(", keyType: ");
    if ((this.ALL_FLAGS & KEY_TYPE_ESETFLAG) != 0) result.append(this.keyType); else result.append("<unset>");
    result.append(", agreement: ");
    if ((this.ALL_FLAGS & AGREEMENT_ESETFLAG) != 0) result.append(this.agreement); else result.append("<unset>");
    result.append(')');
    return result.toString();
  }

} //LicenseUploadResultDTOImpl
