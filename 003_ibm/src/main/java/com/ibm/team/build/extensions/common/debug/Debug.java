package com.ibm.team.build.extensions.common.debug;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This holds only static helpers that build log lines in a fixed "Prefix: name.method[label:data]"
 * layout. Each family (debug, enter, error, inout, items, leave, setup, start, stops) comes in
 * four tiers: plain String, String with optional leading time stamp, dbg-gated logging, and dbg
 * logging at an explicit level.
 */
public class Debug 
{
	/** Constants */
	public static final String DBG_C_CLN = ":";
	public static final String DBG_C_DOT = ".";
	public static final String DBG_C_SPC = " ";
	/**
	 * This opens every bracketed field; each one is closed by DBG_DATAC.
	 */
	public static final String DBG_DATAO = "[";
	public static final String DBG_DATAC = "]";
	/**
	 * The leading blank is part of the token, so the done field is separated even without an extra
	 * space.
	 */
	public static final String DBG_DONEO = " done[";
	/**
	 * This joins the two counts in the three-number leave forms, as in "3 of 10".
	 */
	public static final String DBG_OFSPC = " of ";
	/**
	 * The leading blank is part of the token. It is used by both the items date field and the
	 * stops elapsed-time field.
	 */
	public static final String DBG_TIMEO = " time[";
	public static final String DBG_ENTER = "Enter: ";
	public static final String DBG_ERROR = "Error: ";                                   // Error message
	public static final String DBG_DEBUG = "Debug: ";                                   // Debug message
	public static final String DBG_INOUT = "InOut: ";                                   // Function in/out message
	public static final String DBG_ITEMS = "Items: ";                                   // Object list message
	public static final String DBG_LEAVE = "Leave: ";
	public static final String DBG_SETUP = "Setup: ";

	/** Labels */
	public static final String Label_Action   = "action";                               // Action member
	public static final String Label_Change   = "change";                               // Something changed
	public static final String Label_Item     = "item";                                 // For General labels
	public static final String Label_Scrub    = "scrub";                                // Operation member
	public static final String Label_Skip     = "skip";                                 // Something skipped
	public static final String Label_Update   = "update";                               // Something updated
	public static final String Label_Old      = "Old";                                  // For OBject labels
	public static final String Label_New      = "New";                                  // For OBject labels
	public static final String Label_Enter    = "Enter";                                // For IO object labels
	public static final String Label_Leave    = "Leave";
	public static final String Label_Original = "Original";                             // For IO base value
	public static final String Label_Returned = "Returned";                             // For IO RO value

	/** Time stamp formats */
	public static final String SDF_LONG  = "yyyy-MM-dd HH:mm:ss.SSS";                   // Long format
	/**
	 * This is the same pattern plus a trailing blank, used only by addTimeStamp so a prefixed
	 * stamp is always followed by a space.
	 */
	public static final String SDF_LONGB = "yyyy-MM-dd HH:mm:ss.SSS ";                  // Long format with extra blank

	//=================================================================================================================//

	//_______________________________________________________________//

	/**
	 * Log a debug message (direct)
	 * 
	 * @param msg Message to log
	 * 
	 * @return String
	 */
	public static String debug( String msg )
	{
		// The text is returned unchanged, with no prefix, so debug(ts, msg) adds at most the time
		// stamp.
		return msg;
	}  // Debug( String )

	//_______________________________________________________________//

	/**
	 * Log a debug message with text
	 * 
	 * A=Debug: F[L1:V1]
	 * 
	 * @param name  File name
	 * @param label Notation label
	 * @param data  Notation data
	 * 
	 * @return String
	 */
	public static String debug( String name, String label, String data ) {
		// A null name, label or data is rendered as "null" by string concatenation, not rejected.
		// Example: name "F", label "k", data "v" gives "Debug: F[k:v]".
		return DBG_DEBUG + name + DBG_DATAO + label + DBG_C_CLN + data + DBG_DATAC;
	}  // Debug( String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message with text
	 * 
	 * A=Debug: F.M[L1:V1]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String debug( String name, String method, String label, String data ) {
		// Example: "F", "m", "k", "v" gives "Debug: F.m[k:v]".
		return DBG_DEBUG + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + data + DBG_DATAC;
	}  // Debug( String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message with text
	 * 
	 * A=Debug: F.M[L1:V1][L2:V2]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * @param label2 Notation label 2
	 * @param data2  Notation data 2
	 * 
	 * @return String
	 */
	public static String debug( String name, String method, String label, String data, String label2, String data2 ) {
		// Each pair gets its own bracket group, with no separator between the groups. Example:
		// "Debug: F.m[k:v][k2:v2]".
		return DBG_DEBUG + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + data + DBG_DATAC + DBG_DATAO + label2 + DBG_C_CLN + data2 + DBG_DATAC;
	}  // Debug( String, String, String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (with timestamp)
	 * 
	 * @param ts    Use time stamp flag
	 * @param name  File name
	 * @param label Notation label
	 * @param data  Notation data
	 * 
	 * @return String
	 */
	public static String debug( boolean ts, String name, String label, String data )
	{
		// The stamp, when requested, always goes before the prefix and never inside the brackets.
		return addTimeStamp( ts ) + debug( name, label, data );
	}  // Debug( boolean, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (with timestamp)
	 * 
	 * @param ts  Use time stamp flag
	 * @param msg Message to log
	 * 
	 * @return String
	 */
	public static String debug( boolean ts, String msg )
	{
		return addTimeStamp( ts ) + debug( msg );
	}  // Debug( boolean, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (with timestamp)
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String debug( boolean ts, String name, String method, String label, String data )
	{
		return addTimeStamp( ts ) + debug( name, method, label, data );
	}  // Debug( boolean, String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (with timestamp)
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * @param label2 Notation label 2
	 * @param data2  Notation data 2
	 * 
	 * @return String
	 */
	public static String debug( boolean ts, String name, String method, String label, String data, String label2, String data2 )
	{
		return addTimeStamp( ts ) + debug( name, method, label, data, label2, data2 );
	}  // Debug( boolean, String, String, String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (dbg direct)
	 * 
	 * @param dbg Debugger support object
	 * @param msg Message to log (with text)
	 */
	public static void debug( IDebugger dbg, String msg )
	{
		// The switch is tested before the message is built, so no string concatenation or date
		// formatting happens while debug output is off. Every dbg-gated overload follows this
		// pattern, and dbg must be non-null or this line throws NullPointerException.
		if ( dbg.isDebug() )
			dbg.log( debug( dbg.isTimer(), msg ), dbg.getDebugLevel() );
	}  // Debug

	//_______________________________________________________________//

	/**
	 * Log a debug message (dbg direct)
	 * 
	 * @param dbg   Debugger support object
	 * @param name  File name
	 * @param label Notation label
	 * @param data  Notation data
	 */
	public static void debug( IDebugger dbg, String name, String label, String data )
	{
		if ( dbg.isDebug() )
			dbg.log( debug( dbg.isTimer(), name, label, data ), dbg.getDebugLevel() );
	}  // Debug

	//_______________________________________________________________//

	/**
	 * Log a debug message (dbg direct with extra code)
	 * 
	 * A=Debug: F.M[L1:V1]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 */
	public static void debug( IDebugger dbg, String name, String method, String label, String data )
	{
		if ( dbg.isDebug() )
			dbg.log( debug( dbg.isTimer(), name, method, label, data ), dbg.getDebugLevel() );
	}  // Debug( IDebugger, String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (dbg direct with extra code)
	 * 
	 * A=Debug: F.M[L1:V1][L2:V2]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * @param label2 Notation label 2
	 * @param data2  Notation data 2
	 */
	public static void debug( IDebugger dbg, String name, String method, String label, String data, String label2, String data2 )
	{
		if ( dbg.isDebug() )
			dbg.log( debug( dbg.isTimer(), name, method, label, data, label2, data2 ), dbg.getDebugLevel() );
	}  // Debug( IDebugger, String, String, String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (log direct)
	 * 
	 * A=Debug: F[L:V]
	 * 
	 * @param dbg   Debugger support object
	 * @param lvl   Debug level
	 * @param name  File name
	 * @param label Notation label
	 * @param data  Notation data
	 */
	public static void debug( IDebugger dbg, int lvl, String name, String label, String data )
	{
		// The lvl overloads skip the isDebug test entirely. The message is always built and passed
		// to log at lvl, so any filtering is left to dbg.log.
		dbg.log( debug( dbg.isTimer(), name, label, data ), lvl );
	}  // Debug

	//_______________________________________________________________//

	/**
	 * Log a debug message (log direct)
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 */
	public static void debug( IDebugger dbg, int lvl, String name, String method, String label, String data )
	{
		// This logs unconditionally at lvl, with no isDebug check.
		dbg.log( debug( dbg.isTimer(), name, method, label, data ), lvl );
	}  // Debug( IDebugger, lvl, String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log a debug message (log direct)
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * @param label2 Notation label
	 * @param data2  Notation data
	 */
	public static void debug( IDebugger dbg, int lvl, String name, String method, String label, String data, String label2, String data2 )
	{
		// This logs unconditionally at lvl, with no isDebug check.
		dbg.log( debug( dbg.isTimer(), name, method, label, data, label2, data2 ), lvl );
	}  // Debug( IDebugger, lvl, String, String, String, String, String, String )

	//_______________________________________________________________//

	/**
	 * Log an enter message
	 * 
	 * A=Enter: F
	 * 
	 * @param name File name
	 * 
	 * @return String
	 */
	public static String enter( String name ) {
		return DBG_ENTER + name;
	}  // Enter( name )

	//_______________________________________________________________//

	/**
	 * Log an enter message
	 * 
	 * A=Enter: F.M
	 * 
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String enter( String name, String method ) {
		return DBG_ENTER + name + DBG_C_DOT + method;
	}  // Enter( name )

	//_______________________________________________________________//

	/**
	 * Log an enter message
	 * 
	 * A=Enter: F.M[L:V]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String enter( String name, String method, String label, String data ) {
		// Example: "F", "m", "k", "v" gives "Enter: F.m[k:v]".
		return DBG_ENTER + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + data + DBG_DATAC;
	}  // Enter( name )

	//_______________________________________________________________//

	/**
	 * Log an enter message (with timestamp)
	 * 
	 * A=Enter: F
	 * 
	 * @param ts   Use time stamp flag
	 * @param name File name
	 * 
	 * @return String
	 */
	public static String enter( boolean ts, String name ) {
		return addTimeStamp( ts ) + enter( name );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an enter message (with timestamp)
	 * 
	 * A=Enter: F.M
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String enter( boolean ts, String name, String method ) {
		return addTimeStamp( ts ) + enter( name, method );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an enter message (with timestamp)
	 * 
	 * A=Enter: F.M[L:V]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String enter( boolean ts, String name, String method, String label, String data ) {
		return addTimeStamp( ts ) + enter( name, method, label, data );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an enter message
	 * 
	 * A=Enter: F
	 * 
	 * @param dbg        Debugger support object
	 * @param name       File name
	 */
	public static void enter( IDebugger dbg, String name ) {
		// Enter, leave, inout and setup messages are gated by isTrace and logged at getTraceLevel.
		// Debug, start and stops messages use isDebug and getDebugLevel instead.
		if ( dbg.isTrace() )
			dbg.log( enter( dbg.isTimer(), name ), dbg.getTraceLevel() );
	}  // Enter( String )

	//_______________________________________________________________//

	/**
	 * Log an enter message
	 * 
	 * A=Enter: F.M
	 * 
	 * @param dbg        Debugger support object
	 * @param name   File name
	 * @param method Method name
	 */
	public static void enter( IDebugger dbg, String name, String method ) {
		if ( dbg.isTrace() )
			dbg.log( enter( dbg.isTimer(), name, method ), dbg.getTraceLevel() );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an enter message
	 * 
	 * A=Enter: F.M[L:V]
	 * 
	 * @param dbg        Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 */
	public static void enter( IDebugger dbg, String name, String method, String label, String data ) {
		if ( dbg.isTrace() )
			dbg.log( enter( dbg.isTimer(), name, method, label, data ), dbg.getTraceLevel() );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an enter message (log direct)
	 * 
	 * A=Enter: F
	 * 
	 * @param dbg  Debugger support object
	 * @param lvl  Debug level
	 * @param name File name
	 */
	public static void enter( IDebugger dbg, int lvl, String name ) {
		// This logs unconditionally at lvl; isTrace is not consulted.
		dbg.log( enter( dbg.isTimer(), name ), lvl );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an enter message (log direct)
	 * 
	 * A=Enter: F.M
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 */
	public static void enter( IDebugger dbg, int lvl, String name, String method ) {
		dbg.log( enter( dbg.isTimer(), name, method ), lvl );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an enter message (log direct)
	 * 
	 * A=Enter: F.M[L:V]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 */
	public static void enter( IDebugger dbg, int lvl, String name, String method, String label, String data ) {
		dbg.log( enter( dbg.isTimer(), name, method, label, data ), lvl );
	}  // Enter

	//_______________________________________________________________//

	/**
	 * Log an error message (directly)
	 * 
	 * E=Error: F[L:V]
	 * 
	 * @param name  File name
	 * @param label Error label
	 * @param data  Error data
	 * 
	 * @return String
	 */
	public static String error( String name, String label, String data ) {
		// Example: "F", "k", "v" gives "Error: F[k:v]".
		return DBG_ERROR + name + DBG_DATAO + label + DBG_C_CLN + data + DBG_DATAC;
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an error message (directly)
	 * 
	 * E=Error: F.M[L:V]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param label  Error label
	 * @param data   Error data
	 * 
	 * @return String
	 */
	public static String error( String name, String method, String label, String data ) {
		return DBG_ERROR + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + data + DBG_DATAC;
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an error message (with timestamp)
	 * 
	 * E=Error: F[L:V]
	 * 
	 * @param ts    Use time stamp flag
	 * @param name  File name
	 * @param label Error label
	 * @param data  Error data
	 * 
	 * @return String
	 */
	public static String error( boolean ts, String name, String label, String data ) {
		return addTimeStamp( ts ) + error( name, label, data );
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an error message (with timestamp)
	 * 
	 * E=Error: F.M[L:V]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param label  Error label
	 * @param data   Error data
	 * 
	 * @return String
	 */
	public static String error( boolean ts, String name, String method, String label, String data ) {
		return addTimeStamp( ts ) + error( name, method, label, data );
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an error message (dbg direct with timestamp)
	 * 
	 * E=Error: F[L:V]
	 * 
	 * @param dbg   Debugger support object
	 * @param name  File name
	 * @param label Error label
	 * @param data  Error data
	 */
	public static void error( IDebugger dbg, String name, String label, String data )
	{
		// Unlike every other helper, error messages are not gated by isDebug, isTrace or isItems,
		// and they use the one-argument log with no level. So they are always handed to dbg,
		// whatever the switches are set to.
		dbg.log( error( dbg.isTimer(), name, label, data ) );
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an error message (dbg direct with timestamp)
	 * 
	 * E=Error: F.M[L:V]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param label  Error label
	 * @param data   Error data
	 */
	public static void error( IDebugger dbg, String name, String method, String label, String data )
	{
		// This is always logged through the one-argument log; no switch is checked and no level is
		// passed.
		dbg.log( error( dbg.isTimer(), name, method, label, data ) );
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an error message (dbg direct with timestamp)
	 * 
	 * E=Error: F[L:V]
	 * 
	 * @param dbg   Debugger support object
	 * @param lvl   Debug level
	 * @param name  File name
	 * @param label Error label
	 * @param data  Error data
	 */
	public static void error( IDebugger dbg, int lvl, String name, String label, String data ) {
		// Here the error goes through the leveled log with the caller's lvl, still with no switch
		// check.
		dbg.log( error( dbg.isTimer(), name, label, data ), lvl );
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an error message (dbg direct with timestamp)
	 * 
	 * E=Error: F.M[L:V]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Error label
	 * @param data   Error data
	 */
	public static void error( IDebugger dbg, int lvl, String name, String method, String label, String data ) {
		// This is always logged at the caller's lvl; no switch is checked.
		dbg.log( error( dbg.isTimer(), name, method, label, data ), lvl );
	}  // Error

	//_______________________________________________________________//

	/**
	 * Log an inout message
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String inout( String name, String method, String data ) {
		// An inout message carries the data alone, with no label or colon inside the brackets.
		// Example: "InOut: F.m[v]".
		return DBG_INOUT + name + DBG_C_DOT + method + DBG_DATAO + data + DBG_DATAC;
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String inout( String name, String method, Boolean data ) {
		// A null Boolean prints as "null". A primitive boolean argument is autoboxed to Boolean,
		// since no boolean overload exists, and prints "true" or "false".
		return DBG_INOUT + name + DBG_C_DOT + method + DBG_DATAO + data + DBG_DATAC;
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String inout( String name, String method, int data ) {
		return DBG_INOUT + name + DBG_C_DOT + method + DBG_DATAO + data + DBG_DATAC;
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message (with timestamp)
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String inout( boolean ts, String name, String method, String data ) {
		return addTimeStamp( ts ) + inout( name, method, data );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message (with timestamp)
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String inout( boolean ts, String name, String method, Boolean data ) {
		return addTimeStamp( ts ) + inout( name, method, data );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message (with timestamp)
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String inout( boolean ts, String name, String method, int data ) {
		return addTimeStamp( ts ) + inout( name, method, data );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void inout( IDebugger dbg, String name, String method, String data )
	{
		if ( dbg.isTrace() )
			dbg.log( inout( dbg.isTimer(), name, method, data ), dbg.getTraceLevel() );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void inout( IDebugger dbg, String name, String method, Boolean data )
	{
		if ( dbg.isTrace() )
			dbg.log( inout( dbg.isTimer(), name, method, data ), dbg.getTraceLevel() );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void inout( IDebugger dbg, String name, String method, int data )
	{
		if ( dbg.isTrace() )
			dbg.log( inout( dbg.isTimer(), name, method, data ), dbg.getTraceLevel() );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message (direct log)
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void inout( IDebugger dbg, int lvl, String name, String method, String data )
	{
		dbg.log( inout( dbg.isTimer(), name, method, data ), lvl );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message (direct log)
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void inout( IDebugger dbg, int lvl, String name, String method, Boolean data )
	{
		dbg.log( inout( dbg.isTimer(), name, method, data ), lvl );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an inout message (direct log)
	 * 
	 * I=InOut: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void inout( IDebugger dbg, int lvl, String name, String method, int data )
	{
		dbg.log( inout( dbg.isTimer(), name, method, data ), lvl );
	}  // InOut

	//_______________________________________________________________//

	/**
	 * Log an items message
	 * 
	 * D=Items: F[L:Item]
	 * 
	 * @param name  File name
	 * @param label Label name
	 * @param item  Item name
	 * 
	 * @return String
	 */
	public static String items( String name, String label, String item ) {
		// Example: "F", "k", "x" gives "Items: F[k:x]".
		return DBG_ITEMS + name + DBG_DATAO + label + DBG_C_CLN + item + DBG_DATAC;
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message
	 * 
	 * D=Items: F time[T][L:Item]
	 * 
	 * @param name  File name
	 * @param date  Date
	 * @param label Label name
	 * @param item  Item name
	 * 
	 * @return String
	 */
	public static String items( String name, Date date, String label, String item ) {
		// The formatter is local for the same thread-state reason as in addTimeStamp. A null date
		// makes format throw NullPointerException, unlike the String arguments, which
		// concatenation simply renders as "null". This time[...] field comes from the caller's
		// date, not the clock, so with a timer it appears in addition to the leading stamp.
		// Example: "Items: F time[<date>][L:x]".
		SimpleDateFormat sdf = new SimpleDateFormat( SDF_LONG );
		return DBG_ITEMS + name
				+ DBG_TIMEO + sdf.format( date ) + DBG_DATAC
				+ DBG_DATAO + label + DBG_C_CLN + item + DBG_DATAC;
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message
	 * 
	 * D=Items: F.M[label:item]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param label  Label name
	 * @param item   Item name
	 * 
	 * @return String
	 */
	public static String items( String name, String method, String label, String item ) {
		return DBG_ITEMS + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + item + DBG_DATAC;
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message
	 * 
	 * D=Items: F.M time[T][L:Item]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param date   Date
	 * @param label  Label name
	 * @param item   Item name
	 * 
	 * @return String
	 */
	public static String items( String name, String method, Date date, String label, String item ) {
		// This works like the class-only form but inserts ".M" before the time field. A null date
		// throws NullPointerException here as well.
		SimpleDateFormat sdf = new SimpleDateFormat( SDF_LONG );
		return DBG_ITEMS + name + DBG_C_DOT + method
				+ DBG_TIMEO + sdf.format( date ) + DBG_DATAC
				+ DBG_DATAO + label + DBG_C_CLN + item + DBG_DATAC;
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (with timestamp)
	 * 
	 * D=Items: F[L:Item]
	 * 
	 * @param ts    Use time stamp flag
	 * @param name  File name
	 * @param label Label name
	 * @param item  Item name
	 * 
	 * @return String
	 */
	public static String items( boolean ts, String name, String label, String item ) {
		return addTimeStamp( ts ) + items( name, label, item );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (with timestamp)
	 * 
	 * D=Items: F time[T][L:Item]
	 * 
	 * @param ts    Use time stamp flag
	 * @param name  File name
	 * @param date  Date
	 * @param label Label name
	 * @param item  Item name
	 * 
	 * @return String
	 */
	public static String items( boolean ts, String name, Date date, String label, String item ) {
		// Two times can appear in the result: the current-clock prefix when ts is true, and the
		// caller's date inside time[...].
		return addTimeStamp( ts ) + items( name, date, label, item );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (with timestamp)
	 * 
	 * D=Items: F.M[L:Item]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param label  Label name
	 * @param item   Item name
	 * 
	 * @return String
	 */
	public static String items( boolean ts, String name, String method, String label, String item ) {
		return addTimeStamp( ts ) + items( name, method, label, item );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (with timestamp)
	 * 
	 * D=Items: F.M time[T][L:Item]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param date   Date
	 * @param label  Label name
	 * @param item   Item name
	 * 
	 * @return String
	 */
	public static String items( boolean ts, String name, String method, Date date, String label, String item ) {
		return addTimeStamp( ts ) + items( name, method, date, label, item );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (dbg with timestamp)
	 * 
	 * D=Items: F[L:Item]
	 * 
	 * @param dbg   Debugger support object
	 * @param name  File name
	 * @param label Label name
	 * @param item  Item name
	 */
	public static void items( IDebugger dbg, String name, String label, String item )
	{
		// Item messages have their own switch, isItems, and their own level, getItemsLevel,
		// separate from the trace and debug switches.
		if ( dbg.isItems() )
			dbg.log( items( dbg.isTimer(), name, label, item ), dbg.getItemsLevel() );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (dbg with timestamp)
	 * 
	 * D=Items: F time[T][L:Item]
	 * 
	 * @param dbg   Debugger support object
	 * @param name  File name
	 * @param date  Date
	 * @param label Label name
	 * @param item  Item name
	 */
	public static void items( IDebugger dbg, String name, Date date, String label, String item )
	{
		if ( dbg.isItems() )
			dbg.log( items( dbg.isTimer(), name, date, label, item ), dbg.getItemsLevel() );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (dbg with timestamp)
	 * 
	 * D=Items: F.M[L:Item]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param label  Label name
	 * @param item   Item name
	 */
	public static void items( IDebugger dbg, String name, String method, String label, String item )
	{
		if ( dbg.isItems() )
			dbg.log( items( dbg.isTimer(), name, method, label, item ), dbg.getItemsLevel() );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (dbg with timestamp)
	 * 
	 * D=Items: F.M time[T][L:Item]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param date   Date
	 * @param label  Label name
	 * @param item   Item name
	 */
	public static void items( IDebugger dbg, String name, String method, Date date, String label, String item )
	{
		if ( dbg.isItems() )
			dbg.log( items( dbg.isTimer(), name, method, date, label, item ), dbg.getItemsLevel() );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (log direct)
	 * 
	 * D=Items: F[L:Item]
	 * 
	 * @param dbg   Debugger support object
	 * @param lvl   Debug level
	 * @param name  File name
	 * @param label Label name
	 * @param item  Item name
	 */
	public static void items( IDebugger dbg, int lvl, String name, String label, String item )
	{
		// This logs unconditionally at lvl; isItems is not consulted.
		dbg.log( items( dbg.isTimer(), name, label, item ), lvl );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (log direct)
	 * 
	 * D=Items: F time[T][L:Item]
	 * 
	 * @param dbg   Debugger support object
	 * @param lvl   Debug level
	 * @param name  File name
	 * @param date  Date
	 * @param label Label name
	 * @param item  Item name
	 */
	public static void items( IDebugger dbg, int lvl, String name, Date date, String label, String item )
	{
		dbg.log( items( dbg.isTimer(), name, date, label, item ), lvl );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (log direct)
	 * 
	 * D=Items: F.M[L:Item]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Label name
	 * @param item   Item name
	 */
	public static void items( IDebugger dbg, int lvl, String name, String method, String label, String item )
	{
		dbg.log( items( dbg.isTimer(), name, method, label, item ), lvl );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log an items message (log direct)
	 * 
	 * D=Items: F.M time[T][L:Item]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param date   Date
	 * @param label  Label name
	 * @param item   Item name
	 */
	public static void items( IDebugger dbg, int lvl, String name, String method, Date date, String label, String item )
	{
		dbg.log( items( dbg.isTimer(), name, method, date, label, item ), lvl );
	}  // Items

	//_______________________________________________________________//

	/**
	 * Log a leave message (class)
	 * 
	 * Leave: F
	 * 
	 * @param name File name
	 * 
	 * @return String
	 */
	public static String leave( String name ) {
		// Example: "Leave: F".
		return DBG_LEAVE + name;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (class)
	 * 
	 * Leave: F[data]
	 * 
	 * @param name File name
	 * @param data Notation data
	 * 
	 * @return String
	 */
	public static String leave( String name, String data ) {
		// The class-level leave form with data has no method part. Example: "Leave: F[v]".
		return DBG_LEAVE + name + DBG_DATAO + data + DBG_DATAC;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M
	 * 
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String lvmth( String name, String method ) {
		// This is named lvmth rather than leave because leave(String, String) already takes (name,
		// data); a (name, method) overload with the same parameter types could not exist beside
		// it.
		return DBG_LEAVE + name + DBG_C_DOT + method;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String leave( String name, String method, String data ) {
		return DBG_LEAVE + name + DBG_C_DOT + method + DBG_DATAO + data + DBG_DATAC;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String leave( String name, String method, Boolean data ) {
		// A null Boolean renders as "null" inside the brackets.
		return DBG_LEAVE + name + DBG_C_DOT + method + DBG_DATAO + data + DBG_DATAC;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String leave( String name, String method, int data ) {
		// Integer.toString yields the same text concatenation would give; -5 prints as "-5".
		return DBG_LEAVE + name + DBG_C_DOT + method + DBG_DATAO + Integer.toString( data ) + DBG_DATAC;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[L:V]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String leave( String name, String method, String label, String data ) {
		return DBG_LEAVE + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + data + DBG_DATAC;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[L1:V1][L2:V2]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String leave( String name, String method, String label, String data, String label2, String data2 ) {
		return DBG_LEAVE + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + data  + DBG_DATAC
				+ DBG_DATAO + label2 + DBG_C_CLN + data2 + DBG_DATAC;
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[L1:V1][L2:V2 of V3]
	 * 
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String leave( String name, String method, String label, String data, String label2, int data2, int data3 ) {
		// The second bracket joins two counts with " of ". Example: label2 "n", data2 3, data3 10
		// gives "[n:3 of 10]".
		return DBG_LEAVE + name + DBG_C_DOT + method + DBG_DATAO + label + DBG_C_CLN + data  + DBG_DATAC
				+ DBG_DATAO + label2 + DBG_C_CLN + Integer.toString( data2 ) + DBG_OFSPC + Integer.toString( data3 ) + DBG_DATAC;
	}  // Leave

	//_______________________________________________________________//
	/**
	 * Log a leave message with timestamp (class)
	 * 
	 * Leave: F
	 * 
	 * @param ts   Use time stamp flag
	 * @param name File name
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name ) {
		return addTimeStamp( ts ) + leave( name );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (class)
	 * 
	 * Leave: F[data]
	 * 
	 * @param ts   Use time stamp flag
	 * @param name File name
	 * @param data Notation data
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name, String data ) {
		return addTimeStamp( ts ) + leave( name, data );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message with timestamp
	 * 
	 * Leave: F.M
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String lvmth( boolean ts, String name, String method ) {
		// Named lvmth for the same reason as the untimed form: leave(boolean, String, String)
		// already means (ts, name, data).
		return addTimeStamp( ts ) + lvmth( name, method );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message with timestamp
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name, String method, String data ) {
		return addTimeStamp( ts ) + leave( name, method, data );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message with timestamp
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name, String method, Boolean data ) {
		return addTimeStamp( ts ) + leave( name, method, data );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message with timestamp
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name, String method, int data ) {
		return addTimeStamp( ts ) + leave( name, method, data );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message with timestamp
	 * 
	 * Leave: F.M[L:V]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name, String method, String label, String data ) {
		return addTimeStamp( ts ) + leave( name, method, label, data );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message with timestamp
	 * 
	 * Leave: F.M[L1:V1][L2:V2]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name, String method, String label, String data,
			String label2, String data2 ) {
		return addTimeStamp( ts ) + leave( name, method, label, data, label2, data2 );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message with timestamp
	 * 
	 * Leave: F.M[L1:V1][L2:V2 of V3]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param method Method name
	 * 
	 * @return String
	 */
	public static String leave( boolean ts, String name, String method, String label, String data,
			String label2, int data2, int data3 ) {
		return addTimeStamp( ts ) + leave( name, method, label, data, label2, data2, data3 );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F
	 * 
	 * @param dbg  Debugger support object
	 * @param name File name
	 */
	public static void leave( IDebugger dbg, String name )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F[data]
	 * 
	 * @param dbg  Debugger support object
	 * @param name File name
	 * @param data Notation data
	 */
	public static void leave( IDebugger dbg, String name, String data )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name, data ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 */
	public static void lvmth( IDebugger dbg, String name, String method )
	{
		// Named lvmth because leave(IDebugger, String, String) already means (dbg, name, data).
		// Like the other trace calls, it logs only when dbg.isTrace() holds, at
		// dbg.getTraceLevel().
		if ( dbg.isTrace() )
			dbg.log( lvmth( dbg.isTimer(), name, method ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, String name, String method, String data )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name, method, data ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, String name, String method, Boolean data )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name, method, data ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, String name, String method, int data )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name, method, data ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[label:data]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, String name, String method, String label, String data )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name, method, label, data ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[L1:val1][L2:val2]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * @param label2 Notation label 2
	 * @param data2  Notation data 2
	 */
	public static void leave( IDebugger dbg, String name, String method, String label, String data,
			String label2, String data2 )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name, method, label, data, label2, data2 ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message
	 * 
	 * Leave: F.M[L1:val][L2:val of val]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 * @param label2 Notation label 2
	 * @param data2  Notation data 2
	 * @param data3  Notation data 3
	 */
	public static void leave( IDebugger dbg, String name, String method, String label, String data,
			String label2, int data2, int data3 )
	{
		if ( dbg.isTrace() )
			dbg.log( leave( dbg.isTimer(), name, method, label, data, label2, data2, data3 ), dbg.getTraceLevel() );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F
	 * 
	 * @param dbg  Debugger support object
	 * @param lvl  Debug level
	 * @param name File name
	 */
	public static void leave( IDebugger dbg, int lvl, String name ) {
		dbg.log( leave( dbg.isTimer(), name ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F[data]
	 * 
	 * @param dbg  Debugger support object
	 * @param lvl  Debug level
	 * @param name File name
	 * @param data Notation data
	 */
	public static void leave( IDebugger dbg, int lvl, String name, String data ) {
		dbg.log( leave( dbg.isTimer(), name, data ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F.M
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 */
	public static void lvmth( IDebugger dbg, int lvl, String name, String method ) {
		// Named lvmth because leave(IDebugger, int, String, String) already means (dbg, lvl, name,
		// data). It logs unconditionally at the given level.
		dbg.log( lvmth( dbg.isTimer(), name, method ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, int lvl, String name, String method, String data ) {
		dbg.log( leave( dbg.isTimer(), name, method, data ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, int lvl, String name, String method, Boolean data ) {
		dbg.log( leave( dbg.isTimer(), name, method, data ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F.M[data]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, int lvl, String name, String method, int data ) {
		dbg.log( leave( dbg.isTimer(), name, method, data ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F.M[label:data]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 */
	public static void leave( IDebugger dbg, int lvl, String name, String method, String label, String data ) {
		dbg.log( leave( dbg.isTimer(), name, method, label, data ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F.M[L1:val1][L2:val2]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * @param label2 Notation label 2
	 * @param data2  Notation data 2
	 */
	public static void leave( IDebugger dbg, int lvl, String name, String method, String label, String data,
			String label2, String data2 ) {
		dbg.log( leave( dbg.isTimer(), name, method, label, data, label2, data2 ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a leave message (direct)
	 * 
	 * Leave: F.M[L1:val][L2:val of val]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param method Method name
	 * @param label  Notation label
	 * @param data   Notation data
	 * @param label2 Notation label 2
	 * @param data2  Notation data 2
	 * @param data3  Notation data 3
	 */
	public static void leave( IDebugger dbg, int lvl, String name, String method, String label, String data,
			String label2, int data2, int data3 ) {
		dbg.log( leave( dbg.isTimer(), name, method, label, data, label2, data2, data3 ), lvl );
	}  // Leave

	//_______________________________________________________________//

	/**
	 * Log a setup message
	 * 
	 * Setup: F
	 * 
	 * @param name File name
	 * 
	 * @return String
	 */
	public static String setup( String name ) {
		// There is no brackets form when no data is given. Example: "Setup: F".
		return DBG_SETUP + name;
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a setup message
	 * 
	 * Setup: F[data]
	 * 
	 * @param name File name
	 * @param data Notation data
	 * 
	 * @return String
	 */
	public static String setup( String name, String data ) {
		// Example: "F", "v" gives "Setup: F[v]".
		return DBG_SETUP + name + DBG_DATAO + data + DBG_DATAC;
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a setup message with timestamp
	 * 
	 * Setup: F
	 * 
	 * @param ts   Use time stamp flag
	 * @param name File name
	 * 
	 * @return String
	 */
	public static String setup( boolean ts, String name ) {
		return addTimeStamp( ts ) + setup( name );
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a setup message with timestamp
	 * 
	 * Setup: F[data]
	 * 
	 * @param ts   Use time stamp flag
	 * @param name File name
	 * @param data Notation data
	 * 
	 * @return String
	 */
	public static String setup( boolean ts, String name, String data ) {
		return addTimeStamp( ts ) + setup( name, data );
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a setup message
	 * 
	 * Setup: F
	 * 
	 * @param dbg  Debugger support object
	 * @param name File name
	 */
	public static void setup( IDebugger dbg, String name ) {
		if ( dbg.isTrace() )
			dbg.log( setup( dbg.isTimer(), name ), dbg.getTraceLevel() );
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a setup message
	 * 
	 * Setup: F[data]
	 * 
	 * @param dbg  Debugger support object
	 * @param name File name
	 * @param data Notation data
	 */
	public static void setup( IDebugger dbg, String name, String data ) {
		if ( dbg.isTrace() )
			dbg.log( setup( dbg.isTimer(), name, data ), dbg.getTraceLevel() );
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a setup message
	 * 
	 * Setup: F
	 * 
	 * @param dbg  Debugger support object
	 * @param lvl  Debug level
	 * @param name File name
	 */
	public static void setup( IDebugger dbg, int lvl, String name ) {
		dbg.log( setup( dbg.isTimer(), name ), lvl );
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a setup message
	 * 
	 * Setup: F[data]
	 * 
	 * @param dbg  Debugger support object
	 * @param lvl  Debug level
	 * @param name File name
	 * @param data Notation data
	 */
	public static void setup( IDebugger dbg, int lvl, String name, String data ) {
		dbg.log( setup( dbg.isTimer(), name, data ), lvl );
	}  // Setup

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A
	 * 
	 * @param name   File name
	 * @param action Action name
	 * 
	 * @return String
	 */
	public static String start( String name, String action ) {
		// start and stops build identical text with the "Debug: " prefix. Example: name "F",
		// action "run" gives "Debug: F.run"; only the caller's choice of method tells the two
		// apart.
		return DBG_DEBUG + name + DBG_C_DOT + action;
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * 
	 * @return String
	 */
	public static String start( String name, String action, String item, String value ) {
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + value + DBG_DATAC;
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value][item2:value2]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String start( String name, String action, String item, String value, String item2, String value2 ) {
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + value + DBG_DATAC
				+ DBG_DATAO + item2 + DBG_C_CLN + value2 + DBG_DATAC;
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value][item2:value2]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String start( String name, String action, String item, int value, String item2, String value2 ) {
		// The int value is converted with Integer.toString before bracketing, so 3 prints as "3".
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + Integer.toString( value ) + DBG_DATAC
				+ DBG_DATAO + item2 + DBG_C_CLN + value2 + DBG_DATAC;
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * 
	 * @return String
	 */
	public static String start( boolean ts, String name, String action ) {
		// The optional stamp goes before the "Debug: " prefix.
		return addTimeStamp( ts ) + start( name, action );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message with timestamp
	 * 
	 * Debug: F.A[I:V]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * 
	 * @return String
	 */
	public static String start( boolean ts, String name, String action, String item, String value ) {
		return addTimeStamp( ts ) + start( name, action, item, value );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message with timestamp
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String start( boolean ts, String name, String action, String item, String value, String item2, String value2 ) {
		return addTimeStamp( ts ) + start( name, action, item, value, item2, value2 );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message with timestamp
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String start( boolean ts, String name, String action, String item, int value, String item2, String value2 ) {
		return addTimeStamp( ts ) + start( name, action, item, value, item2, value2 );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 */
	public static void start( IDebugger dbg, String name, String action ) {
		if ( dbg.isDebug() )
			dbg.log( start( dbg.isTimer(), name, action ), dbg.getDebugLevel() );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 */
	public static void start( IDebugger dbg, String name, String action, String item, String value ) {
		if ( dbg.isDebug() )
			dbg.log( start( dbg.isTimer(), name, action, item, value ), dbg.getDebugLevel() );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value][item2:value2]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void start( IDebugger dbg, String name, String action, String item, String value, String item2, String value2 ) {
		if ( dbg.isDebug() )
			dbg.log( start( dbg.isTimer(), name, action, item, value, item2, value2 ), dbg.getDebugLevel() );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value][item2:value2]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void start( IDebugger dbg, String name, String action, String item, int value, String item2, String value2 ) {
		if ( dbg.isDebug() )
			dbg.log( start( dbg.isTimer(), name, action, item, value, item2, value2 ), dbg.getDebugLevel() );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 */
	public static void start( IDebugger dbg, int lvl, String name, String action ) {
		dbg.log( start( dbg.isTimer(), name, action ), lvl );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 */
	public static void start( IDebugger dbg, int lvl, String name, String action, String item, String value ) {
		dbg.log( start( dbg.isTimer(), name, action, item, value ), lvl );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value][item2:value2]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void start( IDebugger dbg, int lvl, String name, String action, String item, String value, String item2, String value2 ) {
		dbg.log( start( dbg.isTimer(), name, action, item, value, item2, value2 ), lvl );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a start message
	 * 
	 * Debug: F.A[item:value][item2:value2]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void start( IDebugger dbg, int lvl, String name, String action, String item, int value, String item2, String value2 ) {
		dbg.log( start( dbg.isTimer(), name, action, item, value, item2, value2 ), lvl );
	}  // Start

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A
	 * 
	 * @param name   File name
	 * @param action Action name
	 * 
	 * @return String
	 */
	public static String stops( String name, String action ) {
		// The output is the same as start(String, String); only the call site tells the two apart.
		return DBG_DEBUG + name + DBG_C_DOT + action;
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * 
	 * @return String
	 */
	public static String stops( String name, String action, String item, String value ) {
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + value + DBG_DATAC;
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( String name, String action, String item, String value, String item2, String value2 ) {
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + value + DBG_DATAC
				+ DBG_DATAO + item2 + DBG_C_CLN + value2 + DBG_DATAC;
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( String name, String action, String item, int value, String item2, String value2 ) {
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + Integer.toString( value ) + DBG_DATAC
				+ DBG_DATAO + item2 + DBG_C_CLN + value2 + DBG_DATAC;
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( String name, String action, String item, String value, String item2,
			String value2, double time, boolean done ) {
		// DBG_TIMEO and DBG_DONEO already start with a blank, and DBG_C_SPC adds another, so each
		// field is preceded by two spaces. The double is printed with Java's default
		// double-to-string form. Example: name "A", action "B", item "i", value "1", item2 "j",
		// value2 "2", time 1.5, done true gives "Debug: A.B[i:1][j:2]  time[1.5]  done[true]".
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + value + DBG_DATAC
				+ DBG_DATAO + item2 + DBG_C_CLN + value2 + DBG_DATAC
				+ DBG_C_SPC
				+ DBG_TIMEO + time + DBG_DATAC
				+ DBG_C_SPC
				+ DBG_DONEO + done + DBG_DATAC;
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( String name, String action, String item, int value, String item2,
			String value2, double time, boolean done ) {
		// This is the same layout as the String-value form; value is converted with
		// Integer.toString, so 7 prints as "7".
		return DBG_DEBUG + name + DBG_C_DOT + action + DBG_DATAO + item + DBG_C_CLN + Integer.toString( value ) + DBG_DATAC
				+ DBG_DATAO + item2 + DBG_C_CLN + value2 + DBG_DATAC
				+ DBG_C_SPC
				+ DBG_TIMEO + time + DBG_DATAC
				+ DBG_C_SPC
				+ DBG_DONEO + done + DBG_DATAC;
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * 
	 * @return String
	 */
	public static String stops( boolean ts, String name, String action ) {
		// The optional stamp goes before the "Debug: " prefix.
		return addTimeStamp( ts ) + stops( name, action );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message with timestamp
	 * 
	 * Debug: F.A[I:V]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * 
	 * @return String
	 */
	public static String stops( boolean ts, String name, String action, String item, String value ) {
		return addTimeStamp( ts ) + stops( name, action, item, value );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message with timestamp
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( boolean ts, String name, String action, String item, String value, String item2, String value2 ) {
		return addTimeStamp( ts ) + stops( name, action, item, value, item2, value2 );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message with timestamp
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( boolean ts, String name, String action, String item, int value, String item2, String value2 ) {
		return addTimeStamp( ts ) + stops( name, action, item, value, item2, value2 );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message with timestamp
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( boolean ts, String name, String action, String item, String value, String item2,
			String value2, double time, boolean done ) {
		// The leading clock stamp is independent of the time argument, which appears inside
		// time[...].
		return addTimeStamp( ts ) + stops( name, action, item, value, item2, value2, time, done );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message with timestamp
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param ts     Use time stamp flag
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 * 
	 * @return String
	 */
	public static String stops( boolean ts, String name, String action, String item, int value, String item2,
			String value2, double time, boolean done ) {
		return addTimeStamp( ts ) + stops( name, action, item, value, item2, value2, time, done );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 */
	public static void stops( IDebugger dbg, String name, String action ) {
		if ( dbg.isDebug() )
			dbg.log( stops( dbg.isTimer(), name, action ), dbg.getDebugLevel() );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 */
	public static void stops( IDebugger dbg, String name, String action, String item, String value ) {
		if ( dbg.isDebug() )
			dbg.log( stops( dbg.isTimer(), name, action, item, value ), dbg.getDebugLevel() );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, String name, String action, String item, String value, String item2, String value2 ) {
		if ( dbg.isDebug() )
			dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2 ), dbg.getDebugLevel() );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, String name, String action, String item, int value, String item2, String value2 ) {
		if ( dbg.isDebug() )
			dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2 ), dbg.getDebugLevel() );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, String name, String action, String item, String value, String item2,
			String value2, double time, boolean done ) {
		if ( dbg.isDebug() )
			dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2, time, done ), dbg.getDebugLevel() );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param dbg    Debugger support object
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, String name, String action, String item, int value, String item2,
			String value2, double time, boolean done ) {
		if ( dbg.isDebug() )
			dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2, time, done ), dbg.getDebugLevel() );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 */
	public static void stops( IDebugger dbg, int lvl, String name, String action ) {
		dbg.log( stops( dbg.isTimer(), name, action ), lvl );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 */
	public static void stops( IDebugger dbg, int lvl, String name, String action, String item, String value ) {
		dbg.log( stops( dbg.isTimer(), name, action, item, value ), lvl );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, int lvl, String name, String action, String item, String value, String item2, String value2 ) {
		dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2 ), lvl );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, int lvl, String name, String action, String item, int value, String item2, String value2 ) {
		dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2 ), lvl );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, int lvl, String name, String action, String item, String value, String item2,
			String value2, double time, boolean done ) {
		dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2, time, done ), lvl );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Log a stop message
	 * 
	 * Debug: F.A[I:V][I2:V2]  time[T]  done[D]
	 * 
	 * @param dbg    Debugger support object
	 * @param lvl    Debug level
	 * @param name   File name
	 * @param action Action name
	 * @param item   Item name
	 * @param value  Value
	 * @param item2  Item name 2
	 * @param value2 Value 2
	 */
	public static void stops( IDebugger dbg, int lvl, String name, String action, String item, int value, String item2,
			String value2, double time, boolean done ) {
		dbg.log( stops( dbg.isTimer(), name, action, item, value, item2, value2, time, done ), lvl );
	}  // Stop

	//_______________________________________________________________//

	/**
	 * Add the correct time stamp string
	 * 
	 * @param ts     Use time stamp flag
	 * 
	 * @return String
	 */
	private static String addTimeStamp( boolean ts ) {
		// A fresh SimpleDateFormat is built on every call because SimpleDateFormat keeps mutable
		// state and one shared instance could garble stamps when several threads log at once.
		// SDF_LONGB ends in a blank, so the stamp is always 24 characters (23 for the pattern plus
		// the space) and sits apart from the "Debug: ", "Enter: " or other prefix that follows.
		// With ts false the empty string is returned, so the message starts directly with its
		// prefix.
		return ts ? new SimpleDateFormat( SDF_LONGB ).format( new Date() ) : "";
	}  // addTimeStamp

	//=================================================================================================================//

}  // Debug
