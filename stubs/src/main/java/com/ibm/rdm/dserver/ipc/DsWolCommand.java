/*
 * Stand-in for the deployment server's network layer (D-Server), which is not rebuilt here.
 * The command by which the RDM server asks the master D-Server to wake machines; it carries the
 * envelope of WakeOnLanMsg bodies.
 */
package com.ibm.rdm.dserver.ipc;

import com.ibm.rdm.dserver.bean.ds.DsMsgEnvelope;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.CommandCompleteListener;

import java.io.NotSerializableException;

public class DsWolCommand extends Command {

	public DsWolCommand(CommandCompleteListener listener, DsMsgEnvelope envelope) throws NotSerializableException {
		super();
		setCommandCompleteListener(listener);
		AddObjectAsInputParm(envelope);
	}
}
