package com.ibm.rdm.template.base;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.datacommon.TaskParamInfo2;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ClientMachineAttribute;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Holds the configuration of a job: client machines, task parameters, flags and subtask job configs.
 */
public class JobConfiguration implements Serializable
{
    /**
     * The toid keys every DELETE and INSERT and the parameter-info query, so it must be set before
     * saving.
     */
    private long lToid;
    /**
     * The template id is used only to filter the parameter-info query.
     */
    private long lTemplateId;
    private ArrayList arrlClientMachines=null;//List of ClientMachine
    private ArrayList arrlTaskParms = null; //TaskParameter[]
    private boolean bCalledFromScriptQual = false;
    private boolean bIgnoreQFailureInScriptTask = false;
    private ArrayList arrlTaskParamInfo = null; //TaskParamInfo[]
    private boolean bSkipSTCGrid = false;
    private boolean bTaskIgnoreQFailure = false;
    private long lClientFailQDialogSetting;
    private boolean bRunOnConfiguredSystems = false;
    private boolean bQualificationSuccessful = false;
    private boolean bValidationSuccessful = false;
    TemplateManager templateMgr = null;
    RunDbAction runDbAction = null;
    
    private ArrayList subtaskJobConfigs = null;
    private ArrayList subtaskToids = null;
    private Hashtable htJobConfigs;
    
    private String sMessage;
    
    /**Constructor.
     * Subtask toids may be added before and after creating subtask job configs.
     */
    public JobConfiguration(){
    	// initFields leaves both subtask lists null, so they must be created after it returns.
    	// Reversing the order would leave addJobConfigForToid with a null list.
    	initFields();
        subtaskJobConfigs = new ArrayList();
        subtaskToids = new ArrayList();
    }
        
    /**
     * Set the toid
     *
     * @param lToid Newly set toid of the job configuration for this task
     */
    public void setToid(long lToid){
        this.lToid = lToid;
    }
    public void setTemplateId(long lTemplateId){
        this.lTemplateId = lTemplateId;
    }
    /**
     * Get the toid
     *
     * @returns lToid of job configuration
     */
    public long getToid(){
        return lToid;
    }
    /**
     * Get the ArrayList of ClientMachines for this toid
     *
     * @returns ArrayList of which machines will be tested in this toid.
     */
    public ArrayList getClientMachines(){
        // The caller's list is returned itself, not a copy, so changes to it affect the next
        // database save.
        return arrlClientMachines;
    }
    /**
     * Set the ArrayList of ClientMachines for this toid
     *
     * @param arrlClientMachines Newly set ArrayList of ClientMachines for this toid.
     */
    public void setClientMachines(ArrayList arrlClientMachines){
        // The caller's list is stored itself, not a copy. It must be set before saving, and each
        // element is cast to ClientMachine.
        this.arrlClientMachines = arrlClientMachines;
    }
    /**
     * Set the ArrayList of TaskParamInfo for this toid
     *
     * @param arrlTaskParamInfo Newly set ArrayList of TaskParamInfo for this toid.
     */
    public void setTaskParamInfoArrayList(ArrayList arrlTaskParamInfo){
        // This list is overwritten on every save by a fresh query, so a value set here is only
        // used until the next save.
        this.arrlTaskParamInfo = arrlTaskParamInfo;
    }
    /**
     * Set the ArrayList of TaskParameter for this toid
     *
     * @param arrlTaskParms Newly set ArrayList of TaskParameter for this toid.
     */
    public void setTaskParameters(ArrayList arrlTaskParms){
        this.arrlTaskParms =  arrlTaskParms;
    }
    /**
     * Get the ArrayList of TaskParameter for this toid.
     *
     * @returns ArrayList of TaskParameters for this toid.
     */
    public ArrayList getTaskParameters(){
        return arrlTaskParms;
    }
    /**
     * Get the boolean saying whether the STC Grid is skipped for this toid.
     *
     * @returns Boolean of whether the STC Grid is skipped for this toid.
     */
    public boolean getSkipSTCGrid(){
        return bSkipSTCGrid;
    }
    /**
     * Set the boolean saying whether the STC Grid is skipped for this toid.
     *
     * @param bSkipSTCGrid Boolean of whether the STC Grid is skipped for this toid.
     */
    public void setSkipSTCGrid(boolean bSkipSTCGrid){
        this.bSkipSTCGrid = bSkipSTCGrid;
    }
    /**
     * Get the boolean saying whether to ignore qualification failures for this toid.
     *
     * @returns Boolean of whether to ignore qualification failures for this toid.
     */
    public boolean getTaskIgnoreQFailure(){
        return bTaskIgnoreQFailure;
    }
    /**
     * Set the boolean saying whether to ignore qualification failures for this toid.
     *
     * @param bTaskIgnoreQFailure Boolean of whether to ignore qualification failures for this toid.
     */
    public void setTaskIgnoreQFailure(boolean bTaskIgnoreQFailure){
        this.bTaskIgnoreQFailure = bTaskIgnoreQFailure;
    }
    /**
     * Get the Job.ClientFailQDialog setting for this toid.
     *
     * @returns Long of Job.ClientFailQDialog setting for this toid.
     */
    public long getClientFailQDialogSetting(){
        return lClientFailQDialogSetting;
    }
    /**
     * Set the Long value of Job.ClientFailQDialog setting for this toid.
     *
     * @param lClientFailQDialogSetting Long Value of Job.ClientFailQDialog setting for this toid.
     */
    public void setClientFailQDialogSetting(long lClientFailQDialogSetting){
        this.lClientFailQDialogSetting = lClientFailQDialogSetting;
    }
    /**
     * Get the boolean of whether to just run on configured systems or not for this toid.
     *
     * @returns Boolean of whether to just run on configured systems or not for this toid.
     */
    public boolean getRunOnConfiguredSystems(){
        return bRunOnConfiguredSystems;
    }
    /**
     * Set the boolean of whether to just run on configured systems
     * @param bRunOnConfiguredSystems Boolean of whether to just run on configured systems for this toid.
     */
    public void setRunOnConfiguredSystems(boolean bRunOnConfiguredSystems){
        this.bRunOnConfiguredSystems = bRunOnConfiguredSystems;
    }

	/**
	 * Get the boolean of whether the qualification was successful or not.
	 * @return Returns the bQualificationSuccessful.
	 */
	public boolean getQualificationSuccessful() {
		return bQualificationSuccessful;
	}
	/**
	 * Set the boolean of whether the qualification was successful or not.
	 * @param qualificationSuccessful The bQualificationSuccessful to set.
	 */
	public void setQualificationSuccessful(boolean qualificationSuccessful) {
		bQualificationSuccessful = qualificationSuccessful;
	}
    /**
     * Get the boolean of whether the validation was successful or not.
     * @return Returns the bValidationSuccessful.
     */
    public boolean getValidationSuccessful() {
        return bValidationSuccessful;
    }
    /**
     * Set the boolean of whether the validation was successful or not.
     * @param validationSuccessful The bValidationSuccessful to set.
     */
    public void setValidationSuccessful(boolean validationSuccessful) {
        bValidationSuccessful = validationSuccessful;
    }
    
    /**Save the client machine data to Db using the template manager.
     * @param templateMgr
     * @return true if the update succeeded
     */
    public boolean saveClientMachineDataToDb(TemplateManager templateMgr)
    {
        // runDbAction is not cleared, so calling both overloads on one object trips the check in
        // updateClientMachineParametersInDatabase.
        this.templateMgr = templateMgr;
        return updateClientMachineParametersInDatabase();
    }
    
    /**Add a toid to the subtask toids.
     * @param toid
     */
    public void addSubtaskToid(long toid)
    {
        // The list is rebuilt here in case a subclass or later code nulled it.
        if (subtaskToids == null){
            subtaskToids = new ArrayList();
        }
        // Duplicates are allowed; the same toid can be added more than once.
        subtaskToids.add(new Long(toid));
    }
    
    /**Save the client machine data to Db using the given db action.
     * @param runDbAction
     * @return true if the update succeeded
     */
    public boolean saveClientMachineDataToDb(RunDbAction runDbAction)
    {
        // templateMgr is not cleared, so calling both overloads on one object trips the check in
        // updateClientMachineParametersInDatabase.
        this.runDbAction = runDbAction;
        return updateClientMachineParametersInDatabase();
    }
    /**
     * @return Returns the subtaskToids.
     */
    public ArrayList getSubtaskToids() {
        return subtaskToids;
    }
	/**
	 * @return Returns the subtaskJobConfigs.
	 */
	public ArrayList getSubtaskJobConfigs() {
		return subtaskJobConfigs;
	}
    /* Get the job configuration that has toid.
     * @param toid
     * @return the job config matching toid, else null
     */    
    public JobConfiguration getJobConfigForToid(long toid){
        // The search starts from this object's own table, so this config's own toid is found only
        // if it was registered as a child.
        return getJobConfigForToid(new Long(toid), htJobConfigs);
    }
    /* Get the job configuration that has toid passed as parameter.
     * @param toid. htJobConfigs = Hashtable whos values are Job configs.
     * @return the job config matching toid, else null
     */
    private final JobConfiguration getJobConfigForToid(Long lToid, Hashtable htJobConfigs){
        // First look in the top level, then recurse into any child Job configs.
        JobConfiguration sonJob = (JobConfiguration)htJobConfigs.get(lToid);
        if (sonJob != null)
            return sonJob;
        else{
            // On a miss at this level, the search goes depth first into each child's table and
            // returns the first match it finds. Hashtable iteration order is unspecified, so if a
            // toid appears under more than one child, which match wins is arbitrary.
            Iterator iter = htJobConfigs.values().iterator();
            while (iter.hasNext()){
                JobConfiguration jc = ((JobConfiguration)iter.next());
                JobConfiguration gcJob = getJobConfigForToid(lToid, jc.htJobConfigs);
                if (gcJob != null)
                    return gcJob;
            }
        }
        // Could not find it, return null
        return null;
    }
    /**Add a child job config for toid, unless one is already registered for it.
     * @param toid of the child job config
     * @param jobConfig child job config
     */
    public void addJobConfigForToid(long toid, JobConfiguration jobConfig){
    	Long lToidParent = new Long(toid);
    	// A toid already present anywhere in the tree, at any depth, makes this call do nothing.
    	// This keeps htJobConfigs and subtaskJobConfigs in step with each other.
    	JobConfiguration parentJobConfig = getJobConfigForToid(toid);
    	if (parentJobConfig == null){
    		// htJobConfigs is always created by initFields, so the put cannot fail on a null
    		// table. A null jobConfig, however, makes Hashtable throw NullPointerException.
    		htJobConfigs.put(lToidParent, jobConfig);
    		subtaskJobConfigs.add(jobConfig);
    	}
    }
    
    
    /**Update ClientMachine Db records; delete older, add newer.
     *
     * @return Boolean saying if everything was successful or not.
     */
    protected boolean updateClientMachineParametersInDatabase(){
        // First set up the TaskParamInfo ArrayList
        setTaskParamInfoArrayList(getTaskParamInfoArrayListByToid());
        // First, delete all machine records for this task
        String sDeleteSql;
        // Only one of the two backends may be set. Both are null after construction, so one of the
        // saveClientMachineDataToDb overloads must run first, and each overload sets only its own
        // field.
        if ((templateMgr != null) && (runDbAction != null)) {
            RdmDebug.error("It's not nice to mess with your coworker's minds");
            Assert.assertTrue("Set either templateMgr or runDbAction, not both!!!",false);
        }
        ArrayList stringsToQuery = new ArrayList();
        Iterator iter = arrlClientMachines.iterator();
        while (iter.hasNext()){
            ClientMachine machine = (ClientMachine)iter.next();
            // Every machine in the list gets a DELETE of all its rows for this toid, followed by
            // INSERTs for its sendable parameters. The whole list then goes out as a single batch,
            // so the old rows are replaced rather than merged. A null client machine list throws
            // NullPointerException here.
            sDeleteSql = "DELETE FROM StcClientTaskData WHERE Toid = " + lToid +
                          " AND Moid = " + machine.getMoid();
            stringsToQuery.add(sDeleteSql);
            // Now add all of the values for each machine
            ClientMachineAttribute[] parameters = machine.getClientParameters();
            for (int i=0; i<parameters.length; i++){
                // Loop through the available parameter info, find out if this one should be sent to the client     
                // Skip it if it is not sent to the client or is task only.
                int iMyParmId = parameters[i].getParmId(); 
                boolean bDontSend = false;
                // A parameter is skipped only if its parmId matches an entry with sendToClient 0
                // or taskOnly 1. A parameter with no matching info row is still inserted.
                for (int j=0; j<arrlTaskParamInfo.size(); j++){
                    TaskParamInfo2 tpi = (TaskParamInfo2)arrlTaskParamInfo.get(j);
                    if (tpi.getParmId() == iMyParmId){
                        if (tpi.getSendToClient() == 0){
                            bDontSend = true;
                            break;
                        }
                        else if (tpi.getTaskOnly() == 1) {
                            bDontSend = true;
                            break;
                        }
                    }
                }
                
                // If it is then add the value to the database.
                if (!bDontSend){
                    // The value is passed through verifyFormatSqlString before it is concatenated
                    // between single quotes in the INSERT text.
                    String sParmValue = RdmUtil.verifyFormatSqlString(parameters[i].getValue());
                    StringBuffer sb = new StringBuffer("");
                    sb.append("INSERT INTO StcClientTaskData (Toid, Moid, ParmId, ParmValue) VALUES (");
                    sb.append(lToid).append(',').append(machine.getMoid()).append(',');
                    // For toid 12, moid 7, parmId 3 and value x this builds: INSERT INTO
                    // StcClientTaskData (Toid, Moid, ParmId, ParmValue) VALUES (12,7,3, 'x')
                    sb.append(parameters[i].getParmId()).append(", ").append("'").append(sParmValue).append("'").append(")");
                    sDeleteSql = sb.toString();
                    stringsToQuery.add(sDeleteSql);
                }
            }
        }
        // The array holds both the DELETE and the INSERT statements in list order, despite its
        // name.
        String[] deleteStrings = new String[stringsToQuery.size()];
        stringsToQuery.toArray(deleteStrings);
        // The runDbAction backend takes precedence; templateMgr is used only when runDbAction is
        // null.
        if (runDbAction != null)
        	return runDbAction.runDbBatchUpdate(deleteStrings);
        return templateMgr.batchUpdateDb(deleteStrings);       
    }
    
    
    /**Get the TaskParamInfo data using this objects toid.
     * @return ArrayList of TaskParamInfo2 for this object.
     */
    private final ArrayList getTaskParamInfoArrayListByToid()
	{
        RdmDebug.entry("JobConfiguration.getTaskParamInfoArrayListByToid()");
        // %1 is replaced with the toid and %2 with the template id. Rows are ordered by parmId.
        String sStatement = RdmUtil.sqlSubstituteSubstring("SELECT taskParameter.parmId, " +
                                         "templateParameter.parmName, " +
                                         "taskParameter.taskValue, " +
                                         "taskParameter.taskColumnNumber, " +
                                         "templateParameter.readOnly, " +
                                         "templateParameter.sendToClient, " +
                                         "templateParameter.taskOnly " +
                                         "FROM taskParameter, templateParameter " +
                                         "WHERE "+
                                         "(taskParameter.toid = %1 " +
                                         "and taskParameter.parmId " +
                                         "= templateParameter.parmId " +
                                         "and templateParameter.templateId = %2) "+
                                         "ORDER BY templateParameter.parmId",
                                         "%1", String.valueOf(lToid));
        sStatement = RdmUtil.sqlSubstituteSubstring(sStatement, "%2", String.valueOf(lTemplateId));
        ArrayList object = null;
        // The array class name is resolved once and cached in taskParamInfo2Class. loadClass with
        // false returns the component type, so the name passed to queryDb is that of
        // TaskParamInfo2 itself, not the array class.
        if (runDbAction != null)
        	object = runDbAction.queryDb(sStatement,  (taskParamInfo2Class != null ? taskParamInfo2Class : (taskParamInfo2Class = loadClass("[Lcom.ibm.rdm.template.datacommon.TaskParamInfo2;", false))).getName() );
        else
        	object = templateMgr.queryDb( sStatement,  (taskParamInfo2Class != null ? taskParamInfo2Class : (taskParamInfo2Class = loadClass("[Lcom.ibm.rdm.template.datacommon.TaskParamInfo2;", false))).getName() );
        RdmDebug.debug("Statement is "+sStatement);
        // This line assumes queryDb returned a list; a null result throws NullPointerException
        // here.
        RdmDebug.debug("Count is "+object.size());
        RdmDebug.exit("JobConfiguration.getTaskParamInfoArrayListByToid()");
        return object;
    }
    /**
     * @return boolean if the job was called from a script qualification job.
     */
    public boolean isCalledFromScriptQual() {
        return bCalledFromScriptQual;
    }
    /**
     * @param bCalledFromScriptQual boolean if the job was called from a script qualification job.
     */
    public void setCalledFromScriptQual(boolean bCalledFromScriptQual) {
        this.bCalledFromScriptQual = bCalledFromScriptQual;
    }
	/**
	 * @return boolean if the job should ignore any q failed tests in its child script qual job.
	 */
	public boolean isIgnoreQFailureInScriptTask() {
		return bIgnoreQFailureInScriptTask;
	}
	/**
	 * @param ignoreQFailureInScriptTask boolean if the job should ignore any q failed tests in its child script qual job.
	 */
	public void setIgnoreQFailureInScriptTask(boolean ignoreQFailureInScriptTask) {
		bIgnoreQFailureInScriptTask = ignoreQFailureInScriptTask;
	}
	/**
	 * Set a message in job configuration.
	 * @param message
	 */
	public void setMessage(String message){
		sMessage = message;
	}
	/**
	 * Get the message of this job configuration.
	 * @return the message
	 */
	public String getMessage(){
		return sMessage;
	}
    /*
     *  TaskParamInfo2 class, loaded lazily on first use.
     */
    static Class taskParamInfo2Class = null;
    
    /*
     * Loads the named class; unless keepArrayType is set, returns its component type.
     */
    static Class loadClass(String type, boolean keepArrayType)
    { 
    	Class result = null;
        try {
        	// This resolves an array descriptor such as "[L...;", and the component type is taken
        	// only when keepArrayType is false.
        	result = Class.forName(type);
        	if (!keepArrayType) result = result.getComponentType();
        } catch (ClassNotFoundException e) {
        	// The checked exception is turned into an Error so that callers inside
        	// field-initializer style expressions need not handle it.
        	throw new NoClassDefFoundError(e.getMessage());
        } 
    	return result;
    }
    /*
     * Initialize all local members (ctor worker)
     */
    private final void initFields()
    {
        arrlClientMachines=null;//List of ClientMachine
        arrlTaskParms = null; //TaskParameter[]
        bCalledFromScriptQual = false;
        bIgnoreQFailureInScriptTask = false;
        arrlTaskParamInfo = null; //TaskParamInfo[]
        bSkipSTCGrid = false;
        bTaskIgnoreQFailure = false;
        bRunOnConfiguredSystems = false;
        bQualificationSuccessful = false;
        bValidationSuccessful = false;
        templateMgr = null;
        runDbAction = null;
        subtaskJobConfigs = null;
        subtaskToids = null;
        // This is the only collection that initFields creates. Lookups and additions depend on it
        // being non-null.
        htJobConfigs = new Hashtable();
        // The message starts as an empty string, not null.
        sMessage = "";
    }
}
