/*
 * Holds one session's data and converts it to and from RDF/XML for storage. A record is built
 * either from live values, starting OPEN with closed time NOT_CLOSED, or by parsing RDF/XML
 * produced by getRdfXml, which reads the same seven properties back from the first subject. State
 * and closed time are coupled: setState(CLOSED) stamps the current time, setClosedTime forces
 * CLOSED, and getClosedTime reports NOT_CLOSED unless the state is CLOSED. The state is written as
 * the enum name, which State.valueOf expects when parsing and which the session query filters on.
 */
package com.ibm.rdm.fronting.server.doors.session.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionRecord {

    /**
     * getRdfXml and the parsing constructor use each constant's name, not this number.
     */
    public enum State {
        OPEN(0), EXPIRED(1), CLOSED(2);
        private int state;

        private State(int state) {
            this.state = state;
        }

        public int getState() {
            return state;
        }
    };

    private static Log logger = LogFactory.getLog(SessionRecord.class);
    private final long creationTime;
    private long modificationTime;
    private final String id;
    private final String frontUrl;

    private final String userID;
    private final String hostname;
    private State state;
    /**
     * getRdfXml writes this field as it stands, while getClosedTime hides it behind NOT_CLOSED
     * whenever the state is not CLOSED.
     */
    private long closedTime;
    /**
     * Closed time given to records built from live values until they are closed.
     */
    public static final long NOT_CLOSED = -1;

    /**
     * The front URL joins base and id with one slash: a base of /sessions or /sessions/ with id 42
     * both give /sessions/42. Only one trailing slash on the base is checked.
     */
    public SessionRecord(String sessionFrontUrl, String id, long create, long modify, String userid, String hostname) {
        this.creationTime = create;
        this.modificationTime = modify;
        this.id = id;
        if (sessionFrontUrl.endsWith("/")) { //$NON-NLS-1$
            this.frontUrl = sessionFrontUrl + id;
        } else {
            this.frontUrl = sessionFrontUrl + "/" + id; //$NON-NLS-1$
        }
        this.userID = userid;
        this.hostname = hostname;
        this.state = State.OPEN;
        this.closedTime = NOT_CLOSED;
    }

    public long getCreationTime() {
        return creationTime;
    }

    public long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public String getId() {
        return id;
    }

    public String getFrontUrl() {
        return this.frontUrl;
    }

    public String getUserID() {
        return this.userID;
    }

    public String getHostname() {
        return this.hostname;
    }

    public State getState() {
        return this.state;
    }

    /**
     * Closing through this method stamps the current time via setClosedTime, which sets CLOSED
     * again; any other state leaves closedTime as it was.
     */
    public void setState(State state) {
        this.state = state;
        if (State.CLOSED.equals(state)) {
            setClosedTime(System.currentTimeMillis());
        }
    }

    public long getClosedTime() {
        if (!this.state.equals(State.CLOSED)){
            return NOT_CLOSED;
        }
        return closedTime;
    }

    /**
     * Also forces the state to CLOSED, so calling it on an OPEN record closes it.
     */
    public void setClosedTime(long closedTime) {
        this.closedTime = closedTime;
        this.state = State.CLOSED;
    }

    /**
     * Parses RDF/XML of the shape written by getRdfXml. On any failure the error and the input
     * text are logged and the fields take the locals as they stand: values read before the failing
     * one are kept, the rest stay 0 or empty, and the state stays CLOSED.
     */
    public SessionRecord(String xml) {
        long localct = 0;
        long localclosetime = 0;
        long localmt = 0;
        String localid = "";
        String localUserId = "";
        String localHostname = "";
        State localState = State.CLOSED;
        String localFrontUrl = "";

        try {
            // Encoding as UTF-8 matches the declaration getRdfXml writes.
            InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8")); //$NON-NLS-1$

            // Create an empty model
            Model m = ModelFactory.createDefaultModel();

            // Read the RDF/XML
            m.read(is, null);
            // Only the first subject is used. An empty model makes nextResource throw, which lands
            // in the catch below.
            ResIterator iter = m.listSubjects();

            // pull out property values
            Resource r = iter.nextResource();
            // The subject URI is the front URL, which getRdfXml writes as rdf:about.
            localFrontUrl = r.getURI();
            Property created = m.getProperty(DoorsRdfConstants.DublinCore.CREATED.getLongTerm());
            Property modified = m.getProperty(DoorsRdfConstants.DublinCore.MODIFIED.getLongTerm());
            Property id = m.getProperty(DoorsRdfConstants.DOORS.SESSIONID.getLongTerm());
            Property hostname = m.getProperty(DoorsRdfConstants.DOORS.HOSTNAME.getLongTerm());
            Property userid = m.getProperty(DoorsRdfConstants.DOORS.USERID.getLongTerm());
            Property stateProp = m.getProperty(DoorsRdfConstants.DOORS.SESSION_STATE.getLongTerm());
            Property closedProp = m.getProperty(DoorsRdfConstants.DOORS.CLOSED_TIME.getLongTerm());

            // all of these properties should be set
            localct = r.getRequiredProperty(created).getLong();
            // getRequiredProperty throws when a property is absent and getLong throws on
            // non-numeric text; either one stops parsing at that point.
            localmt = r.getRequiredProperty(modified).getLong();
            localid = r.getRequiredProperty(id).getString();
            localUserId = r.getRequiredProperty(userid).getString();
            localHostname = r.getRequiredProperty(hostname).getString();
            String stateStr = r.getRequiredProperty(stateProp).getString();
            localclosetime = r.getRequiredProperty(closedProp).getLong();
            // Converted last, so any earlier failure leaves localState at CLOSED; text that is not
            // an enum name also throws here.
            localState = State.valueOf(stateStr);

            m.close();
        } catch (Exception e) {
            logger.error(Messages.getString("SessionRecord.FailureDecodingStoredSessionRecord") + xml); //$NON-NLS-1$
            logger.error(e);
        }
        
        this.creationTime = localct;
        this.modificationTime = localmt;
        this.id = localid;
        this.userID = localUserId;
        this.hostname = localHostname;
        this.frontUrl = localFrontUrl;
        this.closedTime = localclosetime;
        this.state = localState;
    }

    /**
     * Produces the document the string constructor reads back. Times and state are written without
     * escaping since they are numbers and enum names, and string values pass through escapeXml. A
     * null id, user or hostname comes back from escapeXml as null, which string concatenation
     * writes as the text null.
     */
    public String getRdfXml() {

        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + //$NON-NLS-1$
        "<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>" + //$NON-NLS-1$
        "<rdf:" + DoorsRdfConstants.RDF.RDF + " xmlns:doors=\"" + DoorsRdfConstants.DOORS.getNamespace() + "\"" + //$NON-NLS-1$
        " xmlns:dcterms=\"" + DoorsRdfConstants.DublinCore.getNamespace() + "\"" + //$NON-NLS-1$ 
                                                                                   
        " xmlns:rdf=\"" + DoorsRdfConstants.RDF.getNamespace() + "\">" + " <doors:" + DoorsRdfConstants.DOORS.SESSION.getShortTerm() + " rdf:about=\"" + escapeXml(this.frontUrl) + "\">" + //$NON-NLS-1$
        " <dcterms:" + DoorsRdfConstants.DublinCore.CREATED.getShortTerm() + ">" + this.creationTime + "</dcterms:" + DoorsRdfConstants.DublinCore.CREATED.getShortTerm() + ">" +
                " <dcterms:" + DoorsRdfConstants.DublinCore.MODIFIED.getShortTerm() + ">" + this.modificationTime + "</dcterms:" + DoorsRdfConstants.DublinCore.MODIFIED.getShortTerm() + ">" + //$NON-NLS-1$
                " <doors:" + DoorsRdfConstants.DOORS.SESSIONID.getShortTerm() + ">" + escapeXml(this.id) + "</doors:" + DoorsRdfConstants.DOORS.SESSIONID.getShortTerm() + ">" + //$NON-NLS-1$
                " <doors:" + DoorsRdfConstants.DOORS.USERID.getShortTerm() + ">" + escapeXml(this.userID) + "</doors:" + DoorsRdfConstants.DOORS.USERID.getShortTerm() + ">" +//$NON-NLS-1$
                " <doors:" + DoorsRdfConstants.DOORS.HOSTNAME.getShortTerm() + ">" + escapeXml(this.hostname) + "</doors:" + DoorsRdfConstants.DOORS.HOSTNAME.getShortTerm() + ">" +//$NON-NLS-1$
                " <doors:" + DoorsRdfConstants.DOORS.SESSION_STATE.getShortTerm() + ">" + this.state + "</doors:" + DoorsRdfConstants.DOORS.SESSION_STATE.getShortTerm() + ">" +//$NON-NLS-1$
                " <doors:" + DoorsRdfConstants.DOORS.CLOSED_TIME.getShortTerm() + ">" + this.closedTime + "</doors:" + DoorsRdfConstants.DOORS.CLOSED_TIME.getShortTerm() + ">" +//$NON-NLS-1$
                " </doors:" + DoorsRdfConstants.DOORS.SESSION.getShortTerm() + ">" +  //$NON-NLS-1$
                "</rdf:" + DoorsRdfConstants.RDF.RDF + ">";//$NON-NLS-1$

        return xml;
    }

    /**
     * Replaces the five XML special characters, so a&b becomes a&amp;b; a null input is returned
     * as null.
     */
    private static String escapeXml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&': sb.append("&amp;"); break; //$NON-NLS-1$
            case '<': sb.append("&lt;"); break; //$NON-NLS-1$
            case '>': sb.append("&gt;"); break; //$NON-NLS-1$
            case '"': sb.append("&quot;"); break; //$NON-NLS-1$
            case '\'': sb.append("&apos;"); break; //$NON-NLS-1$
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

}
