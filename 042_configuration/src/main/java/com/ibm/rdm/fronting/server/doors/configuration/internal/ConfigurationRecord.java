/*
 * Holds the six DOORS configuration settings as plain strings and converts them to and from
 * RDF/XML. A record is either filled with the defaults from DoorsConfigurationConstants.Config or
 * parsed from a stored RDF stream with Jena. getRdfXml writes it back out using the same DOORS
 * namespace and property short terms that the parser looks up. DoorsConfigurationServiceInternal
 * builds a default record when the stored one is missing, and DoorsConfigurationUtils posts its
 * RDF/XML to create it.
 */
package com.ibm.rdm.fronting.server.doors.configuration.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.DOORS;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.RDF;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ConfigurationRecord {
    
    private static Log logger = LogFactory.getLog(ConfigurationRecord.class);
    
    /**
     * Every field is non-null after either constructor, because defaults are string literals and
     * Jena's getString returns text. Only a setter can later put a null here.
     */
    private String serverId;
    private String migration;
    private String scheduler;
    private String onDemandMode;
    private String backgroundMode;
    private String doorsServerPhase;
    
    // used for default construction
    public ConfigurationRecord(String serverID){
        // A null id falls back to the configured default server id. An empty string is kept as
        // given.
        if(serverID == null){
            serverID = DoorsConfigurationConstants.Config.ServerID.getDefaultValue();
        }
        this.serverId = serverID;
        this.migration = DoorsConfigurationConstants.Config.Migration.getDefaultValue();
        this.scheduler = DoorsConfigurationConstants.Config.Scheduler.getDefaultValue();
        this.onDemandMode = DoorsConfigurationConstants.Config.OnDemandMode.getDefaultValue();
        this.backgroundMode = DoorsConfigurationConstants.Config.BackgroundMode.getDefaultValue();
        this.doorsServerPhase = DoorsConfigurationConstants.Config.DoorsServerPhase.getDefaultValue();
    }
    
    // used for construction after retrieving from JFS
    public ConfigurationRecord(InputStream is) throws RRSException{
        // Starts from the default values, then overwrites each field from the stream. Any failure
        // below ends construction with an RRSException, so a caller never receives a partly parsed
        // record.
        this(DoorsConfigurationConstants.Config.ServerID.getDefaultValue());
        
        Model model = ModelFactory.createDefaultModel();
        try{
            // With no language argument, Jena's read parses the stream as RDF/XML, here with a
            // null base URI.
            model.read(is, null);
            ResIterator iter = model.listSubjects();
            // Only the first subject the model lists is used, so the stream is expected to
            // describe one resource. With an empty model, nextResource throws
            // NoSuchElementException, which the catch below turns into an RRSException.
            Resource configRecord = iter.nextResource();
            
            // Each property URI is the DOORS namespace followed directly by the option's short
            // term. These match the doors-prefixed elements that getRdfXml writes.
            Property sId = model.getProperty(DoorsConfigurationConstants.Config.ServerID.getNamespaceAndName());
            Property mig = model.getProperty(DoorsConfigurationConstants.Config.Migration.getNamespaceAndName());
            Property sched = model.getProperty(DoorsConfigurationConstants.Config.Scheduler.getNamespaceAndName());
            Property odm = model.getProperty(DoorsConfigurationConstants.Config.OnDemandMode.getNamespaceAndName());
            Property bm = model.getProperty(DoorsConfigurationConstants.Config.BackgroundMode.getNamespaceAndName());
            Property dsp = model.getProperty(DoorsConfigurationConstants.Config.DoorsServerPhase.getNamespaceAndName());
            
            // getRequiredProperty throws if the subject lacks the property, so all six values must
            // be present. getString also fails if the value is a resource rather than a literal.
            this.serverId = configRecord.getRequiredProperty(sId).getString();
            this.migration = configRecord.getRequiredProperty(mig).getString();
            this.scheduler = configRecord.getRequiredProperty(sched).getString();
            this.onDemandMode = configRecord.getRequiredProperty(odm).getString();
            this.backgroundMode = configRecord.getRequiredProperty(bm).getString();
            this.doorsServerPhase = configRecord.getRequiredProperty(dsp).getString();		
        } catch (Exception e){   
            logger.error(Messages.getString("ConfigurationRecord.FailureDecodingStoredConfigRecord")); //$NON-NLS-1$
            logger.error(e.getMessage());                    
            throw new RRSException(Messages.getString("ConfigurationRecord.CannotConstructConfigurationRecordWithBadStream")); //$NON-NLS-1$
        } finally{
            // The Jena model is closed on both the success path and the failure path.
            model.close();
        }
    }
    
    /**
     * Convenience overload: with no config, rdf:about uses the fixed default front URL.
     */
    public String getRdfXml(){
        return getRdfXml(null);
    }
    
    /**
     * Builds the RDF/XML by string concatenation rather than through Jena, giving one doors
     * configuration element with six child elements in a fixed order. When a config is given, its
     * RDM context root replaces the first path segment of the rdf:about URI on the same host and
     * port. For example, a context root of abc makes the path /abc/doorsdata/config.xml.
     */
    public String getRdfXml(IConfig config){
        
        String frontUrl = "http://localhost:9080/rdm/doorsdata/config.xml";
        if(config != null) {
            // TODO support HTTPS here also?
            frontUrl = new StringBuilder("http://localhost:9080/").append(config.getRDMContextRoot()).append("/doorsdata/config.xml").toString();
        }
        StringBuffer buf = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>"); //$NON-NLS-1$
        buf.append("<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>"); //$NON-NLS-1$
        // The root element's local name comes from RDF.RDF. The doors and rdf prefixes are bound
        // to the namespaces the stream constructor expects.
        buf.append("<rdf:");  //$NON-NLS-1$
        buf.append(RDF.RDF); 
        buf.append(" xmlns:doors=\""); //$NON-NLS-1$
        buf.append(DOORS.getNamespace()); 
        buf.append("\""); //$NON-NLS-1$
        buf.append(" xmlns:rdf=\"").append(RDF.getNamespace()).append("\">");  //$NON-NLS-1$//$NON-NLS-2$
        
        buf.append(" <doors:"); //$NON-NLS-1$
        buf.append(DOORS.DOORSCONFIGURATION.getShortTerm());
        buf.append(" rdf:about=\""); //$NON-NLS-1$
        buf.append(frontUrl);
        buf.append("\" >"); //$NON-NLS-1$
        
        // Each setting becomes one literal-valued element named by its DOORS short term. This is
        // the same term Config uses to build the property URI, so the stream constructor can read
        // the output back.
        buf.append(" <doors:").append(DOORS.SERVERID.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(serverId);
        buf.append("</doors:").append(DOORS.SERVERID.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        
        buf.append(" <doors:").append(DOORS.MIGRATIONENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(migration);
        buf.append("</doors:").append(DOORS.MIGRATIONENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        
        buf.append(" <doors:").append(DOORS.SCHEDULERENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(scheduler);
        buf.append("</doors:").append(DOORS.SCHEDULERENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        
        buf.append(" <doors:").append(DOORS.ONDEMANDMODEENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(onDemandMode);
        buf.append("</doors:").append(DOORS.ONDEMANDMODEENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        
        buf.append(" <doors:").append(DOORS.BACKGROUNDMODEENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(backgroundMode);
        buf.append("</doors:").append(DOORS.BACKGROUNDMODEENABLED.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        
        buf.append(" <doors:").append(DOORS.DOORSSERVERPHASE.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append(doorsServerPhase);
        buf.append("</doors:").append(DOORS.DOORSSERVERPHASE.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        
        buf.append(" </doors:").append(DOORS.DOORSCONFIGURATION.getShortTerm()).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        buf.append("</rdf:").append(RDF.RDF).append(">"); //$NON-NLS-1$ //$NON-NLS-2$
        return buf.toString();
    }
    
    /**
     * Matches on the property short term that Config.getName returns, not on the enum constant
     * name. An unknown name and a null name each raise an RRSException with its own message. For
     * example, passing the SERVERID short term returns getServerId().
     */
    public String getValue(String optionName) throws RRSException {
        if(optionName != null){
            if(optionName.equals(DoorsConfigurationConstants.Config.ServerID.getName()))
                return getServerId();
            else if(optionName.equals(DoorsConfigurationConstants.Config.Migration.getName()))
                return getMigration();
            else if(optionName.equals(DoorsConfigurationConstants.Config.Scheduler.getName()))
                return getScheduler();
            else if(optionName.equals(DoorsConfigurationConstants.Config.OnDemandMode.getName()))
                return getOnDemandMode();
            else if(optionName.equals(DoorsConfigurationConstants.Config.BackgroundMode.getName()))
                return getBackgroundMode();
            else if(optionName.equals(DoorsConfigurationConstants.Config.DoorsServerPhase.getName()))
                return getDoorsServerPhase();
            else
                throw new RRSException(Messages.getString("ConfigurationRecord.CannotGetConfigurationRecordValueWithBadKey")); //$NON-NLS-1$
        }
        else
            throw new RRSException(Messages.getString("ConfigurationRecord.CannotGetConfigurationRecordValueWithNullKey"));                 //$NON-NLS-1$
    }
    
    // getters    
    public String getServerId() {
        return serverId;
    }
    
    public String getMigration() {
        return migration;
    }
    
    public String getScheduler() {
        return scheduler;
    }
    
    public String getOnDemandMode() {
        return onDemandMode;
    }
    
    public String getBackgroundMode() {
        return backgroundMode;
    }

    public String getDoorsServerPhase() {
        return doorsServerPhase;
    }
    
    // setters
    public void setServerId(String value) {
        this.serverId = value;
    }
    
    public void setMigration(String value) {
        this.migration = value;
    }
    
    public void setScheduler(String value) {
        this.scheduler = value;
    }
    
    public void setOnDemandMode(String value) {
        this.onDemandMode = value;
    }
    
    public void setBackgroundMode(String value) {
        this.backgroundMode = value;
    }
    
    public void setDoorsServerPhase(String value) {
        this.doorsServerPhase = value;
    }
}
