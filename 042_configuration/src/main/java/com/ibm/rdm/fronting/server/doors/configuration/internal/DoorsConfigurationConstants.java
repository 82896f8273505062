/*
 * Defines the names and default values for the DOORS configuration record. Config ties each
 * setting to its DOORS property short term and its default. ConfigurationRecord uses Config both
 * to fill defaults and to build the property URIs it parses. The two small enums supply the
 * literal strings used as values.
 */
package com.ibm.rdm.fronting.server.doors.configuration.internal;

import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants.DOORS;

public class DoorsConfigurationConstants {
    
    // flags
    public final static String CHECKED = "CHECKED"; //$NON-NLS-1$
    
    /**
     * Resource name of the stored record. Callers pass it through
     * ResourceNameUtils.doorsHttpToJazz before putting it in a storage URL.
     */
    public final static String NAME = "config.xml";//$NON-NLS-1$
    public final static String FRONTURL = "http://localhost:9080/rdm/doorsdata/config.xml";//$NON-NLS-1$
    public final static String SERVERID = "00001";//$NON-NLS-1$
    
    public enum DoorsMigrationMode{
        ENABLED("enabled"),//$NON-NLS-1$
        DISABLED("disabled");//$NON-NLS-1$
        
        private final String value;
        
        private DoorsMigrationMode(String value){
            this.value = value;
        }
        
        public String getValue(){
            return value;
        }
    }
    
    public enum DoorsServerPhase{
        STARTUP("startup"),//$NON-NLS-1$
        NORMAL("normal");//$NON-NLS-1$
        
        private final String value;
        
        private DoorsServerPhase(String value){
            this.value = value;
        }
        
        public String getValue(){
            return value;
        }
    }
    
    public enum Config {
        ServerID(DOORS.SERVERID.getShortTerm(), SERVERID),
        Migration(DOORS.MIGRATIONENABLED.getShortTerm(), DoorsMigrationMode.DISABLED.getValue()),
        /**
         * Scheduler, OnDemandMode and BackgroundMode reuse the migration mode's disabled string as
         * their default, so every enabled-style setting starts out disabled.
         */
        Scheduler(DOORS.SCHEDULERENABLED.getShortTerm(), DoorsMigrationMode.DISABLED.getValue()),
        OnDemandMode(DOORS.ONDEMANDMODEENABLED.getShortTerm(), DoorsMigrationMode.DISABLED.getValue()),
        BackgroundMode(DOORS.BACKGROUNDMODEENABLED.getShortTerm(), DoorsMigrationMode.DISABLED.getValue()),
        /**
         * The server phase starts as startup. The type is qualified because, inside Config, the
         * simple name DoorsServerPhase also names this constant.
         */
        DoorsServerPhase(DOORS.DOORSSERVERPHASE.getShortTerm(), DoorsConfigurationConstants.DoorsServerPhase.STARTUP.getValue());
        
        final private String name;
        final private String defaultValue;
        private Config(String name, String defaultValue){
            this.name = name;
            this.defaultValue = defaultValue;
        }
        
        public String getName(){
            return name;
        }
        
        public String getDefaultValue(){
            return defaultValue;
        }
        
        /**
         * Joins the DOORS namespace and the short term with nothing between them. The result is
         * the property URI that ConfigurationRecord looks up when parsing.
         */
        public String getNamespaceAndName(){
            return new StringBuilder(DOORS.getNamespace()).append(name).toString();
        }
    }
    
    /**
     * Looks up by enum constant name through valueOf, for example "Migration", not by the short
     * term that getName returns. An unknown name throws IllegalArgumentException, and null throws
     * NullPointerException.
     */
    public static String getDefaultValue(String optionName){
        return Config.valueOf(optionName).defaultValue;
    }
}
