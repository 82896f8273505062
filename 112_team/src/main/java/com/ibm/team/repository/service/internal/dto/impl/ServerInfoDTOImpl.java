package com.ibm.team.repository.service.internal.dto.impl;

import com.ibm.team.repository.service.internal.dto.DtoPackage;
import com.ibm.team.repository.service.internal.dto.ServerInfoDTO;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.impl.EObjectImpl;

/**
 * An implementation of the model object '<em><b>ServerInfoDTO</b></em>'.
 * @generated
 */
public class ServerInfoDTOImpl extends EObjectImpl implements ServerInfoDTO {
	/**
	 * A bit field representing the states of boolean attributes and whether unsettable features have been set.
	 * @generated
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The offset of the features of this class in the package's numbering.
	 * @generated
	 */
	private static final int EOFFSET_CORRECTION = DtoPackage.Literals.SERVER_INFO_DTO.getFeatureID(DtoPackage.Literals.SERVER_INFO_DTO__VERSION) - 0;

	/**
	 * The default value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVersion() <em>Version</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String version = VERSION_EDEFAULT;

	/**
	 * The flag representing whether the Version attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VERSION_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #getUptime() <em>Uptime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long UPTIME_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getUptime() <em>Uptime</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long uptime = UPTIME_EDEFAULT;

	/**
	 * The flag representing whether the Uptime attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int UPTIME_ESETFLAG = 1 << 1;

	/**
	 * The default value of the '{@link #getMaxMemory() <em>MaxMemory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long MAX_MEMORY_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getMaxMemory() <em>MaxMemory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long maxMemory = MAX_MEMORY_EDEFAULT;

	/**
	 * The flag representing whether the MaxMemory attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int MAX_MEMORY_ESETFLAG = 1 << 2;

	/**
	 * The default value of the '{@link #getTotalMemory() <em>TotalMemory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long TOTAL_MEMORY_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getTotalMemory() <em>TotalMemory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long totalMemory = TOTAL_MEMORY_EDEFAULT;

	/**
	 * The flag representing whether the TotalMemory attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int TOTAL_MEMORY_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getFreeMemory() <em>FreeMemory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final long FREE_MEMORY_EDEFAULT = 0L;

	/**
	 * The cached value of the '{@link #getFreeMemory() <em>FreeMemory</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected long freeMemory = FREE_MEMORY_EDEFAULT;

	/**
	 * The flag representing whether the FreeMemory attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int FREE_MEMORY_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #isDatabaseAvailable() <em>DatabaseAvailable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean DATABASE_AVAILABLE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isDatabaseAvailable() <em>DatabaseAvailable</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int DATABASE_AVAILABLE_EFLAG = 1 << 5;

	/**
	 * The flag representing whether the DatabaseAvailable attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int DATABASE_AVAILABLE_ESETFLAG = 1 << 6;

	/**
	 * The default value of the '{@link #getVmInfo() <em>VmInfo</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VM_INFO_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVmInfo() <em>VmInfo</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String vmInfo = VM_INFO_EDEFAULT;

	/**
	 * The flag representing whether the VmInfo attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VM_INFO_ESETFLAG = 1 << 7;

	/**
	 * The default value of the '{@link #isUsingRepositoryRoles() <em>UsingRepositoryRoles</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final boolean USING_REPOSITORY_ROLES_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isUsingRepositoryRoles() <em>UsingRepositoryRoles</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final int USING_REPOSITORY_ROLES_EFLAG = 1 << 8;

	/**
	 * The flag representing whether the UsingRepositoryRoles attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int USING_REPOSITORY_ROLES_ESETFLAG = 1 << 9;

	/**
	 * The default value of the '{@link #getBuildId() <em>BuildId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String BUILD_ID_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getBuildId() <em>BuildId</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String buildId = BUILD_ID_EDEFAULT;

	/**
	 * The flag representing whether the BuildId attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int BUILD_ID_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #getJavaVersion() <em>JavaVersion</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String JAVA_VERSION_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getJavaVersion() <em>JavaVersion</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String javaVersion = JAVA_VERSION_EDEFAULT;

	/**
	 * The flag representing whether the JavaVersion attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int JAVA_VERSION_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getVmVendor() <em>VmVendor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VM_VENDOR_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVmVendor() <em>VmVendor</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String vmVendor = VM_VENDOR_EDEFAULT;

	/**
	 * The flag representing whether the VmVendor attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VM_VENDOR_ESETFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #getVmName() <em>VmName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VM_NAME_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVmName() <em>VmName</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String vmName = VM_NAME_EDEFAULT;

	/**
	 * The flag representing whether the VmName attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VM_NAME_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #getVmErrorMessage() <em>VmErrorMessage</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String VM_ERROR_MESSAGE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getVmErrorMessage() <em>VmErrorMessage</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String vmErrorMessage = VM_ERROR_MESSAGE_EDEFAULT;

	/**
	 * The flag representing whether the VmErrorMessage attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int VM_ERROR_MESSAGE_ESETFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #getPublicURI() <em>PublicURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String PUBLIC_URI_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getPublicURI() <em>PublicURI</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String publicURI = PUBLIC_URI_EDEFAULT;

	/**
	 * The flag representing whether the PublicURI attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int PUBLIC_URI_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getServerState() <em>ServerState</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected static final String SERVER_STATE_EDEFAULT = null;

	/**
	 * The cached value of the '{@link #getServerState() <em>ServerState</em>}' attribute.
	 * @generated
	 * @ordered
	 */
	protected String serverState = SERVER_STATE_EDEFAULT;

	/**
	 * The flag representing whether the ServerState attribute has been set.
	 * @generated
	 * @ordered
	 */
	protected static final int SERVER_STATE_ESETFLAG = 1 << 16;

	/**
	 * @generated
	 */
	protected ServerInfoDTOImpl() {
		super();
	}

	/**
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return DtoPackage.Literals.SERVER_INFO_DTO;
	}

	/**
	 * @generated
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @generated
	 */
	public void setVersion(String newVersion) {
		String oldVersion = version;
		version = newVersion;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 0 + EOFFSET_CORRECTION, oldVersion, version, !oldVersionESet));
	}

	/**
	 * @generated
	 */
	public void unsetVersion() {
		String oldVersion = version;
		boolean oldVersionESet = (ALL_FLAGS & VERSION_ESETFLAG) != 0;
		version = VERSION_EDEFAULT;
		ALL_FLAGS &= ~VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 0 + EOFFSET_CORRECTION, oldVersion, VERSION_EDEFAULT, oldVersionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVersion() {
		return (ALL_FLAGS & VERSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getUptime() {
		return uptime;
	}

	/**
	 * @generated
	 */
	public void setUptime(long newUptime) {
		long oldUptime = uptime;
		uptime = newUptime;
		boolean oldUptimeESet = (ALL_FLAGS & UPTIME_ESETFLAG) != 0;
		ALL_FLAGS |= UPTIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 1 + EOFFSET_CORRECTION, oldUptime, uptime, !oldUptimeESet));
	}

	/**
	 * @generated
	 */
	public void unsetUptime() {
		long oldUptime = uptime;
		boolean oldUptimeESet = (ALL_FLAGS & UPTIME_ESETFLAG) != 0;
		uptime = UPTIME_EDEFAULT;
		ALL_FLAGS &= ~UPTIME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 1 + EOFFSET_CORRECTION, oldUptime, UPTIME_EDEFAULT, oldUptimeESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUptime() {
		return (ALL_FLAGS & UPTIME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getMaxMemory() {
		return maxMemory;
	}

	/**
	 * @generated
	 */
	public void setMaxMemory(long newMaxMemory) {
		long oldMaxMemory = maxMemory;
		maxMemory = newMaxMemory;
		boolean oldMaxMemoryESet = (ALL_FLAGS & MAX_MEMORY_ESETFLAG) != 0;
		ALL_FLAGS |= MAX_MEMORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 2 + EOFFSET_CORRECTION, oldMaxMemory, maxMemory, !oldMaxMemoryESet));
	}

	/**
	 * @generated
	 */
	public void unsetMaxMemory() {
		long oldMaxMemory = maxMemory;
		boolean oldMaxMemoryESet = (ALL_FLAGS & MAX_MEMORY_ESETFLAG) != 0;
		maxMemory = MAX_MEMORY_EDEFAULT;
		ALL_FLAGS &= ~MAX_MEMORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 2 + EOFFSET_CORRECTION, oldMaxMemory, MAX_MEMORY_EDEFAULT, oldMaxMemoryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetMaxMemory() {
		return (ALL_FLAGS & MAX_MEMORY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getTotalMemory() {
		return totalMemory;
	}

	/**
	 * @generated
	 */
	public void setTotalMemory(long newTotalMemory) {
		long oldTotalMemory = totalMemory;
		totalMemory = newTotalMemory;
		boolean oldTotalMemoryESet = (ALL_FLAGS & TOTAL_MEMORY_ESETFLAG) != 0;
		ALL_FLAGS |= TOTAL_MEMORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 3 + EOFFSET_CORRECTION, oldTotalMemory, totalMemory, !oldTotalMemoryESet));
	}

	/**
	 * @generated
	 */
	public void unsetTotalMemory() {
		long oldTotalMemory = totalMemory;
		boolean oldTotalMemoryESet = (ALL_FLAGS & TOTAL_MEMORY_ESETFLAG) != 0;
		totalMemory = TOTAL_MEMORY_EDEFAULT;
		ALL_FLAGS &= ~TOTAL_MEMORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 3 + EOFFSET_CORRECTION, oldTotalMemory, TOTAL_MEMORY_EDEFAULT, oldTotalMemoryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetTotalMemory() {
		return (ALL_FLAGS & TOTAL_MEMORY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public long getFreeMemory() {
		return freeMemory;
	}

	/**
	 * @generated
	 */
	public void setFreeMemory(long newFreeMemory) {
		long oldFreeMemory = freeMemory;
		freeMemory = newFreeMemory;
		boolean oldFreeMemoryESet = (ALL_FLAGS & FREE_MEMORY_ESETFLAG) != 0;
		ALL_FLAGS |= FREE_MEMORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 4 + EOFFSET_CORRECTION, oldFreeMemory, freeMemory, !oldFreeMemoryESet));
	}

	/**
	 * @generated
	 */
	public void unsetFreeMemory() {
		long oldFreeMemory = freeMemory;
		boolean oldFreeMemoryESet = (ALL_FLAGS & FREE_MEMORY_ESETFLAG) != 0;
		freeMemory = FREE_MEMORY_EDEFAULT;
		ALL_FLAGS &= ~FREE_MEMORY_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 4 + EOFFSET_CORRECTION, oldFreeMemory, FREE_MEMORY_EDEFAULT, oldFreeMemoryESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetFreeMemory() {
		return (ALL_FLAGS & FREE_MEMORY_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isDatabaseAvailable() {
		return (ALL_FLAGS & DATABASE_AVAILABLE_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setDatabaseAvailable(boolean newDatabaseAvailable) {
		boolean oldDatabaseAvailable = (ALL_FLAGS & DATABASE_AVAILABLE_EFLAG) != 0;
		if (newDatabaseAvailable) ALL_FLAGS |= DATABASE_AVAILABLE_EFLAG; else ALL_FLAGS &= ~DATABASE_AVAILABLE_EFLAG;
		boolean oldDatabaseAvailableESet = (ALL_FLAGS & DATABASE_AVAILABLE_ESETFLAG) != 0;
		ALL_FLAGS |= DATABASE_AVAILABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 5 + EOFFSET_CORRECTION, oldDatabaseAvailable, newDatabaseAvailable, !oldDatabaseAvailableESet));
	}

	/**
	 * @generated
	 */
	public void unsetDatabaseAvailable() {
		boolean oldDatabaseAvailable = (ALL_FLAGS & DATABASE_AVAILABLE_EFLAG) != 0;
		boolean oldDatabaseAvailableESet = (ALL_FLAGS & DATABASE_AVAILABLE_ESETFLAG) != 0;
		if (DATABASE_AVAILABLE_EDEFAULT) ALL_FLAGS |= DATABASE_AVAILABLE_EFLAG; else ALL_FLAGS &= ~DATABASE_AVAILABLE_EFLAG;
		ALL_FLAGS &= ~DATABASE_AVAILABLE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 5 + EOFFSET_CORRECTION, oldDatabaseAvailable, DATABASE_AVAILABLE_EDEFAULT, oldDatabaseAvailableESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetDatabaseAvailable() {
		return (ALL_FLAGS & DATABASE_AVAILABLE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getVmInfo() {
		return vmInfo;
	}

	/**
	 * @generated
	 */
	public void setVmInfo(String newVmInfo) {
		String oldVmInfo = vmInfo;
		vmInfo = newVmInfo;
		boolean oldVmInfoESet = (ALL_FLAGS & VM_INFO_ESETFLAG) != 0;
		ALL_FLAGS |= VM_INFO_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 6 + EOFFSET_CORRECTION, oldVmInfo, vmInfo, !oldVmInfoESet));
	}

	/**
	 * @generated
	 */
	public void unsetVmInfo() {
		String oldVmInfo = vmInfo;
		boolean oldVmInfoESet = (ALL_FLAGS & VM_INFO_ESETFLAG) != 0;
		vmInfo = VM_INFO_EDEFAULT;
		ALL_FLAGS &= ~VM_INFO_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 6 + EOFFSET_CORRECTION, oldVmInfo, VM_INFO_EDEFAULT, oldVmInfoESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVmInfo() {
		return (ALL_FLAGS & VM_INFO_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public boolean isUsingRepositoryRoles() {
		return (ALL_FLAGS & USING_REPOSITORY_ROLES_EFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public void setUsingRepositoryRoles(boolean newUsingRepositoryRoles) {
		boolean oldUsingRepositoryRoles = (ALL_FLAGS & USING_REPOSITORY_ROLES_EFLAG) != 0;
		if (newUsingRepositoryRoles) ALL_FLAGS |= USING_REPOSITORY_ROLES_EFLAG; else ALL_FLAGS &= ~USING_REPOSITORY_ROLES_EFLAG;
		boolean oldUsingRepositoryRolesESet = (ALL_FLAGS & USING_REPOSITORY_ROLES_ESETFLAG) != 0;
		ALL_FLAGS |= USING_REPOSITORY_ROLES_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 7 + EOFFSET_CORRECTION, oldUsingRepositoryRoles, newUsingRepositoryRoles, !oldUsingRepositoryRolesESet));
	}

	/**
	 * @generated
	 */
	public void unsetUsingRepositoryRoles() {
		boolean oldUsingRepositoryRoles = (ALL_FLAGS & USING_REPOSITORY_ROLES_EFLAG) != 0;
		boolean oldUsingRepositoryRolesESet = (ALL_FLAGS & USING_REPOSITORY_ROLES_ESETFLAG) != 0;
		if (USING_REPOSITORY_ROLES_EDEFAULT) ALL_FLAGS |= USING_REPOSITORY_ROLES_EFLAG; else ALL_FLAGS &= ~USING_REPOSITORY_ROLES_EFLAG;
		ALL_FLAGS &= ~USING_REPOSITORY_ROLES_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 7 + EOFFSET_CORRECTION, oldUsingRepositoryRoles, USING_REPOSITORY_ROLES_EDEFAULT, oldUsingRepositoryRolesESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetUsingRepositoryRoles() {
		return (ALL_FLAGS & USING_REPOSITORY_ROLES_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getBuildId() {
		return buildId;
	}

	/**
	 * @generated
	 */
	public void setBuildId(String newBuildId) {
		String oldBuildId = buildId;
		buildId = newBuildId;
		boolean oldBuildIdESet = (ALL_FLAGS & BUILD_ID_ESETFLAG) != 0;
		ALL_FLAGS |= BUILD_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 8 + EOFFSET_CORRECTION, oldBuildId, buildId, !oldBuildIdESet));
	}

	/**
	 * @generated
	 */
	public void unsetBuildId() {
		String oldBuildId = buildId;
		boolean oldBuildIdESet = (ALL_FLAGS & BUILD_ID_ESETFLAG) != 0;
		buildId = BUILD_ID_EDEFAULT;
		ALL_FLAGS &= ~BUILD_ID_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 8 + EOFFSET_CORRECTION, oldBuildId, BUILD_ID_EDEFAULT, oldBuildIdESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetBuildId() {
		return (ALL_FLAGS & BUILD_ID_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getJavaVersion() {
		return javaVersion;
	}

	/**
	 * @generated
	 */
	public void setJavaVersion(String newJavaVersion) {
		String oldJavaVersion = javaVersion;
		javaVersion = newJavaVersion;
		boolean oldJavaVersionESet = (ALL_FLAGS & JAVA_VERSION_ESETFLAG) != 0;
		ALL_FLAGS |= JAVA_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 9 + EOFFSET_CORRECTION, oldJavaVersion, javaVersion, !oldJavaVersionESet));
	}

	/**
	 * @generated
	 */
	public void unsetJavaVersion() {
		String oldJavaVersion = javaVersion;
		boolean oldJavaVersionESet = (ALL_FLAGS & JAVA_VERSION_ESETFLAG) != 0;
		javaVersion = JAVA_VERSION_EDEFAULT;
		ALL_FLAGS &= ~JAVA_VERSION_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 9 + EOFFSET_CORRECTION, oldJavaVersion, JAVA_VERSION_EDEFAULT, oldJavaVersionESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetJavaVersion() {
		return (ALL_FLAGS & JAVA_VERSION_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getVmVendor() {
		return vmVendor;
	}

	/**
	 * @generated
	 */
	public void setVmVendor(String newVmVendor) {
		String oldVmVendor = vmVendor;
		vmVendor = newVmVendor;
		boolean oldVmVendorESet = (ALL_FLAGS & VM_VENDOR_ESETFLAG) != 0;
		ALL_FLAGS |= VM_VENDOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 10 + EOFFSET_CORRECTION, oldVmVendor, vmVendor, !oldVmVendorESet));
	}

	/**
	 * @generated
	 */
	public void unsetVmVendor() {
		String oldVmVendor = vmVendor;
		boolean oldVmVendorESet = (ALL_FLAGS & VM_VENDOR_ESETFLAG) != 0;
		vmVendor = VM_VENDOR_EDEFAULT;
		ALL_FLAGS &= ~VM_VENDOR_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 10 + EOFFSET_CORRECTION, oldVmVendor, VM_VENDOR_EDEFAULT, oldVmVendorESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVmVendor() {
		return (ALL_FLAGS & VM_VENDOR_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getVmName() {
		return vmName;
	}

	/**
	 * @generated
	 */
	public void setVmName(String newVmName) {
		String oldVmName = vmName;
		vmName = newVmName;
		boolean oldVmNameESet = (ALL_FLAGS & VM_NAME_ESETFLAG) != 0;
		ALL_FLAGS |= VM_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 11 + EOFFSET_CORRECTION, oldVmName, vmName, !oldVmNameESet));
	}

	/**
	 * @generated
	 */
	public void unsetVmName() {
		String oldVmName = vmName;
		boolean oldVmNameESet = (ALL_FLAGS & VM_NAME_ESETFLAG) != 0;
		vmName = VM_NAME_EDEFAULT;
		ALL_FLAGS &= ~VM_NAME_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 11 + EOFFSET_CORRECTION, oldVmName, VM_NAME_EDEFAULT, oldVmNameESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVmName() {
		return (ALL_FLAGS & VM_NAME_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getVmErrorMessage() {
		return vmErrorMessage;
	}

	/**
	 * @generated
	 */
	public void setVmErrorMessage(String newVmErrorMessage) {
		String oldVmErrorMessage = vmErrorMessage;
		vmErrorMessage = newVmErrorMessage;
		boolean oldVmErrorMessageESet = (ALL_FLAGS & VM_ERROR_MESSAGE_ESETFLAG) != 0;
		ALL_FLAGS |= VM_ERROR_MESSAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 12 + EOFFSET_CORRECTION, oldVmErrorMessage, vmErrorMessage, !oldVmErrorMessageESet));
	}

	/**
	 * @generated
	 */
	public void unsetVmErrorMessage() {
		String oldVmErrorMessage = vmErrorMessage;
		boolean oldVmErrorMessageESet = (ALL_FLAGS & VM_ERROR_MESSAGE_ESETFLAG) != 0;
		vmErrorMessage = VM_ERROR_MESSAGE_EDEFAULT;
		ALL_FLAGS &= ~VM_ERROR_MESSAGE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 12 + EOFFSET_CORRECTION, oldVmErrorMessage, VM_ERROR_MESSAGE_EDEFAULT, oldVmErrorMessageESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetVmErrorMessage() {
		return (ALL_FLAGS & VM_ERROR_MESSAGE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getPublicURI() {
		return publicURI;
	}

	/**
	 * @generated
	 */
	public void setPublicURI(String newPublicURI) {
		String oldPublicURI = publicURI;
		publicURI = newPublicURI;
		boolean oldPublicURIESet = (ALL_FLAGS & PUBLIC_URI_ESETFLAG) != 0;
		ALL_FLAGS |= PUBLIC_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 13 + EOFFSET_CORRECTION, oldPublicURI, publicURI, !oldPublicURIESet));
	}

	/**
	 * @generated
	 */
	public void unsetPublicURI() {
		String oldPublicURI = publicURI;
		boolean oldPublicURIESet = (ALL_FLAGS & PUBLIC_URI_ESETFLAG) != 0;
		publicURI = PUBLIC_URI_EDEFAULT;
		ALL_FLAGS &= ~PUBLIC_URI_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 13 + EOFFSET_CORRECTION, oldPublicURI, PUBLIC_URI_EDEFAULT, oldPublicURIESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetPublicURI() {
		return (ALL_FLAGS & PUBLIC_URI_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	public String getServerState() {
		return serverState;
	}

	/**
	 * @generated
	 */
	public void setServerState(String newServerState) {
		String oldServerState = serverState;
		serverState = newServerState;
		boolean oldServerStateESet = (ALL_FLAGS & SERVER_STATE_ESETFLAG) != 0;
		ALL_FLAGS |= SERVER_STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.SET, 14 + EOFFSET_CORRECTION, oldServerState, serverState, !oldServerStateESet));
	}

	/**
	 * @generated
	 */
	public void unsetServerState() {
		String oldServerState = serverState;
		boolean oldServerStateESet = (ALL_FLAGS & SERVER_STATE_ESETFLAG) != 0;
		serverState = SERVER_STATE_EDEFAULT;
		ALL_FLAGS &= ~SERVER_STATE_ESETFLAG;
		if (eNotificationRequired())
			eNotify(new ENotificationImpl(this, Notification.UNSET, 14 + EOFFSET_CORRECTION, oldServerState, SERVER_STATE_EDEFAULT, oldServerStateESet));
	}

	/**
	 * @generated
	 */
	public boolean isSetServerState() {
		return (ALL_FLAGS & SERVER_STATE_ESETFLAG) != 0;
	}

	/**
	 * @generated
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return getVersion();
			case 1:
				return Long.valueOf(getUptime());
			case 2:
				return Long.valueOf(getMaxMemory());
			case 3:
				return Long.valueOf(getTotalMemory());
			case 4:
				return Long.valueOf(getFreeMemory());
			case 5:
				return isDatabaseAvailable() ? Boolean.TRUE : Boolean.FALSE;
			case 6:
				return getVmInfo();
			case 7:
				return isUsingRepositoryRoles() ? Boolean.TRUE : Boolean.FALSE;
			case 8:
				return getBuildId();
			case 9:
				return getJavaVersion();
			case 10:
				return getVmVendor();
			case 11:
				return getVmName();
			case 12:
				return getVmErrorMessage();
			case 13:
				return getPublicURI();
			case 14:
				return getServerState();
		}
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * @generated
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				setVersion((String)newValue);
				return;
			case 1:
				setUptime(((Long)newValue).longValue());
				return;
			case 2:
				setMaxMemory(((Long)newValue).longValue());
				return;
			case 3:
				setTotalMemory(((Long)newValue).longValue());
				return;
			case 4:
				setFreeMemory(((Long)newValue).longValue());
				return;
			case 5:
				setDatabaseAvailable(((Boolean)newValue).booleanValue());
				return;
			case 6:
				setVmInfo((String)newValue);
				return;
			case 7:
				setUsingRepositoryRoles(((Boolean)newValue).booleanValue());
				return;
			case 8:
				setBuildId((String)newValue);
				return;
			case 9:
				setJavaVersion((String)newValue);
				return;
			case 10:
				setVmVendor((String)newValue);
				return;
			case 11:
				setVmName((String)newValue);
				return;
			case 12:
				setVmErrorMessage((String)newValue);
				return;
			case 13:
				setPublicURI((String)newValue);
				return;
			case 14:
				setServerState((String)newValue);
				return;
		}
		super.eSet(featureID, newValue);
	}

	/**
	 * @generated
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				unsetVersion();
				return;
			case 1:
				unsetUptime();
				return;
			case 2:
				unsetMaxMemory();
				return;
			case 3:
				unsetTotalMemory();
				return;
			case 4:
				unsetFreeMemory();
				return;
			case 5:
				unsetDatabaseAvailable();
				return;
			case 6:
				unsetVmInfo();
				return;
			case 7:
				unsetUsingRepositoryRoles();
				return;
			case 8:
				unsetBuildId();
				return;
			case 9:
				unsetJavaVersion();
				return;
			case 10:
				unsetVmVendor();
				return;
			case 11:
				unsetVmName();
				return;
			case 12:
				unsetVmErrorMessage();
				return;
			case 13:
				unsetPublicURI();
				return;
			case 14:
				unsetServerState();
				return;
		}
		super.eUnset(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 0:
				return isSetVersion();
			case 1:
				return isSetUptime();
			case 2:
				return isSetMaxMemory();
			case 3:
				return isSetTotalMemory();
			case 4:
				return isSetFreeMemory();
			case 5:
				return isSetDatabaseAvailable();
			case 6:
				return isSetVmInfo();
			case 7:
				return isSetUsingRepositoryRoles();
			case 8:
				return isSetBuildId();
			case 9:
				return isSetJavaVersion();
			case 10:
				return isSetVmVendor();
			case 11:
				return isSetVmName();
			case 12:
				return isSetVmErrorMessage();
			case 13:
				return isSetPublicURI();
			case 14:
				return isSetServerState();
		}
		return super.eIsSet(featureID);
	}

	/**
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == ServerInfoDTO.class) {
			switch (baseFeatureID - EOFFSET_CORRECTION) {
				case 0: return 0 + EOFFSET_CORRECTION;
				case 1: return 1 + EOFFSET_CORRECTION;
				case 2: return 2 + EOFFSET_CORRECTION;
				case 3: return 3 + EOFFSET_CORRECTION;
				case 4: return 4 + EOFFSET_CORRECTION;
				case 5: return 5 + EOFFSET_CORRECTION;
				case 6: return 6 + EOFFSET_CORRECTION;
				case 7: return 7 + EOFFSET_CORRECTION;
				case 8: return 8 + EOFFSET_CORRECTION;
				case 9: return 9 + EOFFSET_CORRECTION;
				case 10: return 10 + EOFFSET_CORRECTION;
				case 11: return 11 + EOFFSET_CORRECTION;
				case 12: return 12 + EOFFSET_CORRECTION;
				case 13: return 13 + EOFFSET_CORRECTION;
				case 14: return 14 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * @generated
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (version: ");
		if ((ALL_FLAGS & VERSION_ESETFLAG) != 0) result.append(version); else result.append("<unset>");
		result.append(", uptime: ");
		if ((ALL_FLAGS & UPTIME_ESETFLAG) != 0) result.append(uptime); else result.append("<unset>");
		result.append(", maxMemory: ");
		if ((ALL_FLAGS & MAX_MEMORY_ESETFLAG) != 0) result.append(maxMemory); else result.append("<unset>");
		result.append(", totalMemory: ");
		if ((ALL_FLAGS & TOTAL_MEMORY_ESETFLAG) != 0) result.append(totalMemory); else result.append("<unset>");
		result.append(", freeMemory: ");
		if ((ALL_FLAGS & FREE_MEMORY_ESETFLAG) != 0) result.append(freeMemory); else result.append("<unset>");
		result.append(", databaseAvailable: ");
		if ((ALL_FLAGS & DATABASE_AVAILABLE_ESETFLAG) != 0) result.append((ALL_FLAGS & DATABASE_AVAILABLE_EFLAG) != 0); else result.append("<unset>");
		result.append(", vmInfo: ");
		if ((ALL_FLAGS & VM_INFO_ESETFLAG) != 0) result.append(vmInfo); else result.append("<unset>");
		result.append(", usingRepositoryRoles: ");
		if ((ALL_FLAGS & USING_REPOSITORY_ROLES_ESETFLAG) != 0) result.append((ALL_FLAGS & USING_REPOSITORY_ROLES_EFLAG) != 0); else result.append("<unset>");
		result.append(", buildId: ");
		if ((ALL_FLAGS & BUILD_ID_ESETFLAG) != 0) result.append(buildId); else result.append("<unset>");
		result.append(", javaVersion: ");
		if ((ALL_FLAGS & JAVA_VERSION_ESETFLAG) != 0) result.append(javaVersion); else result.append("<unset>");
		result.append(", vmVendor: ");
		if ((ALL_FLAGS & VM_VENDOR_ESETFLAG) != 0) result.append(vmVendor); else result.append("<unset>");
		result.append(", vmName: ");
		if ((ALL_FLAGS & VM_NAME_ESETFLAG) != 0) result.append(vmName); else result.append("<unset>");
		result.append(", vmErrorMessage: ");
		if ((ALL_FLAGS & VM_ERROR_MESSAGE_ESETFLAG) != 0) result.append(vmErrorMessage); else result.append("<unset>");
		result.append(", publicURI: ");
		if ((ALL_FLAGS & PUBLIC_URI_ESETFLAG) != 0) result.append(publicURI); else result.append("<unset>");
		result.append(", serverState: ");
		if ((ALL_FLAGS & SERVER_STATE_ESETFLAG) != 0) result.append(serverState); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}
} //ServerInfoDTOImpl
