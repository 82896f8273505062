package com.ibm.rdm.tools.wakeuptool;

import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeException;

import java.util.Hashtable;

/**
 * Carries out one WAKE_CMD for the WakeupToolServer: wakes the systems once and then once more
 * for each retry, TIME_BETWEEN_RETRIES apart, until done or terminated. It then drops itself from
 * the server's thread table and sends the postponed reply, whose return code is that of the last
 * wake (-3 when the command's parameters cannot be read).
 */
public class WakeupThread extends Thread
{
	private final ServiceNode sn;
	private final Command command;
	private final Hashtable threadId;
	/**
	 * Volatile, so the loop sees a terminate call made from another thread.
	 */
	private volatile boolean terminated = false;

	public WakeupThread( ServiceNode sn, Command command, Hashtable threadId )
	{
		this.sn = sn;
		this.command = command;
		this.threadId = threadId;
	}

	// Stop after the wake in progress
	public void terminate()
	{
		terminated = true;
	}

	public void run()
	{
		long msgId = WakeupCommand.getMsgId( command );
		String[] macs;
		String[] addrs;
		int retries;
		try
		{
			macs = WakeupCommand.getMacs( command );
			addrs = WakeupCommand.getBroadcastAddresses( command );
			retries = WakeupCommand.getRetries( command );
		}
		catch ( Exception e )
		{
			DBG.DEBUG_PRINT( "WakeupThread: error reading params " + e + '\n' );
			reply( msgId, -3 );
			return;
		}

		int rc = 0;
		try
		{
			// Wakes retries+1 times in all. Example: retries = 2 gives wakes 1, 2 and 3, with two
			// sleeps between them.
			for ( int i = 0; i <= retries && !terminated; i++ )
			{
				DBG.DEBUG_PRINT( "WakeupThread: wake " + (i+1) + " of " + (retries+1) + ", msgId = " + msgId + '\n' );
				rc = WakeupToolServer.wakeSystems( macs, addrs );
				// There is no sleep after the last wake, so the reply is not delayed.
				if ( i < retries )
					sleep( WakeupToolServer.TIME_BETWEEN_RETRIES );
			}
		}
		catch ( InterruptedException e )
		{
			// An interrupt during a sleep ends the retries. rc keeps the result of the last
			// completed wake.
			DBG.DEBUG_PRINT( "WakeupThread: cancelled, msgId = " + msgId + '\n' );
		}
		// rc stays 0 if the thread was terminated before the first wake.
		reply( msgId, rc );
	}

	private final void reply( long msgId, int rc )
	{
		// The entry is keyed by the message id as a Long. It is gone from the table before the
		// reply is sent.
		threadId.remove( new Long(msgId) );
		command.SetReturnCode( rc );
		try
		{
			sn.SendPostponedReply( command );
		}
		catch ( ServiceNodeException e )
		{
			DBG.DEBUG_PRINT( "WakeupThread: cannot send reply " + e + '\n' );
		}
	}
}
