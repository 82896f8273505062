package com.ibm.rdm.dbaccess;

import com.ibm.rdm.RdmDebug;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGDefaultTask;
import com.tivoli.twg.engine.TWGExtension;
import com.tivoli.twg.engine.TWGExtensionInitException;
import com.tivoli.twg.engine.TWGExtensionTermException;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.TWGTaskCreationException;
import com.tivoli.twg.log.TWGRas;

/**
 *This class provides the implementation of the DbAccessExtension service.
 *This service initially starts up the DbAccess default task on the TWG agent.
 *
 */
public class DbAccessExtension extends TWGExtension {

    private final String PropertyFile = DbAccessConstants.EXTENSION_PROPERTY_FILE; 
    
    /**
     * This constructor calls the base class constructor and 
     * sets up the property file name and properties.
     */
    public DbAccessExtension(){
    	
        if (TWGRas.isTraceRDM) RdmDebug.entryH("DbAccessExtension.DbAccessExtension()");

        // ObjectID() can throw InvalidObjectIDException; it is caught and logged so the
        // constructor always completes.
        try {
            if (TWGRas.isTraceRDM) RdmDebug.debugH(String.valueOf(ObjectID()));
        } catch (InvalidObjectIDException e) {
            RdmDebug.error("-- InvalidObjectIDException: "+e.getMessage());
        }
    	
        // Prints the extension's properties to standard output on every construction, not only
        // when tracing is on.
        getPropertySet().list(System.out);

        if (TWGRas.isTraceRDM) RdmDebug.exitH("DbAccessExtension.DbAccessExtension()");
    }

    /**
     * This method is called by the TWG agent framework to allow the extension to register instances
     * of the classes within the extension that may be able to handle network requests aimed at this
     * extension.
     * 
     * @throws TWGExtensionInitException
     */
    public void InitClassRegistration() throws TWGExtensionInitException {

        // No classes are registered here; the task is created later in InitClassInstances.
        if (TWGRas.isTraceRDM) RdmDebug.entryExitH("DbAccessExtension.InitClassRegistration()");

    }

    /**
     * Initializes one instance of each type of class (Task, Action, Operation, Network Connection)
     * that has been registered by this extension.  All task classes should be registered by
     * creating one task object.
     * 
     * @throws TWGExtensionInitException
     */

    public void InitClassInstances() throws TWGExtensionInitException {

        if (TWGRas.isTraceRDM) RdmDebug.entryH("DbAccessExtension.InitClassInstances()");

        boolean taskError = false;

        if (TWGRas.isTraceRDM) RdmDebug.debugH("-- TASK_ID: " + DbAccessConstants.TASK_ID);
        // Create the DbAccess default task if it doesn't already exist

        if (!TWGTask.isTaskID(DbAccessConstants.TASK_ID)) {
            // Read the default task properties on creation
            try {
            	if (TWGRas.isTraceRDM) RdmDebug.debugH("PropertyFile: " + PropertyFile);
                // Constructing the task with the property file is what registers it; the object
                // itself is not kept, only the debug output reads it.
                TWGDefaultTask testTask = new TWGDefaultTask(PropertyFile);
                if (TWGRas.isTraceRDM) RdmDebug.debugH("testTask.getPropertiesFileName(): "
                        + testTask.getPropertiesFileName());
                if (TWGRas.isTraceRDM) RdmDebug.debugH("testTask.getServiceNode(): " + testTask.getServiceNode());
                if (TWGRas.isTraceRDM) RdmDebug.debugH("testTask.getCommandCode(): " + testTask.getCommandCode());

            }
            catch (TWGTaskCreationException e) {
                RdmDebug.error("Task creation exception! TWGTaskCreationException ", e);
                // The flag defers the failure until after the branch, so the exception is thrown
                // once whether or not tracing ran.
                taskError = true;
            }
        }
        else {
            if (TWGRas.isTraceRDM) RdmDebug.debugH("TASK_ID: " + DbAccessConstants.TASK_ID + " already exists.");
            // This check runs only under tracing and repeats the test above, so it always reports
            // true here.
            if (TWGRas.isTraceRDM) RdmDebug.debugH("TWGTask.isTaskID(TASK_ID): "
                    + (TWGTask.isTaskID(DbAccessConstants.TASK_ID) ? "true" : "false"));
        }
        if (taskError) {
            // Any task creation failure aborts extension start-up through this exception.
            throw new TWGExtensionInitException("-- Error creating UserAdmin default task");
        }

        if (TWGRas.isTraceRDM) RdmDebug.exitH("DbAccessExtension.InitClassInstances()");

    }

    /**
     * Initializes the extension after all of the tasks and other components have been registered and
     * instantiated.  At this point you can access other components, start threads, or open listening
     * sockets.
     * 
     * @throws TWGExtensionInitException
     */
    public void InitCompletion() throws TWGExtensionInitException {

        if (TWGRas.isTraceRDM) RdmDebug.entryH("DbAccessExtension.InitCompletion()");
        
        // Always false, so this method never throws and only writes trace output.
        boolean serviceError = false;   // Replace with your service(s) Start function and then remove this

        if (serviceError) {
            throw new TWGExtensionInitException();
        }

        if (TWGRas.isTraceRDM) RdmDebug.exitH("DbAccessExtension.InitCompletion()");

    }

    /**
     * Run as the first part of the agent termination process.
     * 
     * @throws TWGExtensionTermException
     */
    public void TermBegin() throws TWGExtensionTermException {

        if (TWGRas.isTraceRDM) RdmDebug.entryH("DbAccessExtension.TermBegin()");
        
        // Always false, so termination start never fails here.
        boolean serviceError = false;   // Replace with your service(s) Stop function and then remove this

        if (serviceError) {
            throw new TWGExtensionTermException();
        }

        if (TWGRas.isTraceRDM) RdmDebug.exitH("DbAccessExtension.TermBegin()");

    }

    /**
     * Run as the second part of the agent termination process.
     * 
     * @throws TWGExtensionTermException
     */
    public void TermComplete() throws TWGExtensionTermException {

        if (TWGRas.isTraceRDM) RdmDebug.entryH("DbAccessExtension.TermComplete()");
        
        // Always false, so termination completion never fails here.
        boolean serviceError = false;   // Replace with your service(s) Destroy function and then remove this

        if (serviceError) {
            throw new TWGExtensionTermException();
        }

        if (TWGRas.isTraceRDM) RdmDebug.exitH("DbAccessExtension.TermComplete()");

    }

}
