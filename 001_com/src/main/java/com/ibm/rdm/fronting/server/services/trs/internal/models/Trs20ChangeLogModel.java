/*
 * Keeps one TRS 2.0 change log as a Jena model: a single change log resource links to change entry
 * resources, and each entry carries an order number, the URL it changed, an event type and
 * optional patch literals. Constructors either wrap an existing model and adopt the first change
 * log resource found in it, or build an empty model through reset. addEvent writes entries, and
 * the read methods (getLatestEvent, containsEvent, countTotalEntries, collectChanges) each scan
 * every resource that has an order property, so their cost grows with the log. The previous link
 * and the timestamp are set on the change log resource itself, and the timestamp is written only
 * when the model is prepared for saving.
 */
package com.ibm.rdm.fronting.server.services.trs.internal.models;

import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.common.jena.core.TRS20;
import com.ibm.rdm.fronting.server.services.trs.internal.ChangeLogEvent;
import com.ibm.rdm.fronting.server.services.trs.internal.TrsLogger;
import com.ibm.rdm.fronting.server.services.trs.internal.storage.Storage;
import com.ibm.rdm.fronting.server.util.CharUtil;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.TreeMap;

/**
 * TRS 2.0 change log model.
 */
public class Trs20ChangeLogModel extends TrsChangeLogModel {
    
    /**
     * Only the starting value for the maximum search in getLatestEvent; the null check there makes
     * the first entry win no matter how it compares to this.
     */
    private static final BigInteger BIGINT_MinusOne = BigInteger.valueOf(-1);
    private final String sChangeLogResourceUrl;
    private Model model;
    private Resource resourceChangeLog;
    
    /**
     * Adopts the first resource typed as a change log; when the model has none, a new one is
     * created at sChangeLogResourceUrl, which the public constructors pass as an empty string.
     */
    protected Trs20ChangeLogModel(Storage storage, Model model, String sETag, String sUrl, String sChangeLogResourceUrl){        
        super(storage, sETag, sUrl);
        this.sChangeLogResourceUrl = sChangeLogResourceUrl;
        this.model = model;
        ResIterator iteratorChangeLog = this.model.listResourcesWithProperty(RDF.type, TRS20.ChangeLog);
        if (iteratorChangeLog.hasNext()) {
            resourceChangeLog = iteratorChangeLog.next();
            retrieveChangeLogTimeStamp(resourceChangeLog);
        } else {                
            resourceChangeLog = this.model.createResource(this.sChangeLogResourceUrl, TRS20.ChangeLog);            
        }
    }
    
    /**
     * Passes null ETag and URL to the superclass, and reset builds the model, so the model and
     * change log fields are filled before the constructor returns.
     */
    protected Trs20ChangeLogModel(Storage storage, String sChangeLogResourceUrl) {
        super(storage,null,null);     
        this.sChangeLogResourceUrl = sChangeLogResourceUrl;
        reset();
    }
    
    public Trs20ChangeLogModel(Storage storage, Model model, String sETag, String sUrl) {
        this(storage, model, sETag, sUrl, "");
    }
    
    public Trs20ChangeLogModel(Storage storage) {
        this(storage, "");
    }
    
    public Model getModel() {
        return model;
    }
    
    @Override
    public String getPrevious() {
        final Statement statementPrevious = resourceChangeLog.getProperty(TRS20.previous);
        if (statementPrevious != null) {
            return statementPrevious.getResource().getURI();
        } else {
            return null;
        }    
    }
    
    @Override
    public void setPrevious(String sPreviousUrl) {
        // Removing first means this method leaves at most one previous link.
        resourceChangeLog.removeAll(TRS20.previous);
        sPreviousUrl = getFrontingUrl(sPreviousUrl);
        Resource resourcePrevious = model.createResource(sPreviousUrl);
        resourceChangeLog.addProperty(TRS20.previous, resourcePrevious);        
    }
    
    @Override
    public String resetPrevious() {
        String sPreviousChangeLogUrl = null;
        // get previous URI value to return, if it exists
        final Statement statementPrevious = resourceChangeLog.getProperty(TRS20.previous);
        if (statementPrevious != null) {
            sPreviousChangeLogUrl = statementPrevious.getResource().getURI();
        }
        // remove previous link
        resourceChangeLog.removeAll(TRS20.previous);
        return sPreviousChangeLogUrl;            
    }
    
    @Override
    public String getLatestEvent() {
        String sLatestChangeEventUrl = null;
        BigInteger integerOrderMax = BIGINT_MinusOne;
        
        // A linear scan keeps the entry with the highest order; ties keep the first one seen
        // because the test is strictly greater. Orders 3, 7, 5 give the entry with 7. An empty log
        // returns null.
        ResIterator iteratorChanges = model.listResourcesWithProperty(TRS20.order);
        while(iteratorChanges.hasNext()) {
            TrsChangeLogEntry entry = new Trs20ChangeLogEntry(iteratorChanges.next());
            if (sLatestChangeEventUrl == null || entry.getOrder().compareTo(integerOrderMax) > 0) {
                sLatestChangeEventUrl = entry.getEventUrn();
                integerOrderMax = entry.getOrder();
            }
        }
        return sLatestChangeEventUrl;
    }
    
    @Override
    public boolean containsEvent(String sEventUrn) {
        // True only if the resource with this URN has a changed property, which addEvent writes on
        // every entry it creates.
        return model.contains(model.getResource(sEventUrn), TRS20.changed);
    }
    
    @Override
    public boolean collectChangesSinceCutoffEvent(String cutoffEvent, LinkedList<TrsChangeLogEntry> listChangeLogEntries) {           
        // Passing true keeps only entries ordered strictly after the cutoff.
        return collectChanges(cutoffEvent, listChangeLogEntries, true);
    }
    
    @Override
    public void addEvent(ChangeLogEvent changeLogEvent, BigInteger order) {
        
        // Events with a null or blank URL are logged and dropped, so no entry is created for them.
        if (CharUtil.isNullOrBlank(changeLogEvent.getURL())){
            TrsLogger.error("SKIPPED event "+order+" due to a null URL!");
            TrsLogger.error(changeLogEvent.toString());
            return;
        }
        
        Resource resourceEventType;

        // write out ChangeLog change event type into the model
        switch (changeLogEvent.getEventType()) {
            case CREATION:
                resourceEventType = model.createResource(TRS20.ChangeEventType.CREATION.getURI());
                break;
            case MODIFICATION:
                resourceEventType = model.createResource(TRS20.ChangeEventType.MODIFICATION.getURI());
                break;
            case DELETION:
                resourceEventType = model.createResource(TRS20.ChangeEventType.DELETION.getURI());
                break;
            default:
                // Reached for any event type other than the three handled, so adding a new type
                // needs a new case here.
                throw new UnsupportedOperationException("Missing " +
                        ChangeLogEvent.EventType.class.getCanonicalName() + " case processing for " +
                        changeLogEvent.getEventType().toString());
        }
       
        // write out change event
        Resource resourceChangeEntry = model.createResource(generateEventUuid(), resourceEventType);
        resourceChangeEntry.addProperty(TRS20.order, model.createTypedLiteral(order));
        resourceChangeEntry.addProperty(TRS20.changed, model.createResource(changeLogEvent.getURL()));
        resourceChangeLog.addProperty(TRS20.change, resourceChangeEntry);

        ChangeLogEvent.ITrsPatch patch = changeLogEvent.getPatch();
        // Patch data is optional; when present, all three literals are written together.
        if (patch != null) {
            Literal literalBeforeETag = model.createTypedLiteral(patch.getBeforeETag());
            Literal literalAfterETag = model.createTypedLiteral(patch.getAfterETag());
            Literal literalRdfPatch = model.createTypedLiteral(patch.getRdfPatch());

            resourceChangeEntry.addProperty(TRS20.TRS_Patch.beforeEtag, literalBeforeETag);
            resourceChangeEntry.addProperty(TRS20.TRS_Patch.afterEtag, literalAfterETag);
            resourceChangeEntry.addProperty(TRS20.TRS_Patch.rdfPatch, literalRdfPatch);
        }
    }
    
    @Override
    public int countTotalEntries() {
        int nCount = 0;
        
        // Counts resources with an order property, which are the change entries addEvent writes.
        ResIterator iteratorChanges = model.listResourcesWithProperty(TRS20.order);
        while(iteratorChanges.hasNext()) {            
            iteratorChanges.next();
            nCount ++;
        }
        
        return nCount;
    }
    
    public void reset() {        
        // Discards every entry and the previous link, starting again with a fresh change log
        // resource.
        model = TRS20.initializeModel();
        resourceChangeLog = model.createResource(sChangeLogResourceUrl, TRS20.ChangeLog);
        resetChangeLogTimeStamp();        
    }
    
    @Override
    protected Model getModelReadyToSave() {              
        // Stamps the timestamp onto the change log resource before the superclass builds the model
        // to save.
        setChangeLogTimeStamp(resourceChangeLog);        
        return super.getModelReadyToSave();        
    }
    
    protected String getChangeLogUri() {
        return sChangeLogResourceUrl;
    }
    
    protected boolean collectChanges(String cutoffEvent, LinkedList<TrsChangeLogEntry> listChangeLogEntries, boolean bAfter) {
        // sort results by order
        TreeMap<BigInteger, TrsChangeLogEntry> sortedPageMembers = new TreeMap<BigInteger, TrsChangeLogEntry>();
        
        // collect particular events        

        BigInteger integerCutOffEventOrder = getEventOrder(cutoffEvent);
        boolean bFoundCutoff = false;    
        
        ResIterator iteratorChanges = model.listResourcesWithProperty(TRS20.order);
        while(iteratorChanges.hasNext()) {
            TrsChangeLogEntry entry = new Trs20ChangeLogEntry(iteratorChanges.next());
            if (entry.getEventUrn().equals(cutoffEvent)) {
                bFoundCutoff = true;
            }
            
            // With cutoff order 5: bAfter true keeps 6 and 7, while bAfter false keeps 1 to 5,
            // including the cutoff itself.
            if (integerCutOffEventOrder == null ||
                (bAfter && integerCutOffEventOrder.compareTo(entry.getOrder()) < 0) ||
                (!bAfter && integerCutOffEventOrder.compareTo(entry.getOrder()) >= 0)) {
                // The TreeMap sorts by ascending order; an entry with a duplicate order replaces
                // the one already stored.
                sortedPageMembers.put(entry.getOrder(), entry);
            }
        }
        
        // Inserted at index 0, so these sorted entries come before whatever the list already held.
        listChangeLogEntries.addAll(0, sortedPageMembers.values());
        // Reports whether the cutoff URN exists in this log, independent of which entries were
        // kept.
        return bFoundCutoff;
    }
    
    private BigInteger getEventOrder(String sChangeEventUrn) {
        if (sChangeEventUrn == null) {
            return null;
        }
                         
        // Returns the order of the first entry whose URN matches, or null if none does.
        ResIterator iteratorChanges = model.listResourcesWithProperty(TRS20.order);
        while(iteratorChanges.hasNext()) {
            Trs20ChangeLogEntry entry = new Trs20ChangeLogEntry(iteratorChanges.next());
            if (entry.getEventUrn().equals(sChangeEventUrn)) {
                return entry.getOrder();
            }
        }
        return null;
    }
}
