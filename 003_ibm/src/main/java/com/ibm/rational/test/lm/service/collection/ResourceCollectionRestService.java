/*
 * Serves resource collections, also handled here as test cells, to REST callers by reading them
 * through IResourceCollectionService and IRepositoryItemService and converting them into DTOs.
 * Reads iterate collections through a callback that a small mediator interface supplies, and all
 * summary results are built by one DTOCreator subclass while full detail is built by another.
 * Writes (create, update, archive, restore, attaching a configuration) are wrapped in Operation
 * objects handed to IProcessService together with the owning project area. Availability checks and
 * reservations ask IReservationService about every lab resource in a cell's topology. Reservation
 * runs inside a bucket-lock transaction and reports its failures back to the client in the
 * returned DTO.
 */
package com.ibm.rational.test.lm.service.collection;

import com.ibm.logging.icl.Level;
import com.ibm.rational.test.lm.catalog.common.ISavedConfigurationRestService;
import com.ibm.rational.test.lm.common.IResourceCollectionRestService;
import com.ibm.rational.test.lm.common.ISearchQueryCommon;
import com.ibm.rational.test.lm.common.ProjectAreaWrapper;
import com.ibm.rational.test.lm.common.model.AssetConfiguration;
import com.ibm.rational.test.lm.common.model.AssetConfigurationHandle;
import com.ibm.rational.test.lm.common.model.CellTopology;
import com.ibm.rational.test.lm.common.model.LabResource;
import com.ibm.rational.test.lm.common.model.LabResourceHandle;
import com.ibm.rational.test.lm.common.model.Reservation;
import com.ibm.rational.test.lm.common.model.ReservationHandle;
import com.ibm.rational.test.lm.common.model.ResourceCollection;
import com.ibm.rational.test.lm.common.model.ResourceCollectionHandle;
import com.ibm.rational.test.lm.common.model.query.BaseResourceCollectionQueryModel;
import com.ibm.rational.test.lm.common.rest.dto.AssetConfigurationDTO;
import com.ibm.rational.test.lm.common.rest.dto.CellReservationDTO;
import com.ibm.rational.test.lm.common.rest.dto.CellTopologyDTO;
import com.ibm.rational.test.lm.common.rest.dto.NamedCodeDTO;
import com.ibm.rational.test.lm.common.rest.dto.ResourceCollectionDTO;
import com.ibm.rational.test.lm.common.rest.dto.RestFactory;
import com.ibm.rational.test.lm.common.rest.dto.RtlmContributorDTO;
import com.ibm.rational.test.lm.common.rest.dto.SearchResultDTO;
import com.ibm.rational.test.lm.common.rest.dto.SimpleResourceDTO;
import com.ibm.rational.test.lm.common.rest.dto.TestCellDTO;
import com.ibm.rational.test.lm.common.rest.dto.TestCellSummaryDTO;
import com.ibm.rational.test.lm.common.util.ModeledItemTypes;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rational.test.lm.service.IAssetCatalogService;
import com.ibm.rational.test.lm.service.IProcessService;
import com.ibm.rational.test.lm.service.IReservationService;
import com.ibm.rational.test.lm.service.IResourceCollectionService;
import com.ibm.rational.test.lm.service.Operation;
import com.ibm.rational.test.lm.service.ResourceVisibility;
import com.ibm.rational.test.lm.service.RestUtils;
import com.ibm.rational.test.lm.service.internal.utils.AbstractItemCallback;
import com.ibm.rational.test.lm.service.internal.utils.QueryUtils;
import com.ibm.rqm.common.ISearchTerm;
import com.ibm.rqm.common.ISearchTermHandle;
import com.ibm.rqm.common.service.IBucketLockService;
import com.ibm.rqm.common.service.IMappingContentService;
import com.ibm.rqm.common.service.rest.UuidParameter;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionRunnable;

import java.util.ArrayList;
import java.util.List;

/**
 * Every public method traces once on entry and once in a finally block, so the trace pair is
 * written whether the call returns or throws.
 */
public final class ResourceCollectionRestService extends AbstractService implements IResourceCollectionRestService {
  private final static ITracer g_logger = RlmTracer.getTracer("com.ibm.rational.test.lm.service"); //$NON-NLS-1$
  private final static Class<ResourceCollectionRestService> CLAZZ = ResourceCollectionRestService.class;

  /**
   * These single-entry action arrays are passed to the Operation constructors below; archive and
   * restore both use the "archive" action.
   */
  private static final String[] CELL_CREATE_ACTIONS = { "create" };
  private static final String[] CELL_EDIT_ACTIONS = { "edit" };
  private static final String[] CELL_DELETE_ACTIONS = { "archive" };

  /**
   * Lists virtual-image collections of the project area, leaving out deleted ones, as DTOs with
   * their configuration and their visible resources.
   */
  public ResourceCollectionDTO[] getManagedVirtualImageCollections(ProjectAreaWrapper projectArea)
        throws TeamRepositoryException {
    final String methName = "getManagedVirtualImageCollections"; //$NON-NLS-1$
    g_logger.trace(CLAZZ, methName, null);
    try {
      return fetchByInstanceType(projectArea, IResourceCollectionService.InstanceType.PROVIDER_VIRTUAL_IMAGES, false);
    } finally {
      g_logger.trace(CLAZZ, methName, null);
    }
  }

  public ResourceCollectionDTO[] getManagedVirtualMachineCollections(ProjectAreaWrapper projectArea)
        throws TeamRepositoryException {
    final String methName = "getManagedVirtualMachineCollections"; //$NON-NLS-1$
    g_logger.trace(CLAZZ, methName, null);
    try {
      return fetchByInstanceType(projectArea, IResourceCollectionService.InstanceType.PROVIDER_VIRTUAL_MACHINES, false);
    } finally {
      g_logger.trace(CLAZZ, methName, null);
    }
  }

  /**
   * Carries the per-call data into the shared static POST_OP; because that operation is one object
   * for all calls, it cannot capture locals and reads everything from this holder.
   */
  private static final class OpData {
    private final IResourceCollectionService m_svc;
    private final ResourceCollection m_workingCopy;
    private final AssetConfigurationHandle m_collectionId;

    public OpData(IResourceCollectionService svc, ResourceCollection workingCopy,
      AssetConfigurationHandle collectionId) {
      m_svc = svc;
      m_workingCopy = workingCopy;
      m_collectionId = collectionId;
    }
  }

  /**
   * Created once and reused by every call to postConfigurationToCollection; its execute sets the
   * configuration on the working copy and then saves it through the collection service.
   */
  private static final Operation<Object, OpData> POST_OP = new Operation<Object, ResourceCollectionRestService.OpData>(
    "com.ibm.rqm.testcell.save",
    new String[] { "edit" },
    "postConfigurationToCollection") {
    @Override
    protected Object execute(OpData opData) throws TeamRepositoryException {
      opData.m_workingCopy.setConfig(opData.m_collectionId);
      opData.m_svc.updateCollection(opData.m_workingCopy);
      return null;
    }
  };

  /**
   * Attaches a saved configuration to a collection, or detaches it when configUuid is null, since
   * a null handle is then set as the config.
   */
  public void postConfigurationToCollection(CollectionConfigParams colConfParams) throws TeamRepositoryException {
    final String methName = POST_OP.getEnclosingMethName();
    g_logger.trace(CLAZZ, methName, null);
    try {
      IResourceCollectionService resColService = getService(IResourceCollectionService.class);
      ResourceCollectionHandle resColHandle = (ResourceCollectionHandle) ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(
        colConfParams.colUuid, null);
      // The working copy is fetched before the operation runs, so the project area used for the
      // process check below comes from this copy.
      ResourceCollection resCol = resColService.fetchCollectionWorkingCopy(resColHandle);
      AssetConfigurationHandle assHandle = colConfParams.configUuid == null ? null
          : (AssetConfigurationHandle) ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(
              colConfParams.configUuid, null);
      // The process service gets the collection's own project area, the shared operation and the
      // data it needs; the change itself happens in POST_OP.execute.
      getService(IProcessService.class).execute(
        resCol.getProjectArea(),
        POST_OP,
        new OpData(resColService, resCol, assHandle));
    } finally {
      g_logger.trace(CLAZZ, methName, null);
    }
  }

  /**
   * Fetches the collections of the given instance type in the project area and converts them to DTOs.
   *
   * @param type
   *          Indicates if the collection is composed of virtual images or machines
   * @return ResourceCollectionDTO[]
   * @throws TeamRepositoryException
   */
  private ResourceCollectionDTO[] fetchByInstanceType(ProjectAreaWrapper projectArea,
      IResourceCollectionService.InstanceType type, boolean includeDeleted) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "fetchByInstanceType", null); //$NON-NLS-1$
    try {
      IResourceCollectionService resColSvc = getService(IResourceCollectionService.class);
      // The wrapper's item id is turned into a project area handle before the service lookup;
      // includeDeleted is passed through unchanged.
      IProjectAreaHandle pa = RestUtils.getProjectAreaHandle(projectArea.projectAreaItemId);
      ResourceCollection[] resourceCollections = resColSvc.fetchByInstanceType(pa, type, includeDeleted);
      return getResourceCollectionDTOs(resourceCollections);
    } finally {
      g_logger.trace(CLAZZ, "fetchByInstanceType", null); //$NON-NLS-1$
    }
  }

  /**
   * Builds one DTO per collection, keeping the input order, so the result always has the same
   * length as the input array.
   */
  private ResourceCollectionDTO[] getResourceCollectionDTOs(ResourceCollection[] resourceCollections)
        throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getResourceCollectionDTOs", null); //$NON-NLS-1$
    try {
      ISavedConfigurationRestService savedConfigService = getService(ISavedConfigurationRestService.class);
      int colLength = resourceCollections.length;
      ResourceCollectionDTO[] resourceCollectionDTOs = new ResourceCollectionDTO[colLength];
      for (int i = 0; i < colLength; i++) {
        resourceCollectionDTOs[i] = RestFactory.eINSTANCE.createResourceCollectionDTO();
        ResourceCollectionDTO dto = resourceCollectionDTOs[i];
        dto.setId(resourceCollections[i].getItemId());
        dto.setName(resourceCollections[i].getName());
        dto.setDescription(resourceCollections[i].getDescription());
        AssetConfigurationHandle testEnvHandle = resourceCollections[i].getConfig();
        // A collection with no configuration handle gets no configuration on its DTO, and neither
        // does one whose configuration can no longer be found.
        if (testEnvHandle != null) {
          UuidParameter uuidParam = new UuidParameter();
          uuidParam.uuid = testEnvHandle.getItemId();
          AssetConfigurationDTO configDTO = null;
          try {
            configDTO = savedConfigService.getRetrieveConfiguration(uuidParam);
          } catch (ItemNotFoundException e) {
            if (g_logger.isEnabled(Level.INFO)) {
              g_logger.info(CLAZZ, "getResourceCollectionDTOs", "TESTCELL_TESTENV_NOT_FOUND_INFO",
                      new Object[] { resourceCollectionDTOs[i].getName() });
            }
          }
          if (configDTO != null) {
            dto.setConfiguration(configDTO);
          }
        }
        // The stored instance type is an int, so it is compared with the persistence id of
        // PROVIDER_VIRTUAL_IMAGES; every other type, machines included, yields false.
        boolean areVirtualImages = resourceCollections[i].getInstanceType() == IResourceCollectionService.InstanceType.PROVIDER_VIRTUAL_IMAGES
          .getPersistenceId() ? true : false;
        List<SimpleResourceDTO> instanceDTOs = getSimpleResourceDTOs(resourceCollections[i].getCellTopologies(),
          areVirtualImages);

        dto.getResources().addAll(instanceDTOs);
      }
      return resourceCollectionDTOs;
    } finally {
      g_logger.trace(CLAZZ, "getResourceCollectionDTOs", null); //$NON-NLS-1$
    }
  }

  /**
   * Returns at most one entry per topology; an input of size zero gives an empty list, and a
   * resource that is not VISIBLE is dropped.
   */
  private List<SimpleResourceDTO> getSimpleResourceDTOs(List<CellTopology> topologies, boolean isVirtualImage)
        throws TeamRepositoryException {
    final String methName = "getSimpleResourceDTOs"; //$NON-NLS-1$
    g_logger.trace(CLAZZ, methName, null);
    try {
      List<SimpleResourceDTO> resources = new ArrayList<>(topologies.size());
      IAssetCatalogService catalogService = getService(IAssetCatalogService.class);
      IRepositoryItemService repoSvc = getService(IRepositoryItemService.class);
      for (CellTopology topo : topologies) {
        LabResourceHandle handle = topo.getResource();
        // Each resource is fetched one by one to read its visibility, so this costs one repository
        // fetch per topology entry.
        LabResource instance = (LabResource) repoSvc.fetchItem(handle, null);
        // Example: topologies for R1 (visible) and R2 (any other visibility) yield a single DTO
        // for R1.
        if (ResourceVisibility.VISIBLE.getRepoValue() != instance.getVisibility()) {
          continue;
        }
        SimpleResourceDTO resourceDTO = RestFactory.eINSTANCE.createSimpleResourceDTO();
        resourceDTO.setIsVirtualImage(isVirtualImage);
        final UUID itemId = handle.getItemId();
        resourceDTO.setResourceId(itemId);
        // The name comes from the asset catalog service by item id, not from the LabResource
        // fetched above.
        resourceDTO.setResourceName(catalogService.getAssetName(itemId));
        resources.add(resourceDTO);
      }
      return resources;
    } finally {
      g_logger.trace(CLAZZ, methName, null);
    }
  }

  /**
   * Returns summaries for the project area with the deleted flag false.
   */
  public TestCellSummaryDTO[] getAll(final ProjectAreaWrapper projectArea) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getAll", null); //$NON-NLS-1$
    try {
      return getAll(projectArea, false);
    } finally {
      g_logger.trace(CLAZZ, "getAll", null); //$NON-NLS-1$
    }
  }

  /**
   * Same listing as getAll, but passes true as the deleted flag to forEachCollection.
   */
  public TestCellSummaryDTO[] getDeleted(final ProjectAreaWrapper projectArea) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getDeleted", null); //$NON-NLS-1$
    try {
      return getAll(projectArea, true);
    } finally {
      g_logger.trace(CLAZZ, "getDeleted", null); //$NON-NLS-1$
    }
  }

  /**
   * The mediator chooses the iteration (every collection in the project area, with the deleted
   * flag), and getDtos supplies the collecting callback.
   */
  private TestCellSummaryDTO[] getAll(final ProjectAreaWrapper projectArea, final boolean getDeleted)
        throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getAll", null); //$NON-NLS-1$
    try {
      return getDtos(new IResourceCollectionServiceMediator() {
        @Override
        public void execute(IResourceCollectionService rcSvc, AbstractItemCallback<ResourceCollection> callback)
              throws TeamRepositoryException {
          rcSvc.forEachCollection(RestUtils.getProjectAreaHandle(projectArea.projectAreaItemId),
            getDeleted, callback);
        }
      });
    } finally {
      g_logger.trace(CLAZZ, "getAll", null); //$NON-NLS-1$
    }
  }

  /**
   * Accepts either form of id in param.id and returns the full cell DTO.
   */
  public TestCellDTO getTestCell(IdParams param) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getTestCell", null); //$NON-NLS-1$
    try {
      // construct query
      BaseResourceCollectionQueryModel.ResourceCollectionQueryModel m = BaseResourceCollectionQueryModel.ResourceCollectionQueryModel.ROOT;
          IItemQuery q = IItemQuery.FACTORY.newInstance(m);
          // The predicate compares the collection's internal id with an integer argument of query
          // q; q and p are handed to QueryUtils together so it can run the query when it needs the
          // integer form.
          IPredicate p = m.internalId()._eq(q.newIntegerArg());
          // use generic function to choose between uuid and integer and fill in params
          ResourceCollectionHandle handle = (ResourceCollectionHandle)QueryUtils.getHandleFromUuidOrIntegerId(
              param.id, ModeledItemTypes.COLLECTION_ITEM_TYPE, q, p, null, getService(IQueryService.class));
          CompleteDTOCreator creator = new CompleteDTOCreator();
          // The item is fetched with COMPLETE so that the creator can read topologies, the long
          // description and the configuration.
          return creator.convert((ResourceCollection)creator.getRepoService().fetchItem(handle, IRepositoryItemService.COMPLETE));
    } finally {
      g_logger.trace(CLAZZ, "getTestCell", null); //$NON-NLS-1$
    }
  }

  /**
   * Creates a new cell in the given project area under the "create" action and returns its full
   * DTO.
   */
  public TestCellDTO postCreateTestCell(final TestCellCreationParams params) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "postCreateTestCell", null); //$NON-NLS-1$
    try {
      final IProjectAreaHandle projectArea = RestUtils.getProjectAreaHandle(params.projectAreaItemId);

      Operation<TestCellDTO, TestCellCreationParams> op =
            new Operation<TestCellDTO, IResourceCollectionRestService.TestCellCreationParams>("com.ibm.rqm.testcell.save", //$NON-NLS-1$
              CELL_CREATE_ACTIONS, "postCreateTestCell") { //$NON-NLS-1$
        @Override
        protected TestCellDTO execute(TestCellCreationParams opData) throws TeamRepositoryException {
          // A null instance type is passed on as null; otherwise the integer is mapped back to the
          // enum by its persistence id.
          IResourceCollectionService.InstanceType instanceType = opData.instanceType == null ? null : IResourceCollectionService.InstanceType.getFromPersistenceId(opData.instanceType.intValue());
          IResourceCollectionService rcSvc = getService(IResourceCollectionService.class);
          CompleteDTOCreator creator = new CompleteDTOCreator();
          return creator.convert(rcSvc.createTestCell(projectArea, opData.name, opData.description,
            opData.longDescription, getTestEnvironmentHandle(opData.testEnvironmentId),
            instanceType, opData.externalID, getContribHandle(opData.owner),
            getTopologyListFromRestParams(opData.topologyResourceIds, opData.topologyResourceDescriptionIds,
              opData.topologyNotes, creator.getRepoService())));
          }
      };
      // The operation runs under the process service for the project area from the request, and
      // its result DTO is returned as is.
      return getService(IProcessService.class).execute(projectArea, op, params);
    } finally {
      g_logger.trace(CLAZZ, "postCreateTestCell", null); //$NON-NLS-1$
    }
  }

  /**
   * Replaces the editable fields of the cell at the given item id and state id, then saves and
   * indexes it.
   */
  public TestCellDTO postUpdateTestCell(final TestCellUpdateParams params) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "postUpdateTestCell", null); //$NON-NLS-1$
    try {
      final CompleteDTOCreator creator = new CompleteDTOCreator();
      final ResourceCollectionHandle cellHandle = (ResourceCollectionHandle)
          ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(params.itemId, params.stateId);
      final IRepositoryItemService rSvc = creator.getRepoService();
      // The state id selects the exact version that is copied, and the working copy is taken
      // before the operation runs; the operation edits this object.
      final ResourceCollection cell = (ResourceCollection)rSvc.fetchState(
            cellHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
      final IResourceCollectionService rcSvc = getService(IResourceCollectionService.class);

      Operation<TestCellDTO, TestCellUpdateParams> op = new Operation<TestCellDTO, IResourceCollectionRestService.TestCellUpdateParams>(
            "com.ibm.rqm.testcell.save", //$NON-NLS-1$
              CELL_EDIT_ACTIONS, "postUpdateTestCell") { //$NON-NLS-1$

        @Override
        protected TestCellDTO execute(TestCellUpdateParams opData) throws TeamRepositoryException {
          cell.setConfig(getTestEnvironmentHandle(opData.testEnvironmentId));
          cell.setDescription(opData.description);
          // Incoming long description text is rewritten with the flag false; CompleteDTOCreator
          // rewrites on output with true.
          cell.setLongDescription(getService(IMappingContentService.class).
                rewriteContent(opData.longDescription, "UTF-8", false)); //$NON-NLS-1$
          cell.setName(opData.name);
          cell.setOwner(getContribHandle(opData.owner));
          List<CellTopology> topologies = cell.getCellTopologies();
          // Topologies are replaced wholesale: any entry the request leaves out is removed.
          // Example: a cell with three entries updated with two ids keeps just those two.
          topologies.clear();
          topologies.addAll(getTopologyListFromRestParams(opData.topologyResourceIds,
                opData.topologyResourceDescriptionIds, opData.topologyNotes, creator.getRepoService()));
          return creator.convert(rcSvc.saveAndIndex(cell));
        }
      };
      // The process check uses the project area of the stored cell, not one taken from the
      // request.
      return getService(IProcessService.class).execute(cell.getProjectArea(), op, params);
    } finally {
      g_logger.trace(CLAZZ, "postUpdateTestCell", null); //$NON-NLS-1$
    }
  }

  /**
   * Archives a cell by setting its deleted flag to true.
   */
  public void postDeleteTestCell(UuidParameter itemId) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "postDeleteTestCell", null); //$NON-NLS-1$
    try {
      updateTestCellDeletedFlag(itemId.uuid, true);
    } finally {
      g_logger.trace(CLAZZ, "postDeleteTestCell", null); //$NON-NLS-1$
    }
  }

  /**
   * Restores an archived cell by setting its deleted flag back to false.
   */
  public void postRestoreTestCell(UuidParameter itemId) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "postRestoreTestCell", null); //$NON-NLS-1$
    try {
      updateTestCellDeletedFlag(itemId.uuid, false);
    } finally {
      g_logger.trace(CLAZZ, "postRestoreTestCell", null); //$NON-NLS-1$
    }
  }

  /**
   * Summaries of the collections in the project area whose name matches params.name, as
   * forEachWithName supplies them.
   */
  public TestCellSummaryDTO[] getByName(final TestCellByNameParams params) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getByName", null); //$NON-NLS-1$
    try {
      return getDtos(new IResourceCollectionServiceMediator() {
        @Override
        public void execute(IResourceCollectionService rcSvc, AbstractItemCallback<ResourceCollection> callback)
              throws TeamRepositoryException {
          rcSvc.forEachWithName(RestUtils.getProjectAreaHandle(params.projectAreaItemId),
              params.name, callback);
        }
      });
    } finally {
      g_logger.trace(CLAZZ, "getByName", null); //$NON-NLS-1$
    }
  }

  /**
   * Summaries of collections that reference the given test environment; no project area is
   * involved in this lookup.
   */
  public TestCellSummaryDTO[] getByReferencedTestEnvironment(final TestCellByReferencedEnvParams params)
        throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getByReferencedTestEnvironment", null); //$NON-NLS-1$
    try {
      return getDtos(new IResourceCollectionServiceMediator() {
        @Override
        public void execute(IResourceCollectionService rcSvc, AbstractItemCallback<ResourceCollection> callback)
              throws TeamRepositoryException {
          rcSvc.forEachWithReferencedTestEnvironment(
            (AssetConfigurationHandle)ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(params.testEnvId, null),
            callback);
        }
      });
    } finally {
      g_logger.trace(CLAZZ, "getByReferencedTestEnvironment", null); //$NON-NLS-1$
    }
  }

  /**
   * Summaries of every collection that forEachInProjectArea passes to the callback.
   */
  public TestCellSummaryDTO[] getByProjectArea(final TestCellByProjectAreaParams params)
        throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getByProjectArea", null); //$NON-NLS-1$
    try {
      return getDtos(new IResourceCollectionServiceMediator() {
        @Override
        public void execute(IResourceCollectionService rcSvc, AbstractItemCallback<ResourceCollection> callback)
              throws TeamRepositoryException {
          rcSvc.forEachInProjectArea(RestUtils.getProjectAreaHandle(params.projectAreaItemId),
            callback);
        }
      });
    } finally {
      g_logger.trace(CLAZZ, "getByProjectArea", null); //$NON-NLS-1$
    }
  }

  /**
   * Returns full DTOs for non-empty cells none of whose resources has a reservation between
   * params.from and params.to.
   */
  public TestCellDTO[] getByAvailability(TestCellAvailableParams params) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "getByAvailability", null); //$NON-NLS-1$
    try {
      // A given test environment id takes precedence: the project area handle is then left null
      // and params.projectAreaItemId is ignored.
      final AssetConfigurationHandle testEnvHandle =
            params.testEnvId == null ? null : (AssetConfigurationHandle)
              ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(params.testEnvId, null);
      final IProjectAreaHandle projectArea = testEnvHandle == null ? RestUtils.getProjectAreaHandle(
        params.projectAreaItemId) : null;
      final IReservationService resSvc = getService(IReservationService.class);
      final ArrayList<TestCellDTO> dtos = new ArrayList<>();
      final CompleteDTOCreator creator = new CompleteDTOCreator();
      AbstractItemCallback<ResourceCollection> testCellCallback = new AbstractItemCallback<ResourceCollection>() {

        @Override
        public boolean register(ResourceCollection rcItem) throws TeamRepositoryException {
          List<CellTopology> topos = rcItem.getCellTopologies();
          int numTopos = topos.size();
          if (numTopos == 0) {
            // Don't consider "empty" test cells
            return true;
          }

          // Gathers the resource id of every topology entry so that all of them are checked in one
          // reservation query.
          ArrayList<UUID> resourceIds = new ArrayList<>(numTopos);
          for (CellTopology topo : topos) {
            resourceIds.add(topo.getResource().getItemId());
          }

          // A one-element array serves as a flag the inner callback can write, because captured
          // local variables must be effectively final.
          final boolean[] hasReservations = { false };
          AbstractItemCallback<Reservation> availCallback = new AbstractItemCallback<Reservation>(1) {
            @Override
            public boolean register(Reservation item) throws TeamRepositoryException {
              hasReservations[0] = true;
              // Returns false right after the first reservation is seen, since only whether one
              // exists matters.
              return false;
            }
          };

          resSvc.forEachReservationInWindow(resourceIds.toArray(new UUID[numTopos]),
            params.from, params.to, true, availCallback);
          // Example: a cell with R1 and R2 where R2 has a reservation in the window is left out;
          // if neither has one, the cell is converted and added.
          if (!hasReservations[0]) {
            dtos.add(creator.convert(rcItem));
          }
          return true;
        }
      };

      IResourceCollectionService rcSvc = getService(IResourceCollectionService.class);
      if (testEnvHandle != null) {
        rcSvc.forEachWithReferencedTestEnvironment(testEnvHandle, testCellCallback);
      } else {
        rcSvc.forEachInProjectArea(projectArea, testCellCallback);
      }
      return dtos.toArray(new TestCellDTO[dtos.size()]);
    } finally {
      g_logger.trace(CLAZZ, "getByAvailability", null); //$NON-NLS-1$
    }
  }

  /**
   * Wraps the first reservation failure; it is only created inside the runnable of
   * postReserveResources, so the catch there sees only that case.
   */
  private static final class ReservationRollbackException extends TeamRepositoryException {
    private static final long serialVersionUID = 1L;
    public ReservationRollbackException(Throwable cause) {
      super(cause);
    }
  }

  /**
   * Reserves every resource of the cell for the given window and returns either the new
   * reservation ids or, on failure, the ids of the resources that failed.
   */
  public CellReservationDTO postReserveResources(final TestCellReserveParams params) throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "postReserveResources", null); //$NON-NLS-1$
    CellReservationDTO dto = RestFactory.eINSTANCE.createCellReservationDTO();
    // The flag starts true, meaning the result ids are reservation ids; it flips to false when the
    // ids become failed resource ids instead.
    dto.setIdsAreReservations(true);
    try {
      // A state id is required here, so a request without one fails with IllegalArgumentException,
      // which the catch below does not handle.
      if (params.stateId == null) {
        throw new IllegalArgumentException();
      }
      final ResourceCollectionHandle testCellHandle = (ResourceCollectionHandle)ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(params.itemId, params.stateId);
      final IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
      final IReservationService resSvc = getService(IReservationService.class);
      final ResourceCollection testCell = (ResourceCollection)rSvc.fetchItem(testCellHandle, IRepositoryItemService.COMPLETE);
      // Holds the first failure across loop iterations, since the runnable cannot assign a
      // captured local.
      final ReservationRollbackException[] cachedException = new ReservationRollbackException[1];

      IBucketLockService lockSvc = getService(IBucketLockService.class);
      // The transaction is taken for the cell's project area, with the collection type name and
      // the cell uuid given as the lock keys.
      lockSvc.runInTransactionSWithRetry(new ITransactionRunnable<Object>() {

        @Override
        public Object run() throws TeamRepositoryException {
          for (CellTopology topo : testCell.getCellTopologies()) {
            LabResourceHandle resource = topo.getResource();
            try {
              List<ReservationHandle> reservations = resSvc.reserveGaps(
                resource.getItemId(), null, params.from, params.to, true, false, null, false, null);
              // Once any resource has failed, later successful reservations are no longer
              // recorded, because the ids then mean failures.
              if (dto.isIdsAreReservations()) {
                List<UUID> ids = dto.getResultIds();
                for (ReservationHandle res : reservations) {
                  ids.add(res.getItemId());
                }
              }
            } catch (TeamRepositoryException e) {
              // Only the first failure switches the DTO mode and clears the reservation ids
              // gathered so far; later failures just append their resource id.
              if (cachedException[0] == null) {
                cachedException[0] = new ReservationRollbackException(e);
                dto.setIdsAreReservations(false);
                dto.getResultIds().clear();
              }
              // Example: R1 succeeds with r1, R2 fails, R3 fails: the result ids go [r1], then [],
              // [R2], [R2, R3], and the flag ends false.
              dto.getResultIds().add(resource.getItemId());
            }
          }

          // The exception is thrown only after the loop, so every failing resource is listed
          // before the runnable exits with an error.
          if (cachedException[0] != null) {
            throw cachedException[0];
          }

          return null;
        }

      }, testCell.getProjectArea(), ModeledItemTypes.COLLECTION_ITEM_TYPE.getName(),
        params.itemId.getUuidValue());

      return dto;
    } catch (ReservationRollbackException e) {
      // DO NOT RETHROW - DTO already filled with info for client
      return dto;
    } finally {
      g_logger.trace(CLAZZ, "postReserveResources", null); //$NON-NLS-1$
    }
  }

  /**
   * Searches cells of the project area: by name when one is given, otherwise by listing all of
   * them, and then applies the common search filter.
   */
  public SearchResultDTO getSearchTestCells(final ISearchQueryCommon.SearchQueryParamsCommon params) throws TeamRepositoryException {
    g_logger.traceEntry(CLAZZ, "getSearchTestCells");
    try {
      TestCellSummaryDTO[] allTestCells;

      // A non-empty name uses the name lookup, which has no deleted flag; an empty or null name
      // falls through to the full listing.
      if (params.name != null && params.name.length() > 0) {
        allTestCells = getDtos(new IResourceCollectionServiceMediator() {
          @Override
          public void execute(IResourceCollectionService rcSvc, AbstractItemCallback<ResourceCollection> callback)
                throws TeamRepositoryException {
            rcSvc.forEachWithName(RestUtils.getProjectAreaHandle(params.projectAreaItemId),
                params.name, callback);
          }
        });
      } else {
        ProjectAreaWrapper paWrapper = new ProjectAreaWrapper();
        paWrapper.projectAreaItemId = params.projectAreaItemId;
        // includeArchived is passed as the deleted flag of the full listing.
        allTestCells = getAll(paWrapper, params.includeArchived);
      }

      // The filter step works on the whole summary array, so every matching cell is converted
      // before filtering.
      return ISearchQueryCommon.SearchResultFilter.filter(allTestCells, params);
    } finally {
      g_logger.traceExit(CLAZZ, "getSearchTestCells");
    }
  }


  // Common for archive and restore
  private void updateTestCellDeletedFlag(UUID itemId, final boolean isDeletedValue)
        throws TeamRepositoryException {
    g_logger.trace(CLAZZ, "updateTestCellDeletedFlag", null); //$NON-NLS-1$
    try {
      IRepositoryItemService rSvc = getService(IRepositoryItemService.class);
      // The current state is fetched (null state id) and copied, so the flag change applies to the
      // latest version.
      final ResourceCollection cell = (ResourceCollection)rSvc.fetchItem(
            ModeledItemTypes.COLLECTION_ITEM_TYPE.createItemHandle(itemId, null),
            IRepositoryItemService.COMPLETE).getWorkingCopy();
      // Archive and restore share this operation and its "archive" action; the cell and the new
      // value are captured, so no op data is needed.
      Operation<Object, Object> op = new Operation<Object, Object>(
           "com.ibm.rqm.testcell.save", CELL_DELETE_ACTIONS, "updateTestCellDeletedFlag") { //$NON-NLS-1$
        @Override
        protected Object execute(Object opData) throws TeamRepositoryException {
          cell.setIsDeleted(isDeletedValue);
          getService(IResourceCollectionService.class).saveAndIndex(cell);
          return null;
        }
      };
      // Null is passed as op data, since execute reads only captured values.
      getService(IProcessService.class).execute(cell.getProjectArea(), op, null);
    } finally {
      g_logger.trace(CLAZZ, "updateTestCellDeletedFlag", null); //$NON-NLS-1$
    }
  }

  /**
   * Runs the mediator's iteration with a callback that converts every collection it receives to a
   * summary, in the order given, and keeps going.
   */
  private TestCellSummaryDTO[] getDtos(IResourceCollectionServiceMediator mediator) throws TeamRepositoryException {
    final SummaryDTOCreator creator = new SummaryDTOCreator();
    final ArrayList<TestCellSummaryDTO> dtos = new ArrayList<>();
    AbstractItemCallback<ResourceCollection> callback = new AbstractItemCallback<ResourceCollection>() {
      @Override
      public boolean register(ResourceCollection item) throws TeamRepositoryException {
        dtos.add(creator.convert(item));
        return true;
      }
    };
    // The collection service is looked up once here and handed to the mediator, which picks the
    // query.
    mediator.execute(getService(IResourceCollectionService.class), callback);
    return dtos.toArray(new TestCellSummaryDTO[dtos.size()]);
  }

  /**
   * A null id means no test environment and gives a null handle.
   */
  private static AssetConfigurationHandle getTestEnvironmentHandle(UUID optId) {
    return optId == null ? null : (AssetConfigurationHandle)
                ModeledItemTypes.ASSET_CONFIG_ITEM_TYPE.createItemHandle(optId, null);
  }

  /**
   * A null id means no owner and gives a null handle.
   */
  private static IContributorHandle getContribHandle(UUID optId) {
    return optId == null ? null : (IContributorHandle)
              IContributor.ITEM_TYPE.createItemHandle(optId, null);
  }

  /**
   * Builds topology entries from three parallel arrays; entry i uses resourceIds[i],
   * searchTermIds[i] and notes[i].
   */
  private static ArrayList<CellTopology> getTopologyListFromRestParams(UUID[] resourceIds,
      UUID[] searchTermIds, String[] notes, IRepositoryItemService rSvc) throws TeamRepositoryException {
    int numResourceIds = resourceIds.length;
    // All three arrays must have the same length. Example: two resource ids with two notes but one
    // search term id throws IllegalArgumentException.
    if ((numResourceIds != notes.length) || (numResourceIds != searchTermIds.length)) {
      throw new IllegalArgumentException();
    }

    ArrayList<CellTopology> topologies = new ArrayList<>(numResourceIds);
    for (int i = 0; i < numResourceIds; i++) {
        CellTopology topo = (CellTopology)ModeledItemTypes.TOPOLOGY_HELPER_TYPE.createHelper();
        topo.setNote(notes[i]);
        topo.setResource((LabResourceHandle)ModeledItemTypes.LAB_RESOURCE_ITEM_TYPE.createItemHandle(resourceIds[i], null));
        UUID stId = searchTermIds[i];
        // An id equal to NULL_ID means the entry has no search term.
        if (!NULL_ID.equals(stId)) {
          ISearchTermHandle termHandle = (ISearchTermHandle)ISearchTerm.ITEM_TYPE.createItemHandle(stId, null);
          // A search term id that names no stored item is dropped silently, leaving the entry
          // without a term rather than failing the request.
          if (rSvc.itemExists(termHandle)) {
            topo.setSearchTerm(termHandle);
          }
        }
        topologies.add(topo);
    }
    return topologies;
  }

  /**
   * Lets each read method choose which collections to iterate while getDtos supplies the same
   * collecting callback.
   */
  private interface IResourceCollectionServiceMediator {
    void execute(
        IResourceCollectionService rcSvc,
        AbstractItemCallback<ResourceCollection> callback) throws TeamRepositoryException;
  }

  /**
   * Shared conversion for summary and full DTOs; subclasses only create the DTO and may add fields
   * before the common fields are set.
   */
  private abstract class DTOCreator<T extends TestCellSummaryDTO> {
    /**
     * Looked up when the creator is constructed, so each creator instance reuses one repository
     * service for every conversion.
     */
    protected final IRepositoryItemService m_rSvc = getService(IRepositoryItemService.class);
    /**
     * getNewDTO runs first, then the common fields are filled in; it is final so subclasses cannot
     * change that order.
     */
    public final T convert(ResourceCollection item) throws TeamRepositoryException {
      T dto = getNewDTO(item);
      dto.setExternalId(item.getExternalId());
      NamedCodeDTO itemTypeDTO = RestFactory.eINSTANCE.createNamedCodeDTO();
      final int instanceTypeVal = item.getInstanceType();
      itemTypeDTO.setId(instanceTypeVal);
      itemTypeDTO.setName(IResourceCollectionService.InstanceType.getFromPersistenceId(instanceTypeVal).name());
      dto.setInstanceType(itemTypeDTO);
      dto.setItemId(item.getItemId());
      dto.setName(item.getName());
      dto.setDeleted(item.isIsDeleted());
      // A state id already set by getNewDTO is kept; otherwise the item's own state id is used.
      if (dto.getStateId() == null) {
        dto.setStateId(item.getStateId());
      }
      IAuditableHandle owner = item.getOwner();
      // Only contributors are accepted as owners; a null owner leaves the DTO without one, and any
      // other item type throws IllegalStateException.
      if (owner != null && owner.getItemType() == IContributor.ITEM_TYPE) {
        RtlmContributorDTO ownerDTO = RestFactory.eINSTANCE.createRtlmContributorDTO();
        IContributor ownerItem = (IContributor)m_rSvc.fetchItem(owner, IRepositoryItemService.COMPLETE);
        ownerDTO.setId(ownerItem.getItemId());
        ownerDTO.setName(ownerItem.getName());
        dto.setOwner(ownerDTO);
      } else if (owner != null) {
        // This should never occur since ResourceCollection owner is a contributor
        throw new IllegalStateException("ResourceCollection owned by something other than a contributor."); //$NON-NLS-1$
      }
      dto.setSummary(item.getDescription());
      AssetConfigurationHandle testEnvHandle = item.getConfig();
      if (testEnvHandle != null) {
        AssetConfiguration testEnvItem = null;
        // A configuration that can no longer be found is logged and its id and name are left unset
        // on the DTO.
        try {
          testEnvItem = (AssetConfiguration) m_rSvc.fetchItem(testEnvHandle, IRepositoryItemService.COMPLETE);
        } catch (ItemNotFoundException e) {
          if (g_logger.isEnabled(Level.INFO)) {
            g_logger.info(CLAZZ, "DTOCreator.convert", "TESTCELL_TESTENV_NOT_FOUND_INFO", //$NON-NLS-1$ //$NON-NLS-2$
                    new Object[] { item.getName() });
          }
        }
        if (testEnvItem != null) {
          dto.setTestEnvItemId(testEnvItem.getItemId());
          dto.setTestEnvName(testEnvItem.getName());
        }
      }
      return dto;
    }

    /**
     * Exposed so that callers can fetch items through the same service that the creator uses.
     */
    public final IRepositoryItemService getRepoService() {
      return m_rSvc;
    }

    protected abstract T getNewDTO(ResourceCollection item) throws TeamRepositoryException;
  }

  /**
   * Produces the full DTO: state id, rewritten long description, serialized test environment, and
   * one topology entry per cell topology.
   */
  private final class CompleteDTOCreator extends DTOCreator<TestCellDTO> {
    @Override
    protected TestCellDTO getNewDTO(ResourceCollection item) throws TeamRepositoryException {
      // Runs before the common fields in convert, so every value set here on the state id takes
      // precedence there.
      TestCellDTO outputDTO = RestFactory.eINSTANCE.createTestCellDTO();
      // Sets the state id from resolveStateId; convert's common step keeps this value.
      outputDTO.setStateId(CommonUtils.resolveStateId(item, m_rSvc));
      // The stored long description is rewritten with the flag true before it is returned.
      outputDTO.setLongDescription(getService(IMappingContentService.class)
                     .rewriteContent(item.getLongDescription(), "UTF-8", true)); //$NON-NLS-1$
      AssetConfigurationHandle testEnv = item.getConfig();
        if (testEnv != null) {
          AssetConfiguration testEnvItem = null;
          try {
            testEnvItem = (AssetConfiguration)m_rSvc.fetchItem(testEnv, IRepositoryItemService.COMPLETE);
          } catch (ItemNotFoundException e) {
            if (g_logger.isEnabled(Level.INFO)) {
              g_logger.info(CLAZZ, "CompleteDTOCreator.getNewDTO", //$NON-NLS-1$
                      "TESTCELL_TESTENV_NOT_FOUND_INFO", new Object[] { item.getName() }); //$NON-NLS-1$
            }
          }
          // The serialized configuration and the search term ids are added only when the
          // configuration item was found.
          if (testEnvItem != null) {
            final ISavedConfigurationRestService svc = getService(ISavedConfigurationRestService.class);
            outputDTO.setTestEnv(svc.getJsonSerializedConfig(testEnv));
            List<UUID> searchTermIds = outputDTO.getLabResourceIds();
            for (ISearchTermHandle handle : testEnvItem.getSearchTerms()) {
              searchTermIds.add(handle.getItemId());
            }
          }
        }
        // Every topology entry fetches its lab resource to read the name, so this costs one
        // repository fetch per entry.
        List<CellTopologyDTO> topos = outputDTO.getTopologies();
        for (CellTopology topo : item.getCellTopologies()) {
          CellTopologyDTO topoDTO = RestFactory.eINSTANCE.createCellTopologyDTO();
          topoDTO.setNote(topo.getNote());
          ISearchTermHandle term = topo.getSearchTerm();
          // An entry without a search term leaves the resource description id unset.
          if (term != null) {
            topoDTO.setResourceDescriptionId(term.getItemId());
          }
          LabResourceHandle resource = topo.getResource();
          topoDTO.setResourceId(resource.getItemId());
          LabResource resourceItem = (LabResource)m_rSvc.fetchItem(resource, IRepositoryItemService.COMPLETE);
          topoDTO.setResourceName(resourceItem.getName());
          topos.add(topoDTO);
        }
      return outputDTO;
    }
  }

  /**
   * Summary DTOs get nothing beyond the common fields set in convert.
   */
  private final class SummaryDTOCreator extends DTOCreator<TestCellSummaryDTO> {
    @Override
    protected TestCellSummaryDTO getNewDTO(ResourceCollection item) {
      return RestFactory.eINSTANCE.createTestCellSummaryDTO();
    }
  }
}
