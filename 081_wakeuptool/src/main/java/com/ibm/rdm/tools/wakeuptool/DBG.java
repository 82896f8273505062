package com.ibm.rdm.tools.wakeuptool;

import com.tivoli.twg.log.TWGRas;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Static sink for diagnostics. A null target turns output off, the value TWGRAS (any case) routes
 * it to TWGRas tracing, and anything else is taken as a file path to append to.
 */
public class DBG
{
	// log messages here
	public static String logfile = null;

	// output messages here
	public static String outfile = null;


	public static void DEBUG_PRINT( String msg )
	{
		// ignore if null
		if ( logfile == null ) return;

		// use TWGRas tracing when the log target is TWGRAS
		if ( logfile.equalsIgnoreCase("TWGRAS") ) {
			if ( TWGRas.isTraceEnabled(4294967296L)) {
				TWGRas.debug( 4294967296L, msg );
			}
		}

		else {
			// echo to stdout and append to the log file
			try
			{
				System.out.print( msg );
				// The file is reopened in append mode for every message, so concurrent writers
				// interleave whole messages. Write failures are swallowed, and the text has
				// already reached stdout.
				FileWriter fp = new FileWriter(logfile, true);
				fp.write( msg );
				fp.close();
			}
			catch (IOException e) { }
		}
	}

	public static void OUTPUT(String msg)
	{
		// ignore if null
		if ( outfile == null ) return;

		// use TWGRas tracing when the output target is TWGRAS
		if ( outfile.equalsIgnoreCase("TWGRAS") ) {
			if ( TWGRas.isTraceEnabled(4294967296L)) {
				TWGRas.debug( 4294967296L, msg );
			}
		}
		else {
			// append output to the file
			try
			{
				// Unlike DEBUG_PRINT, nothing is echoed to stdout here.
				FileWriter fp = new FileWriter(outfile, true);
				fp.write( msg );
				fp.close();
			}
			catch (IOException e) { }
		}
	}
}
