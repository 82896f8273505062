package com.ibm.rdm.fronting.server.doors.syslock.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * SyslockRecord keeps track of the reentrant syslocks held by user sessions.
 * It can be serialized to rdf/XML containing the following data:
 * The front URL of the syslock record
 * A list of session IDs claiming the lock, as well as the mode and reference count of each lock.
 *
 */

public class SyslockRecord {
    
    /**
     * The enum constant names, not getName, are written as the mode and read back with valueOf, so
     * renaming a constant breaks decoding of stored records.
     */
    public enum LockType {
        WRITE("write"),
        READ("read");
        
        private String name;
        
        LockType(String lockName){
            name = lockName;
        }
        public String getName(){
            return name;
        }
    }

    private static Log logger = LogFactory.getLog(SyslockRecord.class);

    private Map<String,InnerSyslockRecord> sessionLocks;
    private String jfsName;
    private String frontUrl;
    
    
    /**
     * Creates an empty SyslockRecord for the given lock URL.
     * @param lockUrl
     * @throws Exception
     */
    public SyslockRecord(String lockUrl) throws Exception {
        frontUrl = lockUrl;
        sessionLocks = new HashMap<String, InnerSyslockRecord>();
    }
    
    
    /**
     * Used to reconstruct a SyslockRecord from inputstream of existing sysrecord.
     * @param is
     * @throws Exception
     */
    public SyslockRecord(InputStream is) throws Exception {
        // Entries are keyed by session ID, so a stored record listing one session twice keeps only
        // the last entry read.
        sessionLocks = new HashMap<String, InnerSyslockRecord>();
        try{
            Model rdfModel = ModelFactory.createDefaultModel();
            rdfModel.read(is, null);
            
            Property syslockEntry = rdfModel.getProperty(DoorsRdfConstants.DOORS.SYSLOCKENTRY.getLongTerm());
            
          //  The model should have contained the lock URL triples in Syslock element, so use any random subject if not found
            ResIterator lockIter = rdfModel.listSubjectsWithProperty(syslockEntry);
            // nextResource throws NoSuchElementException when no subject has a syslock entry,
            // which happens when a record with no sessions is stored. The fallback then takes any
            // subject, and throws again if the model is empty.
            try {
                Resource lockRes = lockIter.nextResource();
                frontUrl = lockRes.getURI();
            } catch(NoSuchElementException e) {
                // the lock element is not found, so just use any subject's URI
                lockIter = rdfModel.listSubjects();
                Resource lockRes = lockIter.nextResource();
                frontUrl = lockRes.getURI();
            }
            
            Property id = rdfModel.getProperty(DoorsRdfConstants.DOORS.SESSIONID.getLongTerm());
            Property mode = rdfModel.getProperty(DoorsRdfConstants.DOORS.MODE.getLongTerm());
            Property count = rdfModel.getProperty(DoorsRdfConstants.DOORS.COUNT.getLongTerm());

            //now go get all the mode triples, each subject is one LOCK.
            ResIterator iter = rdfModel.listSubjectsWithProperty(mode);
            while (iter.hasNext()){
                Resource entry = iter.nextResource();
                String sessionID = entry.getRequiredProperty(id).getString();
                String lockMode = entry.getRequiredProperty(mode).getString();
                int lockRefCount = entry.getRequiredProperty(count).getInt();
                sessionLocks.put(sessionID, new InnerSyslockRecord(sessionID, LockType.valueOf(lockMode),lockRefCount));
            }
            rdfModel.close();
        }
        catch(Exception e) {
            logger.error(Messages.getString("SyslockRecord.FailureDecodingStoredSysLockRecord")); //$NON-NLS-1$
            logger.error(e);
            throw new RRSException(Messages.getString("SyslockRecord.FailureDecodingStoredSysLockRecord"), 500); //$NON-NLS-1$
        }
    }
    
    /**
     * Returns true if we are able to acquire the lock. 
     * @param sessionID
     * @param mode
     * @return true if the lock was acquired
     */
    public boolean acquireLock(String sessionID, LockType mode)
    {
        InnerSyslockRecord inner = null;
        
        // this is the first session that wants this lock, so consider it acquired.
        if (sessionLocks.size() == 0){
            inner = new InnerSyslockRecord(sessionID, mode, 1);
            sessionLocks.put(sessionID, inner);
            return true;
        }
        else{
            // first check to see if the current session holds this lock.
            inner = sessionLocks.get(sessionID);
            if (inner != null){
                // A session cannot switch mode while it holds the lock, either upgrading or
                // downgrading. It gets false instead.
                if (!mode.equals(inner.getLockType()))
                    {
                        return false;
                    }
                else {
                    // it is a reentrant lock, so increment usage count and return true.
                    return inner.incrementCount();
                }
            }
            else{
                // someone else holds this lock
                if (LockType.WRITE.equals(mode)){
                    return false;
                }
                else{
                    // we need a read lock, so we can acquire this lock only if all other locks are read mode
                    InnerSyslockRecord sample = sessionLocks.values().iterator().next();

                    if (LockType.WRITE.equals(sample.getLockType())){
                        return false;
                    }
                    else{
                        inner = new InnerSyslockRecord(sessionID, mode, 1);
                        sessionLocks.put(sessionID, inner);
                    }                    
                }                
            }
        }
        
        return true;
    }
    
    /**
     * This is the live key set, so removing from it removes lock entries.
     */
    public Set<String> getAllSessions(){
        return sessionLocks.keySet();
    }
    
    /**
     * Drops the session's entry whatever its count, unlike releaseLock.
     */
    public void removeDeadSessionLock(String sessionID){
        sessionLocks.remove(sessionID);
    }
    
    /**
     * Releases a lock.
     * @param sessionID
     * @param typeToRemove
     * @return return false if the session has no lock or the session holds the lock as the other type.
     */
    public boolean releaseLock(String sessionID, LockType typeToRemove){
        
        // first make sure that the correct type of lock is being released.  If not, do nothing and return false.
        InnerSyslockRecord inner = sessionLocks.get(sessionID);
        if (inner == null){
            return false;
        }
        // Releasing the wrong mode leaves the count unchanged. At zero the entry is removed, so an
        // empty record holds no lock.
        if (typeToRemove.equals(inner.getLockType())){
            inner.decrementCount();
            if (inner.getCount()==0){
                removeDeadSessionLock(sessionID);
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Serializes this record to rdf/XML
     * @return The String representing this as serialized rdf/XML string
     */
    public String getRdfXml() { 

        // Session IDs and the front URL are escaped before being inserted into the XML.
        StringBuffer xmlbuf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
        xmlbuf.append("<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>") //$NON-NLS-1$
        .append("<rdf:" + DoorsRdfConstants.RDF.RDF) //$NON-NLS-1$
        .append(" xmlns:doors=\"" + DoorsRdfConstants.DOORS.getNamespace() +"\"") //$NON-NLS-1$ //$NON-NLS-2$
        .append(" xmlns:dcterms=\"" + DoorsRdfConstants.DublinCore.getNamespace() +"\"") //$NON-NLS-1$ //$NON-NLS-2$
        .append(" xmlns:rdf=\"" + DoorsRdfConstants.RDF.getNamespace() +"\">") //$NON-NLS-1$ //$NON-NLS-2$
        //define the front subject
        .append(" <doors:" + DoorsRdfConstants.DOORS.SYSLOCK.getShortTerm()) //$NON-NLS-1$
        .append(" rdf:about=\"" + escapeXml(this.frontUrl) +"\">"); //$NON-NLS-1$ //$NON-NLS-2$
        
        Set<String> sessionIds = sessionLocks.keySet();
        
        for (String s: sessionIds){
          InnerSyslockRecord inner = sessionLocks.get(s);
          xmlbuf.append("<doors:" + DoorsRdfConstants.DOORS.SYSLOCKENTRY.getShortTerm()) //$NON-NLS-1$
            .append("><rdf:Description rdf:about=\"urn:" + Math.random() + "\">"); //$NON-NLS-1$ //$NON-NLS-2$
            xmlbuf.append("<doors:" + DoorsRdfConstants.DOORS.SESSIONID.getShortTerm()) //$NON-NLS-1$
            .append(" >") //$NON-NLS-1$
            .append(escapeXml(s))
            .append("</doors:" + DoorsRdfConstants.DOORS.SESSIONID.getShortTerm()) //$NON-NLS-1$
            .append(">")
            .append("<doors:" + DoorsRdfConstants.DOORS.MODE.getShortTerm()) //$NON-NLS-1$
            .append(" >") //$NON-NLS-1$
            .append(inner.getLockType().toString())
            .append("</doors:" + DoorsRdfConstants.DOORS.MODE.getShortTerm()) //$NON-NLS-1$
            .append(">")
            .append("<doors:" + DoorsRdfConstants.DOORS.COUNT.getShortTerm()) //$NON-NLS-1$
            .append(" >") //$NON-NLS-1$
            .append(inner.getCount())
            .append("</doors:" + DoorsRdfConstants.DOORS.COUNT.getShortTerm()) //$NON-NLS-1$
            .append(">")
            // close description
            .append("</rdf:Description></doors:" + DoorsRdfConstants.DOORS.SYSLOCKENTRY.getShortTerm()) //$NON-NLS-1$
            .append(">"); //$NON-NLS-1$
        }

        // close front
        xmlbuf.append(" </doors:" + DoorsRdfConstants.DOORS.SYSLOCK.getShortTerm()) //$NON-NLS-1$
        .append(">") //$NON-NLS-1$
        .append("</rdf:" + DoorsRdfConstants.RDF.RDF) //$NON-NLS-1$
        .append(">"); //$NON-NLS-1$
        
        return xmlbuf.toString();
    }
    
    private static String escapeXml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
            .replace("\"", "&quot;").replace("'", "&apos;"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    
    public class InnerSyslockRecord{
        
        /**
         * A session that re-enters 30000 times is refused one more time. Acquiring from nothing
         * starts at 1.
         */
        private final static int MAX_COUNT = 30000; // upper bound on the reentrant usage count
        
        private LockType type;
        private int count;
        private String sessionID;
        
        public InnerSyslockRecord(String sessionID, LockType type, int count){
            this.sessionID = sessionID;
            this.type = type;
            this.count = count;
        }
        
        public int getCount(){
            return count;
        }
        
        public String getSessionID(){
            return sessionID;
        }
        
        public LockType getLockType(){
            return type;
        }
        
        public boolean incrementCount(){
            if (count >= MAX_COUNT){
                return false;
            }
            count ++;
            return true;
        }
        
        public boolean decrementCount(){
            // Stops the count from going below zero when released too often.
            if (count <= 0){
                return false;
            }
            count--;
            return true;
        }
    }
    /**
     * @return the jfsName
     */
    public String getJfsName() {
        return jfsName;
    }
    /**
     * @param jfsName the jfsName to set
     */
    public void setJfsName(String jfsName) {
        this.jfsName = jfsName;
    }
    /**
     * @return the frontUrl
     */
    public String getFrontUrl() {
        return frontUrl;
    }
    /**
     * @param frontUrl the frontUrl to set
     */
    public void setFrontUrl(String frontUrl) {
        this.frontUrl = frontUrl;
    }
    
    
}
