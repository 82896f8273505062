/*
 * Builds and maintains risk items that pair a calculated system risk, scored from risk-factor
 * assessments, with a community risk tallied from users' ratings. New system risks are seeded
 * either from a risk profile's measurements or from caller-supplied factor values.
 * calculateIndividualRisk scores each assessment, and calculateAggregateRisk combines those scores
 * into a weight-averaged level stored on the system risk. Community ratings update per-bucket
 * counts and a weighted average level. Items are fetched, saved and deleted through repository
 * services obtained from getService, and the two methods taking a saveItem flag persist only when
 * it is true.
 */
package com.ibm.rqm.risk.service.internal;

import com.ibm.logging.icl.Level;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.risk.common.ICommunityRisk;
import com.ibm.rqm.risk.common.IIndividualRisk;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskAssessment;
import com.ibm.rqm.risk.common.IRiskComment;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.IRiskProfile;
import com.ibm.rqm.risk.common.IRiskProfileHandle;
import com.ibm.rqm.risk.common.ISystemRisk;
import com.ibm.rqm.risk.common.service.IRiskFactorService;
import com.ibm.rqm.risk.common.service.IRiskProfileService;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.risk.service.internal.rest.Util;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.IConfigurationAwareRepositoryItemService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.List;

/**
 * Service for managing Risk helpers.
 */
@SuppressWarnings("restriction")
public class RiskService extends RiskCommon implements IRiskService {

    /**
     * Shared tracer; each traced method passes CLAZZ and its method name to the entry, exit and
     * trace calls.
     */
    private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.risk.service");

    private static final Class<RiskService> CLAZZ = RiskService.class;

    @Override
    public IRisk createRisk(boolean saveItem) throws TeamRepositoryException  {
        // A working copy is needed so the setters below and the later save can change the new
        // item.
        IRisk risk = (IRisk) IRisk.ITEM_TYPE.createItem().getWorkingCopy();

        // The starting system risk has level 0 and no assessments, and the community risk has all
        // counts and its level at 0.
        risk.setCalculatedRisk(createEmptySystemRisk());
        
        risk.setCommunityRisk(createCommunityRisk());
        
        // When saveItem is false the caller gets an unsaved working copy and must persist it
        // itself; when true the returned object is the one handed back by the save.
        if (saveItem) {
            IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            risk = (IRisk) TransactionUtils.saveItem(itemSvc, risk);
        }
        
        return risk;
    }
    
    @Override
    public IRisk createRiskFromDefaultProfile (IProjectAreaHandle project, String artifactType, Integer weight) throws TeamRepositoryException {
        logger.traceEntry(CLAZZ, "createRiskFromDefaultProfile");
        // Built unsaved, so the risk only reaches the repository if the caller saves it.
        IRisk newRisk = createRisk(false);
        newRisk.setCommunityRisk(createCommunityRisk());
         
        IRiskProfileService riskProfileSvc = (IRiskProfileService) getService(IRiskProfileService.class);
        IRiskProfile profile = riskProfileSvc.findDefaultRiskProfileByArtifact(artifactType, project);
        // With no default profile for this artifact type and project, the risk keeps the empty
        // system risk from createRisk.
        if (profile != null) {
            ISystemRisk systemRisk = createSystemRisk(profile, weight);
            newRisk.setCalculatedRisk(systemRisk);
        }
        logger.traceExit(CLAZZ, "createRiskFromDefaultProfile");
        return newRisk;
    }

    public ICommunityRisk createCommunityRisk() throws TeamRepositoryException {
        logger.traceEntry(CLAZZ, "createCommunityRisk");
        // Every count starts at zero so updateCommunityStats can later increment and decrement
        // them.
        ICommunityRisk communityRisk = (ICommunityRisk) ICommunityRisk.HELPER_TYPE.createHelper();
        communityRisk.setVeryHighAmount(0);
        communityRisk.setHighAmount(0);
        communityRisk.setNeutralAmount(0);
        communityRisk.setLowAmount(0);
        communityRisk.setVeryLowAmount(0);
        communityRisk.setRiskLevel(0);
        logger.traceExit(CLAZZ, "createCommunityRisk");
        return communityRisk;
    }

    public ISystemRisk createEmptySystemRisk()  throws TeamRepositoryException {
        ISystemRisk systemRisk = (ISystemRisk) ISystemRisk.HELPER_TYPE.createHelper();
        systemRisk.setRiskLevel(0);
        return systemRisk;
    }
    
    @Override
    public ISystemRisk createSystemRisk(IRiskProfile profile, Integer weight) throws TeamRepositoryException {
        // With a null profile the helper gets no assessments, so the aggregate step stores the
        // NOT_RATED value as its level.
        ISystemRisk systemRisk = (ISystemRisk) ISystemRisk.HELPER_TYPE.createHelper();
        
        if (profile != null) {
            // for every profile assessments copy it to a new assessment and populate new assessment into new system risk
            for (IRiskAssessment profileAssess : profile.getRiskMeasurements()){
                IRiskAssessment newAssess = (IRiskAssessment) IRiskAssessment.HELPER_TYPE.createHelper();
                newAssess.setRiskFactor(profileAssess.getRiskFactor());
                copyValue (newAssess, profileAssess);
                // Setting current impact to -1 makes a non-dynamic score the average of cost and
                // likelihood only, since calculateIndividualRisk treats -1 as no current impact.
                newAssess.setCurrentImpact(-1);
                updateIndividualRisk(newAssess, weight);
                systemRisk.getAssessments().add(newAssess);
            }
        }
        
        // Recomputes every assessment score again and sets the weighted level on the helper.
        updateAggregateRisk(systemRisk, weight);
        
        return systemRisk;
    }

    @Override
    public ISystemRisk updateSystemRisk(ISystemRisk systemRisk, Integer weight) throws TeamRepositoryException {
        // Rescores each assessment in place with the given weight before setting the aggregate
        // level, so the passed helper is changed and returned.
        updateAggregateRisk(systemRisk, weight);
        return systemRisk;
    }
    
    
    @Override
    public IRisk addCommunityRating(IRiskHandle handle, Integer newRanking, String rankComment, boolean saveItem) throws TeamRepositoryException {
        IRepositoryItemService rSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Uses the handle itself when it already carries full state; otherwise the complete item
        // is fetched.
        IRisk risk = (IRisk) ((handle.hasFullState())? handle : rSvc.fetchItem(handle, IRepositoryItemService.COMPLETE));
        
        // Items read from the repository are immutable, so edits must go to a working copy.
        if (!risk.isWorkingCopy())
        {
            risk = (IRisk) risk.getWorkingCopy();
        }
        
        ICommunityRisk communityRisk = risk.getCommunityRisk();
        // Older risks may lack a community risk; a fresh helper made here has no counts set by
        // createCommunityRisk.
        if (communityRisk == null) {
            communityRisk = (ICommunityRisk) ICommunityRisk.HELPER_TYPE.createHelper();
            risk.setCommunityRisk(communityRisk);
        }
        boolean isNew = true;
        // The current authenticated user is both the comment creator and the evaluator matched
        // below.
        IContributorHandle rater = getAuthenticatedContributor();
        
        // A comment and a ranking are independent: either, both or neither may be supplied.
        if (RestUtils.isParameterSet(rankComment)) {
            IRiskComment comment = (IRiskComment) IRiskComment.HELPER_TYPE.createHelper();
            comment.setContent(rankComment);
            comment.setCreationDate(new Timestamp(System.currentTimeMillis()));
            comment.setCreator(rater);
            communityRisk.getComments().add(comment);
        }
        
        if (RestUtils.isParameterSet(newRanking)) {
            // -1 marks a rater with no earlier ranking, so updateCommunityStats decrements no
            // bucket.
            int oldRanking = -1;
            for (IIndividualRisk assessment : communityRisk.getIndividualAssessments()) {
                // At most one individual assessment per rater is kept; a repeat rating overwrites
                // it and records the old value so its bucket can be decremented.
                if (rater.sameItemId(assessment.getEvaluator())) {
                    oldRanking = assessment.getMyRanking();
                    assessment.setMyRanking(newRanking);
                    isNew = false;
                    break;
                }
            }
            
            if (isNew) {
                IIndividualRisk assessment = (IIndividualRisk) IIndividualRisk.HELPER_TYPE.createHelper();
                assessment.setEvaluator(rater);
                assessment.setMyRanking(newRanking);
                communityRisk.getIndividualAssessments().add(assessment);
            }
            // Example: a rater who changes from HIGH to LOW raises the low count by 1 and lowers
            // the high count by 1; re-rating with the same value adds and removes 1 in the same
            // bucket, leaving the counts unchanged.
            updateCommunityStats(communityRisk, newRanking, oldRanking);
        }
        
        if (saveItem) {
            IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
            risk = (IRisk) TransactionUtils.saveItem(itemSvc, risk);
        }
        
        return risk;
    }

    private void updateCommunityStats(ICommunityRisk commRisk, int newRanking, int oldRanking) {
         
        // Rankings that map to none of the five listed constants change no count.
        switch(RiskConstants.Assessment.valueOf(newRanking)) {
        case VERY_LOW:
            commRisk.setVeryLowAmount(commRisk.getVeryLowAmount() + 1);
            break;
        case LOW:
            commRisk.setLowAmount(commRisk.getLowAmount() + 1);
            break;
        case MEDIUM:
            commRisk.setNeutralAmount(commRisk.getNeutralAmount() + 1);
            break;
        case HIGH:
            commRisk.setHighAmount(commRisk.getHighAmount() + 1);
            break;
        case VERY_HIGH:
            commRisk.setVeryHighAmount(commRisk.getVeryHighAmount() + 1);
            break;
        default:
            // Silently ignore
        }
        
        // The guards keep each count from going below zero.
        if (oldRanking > -1) {
            switch (RiskConstants.Assessment.valueOf(oldRanking)) {
            case VERY_LOW:
                if (commRisk.getVeryLowAmount() > 0) {
                    commRisk.setVeryLowAmount(commRisk.getVeryLowAmount() - 1);
                }
                break;
            case LOW:
                if (commRisk.getLowAmount() > 0) {
                    commRisk.setLowAmount(commRisk.getLowAmount() - 1); 
                }
                break;
            case MEDIUM:
                if (commRisk.getNeutralAmount() > 0) {
                    commRisk.setNeutralAmount(commRisk.getNeutralAmount() - 1);
                }
                break;
            case HIGH:
                if (commRisk.getHighAmount() > 0) {
                    commRisk.setHighAmount(commRisk.getHighAmount() - 1);
                }
                break;
            case VERY_HIGH:
                if (commRisk.getVeryHighAmount() > 0) {
                    commRisk.setVeryHighAmount(commRisk.getVeryHighAmount() - 1);
                }
                break;
            default:
                // Silently ignore
            }
        }
        
         // Weighted average of the buckets, very high weighing 5 down to very low weighing 1.
         // Example: counts very high 1, high 2, low 1 give total 5+8+2=15 over 4 rankings, and
         // integer division yields level 3.
         int totalScore = 5*commRisk.getVeryHighAmount() + 
                          4*commRisk.getHighAmount() + 
                          3*commRisk.getNeutralAmount() + 
                          2*commRisk.getLowAmount() + 
                            commRisk.getVeryLowAmount();
         int numRankings = commRisk.getVeryHighAmount() +
                           commRisk.getHighAmount() + 
                           commRisk.getNeutralAmount() + 
                           commRisk.getLowAmount() + 
                           commRisk.getVeryLowAmount();
         // With no rankings the level is 0 instead of a division by zero.
         int riskLevel = (numRankings > 0) ? (totalScore / numRankings) : 0;
         
        commRisk.setRiskLevel(riskLevel);
    }

    public IRisk changeRiskProfile(IRiskHandle risk, IRiskProfileHandle profile, boolean replace) throws TeamRepositoryException {
        // A null weight is fine for non-dynamic assessments but makes calculateIndividualRisk
        // throw for any dynamic one.
        return changeRiskProfileWeighted(risk, profile, null, replace);
    }

    @SuppressWarnings("javadoc")
    public IRisk changeRiskProfileWeighted(IRiskHandle riskHandle, IRiskProfileHandle profileHandle, Integer weight, boolean replace) throws TeamRepositoryException {
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // The profile is required since both the replace and append paths read its measurements.
        if (profileHandle == null) {
            throw new TeamRepositoryException(Messages.getClientString("Risk_MissingParameter", new Object[] { "profileHandle" }));
        }
        
        IRiskProfile riskProfile = (IRiskProfile) itemSvc.fetchItem(profileHandle, IRepositoryItemService.COMPLETE);
        IRisk risk = null;
        // A null risk handle creates a new item seeded from the profile; it is stored by the save
        // at the end.
        if (riskHandle == null) {
            // create
            risk = (IRisk) IRisk.ITEM_TYPE.createItem();
            risk.setCalculatedRisk(createSystemRisk(riskProfile, weight));
            risk.setCommunityRisk(createCommunityRisk());
        }
        else {
            if (riskHandle.hasFullState()) {
                // get the working copy
                risk = (IRisk) riskHandle.getFullState().getWorkingCopy();
            } else {
                risk = (IRisk) itemSvc.fetchItem(riskHandle, IRepositoryItemService.COMPLETE).getWorkingCopy();
            }
        }

        // Replace discards all current assessments; append keeps them, overwrites those sharing a
        // risk factor with the profile, and adds the profile's other factors.
        if (replace) {
            // create new system risk model
            ISystemRisk newSystemRisk = createSystemRisk(riskProfile, weight);
            risk.setCalculatedRisk(newSystemRisk);
        }
        else {
            //append assessments to the current system risk
            appendSystemRisk(risk.getCalculatedRisk(), riskProfile, weight);
        }

        // This method always saves and returns the saved item.
        risk = (IRisk) TransactionUtils.saveItem(itemSvc, risk);
        return risk;
    }

    /**
     * Matches assessments by risk factor item id; assessments whose factor is not in the profile
     * are kept unchanged.
     */
    public ISystemRisk appendSystemRisk(ISystemRisk systemRisk, IRiskProfile profile, Integer weight) throws TeamRepositoryException {
        List<IRiskAssessment> currentAssessments = systemRisk.getAssessments();
        List<IRiskAssessment> newAssessments = profile.getRiskMeasurements();
        for (IRiskAssessment profileAssessment : newAssessments) {
            IRiskAssessment existing = findAssessment(currentAssessments, profileAssessment);
            if (existing != null) {
                // copyValue leaves the current impact and risk factor of the existing assessment
                // as they were.
                copyValue(existing, profileAssessment);
            } else {
                // create new assessment, copy from profile assessment, and add to system risk
                IRiskAssessment newAssessment = (IRiskAssessment) IRiskAssessment.HELPER_TYPE.createHelper();
                newAssessment.setRiskFactor(profileAssessment.getRiskFactor());
                copyValue(newAssessment, profileAssessment);
                systemRisk.getAssessments().add(newAssessment);
            }
        }
        
        // Rescores every assessment, old and new, with the given weight and sets the aggregate
        // level.
        updateAggregateRisk(systemRisk, weight);

        return systemRisk;
    }
    
    
    
    @Override
    public ISystemRisk createSystemRiskByFactors (RiskFactorValue[] factorValues, Integer weight) throws TeamRepositoryException {
        
        logger.traceEntry(CLAZZ, "createSystemRiskByFactors");

        IRiskFactorService factorSvc = (IRiskFactorService) getService(IRiskFactorService.class);
        ISystemRisk systemRisk = (ISystemRisk) ISystemRisk.HELPER_TYPE.createHelper();
        
        for (RiskFactorValue factorValue : factorValues) {
            IRiskFactor riskFactor = factorSvc.findRiskFactor(factorValue.riskFactorItemId);
            // Factor ids that the factor service does not find are skipped, so the helper may hold
            // fewer assessments than values given.
            if (riskFactor != null) { 
                IRiskAssessment measurement = (IRiskAssessment) IRiskAssessment.HELPER_TYPE.createHelper();
                measurement.setRiskFactor(riskFactor);
                updateRiskMeasurement(measurement, factorValue, weight);
                systemRisk.getAssessments().add(measurement);
            }
        }
        
        updateAggregateRisk(systemRisk, weight);
        
        logger.traceExit(CLAZZ, "createSystemRiskByFactors");
        return systemRisk;
    }

    @Override
    public void updateRiskMeasurement(IRiskAssessment assessment, RiskFactorValue factorValue, Integer weight) throws TeamRepositoryException {
        
        // Importance becomes the assessment weight used in the aggregate average, defaulting to 3
        // when absent.
        assessment.setWeight((factorValue.importance != null) ? factorValue.importance : 3);
        if (RestUtils.isParameterSet(factorValue.mitigationAction)) {
            assessment.setMitigationAction(factorValue.mitigationAction);
        }

        // Non-dynamic values carry impact and likelihood directly; a missing likelihood becomes 0
        // and a missing current impact becomes -1, meaning none.
        if (!Util.isDynamicRisk (factorValue)) {
            assessment.setCost(factorValue.impact);
            assessment.setLikelihood((factorValue.likelihood != null) ? factorValue.likelihood : 0);
            assessment.setCurrentImpact((factorValue.currentImpact != null) ? factorValue.currentImpact : -1);
        } else {
            // Dynamic values need at least five entries, read in order very high, high, medium,
            // low, very low; each is trimmed and later parsed as an integer threshold.
            String[] values = factorValue.dynamicRiskValues;
            assessment.setVeryHigh(values[0].trim());
            assessment.setHigh(values[1].trim());
            assessment.setMedium(values[2].trim());
            assessment.setLow(values[3].trim());
            assessment.setVeryLow(values[4].trim());
            assessment.setCurrentImpact((factorValue.currentImpact != null) ? factorValue.currentImpact : -1);
        }

        // The score is recomputed at once so the assessment stays consistent with the values just
        // set.
        updateIndividualRisk(assessment, weight);
    }
    
    @SuppressWarnings("javadoc")
    public IRisk getRisk(IRiskHandle handle) throws TeamRepositoryException {
        logger.traceEntry(CLAZZ, "deleteRisk");
        if (logger.isEnabled(Level.FINE))
            logger.trace(CLAZZ, "deleteRisk", Util.paramsToString(new Object[] { handle }));

        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        
        IRisk risk = null;
        // A handle with a state id fetches that exact state; otherwise the current state of the
        // item is fetched.
        if (handle.getStateId() != null) {
            risk = (IRisk) itemSvc.fetchState(handle, IRepositoryItemService.COMPLETE);
        } else {
            risk = (IRisk) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
        }
        logger.traceExit(CLAZZ, "deleteRisk");
        return risk;
    }

    @SuppressWarnings("javadoc")
    public void deleteRisk(IRiskHandle handle) throws TeamRepositoryException {
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);

        // Deletes the item through the plain item service; deleteAllRisk below removes every state
        // through the configuration-aware service.
        itemSvc.deleteItem(handle);
    }

    @SuppressWarnings("javadoc")
    public void deleteAllRisk(IRiskHandle handle) throws TeamRepositoryException {
        IConfigurationAwareRepositoryItemService vcSvc = (IConfigurationAwareRepositoryItemService) getService(IConfigurationAwareRepositoryItemService.class);
        
        vcSvc.deleteAllStates(handle);
    }

   /**
    * Copies the rating values and dynamic thresholds from the second argument into the first; risk
    * factor, current impact and score are not touched.
    */
   private void copyValue(IRiskAssessment currentMeasurement, IRiskAssessment newMeasurement) {
       currentMeasurement.setCost(newMeasurement.getCost());
       currentMeasurement.setLikelihood(newMeasurement.getLikelihood());
       currentMeasurement.setMitigationAction(newMeasurement.getMitigationAction());
       currentMeasurement.setWeight(newMeasurement.getWeight());

       currentMeasurement.setVeryHigh(newMeasurement.getVeryHigh());
       currentMeasurement.setHigh(newMeasurement.getHigh());
       currentMeasurement.setMedium(newMeasurement.getMedium());
       currentMeasurement.setLow(newMeasurement.getLow());
       currentMeasurement.setVeryLow(newMeasurement.getVeryLow());
   }
   
    /**
     * Stores the computed score on the assessment so calculateAggregateRisk can read it.
     */
    private void updateIndividualRisk(IRiskAssessment assessment, Integer weight) throws TeamRepositoryException {
        int score = calculateIndividualRisk(assessment, weight);
        assessment.setRiskScore(score);
    }
    
    @Override
    public int calculateIndividualRisk(IRiskAssessment assessment, Integer weight) throws TeamRepositoryException {
        int riskScore = 0;
        // Dynamic assessments are rated by comparing the weight to their thresholds, so a weight
        // is required.
        if (Util.isDynamicRisk (assessment)) {
            if (weight == null) {
                throw new TeamRepositoryException(Messages.getClientString("Risk_MissingParameter", new Object[] { "weight" }));
            }
            riskScore = calculateRiskByWeight(assessment, weight).intVal();
        }
        else {
                // Example: likelihood 2 becomes 3 and cost 3 becomes 5; a likelihood of 0 becomes
                // -1.
                int likelihood = assessment.getLikelihood() * 2 - 1;    // convert from [1,3] to [1,5]
                int cost = assessment.getCost() * 2 - 1;                // convert from [1,3] to [1,5]
                int currentImpact = assessment.getCurrentImpact();
                // With likelihood 3 and cost 5, no current impact (-1) gives (5+3)/2 = 4, and
                // current impact 1 gives (5+3+1)/3 = 3 by integer division.
                if (currentImpact == -1) {
                    riskScore = (cost + likelihood) / 2;                // average rating
                }
                else if (currentImpact != 0) {
                    riskScore = (cost + likelihood + (currentImpact * 2 - 1)) / 3;  // average rating: current impact convert from [1,3] to [1,5]
                }
        }
        
        return riskScore;
    }
    
    private void updateAggregateRisk(ISystemRisk systemRisk, Integer weight) throws TeamRepositoryException {
        int score = calculateAggregateRisk(systemRisk, weight);
        systemRisk.setRiskLevel(score);
    }

    @SuppressWarnings("javadoc")
    public int calculateAggregateRisk(ISystemRisk systemRisk, Integer weight) throws TeamRepositoryException {
        // Each assessment's score is recomputed here, so the stored scores always reflect the
        // current weight argument.
        int totalWeight = 0;
        int totalRisk = 0;
        for (IRiskAssessment assessment : systemRisk.getAssessments()) {
            updateIndividualRisk(assessment, weight);
            totalRisk += assessment.getWeight() * assessment.getRiskScore();
            totalWeight += assessment.getWeight();
        }
        // The fallback is the NO_RISK value when assessments exist and NOT_RATED when there are
        // none.
        int riskScore = (systemRisk.getAssessments().size() > 0) ? RiskConstants.Assessment.NO_RISK.intVal(): RiskConstants.Assessment.NOT_RATED.intVal();
        // When every weight or every score is zero, the fallback stays. Example: weights 3 and 1
        // with scores 4 and 2 give 14/4 = 3.5, which Math.round turns into 4.
        if (totalWeight != 0 && totalRisk != 0) {
            riskScore = Math.round((float)totalRisk/(float)totalWeight);
        }
        return riskScore;
    }
    
    private RiskConstants.Assessment calculateRiskByWeight(IRiskAssessment assessment, int weight) {
        try {
            // A null threshold counts as 0, so any non-negative weight reaches that level if no
            // higher level matched first.
            int veryHigh = (assessment.getVeryHigh() != null) ? Integer.parseInt(assessment.getVeryHigh()) : 0;
            int high = (assessment.getHigh() != null) ? Integer.parseInt(assessment.getHigh()) : 0;
            int medium = (assessment.getMedium() != null) ? Integer.parseInt(assessment.getMedium()) : 0;
            int low = (assessment.getLow() != null) ? Integer.parseInt(assessment.getLow()) : 0;
            int veryLow = (assessment.getVeryLow() != null) ? Integer.parseInt(assessment.getVeryLow()) : 0;
            
            // Thresholds are tried from very high down and the first one the weight meets wins.
            // Example: thresholds 80, 60, 40, 20, 0 and weight 50 fail 80 and 60 and pass 40,
            // giving MEDIUM.
            return (weight >= veryHigh) ? RiskConstants.Assessment.VERY_HIGH :
                (weight >= high) ? RiskConstants.Assessment.HIGH :
                (weight >= medium) ? RiskConstants.Assessment.MEDIUM :
                (weight >= low) ? RiskConstants.Assessment.LOW :
                (weight >= veryLow) ? RiskConstants.Assessment.VERY_LOW : RiskConstants.Assessment.NO_RISK;
        }
        catch (Exception e) {
            // Any failure, such as a threshold that is not an integer, is logged as a warning and
            // rated NO_RISK instead of propagating.
            getLog().warn(Messages.getClientString("Risk_UnableToCalcWeightedRisk", new Object[] {assessment.getInternalId()}), e);
            return RiskConstants.Assessment.NO_RISK;
        }
    }

    private IRiskAssessment findAssessment(List<IRiskAssessment> assessments, IRiskAssessment assessment) {
        for (IRiskAssessment item : assessments) {
            // Each assessment in the list is expected to have a risk factor, as it is dereferenced
            // directly; the first match by item id is returned.
            if (item.getRiskFactor().sameItemId(assessment.getRiskFactor())) {
                return item;
            }
        }
        return null;
    }
    
    @SuppressWarnings("javadoc")
    public String getRiskSummary(UUID itemId, UUID stateId) throws TeamRepositoryException {
        logger.traceEntry(CLAZZ, "getRiskSummary");
        
        IRepositoryItemService itemSvc = (IRepositoryItemService) getService(IRepositoryItemService.class);
        // Builds a handle from the ids alone; a null state id selects the current state instead of
        // a specific one.
        IRiskHandle handle = (IRiskHandle) IRisk.ITEM_TYPE.createItemHandle(itemId, stateId);
        IRisk risk = null;
        
        if (stateId != null) {
            risk = (IRisk) itemSvc.fetchState(handle, IRepositoryItemService.COMPLETE);
        } else {
            risk = (IRisk) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
        }

        int sysRisk = RiskConstants.Assessment.NOT_RATED.intVal();
        // Levels below zero fall back to NOT_RATED for the calculated risk.
        if (risk.getCalculatedRisk().getRiskLevel() > -1) {
            sysRisk = risk.getCalculatedRisk().getRiskLevel();
        }
        int commRisk = RiskConstants.Assessment.NO_RISK.intVal();
        // A missing community risk or one with a negative level reports the NO_RISK value.
        if (risk.getCommunityRisk() != null && risk.getCommunityRisk().getRiskLevel() > -1) {
            commRisk = risk.getCommunityRisk().getRiskLevel();
        }
        // Produces text such as "communityRisk:3 calculatedRisk:4".
        String summary = MessageFormat.format("communityRisk:{0} calculatedRisk:{1}", commRisk, sysRisk);
        logger.trace(CLAZZ, "getRiskSummary", summary);
        logger.traceExit(CLAZZ, "getRiskSummary");
        
        return summary;
    }
}
