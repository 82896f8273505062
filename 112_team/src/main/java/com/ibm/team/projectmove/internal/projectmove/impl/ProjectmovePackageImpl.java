/*
 * Builds, on first use, the Ecore metamodel for the project-move data and registers metadata on
 * it. The model holds item classes with their handle and facade classes, three helper classes and
 * five enums. init is the entry point: it reuses or creates the single package instance and makes
 * sure the repository package is loaded. It then runs createPackageContents,
 * initializePackageContents and freeze, in that order. createPackageContents only makes empty
 * classes and numbered features; initializePackageContents gives them supertypes, names, types and
 * bounds, then attaches the annotation groups. Each feature getter reads a class's own feature
 * list by position, so those positions are fixed by the order of the create calls.
 */
package com.ibm.team.projectmove.internal.projectmove.impl;

import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReport;
import com.ibm.team.projectmove.analysisreport.IComponentAnalysisReportHandle;
import com.ibm.team.projectmove.analysisreport.IItemResolution;
import com.ibm.team.projectmove.analysisreport.IReportItem;
import com.ibm.team.projectmove.analysisreport.IReportItemHandle;
import com.ibm.team.projectmove.common.IProjectMoveStatus;
import com.ibm.team.projectmove.common.IProjectMoveStatusHandle;
import com.ibm.team.projectmove.common.IStackTrace;
import com.ibm.team.projectmove.common.IURLMapping;
import com.ibm.team.projectmove.common.IURLMappingHandle;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReport;
import com.ibm.team.projectmove.internal.projectmove.ComponentAnalysisReportHandle;
import com.ibm.team.projectmove.internal.projectmove.ItemResolution;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesCopied;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesCopiedHandle;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCount;
import com.ibm.team.projectmove.internal.projectmove.ItemStatesProcessedCountHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectInfo;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptor;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveComponentDescriptorHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptor;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveDataDescriptorHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveEndPoint;
import com.ibm.team.projectmove.internal.projectmove.ProjectMovePhase;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveState;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatus;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveStatusHandle;
import com.ibm.team.projectmove.internal.projectmove.ProjectMoveType;
import com.ibm.team.projectmove.internal.projectmove.ProjectmoveFactory;
import com.ibm.team.projectmove.internal.projectmove.ProjectmovePackage;
import com.ibm.team.projectmove.internal.projectmove.ReportItem;
import com.ibm.team.projectmove.internal.projectmove.ReportItemHandle;
import com.ibm.team.projectmove.internal.projectmove.ReportType;
import com.ibm.team.projectmove.internal.projectmove.StackTrace;
import com.ibm.team.projectmove.internal.projectmove.URLMapping;
import com.ibm.team.projectmove.internal.projectmove.URLMappingHandle;
import com.ibm.team.repository.common.model.RepositoryPackage;

import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.impl.EPackageImpl;

/**
 * Holds one EClass or EEnum per model type in private fields. Each field stays null until
 * createPackageContents runs, so class getters return null and feature getters fail on an instance
 * that init has not set up.
 */
public class ProjectmovePackageImpl extends EPackageImpl implements ProjectmovePackage {

	/**
	 * Item classes come in groups: the item itself, its Handle class and, for some, a HandleFacade
	 * and a Facade class whose instance types are public interfaces. The links within a group are
	 * set up as supertypes in initializePackageContents.
	 */
	private EClass urlMappingEClass = null;
	private EClass urlMappingHandleEClass = null;
	private EClass urlMappingHandleFacadeEClass = null;
	private EClass urlMappingFacadeEClass = null;
	private EClass projectMoveStatusEClass = null;
	private EClass projectMoveStatusHandleEClass = null;
	private EClass projectMoveStatusHandleFacadeEClass = null;
	private EClass projectMoveStatusFacadeEClass = null;
	private EClass projectInfoEClass = null;
	private EClass projectMoveComponentDescriptorEClass = null;
	private EClass projectMoveComponentDescriptorHandleEClass = null;
	private EClass projectMoveDataDescriptorEClass = null;
	private EClass projectMoveDataDescriptorHandleEClass = null;
	private EClass itemStatesCopiedEClass = null;
	private EClass itemStatesCopiedHandleEClass = null;
	private EClass itemStatesProcessedCountEClass = null;
	private EClass itemStatesProcessedCountHandleEClass = null;
	private EClass componentAnalysisReportEClass = null;
	private EClass componentAnalysisReportHandleEClass = null;
	private EClass componentAnalysisReportHandleFacadeEClass = null;
	private EClass componentAnalysisReportFacadeEClass = null;
	private EClass reportItemEClass = null;
	private EClass reportItemHandleEClass = null;
	private EClass reportItemHandleFacadeEClass = null;
	private EClass reportItemFacadeEClass = null;
	private EClass itemResolutionEClass = null;
	private EClass itemResolutionFacadeEClass = null;
	private EClass stackTraceEClass = null;
	private EClass stackTraceFacadeEClass = null;
	/**
	 * The five enums get ids after all 29 classes; their literals are added from the enum classes
	 * in initializePackageContents.
	 */
	private EEnum projectMoveTypeEEnum = null;
	private EEnum projectMovePhaseEEnum = null;
	private EEnum projectMoveStateEEnum = null;
	private EEnum projectMoveEndPointEEnum = null;
	private EEnum reportTypeEEnum = null;

	/**
	 * Private, so init is the only way to get an instance. It passes the namespace URI used
	 * throughout this class, and the factory that getProjectmoveFactory later casts back.
	 */
	private ProjectmovePackageImpl() {
		super("com.ibm.team.projectmove", ProjectmoveFactory.eINSTANCE);
	}

	/**
	 * Static guard shared by all calls to init. It flips to true before the contents are built, so
	 * an init call that arrives while building is still under way gets the registry entry rather
	 * than starting a second build.
	 */
	private static boolean isInited = false;

	/**
	 * Returns the one package instance and builds it on the first call only. Later calls, and
	 * nested calls made while the first is still running, skip every step. They answer with
	 * whatever the global registry holds under the namespace URI, cast to ProjectmovePackage.
	 */
	public static ProjectmovePackage init() {
		if (isInited)
			return (ProjectmovePackage) EPackage.Registry.INSTANCE.getEPackage("com.ibm.team.projectmove");

		// If the registry already holds an instance of this exact class under the URI, it is
		// reused. Anything else there, including a null entry or an object of another class, leads
		// to a new instance being constructed instead.
		ProjectmovePackageImpl theProjectmovePackage = (ProjectmovePackageImpl) (EPackage.Registry.INSTANCE
				.getEPackage("com.ibm.team.projectmove") instanceof ProjectmovePackageImpl ? EPackage.Registry.INSTANCE
				.getEPackage("com.ibm.team.projectmove") : new ProjectmovePackageImpl());

		// Set before any building, so nothing touched during the next steps, the repository
		// package included, can re-enter init and build the contents twice.
		isInited = true;

		// Touching the repository package's eINSTANCE loads it first. initializePackageContents
		// finds that package only through a registry lookup by URI and uses its SimpleItem,
		// SimpleItemHandle, Helper and UUID types, so it must already be present by then.
		RepositoryPackage.eINSTANCE.eClass();

		// Creation must come before initialization, because initializePackageContents fetches
		// features through the index getters, and those read lists that only createPackageContents
		// fills.
		theProjectmovePackage.createPackageContents();

		// Initialization also creates the resource and every annotation group, so all metadata
		// exists before the package is frozen.
		theProjectmovePackage.initializePackageContents();

		// Freezing marks the finished metamodel as frozen, so no step after this one should alter
		// its classes or features.
		theProjectmovePackage.freeze();

		return theProjectmovePackage;
	}

	/**
	 * Class getters simply return the field, which is null until createPackageContents has run.
	 */
	public EClass getURLMapping() {
		return urlMappingEClass;
	}

	/**
	 * Feature getters index the class's own feature list, which holds features in the order
	 * createEAttribute and createEReference added them. For URLMapping, id 17 went in first, so
	 * position 0 is targetURL and position 1 (id 18) is sourceURL.
	 */
	public EAttribute getURLMapping_TargetURL() {
		return (EAttribute) urlMappingEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getURLMapping_SourceURL() {
		return (EAttribute) urlMappingEClass.getEStructuralFeatures().get(1);
	}

	/**
	 * Position 2 is URLMapping's one reference (id 19). The cast to EReference holds only because
	 * createPackageContents made this entry with createEReference, so reordering those calls
	 * breaks the cast at runtime.
	 */
	public EReference getURLMapping_ProjectMoveStatus() {
		return (EReference) urlMappingEClass.getEStructuralFeatures().get(2);
	}

	public EClass getURLMappingHandle() {
		return urlMappingHandleEClass;
	}

	/**
	 * Facade classes own no features, so only the class getter exists for them.
	 */
	public EClass getURLMappingHandleFacade() {
		return urlMappingHandleFacadeEClass;
	}

	public EClass getURLMappingFacade() {
		return urlMappingFacadeEClass;
	}

	public EClass getProjectMoveStatus() {
		return projectMoveStatusEClass;
	}

	/**
	 * ProjectMoveStatus has eight features of its own, created with ids 17 to 24, which land at
	 * positions 0 to 7. Position equals id minus 17 for every class whose features start at 17.
	 */
	public EAttribute getProjectMoveStatus_SourceRepositoryURL() {
		return (EAttribute) projectMoveStatusEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getProjectMoveStatus_TargetRepositoryURL() {
		return (EAttribute) projectMoveStatusEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getProjectMoveStatus_EndPoint() {
		return (EAttribute) projectMoveStatusEClass.getEStructuralFeatures().get(2);
	}

	/**
	 * References and attributes share one list. Position 3 (id 20) is a reference sitting between
	 * attributes, which is why this getter casts to EReference while its neighbours cast to
	 * EAttribute.
	 */
	public EReference getProjectMoveStatus_ProjectsMoved() {
		return (EReference) projectMoveStatusEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getProjectMoveStatus_Type() {
		return (EAttribute) projectMoveStatusEClass.getEStructuralFeatures().get(4);
	}

	public EAttribute getProjectMoveStatus_Phase() {
		return (EAttribute) projectMoveStatusEClass.getEStructuralFeatures().get(5);
	}

	public EAttribute getProjectMoveStatus_State() {
		return (EAttribute) projectMoveStatusEClass.getEStructuralFeatures().get(6);
	}

	/**
	 * Last of the eight entries: id 24 at position 7.
	 */
	public EReference getProjectMoveStatus_StackTraces() {
		return (EReference) projectMoveStatusEClass.getEStructuralFeatures().get(7);
	}

	public EClass getProjectMoveStatusHandle() {
		return projectMoveStatusHandleEClass;
	}

	public EClass getProjectMoveStatusHandleFacade() {
		return projectMoveStatusHandleFacadeEClass;
	}

	public EClass getProjectMoveStatusFacade() {
		return projectMoveStatusFacadeEClass;
	}

	public EClass getProjectInfo() {
		return projectInfoEClass;
	}

	/**
	 * ProjectInfo's features start at id 1 rather than 17, but positions still start at 0: url is
	 * id 1 at position 0, and item is id 2 at position 1.
	 */
	public EAttribute getProjectInfo_Url() {
		return (EAttribute) projectInfoEClass.getEStructuralFeatures().get(0);
	}

	public EReference getProjectInfo_Item() {
		return (EReference) projectInfoEClass.getEStructuralFeatures().get(1);
	}

	public EClass getProjectMoveComponentDescriptor() {
		return projectMoveComponentDescriptorEClass;
	}

	public EAttribute getProjectMoveComponentDescriptor_ComponentId() {
		return (EAttribute) projectMoveComponentDescriptorEClass.getEStructuralFeatures().get(0);
	}

	public EReference getProjectMoveComponentDescriptor_ProjectMoveStatus() {
		return (EReference) projectMoveComponentDescriptorEClass.getEStructuralFeatures().get(1);
	}

	public EClass getProjectMoveComponentDescriptorHandle() {
		return projectMoveComponentDescriptorHandleEClass;
	}

	public EClass getProjectMoveDataDescriptor() {
		return projectMoveDataDescriptorEClass;
	}

	/**
	 * Both descriptor classes name their first feature componentId; each getter reads its own
	 * class's list, so the two are separate features.
	 */
	public EAttribute getProjectMoveDataDescriptor_ComponentId() {
		return (EAttribute) projectMoveDataDescriptorEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getProjectMoveDataDescriptor_Marker() {
		return (EAttribute) projectMoveDataDescriptorEClass.getEStructuralFeatures().get(1);
	}

	public EReference getProjectMoveDataDescriptor_ProjectMoveStatus() {
		return (EReference) projectMoveDataDescriptorEClass.getEStructuralFeatures().get(2);
	}

	public EClass getProjectMoveDataDescriptorHandle() {
		return projectMoveDataDescriptorHandleEClass;
	}

	public EClass getItemStatesCopied() {
		return itemStatesCopiedEClass;
	}

	/**
	 * ItemStatesCopied has three attributes and then one reference, ids 17 to 20 at positions 0 to
	 * 3.
	 */
	public EAttribute getItemStatesCopied_Id() {
		return (EAttribute) itemStatesCopiedEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getItemStatesCopied_CopiedItemId() {
		return (EAttribute) itemStatesCopiedEClass.getEStructuralFeatures().get(1);
	}

	public EAttribute getItemStatesCopied_CopiedStateId() {
		return (EAttribute) itemStatesCopiedEClass.getEStructuralFeatures().get(2);
	}

	public EReference getItemStatesCopied_ProjectMoveStatus() {
		return (EReference) itemStatesCopiedEClass.getEStructuralFeatures().get(3);
	}

	public EClass getItemStatesCopiedHandle() {
		return itemStatesCopiedHandleEClass;
	}

	public EClass getItemStatesProcessedCount() {
		return itemStatesProcessedCountEClass;
	}

	/**
	 * ItemStatesProcessedCount has one attribute at position 0 (id 17) and one reference at
	 * position 1 (id 18).
	 */
	public EAttribute getItemStatesProcessedCount_ProcessedItemCount() {
		return (EAttribute) itemStatesProcessedCountEClass.getEStructuralFeatures().get(0);
	}

	public EReference getItemStatesProcessedCount_ProjectMoveStatus() {
		return (EReference) itemStatesProcessedCountEClass.getEStructuralFeatures().get(1);
	}

	public EClass getItemStatesProcessedCountHandle() {
		return itemStatesProcessedCountHandleEClass;
	}

	public EClass getComponentAnalysisReport() {
		return componentAnalysisReportEClass;
	}

	/**
	 * ComponentAnalysisReport has two features: name at position 0 and the moveStatus reference at
	 * position 1.
	 */
	public EAttribute getComponentAnalysisReport_Name() {
		return (EAttribute) componentAnalysisReportEClass.getEStructuralFeatures().get(0);
	}

	public EReference getComponentAnalysisReport_MoveStatus() {
		return (EReference) componentAnalysisReportEClass.getEStructuralFeatures().get(1);
	}

	public EClass getComponentAnalysisReportHandle() {
		return componentAnalysisReportHandleEClass;
	}

	public EClass getComponentAnalysisReportHandleFacade() {
		return componentAnalysisReportHandleFacadeEClass;
	}

	public EClass getComponentAnalysisReportFacade() {
		return componentAnalysisReportFacadeEClass;
	}

	public EClass getReportItem() {
		return reportItemEClass;
	}

	/**
	 * ReportItem mixes kinds. Positions 0, 1 and 4 are attributes, and 2, 3 and 5 are references,
	 * matching the create calls with ids 17 to 22.
	 */
	public EAttribute getReportItem_Description() {
		return (EAttribute) reportItemEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getReportItem_Type() {
		return (EAttribute) reportItemEClass.getEStructuralFeatures().get(1);
	}

	public EReference getReportItem_PossibleResolutions() {
		return (EReference) reportItemEClass.getEStructuralFeatures().get(2);
	}

	public EReference getReportItem_ComponentAnalysisReport() {
		return (EReference) reportItemEClass.getEStructuralFeatures().get(3);
	}

	public EAttribute getReportItem_Order() {
		return (EAttribute) reportItemEClass.getEStructuralFeatures().get(4);
	}

	/**
	 * Position 5, id 22, the final ReportItem feature.
	 */
	public EReference getReportItem_SelectedResolution() {
		return (EReference) reportItemEClass.getEStructuralFeatures().get(5);
	}

	public EClass getReportItemHandle() {
		return reportItemHandleEClass;
	}

	public EClass getReportItemHandleFacade() {
		return reportItemHandleFacadeEClass;
	}

	public EClass getReportItemFacade() {
		return reportItemFacadeEClass;
	}

	public EClass getItemResolution() {
		return itemResolutionEClass;
	}

	/**
	 * ItemResolution, like StackTrace and ProjectInfo, numbers its features from 1, so description
	 * is id 1 at position 0 and newValue is id 2 at position 1.
	 */
	public EAttribute getItemResolution_Description() {
		return (EAttribute) itemResolutionEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getItemResolution_NewValue() {
		return (EAttribute) itemResolutionEClass.getEStructuralFeatures().get(1);
	}

	public EClass getItemResolutionFacade() {
		return itemResolutionFacadeEClass;
	}

	public EClass getStackTrace() {
		return stackTraceEClass;
	}

	public EAttribute getStackTrace_Flattened() {
		return (EAttribute) stackTraceEClass.getEStructuralFeatures().get(0);
	}

	public EAttribute getStackTrace_Component() {
		return (EAttribute) stackTraceEClass.getEStructuralFeatures().get(1);
	}

	public EClass getStackTraceFacade() {
		return stackTraceFacadeEClass;
	}

	/**
	 * Enum getters return the EEnum fields set by createEEnum; their literals exist only after
	 * initializePackageContents.
	 */
	public EEnum getProjectMoveType() {
		return projectMoveTypeEEnum;
	}

	public EEnum getProjectMovePhase() {
		return projectMovePhaseEEnum;
	}

	public EEnum getProjectMoveState() {
		return projectMoveStateEEnum;
	}

	public EEnum getProjectMoveEndPoint() {
		return projectMoveEndPointEEnum;
	}

	public EEnum getReportType() {
		return reportTypeEEnum;
	}

	/**
	 * Casts the factory handed to the superclass constructor back to this package's factory
	 * interface.
	 */
	public ProjectmoveFactory getProjectmoveFactory() {
		return (ProjectmoveFactory) getEFactoryInstance();
	}

	/**
	 * Per-instance guard that makes a second call to createPackageContents do nothing, so features
	 * are never created twice and positions never shift.
	 */
	private boolean isCreated = false;

	/**
	 * Creates every class and enum with an id and gives each class its bare, untyped features.
	 * Names, types, bounds and supertypes are left for initializePackageContents.
	 */
	public void createPackageContents() {
		if (isCreated)
			return;
		isCreated = true;

		// Class ids run from 0 to 28 in the order the fields are declared, with one id per
		// createEClass call.
		urlMappingEClass = createEClass(0);
		// URLMapping's feature ids start at 17. Every class that initializePackageContents gives
		// SimpleItem as its first supertype starts at 17, while the three classes given Helper
		// start at 1.
		createEAttribute(urlMappingEClass, 17);
		createEAttribute(urlMappingEClass, 18);
		createEReference(urlMappingEClass, 19);

		urlMappingHandleEClass = createEClass(1);

		urlMappingHandleFacadeEClass = createEClass(2);

		urlMappingFacadeEClass = createEClass(3);

		// Eight features with ids 17 to 24, in the order the getters expect: three attributes, the
		// projectsMoved reference, three more attributes, then the stackTraces reference.
		projectMoveStatusEClass = createEClass(4);
		createEAttribute(projectMoveStatusEClass, 17);
		createEAttribute(projectMoveStatusEClass, 18);
		createEAttribute(projectMoveStatusEClass, 19);
		createEReference(projectMoveStatusEClass, 20);
		createEAttribute(projectMoveStatusEClass, 21);
		createEAttribute(projectMoveStatusEClass, 22);
		createEAttribute(projectMoveStatusEClass, 23);
		createEReference(projectMoveStatusEClass, 24);

		// Handle classes are created with no features of their own.
		projectMoveStatusHandleEClass = createEClass(5);

		projectMoveStatusHandleFacadeEClass = createEClass(6);

		projectMoveStatusFacadeEClass = createEClass(7);

		// A Helper-based class, so its two features take ids 1 and 2.
		projectInfoEClass = createEClass(8);
		createEAttribute(projectInfoEClass, 1);
		createEReference(projectInfoEClass, 2);

		projectMoveComponentDescriptorEClass = createEClass(9);
		createEAttribute(projectMoveComponentDescriptorEClass, 17);
		createEReference(projectMoveComponentDescriptorEClass, 18);

		projectMoveComponentDescriptorHandleEClass = createEClass(10);

		projectMoveDataDescriptorEClass = createEClass(11);
		createEAttribute(projectMoveDataDescriptorEClass, 17);
		createEAttribute(projectMoveDataDescriptorEClass, 18);
		createEReference(projectMoveDataDescriptorEClass, 19);

		projectMoveDataDescriptorHandleEClass = createEClass(12);

		itemStatesCopiedEClass = createEClass(13);
		createEAttribute(itemStatesCopiedEClass, 17);
		createEAttribute(itemStatesCopiedEClass, 18);
		createEAttribute(itemStatesCopiedEClass, 19);
		createEReference(itemStatesCopiedEClass, 20);

		itemStatesCopiedHandleEClass = createEClass(14);

		itemStatesProcessedCountEClass = createEClass(15);
		createEAttribute(itemStatesProcessedCountEClass, 17);
		createEReference(itemStatesProcessedCountEClass, 18);

		itemStatesProcessedCountHandleEClass = createEClass(16);

		componentAnalysisReportEClass = createEClass(17);
		createEAttribute(componentAnalysisReportEClass, 17);
		createEReference(componentAnalysisReportEClass, 18);

		componentAnalysisReportHandleEClass = createEClass(18);

		componentAnalysisReportHandleFacadeEClass = createEClass(19);

		componentAnalysisReportFacadeEClass = createEClass(20);

		// Six features with ids 17 to 22. This order fixes positions 0 to 5 in the ReportItem
		// getters, so a new feature belongs at the end, not in between.
		reportItemEClass = createEClass(21);
		createEAttribute(reportItemEClass, 17);
		createEAttribute(reportItemEClass, 18);
		createEReference(reportItemEClass, 19);
		createEReference(reportItemEClass, 20);
		createEAttribute(reportItemEClass, 21);
		createEReference(reportItemEClass, 22);

		reportItemHandleEClass = createEClass(22);

		reportItemHandleFacadeEClass = createEClass(23);

		reportItemFacadeEClass = createEClass(24);

		// ItemResolution and StackTrace are Helper-based like ProjectInfo, so each numbers its two
		// attributes 1 and 2.
		itemResolutionEClass = createEClass(25);
		createEAttribute(itemResolutionEClass, 1);
		createEAttribute(itemResolutionEClass, 2);

		itemResolutionFacadeEClass = createEClass(26);

		stackTraceEClass = createEClass(27);
		createEAttribute(stackTraceEClass, 1);
		createEAttribute(stackTraceEClass, 2);

		stackTraceFacadeEClass = createEClass(28);

		// Enums continue the numbering after the classes, with ids 29 to 33.
		projectMoveTypeEEnum = createEEnum(29);
		projectMovePhaseEEnum = createEEnum(30);
		projectMoveStateEEnum = createEEnum(31);
		projectMoveEndPointEEnum = createEEnum(32);
		reportTypeEEnum = createEEnum(33);
	}

	/**
	 * Per-instance guard for initializePackageContents, so supertypes and enum literals are not
	 * added a second time.
	 */
	private boolean isInitialized = false;

	/**
	 * Fills in everything the create step left empty: package identity, supertypes, per-class
	 * instance types and flags, and each feature's name, type, default and bounds. It then adds
	 * enum literals, the resource and the annotations. It relies on createPackageContents having
	 * run and on the repository package being registered.
	 */
	public void initializePackageContents() {
		if (isInitialized)
			return;
		isInitialized = true;

		// The namespace URI set here is the same string used by the constructor, the registry
		// lookups in init and createResource.
		setName("projectmove");
		setNsPrefix("projectmove");
		setNsURI("com.ibm.team.projectmove");

		// Looked up by URI rather than through eINSTANCE. init loads that package beforehand;
		// otherwise getEPackage could return null and the first supertype call below would fail.
		RepositoryPackage theRepositoryPackage = (RepositoryPackage) EPackage.Registry.INSTANCE
				.getEPackage("com.ibm.team.repository");

		// SimpleItem is added first for each item class, and SimpleItemHandle first for each
		// handle class. EMF gathers inherited features in supertype order, so keeping these first
		// keeps the repository features ahead of the rest.
		urlMappingEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		// Each item class also extends its own handle class and, where one exists, its facade
		// class, and that handle extends its handle facade. An item instance is therefore usable
		// wherever its handle or interface types are expected.
		urlMappingEClass.getESuperTypes().add(this.getURLMappingHandle());
		urlMappingEClass.getESuperTypes().add(this.getURLMappingFacade());
		urlMappingHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		urlMappingHandleEClass.getESuperTypes().add(this.getURLMappingHandleFacade());
		projectMoveStatusEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		projectMoveStatusEClass.getESuperTypes().add(this.getProjectMoveStatusHandle());
		projectMoveStatusEClass.getESuperTypes().add(this.getProjectMoveStatusFacade());
		projectMoveStatusHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		projectMoveStatusHandleEClass.getESuperTypes().add(this.getProjectMoveStatusHandleFacade());
		// ProjectInfo, ItemResolution and StackTrace take Helper instead of SimpleItem and have no
		// handle class. They are the three classes that createComAnnotations marks.
		projectInfoEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		projectMoveComponentDescriptorEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		projectMoveComponentDescriptorEClass.getESuperTypes().add(this.getProjectMoveComponentDescriptorHandle());
		projectMoveComponentDescriptorHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		projectMoveDataDescriptorEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		projectMoveDataDescriptorEClass.getESuperTypes().add(this.getProjectMoveDataDescriptorHandle());
		projectMoveDataDescriptorHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		itemStatesCopiedEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		itemStatesCopiedEClass.getESuperTypes().add(this.getItemStatesCopiedHandle());
		itemStatesCopiedHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		itemStatesProcessedCountEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		itemStatesProcessedCountEClass.getESuperTypes().add(this.getItemStatesProcessedCountHandle());
		itemStatesProcessedCountHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		componentAnalysisReportEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		componentAnalysisReportEClass.getESuperTypes().add(this.getComponentAnalysisReportHandle());
		componentAnalysisReportEClass.getESuperTypes().add(this.getComponentAnalysisReportFacade());
		componentAnalysisReportHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		componentAnalysisReportHandleEClass.getESuperTypes().add(this.getComponentAnalysisReportHandleFacade());
		reportItemEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItem());
		reportItemEClass.getESuperTypes().add(this.getReportItemHandle());
		reportItemEClass.getESuperTypes().add(this.getReportItemFacade());
		reportItemHandleEClass.getESuperTypes().add(theRepositoryPackage.getSimpleItemHandle());
		reportItemHandleEClass.getESuperTypes().add(this.getReportItemHandleFacade());
		itemResolutionEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		itemResolutionEClass.getESuperTypes().add(this.getItemResolutionFacade());
		stackTraceEClass.getESuperTypes().add(theRepositoryPackage.getHelper());
		stackTraceEClass.getESuperTypes().add(this.getStackTraceFacade());

		// initEClass binds the EClass to its Java instance class and name. Concrete item and
		// handle classes pass !IS_ABSTRACT, !IS_INTERFACE and IS_GENERATED_INSTANCE_CLASS.
		initEClass(urlMappingEClass, URLMapping.class, "URLMapping", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// After the type come the name, default literal, lower and upper bound, and owning class,
		// then the flags. targetURL defaults to the empty string with bounds 1..1; it and
		// sourceURL are the only attributes passed !IS_ORDERED.
		initEAttribute(getURLMapping_TargetURL(), ecorePackage.getEString(), "targetURL", "", 1, 1, URLMapping.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		initEAttribute(getURLMapping_SourceURL(), ecorePackage.getEString(), "sourceURL", "", 1, 1, URLMapping.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				!IS_ORDERED);
		// A link to another item targets its handle facade, not the full item class. It is
		// non-composite and resolves proxies. Here and in both descriptors it is optional (0..1),
		// while ItemStatesCopied, ItemStatesProcessedCount, ComponentAnalysisReport and ReportItem
		// make it required (1..1).
		initEReference(getURLMapping_ProjectMoveStatus(), this.getProjectMoveStatusHandleFacade(), null,
				"projectMoveStatus", null, 0, 1, URLMapping.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(urlMappingHandleEClass, URLMappingHandle.class, "URLMappingHandle", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);

		// Facade classes are abstract interfaces whose instance class is the public interface, so
		// they pass !IS_GENERATED_INSTANCE_CLASS; they carry no features.
		initEClass(urlMappingHandleFacadeEClass, IURLMappingHandle.class, "URLMappingHandleFacade", IS_ABSTRACT,
				IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(urlMappingFacadeEClass, IURLMapping.class, "URLMappingFacade", IS_ABSTRACT, IS_INTERFACE,
				!IS_GENERATED_INSTANCE_CLASS);

		initEClass(projectMoveStatusEClass, ProjectMoveStatus.class, "ProjectMoveStatus", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProjectMoveStatus_SourceRepositoryURL(), ecorePackage.getEString(), "sourceRepositoryURL",
				null, 1, 1, ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProjectMoveStatus_TargetRepositoryURL(), ecorePackage.getEString(), "targetRepositoryURL",
				null, 1, 1, ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProjectMoveStatus_EndPoint(), this.getProjectMoveEndPoint(), "endPoint", null, 1, 1,
				ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		// projectsMoved holds ProjectInfo helpers by containment, with lower bound 1 and upper
		// bound -1, which EMF uses for unbounded. It is flagged IS_DERIVED and does not resolve
		// proxies.
		initEReference(getProjectMoveStatus_ProjectsMoved(), this.getProjectInfo(), null, "projectsMoved", null, 1, -1,
				ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);
		// type is the only ProjectMoveStatus attribute with lower bound 0. endPoint, phase and
		// state are required enum values with no default literal.
		initEAttribute(getProjectMoveStatus_Type(), this.getProjectMoveType(), "type", null, 0, 1,
				ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEAttribute(getProjectMoveStatus_Phase(), this.getProjectMovePhase(), "phase", null, 1, 1,
				ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEAttribute(getProjectMoveStatus_State(), this.getProjectMoveState(), "state", null, 1, 1,
				ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		// stackTraces is contained like projectsMoved, but it may be empty (0..-1) and is not
		// derived.
		initEReference(getProjectMoveStatus_StackTraces(), this.getStackTraceFacade(), null, "stackTraces", null, 0,
				-1, ProjectMoveStatus.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_COMPOSITE, !IS_RESOLVE_PROXIES,
				IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(projectMoveStatusHandleEClass, ProjectMoveStatusHandle.class, "ProjectMoveStatusHandle",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(projectMoveStatusHandleFacadeEClass, IProjectMoveStatusHandle.class,
				"ProjectMoveStatusHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(projectMoveStatusFacadeEClass, IProjectMoveStatus.class, "ProjectMoveStatusFacade", IS_ABSTRACT,
				IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(projectInfoEClass, ProjectInfo.class, "ProjectInfo", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProjectInfo_Url(), ecorePackage.getEString(), "url", null, 1, 1, ProjectInfo.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);
		// item points at the repository's item handle facade with bounds 1..1; like projectsMoved,
		// it is marked IS_DERIVED.
		initEReference(getProjectInfo_Item(), theRepositoryPackage.getItemHandleFacade(), null, "item", null, 1, 1,
				ProjectInfo.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES,
				IS_UNSETTABLE, IS_UNIQUE, IS_DERIVED, IS_ORDERED);

		initEClass(projectMoveComponentDescriptorEClass, ProjectMoveComponentDescriptor.class,
				"ProjectMoveComponentDescriptor", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProjectMoveComponentDescriptor_ComponentId(), ecorePackage.getEString(), "componentId",
				null, 1, 1, ProjectMoveComponentDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProjectMoveComponentDescriptor_ProjectMoveStatus(), this.getProjectMoveStatusHandleFacade(),
				null, "projectMoveStatus", null, 0, 1, ProjectMoveComponentDescriptor.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(projectMoveComponentDescriptorHandleEClass, ProjectMoveComponentDescriptorHandle.class,
				"ProjectMoveComponentDescriptorHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(projectMoveDataDescriptorEClass, ProjectMoveDataDescriptor.class, "ProjectMoveDataDescriptor",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getProjectMoveDataDescriptor_ComponentId(), ecorePackage.getEString(), "componentId", null, 1,
				1, ProjectMoveDataDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getProjectMoveDataDescriptor_Marker(), ecorePackage.getEString(), "marker", null, 1, 1,
				ProjectMoveDataDescriptor.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getProjectMoveDataDescriptor_ProjectMoveStatus(), this.getProjectMoveStatusHandleFacade(),
				null, "projectMoveStatus", null, 0, 1, ProjectMoveDataDescriptor.class, !IS_TRANSIENT,
				!IS_VOLATILE, IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(projectMoveDataDescriptorHandleEClass, ProjectMoveDataDescriptorHandle.class,
				"ProjectMoveDataDescriptorHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(itemStatesCopiedEClass, ItemStatesCopied.class, "ItemStatesCopied", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// id is an ELong attribute, but it passes !IS_ID, so EMF does not treat it as the object's
		// identifier.
		initEAttribute(getItemStatesCopied_Id(), ecorePackage.getELong(), "id", null, 1, 1, ItemStatesCopied.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);
		// copiedItemId and copiedStateId use the repository package's UUID data type, which is
		// another reason that package must be registered before this step.
		initEAttribute(getItemStatesCopied_CopiedItemId(), theRepositoryPackage.getUUID(), "copiedItemId", null, 1,
				1, ItemStatesCopied.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEAttribute(getItemStatesCopied_CopiedStateId(), theRepositoryPackage.getUUID(), "copiedStateId", null,
				1, 1, ItemStatesCopied.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID,
				IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItemStatesCopied_ProjectMoveStatus(), this.getProjectMoveStatusHandleFacade(), null,
				"projectMoveStatus", null, 1, 1, ItemStatesCopied.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(itemStatesCopiedHandleEClass, ItemStatesCopiedHandle.class, "ItemStatesCopiedHandle", !IS_ABSTRACT,
				!IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(itemStatesProcessedCountEClass, ItemStatesProcessedCount.class, "ItemStatesProcessedCount",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getItemStatesProcessedCount_ProcessedItemCount(), ecorePackage.getELong(), "processedItemCount",
				null, 1, 1, ItemStatesProcessedCount.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE,
				!IS_ID, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getItemStatesProcessedCount_ProjectMoveStatus(), this.getProjectMoveStatusHandleFacade(),
				null, "projectMoveStatus", null, 1, 1, ItemStatesProcessedCount.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(itemStatesProcessedCountHandleEClass, ItemStatesProcessedCountHandle.class,
				"ItemStatesProcessedCountHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(componentAnalysisReportEClass, ComponentAnalysisReport.class, "ComponentAnalysisReport",
				!IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);
		// name is optional (0..1), unlike most string attributes here, which are 1..1.
		initEAttribute(getComponentAnalysisReport_Name(), ecorePackage.getEString(), "name", null, 0, 1,
				ComponentAnalysisReport.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEReference(getComponentAnalysisReport_MoveStatus(), this.getProjectMoveStatusHandleFacade(), null,
				"moveStatus", null, 1, 1, ComponentAnalysisReport.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				!IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(componentAnalysisReportHandleEClass, ComponentAnalysisReportHandle.class,
				"ComponentAnalysisReportHandle", !IS_ABSTRACT, !IS_INTERFACE, IS_GENERATED_INSTANCE_CLASS);

		initEClass(componentAnalysisReportHandleFacadeEClass, IComponentAnalysisReportHandle.class,
				"ComponentAnalysisReportHandleFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(componentAnalysisReportFacadeEClass, IComponentAnalysisReport.class,
				"ComponentAnalysisReportFacade", IS_ABSTRACT, IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(reportItemEClass, ReportItem.class, "ReportItem", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// description has the empty string as its default literal, as do URLMapping's two URLs and
		// StackTrace.flattened; the other attributes pass null, meaning no default literal.
		initEAttribute(getReportItem_Description(), ecorePackage.getEString(), "description", "", 1, 1,
				ReportItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEAttribute(getReportItem_Type(), this.getReportType(), "type", null, 1, 1, ReportItem.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);
		// Candidate resolutions are owned by the report item (IS_COMPOSITE), and there may be zero
		// or more of them.
		initEReference(getReportItem_PossibleResolutions(), this.getItemResolutionFacade(), null,
				"possibleResolutions", null, 0, -1, ReportItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		initEReference(getReportItem_ComponentAnalysisReport(), this.getComponentAnalysisReportHandleFacade(),
				null, "componentAnalysisReport", null, 1, 1, ReportItem.class, !IS_TRANSIENT, !IS_VOLATILE,
				IS_CHANGEABLE, !IS_COMPOSITE, IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);
		// order is an optional long, and the only feature in this package passed !IS_UNIQUE.
		initEAttribute(getReportItem_Order(), ecorePackage.getELong(), "order", null, 0, 1, ReportItem.class,
				!IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, !IS_UNIQUE, !IS_DERIVED,
				IS_ORDERED);
		// This and possibleResolutions are both containments, and an EMF object has only one
		// container. A resolution placed here therefore leaves possibleResolutions if it was in
		// that list.
		initEReference(getReportItem_SelectedResolution(), this.getItemResolutionFacade(), null,
				"selectedResolution", null, 0, 1, ReportItem.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE,
				IS_COMPOSITE, !IS_RESOLVE_PROXIES, IS_UNSETTABLE, IS_UNIQUE, !IS_DERIVED, IS_ORDERED);

		initEClass(reportItemHandleEClass, ReportItemHandle.class, "ReportItemHandle", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);

		initEClass(reportItemHandleFacadeEClass, IReportItemHandle.class, "ReportItemHandleFacade", IS_ABSTRACT,
				IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(reportItemFacadeEClass, IReportItem.class, "ReportItemFacade", IS_ABSTRACT, IS_INTERFACE,
				!IS_GENERATED_INSTANCE_CLASS);

		initEClass(itemResolutionEClass, ItemResolution.class, "ItemResolution", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		initEAttribute(getItemResolution_Description(), ecorePackage.getEString(), "description", null, 1, 1,
				ItemResolution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEAttribute(getItemResolution_NewValue(), ecorePackage.getEString(), "newValue", null, 0, 1,
				ItemResolution.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(itemResolutionFacadeEClass, IItemResolution.class, "ItemResolutionFacade", IS_ABSTRACT,
				IS_INTERFACE, !IS_GENERATED_INSTANCE_CLASS);

		initEClass(stackTraceEClass, StackTrace.class, "StackTrace", !IS_ABSTRACT, !IS_INTERFACE,
				IS_GENERATED_INSTANCE_CLASS);
		// flattened defaults to the empty string and is the only attribute given LARGE as its
		// dbStringSize in createTeamAttributeAnnotations.
		initEAttribute(getStackTrace_Flattened(), ecorePackage.getEString(), "flattened", "", 1, 1,
				StackTrace.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);
		initEAttribute(getStackTrace_Component(), ecorePackage.getEString(), "component", null, 0, 1,
				StackTrace.class, !IS_TRANSIENT, !IS_VOLATILE, IS_CHANGEABLE, IS_UNSETTABLE, !IS_ID, IS_UNIQUE,
				!IS_DERIVED, IS_ORDERED);

		initEClass(stackTraceFacadeEClass, IStackTrace.class, "StackTraceFacade", IS_ABSTRACT, IS_INTERFACE,
				!IS_GENERATED_INSTANCE_CLASS);

		// Literals are added in the order the EEnum will list them, so ANALYZE_ONLY comes first
		// and MOVE_PROJECTS second; their values come from the enum classes.
		initEEnum(projectMoveTypeEEnum, ProjectMoveType.class, "ProjectMoveType");
		addEEnumLiteral(projectMoveTypeEEnum, ProjectMoveType.ANALYZE_ONLY_LITERAL);
		addEEnumLiteral(projectMoveTypeEEnum, ProjectMoveType.MOVE_PROJECTS_LITERAL);

		initEEnum(projectMovePhaseEEnum, ProjectMovePhase.class, "ProjectMovePhase");
		// Eleven phase literals, running from source and target initialization through analysis,
		// copying, post-processing and deletion to finalization.
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.INIITALIZE_MOVE_IN_SOURCE_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.INIITALIZE_MOVE_IN_TARGET_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.ANALYZE_ITEMS_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.COPYING_ITEMS_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.COPYING_DATA_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.POST_PROCESSING_TARGET_ITEMS_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.POST_PROCESSING_SOURCE_ITEMS_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.DELETE_ITEMS_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.DELETE_DATA_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.FINALIZE_MOVE_IN_SOURCE_LITERAL);
		addEEnumLiteral(projectMovePhaseEEnum, ProjectMovePhase.FINALIZE_MOVE_IN_TARGET_LITERAL);

		initEEnum(projectMoveStateEEnum, ProjectMoveState.class, "ProjectMoveState");
		// Six state literals, in the order the EEnum exposes them.
		addEEnumLiteral(projectMoveStateEEnum, ProjectMoveState.NOT_STARTED_LITERAL);
		addEEnumLiteral(projectMoveStateEEnum, ProjectMoveState.IN_PROGRESS_LITERAL);
		addEEnumLiteral(projectMoveStateEEnum, ProjectMoveState.COMPLETED_LITERAL);
		addEEnumLiteral(projectMoveStateEEnum, ProjectMoveState.CANCELLED_LITERAL);
		addEEnumLiteral(projectMoveStateEEnum, ProjectMoveState.SUSPENDED_LITERAL);
		addEEnumLiteral(projectMoveStateEEnum, ProjectMoveState.FAILED_LITERAL);

		initEEnum(projectMoveEndPointEEnum, ProjectMoveEndPoint.class, "ProjectMoveEndPoint");
		addEEnumLiteral(projectMoveEndPointEEnum, ProjectMoveEndPoint.SOURCE_REPO_LITERAL);
		addEEnumLiteral(projectMoveEndPointEEnum, ProjectMoveEndPoint.TARGET_REPO_LITERAL);

		initEEnum(reportTypeEEnum, ReportType.class, "ReportType");
		addEEnumLiteral(reportTypeEEnum, ReportType.INFO_LITERAL);
		addEEnumLiteral(reportTypeEEnum, ReportType.WARNING_LITERAL);
		addEEnumLiteral(reportTypeEEnum, ReportType.ERROR_LITERAL);

		// Puts the package into a resource named by its namespace URI. The annotation methods run
		// after it, starting with the package-level one.
		createResource("com.ibm.team.projectmove");
		createTeamPackageAnnotations();
		createTeamClassAnnotations();
		createQueryablePropertyAnnotations();
		createTeamAttributeAnnotations();
		createTeamReferenceAnnotations();
		createComAnnotations();
	}

	/**
	 * Annotation details are a flat array read as key and value pairs. Here three pairs are set on
	 * the package itself under the teamPackage source, including readAccessPolicy PUBLIC.
	 */
	protected void createTeamPackageAnnotations() {
		String source = "teamPackage";
		addAnnotation(
				this,
				source,
				new String[] { "clientBasePackage", "com.ibm.team.projectmove.internal", "dbMapQueryablePropertiesOnly",
						"false", "readAccessPolicy", "PUBLIC" });
	}

	/**
	 * Every class gets a teamClass annotation. Full ones carry six pairs, the same for an item and
	 * its handle; facade classes carry only facadeForClass, naming the class they front.
	 */
	protected void createTeamClassAnnotations() {
		String source = "teamClass";
		// URLMapping, ReportItem and their two handles are the only classes with hasHandle set to
		// true.
		addAnnotation(
				urlMappingEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "true",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(
				urlMappingHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "true",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(urlMappingHandleFacadeEClass, source, new String[] { "facadeForClass", "URLMappingHandle" });
		addAnnotation(urlMappingFacadeEClass, source, new String[] { "facadeForClass", "URLMapping" });
		// ProjectMoveStatus, both descriptors and ItemStatesCopied, together with their handles,
		// use APPLICATION_MANAGED as readAccessPolicy. Every other class with six pairs uses
		// USE_READ_ACCESS_POLICY_OF_PACKAGE.
		addAnnotation(
				projectMoveStatusEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(
				projectMoveStatusHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(projectMoveStatusHandleFacadeEClass, source,
				new String[] { "facadeForClass", "ProjectMoveStatusHandle" });
		addAnnotation(projectMoveStatusFacadeEClass, source, new String[] { "facadeForClass", "ProjectMoveStatus" });
		addAnnotation(
				projectInfoEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(
				projectMoveComponentDescriptorEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(
				projectMoveComponentDescriptorHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(
				projectMoveDataDescriptorEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(
				projectMoveDataDescriptorHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(
				itemStatesCopiedEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(
				itemStatesCopiedHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy", "APPLICATION_MANAGED" });
		addAnnotation(
				itemStatesProcessedCountEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(
				itemStatesProcessedCountHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(
				componentAnalysisReportEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(
				componentAnalysisReportHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(componentAnalysisReportHandleFacadeEClass, source,
				new String[] { "facadeForClass", "ComponentAnalysisReportHandle" });
		addAnnotation(componentAnalysisReportFacadeEClass, source, new String[] { "facadeForClass",
				"ComponentAnalysisReport" });
		addAnnotation(
				reportItemEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "true",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(
				reportItemHandleEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "true",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(reportItemHandleFacadeEClass, source, new String[] { "facadeForClass", "ReportItemHandle" });
		addAnnotation(reportItemFacadeEClass, source, new String[] { "facadeForClass", "ReportItem" });
		addAnnotation(
				itemResolutionEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(itemResolutionFacadeEClass, source, new String[] { "facadeForClass", "ItemResolution" });
		addAnnotation(
				stackTraceEClass,
				source,
				new String[] { "allowsStateExtensions", "false", "dbPersistable", "true", "hasHandle", "false",
						"indices", "", "queryModelVisibility", "DEFAULT", "readAccessPolicy",
						"USE_READ_ACCESS_POLICY_OF_PACKAGE" });
		addAnnotation(stackTraceFacadeEClass, source, new String[] { "facadeForClass", "StackTrace" });
	}

	/**
	 * Gives a queryableProperty annotation, with unique and visibility pairs, to the features
	 * listed here. projectsMoved, stackTraces, ProjectInfo.item, ReportItem.description,
	 * possibleResolutions, and all ItemResolution and StackTrace attributes get none.
	 */
	protected void createQueryablePropertyAnnotations() {
		String source = "queryableProperty";
		addAnnotation(getURLMapping_TargetURL(), source, new String[] { "unique", "false", "visibility", "DEFAULT" });
		// sourceURL and ItemStatesCopied.copiedStateId are the only features whose queryable
		// annotation sets unique to true.
		addAnnotation(getURLMapping_SourceURL(), source, new String[] { "unique", "true", "visibility", "DEFAULT" });
		addAnnotation(getURLMapping_ProjectMoveStatus(), source, new String[] { "unique", "false", "visibility",
				"DEFAULT" });
		addAnnotation(getProjectMoveStatus_SourceRepositoryURL(), source, new String[] { "unique", "false",
				"visibility", "DEFAULT" });
		addAnnotation(getProjectMoveStatus_TargetRepositoryURL(), source, new String[] { "unique", "false",
				"visibility", "DEFAULT" });
		addAnnotation(getProjectMoveStatus_EndPoint(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getProjectMoveStatus_Type(), source, new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getProjectMoveStatus_Phase(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getProjectMoveStatus_State(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getProjectInfo_Url(), source, new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getProjectMoveComponentDescriptor_ComponentId(), source, new String[] { "unique", "false",
				"visibility", "DEFAULT" });
		addAnnotation(getProjectMoveDataDescriptor_ComponentId(), source, new String[] { "unique", "false",
				"visibility", "DEFAULT" });
		addAnnotation(getProjectMoveDataDescriptor_Marker(), source, new String[] { "unique", "false", "visibility",
				"DEFAULT" });
		addAnnotation(getItemStatesCopied_Id(), source, new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getItemStatesCopied_CopiedItemId(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getItemStatesCopied_CopiedStateId(), source,
				new String[] { "unique", "true", "visibility", "DEFAULT" });
		addAnnotation(getItemStatesCopied_ProjectMoveStatus(), source, new String[] { "unique", "false", "visibility",
				"DEFAULT" });
		addAnnotation(getItemStatesProcessedCount_ProcessedItemCount(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getItemStatesProcessedCount_ProjectMoveStatus(), source, new String[] { "unique", "false",
				"visibility", "DEFAULT" });
		addAnnotation(getComponentAnalysisReport_Name(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getComponentAnalysisReport_MoveStatus(), source, new String[] { "unique", "false", "visibility",
				"DEFAULT" });
		addAnnotation(getReportItem_Type(), source, new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getReportItem_ComponentAnalysisReport(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getReportItem_Order(), source, new String[] { "unique", "false", "visibility", "DEFAULT" });
		addAnnotation(getReportItem_SelectedResolution(), source,
				new String[] { "unique", "false", "visibility", "DEFAULT" });
	}

	/**
	 * Each of the 24 attributes gets a teamAttribute annotation with four pairs. All set
	 * belongsToHandle and id to false and differ only in dbStringSize and minRetrievalProfile.
	 */
	protected void createTeamAttributeAnnotations() {
		String source = "teamAttribute";
		// The two URLMapping attributes are the only ones with minRetrievalProfile MEDIUM; every
		// other attribute uses LARGE.
		addAnnotation(
				getURLMapping_TargetURL(),
				source,
				new String[] { "belongsToHandle", "false", "dbStringSize", "MEDIUM", "id", "false",
						"minRetrievalProfile", "MEDIUM" });
		addAnnotation(
				getURLMapping_SourceURL(),
				source,
				new String[] { "belongsToHandle", "false", "dbStringSize", "MEDIUM", "id", "false",
						"minRetrievalProfile", "MEDIUM" });
		addAnnotation(
				getProjectMoveStatus_SourceRepositoryURL(),
				source,
				new String[] { "belongsToHandle", "false", "dbStringSize", "SMALL", "id", "false",
						"minRetrievalProfile", "LARGE" });
		addAnnotation(
				getProjectMoveStatus_TargetRepositoryURL(),
				source,
				new String[] { "belongsToHandle", "false", "dbStringSize", "MEDIUM", "id", "false",
						"minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveStatus_EndPoint(), source, new String[] { "belongsToHandle", "false",
				"dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveStatus_Type(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveStatus_Phase(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveStatus_State(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectInfo_Url(), source, new String[] { "belongsToHandle", "false", "dbStringSize", "SMALL",
				"id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveComponentDescriptor_ComponentId(), source, new String[] { "belongsToHandle",
				"false", "dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveDataDescriptor_ComponentId(), source, new String[] { "belongsToHandle", "false",
				"dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveDataDescriptor_Marker(), source, new String[] { "belongsToHandle", "false",
				"dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemStatesCopied_Id(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemStatesCopied_CopiedItemId(), source, new String[] { "belongsToHandle", "false",
				"dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemStatesCopied_CopiedStateId(), source, new String[] { "belongsToHandle", "false",
				"dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemStatesProcessedCount_ProcessedItemCount(), source, new String[] { "belongsToHandle",
				"false", "dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getComponentAnalysisReport_Name(), source, new String[] { "belongsToHandle", "false",
				"dbStringSize", "SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getReportItem_Description(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"MEDIUM", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getReportItem_Type(), source, new String[] { "belongsToHandle", "false", "dbStringSize", "SMALL",
				"id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getReportItem_Order(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemResolution_Description(), source, new String[] { "belongsToHandle", "false",
				"dbStringSize", "MEDIUM", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemResolution_NewValue(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"MEDIUM", "id", "false", "minRetrievalProfile", "LARGE" });
		// The single LARGE dbStringSize among the attributes; every other attribute uses SMALL or
		// MEDIUM.
		addAnnotation(getStackTrace_Flattened(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"LARGE", "id", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getStackTrace_Component(), source, new String[] { "belongsToHandle", "false", "dbStringSize",
				"SMALL", "id", "false", "minRetrievalProfile", "LARGE" });
	}

	/**
	 * All twelve references get the same teamReference pairs: belongsToHandle and
	 * forceNonHandleType set to false, and minRetrievalProfile set to LARGE.
	 */
	protected void createTeamReferenceAnnotations() {
		String source = "teamReference";
		addAnnotation(getURLMapping_ProjectMoveStatus(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveStatus_ProjectsMoved(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveStatus_StackTraces(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectInfo_Item(), source, new String[] { "belongsToHandle", "false", "forceNonHandleType",
				"false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveComponentDescriptor_ProjectMoveStatus(), source, new String[] { "belongsToHandle",
				"false", "forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getProjectMoveDataDescriptor_ProjectMoveStatus(), source, new String[] { "belongsToHandle",
				"false", "forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemStatesCopied_ProjectMoveStatus(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getItemStatesProcessedCount_ProjectMoveStatus(), source, new String[] { "belongsToHandle",
				"false", "forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getComponentAnalysisReport_MoveStatus(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getReportItem_PossibleResolutions(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getReportItem_ComponentAnalysisReport(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
		addAnnotation(getReportItem_SelectedResolution(), source, new String[] { "belongsToHandle", "false",
				"forceNonHandleType", "false", "minRetrievalProfile", "LARGE" });
	}

	/**
	 * Only the source string is recorded, since each details array is empty. The three marked
	 * classes are exactly those given Helper as a supertype.
	 */
	protected void createComAnnotations() {
		String source = "com.ibm.team.codegen.helperTypeMarker";
		addAnnotation(projectInfoEClass, source, new String[] {});
		addAnnotation(itemResolutionEClass, source, new String[] {});
		addAnnotation(stackTraceEClass, source, new String[] {});
	}

}
