package com.ibm.rdm.cli.nls;

import com.ibm.rdm.template.base.RDMResourceBundle;

/**
 * This class loads and stores the National Language Support messages.
 */
public class CliNLS extends RDMResourceBundle {

    /**
     * Key-to-text table with one two-element row per entry, the key string first and the message
     * second; the constructor assigns it through initContents.
     */
    private Object[][] oContents;

	/**
	 * Returns the field itself rather than a copy. Any change a caller makes to a row is therefore
	 * seen by later reads on this same instance, while a new CliNLS rebuilds the original texts.
	 */
	public Object[][] getContents() {
        return oContents;
    }

    /**
     * Names the base bundle as parent by its fully qualified class name. This is the same form
     * that CLI_BUNDLE in CliConstants uses to name this class, so the string must match that
     * class's package and name exactly.
     */
    public String getParentBundleName() {
        return "com.ibm.rdm.template.base.nls.BaseNLS"; 
	}

    private final void initContents() {
        // Inside the literals, \n ends a printed line and \t aligns the key column of
        // MKRDMTASK_GENERAL_USAGE and MKRDMUSERPARM_USAGE_KEYS. \" prints a double quote and \\
        // prints one backslash, so "c:\\temp" in a usage text prints as c:\temp. Most usage texts
        // end in two newlines, leaving a blank line after them. Many error texts, such as
        // RDMCLI202E, end in a colon and space and read as a prefix to a value, for example Cannot
        // find taskName: followed by the name.
        oContents = new Object[][]
		{
		    
		    {"RDMCLI_CMD", "This is the RDM Command Line Interface (CLI)\n"},
		    {"RDMCLI_BUNDLE_LIST", "Listed below are the available commands:\n"},
		    {"CHRDMSCAN_USAGE","chrdmscan [-h | -? | --help]\nchrdmscan <off | on>\nExample: chrdmscan off  - Turns off automatic scanning of new pxe clients.\n\n"},
		    {"MKRDMPMO_USAGE","mkrdmpmo [-h | -?] [-u <uuid>] [-n <\"systemname\">] mac1,mac2,...\nmkrdmpmo [--help] [--uuid <uuid>] [--name <\"systemname\">] mac1,mac2,...\nmkrdmpmo [-h | -?] [-d <\"delimiter\">] -f <\"filepath\">\nmkrdmpmo [--help] [--delimiter <\"delimiter\">] --filename <\"filepath\">\n\nEach MAC length must be 12, and the UUID length must be 32\nYou can only make one PMO at a time unless you use -f.  You can specify \nmultiple MAC addresses if the system contains multiple network cards. \nIf no uuid or systemname is specified, the first mac will be used \nto generate those attributes.\nThe format of the file for -f must be:\n-u <uuid> -n <\"systemname\"> mac1\nOne line for each system. \nAll fields in the file must exist or the command will fail.\nYou can use null for uuid or systemname:\n-u null -n \"null\" 01234567ABCD\n\n"},
		    {"DELRDMPMO_USAGE","delrdmpmo [-h | -? | --help] [-f \"filepath\" | \"#moid1,#moid2,The Name1\"]\n\n"},
		    {"STOPRDMTASK_USAGE","stoprdmtask [-h | -?] [-f \"filepath\" | -t \"The Task Name\" | \"#moid1,#moid2,The Name1\"]\nstoprdmtask [--help] [--filename \"filepath\" | --taskname \"The Task Name\" | \"#moid1,#moid2,The Name1\"]\nThe -f option only accepts moids and systemnames, not task names.\n\n"},
		    {"EXPORTRDMIMAGE_USAGE","exportrdmimage <-h | -? | --help>\nexportrdmimage <\"imageName\"> <\"XMLname\"> <\"destinationPath\">\nExample: exportrdmimage \"my Image\" \"myXML\" \"c:\\temp\"\n\n"},
		    {"IMPORTRDMIMAGE_USAGE","importrdmimage <-h | -? | --help>\nimportrdmimage <\"XMLFullPath\"> [-c | --change <\"old=originalImageName, new=newImageName\">]\nExample: importrdmimage \"c:\\temp\\myXML\" -c \"old=my Image, new=my new image\"\n\n"},
		    {"EXPORTRDMTASK_USAGE","exportrdmtask <-h | -? | --help>\nexportrdmtask <\"taskName\"> <\"XMLname\"> <\"destinationPath\">\nExample: exportrdmtask \"my task\" \"myXML\" \"c:\\temp\"\n\n"},
		    {"IMPORTRDMTASK_USAGE","importrdmtask <-h | -? | --help>\nimportrdmtask <\"XMLFullPath\"> [-c | --change <\"old=originalTaskName, new=newTaskName\">]\nExample: importrdmtask \"c:\\temp\\myXML\" -c \"old=my task, new=my new taskname\"\n\n"},
		    {"LSRDMIMAGE_USAGE","lsrdmimage\nlsrdmimage <-h | -? --help>\nlsrdmimage <-t | --template templateChoice> [-d | --delimiter \"delimiter\"]\n\n"},
		    {"DELRDMIMAGE_USAGE","delrdmimage <-h | -? | --help>\ndelrdmimage <\"image name1,image name2...\">\n\n"},
		    {"DELRDMTASK_USAGE","delrdmtask <-h | -? | --help>\ndelrdmtask <\"TaskName\" | #Toid>\n\n"},
            {"LSRDMTASK_USAGE","lsrdmtask\nlsrdmtask <-h | -? | --help>\nlsrdmtask <-t | --template templateChoice> [-d | --delimiter \"delimiter\"]\n\n"},
		    {"CHRDMTASK_USAGE","chrdmtask <-? | -h | --help>\nchrdmtask <\"TaskName\" | #Toid> <-f \"filename\" | \"key1=value1,...\">\nchrdmtask <-t | --template templateChoice> <-? | -h | --help>\nGeneral help: chrdmtask -?\nTemplate help: chrdmtask <-t | --template templateChoice> -?\nYou can only supply one TaskName or one TaskToid.\n\n"},
		    {"CPRDMTASK_USAGE","cprdmtask <-? | -h | --help>\ncprdmtask <\"CopyFromTaskName\" | #CopyFromTaskToid> <-f \"filename\" | \"key1=value1,...\">\ncprdmtask <-t | --template templateChoice> <-? | -h | --help>\nGeneral help: cprdmtask -?\nTemplate help: cprdmtask <-t | --template templateChoice> -?\nYou can only supply one CopyFromTaskName or one CopyFromTaskToid.\n\n"},
		    {"MKRDMTASK_USAGE","mkrdmtask <-? | -h | --help>\nmkrdmtask <-t | --template templateChoice> <-? | -h | --help>\nmkrdmtask <-t | --template templateChoice> <-f \"filename\" | \"key1=value1,...\">\nGeneral help: mkrdmtask -?\nTemplate help: mkrdmtask <-t | --template templateChoice> -?\nYou must supply the minimum key of TaskName that is unique in RDM.\n\n"},	    
            {"MKRDMTASK_TEMPLATE_USAGE", "mkrdmtask <-t | --template templateChoice> <-f \"pathfile\" | \"key1=value1,key2=value2,...\">\n\n"},	    
		    {"RULE_RDMTASK_TEMPLATE_USAGE","The key=value group must be enclosed in double quotes on the command line.\nDo not quote the key=value group inside of a file when using -f.\nEach key=value must be separated by a comma.\n\n"},
		    {"MKRDMTASK_GENERAL_USAGE","\n\nTaskName\t\t1-64 Characters.\n\t\t\tExample: TaskName=My Task Name\n\nTaskDescription\t\t0-255 Characters.\n\t\t\tExample: TaskDescription=My special task - created 03/22/2003\n\nIgnoreQFails\t\tIgnore failure in systems qualification.  0 = False, 1 = True\n\t\t\tExample: IgnoreQFails=1   The default is 0\n\nRunOnConfigured\t\tRun only on preconfigured systems.  0 = False, 1 = True\n\t\t\tExample: RunOnConfigured=1   The default is 0"},
		    {"MKRDMTASK_USERPARM_USAGE","\n\nA task can be configured to select or remove user parameter. The template\nuser parameters can be created and deleted using CLI command mkrdmuserparm, delrdmuserparm.\n\nMyUserParmName\t\tTo configure task with user parameter \"myUserParmName\".\n\t\t\tExample: DeployClient=marketing  Select user parameter DeployClient and assign marketing value to it.\n\t\t\tExample: DeployClient=  Select user parameter DeployClient and assign empty value to it.\n\t\t\tExample: DeployClient=remove   Remove user parameter DeployClient from the task.\n\n"},
		    {"TEMPLATE_CHOICE_USAGE","Template choices:\n"},
		    {"CHRDMTASK_TEMPLATE_USAGE","chrdmtask <\"TaskName\" | #Toid> <-f \"pathfile\" | \"key1=value1,key2=The Value2,...\"]\n\nSee mkrdmtask <-t | --template templateChoice> -? for a list of keys for key=value.\nYou can only supply one TaskName or one TaskToid.\n"},
		    {"CPRDMTASK_TEMPLATE_USAGE","cprdmtask <\"CopyFromTaskName\" | #CopyFromTaskToid> <-f \"pathfile\" | \"key1=value1,key2=The Value2,...\"]\n\nSee mkrdmtask <-t | --template templateChoice> -? for a list of keys for key=value.\nYou can only supply one CopyFromTaskName or one CopyFromTaskToid.\n"},
		    {"CHRDMSTC_USAGE","chrdmstc <-? | -h | --help>\nchrdmstc <\"TaskName\" | #Toid> <\"SystemName\" | #Moid> <-f \"filename\" | \"key1=value1,...\"]\nchrdmstc <-t  |--template templateChoice> <-? | -h | --help>\nGeneral help: chrdmstc -?\nTemplate help: chrdmstc <-t templateChoice> -?\nYou can only supply one TaskName or one TaskToid.\nYou can only supply one SystemName or one SystemMoid.\n\n"},
		    {"CHRDMSTC_TEMPLATE_USAGE", "chrdmstc <\"TaskName\" | #Toid> <\"SystemName\" | #Moid] <-f \"pathfile\" | \"key1=value1,key2=value2,...\"]\n\nYou can only supply one TaskName or one TaskToid.\nYou can only supply one SystemName or one SystemMoid.\n"},
            {"CHRDMSTC_PARAMLIST_USAGE", "The parameters that can be configured for systems in this template:\n"},
		    {"CHRDMSTC_USAGE_OSTYPE_CHOICE", "\n\nThe available operating systems for the template:\n"},
		    {"MKRDMUSERPARM_USAGE","mkrdmuserparm <-? | -h | --help>\nmkrdmuserparm <-t | --template templateChoice> <-? | -h | --help>\nmkrdmuserparm <-t | --template templateChoice> <-f \"filename\" | \"key1=value1,...\">\nYou must supply the minimum key of UserParmName with a unique value for the template.\n\n"},
		    {"MKRDMUSERPARM_USAGE_DATATYPE_CHOICE", "The dataType choices:\n"},
		    {"MKRDMUSERPARM_USAGE_DIRECTINV_CHOICE", "The DirectorQuery choices:\n"},
		    {"MKRDMUSERPARM_USAGE_KEYS","\n\nThe keys to make user parameters are:\n\n\nUserParmName\t1-64 Characters of alphanumeric text from the ranges 0 to 9, a to z, A to Z.\n\t\tExample: UserParmName=ClientType\n\nDescription\t0-255 Characters.\n\t\tExample: Description=Custom parameter for marketing clients.\n\nDataType\tSelect the appropriate type of the data. Choices listed below.\n\t\tExample: DataType=String   The default is String\n\nDefaultValue\t0-255 Characters depending on the DataType.\n\t\tExample: DefaultValue=Marketing   The default is empty.\n\nStcConfigure\tValue can be modified per client. 0:false:no, 1:true:yes\n\t\tExample: StcConfigure=yes\n\nDirectorQuery\tSelect the appropriate item to query from Director database.\n\t\tExample: DirectorQuery=SystemSerial\n\n"},
		    {"DELRDMUSERPARM_USAGE","delrdmuserparm <-? | -h | --help>\ndelrdmuserparm <-t | --template templateChoice> <-? | -h | --help>\ndelrdmuserparm <-t | --template templateChoice> <UserParmNameToDelete >\nYou must supply the templateChoice and its user parm name to delete.\n\n"},
		    {"USERPARAM_LIST_USAGE", "\nThe user parameters available for this template:\n"},
		    
        { "RDMCLI201E", "Cannot find taskToid: "},
		{ "RDMCLI202E", "Cannot find taskName: "},
		{ "RDMCLI203E", "Cannot find systemName: "},
		{ "RDMCLI205E", "Cannot find file or file is empty: "},
		{ "RDMCLI206E", "This is RDM builtin task. Cannot be deleted."},
		{ "RDMCLI207E", "This is RDM builtin task. Cannot be editted."},
		{ "RDMCLI208E", "NIC number is not valid: "},
		{ "RDMCLI209E", "Disk number is not valid: "},
		{ "RDMCLI210E", "Partition number is not valid: "},
		{ "RDMCLI211E", "Invalid Disk Partition Information: "},
		{ "RDMCLI212E", "The required parameter not defined: "},
		{ "RDMCLI213E", "Validate fail on this parameter: "},
	
		{ "RDMCLI214E", "Required TaskName key not defined or invalid. "},
		{ "RDMCLI215E", "This key is not matching: "},
		{ "RDMCLI216E", "Fail reading commandList file: "},
		{ "RDMCLI217E", "The IP value is invalid for this parameter: "},
		{ "RDMCLI220E", "chrdmstc - No configurable client parameter for this task."},
		{ "RDMCLI221E", "chrdmstc - JobConfig contains no clientMachine object"},
		{ "RDMCLI222E", "chrdmstc - Key is valid but fail to process it; Need software update: "},
		{ "RDMCLI223E", "chrdmstc - This key is not matching or is not modifiable for system: "},
		{ "RDMCLI230E", "Cannot create user parameter. User parameter name already exists."},
		{ "RDMCLI231E", "Cannot find the user parameter."},
		{ "RDMCLI232E", "Required UserParmName key and value not defined."},
		{ "RDMCLI233E", "Required DirectorQuery key and value not defined or invalid."},
		{ "RDMCLI240E", "No one Nic configuration."},
		{ "RDMCLI241E", "Invalid Nic configuration."},
		{ "RDMCLI242E", "No Nic #1 configuration."},
		{ "RDMCLI250E", "Fail to select image. No such image exists: "},
		{ "RDMCLI251E", "No OS image selected."},
		{ "RDMCLI252E", "Define OS image twice."},
		{ "RDMCLI253E", "SP not compatible for the os."},
		{ "RDMCLI254E", "Define SP image twice."},
		{ "RDMCLI255E", "Define wallpp image twice."},
		{ "RDMCLI256E", "Define SMA image twice."},
		{ "RDMCLI257E", "Define SDA image twice."},
		{ "RDMCLI260E", "No disk configuration."},
		{ "RDMCLI261E", "Invalid disk and partition configuration."},
		{ "RDMCLI262E", "Bad order of Disk Partition configuration."},
		{ "RDMCLI263E", "More than one available Size defined for same disk."},
		{ "RDMCLI264E", "More than one Partition num defined for same disk orpartition num is skipped for the disk."},

		{ "RDMCLI002E", "Unknown Template: "},
		{ "RDMCLI003E", "Missing Required Key: "},
		{ "RDMCLI004E", "Task Name Not Unique: "},
		{ "RDMCLI005E", "Unknown Value: "},
		{ "RDMCLI006E", "Cannot Find The Command List For: "},
		{ "RDMCLI007E", "Cannot Find The Template: "},
		{ "RDMCLI008E", "Cannot Create PMO For: "},
		{ "RDMCLI009E", "Cannot Delete PMO For: "},
		{ "RDMCLI010E", "\nInvalid MAC: "},
		{ "RDMCLI011E", "\nInvalid UUID: "},
		{ "RDMCLI012E", "This MAC is already being used by system: "},
		{ "RDMCLI013E", "Wrong number of arguments for -f option.  Each line in the file must have 5 arguments.  1=-u 2=<uuid> 3=-n 4=<systemname> 5=<mac1,mac2,...>"},
		{ "RDMCLI014E", "\nUnable to get MOID for: "},
		{ "RDMCLI015E", "Unable to stop task for: "},
		{ "RDMCLI017E", "Cannot find image: "}, 
		{ "RDMCLI019E", "Could not find TaskDataManager:"},
		{ "RDMCLI021E", "Director Database Returned null, exiting."},
		{ "RDMCLI022E", "RDM Database Returned null, exiting."},
		{ "RDMCLI023E", "Unable to prepare data info."},
		{ "RDMCLI024E", "WallppImage not validated!"},
		{ "RDMCLI026E", "TaskName didn't validate."},
		{ "RDMCLI027E", "TaskDescription didn't validate."},
		{ "RDMCLI042E", "Developer needs to implement this method in the proper xxxxxDataManager class: "},
		{ "RDMCLI046E", "Invalid Director Inventory choice."},
		{ "RDMCLI049E", "No task found for editing: "},

		{"RDMCLI000I", "There are no image to list."},
		{"RDMCLI001I", "There are no task to list."},
		{"RDMCLI000W", "Could not delete image: "},
		{"RDMCLI016E", "Unknown templateChoice: "},
		{ "RDMCLI018E", "Database Error finding Template table.\n" },
		{"RDMCLI020E", "Command argument contains invalid format of key/value: "},
		{"RDMCLI028E", "No valid key/value to process.\n"},
		{"RDMCLI029E", "Command syntax error.\n"},
		{ "RDMCLI099E", "Currently this command has not been implemented for this template.\n" }

	    }; // contents
    } // initContents


    /**
     * Builds the table as soon as an instance exists, so getContents on any fully constructed
     * CliNLS returns the filled table.
     */
    public CliNLS() {
        // Two texts in the table describe the same file format and must agree. MKRDMPMO_USAGE
        // gives each -f line as -u <uuid> -n <"systemname"> mac1, and RDMCLI013E counts that as
        // five arguments. For example, -u null -n "null" 01234567ABCD gives -u, null, -n, "null"
        // and the MAC list. Texts ending in a colon and newline, such as TEMPLATE_CHOICE_USAGE and
        // MKRDMUSERPARM_USAGE_DATATYPE_CHOICE, read as headings for a list that is printed after
        // them.
        initContents();
    } // constructor

}
