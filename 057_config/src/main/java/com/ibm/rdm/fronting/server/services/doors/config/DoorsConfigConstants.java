/*
 * Holds the option names, fixed values and defaults for the Doors configuration record stored as
 * config.xml. Each Config constant pairs an RDF short term with its default, and
 * getNamespaceAndName joins that term to the Doors namespace to give the property URI that stored
 * records are read by.
 */
package com.ibm.rdm.fronting.server.services.doors.config;

import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;

public class DoorsConfigConstants {

	public final static String ENABLED = "enabled";
	public final static String DISABLED = "disabled";
	public final static String STARTUP = "startup";
	public final static String NORMAL = "normal";

	public final static String CHECKED = "CHECKED"; // Final string to check against to mark http option as checked

	public static final String NAME="config.xml";

	public static final String SERVERID = "00001";

	public enum Config {
		ServerID( DoorsRdfConstants.DOORS.SERVERID.getShortTerm(), SERVERID ),
		Migration( DoorsRdfConstants.DOORS.MIGRATIONENABLED.getShortTerm(), DISABLED ),
		Scheduler( DoorsRdfConstants.DOORS.SCHEDULERENABLED.getShortTerm(), DISABLED ),
		OnDemandMode( DoorsRdfConstants.DOORS.ONDEMANDMODEENABLED.getShortTerm(), DISABLED ),
		BackgroundMode( DoorsRdfConstants.DOORS.BACKGROUNDMODEENABLED.getShortTerm(), DISABLED ),
		DoorsServerPhase( DoorsRdfConstants.DOORS.DOORSSERVERPHASE.getShortTerm(), STARTUP );

		private final String name;
		private final String defaultValue;

		private Config( final String name, final String defaultValue ) {
			this.name = name;
			this.defaultValue = defaultValue;
		}

		public String getName() {
			return name;
		}

		public String getDefaultValue() {
			return defaultValue;
		}

		public String getNamespaceAndName() {
			return new StringBuilder().append( DoorsRdfConstants.DOORS.getNamespace()	).append( name ).toString();
		}
	}

	/**
	 * Looks up by enum constant name such as Migration, not by the RDF short term that getName
	 * returns; Enum.valueOf throws IllegalArgumentException for an unknown name and
	 * NullPointerException for null.
	 */
	public static String getDefaultValue( String optionName )
	{
		return Config.valueOf( optionName ).defaultValue;

	}

}
