/*
 * Holds the six Doors configuration options as strings and converts them to and from the RDF/XML
 * document stored as config.xml. A record starts either from defaults for a given server id or by
 * parsing a stored stream. getRdfXml writes each option as a doors-namespace element using the
 * same short terms that the parsing constructor looks up through getNamespaceAndName, so reading
 * and writing must change together. getValue maps an option short term to its field, and the
 * setters let callers change options before the record is written back.
 */
package com.ibm.rdm.fronting.server.services.doors.config.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;
import com.ibm.rdm.fronting.server.services.doors.config.DoorsConfigConstants;
import com.ibm.rdm.fronting.server.services.doors.internal.DoorsResourceUtil;

import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Encapsulates the Doors config option record stored in the JFS
 * Utility methods provided for Doors RDF xml of options retrieval of options 
 *
 */
public class ConfigRecord {
	
	private static Log logger = LogFactory.getLog(ConfigRecord.class);

	/**
	 * Both constructors set every field; no value is checked against enabled or disabled, so any
	 * string, including null through a setter, is kept as given.
	 */
	private String serverId;
	private String migration;
	private String scheduler;
	private String onDemandMode;
	private String backgroundMode;
	private String doorsServerPhase;

	/**
	 * create a config record with default options for the given server id
	 * @param serverID
	 */
	public ConfigRecord(final String serverID) {
		// The server id is taken as passed; the other five options come from the Config defaults,
		// which are disabled for the four modes and startup for the server phase.
		serverId = serverID;
		migration = DoorsConfigConstants.Config.Migration.getDefaultValue();
		scheduler = DoorsConfigConstants.Config.Scheduler.getDefaultValue();
		onDemandMode  = DoorsConfigConstants.Config.OnDemandMode.getDefaultValue();
		backgroundMode= DoorsConfigConstants.Config.BackgroundMode.getDefaultValue();
		doorsServerPhase= DoorsConfigConstants.Config.DoorsServerPhase.getDefaultValue();
	}

	/**
	 * create a config record from saved RDF
	 * @param is
	 * @throws RRSException
	 */
	public ConfigRecord(InputStream is) throws RRSException {
		// Defaults are filled first; on success every field is overwritten below, and on failure
		// the object is never returned.
		this(DoorsConfigConstants.Config.ServerID.getDefaultValue());
		try {
			Model model = ModelFactory.createDefaultModel();
			// Parses the stream as RDF/XML, the default language of Model.read.
			model.read(is, null);
			ResIterator iter = model.listSubjects();

			// Only the first subject is used, matching the single doors config subject that
			// getRdfXml writes. With no subject, nextResource throws and the catch below turns
			// that into an RRSException.
			Resource configRecord = iter.nextResource();

			Property sId = model.getProperty( DoorsConfigConstants.Config.ServerID.getNamespaceAndName() );
			Property mig = model.getProperty( DoorsConfigConstants.Config.Migration.getNamespaceAndName() );
			Property sched = model.getProperty( DoorsConfigConstants.Config.Scheduler.getNamespaceAndName() );
			Property odm= model.getProperty( DoorsConfigConstants.Config.OnDemandMode.getNamespaceAndName() );
			Property bm = model.getProperty( DoorsConfigConstants.Config.BackgroundMode.getNamespaceAndName() );
			Property dsp= model.getProperty( DoorsConfigConstants.Config.DoorsServerPhase.getNamespaceAndName() );

			// getRequiredProperty throws when the subject lacks the property, so a stored record
			// missing any one of the six options is rejected rather than partly loaded.
			serverId  = configRecord.getRequiredProperty(sId).getString();
			migration = configRecord.getRequiredProperty(mig).getString();
			scheduler = configRecord.getRequiredProperty(sched).getString();
			onDemandMode  = configRecord.getRequiredProperty(odm).getString();
			backgroundMode= configRecord.getRequiredProperty(bm).getString();
			doorsServerPhase= configRecord.getRequiredProperty(dsp).getString();

			model.close();
		} catch (Exception e) {
			// Any exception, whether from parsing, an empty document or a missing option, is
			// logged and rethrown as an RRSException with a fixed message that does not carry the
			// cause.
			logger.error(Messages.getString("ConfigRecord.FailureDecodingStoredConfigRecord"));
			logger.error(e);
			throw new RRSException(Messages.getString("ConfigRecord.CannotConstructConfigRecordWithBadStream"));
		}
	}

	/**
	 * Returns RDF xml format of requested resource related to config option data
	 * @return
	 */
	public String getRdfXml() {

		// The rdf:about URI is built from a fixed local host and port, the rdm context root and
		// the /doorsdata/config.xml path; it only names the subject and is not read back by the
		// parsing constructor.
		String frontUrl = new StringBuilder("http://localhost:9080/")
		.append(DoorsResourceUtil.rdmContextRoot )
		.append("/doorsdata/")
		.append(DoorsConfigConstants.NAME )
		.toString();

		// Writes one doors config element with six children in a fixed order: server id,
		// migration, scheduler, on-demand mode, background mode, server phase. For a default
		// record the migration element holds disabled and the phase element holds startup.
		StringBuffer buf = new StringBuffer();
		// Declare the xsd entity in a DTD at the top
		buf.append("<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>");
		buf.append("<rdf:");
		buf.append(DoorsRdfConstants.RDF.RDF);
		buf.append(" xmlns:doors=\"");
		buf.append(DoorsRdfConstants.DOORS.getNamespace());
		buf.append("\"");
		buf.append(" xmlns:rdf=\"").append(DoorsRdfConstants.RDF.getNamespace()).append("\">");
		buf.append(" <doors:");
		buf.append(DoorsRdfConstants.DOORS.DOORSCONFIG.getShortTerm());
		buf.append(" rdf:about=\"");
		buf.append(frontUrl);
		buf.append("\" >");
		buf.append(" <doors:").append( DoorsRdfConstants.DOORS.SERVERID.getShortTerm() ).append(">");
		// Values are escaped so a stored option cannot break the XML, for example a&b is written
		// as a&amp;b.
		buf.append(escapeXml(serverId));
		buf.append("</doors:").append( DoorsRdfConstants.DOORS.SERVERID.getShortTerm() ).append(">");
		buf.append(" <doors:").append( DoorsRdfConstants.DOORS.MIGRATIONENABLED.getShortTerm() ).append(">");
		buf.append(escapeXml(migration));
		buf.append("</doors:").append( DoorsRdfConstants.DOORS.MIGRATIONENABLED.getShortTerm() ).append(">");
		buf.append(" <doors:").append( DoorsRdfConstants.DOORS.SCHEDULERENABLED.getShortTerm() ).append(">");
		buf.append(escapeXml(scheduler));
		buf.append("</doors:").append( DoorsRdfConstants.DOORS.SCHEDULERENABLED.getShortTerm() ).append(">");
		buf.append(" <doors:").append( DoorsRdfConstants.DOORS.ONDEMANDMODEENABLED.getShortTerm() ).append(">");
		buf.append(escapeXml(onDemandMode));
		buf.append("</doors:").append( DoorsRdfConstants.DOORS.ONDEMANDMODEENABLED.getShortTerm() ).append(">");
		buf.append(" <doors:").append( DoorsRdfConstants.DOORS.BACKGROUNDMODEENABLED.getShortTerm() ).append(">");
		buf.append(escapeXml(backgroundMode));
		buf.append("</doors:").append( DoorsRdfConstants.DOORS.BACKGROUNDMODEENABLED.getShortTerm() ).append(">");
		buf.append(" <doors:").append( DoorsRdfConstants.DOORS.DOORSSERVERPHASE.getShortTerm() ).append(">");
		buf.append(escapeXml(doorsServerPhase));
		buf.append("</doors:").append( DoorsRdfConstants.DOORS.DOORSSERVERPHASE.getShortTerm() ).append(">");
		buf.append(" </doors:").append(DoorsRdfConstants.DOORS.DOORSCONFIG.getShortTerm()).append(">");
		buf.append("</rdf:").append(DoorsRdfConstants.RDF.RDF).append(">");

		return buf.toString();
	}

	/**
	 * Replaces the five XML special characters with entity references and copies every other char
	 * unchanged, so x<"y" becomes x&lt;&quot;y&quot;. A null option returns null, which
	 * StringBuffer.append then writes as the text null.
	 */
	private static String escapeXml(final String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}


	/**
	 * Retrieves an option from the config record using the provided name key
	 * @param optionName
	 * @return
	 * @throws RRSException 
	 */
	public String getValue(final String optionName ) throws RRSException
	{
		// Keys are the RDF short terms returned by Config.getName, not the enum constant names
		// used by DoorsConfigConstants.getDefaultValue; matching is exact and case-sensitive.
		if( optionName!= null )
		{
			if( optionName.equals( DoorsConfigConstants.Config.ServerID.getName() ))
			{
				return getServerId();
			}
			else if( optionName.equals(DoorsConfigConstants.Config.Migration.getName() ))
			{
				return getMigration();
			}
			else if( optionName.equals(DoorsConfigConstants.Config.Scheduler.getName() ))
			{
				return getScheduler();
			}
			else if( optionName.equals(DoorsConfigConstants.Config.OnDemandMode.getName() ))
			{
				return getOnDemandMode();
			}
			else if( optionName.equals(DoorsConfigConstants.Config.BackgroundMode.getName() ))
			{
				return getBackgroundMode();
			}
			else if( optionName.equals(DoorsConfigConstants.Config.DoorsServerPhase.getName() ))
			{
				return getDoorsServerPhase();
			}
			else
			{
				// An unrecognised key throws rather than returning a value; a null key throws with
				// a different message below.
				throw new RRSException(Messages.getString("ConfigRecord.CannotGetConfigRecordValueWithBadKey") );
			}
		}
		else
		{
			throw new RRSException(Messages.getString("ConfigRecord.CannotGetConfigRecordValueWithNullKey") );
		}
	}

	public  String getServerId()
	{
		return serverId;
	}

	public  String getMigration()
	{
		return  migration;
	}

	public  String getScheduler()
	{
		return scheduler;
	}

	public  String getOnDemandMode()
	{
		return onDemandMode;
	}

	public  String getBackgroundMode()
	{
		return backgroundMode;
	}

	public  String getDoorsServerPhase()
	{
		return doorsServerPhase;
	}

	/**
	 * The setters store values without validation or escaping; escaping happens only when
	 * getRdfXml writes the record.
	 */
	public void setServerId(final String s) {
		serverId = s;
	}

	public void setMigration(final String s) {
		migration = s;
	}

	public void setScheduler(final String s) {
		scheduler = s;
	}

	public void setOnDemandMode(final String s) {
		onDemandMode = s;
	}

	public void setBackgroundMode(final String s) {
		backgroundMode = s;
	}

	public void setDoorsServerPhase(final String s) {
		doorsServerPhase = s;
	}

}
