package com.ibm.rdm.tools.wakeuptool;

import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongValueSet;

import java.io.NotSerializableException;

/**
 * Command that the Wakeup Tool console sends to the WakeupToolServer service node.
 * Input parameters:
 *   WAKE_CMD   - message id (Long), MAC addresses (String[]), broadcast addresses (String[]),
 *                retries (Integer)
 *   CANCEL_CMD - message id (Long) of the wake to stop
 *   QUERY_CMD  - managed object ids (LongValueSet); the reply holds the MAC addresses (String[])
 *                and broadcast addresses (String[]) of those systems as output parameters 0 and 1
 */
public class WakeupCommand extends Command
{
	public static final long WAKE_CMD = 1;
	public static final long CANCEL_CMD = 2;
	public static final long QUERY_CMD = 3;

	// Name of the service node the server creates
	public static final String SERVER_NODE = "WakeupToolServer";

	// wake
	public WakeupCommand( String[] macs, String[] broadcastAddresses, int retries, long msgId )
		throws NotSerializableException
	{
		super( WAKE_CMD );
		SetDestinationAddress( SERVER_NODE );
		// This order is the contract that getMsgId, getMacs, getBroadcastAddresses and getRetries
		// read back, at indexes 0 to 3.
		AddObjectAsInputParm( new Long(msgId) );
		AddObjectAsInputParm( macs );
		AddObjectAsInputParm( broadcastAddresses );
		AddObjectAsInputParm( new Integer(retries) );
	}

	// cancel
	public WakeupCommand( long msgId ) throws NotSerializableException
	{
		super( CANCEL_CMD );
		SetDestinationAddress( SERVER_NODE );
		// The message id is at index 0, as in the wake command, so getMsgId serves both.
		AddObjectAsInputParm( new Long(msgId) );
	}

	// query
	public WakeupCommand( LongValueSet moIds ) throws NotSerializableException
	{
		super( QUERY_CMD );
		SetDestinationAddress( SERVER_NODE );
		// Index 0 here is a LongValueSet, not a Long, so getMsgId returns -1 for a query.
		AddObjectAsInputParm( moIds );
	}

	/**
	 * Message id of a wake or cancel command, or -1 when the command carries none.
	 */
	public static long getMsgId( Command command )
	{
		try
		{
			Object id = command.GetObjectFromInputParm(0);
			// Anything other than a Long at index 0 yields -1 instead of a ClassCastException.
			return (id instanceof Long) ? ((Long)id).longValue() : -1;
		}
		catch ( Exception e )
		{
			DBG.DEBUG_PRINT( "WakeupCommand.getMsgId(): " + e + '\n' );
			return -1;
		}
	}

	/**
	 * Meaningful only for WAKE_CMD. On other commands the cast can fail, and WakeupThread turns
	 * that failure into return code -3.
	 */
	static String[] getMacs( Command command ) throws Exception
	{
		return (String[])command.GetObjectFromInputParm(1);
	}

	static String[] getBroadcastAddresses( Command command ) throws Exception
	{
		return (String[])command.GetObjectFromInputParm(2);
	}

	static int getRetries( Command command ) throws Exception
	{
		return ((Integer)command.GetObjectFromInputParm(3)).intValue();
	}
}
