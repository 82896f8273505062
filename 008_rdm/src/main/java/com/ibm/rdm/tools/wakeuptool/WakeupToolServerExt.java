/*
 * Hooks the wakeup tool into the server's extension lifecycle. During registration it registers
 * two managed object classes and fails only if both are missing. During instance setup it creates
 * the IBM|RDMWakeupTool task from its properties file unless a task with that id already exists.
 * The termination hooks only log.
 */
package com.ibm.rdm.tools.wakeuptool;

import com.ibm.rdm.RdmDebug;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGExtension;
import com.tivoli.twg.engine.TWGExtensionInitException;
import com.tivoli.twg.engine.TWGExtensionTermException;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskCreationException;

/**
 * Server-side extension class for the Wake up tool package.
 * 
 */
public class WakeupToolServerExt extends TWGExtension {

	/*
	 * TWGExtension implementation
	 */

	// @see com.tivoli.twg.engine.TWGExtension
	public void InitClassRegistration() throws TWGExtensionInitException {
		// Set by whichever registration succeeds. When both fail, the error names the last class
		// tried.
		boolean registered = false;
		String classname = null;

		/*
		 * Register the classes (without instantiating them); fails only if
		 * none of them could be registered.
		 */
		try {
			classname = "com.tivoli.twg.engine.TWGNativeManagedObject";
			RegisterClass(classname);
			registered = true;
		} catch (ClassNotFoundException cnfe) {
			RdmDebug.error("WakeupToolServerExt.InitClassRegistration() on "
					+ classname + " exception " + cnfe + '\n');
		}

		try {
			classname = "com.ibm.sysmgt.platform.Platform";
			RegisterClass(classname);
			registered = true;
		} catch (ClassNotFoundException cnfe) {
			RdmDebug.error("WakeupToolServerExt.InitClassRegistration() on "
					+ classname + " exception " + cnfe + '\n');
		}

		if (!registered)
			throw new TWGExtensionInitException(
					"unable to register class " + classname);
	}



	// @see com.tivoli.twg.engine.TWGExtension
	public void InitClassInstances() throws TWGExtensionInitException {
		
		// The task is created only when the id is not yet known, so repeated initialisation does
		// not define it twice.
		if (!TWGTask.isTaskID("IBM|RDMWakeupTool")) {
			try {
				new TWGDefaultTask("/com/ibm/rdm/tools/wakeuptool/WakeupToolTask.properties");
			} catch (TWGTaskCreationException taskE) {
				throw new TWGExtensionInitException("Error instantiating WakeupToolTask: "
	 					+ taskE.getMessage());
			}
		}
	}

	// @see com.tivoli.twg.engine.TWGExtension
	public void InitCompletion() throws TWGExtensionInitException {
		boolean errorTermTake2 = false;
		if (errorTermTake2)
			throw new TWGExtensionInitException();
	}

	// @see com.tivoli.twg.engine.TWGExtension
	public void TermBegin() throws TWGExtensionTermException {
		RdmDebug.debug("WakeupToolServerExt.TermBegin()");
		boolean errorTermBegin = false;
		if (errorTermBegin)
			throw new TWGExtensionTermException();
	}

	// @see com.tivoli.twg.engine.TWGExtension
	public void TermComplete() throws TWGExtensionTermException {
		RdmDebug.debug("WakeupToolServerExt.TermComplete()");
		boolean errorTermBegin = false;
		if (errorTermBegin)
			throw new TWGExtensionTermException();
	}

	public WakeupToolServerExt() {
		super();

		RdmDebug.debug("WakeupToolServerExt(): id=");
		try {
			// The id is printed to standard output and not through RdmDebug. If no valid id is
			// assigned, the error log gets "<invalid>" instead.
			System.out.println(ObjectID());
		} catch ( InvalidObjectIDException ioide ) {
			RdmDebug.error("<invalid>" );
		}
		
		getPropertySet();

		RdmDebug.debug("WakeupToolServerExt() done" );
	}
}
