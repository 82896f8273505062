package com.ibm.team.enterprise.build.buildmap.common.model.impl;

import com.ibm.team.enterprise.build.buildmap.common.model.BuildmapPackage;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.IInputBuildFileHandle;
import com.ibm.team.enterprise.build.buildmap.common.model.InputBuildFile;
import com.ibm.team.enterprise.build.buildmap.common.model.InputBuildFileHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.impl.AuditableImpl;
import com.ibm.team.scm.common.IComponentHandle;
import com.ibm.team.scm.common.IVersionableHandle;

import java.sql.Timestamp;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>Input Build File</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getType <em>Type</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getInputType <em>Input Type</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getBuildFile <em>Build File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getBuildPath <em>Build Path</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getComponent <em>Component</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getFile <em>File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getFileStateUUID <em>File State UUID</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getModule <em>Module</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getPathName <em>Path Name</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getResourceDefinitionUUID <em>Resource Definition UUID</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getResourceDefinitionStateUUID <em>Resource Definition State UUID</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getSCMLocation <em>SCM Location</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getServiceProgram <em>Service Program</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getTimestamp <em>Timestamp</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getPromotionBuildPath <em>Promotion Build Path</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#isArchived <em>Archived</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#getReserved <em>Reserved</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.build.buildmap.common.model.impl.InputBuildFileImpl#isHFS <em>HFS</em>}</li>
 * </ul>
 *
 * @generated
 */
public class InputBuildFileImpl extends AuditableImpl implements InputBuildFile {
    /**
     * A set of bit flags holding the values of boolean attributes and whether
     * unsettable features have been set.
     * @generated
     */
    protected int ALL_FLAGS = 0;
    /**
     * The default value of the '{@link #getType() <em>Type</em>}' attribute.
     * @see #getType()
     * @generated
     * @ordered
     */
    protected static final String TYPE_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getType() <em>Type</em>}' attribute.
     * @see #getType()
     * @generated
     * @ordered
     */
    protected String type = TYPE_EDEFAULT;
    /**
     * The flag representing whether the Type attribute has been set.
     * @generated
     */
    protected static final int TYPE_ESETFLAG = 1 << 14;
    /**
     * The default value of the '{@link #getInputType() <em>Input Type</em>}' attribute.
     * @see #getInputType()
     * @generated
     * @ordered
     */
    protected static final String INPUT_TYPE_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getInputType() <em>Input Type</em>}' attribute.
     * @see #getInputType()
     * @generated
     * @ordered
     */
    protected String inputType = INPUT_TYPE_EDEFAULT;
    /**
     * The flag representing whether the Input Type attribute has been set.
     * @generated
     */
    protected static final int INPUT_TYPE_ESETFLAG = 1 << 15;
    /**
     * The default value of the '{@link #getBuildFile() <em>Build File</em>}' attribute.
     * @see #getBuildFile()
     * @generated
     * @ordered
     */
    protected static final String BUILD_FILE_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getBuildFile() <em>Build File</em>}' attribute.
     * @see #getBuildFile()
     * @generated
     * @ordered
     */
    protected String buildFile = BUILD_FILE_EDEFAULT;
    /**
     * The flag representing whether the Build File attribute has been set.
     * @generated
     */
    protected static final int BUILD_FILE_ESETFLAG = 1 << 16;
    /**
     * The default value of the '{@link #getBuildPath() <em>Build Path</em>}' attribute.
     * @see #getBuildPath()
     * @generated
     * @ordered
     */
    protected static final String BUILD_PATH_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getBuildPath() <em>Build Path</em>}' attribute.
     * @see #getBuildPath()
     * @generated
     * @ordered
     */
    protected String buildPath = BUILD_PATH_EDEFAULT;
    /**
     * The flag representing whether the Build Path attribute has been set.
     * @generated
     */
    protected static final int BUILD_PATH_ESETFLAG = 1 << 17;
    /**
     * The cached value of the '{@link #getComponent() <em>Component</em>}' reference.
     * @see #getComponent()
     * @generated
     * @ordered
     */
    protected IComponentHandle component;
    /**
     * The flag representing whether the Component reference has been set.
     * @generated
     */
    protected static final int COMPONENT_ESETFLAG = 1 << 18;
    /**
     * The cached value of the '{@link #getFile() <em>File</em>}' reference.
     * @see #getFile()
     * @generated
     * @ordered
     */
    protected IVersionableHandle file;
    /**
     * The flag representing whether the File reference has been set.
     * @generated
     */
    protected static final int FILE_ESETFLAG = 1 << 19;
    /**
     * The default value of the '{@link #getFileStateUUID() <em>File State UUID</em>}' attribute.
     * @see #getFileStateUUID()
     * @generated
     * @ordered
     */
    protected static final UUID FILE_STATE_UUID_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getFileStateUUID() <em>File State UUID</em>}' attribute.
     * @see #getFileStateUUID()
     * @generated
     * @ordered
     */
    protected UUID fileStateUUID = FILE_STATE_UUID_EDEFAULT;
    /**
     * The flag representing whether the File State UUID attribute has been set.
     * @generated
     */
    protected static final int FILE_STATE_UUID_ESETFLAG = 1 << 20;
    /**
     * The default value of the '{@link #getModule() <em>Module</em>}' attribute.
     * @see #getModule()
     * @generated
     * @ordered
     */
    protected static final String MODULE_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getModule() <em>Module</em>}' attribute.
     * @see #getModule()
     * @generated
     * @ordered
     */
    protected String module = MODULE_EDEFAULT;
    /**
     * The flag representing whether the Module attribute has been set.
     * @generated
     */
    protected static final int MODULE_ESETFLAG = 1 << 21;
    /**
     * The default value of the '{@link #getPathName() <em>Path Name</em>}' attribute.
     * @see #getPathName()
     * @generated
     * @ordered
     */
    protected static final String PATH_NAME_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getPathName() <em>Path Name</em>}' attribute.
     * @see #getPathName()
     * @generated
     * @ordered
     */
    protected String pathName = PATH_NAME_EDEFAULT;
    /**
     * The flag representing whether the Path Name attribute has been set.
     * @generated
     */
    protected static final int PATH_NAME_ESETFLAG = 1 << 22;
    /**
     * The default value of the '{@link #getResourceDefinitionUUID() <em>Resource Definition UUID</em>}' attribute.
     * @see #getResourceDefinitionUUID()
     * @generated
     * @ordered
     */
    protected static final UUID RESOURCE_DEFINITION_UUID_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getResourceDefinitionUUID() <em>Resource Definition UUID</em>}' attribute.
     * @see #getResourceDefinitionUUID()
     * @generated
     * @ordered
     */
    protected UUID resourceDefinitionUUID = RESOURCE_DEFINITION_UUID_EDEFAULT;
    /**
     * The flag representing whether the Resource Definition UUID attribute has been set.
     * @generated
     */
    protected static final int RESOURCE_DEFINITION_UUID_ESETFLAG = 1 << 23;
    /**
     * The default value of the '{@link #getResourceDefinitionStateUUID() <em>Resource Definition State UUID</em>}' attribute.
     * @see #getResourceDefinitionStateUUID()
     * @generated
     * @ordered
     */
    protected static final UUID RESOURCE_DEFINITION_STATE_UUID_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getResourceDefinitionStateUUID() <em>Resource Definition State UUID</em>}' attribute.
     * @see #getResourceDefinitionStateUUID()
     * @generated
     * @ordered
     */
    protected UUID resourceDefinitionStateUUID = RESOURCE_DEFINITION_STATE_UUID_EDEFAULT;
    /**
     * The flag representing whether the Resource Definition State UUID attribute has been set.
     * @generated
     */
    protected static final int RESOURCE_DEFINITION_STATE_UUID_ESETFLAG = 1 << 24;
    /**
     * The default value of the '{@link #getSCMLocation() <em>SCM Location</em>}' attribute.
     * @see #getSCMLocation()
     * @generated
     * @ordered
     */
    protected static final String SCM_LOCATION_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getSCMLocation() <em>SCM Location</em>}' attribute.
     * @see #getSCMLocation()
     * @generated
     * @ordered
     */
    protected String scmLocation = SCM_LOCATION_EDEFAULT;
    /**
     * The flag representing whether the SCM Location attribute has been set.
     * @generated
     */
    protected static final int SCM_LOCATION_ESETFLAG = 1 << 25;
    /**
     * The default value of the '{@link #getServiceProgram() <em>Service Program</em>}' attribute.
     * @see #getServiceProgram()
     * @generated
     * @ordered
     */
    protected static final String SERVICE_PROGRAM_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getServiceProgram() <em>Service Program</em>}' attribute.
     * @see #getServiceProgram()
     * @generated
     * @ordered
     */
    protected String serviceProgram = SERVICE_PROGRAM_EDEFAULT;
    /**
     * The flag representing whether the Service Program attribute has been set.
     * @generated
     */
    protected static final int SERVICE_PROGRAM_ESETFLAG = 1 << 26;
    /**
     * The default value of the '{@link #getTimestamp() <em>Timestamp</em>}' attribute.
     * @see #getTimestamp()
     * @generated
     * @ordered
     */
    protected static final Timestamp TIMESTAMP_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getTimestamp() <em>Timestamp</em>}' attribute.
     * @see #getTimestamp()
     * @generated
     * @ordered
     */
    protected Timestamp timestamp = TIMESTAMP_EDEFAULT;
    /**
     * The flag representing whether the Timestamp attribute has been set.
     * @generated
     */
    protected static final int TIMESTAMP_ESETFLAG = 1 << 27;
    /**
     * The default value of the '{@link #getPromotionBuildPath() <em>Promotion Build Path</em>}' attribute.
     * @see #getPromotionBuildPath()
     * @generated
     * @ordered
     */
    protected static final String PROMOTION_BUILD_PATH_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getPromotionBuildPath() <em>Promotion Build Path</em>}' attribute.
     * @see #getPromotionBuildPath()
     * @generated
     * @ordered
     */
    protected String promotionBuildPath = PROMOTION_BUILD_PATH_EDEFAULT;
    /**
     * The flag representing whether the Promotion Build Path attribute has been set.
     * @generated
     */
    protected static final int PROMOTION_BUILD_PATH_ESETFLAG = 1 << 28;
    /**
     * The default value of the '{@link #isArchived() <em>Archived</em>}' attribute.
     * @see #isArchived()
     * @generated
     * @ordered
     */
    protected static final boolean ARCHIVED_EDEFAULT = false;
    /**
     * The flag representing the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
     * @see #isArchived()
     * @generated
     * @ordered
     */
    protected static final int ARCHIVED_EFLAG = 1 << 29;
    /**
     * The flag representing whether the Archived attribute has been set.
     * @generated
     */
    protected static final int ARCHIVED_ESETFLAG = 1 << 30;
    /**
     * The default value of the '{@link #getReserved() <em>Reserved</em>}' attribute.
     * @see #getReserved()
     * @generated
     * @ordered
     */
    protected static final String RESERVED_EDEFAULT = null;
    /**
     * The cached value of the '{@link #getReserved() <em>Reserved</em>}' attribute.
     * @see #getReserved()
     * @generated
     * @ordered
     */
    protected String reserved = RESERVED_EDEFAULT;
    /**
     * The flag representing whether the Reserved attribute has been set.
     * @generated
     */
    protected static final int RESERVED_ESETFLAG = 1 << 31;
    /**
     * The default value of the '{@link #isHFS() <em>HFS</em>}' attribute.
     * @see #isHFS()
     * @generated
     * @ordered
     */
    protected static final boolean HFS_EDEFAULT = false;
    /**
     * A second set of bit flags, used once {@link #ALL_FLAGS} is full.
     * @generated
     */
    protected int ALL_FLAGS1 = 0;
    /**
     * The flag representing the value of the '{@link #isHFS() <em>HFS</em>}' attribute.
     * @see #isHFS()
     * @generated
     * @ordered
     */
    protected static final int HFS_EFLAG = 1 << 0;
    /**
     * The flag representing whether the HFS attribute has been set.
     * @generated
     */
    protected static final int HFS_ESETFLAG = 1 << 1;
    /**
     * Offset of this class's runtime feature IDs from the generated package IDs.
     */
    private static final int EOFFSET_CORRECTION = BuildmapPackage.Literals
	    .INPUT_BUILD_FILE.getFeatureID(BuildmapPackage.Literals.INPUT_BUILD_FILE__TYPE)
	    - BuildmapPackage.INPUT_BUILD_FILE__TYPE;
    private String parserOutputBuildPath;
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    protected InputBuildFileImpl() {
	super();
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    protected EClass eStaticClass() {
        return BuildmapPackage.Literals.INPUT_BUILD_FILE;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getType() {
        return type;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setType(String newType) {
        String oldType = type;
        type = newType;
        boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
        ALL_FLAGS |= TYPE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__TYPE + EOFFSET_CORRECTION, oldType, type, !oldTypeESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetType() {
        String oldType = type;
        boolean oldTypeESet = (ALL_FLAGS & TYPE_ESETFLAG) != 0;
        type = TYPE_EDEFAULT;
        ALL_FLAGS &= ~TYPE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__TYPE + EOFFSET_CORRECTION, oldType, TYPE_EDEFAULT, oldTypeESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetType() {
        if ((ALL_FLAGS & TYPE_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getInputType() {
        return inputType;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setInputType(String newInputType) {
        String oldInputType = inputType;
        inputType = newInputType;
        boolean oldInputTypeESet = (ALL_FLAGS & INPUT_TYPE_ESETFLAG) != 0;
        ALL_FLAGS |= INPUT_TYPE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE + EOFFSET_CORRECTION, oldInputType, inputType, !oldInputTypeESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetInputType() {
        String oldInputType = inputType;
        boolean oldInputTypeESet = (ALL_FLAGS & INPUT_TYPE_ESETFLAG) != 0;
        inputType = INPUT_TYPE_EDEFAULT;
        ALL_FLAGS &= ~INPUT_TYPE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE + EOFFSET_CORRECTION, oldInputType, INPUT_TYPE_EDEFAULT, oldInputTypeESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetInputType() {
        if ((ALL_FLAGS & INPUT_TYPE_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getBuildFile() {
        return buildFile;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setBuildFile(String newBuildFile) {
        String oldBuildFile = buildFile;
        buildFile = newBuildFile;
        boolean oldBuildFileESet = (ALL_FLAGS & BUILD_FILE_ESETFLAG) != 0;
        ALL_FLAGS |= BUILD_FILE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE + EOFFSET_CORRECTION, oldBuildFile, buildFile, !oldBuildFileESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetBuildFile() {
        String oldBuildFile = buildFile;
        boolean oldBuildFileESet = (ALL_FLAGS & BUILD_FILE_ESETFLAG) != 0;
        buildFile = BUILD_FILE_EDEFAULT;
        ALL_FLAGS &= ~BUILD_FILE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE + EOFFSET_CORRECTION, oldBuildFile, BUILD_FILE_EDEFAULT, oldBuildFileESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetBuildFile() {
        if ((ALL_FLAGS & BUILD_FILE_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getBuildPath() {
        return buildPath;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setBuildPath(String newBuildPath) {
        String oldBuildPath = buildPath;
        buildPath = newBuildPath;
        boolean oldBuildPathESet = (ALL_FLAGS & BUILD_PATH_ESETFLAG) != 0;
        ALL_FLAGS |= BUILD_PATH_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH + EOFFSET_CORRECTION, oldBuildPath, buildPath, !oldBuildPathESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetBuildPath() {
        String oldBuildPath = buildPath;
        boolean oldBuildPathESet = (ALL_FLAGS & BUILD_PATH_ESETFLAG) != 0;
        buildPath = BUILD_PATH_EDEFAULT;
        ALL_FLAGS &= ~BUILD_PATH_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH + EOFFSET_CORRECTION, oldBuildPath, BUILD_PATH_EDEFAULT, oldBuildPathESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetBuildPath() {
        if ((ALL_FLAGS & BUILD_PATH_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public IComponentHandle getComponent() {
        if (component != null && ((EObject)component).eIsProxy()) {
            InternalEObject oldComponent = (InternalEObject)component;
            component = (IComponentHandle)eResolveProxy(oldComponent);
            if (component != oldComponent) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, BuildmapPackage.INPUT_BUILD_FILE__COMPONENT + EOFFSET_CORRECTION, oldComponent, component));
            }
        }
        return component;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public IComponentHandle basicGetComponent() {
        return component;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setComponent(IComponentHandle newComponent) {
        IComponentHandle oldComponent = component;
        component = newComponent;
        boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
        ALL_FLAGS |= COMPONENT_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__COMPONENT + EOFFSET_CORRECTION, oldComponent, component, !oldComponentESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetComponent() {
        IComponentHandle oldComponent = component;
        boolean oldComponentESet = (ALL_FLAGS & COMPONENT_ESETFLAG) != 0;
        component = null;
        ALL_FLAGS &= ~COMPONENT_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__COMPONENT + EOFFSET_CORRECTION, oldComponent, null, oldComponentESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetComponent() {
        if ((ALL_FLAGS & COMPONENT_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public IVersionableHandle getFile() {
        if (file != null && ((EObject)file).eIsProxy()) {
            InternalEObject oldFile = (InternalEObject)file;
            file = (IVersionableHandle)eResolveProxy(oldFile);
            if (file != oldFile) {
                if (eNotificationRequired())
                    eNotify(new ENotificationImpl(this, Notification.RESOLVE, BuildmapPackage.INPUT_BUILD_FILE__FILE + EOFFSET_CORRECTION, oldFile, file));
            }
        }
        return file;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public IVersionableHandle basicGetFile() {
        return file;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setFile(IVersionableHandle newFile) {
        IVersionableHandle oldFile = file;
        file = newFile;
        boolean oldFileESet = (ALL_FLAGS & FILE_ESETFLAG) != 0;
        ALL_FLAGS |= FILE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__FILE + EOFFSET_CORRECTION, oldFile, file, !oldFileESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetFile() {
        IVersionableHandle oldFile = file;
        boolean oldFileESet = (ALL_FLAGS & FILE_ESETFLAG) != 0;
        file = null;
        ALL_FLAGS &= ~FILE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__FILE + EOFFSET_CORRECTION, oldFile, null, oldFileESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetFile() {
        if ((ALL_FLAGS & FILE_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public UUID getFileStateUUID() {
        return fileStateUUID;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setFileStateUUID(UUID newFileStateUUID) {
        UUID oldFileStateUUID = fileStateUUID;
        fileStateUUID = newFileStateUUID;
        boolean oldFileStateUUIDESet = (ALL_FLAGS & FILE_STATE_UUID_ESETFLAG) != 0;
        ALL_FLAGS |= FILE_STATE_UUID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID + EOFFSET_CORRECTION, oldFileStateUUID, fileStateUUID, !oldFileStateUUIDESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetFileStateUUID() {
        UUID oldFileStateUUID = fileStateUUID;
        boolean oldFileStateUUIDESet = (ALL_FLAGS & FILE_STATE_UUID_ESETFLAG) != 0;
        fileStateUUID = FILE_STATE_UUID_EDEFAULT;
        ALL_FLAGS &= ~FILE_STATE_UUID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID + EOFFSET_CORRECTION, oldFileStateUUID, FILE_STATE_UUID_EDEFAULT, oldFileStateUUIDESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetFileStateUUID() {
        if ((ALL_FLAGS & FILE_STATE_UUID_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getModule() {
        return module;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setModule(String newModule) {
        String oldModule = module;
        module = newModule;
        boolean oldModuleESet = (ALL_FLAGS & MODULE_ESETFLAG) != 0;
        ALL_FLAGS |= MODULE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__MODULE + EOFFSET_CORRECTION, oldModule, module, !oldModuleESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetModule() {
        String oldModule = module;
        boolean oldModuleESet = (ALL_FLAGS & MODULE_ESETFLAG) != 0;
        module = MODULE_EDEFAULT;
        ALL_FLAGS &= ~MODULE_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__MODULE + EOFFSET_CORRECTION, oldModule, MODULE_EDEFAULT, oldModuleESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetModule() {
        if ((ALL_FLAGS & MODULE_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getPathName() {
        return pathName;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setPathName(String newPathName) {
        String oldPathName = pathName;
        pathName = newPathName;
        boolean oldPathNameESet = (ALL_FLAGS & PATH_NAME_ESETFLAG) != 0;
        ALL_FLAGS |= PATH_NAME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME + EOFFSET_CORRECTION, oldPathName, pathName, !oldPathNameESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetPathName() {
        String oldPathName = pathName;
        boolean oldPathNameESet = (ALL_FLAGS & PATH_NAME_ESETFLAG) != 0;
        pathName = PATH_NAME_EDEFAULT;
        ALL_FLAGS &= ~PATH_NAME_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME + EOFFSET_CORRECTION, oldPathName, PATH_NAME_EDEFAULT, oldPathNameESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetPathName() {
        if ((ALL_FLAGS & PATH_NAME_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public UUID getResourceDefinitionUUID() {
        return resourceDefinitionUUID;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setResourceDefinitionUUID(UUID newResourceDefinitionUUID) {
        UUID oldResourceDefinitionUUID = resourceDefinitionUUID;
        resourceDefinitionUUID = newResourceDefinitionUUID;
        boolean oldResourceDefinitionUUIDESet = (ALL_FLAGS & RESOURCE_DEFINITION_UUID_ESETFLAG) != 0;
        ALL_FLAGS |= RESOURCE_DEFINITION_UUID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID + EOFFSET_CORRECTION, oldResourceDefinitionUUID, resourceDefinitionUUID, !oldResourceDefinitionUUIDESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetResourceDefinitionUUID() {
        UUID oldResourceDefinitionUUID = resourceDefinitionUUID;
        boolean oldResourceDefinitionUUIDESet = (ALL_FLAGS & RESOURCE_DEFINITION_UUID_ESETFLAG) != 0;
        resourceDefinitionUUID = RESOURCE_DEFINITION_UUID_EDEFAULT;
        ALL_FLAGS &= ~RESOURCE_DEFINITION_UUID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID + EOFFSET_CORRECTION, oldResourceDefinitionUUID, RESOURCE_DEFINITION_UUID_EDEFAULT, oldResourceDefinitionUUIDESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetResourceDefinitionUUID() {
        if ((ALL_FLAGS & RESOURCE_DEFINITION_UUID_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public UUID getResourceDefinitionStateUUID() {
        return resourceDefinitionStateUUID;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setResourceDefinitionStateUUID(UUID newResourceDefinitionStateUUID) {
        UUID oldResourceDefinitionStateUUID = resourceDefinitionStateUUID;
        resourceDefinitionStateUUID = newResourceDefinitionStateUUID;
        boolean oldResourceDefinitionStateUUIDESet = (ALL_FLAGS & RESOURCE_DEFINITION_STATE_UUID_ESETFLAG) != 0;
        ALL_FLAGS |= RESOURCE_DEFINITION_STATE_UUID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID + EOFFSET_CORRECTION, oldResourceDefinitionStateUUID, resourceDefinitionStateUUID, !oldResourceDefinitionStateUUIDESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetResourceDefinitionStateUUID() {
        UUID oldResourceDefinitionStateUUID = resourceDefinitionStateUUID;
        boolean oldResourceDefinitionStateUUIDESet = (ALL_FLAGS & RESOURCE_DEFINITION_STATE_UUID_ESETFLAG) != 0;
        resourceDefinitionStateUUID = RESOURCE_DEFINITION_STATE_UUID_EDEFAULT;
        ALL_FLAGS &= ~RESOURCE_DEFINITION_STATE_UUID_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID + EOFFSET_CORRECTION, oldResourceDefinitionStateUUID, RESOURCE_DEFINITION_STATE_UUID_EDEFAULT, oldResourceDefinitionStateUUIDESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetResourceDefinitionStateUUID() {
        if ((ALL_FLAGS & RESOURCE_DEFINITION_STATE_UUID_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getSCMLocation() {
        return scmLocation;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setSCMLocation(String newSCMLocation) {
        String oldSCMLocation = scmLocation;
        scmLocation = newSCMLocation;
        boolean oldSCMLocationESet = (ALL_FLAGS & SCM_LOCATION_ESETFLAG) != 0;
        ALL_FLAGS |= SCM_LOCATION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION + EOFFSET_CORRECTION, oldSCMLocation, scmLocation, !oldSCMLocationESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetSCMLocation() {
        String oldSCMLocation = scmLocation;
        boolean oldSCMLocationESet = (ALL_FLAGS & SCM_LOCATION_ESETFLAG) != 0;
        scmLocation = SCM_LOCATION_EDEFAULT;
        ALL_FLAGS &= ~SCM_LOCATION_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION + EOFFSET_CORRECTION, oldSCMLocation, SCM_LOCATION_EDEFAULT, oldSCMLocationESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetSCMLocation() {
        if ((ALL_FLAGS & SCM_LOCATION_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getServiceProgram() {
        return serviceProgram;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setServiceProgram(String newServiceProgram) {
        String oldServiceProgram = serviceProgram;
        serviceProgram = newServiceProgram;
        boolean oldServiceProgramESet = (ALL_FLAGS & SERVICE_PROGRAM_ESETFLAG) != 0;
        ALL_FLAGS |= SERVICE_PROGRAM_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM + EOFFSET_CORRECTION, oldServiceProgram, serviceProgram, !oldServiceProgramESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetServiceProgram() {
        String oldServiceProgram = serviceProgram;
        boolean oldServiceProgramESet = (ALL_FLAGS & SERVICE_PROGRAM_ESETFLAG) != 0;
        serviceProgram = SERVICE_PROGRAM_EDEFAULT;
        ALL_FLAGS &= ~SERVICE_PROGRAM_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM + EOFFSET_CORRECTION, oldServiceProgram, SERVICE_PROGRAM_EDEFAULT, oldServiceProgramESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetServiceProgram() {
        if ((ALL_FLAGS & SERVICE_PROGRAM_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setTimestamp(Timestamp newTimestamp) {
        Timestamp oldTimestamp = timestamp;
        timestamp = newTimestamp;
        boolean oldTimestampESet = (ALL_FLAGS & TIMESTAMP_ESETFLAG) != 0;
        ALL_FLAGS |= TIMESTAMP_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP + EOFFSET_CORRECTION, oldTimestamp, timestamp, !oldTimestampESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetTimestamp() {
        Timestamp oldTimestamp = timestamp;
        boolean oldTimestampESet = (ALL_FLAGS & TIMESTAMP_ESETFLAG) != 0;
        timestamp = TIMESTAMP_EDEFAULT;
        ALL_FLAGS &= ~TIMESTAMP_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP + EOFFSET_CORRECTION, oldTimestamp, TIMESTAMP_EDEFAULT, oldTimestampESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetTimestamp() {
        if ((ALL_FLAGS & TIMESTAMP_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getPromotionBuildPath() {
        return promotionBuildPath;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setPromotionBuildPath(String newPromotionBuildPath) {
        String oldPromotionBuildPath = promotionBuildPath;
        promotionBuildPath = newPromotionBuildPath;
        boolean oldPromotionBuildPathESet = (ALL_FLAGS & PROMOTION_BUILD_PATH_ESETFLAG) != 0;
        ALL_FLAGS |= PROMOTION_BUILD_PATH_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH + EOFFSET_CORRECTION, oldPromotionBuildPath, promotionBuildPath, !oldPromotionBuildPathESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetPromotionBuildPath() {
        String oldPromotionBuildPath = promotionBuildPath;
        boolean oldPromotionBuildPathESet = (ALL_FLAGS & PROMOTION_BUILD_PATH_ESETFLAG) != 0;
        promotionBuildPath = PROMOTION_BUILD_PATH_EDEFAULT;
        ALL_FLAGS &= ~PROMOTION_BUILD_PATH_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH + EOFFSET_CORRECTION, oldPromotionBuildPath, PROMOTION_BUILD_PATH_EDEFAULT, oldPromotionBuildPathESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetPromotionBuildPath() {
        if ((ALL_FLAGS & PROMOTION_BUILD_PATH_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isArchived() {
        if ((ALL_FLAGS & ARCHIVED_EFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setArchived(boolean newArchived) {
        boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
        if (newArchived) ALL_FLAGS |= ARCHIVED_EFLAG; else ALL_FLAGS &= ~ARCHIVED_EFLAG;
        boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
        ALL_FLAGS |= ARCHIVED_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED + EOFFSET_CORRECTION, oldArchived, newArchived, !oldArchivedESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetArchived() {
        boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
        boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
        ALL_FLAGS &= ~ARCHIVED_EFLAG;
        ALL_FLAGS &= ~ARCHIVED_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED + EOFFSET_CORRECTION, oldArchived, false, oldArchivedESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetArchived() {
        if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public String getReserved() {
        return reserved;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setReserved(String newReserved) {
        String oldReserved = reserved;
        reserved = newReserved;
        boolean oldReservedESet = (ALL_FLAGS & RESERVED_ESETFLAG) != 0;
        ALL_FLAGS |= RESERVED_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__RESERVED + EOFFSET_CORRECTION, oldReserved, reserved, !oldReservedESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetReserved() {
        String oldReserved = reserved;
        boolean oldReservedESet = (ALL_FLAGS & RESERVED_ESETFLAG) != 0;
        reserved = RESERVED_EDEFAULT;
        ALL_FLAGS &= ~RESERVED_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__RESERVED + EOFFSET_CORRECTION, oldReserved, RESERVED_EDEFAULT, oldReservedESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetReserved() {
        if ((ALL_FLAGS & RESERVED_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isHFS() {
        if ((ALL_FLAGS1 & HFS_EFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void setHFS(boolean newHFS) {
        boolean oldHFS = (ALL_FLAGS1 & HFS_EFLAG) != 0;
        if (newHFS) ALL_FLAGS1 |= HFS_EFLAG; else ALL_FLAGS1 &= ~HFS_EFLAG;
        boolean oldHFSESet = (ALL_FLAGS1 & HFS_ESETFLAG) != 0;
        ALL_FLAGS1 |= HFS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.SET, BuildmapPackage.INPUT_BUILD_FILE__HFS + EOFFSET_CORRECTION, oldHFS, newHFS, !oldHFSESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public void unsetHFS() {
        boolean oldHFS = (ALL_FLAGS1 & HFS_EFLAG) != 0;
        boolean oldHFSESet = (ALL_FLAGS1 & HFS_ESETFLAG) != 0;
        ALL_FLAGS1 &= ~HFS_EFLAG;
        ALL_FLAGS1 &= ~HFS_ESETFLAG;
        if (eNotificationRequired())
            eNotify(new ENotificationImpl(this, Notification.UNSET, BuildmapPackage.INPUT_BUILD_FILE__HFS + EOFFSET_CORRECTION, oldHFS, false, oldHFSESet));
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    public boolean isSetHFS() {
        if ((ALL_FLAGS1 & HFS_ESETFLAG) != 0)
            return true;
        return false;
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public Object eGet(int featureID, boolean resolve, boolean coreType) {
        switch (featureID - EOFFSET_CORRECTION) {
            case BuildmapPackage.INPUT_BUILD_FILE__TYPE:
                return getType();
            case BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE:
                return getInputType();
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE:
                return getBuildFile();
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH:
                return getBuildPath();
            case BuildmapPackage.INPUT_BUILD_FILE__COMPONENT:
                if (resolve) return getComponent();
                return basicGetComponent();
            case BuildmapPackage.INPUT_BUILD_FILE__FILE:
                if (resolve) return getFile();
                return basicGetFile();
            case BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID:
                return getFileStateUUID();
            case BuildmapPackage.INPUT_BUILD_FILE__MODULE:
                return getModule();
            case BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME:
                return getPathName();
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID:
                return getResourceDefinitionUUID();
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID:
                return getResourceDefinitionStateUUID();
            case BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION:
                return getSCMLocation();
            case BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM:
                return getServiceProgram();
            case BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP:
                return getTimestamp();
            case BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH:
                return getPromotionBuildPath();
            case BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED:
                return isArchived() ? Boolean.TRUE : Boolean.FALSE;
            case BuildmapPackage.INPUT_BUILD_FILE__RESERVED:
                return getReserved();
            case BuildmapPackage.INPUT_BUILD_FILE__HFS:
                return isHFS() ? Boolean.TRUE : Boolean.FALSE;
        }
        return super.eGet(featureID, resolve, coreType);
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eSet(int featureID, Object newValue) {
        switch (featureID - EOFFSET_CORRECTION) {
            case BuildmapPackage.INPUT_BUILD_FILE__TYPE:
                setType((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE:
                setInputType((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE:
                setBuildFile((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH:
                setBuildPath((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__COMPONENT:
                setComponent((IComponentHandle)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__FILE:
                setFile((IVersionableHandle)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID:
                setFileStateUUID((UUID)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__MODULE:
                setModule((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME:
                setPathName((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID:
                setResourceDefinitionUUID((UUID)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID:
                setResourceDefinitionStateUUID((UUID)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION:
                setSCMLocation((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM:
                setServiceProgram((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP:
                setTimestamp((Timestamp)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH:
                setPromotionBuildPath((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED:
                setArchived((Boolean)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__RESERVED:
                setReserved((String)newValue);
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__HFS:
                setHFS((Boolean)newValue);
                return;
        }
        super.eSet(featureID, newValue);
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public void eUnset(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case BuildmapPackage.INPUT_BUILD_FILE__TYPE:
                unsetType();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE:
                unsetInputType();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE:
                unsetBuildFile();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH:
                unsetBuildPath();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__COMPONENT:
                unsetComponent();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__FILE:
                unsetFile();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID:
                unsetFileStateUUID();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__MODULE:
                unsetModule();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME:
                unsetPathName();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID:
                unsetResourceDefinitionUUID();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID:
                unsetResourceDefinitionStateUUID();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION:
                unsetSCMLocation();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM:
                unsetServiceProgram();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP:
                unsetTimestamp();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH:
                unsetPromotionBuildPath();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED:
                unsetArchived();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__RESERVED:
                unsetReserved();
                return;
            case BuildmapPackage.INPUT_BUILD_FILE__HFS:
                unsetHFS();
                return;
        }
        super.eUnset(featureID);
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public boolean eIsSet(int featureID) {
        switch (featureID - EOFFSET_CORRECTION) {
            case BuildmapPackage.INPUT_BUILD_FILE__TYPE:
                return isSetType();
            case BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE:
                return isSetInputType();
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE:
                return isSetBuildFile();
            case BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH:
                return isSetBuildPath();
            case BuildmapPackage.INPUT_BUILD_FILE__COMPONENT:
                return isSetComponent();
            case BuildmapPackage.INPUT_BUILD_FILE__FILE:
                return isSetFile();
            case BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID:
                return isSetFileStateUUID();
            case BuildmapPackage.INPUT_BUILD_FILE__MODULE:
                return isSetModule();
            case BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME:
                return isSetPathName();
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID:
                return isSetResourceDefinitionUUID();
            case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID:
                return isSetResourceDefinitionStateUUID();
            case BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION:
                return isSetSCMLocation();
            case BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM:
                return isSetServiceProgram();
            case BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP:
                return isSetTimestamp();
            case BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH:
                return isSetPromotionBuildPath();
            case BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED:
                return isSetArchived();
            case BuildmapPackage.INPUT_BUILD_FILE__RESERVED:
                return isSetReserved();
            case BuildmapPackage.INPUT_BUILD_FILE__HFS:
                return isSetHFS();
        }
        return super.eIsSet(featureID);
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
        if (baseClass == IInputBuildFileHandle.class) {
            switch (baseFeatureID) {
                default:
                    return -1;
            }
        }
        if (baseClass == InputBuildFileHandle.class) {
            switch (baseFeatureID) {
                default:
                    return -1;
            }
        }
        if (baseClass == IInputBuildFile.class) {
            switch (baseFeatureID) {
                default:
                    return -1;
            }
        }
        if (baseClass == InputBuildFile.class) {
            switch (baseFeatureID - EOFFSET_CORRECTION) {
                case BuildmapPackage.INPUT_BUILD_FILE__TYPE: return BuildmapPackage.INPUT_BUILD_FILE__TYPE + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE: return BuildmapPackage.INPUT_BUILD_FILE__INPUT_TYPE + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE: return BuildmapPackage.INPUT_BUILD_FILE__BUILD_FILE + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH: return BuildmapPackage.INPUT_BUILD_FILE__BUILD_PATH + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__COMPONENT: return BuildmapPackage.INPUT_BUILD_FILE__COMPONENT + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__FILE: return BuildmapPackage.INPUT_BUILD_FILE__FILE + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID: return BuildmapPackage.INPUT_BUILD_FILE__FILE_STATE_UUID + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__MODULE: return BuildmapPackage.INPUT_BUILD_FILE__MODULE + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME: return BuildmapPackage.INPUT_BUILD_FILE__PATH_NAME + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID: return BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_UUID + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID: return BuildmapPackage.INPUT_BUILD_FILE__RESOURCE_DEFINITION_STATE_UUID + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION: return BuildmapPackage.INPUT_BUILD_FILE__SCM_LOCATION + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM: return BuildmapPackage.INPUT_BUILD_FILE__SERVICE_PROGRAM + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP: return BuildmapPackage.INPUT_BUILD_FILE__TIMESTAMP + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH: return BuildmapPackage.INPUT_BUILD_FILE__PROMOTION_BUILD_PATH + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED: return BuildmapPackage.INPUT_BUILD_FILE__ARCHIVED + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__RESERVED: return BuildmapPackage.INPUT_BUILD_FILE__RESERVED + EOFFSET_CORRECTION;
                case BuildmapPackage.INPUT_BUILD_FILE__HFS: return BuildmapPackage.INPUT_BUILD_FILE__HFS + EOFFSET_CORRECTION;
                default:
                    return -1;
            }
        }
        return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
    }
    /**
     * <!-- begin-user-doc --> <!-- end-user-doc -->
     * @generated
     */
    @Override
    public String toString() {
        if (eIsProxy()) return super.toString();

        StringBuffer result = new StringBuffer(super.toString());
        result.append(" (type: ");
        if ((ALL_FLAGS & TYPE_ESETFLAG) != 0) result.append(type); else result.append("<unset>");
        result.append(", inputType: ");
        if ((ALL_FLAGS & INPUT_TYPE_ESETFLAG) != 0) result.append(inputType); else result.append("<unset>");
        result.append(", buildFile: ");
        if ((ALL_FLAGS & BUILD_FILE_ESETFLAG) != 0) result.append(buildFile); else result.append("<unset>");
        result.append(", buildPath: ");
        if ((ALL_FLAGS & BUILD_PATH_ESETFLAG) != 0) result.append(buildPath); else result.append("<unset>");
        result.append(", fileStateUUID: ");
        if ((ALL_FLAGS & FILE_STATE_UUID_ESETFLAG) != 0) result.append(fileStateUUID); else result.append("<unset>");
        result.append(", module: ");
        if ((ALL_FLAGS & MODULE_ESETFLAG) != 0) result.append(module); else result.append("<unset>");
        result.append(", pathName: ");
        if ((ALL_FLAGS & PATH_NAME_ESETFLAG) != 0) result.append(pathName); else result.append("<unset>");
        result.append(", resourceDefinitionUUID: ");
        if ((ALL_FLAGS & RESOURCE_DEFINITION_UUID_ESETFLAG) != 0) result.append(resourceDefinitionUUID); else result.append("<unset>");
        result.append(", resourceDefinitionStateUUID: ");
        if ((ALL_FLAGS & RESOURCE_DEFINITION_STATE_UUID_ESETFLAG) != 0) result.append(resourceDefinitionStateUUID); else result.append("<unset>");
        result.append(", SCMLocation: ");
        if ((ALL_FLAGS & SCM_LOCATION_ESETFLAG) != 0) result.append(scmLocation); else result.append("<unset>");
        result.append(", serviceProgram: ");
        if ((ALL_FLAGS & SERVICE_PROGRAM_ESETFLAG) != 0) result.append(serviceProgram); else result.append("<unset>");
        result.append(", timestamp: ");
        if ((ALL_FLAGS & TIMESTAMP_ESETFLAG) != 0) result.append(timestamp); else result.append("<unset>");
        result.append(", promotionBuildPath: ");
        if ((ALL_FLAGS & PROMOTION_BUILD_PATH_ESETFLAG) != 0) result.append(promotionBuildPath); else result.append("<unset>");
        result.append(", archived: ");
        if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0); else result.append("<unset>");
        result.append(", reserved: ");
        if ((ALL_FLAGS & RESERVED_ESETFLAG) != 0) result.append(reserved); else result.append("<unset>");
        result.append(", HFS: ");
        if ((ALL_FLAGS1 & HFS_ESETFLAG) != 0) result.append((ALL_FLAGS1 & HFS_EFLAG) != 0); else result.append("<unset>");
        result.append(')');
        return result.toString();
    }
    public void setParserOutputBuildPath(String parserOutputBuildPath) {
        this.parserOutputBuildPath = parserOutputBuildPath;
    }
    public String getParserOutputBuildPath() {
        return parserOutputBuildPath;
    }
} //InputBuildFileImpl
