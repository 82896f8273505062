/*
 * Serves risk-profile requests for one project area: it lists profiles as DTOs, creates or updates
 * a single profile from posted parameters, and seeds a project with default risk types, factors
 * and profiles. Read paths turn the process-area UUID string into a project-area handle, query the
 * profile service, optionally drop the default requirement profile, and map each profile to a DTO
 * through toProfileDTO. Seeding parses a bundled sample XML depth-first and fills a map from each
 * created risk type to its factors; the factors are then attached to their types and saved. Four
 * default profiles are then built, and each factor's key decides which profile gets its
 * measurement. getDefaultProfile creates a missing default profile while holding a static lock.
 */
package com.ibm.rqm.risk.service.internal.rest;

import com.ibm.logging.icl.Level;
import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.util.ContributorDTOManager;
import com.ibm.rqm.common.service.util.RestUtils;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.process.deployment.IPermissionService;
import com.ibm.rqm.risk.common.IRiskAssessment;
import com.ibm.rqm.risk.common.IRiskFactor;
import com.ibm.rqm.risk.common.IRiskFactorHandle;
import com.ibm.rqm.risk.common.IRiskProfile;
import com.ibm.rqm.risk.common.IRiskType;
import com.ibm.rqm.risk.common.service.IRiskFactorService;
import com.ibm.rqm.risk.common.service.IRiskProfileService;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.risk.common.service.IRiskTypeService;
import com.ibm.rqm.risk.common.service.rest.IRiskProfileRestService;
import com.ibm.rqm.risk.common.web.rest.dto.RestFactory;
import com.ibm.rqm.risk.common.web.rest.dto.RiskAssessmentDTO;
import com.ibm.rqm.risk.common.web.rest.dto.RiskProfileDTO;
import com.ibm.rqm.risk.service.internal.RiskConstants;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IRepositoryItemService;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RiskProfileRestService extends AbstractService implements IRiskProfileRestService {

    /**
     * Resolved relative to the root of the service bundle in processRiskFactorXML.
     */
    private static final String SAMPLE_FILE = "sampler-data-risk.xml"; //$NON-NLS-1$

    /**
     * Element and attribute names that processNode, createRiskType and createRiskFactor match
     * against the sample XML.
     */
    private static final String ELEMENT_RISK_TYPE = "riskType"; //$NON-NLS-1$
    private static final String ELEMENT_RISK_FACTOR = "riskFactor"; //$NON-NLS-1$
    private static final String ATTRIBUTE_KEY = "key"; //$NON-NLS-1$
    private static final String ATTRIBUTE_NAME = "name"; //$NON-NLS-1$
    private static final String ATTRIBUTE_DESCRIPTION = "description"; //$NON-NLS-1$
	
	private static final Class<RiskProfileRestService> CLAZZ = RiskProfileRestService.class;
	private static final ITracer log = RlmTracer.getTracer(CLAZZ.getName());
	
	/**
	 * Static, so all instances in the same class loader share it; getDefaultProfile holds it so
	 * that two threads cannot interleave the find-then-create of a default profile.
	 */
	private static byte[] lock = new byte[0]; // empty array as simple lock
	
	/**
	 * Maps the profiles in their given order; a null or empty result gives a zero-length array
	 * rather than null.
	 */
	public RiskProfileDTO[] getRiskProfileDTOs(ParametersGetRiskProfile params) throws TeamRepositoryException {
		
        IRiskProfile[] profiles = getRiskProfiles(params);
		if ((profiles == null) || (profiles.length == 0)) {
			return new RiskProfileDTO[0];
		} else {
			RiskProfileDTO[] dtos = new RiskProfileDTO[profiles.length];
			for(int i=0; i<profiles.length; i++) {
				dtos[i] = toProfileDTO(profiles[i]);
			}
			
			return dtos;
		}
	}
    
    @Override
    public IRiskProfile[] getRiskProfiles(ParametersGetRiskProfile params) throws TeamRepositoryException {

        // Only a handle is built here; the project area itself is not fetched.
        IProjectAreaHandle projectArea = createProjectAreaHandle(params.processArea);

        IRiskProfile[] profiles = null;
        // With an artifact type, only artifact-type queries run and the archive and purge flags
        // are ignored; without one, all profiles are filtered by includeArchived, isArchived and
        // isPurged.
        if (RestUtils.isParameterSet(params.artifactType)) {

            // With defaultProfileOnly, the result is a one-element array that holds the default
            // profile for the artifact type when one is found.
            if (params.defaultProfileOnly) {
                IRiskProfile profile = getRiskProfileService().findDefaultRiskProfileByArtifact(params.artifactType,
                        projectArea);
                if (profile != null) {
                    profiles = new IRiskProfile[1];
                    profiles[0] = getRiskProfileService().findDefaultRiskProfileByArtifact(params.artifactType,
                            projectArea);
                } else {
                    // No default profile exists yet; fall back to all profiles of the artifact type.
                    profiles = getRiskProfileService().findRiskProfilesByArtifactType(params.artifactType,
                            projectArea);
                }
            } else {
                profiles = getRiskProfileService().findRiskProfilesByArtifactType(params.artifactType,
                        projectArea);
            }
            
        } else {
            profiles = getRiskProfileService().findAllRiskProfiles2(projectArea, params.includeArchived,
                    params.isArchived, params.isPurged);            
        }
        
        // When enableDefaultRequirementProfile is false, any profile that is both default and
        // targets the requirement artifact type is dropped. Example: [default TestPlan, default
        // Requirement, custom Requirement] becomes [default TestPlan, custom Requirement].
        if (!params.enableDefaultRequirementProfile){
			List<IRiskProfile> returnedList = new ArrayList<IRiskProfile>();
			for (int step = 0; step < profiles.length; step++){
				final IRiskProfile profile = profiles[step];
				if ( !(profile.isDefaultProfile() && "com.ibm.rqm.requirement.Requirement".equals(profile.getTargetArtifactType())) )
					returnedList.add(profile);
			}
			return returnedList.toArray(new IRiskProfile[returnedList.size()]);
		}
        
        return profiles;
    }
    
	/**
	 * The project-area admin assertion runs before any profile is created, looked up or changed.
	 */
	public RiskProfileDTO postRiskProfile(ParametersPostRiskProfile params) throws TeamRepositoryException {
        IRiskProfileService profileSvc = getRiskProfileService();
        IRepositoryItemService itemSvc = getItemService();
        IPermissionService permissionSvc = (IPermissionService) this.getService(IPermissionService.class);
        IProjectAreaHandle projectArea = createProjectAreaHandle(params.processArea);
        permissionSvc.assertProjectAreaAdmin(projectArea, null);

        IRiskProfile profile = null;
        // isNew always creates a profile. Otherwise the lookup uses the first set parameter in the
        // order itemid, id, name, and the name lookup also takes targetArtifactType. With none
        // set, or nothing found, null is returned and nothing is saved.
        if (params.isNew) {
        	profile = profileSvc.createRiskProfile(params.name, projectArea);
        } else {
	        if (RestUtils.isParameterSet(params.itemid)) {
	            profile = (IRiskProfile) itemSvc.fetchItem(IRiskProfile.ITEM_TYPE.createItemHandle(params.itemid, null), IRepositoryItemService.COMPLETE);
	        } else if (RestUtils.isParameterSet(params.id)) {
	            profile = profileSvc.findRiskProfileById(params.id);
	        } else if (RestUtils.isParameterSet(params.name)) {
	            profile = profileSvc.findRiskProfileByArtifactTypeAndNameAndProject(params.targetArtifactType,
	                    params.name, projectArea);
	        }
        }
        
        if (profile == null)
        	return null;
   
        // All edits go to a working copy that save persists at the end. archived and
        // defaultProfile are overwritten from params every time, while description and target type
        // change only when they are set.
        profile = (IRiskProfile) profile.getWorkingCopy();
        profile.setArchived(params.archived);

        profile.setDefaultProfile(params.defaultProfile);

        if (RestUtils.isParameterSet(params.description))
            profile.setDescription(params.description);

        if (RestUtils.isParameterSet(params.targetArtifactType))
            profile.setTargetArtifactType(params.targetArtifactType);

        // process JSON string
        if (RestUtils.isParameterSet(params.factorsJSON)) {
            profile.getRiskMeasurements().clear();
            List<IRiskService.RiskFactorValue> values = Util.measurementsFromJSON(params.factorsJSON);
            for (IRiskService.RiskFactorValue value : values) {
                IRiskFactorHandle handle = (IRiskFactorHandle) IRiskFactor.ITEM_TYPE.createItemHandle(value.riskFactorItemId, null);
                IRiskFactor factor = (IRiskFactor) itemSvc.fetchItem(handle, IRepositoryItemService.COMPLETE);
                if (factor != null) {
                    // createRiskMeasurement seeds defaults first, so fields not overwritten below
                    // keep them. Example: a static factor posted without importance keeps weight 3
                    // and the empty mitigation action.
                    IRiskAssessment measurement = createRiskMeasurement(factor);

					// Static measurements take impact and likelihood from the JSON. Dynamic ones
					// take five trimmed threshold strings in the order very high to very low, so
					// dynamicRiskValues must hold at least five entries.
					if (!Util.isDynamicRisk(measurement)) {
						measurement.setCost(value.impact);
						measurement.setLikelihood(value.likelihood);
						measurement.setCurrentImpact(-1);
						// update importance only if it is set.
						if (value.importance != null) {
							measurement.setWeight(value.importance);
						}
					} else {
						String[] dynamicValues = value.dynamicRiskValues;
						measurement.setVeryHigh(dynamicValues[0].trim());
						measurement.setHigh(dynamicValues[1].trim());
						measurement.setMedium(dynamicValues[2].trim());
						measurement.setLow(dynamicValues[3].trim());
						measurement.setVeryLow(dynamicValues[4].trim());
					}

					profile.getRiskMeasurements().add(measurement);
                }
            }
        }

        // The DTO is built from the edited working copy held in profile.
        profileSvc.save(profile);

        return toProfileDTO(profile);
	}
	
	public void postArchiveRiskProfile(ParamsArchive params) throws TeamRepositoryException {
	}
	
	/**
	 * Returns the existing default profile for the artifact type, or builds one.
	 * createDefaultRiskProfile saves an empty default first; measurements are then added for
	 * factors whose key fits the type (keys compared ignoring case), and the profile is saved
	 * again. Example: for TestSuite only the testSuiteWeight factor is added; factors with any
	 * other key are skipped.
	 */
	public IRiskProfile getDefaultProfile(String artifactType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		IRiskProfile profile = null;
		
		// create profile if not exist yet
		synchronized (lock) {
			profile = getRiskProfileService().findDefaultRiskProfileByArtifact(artifactType, projectArea);
			if (profile == null) {
				profile = (IRiskProfile) createDefaultRiskProfile(artifactType, projectArea).getWorkingCopy();
				
				IRiskType[] riskTypes = getRiskTypeService().findAllRiskTypes(projectArea);
				for (IRiskType riskType : riskTypes) {
					List<IRiskFactorHandle> riskFactors = riskType.getRiskFactors();
					for (IRiskFactorHandle factorHandle : riskFactors) {
						IRiskFactor factor = (IRiskFactor) getItemService().fetchItem(factorHandle, null);
						IRiskAssessment measurement = createRiskMeasurement(factor);
						if(factor.getKey().equalsIgnoreCase("testCaseWeight")) {
							if (artifactType.equalsIgnoreCase("com.ibm.rqm.planning.TestCase"))
								profile.getRiskMeasurements().add(measurement);
						} else if(factor.getKey().equalsIgnoreCase("testSuiteWeight")) {
							if (artifactType.equalsIgnoreCase("com.ibm.rqm.planning.TestSuite"))
								profile.getRiskMeasurements().add(measurement);
						} else if(factor.getKey().equalsIgnoreCase("tightSchedule")
								|| factor.getKey().equalsIgnoreCase("lackOfResource")
								|| factor.getKey().equalsIgnoreCase("lackOfConfiguration")
								|| factor.getKey().equalsIgnoreCase("lackOfReview")) {
							if (artifactType.equalsIgnoreCase("com.ibm.rqm.planning.TestPlan"))
								profile.getRiskMeasurements().add(measurement);
						}  else if(factor.getKey().equalsIgnoreCase("newTechnology")
								|| factor.getKey().equalsIgnoreCase("lackOfSkill")
								|| factor.getKey().equalsIgnoreCase("bigTeam")
								|| factor.getKey().equalsIgnoreCase("lackOfTest")) {
							if (artifactType.equalsIgnoreCase("com.ibm.rqm.requirement.Requirement"))
								profile.getRiskMeasurements().add(measurement);
						}  
					}
				}

				profile = getRiskProfileService().save(profile);
			}
		}
		
		return profile;
	}
	
	/**
	 * Factors are checked first, so the profile query runs only when the project has no risk
	 * factors.
	 */
	public boolean areExistingRisks(UUID projectAreaUUID) throws TeamRepositoryException {
		IProjectAreaHandle projectArea = createProjectAreaHandle(projectAreaUUID.getUuidValue());
		
		boolean areRiskFactors = getRiskFactorService().areExistingRiskFactors(projectArea);
		if (areRiskFactors)
			return true;
		
		boolean areRiskProfiles = getRiskProfileService().areExistingRiskProfiles(projectArea);
		if (areRiskProfiles)
			return true;
		
		return false;
	}
	
	/**
	 * Each seeding step runs only when its data is absent. Factors are deployed from the XML only
	 * if the project has none, and all four default profiles are deployed only if no TestPlan
	 * default exists. The factors must come first because deployDefaultRiskProfiles finds them
	 * through the saved risk types.
	 */
	public void postDeployRiskFactors(ParamsDeployRiskFactors params) throws TeamRepositoryException {
		log.traceEntry(CLAZZ, "postDeployRiskFactors");		
		
		// processRiskFactorXML fills this map and createRiskFactors reads it.
		Map<IRiskType, List<IRiskFactor>> riskTypes = new HashMap<IRiskType, List<IRiskFactor>>(); 
		IProjectAreaHandle projectArea = createProjectAreaHandle(params.processArea);
		
		IRiskFactor[] factors = getRiskFactorService().findAllRiskFactors(projectArea);
		if (factors == null || factors.length == 0)	deployDefautRiskFactors(projectArea, riskTypes);

		IRiskProfile defaultProfile = getRiskProfileService().findDefaultRiskProfileByArtifact("com.ibm.rqm.planning.TestPlan",projectArea);
		if (defaultProfile == null) deployDefaultRiskProfiles(projectArea);
		
		log.traceExit(CLAZZ, "postDeployRiskFactors");		
	}
	
    /**
     * Id, item id, name and the archived and purged flags are always set. The modified time goes
     * in as its getTime() value in decimal, when present. The modifying contributor is fetched
     * only for archived or purged profiles. A purged profile returns at that point without
     * description, target type, default flag or measurements.
     */
    private RiskProfileDTO toProfileDTO(IRiskProfile profile) throws TeamRepositoryException {
        RiskProfileDTO dto = RestFactory.eINSTANCE.createRiskProfileDTO();
        dto.setId(profile.getId());
        dto.setItemId(profile.getItemId().getUuidValue());
        dto.setName(profile.getProfileName());
        dto.setArchived(profile.isArchived());
        dto.setPurged(profile.isPurged());
        
        if(profile.modified() != null){
        	dto.setModified(Long.toString(profile.modified().getTime()));
        } 
        
        IContributorHandle _modifiedBy = profile.getModifiedBy();
        if (_modifiedBy != null && (profile.isArchived() || profile.isPurged())){
			IContributor contributor = (IContributor) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(_modifiedBy, null);
			dto.setModifiedBy(ContributorDTOManager.getInstance().getContributorDTO(contributor));
		}
        
        if (profile.isPurged())
        	return dto;
        
        dto.setDescription(profile.getDescription());
        dto.setTargetArtifactType(profile.getTargetArtifactType());
        dto.setDefaultProfile(profile.isDefaultProfile());
        
        RiskAssessmentDTO[] dtos = Util.assessmentsToDTOs((IRepositoryItemService) getService(IRepositoryItemService.class), profile.getRiskMeasurements());
        dto.getRiskMeasurements().addAll(Arrays.asList(dtos));
        
        return dto;
    }
    
    /**
     * Each of these lookups asks getService again on every call; nothing is cached in a field.
     */
    private IRiskProfileService getRiskProfileService() {
        return (IRiskProfileService) getService(IRiskProfileService.class);
    }
    
    private IRiskFactorService getRiskFactorService() {
        return (IRiskFactorService) getService(IRiskFactorService.class);
    }
    
    private IRiskTypeService getRiskTypeService() {
        return (IRiskTypeService) getService(IRiskTypeService.class);
    }
	
	/**
	 * Runs in two phases. Parsing creates the types and factors and records which factors belong
	 * to which type; createRiskFactors then links them and saves. The parameters are traced only
	 * at FINEST level.
	 */
	private void deployDefautRiskFactors(IProjectAreaHandle projectArea, Map<IRiskType, List<IRiskFactor>> riskTypes) throws TeamRepositoryException {
		log.traceEntry(CLAZZ, "deployDefautRiskFactors");		
		if(log.isEnabled(Level.FINEST)){
			log.trace(CLAZZ, "deployDefautRiskFactors", Util.paramsToString(new Object[]{projectArea, riskTypes}));			
		}
		// create risk types and factors from the sample file
		processRiskFactorXML(projectArea, riskTypes);
		// attach the factors to their risk types
		createRiskFactors(projectArea, riskTypes);
		log.traceExit(CLAZZ, "deployDefautRiskFactors");		
	}
	
	/**
	 * Opens SAMPLE_FILE from the named bundle and walks the parsed document. Any exception,
	 * whether from I/O, parsing or the creation services, is logged as a warning and rethrown
	 * wrapped in TeamRepositoryException. The exit trace sits in finally, so it is logged on both
	 * paths.
	 */
	private void processRiskFactorXML(IProjectAreaHandle projectArea, Map<IRiskType, List<IRiskFactor>> riskTypes) throws TeamRepositoryException {
		log.traceEntry(CLAZZ, "processRiskFactorXML");		
		try {
            DocumentBuilder docBuilder = XMLParsers.createDocumentBuilder(false);
            
			InputStream is = FileLocator.openStream(Platform.getBundle("com.ibm.rqm.risk.service"), //$NON-NLS-1$
					new Path(SAMPLE_FILE), false);
			
			Document doc = docBuilder.parse(is);
			
			followNode(doc, null, projectArea, riskTypes);            	
        } catch (Exception e) {
            getLog().warn(Messages.getServerString("Risk_ErrorFactorXML"), e); //$NON-NLS-1$
            throw new TeamRepositoryException(e);
        } finally {
        	log.traceExit(CLAZZ, "processRiskFactorXML");		
        }
	}
	
	/**
	 * For each type, its factors are appended to a working copy's factor list and the copy is
	 * saved in a transaction. A type whose XML element held no riskFactor never enters the map, so
	 * it is not saved here.
	 */
	private void createRiskFactors(IProjectAreaHandle projectArea, Map<IRiskType, List<IRiskFactor>> riskTypes) throws TeamRepositoryException {
		log.traceEntry(CLAZZ, "createRiskFactors");		
		
		Set<IRiskType> types = riskTypes.keySet();
		for (IRiskType riskType : types) {
			List<IRiskFactor> factors = riskTypes.get(riskType);
			IRiskType riskTypeWC = (IRiskType) riskType.getWorkingCopy();
			for (IRiskFactor factor : factors) {
				riskTypeWC.getRiskFactors().add(factor);
			}	
			getItemService().saveItemInTxn(riskTypeWC);
		}
		
		log.traceExit(CLAZZ, "createRiskFactors");		
	}
	
	/**
	 * Creates four default profiles, each already saved empty by createDefaultRiskProfile. It then
	 * sends every factor of every risk type in the project to at most one profile by key, using
	 * the same key groups as getDefaultProfile, and saves each working copy. Factors with
	 * unmatched keys are left out.
	 */
	private void deployDefaultRiskProfiles(IProjectAreaHandle projectArea) throws TeamRepositoryException {
		log.traceEntry(CLAZZ, "deployDefaultRiskProfiles");		
		IRiskProfile planProfile = (IRiskProfile) createDefaultRiskProfile("com.ibm.rqm.planning.TestPlan", projectArea).getWorkingCopy();
		IRiskProfile caseProfile = (IRiskProfile) createDefaultRiskProfile("com.ibm.rqm.planning.TestCase", projectArea).getWorkingCopy();
		IRiskProfile suiteProfile = (IRiskProfile) createDefaultRiskProfile("com.ibm.rqm.planning.TestSuite", projectArea).getWorkingCopy();
		IRiskProfile reqProfile = (IRiskProfile) createDefaultRiskProfile("com.ibm.rqm.requirement.Requirement", projectArea).getWorkingCopy();
		IRepositoryItemService itemSvc = getItemService();
		IRiskType[] riskTypes = getRiskTypeService().findAllRiskTypes(projectArea);
		for (IRiskType riskType : riskTypes) {
			List<IRiskFactorHandle> riskFactors = riskType.getRiskFactors();
			for (IRiskFactorHandle factorHandle : riskFactors) {
				IRiskFactor factor = (IRiskFactor) itemSvc.fetchItem(factorHandle, null);
				String key = factor.getKey();
				if(key.equalsIgnoreCase("testCaseWeight")) {
					caseProfile.getRiskMeasurements().add(createRiskMeasurement(factor));
				} else if(key.equalsIgnoreCase("testSuiteWeight")) {
					suiteProfile.getRiskMeasurements().add(createRiskMeasurement(factor));
				} else if(key.equalsIgnoreCase("tightSchedule")
						|| key.equalsIgnoreCase("lackOfResource")
						|| key.equalsIgnoreCase("lackOfConfiguration")
						|| key.equalsIgnoreCase("lackOfReview")) {
					planProfile.getRiskMeasurements().add(createRiskMeasurement(factor));
				}  else if(key.equalsIgnoreCase("newTechnology")
						|| key.equalsIgnoreCase("lackOfSkill")
						|| key.equalsIgnoreCase("bigTeam")
						|| key.equalsIgnoreCase("lackOfTest")) {
					reqProfile.getRiskMeasurements().add(createRiskMeasurement(factor));
				}  				
			}
		}
		
		// Each profile is logged just before its save, so the trace shows its measurements as
		// saved.
		logNewProfile(planProfile, "deployDefaultRiskProfiles");        
		itemSvc.saveItemInTxn(planProfile);
		logNewProfile(caseProfile, "deployDefaultRiskProfiles");        
		itemSvc.saveItemInTxn(caseProfile);
		logNewProfile(suiteProfile, "deployDefaultRiskProfiles");        
		itemSvc.saveItemInTxn(suiteProfile);
		logNewProfile(reqProfile, "deployDefaultRiskProfiles");        
		itemSvc.saveItemInTxn(reqProfile);
		log.traceExit(CLAZZ, "deployDefaultRiskProfiles");		
	}
	
	/**
	 * Does nothing unless FINEST is enabled; it then writes a header, one line for the profile,
	 * and one line per measurement.
	 */
	private void logNewProfile(IRiskProfile p, String method){
        if(log.isEnabled(Level.FINEST)){
            log.trace(CLAZZ, method, "--> Creating IRiskProfile: ");
            log.trace(CLAZZ, method, Messages.getClientString("Risk_LogNewProfile", new Object[] { p.getItemId().getUuidValue(), p.getId(), p.getProfileName(), p.getDescription() }));

            for(IRiskAssessment m : p.getRiskMeasurements()){
                log.trace(CLAZZ, method, Messages.getClientString("Risk_LogNewMeasurement", new Object[] { m.getInternalId(), m.getRiskFactor().getItemId().getUuidValue(), m.getCurrentImpact() }));
            }
        }
	}

    /**
     * Walks the DOM depth-first by recursion. Each node is processed, its first child is visited
     * with this node's result as parent, and its next sibling is visited with the same parent as
     * this node. Example: <riskType name="A"><riskFactor key="k"/></riskType> creates type A, then
     * factor k with A as parent. Siblings recurse too, so stack depth grows with sibling count as
     * well as nesting depth.
     */
    private Object followNode(Node node, Object parent, IProjectAreaHandle projectArea, Map<IRiskType, List<IRiskFactor>> riskTypes) throws TeamRepositoryException {
        Object item = processNode(node, parent, projectArea, riskTypes);
        // Go to child node
        if (node.hasChildNodes()) {
            Node firstChild = node.getFirstChild();
            followNode(firstChild, item, projectArea, riskTypes);
        }
        // Go to sibling node
        Node nextNode = node.getNextSibling();
        if (nextNode != null) {
            followNode(nextNode, parent, projectArea, riskTypes);
        }
        return item;
    }
    
    /**
     * Only elements named riskType or riskFactor create items; text, comments and other elements
     * return null, and that null becomes the parent of their children. A riskFactor therefore
     * needs to sit directly inside a riskType element, since the parent is cast to IRiskType. The
     * map is keyed by the type instance, and its list is created on the first factor.
     */
    private Object processNode(Node node, Object parent, IProjectAreaHandle projectArea, Map<IRiskType, List<IRiskFactor>> riskTypes) throws TeamRepositoryException {
        if (Node.ELEMENT_NODE == node.getNodeType()) {
            final String nodeName = node.getNodeName();
            if (ELEMENT_RISK_TYPE.equals(nodeName)) {
                return createRiskType((Element) node, projectArea);
            } else if (ELEMENT_RISK_FACTOR.equals(nodeName)) {
            	IRiskType riskType = (IRiskType) parent;
                IRiskFactor riskFactor = createRiskFactor((Element) node, (IRiskType) parent, projectArea);
                if (!riskTypes.containsKey(riskType)) {
                	List<IRiskFactor> factors = new ArrayList<IRiskFactor>();
                	riskTypes.put(riskType, factors);
                }
                riskTypes.get(riskType).add(riskFactor);
                return riskFactor;

            }
        }

        return null;
    }
    
    /**
     * Name and description come from Util for the target artifact. The profile is marked default
     * and not archived, then saved at once, and the saved item is returned. Callers take a new
     * working copy before they add measurements.
     */
    private IRiskProfile createDefaultRiskProfile(String targetArtifact, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		log.traceEntry(CLAZZ, "createDefaultRiskProfile");		

        IRiskProfileService profileSvc = getRiskProfileService();

		// create default profile
		String profileName =  Util.getPredefinedProfileName(targetArtifact);
		String description = Util.getPredefinedDescription(targetArtifact);
		
		IRiskProfile profile = (IRiskProfile) profileSvc.createRiskProfile(profileName, projectArea).getWorkingCopy();
		profile.setTargetArtifactType(targetArtifact);
		profile.setDescription(description);		
		profile.setArchived(false);
		profile.setDefaultProfile(true);
		profile = profileSvc.save(profile);

		log.traceExit(CLAZZ, "createDefaultRiskProfile");		
		
		return profile;
    }

	/**
	 * The risk type is named by the element's name attribute.
	 */
	private IRiskType createRiskType(Element node, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		return getRiskTypeService().createRiskType(node.getAttribute(ATTRIBUTE_NAME), projectArea);
	}
	
	/**
	 * Key, name and description come from the element's attributes; the owning type is passed by
	 * its name.
	 */
	private IRiskFactor createRiskFactor(Element node, IRiskType riskType, IProjectAreaHandle projectArea) throws TeamRepositoryException {
		return getRiskFactorService().createRiskFactor(node.getAttribute(ATTRIBUTE_KEY), 
				node.getAttribute(ATTRIBUTE_NAME), 
				riskType.getName(), 
				node.getAttribute(ATTRIBUTE_DESCRIPTION), 
				projectArea);
	}

	/**
	 * Factors keyed testCaseWeight or testSuiteWeight (ignoring case) are dynamic and get five
	 * default threshold strings. Every other factor gets MEDIUM for both cost and likelihood and a
	 * current impact of -1. Every measurement then gets an empty mitigation action and weight 3.
	 */
	private IRiskAssessment createRiskMeasurement(IRiskFactor factor) throws TeamRepositoryException {
        IRiskAssessment measurement = (IRiskAssessment) IRiskAssessment.HELPER_TYPE.createHelper();
        measurement.setRiskFactor(factor);
		if( factor.getKey().equalsIgnoreCase("testCaseWeight")
			|| factor.getKey().equalsIgnoreCase("testSuiteWeight")) {
			// set default value for dynamic risk
			measurement.setVeryHigh("200");
			measurement.setHigh("160");
			measurement.setMedium("120");
			measurement.setLow("80");
			measurement.setVeryLow("40");
		} else {
			measurement.setCost(RiskConstants.RiskValue.MEDIUM.intVal()); 
			measurement.setLikelihood(RiskConstants.RiskValue.MEDIUM.intVal());
			measurement.setCurrentImpact(-1);
		}
        measurement.setMitigationAction(""); //$NON-NLS-1$
        measurement.setWeight(3);
        return measurement;
    }
    
    /**
     * Builds only a handle from the UUID string, with no repository fetch; being static, it uses
     * no instance state.
     */
    protected static IProjectAreaHandle createProjectAreaHandle(String processAreaUUID) throws TeamRepositoryException {
        return (IProjectAreaHandle) IProjectArea.ITEM_TYPE.createItemHandle(UUID.valueOf(processAreaUUID), null);
    }

    /**
     * Resolved through getService on every call, like the private service getters.
     */
    protected IRepositoryItemService getItemService() {
        return (IRepositoryItemService) getService(IRepositoryItemService.class);
    }
}
