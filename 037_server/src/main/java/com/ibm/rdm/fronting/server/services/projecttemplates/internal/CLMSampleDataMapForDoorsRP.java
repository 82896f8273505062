/*
 * Supplies hard-coded lookup tables for seeding a sample project: requirement titles to
 * requirement ids, collection titles to collection ids, and from those ids to linked story, test
 * case, backlog and test plan ids. Each public builder takes the template id and fills its table
 * only when that id starts with one fixed prefix; any other id gets an empty map. The ids produced
 * by the title maps are the keys of the link maps, so "Donation by Amount" gives
 * mtm.doorsp.req.16, which links to story 16 and to test case 16.
 */
package com.ibm.rdm.fronting.server.services.projecttemplates.internal;

import java.util.HashMap;
import java.util.Map;

public class CLMSampleDataMapForDoorsRP {
    
    /**
     * Returns a new HashMap on every call, so callers may change it without affecting later calls;
     * iteration order is not insertion order. A null template id throws NullPointerException at
     * startsWith.
     */
    public static Map<String, String> buildReqsIdMap(String clmTemplateId){
        
        Map<String, String> res = new HashMap<String, String>();
        
        // The prefix test is case-sensitive, and any id that begins with this string, whatever its
        // suffix, selects the sample tables; the empty map built above is then discarded.
        if(clmTemplateId.startsWith("com.ibm.team.sample.money.matters")){
            res = buildReqsIdMapForJKEBusinessRecoveryMatters();
        }
        
        return res;
    }
    
    /**
     * Same prefix rule as buildReqsIdMap; matching ids get the three collection title-to-id
     * entries, and other ids get an empty map.
     */
    public static Map<String, String> buildCollectionssIdMap(String clmTemplateId){
        
        Map<String, String> res = new HashMap<String, String>();
        
        if(clmTemplateId.startsWith("com.ibm.team.sample.money.matters")){
            res = buildCollectionssIdMapForJKEBusinessRecoveryMatters();
        }
        
        return res;
    }
    
    /**
     * Keys are requirement titles and must match exactly, including case and punctuation. The 18
     * ids run from 1 to 21 but skip 8, 11 and 12. The implemented-by and validated-by tables use
     * exactly this id set, so a requirement added here gets no links unless it is added there too.
     */
    private static Map<String, String> buildReqsIdMapForJKEBusinessRecoveryMatters(){
        
        Map<String, String> reqsIdMap = new HashMap<String, String>();
        
        reqsIdMap.put("Frequency of dividend transfer", "mtm.doorsp.req.1");
        reqsIdMap.put("Donors Deposit Money in a Pooled Assistance Fund", "mtm.doorsp.req.2");
        reqsIdMap.put("Allocate dividends by Percentage", "mtm.doorsp.req.3");
        reqsIdMap.put("Requests sent in form of hard copy mail", "mtm.doorsp.req.4");
        reqsIdMap.put("Requests sent in form of email", "mtm.doorsp.req.5");
        reqsIdMap.put("Organization must identify how much money is desired", "mtm.doorsp.req.6");
        reqsIdMap.put("Allocate dividends by amount and frequency", "mtm.doorsp.req.7");
        reqsIdMap.put("Organizations may apply with an initial request", "mtm.doorsp.req.9");
        reqsIdMap.put("Donors can choose to support an organization", "mtm.doorsp.req.10");
        reqsIdMap.put("Customers can nominate an organization for the program", "mtm.doorsp.req.13");
        reqsIdMap.put("Donor Chooses an Organization", "mtm.doorsp.req.14");
        reqsIdMap.put("Organization must provide justification for why funds are needed", "mtm.doorsp.req.15");
        reqsIdMap.put("Donation by Amount", "mtm.doorsp.req.16");
        reqsIdMap.put("Donors will receive confirmation and receipt", "mtm.doorsp.req.17");
        reqsIdMap.put("Organizations can apply", "mtm.doorsp.req.18");
        reqsIdMap.put("Donor Dividend Allocation Criteria", "mtm.doorsp.req.19");
        // This key ends with two dots as written, and a lookup succeeds only with that exact text.
        reqsIdMap.put("JKE Charity Coordinator will respond to request in the website triggering..", "mtm.doorsp.req.20");                
        reqsIdMap.put("Dividend allocation by percentage", "mtm.doorsp.req.21");                
        
        return reqsIdMap;
    }
    
    /**
     * Three collections; only req.collection.release1 appears in the collection link maps below,
     * so core and ext receive no links.
     */
    private static Map<String, String> buildCollectionssIdMapForJKEBusinessRecoveryMatters(){
        
        Map<String, String> reqCollectionIdsMap = new HashMap<String, String>();
        
        reqCollectionIdsMap.put("Release 1 Planning", "req.collection.release1"); 
        reqCollectionIdsMap.put("Core Functionality", "req.collection.core");
        reqCollectionIdsMap.put("Extended Functionality", "req.collection.ext");
        
        return reqCollectionIdsMap;
    }
    
    /**
     * Maps requirement ids to the story ids that implement them for matching templates; its keys
     * line up with the values of buildReqsIdMap.
     */
    public static Map<String, String> buildReqsImplementedByMap(String clmTemplateId){
        
        Map<String, String> res = new HashMap<String, String>();
        
        if(clmTemplateId.startsWith("com.ibm.team.sample.money.matters")){
            res = buildReqsImplementedByStoriesForJKEBusinessRecoveryMatters();
        }
        
        return res;
    }
    
    /**
     * Each requirement number n maps to story n; 8, 11 and 12 are absent here, as they are in the
     * title map.
     */
    private static Map<String, String> buildReqsImplementedByStoriesForJKEBusinessRecoveryMatters(){
        
        Map<String, String> reqsImplBy = new HashMap<String, String>();
        
        reqsImplBy.put("mtm.doorsp.req.1", "rtc.project.jkebanking.story.1");                
        reqsImplBy.put("mtm.doorsp.req.2", "rtc.project.jkebanking.story.2");                
        reqsImplBy.put("mtm.doorsp.req.3", "rtc.project.jkebanking.story.3");                
        reqsImplBy.put("mtm.doorsp.req.4", "rtc.project.jkebanking.story.4");                
        reqsImplBy.put("mtm.doorsp.req.5", "rtc.project.jkebanking.story.5");                
        reqsImplBy.put("mtm.doorsp.req.6", "rtc.project.jkebanking.story.6");                
        reqsImplBy.put("mtm.doorsp.req.7", "rtc.project.jkebanking.story.7");                
        
        reqsImplBy.put("mtm.doorsp.req.9", "rtc.project.jkebanking.story.9");                
        reqsImplBy.put("mtm.doorsp.req.10", "rtc.project.jkebanking.story.10");                
        reqsImplBy.put("mtm.doorsp.req.13", "rtc.project.jkebanking.story.13");                
        reqsImplBy.put("mtm.doorsp.req.14", "rtc.project.jkebanking.story.14");                
        reqsImplBy.put("mtm.doorsp.req.15", "rtc.project.jkebanking.story.15");                
        reqsImplBy.put("mtm.doorsp.req.16", "rtc.project.jkebanking.story.16");                
        reqsImplBy.put("mtm.doorsp.req.17", "rtc.project.jkebanking.story.17");                
        reqsImplBy.put("mtm.doorsp.req.18", "rtc.project.jkebanking.story.18");                
        reqsImplBy.put("mtm.doorsp.req.19", "rtc.project.jkebanking.story.19");                
        reqsImplBy.put("mtm.doorsp.req.20", "rtc.project.jkebanking.story.20");                
        reqsImplBy.put("mtm.doorsp.req.21", "rtc.project.jkebanking.story.21");                
        
        return reqsImplBy;
    }
    
    /**
     * Same prefix test; returns requirement id to test case id for matching templates, otherwise
     * an empty map.
     */
    public static Map<String, String> buildReqsValidateByMap(String clmTemplateId){
        
        Map<String, String> res = new HashMap<String, String>();
        
        if(clmTemplateId.startsWith("com.ibm.team.sample.money.matters")){
            res = buildReqsValidateByTestCasesForJKEBusinessRecoveryMatters();
        }
        
        return res;
    }
    
    /**
     * Requirement n maps to test case n, e.g. mtm.doorsp.req.20 to mtm.rqm.tc.20, over the same 18
     * ids as the title map.
     */
    private static Map<String, String> buildReqsValidateByTestCasesForJKEBusinessRecoveryMatters(){
        
        Map<String, String> reqsImplBy = new HashMap<String, String>();
        
        reqsImplBy.put("mtm.doorsp.req.1", "mtm.rqm.tc.1");                
        reqsImplBy.put("mtm.doorsp.req.2", "mtm.rqm.tc.2");                
        reqsImplBy.put("mtm.doorsp.req.3", "mtm.rqm.tc.3");                
        reqsImplBy.put("mtm.doorsp.req.4", "mtm.rqm.tc.4");                
        reqsImplBy.put("mtm.doorsp.req.5", "mtm.rqm.tc.5");                
        reqsImplBy.put("mtm.doorsp.req.6", "mtm.rqm.tc.6");                
        reqsImplBy.put("mtm.doorsp.req.7", "mtm.rqm.tc.7");                
        
        reqsImplBy.put("mtm.doorsp.req.9", "mtm.rqm.tc.9");                
        reqsImplBy.put("mtm.doorsp.req.10", "mtm.rqm.tc.10");                
        reqsImplBy.put("mtm.doorsp.req.13", "mtm.rqm.tc.13");                
        reqsImplBy.put("mtm.doorsp.req.14", "mtm.rqm.tc.14");                
        reqsImplBy.put("mtm.doorsp.req.15", "mtm.rqm.tc.15");                
        reqsImplBy.put("mtm.doorsp.req.16", "mtm.rqm.tc.16");                
        reqsImplBy.put("mtm.doorsp.req.17", "mtm.rqm.tc.17");                
        reqsImplBy.put("mtm.doorsp.req.18", "mtm.rqm.tc.18");                
        reqsImplBy.put("mtm.doorsp.req.19", "mtm.rqm.tc.19");                
        reqsImplBy.put("mtm.doorsp.req.20", "mtm.rqm.tc.20");                
        reqsImplBy.put("mtm.doorsp.req.21", "mtm.rqm.tc.21");                
        
        return reqsImplBy;
    }

    /**
     * Returns collection id to backlog id. The keys are ids, not titles, so a collection title
     * must first be looked up in buildCollectionssIdMap.
     */
    public static Map<String, String> buildReqsCollectionsImplementedByMap(String clmTemplateId){
        
        Map<String, String> res = new HashMap<String, String>();
        
        if(clmTemplateId.startsWith("com.ibm.team.sample.money.matters")){
            res = buildReqsCollectionsImplementedByRTCReleasePlanForJKEBusinessRecoveryMatters();
        }
        
        return res;
    }
    
    /**
     * Holds a single entry, which ties the release 1 collection to the release 1 backlog.
     */
    private static Map<String, String> buildReqsCollectionsImplementedByRTCReleasePlanForJKEBusinessRecoveryMatters(){
        
        Map<String, String> resCollImplBy = new HashMap<String, String>();
        
        resCollImplBy.put("req.collection.release1", "rtc.jke.release1.backlog"); 
        
        return resCollImplBy;
    }
    
    /**
     * Uses the same prefix check as the other builders and gives collection id to test plan id for
     * matching templates.
     */
    public static Map<String, String> buildReqsCollectionsValidatedByMap(String clmTemplateId){
        
        Map<String, String> res = new HashMap<String, String>();
        
        if(clmTemplateId.startsWith("com.ibm.team.sample.money.matters")){
            res = buildReqsCollectionsValidatedByTestPlanForJKEBusinessRecoveryMatters();
        }
        
        return res;
    }
    
    /**
     * As with the backlog link, only the release 1 collection has a test plan; core and extended
     * map to nothing.
     */
    private static Map<String, String> buildReqsCollectionsValidatedByTestPlanForJKEBusinessRecoveryMatters(){
        
        Map<String, String> resCollValidatedBy = new HashMap<String, String>();
        
        resCollValidatedBy.put("req.collection.release1", "rqm.testplan.release1"); 
        
        return resCollValidatedBy;
    }
}
