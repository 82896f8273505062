/*
 * Implements the rdm command-line commands: each public command method takes a locale, the
 * argument array and a Writer, parses the arguments, writes usage text or "RDMCLI-MSG:" lines to
 * the writer, and returns 0 on success, 1 after printing usage and 5 on error. Most commands first
 * call doInit to clear per-command fields; the resource bundle, rdmDataManager and the cached
 * template lists survive across calls on the same instance. Task commands resolve a task from
 * "#toid" or from its title, which fills lTaskToid, lTemplateId and taskGeneralInfo or sets
 * sError. They then build a CliManager, kept in ctm, that parses the key=value list and validates,
 * creates or saves data. Other commands query or update the database through RunDbAction, or send
 * Command objects to "RDMSystemEngine" through syncSend and read the return code and output
 * parameters.
 */
package com.ibm.rdm.cli;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.base.UserParamAdder;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RDMServer;
import com.ibm.rdm.template.base.TemplateUtilImplementor;
import com.ibm.rdm.template.datacommon.TaskGeneralInfo;
import com.ibm.rdm.template.datacommon.TemplateParamInfo;
import com.ibm.rdm.template.datacommon.TemplateUtilInfo;
import com.ibm.rdm.template.datacommon.UserParamAdderInfo;
import com.ibm.rdm.tim.RdmReturnOkDeleteImages;
import com.ibm.rdm.tools.taskimex.TaskExportHandler;
import com.ibm.rdm.tools.taskimex.TaskImportHandler;
import com.ibm.sysmgt.platform.ByteArray;
import com.ibm.sysmgt.platform.PhysicalPlatform;
import com.ibm.sysmgt.platform.PhysicalPlatformFactory;
import com.ibm.sysmgt.platform.Platform;
import com.tivoli.twg.engine.InvalidObjectIDException;
import com.tivoli.twg.engine.TWGConTask;
import com.tivoli.twg.engine.TWGObject;
import com.tivoli.twg.engine.TWGPersistentObjectSaveException;
import com.tivoli.twg.engine.TWGRemoteTaskManager;
import com.tivoli.twg.engine.TWGServerServiceNode;
import com.tivoli.twg.engine.TWGTask;
import com.tivoli.twg.engine.cli.ICliBundle;
import com.tivoli.twg.libs.Command;
import com.tivoli.twg.libs.LongKeyTable;
import com.tivoli.twg.libs.LongValueSet;
import com.tivoli.twg.libs.ServiceNode;
import com.tivoli.twg.libs.ServiceNodeClosedException;
import com.tivoli.twg.libs.ServiceNodeException;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.NotSerializableException;
import java.io.ObjectStreamException;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This is the main class for the CLI commands.
 * <p>
 * One should concentrate on the public logic of each CLI command:
 * <p>
 * arguments parsing && logic errors && help handling --> process&lt;CLIName&gt;()
 *
 *
 */
public class RdmCli implements com.tivoli.twg.engine.cli.ICliBundle, CliConstants {

	/**
	 * resource bundle
	 */
    private RDMResourceBundle rb;

    /**
     * user specified delimiter
     */
    private String sDelimiter;

    /**
     * delimiter for CLI output
     */
    private String CLI_DELIMITER;

    /**
     * if the output has more than one result.
     */
    private boolean bMoreThanOne;

    /**
     * action code of the running command
     */
    private int iAction;
    /**
     * package name of the template, i.e. wni, custom, donor
     */
    private String sPackageName;

    /**
     * manager class for all CLI commands
     */
    private CliManager ctm;

    /**
     * reference to RDMDataManager.
     */
    private RDMDataManager rdmDataManager;


    /**
     * server client template utility object info array list
     */
    private ArrayList arrlTemplateUtilInfo;

    /**
     * server client template utility object array list
     */
    private ArrayList arrlTemplateUtilObject;

    /**
     * available director inventory names array
     */
    private String[] arrayDirectorInv;

    /**
     * platform object id
     */
    private long lMoid;

    /**
     * task object id
     */
    private long lTaskToid;

    /**
     * task object id to copy paramete from
     */
    private long lTaskCopyFromToid;

    /**
     * task human readable string
     */
    private String sTaskID;

    /**
     * task title
     */
    private String sTaskTitle;

    /**
     * template identifier of the task
     */
    private long lTemplateId;

    /**
     * task general information
     */
    private TaskGeneralInfo taskGeneralInfo;

    /**
     * error message
     */
    private String sError;

    /**
     * locale info, used to get messages in different languages
     */
    private Locale locale;

    /**
     * writer object where to print the command messages
     */
    private Writer out;

    /**
     * array list of managed system identifiers
     */
    private ArrayList arrlMoids;

    /**
     * IMEX_TASK
     */
    private final int IMEX_TASK;

    /**
     * IMEX_IMAGE
     */
    private final int IMEX_IMAGE;

    /**
     * initial the value to compare
     */
    private final void doInit() {
        // Clears the fields one command fills, so nothing from an earlier command on this instance
        // leaks into the next. Clearing ctm matters most: both getCliManager overloads return ctm
        // unchanged whenever it is non-null, so without this reset a command would reuse the
        // previous command's manager and template. The cached template lists, arrayDirectorInv,
        // rdmDataManager, rb, sDelimiter, CLI_DELIMITER and bMoreThanOne are left as they are.
        lMoid = 0L;
        lTaskToid = 0L;
        lTaskCopyFromToid = 0L;
        this.sTaskID = null;
        this.sTaskTitle = null;
        lTemplateId = 0L;
        this.taskGeneralInfo = null;
        this.sError = null;
        this.locale = null;
        this.sPackageName = null;
        this.iAction = 0;
        this.ctm = null;
        this.arrlMoids = null;
        this.out = null;
    }

    /**
     * check arguments for CLI mkrdmuserparm, write the result to writer if an error occurs
     * it will return an int result that tells the CLI caller what happen.
     * @param locale
     * @param args
     * @param writer
     * @return 0 means ok, 1 usage, 5 error
     * @throws Exception
     */
    public int mkrdmuserparm( Locale locale, String[] args, Writer writer ) throws Exception {
        // The flow is: load the caches, check the argument count, scan the options, then hand the
        // template name and the key=value text to processMkRdmUserParm.
        RdmDebug.entry("RdmCli.mkRdmUserParm()");

        // Reset before anything else; iAction 90 is passed on to the CliManager that
        // processMkRdmUserParm builds.
        doInit();
        int iRetCode = 0;
        String tmp_Name = null;
        String tmp_Buffer = null, tmp_Err = null;
        this.iAction = 90;
        this.locale = locale;
        this.out = writer;

        // The three loaders run before the arguments are looked at, so even a help request needs
        // the database to answer. A loader that finds nothing returns false, and the command
        // returns 5.
        if(! getAllTemplateUtilObject()) return 5;

        if(! getAllTemplateUtilInfo()) return 5;

        if(! getDirectorInventoryChoice()) return 5;

        /* check the arguments that start with - */
        if( args.length < 2 || args.length > 4 ){
            // Between 2 and 4 arguments are accepted. For example "-t wni name=x,type=2" is three
            // arguments, and "-t wni -f keys.txt" is four.
            usageMkRdmUserParm( null );
            return 1;
        }

        /* check the arguments that start with - */
        for( int i = 0; i < args.length; i++ ) {
            // Help is honoured at any position, but only if the scan gets that far. tmp_Name is
            // already set when -t came earlier, and in that case the usage also lists that
            // template's user parameters.
            if( args[i].equalsIgnoreCase( "-?" )
                    || args[i].equalsIgnoreCase( "-h" )
                    || args[i].equalsIgnoreCase( "--help" ) ) {
                usageMkRdmUserParm( tmp_Name );
                return 1;
            }else if( args[i].equalsIgnoreCase( "-t" )
                    || args[i].equalsIgnoreCase( "--template" ) ){
                // A -t with no following value goes to usage.
                if( i == args.length - 1 ) {
                    usageMkRdmUserParm( tmp_Name );
                    return 1;
                }
                // findOneUtilInfo matches the package name ignoring case, writes RDMCLI016E when
                // nothing matches, and sets lTemplateId as a side effect.
                tmp_Name = args[i+1];
                if ( findOneUtilInfo(tmp_Name) == null) {
                    usageMkRdmUserParm( tmp_Name );
                    return 1;
                }
                // Per isImplemented, mkrdmuserparm is accepted only for the packages lni, wni, wci
                // and custom.
                if (! isImplemented("mkrdmuserparm", tmp_Name) ){
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                    return 5;
                }
                // Skips the value just consumed, so the template name is not read again as a
                // key=value list.
                i = i + 1;
            }else if( args[i].equalsIgnoreCase( "-f" )
                    || args[i].equalsIgnoreCase( "--filename" ) ) {
                if( i+1 == args.length ) {
                    usageMkRdmUserParm( tmp_Name );
                    return 1;
                }
                // On failure getKeyValueFileBuffer has already written its message, except for a
                // read error other than a missing file. That content has also already passed
                // checkInputOfKeyValue.
                tmp_Buffer = getKeyValueFileBuffer( args[i+1] );

                if( tmp_Buffer == null ){
                    return 5;
                }

                i = i + 1; /* the next one is also referred as file name */
            }else{
               // Any argument that is not an option is taken as the inline key=value list. A later
               // inline list or a later -f replaces an earlier one.
               tmp_Buffer = args[i];

               // checkInputOfKeyValue returns the last malformed entry. For "name=a,type" it
               // returns "type", and the command stops with RDMCLI020E.
               tmp_Err = checkInputOfKeyValue( tmp_Buffer );
               if( tmp_Err != null ){
                   writer.write( "RDMCLI-MSG: "
                       + rb.getMessage("RDMCLI020E") + " "
                       + tmp_Err + "\n" );
                   return 5;
               }
            }
        }/* end for */

        // -t is required. Without it the usage is printed, but the command returns 5 rather than
        // the 1 that the usage method returns.
        if(tmp_Name != null){
            // With only "-t name" given, tmp_Buffer is still null when it is passed on.
            iRetCode = processMkRdmUserParm(tmp_Name, tmp_Buffer);
        }else{
            usageMkRdmUserParm( null );
            iRetCode = 5;
        }

        return iRetCode;
    }

    /**
     * do the actual process of the command
     * @param templateName
     * @param tmp_Buffer
     * @return
     * @throws Exception
     */
    public int processMkRdmUserParm( String templateName, String tmp_Buffer )
    throws Exception {

    	// doInit cleared ctm, so a new manager is built for the template here. A null result means
    	// the template name matched no info entry or no util object; in that case the finders have
    	// already written RDMCLI016E.
    	ctm = getCliManager(templateName);
	    if( ctm == null ){
	        return 5;
	    }
	    // The manager can flag an error while it is being built. That message is printed and
	    // nothing else runs.
	    if( ctm.isError() ){
	        out.write(  ctm.getErrorMsg() );
	        RdmDebug.exit("RdmCli.mkRdmUserParm()");
	        return 5;
	    }

	    // setKeysValues parses the comma-separated key=value text and returns the keys it found.
	    // Parse problems are reported through isError and getErrorMsg rather than through the
	    // return value.
	    ArrayList arrlKeys = ctm.setKeysValues( tmp_Buffer );

	    if( ctm.isError() ){
	    	out.write(  ctm.getErrorMsg() );
	        return 5;
	    }

	    // The keys are validated against arrayDirectorInv, so this method depends on mkrdmuserparm
	    // having already loaded it, set out, and loaded the template caches.
	    if( !ctm.validateUserParamKeys( arrlKeys, arrayDirectorInv) ) {
	    	out.write(  ctm.getErrorMsg() );
            return 5;
	    }

	    // The user parameter is only created after validation has passed. Each failing stage
	    // prints the manager's message and returns 5.
	    if( !ctm.createUserParam() ) {
	    	out.write(  ctm.getErrorMsg() );
            return 5;
	    }

	    // On success nothing is written to out; only a 0 is returned.
	    RdmDebug.exit("RdmCli.processMkRdmUserParm()");
	    return 0;
    }

    /**
     * check arguments for CLI delrdmuserparm, write the result to writer if an error occurs
     * it will return an int result that tells the CLI caller what happen.
     * @param locale
     * @param args
     * @param writer
     * @return 0 means ok, 1 usage, 5 error
     * @throws Exception
     */
    public int delRdmUserParm( Locale locale, String[] args, Writer writer )
    throws Exception{
        // Unlike mkrdmuserparm, the arguments are positional here: args[0] must be -t or
        // --template, args[1] the package name, and args[2] the parameter name.
        RdmDebug.entry("RdmCli.delRdmUserParm()");
        int iRetCode = 0;
        String tmp_Name = null;
        String tmp_buffer = null;

        doInit();
        // iAction 91 goes into the CliManager that processDelRdmUserParm creates.
        this.iAction = 91;
        this.locale = locale;
        this.out = writer;

        // Same loading order as mkrdmuserparm: util objects, then util info, then
        // arrayDirectorInv. Any failure returns 5.
        if(! getAllTemplateUtilObject()) return 5;

        if(! getAllTemplateUtilInfo()) return 5;

        if(! getDirectorInventoryChoice()) return 5;

        /* check the arguments that start with - */
        if( args.length < 2 || args.length > 3 ){
            // Two or three arguments are allowed; "-t wni" alone is accepted and leads to usage
            // that lists that template's user parameters.
            usageDelRdmUserParm( null );
            return 1;
        }
        // Help in the first position prints the general usage with the template list.
        if( args[0].equalsIgnoreCase( "-?" )
                || args[0].equalsIgnoreCase( "-h" )
                || args[0].equalsIgnoreCase( "--help" ) ) {
            usageDelRdmUserParm( null );
            return 1;
        }

        // If args[0] is neither help nor -t, tmp_Name stays null. The check below then prints
        // usage with the template choices and returns 1.
        if(args[0].equalsIgnoreCase( "-t" ) || args[0].equalsIgnoreCase( "--template" ))
        {
            // findOneUtilInfo also stores that template's id in lTemplateId, which
            // processDelRdmUserParm puts into the UserParamAdderInfo.
            tmp_Name = args[1];
            if ( findOneUtilInfo(tmp_Name) == null) {
                usageDelRdmUserParm( null );
                return 1;
            }
            if (! isImplemented("delrdmuserparm", tmp_Name) ){
                writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                return 5;
            }
            /* the parameter name is optional, without it the usage is shown */
            if( args.length > 2 ){
                // Help in the third position prints the user parameter names that can be deleted
                // for that template.
                if( args[2].equalsIgnoreCase( "-?" )
                        || args[2].equalsIgnoreCase( "-h" )
                        || args[2].equalsIgnoreCase( "--help" ) ) {
                    usageDelRdmUserParm( tmp_Name );
                    return 1;
                }
                tmp_buffer = args[2];
            }
        }

        // usageDelRdmUserParm returns 1, so a missing name or template ends with exit code 1.
        if( tmp_buffer == null || tmp_Name == null){
            iRetCode = usageDelRdmUserParm( tmp_Name );
        }else{
            iRetCode = processDelRdmUserParm(tmp_Name, tmp_buffer);
        }

        RdmDebug.exit("RdmCli.delRdmUserParm()");
        return iRetCode;
    }
    /**
    * do the actual process of the command
    * @param templateName
    * @param tmp_Buffer
    * @return
    * @throws Exception
    */
   public int processDelRdmUserParm( String templateName, String tmp_Buffer )
   throws Exception {

	   // Relies on delRdmUserParm having set out, iAction and lTemplateId first.
	   int iRetCode = 0;
	   // The manager for the template is used only to turn the parameter name into its id.
	   ctm = getCliManager(templateName);

	    if( ctm == null ){
	        return 5;
	    }
	    if( ctm.isError() ){
	    	out.write(  ctm.getErrorMsg() );
	        RdmDebug.exit("RdmCli.delRdmUserParm()");
	        return 5;
	    }

	    // The id returned here decides everything below. Only an id in the user range goes on to
	    // deletion.
	    int iParmId = ctm.checkParmNameExists(tmp_Buffer);

	    /* user parameter ids lie in [1000000, 2000000) */
	    if (iParmId < 1000000  || iParmId >= 2000000) {
            // A name outside the user range, for example one whose id is below 1000000, is refused
            // and nothing is deleted.
            out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI231E"));
            iRetCode = 5;
        }else{
            UserParamAdderInfo info = new UserParamAdderInfo();
            info.setParmId(iParmId);
            // lTemplateId was set by findOneUtilInfo during argument parsing and is narrowed to
            // int for UserParamAdderInfo.
            info.setTemplateId((int)lTemplateId);
            // The deletion goes through the UserParamAdder object rather than through the
            // CliManager.
            UserParamAdder userParamAdder = UserParamAdder.getObject();

            // A false return is reported with the localized delete-failure message, and the result
            // is 5.
            if(!userParamAdder.deleteUserParam(info)){
                out.write("RDMCLI-MSG: " + rb.getMessage("RDM_errTaskUpdate_UserParamAdder_Delete"));
                iRetCode = 5;
            }
        }
	    // 0 only when the id was in range and deleteUserParam succeeded.
	    return iRetCode;
   }

    /**
     * @param tmp_name
     * @return
     * @throws Exception
     */
    private final int usageDelRdmUserParm(String tmp_name) throws Exception
    {
        // Always returns 1. With a template, the deletable user parameters are listed; without
        // one, the template choices are listed.
        RdmDebug.entry("RdmCli.usageDelRdmUserParm()");
        out.write( rb.getMessage("DELRDMUSERPARM_USAGE") );
        if(tmp_name != null)
            usageForUserParamList(tmp_name);
        else
            usageForTemplateChoice();
        RdmDebug.exit("RdmCli.usageDelRdmUserParm()");
        return 1;
    }

    /**
     * @param templateName
     * @return
     * @throws Exception
     */
    private final int usageForUserParamList(String templateName) throws Exception {
        ArrayList templateParamArrayList;
        // Reuses ctm if one already exists; otherwise it builds one for the package name. When no
        // manager can be made, only the finders' RDMCLI016E message is shown.
        ctm = getCliManager(templateName);
        if( ctm != null ) {

            // The list holds every parameter of the template. The loop below keeps only those with
            // ids in [1000000, 2000000), the same range processDelRdmUserParm accepts.
            templateParamArrayList = ctm.getTemplateParamArrayList();

            out.write( rb.getMessage("USERPARAM_LIST_USAGE") );
            TemplateParamInfo tpi;
            for( int j = 0; j < templateParamArrayList.size(); j++ ){
                 tpi = (TemplateParamInfo)templateParamArrayList.get(j);
                 if( tpi.getParmId() >= 1000000
                     && tpi.getParmId() <  2000000){
                     out.write(  "\t" + tpi.getParmName() + "\n");
                 }
            }
        } else {
            // Both branches return 1 so that callers can pass the value straight back as the usage
            // exit code.
            return 1;
        }
        return 1;
    }


    /**
     * usage for command mkrdmuserparm
     * @param tmp_Name
     * @return
     * @throws Exception
     */
    private final int usageMkRdmUserParm( String tmp_Name ) throws Exception{
        RdmDebug.entry("RdmCli.usageMkRdmUserParm()");
        // Prints the general usage and the template rule. The template list is printed only when
        // no template was named. Then come the key help, the data type codes, the arrayDirectorInv
        // choices and, when a template is named, its user parameters.
        StringBuffer tmp_Choice = new StringBuffer();
        out.write( rb.getMessage("MKRDMUSERPARM_USAGE" ));
        out.write( rb.getMessage( "RULE_RDMTASK_TEMPLATE_USAGE" ) );
        if( tmp_Name == null ){
            usageForTemplateChoice();
        }

        out.write( rb.getMessage( "MKRDMUSERPARM_USAGE_KEYS" ) );
        out.write( rb.getMessage( "MKRDMUSERPARM_USAGE_DATATYPE_CHOICE" ));
        // Codes 1 to 4 are shown next to the localized labels for the type choices, one per line.
        out.write( "\t1 | " + rb.getMessage("RDM_DialogUserParamEnter_cbiInt") + "\n"
                 + "\t2 | " + rb.getMessage("RDM_DialogUserParamEnter_cbiString") + "\n"
                 + "\t3 | " + rb.getMessage("RDM_DialogUserParamEnter_cbiAlphaNum") + "\n"
                 + "\t4 | " + rb.getMessage("RDM_DialogUserParamEnter_cbiDirectorInv") + "\n\n");
        out.write( rb.getMessage( "MKRDMUSERPARM_USAGE_DIRECTINV_CHOICE" ));
        // arrayDirectorInv is filled by getDirectorInventoryChoice, which mkrdmuserparm calls
        // before any usage path can be reached.
        for( int k=0; k<arrayDirectorInv.length; k++ ){
            tmp_Choice.append( "\t" + arrayDirectorInv[k] + "\n" );
        }
        out.write( tmp_Choice.toString() );
        if(tmp_Name != null)
            usageForUserParamList(tmp_Name);
        RdmDebug.exit("RdmCli.usageMkRdmUserParm()");
        return 1;
    }

    /**
     * Prep work for CLI exportrdmtask, then call process&lt;ClIName&gt;() to do the actual work
     * @param locale
     * @param args
     * @param writer
     * @return 0 means ok, 1 usage, 5 error
     * @throws Exception
     */
    public int exportrdmtask( Locale locale, String[] args, Writer writer) throws Exception{
    	RdmDebug.entry("RdmCli.exportrdmtask()");
    	// doInit clears out, so out is set again right after; no template caches or locale are
    	// needed for export.
    	doInit();
        int iRetVal = 0;
    	this.out = writer;
    	int iType = IMEX_TASK;

        // Exactly three positional arguments are required: title, name and password, in that
        // order. A lone "-?" counts as one argument and therefore shows the usage.
        if( args.length != 3 )
        	return usageExportRdm( iType );

        // The same process method serves both exportrdmtask and exportrdmimage; iType selects
        // which export runs.
        iRetVal = processExportRdm( iType, args[0], args[1], args[2] );
        RdmDebug.exit("RdmCli.exportrdmtask()");
        return iRetVal;

    }

    /**
     * @param iType
     * @return
     * @throws Exception
     */
    private final int usageExportRdm( int iType ) throws Exception{
        RdmDebug.entry("RdmCli.usageExportRdm()");

        // IMEX_TASK is 2 and IMEX_IMAGE is 1, as set in the constructor. Exactly one of the two
        // messages is written.
        if( iType == IMEX_TASK )
            out.write( rb.getMessage( "EXPORTRDMTASK_USAGE" ) );
        if( iType == IMEX_IMAGE )
            out.write( rb.getMessage( "EXPORTRDMIMAGE_USAGE" ) );

        RdmDebug.exit("RdmCli.usageExportRdm()");

        return 1;
    }

    /**
     * @param iType
     * @param sTitle
     * @param sName
     * @param sPassword
     * @return
     * @throws Exception
     */
    private final int processExportRdm( int iType, String sTitle, String sName, String sPassword)
        throws Exception{
    	int iRetVal = 0;
    	String ret = null;
        TaskExportHandler exporter = null;

        RdmDebug.entry("processExportRdm()");

        // The handler receives the three arguments unchanged.
        exporter = new TaskExportHandler( sTitle, sName, sPassword );

        // Each CLI export method returns null or an empty string on success, or a message that is
        // printed as is.
        if( iType == IMEX_IMAGE ){
            ret = exporter.CLIExportImage();
        }else{
            ret = exporter.CLIExportTask();
        }

        // Any non-empty text from the exporter is treated as failure and gives 5.
        if( ret != null && ret.length() > 0 ){
            out.write("RDMCLI-MSG: " + ret );
            iRetVal = 5;
        }
        RdmDebug.exit("processExportRdm()");
        return iRetVal;
    }

    /**
     * Prep work for CLI importrdmtask, then call process&lt;ClIName&gt;() to do the actual work
     * @param locale
     * @param args
     * @param writer
     * @return 0 means ok, 1 usage, 5 error
     * @throws Exception
     */
	public int importrdmtask( Locale locale, String[] args, Writer writer) throws Exception{
	    RdmDebug.entry("RdmCli.importrdmtask()");
	    // Uses doInit and out in the same way as export; the locale argument is not stored.
	    doInit();
	    int iRetVal = 0;
	    String sChange = null;

	    this.out = writer;
	    int iType = IMEX_TASK;

	    // Accepts one to three arguments: args[0] is the import name, and an optional "-c
	    // old=X,new=Y" may follow in positions 1 and 2.
	    if( args.length < 1 || args.length > 3 )
	        return usageImportRdm( iType );

	    if( args[0].equalsIgnoreCase( "-?" )
	            || args[0].equalsIgnoreCase( "-h" )
	            || args[0].equalsIgnoreCase( "--help" ) ) {
	        usageImportRdm( iType );
	        return 1;
	    }

	    // With two arguments, or with three where the second is not -c/--change, the extras are
	    // ignored and sChange stays null.
	    if( args.length == 3){
	        if( args[1].equalsIgnoreCase( "-c" ) || args[1].equalsIgnoreCase( "--change" ) ){
	            sChange = args[2];
	        }
	    }

	    // iType IMEX_TASK makes processImportRdm call CLIImportTask.
	    iRetVal = processImportRdm( iType, args[0], sChange );
	    RdmDebug.exit("RdmCli.importrdmtask()");
	    return iRetVal;

	}

	/**
	 * @param iType
	 * @return
	 * @throws Exception
	 */
	private final int usageImportRdm( int iType ) throws Exception{
	    RdmDebug.entry("RdmCli.usageImportRdm()");

	    // The two ifs select the image or the task usage text according to iType.
	    if( iType == IMEX_IMAGE )
	        out.write(  rb.getMessage("IMPORTRDMIMAGE_USAGE" ));
        if( iType == IMEX_TASK )
            out.write( rb.getMessage("IMPORTRDMTASK_USAGE" ));

	    RdmDebug.exit("RdmCli.usageImportRdm()");
	    return 1;
	}

	/**
	 * @param iType
	 * @param sName
	 * @param sChange
	 * @return
	 * @throws Exception
	 */
	private final int processImportRdm( int iType, String sName, String sChange )
    throws Exception{
        TaskImportHandler importer = null;
        String ret = null;
        int iRetVal = 0;
        int iErr = 0;


        RdmDebug.entry("processImportRdm()");

        String sOldName = null;
        String sNewName = null;
        if( sChange != null){
            // Splits the change spec on commas. For example "old=A, new=B" gives the tokens
            // "old=A" and " new=B"; after trimming the keys and values, sOldName is "A" and
            // sNewName is "B".
            StringTokenizer arrTok = new StringTokenizer(sChange, ",");
            String key = null;
            String value = null;
            String sToken = null;
            while( arrTok.hasMoreTokens()){
                sToken = arrTok.nextToken();
                RdmDebug.debug("sToken is " + sToken );
                // A token with no '=' or with more than one '=' is reported with RDMCLI020E. The
                // loop continues so that every bad token is listed, but iErr then blocks the
                // import.
                if( sToken == null || sToken.equals("")
                        || sToken.indexOf( "=" ) == -1
                        || sToken.indexOf( "=" ) != sToken.lastIndexOf( "=" )){
                    iErr = 1;
                    out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI020E")
                            + " " + sToken + '\n');
                    iRetVal = 5;
                    continue;
                }


                // Key and value are split at the single '='. An empty value such as "new=" is
                // allowed and gives an empty name.
                key = sToken.substring( 0, sToken.indexOf( "=" ));
                value = sToken.substring( sToken.indexOf( "=" ) + 1, sToken.length() );
                key = key.trim();
                value = value.trim();
                // Keys are compared ignoring case. Keys other than old and new are accepted and
                // ignored, and for a repeated key the last value wins.
                if( key.equalsIgnoreCase( "old" )){
                    sOldName = value;
                }
                if( key.equalsIgnoreCase( "new" )){
                    sNewName = value;
                }
            }
        }

        // The import runs only when every token parsed. Without -c both names are null when passed
        // to the handler.
        if( iErr == 0 ){
            RdmDebug.debug("sOldName is " + sOldName );
            RdmDebug.debug("sNewName is " + sNewName );
            importer = new TaskImportHandler( sName, sOldName, sNewName );

            // Each CLI import method returns null or an empty string on success, or a message to
            // print.
            if( iType == IMEX_IMAGE )
                ret = importer.CLIImportImage();
            else
                ret = importer.CLIImportTask();

            if( ret != null && ret.length() > 0 ){
                out.write("RDMCLI-MSG: " + ret );
                iRetVal = 5;
            }
        }

        RdmDebug.exit("processImportRdm()");
        return iRetVal;
	}

	/**
	 * Prep work for CLI exportrdmimage, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int exportrdmimage( Locale locale, String[] args, Writer writer)
	throws Exception{


	    RdmDebug.entry("RdmCli.exportrdmimage()");
	    doInit();
	    int iRetVal = 0;

	    this.out = writer;

	    int iType = IMEX_IMAGE;

	    // Same three positional arguments as exportrdmtask; only iType differs.
	    if( args.length != 3 )
            return usageExportRdm( iType );

	    iRetVal = processExportRdm( iType, args[0], args[1], args[2] );
	    RdmDebug.exit("RdmCli.exportrdmimage()");
        return iRetVal;

	}

	/**
	 * Prep work for CLI importrdmimage, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int importrdmimage( Locale locale, String[] args, Writer writer)
    throws Exception{
	    RdmDebug.entry("RdmCli.importrdmimage()");
	    doInit();
        String sChange = null;
        int iRetVal = 0;

        this.out = writer;
        int iType = IMEX_IMAGE;

        // Same argument rules as importrdmtask, with iType set to IMEX_IMAGE.
        if( args.length < 1 || args.length > 3 )
            return usageImportRdm( iType );

        if( args[0].equalsIgnoreCase( "-?" )
                || args[0].equalsIgnoreCase( "-h" )
                || args[0].equalsIgnoreCase( "--help" ) ) {
            usageImportRdm( iType );
            return 1;
        }

        if( args.length == 3){
            if( args[1].equalsIgnoreCase( "-c" ) || args[1].equalsIgnoreCase( "--change" ) ){
                sChange = args[2];
            }
        }

        // An unrecognised second argument is ignored, and the image is imported without renaming.
        iRetVal = processImportRdm( iType, args[0], sChange );
        RdmDebug.exit("RdmCli.importrdmimage()");
	    return iRetVal;
	}

	/**
	 * Prep work for CLI chrdmstc, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int chrdmstc( Locale locale, String[] args, Writer writer) throws Exception{
		RdmDebug.entry("RdmCli.chrdmstc()");
	    int iRetVal = 0;
	    String tmp_Name = null;
	    String tmp_Buffer = null;
	    String tmp_Err = null;

        doInit();
	    // iAction 30 goes into the CliManager built from the task, which processChRdmStc uses.
	    this.iAction = 30;
	    this.locale = locale;
	    this.out = writer;

	    // chrdmstc does not load arrayDirectorInv; only the two template caches are needed.
	    if(! getAllTemplateUtilObject()) return 5;

	    if(! getAllTemplateUtilInfo()) return 5;

	    /* check the arguments that start with - */
	    if( args.length < 2 || args.length > 4 ){
	        // Expected layout: args[0] is the task ("#toid" or title), args[1] is the systems
	        // list, and then either an inline key=value list or -f file. -t only selects the
	        // template for the usage text.
	        return usageChRdmStc( tmp_Name );
	    }

	    /* check the arguments that start with - */
        for( int i = 0; i < args.length; i++ ) {
            // Help is recognised at any position and returns 1 through usageChRdmStc, which shows
            // per-template usage when -t appeared earlier.
            if( args[i].equalsIgnoreCase( "-?" )
                    || args[i].equalsIgnoreCase( "-h" )
                    || args[i].equalsIgnoreCase( "--help" ) ) {
                return usageChRdmStc( tmp_Name );
            }else if( args[i].equalsIgnoreCase( "-t" )
                    || args[i].equalsIgnoreCase( "--template" ) ){
                if( i+ 1 == args.length ) {
                    usageChRdmStc( tmp_Name );
                    return 1;
                }
                // No isImplemented check is made here. The check below uses the template of the
                // task itself, and doInputOnTask* overwrites the lTemplateId that findOneUtilInfo
                // set.
                tmp_Name = args[i+1];
                if ( findOneUtilInfo(tmp_Name) == null) {
                    usageChRdmStc( tmp_Name );
                    return 1;
                }

                i = i + 1;
            }else if( args[i].equalsIgnoreCase( "-f" )
                    || args[i].equalsIgnoreCase( "--filename" ) ) {
                if( i+1 == args.length ) {
                    usageChRdmStc( tmp_Name );
                    return 1;
                }

                // On failure the reader has already printed the reason, so 5 is returned without
                // another message.
                tmp_Buffer = getKeyValueFileBuffer( args[i+1] );

                if( tmp_Buffer == null )
                    return 5;

                i = i + 1;
            }
        }/* end for */

        // Only a single task is allowed, so a comma in the first argument shows the usage.
        if( args[0].indexOf( "," ) != -1 ) {
            return usageChRdmStc( tmp_Name );
        }

        if( args[0].equalsIgnoreCase( "-t" )
                || args[0].equalsIgnoreCase( "--template" ) ){
            return usageChRdmStc( tmp_Name );
        }else{
            // "#42" is read as task object id 42; any other text is looked up as an exact task
            // title.
            if( args[0].startsWith("#") ){
                doInputOnTaskToid( args[0] );
            }
            else{
                doInputOnTaskName( args[0] );
            }

            // The task lookups report failure only through sError, which doInit cleared at the
            // start of the command.
            if( sError != null ){
                out.write("RDMCLI-MSG: " + sError );
                return 5;
            }

            // findPackageNameFromTemplateId returns the package name in upper case. isImplemented
            // compares ignoring case, and every package it knows (donor, lni, wni, wci, custom)
            // allows chrdmstc.
            String sTmp = findPackageNameFromTemplateId( lTemplateId);
            boolean bIsImpl = isImplemented( "chrdmstc", sTmp );
            if(! bIsImpl ){
                out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                return 5;
            }
        }

        // Fills arrlMoids from a comma-separated list of "#oid" entries and system names. A name
        // that cannot be resolved sets sError and is left out of the list.
        doInputOnListOfMoids( args[1] );

        if( sError != null ){
            out.write("RDMCLI-MSG: " + sError );
            return 5;
        }

        // Without -f the third argument must be the inline key=value list, so two arguments alone
        // show the usage.
        if( tmp_Buffer == null ){
            if( args.length < 3 ){
                return usageChRdmStc( tmp_Name );
            }
            tmp_Buffer = args[2];

            tmp_Err = checkInputOfKeyValue( tmp_Buffer );
            if( tmp_Err != null ){
                out.write( "RDMCLI-MSG: "
                    + rb.getMessage("RDMCLI020E") + " "
                    + tmp_Err + "\n" );
                return 5;
            }
        }

        // arrlMoids holds the targets and tmp_Buffer the settings; the task ids and title come
        // from the fields set above.
        iRetVal = processChRdmStc( arrlMoids, tmp_Buffer );
        RdmDebug.exit("RdmCli.chrdmstc()");
        return iRetVal;
	}

    /**
     *
     * @param arrlMoids
     * @param tmp_Buffer
     * @return
     * @throws Exception
     */
    private final int processChRdmStc( ArrayList arrlMoids, String tmp_Buffer )
    throws Exception{
        RdmDebug.entry("RdmCli.processChRdmStc()");

        // The manager is built from the task's template id, the task as its own copy source, and
        // the title. findOneUtilObject(long) writes no message, so a template id with no util
        // object returns 5 without any text.
        ctm = getCliManager(lTemplateId, lTaskCopyFromToid, lTaskToid, sTaskTitle);

        if( ctm == null ){
            return 5;
        }
        if( ctm.isError() ){
            out.write(  ctm.getErrorMsg() );
            RdmDebug.exit("RdmCli.processChRdmStc()");
            return 5;
        }

        // Parses the settings text into keys; errors surface through isError just afterwards.
        ArrayList arrlKeys = ctm.setKeysValues( tmp_Buffer );

        if( ctm.isError() ){
            out.write( ctm.getErrorMsg() );
            return 5;
        }

        /* create a job configuration object to save data */
        JobConfiguration jc = new JobConfiguration();

        /* client may override this to validate the targets */
        ctm.invokeQualification( jc, arrlMoids, lTaskToid );
        // Qualification works against the target ids and the task; a flagged error stops the
        // command before any values are applied.
        if( ctm.isError() ){
            out.write( ctm.getErrorMsg() );
            return 5;
        }

        // The parsed keys are applied to jc for the task, and messages may be written directly to
        // out.
        ctm.applySTCKeyValues( jc, arrlKeys, lTaskToid, out );
        if( ctm.isError() ){
            out.write( ctm.getErrorMsg() );
            return 5;
        }

        // Validation writes to out, and then the data in jc is saved.
        ctm.invokeValidation( jc, out );

        /* save to task deployment data */
        ctm.saveSTCData( jc );

        // 0 is returned once saveSTCData has been called.
        RdmDebug.exit("RdmCli.processChRdmStc()");
        return 0;

    }

    /**
     * Prep work for CLI cprdmtask, then call process&lt;ClIName&gt;() to do the actual work
     * @param locale
     * @param args
     * @param writer
     * @return 0 means ok, 1 usage, 5 error
     * @throws Exception
     */
    public int cprdmtask( Locale locale, String[] args, Writer writer) throws Exception{
        RdmDebug.entry("RdmCli.cprdmtask()");
        int iRetVal = 0;
        String tmp_Name = null;
        String tmp_Buffer = null;
        String tmp_Err = null;

        doInit();
        // iAction 34 makes processRdmTask build the manager from the existing task rather than
        // from a package name.
        this.iAction = 34;
        this.locale = locale;
        this.out = writer;

        if(! getAllTemplateUtilObject()) return 5;

        if(! getAllTemplateUtilInfo()) return 5;

        /* check the arguments that start with - */
        if( args.length < 2 || args.length > 3 ){
            // Two or three arguments: the source task and then either an inline key=value list or
            // -f file; -t only affects usage.
            return usageCpRdmTask( tmp_Name );
        }

        /* check the arguments that start with - */
        for( int i = 0; i < args.length; i++ ) {
            if( args[i].equalsIgnoreCase( "-?" )
                    || args[i].equalsIgnoreCase( "-h" )
                    || args[i].equalsIgnoreCase( "--help" ) ) {
                return usageCpRdmTask( tmp_Name );
            }else if( args[i].equalsIgnoreCase( "-t" )
                    || args[i].equalsIgnoreCase( "--template" ) ){
                if( i+ 1 == args.length ) {
                    usageCpRdmTask( tmp_Name );
                    return 1;
                }
                tmp_Name = args[i+1];
                if ( findOneUtilInfo(tmp_Name) == null) {
                    usageCpRdmTask( tmp_Name );
                    return 1;
                }
                // The check here covers a template named with -t; the task's own template is
                // checked again below.
                if (! isImplemented("cprdmtask", tmp_Name) ){
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                    return 5;
                }
                i = i + 1;
            }else if( args[i].equalsIgnoreCase( "-f" )
                    || args[i].equalsIgnoreCase( "--filename" ) ) {
                if( i+1 == args.length ) {
                    usageCpRdmTask( tmp_Name );
                    return 1;
                }

                // A file given with -f replaces the inline list, which is then not read from
                // args[1].
                tmp_Buffer = getKeyValueFileBuffer( args[i+1] );

                if( tmp_Buffer == null )
                    return 5;

                i = i + 1;
            }
        }/* end for */

        // Only one source task is allowed, so a comma in args[0] shows the usage.
        if( args[0].indexOf( "," ) != -1 ) {
            return usageCpRdmTask( tmp_Name );
        }

        if( args[0].equalsIgnoreCase( "-t" )
                || args[0].equalsIgnoreCase( "--template" ) ){
            return usageCpRdmTask( tmp_Name );
        }else{
            // Resolves the source task. lTaskCopyFromToid is set to the same toid, so the manager
            // copies from that task.
            if( args[0].startsWith("#") ){
                doInputOnTaskToid( args[0] );
            }
            else{
                doInputOnTaskName( args[0] );
            }

            if( sError != null ){
                out.write("RDMCLI-MSG: " + sError );
                return 5;
            }

            // tmp_Name is replaced by the upper-case package of the task's template, whatever -t
            // named.
            tmp_Name = findPackageNameFromTemplateId( lTemplateId );
            boolean bIsImpl = isImplemented( "cprdmtask", tmp_Name );
            if(! bIsImpl ){
                out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                return 5;
            }

            // A task whose builtIn value is 3 prints RDMCLI207E with its toid, and processing
            // carries on. Other nonzero values print nothing here.
            if( taskGeneralInfo.getBuiltIn() == 3){
                out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI207E") + String.valueOf(lTaskToid));
            }
        }

        // Without -f, args[1] is the key=value list. For example, cprdmtask "#42" "name=Copy"
        // copies task 42 using the settings "name=Copy".
        if( tmp_Buffer == null ){
            tmp_Buffer = args[1];

            tmp_Err = checkInputOfKeyValue( tmp_Buffer );
            if( tmp_Err != null ){
                out.write( "RDMCLI-MSG: "
                    + rb.getMessage("RDMCLI020E") + " "
                    + tmp_Err + '\n' );
                return 5;
            }
        }
        // processRdmTask sees iAction 34 and uses the task-based manager, so the tmp_Name passed
        // here is not used for the lookup.
        iRetVal = processRdmTask( tmp_Name, tmp_Buffer );

        RdmDebug.exit("RdmCli.cprdmtask()");
        return iRetVal;
    }

	/**
	 * Prep work for CLI chrdmtask, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int chrdmtask( Locale locale, String[] args, Writer writer) throws Exception{
		RdmDebug.entry("RdmCli.chrdmtask()");
	    int iRetVal = 0;
	    String tmp_Name = null;
	    String tmp_Buffer = null;
	    String tmp_Err = null;

        doInit();
	    // iAction 37 also sends processRdmTask down the existing-task branch.
	    this.iAction = 37;
	    this.locale = locale;
	    this.out = writer;

	    if(! getAllTemplateUtilObject()) return 5;

	    if(! getAllTemplateUtilInfo()) return 5;

	    /* check the arguments that start with - */
	    if( args.length < 2 || args.length > 3 ){
	        // Same layout as cprdmtask: task first, then the inline list or -f file.
	        return usageChRdmTask( tmp_Name );
	    }

	    /* check the arguments that start with - */
        for( int i = 0; i < args.length; i++ ) {
            if( args[i].equalsIgnoreCase( "-?" )
                    || args[i].equalsIgnoreCase( "-h" )
                    || args[i].equalsIgnoreCase( "--help" ) ) {
                return usageChRdmTask( tmp_Name );
            }else if( args[i].equalsIgnoreCase( "-t" )
                    || args[i].equalsIgnoreCase( "--template" ) ){
                if( i+ 1 == args.length ) {
                    usageChRdmTask( tmp_Name );
                    return 1;
                }
                tmp_Name = args[i+1];
                if ( findOneUtilInfo(tmp_Name) == null) {
                    usageChRdmTask( tmp_Name );
                    return 1;
                }
                // Per isImplemented, chrdmtask passes only for wni, wci and custom.
                if (! isImplemented("chrdmtask", tmp_Name) ){
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                    return 5;
                }
                i = i + 1;
            }else if( args[i].equalsIgnoreCase( "-f" )
                    || args[i].equalsIgnoreCase( "--filename" ) ) {
                if( i+1 == args.length ) {
                    usageChRdmTask( tmp_Name );
                    return 1;
                }

                tmp_Buffer = getKeyValueFileBuffer( args[i+1] );

                if( tmp_Buffer == null )
                    return 5;

                i = i + 1;
            }
        }/* end for */

        if( args[0].indexOf( "," ) != -1 ) {
            return usageChRdmTask( tmp_Name );
        }

        if( args[0].equalsIgnoreCase( "-t" )
                || args[0].equalsIgnoreCase( "--template" ) ){
            return usageChRdmTask( tmp_Name );
        }else{
            // Sets lTaskToid, lTaskCopyFromToid, sTaskID, lTemplateId and taskGeneralInfo, or sets
            // sError.
            if( args[0].startsWith("#") ){
                doInputOnTaskToid( args[0] );
            }
            else{
                doInputOnTaskName( args[0] );
            }

            if( sError != null ){
                out.write("RDMCLI-MSG: " + sError );
                return 5;
            }

            // The package of the task's own template decides whether chrdmtask is allowed,
            // whatever -t named.
            tmp_Name = findPackageNameFromTemplateId( lTemplateId );
            boolean bIsImpl = isImplemented( "chrdmtask", tmp_Name );
            if(! bIsImpl ){
                out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                return 5;
            }

            // Same builtIn 3 message as cprdmtask; it does not stop the change.
            if( taskGeneralInfo.getBuiltIn() == 3){
                out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI207E") + String.valueOf(lTaskToid));
            }
        }

        if( tmp_Buffer == null ){
            // args[1] holds the changes when no -f file was given.
            tmp_Buffer = args[1];

            tmp_Err = checkInputOfKeyValue( tmp_Buffer );
            if( tmp_Err != null ){
                out.write( "RDMCLI-MSG: "
                    + rb.getMessage("RDMCLI020E") + " "
                    + tmp_Err + '\n' );
                return 5;
            }
        }
        // With iAction 37 the manager is built from lTemplateId and lTaskToid.
        iRetVal = processRdmTask( tmp_Name, tmp_Buffer );

        RdmDebug.exit("RdmCli.chrdmtask()");
        return iRetVal;
	}

	/**
	 * Prep work for CLI mkrdmtask, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int mkrdmtask( Locale locale, String[] args, Writer writer) throws Exception{
		RdmDebug.entry("RdmCli.mkrdmtask()");
	    int iRetVal = 0;
	    String tmp_Name = null;
	    String tmp_Buffer = null;
	    String tmp_Err = null;

        doInit();
	    // iAction 35 is the one path in processRdmTask that builds the manager from the package
	    // name.
	    this.iAction = 35;
	    this.locale = locale;
	    this.out = writer;

	    if(! getAllTemplateUtilObject()) return 5;

	    if(! getAllTemplateUtilInfo()) return 5;

	    /* check the arguments that start with - */
	    if( args.length < 2 || args.length > 4 || args.length == 2)
	        return usageMkRdmTask( tmp_Name );

	    /* check the arguments that start with - */
        for( int i = 0; i < args.length; i++ ) {
            // Help at any position shows usage, specific to the template when -t came earlier.
            if( args[i].equalsIgnoreCase( "-?" )
                    || args[i].equalsIgnoreCase( "-h" )
                    || args[i].equalsIgnoreCase( "--help" ) ) {
                usageMkRdmTask( tmp_Name );
                return 1;
            }else if( args[i].equalsIgnoreCase( "-t" )
                    || args[i].equalsIgnoreCase( "--template" ) ){
                if( i+ 1 == args.length ) {
                    usageMkRdmTask( tmp_Name );
                    return 1;
                }
                tmp_Name = args[i+1];
                if ( findOneUtilInfo(tmp_Name) == null) {
                    usageMkRdmTask( tmp_Name );
                    return 1;
                }
                if (! isImplemented("mkrdmtask", tmp_Name) ){
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI099E"));
                    return 5;
                }
                i = i + 1;
            }else if( args[i].equalsIgnoreCase( "-f" )
                    || args[i].equalsIgnoreCase( "--filename" ) ) {
                if( i+1 == args.length ) {
                    usageMkRdmTask( tmp_Name );
                    return 1;
                }

                tmp_Buffer = getKeyValueFileBuffer( args[i+1] );

                if( tmp_Buffer == null )
                    return 5;

                i = i + 1;
            }
        }/* end for */

        // A new task needs its template, so a missing -t shows the general usage with the template
        // list.
        if( tmp_Name == null ){
            return usageMkRdmTask( tmp_Name );
        }else{


            if( tmp_Buffer == null ){
                // Assumes -t occupies args[0] and args[1], so the inline list is read from
                // args[2].
                tmp_Buffer = args[2];

                tmp_Err = checkInputOfKeyValue( tmp_Buffer );
                if( tmp_Err != null ){
                    out.write( "RDMCLI-MSG: "
                        + rb.getMessage("RDMCLI020E") + " "
                        + tmp_Err + '\n' );
                    return 5;
                }
            }
            // iAction 35 makes processRdmTask call getCliManager(tmp_Name).
            iRetVal = processRdmTask( tmp_Name, tmp_Buffer );

        }
        RdmDebug.exit("RdmCli.mkrdmtask()");
        return iRetVal;
	}

	/**
	 * do the actual process of the command
	 * @param tmp_Name
	 * @param tmp_Buffer
	 * @return
	 * @throws Exception
	 */
	private final int processRdmTask(String tmp_Name, String tmp_Buffer)
	throws Exception{
	    RdmDebug.entry("RdmCli.processRdmTask()");
	    /* cprdmtask, chrdmtask and chrdmstc work on an existing task */
	    if( (iAction == 34) || (iAction == 37) || (iAction == 30)){
	        // cprdmtask, chrdmtask and chrdmstc use the template, source toid, target toid and
	        // title that the task lookup stored.
	        ctm = getCliManager(lTemplateId, lTaskCopyFromToid, lTaskToid, sTaskTitle);
	    }else{
	        // mkrdmtask builds the manager from the package name given with -t.
	        ctm = getCliManager(tmp_Name);
	    }
	    if( ctm == null ){
	        return 5;
	    }
	    if( ctm.isError() ){
	    	out.write(  ctm.getErrorMsg() );
	    	RdmDebug.exit("RdmCli.processRdmTask(failed)");
	        return 5;
	    }

	    // Each stage below reports failure through ctm's error state or a false return; the first
	    // failure prints the manager's message and returns 5.
	    ArrayList arrlKeys = ctm.setKeysValues( tmp_Buffer );

	    if( ctm.isError() ){
	    	out.write(  ctm.getErrorMsg() );
            RdmDebug.exit("RdmCli.processRdmTask(failed)");
	        return 5;
	    }

	    // Runs between parsing and validation, with no error check of its own.
	    ctm.prepareOSDependentParam( arrlKeys );

	    // Validation must come before canMakeTask and createTask so that bad keys never reach task
	    // creation.
	    if(!ctm.validateKeys(arrlKeys)){
	        out.write(  ctm.getErrorMsg());
	        RdmDebug.exit("RdmCli.processRdmTask(failed)");
	        return 5;
	    }

        if( !ctm.canMakeTask() ){
            out.write(ctm.getErrorMsg() );
            RdmDebug.exit("RdmCli.processRdmTask(failed)");
            return 5;
        }

        // createTask runs before updateTaskData, so a failure in the later step returns 5 after
        // the task has already been created.
        if( !ctm.createTask() ){
            out.write(ctm.getErrorMsg() );
            RdmDebug.exit("RdmCli.processRdmTask(failed)");
            return 5;
        }

        if( !ctm.updateTaskData() ){
            out.write(ctm.getErrorMsg() );
            RdmDebug.exit("RdmCli.processRdmTask(failed)");
            return 5;
        }

	    // 0 only after all six stages have succeeded.
	    RdmDebug.exit("RdmCli.processRdmTask(OK)");
	    return 0;
	}

	/**
	 * Prep work for CLI lsrdmtask, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int lsrdmtask( Locale locale, String[] args, Writer writer) throws Exception{
	    RdmDebug.entry("RdmCli.lsrdmtask()");
	    // No iAction is set; listing does not use a CliManager.
	    doInit();
	    int iRetVal = 0;
	    String[] arrTemplateName = null;

	    out = writer;
	    this.locale = locale;

	    if(! getAllTemplateUtilObject()) return 5;

	    if(! getAllTemplateUtilInfo()) return 5;

	    // With no arguments, tasks of every loaded template are listed.
	    if( args.length == 0 ) {
	    	return processLsRdmTask( loadTemplateNames());
	    }else if( args.length > 4 )
	        return usageLsRdmTask();

	    /* check the arguments that start with - */
	    for( int i = 0; i < args.length; i++ ) {
	        if( args[i].equalsIgnoreCase( "-?" )
	                || args[i].equalsIgnoreCase( "-h" )
	                || args[i].equalsIgnoreCase( "--help" ) ) {
	        	usageLsRdmTask();
	            return 1;
	        }else if( args[i].equalsIgnoreCase( "-d" ) || args[i].equalsIgnoreCase( "--delimiter" ) ){
	            if( i+1 == args.length ){
	            	usageLsRdmTask();
	            	return 1;
	            }
                i = i + 1;
                sDelimiter = args[i];
	        }else if( args[i].equalsIgnoreCase( "-t" )
	                || args[i].equalsIgnoreCase( "--template" ) ) {
	            if( i+1 == args.length ) {
	            	usageLsRdmTask();
	                return 1;
	            }
	            i = i + 1;
	            // Selects a single template. Its prefix is the parent task ID plus "|";
	            // processLsRdmTask matches task IDs against that prefix, so parent "P" matches IDs
	            // starting with "P|".
	            String tmp_Name = args[i];
	            arrTemplateName = new String[1];
	            TemplateUtilImplementor tmp_Impl = findOneUtilObject(tmp_Name);
	            // An unknown package name already printed RDMCLI016E; iRetVal 5 then leads to the
	            // usage below, which returns 1.
	            if( tmp_Impl != null)
	            {
	                arrTemplateName[0] = tmp_Impl.getParentTaskID() + "|";
	            }else
	               iRetVal = 5;
	        }
	    }/* end for */

	    // Without -t all template prefixes are used; with several -t options only the last one
	    // counts, because each creates a new array.
	    if (iRetVal == 0) {

	    	if( arrTemplateName == null ) {
	    		arrTemplateName = loadTemplateNames();
	    	}

	    	iRetVal = processLsRdmTask(  arrTemplateName );
	    } else {
	    	iRetVal = usageLsRdmTask();
	    }

        RdmDebug.exit("RdmCli.lsrdmtask()");
        return iRetVal;
	}

	/**
	 * do the actual process of the command
	 * @param arrTemplateName
	 * @return
	 * @throws Exception
	 */
	private final int processLsRdmTask( String[] arrTemplateName ) throws Exception{
	    RdmDebug.entry("RdmCli.processLsRdmTask()");

	    // Fetches every console task known to the server service node, keyed by object id, using
	    // the default locale.
	    LongKeyTable tmp_Tasks= TWGRemoteTaskManager.getConTasks(TWGServerServiceNode.GetServiceNode(), Locale.getDefault());

		if(tmp_Tasks == null) {
	    	out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI021E"));
	    	return 5;
	    }

	    long[] object_ids = tmp_Tasks.GetAllKeys();

	    TWGTask tmp_ATask;
	    TWGConTask tmp_ConTask;

	    Object o = null;
		boolean bFirst = false;
		String tmpTitle = null;

	    for( int i=0; i<object_ids.length; i++ ){
	    	o = tmp_Tasks.FindObject( object_ids[i] );
	    	tmp_ConTask = (TWGConTask)o;
	    	// A task is printed when its ID starts with one of the prefixes; the title is taken
	    	// from the matching TWGTask.
	    	for( int k=0; k<arrTemplateName.length; k++ ){
	    	    if(! tmp_ConTask.getID().startsWith( arrTemplateName[k]) ) continue;

	    	    // The full task is looked up by its ID string so its title can be read in the
	    	    // command's locale; a task that is not found is skipped.
	    	    o = TWGTask.getTask(tmp_ConTask.getID());

	    		if( o != null ) {
	    			tmp_ATask = (TWGTask)o;

	    			tmpTitle = tmp_ATask.getTitle( locale );

	    			// Titles are joined with CLI_DELIMITER ("\r\n"), with no separator before the
	    			// first title or after the last.
	    			if( bFirst ){
		    			 out.write(CLI_DELIMITER
		        		       + tmpTitle);
		    		}else{
		    			out.write(tmpTitle);
		    			bFirst = true;
		    		}
	    		}
	    	}
	    }
	    // When nothing matches, RDMCLI001I is written but 0 is still returned.
	    if( !bFirst ) {
			out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI001I"));
		}
	    RdmDebug.exit("RdmCli.processLsRdmTask()");
	    return 0;
	}

	/**
	 * Prep work for CLI lsrdmimage, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int lsrdmimage( Locale locale, String[] args, Writer writer) throws Exception{
	    // doInit runs before the entry trace here; out is set again right after.
	    doInit();
	    RdmDebug.entry("RdmCli.lsrdmimage()");
	    int iRetVal = 0;
	    // An empty clause lists the images of all templates.
	    String tmp_Clause = "";
	    String tmp_templateClause = "WHERE templateId = ";

	    this.locale = locale;
	    out = writer;
	    if(! getAllTemplateUtilObject()) return 5;

	    if(! getAllTemplateUtilInfo()) return 5;

	    // No arguments list everything; more than four show the usage.
	    if( args.length == 0 )
	    	return processLsRdmImage(tmp_Clause);
	    else if( args.length > 4 )
	        return usageLsRdmImage();

	    /* check the arguments that start with - */
	    for( int i = 0; i < args.length; i++ ) {
	        if( args[i].equalsIgnoreCase( "-?" )
	                || args[i].equalsIgnoreCase( "-h" )
	                || args[i].equalsIgnoreCase( "--help" ) ) {
	            return usageLsRdmImage();
	        }else if( args[i].equalsIgnoreCase( "-d" ) || args[i].equalsIgnoreCase( "--delimiter" ) ){
                if( i+1 == args.length ){
                    usageLsRdmImage();
                    return 1;
                }
                i = i + 1;
                sDelimiter = args[i];
            }else if( args[i].equalsIgnoreCase( "-t" )
                    || args[i].equalsIgnoreCase( "--template" ) ) {
                if( i+1 == args.length ) {
                	usageLsRdmImage();
                    return 1;
                }
                i = i + 1;
                String tmp_Name = args[i];
                // For a template with id 7 the clause becomes "WHERE templateId = 7".
                TemplateUtilImplementor tmp_Impl = findOneUtilObject(tmp_Name);
                    if( tmp_Impl != null){
                        tmp_Clause = tmp_templateClause
                            + String.valueOf(tmp_Impl.getTemplateId());
                    }else{
                        iRetVal = 5;
                    }
            }
	    }/* end for */
	    // An unknown template leads to usage, and usageLsRdmImage returns 1.
	    if (iRetVal == 0){
	    	iRetVal = processLsRdmImage( tmp_Clause );
	    }else{
	    	iRetVal = usageLsRdmImage();
	    }
        RdmDebug.exit("RdmCli.lsRdmImage()");
        return iRetVal;
	}

    /**
     *
     * @param sParameter
     * @return
     * @throws Exception
     */
    private final int processLsRdmImage(String sParameter) throws Exception{
	    RdmDebug.entry("RdmCli.processLsRdmImage()");
	    int iRetValue = 0;
	    // queryTheDatabase never returns null, so the null check only guards the type. Each row
	    // maps to a DbColumnReturnSingleString holding one externalName.
	    ArrayList arrlTmp = queryTheDatabase("SELECT externalName FROM RdmImage " + sParameter,
                "com.ibm.rdm.base.DbColumnReturnSingleString");

	    if( arrlTmp != null && !arrlTmp.isEmpty() ){
	        DbColumnReturnSingleString tmp_dcrstr = null;
	        boolean bFirst = false;
	        // Names are joined with CLI_DELIMITER, the same way processLsRdmTask joins task
	        // titles.
	        for( int i=0; i<arrlTmp.size(); i++ ){
	            tmp_dcrstr = (DbColumnReturnSingleString)arrlTmp.get(i);
	            if( bFirst ){
	                out.write(CLI_DELIMITER
	                       + tmp_dcrstr.getValue());
	            }else{
	                bFirst = true;
	                out.write(tmp_dcrstr.getValue());
	            }
	        }
	    }
	    else {
	        // An empty result writes RDMCLI000I and still returns 0.
	        out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI000I"));
	    }
	    RdmDebug.exit("RdmCli.lsrdmimage()");
	    return iRetValue;
	}

	/**
	 * Prep work for CLI delrdmimage, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int delrdmimage (Locale locale, String[] args, Writer writer) throws Exception{
	    // No entry trace; exactly one argument, a comma-separated list of image names.
	    int iRetVal = 0;
	    Command cmd = null;

        doInit();
	    this.locale = locale;
	    this.out = writer;

	    if(! getAllTemplateUtilObject()) return 5;

	    if(! getAllTemplateUtilInfo()) return 5;

	    // More or fewer than one argument shows the usage and returns 1.
	    if( args.length > 1 || args.length < 1 ){
	        writer.write( rb.getMessage("DELRDMIMAGE_USAGE"));
	        return 1;
	    }

	    if( args[0].equalsIgnoreCase( "-h" )
	                || args[0].equalsIgnoreCase( "-?" )
	                || args[0].equalsIgnoreCase( "--help" ) ) {
	        iRetVal = 1;
	        writer.write( rb.getMessage("DELRDMIMAGE_USAGE"));
	        return iRetVal;
	    }

        //Check input for valid name
        //=====================================
        StringTokenizer tok = new StringTokenizer( args[0], "," );
        // Names are split on commas and trimmed; for example "img1, img2" gives "img1" and "img2".
        String tmpNames[] = new String[tok.countTokens()];
        int i = 0;
        String sTmp;
        while( tok.hasMoreTokens()){
            sTmp = tok.nextToken().trim();
            tmpNames[i++] = sTmp;
        }

	    // An argument with only commas, such as ",", yields zero names and shows the usage.
	    if( tmpNames.length <= 0 ){
	        iRetVal = 1;
	        writer.write(rb.getMessage("DELRDMIMAGE_USAGE"));
	        return iRetVal;
	    }

	    String tmp_Query = "SELECT id FROM RdmImage WHERE externalName = '";
	    ArrayList tmp_arrl= null;
	    LongValueSet tmp_setIds = new LongValueSet();
        DbColumnReturnSingleLong tmp_cdr = null;

	    for( i=0; i<tmpNames.length; i++ ){
	        /* quotes in the name are doubled to keep the SQL literal intact */
	        tmp_arrl = queryTheDatabase(tmp_Query
	                + tmpNames[i].replace("'", "''") + '\'',
	                "com.ibm.rdm.base.DbColumnReturnSingleLong");
	        // The first matching id is kept. An unknown name prints RDMCLI017E and sets 5, but the
	        // other names are still processed.
	        if( tmp_arrl != null && !tmp_arrl.isEmpty() ){
	            tmp_cdr = (DbColumnReturnSingleLong)tmp_arrl.get(0);
	            tmp_setIds.InsertValue( tmp_cdr.getValue() );
	        }else{
	            iRetVal = 5;
	            writer.write("RDMCLI-MSG: "
                        + rb.getMessage("RDMCLI017E")
                        + tmpNames[i] + '\n');
	        }
	    }//Check valid

	    //Delete
        //==================================
	    if( tmp_setIds.Length() > 0 ){
	        // The ids are narrowed to int because the command carries an int array.
	        int tmp_Ids[]  = new int[tmp_setIds.Length()];
	        for( i=0; i<tmp_setIds.Length(); i++ ){
	            tmp_Ids[i] = (int)tmp_setIds.GetValue(i);
	        }

            // The first command sends all ids to "RDMSystemEngine" in a single int[] parameter and
            // asks which ones may be deleted.
            cmd = new Command(16669L);
            cmd.SetDestinationAddress("RDMSystemEngine");

	        setCommandInputParameter(cmd,tmp_Ids);
	        // If the send fails, RDMCLI000W is printed and the command returns at once with the
	        // value so far, which is 0 when every name was found.
	        if (!syncSend(cmd))
            {
                writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI000W") + '\n');
                return iRetVal;
            }

	        // The reply object is read only when the return code is 8226; any other code is
	        // reported and skips the deletion.
	        if( cmd.ReturnCode() == 8226L ){
                // The reply holds arrbOkToDelete and arrsReasonCantDelete, indexed the same as
                // tmp_Ids.
                RdmReturnOkDeleteImages arrayResult =(RdmReturnOkDeleteImages)getCommandOutputParameter(cmd,0);
                // tmpArray keeps the id at each position whose image may be deleted; refused
                // positions stay 0, and their id and reason are printed.
                int [] tmpArray = new int[arrayResult.arrbOkToDelete.length];
                for(i=0;i<arrayResult.arrbOkToDelete.length;i++)
                {
                    if (arrayResult.arrbOkToDelete[i])
                    {
                        tmpArray[i] = tmp_Ids[i];
                    }
                    else
                    {
                        writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI000W") + tmp_Ids[i] +'\n');
                        writer.write("RDMCLI-MSG: " + arrayResult.arrsReasonCantDelete[i] +'\n');

                    }
                }

                Command cmd1;
                // One command 16667 is sent for each slot of tmpArray, carrying that slot's
                // Integer id. A failed send prints RDMCLI000W with the id but leaves iRetVal
                // unchanged.
                for(i=0; i<tmpArray.length; i++ )
                {
                    cmd1 = new Command(16667L);
                    cmd1.SetDestinationAddress("RDMSystemEngine");
                    setCommandInputParameter(cmd1,new Integer(tmpArray[i]));
                    if (!syncSend(cmd1))
                        writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI000W")+tmpArray[i] +'\n');
                }
            }else{
                // Any reply code other than 8226 skips all deletions and returns 5.
                iRetVal = 5;
                writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI000W") + '\n');
            }
	    }

	    // 5 when a name was unknown or the check reply was not 8226; otherwise 0.
	    return iRetVal;
	}
	/**
	 * Prep work for CLI delrdmtask, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int delrdmtask( Locale locale, String[] args, Writer writer) throws Exception{
         // Deletes the one task given as "#toid" or as its title.
         RdmDebug.entry("RdmCli.delrdmtask()");
         int iRetVal = 0;

         doInit();
         sError = null;
         this.locale = locale;
         this.out = writer;

         if(! getAllTemplateUtilObject()) return 5;

         if(! getAllTemplateUtilInfo()) return 5;

         // Exactly one argument is accepted.
         if( args.length > 1 || args.length < 1 ){
             writer.write( rb.getMessage("DELRDMTASK_USAGE"));
             return 1;
         }

         if( args[0].equalsIgnoreCase( "-h" )
                     || args[0].equalsIgnoreCase( "-?" )
                     || args[0].equalsIgnoreCase( "--help" ) ) {
             iRetVal = 1;
             writer.write( rb.getMessage("DELRDMTASK_USAGE"));
             return iRetVal;
         }

         // Fills lTaskToid, sTaskID, lTemplateId and taskGeneralInfo, which processDelRdmTask
         // sends to the engine.
         if( args[0].startsWith("#") ){
             doInputOnTaskToid( args[0] );
         }
         else{
             doInputOnTaskName( args[0] );
         }

         if( sError != null ){
             writer.write("RDMCLI-MSG: " + sError );
             return 5;
         }

         // Only tasks whose builtIn value is 0 may be deleted; any other value prints RDMCLI206E
         // with the toid.
         if(taskGeneralInfo.getBuiltIn() != 0){
             writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI206E") + String.valueOf(lTaskToid));
             return 5;
         }

         // processDelRdmTask returns null on success or the text to print.
         sError = processDelRdmTask();
         if(sError != null){
             writer.write("RDMCLI-MSG: " + sError);
             return 5;
         }
         RdmDebug.exit("RdmCli.delrdmtask(OK)");
         return iRetVal;
	}

	/**
	 * Ask the server engine to delete the current task
	 * @return null on success, otherwise the error message
	 */
	private final String processDelRdmTask()
	{
	    Command cmd;
	    String tmpMsg = null;

	    RdmDebug.entry ("RdmCli.doTaskDelete()");

        // The engine reads the input parameters in the order they are added: Integer 6, the task
        // toid, the task id string and the template id. Reordering these calls would change what
        // the receiver gets.
        cmd = new Command(16684L);
        cmd.SetDestinationAddress("RDMSystemEngine");

        setCommandInputParameter(cmd,new Integer(6));
        setCommandInputParameter(cmd,new Long(lTaskToid));
        setCommandInputParameter(cmd,sTaskID);
        setCommandInputParameter(cmd, new Long(lTemplateId));
        // The boolean result of the send is not used; the return code alone decides the outcome.
        syncSend(cmd);
        // Return code 8211 is treated as success.
        if (cmd.ReturnCode() == 8211L)
        {
            RdmDebug.exit("RdmCli.doTaskDelete(OK)");
            return null;
        }
        else if (cmd.ReturnCode() == 8194L)
        {
            // Codes 8194 and 4294901762 each map to fixed text built from the delete-failure key
            // followed by the keys ending in FailUnknown and Timeout.
            tmpMsg = rb.getMessage("RDM_jopDeleteTaskInstance_Fail") + rb.getMessage("RDM_jopIpcCommand_SyncSend")
                  +rb.getMessage("RDM_errIpcCommand_FailUnknown");
        }
        else if (cmd.ReturnCode() == 4294901762L)
        {
            tmpMsg = rb.getMessage("RDM_jopDeleteTaskInstance_Fail") + rb.getMessage("RDM_jopIpcCommand_SyncSend")
                   +rb.getMessage("RDM_errIpcCommand_Timeout");
        }
        else
        {
            // For any other code, output parameter 0 is read as a Vector of resource keys. Each
            // key is translated and appended after four spaces.
            Vector err = (Vector)getCommandOutputParameter(cmd, 0);
            tmpMsg = rb.getMessage("RDM_jopDeleteTaskInstance_Fail");
            if (err != null)
            {
                for (int i=0; i<err.size(); i++)
                {
                    String  str = (String) err.get(i);
                    tmpMsg += "    " + rb.getMessage(str);
                    // After the script key the next element is appended as raw text with a
                    // newline, and the loop skips past it. For example,
                    // ["K","RDM_errDeleteTaskInstance_TaskIsPartOfScript","S1"] ends with the
                    // translated script message followed by "S1\n".
                    if (str.equals("RDM_errDeleteTaskInstance_TaskIsPartOfScript") )
                    {
                        str = (String) err.get(++i);
                        tmpMsg += str + '\n';
                    }
                }
            }
            else
            {
                // Without a reply vector, the generic unknown-failure text replaces the message
                // built so far.
                tmpMsg = rb.getMessage("RDM_errIpcCommand_FailUnknown");
                RdmDebug.error("delete Task failed "+cmd.ReturnCode());
            }

        }
        RdmDebug.exit("RdmCli.doTaskDelete(fail)");
        return tmpMsg;
	}

	/**
	 * Prep work for CLI stoprdmtask, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int stoprdmtask( Locale locale, String[] args, Writer writer) throws Exception{
	    // Cancels running tasks on the listed systems, or on every system that runs a named task.
	    // out and locale are not used; everything is written straight to writer.
	    RdmDebug.entry("RdmCli.stoprdmtask()");
        doInit();
	    int iRetVal = 0;
	    boolean bIsModified = false;
	    String sStr = null;
	    String tmpTaskTitle = null;
	    long lTmpTaskoid = 0;
	    LongValueSet lvs = new LongValueSet();
	    if( args.length == 1 ){
	        // startsWith is used here, so any argument beginning with "-h", such as "-hosts", is
	        // also taken as help.
	        if( args[0].startsWith( "-?" )
	                || args[0].startsWith( "-h" )
	                || args[0].startsWith( "--help" ) ){
	            iRetVal = 1;
	            writer.write( rb.getMessage("STOPRDMTASK_USAGE"));
	        }else{
	            bIsModified = true;
	            // A single non-help argument is a comma-separated list of "#oid" entries and
	            // system names.
	            sStr = args[0];
	        }
	    }else if( args.length == 2){
	        if( args[0].equalsIgnoreCase( "-f" ) || args[0].equalsIgnoreCase( "--filename" )){
	            // A -f file holds the same list. Double quotes become spaces and the text is
	            // trimmed, so "\"sysA,sysB\"" becomes "sysA,sysB".
	            sStr = getFileBuffer(args[1]);
	            if( sStr != null ){
	                bIsModified = true;
	                sStr = sStr.replace( '"', ' ' );
	                sStr = sStr.trim();
	            }else{
                    iRetVal = 5;
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI001E") + args[1] + '\n');
                }
	        }else if( args[0].equalsIgnoreCase( "-t" )
	                        || args[0].equalsIgnoreCase( "--taskname" )){
	            bIsModified = true;
                tmpTaskTitle = args[1].replace('"', ' ');
                tmpTaskTitle = tmpTaskTitle.trim();
	            // -t names a task by its exact title; getTaskToidFromTitle returns 0 when no title
	            // matches.
	            lTmpTaskoid = getTaskToidFromTitle(tmpTaskTitle);
	        }else{
	            iRetVal = 1;
	            writer.write( rb.getMessage("STOPRDMTASK_USAGE"));
	        }
	    }else{
	        iRetVal = 1;
	        writer.write( rb.getMessage("STOPRDMTASK_USAGE"));
	    }

	    if( bIsModified ){

	        // List mode, used when no title was given: each token is resolved to an object id and
	        // collected in lvs.
	        if( tmpTaskTitle == null ){
	            Long tmpToid = null;
	            StringTokenizer tmpTokens = null;
	            if( sStr == null ){
	                tmpTokens = new StringTokenizer( args[0], "," );
	            }else{
	                tmpTokens = new StringTokenizer( sStr, "," );
	            }
	            String tmpManagedSystem = null;
	            long index = 0;
	            while( tmpTokens.hasMoreTokens() ){
	                tmpManagedSystem = tmpTokens.nextToken();
                    // "#17" is taken directly as id 17, with no lookup.
                    if( tmpManagedSystem.startsWith( "#" )){
                        tmpToid = new Long(tmpManagedSystem.substring(1));
                        lvs.InsertValue(tmpToid.longValue());
                        continue;
                    }
	                // A name is resolved by a case-insensitive match on the platform name. An
	                // unknown name prints RDMCLI015E and sets 5, and the rest of the list is still
	                // processed.
	                index = getMoidFromSystemName( tmpManagedSystem, writer );
	                if( index != 0 ){
	                    lvs.InsertValue(index);
	                }else{
	                    iRetVal = 5;
                        writer.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI015E")
                                   + tmpManagedSystem + '\n');
	                }
	            }
	        }else{
	            if( sStr == null ){
                    if(lTmpTaskoid != 0){
                        // Title mode: the systems are the moid values of the RunningTask rows for
                        // that toid.
                        ArrayList tmpList = queryTheDatabase("SELECT moid FROM RunningTask WHERE toid = " + lTmpTaskoid,
                                "com.ibm.rdm.base.DbColumnReturnSingleLong");
                        if(tmpList != null && !tmpList.isEmpty()){
                            DbColumnReturnSingleLong tmpdcrsing;
                            for( int i = 0; i < tmpList.size(); i++ ){
                                tmpdcrsing = (DbColumnReturnSingleLong)tmpList.get(i);
                                lvs.InsertValue(tmpdcrsing.getValue());
                            }
                        }else{
                            // A task with no running rows, or a title that matched no task, prints
                            // RDMCLI015E with the title and returns 5.
                            iRetVal = 5;
                            writer.write( "RDMCLI-MSG: "
                                + rb.getMessage("RDMCLI015E") + tmpTaskTitle + '\n');
                        }
                    }else{
                        iRetVal = 5;
                        writer.write( "RDMCLI-MSG: "
                            + rb.getMessage("RDMCLI015E") + tmpTaskTitle + '\n');
                    }
	            }
	            else{
	                iRetVal = 5;
	                writer.write( "RDMCLI-MSG: "
	                    + rb.getMessage("RDMCLI015E") + args.toString() + '\n');
	            }
	        }
	    }
	    // Whatever ids were collected are cancelled together, even when other entries failed, so a
	    // partly valid list cancels its valid part and still returns 5.
	    if( lvs.Length() > 0 ){
	    	RDMServer.cancelRunningTask( lvs );
	    }
	    RdmDebug.exit("RdmCli.stoprdmtask()");
	    return iRetVal;
	}

	/**
	 * Prep work for CLI rmrdmpmo, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int rmrdmpmo( Locale locale, String[] args, Writer writer) throws Exception{
        // Deletes platform objects named by "#oid" or by system name, given inline or in a -f
        // file; out and locale are not used.
        RdmDebug.entry("RdmCli.rmrdmpmo()");
        doInit();
        int iRetVal = 0;
        boolean bIsModified = false;
        String sStr = null;

        if( args.length == 1 ){
            // As in stoprdmtask, help is recognised by prefix.
            if( args[0].startsWith( "-?" )
                    || args[0].startsWith( "-h" )
                    || args[0].startsWith( "--help" ) ){
                iRetVal = 1;
                writer.write(rb.getMessage("RMRDMPMO_USAGE"));
            }else{
                bIsModified = true;
            }
        }else if( args.length == 2 ){
            if( args[0].equalsIgnoreCase( "-f" ) || args[0].equalsIgnoreCase( "--filename" )){
                // The file text has its double quotes turned into spaces and is trimmed before it
                // is split on commas.
                sStr = getFileBuffer(args[1]);
                if( sStr != null ){
                    bIsModified = true;
                    sStr = sStr.replace( '"', ' ' );
                    sStr = sStr.trim();
                }else{
                    iRetVal = 5;
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI001E") + args[1] + '\n');
                }
            }else{
                iRetVal = 1;
                writer.write(rb.getMessage("RMRDMPMO_USAGE"));
            }
        }else{
            iRetVal = 1;
            writer.write(rb.getMessage("RMRDMPMO_USAGE"));
        }

        if( bIsModified ){
            long lTmpOid = 0;
            StringTokenizer tmpTokens = null;
            String tmpManagedSystem;
            if( sStr == null ){
                tmpTokens = new StringTokenizer( args[0], "," );
            }else{
                tmpTokens = new StringTokenizer( sStr, "," );
            }

            ArrayList tmpArr = null;
            while( tmpTokens.hasMoreTokens() ){
                tmpManagedSystem = tmpTokens.nextToken();
                // tmpArr is only created once a token exists, so a list with no tokens, such as
                // ",", leaves it null and leads to the usage below.
                if(tmpArr == null){
                    tmpArr = new ArrayList();
                }
                // "#5" is added as id 5 without checking that the object exists; that check
                // happens at deletion.
                if(tmpManagedSystem.startsWith( "#" )){
                    tmpArr.add(new Long(tmpManagedSystem.substring(1)));
                    continue;
                }
                // An unknown name prints RDMCLI009E and sets 5, but the other entries are still
                // deleted.
                lTmpOid = getMoidFromSystemName( tmpManagedSystem, writer );
                if( lTmpOid != 0 ){
                    tmpArr.add(new Long(lTmpOid));
                }else{
                    iRetVal = 5;
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI009E") + tmpManagedSystem + '\n');
                }
            }
            if(tmpArr != null && tmpArr.size() > 0){
                Long l = null;
                Platform ptl = null;
                for(int j = 0; j < tmpArr.size(); j++){
                    l = (Long)tmpArr.get(j);
                    // Each collected id is looked up again and deleted; an id with no platform
                    // prints RDMCLI009E with the number.
                    ptl = (Platform)Platform.FindObject(l);
                    if(ptl != null){
                        ptl.Delete();
                    }else{
                        iRetVal = 5;
                        writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI009E") + l.longValue() + '\n');
                    }
                }
            }else{
                iRetVal = 1;
                writer.write(rb.getMessage("RMRDMPMO_USAGE"));
            }
    	}
        RdmDebug.exit("RdmCli.rmrdmpmo()");
        return iRetVal;
	}

	/**
	 * Helper method to create a platform object
     *
	 * @param uuid
	 * @param tmpsysName
	 * @param tmpMacs
	 * @param writer
	 * @return
	 * @throws Exception
	 */
	private final boolean createPMO(String uuid, String tmpsysName, String[] tmpMacs, Writer writer) throws Exception{
	    // Creates one physical platform object from a UUID, a system name and its MAC strings,
	    // after refusing any MAC that is already registered. doInit does not touch bMoreThanOne or
	    // sDelimiter, so the separator state set by mkrdmpmo carries over between calls.
	    RdmDebug.entry("RdmCli.createPMO()");
        doInit();
        boolean bRet = true;
        String tmpMacStr3 = null;
        Enumeration platforms = null;
        Platform tmp_tmpPtl = null;

        // A missing UUID, null or the literal "null", is built from twenty zeros followed by the
        // first MAC. "001122334455" gives "00000000000000000000001122334455", which is 32
        // characters, the length mkrdmpmo requires for a given UUID.
        if( (uuid == null)
            || uuid.equalsIgnoreCase("null")){
            uuid = new String("00000000000000000000" + tmpMacs[0]);
        }
        if( (tmpsysName == null)
            || tmpsysName.equalsIgnoreCase("null")){
            // Without a name, the first MAC serves as the system name.
            tmpsysName = tmpMacs[0];
        }

        ArrayList tmpArr = null;
        // Every existing platform is scanned; each clash between one of its MACs and a requested
        // MAC, compared ignoring case, prints RDMCLI010E and RDMCLI012E with the owner's name. The
        // scan goes on so that every clash is reported.
        platforms = TWGObject.AllObjects(Platform.class);
        while(platforms.hasMoreElements()){
            tmp_tmpPtl = (Platform)platforms.nextElement();
            if(tmp_tmpPtl != null){
                tmpArr = new ArrayList(tmp_tmpPtl.getMACAddrList());
                if (tmpArr != null && !tmpArr.isEmpty())
                {
                    for( int i=0; i<tmpArr.size(); i++ ){
                        tmpMacStr3 = tmpArr.get(i).toString();
                        for(int j=0; j<tmpMacs.length; j++){
                            if(tmpMacStr3.equalsIgnoreCase(tmpMacs[j])){
                                bRet = false;
                                writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI010E") + tmpMacs[j] + '\n');
                                writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI012E") + tmp_tmpPtl.getName());
                            }
                        }
                    }
                }
            }
        }
        if(bRet){
            PhysicalPlatform ptl = null;
            // The factory receives the name, the UUID and the first MAC; a null result prints
            // RDMCLI008E.
            ptl = PhysicalPlatformFactory.createPhysicalPlatform(tmpsysName, uuid, tmpMacs[0]);
            if( ptl == null ){
                bRet = false;
                bMoreThanOne = false;
                writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI008E") + tmpMacs[0] + '\n');
            }else{
                try{
                    // The MAC list is cleared and refilled with every requested MAC in the given
                    // order, each converted through ByteArray before save.
                    ptl.emptyMACAddrList();
                    for(int i = 0; i < tmpMacs.length; i++){
                        ptl.addMACAddr((new ByteArray(tmpMacs[i])).toArray());
                    }
                    ptl.save();
                    // The first created object id is printed bare and later ones are preceded by
                    // sDelimiter, so two successes with the default delimiter print "101,102".
                    if(bMoreThanOne){
                        writer.write(sDelimiter + ptl.ObjectID());
                    }else{
                        bMoreThanOne = true;
                        writer.write(ptl.ObjectID() + "");
                    }
                }catch (TWGPersistentObjectSaveException e){
                    RdmDebug.error("TWGPersistentObjectSaveException", e);
                    bRet = false;
                    writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI008E") + tmpMacs[0] + '\n');
                }
            }
        }
        RdmDebug.exit("RdmCli.createPMO()");
        return bRet;
    }

	/**
	 * Prep work for CLI mkrdmpmo, then call process&lt;ClIName&gt;() to do the actual work
	 * @param locale
	 * @param args
	 * @param writer
	 * @return 0 means ok, 1 usage, 5 error
	 * @throws Exception
	 */
	public int mkrdmpmo( Locale locale, String[] args, Writer writer) throws Exception{
	    // Parses options then either creates one platform from the command line, or reads a file
	    // of entries and creates one platform per entry.
	    RdmDebug.entry("RdmCli.mkrdmpmo()");
	    doInit();
	    boolean bRet = true;
        int iRetVal = 0;
        String sStr = null;
        String sFileName = null;
        String tmpUuid = null;
        String tmpSystemName = null;
        String tmpStr = null;
        StringTokenizer tmpTokens = null;
        ArrayList arrl = null;
        String[] tmpMacs = null;
        int i = 0;
        // The delimiter default and the first-output flag are reset for each run, because
        // createPMO relies on them for the id output.
        sDelimiter = ",";
        this.bMoreThanOne = false;
        StreamTokenizer tmpStC = null;
        StringReader tmpSR = null;
        boolean bSearch = true;
        // Any exception below, such as an option given as the last argument with no value, or an
        // entry in the file cut short, ends in the usage text and a return of 1.
        try{
            for( i=0; i<args.length; i++ ){
                if( args[i].equalsIgnoreCase( "-h" )
                        || args[i].equalsIgnoreCase( "-?" )
                        || args[i].equalsIgnoreCase( "--help" ) ) {
                    iRetVal = 1;
                    // Setting i to args.length ends the scan. -f, help, a bad UUID and the first
                    // positional argument all stop option parsing this way.
                    i = args.length;
                    writer.write( rb.getMessage("MKRDMPMO_USAGE"));
                }else if( args[i].equalsIgnoreCase( "-f" ) || args[i].equalsIgnoreCase( "--filename" )){
                    i++;
                    sFileName = args[i];
                    i = args.length;
                    // When -f is given, later arguments are not read; the file supplies every
                    // entry.
                    sStr = getFileBuffer(sFileName);
                    if( sStr == null ){
                        iRetVal = 5;
                        writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI001E") + sFileName + '\n');
                    }
                }else if( args[i].equalsIgnoreCase( "-d" ) || args[i].equalsIgnoreCase( "--delimiter" )){
                    i++;
                    sDelimiter = args[i];
                }else if( args[i].equalsIgnoreCase( "-u" ) || args[i].equalsIgnoreCase( "--uuid" )){
                    i++;
                    tmpUuid = args[i];
                    if((tmpUuid == null) || tmpUuid.equalsIgnoreCase("null")){
                        tmpUuid = null;
                    }else{
                        // A given UUID must be exactly 32 characters long; "null" in any case
                        // means none is given.
                        if(tmpUuid.length() != 32){
                            iRetVal = 5;
                            i = args.length;
                            writer.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI011E") + tmpUuid + '\n');
                            tmpUuid = null;
                        }
                    }
                }else if( args[i].equalsIgnoreCase( "-n" ) || args[i].equalsIgnoreCase( "--name" )){
                    i++;
                    tmpSystemName = args[i];
                }else{
                    String tmpIt = args[i];
                    // The first non-option argument is the MAC list: either one 12-character MAC,
                    // or a comma-separated list in which each trimmed token must be 12 characters.
                    // A bad token leaves its slot null and sets 5.
                    if( tmpIt.length() == 12 ){
                        tmpMacs = new String[1];
                        tmpMacs[0] = tmpIt;
                    }else if(tmpIt.indexOf(",") != -1){
                        tmpTokens = new StringTokenizer(tmpIt, ",");
                        tmpMacs = new String[tmpTokens.countTokens()];
                        String str = null;
                        int index = 0;
                        while(tmpTokens.hasMoreTokens()){
                            str = tmpTokens.nextToken().trim();
                            if(str.length() == 12){
                                tmpMacs[index] = str;
                            }else{
                                iRetVal = 5;
                                writer.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI010E") + str + '\n');
                            }
                            index++;
                        }
                    }else{
                        iRetVal = 5;
                        writer.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI010E") + tmpIt + '\n');
                    }
                    i = args.length;
                }
            }/*end for */
            // Nothing is created if any option or MAC failed to parse.
            if( iRetVal == 0 ){
                if(sStr == null){
                    // Command-line mode creates exactly one platform; without MACs the usage is
                    // shown and 1 is returned.
                    if(tmpMacs != null && tmpMacs.length > 0){
                        bRet = createPMO(tmpUuid, tmpSystemName, tmpMacs, writer);
                        if(!bRet){
                            iRetVal = 5;
                        }
                    }else{
                        if(sFileName != null){
                            iRetVal = 5;
                            writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI001E") + sFileName + '\n');
                        }else{
                            iRetVal = 1;
                            writer.write(rb.getMessage("MKRDMPMO_USAGE"));
                        }
                    }
                }else{
                    // File mode tokenizes the whole file: control characters, space and 127 to 160
                    // are whitespace, double quotes delimit quoted strings, '%' is its own token,
                    // and the rest form words, including characters above 160.
                    tmpSR = new StringReader(sStr);
                    tmpStC = new StreamTokenizer(tmpSR);
                    tmpStC.resetSyntax();
                    tmpStC.whitespaceChars(0,32);               //exclude whitespace and control characters
                    tmpStC.wordChars('!','!');
                    tmpStC.quoteChar('"');
                    tmpStC.wordChars('#','$');
                    tmpStC.ordinaryChar('%');
                    tmpStC.wordChars('&','~');                  //contain '-','@','.', and etc.
                    tmpStC.whitespaceChars(127,160);
                    tmpStC.wordChars(161, (char) -1);           //multi-byte language and others

                    arrl = new ArrayList();
                    // Tokens are collected until end of input. A word gives its text, and a quoted
                    // string comes back with type '"' and its content in sval.
                    while(bSearch){
                        try{
                            tmpStC.nextToken();
                        }catch (IOException e){
                            RdmDebug.error("StreamTokenizer", e);
                        }
                        if(tmpStC.ttype == StreamTokenizer.TT_WORD){
                            tmpStr = tmpStC.sval;
                        }else if(tmpStC.ttype == StreamTokenizer.TT_NUMBER){
                            double dObj = tmpStC.nval;
                            int iInt = (int)dObj;
                            if(dObj > iInt){
                                tmpStr = dObj + "";
                            }else{
                                tmpStr = iInt + "";
                            }
                        }else if(tmpStC.ttype == StreamTokenizer.TT_EOF){
                            bSearch = false;
                        }else{
                            // An ordinary character such as '%' becomes a one-character token; a
                            // quoted string replaces it with the text between the quotes.
                            tmpStr = ((char)tmpStC.ttype) + "";
                            if(tmpStr.equals("\"")){
                                tmpStr = tmpStC.sval;
                            }
                        }
                        if(bSearch){
                            arrl.add(tmpStr);
                        }
                    }
                    /* each entry needs a system name; a missing one ends the processing */
                    boolean bB = true;
                    // Each entry is "[-u uuid] -n name macs". For example, the tokens "-n", "Lab
                    // PC", "001122334455" create one platform named "Lab PC" with that MAC.
                    for(i = 0; i < arrl.size(); i++){
                        tmpStr = (String)arrl.get(i);
                        if(tmpStr.equalsIgnoreCase("-u") || tmpStr.equalsIgnoreCase("-uuid")){
                            i++;
                            tmpUuid = (String)arrl.get(i);
                            if((tmpUuid == null) || tmpUuid.equalsIgnoreCase("null")){
                                tmpUuid = null;
                            }else{
                                // A bad UUID in one entry prints RDMCLI011E and sets 5, but that
                                // entry is still created with a UUID built from its first MAC.
                                if(tmpUuid.length() != 32){
                                    iRetVal = 5;
                                    writer.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI011E") + tmpUuid + '\n');
                                    tmpUuid = null;
                                }
                            }
                            i++;
                            tmpStr = (String)arrl.get(i);
                        }else{
                            // An entry that has no -u gets no UUID, so createPMO builds one from
                            // its first MAC.
                            tmpUuid = null;
                            bB = true;
                        }
                        if(bB){
                            // The name option is required; its value "null" means the first MAC
                            // becomes the name.
                            if(tmpStr.equalsIgnoreCase("-n") || tmpStr.equalsIgnoreCase("-systemname")){
                                i++;
                                tmpSystemName = (String)arrl.get(i);
                                if((tmpSystemName == null) || tmpSystemName.equalsIgnoreCase("null")){
                                    tmpSystemName = null;
                                }
                                i++;
                                tmpStr = (String)arrl.get(i);
                            }else{
                                bB = false;
                            }
                        }
                        if(bB){
                            // The entry's MAC list is split and checked like the command-line
                            // form, and createPMO runs only if every MAC in that entry is valid.
                            tmpTokens = new StringTokenizer(tmpStr, ",");
                            tmpMacs = new String[tmpTokens.countTokens()];
                            String str = null;
                            int index = 0;
                            boolean bMacsOk = true;
                            while(tmpTokens.hasMoreTokens()){
                                str = tmpTokens.nextToken().trim();
                                if(str.length() == 12){
                                    tmpMacs[index] = str;
                                }else{
                                    bMacsOk = false;
                                    iRetVal = 5;
                                    writer.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI010E") + str + '\n');
                                }
                                index++;
                            }
                            if(bMacsOk){
                                bRet = createPMO(tmpUuid, tmpSystemName, tmpMacs, writer);
                                if(!bRet){
                                    iRetVal = 5;
                                }
                            }
                        }else{
                            // Replacing arrl with an empty list ends the outer loop, so entries
                            // after a malformed one are not read.
                            iRetVal = 5;
                            arrl = new ArrayList();
                            writer.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI013E"));
                        }
                    }
                }
            }
        }catch (Exception e ){
            // The usage is printed and 1 returned, even when some platforms were already created
            // before the exception.
            iRetVal = 1;
            writer.write(rb.getMessage("MKRDMPMO_USAGE"));
        }
        RdmDebug.exit("RdmCli.mkrdmpmo()");
	    return iRetVal;
	}

    /**
     * Set the task scan flag
     * @param locale
     * @param args
     * @param writer
     * @return
     * @throws Exception
     */
    public int chrdmscan( Locale locale, String[] args, Writer writer) throws Exception{
        // Turns the scan flag on or off by updating the RdmSystemParms row named ScanEnabled.
        RdmDebug.entry("RdmCli.chrdmscan()");
        doInit();
        int iRetVal =0;
        if( args.length == 1 ){
            // Help is recognised by prefix, as in stoprdmtask.
            if( args[0].startsWith( "-?" )
                    || args[0].startsWith( "-h" )
                    || args[0].startsWith( "--help" ) ){
                iRetVal = 1;
                writer.write( rb.getMessage("CHRDMSCAN_USAGE") );
            }else{
                String sSQl = "UPDATE RdmSystemParms SET ParmValue = ";
                String sWhere = " WHERE Name = 'ScanEnabled'";
                if( args[0].equalsIgnoreCase( "on" ) ){
                    // The char is appended as text, so "on" runs "UPDATE RdmSystemParms SET
                    // ParmValue = 1 WHERE Name = 'ScanEnabled'" and "off" uses 0.
                    updateTheDatabase(sSQl + '1' + sWhere);
                }else if( args[0].equalsIgnoreCase( "off" ) ){
                    updateTheDatabase(sSQl + '0' + sWhere);
                }else{
                    // Any value other than on or off, in any case, shows the usage and returns 1.
                    iRetVal = 1;
                    writer.write( rb.getMessage("CHRDMSCAN_USAGE") );
                }
            }
        }else{
            iRetVal = 1;
            writer.write(rb.getMessage("CHRDMSCAN_USAGE") );
        }
        RdmDebug.exit("RdmCli.chrdmscan()");
        return iRetVal;
    }

    /**
     * Tells whether a command is supported for a template package
     * @param tmpCmd
     * @param tmpPath
     * @return
     */
    private final boolean isImplemented(String tmpCmd, String tmpPath) {
        // Package names are compared ignoring case and command names exactly. donor allows only
        // chrdmstc; lni allows cprdmtask, chrdmstc, mkrdmuserparm and delrdmuserparm; wni, wci and
        // custom allow every command; any other package allows none. For example
        // ("cprdmtask","LNI") is true and ("mkrdmtask","lni") is false.
        boolean bRet = false;
        if(tmpPath.equalsIgnoreCase("donor")){
            return tmpCmd.equals("chrdmstc");
        }
        if(tmpPath.equalsIgnoreCase("lni")){
            if(tmpCmd.equals("cprdmtask") || tmpCmd.equals("chrdmstc") || tmpCmd.equals("mkrdmuserparm") || tmpCmd.equals("delrdmuserparm")){
                bRet = true;
            }
            return bRet;
        }
        if(tmpPath.equalsIgnoreCase("wni") || tmpPath.equalsIgnoreCase("wci") || tmpPath.equalsIgnoreCase("custom")){
            bRet = true;
        }
        return bRet;
    }

	/**
     * list
     * @param locale
     * @param args
     * @param writer
     * @return
     * @throws Exception
     */
    public int list(Locale locale, String[] args, Writer writer) throws Exception
    {
        // The generic list entry point is forwarded to lsrdm.
        return lsrdm(locale, args, writer);
    }

    /**
     * lsrdm
     * @param locale
     * @param args
     * @param writer
     * @return
     * @throws Exception
     */
    public int lsrdm(Locale locale, String[] args, Writer writer) throws Exception
    {
    	// Prints the command list through listRdmBundle.
    	return listRdmBundle(locale, args, writer);
    }

	/**
     * listRdmBundle
     * @param locale
     * @param args
     * @param writer
     * @return
     * @throws Exception
     */
    public int listRdmBundle(Locale locale, String[] args, Writer writer) throws Exception{

        // Fixed header messages followed by the command names; the return value 1 marks it as
        // usage output.
        writer.write(rb.getMessage("RDMCLI_CMD"));
        writer.write(rb.getMessage("RDMCLI_BUNDLE_LIST"));
        writer.write("  helprdm\n");
        writer.write("  lsrdm\n");
        writer.write("  exportrdmimage\n");
        writer.write("  importrdmimage\n");
        writer.write("  exportrdmtask\n");
        writer.write("  importrdmtask\n");
        writer.write("  lsrdmimage\n");
        writer.write("  delrdmimage\n");
        writer.write("  lsrdmtask\n");
        writer.write("  mkrdmtask\n");
        writer.write("  chrdmtask\n");
        writer.write("  cprdmtask\n");
        writer.write("  delrdmtask\n");
        writer.write("  chrdmstc\n");
        writer.write("  mkrdmuserparm\n");
        writer.write("  delrdmuserparm\n");
        writer.write("  chrdmscan\n");
        writer.write("  mkrdmpmo\n");
        writer.write("  delrdmpmo\n");
        writer.write("  stoprdmtask\n");
        writer.write("Extended help for each command is available by calling the commands help:\n");
        writer.write("EXAMPLE: "+ "rdm chrdmscan -?\n\n");

        return 1;
    }

    /**
     * help is forwarded to helprdm, which prints every command's usage.
     */
    public int help(Locale locale, String[] args, Writer writer) throws Exception
    {
    	return helprdm(locale, args, writer);
    }

    /**
     * Forwarded to helpRdmUsage.
     */
    public int helprdm(Locale locale, String[] args, Writer writer) throws Exception
    {
    	return helpRdmUsage(locale, args, writer);
    }

    /**
     * helpRdmUsage.
     * @param locale
     * @param args Command Line arguments
     * @param writer
     * @return usage
     * @throws Exception
     */
    public int helpRdmUsage(Locale locale, String[] args, Writer writer) throws Exception
    {
        // just list options - command line args are ignored
        writer.write(rb.getMessage("EXPORTRDMIMAGE_USAGE"));//exportrdmimage
        // The usage messages are written in the order of the command list.
        writer.write(rb.getMessage("IMPORTRDMIMAGE_USAGE"));//importrdmimage
        writer.write(rb.getMessage("EXPORTRDMTASK_USAGE")); //exportrdmtask
        writer.write(rb.getMessage("IMPORTRDMTASK_USAGE")); //importrdmtask
        writer.write(rb.getMessage("LSRDMIMAGE_USAGE")); //lsrdmimage
        writer.write(rb.getMessage("DELRDMIMAGE_USAGE")); //delrdmimage
        writer.write(rb.getMessage("LSRDMTASK_USAGE")); //lsrdmtask
        writer.write(rb.getMessage("MKRDMTASK_USAGE")); //mkrdmtask
        writer.write(rb.getMessage("CHRDMTASK_USAGE")); //chrdmtask
        writer.write(rb.getMessage("CPRDMTASK_USAGE")); //cprdmtask
        writer.write(rb.getMessage("DELRDMTASK_USAGE")); //delrdmtask
        writer.write(rb.getMessage("CHRDMSTC_USAGE")); //chrdmstc
        writer.write(rb.getMessage("MKRDMUSERPARM_USAGE")); //mkrdmuserparm
        writer.write(rb.getMessage("DELRDMUSERPARM_USAGE")); //delrdmuserparm
        writer.write(rb.getMessage("CHRDMSCAN_USAGE")); //chrdmscan
        writer.write(rb.getMessage("STOPRDMTASK_USAGE")); //stoprdmtask
        writer.write(rb.getMessage("MKRDMPMO_USAGE")); //mkrdmpmo
        writer.write(rb.getMessage("DELRDMPMO_USAGE")); //delrdmpmo
        // Returns 1 like the other usage printers.
        return 1;
    }//end helpRdmUsage


	/**
	 * Helper method for usage output, display the valid template choices
	 * @throws Exception
	 */
	private final void usageForTemplateChoice() throws Exception{
	    // Needs arrlTemplateUtilInfo to be loaded and prints one "TemplateName: PACKAGE" line per
	    // template, with the package in upper case.
	    out.write(  rb.getMessage("TEMPLATE_CHOICE_USAGE") );
        for( int i=0; i<arrlTemplateUtilInfo.size(); i++ ) {
        	TemplateUtilInfo tmp= (TemplateUtilInfo) arrlTemplateUtilInfo.get( i );
        	out.write(  "\t" + tmp.getTemplateName()
                    + ": " + tmp.getPackageName().toUpperCase() + '\n' );
        }
    }

    /**
     * TemplateChoiceOnImage usage, lists only templates that have image tables.
     * @throws Exception
     */
    private final void usageForTemplateChoiceOnImage() throws Exception{
        // Only templates whose util object reports at least one image table are printed; each is
        // matched to its info entry by template id to get the name and package.
        TemplateUtilImplementor tempUtilImpl = null;
        out.write(  rb.getMessage("TEMPLATE_CHOICE_USAGE") );
        for( int i=0; i<arrlTemplateUtilObject.size(); i++ ) {
            tempUtilImpl= (TemplateUtilImplementor)arrlTemplateUtilObject.get( i );
            if(tempUtilImpl.getImageTableNames().size() > 0){
                int j = tempUtilImpl.getTemplateId();
                for(int k =0; k<arrlTemplateUtilInfo.size(); k++){
                    TemplateUtilInfo tempUtilInfo = (TemplateUtilInfo)arrlTemplateUtilInfo.get( k );
                    if(tempUtilInfo.getTemplateId() == j){
                        out.write(  "\t" + tempUtilInfo.getTemplateName() + ": "
                            + tempUtilInfo.getPackageName().toUpperCase() + '\n');
                        break;
                    }
                }
            }
        }
    }

    /**
     * @param templateName
     * @return
     * @throws Exception
     */
     private final int usageMkRdmTask( String templateName ) throws Exception {
         // Without a template, prints the general usage and choices; with one, prints the
         // manager's template-specific mkrdmtask usage.
         RdmDebug.entry("RdmCli.usageMkRdmTask()");
         int iRetVal = 1;
         if( templateName == null ){
        	 out.write( rb.getMessage( "MKRDMTASK_USAGE" ) ) ;
             usageForTemplateChoice();
             return 1;
         }

         // Reuses ctm if it was already set during this command.
         ctm = getCliManager( templateName );


         if( ctm == null ){
            // When no manager can be built, the command falls back to the general usage, which
            // returns 1.
            iRetVal = usageMkRdmTask( null );
         }else{
             if( ctm.isError() ){
                 out.write( ctm.getErrorMsg() );
                 // A manager that is in error prints its message, and the usage call returns 5.
                 iRetVal = 5;
             }else{
            	 out.write(  ctm.showMkRdmTaskUsage() );
             }
         }

        RdmDebug.exit("RdmCli.usageMkRdmTask()");
        return iRetVal;
	}
	 /**
     * @param templateName
     * @return
     * @throws Exception
     */
    private final int usageChRdmStc( String templateName ) throws Exception {
        // With a template, prints the rule text and then the parameters whose readOnly value is 0,
        // since only those can be changed, followed by any extra text from the manager.
        RdmDebug.entry("RdmCli.usageChRdmStc()");
        int iRetVal = 1;
        if( null == templateName ){
            out.write( rb.getMessage( "CHRDMSTC_USAGE" ) ) ;
            usageForTemplateChoice();

        }else{
            ctm = getCliManager( templateName );

            if( ctm == null ){
                // Unknown template: fall back to the general usage and template list.
                iRetVal = usageChRdmStc( null );
            }else{
                if( !ctm.isError() ){
                    String tmp1 = rb.getMessage( "CHRDMSTC_TEMPLATE_USAGE" );
                    tmp1 += rb.getMessage( "RULE_RDMTASK_TEMPLATE_USAGE" );
                    out.write( tmp1 );
                    ArrayList arrlTParam = ctm.getTemplateParamArrayList();
                    out.write( rb.getMessage( "CHRDMSTC_PARAMLIST_USAGE" ));
                    TemplateParamInfo tmpTPI = null;
                    for( int i = 0; i < arrlTParam.size(); i++ ){
                        tmpTPI = (TemplateParamInfo)arrlTParam.get( i );
                        if( tmpTPI.getReadOnly() == 0 ){
                            out.write( "\t" + tmpTPI.getParmName() + '\n' );
                        }
                    }
                    // showChRdmStcUsage is called twice, once for the null check and once to write
                    // its text.
                    if( null != ctm.showChRdmStcUsage() )
                        out.write( ctm.showChRdmStcUsage() );
                }else{
                    out.write( ctm.getErrorMsg() );
                    iRetVal = 5;
                }
            }
         }
        RdmDebug.exit("RdmCli.usageChRdmStc()");
        return iRetVal;
    }

    /**
     * @return
     * @throws Exception
     */
    private final int usageLsRdmImage() throws Exception {
        // Returns 1 after the usage text and the templates that have image tables.
        RdmDebug.entry("RdmCli.usageLsRdmImage()");
        int iRetVal = 1;
        out.write( rb.getMessage( "LSRDMIMAGE_USAGE" ) ) ;
        usageForTemplateChoiceOnImage();
        RdmDebug.exit("RdmCli.usageLsRdmImage()");
        return iRetVal;
    }


	/**
	 * @return
	 * @throws Exception
	 */
	private final int usageLsRdmTask()
	    throws Exception {
        // Prints the lsrdmtask usage and every template choice.
        RdmDebug.entry("RdmCli.usageLsRdmTask()");
	    int iRetVal = 1;
	    out.write( rb.getMessage( "LSRDMTASK_USAGE" ) ) ;
        usageForTemplateChoice();
        RdmDebug.exit("RdmCli.usageLsRdmTask()");
        return iRetVal;
	}

	/**
     * @param templateName
	 * @param bIsTemplateName
	 * @return
	 * @throws Exception
	 */
	private final int usageChRdmTask(boolean bIsTemplateName, String templateName)
	    throws Exception{
        // Boolean form: false prints the general usage; true prints the manager's chrdmtask usage
        // for the template, or the general usage when no manager can be built.
        RdmDebug.entry("RdmCli.ctusage()");
        int iRetVal = 1;
        if( !bIsTemplateName ){
        	out.write( rb.getMessage( "CHRDMTASK_USAGE" ) ) ;
            usageForTemplateChoice();
            return 1;
        }else{
            ctm = getCliManager( templateName );
            if( ctm == null ){
                iRetVal = usageChRdmTask( false, null );
            }else{
            	out.write( ctm.showChRdmTaskUsage() );
            }
        }
        RdmDebug.exit("RdmCli.usageChRdmTask()");
        return iRetVal;
	}

	/**
	 * Prints the general cprdmtask usage with the template list when no template was named;
	 * otherwise prints the manager's cprdmtask usage, falling back to the boolean overload with
	 * false.
	 */
	private final int usageCpRdmTask(String templateName) throws Exception
	{
        RdmDebug.entry("RdmCli.cprdmtask()");
        int iRetVal = 1;
        if( templateName == null ){
        	out.write( rb.getMessage( "CPRDMTASK_USAGE" ) ) ;
            usageForTemplateChoice();
            return 1;
        }else{
            ctm = getCliManager( templateName );
            if( ctm == null ){
                iRetVal = usageCpRdmTask( false, null );
            }else{
            	out.write( ctm.showCpRdmTaskUsage() );
            }
        }
        RdmDebug.exit("RdmCli.usageCpRdmTask()");
        return iRetVal;
	}
	/**
	 * Boolean overload used as the fallback: false prints the general usage with the template
	 * choices.
	 */
	private final int usageCpRdmTask(boolean bIsTemplateName, String templateName)
    throws Exception
{
    RdmDebug.entry("RdmCli.usageCpRdmTask()");
    int iRetVal = 1;
    if( !bIsTemplateName ){
        out.write( rb.getMessage( "CPRDMTASK_USAGE" ) ) ;
        usageForTemplateChoice();
        return 1;
    }else{
        ctm = getCliManager( templateName );
        if( ctm == null ){
            iRetVal = usageCpRdmTask( false, null );
        }else{
            out.write( ctm.showCpRdmTaskUsage() );
        }
    }
    RdmDebug.exit("RdmCli.usageCpRdmTask()");
    return iRetVal;
}
    /**
     * @param templateName
     * @return
     * @throws Exception
     */
    private final int usageChRdmTask(String templateName)
        throws Exception{
        // String form, called by chrdmtask; a null template prints the general usage, and an
        // unknown one falls back through the boolean overload.
        RdmDebug.entry("RdmCli.ctusage()");
        int iRetVal = 1;
        if( templateName == null ){
            out.write( rb.getMessage( "CHRDMTASK_USAGE" ) ) ;
            usageForTemplateChoice();
            return 1;
        }else{
            ctm = getCliManager( templateName );
            if( ctm == null ){
                iRetVal = usageChRdmTask( false, null );
            }else{
                out.write( ctm.showChRdmTaskUsage() );
            }
        }
        RdmDebug.exit("RdmCli.usageChRdmTask()");
        return iRetVal;
    }

    /**
     * @return
     */
    private final String[] loadTemplateNames(){


        // Builds one prefix per loaded util object, parentTaskID followed by "|". The result is
        // null when arrlTemplateUtilObject was never loaded, so callers load it first.
        String tmp_Return[] = null;
        TemplateUtilImplementor tUtil = null;
        if( arrlTemplateUtilObject != null ) {
            tmp_Return = new String[arrlTemplateUtilObject.size()];
            for( int i=0; i<arrlTemplateUtilObject.size(); i++ ){
                tUtil = (TemplateUtilImplementor)arrlTemplateUtilObject.get(i);
                tmp_Return[i] = tUtil.getParentTaskID()
                                    + "|";
            }
        }
        return tmp_Return;
    }

    /**
     * @param p
     * @param writer
     * @return
     * @throws Exception
     */
    private final long getMoidFromSystemName(  String p, Writer writer  ) throws Exception{
        // Scans every platform object and returns the object id of the first one whose name equals
        // p ignoring case, or 0 when there is none.
        RdmDebug.entry ("RdmCli.getMoidFromSystemName()");

        long tmp_moid = 0;
        Object o = null;
        Platform tmpPlatform;
        Enumeration platforms = TWGObject.AllObjects(Platform.class);

        while(platforms.hasMoreElements())
        {
            o = platforms.nextElement();
            // A null element prints RDMCLI009E with the name, without a newline, and the scan goes
            // on.
            if( o == null ){
                writer.write("RDMCLI-MSG: "
                        + rb.getMessage("RDMCLI009E") + p );
                continue;
            }
            tmpPlatform = (Platform) o;
            String tmpName = tmpPlatform.getName();

            if (!tmpName.equalsIgnoreCase(p)) continue;
            try
            {
                tmp_moid = tmpPlatform.ObjectID();
            }
            catch (InvalidObjectIDException e)
            {
                // If the matching platform has no valid id, RDMCLI014E is printed and 0 is
                // returned, so callers treat it like an unknown name.
                tmp_moid = 0;
                writer.write("RDMCLI-MSG: "
                        + rb.getMessage("RDMCLI014E") + p );
            }
            break;
        }

        RdmDebug.exit("RdmCli.getMoidFromSystemName()");
        return tmp_moid;
    }

    /**
     * Find the toid of the task with the given title
     * @param tmpTitle
     * @return
     */
    public long getTaskToidFromTitle(String tmpTitle) {
        // Compares every task's title in the default locale exactly, case included, and returns
        // the first match's toid or 0. As a side effect it stores the task's ID string in sTaskID.
        RdmDebug.entry("RdmCli.getTaskToidFromTitle(" + tmpTitle + ')');
        long[] tmpToids = TWGTask.getAllTaskIdentifiers();
        long lToid = 0;
        TWGTask tmpTwgTask = null;
        for( int i=0; i<tmpToids.length; i++) {
            tmpTwgTask = TWGTask.getTask( (tmpToids[i]) );
            if( null == tmpTwgTask ) continue;
            if( tmpTwgTask.getTitle(Locale.getDefault()).equals(tmpTitle) ){
                lToid = tmpToids[i];
                this.sTaskID = tmpTwgTask.getID();
                break;
            }
        }
        RdmDebug.exit("RdmCli.getTaskToidFromTitle(" + lToid + ')');
        return lToid;
    }

    /**
     * @param tmpFName
     * @return
     * @throws Exception
     */
    private final String getKeyValueFileBuffer(String tmpFName) throws Exception{
        // Reads the whole file one character at a time. A missing or empty file prints RDMCLI205E,
        // while any other read error returns null with only a debug log.
        RdmDebug.entry("getKeyValueFileBuffer() file is " + tmpFName);
        BufferedReader br = null;
        StringBuffer tmp_SBBuffer = new StringBuffer();
        try{
            br = new BufferedReader( new FileReader(tmpFName));
            int ch = br.read();
            while( ch > -1 ){
                tmp_SBBuffer.append( (char)ch );
                ch = br.read();
            }
            br.close();
        }catch( FileNotFoundException fnfe ){
            RdmDebug.error("FileNotFoundException ", fnfe );
            out.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI205E") + tmpFName);
            return null;
        }catch( IOException ioe ){
            RdmDebug.error("IOException ", ioe );
            return null;
        }
        // An empty file is reported the same way as a missing one.
        if( tmp_SBBuffer.length() == 0 ){
            out.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI205E") + tmpFName);
            return null;
        }
        // The content is trimmed and must pass the same key=value check as an inline argument, so
        // line breaks inside a value stay part of that value.
        String tmp_Str = tmp_SBBuffer.toString().trim();
        String err = null;
        if( (err = checkInputOfKeyValue( tmp_Str )) != null){
            out.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI020E")
                       + " " + err + '\n');
            return null;
        }
        RdmDebug.exit("getKeyValueFileBuffer(OK)");
        return tmp_Str;
    }

    /**
     * Checks a comma separated key=value list
     * @param p
     * @return the last malformed entry, or null if all are valid
     */
    private final String checkInputOfKeyValue( String p ){
        // Each comma-separated entry must have exactly one '=' and a non-blank key; the value may
        // be empty. For "a=1,=2,b" both "=2" and "b" fail, and "b" is returned. An empty string
        // has no entries and returns null.
        String tmp_Err = null;
        StringTokenizer st = new StringTokenizer( p, "," );
        String tmp_KeyValue = null;
        while( st.hasMoreTokens() ){
            tmp_KeyValue = st.nextToken();
            if( tmp_KeyValue.indexOf( "=" ) == -1
                    || tmp_KeyValue.substring(0, tmp_KeyValue.indexOf("=")).trim().equals("")
                    || tmp_KeyValue.indexOf("=") != tmp_KeyValue.lastIndexOf("=")){
                tmp_Err = tmp_KeyValue;
            }
        }
        return tmp_Err;
    }

    /**
     * @param sFName
     * @return
     * @throws Exception
     */
    private final String getFileBuffer( String sFName ) throws Exception{
        // Same reading as getKeyValueFileBuffer but with no key=value check and no empty-file
        // error; an empty file returns "".
        RdmDebug.entry("getFileBuffer() file is " + sFName);
        BufferedReader br = null;
        StringBuffer tmp_SBBuffer = new StringBuffer();
        try{
            br = new BufferedReader( new FileReader(sFName));
            int ch = br.read();
            while( ch > -1 ){
                tmp_SBBuffer.append( (char)ch );
                ch = br.read();
            }
            br.close();
        }catch( FileNotFoundException fnfe ){
            RdmDebug.error("FileNotFoundException ", fnfe );
            out.write( "RDMCLI-MSG: " + rb.getMessage("RDMCLI205E") + sFName);
            return null;
        }catch( IOException ioe ){
            RdmDebug.error("IOException ", ioe );
            return null;
        }

        RdmDebug.debug("GetFileBuffer(" + sFName + ") contents: " + tmp_SBBuffer.toString().trim() );
        RdmDebug.exit("getFileBuffer(OK)");
        return tmp_SBBuffer.toString().trim();
    }

    /**
     * @param lToid
     * @return
     */
    private final boolean getTaskGeneralInfoByTaskToid( long lToid ){
        RdmDebug.entry("RdmCli.getTaskGeneralInfoByTaskToid()");
        // %1 is replaced with the toid, so toid 42 gives "... FROM taskGeneral WHERE toid = 42".
        String sQuery =
            "SELECT toid, templateId, taskDescription, bSkipSTCGrid, "
           + "taskIgnoreQFailure, bRunOnConfiguredSystems, LastUpdate, "
           + "ClientFailQDialogSetting, builtIn "
           + "FROM taskGeneral WHERE toid = %1";
        sQuery = RdmUtil.substituteSubstring( sQuery, "%1", String.valueOf( lToid ));
        // Each row is mapped into a TaskGeneralInfo, whose builtIn value the task commands check.
        ArrayList arrlTmp = queryTheDatabase(sQuery, "com.ibm.rdm.template.datacommon.TaskGeneralInfo");
        TaskGeneralInfo tgi = null;
        // Exactly one row must match. Zero rows, or more than one, return false and leave
        // taskGeneralInfo and lTemplateId unchanged.
        if( arrlTmp.size() == 1 ){
            tgi = (TaskGeneralInfo)arrlTmp.get(0);
            taskGeneralInfo = tgi;
            lTemplateId = tgi.getTemplateId();
            RdmDebug.exit("RdmCli.getTaskGeneralInfoByTaskToid()");
            return true;
        }

        RdmDebug.exit("RdmCli.getTaskGeneralInfoByTaskToid()");
        return false;
    }

    /**
     * get task general template id
     * @param lToid
     * @return
     */
    private final boolean getTaskGeneralFromTaskToid( long lToid ){
    	// Sets lTemplateId to the template of the first matching row, or to 0 when there is none,
    	// and returns true in both cases.
    	ArrayList arrlTmp = queryTheDatabase("SELECT TemplateId from TaskGeneral where Toid = " + lToid, "com.ibm.rdm.base.DbColumnReturnSingleLong");
    	DbColumnReturnSingleLong drsingle;
    	if(!arrlTmp.isEmpty())
    	{
    		drsingle = (DbColumnReturnSingleLong)arrlTmp.get(0);
    		lTemplateId = drsingle.getValue();
    	}
    	else
    		lTemplateId = 0;
    	return true;
    }

    /**
     * get task general template id
     * @param lToid
     * @return
     */
    private final long getTemplateIdFromTaskToid( long lToid ){
    	// Same lookup as getTaskGeneralFromTaskToid, but it also returns the id it stored in
    	// lTemplateId.
    	ArrayList arrlTmp = queryTheDatabase("SELECT TemplateId from TaskGeneral where Toid = " + lToid, "com.ibm.rdm.base.DbColumnReturnSingleLong");
    	DbColumnReturnSingleLong drsingle;
    	if(!arrlTmp.isEmpty())
    	{
    		drsingle = (DbColumnReturnSingleLong)arrlTmp.get(0);
    		lTemplateId = drsingle.getValue();
    	}
    	else
    		lTemplateId = 0;
    	return lTemplateId;
    }

    /**
     * @param names
     * @throws Exception
     */
    private final void doInputOnListOfMoids( String names ) throws Exception{
        // Double quotes become spaces and the whole string is trimmed; tokens are split on commas
        // but not trimmed one by one.
        Long tmp_Oid = null;
        names = names.replace( '"', ' ' );
        names = names.trim();
        StringTokenizer strToken = new StringTokenizer(names, ",");
        this.arrlMoids = new ArrayList();
        String tmp_sName = null;

        while( strToken.hasMoreTokens()){

            tmp_sName = strToken.nextToken();
            // "#17" adds id 17 directly, without checking that such a platform exists.
            if( tmp_sName.startsWith("#") ){
                tmp_Oid = new Long(tmp_sName.substring(1));
                arrlMoids.add(tmp_Oid);
                continue;
            }
            long lMoid = this.getMoidFromSystemName(tmp_sName, out);
            // An unresolved name sets sError to RDMCLI203E with that name, so only the last bad
            // name is reported, and it is left out of arrlMoids.
            if( lMoid == 0 ){
                sError = rb.getMessage("RDMCLI203E")
                    + tmp_sName + '\n';
                continue;
            }
            tmp_Oid = new Long(lMoid);
            this.arrlMoids.add(tmp_Oid);
        }
    }

    /**
     * @param p
     */
    private final void doInputOnTaskToid( String p ){
        // "#42" becomes " 42" after the replace, then "42" after trimming, and parses to 42. A
        // non-numeric value raises a NumberFormatException out of this method.
        this.lTaskToid = new Long(p.replace( '#', ' ' ).trim()).longValue();

        // The task is also its own copy source, which the task-based CliManager uses.
        this.lTaskCopyFromToid = lTaskToid;

        TWGTask tmpTask = TWGTask.getTask( lTaskToid );
        if( tmpTask != null ){
            // sTaskID receives the task's id string here, as the lookup by title does.
            this.sTaskID = tmpTask.getID();
            // A missing task, an empty id, or a general-info query that does not return exactly
            // one row each set RDMCLI201E with the toid.
            if( sTaskID == null || sTaskID.equals("")){
                this.sError = rb.getMessage("RDMCLI201E")
                   + String.valueOf( this.lTaskToid );
            }else{

                if(! getTaskGeneralInfoByTaskToid( this.lTaskToid ) ){

                    this.sError = rb.getMessage("RDMCLI201E")
                       + String.valueOf( this.lTaskToid );
                }
            }
        }else{
            this.sError = rb.getMessage("RDMCLI201E")
               + String.valueOf( this.lTaskToid );
        }
    }

    /**
     * @param p
     * @throws Exception
     */
    private final void doInputOnTaskName( String p ) throws Exception{
        RdmDebug.entry("doInputOnTaskName() taskName is" + p );
        // The title lookup also stores sTaskID; the source toid is set to the same value.
        this.lTaskToid = this.getTaskToidFromTitle(p);

        this.lTaskCopyFromToid = lTaskToid;

        // A title that matches no task, or a task with no single general-info row, sets RDMCLI202E
        // with the title.
        if( lTaskToid != 0 ){
            if(! getTaskGeneralInfoByTaskToid( lTaskToid )){
                this.sError = rb.getMessage("RDMCLI202E") + p;
            }
        }else{
            this.sError = rb.getMessage("RDMCLI202E") + p;
        }
        // The title is stored even on failure; the task-based CliManager receives it as the task
        // title.
        this.sTaskTitle = p;
        RdmDebug.exit("doInputOnTaskName(error string is " + sError );
    }
    /**
     * @param lTemplateId
     * @return
     */
    private final String findPackageNameFromTemplateId(long lTemplateId) {

        // Returns the package name of the first info entry with this template id, in upper case,
        // or null when none matches or the info list was never loaded.
        TemplateUtilInfo tmp_TemplateUtilInfo = null;
        String tmp_Return = null;
        if( arrlTemplateUtilInfo != null ){
            for( int i=0; i<arrlTemplateUtilInfo.size(); i++){
                tmp_TemplateUtilInfo = (TemplateUtilInfo)arrlTemplateUtilInfo.get(i);
                if( tmp_TemplateUtilInfo.getTemplateId() == lTemplateId ){
                    tmp_Return = tmp_TemplateUtilInfo.getPackageName().toUpperCase();
                    break;
                }
            }
        }
        return tmp_Return;
    }

    /**
     * @param tmp_Id
     * @return
     */
    private final TemplateUtilImplementor findOneUtilObject( long tmp_Id ){
        // Looks up the util object by template id and writes nothing when none matches; the caller
        // then gets null.
        TemplateUtilImplementor tmp_Impl = null;
        if( arrlTemplateUtilObject != null ){
           for( int i=0; i<arrlTemplateUtilObject.size(); i++ ) {
                TemplateUtilImplementor tmp_Candidate = (TemplateUtilImplementor)arrlTemplateUtilObject.get(i);
                if( tmp_Candidate.getTemplateId() == tmp_Id ){
                    tmp_Impl = tmp_Candidate;
                    break;
                }
           }
        }
        return tmp_Impl;
    }

    /**
     * @param tmp_Name
     * @return
     * @throws Exception
     */
    private final TemplateUtilImplementor findOneUtilObject( String tmp_Name ) throws Exception{
        // Maps a package name, ignoring case, to the first info entry with that name, then to the
        // util object with the same template id. If either step fails, RDMCLI016E is written.
        TemplateUtilImplementor tmp_Impl = null;
        if( (arrlTemplateUtilInfo != null)
                && (arrlTemplateUtilObject != null)) {
            TemplateUtilInfo tmp_Info = null;
            for( int i=0; i<arrlTemplateUtilInfo.size(); i++ ) {
                tmp_Info = (TemplateUtilInfo)arrlTemplateUtilInfo.get(i);
                if( tmp_Info.getPackageName().equalsIgnoreCase( tmp_Name )){

                    for( int k=0; k<arrlTemplateUtilObject.size(); k++ ) {
                        TemplateUtilImplementor tmp_Candidate = (TemplateUtilImplementor)arrlTemplateUtilObject.get(k);
                        if( tmp_Candidate.getTemplateId() == tmp_Info.getTemplateId()){
                            tmp_Impl = tmp_Candidate;
                            break;
                        }
                    }
                    break;
                }
            }
        }

        if( tmp_Impl == null ){
            out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI016E")
                + " " + tmp_Name + '\n');
        }
        return tmp_Impl;
    }

    /**
     * @param tUtilInfo
     * @return
     * @throws Exception
     */
    private final TemplateUtilInfo findOneUtilInfo( String tUtilInfo ) throws Exception{
        // Finds the info entry whose package name matches ignoring case and stores its template id
        // in lTemplateId. With no match RDMCLI016E is written and lTemplateId is left unchanged.
        TemplateUtilInfo tmp_Info = null;
        if( this.arrlTemplateUtilInfo != null ){
            for( int i=0; i<arrlTemplateUtilInfo.size(); i++) {
                TemplateUtilInfo tmp_Candidate = (TemplateUtilInfo)arrlTemplateUtilInfo.get(i);
                if( tmp_Candidate.getPackageName().equalsIgnoreCase( tUtilInfo )){
                    tmp_Info = tmp_Candidate;
                    break;
                }
            }
        }
        if( tmp_Info == null ){
            out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI016E")
                + " " + tUtilInfo + '\n');
            return null;
        }
        lTemplateId = tmp_Info.getTemplateId();
        return tmp_Info;
    }

    /**
     * @return
     */
    private final boolean getDirectorInventoryChoice(){
        // Creates rdmDataManager on first use and reloads arrayDirectorInv on every call; an empty
        // array returns false without any message.
        boolean bIsOk = false;
        if( rdmDataManager == null ){
             rdmDataManager = new RDMDataManager();
        }
        arrayDirectorInv = rdmDataManager.getDirectorInventoryChoice();

        if( arrayDirectorInv.length > 0 ) {
            bIsOk = true;
        }
        return bIsOk;
    }

    /**
     * @return
     * @throws Exception
     */
    private final boolean getAllTemplateUtilInfo() throws Exception{
        // Loaded once per instance; a list that is already non-empty is returned at once, so new
        // templates are not seen by this object.
        RdmDebug.entry("RdmCli.getTemplateUtilfInfo()");
        boolean bIsOk = true;

        if( arrlTemplateUtilInfo != null
            && arrlTemplateUtilInfo.size() > 0 ) return bIsOk;

        // Each row supplies the id, package name and template name that the finders and usage
        // printers rely on.
        String query = " SELECT "
                   + "   Template.TemplateId, "
                   + "   Template.packageName, "
                   + "   Template.TemplateName "
                   + " FROM Template ";
        ArrayList arrlTmp = queryTheDatabase(query, "com.ibm.rdm.template.datacommon.TemplateUtilInfo");


        // No template rows prints RDMCLI018E, and the caller returns 5.
        if( arrlTmp == null || arrlTmp.isEmpty() ){
            bIsOk = false;
            out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI018E"));
        }else{
            this.arrlTemplateUtilInfo = arrlTmp;
        }
        RdmDebug.exit("RdmCli.getTemplateUtilfInfo()");
        return bIsOk;
    }

    /**
     * @return
     * @throws Exception
     */
    private final boolean getAllTemplateUtilObject() throws Exception{
        // Also cached once it is non-empty; an empty result prints RDMCLI018E and leaves the field
        // unset.
        boolean bIsOk = true;
        if( arrlTemplateUtilObject != null
            && arrlTemplateUtilObject.size() > 0 ) return bIsOk;

        if(rdmDataManager == null){
            rdmDataManager = new RDMDataManager();
        }
        ArrayList tmpArr = rdmDataManager.getAllTemplateUtilObjFromDb();

        if (tmpArr.size() <= 0) {
            out.write("RDMCLI-MSG: " + rb.getMessage("RDMCLI018E"));
            bIsOk = false;
        } else {
            this.arrlTemplateUtilObject = tmpArr;
        }

        return bIsOk;
    }

    /**
     * @return
     * @throws Exception
     */
    private final CliManager getCliManager( long lTemplateId, long lTaskCopyFromToid, long lTaskToid, String tmpTitle ) throws Exception{
        // An existing ctm is returned whatever the arguments, so the doInit at the start of each
        // command is what makes a new manager. Within one command, the usage helpers and the
        // process methods share that one instance.
        RdmDebug.entry("RdmCli.getCliManager()");
        if( ctm != null ) return ctm;


        // sPackageName is filled only once per command and holds the package in upper case.
        if( sPackageName == null ){
            this.sPackageName = findPackageNameFromTemplateId(lTemplateId);
        }

        TemplateUtilImplementor iOSImpl = findOneUtilObject( lTemplateId );

        if( iOSImpl != null ){
            // prepareDataManagerObject is called right after construction, before any caller uses
            // the manager.
            ctm = new CliManager(iAction, lTemplateId, lTaskCopyFromToid, lTaskToid, iOSImpl, sPackageName, tmpTitle);
            ctm.prepareDataManagerObject();
        }
        else{
            ctm = null;
        }
        RdmDebug.exit("RdmCli.getCliManager()");
        return ctm;
    }

    /**
     * @return
     * @throws Exception
     */
    private final CliManager getCliManager( String templateName ) throws Exception{
        // Same caching as the other overload. Here the package name is passed as the user typed
        // it, with target toid 0 and the current copy-source toid and title.
        RdmDebug.entry("RdmCli.getCliManager()");
        if( ctm != null ) return ctm;
        TemplateUtilImplementor iOSImpl = findOneUtilObject( templateName );
        TemplateUtilInfo tmp_Any = findOneUtilInfo(templateName);
        // Both the util object and the info entry must exist. An unknown name leads to RDMCLI016E
        // messages from the finders and a null manager.
        if( tmp_Any != null && iOSImpl != null){
            ctm = new CliManager(iAction, tmp_Any.getTemplateId(), this.lTaskCopyFromToid, 0L, iOSImpl, templateName, sTaskTitle);
            ctm.prepareDataManagerObject();
        }
        else{
            ctm = null;
        }
        RdmDebug.exit("RdmCli.getCliManager()");
        return ctm;
    }

    /**
     * Send command to RDMSystemEngine and wait for a return
     * @param cmd
     * @return boolean true if the command was sent successfully
     */
    public boolean syncSend(Command cmd)
    {
        // Sends through the RDM server's service node and waits for the reply, with a timeout of
        // 240000 ms, which is four minutes.
        boolean bReturn = false;
        ServiceNode sn	= RDMServer.getServiceNode();
        // instanceof is false only for a null cmd, which returns false without sending anything.
        if (cmd instanceof Command) {
            cmd.SetTimeOut(240000);

            try {
                // true only when SendCommand reports success; each listed exception is logged and
                // gives false. Callers read ReturnCode afterwards.
                if(!sn.SendCommand(cmd))
                    RdmDebug.error("syncSend Command failed.");
                else
                    bReturn = true;
            } catch (ServiceNodeClosedException e) {
                RdmDebug.error("ServiceNodeClosedException: "+e.getMessage());
            } catch (InterruptedException e) {
                RdmDebug.error("InterruptedException: "+e.getMessage());
            } catch (ServiceNodeException e) {
                RdmDebug.error("ServiceNodeException: "+e.getMessage());
            }
        }
        return bReturn;
    }
    /**
     * @param p
     * @param objectType
     * @return
     */
    private final ArrayList queryTheDatabase(String p,
        String objectType){

        // objectType is the fully qualified class name of the row type. A null or empty query or
        // type gives an empty list, and the result is never null.
        ArrayList tmp_Result = null;
        if(  p != null && !p.equals("")
                && objectType != null && !objectType.equals("") ) {

            RunDbAction rda = new RunDbAction();
            tmp_Result = rda.queryDb( p, objectType );
            // Each query opens and closes its own connection.
            rda.closeConnection();
            rda = null;
        }
        if (tmp_Result == null)
            tmp_Result = new ArrayList();

        return tmp_Result;
    }

    /**
     * @param p
     */
    private final void updateTheDatabase(String p) {
        // Runs one update statement on its own connection; an empty or null statement is skipped,
        // and nothing reports whether any row changed.
        if( p != null && !p.equals("") ){

            RunDbAction rda = new RunDbAction();
            rda.updateDb( p );
            rda.closeConnection();
            rda = null;
        }
    }

    /**
     * Read an input parameter from a command
     * @param command
     * @param iIndex
     * @return
     */
    private final Object getCommandInputParameter(Command command, int iIndex)
    {
        // Deserializes input parameter iIndex; a stream or class-loading error is logged and
        // returns null.
        Object obj = null;

        try {
            obj = command.GetObjectFromInputParm(iIndex);
        } catch (ObjectStreamException e) {
            RdmDebug.error("ObjectStreamException "+e.getMessage());
        }catch (ClassNotFoundException e) {
            RdmDebug.error("ClassNotFoundException "+e.getMessage());
        }
        return obj;
    }

    /**
     * Read an output parameter from a command
     * @param command
     * @param iIndex
     * @return
     */
    private final Object getCommandOutputParameter(Command command, int iIndex)
    {
        // Output parameter iIndex is deserialized the same way; delrdmimage and processDelRdmTask
        // cast the result, and a null from a failed read reaches those casts.
        Object obj = null;

        try {
            obj = command.GetObjectFromOutputParm(iIndex);
        } catch (ObjectStreamException e) {
            RdmDebug.error("ObjectStreamException "+e.getMessage());
        }catch (ClassNotFoundException e) {
            RdmDebug.error("ClassNotFoundException "+e.getMessage());
        }
        return obj;
    }
    /**
     * Add a output parameter to a command
     * @param command
     * @param obj
     * @return
     */
    private final boolean setCommandOutputParameter(Command command, Object obj)
    {
        // Adds obj as the next output parameter; a non-serializable object is logged and returns
        // false.
        boolean bSet = false;
        try {
            command.AddObjectAsOutputParm(obj);
            bSet = true;
        } catch (NotSerializableException e) {
            RdmDebug.error("NotSerializableException "+e.getMessage());
        }
        return bSet;
    }

    /**
     * Add an input parameter to a command
     * @param command
     * @param obj
     * @return
     */
    private final boolean setCommandInputParameter(Command command, Object obj)
    {
        // Parameters are indexed in the order they are added, so the receiver reads them in the
        // same order as these calls.
        boolean bSet = false;
        try {
            command.AddObjectAsInputParm(obj);
            bSet = true;
        } catch (NotSerializableException e) {
            RdmDebug.error("NotSerializableException "+e.getMessage());
        }
        return bSet;
    }

    /**
     * initialize the variables when CLI started
     */
    private final void initialize(){
        // Loads the CLI message bundle for the default locale and casts it to RDMResourceBundle;
        // every message in this class comes from rb.
        rb = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.cli.nls.CliNLS");
        sDelimiter = null;
        // "\r\n" separates listed items in lsrdmtask and lsrdmimage.
        CLI_DELIMITER = "\r\n";
        bMoreThanOne = false;


        sPackageName = null;
        ctm = null;
        rdmDataManager = null;

        arrlTemplateUtilInfo = null;
        arrlTemplateUtilObject = null;
        arrayDirectorInv = null;
        lMoid = 0;
        lTaskToid = 0;
        lTaskCopyFromToid = 0;
        this.sTaskID = null;
        this.sTaskTitle = null;
        lTemplateId = 0;
        this.taskGeneralInfo = null;
        sError = null;
        this.locale = null;
        out = null;
        this.arrlMoids = null;
    }

    /**
     * constructor of this class. Will do initialize, IMEX_TASK = 2, IMEX_IMAGE = 1
     * and create rdmDataManager object.
     */
    public RdmCli(){
    	// initialize runs first so that rb is ready. The final IMEX constants must be assigned
    	// here, exactly once, because they are blank finals. rdmDataManager is then created, after
    	// initialize has set it to null.
    	initialize();
    	IMEX_TASK = 2;
    	IMEX_IMAGE = 1;
        rdmDataManager = new RDMDataManager();
    }
}
