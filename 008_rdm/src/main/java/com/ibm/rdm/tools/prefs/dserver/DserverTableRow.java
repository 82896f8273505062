/*
 * Holds one row of the Dserver table as a Serializable value object and turns it into SQL text for
 * that table. A row comes from hard-coded defaults, from explicit identity values, or from the
 * current row of a JDBC ResultSet read column by column, and createCopy duplicates it field by
 * field. Callers change fields through the setters, then ask for getSqlInsert, getSqlUpdate,
 * getSqlDelete or getSqlDeleteSubnets, which fill the %column% tokens in the string templates with
 * the current values. equals and compareFields set two rows side by side, the second naming each
 * differing column by a FIELD_ key from the implemented constant interfaces.
 */
package com.ibm.rdm.tools.prefs.dserver;

import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.RDMConstants;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

/**
 * Implementing the two constant interfaces lets the FIELD_ keys and rdmVersion41 be used
 * unqualified in the methods below.
 */
public class DserverTableRow implements Serializable, DserverConstants, RDMConstants {
	
	public static final String CLASSNAME = "com.ibm.rdm.tools.prefs.dserver.DserverTableRow";	

	// sql constants
	public static final String SQL_SELECT_ALL = "SELECT * FROM Dserver ";
	/**
	 * %id% sits outside quotes, so it receives the numeric id as plain digits; getSqlDelete is the
	 * only method that fills this template.
	 */
	public static final String SQL_DELETE = "DELETE FROM Dserver WHERE id = %id%";
	/**
	 * Deletes subnet rows linked to this server through the dserverId column; like SQL_DELETE it
	 * is keyed by id alone, so only id must be set before getSqlDeleteSubnets is called.
	 */
	public static final String SQL_DELETE_SUBNETS = "DELETE FROM DServerServicableSubnet WHERE dserverId = %id%";
	/**
	 * Tokens are the column names wrapped in percent signs; quoted tokens take text, bare ones
	 * take numbers or the 0/1 flag text from boolToStr. sqlSubstituteAll fills every token here,
	 * %id% included, and the WHERE clause picks the row by id, so id must already hold the stored
	 * row's key.
	 */
	public static final String SQL_UPDATE = "UPDATE Dserver SET " +
	                                    " name = '%name%', ip = '%ip%'," +
										" bPxeServicesEnabled = %bPxeServicesEnabled%, bServerDisabled = %bServerDisabled%," +
										" largeFileThresholdMegs = %largeFileThresholdMegs%," +
										" largeFileMinPastMidnightStart = %largeFileMinPastMidnightStart%," +
										" largeFileMinPastMidnightEnd = %largeFileMinPastMidnightEnd%," +
										" smallFileMinPastMidnightStart = %smallFileMinPastMidnightStart%," +
										" smallFileMinPastMidnightEnd = %smallFileMinPastMidnightEnd%," +
										" bRepositoryEnabled = %bRepositoryEnabled%," +
										" transTimeoutSecServerToDServer = %transTimeoutSecServerToDServer%," +
										" transTimeoutSecSystemToDServer = %transTimeoutSecSystemToDServer%, subnetMask = '%subnetMask%'," +
										" httpPortNumber = %httpPortNumber%," +
										" transTimeoutSecMtftpClntListen = %transTimeoutSecMtftpClntListen%," +
										" transTimeoutSecMtftpClntDelay = %transTimeoutSecMtftpClntDelay%," +
										" mtftpIpRangeStart = '%mtftpIpRangeStart%', " +
										" mtftpPoolSize = %mtftpPoolSize%, " +
										" mtftpPortNumber = %mtftpPortNumber%, " +
										" bIsMaster = %bIsMaster%, " +
										" logFilePath = '%logFilePath%', " +
										" logFileName = '%logFileName%', " +
										" version = '%version%', " +
										" bVersionMatch = '%bVersionMatch%', " +
										" mtftpServerPort = %mtftpServerPort%, " +
										" mtftpServerPortRange = %mtftpServerPortRange%, " +
										" bRunOnWinOs = '%bRunOnWinOs%', " +
										" bMulticastEnabled = '%bMulticastEnabled%', " +
										" blocksizeMtftpGet = %blocksizeMtftpGet%, " +
										" blocksizeMtftpPut = %blocksizeMtftpPut% " +
	                                    " WHERE id = %id%";

	/**
	 * The column list and the VALUES list must stay in the same order, one token per column,
	 * because sqlSubstituteAll fills by token name while the database pairs values with columns by
	 * position. The field has no final modifier, so any assignment to it changes what every later
	 * getSqlInsert builds.
	 */
	public static        String SQL_INSERT          = "INSERT INTO Dserver (" +
	                                    " id, name, ip," +
										" bPxeServicesEnabled, bServerDisabled," +
										" largeFileThresholdMegs," +
										" largeFileMinPastMidnightStart," +
										" largeFileMinPastMidnightEnd," +
										" smallFileMinPastMidnightStart," +
										" smallFileMinPastMidnightEnd," +
										" bRepositoryEnabled," +
										" transTimeoutSecServerToDServer, transTimeoutSecSystemToDServer, subnetMask," +
										" httpPortNumber, transTimeoutSecMtftpClntListen, transTimeoutSecMtftpClntDelay, mtftpIpRangeStart, " +
										" mtftpPoolSize, " +
										" mtftpPortNumber, " +
										" bIsMaster, " +
										" logFilePath, " +
										" logFileName, " +
										" version, " +
										" bVersionMatch, " +
										" mtftpServerPort, " +
										" mtftpServerPortRange, " +
										" bRunOnWinOs, " +
										" bMulticastEnabled, " +
										" blocksizeMtftpGet, " +
										" blocksizeMtftpPut " +
	                                    " ) " +
										" VALUES " +
	                                    " ( %id%, '%name%', '%ip%'," +
										" %bPxeServicesEnabled%, %bServerDisabled%," +
										" %largeFileThresholdMegs%," +
										" %largeFileMinPastMidnightStart%," +
										" %largeFileMinPastMidnightEnd%," +
										" %smallFileMinPastMidnightStart%," +
										" %smallFileMinPastMidnightEnd%," +
										" %bRepositoryEnabled%," +
										" %transTimeoutSecServerToDServer%, %transTimeoutSecSystemToDServer%, '%subnetMask%'," +
										" %httpPortNumber%, %transTimeoutSecMtftpClntListen%, %transTimeoutSecMtftpClntDelay%, '%mtftpIpRangeStart%', " +
										" %mtftpPoolSize%, " +
										" %mtftpPortNumber%, " +
										" %bIsMaster%, " +
										" '%logFilePath%', " +
										" '%logFileName%', " +
										" '%version%', " +
										" '%bVersionMatch%', " +
										" %mtftpServerPort%, " +
										" %mtftpServerPortRange%, " +
										" %bRunOnWinOs%, " +
										" %bMulticastEnabled%, " +
										" %blocksizeMtftpGet%, " +
										" %blocksizeMtftpPut% " +
	                                    " )";
	
	/**
	 * Returns name and id of rows that are not master, not disabled and have a nonzero repository
	 * flag; the flags are stored as integers, matching boolToStr's 0 and 1.
	 */
	public static String SELECT_DSERVERS_VALID_FOR_REPLICATION = "SELECT name,id FROM Dserver WHERE bIsMaster = 0 and bServerDisabled = 0 and bRepositoryEnabled <> 0";
	
	// member vars
	protected long    id;
	/**
	 * Text columns. The ResultSet constructor leaves any of them null when its column is absent or
	 * SQL NULL, and equals and compareFields call equals on name, ip, subnetMask,
	 * mtftpIpRangeStart, sLogFilePath, sLogFileName and version, so those must be non-null on the
	 * row the comparison is invoked on.
	 */
	protected String  name;
	protected String  ip;
    /**
     * Boolean flags are stored in the table as integers: the ResultSet constructor reads any
     * nonzero value as true, and boolToStr writes them back as 0 or 1.
     */
    protected boolean bPxeServicesEnabled;
    protected boolean bServerDisabled;
    protected long    largeFileThresholdMegs;
    /**
     * The large and small file windows hold minutes past midnight; the seven-argument constructor
     * sets each to 0 through 1439, which is 23*60+59, so by default both windows span the whole
     * day.
     */
    protected long    largeFileMinPastMidnightStart;
    protected long    largeFileMinPastMidnightEnd;
    protected long    smallFileMinPastMidnightStart;
    protected long    smallFileMinPastMidnightEnd;
    protected boolean bRepositoryEnabled;
    protected long    transTimeoutSecServerToDServer;
    protected long    transTimeoutSecSystemToDServer;
    protected String  subnetMask;
    /**
     * Held as a long, but the ResultSet constructor reads it with getInt, so stored values above
     * the int range cannot be loaded.
     */
    protected long    httpPortNumber;
    
    protected long    transTimeoutSecMtftpClntListen;
    protected long    transTimeoutSecMtftpClntDelay;
    protected String  mtftpIpRangeStart;
    protected long    mtftpPoolSize;
    protected long    mtftpPortNumber;
    protected boolean bIsMaster;
    /**
     * The table columns are logFilePath and logFileName, and compareFields reports them under
     * FIELD_logFilePath and FIELD_logFileName, not under the field names.
     */
    protected String sLogFilePath;
    protected String sLogFileName;
    protected String version;
    /**
     * True after the seven-argument constructor, but false after the ResultSet constructor when
     * the column is missing, since setDefaults does not touch it.
     */
    protected boolean bVersionMatch;
    protected long mtftpServerPort;
    protected long mtftpServerPortRange;
    /**
     * These two flags are set by setDefaults, so unlike the other booleans they stay true for a
     * ResultSet row that lacks their columns.
     */
    protected boolean bRunOnWinOs;
    protected boolean bMulticastEnabled;
    protected long    blocksizeMtftpGet;
    protected long    blocksizeMtftpPut;
    
    // helper functions
    private final int getColumnIndex(ResultSet resultSet, String sColName) {
        
        // JDBC findColumn throws SQLException when the label is not in the result; the empty catch
        // leaves -1, and each caller tests iIndex > -1 so a missing column is skipped instead of
        // failing the whole row.
        int iIndex = -1;
        try {
            iIndex = resultSet.findColumn(sColName);
        }
        catch (SQLException e) {
            // no op
        }
        return iIndex;
    }
    
    /**
     * The parameter type is DserverTableRow, so this overloads Object.equals instead of overriding
     * it; code holding the row as an Object, including the collections, still compares by
     * identity. Strings are compared by content and all other fields with ==. A null rOther, or a
     * null in one of this row's compared strings, throws NullPointerException; a null string on
     * rOther only makes the result false.
     */
    public boolean equals(DserverTableRow rOther) {
        boolean bReturn = false;
        if (id                            == rOther.id &&
            name.equals(rOther.name)                   &&
            ip.equals(rOther.ip)                       &&
            subnetMask.equals(rOther.subnetMask)       && 
            bPxeServicesEnabled           == rOther.bPxeServicesEnabled &&
            bServerDisabled               == rOther.bServerDisabled     &&
            largeFileThresholdMegs        == rOther.largeFileThresholdMegs &&
            largeFileMinPastMidnightStart == rOther.largeFileMinPastMidnightStart &&
            largeFileMinPastMidnightEnd   == rOther.largeFileMinPastMidnightEnd   &&
            smallFileMinPastMidnightStart == rOther.smallFileMinPastMidnightStart &&
            smallFileMinPastMidnightEnd   == rOther.smallFileMinPastMidnightEnd   &&
            bRepositoryEnabled            == rOther.bRepositoryEnabled            &&
            transTimeoutSecServerToDServer == rOther.transTimeoutSecServerToDServer &&
            transTimeoutSecSystemToDServer == rOther.transTimeoutSecSystemToDServer &&
            httpPortNumber                 == rOther.httpPortNumber                 &&
            
            transTimeoutSecMtftpClntListen == rOther.transTimeoutSecMtftpClntListen  &&
            transTimeoutSecMtftpClntDelay  == rOther.transTimeoutSecMtftpClntDelay   &&
            mtftpIpRangeStart.equals(rOther.mtftpIpRangeStart)                           &&
            mtftpPoolSize                  == rOther.mtftpPoolSize                   &&
            mtftpPortNumber                == rOther.mtftpPortNumber                 &&
            bIsMaster                      == rOther.bIsMaster                       &&
            sLogFilePath.equals(rOther.sLogFilePath)                                     &&
            sLogFileName.equals(rOther.sLogFileName)                                     &&
            version.equals(rOther.version)                             &&
            bVersionMatch == rOther.bVersionMatch     &&
            mtftpServerPort == rOther.mtftpServerPort     &&
            mtftpServerPortRange == rOther.mtftpServerPortRange     &&
            bRunOnWinOs == rOther.bRunOnWinOs     &&
            bMulticastEnabled == rOther.bMulticastEnabled     &&
            blocksizeMtftpGet                   == rOther.blocksizeMtftpGet                       &&
            blocksizeMtftpPut                   == rOther.blocksizeMtftpPut                       
           ) {
            bReturn = true;
            
        }
        return bReturn;
    }
    
    /**
     * Returns the FIELD_ keys of every differing field in declaration order, as a raw ArrayList;
     * an empty list means the same fields equals checks all match. Example: two rows that differ
     * only in mtftpPoolSize, 50 against 60, and in bIsMaster yield a list of FIELD_mtftpPoolSize
     * then FIELD_bIsMaster. The null rules are the same as for equals.
     */
    public ArrayList compareFields(DserverTableRow rOther) {
        ArrayList list = new ArrayList();
        // id is compared like any other field, so rows for two different servers always include
        // FIELD_id.
        if (id                            != rOther.id) {
            list.add(FIELD_id);
        }
        if (name.equals(rOther.name)                   ==false) {
            list.add(FIELD_name);
        }
        if (ip.equals(rOther.ip)                       ==false) {
            list.add(FIELD_ip);
        }
        if (subnetMask.equals(rOther.subnetMask)       ==false) {
            list.add(FIELD_subnetMask);
        }
        if (bPxeServicesEnabled           != rOther.bPxeServicesEnabled) {
            list.add(FIELD_bPxeServicesEnabled);
        }
        if (bServerDisabled               != rOther.bServerDisabled) {
            list.add(FIELD_bServerDisabled);
        }
        if (largeFileThresholdMegs        != rOther.largeFileThresholdMegs) {
            list.add(FIELD_largeFileThresholdMegs);
        }
        if (largeFileMinPastMidnightStart != rOther.largeFileMinPastMidnightStart) {
            list.add(FIELD_largeFileMinPastMidnightStart);
        }
        if (largeFileMinPastMidnightEnd   != rOther.largeFileMinPastMidnightEnd) {
            list.add(FIELD_largeFileMinPastMidnightEnd);
        }
        if (smallFileMinPastMidnightStart != rOther.smallFileMinPastMidnightStart) {
            list.add(FIELD_smallFileMinPastMidnightStart);
        }
        if (smallFileMinPastMidnightEnd   != rOther.smallFileMinPastMidnightEnd) {
            list.add(FIELD_smallFileMinPastMidnightEnd);
        }
        if (bRepositoryEnabled            != rOther.bRepositoryEnabled) {
            list.add(FIELD_bRepositoryEnabled);
        }
        if (transTimeoutSecServerToDServer != rOther.transTimeoutSecServerToDServer) {
            list.add(FIELD_transTimeoutSecServerToDServer);
        }
        if (transTimeoutSecSystemToDServer != rOther.transTimeoutSecSystemToDServer) {
            list.add(FIELD_transTimeoutSecSystemToDServer);
        }
        if (httpPortNumber                 != rOther.httpPortNumber) {
            list.add(FIELD_httpPortNumber);
        }
        if (transTimeoutSecMtftpClntListen != rOther.transTimeoutSecMtftpClntListen) {
            list.add(FIELD_transTimeoutSecMtftpClntListen);
        }
        if (transTimeoutSecMtftpClntDelay  != rOther.transTimeoutSecMtftpClntDelay) {
            list.add(FIELD_transTimeoutSecMtftpClntDelay);
        }
        if (mtftpIpRangeStart.equals(rOther.mtftpIpRangeStart) == false) {
            list.add(FIELD_mtftpIpRangeStart);
        }
        if (mtftpPoolSize                  != rOther.mtftpPoolSize) {
            list.add(FIELD_mtftpPoolSize);
        }
        if (mtftpPortNumber                != rOther.mtftpPortNumber) {
            list.add(FIELD_mtftpPortNumber);
        }
        if (bIsMaster                      != rOther.bIsMaster) {
            list.add(FIELD_bIsMaster);
        }
        if (sLogFilePath.equals(rOther.sLogFilePath)  == false) {
            list.add(FIELD_logFilePath);
        }
        if (sLogFileName.equals(rOther.sLogFileName)  == false) {
            list.add(FIELD_logFileName);
        }
        if (version.equals(rOther.version)   == false) {
            list.add(FIELD_version);
        }
        if (bVersionMatch  != rOther.bVersionMatch ) {
            list.add(FIELD_bVersionMatch);
        }
        if (mtftpServerPort  != rOther.mtftpServerPort ) {
            list.add(FIELD_mtftpServerPort);
        }
        if (mtftpServerPortRange  != rOther.mtftpServerPortRange ) {
            list.add(FIELD_mtftpServerPortRange);
        }
        if (bRunOnWinOs  != rOther.bRunOnWinOs ) {
            list.add(FIELD_bRunOnWinOs);
        }
        if (bMulticastEnabled  != rOther.bMulticastEnabled ) {
            list.add(FIELD_bMulticastEnabled);
        }
        if (blocksizeMtftpGet                       != rOther.blocksizeMtftpGet) {
            list.add(FIELD_blocksizeMtftpGet);
        }
        if (blocksizeMtftpPut                       != rOther.blocksizeMtftpPut) {
            list.add(FIELD_blocksizeMtftpPut);
        }
        return list;
    }
    
    /**
     * Goes through the six-argument constructor, which fills defaults and the codebase version,
     * then overwrites every field from this row, so the copy agrees field for field. String
     * references are shared, and since String is immutable and the setters replace references, a
     * later setter call on either row leaves the other unchanged.
     */
    public DserverTableRow createCopy() {
        DserverTableRow rReturn = new DserverTableRow(id, name, ip, subnetMask, sLogFilePath, sLogFileName);
        rReturn.bPxeServicesEnabled           = bPxeServicesEnabled;
        rReturn.bServerDisabled               = bServerDisabled;
        rReturn.largeFileThresholdMegs        = largeFileThresholdMegs;
        rReturn.largeFileMinPastMidnightStart = largeFileMinPastMidnightStart;
        rReturn.largeFileMinPastMidnightEnd   = largeFileMinPastMidnightEnd;
        rReturn.smallFileMinPastMidnightStart = smallFileMinPastMidnightStart;
        rReturn.smallFileMinPastMidnightEnd   = smallFileMinPastMidnightEnd;
        rReturn.bRepositoryEnabled            = bRepositoryEnabled;
        rReturn.transTimeoutSecServerToDServer = transTimeoutSecServerToDServer;
        rReturn.transTimeoutSecSystemToDServer = transTimeoutSecSystemToDServer;
        rReturn.httpPortNumber                 = httpPortNumber;
        
        rReturn.transTimeoutSecMtftpClntListen = transTimeoutSecMtftpClntListen;
        rReturn.transTimeoutSecMtftpClntDelay  = transTimeoutSecMtftpClntDelay;
        rReturn.mtftpIpRangeStart              = mtftpIpRangeStart;
        rReturn.mtftpPoolSize                  = mtftpPoolSize;
        rReturn.mtftpPortNumber                = mtftpPortNumber;
        rReturn.bIsMaster                      = bIsMaster;

        rReturn.sLogFileName                   = sLogFileName;
        rReturn.sLogFilePath                   = sLogFilePath;
        // version is copied as held, even when null, replacing the codebase version the
        // constructor just chose.
        rReturn.version                   = version;
        rReturn.bVersionMatch                   = bVersionMatch;
        rReturn.mtftpServerPort                   = mtftpServerPort;
        rReturn.mtftpServerPortRange                   = mtftpServerPortRange;
        rReturn.bRunOnWinOs                   = bRunOnWinOs;
        rReturn.bMulticastEnabled                   = bMulticastEnabled;
        rReturn.blocksizeMtftpGet                 = blocksizeMtftpGet;
        rReturn.blocksizeMtftpPut                 = blocksizeMtftpPut;
        
        return rReturn;
    }
    
	// ctors
	public DserverTableRow() {
		// The null log path and name keep the setDefaults values, and the null version that the
		// chain passes on resolves to the codebase version.
		this(-1, "", "127.0.0.1", "255.255.255.0", null, null);
	}
	
	/**
	 * Passes a null version, which the seven-argument constructor replaces with
	 * RDMConstants.rdmVersionThisCodebase.
	 */
	public DserverTableRow(long id, String name, String ip, String subnetMask, String sLogFilePath, String sLogFileName) {
	    this(id,name,ip,subnetMask,sLogFilePath, sLogFileName,null);	    
	}
	
    /**
     * setDefaults runs first so that the null checks below can leave its log path and name in
     * place; every other column is then assigned explicitly, so no field keeps a Java default
     * here.
     */
    public DserverTableRow(long id, String name, String ip, String subnetMask, String sLogFilePath, String sLogFileName, String version) {

        this.setDefaults();
        this.id = id;
        this.name = name;
        this.ip = ip;
        this.subnetMask = subnetMask;
        if (sLogFilePath!=null) {
            this.sLogFilePath = sLogFilePath;
        }
        if (sLogFileName!=null) {
            this.sLogFileName = sLogFileName;
        }
        if (version!=null) {
            this.version = version;
        }
        else {
            this.version = RDMConstants.rdmVersionThisCodebase.toString();
        }
        // bServerDisabled true together with bRepositoryEnabled false means a row built here does
        // not satisfy SELECT_DSERVERS_VALID_FOR_REPLICATION until both are changed through the
        // setters.
        bPxeServicesEnabled           = true;
        bServerDisabled               = true;
        largeFileThresholdMegs        = 10000;   // 10 GB
        largeFileMinPastMidnightStart = 0;       // 00:00
        largeFileMinPastMidnightEnd   = 1439;    // 23:59
        smallFileMinPastMidnightStart = 0;       // 00:00
        smallFileMinPastMidnightEnd   = 1439;    // 23:59
        bRepositoryEnabled            = false;
        transTimeoutSecServerToDServer = 5;
        transTimeoutSecSystemToDServer = 5;
        httpPortNumber                 = 1234;

        transTimeoutSecMtftpClntListen = 2;
        transTimeoutSecMtftpClntDelay  = 2;
        mtftpIpRangeStart              = "226.0.1.1";
        mtftpPoolSize                  = 50;
        mtftpPortNumber                = 1758;
        bIsMaster                      = false;
        bVersionMatch                  = true;
        mtftpServerPort                = 4016;
        mtftpServerPortRange           = 50;
        bRunOnWinOs                    = true;
        bMulticastEnabled              = true;
        blocksizeMtftpGet              = 2560;
        blocksizeMtftpPut              = 1024;  
    }
	
    /**
     * Sets only the log location and two flags; every constructor reaches it before reading its
     * inputs, so those four fields hold a value even when no other source provides one.
     */
    private final void setDefaults() {
        sLogFilePath = "c:\\program files\\ibm\\rdm\\log";
        sLogFileName = "dserver.log";
        bRunOnWinOs = true;
        bMulticastEnabled = true; 
    }
    
    
	/**
	 * Reads the row the cursor is on; the caller must have positioned queryResult first, for
	 * example with next(). Columns are located by label and skipped when absent, so a narrow
	 * SELECT still loads: skipped columns keep the setDefaults values or the Java defaults 0,
	 * false and null, not the values of the other constructors. Example: a result of SELECT
	 * name,id gives a row with ip null, mtftpPoolSize 0 and bRunOnWinOs true. A getter failure on
	 * a present column still throws SQLException.
	 */
	public DserverTableRow(ResultSet queryResult) throws SQLException {
		// load up the row object
		setDefaults();
		int iIndex;
        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "id");
        if (iIndex > -1) {
		    id = queryResult.getLong(iIndex);
        }
        
        iIndex = -1;
		iIndex = getColumnIndex(queryResult, "name");
		if (iIndex > -1) {
		    name = queryResult.getString(iIndex);
        }
        
        iIndex = -1;
		iIndex = getColumnIndex(queryResult, "ip");
		if (iIndex > -1) {
		    ip = queryResult.getString(iIndex);
        }
        
        iIndex = -1;
        // Any nonzero integer becomes true, matching the 0/1 that boolToStr writes; a SQL NULL
        // reads as 0 through getInt and so becomes false.
        iIndex = getColumnIndex(queryResult, "bPxeServicesEnabled");
		if (iIndex > -1) {
            boolean b = false;
            if (queryResult.getInt(iIndex) != 0) {
                b = true;
            }
		    bPxeServicesEnabled = b;
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "bServerDisabled");
		if (iIndex > -1) {
            boolean b = false;
            if (queryResult.getInt(iIndex) != 0) {
                b = true;
            }
		    bServerDisabled = b;
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "largeFileThresholdMegs");
		if (iIndex > -1) {
		    largeFileThresholdMegs = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "largeFileMinPastMidnightStart");
		if (iIndex > -1) {
		    largeFileMinPastMidnightStart = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "largeFileMinPastMidnightEnd");
		if (iIndex > -1) {
		    largeFileMinPastMidnightEnd = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "smallFileMinPastMidnightStart");
		if (iIndex > -1) {
		    smallFileMinPastMidnightStart = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "smallFileMinPastMidnightEnd");
		if (iIndex > -1) {
		    smallFileMinPastMidnightEnd = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "bRepositoryEnabled");
		if (iIndex > -1) {
            boolean b = false;
            if (queryResult.getInt(iIndex) != 0) {
                b = true;
            }
		    bRepositoryEnabled = b;
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "transTimeoutSecServerToDServer");
		if (iIndex > -1) {
		    transTimeoutSecServerToDServer = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "transTimeoutSecSystemToDServer");
		if (iIndex > -1) {
		    transTimeoutSecSystemToDServer = queryResult.getLong(iIndex);
        }
        
        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "subnetMask");
		if (iIndex > -1) {
		    subnetMask = queryResult.getString(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "httpPortNumber");
		if (iIndex > -1) {
		    // The only numeric column read with getInt; the value is widened to the long field.
		    httpPortNumber = queryResult.getInt(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "transTimeoutSecMtftpClntListen");
		if (iIndex > -1) {
		    transTimeoutSecMtftpClntListen = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "transTimeoutSecMtftpClntDelay");
		if (iIndex > -1) {
    		transTimeoutSecMtftpClntDelay = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "mtftpIpRangeStart");
		if (iIndex > -1) {
		    mtftpIpRangeStart = queryResult.getString(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "mtftpPoolSize");
		if (iIndex > -1) {
		    mtftpPoolSize = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "mtftpPortNumber");
		if (iIndex > -1) {
		    mtftpPortNumber = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "bIsMaster");
		if (iIndex > -1) {
            boolean b = false;
            if (queryResult.getInt(iIndex) != 0) {
                b = true;
            }
		    bIsMaster = b;
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "logFilePath");
		if (iIndex > -1) {
		    // Replaces the setDefaults path whenever the column exists, even with null when the
		    // column holds SQL NULL.
		    sLogFilePath = queryResult.getString(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "logFileName");
		if (iIndex > -1) {
		    sLogFileName = queryResult.getString(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "version");
		if (iIndex > -1) {
		    // No codebase version is filled in on this path, so a missing column leaves version
		    // null until sqlSubstituteAll replaces it with rdmVersion41.
		    version = queryResult.getString(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "bVersionMatch");
		if (iIndex > -1) {
            boolean b = false;
            if (queryResult.getInt(iIndex) != 0) {
                b = true;
            }
		    bVersionMatch = b;
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "mtftpServerPort");
		if (iIndex > -1) {
		    mtftpServerPort = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "mtftpServerPortRange");
		if (iIndex > -1) {
		    mtftpServerPortRange = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "bRunOnWinOs");
		// Overrides the true from setDefaults only when the column is present.
		if (iIndex > -1) {
            boolean b = false;
            if (queryResult.getInt(iIndex) != 0) {
                b = true;
            }
		    bRunOnWinOs = b;
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "bMulticastEnabled");
		if (iIndex > -1) {
            boolean b = false;
            if (queryResult.getInt(iIndex) != 0) {
                b = true;
            }
		    bMulticastEnabled = b;
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "blocksizeMtftpGet");
		if (iIndex > -1) {
		    blocksizeMtftpGet = queryResult.getLong(iIndex);
        }

        iIndex = -1;
        iIndex = getColumnIndex(queryResult, "blocksizeMtftpPut");
		if (iIndex > -1) {
		    blocksizeMtftpPut = queryResult.getLong(iIndex);
        }

                
	}

	/**
	 * Fills only %id%; for id 42 the token is given the text 42, so no other field needs to be
	 * set.
	 */
	public String getSqlDelete() {
		return RdmUtil.sqlSubstituteSubstring(SQL_DELETE, "%id%", String.valueOf(id));
	}

	/**
	 * Same single substitution on the subnet template, keyed by this row's id.
	 */
	public String getSqlDeleteSubnets() {
		return RdmUtil.sqlSubstituteSubstring(SQL_DELETE_SUBNETS, "%id%", String.valueOf(id));
	}

	/**
	 * Insert and update share sqlSubstituteAll, so a new column needs a token in both templates
	 * and one substitution line there.
	 */
	public String getSqlInsert() {
		return sqlSubstituteAll(SQL_INSERT);
	}

	public String getSqlUpdate() {
		return sqlSubstituteAll(SQL_UPDATE);
	}
	
	/**
	 * Threads the template through one substitution per token, each call working on the previous
	 * result, and returns the final text. Numbers go through String.valueOf, booleans through
	 * boolToStr, and most strings are passed as held; subnetMask alone goes through
	 * String.valueOf, which turns a null into the text null.
	 */
	private final String sqlSubstituteAll(String sql) {
		String s = sql;
		s = RdmUtil.sqlSubstituteSubstring(s, "%id%", String.valueOf(id));
		s = RdmUtil.sqlSubstituteSubstring(s, "%name%", name);
		s = RdmUtil.sqlSubstituteSubstring(s, "%ip%", ip);
		s = RdmUtil.sqlSubstituteSubstring(s, "%bPxeServicesEnabled%", boolToStr(bPxeServicesEnabled));
		s = RdmUtil.sqlSubstituteSubstring(s, "%bServerDisabled%", boolToStr(bServerDisabled));
		s = RdmUtil.sqlSubstituteSubstring(s, "%largeFileThresholdMegs%", String.valueOf(largeFileThresholdMegs));
		s = RdmUtil.sqlSubstituteSubstring(s, "%largeFileMinPastMidnightStart%", String.valueOf(largeFileMinPastMidnightStart));
		s = RdmUtil.sqlSubstituteSubstring(s, "%largeFileMinPastMidnightEnd%", String.valueOf(largeFileMinPastMidnightEnd));
		s = RdmUtil.sqlSubstituteSubstring(s, "%smallFileMinPastMidnightStart%", String.valueOf(smallFileMinPastMidnightStart));
		s = RdmUtil.sqlSubstituteSubstring(s, "%smallFileMinPastMidnightEnd%", String.valueOf(smallFileMinPastMidnightEnd));
		s = RdmUtil.sqlSubstituteSubstring(s, "%bRepositoryEnabled%", boolToStr(bRepositoryEnabled));
		s = RdmUtil.sqlSubstituteSubstring(s, "%transTimeoutSecServerToDServer%",String.valueOf(transTimeoutSecServerToDServer));
		s = RdmUtil.sqlSubstituteSubstring(s, "%transTimeoutSecSystemToDServer%",String.valueOf(transTimeoutSecSystemToDServer));
		s = RdmUtil.sqlSubstituteSubstring(s, "%subnetMask%",String.valueOf(subnetMask));
		s = RdmUtil.sqlSubstituteSubstring(s, "%httpPortNumber%",String.valueOf(httpPortNumber));
		s = RdmUtil.sqlSubstituteSubstring(s, "%transTimeoutSecMtftpClntListen%",String.valueOf(transTimeoutSecMtftpClntListen));
		s = RdmUtil.sqlSubstituteSubstring(s, "%transTimeoutSecMtftpClntDelay%",String.valueOf(transTimeoutSecMtftpClntDelay));
		s = RdmUtil.sqlSubstituteSubstring(s, "%mtftpIpRangeStart%",mtftpIpRangeStart);
		s = RdmUtil.sqlSubstituteSubstring(s, "%mtftpPoolSize%",String.valueOf(mtftpPoolSize));
		s = RdmUtil.sqlSubstituteSubstring(s, "%mtftpPortNumber%",String.valueOf(mtftpPortNumber));
		s = RdmUtil.sqlSubstituteSubstring(s, "%bIsMaster%",boolToStr(bIsMaster));
		s = RdmUtil.sqlSubstituteSubstring(s, "%logFilePath%",sLogFilePath);
		s = RdmUtil.sqlSubstituteSubstring(s, "%logFileName%",sLogFileName);
        // A null version is replaced with rdmVersion41 and stored back in the field, so building
        // insert or update SQL also changes what getVersion returns afterwards.
        if (version==null) {
            version = rdmVersion41.toString();
        }
        s = RdmUtil.sqlSubstituteSubstring(s, "%version%",version);
        s = RdmUtil.sqlSubstituteSubstring(s, "%bVersionMatch%",boolToStr(bVersionMatch));
        // These two port values are handed to RdmUtil as long values rather than converted strings
        // like the other numbers.
        s = RdmUtil.sqlSubstituteSubstring(s, "%mtftpServerPort%",mtftpServerPort);
        s = RdmUtil.sqlSubstituteSubstring(s, "%mtftpServerPortRange%",mtftpServerPortRange);
        s = RdmUtil.sqlSubstituteSubstring(s, "%bRunOnWinOs%",boolToStr(bRunOnWinOs));
        s = RdmUtil.sqlSubstituteSubstring(s, "%bMulticastEnabled%",boolToStr(bMulticastEnabled));
		s = RdmUtil.sqlSubstituteSubstring(s, "%blocksizeMtftpGet%",String.valueOf(blocksizeMtftpGet));
		s = RdmUtil.sqlSubstituteSubstring(s, "%blocksizeMtftpPut%",String.valueOf(blocksizeMtftpPut));
		return s;
	}
	
	
	/**
	 * Encodes true as 1 and false as 0, the form the ResultSet constructor reads back with getInt
	 * and a nonzero test. Some templates wrap flag tokens in quotes, so those columns receive the
	 * text '1' or '0'.
	 */
	private final String boolToStr(boolean b) {
		if (b) {
			return String.valueOf(1);
		}
		else {
			return String.valueOf(0);
		}
	}
	
	/**
	 * Accessors return the fields as held, with no copying or checks; most booleans use a get
	 * prefix, isRunOnWinOs uses is, and isMulticastEnabled returns the same field as
	 * getMulticastEnabled.
	 */
	public long getId() {return id;}
	public String getName() {return name;}
	public String getIp() {return ip;}
	public boolean getPxeServicesEnabled() {return bPxeServicesEnabled;}
    public boolean getServerDisabled() {return bServerDisabled;}
    public long    getLargeFileThresholdMegs() {return largeFileThresholdMegs;}
    public long    getLargeFileMinPastMidnightStart() {return largeFileMinPastMidnightStart;}
    public long    getLargeFileMinPastMidnightEnd() {return largeFileMinPastMidnightEnd;}
    public long    getSmallFileMinPastMidnightStart() {return smallFileMinPastMidnightStart;}
    public long    getSmallFileMinPastMidnightEnd() {return smallFileMinPastMidnightEnd;}
    public boolean getRepositoryEnabled() {return bRepositoryEnabled;}
    public long    getTransTimeoutSecServerToDServer() {return transTimeoutSecServerToDServer;}
    public long    getTransTimeoutSecSystemToDServer() {return transTimeoutSecSystemToDServer;}
    public String  getSubnetMask() {return subnetMask;}
    public long    getHttpPortNumber() {return httpPortNumber;}
    
    public long    getTransTimeoutSecMtftpClntListen() {return transTimeoutSecMtftpClntListen;}
    public long    getTransTimeoutSecMtftpClntDelay() {return transTimeoutSecMtftpClntDelay;}
    public String  getMtftpIpRangeStart() {return mtftpIpRangeStart;}
    public long    getMtftpPoolSize() {return mtftpPoolSize;}
    public long    getMtftpPortNumber() {return mtftpPortNumber;}
    public boolean getIsMaster() {return bIsMaster;}
    public String getLogFilePath() {return sLogFilePath;}
    public String getLogFileName() {return sLogFileName;}
    public String getVersion() {return version;}
    public boolean getVersionMatch() {return bVersionMatch;}
    public long    getMtftpServerPort() {return mtftpServerPort;}
    public long    getMtftpServerPortRange() {return mtftpServerPortRange;}
    public boolean isRunOnWinOs() {return bRunOnWinOs;}
    public boolean getMulticastEnabled() {return bMulticastEnabled;}
    public boolean isMulticastEnabled() {return bMulticastEnabled;}
    public long    getBlocksizeMtftpGet() {return blocksizeMtftpGet;}
    public long    getBlocksizeMtftpPut() {return blocksizeMtftpPut;}
    
    /**
     * Setters store the value as given with no range or null check; a null stored in a compared
     * string field makes equals and compareFields throw when called on this row.
     */
    public void setId(long id) {this.id = id;}
    public void setName(String name) {this.name = name;}
    public void setIp(String ip) {this.ip = ip;}
    public void setPxeServicesEnabled(boolean bPxeServicesEnabled) {this.bPxeServicesEnabled = bPxeServicesEnabled;}
    public void setServerDisabled(boolean bServerDisabled) {this.bServerDisabled = bServerDisabled;}
    public void setLargeFileThresholdMegs(long largeFileThresholdMegs) {this.largeFileThresholdMegs = largeFileThresholdMegs;}
    public void setLargeFileMinPastMidnightStart(long largeFileMinPastMidnightStart) {this.largeFileMinPastMidnightStart = largeFileMinPastMidnightStart;} 
    public void setLargeFileMinPastMidnightEnd(long largeFileMinPastMidnightEnd) {this.largeFileMinPastMidnightEnd = largeFileMinPastMidnightEnd;} 
    public void setSmallFileMinPastMidnightStart(long smallFileMinPastMidnightStart) {this.smallFileMinPastMidnightStart = smallFileMinPastMidnightStart;} 
    public void setSmallFileMinPastMidnightEnd(long smallFileMinPastMidnightEnd) {this.smallFileMinPastMidnightEnd = smallFileMinPastMidnightEnd;} 
    public void setRepositoryEnabled(boolean bRepositoryEnabled) {this.bRepositoryEnabled = bRepositoryEnabled;}
    public void setTransTimeoutSecServerToDServer(long transTimeoutSecServerToDServer) {this.transTimeoutSecServerToDServer = transTimeoutSecServerToDServer;}
    public void setTransTimeoutSecSystemToDServer(long transTimeoutSecSystemToDServer) {this.transTimeoutSecSystemToDServer = transTimeoutSecSystemToDServer;}
    public void setSubnetMask(String subnetMask) {this.subnetMask = subnetMask;}
    public void setHttpPortNumber(long httpPortNumber) {this.httpPortNumber = httpPortNumber;}
    public void setTransTimeoutSecMtftpClntListen(long transTimeoutSecMtftpClntListen) {this.transTimeoutSecMtftpClntListen = transTimeoutSecMtftpClntListen;}
    public void setTransTimeoutSecMtftpClntDelay(long transTimeoutSecMtftpClntDelay) {this.transTimeoutSecMtftpClntDelay = transTimeoutSecMtftpClntDelay;}
    public void setMtftpIpRangeStart(String mtftpIpRangeStart) {this.mtftpIpRangeStart = mtftpIpRangeStart;}
    public void setMtftpPoolSize(long mtftpPoolSize) {this.mtftpPoolSize = mtftpPoolSize;}
    public void setMtftpPortNumber(long mtftpPortNumber) {this.mtftpPortNumber = mtftpPortNumber;}
    public void setIsMaster(boolean bIsMaster) {this.bIsMaster = bIsMaster;}
    public void setLogFilePath(String sLogFilePath) {this.sLogFilePath = sLogFilePath;}
    public void setLogFileName(String sLogFileName) {this.sLogFileName = sLogFileName;}
    public void setVersionMatch(boolean bVersionMatch) {this.bVersionMatch = bVersionMatch;}
    /**
     * A null version is accepted here; sqlSubstituteAll later replaces it with rdmVersion41 when
     * SQL is built.
     */
    public void setVersion(String version) {this.version = version;}
    public void setMtftpServerPort(long mtftpServerPort) {this.mtftpServerPort = mtftpServerPort;}
    public void setMtftpServerPortRange(long mtftpServerPortRange) {this.mtftpServerPortRange = mtftpServerPortRange;}
    public void setRunOnWinOs(boolean bRunOnWinOs) {this.bRunOnWinOs = bRunOnWinOs;}
    public void setMulticastEnabled(boolean bMulticastEnabled) {this.bMulticastEnabled = bMulticastEnabled;}
    public void setBlocksizeMtftpGet(long blocksizeMtftpGet) {this.blocksizeMtftpGet = blocksizeMtftpGet;}
    public void setBlocksizeMtftpPut(long blocksizeMtftpPut) {this.blocksizeMtftpPut = blocksizeMtftpPut;}
    
}
