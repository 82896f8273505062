package com.ibm.rdm.base;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.template.base.RDMIpcConstants;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.CommandCompleteListener;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.NotSerializableException;
import java.util.HashMap;

/**
 * This is for exchanging messages between server and client; the service
 * node of this class is RDMServerAsync
 */
public class ServerAsyncContinue extends ServiceNode implements RDMIpcConstants, CommandCompleteListener {
	// singleton object
	private static ServerAsyncContinue singleObject = null;
	/**
	 * hashmap which stores a Long value / service node name
	 */
	private HashMap hmClientIdServiceNode;
	/**
	 * sequence id to identify these
	 */
	long lActionSequence;

	/**
	 * Returns a unique client Id executable at the client side class to
	 * indicate that it is waiting on a response from the server.
	 */
	synchronized public Long getNextSequenceRegisterConsole(String sSerNodeClient) {
		// Synchronized so concurrent registrations get distinct sequence numbers and map entries.
		RdmDebug.debug("getNextSequenceRegisterConsole " + sSerNodeClient + ' ' + Long.toString(lActionSequence));
		// keyed the same way returnRequest and deRegisterConsole look it up
		hmClientIdServiceNode.put(new Long(lActionSequence / 1000000), sSerNodeClient);
		Long lActionSequenceReturn = new Long(lActionSequence);
		// Steps of 1000000 leave the lower digits free for the client, as the divide by 1000000 in
		// returnRequest and deRegisterConsole assumes.
		lActionSequence += 1000000;

		RdmDebug.debug("getNextSequenceRegisterConsole " + sSerNodeClient);
		return (lActionSequenceReturn);
	}

	/**
	 * Use to return a key that was deregistered due to failure to send
	 */
	synchronized public void deRegisterConsole(Long lKey) {
		// The same division as registration, so a full sequence value, including any low-digit
		// offset, finds its entry.
		Long lNewkey = new Long(lKey.longValue() / 1000000);
		if (hmClientIdServiceNode.containsKey(lNewkey)) {
			hmClientIdServiceNode.remove(lNewkey);
		} else {
			RdmDebug.error("ServerAsyncContinue.deRegisterConsole key not found" + lKey);
		}

	}
	/**
	 * singleton access method
	 */
	public static ServerAsyncContinue getObject() {
		// Unsynchronized, so two threads calling this at once could each construct a node. A
		// construction failure is logged and null is returned, and the next call retries.
		if (singleObject == null) {
			String sServiceNodeName = "RDMServerAsync";
			try {
				singleObject = new ServerAsyncContinue(sServiceNodeName);

			} catch (BadServiceNodeImplException bsnie) {
				RdmDebug.error(bsnie.getMessage());
			} catch (ServiceNodeClosedException snce) {
				RdmDebug.error(snce.getMessage());
			} catch (ServiceNodeException sne) {
				RdmDebug.error(sne.getMessage());
			}
		}
		return singleObject;
	}
	/**
	 * Gets the Client's service node, the client's sequence number and the
	 * return value. It locates the object based on the id, and sends a
	 * returnval to that consoles continue method
	 */
	public void returnRequest(Long lActionSequenceArg, Object objectReturn) {
		Long lNewSequence = new Long(lActionSequenceArg.longValue() / 1000000);
		RdmDebug.debug("returnRequest " + lActionSequenceArg.toString() + ' ' + lNewSequence.toString());
		// The entry stays in the map after the reply, so one registration can receive many replies
		// until deRegisterConsole removes it.
		String sServiceNode;
		synchronized (this) {
			sServiceNode = (String) hmClientIdServiceNode.get(lNewSequence);
		}
		if (sServiceNode != null) {
			sendMessageToClient(sServiceNode, lActionSequenceArg, objectReturn);
		} else {
			RdmDebug.error("ServerAsyncContinue console missing in table" + lActionSequenceArg, new Exception());
		}
	}

	/**
	 * Return object to another instance
	 */
	private final void sendMessageToClient(String sServiceNodeClient, Long lActionSequenceArg, Object objectReturn) {
		Command cmd = null;

		// The sequence always goes first; the return object is added only when not null, so the
		// client must handle one or two parameters.
		cmd = new Command(8277L);
		cmd.SetDestinationAddress(sServiceNodeClient);
		cmd.setCommandCompleteListener(this);
		try {
			cmd.AddObjectAsInputParm(lActionSequenceArg);
			if (objectReturn != null) {
				cmd.AddObjectAsInputParm(objectReturn);
			}

		} catch (NotSerializableException e) {
			RdmDebug.error("-- NotSerializableException: " + e.getMessage());

		}
		try {
			RdmDebug.debug("sendMessageToClient " + cmd.toString());
			// Asynchronous send; any completion comes back through CommandComplete, which does
			// nothing.
			SendAsynchCommand(cmd);
		} catch (ServiceNodeClosedException e) {
			RdmDebug.error(e);
		} catch (ServiceNodeException e) {
			RdmDebug.error(e);
		} catch (InterruptedException e) {
			RdmDebug.error(e);
		}
	}

	public boolean CommandReceived(Command cReceived) {
		if (TWGRas.isTraceEnabled(4294967296L)) {
			TWGRas.entry(4294967296L, "ClientAsyncContinueListener.CommandReceived()" + (int) cReceived.CommandCode());
		}
		int iCommand = (int) cReceived.CommandCode();
		switch (iCommand) {
			// This node only sends, so every incoming command is rejected with false.
			default:
				RdmDebug.error("ServerAsyncContinue - commandReceived - should never occur");
				return false;
		}
	}

	public void CommandComplete(Command cComplete) {
	}

	public static void main(String args[]) {

	}

	/**
	* Sets the field defaults
	*/
	private final void initFields() {
		hmClientIdServiceNode = new HashMap();
		lActionSequence = 0;
	}

	private ServerAsyncContinue() throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
		super();
		initFields();
	}

	private ServerAsyncContinue(String sInstanceName)
		throws BadServiceNodeImplException, ServiceNodeClosedException, ServiceNodeException {
		super(sInstanceName);
		initFields();
		RdmDebug.debug("ServerAsyncContinue - created " + sInstanceName);

	}
}
