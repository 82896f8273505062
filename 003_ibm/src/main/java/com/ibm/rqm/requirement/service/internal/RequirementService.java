/*
 * Creates, looks up, links and deletes requirement items of two kinds: CALM requirements keyed by
 * a URI, and external requirements built from a requirement helper. Both kinds are stored through
 * the repository item service, and new items get their ids in save. Lookups build item queries on
 * the requirement query models, mostly filtered by project area and excluding status trace value
 * 3, and they gather every result page; several of them return null instead of an empty list. Link
 * handling goes through the link service. A work item's data is turned into an external
 * requirement and its links are moved over to it, while the delete paths count the links pointing
 * at a CALM requirement, across all streams when only one link remains, before removing the
 * requirement and its risk. Two feature flags live in static fields that configurationChanged
 * refreshes and that every instance shares.
 */
package com.ibm.rqm.requirement.service.internal;

import com.ibm.rational.test.lm.logging.ITracer;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rational.test.lm.logging.RlmTracer;
import com.ibm.rqm.common.service.util.CommonUtils;
import com.ibm.rqm.common.service.util.TransactionUtils;
import com.ibm.rqm.configmanagement.service.IQualityManagerConfigurationService;
import com.ibm.rqm.planning.common.IExecutionElement2;
import com.ibm.rqm.planning.common.IVersionedTestCase;
import com.ibm.rqm.planning.common.IVersionedTestCaseHandle;
import com.ibm.rqm.planning.common.IVersionedTestPlan;
import com.ibm.rqm.planning.service.internal.IIdGeneratorService;
import com.ibm.rqm.planning.service.internal.TestArtifactCommon;
import com.ibm.rqm.process.repo.ProcessAreaRepository;
import com.ibm.rqm.requirement.common.IAbstractRequirement;
import com.ibm.rqm.requirement.common.IAbstractRequirementHandle;
import com.ibm.rqm.requirement.common.ICalmRequirement;
import com.ibm.rqm.requirement.common.ICalmRequirementHandle;
import com.ibm.rqm.requirement.common.IExternalRequirement;
import com.ibm.rqm.requirement.common.IExternalRequirementHandle;
import com.ibm.rqm.requirement.common.IRequirementHelper;
import com.ibm.rqm.requirement.common.RequirementUtils;
import com.ibm.rqm.requirement.common.model.StatusTraceType;
import com.ibm.rqm.requirement.common.model.query.BaseAbstractRequirementQueryModel.AbstractRequirementQueryModel;
import com.ibm.rqm.requirement.common.model.query.BaseCalmRequirementQueryModel.CalmRequirementQueryModel;
import com.ibm.rqm.requirement.common.model.query.BaseExternalRequirementQueryModel.ExternalRequirementQueryModel;
import com.ibm.rqm.requirement.common.service.IRequirementService;
import com.ibm.rqm.requirement.service.internal.rest.Util;
import com.ibm.rqm.requirement.service.rmproxy.util.RMRepository;
import com.ibm.rqm.risk.common.IRisk;
import com.ibm.rqm.risk.common.IRiskHandle;
import com.ibm.rqm.risk.common.service.IRiskService;
import com.ibm.rqm.service.util.StringUtils;
import com.ibm.team.links.common.IItemReference;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.links.common.factory.ILinkFactory;
import com.ibm.team.links.common.factory.IReferenceFactory;
import com.ibm.team.links.common.service.ILinkService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.ItemNotFoundException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.IItemQueryPage;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.service.IQueryService;
import com.ibm.team.repository.service.IDistributedOperationService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.ITransactionService;
import com.ibm.team.repository.service.mapping.IJPIMappingService;
import com.ibm.team.repository.service.vvc.model.IConfiguration;
import com.ibm.team.repository.service.vvc.model.IConfigurationHandle;
import com.ibm.team.workitem.common.model.IAttribute;
import com.ibm.team.workitem.common.model.IAttributeHandle;
import com.ibm.team.workitem.common.model.IWorkItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * This class is used to act as a wrapper around the manipulation of requirement objects.
 * 
 * See the interface {@link IRequirementService} for details on the public methods.
 */
public class RequirementService extends TestArtifactCommon implements IRequirementService, IIdGeneratorService
{    
    /** The module logger */
    private static final ITracer logger = RlmTracer.getTracer("com.ibm.rqm.requirement.service"); //$NON-NLS-1$
    
    /** The class, used for logging purposes */
    private static final Class<RequirementService> CLAZZ = RequirementService.class;
    
    /** The RMProvider work item link id */
    private static final String LINKTYPE_REQUIREMENT_ITEM = "com.ibm.team.workitem.linktype.relatedartifact";
    
    /** The link ID that links a RQM test case to CALM requirement. */
    private static final String LINK_ID_VALIDATES_REQUIREMENT = "com.ibm.rqm.planning.linktype.testcase.validatesRequirement"; 
    
    /** The configuration property which enables migration of string custom attributes */
    private static final String ENABLED_PROPERTY = "enhableCustomAttributes";
    
    /**
     * Name of the boolean configuration property read by isSameJtsRequired; unlike the two flags
     * below, its value is read afresh on every call and never cached in a static field.
     */
    private static final String SAME_JTS_REQUIRED_PROPERTY = "requireSameJtsRmProvider";
    
    /** Indicates whether migration of string custom attributes is enabled */
    private static boolean isEnabled = false;
    
    /** Indicates whether enable Risk linking */
    private static boolean enableRiskInfo = false;
    
    /** The configuration property which enables risk linking */
    private static final String RISK_ENABLED = "enableRisk";

    /* (non-Javadoc)
     * @see com.ibm.team.repository.common.query.IQueryableRepositoryService#getISingleItemQueryModel()
     */
    public ISingleItemQueryModel getISingleItemQueryModel()
    {
        // Returns the abstract requirement model root, the same model that getMaxIdQuery and
        // findRequriementByInternalId query.
        return AbstractRequirementQueryModel.ROOT;
    }

    /* (non-Javadoc)
     * @see com.ibm.rqm.planning.service.internal.IIdGeneratorService#getCacheService()
     */
    public IDistributedOperationService getCacheService()
    {
        // The service is looked up through the framework on each call rather than held in a field.
        return (IDistributedOperationService)this.getService(IDistributedOperationService.class);
    }

    /* (non-Javadoc)
     * @see com.ibm.rqm.planning.service.internal.IIdGeneratorService#getMaxIdQuery()
     */
    protected IDataQuery getMaxIdQuery()
    {
        // Entry and exit traces carry no parameters because the method takes none.
        logger.trace(CLAZZ, "getMaxIdQuery", null); //$NON-NLS-1$
        
        // No project area filter is applied, so the query selects one value, the largest id over
        // every row of the abstract requirement model; ids are therefore not scoped per project
        // area.
        AbstractRequirementQueryModel model = AbstractRequirementQueryModel.ROOT;
        IDataQuery query = IDataQuery.FACTORY.newInstance(model);
        query.select(query.max(model.id()));
        
        logger.trace(CLAZZ, "getMaxIdQuery", null); //$NON-NLS-1$
        return query;
    }

    /* (non-Javadoc)
     * @see IRequirementService#createCalmRequirment(
     *       java.lang.String, java.lang.String, java.lang.String, java.lang.String, 
     *       com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public ICalmRequirement createCalmRequirment(String calmLink, String communityRisk, String riskAssessment, 
                                                 String statusTrace, IProjectAreaHandle projectArea) 
            throws TeamRepositoryException
    {
        // Tracing is guarded so the parameter string is only built when trace output is on; the
        // same entry and exit pattern repeats through most methods of the class.
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createCalmRequirment", //$NON-NLS-1$
                            Util.paramsToString(calmLink, communityRisk, riskAssessment, statusTrace, projectArea));
        }
        
        // A fresh item is built here and persisted through save, which assigns a new id because
        // the item has never been stored.
        ICalmRequirement calmReq = (ICalmRequirement)ICalmRequirement.ITEM_TYPE.createItem();
        calmReq.setCalmLink(calmLink);
        calmReq.setRiskAssessment(riskAssessment);
        calmReq.setCommunityRisk(communityRisk);
        calmReq.setProjectArea(projectArea);
        // statusTrace must not be null, since toUpperCase is called on it. Upper-casing with
        // Locale.ROOT makes, for example, "new" map to the NEW constant whatever the server's
        // default locale is. Unlike createExternalRequirment, empty risk strings are stored
        // exactly as given.
        calmReq.setStatusTrace(StatusTraceType.get(statusTrace.toUpperCase(Locale.ROOT)));
        
        // The value returned is the saved state coming back from the repository, not the working
        // copy built above.
        ICalmRequirement savedRequirement = (ICalmRequirement)save(calmReq);
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createCalmRequirment",  //$NON-NLS-1$
                            Util.paramsToString(calmLink, communityRisk, riskAssessment, statusTrace, projectArea));
        }
        
        return savedRequirement;
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#createExternalRequirment(
     *      com.ibm.rqm.requirement.common.IRequirementHelper,
     *      java.lang.String, java.lang.String, java.lang.String, com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public IExternalRequirement createExternalRequirment(IRequirementHelper reqInfo, 
                                                         String communityRisk, String riskAssessment, 
                                                         String statusTrace, IProjectAreaHandle projectArea) 
            throws TeamRepositoryException
    {        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createExternalRequirment", //$NON-NLS-1$
                            Util.paramsToString(reqInfo, communityRisk, riskAssessment, statusTrace, projectArea));
        }
        
        // The helper passed in is embedded as the requirement's info; this is the point where the
        // helper built by createRequirementInfo gets persisted.
        IExternalRequirement externalReq = (IExternalRequirement)IExternalRequirement.ITEM_TYPE.createItem();
        externalReq.setRequirementInfo(reqInfo);
        
        // A null or empty risk value defaults to "0". For example, riskAssessment null and
        // communityRisk "" both become "0" before being stored, and the exit trace prints these
        // rewritten values.
        if ((riskAssessment == null) || riskAssessment.equals(""))  //$NON-NLS-1$
        {
            riskAssessment = "0";  //$NON-NLS-1$
        }
        
        externalReq.setRiskAssessment(riskAssessment);
        
        if ((communityRisk == null) || communityRisk.equals(""))  //$NON-NLS-1$
        {
           communityRisk = "0";  //$NON-NLS-1$
        }
        
        externalReq.setCommunityRisk(communityRisk);
        externalReq.setProjectArea(projectArea);
        // As in createCalmRequirment, statusTrace must not be null and is upper-cased with
        // Locale.ROOT before the StatusTraceType lookup.
        externalReq.setStatusTrace(StatusTraceType.get(statusTrace.toUpperCase(Locale.ROOT)));
        
        IExternalRequirement savedRequirement = (IExternalRequirement)save(externalReq);
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createExternalRequirment",  //$NON-NLS-1$
                            Util.paramsToString(reqInfo, communityRisk, riskAssessment, statusTrace, projectArea));
        }
        
        return savedRequirement;
    }

    /* (non-Javadoc)
     * @see IRequirementService#createRequirementInfo(
     *           java.lang.String, java.lang.String, java.lang.String, java.lang.String, java.lang.String, 
     *           java.lang.String, java.lang.String, java.lang.String, 
     *           com.ibm.team.repository.common.IContributorHandle)
     */
    @Override
    public IRequirementHelper createRequirementInfo(String name, String srcId, String srcTag, 
                                                    String description, String priority, 
                                                    String reviewStatus, String packageInfo,
                                                    String launchURL, IContributorHandle owner) 
            throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createRequirementInfo", //$NON-NLS-1$
                            Util.paramsToString(name, srcId, srcTag, description, priority, reviewStatus, 
                                                 launchURL, packageInfo, owner));
        }
        
        // Builds an unsaved helper object; it is only stored once a caller hands it to
        // createExternalRequirment.
        IRequirementHelper reqInfo = (IRequirementHelper)IRequirementHelper.HELPER_TYPE.createHelper();

        // Name, source tag, short description and package are cut to the "mediumString" length.
        // Priority, review status, launch URL and source id are stored untruncated.
        name = StringUtils.truncate(name, "mediumString"); //$NON-NLS-1$
        reqInfo.setName(name);

        srcTag  = StringUtils.truncate(srcTag,"mediumString"); //$NON-NLS-1$
        reqInfo.setSrcTag(srcTag);

        // The description argument only feeds the short description field; no separate long
        // description is set.
        String shortDescription = StringUtils.truncate(description, "mediumString"); //$NON-NLS-1$
        reqInfo.setShortDescription(shortDescription);
        
        reqInfo.setLaunchURL(launchURL);
        reqInfo.setOwner(owner);
        reqInfo.setPriority(priority);
        reqInfo.setReviewStatus(reviewStatus);
        reqInfo.setRequirementPackage(StringUtils.truncate(packageInfo, "mediumString")); //$NON-NLS-1$
        
        reqInfo.setSrcId(srcId);
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "createRequirementInfo",  //$NON-NLS-1$
                            Util.paramsToString(name, srcId, srcTag, description, priority, reviewStatus, 
                                                 launchURL, packageInfo, owner));
        }
        
        return reqInfo;
    }

    /* (non-Javadoc)
     * @see IRequirementService#findAllExternalRequirements()
     */
    public IExternalRequirement[] findAllExternalRequirements() throws TeamRepositoryException 
    {
       // Not supported yet
       return null;   
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#findAllRequirements()
     */
    public IAbstractRequirement[] findAllRequirements() throws TeamRepositoryException 
    {
        // Not supported yet
        return null;
    }

    /* (non-Javadoc)
     * @see IRequirementService#findCalmRequirementsByURIs(
     *        String[], com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public List<IItemHandle> findCalmRequirementsByURIs(String[] uris, IProjectAreaHandle projectArea) 
            throws TeamRepositoryException
    {
        // Combines three conditions: calmLink in the given URI list, the given project area, and a
        // status trace value other than 3.
        CalmRequirementQueryModel model =  CalmRequirementQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);

        List<Object> queryParams = new ArrayList<Object>();   
        // queryParams is passed in so the helper can add the URI arguments. The project area
        // argument is appended afterwards, matching the order in which its placeholder joins the
        // predicate.
        IPredicate predicate = CommonUtils.getBoundInListStringPredicate(model.calmLink(), uris, queryParams, query);

        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);

        predicate = predicate._and(model.statusTrace()._eq(3)._not());

        query.filter(predicate);

        // Every result page is collected by the inherited getAllItemHandlesForPages, so the result
        // is not limited to the first page.
        IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(),                 
                                                                512);
        List<IItemHandle> results = getAllItemHandlesForPages(page);

        // An empty result is reported as null rather than an empty list, so callers must check for
        // null.
        if ((results != null) && (results.size() >= 1))
        {
            return results;
        } 
        else { return null; }
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#findAllCalmRequirements()
     */
    public List<IItemHandle> findAllCalmRequirements() throws TeamRepositoryException
    {
        // Unlike findCalmRequirementsByURIs, no project area or URI condition is applied, so
        // matches come from every project area.
        CalmRequirementQueryModel model =  CalmRequirementQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        
        // only return non-deleted items
        IPredicate predicate = model.statusTrace()._eq(3)._not();
        query.filter(predicate);
        
        // The filter has no bound arguments, so the shared empty parameter array is passed.
        IItemQueryPage page = this.getQueryService().queryItems(query, IQueryService.EMPTY_PARAMETERS,        
                                                                512);
        // All pages are gathered; as with the URI lookup, an empty result becomes null below.
        List<IItemHandle> results = getAllItemHandlesForPages(page);

        if ((results != null) && (results.size() >= 1)) 
        { 
            return results; 
        }
        else { return null; }
    }

    /* (non-Javadoc)
     * @see IRequirementService#save(
     *                com.ibm.rqm.requirement.common.IAbstractRequirement)
     */
    @Override
    public IAbstractRequirement save(IAbstractRequirement workingCopy) throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "save", Util.paramsToString(workingCopy)); //$NON-NLS-1$
        }
        
        // Only new items receive an id, so re-saving an existing requirement keeps its id.
        // computeId is inherited from TestArtifactCommon.
        if (workingCopy.isNewItem())
        {
            int id = this.computeId();
            workingCopy.setId(id);
        }
        
        // The write goes through TransactionUtils with the repository item service. The returned
        // item, not workingCopy, is the saved state handed back to the caller.
        IAbstractRequirement item = (IAbstractRequirement)
              TransactionUtils.saveItem((IRepositoryItemService)this.getService(IRepositoryItemService.class),
                                        workingCopy); 
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "save", Util.paramsToString(workingCopy)); //$NON-NLS-1$    
        }
        
        return item;
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#updateExternalRequirement(
     *                com.ibm.team.workitem.common.model.IWorkItem)
     */
    public void updateExternalRequirement(IWorkItem requirementWorkitem) throws TeamRepositoryException
    {
        if(logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "updateExternalRequirement", //$NON-NLS-1$
                            Util.paramsToString(requirementWorkitem));
        }
        
        // Every text field starts empty, so an attribute the work item lacks is passed on as an
        // empty string. The two risk values start null instead and are turned into "0" by
        // createExternalRequirment.
        String name = ""; //$NON-NLS-1$
        String srcId = ""; //$NON-NLS-1$
        String tag = ""; //$NON-NLS-1$
        String description = ""; //$NON-NLS-1$
        String priority = ""; //$NON-NLS-1$
        String reviewStatus = ""; //$NON-NLS-1$
        String packageInfo = ""; //$NON-NLS-1$
        String launchURL = ""; //$NON-NLS-1$
        String statusTrace = ""; //$NON-NLS-1$
        IContributorHandle owner = requirementWorkitem.getOwner();
        IProjectAreaHandle projectArea = requirementWorkitem.getProjectArea();
        
        String riskAssessment = null;
        String communityRisk = null;
        
        // Stays true unless the source id attribute holds an id with a recognised provider prefix;
        // while it is true, nothing happens after the loop.
        boolean isLocal = true;
        // Creation below goes through the service interface obtained from the framework, not
        // through direct calls on this instance.
        IRequirementService reqService = (IRequirementService)this.getService(IRequirementService.class);
        IRepositoryItemService repoService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        
        // Each custom attribute handle is fetched to read its identifier, and that identifier is
        // compared with a fixed set of identifiers. Attributes that match none are ignored, and if
        // an identifier appeared twice the later value would win.
        for (IAttributeHandle attributeHandle : (List<IAttributeHandle>)requirementWorkitem.getCustomAttributes())
        {
            IAttribute attribute = (IAttribute)repoService.fetchItem(attributeHandle, null);            
            String attId = attribute.getIdentifier();
            
            Object value = requirementWorkitem.getValue(attribute);
            String stringValue;
            // Values are compared and stored as their toString form, and a missing value stays
            // null.
            if (value != null)
            {
               stringValue = value.toString();
            }
            else stringValue = null;

            if (attId.equals("com.ibm.team.workitem.workitemType.requirement.statusTrace"))  //$NON-NLS-1$
            {
                // The raw status trace text is kept here and only mapped to a StatusTraceType
                // later, in createExternalRequirment.
                statusTrace = stringValue;
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.shortDescription"))  //$NON-NLS-1$
            { 
                // A null or blank short description falls back to the plain text of the HTML
                // description, when one exists. For example, a short description of two spaces
                // with an HTML description reading "Login works" yields "Login works".
                if (stringValue == null)
                {
                   if (requirementWorkitem.getHTMLDescription() != null)
                   {
                       stringValue = requirementWorkitem.getHTMLDescription().getPlainText();
                   }
                } else if (stringValue.trim().length() == 0)  //if short description is empty, use description
                {
                   if (requirementWorkitem.getHTMLDescription() != null)
                   {
                       stringValue = requirementWorkitem.getHTMLDescription().getPlainText();
                   }
                }
                
                // Truncated to medium length here, and truncated again in createRequirementInfo.
                description = StringUtils.truncateMedium(stringValue);
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.riskAssessment"))  //$NON-NLS-1$
            {
                riskAssessment = stringValue;
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.communityRisk"))  //$NON-NLS-1$
            {
                communityRisk = stringValue;
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.reqSrcId"))  //$NON-NLS-1$
            {
                // Only ids that pass isGeneralizedExternalId are kept; any other source id leaves
                // srcId empty and isLocal true, so the work item is skipped.
                if(RequirementService.isGeneralizedExternalId(stringValue))
                {
                    srcId = stringValue;
                    isLocal = false;
                }
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.tag"))  //$NON-NLS-1$
            {
                tag = stringValue;
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.packageInfo"))  //$NON-NLS-1$
            {
                packageInfo = StringUtils.truncateMedium(stringValue);
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.reviewStatus"))  //$NON-NLS-1$
            {
                reviewStatus = stringValue;
            }
            else if (attId.equals("com.ibm.team.workitem.workItemType.requirement.launchUrl"))  //$NON-NLS-1$
            {
                launchURL = stringValue;
            }
        }
        
        if (!isLocal) // only process if a non-local id
        {
            // Name and priority are read only on this path, from the plain text of the HTML
            // summary and from the priority's string form.
            name = requirementWorkitem.getHTMLSummary().getPlainText();
            name = StringUtils.truncateMedium(name);
            priority = requirementWorkitem.getPriority().toString();
            
            // if the requirement does not exist, create it.  Otherwise, do nothing.
            if(getRequirementBySourceId(srcId, projectArea) == null)
            {
                // Runs only when no external requirement with this source id, and a status trace
                // value other than 3, exists in the project area. Repeating the call for the same
                // work item therefore does not create a second requirement.
                IRequirementHelper reqInfo = reqService.createRequirementInfo(
                     name, srcId, tag, description, priority, reviewStatus, packageInfo, launchURL, owner);
                IExternalRequirement req = reqService.createExternalRequirment(reqInfo, 
                                                          communityRisk, riskAssessment, statusTrace, projectArea);
                
                // Links of the test case type that point at the work item are re-pointed to the
                // new requirement by saving replacements and deleting the originals.
                this.updateLinks("com.ibm.rqm.requirement.linkType.testCase", //$NON-NLS-1$
                                 requirementWorkitem.getItemHandle(), req.getItemHandle());
                
                // The same re-pointing is done for links of the test plan type.
                this.updateLinks("com.ibm.rqm.requirement.linkType.testPlan", //$NON-NLS-1$
                                 requirementWorkitem.getItemHandle(), req.getItemHandle());
                
                // Related-artifact links run the other way, starting at the work item, so they are
                // rebuilt with the new requirement as their source instead.
                this.updateLinksForReqItem(LINKTYPE_REQUIREMENT_ITEM, 
                                           requirementWorkitem.getItemHandle(), req.getItemHandle());
            }
        }
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#updateCalmRequirement()
     */
    public void updateCalmRequirement() throws TeamRepositoryException
    {
        // Turns every validates-requirement link into a saved CALM requirement plus a
        // calmrequirement test case link. No project area or test case filter limits which links
        // are processed.
        IRequirementService requirementSrv = (IRequirementService)getService(IRequirementService.class);
        ILinkService linkSvc = (ILinkService)getService(ILinkService.class);
        IRepositoryItemService repSrv = (IRepositoryItemService)getService(IRepositoryItemService.class);

        String[] linkTypeid = new String[1];
        linkTypeid[0] = LINK_ID_VALIDATES_REQUIREMENT;
        
        // A single call fetches all auditable links of that one type.
        ILink[] links = (ILink[])linkSvc.findAuditableLinksByNames(linkTypeid);
        
        for (int i = 0; i < links.length; i++)
        {
            ILink linkItem = links[i];

            // The link target's URI, in string form, becomes the new requirement's calmLink.
            String linkUri = linkItem.getTargetRef().createURI().toString();
            IItemReference testCaseRef = (IItemReference)linkItem.getSourceRef();
            // The source reference is resolved, fetched and turned into a working copy. That
            // working copy then serves as the handle for a second fetch, which reads the full test
            // case.
            IItemHandle testCaseHandle = 
                (IItemHandle)repSrv.fetchItem((IItemHandle)linkItem.getSourceRef().resolve(), null).getWorkingCopy();
            
            IVersionedTestCase testCase = (IVersionedTestCase)repSrv.fetchItem(testCaseHandle, null);
            
            // The project area is read from the test case's process area through
            // ProcessAreaRepository.
            IProjectAreaHandle projectArea = 
                ProcessAreaRepository.make(repSrv).readProjectAreaProperty(testCase.getProcessArea());
                        
            // Empty risk strings are stored as given, and the status is "NEW", which
            // createCalmRequirment upper-cases and maps to a StatusTraceType.
            ICalmRequirement calmRequirement = 
                requirementSrv.createCalmRequirment(linkUri, "", "", "NEW", projectArea);

            //Add the link               
            IReference target = 
                IReferenceFactory.INSTANCE.createReferenceToItem(calmRequirement.getItemHandle(), "");
            // The original test case reference is reused as the source, and a reference to the
            // newly saved requirement is the target.
            ILink link =
                ILinkFactory.INSTANCE.createLink("com.ibm.rqm.calmrequirement.linkType.testCase", //$NON-NLS-1$
                                                 testCaseRef, target);

            ILinkService linkService = (ILinkService)getService(ILinkService.class);        
            // Each iteration saves one new link; the validates-requirement link it was built from
            // is left in place.
            linkService.saveAuditableLink(link);
        }
    }
    
    /**
     * Finds all links of the given link type that point to the given target item.
     * 
     * @param linkType
     * @param targetHandle
     * @return the matching links
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("restriction")
    private ILink[] getLinksByTarget(String linkType, IItemHandle targetHandle)
            throws TeamRepositoryException 
    {
        if(logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "getLinksByTarget", Util.paramsToString(linkType, targetHandle)); //$NON-NLS-1$
        }
        
        // Only links of the single given type whose target is the given item are returned;
        // getLinksBySource is the mirror that matches on the source side.
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IItemReference target = IReferenceFactory.INSTANCE
                .createReferenceToItem(targetHandle);
        // The one-element type array limits the search to linkType.
        ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesByTarget(
                          new String[] { linkType }, target);
        
        if(logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "getLinksByTarget", Util.paramsToString(linkType, targetHandle)); //$NON-NLS-1$
        }
        
        return links;
    }
    
    
    /**
     * Finds all links of the given link type that start at the given source item.
     * 
     * @param linkType
     * @param srcHandle
     * @return the matching links
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("restriction")
    private ILink[] getLinksBySource(String linkType, IItemHandle srcHandle)
            throws TeamRepositoryException 
    {
        if(logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "getLinksBySource", Util.paramsToString(linkType, srcHandle)); //$NON-NLS-1$
        }
        
        // Only links of the single given type whose source is the given item are returned.
        ILinkService linkService = (ILinkService) getService(ILinkService.class);
        IItemReference src = IReferenceFactory.INSTANCE
                .createReferenceToItem(srcHandle);
        ILink[] links = (ILink[]) linkService.findAuditableLinksByNamesBySource(
                          new String[] { linkType }, src);
        
        if(logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "getLinksBySource", Util.paramsToString(linkType, srcHandle)); //$NON-NLS-1$
        }
        
        return links;
    }
    
    
    /**
     * updates all the links of the requested specific link type.
     * 
     * @param linkType
     * @param wiTarget
     * @param reqTarget
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("restriction")
    private void updateLinks(String linkType,
            IItemHandle wiTarget, IItemHandle reqTarget)
            throws TeamRepositoryException 
    {
        // For each old link targeting the work item, a replacement of the same type is saved from
        // the same source to the requirement and carries the source reference's comment; only then
        // is the old link deleted. If saving the replacement fails, the old link is still there.
        ILink[] oldLinks = this.getLinksByTarget(linkType, wiTarget);
        ILinkService linkService = null;
        for (ILink link : oldLinks)
        {
            IReference reference = link.getSourceRef();
            // The source reference is assumed to resolve to an item handle; the cast fails for a
            // URI reference.
            IItemHandle source = (IItemHandle) reference.resolve();
            // create the new link by removing the related artifact link.
            createNewLink(linkType, source, reqTarget, reference.getComment());
            linkService = (ILinkService)getService(ILinkService.class);
            linkService.deleteAuditableLink(link);
        }
    }

    
    /**
     * updates all the links of the requested specific link type.
     * 
     * @param linkType
     * @param wiTarget
     * @param reqTarget
     * @throws TeamRepositoryException
     */
    @SuppressWarnings("restriction")
    private void updateLinksForReqItem(String linkType,
            IItemHandle wiTarget, IItemHandle reqTarget)
            throws TeamRepositoryException 
    {
        // Mirror of updateLinks for links whose source is the work item: the replacement starts at
        // the requirement, keeps the old target, and carries the old target reference's comment.
        ILink[] oldLinks = this.getLinksBySource(linkType, wiTarget);
        ILinkService linkService = null;
        
        for (ILink link : oldLinks)
        {
            IReference reference = link.getTargetRef();
            IItemHandle target = (IItemHandle) reference.resolve();
            // create the new link by removing the related artifact link.
            createNewLinkForReqItem(linkType, reqTarget, target, link.getTargetRef().getComment());
            linkService = (ILinkService)getService(ILinkService.class);
            linkService.deleteAuditableLink(link);
        }
    }
    
    
   /**
    * Creates a new link
    * @param linkType
    * @param srcHanle
    * @param targetHandle
    * @param comment
    * @throws TeamRepositoryException
    */
    @SuppressWarnings("restriction")
    private void createNewLinkForReqItem(String linkType, IItemHandle srcHanle,
          IItemHandle targetHandle, String comment) 
            throws TeamRepositoryException 
    {
        // The comment goes on the target reference here, whereas createNewLink puts it on the
        // source; each matches the side its caller read it from.
        IItemReference target = IReferenceFactory.INSTANCE
                .createReferenceToItem(targetHandle, comment);
        IReference source = IReferenceFactory.INSTANCE
                .createReferenceToItem(srcHanle);
        // The link is built and saved with an audit trail in the same call sequence; nothing is
        // deleted here.
        ILink link = ILinkFactory.INSTANCE.createLink(linkType, source, target);
        ILinkService linkService = (ILinkService)getService(ILinkService.class);
        linkService.saveAuditableLink(link);
    }

    /**
     * Creates a new link
     * @param linkType
     * @param srcHanle
     * @param targetHandle
     * @param comment
     * @throws TeamRepositoryException
     */
     @SuppressWarnings("restriction")
     private void createNewLink(String linkType, IItemHandle srcHanle,
           IItemHandle targetHandle, String comment) 
             throws TeamRepositoryException 
     {
         // The target carries no comment; the comment from updateLinks is placed on the source
         // reference instead.
         IItemReference target = IReferenceFactory.INSTANCE
                 .createReferenceToItem(targetHandle);
         IReference source = IReferenceFactory.INSTANCE
                 .createReferenceToItem(srcHanle, comment);
         ILink link = ILinkFactory.INSTANCE.createLink(linkType, source, target);
         ILinkService linkService = (ILinkService)getService(ILinkService.class);
         linkService.saveAuditableLink(link);
     }


    /**
     * Checks whether the given id is an external requirement id of a known requirement provider.
     */
    public static boolean isGeneralizedExternalId(String eid)
    {
        // A null id is never treated as external.
        if(eid == null)
            return false;
        
        // Lower-casing with Locale.ROOT makes the comparison case-insensitive, so an upper-case
        // prefix matches just as the lower-case one does, whatever the default locale.
        String lowerEid = eid.toLowerCase(Locale.ROOT);
        
        // Accepts exactly four prefixes, each ending in a slash. A prefix without its slash, or
        // one appearing later in the string, does not match.
        if(lowerEid.startsWith("reqpro/") || lowerEid.startsWith("reqprohttps/")  //$NON-NLS-1$ //$NON-NLS-2$
            || lowerEid.startsWith("doors/") || lowerEid.startsWith("caliberrm/")) //$NON-NLS-1$ //$NON-NLS-2$
        {
            return true;
        }
        return false;
    }


    /**
     * Attempts to locate an external requirement which has already been stored locally 
     * by it's local sourceId value.
     * @param srcId
     *              The local sourceId type
     * @return
     *             The external requirement corresponding to the srcId, if it has already been
     *             stored locally, null otherwise.
     */
    protected IExternalRequirementHandle getRequirementBySourceId(String srcId, 
            IProjectAreaHandle projectArea) throws TeamRepositoryException
    {

        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "getRequirementBySourceId", Util.paramsToString(srcId));  //$NON-NLS-1$
        }

        ExternalRequirementQueryModel model = ExternalRequirementQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);

        List<Object> queryParams = new ArrayList<Object>();   

        // Rewrite the given srcId to the external id form stored in the database before searching.
        String externalId = RequirementUtils.rewriteRequirementExternalId((IJPIMappingService)getService(IJPIMappingService.class), srcId, false);        

        // Matches the rewritten id against the source id held in the requirement's info helper,
        // within the project area and excluding status trace value 3.
        IPredicate predicate = model.requirementInfo().srcId()._eq(query.newStringArg());
        // The rewritten id is bound, not srcId as passed in; the rewrite call above runs before
        // the query so both sides use the stored form.
        queryParams.add(externalId);

        predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
        queryParams.add(projectArea);

        predicate = predicate._and(model.statusTrace()._eq(3)._not());

        query.filter(predicate);

        // All pages are gathered even though only the first handle is used.
        IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(),                
                                                                512);
        List<IItemHandle> results = getAllItemHandlesForPages(page);

        // If several requirements match, the first handle the query returns is used.
        if ((results != null) && (results.size() >= 1))
        {
            if (logger.isTraceEnabled())
            {
                // The exit trace is written only on the found path.
                logger.trace(CLAZZ, "getRequirementBySourceId", Util.paramsToString(srcId));  //$NON-NLS-1$
            }

            return (IExternalRequirementHandle) results.get(0);
        } 
        else 
        {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see IRequirementService#findCalmRequirementsByTestCaseItemID(
     *                  com.ibm.team.repository.common.UUID)
     */
    @Override
    public ICalmRequirement[] findCalmRequirementsByTestCaseItemID(UUID testCaseItemId) 
            throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "findCalmRequirementsByTestCaseItemID",  //$NON-NLS-1$
                              Util.paramsToString(testCaseItemId));
        }
        
        // The handle is built from the UUID alone; the test case itself is never fetched here.
        IItemHandle testCaseHandle = (IItemHandle)
           IVersionedTestCase.ITEM_TYPE.createItemHandle(testCaseItemId, null);
        
        IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(testCaseHandle);

        // Only calmrequirement test case links are followed here; validates-requirement links are
        // consulted only when a target turns out to be missing.
        ILink[] links = (ILink[])
            ((ILinkService)this.getService(ILinkService.class)).
               findAuditableLinksByNamesBySource(new String[] { 
                   "com.ibm.rqm.calmrequirement.linkType.testCase" }, source); //$NON-NLS-1$
 
        List<ICalmRequirement> results = new ArrayList<ICalmRequirement>(links.length);
        // Set when a linked requirement item no longer exists; a fetch failure of any other kind
        // propagates to the caller.
        boolean oopsDeletedCalmRequirement = false;
        for (ILink link: links) 
        {
            ICalmRequirementHandle itemHandle = (ICalmRequirementHandle)link.getTargetRef().resolve();
            try 
            {
                // Each target is fetched on its own, so one lookup is made per link.
                ICalmRequirement requirement = (ICalmRequirement)
                    ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, null);
                results.add(requirement);
            } 
            catch (ItemNotFoundException infe) // looks like this item was removed without proper clean up
            {
                oopsDeletedCalmRequirement = true; // found a deleted item
            }
        }
        
        if (oopsDeletedCalmRequirement)
        {
           // Missing targets are not returned themselves. Instead, findMissingCalmRequirements
           // adds unsaved items carrying only a calmLink, for validates-requirement URIs not
           // already in the list.
           findMissingCalmRequirements(source, results);
        }
        
        if (logger.isTraceEnabled())
        {
           logger.trace(CLAZZ, "findCalmRequirementsByTestCaseItemID",  //$NON-NLS-1$
                                 Util.paramsToString(testCaseItemId));
        }
        
        // The array can contain those unsaved items, so callers cannot assume every element is
        // stored in the repository.
        return results.toArray(new ICalmRequirement[results.size()]);
    }
    
    /*
     * locate CALM requirement that weren't located by findCalmRequirementsByTestCaseItemID 
     */
    private void findMissingCalmRequirements(IReference source, List<ICalmRequirement> linkedReqs)
            throws TeamRepositoryException
    {
        // Reads validates-requirement links from the same source. Each URI target whose URI equals
        // no calmLink already in linkedReqs gets a new item holding just that URI. For example,
        // with fetched requirements for URIs a and b and validates links to b and c, only c is
        // added.
        ILink[] links = (ILink[]) ((ILinkService)getService(ILinkService.class)).
              findAuditableLinksByNamesBySource(new String[] { 
                  LINK_ID_VALIDATES_REQUIREMENT }, source);

        for(ILink link : links) // find CALM Requirements that are still referenced
        {
            IReference  ref = link.getTargetRef();
            // Item-reference targets are skipped; only URI targets are considered.
            if (ref.isURIReference()) // CALM Requirement links use URI references
            {
                IURIReference uriRef =(IURIReference)ref;
                String calmString = uriRef.getURI().toString();
                
                ICalmRequirement calmReq = null;
                
                // Linear scan of the list for each link. Items added earlier in this loop also
                // take part, so two links to the same URI add it only once.
                for (ICalmRequirement r : linkedReqs)
                {
                    if (calmString.equals(r.getCalmLink()))
                    {
                        calmReq = r;
                        break;
                    }
                }
    
                if(calmReq == null)
                {
                    // The created item is never saved; it only carries the URI back to the caller
                    // through the list.
                    calmReq = (ICalmRequirement)ICalmRequirement.ITEM_TYPE.createItem();
                    calmReq.setCalmLink(uriRef.getURI().toString());                
                    linkedReqs.add(calmReq); // add the deleted one to the collection
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see IRequirementService#findCalmRequirementsByTestStepItemID(
     *                   com.ibm.team.repository.common.UUID)
     */
    public String[] findCalmRequirementsByTestStepItemID(UUID testStepItemId) 
            throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "findCalmRequirementsByTestStepItemID",  //$NON-NLS-1$
                              Util.paramsToString(testStepItemId));
        }
        
        // Same link-following approach as findCalmRequirementsByTestCaseItemID, but for test step
        // links, and it returns only each requirement's calmLink string.
        IItemHandle testStepHandle = (IItemHandle)
                IExecutionElement2.ITEM_TYPE.createItemHandle(testStepItemId, null);
        
        IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(testStepHandle);

        ILink[] links = (ILink[])((ILinkService)this.getService(ILinkService.class)).
              findAuditableLinksByNamesBySource(new String[] { 
                  "com.ibm.rqm.calmrequirement.linkType.testStep" }, source); //$NON-NLS-1$
        
        List<String> results = new ArrayList<String>(links.length);
        
        for (ILink link: links) 
        {
            // Each target is resolved and fetched; a missing requirement item is not caught here,
            // so its fetch failure propagates.
            ICalmRequirementHandle itemHandle = (ICalmRequirementHandle)link.getTargetRef().resolve();
            ICalmRequirement requirement = (ICalmRequirement)
               ((IRepositoryItemService)this.getService(IRepositoryItemService.class)).
                   fetchItem(itemHandle, null);

            results.add(requirement.getCalmLink());
        }
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "findCalmRequirementsByTestStepItemID",  //$NON-NLS-1$
                              Util.paramsToString(testStepItemId));
        }        
        return results.toArray(new String[results.size()]);
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#findCalmRequirementByURI(
     *                   java.lang.String,  com.ibm.team.process.common.IProjectAreaHandle)
     */
    public ICalmRequirementHandle findCalmRequirementByURI(String uri, IProjectAreaHandle projectArea) 
            throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "findCalmRequirementByURI", Util.paramsToString(uri, projectArea)); //$NON-NLS-1$
        }
        
        // Check to see if the requirement is saved in the current transaction
        ICalmRequirementHandle calmHandle = null;
        IRepositoryItemService itemSvc = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        ITransactionService txnSvc = (ITransactionService)this.getService(ITransactionService.class);
        // Items saved earlier in this transaction are checked only for transaction types 2 and 4;
        // any other type goes straight to the query below.
        int txnType = txnSvc.currentTransactionType();
        
        if(txnType == 2 || txnType == 4)
        {
            // Scans every item saved in the transaction and keeps the first CALM requirement whose
            // calmLink equals uri and whose status trace value is not 3.
            List<IItemHandle> items = itemSvc.statesSavedInTxn();        
            for (IItemHandle handle : items)
            {
               // Item types are compared by reference identity.
               if(handle.getItemType() == ICalmRequirement.ITEM_TYPE)
               {
                   // The calmLink and statusTrace properties are requested here, since both are
                   // read on the next check.
                   ICalmRequirement item = (ICalmRequirement)itemSvc.fetchItem(handle, new String[] {"calmLink", "statusTrace"}); //$NON-NLS-1$ //$NON-NLS-2$
                   // uri must not be null, because equals is called on it.
                   if(uri.equals(item.getCalmLink()) && 
                      (item.getStatusTrace().getValue() != 3))
                   {
                       calmHandle = (ICalmRequirementHandle)handle;
                       break;
                   }
               }
            }
        }
        
        if(calmHandle == null)
        {
            // Falls back to a repository query with the same three conditions as
            // findCalmRequirementsByURIs, for a single URI.
            CalmRequirementQueryModel model = CalmRequirementQueryModel.ROOT;
            IItemQuery query = IItemQuery.FACTORY.newInstance(model);

            List<Object> queryParams = new ArrayList<Object>();   

            IPredicate predicate = model.calmLink()._eq(query.newStringArg());
            queryParams.add(uri);

            predicate = predicate._and(model.projectArea()._eq(query.newItemHandleArg()));
            queryParams.add(projectArea);

            predicate = predicate._and(model.statusTrace()._eq(3)._not());

            query.filter(predicate);

            IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(),                 
                                                                    512);
            List<IItemHandle> results = getAllItemHandlesForPages(page);
            
            if ((results != null) && (results.size() >= 1))
            {
                // The first match is returned when several exist.
                calmHandle = (ICalmRequirementHandle) results.get(0);
            }
            else
            {
                // Returns null when nothing matches; the exit trace is skipped on this path.
                return null;
            }
        }
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "findCalmRequirementByURI", Util.paramsToString(uri, projectArea)); //$NON-NLS-1$
        }
        
        return calmHandle;
    }

    /* (non-Javadoc)
     * @see IRequirementService#deleteCalmRequirement(
     *                   java.lang.String,  com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public void deleteCalmRequirement(String uri, IProjectAreaHandle projectArea) 
            throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "deleteCalmRequirement", Util.paramsToString(uri, projectArea)); //$NON-NLS-1$
        }
        
        // A URI with no matching requirement yields null, which the private overload treats as a
        // no-op.
        ICalmRequirementHandle reqHandle = findCalmRequirementByURI(uri, projectArea);
        this.deleteCalmRequirement(reqHandle);
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "deleteCalmRequirement", Util.paramsToString(uri, projectArea)); //$NON-NLS-1$
        }        
    }
    
    /**
     * Delete the CALM requirement together with its linked risk.
     */
    private void deleteCalmRequirement(ICalmRequirementHandle reqHandle) throws TeamRepositoryException
    {
        // A null handle means there is nothing to delete.
        if (reqHandle == null)
        {
            return;
        }
        
        IRepositoryItemService reqItemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);    
        
        // The requirement's risk links and risk are removed before the requirement item itself is
        // deleted within the current transaction.
        IReference req = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
        deleteRisk(req);
        
        reqItemService.deleteItemInTxn(reqHandle);
    }

    /* (non-Javadoc)
     * @see IRequirementService#
     *                    deleteCalmRequirementLinksFromTestCase(com.ibm.team.repository.common.UUID, com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public void deleteCalmRequirementLinksFromTestCase(UUID testcaseItemId, IProjectAreaHandle projectArea) 
            throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "deleteCalmRequirementLinksFromTestCase", Util.paramsToString(testcaseItemId)); //$NON-NLS-1$
        }            
 
        // As in the other test case lookups, the handle is built from the UUID alone.
        IItemHandle testCaseHandle = (IItemHandle)
            IVersionedTestCase.ITEM_TYPE.createItemHandle(testcaseItemId, null);
        
        ILinkService linkService = (ILinkService)this.getService(ILinkService.class);
        IRepositoryItemService reqItemService = (IRepositoryItemService)this.getService(IRepositoryItemService.class);
        
        IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(testCaseHandle);
        
        // get ALL calm requirement links from the delete Test Case
        ILink[] calmLinks = (ILink[]) linkService.findAuditableLinksByNamesBySource(
             new String[] { "com.ibm.rqm.calmrequirement.linkType.testCase" }, source); //$NON-NLS-1$
    
        // Each linked requirement is handed to deleteCalmRequirementTestCaseLinks, which decides
        // per requirement whether to drop only the link or the requirement as well.
        for (ILink link: calmLinks)
        {
            // The target is fetched and its working copy used as the handle, so a target item that
            // no longer exists makes the fetch fail and stops the loop.
            ICalmRequirementHandle calmReqHandle = (ICalmRequirementHandle)
                reqItemService.fetchItem((IItemHandle)link.getTargetRef().resolve(), null).getWorkingCopy();

            // source.resolve() gives back the test case handle built above, so this is the same
            // UUID as testcaseItemId.
            deleteCalmRequirementTestCaseLinks(calmReqHandle, ((IItemHandle)source.resolve()).getItemId());            
        }

        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "deleteCalmRequirementLinksFromTestCase", Util.paramsToString(testcaseItemId)); //$NON-NLS-1$
        }            
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#
     *                       deleteCalmRequirementLinkFromTestCase(java.lang.String, com.ibm.team.repository.common.UUID, com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public void deleteCalmRequirementLinkFromTestCase(String uri, UUID testCaseItemId, IProjectAreaHandle projectArea) 
            throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "deleteCalmRequirementLinkToTestCase", Util.paramsToString(uri)); //$NON-NLS-1$
        }            
        
        // An unknown URI means there is nothing to unlink.
        ICalmRequirementHandle reqHandle = findCalmRequirementByURI(uri, projectArea);
        if (reqHandle == null)
        {
            return;
        }
        
        this.deleteCalmRequirementTestCaseLinks(reqHandle, testCaseItemId);
                
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "deleteCalmRequirementLinkToTestCase", Util.paramsToString(uri)); //$NON-NLS-1$
        }
    }
    
    /* 
     * Helper method for keeping functionality at the layers that understand links (service layer).
     */
    private void deleteCalmRequirementTestCaseLinks(ICalmRequirementHandle reqHandle, UUID testCaseItemId)
            throws TeamRepositoryException
    {
        ILinkService linkService = (ILinkService)this.getService(ILinkService.class);
        
        IReference req = IReferenceFactory.INSTANCE.createReferenceToItem(reqHandle);
        
        // See if there's another testcase referencing this Calm Requirement
        final ILink[] links;
        // Gathers every test case, test step and test result step link pointing at the requirement
        // in the current context; their count selects one of three outcomes below.
        links = (ILink[])linkService.findAuditableLinksByNamesByTarget(
            new String[] { "com.ibm.rqm.calmrequirement.linkType.testCase", //$NON-NLS-1$
                           "com.ibm.rqm.calmrequirement.linkType.testStep", //$NON-NLS-1$
                           "com.ibm.rqm.calmrequirement.linkType.testResultStep" }, req); //$NON-NLS-1$

        if((links != null) && (links.length >= 1))
        {
            // More than one link: only calmrequirement test case links from this test case are
            // deleted, and the requirement is kept. For example, with one link from this test case
            // and one from a test step, the first is deleted and the second kept.
            if (links.length != 1) // fast path for regular case
            {
                // more than 1 link.  Look for associations to test case.
                // delete these links
                for (final ILink link : links) 
                {
                    if (link.getLinkTypeId().equals("com.ibm.rqm.calmrequirement.linkType.testCase")) //$NON-NLS-1$
                    {
                        IItemHandle itemHandle = (IItemHandle)link.getSourceRef().resolve();
                        // Test step and test result step links are never deleted on this path, and
                        // neither are test case links from other test cases.
                        if (itemHandle.getItemId().equals(testCaseItemId))
                        {
                             linkService.deleteAuditableLink(link);                        
                        }
                    }
                }
                return;
            }
            
            // Exactly one link: references in every stream are counted before the requirement can
            // be removed.
            final IQualityManagerConfigurationService configService;
            configService = (IQualityManagerConfigurationService)
                 this.getService(IQualityManagerConfigurationService.class);
            
            // executeForAllStreams runs the callable once per stream and maps each configuration
            // handle to the links found there.
            Map<IConfigurationHandle, ILink[]> linksInAllConfig = configService.
                    executeForAllStreams(new Callable<ILink[]>() {
                        // The per-stream query covers test case and test step links but not test
                        // result step links.
                        @Override
                        public ILink[] call() throws Exception
                        {   
                            // find an associations of the CALM requirement.
                            ILink[] links = (ILink[])linkService.findAuditableLinksByNamesByTarget(
                                    new String[] { "com.ibm.rqm.calmrequirement.linkType.testCase", //$NON-NLS-1$
                                  "com.ibm.rqm.calmrequirement.linkType.testStep" }, //$NON-NLS-1$
                                  req);                            
                            return links;
                        }
                 });
            
            // delete the calm requirement references from test steps, test results, schedules, 
            // etc since the requirement does not have any more open references from the test case
            deleteLastReferencedCalmRequirement(linksInAllConfig, reqHandle, testCaseItemId, 
                    linkService, links[0]);
        }
        else 
        {
            // No link of any of the three types points at the requirement, so it and its risk are
            // deleted.
            this.deleteCalmRequirement(reqHandle);
        }        
    }
    
    /**
     * Deletes the last link on the current configuration if it comes from the test case, and
     * deletes the calm requirement when no other configuration references it.
     * @param linksInAllConfig
     * @param reqHandle
     * @param testCaseItemId
     * @param linkService
     * @param theLastLinkOnCurrConfig
     */
    private void deleteLastReferencedCalmRequirement(
            Map<IConfigurationHandle, ILink[]> linksInAllConfig, ICalmRequirementHandle reqHandle,
            UUID testCaseItemId, ILinkService linkService, ILink theLastLinkOnCurrConfig) 
               throws TeamRepositoryException
    {
        // The current configuration comes from the team service context and is matched against the
        // map keys by item id.
        IConfiguration currConfiguration = this.getTeamServiceContext().getConfiguration();
        int refCount = 0; // references to the CALM requirement from all configurations
        int currConfigCount = 0; // references to the CALM requirement from the current stream
        Set<IConfigurationHandle> allConfigs = linksInAllConfig.keySet();

        // refCount sums links over all streams, and currConfigCount holds the current stream's
        // count. For example, 1 link in the current stream and 0 in another gives 1 and 1, so the
        // requirement is deleted; if the other stream had 1 link, refCount would be 2 and only the
        // link would go.
        for (IConfigurationHandle config : allConfigs)
        {
           ILink[] linksPerConfig = linksInAllConfig.get(config);
           if (currConfiguration.getItemId().equals(config.getItemId()))
           {
               currConfigCount = linksPerConfig.length;
           }
           refCount = refCount + linksPerConfig.length;
        }
        
        IReference source = theLastLinkOnCurrConfig.getSourceRef();
        // Only an item-reference source that is the given test case qualifies; otherwise neither
        // the link nor the requirement is touched.
        if (source.isItemReference())
        {
            IItemHandle srcHandle = (IItemHandle)source.resolve();
            if (srcHandle.getItemId().equals(testCaseItemId))
            {
                // The counts were taken before this deletion, so a value of 1 for both means this
                // link was the only reference anywhere.
                linkService.deleteAuditableLink(theLastLinkOnCurrConfig);
                if ((refCount == 1) && (currConfigCount == 1) ) 
                {// not used elsewhere
                   deleteCalmRequirement(reqHandle);
                }
            }
        }
    }
    
    /**
     * Finds requirement-to-risk links that start at the requirement and remembers the first item
     * target whose type is IRisk. All the found links are deleted in one call, and then that one
     * risk is deleted through IRiskService.
     */
    private void deleteRisk(IReference req) throws TeamRepositoryException
    {
        ILinkService linkService = (ILinkService)this.getService(ILinkService.class);
        
        // get the risk
        ILink[] links = (ILink[])linkService.findAuditableLinksByNamesBySource(
                        new String[] { "com.ibm.rqm.risk.linkType.requirementToRisk" }, req); //$NON-NLS-1$
        IRiskHandle riskHandle = null;
        for (ILink linkObj : links)
        {
           IReference target = linkObj.getTargetRef();
           // URI targets are skipped when looking for the risk item.
           if (target.isItemReference())
           {
              IItemHandle itemHdl = (IItemHandle)((IItemReference)target).getReferencedItem();
              if (IRisk.ITEM_TYPE.equals(itemHdl.getItemType()))
              {
                  riskHandle = (IRiskHandle)itemHdl;
                  break;
              }
           }
        }

        // delete the link
        linkService.deleteAuditableLinks(links);        
        
        // With no risk target, only the links are deleted.
        if (riskHandle != null)
        {        
            IRiskService svc = (IRiskService)this.getService(IRiskService.class);
            
            // delete the risk
            svc.deleteRisk(riskHandle);
        }
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#findRequirementsBasedonURI(java.lang.String, com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public List<IItemHandle> findRequirementsBasedonURI(String uri, IProjectAreaHandle pa)
            throws TeamRepositoryException 
    {
        // Unlike findActiveRequirementsBasedonURI, items with status trace value 3 are included,
        // and the page helper's result is returned unchanged rather than converted to null when
        // empty.
        CalmRequirementQueryModel model = CalmRequirementQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);   
        List<Object> queryParams = new ArrayList<Object>();
        // The project area placeholder is created first, so its parameter is added first;
        // parameter order must follow placeholder order.
        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());    
        queryParams.add(pa);
        predicate = predicate._and(model.calmLink()._eq(query.newStringArg()));
        queryParams.add(uri);
        query.filter(predicate);

        IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(), 
                                                                512);
        return getAllItemHandlesForPages(page);             
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#findActiveRequirementsBasedonURI(java.lang.String, com.ibm.team.process.common.IProjectAreaHandle)
     */
    @Override
    public List<IItemHandle> findActiveRequirementsBasedonURI(String uri, IProjectAreaHandle pa)
            throws TeamRepositoryException 
    {
        CalmRequirementQueryModel model = CalmRequirementQueryModel.ROOT;        
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);    
        List<Object> queryParams = new ArrayList<Object>();
        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());    
        queryParams.add(pa);
        predicate = predicate._and(model.calmLink()._eq(query.newStringArg()));
        queryParams.add(uri);
        // This extra condition is the only difference from findRequirementsBasedonURI.
        predicate = predicate._and(model.statusTrace()._eq(3)._not());
        query.filter(predicate);
                
        IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(), 
                                                                512);
        return getAllItemHandlesForPages(page);             
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#findRequriementByInternalId(int, com.ibm.team.process.common.IProjectAreaHandle)
     */
    public IAbstractRequirementHandle findRequriementByInternalId(int id, IProjectAreaHandle pa) throws TeamRepositoryException 
    {
        AbstractRequirementQueryModel model = AbstractRequirementQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);   
       
        List<Object> queryParams = new ArrayList<Object>();
        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());    
        queryParams.add(pa);
        // The id is bound as an integer argument; boxing the int into queryParams supplies the
        // value.
        predicate = predicate._and(model.id()._eq(query.newIntegerArg()));
        queryParams.add(id);
        query.filter(predicate);

        // Only the first page is read: the total result size decides the outcome, and the first
        // handle is returned.
        IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(), 100);

        // Exactly one match returns it, more than one throws a TeamRepositoryException naming the
        // id, and none returns null. Status trace is not filtered, so a requirement of any status
        // with that id counts.
        int resultSize = page.getResultSize();
        if (resultSize == 1)
        {
            return (IAbstractRequirementHandle)page.getItemHandles().get(0);
        }
        else if (resultSize > 1) 
        {
            throw new TeamRepositoryException("Unexpected result size when querying for IAbstractRequirementHandle with id = " + id); //$NON-NLS-1$
        } 
        else
        {
            return null;
        }
        
    }
    
    /* (non-Javadoc)
     * @see IRequirementService#findCalmRequirementByInternalId(int, com.ibm.team.process.common.IProjectAreaHandle)
     */
    public ICalmRequirementHandle findCalmRequirementByInternalId(int id, IProjectAreaHandle pa) throws TeamRepositoryException
    {
        // Same decision rules as findRequriementByInternalId, restricted to the CALM requirement
        // model.
        CalmRequirementQueryModel model = CalmRequirementQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);   
       
        List<Object> queryParams = new ArrayList<Object>();
        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());    
        queryParams.add(pa);
        predicate = predicate._and(model.id()._eq(query.newIntegerArg()));
        queryParams.add(id);
        query.filter(predicate);

        IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(), 
                                                                512);

        // Calm Requirement ids must be unique. The query should return only one ICalmRequirementHandle object.
        int resultSize = page.getResultSize();
        if (resultSize == 1)
        {
            return (ICalmRequirementHandle)page.getItemHandles().get(0);
        }
        else if (resultSize > 1) 
        {
            throw new TeamRepositoryException("Unexpected result size when querying for CalmRequirement with id = " + id); //$NON-NLS-1$
        } 
        else
        {
            return null;
        }
    }
    
    /* (non-Javadoc)
    * @see IRequirementService#findCalmRequirementByExternalId(java.lang.String, com.ibm.team.process.common.IProjectAreaHandle)
    */
    public ICalmRequirementHandle findCalmRequirementByExternalId(String externalId, IProjectAreaHandle pa) 
            throws TeamRepositoryException 
    {
        CalmRequirementQueryModel model = CalmRequirementQueryModel.ROOT;
        IItemQuery query = IItemQuery.FACTORY.newInstance(model);
        
        List<Object> queryParams = new ArrayList<Object>();
        // Matches externalId within the project area; unlike the URI lookups, status trace is not
        // filtered.
        IPredicate predicate = model.projectArea()._eq(query.newItemHandleArg());    
        queryParams.add(pa);
        predicate = predicate._and(model.externalId()._eq(query.newStringArg()));
        queryParams.add(externalId);
        query.filter(predicate);

        // Descending order by modification time means that, if duplicates exist, the most recently
        // modified requirement comes first.
        query.orderByDsc(model.modified());

        IItemQueryPage page = this.getQueryService().queryItems(query, queryParams.toArray(), 
                                                                512);

        // Calm Requirement externalIds must be unique. The query should return only one ICalmRequirementHandle object.
        int resultSize = page.getResultSize();
        // Duplicates are logged but not rejected. At debug level the message lists every item
        // across all pages; otherwise a warning with only the count and id is written.
        if (resultSize > 0)
        { 
            if (resultSize > 1) // this should never happen.
            {
                StringBuffer message = new StringBuffer();
                message.append("Unexpected result size '"); //$NON-NLS-1$
                message.append(resultSize);
                message.append("' when querying for CalmRequirement with externalId '"); //$NON-NLS-1$
                message.append(externalId);
                message.append("'."); //$NON-NLS-1$
                if (log.isDebugEnabled())
                {
                    message.append("  Query results: "); //$NON-NLS-1$
                    List<IItem> items = this.getAllItemsForPages(page);
                    message.append(Util.paramsToString(items.toArray()));
                    log.debug(message.toString().trim());
                } 
                else
                {
                    log.warn(message.toString().trim());
                }
            }
            // Element 0 is the most recently modified match because of the ordering above.
            return (ICalmRequirementHandle)page.getItemHandles().get(0);
        } 
        else
        {
            return null;
        }
    }

    /* (non-Javadoc)
     * @see IRequirementService#getRequirementFeedMaxEntries()
     */
    public int getRequirementFeedMaxEntries()
    {
        // Falls back to 10 when the property is not set.
        Integer max = this.getIntegerConfigProperty("requirement.feed.maxentries"); //$NON-NLS-1$
        if (max == null)
        {
            return 10;  
        }
        return max.intValue();
    }

    /* 
     * (non-Javadoc)
     * @see IRequirementService#getRmProxyUserId()
     */
    public String getRmProxyUserId()
    {    
        // Read from configuration on every call, with no default supplied here.
        return getStringConfigProperty("userName"); //$NON-NLS-1$
    }
    
    /* 
     * (non-Javadoc)
     * @see IRequirementService#getRmProxyPassword()
     */
    public String getRmProxyPassword()
    {       
       return getStringConfigProperty("userPassword"); //$NON-NLS-1$
    }
    
    /**
     * Refreshes the two static flags from configuration. A property that is not set leaves its
     * flag unchanged, and a set value that differs is copied in. Because the flags are static,
     * every instance of this class sees the same values.
     */
    protected void configurationChanged()
    {
        Boolean temp = getBooleanConfigProperty(ENABLED_PROPERTY);

        // identified the value of the property and had been changed
        if (temp != null) 
        {
            if (temp.booleanValue() != isEnabled)
            {
                isEnabled = temp;
                // RMRepository is told only when the value changes, not on every call.
                RMRepository.setMigrateStringCustomAttributes(isEnabled);
            }
        }

        temp = getBooleanConfigProperty(RISK_ENABLED);

        // identified the value of the property and had been changed
        if (temp != null) 
        {
            if (temp.booleanValue() != enableRiskInfo)
            {
                // Reads the property a second time instead of reusing temp; both reads come from
                // the same configuration.
                enableRiskInfo = getBooleanConfigProperty("enableRisk"); //$NON-NLS-1$
            }
        }
    }

    /**
     * Static so callers can read the flag without an instance.
     */
    public static boolean isEnabled()
    {
        return isEnabled;
    }
    
    public boolean isEnableRiskInfo() 
    {
        // Reflects the last value copied in by configurationChanged, or false before any change.
        return enableRiskInfo;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ICalmRequirement[] findCalmRequirementsByTestPlanItemID(UUID testPlanItemId,
            IProjectAreaHandle qmProjectArea) throws TeamRepositoryException
    {
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "findCalmRequirementsByTestPlanItemID",  //$NON-NLS-1$
                              Util.paramsToString(testPlanItemId));
        }
        
        IItemHandle testPlanHandle = (IItemHandle)
                IVersionedTestPlan.ITEM_TYPE.createItemHandle(testPlanItemId, null);
        
        IReference source = IReferenceFactory.INSTANCE.createReferenceToItem(testPlanHandle);

        // All links from the test plan are read, whatever their type, and only those whose target
        // resolves to a CALM requirement handle are kept.
        ILink[] links = (ILink[]) ((ILinkService)this.getService(ILinkService.class))
                .findAuditableLinksBySource(source);
        List<ICalmRequirement> results = new ArrayList<ICalmRequirement>(links.length);

        for (ILink link: links) 
        {
            // The target is resolved twice, once for the type test and once for the cast.
            if (link.getTargetRef().resolve() instanceof ICalmRequirementHandle)
            {
                ICalmRequirementHandle itemHandle = 
                        (ICalmRequirementHandle)link.getTargetRef().resolve();
                // A missing requirement item is not caught here, so its fetch failure propagates.
                ICalmRequirement requirement = (ICalmRequirement)
                        ((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(itemHandle, null);
                results.add(requirement);
            }
        }
        
        if (logger.isTraceEnabled())
        {
            logger.trace(CLAZZ, "findCalmRequirementsByTestPlanItemID",  //$NON-NLS-1$
                              Util.paramsToString(testPlanItemId));
        }
        
        return results.toArray(new ICalmRequirement[results.size()]);
    }
    
    public boolean isSameJtsRequired()
    {
        // Read on each call rather than cached like the two flags above.
        return getBooleanConfigProperty(SAME_JTS_REQUIRED_PROPERTY);
    }

    /**
     * Collects distinct CALM requirement handles across the plan's test cases. A failure is logged
     * per test case and never thrown, so one bad test case does not stop the others.
     */
    public List<ICalmRequirementHandle> getCalmRequirementsInTestPlan(IVersionedTestPlan vtp)
    {
        List<IVersionedTestCaseHandle> vtcHandles = vtp.getTestCases();
        // Holds UUID strings already added, so a requirement linked from several test cases
        // appears once, in the order it was first seen.
        HashSet<String> calmReqIds = new HashSet<String>();
        Iterator<IVersionedTestCaseHandle> vtcIt = vtcHandles.iterator();
        List<ICalmRequirementHandle> calmReqHandles = new ArrayList<ICalmRequirementHandle>();
        
        while (vtcIt.hasNext())
        {
            IVersionedTestCaseHandle vtcHandle = vtcIt.next();
            IVersionedTestCase testCase = null;

            // Null entries in the plan's test case list are skipped.
            if (vtcHandle != null)
            {
                try
                {                    
                    testCase = (IVersionedTestCase)((IRepositoryItemService)getService(IRepositoryItemService.class)).fetchItem(vtcHandle,null);
                }
                catch (TeamRepositoryException e)
                {
                    // The fetch failed, so the test case is identified by item id; testCase stays
                    // null and the lookup below is skipped.
                    RlmLogger.getLogger("com.ibm.rqm.requirement.service")  //$NON-NLS-1$
                        .error(CLAZZ, "getCalmRequirementsInTestPlan",  //$NON-NLS-1$
                                "RRC_FAILED_GET_CALMREQUIREMENTS_ERROR",  //$NON-NLS-1$
                                new Object[]{vtcHandle.getItemId(), vtp.getName(), e.getMessage()});
                }

                // Archived test cases contribute no requirements.
                if (testCase != null && !testCase.isArchived())
                {                   
                    try
                    {                            
                        // Goes through findCalmRequirementsByTestCaseItemID, so unsaved items for
                        // missing requirements also pass through here.
                        ICalmRequirement[] calmReqs = findCalmRequirementsByTestCaseItemID(vtcHandle.getItemId());
                        for(ICalmRequirement calmReq : calmReqs )
                        {
                            // Deduplication is by the UUID string value, not by handle identity.
                            if (!calmReqIds.contains(calmReq.getItemId().getUuidValue()))
                            {
                                calmReqHandles.add((ICalmRequirementHandle)calmReq.getItemHandle());
                                calmReqIds.add(calmReq.getItemId().getUuidValue());
                            }
                        }
                    }
                    catch (TeamRepositoryException e)
                    {                           
                        // Here the test case was fetched, so its name is logged rather than its
                        // id.
                        RlmLogger.getLogger("com.ibm.rqm.requirement.service")  //$NON-NLS-1$
                            .error(CLAZZ, "getCalmRequirementsInTestPlan",  //$NON-NLS-1$
                                    "RRC_FAILED_GET_CALMREQUIREMENTS_ERROR",  //$NON-NLS-1$
                                    new Object[]{testCase.getName(), vtp.getName(), e.getMessage()});
                    }
                }
            }
        }   
        calmReqIds.clear();
        // A new list is built on each call and owned by the caller.
        return calmReqHandles;
    }
}
