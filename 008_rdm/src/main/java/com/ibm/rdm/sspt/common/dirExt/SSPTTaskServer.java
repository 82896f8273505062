/*
 * Runs the SSPT service as a task server. The constructor builds a task engine and a local service
 * node named SSPT, and registers this object as that node's default command listener. Incoming
 * commands reach CommandReceived, which switches on the command code, passes the command to the
 * matching engine method and sends the same command object back as a postponed reply. run blocks
 * the task server thread on this object's monitor until serverDeactivate clears keepGoing and
 * notifies it; run then deregisters the listener and closes the node. keepGoing and the node are
 * static, so every instance shares them.
 */
package com.ibm.rdm.sspt.common.dirExt;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskActivation;
import com.tivoli.twg.engine.TWGTaskServer;
import com.tivoli.twg.libs.BadServiceNodeImplException;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.CommandReceivedListener;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;
import com.tivoli.twg.log.TWGRas;

import java.io.NotSerializableException;

import org.apache.commons.logging.Log;

public class SSPTTaskServer implements TWGTaskServer,SSPTTaskConstants,CommandReceivedListener{
	
	private static final Log log = SSPTLogFactory.getLog(SSPTTaskServer.class.getName());  

	/**
	 * Loop flag for run. The constructor overwrites it with the result of creating the node, so a
	 * node that fails to be created leaves it false and run stops waiting at once.
	 */
	private static boolean keepGoing = true;
	private SSPTTaskEngine eng;
	/**
	 * Assigned by the constructor and set back to null at the end of run, after the node has been
	 * closed.
	 */
	private static ServiceNode sn;


	
	/**
	 * Returns true for every code. For each known code the engine is called only if it exists.
	 * With a null engine the reply is still sent, holding the command as it arrived.
	 */
	public boolean CommandReceived(final ServiceNode sender,
            final Command cmd) {
			
		log.debug("SSPTServer.CommandReceived()\n cmd="+cmd.CommandCode());	
		
		// The command code is cast to int so it can be switched on; each case is the command named
		// in the log message beside it.
		switch ((int)cmd.CommandCode()) {
			case 75026:
				log.debug("SSPTServer:Received command GET_SERVERS_CMD ");
				if (eng == null)
					log.warn("SSPT SErver: engine not exist ");
				else
					eng.getServers(cmd);
					
				log.debug("SSPTTaskServer:Sending reply GET_SERVERS_CMD ");
				// A reply failure is only logged at debug level and the handler still returns
				// true, so a closed sender never turns into an error for the caller.
				try {
					sender.SendPostponedReply(cmd);
				} catch (ServiceNodeClosedException e) {
					log.debug("SSPTTaskServer: GET_SERVERS_CMD exception- ServiceNodeClosedException"+e);
				} catch (ServiceNodeException e) {
					log.debug("SSPTTaskServer: GET_SERVERS_CMD exception- ServiceNodeException"+e);
				}
				log.debug("SSPTTaskServer:After sending reply GET_BLADES_CMD ");
				break;
			case 75028:
				log.debug("SSPTServer:Received command GET_HOST_GROUPS_CMD ");
				if (eng == null)
					log.debug("SSPT SErver: engine does not exist ");
				else
					eng.getHostGroups(cmd);
				
				log.debug("SSPTServer:Sending reply GET_HOST_GROUPS_CMD ");
				try {
					sender.SendPostponedReply(cmd);
				} catch (ServiceNodeClosedException e) {
					log.debug("SSPTTaskServer: GET_HOST_GROUPS_CMD exception- ServiceNodeClosedException");
				} catch (ServiceNodeException e) {
					log.debug("SSPTTaskServer: GET_HOST_GROUPS_CMD exception- ServiceNodeException");
				}
				log.debug("SSPTTaskServer:After sending reply GET_HOST_GROUPS_CMD ");
				break;
			case 75029:
				log.debug("SSPTServer:Received command GET_LU_CMD ");
				if (eng == null)
					log.debug("SSPT Server: engine does not exist ");
				else
					eng.getLU(cmd);
				
				log.debug("SSPTServer:Sending reply GET_LU_CMD ");
				try {
					sender.SendPostponedReply(cmd);
				} catch (ServiceNodeClosedException e) {
					log.debug("SSPTTaskServer: GET_LU_CMD exception- ServiceNodeClosedException"+e);
				} catch (ServiceNodeException e) {
					log.debug("SSPTTaskServer: GET_LU_CMD exception- ServiceNodeException"+e);
				}
				log.debug("SSPTServer:After sending reply GET_LU_CMD ");
				break;
			
			case 75025:
				log.debug("Received command GET_STORAGE_CMD ");
				if (eng == null)
					log.debug("SSPT SErver: engine not exist ");
				else
					eng.matchFAStT(cmd);
				
				log.debug("Sending reply GET_STORAGE_CMD ");
				try {
					sender.SendPostponedReply(cmd);
				} catch (ServiceNodeClosedException e) {
					log.debug("SSPTTaskServer: GET_STORAGE_CMD exception- "+"ServiceNodeClosedException"+e);
				} catch (ServiceNodeException e) {
					log.debug("SSPTTaskServer: GET_STORAGE_CMD exception- "+"ServiceNodeException"+e);
				}
				log.debug("After sending reply GET_STORAGE_CMD ");
				break;

			case 75030:
				log.debug("Received command GET_ISCSI_STORAGE_CMD ");
				if (eng == null)
					log.debug("SSPT Server: engine not exist ");
				else
					eng.discover_iSCSI(cmd);
				
				log.debug("Sending reply GET_ISCSI_STORAGE_CMD ");
				try {
					sender.SendPostponedReply(cmd);
				} catch (ServiceNodeClosedException e) {
					log.debug("SSPTTaskServer: GET_ISCSI_STORAGE_CMD exception- "+"ServiceNodeClosedException");
				} catch (ServiceNodeException e) {
					log.debug("SSPTTaskServer: GET_ISCSI_STORAGE_CMD exception- "+"ServiceNodeException");
				}
				log.debug("After sending reply GET_ISCI_STORAGE_CMD ");
				break;
									
														
			case 75027:
				log.debug("Received command PROVISION_CMD ");
				int status;
				if (eng == null)
					log.debug("SSPT SErver: engine not exist ");
				else {
					// The int status from provisionLUN is boxed and added as an output parameter,
					// so the reply carries it. When the engine is null, no status is added.
					status = eng.provisionLUN(cmd);
					log.debug("PROVISION_CMD: Return code is " + status);
					try {
						Integer ret_code = new Integer(status);
						log.debug("PROVISION_CMD: Return code " + ret_code.intValue());
						cmd.AddObjectAsOutputParm(ret_code);
					} catch (NotSerializableException nse) { 
						log.debug("SSPTTaskServer:PROVISION_CMD: NotSerializableException "+nse);
					} 	
				}
				
				log.debug("Sending reply PROVISION_CMD ");
				try {
					sender.SendPostponedReply(cmd);
				} catch (ServiceNodeClosedException e) {
					log.debug("SSPTTaskServer: PROVISION_CMD exception- "+"ServiceNodeClosedException"+e);
				} catch (ServiceNodeException e) {
					log.debug("SSPTTaskServer: PROVISION_CMD exception- "+"ServiceNodeException"+e);
				}
				log.debug("After sending reply PROVISION_CMD ");
				break;
								
			// An unknown code gets return code -10. Unlike the known cases, this branch makes no
			// SendPostponedReply call.
			default:
				log.debug("Unexpected command code received:  "+ cmd.CommandCode());
				cmd.SetReturnCode(-10L);
				break;
			}
		
		return true;
	}
	
	/**
	 * This method loops while the keepGoing static boolean is true, after
	 * finding it should be false, it deregisters this as the command listener
	 * and closes the ServiceNode
	 * 
	 * This method is required by TWGTaskServer
	 * 
	 */
	public void run() {

		log.debug("SSPTServer.run()");
		
		TWGRas.initialize();
		log.debug("SSPTServer.run() ready for subcommands...");
		
		log.debug("SSPTServer.run() thread waiting...");
		// The flag is checked again after every wake-up, so an interrupt, or a notify that did not
		// clear keepGoing, sends the thread back to waiting.
		while(keepGoing) {
			// wait needs this object's monitor to be held. serverDeactivate notifies on the same
			// monitor.
			synchronized(this) {
				try {
					this.wait();
				} catch(InterruptedException ie) {
					log.debug("SSPTTaskServer.run() InterruptedException encountered during wait."+ie);
				}
			}
		}
		
		log.debug("SSPTServer.run() thread wait finished");
		// Reached only once keepGoing is false. sn is set to null afterwards whether or not Close
		// threw.
		sn.DeregisterDefaultCommandListener();
		try{
			sn.Close();
		} catch(ServiceNodeException sne){
			log.error("SSPTTaskServer.run() Exception encountered while closing service node"+sne);
			sne.printStackTrace();
		}
		sn = null;
		log.debug("SSPTTaskServer.run() exiting.");	
	}
	/**
	 * This method sets the name of the ServiceNode to SSPT
	 * 
	 * This method is required by TWGTaskServer
	 * 
	 */
	public boolean serverActivate(TWGTask task) {
		log.debug("SSPTServer.serverActivate()");
		task.setServiceNode("SSPT");
		return true;
	}
	/**
	 * This method sets the static keepGoing boolean
	 * to false and signals the object to let the main
	 * thread wait finish.
	 * 
	 */
	public void serverDeactivate() {		
			log.debug("Server deactivation received:");
			// The flag is cleared before notifyAll, so the woken run thread reads false on its
			// next check and leaves the loop.
			keepGoing  = false;
			log.debug("   keepGoing = " + keepGoing);
			synchronized(this) {
				this.notifyAll();
			}
			log.debug("   object notified, main loop should exit now");
	}
		
	/**
	 * The post activate method for the Task Server
	 * 
	 */
	public int subtaskActivate(TWGTaskActivation act) {
		log.debug("SSPTServer.subtaskActivate()");
		// Always returns 0. The method only logs the activation's title and subtask ID.
		int status = 0;

		log.debug("SSPTServer.subtaskActivate() act.getTitle()=" + act.getTitle());
		
		log.debug("SSPTServer.subtaskActivate() act.getSubtask().getID()="+ act.getSubtask().getID());
		return status;
	}

	public void subtaskDeactivate(TWGTaskActivation act) {
	}
	
	/**
	 * Called first in the constructor, which then replaces eng with a new engine.
	 */
	private final void init() {
		eng=null;
	}
	
	/**
	 * This method creates the Task Engine and
	 * the local service node
	 *  
	 */	
	public SSPTTaskServer(){
		
		// Holds whichever of the three node exceptions was caught, so it is printed once after the
		// try. None of them is rethrown: the object is still built, and eng keeps the engine that
		// was created before the node step.
		Exception e = null;

		init();		
		log.debug("SSPTServer constructor");
		try{
			//create the task engine
			eng = new SSPTTaskEngine();
			
			//create the local service node
			sn = new ServiceNode("SSPT");
			sn.RegisterDefaultCommandListener(this);
			// Create's result also serves as the loop flag. A false result here means run skips
			// waiting and goes straight to deregistering and closing the node.
			keepGoing = sn.Create();
			if(keepGoing) log.debug("SSPTServer constructor Local service node created, name = "+ sn.Name());
			else log.debug("SSPTTaskServer constructor Local service node create failed.");
				
		} catch (BadServiceNodeImplException bsnie){
			log.debug("SSPTTaskServer constructor caught BadServiceNodeImplException "+ bsnie);
			e = bsnie;
		} catch (ServiceNodeClosedException snce){
			log.debug("SSPTTaskServer constructor caught ServiceNodeClosedException "+ snce);
			e = snce;
		} catch (ServiceNodeException ex){
			log.debug("SSPTTaskServer constructor caught ServiceNodeException "+ ex);
			e = ex;
		}	
		
		if( e!=null){	
			log.debug("SSPTServer constructor Exception encountered while creating service node");
			e.printStackTrace();	
		}	
	}
}
