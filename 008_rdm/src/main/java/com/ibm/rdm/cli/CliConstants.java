/*
 * Collects shared constants for the command line interface. By extending RDMConstants and
 * TaskCommonConstants, it also makes their constants available through this one interface to any
 * class that implements it. The values are a bundle name, row class names, a message prefix, and
 * key or text fragments for task, image and user-parameter settings.
 */
package com.ibm.rdm.cli;

import com.ibm.rdm.template.base.RDMConstants;
import com.ibm.rdm.template.base.TaskCommonConstants;

public interface CliConstants extends RDMConstants, TaskCommonConstants {

	   public 	static	final	String	CLI_BUNDLE					= "com.ibm.rdm.cli.nls.CliNLS";   
	   /**
	    * Fully qualified row class names, in the same form that XMLConfiguration passes to queryDb
	    * as its second argument for its six-string row class.
	    */
	   public 	static	final	String ONE_LONG                  = "com.ibm.rdm.base.DbColumnReturnSingleLong";
	   public 	static	final	String ONE_STRING                = "com.ibm.rdm.base.DbColumnReturnSingleString";
	   public 	static	final	String TWO_LONGS                 = "com.ibm.rdm.base.DbColumnReturnTwoLongs";
	   public 	static	final	String TWO_STRINGS               = "com.ibm.rdm.base.DbColumnReturnTwoStrings";
	   public 	static	final	String TWO_STRINGS_ONE_LONG      = "com.ibm.rdm.base.DbColumnReturnTwoStringsOneLong";
	   public 	static	final	String RDMCLIMSG                = "RDMCLI-MSG: ";
	   public 	static	final	String TXT_TEMPLATEDEFAULT	    = "templateDefault";
	   public 	static	final	String TXT_ADD	    			= "add";
	   public 	static	final	String TXT_REMOVE	    		= "remove";
	   /**
	    * KEY_NIC ends with an underscore and KEY_DISKPARTITION starts with one, so each reads as a
	    * fragment to join with other text rather than as a whole key.
	    */
	   public    static  final  String KEY_NIC                  = "ConfigureNic_";
	   public    static  final  String KEY_DISKPARTITION        = "_DiskPartition"; 
	   public    static  final  String KEY_PRQPARTITION        = "PowerRestore";
	   public    static  final  String TXT_FIX                  = "Fix"; 
	   public    static  final  String TXT_ALL                  = "All"; 
	   public    static  final  String TXT_PCT                  = "Pct";
	   public    static  final  String KEY_OTHERIMAGE           = "OtherImage";
	   /**
	    * Built from the pieces above, giving OtherImage_add and OtherImage_remove.
	    */
	   public    static  final  String KEY_OTHERIMAGE_ADD       = KEY_OTHERIMAGE+"_"+TXT_ADD;
	   public    static  final  String KEY_OTHERIMAGE_REMOVE    = KEY_OTHERIMAGE+"_"+TXT_REMOVE;
	   
	   /**
	    * These six names are the same keys that the MKRDMUSERPARM_USAGE_KEYS help text in CliNLS
	    * lists, from UserParmName to DirectorQuery; renaming one on either side leaves the help
	    * and the key out of step.
	    */
	   public    static  final  String KEY_USERPARAM_NAME            = "UserParmName"; 
	   public    static  final  String KEY_USERPARAM_DATATYPE        = "DataType"; 
	   public    static  final  String KEY_USERPARAM_DEFAULTVALUE    = "DefaultValue";
	   public    static  final  String KEY_USERPARAM_DESCRIPTION     = "Description";
	   public    static  final  String KEY_USERPARAM_STCCONFIGURE    = "StcConfigure";
	   public    static  final  String KEY_USERPARAM_DIRECTORQUERY   = "DirectorQuery";
	   
	   /**
	    * Two distinct int codes, one for adding and one for deleting a user parameter.
	    */
	   public    static  final int ADD_USERPARAM  = 90;
	   public    static  final int DEL_USERPARAM  = 91;
	   
	   public    static  final String KEY_COMMANDLIST    = "CommandList";
	   
}
