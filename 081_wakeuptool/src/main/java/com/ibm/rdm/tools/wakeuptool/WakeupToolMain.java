package com.ibm.rdm.tools.wakeuptool;

import com.tivoli.twg.engine.TWGManagedObject;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.TWGStringArray;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Example host for the Wakeup Tool server: does what the management server and its console do
 * around it. It enters the systems listed in a file as managed objects (one per line: a name and
 * its MAC addresses), starts the task server, asks it for the systems' MAC and broadcast
 * addresses, and has it wake them.
 *
 * Usage: WakeupToolMain systems.txt [retries]
 */
public class WakeupToolMain
{
	public static void main( String[] args ) throws Exception
	{
		if ( args.length < 1 ) {
			System.err.println( "usage: WakeupToolMain systems.txt [retries]" );
			System.exit( 2 );
		}
		// Defaults to 0 retries, which is a single wake.
		int retries = args.length > 1 ? Integer.parseInt( args[1] ) : 0;

		// the managed systems
		LongValueSet ids = new LongValueSet();
		BufferedReader in = new BufferedReader( new FileReader( args[0] ) );
		for ( String line; (line = in.readLine()) != null; ) {
			StringTokenizer st = new StringTokenizer( line );
			// Lines that lack a name and at least one MAC address are skipped.
			if ( st.countTokens() < 2 ) continue;
			TWGManagedObject mo = new TWGManagedObject( st.nextToken() );
			String[] macs = new String[st.countTokens()];
			for ( int i = 0; i < macs.length; i++ ) macs[i] = st.nextToken();
			mo.setAttributeValue( "MO.MACAddrList", new TWGStringArray( macs ) );
			ids.InsertValue( mo.ObjectID() );
		}
		in.close();

		// the task server
		WakeupToolServer server = new WakeupToolServer();
		// The server runs on its own thread, so this thread can act as the console.
		new Thread( server ).start();

		// the console
		ServiceNode console = new ServiceNode( "WakeupToolConsole" );
		console.Create();
		WakeupCommand query = new WakeupCommand( ids );
		console.SendCommand( query );
		System.out.println( "query rc=" + query.ReturnCode() );
		if ( query.ReturnCode() == 0 ) {
			String[] macs = (String[])query.GetObjectFromOutputParm(0);
			String[] bcasts = (String[])query.GetObjectFromOutputParm(1);
			// The two output arrays are read in parallel, one broadcast address for each MAC
			// address.
			for ( int i = 0; i < macs.length; i++ )
				System.out.println( "  " + macs[i] + " " + bcasts[i] );

			// The current time serves as the message id, which keys the server's thread table and
			// is what a cancel would name.
			WakeupCommand wake = new WakeupCommand( macs, bcasts, retries, System.currentTimeMillis() );
			console.SendCommand( wake );
			System.out.println( "wake rc=" + wake.ReturnCode() );
		}
		console.Close();
		server.serverDeactivate();
	}
}
