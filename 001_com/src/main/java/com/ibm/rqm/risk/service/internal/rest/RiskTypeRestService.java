/*
 * Serves REST requests that read and change risk types and their risk factors within a project
 * area. Reads go through toTypeDTO, which fetches each factor a type references and filters it by
 * archive or purge state and by artifact type. findRiskTypeById uses getAllItemsForPages to gather
 * query results across pages. Writes fetch or create an item, change its working copy and save it
 * at the end: postRiskType replaces a type's factors from a JSON array, postRiskFactors appends
 * factors to several types, and postDeleteRiskFactors archives factors. Methods that take a
 * process area turn its UUID string into a handle through createProjectAreaHandle, and
 * collaborating services are looked up through getService on each call.
 */
package com.ibm.rqm.risk.service.internal.rest;

import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.IRiskFactorHandle;
import com.ibm.rqm.risk.common.IRiskType;
import com.ibm.rqm.risk.common.model.query.BaseRiskTypeQueryModel;
import com.ibm.rqm.risk.common.service.IRiskFactorService;
import com.ibm.rqm.risk.common.service.IRiskProfileService;
import com.ibm.rqm.risk.common.service.IRiskTypeService;
import com.ibm.rqm.risk.common.service.rest.IRiskTypeRestService;
import com.ibm.rqm.risk.common.web.rest.dto.RestFactory;
import com.ibm.rqm.risk.common.web.rest.dto.RiskFactorDTO;
import com.ibm.rqm.risk.common.web.rest.dto.RiskTypeDTO;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RiskTypeRestService extends AbstractService implements IRiskTypeRestService
{
    @Override
    public RiskTypeDTO[] getAllRiskTypeDTOs(ParamsGetRiskTypes params) throws TeamRepositoryException {
        // The handle is built from the UUID string alone; no project area is fetched here.
        IProjectAreaHandle projectArea = createProjectAreaHandle(params.processArea);

        IRiskType[] riskTypes = getRiskTypeService().findAllRiskTypes(projectArea);
        // A null or empty result yields an empty array, so callers never get null from this
        // method.
        if (riskTypes != null && riskTypes.length != 0) {
            RiskTypeDTO[] typeDTOs = new RiskTypeDTO[riskTypes.length];
            for (int i = 0; i < riskTypes.length; i++) {
                // Every type is converted with the same filter flags; toTypeDTO decides which
                // archived, purged and artifact-specific factors are dropped.
                typeDTOs[i] = toTypeDTO(riskTypes[i], params.artifactType, params.includeArchived, params.isArchived, params.isPurged);
            }
            return typeDTOs;
        }

        return new RiskTypeDTO[0];
    }

    @Override
    public RiskTypeDTO postRiskType(ParametersPostRiskType params) throws TeamRepositoryException {
        IProjectAreaHandle projectArea = createProjectAreaHandle(params.processArea);

        IRiskType riskType = null;
        // An id selects an update of an existing type, otherwise a name selects creation; with
        // neither set, riskType stays null and the method returns null without saving anything.
        if (RestUtils.isParameterSet(params.id)) {
            // The id is the numeric id, not the item UUID; Integer.parseInt throws
            // NumberFormatException for non-numeric text.
            riskType = findRiskTypeById(Integer.parseInt(params.id));
            if (riskType == null)
                return null;

            // Changes are made on a working copy, which is what save receives at the end.
            riskType = (IRiskType) riskType.getWorkingCopy();
            // Clearing the list and deleting the project's matching factors means the JSON below
            // replaces the type's factors completely rather than adding to them.
            riskType.getRiskFactors().clear();

            // remove associated risk factors
            IRiskFactor[] riskFactors = getRiskFactorService().findAllRiskFactors(projectArea);
            for (IRiskFactor riskFactor : riskFactors) {
                // Factors point to their type by name string, so every factor in the project whose
                // type name equals this type's name is deleted, whether or not it was in the
                // cleared list.
                if (riskFactor.getRiskType().equals(riskType.getName())) {
                    getRiskFactorService().deleteRiskFactor((IRiskFactorHandle) riskFactor.getItemHandle());
                }
            }
        } else if (RestUtils.isParameterSet(params.name)) {
            // Check the uniqueness of the name
            IRiskType[] riskTypes = getRiskTypeService().findAllRiskTypes(projectArea);
            // Names are compared exactly, case included, against every type in the project; a
            // match is logged and rejected with an exception before anything is created.
            for (IRiskType type : riskTypes) {
                if (type.getName().equals(params.name)) {
                    String errorMsg = "Cannot create new risk type named \'" + params.name + "\', the name has been used.";
                    getLog().warn(errorMsg);
                    throw new TeamRepositoryException(errorMsg);
                }
            }
            riskType = getRiskTypeService().createRiskType(params.name, projectArea);
            riskType = (IRiskType) riskType.getWorkingCopy();
        }

        if (riskType != null) {
            // Create transient risk factor items
            if (RestUtils.isParameterSet(params.riskFactorsJsonString)) {
                JSONArray jsonArray = null;
                try {
                    // The JSON is expected to be an array of objects with "key", "name" and
                    // "description" strings; an IOException while reading is logged and rethrown
                    // as a TeamRepositoryException.
                    jsonArray = JSONArray.parse(new StringReader(params.riskFactorsJsonString));
                } catch (IOException e) {
                    getLog().warn("Error occurs parsing json string in risk type post.", e);
                    throw new TeamRepositoryException(e);
                }
                for (Object object : jsonArray) {
                    // Each element is cast to JSONObject and its fields to String, so any other
                    // shape raises ClassCastException.
                    JSONObject fp = (JSONObject) object;

                    String fkey = (String) fp.get("key");
                    String fname = (String) fp.get("name");
                    String fdescription = (String) fp.get("description");
                    // New factors are tied to the type by its name, matching the name comparison
                    // used when old factors are deleted.
                    IRiskFactor riskFactor = getRiskFactorService().createRiskFactor(fkey, fname, riskType.getName(), fdescription, projectArea);
                    riskType.getRiskFactors().add(riskFactor.getItemHandle());
                }
            }
            this.getRiskTypeService().save(riskType);
            // With no artifact type and all flags false, the returned DTO leaves out archived
            // factors and any factor keyed testCaseWeight or testSuiteWeight.
            return toTypeDTO(riskType, null, false, false, false);
        }

        return null;
    }

    /**
     * Adds one factor per index, reading params.riskTypeItemIds, params.names and
     * params.descriptions in parallel, so names and descriptions need at least as many entries as
     * riskTypeItemIds.
     */
    public RiskFactorDTO[] postRiskFactors(ParametersPostRiskFactor params) throws TeamRepositoryException {
        List<RiskFactorDTO> factors = new ArrayList<>();
        IProjectAreaHandle projectArea = createProjectAreaHandle(params.processArea);
        IPermissionService permissionSvc = getService(IPermissionService.class);
        // Project-area admin rights are asserted before any item is fetched or created.
        permissionSvc.assertProjectAreaAdmin(projectArea, null);

        // Caches one working copy per type item id, so several factors for the same type collect
        // on a single copy that is saved once.
        Map<String, IRiskType> map = new HashMap<>();
        IRepositoryItemService itemSvc = getItemService();
        for (int i = 0; i < params.riskTypeItemIds.length; i++) {
            String riskTypeItemId = params.riskTypeItemIds[i];
            IRiskType riskType = (IRiskType) map.get(riskTypeItemId);
            if (riskType == null) {
                IItemHandle riskTypeHandle = (IItemHandle) IRiskType.ITEM_TYPE.createItemHandle(UUID.valueOf(riskTypeItemId), null);
                riskType = (IRiskType) itemSvc.fetchItem(riskTypeHandle, null).getWorkingCopy();
                map.put(riskTypeItemId, riskType);
            }
            // Factors created here get an empty key, so toTypeDTO never treats them as the
            // testCaseWeight or testSuiteWeight factors.
            IRiskFactor riskFactor = getRiskFactorService().createRiskFactor("", params.names[i], riskType.getName(), params.descriptions[i], projectArea);
            riskType.getRiskFactors().add(riskFactor);
            factors.add(Util.riskFactorToDTO(itemSvc, riskFactor));
        }

        // Saving happens only after all factors are created, with one save per distinct type.
        for (String riskTypeItemId : map.keySet()) {
            getItemService().saveItemInTxn(map.get(riskTypeItemId));
        }
        // DTOs come back in the same order as the input ids.
        return (RiskFactorDTO[]) factors.toArray(new RiskFactorDTO[factors.size()]);
    }

    /**
     * Deletion is a soft delete: each factor is marked archived and saved, so it still appears in
     * toTypeDTO when archived factors are requested.
     */
    public void postDeleteRiskFactors(ParametersPostDeleteRiskFactor params) throws TeamRepositoryException {
        for (String factorItemId : params.factorItemIds) {
            IItemHandle handle = (IItemHandle) IRiskFactor.ITEM_TYPE.createItemHandle(UUID.valueOf(factorItemId), null);
            IRiskFactor factor = (IRiskFactor) getItemService().fetchItem(handle, null).getWorkingCopy();
            // Admin rights are checked against each factor's own project area, so ids from
            // different projects each need their own permission.
            getService(IPermissionService.class).assertProjectAreaAdmin(factor.getProjectArea(), null);

            IRiskProfileService service = (IRiskProfileService) getService(IRiskProfileService.class);
            // The factor's item id is passed to the profile service; if it reports a risk profile
            // link, a localized error naming the factor is thrown and that factor is not archived.
            if (service.isRiskTypeInAnyRiskProfile(factor.getItemId()))
                throw new TeamRepositoryException(Messages.getClientString("Risk_ErrorDeletingFactorAssociatedToRiskProfile", new Object[] {
                        factor.getName()
                }));

            factor.setArchived(true);
            getItemService().saveItemInTxn(factor);
        }
    }

    /**
     * Builds a DTO with id, item UUID and name, then fetches each referenced factor and keeps it
     * only if it passes both the state filter and the artifact-type filter below.
     */
    private RiskTypeDTO toTypeDTO(IRiskType riskType, String artifactType, boolean includeArchived,
            boolean isArchived, boolean isPurged) throws TeamRepositoryException {
        RiskTypeDTO dto = RestFactory.eINSTANCE.createRiskTypeDTO();
        dto.setId(riskType.getId());
        dto.setItemId(riskType.getItemId().getUuidValue());
        dto.setName(riskType.getName());
        IRepositoryItemService itemSvc = getItemService();
        for (IItemHandle handle : riskType.getRiskFactors()) {
            IRiskFactor riskFactor = (IRiskFactor) itemSvc.fetchItem(handle, null);

            // Purged
            if (isPurged) {
                // State filter: isPurged keeps only purged factors; otherwise isArchived keeps
                // only archived, non-purged ones; otherwise archived factors are dropped unless
                // includeArchived is true. Example: with all three flags false, an archived factor
                // is dropped and an active one kept.
                if (!riskFactor.isPurged()) {
                    continue;
                }
            } else { // Archive
                if (isArchived) {
                    if (riskFactor.isPurged() || !riskFactor.isArchived()) {
                        continue;
                    }
                } else {
                    if (!includeArchived && riskFactor.isArchived()) {
                        continue;
                    }
                }
            }

            // Key filter, case-insensitive: a testCaseWeight factor is kept only for the TestCase
            // artifact type, a testSuiteWeight factor only for TestSuite, and any other key
            // always. With artifactType TestSuite, testCaseWeight is skipped and testSuiteWeight
            // kept; with a null artifactType both are skipped.
            if (riskFactor.getKey().equalsIgnoreCase("testCaseWeight")) {
                if (artifactType != null && artifactType.equalsIgnoreCase("com.ibm.rqm.planning.TestCase")) {
                    dto.getRiskFactors().add(Util.riskFactorToDTO(itemSvc, riskFactor));
                }
            } else if (riskFactor.getKey().equalsIgnoreCase("testSuiteWeight")) {
                if (artifactType != null && artifactType.equalsIgnoreCase("com.ibm.rqm.planning.TestSuite")) {
                    dto.getRiskFactors().add(Util.riskFactorToDTO(itemSvc, riskFactor));
                }
            } else {
                dto.getRiskFactors().add(Util.riskFactorToDTO(itemSvc, riskFactor));
            }
        }

        return dto;
    }

    /**
     * Collects complete items from the given page and every following page into one list, in page
     * order.
     */
    protected List<IItem> getAllItemsForPages(IItemQueryPage page) throws TeamRepositoryException {
        // Capacity is sized from the page's reported result size.
        List<IItem> results = new ArrayList<IItem>(page.getResultSize());

        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IQueryService qSvc = (IQueryService) getService(IQueryService.class);

        while (true) {
            IItem[] items = rSvc.fetchItems(page.handlesAsArray(), IRepositoryItemService.COMPLETE);
            for (IItem item : items) {
                results.add(item);
            }
            if (!page.hasNext()) {
                break;
            }

            // Later pages are requested with Integer.MAX_VALUE as page size, so the remaining
            // results usually arrive in a single further fetch.
            page = (IItemQueryPage) qSvc.fetchPage(page.getToken(), page.getNextStartPosition(), Integer.MAX_VALUE);
        }

        return results;
    }

    /**
     * Services are looked up anew on every call instead of being held in fields.
     */
    private IRiskTypeService getRiskTypeService() {
        return (IRiskTypeService) getService(IRiskTypeService.class);
    }

    private IRiskFactorService getRiskFactorService() {
        return (IRiskFactorService) getService(IRiskFactorService.class);
    }

    private IQueryService getQueryService() {
        return (IQueryService) getService(IQueryService.class);
    }

    protected IRepositoryItemService getItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }

    private IRiskType findRiskTypeById(int id) throws TeamRepositoryException {
        // Queries risk types whose id equals the given integer, bound as the query's single
        // integer argument.
        BaseRiskTypeQueryModel.RiskTypeQueryModel model = BaseRiskTypeQueryModel.RiskTypeQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(model);
        IPredicate predicate = model.id()._eq(query.newIntegerArg());
        query.filter(predicate);
        // Page size 1 limits only the first page; getAllItemsForPages still follows any further
        // pages, and only the first item is returned, or null when nothing matches.
        IItemQueryPage page = getQueryService().queryItems(query, new Object[] {
                Integer.valueOf(id)
        }, 1);
        List<IItem> results = getAllItemsForPages(page);
        if (results != null && results.size() > 0) {
            return (IRiskType) results.get(0);
        }
        return null;
    }

    /**
     * Only a handle with no cached state is created; nothing is fetched, so an unknown project
     * UUID is not detected here.
     */
    public static IProjectAreaHandle createProjectAreaHandle(String processAreaUUID) throws TeamRepositoryException {
        return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaUUID),
                null);
    }
}
