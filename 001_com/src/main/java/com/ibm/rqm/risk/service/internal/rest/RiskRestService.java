/*
 * Serves risk data over REST. It fetches risks by item and state, builds unsaved risks from a
 * project's default profile, scores individual and aggregate assessments, records community
 * rankings and saves posted risks. A post flows through postRisk, which fetches or creates the
 * risk, then postSystemRisk, which reconciles its assessments with the posted values. A community
 * rating is added next, then the risk is saved and riskToDTO converts the result. Each method
 * looks up the services it needs through getService on every call. The only state the instance
 * holds is the static tracer.
 */
package com.ibm.rqm.risk.service.internal.rest;

import com.ibm.logging.icl.Level;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.rest.doc.transaction.TransactionItem;
import com.ibm.rqm.common.service.save.ITransactionStatus;
import com.ibm.rqm.common.service.save.TransactionStatus;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.risk.common.ICommunityRisk;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskAssessment;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.IRiskFactorHandle;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.IRiskProfile;
import com.ibm.rqm.risk.common.ISystemRisk;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.risk.common.service.IRiskService.RiskFactorValue;
import com.ibm.rqm.risk.common.service.rest.IRiskProfileRestService;
import com.ibm.rqm.risk.common.service.rest.IRiskProfileRestService.ParametersGetRiskProfile;
import com.ibm.rqm.risk.common.service.rest.IRiskRestService;
import com.ibm.rqm.risk.common.web.rest.dto.CommunityRiskDTO;
import com.ibm.rqm.risk.common.web.rest.dto.RestFactory;
import com.ibm.rqm.risk.common.web.rest.dto.RiskDTO;
import com.ibm.rqm.risk.service.internal.RiskConstants;
import com.ibm.rqm.service.util.StaleDataUtil;
import com.ibm.team.links.common.IReference;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.StaleDataException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EObject;

/**
 * Besides the REST reads and posts, the save method lets a transaction framework persist a risk by
 * routing through postRiskDTO.
 */
public class RiskRestService extends AbstractService implements IRiskRestService {

    /**
     * Only getRisk emits entry, exit and parameter traces through this tracer.
     */
    private final static ITracer logger = RlmTracer.getTracer("com.ibm.rqm.risk.service"); //$NON-NLS-1$
    private final static Class<RiskRestService> CLAZZ = RiskRestService.class;

    public RiskRestService() {
    }

    public IRisk getRisk(ParametersGetRisk params) throws TeamRepositoryException {
        logger.traceEntry(CLAZZ, "getRisk"); //$NON-NLS-1$

        // The parameter string is built only when FINEST tracing is on, so normal calls skip the
        // formatting cost.
        if (logger.isEnabled(Level.FINEST)) {
            logger.trace(CLAZZ, "getRisk", Util.paramsToString(new Object[] { params })); //$NON-NLS-1$
        }

        // A set stateId fetches that exact state, otherwise the current state is fetched; an unset
        // itemId makes internalGetRisk throw.
        IRisk risk = internalGetRisk(params.itemId, params.stateId);

        logger.traceExit(CLAZZ, "getRisk"); //$NON-NLS-1$

        return risk;
    }

    /**
     * Picks one of three cases: a set itemId fetches the stored risk; otherwise processArea and
     * artifactType are both required, checked in that order, and a risk is built from the default
     * profile. riskToDTO leaves item and state ids empty for a risk that is still new.
     */
    public RiskDTO getRiskDTO(ParametersGetRisk params) throws TeamRepositoryException {
        IRisk risk = null;

        if (RestUtils.isParameterSet(params.itemId)) {
            risk = getRisk(params);
        } else if (!RestUtils.isParameterSet(params.processArea)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Risk_MissingParameter", new Object[] { "processArea" })); //$NON-NLS-1$ //$NON-NLS-2$
        } else if (!RestUtils.isParameterSet(params.artifactType)) {
            throw new TeamRepositoryException(
                    Messages.getClientString("Risk_MissingParameter", new Object[] { "artifactType" })); //$NON-NLS-1$//$NON-NLS-2$
        } else {
            // processArea is parsed as a UUID string, and the null state id makes the handle refer
            // to the project area's current state.
            IProjectAreaHandle project = (IProjectAreaHandle)IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(params.processArea), null);

            risk = ((IRiskService)this.getService(IRiskService.class)).createRiskFromDefaultProfile(project, params.artifactType, params.artifactWeight);
        }

        return riskToDTO(risk);
    }

    public Integer getCalculateIndividualRisk(ParamsCalculateIndividual params) throws TeamRepositoryException {
        // The assessment is a transient helper filled only from the parameters that are set, so
        // any unset field keeps the helper's default.
        IRiskAssessment assess = (IRiskAssessment)IRiskAssessment.HELPER_TYPE.createHelper();

        if (RestUtils.isParameterSet(params.impact)) {
            assess.setCost(params.impact);
        }

        if (RestUtils.isParameterSet(params.currentImpact)) {
            assess.setCurrentImpact(params.currentImpact);
        }

        if (RestUtils.isParameterSet(params.importance)) {
            assess.setWeight(params.importance);
        }

        if (RestUtils.isParameterSet(params.likelihood)) {
            assess.setLikelihood(params.likelihood);
        }

        // A dynamic risk takes its level values positionally, from very high down to very low. For
        // example ["a","b"] sets only veryHigh and high, and entries past the fifth are ignored. A
        // missing array throws instead of scoring.
        if (Util.isDynamicRisk(assess)) {
            String[] dynVals = params.dynamicRiskValues;

            if (RestUtils.isParameterSet(dynVals)) {
                int len = dynVals.length;

                if (len >= 1) {
                    assess.setVeryHigh(dynVals[0]);
                }

                if (len >= 2) {
                    assess.setHigh(dynVals[1]);
                }

                if (len >= 3) {
                    assess.setMedium(dynVals[2]);
                }

                if (len >= 4) {
                    assess.setLow(dynVals[3]);
                }

                if (len >= 5) {
                    assess.setVeryLow(dynVals[4]);
                }
            } else {
                throw new TeamRepositoryException(Messages.getClientString("Risk_MissingParameter", //$NON-NLS-1$
                        new Object[] { "dynamicRiskValues" })); //$NON-NLS-1$
            }
        }

        int score = ((IRiskService)this.getService(IRiskService.class)).calculateIndividualRisk(assess, params.artifactWeight);

        return score;
    }

    /**
     * When the JSON parses to null or to no values, the result is the NOT_RATED integer rather
     * than a computed level. Otherwise the level comes from a system risk built from the factors
     * and the artifact weight.
     */
    public Integer getCalculateAggregateRisk(ParamsCalculateAggregate params) throws TeamRepositoryException {
        IRiskService riskSvc = ((IRiskService)this.getService(IRiskService.class));

        RiskFactorValue[] values = Util.measurementsFromJSONAsArray(params.assessmentsJSON);
        int score = RiskConstants.Assessment.NOT_RATED.intVal();

        if (values != null && values.length > 0) {
            ISystemRisk systemRisk = riskSvc.createSystemRiskByFactors(values, params.artifactWeight);
            score = systemRisk.getRiskLevel();
        }

        return score;
    }

    /**
     * Read-only lookup: nothing is created and no working copy is made, so an unset itemId throws.
     */
    private IRisk internalGetRisk(UUID itemId, UUID stateId) throws TeamRepositoryException {
        return internalGetRisk(itemId, stateId, false, false);
    }

    /**
     * With createIfNecessary, an unset itemId yields a fresh unsaved item rather than an error.
     * With workingCopy, a fetched risk is returned as a working copy for callers that will modify
     * it.
     */
    private IRisk internalGetRisk(UUID itemId, UUID stateId, boolean createIfNecessary, boolean workingCopy) throws TeamRepositoryException {
        IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        IRisk risk = null;

        if (!RestUtils.isParameterSet(itemId)) {
            if (!createIfNecessary) {
                throw new TeamRepositoryException(
                        Messages.getClientString("Risk_MissingParameter", new Object[] { "itemId" })); //$NON-NLS-1$//$NON-NLS-2$
            }

            risk = (IRisk)IRisk.ITEM_TYPE.createItem();
        } else {
            if (RestUtils.isParameterSet(stateId)) {
                IRiskHandle handle = (IRiskHandle)IRisk.ITEM_TYPE.createItemHandle(itemId, stateId);
                risk = (IRisk)itemSvc.fetchState(handle, IRepositoryItemService.COMPLETE);
            } else {
                IRiskHandle handle = (IRiskHandle)IRisk.ITEM_TYPE.createItemHandle(itemId, null);
                risk = (IRisk)itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
            }

            if (workingCopy) {
                risk = (IRisk)risk.getWorkingCopy();
            }
        }

        return risk;
    }

    /**
     * Has two modes. When the risk has no calculated risk yet, one is built and attached. It comes
     * from the posted JSON factors when present, otherwise from the default profile with weight 0,
     * and the method returns early. Otherwise the existing assessments are reconciled with the
     * posted values and then recalculated.
     */
    private void postSystemRisk(IRisk workingCopy, ParamsPostRisk params) throws TeamRepositoryException {
        IRiskService riskSvc = ((IRiskService)this.getService(IRiskService.class));

        ISystemRisk systemRisk = workingCopy.getCalculatedRisk();

        if (systemRisk == null) {
            if (RestUtils.isParameterSet(params.assessmentsJSON)) {
                List<RiskFactorValue> values = Util.measurementsFromJSON(params.assessmentsJSON);
                systemRisk = riskSvc.createSystemRiskByFactors(values.toArray(new RiskFactorValue[values.size()]), params.artifactWeight);

            } else {
                // The profile is null when none is found or the lookup failed; it is passed on to
                // createSystemRisk as is.
                IRiskProfile profile = getDefaultRiskProfile(params.artifactType, params.processArea);

                systemRisk = riskSvc.createSystemRisk(profile, 0);
            }

            workingCopy.setCalculatedRisk(systemRisk);

            return;
        }

        // In this branch the JSON is parsed unconditionally, since the posted values define the
        // complete set of assessments to keep.
        List<RiskFactorValue> values = Util.measurementsFromJSON(params.assessmentsJSON);

        // Filter out removed measurements
        Iterator<IRiskAssessment> it = systemRisk.getAssessments().iterator();
        // The iterator's own remove is used so that deleting during the loop does not throw
        // ConcurrentModificationException. Each assessment whose factor id is absent from the
        // posted values is dropped.
        while (it.hasNext()) {
            IRiskFactorHandle handle = it.next().getRiskFactor();

            String factorItemId = handle.getItemId().getUuidValue();
            RiskFactorValue param = findRiskFactorValue(values, factorItemId);

            if (param == null) {
                it.remove();
            }
        }

        // Add new measurements
        List<IRiskAssessment> measurements = systemRisk.getAssessments();

        // Each posted value updates its matching assessment, or a new assessment pointing at that
        // factor's current state is appended first. Example: existing A and B with posted B and C
        // leaves A removed, B updated and C added.
        for (RiskFactorValue value : values) {
            IRiskAssessment msmt = findRiskAssessment(measurements, value.riskFactorItemId.getUuidValue());

            if (msmt == null) {
                // Add new one
                msmt = (IRiskAssessment)IRiskAssessment.HELPER_TYPE.createHelper();
                msmt.setRiskFactor((IRiskFactorHandle)IRiskFactor.ITEM_TYPE.createItemHandle(value.riskFactorItemId, null));
                measurements.add(msmt);
            }

            riskSvc.updateRiskMeasurement(msmt, value, params.artifactWeight);
        }

        // Sort measurements by their position in the posted values to force the display order
        final List<RiskFactorValue> f_values = values;
        // Orders assessments by the position of their factor in the posted list. After the removal
        // and addition loops every assessment has a matching value, so each lookup finds an index.
        // Continuing the example, posting C then B yields the order C, B.
        Comparator<IRiskAssessment> orderComparator = new Comparator<IRiskAssessment>() {

            @Override
            public int compare(IRiskAssessment rm1, IRiskAssessment rm2) {
                Integer idx1 = new Integer(findIndex(f_values, rm1.getRiskFactor()));
                Integer idx2 = new Integer(findIndex(f_values, rm2.getRiskFactor()));

                return idx1.compareTo(idx2);
            }

            // Linear search comparing UUID strings; with duplicate factor ids in the posted list,
            // the first position wins.
            private int findIndex(List<RiskFactorValue> measurements, IRiskFactorHandle handle) {
                for (int i = 0; i < measurements.size(); i++) {
                    String riskFactorItemId = handle.getItemId().getUuidValue();

                    if (riskFactorItemId.equals(measurements.get(i).riskFactorItemId.getUuidValue())) {
                        return i;
                    }
                }

                return -1;
            }
        };

        // The sort works in place on the system risk's own list, so the order is set before
        // updateSystemRisk recalculates the levels.
        Collections.sort(systemRisk.getAssessments(), orderComparator);
        systemRisk = riskSvc.updateSystemRisk(systemRisk, params.artifactWeight);
    }

    /**
     * Returns the first value whose factor id matches, or null. Called once per assessment, so
     * reconciliation grows with the product of the two list sizes.
     */
    private RiskFactorValue findRiskFactorValue(List<RiskFactorValue> measurements, String riskFactorItemId) {
        for (RiskFactorValue msmt : measurements) {
            if (riskFactorItemId.equals(msmt.riskFactorItemId.getUuidValue()))
                return msmt;
        }

        return null;
    }

    /**
     * Same matching rule as findRiskFactorValue, but searching the assessments by their factor
     * handle's id.
     */
    private IRiskAssessment findRiskAssessment(List<IRiskAssessment> measurements, String riskFactorItemId) {
        for (IRiskAssessment measurement : measurements) {
            if (riskFactorItemId.equals(measurement.getRiskFactor().getItemId().getUuidValue()))
                return measurement;
        }

        return null;
    }

    public CommunityRiskDTO postMyRankingDTO(ParamsPostMyRanking params) throws TeamRepositoryException {
        // The ranking is applied to an unsaved risk, so only its community risk is converted,
        // using the calling user as context.
        ICommunityRisk communityRisk = postMyRanking(params).getCommunityRisk();

        return Util.communityRiskToDTO((IRepositoryItemService)this.getService(IRepositoryItemService.class), this.getAuthenticatedContributor(),
                communityRisk);
    }

    /**
     * Uses a working copy of the stored current state when riskItemId is set, otherwise a new risk
     * from the risk service. The rating is applied with the flag true, whereas postRisk passes
     * false.
     */
    public IRisk postMyRanking(ParamsPostMyRanking params) throws TeamRepositoryException {
        IRiskService riskSvc = (IRiskService)this.getService(IRiskService.class);

        IRisk risk = null;

        if (RestUtils.isParameterSet(params.riskItemId)) {
            IRiskHandle handle = (IRiskHandle)IRisk.ITEM_TYPE.createItemHandle(params.riskItemId, null);
            risk = (IRisk)((IRepositoryItemService)this.getService(IRepositoryItemService.class)).fetchItem(handle, IRepositoryItemService.COMPLETE)
                    .getWorkingCopy();
        } else {
            risk = riskSvc.createRisk(false);
        }

        risk = ((IRiskService)this.getService(IRiskService.class)).addCommunityRating(risk, params.ranking, params.comment, true);

        // don't save, this API only needs to return and item Handle or communityRisk

        return risk;
    }

    /* custom saver */
    @Override
    public ITransactionStatus save(TransactionItem item, ParamsPostRisk wrapper) throws TeamRepositoryException {
        // Runs the full post-and-save path, then reports the saved item and state ids from the
        // DTO. Both are present because a saved risk is no longer new.
        RiskDTO result = postRiskDTO(wrapper);
        return new TransactionStatus(Status.OK_STATUS, UUID.valueOf(result.getItemId()), UUID.valueOf(result.getStateId()), (EObject)result);

    }

    /* not Supported */
    public void linkAdded(IReference source) throws TeamRepositoryException {
    }

    /* not Supported */
    public void archiveFollowUp(IItemHandle itemHandle) throws TeamRepositoryException {
        throw new TeamRepositoryException("archiveFollowUp Not Supported");

    }

    /* end - custom saver */

    /* Backdoor calls to save a risk */
    public RiskDTO postRiskDTO(ParamsPostRisk params) throws TeamRepositoryException {
        return riskToDTO(postRisk(params));
    }

    /**
     * An unset itemId creates a new risk. A set itemId also requires stateId, so the changes apply
     * to the exact state the client read and become a working copy. System risk reconciliation
     * runs before the community rating and the save.
     */
    public IRisk postRisk(ParamsPostRisk params) throws TeamRepositoryException {
        IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        IRisk risk = null;

        if (!RestUtils.isParameterSet(params.itemId)) {
            risk = (IRisk)IRisk.ITEM_TYPE.createItem();
        } else {
            if (!RestUtils.isParameterSet(params.stateId)) {
                throw new TeamRepositoryException(Messages.getClientString("Risk_MissingParameter", new Object[] { "stateId" })); //$NON-NLS-1$ //$NON-NLS-2$
            }

            IRiskHandle hdl = (IRiskHandle)IRisk.ITEM_TYPE.createItemHandle(UUID.valueOf(params.itemId), UUID.valueOf(params.stateId));
            risk = (IRisk)itemSvc.fetchState(hdl, IRepositoryItemService.COMPLETE);
            risk = (IRisk)risk.getWorkingCopy();
        }

        postSystemRisk(risk, params);
        risk = ((IRiskService)this.getService(IRiskService.class)).addCommunityRating(risk, params.ranking, params.comment, false);

        try {
            risk = (IRisk)TransactionUtils.saveItem(itemSvc, risk);
        } catch (StaleDataException e) {
            // A stale-data conflict from the save is passed to StaleDataUtil for the risk item
            // type, rather than propagating directly.
            StaleDataUtil.process(IRisk.ITEM_TYPE, e, itemSvc);
        }

        return risk;
    }

    /* end backdoor */

    private RiskDTO riskToDTO(IRisk risk) throws TeamRepositoryException {
        // A null risk maps to a null DTO, which covers getRiskDTO when the service returns no
        // risk.
        if (risk == null)
            return null;

        IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        RiskDTO dto = RestFactory.eINSTANCE.createRiskDTO();

        // New items have no persisted identity yet, so their ids are left unset.
        if (!risk.isNewItem()) {
            dto.setItemId(risk.getItemId().getUuidValue());
            dto.setStateId(risk.getStateId().getUuidValue());
        }
        // The community risk is converted relative to the authenticated contributor, and the
        // calculated system risk is converted alongside it.
        dto.setCommunityRisk(Util.communityRiskToDTO(itemSvc, this.getAuthenticatedContributor(), risk.getCommunityRisk()));
        dto.setSystemRisk(Util.systemRiskToDTO(itemSvc, risk.getCalculatedRisk()));

        return dto;
    }

    /**
     * Asks the profile REST service for default profiles only and takes the first one returned. A
     * fetch error is logged as a warning and yields null instead of propagating to the caller.
     */
    private IRiskProfile getDefaultRiskProfile(String artifactType, String processAreaUUID) {
        ParametersGetRiskProfile params = new ParametersGetRiskProfile();
        params.artifactType = artifactType;
        params.processArea = processAreaUUID;
        params.defaultProfileOnly = true;

        IRiskProfile profile = null;

        try {
            IRiskProfile[] profiles = ((IRiskProfileRestService)this.getService(IRiskProfileRestService.class)).getRiskProfiles(params);

            if (profiles != null && profiles.length > 0) {
                profile = profiles[0];
            }
        } catch (TeamRepositoryException e) {
            this.getLog().warn(
                    Messages.getClientString("Risk_ErrorFetchDefaultProfile", new Object[] { params.artifactType, params.processArea }), //$NON-NLS-1$
                    e);
            profile = null;
        }

        return profile;
    }

}
