package com.ibm.team.enterprise.systemdefinition.common.internal.model.impl;

import com.ibm.team.enterprise.systemdefinition.common.IPackagingElements;
import com.ibm.team.enterprise.systemdefinition.common.dto.ChangeLogDTO;
import com.ibm.team.enterprise.systemdefinition.common.dto.DTOFactory;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IDataSetDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ISystemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.Mcstype;
import com.ibm.team.enterprise.systemdefinition.common.model.ModelPackage;
import com.ibm.team.enterprise.systemdefinition.common.model.OsPlatform;
import com.ibm.team.enterprise.systemdefinition.common.util.ChangeLogUtil;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionDtoString;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionUtil;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.internal.util.ItemUtil;
import com.ibm.team.repository.common.model.impl.AuditableImpl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.NotificationChain;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.EMap;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;
import org.eclipse.emf.ecore.InternalEObject;
import org.eclipse.emf.ecore.impl.ENotificationImpl;
import org.eclipse.emf.ecore.util.EObjectResolvingEList;
import org.eclipse.emf.ecore.util.EcoreEMap;
import org.eclipse.emf.ecore.util.InternalEList;

/**
 * <!-- begin-user-doc -->
 * An implementation of the model object '<em><b>FMID Item Definition</b></em>'.
 * <!-- end-user-doc -->
 * <p>
 * The following features are implemented:
 * </p>
 * <ul>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isArchived <em>Archived</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getDescription <em>Description</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isIgnoredOnceForBuild <em>Ignored Once For Build</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMigratedItemId <em>Migrated Item Id</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMigratedStateId <em>Migrated State Id</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getName <em>Name</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isNonImpacting <em>Non Impacting</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getProjectArea <em>Project Area</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getProperties <em>Properties</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getAlias <em>Alias</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isBase <em>Base</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getFesn <em>Fesn</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getFunction <em>Function</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isFullyResolved <em>Fully Resolved</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isIgnore <em>Ignore</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getInitialRevision <em>Initial Revision</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isJclinCalllibs <em>Jclin Calllibs</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getJclinDistlib <em>Jclin Distlib</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getJclinId <em>Jclin Id</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isJclinInSource <em>Jclin In Source</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getJclinLocation <em>Jclin Location</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcscpyrt <em>Mcscpyrt</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcscpyrtId <em>Mcscpyrt Id</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcscpyrtLocation <em>Mcscpyrt Location</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsDel <em>Mcs Del</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsDelFile <em>Mcs Del File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsNpr <em>Mcs Npr</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsNprFile <em>Mcs Npr File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsPre <em>Mcs Pre</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsPreFile <em>Mcs Pre File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsReq <em>Mcs Req</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsReqFile <em>Mcs Req File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsSup <em>Mcs Sup</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsSupFile <em>Mcs Sup File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsVer <em>Mcs Ver</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getMcsVerFile <em>Mcs Ver File</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getOsPlatform <em>Os Platform</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getRfdsnpfx <em>Rfdsnpfx</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#isScp <em>Scp</em>}</li>
 *   <li>{@link com.ibm.team.enterprise.systemdefinition.common.internal.model.impl.FmidItemDefinitionImpl#getRelfiles <em>Relfiles</em>}</li>
 * </ul>
 *
 * @generated
 */
public class FmidItemDefinitionImpl
	extends AuditableImpl
	implements FmidItemDefinition {
	/**
	 * Bit mask to keep track of all Boolean values and of the fields that have a set value.
	 */
	protected int ALL_FLAGS = 0;

	/**
	 * The default value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isArchived()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean ARCHIVED_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isArchived() <em>Archived</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isArchived()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int ARCHIVED_EFLAG = 1 << 14;

	/**
	 * The flag representing whether the Archived attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int ARCHIVED_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getDescription()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String DESCRIPTION_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getDescription() <em>Description</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getDescription()
	 * @generated NOT
	 * @ordered
	 */
	protected String description = DESCRIPTION_EDEFAULT;

	/**
	 * The flag representing whether the Description attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int DESCRIPTION_ESETFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #isIgnoredOnceForBuild() <em>Ignored Once For Build</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isIgnoredOnceForBuild()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean IGNORED_ONCE_FOR_BUILD_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isIgnoredOnceForBuild() <em>Ignored Once For Build</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isIgnoredOnceForBuild()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int IGNORED_ONCE_FOR_BUILD_EFLAG = 1 << 17;

	/**
	 * The flag representing whether the Ignored Once For Build attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int IGNORED_ONCE_FOR_BUILD_ESETFLAG = 1 << 18;

	/**
	 * The default value of the '{@link #getMigratedItemId() <em>Migrated Item Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMigratedItemId()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MIGRATED_ITEM_ID_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMigratedItemId() <em>Migrated Item Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMigratedItemId()
	 * @generated NOT
	 * @ordered
	 */
	protected String migratedItemId = MIGRATED_ITEM_ID_EDEFAULT;

	/**
	 * The flag representing whether the Migrated Item Id attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MIGRATED_ITEM_ID_ESETFLAG = 1 << 19;

	/**
	 * The default value of the '{@link #getMigratedStateId() <em>Migrated State Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMigratedStateId()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MIGRATED_STATE_ID_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMigratedStateId() <em>Migrated State Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMigratedStateId()
	 * @generated NOT
	 * @ordered
	 */
	protected String migratedStateId = MIGRATED_STATE_ID_EDEFAULT;

	/**
	 * The flag representing whether the Migrated State Id attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MIGRATED_STATE_ID_ESETFLAG = 1 << 20;

	/**
	 * The default value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getName()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String NAME_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getName() <em>Name</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getName()
	 * @generated NOT
	 * @ordered
	 */
	protected String name = NAME_EDEFAULT;

	/**
	 * The flag representing whether the Name attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int NAME_ESETFLAG = 1 << 21;

	/**
	 * The default value of the '{@link #isNonImpacting() <em>Non Impacting</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isNonImpacting()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean NON_IMPACTING_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isNonImpacting() <em>Non Impacting</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isNonImpacting()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int NON_IMPACTING_EFLAG = 1 << 22;

	/**
	 * The flag representing whether the Non Impacting attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int NON_IMPACTING_ESETFLAG = 1 << 23;

	/**
	 * The cached value of the '{@link #getProjectArea() <em>Project Area</em>}' reference.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getProjectArea()
	 * @generated NOT
	 * @ordered
	 */
	protected IProjectAreaHandle projectArea;

	/**
	 * The flag representing whether the Project Area reference has been set.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 * @ordered
	 */
	protected static final int PROJECT_AREA_ESETFLAG = 1 << 24;

	/**
	 * The cached value of the '{@link #getProperties() <em>Properties</em>}' map.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getProperties()
	 * @generated NOT
	 * @ordered
	 */
	protected EMap properties;

	/**
	 * The default value of the '{@link #getAlias() <em>Alias</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getAlias()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String ALIAS_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getAlias() <em>Alias</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getAlias()
	 * @generated NOT
	 * @ordered
	 */
	protected String alias = ALIAS_EDEFAULT;

	/**
	 * The flag representing whether the Alias attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int ALIAS_ESETFLAG = 1 << 25;

	/**
	 * The default value of the '{@link #isBase() <em>Base</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isBase()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean BASE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isBase() <em>Base</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isBase()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int BASE_EFLAG = 1 << 26;

	/**
	 * The flag representing whether the Base attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int BASE_ESETFLAG = 1 << 27;

	/**
	 * The default value of the '{@link #getFesn() <em>Fesn</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getFesn()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String FESN_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getFesn() <em>Fesn</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getFesn()
	 * @generated NOT
	 * @ordered
	 */
	protected String fesn = FESN_EDEFAULT;

	/**
	 * The flag representing whether the Fesn attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int FESN_ESETFLAG = 1 << 28;

	/**
	 * The default value of the '{@link #isFullyResolved() <em>Fully Resolved</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isFullyResolved()
	 * @generated
	 * @ordered
	 */
	protected static final boolean FULLY_RESOLVED_EDEFAULT = false;

	/**
	 * The cached value of the '{@link #isFullyResolved() <em>Fully Resolved</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isFullyResolved()
	 * @generated
	 * @ordered
	 */
	protected boolean fullyResolved = FULLY_RESOLVED_EDEFAULT;

	/**
	 * This is true if the Fully Resolved attribute has been set.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 * @ordered
	 */
	private static final boolean ISSET_FULLY_RESOLVED_EDEFAULT = false;
	private boolean isSetFullyResolved = ISSET_FULLY_RESOLVED_EDEFAULT;

	/**
	 * The cached value of the '{@link #getFunction() <em>Function</em>}' reference.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getFunction()
	 * @generated NOT
	 * @ordered
	 */
	protected IFunctionDefinitionHandle function;

	/**
	 * The flag representing whether the Function reference has been set.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 * @ordered
	 */
	protected static final int FUNCTION_ESETFLAG = 1 << 29;

	/**
	 * The default value of the '{@link #isIgnore() <em>Ignore</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isIgnore()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean IGNORE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isIgnore() <em>Ignore</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isIgnore()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int IGNORE_EFLAG = 1 << 30;

	/**
	 * The flag representing whether the Ignore attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int IGNORE_ESETFLAG = 1 << 31;

	/**
	 * The default value of the '{@link #getInitialRevision() <em>Initial Revision</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getInitialRevision()
	 * @generated NOT
	 * @ordered
	 */
	protected static final BigDecimal INITIAL_REVISION_EDEFAULT = new BigDecimal("1.0");

	/**
	 * The cached value of the '{@link #getInitialRevision() <em>Initial Revision</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getInitialRevision()
	 * @generated NOT
	 * @ordered
	 */
	protected BigDecimal initialRevision = INITIAL_REVISION_EDEFAULT;

	/**
	 * Bit mask to keep track of all Boolean values and of the fields that have a set value.
	 */
	protected int ALL_FLAGS1 = 0;

	/**
	 * The flag representing whether the Initial Revision attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int INITIAL_REVISION_ESETFLAG = 1 << 0;

	/**
	 * The default value of the '{@link #isJclinCalllibs() <em>Jclin Calllibs</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isJclinCalllibs()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean JCLIN_CALLLIBS_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isJclinCalllibs() <em>Jclin Calllibs</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isJclinCalllibs()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int JCLIN_CALLLIBS_EFLAG = 1 << 1;

	/**
	 * The flag representing whether the Jclin Calllibs attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int JCLIN_CALLLIBS_ESETFLAG = 1 << 2;

	/**
	 * The cached value of the '{@link #getJclinDistlib() <em>Jclin Distlib</em>}' reference.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getJclinDistlib()
	 * @generated NOT
	 * @ordered
	 */
	protected IDataSetDefinitionHandle jclinDistlib;

	/**
	 * The flag representing whether the Jclin Distlib reference has been set.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 * @ordered
	 */
	protected static final int JCLIN_DISTLIB_ESETFLAG = 1 << 3;

	/**
	 * The default value of the '{@link #getJclinId() <em>Jclin Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getJclinId()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String JCLIN_ID_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getJclinId() <em>Jclin Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getJclinId()
	 * @generated NOT
	 * @ordered
	 */
	protected String jclinId = JCLIN_ID_EDEFAULT;

	/**
	 * The flag representing whether the Jclin Id attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int JCLIN_ID_ESETFLAG = 1 << 4;

	/**
	 * The default value of the '{@link #isJclinInSource() <em>Jclin In Source</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isJclinInSource()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean JCLIN_IN_SOURCE_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isJclinInSource() <em>Jclin In Source</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isJclinInSource()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int JCLIN_IN_SOURCE_EFLAG = 1 << 5;

	/**
	 * The flag representing whether the Jclin In Source attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int JCLIN_IN_SOURCE_ESETFLAG = 1 << 6;

	/**
	 * The cached value of the '{@link #getJclinLocation() <em>Jclin Location</em>}' reference.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getJclinLocation()
	 * @generated NOT
	 * @ordered
	 */
	protected IDataSetDefinitionHandle jclinLocation;

	/**
	 * The flag representing whether the Jclin Location reference has been set.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 * @ordered
	 */
	protected static final int JCLIN_LOCATION_ESETFLAG = 1 << 7;

	/**
	 * The default value of the '{@link #getMcscpyrt() <em>Mcscpyrt</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcscpyrt()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCSCPYRT_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcscpyrt() <em>Mcscpyrt</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcscpyrt()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcscpyrt = MCSCPYRT_EDEFAULT;

	/**
	 * The flag representing whether the Mcscpyrt attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCSCPYRT_ESETFLAG = 1 << 8;

	/**
	 * The default value of the '{@link #getMcscpyrtId() <em>Mcscpyrt Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcscpyrtId()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCSCPYRT_ID_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcscpyrtId() <em>Mcscpyrt Id</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcscpyrtId()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcscpyrtId = MCSCPYRT_ID_EDEFAULT;

	/**
	 * The flag representing whether the Mcscpyrt Id attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCSCPYRT_ID_ESETFLAG = 1 << 9;

	/**
	 * The cached value of the '{@link #getMcscpyrtLocation() <em>Mcscpyrt Location</em>}' reference.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcscpyrtLocation()
	 * @generated NOT
	 * @ordered
	 */
	protected IDataSetDefinitionHandle mcscpyrtLocation;

	/**
	 * The flag representing whether the Mcscpyrt Location reference has been set.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 * @ordered
	 */
	protected static final int MCSCPYRT_LOCATION_ESETFLAG = 1 << 10;

	/**
	 * The default value of the '{@link #getMcsDel() <em>Mcs Del</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsDel()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_DEL_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsDel() <em>Mcs Del</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsDel()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsDel = MCS_DEL_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Del attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_DEL_ESETFLAG = 1 << 11;

	/**
	 * The default value of the '{@link #getMcsDelFile() <em>Mcs Del File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsDelFile()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_DEL_FILE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsDelFile() <em>Mcs Del File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsDelFile()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsDelFile = MCS_DEL_FILE_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Del File attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_DEL_FILE_ESETFLAG = 1 << 12;

	/**
	 * The default value of the '{@link #getMcsNpr() <em>Mcs Npr</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsNpr()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_NPR_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsNpr() <em>Mcs Npr</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsNpr()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsNpr = MCS_NPR_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Npr attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_NPR_ESETFLAG = 1 << 13;

	/**
	 * The default value of the '{@link #getMcsNprFile() <em>Mcs Npr File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsNprFile()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_NPR_FILE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsNprFile() <em>Mcs Npr File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsNprFile()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsNprFile = MCS_NPR_FILE_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Npr File attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_NPR_FILE_ESETFLAG = 1 << 14;

	/**
	 * The default value of the '{@link #getMcsPre() <em>Mcs Pre</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsPre()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_PRE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsPre() <em>Mcs Pre</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsPre()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsPre = MCS_PRE_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Pre attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_PRE_ESETFLAG = 1 << 15;

	/**
	 * The default value of the '{@link #getMcsPreFile() <em>Mcs Pre File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsPreFile()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_PRE_FILE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsPreFile() <em>Mcs Pre File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsPreFile()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsPreFile = MCS_PRE_FILE_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Pre File attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_PRE_FILE_ESETFLAG = 1 << 16;

	/**
	 * The default value of the '{@link #getMcsReq() <em>Mcs Req</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsReq()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_REQ_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsReq() <em>Mcs Req</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsReq()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsReq = MCS_REQ_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Req attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_REQ_ESETFLAG = 1 << 17;

	/**
	 * The default value of the '{@link #getMcsReqFile() <em>Mcs Req File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsReqFile()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_REQ_FILE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsReqFile() <em>Mcs Req File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsReqFile()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsReqFile = MCS_REQ_FILE_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Req File attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_REQ_FILE_ESETFLAG = 1 << 18;

	/**
	 * The default value of the '{@link #getMcsSup() <em>Mcs Sup</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsSup()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_SUP_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsSup() <em>Mcs Sup</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsSup()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsSup = MCS_SUP_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Sup attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_SUP_ESETFLAG = 1 << 19;

	/**
	 * The default value of the '{@link #getMcsSupFile() <em>Mcs Sup File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsSupFile()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_SUP_FILE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsSupFile() <em>Mcs Sup File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsSupFile()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsSupFile = MCS_SUP_FILE_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Sup File attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_SUP_FILE_ESETFLAG = 1 << 20;

	/**
	 * The default value of the '{@link #getMcsVer() <em>Mcs Ver</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsVer()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_VER_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsVer() <em>Mcs Ver</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsVer()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsVer = MCS_VER_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Ver attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_VER_ESETFLAG = 1 << 21;

	/**
	 * The default value of the '{@link #getMcsVerFile() <em>Mcs Ver File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsVerFile()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String MCS_VER_FILE_EDEFAULT = "";

	/**
	 * The cached value of the '{@link #getMcsVerFile() <em>Mcs Ver File</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getMcsVerFile()
	 * @generated NOT
	 * @ordered
	 */
	protected String mcsVerFile = MCS_VER_FILE_EDEFAULT;

	/**
	 * The flag representing whether the Mcs Ver File attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int MCS_VER_FILE_ESETFLAG = 1 << 22;

	/**
	 * The default value of the '{@link #getOsPlatform() <em>Os Platform</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getOsPlatform()
	 * @generated NOT
	 * @ordered
	 */
	protected static final OsPlatform OS_PLATFORM_EDEFAULT = IPackagingElements.EDEFAULT_FMIDITEM_OSPLATFORM;

	/**
	 * The cached value of the '{@link #getOsPlatform() <em>Os Platform</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getOsPlatform()
	 * @generated NOT
	 * @ordered
	 */
	protected OsPlatform osPlatform = OS_PLATFORM_EDEFAULT;

	/**
	 * The flag representing whether the Os Platform attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int OS_PLATFORM_ESETFLAG = 1 << 23;

	/**
	 * The default value of the '{@link #getRfdsnpfx() <em>Rfdsnpfx</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getRfdsnpfx()
	 * @generated NOT
	 * @ordered
	 */
	protected static final String RFDSNPFX_EDEFAULT = "IBM";

	/**
	 * The cached value of the '{@link #getRfdsnpfx() <em>Rfdsnpfx</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getRfdsnpfx()
	 * @generated NOT
	 * @ordered
	 */
	protected String rfdsnpfx = RFDSNPFX_EDEFAULT;

	/**
	 * The flag representing whether the Rfdsnpfx attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int RFDSNPFX_ESETFLAG = 1 << 24;

	/**
	 * The default value of the '{@link #isScp() <em>Scp</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isScp()
	 * @generated NOT
	 * @ordered
	 */
	protected static final boolean SCP_EDEFAULT = false;

	/**
	 * The flag representing the value of the '{@link #isScp() <em>Scp</em>}' attribute.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #isScp()
	 * @generated NOT
	 * @ordered
	 */
	protected static final int SCP_EFLAG = 1 << 25;

	/**
	 * The flag representing whether the Scp attribute has been set
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	protected static final int SCP_ESETFLAG = 1 << 26;

	/**
	 * The cached value of the '{@link #getRelfiles() <em>Relfiles</em>}' reference list.
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @see #getRelfiles()
	 * @generated NOT
	 * @ordered
	 */
	protected EList relfiles;

	/**
	 * The offset correction from the feature ID of the Archived attribute in ModelPackage.eINSTANCE.getFmidItemDefinition().
	 * @generated NOT
	 */
	private static final int EOFFSET_CORRECTION = ModelPackage.eINSTANCE.getFmidItemDefinition().getFeatureID(ModelPackage.eINSTANCE.getFmidItemDefinition_Archived()) - 20;

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	protected FmidItemDefinitionImpl() {
		super();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	protected EClass eStaticClass() {
		return ModelPackage.eINSTANCE.getFmidItemDefinition();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isArchived() {
		if ((ALL_FLAGS & ARCHIVED_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setArchived(boolean newArchived) {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		if (newArchived) ALL_FLAGS |= ARCHIVED_EFLAG; else ALL_FLAGS &= ~ARCHIVED_EFLAG;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS |= ARCHIVED_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 20 + EOFFSET_CORRECTION, oldArchived, newArchived, !oldArchivedESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetArchived() {
		boolean oldArchived = (ALL_FLAGS & ARCHIVED_EFLAG) != 0;
		boolean oldArchivedESet = (ALL_FLAGS & ARCHIVED_ESETFLAG) != 0;
		ALL_FLAGS &= ~ARCHIVED_EFLAG;
		ALL_FLAGS &= ~ARCHIVED_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 20 + EOFFSET_CORRECTION, oldArchived, ARCHIVED_EDEFAULT, oldArchivedESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetArchived() {
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setDescription(String newDescription) {
		String oldDescription = description;
		description = newDescription;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		ALL_FLAGS |= DESCRIPTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 21 + EOFFSET_CORRECTION, oldDescription, description, !oldDescriptionESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetDescription() {
		String oldDescription = description;
		boolean oldDescriptionESet = (ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0;
		description = DESCRIPTION_EDEFAULT;
		ALL_FLAGS &= ~DESCRIPTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 21 + EOFFSET_CORRECTION, oldDescription, DESCRIPTION_EDEFAULT, oldDescriptionESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetDescription() {
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isIgnoredOnceForBuild() {
		if ((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setIgnoredOnceForBuild(boolean newIgnoredOnceForBuild) {
		boolean oldIgnoredOnceForBuild = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0;
		if (newIgnoredOnceForBuild) ALL_FLAGS |= IGNORED_ONCE_FOR_BUILD_EFLAG; else ALL_FLAGS &= ~IGNORED_ONCE_FOR_BUILD_EFLAG;
		boolean oldIgnoredOnceForBuildESet = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0;
		ALL_FLAGS |= IGNORED_ONCE_FOR_BUILD_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 22 + EOFFSET_CORRECTION, oldIgnoredOnceForBuild, newIgnoredOnceForBuild, !oldIgnoredOnceForBuildESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetIgnoredOnceForBuild() {
		boolean oldIgnoredOnceForBuild = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0;
		boolean oldIgnoredOnceForBuildESet = (ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0;
		ALL_FLAGS &= ~IGNORED_ONCE_FOR_BUILD_EFLAG;
		ALL_FLAGS &= ~IGNORED_ONCE_FOR_BUILD_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 22 + EOFFSET_CORRECTION, oldIgnoredOnceForBuild, IGNORED_ONCE_FOR_BUILD_EDEFAULT, oldIgnoredOnceForBuildESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetIgnoredOnceForBuild() {
		if ((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMigratedItemId() {
		return migratedItemId;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMigratedItemId(String newMigratedItemId) {
		String oldMigratedItemId = migratedItemId;
		migratedItemId = newMigratedItemId;
		boolean oldMigratedItemIdESet = (ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0;
		ALL_FLAGS |= MIGRATED_ITEM_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 23 + EOFFSET_CORRECTION, oldMigratedItemId, migratedItemId, !oldMigratedItemIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMigratedItemId() {
		String oldMigratedItemId = migratedItemId;
		boolean oldMigratedItemIdESet = (ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0;
		migratedItemId = MIGRATED_ITEM_ID_EDEFAULT;
		ALL_FLAGS &= ~MIGRATED_ITEM_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 23 + EOFFSET_CORRECTION, oldMigratedItemId, MIGRATED_ITEM_ID_EDEFAULT, oldMigratedItemIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMigratedItemId() {
		if ((ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMigratedStateId() {
		return migratedStateId;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMigratedStateId(String newMigratedStateId) {
		String oldMigratedStateId = migratedStateId;
		migratedStateId = newMigratedStateId;
		boolean oldMigratedStateIdESet = (ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0;
		ALL_FLAGS |= MIGRATED_STATE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 24 + EOFFSET_CORRECTION, oldMigratedStateId, migratedStateId, !oldMigratedStateIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMigratedStateId() {
		String oldMigratedStateId = migratedStateId;
		boolean oldMigratedStateIdESet = (ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0;
		migratedStateId = MIGRATED_STATE_ID_EDEFAULT;
		ALL_FLAGS &= ~MIGRATED_STATE_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 24 + EOFFSET_CORRECTION, oldMigratedStateId, MIGRATED_STATE_ID_EDEFAULT, oldMigratedStateIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMigratedStateId() {
		if ((ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getName() {
		return name;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setName(String newName) {
		String oldName = name;
		name = newName;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		ALL_FLAGS |= NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 25 + EOFFSET_CORRECTION, oldName, name, !oldNameESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetName() {
		String oldName = name;
		boolean oldNameESet = (ALL_FLAGS & NAME_ESETFLAG) != 0;
		name = NAME_EDEFAULT;
		ALL_FLAGS &= ~NAME_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 25 + EOFFSET_CORRECTION, oldName, NAME_EDEFAULT, oldNameESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetName() {
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isNonImpacting() {
		if ((ALL_FLAGS & NON_IMPACTING_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setNonImpacting(boolean newNonImpacting) {
		boolean oldNonImpacting = (ALL_FLAGS & NON_IMPACTING_EFLAG) != 0;
		if (newNonImpacting) ALL_FLAGS |= NON_IMPACTING_EFLAG; else ALL_FLAGS &= ~NON_IMPACTING_EFLAG;
		boolean oldNonImpactingESet = (ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0;
		ALL_FLAGS |= NON_IMPACTING_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 26 + EOFFSET_CORRECTION, oldNonImpacting, newNonImpacting, !oldNonImpactingESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetNonImpacting() {
		boolean oldNonImpacting = (ALL_FLAGS & NON_IMPACTING_EFLAG) != 0;
		boolean oldNonImpactingESet = (ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0;
		ALL_FLAGS &= ~NON_IMPACTING_EFLAG;
		ALL_FLAGS &= ~NON_IMPACTING_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 26 + EOFFSET_CORRECTION, oldNonImpacting, NON_IMPACTING_EDEFAULT, oldNonImpactingESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetNonImpacting() {
		if ((ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IProjectAreaHandle getProjectArea() {
		if (projectArea != null && ((EObject)projectArea).eIsProxy()) {
			InternalEObject oldProjectArea = (InternalEObject)(Object)projectArea;
			projectArea = (IProjectAreaHandle)eResolveProxy(oldProjectArea);
			if (projectArea != oldProjectArea) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 27 + EOFFSET_CORRECTION, oldProjectArea, projectArea));
			}
		}
		return projectArea;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IProjectAreaHandle basicGetProjectArea() {
		return projectArea;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setProjectArea(IProjectAreaHandle newProjectArea) {
		IProjectAreaHandle oldProjectArea = projectArea;
		projectArea = newProjectArea;
		boolean oldProjectAreaESet = (ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0;
		ALL_FLAGS |= PROJECT_AREA_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 27 + EOFFSET_CORRECTION, oldProjectArea, projectArea, !oldProjectAreaESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetProjectArea() {
		IProjectAreaHandle oldProjectArea = projectArea;
		boolean oldProjectAreaESet = (ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0;
		projectArea = null;
		ALL_FLAGS &= ~PROJECT_AREA_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 27 + EOFFSET_CORRECTION, oldProjectArea, null, oldProjectAreaESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetProjectArea() {
		if ((ALL_FLAGS & PROJECT_AREA_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public Map getProperties() {
		if (properties == null) {
			properties = new EcoreEMap.Unsettable(ModelPackage.eINSTANCE.getStringToStringMapEntry(), StringToStringMapEntryImpl.class, this, 28 + EOFFSET_CORRECTION);
		}
		return properties.map();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetProperties() {
		if (properties != null) ((InternalEList.Unsettable)properties).unset();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetProperties() {
		return properties != null && ((InternalEList.Unsettable)properties).isSet();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getAlias() {
		return alias;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setAlias(String newAlias) {
		String oldAlias = alias;
		alias = newAlias;
		boolean oldAliasESet = (ALL_FLAGS & ALIAS_ESETFLAG) != 0;
		ALL_FLAGS |= ALIAS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 29 + EOFFSET_CORRECTION, oldAlias, alias, !oldAliasESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetAlias() {
		String oldAlias = alias;
		boolean oldAliasESet = (ALL_FLAGS & ALIAS_ESETFLAG) != 0;
		alias = ALIAS_EDEFAULT;
		ALL_FLAGS &= ~ALIAS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 29 + EOFFSET_CORRECTION, oldAlias, ALIAS_EDEFAULT, oldAliasESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetAlias() {
		if ((ALL_FLAGS & ALIAS_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isBase() {
		if ((ALL_FLAGS & BASE_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setBase(boolean newBase) {
		boolean oldBase = (ALL_FLAGS & BASE_EFLAG) != 0;
		if (newBase) ALL_FLAGS |= BASE_EFLAG; else ALL_FLAGS &= ~BASE_EFLAG;
		boolean oldBaseESet = (ALL_FLAGS & BASE_ESETFLAG) != 0;
		ALL_FLAGS |= BASE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 30 + EOFFSET_CORRECTION, oldBase, newBase, !oldBaseESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetBase() {
		boolean oldBase = (ALL_FLAGS & BASE_EFLAG) != 0;
		boolean oldBaseESet = (ALL_FLAGS & BASE_ESETFLAG) != 0;
		ALL_FLAGS &= ~BASE_EFLAG;
		ALL_FLAGS &= ~BASE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 30 + EOFFSET_CORRECTION, oldBase, BASE_EDEFAULT, oldBaseESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetBase() {
		if ((ALL_FLAGS & BASE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getFesn() {
		return fesn;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setFesn(String newFesn) {
		String oldFesn = fesn;
		fesn = newFesn;
		boolean oldFesnESet = (ALL_FLAGS & FESN_ESETFLAG) != 0;
		ALL_FLAGS |= FESN_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 31 + EOFFSET_CORRECTION, oldFesn, fesn, !oldFesnESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetFesn() {
		String oldFesn = fesn;
		boolean oldFesnESet = (ALL_FLAGS & FESN_ESETFLAG) != 0;
		fesn = FESN_EDEFAULT;
		ALL_FLAGS &= ~FESN_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 31 + EOFFSET_CORRECTION, oldFesn, FESN_EDEFAULT, oldFesnESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetFesn() {
		if ((ALL_FLAGS & FESN_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IFunctionDefinitionHandle getFunction() {
		if (function != null && ((EObject)function).eIsProxy()) {
			InternalEObject oldFunction = (InternalEObject)function;
			function = (IFunctionDefinitionHandle)eResolveProxy(oldFunction);
			if (function != oldFunction) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 33 + EOFFSET_CORRECTION, oldFunction, function));
			}
		}
		return function;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IFunctionDefinitionHandle basicGetFunction() {
		return function;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setFunction(IFunctionDefinitionHandle newFunction) {
		IFunctionDefinitionHandle oldFunction = function;
		function = newFunction;
		boolean oldFunctionESet = (ALL_FLAGS & FUNCTION_ESETFLAG) != 0;
		ALL_FLAGS |= FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 33 + EOFFSET_CORRECTION, oldFunction, function, !oldFunctionESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetFunction() {
		IFunctionDefinitionHandle oldFunction = function;
		boolean oldFunctionESet = (ALL_FLAGS & FUNCTION_ESETFLAG) != 0;
		function = null;
		ALL_FLAGS &= ~FUNCTION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 33 + EOFFSET_CORRECTION, oldFunction, null, oldFunctionESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetFunction() {
		if ((ALL_FLAGS & FUNCTION_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 */
	public boolean isFullyResolved() {
		return fullyResolved;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 */
	public void setFullyResolved(boolean newFullyResolved) {
		fullyResolved = newFullyResolved;
		isSetFullyResolved = true;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 */
	public void unsetFullyResolved() {
		fullyResolved = FULLY_RESOLVED_EDEFAULT;
		isSetFullyResolved = ISSET_FULLY_RESOLVED_EDEFAULT;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 */
	public boolean isSetFullyResolved() {
		return isSetFullyResolved;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isIgnore() {
		if ((ALL_FLAGS & IGNORE_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setIgnore(boolean newIgnore) {
		boolean oldIgnore = (ALL_FLAGS & IGNORE_EFLAG) != 0;
		if (newIgnore) ALL_FLAGS |= IGNORE_EFLAG; else ALL_FLAGS &= ~IGNORE_EFLAG;
		boolean oldIgnoreESet = (ALL_FLAGS & IGNORE_ESETFLAG) != 0;
		ALL_FLAGS |= IGNORE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 34 + EOFFSET_CORRECTION, oldIgnore, newIgnore, !oldIgnoreESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetIgnore() {
		boolean oldIgnore = (ALL_FLAGS & IGNORE_EFLAG) != 0;
		boolean oldIgnoreESet = (ALL_FLAGS & IGNORE_ESETFLAG) != 0;
		ALL_FLAGS &= ~IGNORE_EFLAG;
		ALL_FLAGS &= ~IGNORE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 34 + EOFFSET_CORRECTION, oldIgnore, IGNORE_EDEFAULT, oldIgnoreESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetIgnore() {
		if ((ALL_FLAGS & IGNORE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public BigDecimal getInitialRevision() {
		return initialRevision;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setInitialRevision(BigDecimal newInitialRevision) {
		BigDecimal oldInitialRevision = initialRevision;
		initialRevision = newInitialRevision;
		boolean oldInitialRevisionESet = (ALL_FLAGS1 & INITIAL_REVISION_ESETFLAG) != 0;
		ALL_FLAGS1 |= INITIAL_REVISION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 35 + EOFFSET_CORRECTION, oldInitialRevision, initialRevision, !oldInitialRevisionESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetInitialRevision() {
		BigDecimal oldInitialRevision = initialRevision;
		boolean oldInitialRevisionESet = (ALL_FLAGS1 & INITIAL_REVISION_ESETFLAG) != 0;
		initialRevision = INITIAL_REVISION_EDEFAULT;
		ALL_FLAGS1 &= ~INITIAL_REVISION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 35 + EOFFSET_CORRECTION, oldInitialRevision, INITIAL_REVISION_EDEFAULT, oldInitialRevisionESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetInitialRevision() {
		if ((ALL_FLAGS1 & INITIAL_REVISION_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isJclinCalllibs() {
		if ((ALL_FLAGS1 & JCLIN_CALLLIBS_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setJclinCalllibs(boolean newJclinCalllibs) {
		boolean oldJclinCalllibs = (ALL_FLAGS1 & JCLIN_CALLLIBS_EFLAG) != 0;
		if (newJclinCalllibs) ALL_FLAGS1 |= JCLIN_CALLLIBS_EFLAG; else ALL_FLAGS1 &= ~JCLIN_CALLLIBS_EFLAG;
		boolean oldJclinCalllibsESet = (ALL_FLAGS1 & JCLIN_CALLLIBS_ESETFLAG) != 0;
		ALL_FLAGS1 |= JCLIN_CALLLIBS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 36 + EOFFSET_CORRECTION, oldJclinCalllibs, newJclinCalllibs, !oldJclinCalllibsESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetJclinCalllibs() {
		boolean oldJclinCalllibs = (ALL_FLAGS1 & JCLIN_CALLLIBS_EFLAG) != 0;
		boolean oldJclinCalllibsESet = (ALL_FLAGS1 & JCLIN_CALLLIBS_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~JCLIN_CALLLIBS_EFLAG;
		ALL_FLAGS1 &= ~JCLIN_CALLLIBS_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 36 + EOFFSET_CORRECTION, oldJclinCalllibs, JCLIN_CALLLIBS_EDEFAULT, oldJclinCalllibsESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetJclinCalllibs() {
		if ((ALL_FLAGS1 & JCLIN_CALLLIBS_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinitionHandle getJclinDistlib() {
		if (jclinDistlib != null && ((EObject)jclinDistlib).eIsProxy()) {
			InternalEObject oldJclinDistlib = (InternalEObject)jclinDistlib;
			jclinDistlib = (IDataSetDefinitionHandle)eResolveProxy(oldJclinDistlib);
			if (jclinDistlib != oldJclinDistlib) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 37 + EOFFSET_CORRECTION, oldJclinDistlib, jclinDistlib));
			}
		}
		return jclinDistlib;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinitionHandle basicGetJclinDistlib() {
		return jclinDistlib;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setJclinDistlib(IDataSetDefinitionHandle newJclinDistlib) {
		IDataSetDefinitionHandle oldJclinDistlib = jclinDistlib;
		jclinDistlib = newJclinDistlib;
		boolean oldJclinDistlibESet = (ALL_FLAGS1 & JCLIN_DISTLIB_ESETFLAG) != 0;
		ALL_FLAGS1 |= JCLIN_DISTLIB_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 37 + EOFFSET_CORRECTION, oldJclinDistlib, jclinDistlib, !oldJclinDistlibESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetJclinDistlib() {
		IDataSetDefinitionHandle oldJclinDistlib = jclinDistlib;
		boolean oldJclinDistlibESet = (ALL_FLAGS1 & JCLIN_DISTLIB_ESETFLAG) != 0;
		jclinDistlib = null;
		ALL_FLAGS1 &= ~JCLIN_DISTLIB_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 37 + EOFFSET_CORRECTION, oldJclinDistlib, null, oldJclinDistlibESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetJclinDistlib() {
		if ((ALL_FLAGS1 & JCLIN_DISTLIB_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getJclinId() {
		return jclinId;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setJclinId(String newJclinId) {
		String oldJclinId = jclinId;
		jclinId = newJclinId;
		boolean oldJclinIdESet = (ALL_FLAGS1 & JCLIN_ID_ESETFLAG) != 0;
		ALL_FLAGS1 |= JCLIN_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 38 + EOFFSET_CORRECTION, oldJclinId, jclinId, !oldJclinIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetJclinId() {
		String oldJclinId = jclinId;
		boolean oldJclinIdESet = (ALL_FLAGS1 & JCLIN_ID_ESETFLAG) != 0;
		jclinId = JCLIN_ID_EDEFAULT;
		ALL_FLAGS1 &= ~JCLIN_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 38 + EOFFSET_CORRECTION, oldJclinId, JCLIN_ID_EDEFAULT, oldJclinIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetJclinId() {
		if ((ALL_FLAGS1 & JCLIN_ID_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isJclinInSource() {
		if ((ALL_FLAGS1 & JCLIN_IN_SOURCE_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setJclinInSource(boolean newJclinInSource) {
		boolean oldJclinInSource = (ALL_FLAGS1 & JCLIN_IN_SOURCE_EFLAG) != 0;
		if (newJclinInSource) ALL_FLAGS1 |= JCLIN_IN_SOURCE_EFLAG; else ALL_FLAGS1 &= ~JCLIN_IN_SOURCE_EFLAG;
		boolean oldJclinInSourceESet = (ALL_FLAGS1 & JCLIN_IN_SOURCE_ESETFLAG) != 0;
		ALL_FLAGS1 |= JCLIN_IN_SOURCE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 39 + EOFFSET_CORRECTION, oldJclinInSource, newJclinInSource, !oldJclinInSourceESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetJclinInSource() {
		boolean oldJclinInSource = (ALL_FLAGS1 & JCLIN_IN_SOURCE_EFLAG) != 0;
		boolean oldJclinInSourceESet = (ALL_FLAGS1 & JCLIN_IN_SOURCE_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~JCLIN_IN_SOURCE_EFLAG;
		ALL_FLAGS1 &= ~JCLIN_IN_SOURCE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 39 + EOFFSET_CORRECTION, oldJclinInSource, JCLIN_IN_SOURCE_EDEFAULT, oldJclinInSourceESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetJclinInSource() {
		if ((ALL_FLAGS1 & JCLIN_IN_SOURCE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinitionHandle getJclinLocation() {
		if (jclinLocation != null && ((EObject)jclinLocation).eIsProxy()) {
			InternalEObject oldJclinLocation = (InternalEObject)jclinLocation;
			jclinLocation = (IDataSetDefinitionHandle)eResolveProxy(oldJclinLocation);
			if (jclinLocation != oldJclinLocation) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 40 + EOFFSET_CORRECTION, oldJclinLocation, jclinLocation));
			}
		}
		return jclinLocation;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinitionHandle basicGetJclinLocation() {
		return jclinLocation;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setJclinLocation(IDataSetDefinitionHandle newJclinLocation) {
		IDataSetDefinitionHandle oldJclinLocation = jclinLocation;
		jclinLocation = newJclinLocation;
		boolean oldJclinLocationESet = (ALL_FLAGS1 & JCLIN_LOCATION_ESETFLAG) != 0;
		ALL_FLAGS1 |= JCLIN_LOCATION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 40 + EOFFSET_CORRECTION, oldJclinLocation, jclinLocation, !oldJclinLocationESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetJclinLocation() {
		IDataSetDefinitionHandle oldJclinLocation = jclinLocation;
		boolean oldJclinLocationESet = (ALL_FLAGS1 & JCLIN_LOCATION_ESETFLAG) != 0;
		jclinLocation = null;
		ALL_FLAGS1 &= ~JCLIN_LOCATION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 40 + EOFFSET_CORRECTION, oldJclinLocation, null, oldJclinLocationESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetJclinLocation() {
		if ((ALL_FLAGS1 & JCLIN_LOCATION_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcscpyrt() {
		return mcscpyrt;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcscpyrt(String newMcscpyrt) {
		String oldMcscpyrt = mcscpyrt;
		mcscpyrt = newMcscpyrt;
		boolean oldMcscpyrtESet = (ALL_FLAGS1 & MCSCPYRT_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCSCPYRT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 41 + EOFFSET_CORRECTION, oldMcscpyrt, mcscpyrt, !oldMcscpyrtESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcscpyrt() {
		String oldMcscpyrt = mcscpyrt;
		boolean oldMcscpyrtESet = (ALL_FLAGS1 & MCSCPYRT_ESETFLAG) != 0;
		mcscpyrt = MCSCPYRT_EDEFAULT;
		ALL_FLAGS1 &= ~MCSCPYRT_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 41 + EOFFSET_CORRECTION, oldMcscpyrt, MCSCPYRT_EDEFAULT, oldMcscpyrtESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcscpyrt() {
		if ((ALL_FLAGS1 & MCSCPYRT_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcscpyrtId() {
		return mcscpyrtId;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcscpyrtId(String newMcscpyrtId) {
		String oldMcscpyrtId = mcscpyrtId;
		mcscpyrtId = newMcscpyrtId;
		boolean oldMcscpyrtIdESet = (ALL_FLAGS1 & MCSCPYRT_ID_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCSCPYRT_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 42 + EOFFSET_CORRECTION, oldMcscpyrtId, mcscpyrtId, !oldMcscpyrtIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcscpyrtId() {
		String oldMcscpyrtId = mcscpyrtId;
		boolean oldMcscpyrtIdESet = (ALL_FLAGS1 & MCSCPYRT_ID_ESETFLAG) != 0;
		mcscpyrtId = MCSCPYRT_ID_EDEFAULT;
		ALL_FLAGS1 &= ~MCSCPYRT_ID_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 42 + EOFFSET_CORRECTION, oldMcscpyrtId, MCSCPYRT_ID_EDEFAULT, oldMcscpyrtIdESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcscpyrtId() {
		if ((ALL_FLAGS1 & MCSCPYRT_ID_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinitionHandle getMcscpyrtLocation() {
		if (mcscpyrtLocation != null && ((EObject)mcscpyrtLocation).eIsProxy()) {
			InternalEObject oldMcscpyrtLocation = (InternalEObject)mcscpyrtLocation;
			mcscpyrtLocation = (IDataSetDefinitionHandle)eResolveProxy(oldMcscpyrtLocation);
			if (mcscpyrtLocation != oldMcscpyrtLocation) {
				if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.RESOLVE, 43 + EOFFSET_CORRECTION, oldMcscpyrtLocation, mcscpyrtLocation));
			}
		}
		return mcscpyrtLocation;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinitionHandle basicGetMcscpyrtLocation() {
		return mcscpyrtLocation;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcscpyrtLocation(IDataSetDefinitionHandle newMcscpyrtLocation) {
		IDataSetDefinitionHandle oldMcscpyrtLocation = mcscpyrtLocation;
		mcscpyrtLocation = newMcscpyrtLocation;
		boolean oldMcscpyrtLocationESet = (ALL_FLAGS1 & MCSCPYRT_LOCATION_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCSCPYRT_LOCATION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 43 + EOFFSET_CORRECTION, oldMcscpyrtLocation, mcscpyrtLocation, !oldMcscpyrtLocationESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcscpyrtLocation() {
		IDataSetDefinitionHandle oldMcscpyrtLocation = mcscpyrtLocation;
		boolean oldMcscpyrtLocationESet = (ALL_FLAGS1 & MCSCPYRT_LOCATION_ESETFLAG) != 0;
		mcscpyrtLocation = null;
		ALL_FLAGS1 &= ~MCSCPYRT_LOCATION_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 43 + EOFFSET_CORRECTION, oldMcscpyrtLocation, null, oldMcscpyrtLocationESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcscpyrtLocation() {
		if ((ALL_FLAGS1 & MCSCPYRT_LOCATION_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsDel() {
		return mcsDel;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsDel(String newMcsDel) {
		String oldMcsDel = mcsDel;
		mcsDel = newMcsDel;
		boolean oldMcsDelESet = (ALL_FLAGS1 & MCS_DEL_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_DEL_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 44 + EOFFSET_CORRECTION, oldMcsDel, mcsDel, !oldMcsDelESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsDel() {
		String oldMcsDel = mcsDel;
		boolean oldMcsDelESet = (ALL_FLAGS1 & MCS_DEL_ESETFLAG) != 0;
		mcsDel = MCS_DEL_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_DEL_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 44 + EOFFSET_CORRECTION, oldMcsDel, MCS_DEL_EDEFAULT, oldMcsDelESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsDel() {
		if ((ALL_FLAGS1 & MCS_DEL_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsDelFile() {
		return mcsDelFile;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsDelFile(String newMcsDelFile) {
		String oldMcsDelFile = mcsDelFile;
		mcsDelFile = newMcsDelFile;
		boolean oldMcsDelFileESet = (ALL_FLAGS1 & MCS_DEL_FILE_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_DEL_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 45 + EOFFSET_CORRECTION, oldMcsDelFile, mcsDelFile, !oldMcsDelFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsDelFile() {
		String oldMcsDelFile = mcsDelFile;
		boolean oldMcsDelFileESet = (ALL_FLAGS1 & MCS_DEL_FILE_ESETFLAG) != 0;
		mcsDelFile = MCS_DEL_FILE_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_DEL_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 45 + EOFFSET_CORRECTION, oldMcsDelFile, MCS_DEL_FILE_EDEFAULT, oldMcsDelFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsDelFile() {
		if ((ALL_FLAGS1 & MCS_DEL_FILE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsNpr() {
		return mcsNpr;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsNpr(String newMcsNpr) {
		String oldMcsNpr = mcsNpr;
		mcsNpr = newMcsNpr;
		boolean oldMcsNprESet = (ALL_FLAGS1 & MCS_NPR_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_NPR_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 46 + EOFFSET_CORRECTION, oldMcsNpr, mcsNpr, !oldMcsNprESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsNpr() {
		String oldMcsNpr = mcsNpr;
		boolean oldMcsNprESet = (ALL_FLAGS1 & MCS_NPR_ESETFLAG) != 0;
		mcsNpr = MCS_NPR_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_NPR_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 46 + EOFFSET_CORRECTION, oldMcsNpr, MCS_NPR_EDEFAULT, oldMcsNprESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsNpr() {
		if ((ALL_FLAGS1 & MCS_NPR_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsNprFile() {
		return mcsNprFile;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsNprFile(String newMcsNprFile) {
		String oldMcsNprFile = mcsNprFile;
		mcsNprFile = newMcsNprFile;
		boolean oldMcsNprFileESet = (ALL_FLAGS1 & MCS_NPR_FILE_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_NPR_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 47 + EOFFSET_CORRECTION, oldMcsNprFile, mcsNprFile, !oldMcsNprFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsNprFile() {
		String oldMcsNprFile = mcsNprFile;
		boolean oldMcsNprFileESet = (ALL_FLAGS1 & MCS_NPR_FILE_ESETFLAG) != 0;
		mcsNprFile = MCS_NPR_FILE_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_NPR_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 47 + EOFFSET_CORRECTION, oldMcsNprFile, MCS_NPR_FILE_EDEFAULT, oldMcsNprFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsNprFile() {
		if ((ALL_FLAGS1 & MCS_NPR_FILE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsPre() {
		return mcsPre;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsPre(String newMcsPre) {
		String oldMcsPre = mcsPre;
		mcsPre = newMcsPre;
		boolean oldMcsPreESet = (ALL_FLAGS1 & MCS_PRE_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_PRE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 48 + EOFFSET_CORRECTION, oldMcsPre, mcsPre, !oldMcsPreESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsPre() {
		String oldMcsPre = mcsPre;
		boolean oldMcsPreESet = (ALL_FLAGS1 & MCS_PRE_ESETFLAG) != 0;
		mcsPre = MCS_PRE_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_PRE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 48 + EOFFSET_CORRECTION, oldMcsPre, MCS_PRE_EDEFAULT, oldMcsPreESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsPre() {
		if ((ALL_FLAGS1 & MCS_PRE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsPreFile() {
		return mcsPreFile;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsPreFile(String newMcsPreFile) {
		String oldMcsPreFile = mcsPreFile;
		mcsPreFile = newMcsPreFile;
		boolean oldMcsPreFileESet = (ALL_FLAGS1 & MCS_PRE_FILE_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_PRE_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 49 + EOFFSET_CORRECTION, oldMcsPreFile, mcsPreFile, !oldMcsPreFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsPreFile() {
		String oldMcsPreFile = mcsPreFile;
		boolean oldMcsPreFileESet = (ALL_FLAGS1 & MCS_PRE_FILE_ESETFLAG) != 0;
		mcsPreFile = MCS_PRE_FILE_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_PRE_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 49 + EOFFSET_CORRECTION, oldMcsPreFile, MCS_PRE_FILE_EDEFAULT, oldMcsPreFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsPreFile() {
		if ((ALL_FLAGS1 & MCS_PRE_FILE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsReq() {
		return mcsReq;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsReq(String newMcsReq) {
		String oldMcsReq = mcsReq;
		mcsReq = newMcsReq;
		boolean oldMcsReqESet = (ALL_FLAGS1 & MCS_REQ_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_REQ_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 50 + EOFFSET_CORRECTION, oldMcsReq, mcsReq, !oldMcsReqESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsReq() {
		String oldMcsReq = mcsReq;
		boolean oldMcsReqESet = (ALL_FLAGS1 & MCS_REQ_ESETFLAG) != 0;
		mcsReq = MCS_REQ_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_REQ_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 50 + EOFFSET_CORRECTION, oldMcsReq, MCS_REQ_EDEFAULT, oldMcsReqESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsReq() {
		if ((ALL_FLAGS1 & MCS_REQ_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsReqFile() {
		return mcsReqFile;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsReqFile(String newMcsReqFile) {
		String oldMcsReqFile = mcsReqFile;
		mcsReqFile = newMcsReqFile;
		boolean oldMcsReqFileESet = (ALL_FLAGS1 & MCS_REQ_FILE_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_REQ_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 51 + EOFFSET_CORRECTION, oldMcsReqFile, mcsReqFile, !oldMcsReqFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsReqFile() {
		String oldMcsReqFile = mcsReqFile;
		boolean oldMcsReqFileESet = (ALL_FLAGS1 & MCS_REQ_FILE_ESETFLAG) != 0;
		mcsReqFile = MCS_REQ_FILE_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_REQ_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 51 + EOFFSET_CORRECTION, oldMcsReqFile, MCS_REQ_FILE_EDEFAULT, oldMcsReqFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsReqFile() {
		if ((ALL_FLAGS1 & MCS_REQ_FILE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsSup() {
		return mcsSup;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsSup(String newMcsSup) {
		String oldMcsSup = mcsSup;
		mcsSup = newMcsSup;
		boolean oldMcsSupESet = (ALL_FLAGS1 & MCS_SUP_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_SUP_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 52 + EOFFSET_CORRECTION, oldMcsSup, mcsSup, !oldMcsSupESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsSup() {
		String oldMcsSup = mcsSup;
		boolean oldMcsSupESet = (ALL_FLAGS1 & MCS_SUP_ESETFLAG) != 0;
		mcsSup = MCS_SUP_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_SUP_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 52 + EOFFSET_CORRECTION, oldMcsSup, MCS_SUP_EDEFAULT, oldMcsSupESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsSup() {
		if ((ALL_FLAGS1 & MCS_SUP_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsSupFile() {
		return mcsSupFile;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsSupFile(String newMcsSupFile) {
		String oldMcsSupFile = mcsSupFile;
		mcsSupFile = newMcsSupFile;
		boolean oldMcsSupFileESet = (ALL_FLAGS1 & MCS_SUP_FILE_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_SUP_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 53 + EOFFSET_CORRECTION, oldMcsSupFile, mcsSupFile, !oldMcsSupFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsSupFile() {
		String oldMcsSupFile = mcsSupFile;
		boolean oldMcsSupFileESet = (ALL_FLAGS1 & MCS_SUP_FILE_ESETFLAG) != 0;
		mcsSupFile = MCS_SUP_FILE_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_SUP_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 53 + EOFFSET_CORRECTION, oldMcsSupFile, MCS_SUP_FILE_EDEFAULT, oldMcsSupFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsSupFile() {
		if ((ALL_FLAGS1 & MCS_SUP_FILE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsVer() {
		return mcsVer;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsVer(String newMcsVer) {
		String oldMcsVer = mcsVer;
		mcsVer = newMcsVer;
		boolean oldMcsVerESet = (ALL_FLAGS1 & MCS_VER_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_VER_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 54 + EOFFSET_CORRECTION, oldMcsVer, mcsVer, !oldMcsVerESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsVer() {
		String oldMcsVer = mcsVer;
		boolean oldMcsVerESet = (ALL_FLAGS1 & MCS_VER_ESETFLAG) != 0;
		mcsVer = MCS_VER_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_VER_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 54 + EOFFSET_CORRECTION, oldMcsVer, MCS_VER_EDEFAULT, oldMcsVerESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsVer() {
		if ((ALL_FLAGS1 & MCS_VER_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getMcsVerFile() {
		return mcsVerFile;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setMcsVerFile(String newMcsVerFile) {
		String oldMcsVerFile = mcsVerFile;
		mcsVerFile = newMcsVerFile;
		boolean oldMcsVerFileESet = (ALL_FLAGS1 & MCS_VER_FILE_ESETFLAG) != 0;
		ALL_FLAGS1 |= MCS_VER_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 55 + EOFFSET_CORRECTION, oldMcsVerFile, mcsVerFile, !oldMcsVerFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetMcsVerFile() {
		String oldMcsVerFile = mcsVerFile;
		boolean oldMcsVerFileESet = (ALL_FLAGS1 & MCS_VER_FILE_ESETFLAG) != 0;
		mcsVerFile = MCS_VER_FILE_EDEFAULT;
		ALL_FLAGS1 &= ~MCS_VER_FILE_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 55 + EOFFSET_CORRECTION, oldMcsVerFile, MCS_VER_FILE_EDEFAULT, oldMcsVerFileESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetMcsVerFile() {
		if ((ALL_FLAGS1 & MCS_VER_FILE_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public OsPlatform getOsPlatform() {
		return osPlatform;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setOsPlatform(OsPlatform newOsPlatform) {
		OsPlatform oldOsPlatform = osPlatform;
		osPlatform = newOsPlatform == null ? OS_PLATFORM_EDEFAULT : newOsPlatform;
		boolean oldOsPlatformESet = (ALL_FLAGS1 & OS_PLATFORM_ESETFLAG) != 0;
		ALL_FLAGS1 |= OS_PLATFORM_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 56 + EOFFSET_CORRECTION, oldOsPlatform, osPlatform, !oldOsPlatformESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetOsPlatform() {
		OsPlatform oldOsPlatform = osPlatform;
		boolean oldOsPlatformESet = (ALL_FLAGS1 & OS_PLATFORM_ESETFLAG) != 0;
		osPlatform = OS_PLATFORM_EDEFAULT;
		ALL_FLAGS1 &= ~OS_PLATFORM_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 56 + EOFFSET_CORRECTION, oldOsPlatform, OS_PLATFORM_EDEFAULT, oldOsPlatformESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetOsPlatform() {
		if ((ALL_FLAGS1 & OS_PLATFORM_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public String getRfdsnpfx() {
		return rfdsnpfx;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setRfdsnpfx(String newRfdsnpfx) {
		String oldRfdsnpfx = rfdsnpfx;
		rfdsnpfx = newRfdsnpfx;
		boolean oldRfdsnpfxESet = (ALL_FLAGS1 & RFDSNPFX_ESETFLAG) != 0;
		ALL_FLAGS1 |= RFDSNPFX_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 57 + EOFFSET_CORRECTION, oldRfdsnpfx, rfdsnpfx, !oldRfdsnpfxESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetRfdsnpfx() {
		String oldRfdsnpfx = rfdsnpfx;
		boolean oldRfdsnpfxESet = (ALL_FLAGS1 & RFDSNPFX_ESETFLAG) != 0;
		rfdsnpfx = RFDSNPFX_EDEFAULT;
		ALL_FLAGS1 &= ~RFDSNPFX_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 57 + EOFFSET_CORRECTION, oldRfdsnpfx, RFDSNPFX_EDEFAULT, oldRfdsnpfxESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetRfdsnpfx() {
		if ((ALL_FLAGS1 & RFDSNPFX_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isScp() {
		if ((ALL_FLAGS1 & SCP_EFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void setScp(boolean newScp) {
		boolean oldScp = (ALL_FLAGS1 & SCP_EFLAG) != 0;
		if (newScp) ALL_FLAGS1 |= SCP_EFLAG; else ALL_FLAGS1 &= ~SCP_EFLAG;
		boolean oldScpESet = (ALL_FLAGS1 & SCP_ESETFLAG) != 0;
		ALL_FLAGS1 |= SCP_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.SET, 58 + EOFFSET_CORRECTION, oldScp, newScp, !oldScpESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetScp() {
		boolean oldScp = (ALL_FLAGS1 & SCP_EFLAG) != 0;
		boolean oldScpESet = (ALL_FLAGS1 & SCP_ESETFLAG) != 0;
		ALL_FLAGS1 &= ~SCP_EFLAG;
		ALL_FLAGS1 &= ~SCP_ESETFLAG;
		if (eNotificationRequired()) eNotify(new ENotificationImpl(this, Notification.UNSET, 58 + EOFFSET_CORRECTION, oldScp, SCP_EDEFAULT, oldScpESet));
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetScp() {
		if ((ALL_FLAGS1 & SCP_ESETFLAG) != 0)
			return true;

		return false;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public List getRelfiles() {
		if (relfiles == null) {
			relfiles = new EObjectResolvingEList.Unsettable(IDataSetDefinitionHandle.class, this, 59 + EOFFSET_CORRECTION);
		}
		return relfiles;
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public void unsetRelfiles() {
		if (relfiles != null) ((InternalEList.Unsettable)relfiles).unset();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public boolean isSetRelfiles() {
		return relfiles != null && ((InternalEList.Unsettable)relfiles).isSet();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public NotificationChain eInverseRemove(InternalEObject otherEnd, int featureID, NotificationChain msgs) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 28:
				return ((InternalEList)((EMap.InternalMapView)getProperties()).eMap()).basicRemove(otherEnd, msgs);
        }
		return super.eInverseRemove(otherEnd, featureID, msgs);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public Object eGet(int featureID, boolean resolve, boolean coreType) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return isArchived() ? Boolean.TRUE : Boolean.FALSE;
			case 21:
				return getDescription();
			case 22:
				return isIgnoredOnceForBuild() ? Boolean.TRUE : Boolean.FALSE;
			case 23:
				return getMigratedItemId();
			case 24:
				return getMigratedStateId();
			case 25:
				return getName();
			case 26:
				return isNonImpacting() ? Boolean.TRUE : Boolean.FALSE;
			case 27:
				if (resolve) return getProjectArea();
				return basicGetProjectArea();
			case 28:
				if (coreType) return ((EMap.InternalMapView)getProperties()).eMap();
				else return getProperties();
			case 29:
				return getAlias();
			case 30:
				return isBase() ? Boolean.TRUE : Boolean.FALSE;
			case 31:
				return getFesn();
			case 32:
				return isFullyResolved() ? Boolean.TRUE : Boolean.FALSE;
			case 33:
				if (resolve) return getFunction();
				return basicGetFunction();
			case 34:
				return isIgnore() ? Boolean.TRUE : Boolean.FALSE;
			case 35:
				return getInitialRevision();
			case 36:
				return isJclinCalllibs() ? Boolean.TRUE : Boolean.FALSE;
			case 37:
				if (resolve) return getJclinDistlib();
				return basicGetJclinDistlib();
			case 38:
				return getJclinId();
			case 39:
				return isJclinInSource() ? Boolean.TRUE : Boolean.FALSE;
			case 40:
				if (resolve) return getJclinLocation();
				return basicGetJclinLocation();
			case 41:
				return getMcscpyrt();
			case 42:
				return getMcscpyrtId();
			case 43:
				if (resolve) return getMcscpyrtLocation();
				return basicGetMcscpyrtLocation();
			case 44:
				return getMcsDel();
			case 45:
				return getMcsDelFile();
			case 46:
				return getMcsNpr();
			case 47:
				return getMcsNprFile();
			case 48:
				return getMcsPre();
			case 49:
				return getMcsPreFile();
			case 50:
				return getMcsReq();
			case 51:
				return getMcsReqFile();
			case 52:
				return getMcsSup();
			case 53:
				return getMcsSupFile();
			case 54:
				return getMcsVer();
			case 55:
				return getMcsVerFile();
			case 56:
				return getOsPlatform();
			case 57:
				return getRfdsnpfx();
			case 58:
				return isScp() ? Boolean.TRUE : Boolean.FALSE;
			case 59:
				return getRelfiles();
        }
		return super.eGet(featureID, resolve, coreType);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public void eSet(int featureID, Object newValue) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				setArchived(((Boolean)newValue).booleanValue());
				return;
			case 21:
				setDescription((String)newValue);
				return;
			case 22:
				setIgnoredOnceForBuild(((Boolean)newValue).booleanValue());
				return;
			case 23:
				setMigratedItemId((String)newValue);
				return;
			case 24:
				setMigratedStateId((String)newValue);
				return;
			case 25:
				setName((String)newValue);
				return;
			case 26:
				setNonImpacting(((Boolean)newValue).booleanValue());
				return;
			case 27:
				setProjectArea((IProjectAreaHandle)newValue);
				return;
			case 28:
				((EStructuralFeature.Setting)((EMap.InternalMapView)getProperties()).eMap()).set(newValue);
				return;
			case 29:
				setAlias((String)newValue);
				return;
			case 30:
				setBase(((Boolean)newValue).booleanValue());
				return;
			case 31:
				setFesn((String)newValue);
				return;
			case 32:
				setFullyResolved(((Boolean)newValue).booleanValue());
				return;
			case 33:
				setFunction((IFunctionDefinitionHandle)newValue);
				return;
			case 34:
				setIgnore(((Boolean)newValue).booleanValue());
				return;
			case 35:
				setInitialRevision((BigDecimal)newValue);
				return;
			case 36:
				setJclinCalllibs(((Boolean)newValue).booleanValue());
				return;
			case 37:
				setJclinDistlib((IDataSetDefinitionHandle)newValue);
				return;
			case 38:
				setJclinId((String)newValue);
				return;
			case 39:
				setJclinInSource(((Boolean)newValue).booleanValue());
				return;
			case 40:
				setJclinLocation((IDataSetDefinitionHandle)newValue);
				return;
			case 41:
				setMcscpyrt((String)newValue);
				return;
			case 42:
				setMcscpyrtId((String)newValue);
				return;
			case 43:
				setMcscpyrtLocation((IDataSetDefinitionHandle)newValue);
				return;
			case 44:
				setMcsDel((String)newValue);
				return;
			case 45:
				setMcsDelFile((String)newValue);
				return;
			case 46:
				setMcsNpr((String)newValue);
				return;
			case 47:
				setMcsNprFile((String)newValue);
				return;
			case 48:
				setMcsPre((String)newValue);
				return;
			case 49:
				setMcsPreFile((String)newValue);
				return;
			case 50:
				setMcsReq((String)newValue);
				return;
			case 51:
				setMcsReqFile((String)newValue);
				return;
			case 52:
				setMcsSup((String)newValue);
				return;
			case 53:
				setMcsSupFile((String)newValue);
				return;
			case 54:
				setMcsVer((String)newValue);
				return;
			case 55:
				setMcsVerFile((String)newValue);
				return;
			case 56:
				setOsPlatform((OsPlatform)newValue);
				return;
			case 57:
				setRfdsnpfx((String)newValue);
				return;
			case 58:
				setScp(((Boolean)newValue).booleanValue());
				return;
			case 59:
				getRelfiles().clear();
				getRelfiles().addAll((Collection)newValue);
				return;
        }
		super.eSet(featureID, newValue);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public void eUnset(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				unsetArchived();
				return;
			case 21:
				unsetDescription();
				return;
			case 22:
				unsetIgnoredOnceForBuild();
				return;
			case 23:
				unsetMigratedItemId();
				return;
			case 24:
				unsetMigratedStateId();
				return;
			case 25:
				unsetName();
				return;
			case 26:
				unsetNonImpacting();
				return;
			case 27:
				unsetProjectArea();
				return;
			case 28:
				unsetProperties();
				return;
			case 29:
				unsetAlias();
				return;
			case 30:
				unsetBase();
				return;
			case 31:
				unsetFesn();
				return;
			case 32:
				unsetFullyResolved();
				return;
			case 33:
				unsetFunction();
				return;
			case 34:
				unsetIgnore();
				return;
			case 35:
				unsetInitialRevision();
				return;
			case 36:
				unsetJclinCalllibs();
				return;
			case 37:
				unsetJclinDistlib();
				return;
			case 38:
				unsetJclinId();
				return;
			case 39:
				unsetJclinInSource();
				return;
			case 40:
				unsetJclinLocation();
				return;
			case 41:
				unsetMcscpyrt();
				return;
			case 42:
				unsetMcscpyrtId();
				return;
			case 43:
				unsetMcscpyrtLocation();
				return;
			case 44:
				unsetMcsDel();
				return;
			case 45:
				unsetMcsDelFile();
				return;
			case 46:
				unsetMcsNpr();
				return;
			case 47:
				unsetMcsNprFile();
				return;
			case 48:
				unsetMcsPre();
				return;
			case 49:
				unsetMcsPreFile();
				return;
			case 50:
				unsetMcsReq();
				return;
			case 51:
				unsetMcsReqFile();
				return;
			case 52:
				unsetMcsSup();
				return;
			case 53:
				unsetMcsSupFile();
				return;
			case 54:
				unsetMcsVer();
				return;
			case 55:
				unsetMcsVerFile();
				return;
			case 56:
				unsetOsPlatform();
				return;
			case 57:
				unsetRfdsnpfx();
				return;
			case 58:
				unsetScp();
				return;
			case 59:
				unsetRelfiles();
				return;
        }
		super.eUnset(featureID);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public boolean eIsSet(int featureID) {
		switch (featureID - EOFFSET_CORRECTION) {
			case 20:
				return isSetArchived();
			case 21:
				return isSetDescription();
			case 22:
				return isSetIgnoredOnceForBuild();
			case 23:
				return isSetMigratedItemId();
			case 24:
				return isSetMigratedStateId();
			case 25:
				return isSetName();
			case 26:
				return isSetNonImpacting();
			case 27:
				return isSetProjectArea();
			case 28:
				return isSetProperties();
			case 29:
				return isSetAlias();
			case 30:
				return isSetBase();
			case 31:
				return isSetFesn();
			case 32:
				return isSetFullyResolved();
			case 33:
				return isSetFunction();
			case 34:
				return isSetIgnore();
			case 35:
				return isSetInitialRevision();
			case 36:
				return isSetJclinCalllibs();
			case 37:
				return isSetJclinDistlib();
			case 38:
				return isSetJclinId();
			case 39:
				return isSetJclinInSource();
			case 40:
				return isSetJclinLocation();
			case 41:
				return isSetMcscpyrt();
			case 42:
				return isSetMcscpyrtId();
			case 43:
				return isSetMcscpyrtLocation();
			case 44:
				return isSetMcsDel();
			case 45:
				return isSetMcsDelFile();
			case 46:
				return isSetMcsNpr();
			case 47:
				return isSetMcsNprFile();
			case 48:
				return isSetMcsPre();
			case 49:
				return isSetMcsPreFile();
			case 50:
				return isSetMcsReq();
			case 51:
				return isSetMcsReqFile();
			case 52:
				return isSetMcsSup();
			case 53:
				return isSetMcsSupFile();
			case 54:
				return isSetMcsVer();
			case 55:
				return isSetMcsVerFile();
			case 56:
				return isSetOsPlatform();
			case 57:
				return isSetRfdsnpfx();
			case 58:
				return isSetScp();
			case 59:
				return isSetRelfiles();
        }
		return super.eIsSet(featureID);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated
	 */
	@Override
	public int eDerivedStructuralFeatureID(int baseFeatureID, Class baseClass) {
		if (baseClass == IFmidItemDefinitionHandle.class) {
			return -1;
		}
		if (baseClass == FmidItemDefinitionHandle.class) {
			return -1;
		}
		if (baseClass == IFmidItemDefinition.class) {
			return -1;
		}
		if (baseClass == FmidItemDefinition.class) {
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
				case 31: return 31 + EOFFSET_CORRECTION;
				case 32: return 32 + EOFFSET_CORRECTION;
				case 33: return 33 + EOFFSET_CORRECTION;
				case 34: return 34 + EOFFSET_CORRECTION;
				case 35: return 35 + EOFFSET_CORRECTION;
				case 36: return 36 + EOFFSET_CORRECTION;
				case 37: return 37 + EOFFSET_CORRECTION;
				case 38: return 38 + EOFFSET_CORRECTION;
				case 39: return 39 + EOFFSET_CORRECTION;
				case 40: return 40 + EOFFSET_CORRECTION;
				case 41: return 41 + EOFFSET_CORRECTION;
				case 42: return 42 + EOFFSET_CORRECTION;
				case 43: return 43 + EOFFSET_CORRECTION;
				case 44: return 44 + EOFFSET_CORRECTION;
				case 45: return 45 + EOFFSET_CORRECTION;
				case 46: return 46 + EOFFSET_CORRECTION;
				case 47: return 47 + EOFFSET_CORRECTION;
				case 48: return 48 + EOFFSET_CORRECTION;
				case 49: return 49 + EOFFSET_CORRECTION;
				case 50: return 50 + EOFFSET_CORRECTION;
				case 51: return 51 + EOFFSET_CORRECTION;
				case 52: return 52 + EOFFSET_CORRECTION;
				case 53: return 53 + EOFFSET_CORRECTION;
				case 54: return 54 + EOFFSET_CORRECTION;
				case 55: return 55 + EOFFSET_CORRECTION;
				case 56: return 56 + EOFFSET_CORRECTION;
				case 57: return 57 + EOFFSET_CORRECTION;
				case 58: return 58 + EOFFSET_CORRECTION;
				case 59: return 59 + EOFFSET_CORRECTION;
				default: return -1;
			}
		}
		return super.eDerivedStructuralFeatureID(baseFeatureID, baseClass);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	@Override
	public String toString() {
		if (eIsProxy()) return super.toString();

		StringBuffer result = new StringBuffer(super.toString());
		result.append(" (archived: ");
		if ((ALL_FLAGS & ARCHIVED_ESETFLAG) != 0) result.append((ALL_FLAGS & ARCHIVED_EFLAG) != 0); else result.append("<unset>");
		result.append(", description: ");
		if ((ALL_FLAGS & DESCRIPTION_ESETFLAG) != 0) result.append(description); else result.append("<unset>");
		result.append(", ignoredOnceForBuild: ");
		if ((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_ESETFLAG) != 0) result.append((ALL_FLAGS & IGNORED_ONCE_FOR_BUILD_EFLAG) != 0); else result.append("<unset>");
		result.append(", migratedItemId: ");
		if ((ALL_FLAGS & MIGRATED_ITEM_ID_ESETFLAG) != 0) result.append(migratedItemId); else result.append("<unset>");
		result.append(", migratedStateId: ");
		if ((ALL_FLAGS & MIGRATED_STATE_ID_ESETFLAG) != 0) result.append(migratedStateId); else result.append("<unset>");
		result.append(", name: ");
		if ((ALL_FLAGS & NAME_ESETFLAG) != 0) result.append(name); else result.append("<unset>");
		result.append(", nonImpacting: ");
		if ((ALL_FLAGS & NON_IMPACTING_ESETFLAG) != 0) result.append((ALL_FLAGS & NON_IMPACTING_EFLAG) != 0); else result.append("<unset>");
		result.append(", alias: ");
		if ((ALL_FLAGS & ALIAS_ESETFLAG) != 0) result.append(alias); else result.append("<unset>");
		result.append(", base: ");
		if ((ALL_FLAGS & BASE_ESETFLAG) != 0) result.append((ALL_FLAGS & BASE_EFLAG) != 0); else result.append("<unset>");
		result.append(", fesn: ");
		if ((ALL_FLAGS & FESN_ESETFLAG) != 0) result.append(fesn); else result.append("<unset>");
		result.append(", ignore: ");
		if ((ALL_FLAGS & IGNORE_ESETFLAG) != 0) result.append((ALL_FLAGS & IGNORE_EFLAG) != 0); else result.append("<unset>");
		result.append(", initialRevision: ");
		if ((ALL_FLAGS1 & INITIAL_REVISION_ESETFLAG) != 0) result.append(initialRevision); else result.append("<unset>");
		result.append(", jclinCalllibs: ");
		if ((ALL_FLAGS1 & JCLIN_CALLLIBS_ESETFLAG) != 0) result.append((ALL_FLAGS1 & JCLIN_CALLLIBS_EFLAG) != 0); else result.append("<unset>");
		result.append(", jclinId: ");
		if ((ALL_FLAGS1 & JCLIN_ID_ESETFLAG) != 0) result.append(jclinId); else result.append("<unset>");
		result.append(", jclinInSource: ");
		if ((ALL_FLAGS1 & JCLIN_IN_SOURCE_ESETFLAG) != 0) result.append((ALL_FLAGS1 & JCLIN_IN_SOURCE_EFLAG) != 0); else result.append("<unset>");
		result.append(", mcscpyrt: ");
		if ((ALL_FLAGS1 & MCSCPYRT_ESETFLAG) != 0) result.append(mcscpyrt); else result.append("<unset>");
		result.append(", mcscpyrtId: ");
		if ((ALL_FLAGS1 & MCSCPYRT_ID_ESETFLAG) != 0) result.append(mcscpyrtId); else result.append("<unset>");
		result.append(", mcsDel: ");
		if ((ALL_FLAGS1 & MCS_DEL_ESETFLAG) != 0) result.append(mcsDel); else result.append("<unset>");
		result.append(", mcsDelFile: ");
		if ((ALL_FLAGS1 & MCS_DEL_FILE_ESETFLAG) != 0) result.append(mcsDelFile); else result.append("<unset>");
		result.append(", mcsNpr: ");
		if ((ALL_FLAGS1 & MCS_NPR_ESETFLAG) != 0) result.append(mcsNpr); else result.append("<unset>");
		result.append(", mcsNprFile: ");
		if ((ALL_FLAGS1 & MCS_NPR_FILE_ESETFLAG) != 0) result.append(mcsNprFile); else result.append("<unset>");
		result.append(", mcsPre: ");
		if ((ALL_FLAGS1 & MCS_PRE_ESETFLAG) != 0) result.append(mcsPre); else result.append("<unset>");
		result.append(", mcsPreFile: ");
		if ((ALL_FLAGS1 & MCS_PRE_FILE_ESETFLAG) != 0) result.append(mcsPreFile); else result.append("<unset>");
		result.append(", mcsReq: ");
		if ((ALL_FLAGS1 & MCS_REQ_ESETFLAG) != 0) result.append(mcsReq); else result.append("<unset>");
		result.append(", mcsReqFile: ");
		if ((ALL_FLAGS1 & MCS_REQ_FILE_ESETFLAG) != 0) result.append(mcsReqFile); else result.append("<unset>");
		result.append(", mcsSup: ");
		if ((ALL_FLAGS1 & MCS_SUP_ESETFLAG) != 0) result.append(mcsSup); else result.append("<unset>");
		result.append(", mcsSupFile: ");
		if ((ALL_FLAGS1 & MCS_SUP_FILE_ESETFLAG) != 0) result.append(mcsSupFile); else result.append("<unset>");
		result.append(", mcsVer: ");
		if ((ALL_FLAGS1 & MCS_VER_ESETFLAG) != 0) result.append(mcsVer); else result.append("<unset>");
		result.append(", mcsVerFile: ");
		if ((ALL_FLAGS1 & MCS_VER_FILE_ESETFLAG) != 0) result.append(mcsVerFile); else result.append("<unset>");
		result.append(", osPlatform: ");
		if ((ALL_FLAGS1 & OS_PLATFORM_ESETFLAG) != 0) result.append(osPlatform); else result.append("<unset>");
		result.append(", rfdsnpfx: ");
		if ((ALL_FLAGS1 & RFDSNPFX_ESETFLAG) != 0) result.append(rfdsnpfx); else result.append("<unset>");
		result.append(", scp: ");
		if ((ALL_FLAGS1 & SCP_ESETFLAG) != 0) result.append((ALL_FLAGS1 & SCP_EFLAG) != 0); else result.append("<unset>");
		result.append(')');
		return result.toString();
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IFunctionDefinition getFunctionItem() {
		return (IFunctionDefinition)(function != null && function.hasFullState() ? function : null);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinition getJclinDistlibItem() {
		return (IDataSetDefinition)(jclinDistlib != null && jclinDistlib.hasFullState() ? jclinDistlib : null);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinition getJclinLocationItem() {
		return (IDataSetDefinition)(jclinLocation != null && jclinLocation.hasFullState() ? jclinLocation : null);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public IDataSetDefinition getMcscpyrtLocationItem() {
		return (IDataSetDefinition)(mcscpyrtLocation != null && mcscpyrtLocation.hasFullState() ? mcscpyrtLocation : null);
	}

	/**
	 * <!-- begin-user-doc --> <!-- end-user-doc -->
	 * @generated NOT
	 */
	public List<IDataSetDefinition> getRelfileItems() {
		return getRelfiles();
	}

	/**
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinition#getRelfileMap()
	 * @noreference This method is not intended to be referenced by clients.
	 */
	public Map<String,Integer> getRelfileMap() {
		Integer index = Integer.valueOf(1);
		Map<String,Integer> result = new HashMap<String,Integer>(getRelfiles().size());
		for (Iterator<IDataSetDefinitionHandle> iter = getRelfiles().iterator(); iter.hasNext(); ) {
			result.put(iter.next().getUuid(), index++);
		}
		return result;
	}

	/**
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinition#getRelfileItemMap()
	 * @noreference This method is not intended to be referenced by clients.
	 */
	public Map<String,?> getRelfileItemMap() {
		Map<String,IDataSetDefinition> result = new HashMap<String,IDataSetDefinition>(getRelfiles().size());
		for (Iterator<IDataSetDefinitionHandle> iter = getRelfiles().iterator(); iter.hasNext(); ) {
			IDataSetDefinitionHandle relfile = iter.next();
			if (relfile.hasFullState()) {
				result.put(relfile.getUuid(), (IDataSetDefinition)relfile);
			}
		}
		return result;
	}

	/**
	 * @see com.ibm.team.enterprise.systemdefinition.common.internal.model.FmidItemDefinition#getRelfileTypeMap()
	 * @noreference This method is not intended to be referenced by clients.
	 */
	public Map<String,Set<Mcstype>> getRelfileTypeMap() {
		Map<String,Set<Mcstype>> result = new HashMap<String,Set<Mcstype>>(getRelfiles().size());
		for (Iterator<IDataSetDefinitionHandle> iter = getRelfiles().iterator(); iter.hasNext(); ) {
			result.put(iter.next().getUuid(), new HashSet<Mcstype>());
		}
		return result;
	}

	/**
	 * Returns the same value as getItemId().getUuidValue().
	 */
	public String getUuid() {
		return getItemId().getUuidValue();
	}

	@Override
	public IFmidItemDefinition copy(IFmidItemDefinition original) {
		// copy attributes and references; the item gets a new item id
		setArchived(original.isArchived());
		setContextId(original.getContextId());
		setDescription(original.getDescription());
		setIgnoredOnceForBuild(original.isIgnoredOnceForBuild());
		setItemId(UUID.generate());
		setName(original.getName());
		setNonImpacting(original.isNonImpacting());
		setOrigin(original.getOrigin());
		setProjectArea(original.getProjectArea());
		setAlias(original.getAlias());
		setBase(original.isBase());
		setFesn(original.getFesn());
		setFullyResolved(original.isFullyResolved());
		setFunction(original.getFunction());
		setIgnore(original.isIgnore());
		setInitialRevision(original.getInitialRevision());
		setJclinCalllibs(original.isJclinCalllibs());
		setJclinDistlib(original.getJclinDistlib());
		setJclinId(original.getJclinId());
		setJclinInSource(original.isJclinInSource());
		setJclinLocation(original.getJclinLocation());
		setMcscpyrt(original.getMcscpyrt());
		setMcscpyrtId(original.getMcscpyrtId());
		setMcscpyrtLocation(original.getMcscpyrtLocation());
		setMcsDel(original.getMcsDel());
		setMcsDelFile(original.getMcsDelFile());
		setMcsNpr(original.getMcsNpr());
		setMcsNprFile(original.getMcsNprFile());
		setMcsPre(original.getMcsPre());
		setMcsPreFile(original.getMcsPreFile());
		setMcsReq(original.getMcsReq());
		setMcsReqFile(original.getMcsReqFile());
		setMcsSup(original.getMcsSup());
		setMcsSupFile(original.getMcsSupFile());
		setMcsVer(original.getMcsVer());
		setMcsVerFile(original.getMcsVerFile());
		setOsPlatform(original.getOsPlatform());
		setRfdsnpfx(original.getRfdsnpfx());
		setScp(original.isScp());

		if(ItemUtil.isProtected(this)){
			ItemUtil.unprotect(this);
			getRelfiles().clear();
			getRelfiles().addAll(original.getRelfiles());
			protect();
		} else {
			getRelfiles().clear();
			getRelfiles().addAll(original.getRelfiles());
		}

		return this;
	}

	/**
	 * Generates a delta between this FmidItemDefinitionImpl and the specified old version of this object.
	 * If old is <code>null</code>, this implies this object is newly created.
	 *
	 * @param old the old version of this object
	 * @param modifier the IContributorHandle that made the modification of this object
	 * @param modifiedDate the date when the modification was made
	 *
	 * @return the delta between this object and the old version
	 *
	 * @category ChangeLog
	 */
	public ChangeLogDTO generateChangeLogDTO(ISystemDefinition old, IContributorHandle modifier, Date modifiedDate){
		ChangeLogDTO result = DTOFactory.eINSTANCE.createChangeLogDTO();
		result.setModifiedBy(modifier);
		if(modifiedDate != null)
			result.setModifiedDate(new Timestamp(modifiedDate.getTime()));
		return generateChangeLogDTO(old, modifier, modifiedDate, result, false);
	}

	/**
	 * It does the same as generateChangeLogDTO(ISystemDefinition old, IContributorHandle modifier,
	 * Date modifiedDate), adding the deltas to the given result. In addition, if addPrimary == true,
	 * it generates the ChangeLogDeltas for the name, description and properties.
	 *
	 * @param addPrimary - If true, generate ChangeLogDeltas for primary properties.
	 *
	 * @category ChangeLog
	 */
	@Override
	public ChangeLogDTO generateChangeLogDTO(ISystemDefinition old, IContributorHandle modifier,
			Date modifiedDate, ChangeLogDTO result, boolean addPrimary) {

		// get old values
		FmidItemDefinition oldThis = null;
		boolean isNew = (old == null);
		Object _archived = null;
		Object _description = null;
		Object _ignoreOnce = null;
		Object _migratedItemId = null;
		Object _migratedStateId = null;
		Object _name = null;
		Object _nonImpacting = null;
		Object _platform = null;
		Object _projectArea = null;
		Map<String, String> _properties = null;
		Object _alias = null;
		Object _base = null;
		Object _fesn = null;
		Object _function = null;
		Object _ignore = null;
		Object _initialRevision = null;
		Object _jclinCalllibs = null;
		Object _jclinDistlib = null;
		Object _jclinId = null;
		Object _jclinInSource = null;
		Object _jclinLocation = null;
		Object _mcscpyrt = null;
		Object _mcscpyrtId = null;
		Object _mcscpyrtLocation = null;
		Object _mcsDel = null;
		Object _mcsDelFile = null;
		Object _mcsNpr = null;
		Object _mcsNprFile = null;
		Object _mcsPre = null;
		Object _mcsPreFile = null;
		Object _mcsReq = null;
		Object _mcsReqFile = null;
		Object _mcsSup = null;
		Object _mcsSupFile = null;
		Object _mcsVer = null;
		Object _mcsVerFile = null;
		Object _osPlatform = null;
		Object _rfdsnpfx = null;
		Object _scp = null;
		List<IDataSetDefinitionHandle> _relfiles = null;

		if(old != null && old instanceof FmidItemDefinition){
			oldThis = (FmidItemDefinition)old;
			_archived = oldThis.isArchived();
			_description = oldThis.getDescription();
			_ignoreOnce = oldThis.isIgnoredOnceForBuild();
			_migratedItemId = oldThis.getMigratedItemId();
			_migratedStateId = oldThis.getMigratedStateId();
			_name = oldThis.getName();
			_nonImpacting = oldThis.isNonImpacting();
			_platform = SystemDefinitionDtoString.getPlatform(oldThis);
			_projectArea = SystemDefinitionDtoString.valueOf(oldThis.getProjectArea());
			_properties = old.getProperties();

			_alias = oldThis.getAlias();
			_base = oldThis.isBase();
			_fesn = oldThis.getFesn();
			_function = SystemDefinitionDtoString.valueOf(oldThis.getFunction());
			_ignore = oldThis.isIgnore();
			_initialRevision = oldThis.getInitialRevision();
			_jclinCalllibs = oldThis.isJclinCalllibs();
			_jclinDistlib = SystemDefinitionDtoString.valueOf(oldThis.getJclinDistlib());
			_jclinId = oldThis.getJclinId();
			_jclinInSource = oldThis.isJclinInSource();
			_jclinLocation = SystemDefinitionDtoString.valueOf(oldThis.getJclinLocation());
			_mcscpyrt = oldThis.getMcscpyrt();
			_mcscpyrtId = oldThis.getMcscpyrtId();
			_mcscpyrtLocation = SystemDefinitionDtoString.valueOf(oldThis.getMcscpyrtLocation());
			_mcsDel = oldThis.getMcsDel();
			_mcsDelFile = oldThis.getMcsDelFile();
			_mcsNpr = oldThis.getMcsNpr();
			_mcsNprFile = oldThis.getMcsNprFile();
			_mcsPre = oldThis.getMcsPre();
			_mcsPreFile = oldThis.getMcsPreFile();
			_mcsReq = oldThis.getMcsReq();
			_mcsReqFile = oldThis.getMcsReqFile();
			_mcsSup = oldThis.getMcsSup();
			_mcsSupFile = oldThis.getMcsSupFile();
			_mcsVer = oldThis.getMcsVer();
			_mcsVerFile = oldThis.getMcsVerFile();
			_osPlatform = oldThis.getOsPlatform();
			_rfdsnpfx = oldThis.getRfdsnpfx();
			_scp = oldThis.isScp();
			_relfiles = oldThis.getRelfiles();
		}

		// primary
		if(addPrimary){
			ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
					SystemDefinitionUtil.SYSTEM_DEF_NAME_TAG.getWholeTagName(), _name, getName(), true, isNew);
			ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
					SystemDefinitionUtil.SYSTEM_DEF_DESCRIPTION_TAG.getWholeTagName(), _description, getDescription(), true, isNew);
		}

		// secondary
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				SystemDefinitionUtil.SYSTEM_DEF_ARCHIVED_TAG.getWholeTagName(), _archived, isArchived(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				SystemDefinitionUtil.SYSTEM_DEF_IGNOREONCE_TAG.getWholeTagName(), _ignoreOnce, isIgnoredOnceForBuild(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				SystemDefinitionUtil.SYSTEM_DEF_MIGRATEDITEMID_TAG.getWholeTagName(), _migratedItemId, getMigratedItemId(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				SystemDefinitionUtil.SYSTEM_DEF_MIGRATEDSTATEID_TAG.getWholeTagName(), _migratedStateId, getMigratedStateId(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				SystemDefinitionUtil.SYSTEM_DEF_NON_IMPACTING_TAG.getWholeTagName(), _nonImpacting, isNonImpacting(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				SystemDefinitionUtil.SYSTEM_DEF_PLATFORM_TAG.getWholeTagName(), _platform, SystemDefinitionDtoString.getPlatform(this), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				SystemDefinitionUtil.SYSTEM_DEF_PROJECT_AREA_UUID_TAG.getWholeTagName(), _projectArea, SystemDefinitionDtoString.valueOf(getProjectArea()), false, isNew);

		// FMID Item
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_ALIAS_TAG.getWholeTagName(), _alias, getAlias(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_BASE_TAG.getWholeTagName(), _base, isBase(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_FESN_TAG.getWholeTagName(), _fesn, getFesn(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_FUNCTIONUUID_TAG.getWholeTagName(), _function, SystemDefinitionDtoString.valueOf(getFunction()), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_IGNORE_TAG.getWholeTagName(), _ignore, isIgnore(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_INITIALREVISION_TAG.getWholeTagName(), _initialRevision, getInitialRevision(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_JCLIN_CALLLIBS_TAG_DTO.getWholeTagName(), _jclinCalllibs, isJclinCalllibs(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_JCLIN_DISTLIB_TAG_DTO.getWholeTagName(), _jclinDistlib, SystemDefinitionDtoString.valueOf(getJclinDistlib()), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_JCLIN_ID_TAG_DTO.getWholeTagName(), _jclinId, getJclinId(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_JCLIN_INSOURCE_TAG_DTO.getWholeTagName(), _jclinInSource, isJclinInSource(), false, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_JCLIN_LOCATION_TAG_DTO.getWholeTagName(), _jclinLocation, SystemDefinitionDtoString.valueOf(getJclinLocation()), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSCPYRT_ID_TAG_DTO.getWholeTagName(), _mcscpyrtId, getMcscpyrtId(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSCPYRT_LOCATION_TAG_DTO.getWholeTagName(), _mcscpyrtLocation, SystemDefinitionDtoString.valueOf(getMcscpyrtLocation()), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSCPYRT_TEXT_TAG_DTO.getWholeTagName(), _mcscpyrt, getMcscpyrt(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSDEL_FILE_TAG_DTO.getWholeTagName(), _mcsDelFile, getMcsDelFile(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSDEL_TEXT_TAG_DTO.getWholeTagName(), _mcsDel, getMcsDel(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSNPR_FILE_TAG_DTO.getWholeTagName(), _mcsNprFile, getMcsNprFile(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSNPR_TEXT_TAG_DTO.getWholeTagName(), _mcsNpr, getMcsNpr(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSPRE_FILE_TAG_DTO.getWholeTagName(), _mcsPreFile, getMcsPreFile(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSPRE_TEXT_TAG_DTO.getWholeTagName(), _mcsPre, getMcsPre(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSREQ_FILE_TAG_DTO.getWholeTagName(), _mcsReqFile, getMcsReqFile(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSREQ_TEXT_TAG_DTO.getWholeTagName(), _mcsReq, getMcsReq(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSSUP_FILE_TAG_DTO.getWholeTagName(), _mcsSupFile, getMcsSupFile(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSSUP_TEXT_TAG_DTO.getWholeTagName(), _mcsSup, getMcsSup(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSVER_FILE_TAG_DTO.getWholeTagName(), _mcsVerFile, getMcsVerFile(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_MCSVER_TEXT_TAG_DTO.getWholeTagName(), _mcsVer, getMcsVer(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_OSPLATFORM_TAG.getWholeTagName(), _osPlatform, getOsPlatform(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_RFDSNPFX_TAG.getWholeTagName(), _rfdsnpfx, getRfdsnpfx(), true, isNew);
		ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
				IPackagingElements.ELEMENT_FMIDITEM_SCP_TAG.getWholeTagName(), _scp, isScp(), true, isNew);

		if (addPrimary) {
			// token properties
			ChangeLogUtil.generatePropertiesChangeLogDelta(result,
					SystemDefinitionUtil.SYSTEM_DEF_PROPERTIES_TAG.getWholeTagName(), this.getProperties(), _properties, false, isNew);
		}

		int relfileCount = Math.max(this.getRelfiles().size(), (_relfiles == null) ? 0 : _relfiles.size());
		for (int i=0; i<relfileCount; i++) {
			String _relfile = ((_relfiles == null) ? null : ((_relfiles.size() <= i) ? null :
				SystemDefinitionDtoString.valueOf(_relfiles.get(i), i+1)));
			String relfile = (getRelfiles().size() <= i) ? null :
				SystemDefinitionDtoString.valueOf((IDataSetDefinitionHandle)getRelfiles().get(i), i+1);
			ChangeLogUtil.generateChangeLogDelta(result.getChanges(),
					IPackagingElements.ELEMENT_FMIDITEM_RELFILE_TAG.getWholeTagName(),
					_relfile, relfile,
					true, isNew);
		}

		return result;
	}

} //FmidItemDefinitionImpl
