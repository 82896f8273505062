/*
 * Gives each field of a D-Server table row a string constant whose value is the field name spelled
 * exactly as it appears after the FIELD_ prefix, so code that reports or looks up a row's fields
 * shares one spelling. It holds only constants, so it keeps no state and needs no order of calls.
 */
package com.ibm.rdm.tools.prefs.dserver;

/*
 * Constants of the D-Server preferences: the names of the fields of a Dserver table row, as
 * DserverTableRow.compareFields lists the changed ones. Each name is that of the field's column.
 */
public interface DserverConstants {

	/**
	 * Each value is a compile-time constant, so Java copies it into every class that uses it, and
	 * a changed value reaches those classes only after they are compiled again. All values differ,
	 * so each name stands for exactly one field.
	 */
	public static final String FIELD_id                             = "id";
	public static final String FIELD_name                           = "name";
	public static final String FIELD_ip                             = "ip";
	public static final String FIELD_bPxeServicesEnabled            = "bPxeServicesEnabled";
	public static final String FIELD_bServerDisabled                = "bServerDisabled";
	public static final String FIELD_largeFileThresholdMegs         = "largeFileThresholdMegs";
	/**
	 * The Start and End names come in pairs, one pair for large files and one for small files, so
	 * keep both names of a pair in step when adding or renaming.
	 */
	public static final String FIELD_largeFileMinPastMidnightStart  = "largeFileMinPastMidnightStart";
	public static final String FIELD_largeFileMinPastMidnightEnd    = "largeFileMinPastMidnightEnd";
	public static final String FIELD_smallFileMinPastMidnightStart  = "smallFileMinPastMidnightStart";
	public static final String FIELD_smallFileMinPastMidnightEnd    = "smallFileMinPastMidnightEnd";
	public static final String FIELD_bRepositoryEnabled             = "bRepositoryEnabled";
	public static final String FIELD_transTimeoutSecServerToDServer = "transTimeoutSecServerToDServer";
	public static final String FIELD_transTimeoutSecSystemToDServer = "transTimeoutSecSystemToDServer";
	public static final String FIELD_subnetMask                     = "subnetMask";
	public static final String FIELD_httpPortNumber                 = "httpPortNumber";
	public static final String FIELD_transTimeoutSecMtftpClntListen = "transTimeoutSecMtftpClntListen";
	public static final String FIELD_transTimeoutSecMtftpClntDelay  = "transTimeoutSecMtftpClntDelay";
	public static final String FIELD_mtftpIpRangeStart              = "mtftpIpRangeStart";
	public static final String FIELD_mtftpPoolSize                  = "mtftpPoolSize";
	public static final String FIELD_mtftpPortNumber                = "mtftpPortNumber";
	public static final String FIELD_bIsMaster                      = "bIsMaster";
	public static final String FIELD_logFilePath                    = "logFilePath";
	public static final String FIELD_logFileName                    = "logFileName";
	public static final String FIELD_version                        = "version";
	public static final String FIELD_bVersionMatch                  = "bVersionMatch";
	/**
	 * The value "mtftpServerPort" is a prefix of "mtftpServerPortRange", so code that matches
	 * these names must compare whole strings, not their starts.
	 */
	public static final String FIELD_mtftpServerPort                = "mtftpServerPort";
	public static final String FIELD_mtftpServerPortRange           = "mtftpServerPortRange";
	public static final String FIELD_bRunOnWinOs                    = "bRunOnWinOs";
	public static final String FIELD_bMulticastEnabled              = "bMulticastEnabled";
	public static final String FIELD_blocksizeMtftpGet              = "blocksizeMtftpGet";
	public static final String FIELD_blocksizeMtftpPut              = "blocksizeMtftpPut";
}
