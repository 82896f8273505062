package com.ibm.rdm.template.base;

import com.ibm.rdm.InvalidIpException;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.lni.LniDiskList;

/**
 * Handle validating inputs from clients.
 */
public class ParamValidator implements RDMConstants {     
    /**
     * Created eagerly when the class loads, so every getInstance() call returns this same object.
     */
    private static ParamValidator instance = new ParamValidator();

    public static final int MAX_LEN_DEFAULT
            = 255;

    //constants for LNI
    public static final String VALID_CHARS_FOR_LNI_COMPUTER_NAME
            = new String("abcdefghijklmnopqrstuvwxyz" + "0123456789" + "-");
    public static final int MAX_LEN_LNI_COMPUTER_NAME
            = 64;

    //constants for task name
    public static final int MAX_LEN_TASKNAME
            = 64;
    public static final String INVALID_CHARS_TASKNAME
            = new String("");

    public static final int MAX_LEN_DESCRIPTION
            = 255;

    //constants for MS computer names
    public static final int MAX_LEN_MS_COMPUTERNAME
            = 15;

    public static final int MIN_LEN_MS_COMPUTERNAME
            = 1;

    public static final String INVALID_CHARS_MS_COMPUTERNAME
            = new String("`~!@#$%^&*()=+[]{}\\|;:'\",<>/?. ");

    public static final String INVALID_CHARS_MS_COMPUTERNAME_FOR_SQL
            = new String("`~!@#$%^&*()=+[]{}\\|;:''\",<>/?. ");

    //constants for MS workgroup names
    public static final int MAX_LEN_MS_WORKGROUPNAME
            = 15;

    public static final int MIN_LEN_MS_WORKGROUPNAME
            = 1;

    public static final String INVALID_CHARS_MS_WORKGROUPNAME
            = new String("*=+[]\\|;:\",<>/?_");

    //constants for MS domain names
    public static final int MAX_LEN_MS_DOMAINNAME
            = 155;

    public static final int MIN_LEN_MS_DOMAINNAME
            = 1;

    public static final String INVALID_CHARS_MS_DOMAINNAME
            = new String("*=+\\|;:\",<>?");

    //constants for MS Administrator account names
    public static final int MAX_LEN_MS_ACCOUNTUSERNAME
            = 20;

    public static final int MIN_LEN_MS_ACCOUNTUSERNAME
            = 1;

    public static final String INVALID_CHARS_MS_ACCOUNTUSERNAME
            = new String("\",/\\[]:|<>+=;?*@");

    //constants for MS Administrator account passwords
    public static final int MAX_LEN_MS_ACCOUNTPASSWORD
            = 255;

    public static final int MIN_LEN_MS_ACCOUNTPASSWORD
            = 0;

    public static final String INVALID_CHARS_MS_ACCOUNTPASSWORD
            = new String("");

    public static final String INVALID_WINDOWS_NAME_AND_ORG_CHAR
            = "\"";

    //reserved characters for filenames
    public static final String INVALID_WINDOWS_FILENAME
            = new String("\\*/?:\"<>|");

    public static final int MAX_LEN_MS_FILENAME
            = 255;

    //constants for MS partition disk number and partition size
    public static final int MIN_MS_PARTITIONDISKNUM
            = 1;

    public static final int MAX_MS_PARTITIONDISKNUM
            = 99999;

    public static final int MIN_MB_DISK1PARTITION1SIZE
            = 4000;

    public static final int MIN_MB_PARTITIONSIZE
            = 1;

    public static final int MAX_MB_PARTITIONSIZE
            = 2147483647;

    public static final String VALID_CHARS_USER_PARAM_VALUE_DATA_TYPE_INT
            = new String("0123456789");

    public static final String VALID_CHARS_USER_PARAM_VALUE_DATA_TYPE_ALPHANUM
            = new String("abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789");


    public static final int ERROR_USERPARAM_NAME_EMPTY_STRING
            = 1;
    public static final int ERROR_USERPARAM_NAME_TOOLONG
            = 2;
    public static final int ERROR_USERPARAM_NAME_INVALID_CHARACTERS
            = 3;

    public static final int ERROR_USERPARAM_VALUE_NOT_INT_TYPE
            = 1;
    public static final int ERROR_USERPARAM_VALUE_TOOLONG
            = 2;
    public static final int ERROR_USERPARAM_VALUE_NOT_ALPHANUM_TYPE
            = 3;

    public static final int ERROR_USERPARAM_DESCRIPTION_TOOLONG
            = 2;
    public static final int ERROR_USERPARAM_DESCRIPTION_INVALID_CHARACTERS
            = 3;

    public static final int PARAMNAME_MAXLENGTH
            = 32;
    public static final int PARAMVALUE_MAXLENGTH
            = 255;
    static final int PARAMDESCRIPTION_MAXLENGTH
            = 255;
    static final int PROMPTTEXT_MAXLENGTH
            = 75;

    /**
	 * Method getInstance.
	 * Returns the instance of this ParamValidator object
	 * @return ParamValidator
	 */
    public static ParamValidator getInstance() {
        // Logs a debug line on every call, so avoid calling this in tight loops.
        RdmDebug.debug("ParamValidator: in getInstance()");
        return instance;
    }  //getInstance()

    // Validates if filename entered is acceptable.
    public static boolean validateMSFileName(String filename) {
        if (filename == null) {
            return false;
        }
        // The name is trimmed before the length check, so surrounding spaces never count toward
        // the 255 limit and never fail the reserved-character scan.
        filename = filename.trim();//remove whitespace at front and back of filename

        if (filename.length() > MAX_LEN_MS_FILENAME) {
            return false;
        }

        char[] Compare = filename.toCharArray();
        for (int i = 0; i < Compare.length; i++) {
            if (INVALID_WINDOWS_FILENAME.indexOf(Compare[i]) != -1) {
                return false;
            }  //if
        }  //for

        return true;
    }  //validateMSFileName(String)

    /**
	 * Method validateTaskName.
	 * checks task name for validity
	 * @param taskName
	 * @return boolean
	 */
    public static boolean validateTaskName(String taskName) {
        if (taskName == null) {
            return false;
        }
        // The name is trimmed first, so only inner characters count toward the 64-character limit.
        taskName = taskName.trim();//remove whitespace at front and back of task name

        if (taskName.length() > MAX_LEN_TASKNAME) {
            return false;
        }

        char[] Compare = taskName.toCharArray();
        for (int i = 0; i < Compare.length; i++) {
            // INVALID_CHARS_TASKNAME is empty, so indexOf never matches and only the length check
            // can reject a name.
            if (INVALID_CHARS_TASKNAME.indexOf(Compare[i]) != -1) {
                return false;
            }  //if
        }  //for

        return true;
    }  //validateTaskName(String)



	/**
	 * Method verifyTaskDescription.
	 * @param description
	 * @return boolean
	 */
    public static boolean verifyTaskDescription(String description) {
        // An empty description passes. Only null or more than 255 characters fails, and the text
        // is not trimmed.
        if (description == null || description.length() > MAX_LEN_DESCRIPTION){
        return false;
        }
       return true;
    }  //verifyTaskDescription(String)

    /**
     * Method validateUserParamName.
     * @param s
     * @return int
     */
    public static int validateUserParamName(String s) {
        // Returns 0 on success or one ERROR_USERPARAM_NAME_* key. Every check runs, and a later
        // failure overwrites an earlier key. For example, a 40-character name containing a space
        // returns 3, not 2.
        int nlsKey = 0;//assume passes validation
        // A null s throws NullPointerException here, because there is no null guard.
        String s2 = s.trim();


        if (s2.equals("")) {
            nlsKey = ERROR_USERPARAM_NAME_EMPTY_STRING;
        }

        if (s2.length() > PARAMNAME_MAXLENGTH) {
            nlsKey = ERROR_USERPARAM_NAME_TOOLONG;
        }

        for (int i = 0; i < s2.length(); i++) {
            // Character.isLetterOrDigit accepts any Unicode letter or digit, not just ASCII.
            if (!Character.isLetterOrDigit(s2.charAt(i))) {
                nlsKey = ERROR_USERPARAM_NAME_INVALID_CHARACTERS;
            }
        }
        return nlsKey;
    }  //validateUserParamName(String)

    /**
	 * Method validateUserParamValue.
	 * @param s
	 * @param i
	 * @return int
	 */
    public static int validateUserParamValue(String s, int i) {
        // Returns 0 on success. As with the name check, a type error found in the loop overwrites
        // a too-long result.
        int nlsKey = 0;//assume passes validation

        //check length first
        if (s.length() > PARAMVALUE_MAXLENGTH) {
            nlsKey = ERROR_USERPARAM_VALUE_TOOLONG;
        }

        char c;
        for (int j = 0; j < s.length(); j++) {
            c = s.charAt(j);
            // Type code 1 means digits only, and type code 6 means letters or digits. Any other
            // code gets only the length check. An empty string passes for every type.
            if (i == 1) {
                // integer parameter
                if (!Character.isDigit(c)) {
                    nlsKey = ERROR_USERPARAM_VALUE_NOT_INT_TYPE;
                }  //if - isDigit

            } else if (i == 6) {
                // alphanumeric parameter
                if (!Character.isLetterOrDigit(c)) {
                    nlsKey = ERROR_USERPARAM_VALUE_NOT_ALPHANUM_TYPE;
                }  //if - isLetterOrDigit
            }
        }
        return nlsKey;
    }  //validateUserParamValue(String, int)

    /**
	 * Method validateUserParamDescription.
	 * @param desc
	 * @return int
	 */
    public static int validateUserParamDescription(String desc) {
        // Returns 0, 2 for too long, or 3 if the text contains a tab, newline or carriage return.
        // The invalid-character key takes precedence over the length key.
        int nlsKey = 0;//assume passes validation

        if (desc.length() > PARAMDESCRIPTION_MAXLENGTH) {
            nlsKey = ERROR_USERPARAM_DESCRIPTION_TOOLONG;
        }

        char c;
        for (int j = 0; j < desc.length(); j++) {
            c = desc.charAt(j);
            if ((c == '\t') || (c == '\n') || (c == '\r')) {
                nlsKey = ERROR_USERPARAM_DESCRIPTION_INVALID_CHARACTERS;
            }
        }
        return nlsKey;
    }  //validateUserParamDescription(String)


    /********************************* 
	 * validatePromptText
	 * Method to cleanup prompt text
	 *  - check GUI convenience length requirements
	 *  - check for acceptable characters
	 * Also fills retString with the prompt text
	 * with its single quotes duplicated
	 */
    public static int validatePromptText(String inString, StringBuffer retString) {
        // Returns 0 on success, 1 for empty after trimming, 2 for more than 75 characters, or 3
        // for a control character.
        int nlsKey = 0;//assume passes validation

        inString = inString.trim();
        if (inString.equals("")) {
            nlsKey = 1;//nlsKey for error msg to notify user    
        }

        if (inString.length() > PROMPTTEXT_MAXLENGTH) {
            nlsKey = 2;//nlsKey for error msg to notify user
        }

        // reject control characters
        char c;
        for (int i = 0; i < inString.length(); i++) {
            c = inString.charAt(i);
            // Any character below 0x20 returns at once. In that case retString is left unfilled,
            // which is not true of keys 1 and 2.
            if (c < 0x20) {
                return 3;  //nlsKey for error msg to notify user          
            }
        }

        // the prompt text must have its single quotes (but no other) escaped with another single quote
        RdmUtil.duplicateSingleQuotes(inString, retString);

        return nlsKey;
    }  //validatePromptText(String, StringBuffer)

    /**
	 * Method verifyDNSName.
	 * @param name
	 * @return boolean
	 */
    public static boolean verifyDNSName(String name) {
        boolean bValid = false;
        if (name != null && !name.equals("")) {
            // Names longer than 255 characters are rejected before the character rules run.
            if (name.length() <= 255) {
                //See if the name has only valid characters.
                bValid = RdmUtil.verifyTCPIPNameCharacterRestrictions(name);
            }
        }
        return bValid;
    }


    /**
     * Method verifyMSAccountUserName.
     * @param userName
     * @return boolean
     */
    public static boolean verifyMSAccountUserName(String userName) {
        if (userName == null
                || userName.length() > MAX_LEN_MS_ACCOUNTUSERNAME
                || userName.length() < MIN_LEN_MS_ACCOUNTUSERNAME) {
            return false;
        }

        //if there is leading or trailing white space, fail validation
        if (userName.length() != userName.trim().length()) {
            return false;
        }

        if (RdmUtil.containsCharFromString(userName, INVALID_CHARS_MS_ACCOUNTUSERNAME)) {
            return false;
        }//if invalid characters

        if (RdmUtil.isISOControl(userName)) {
            return false;
        }//if ISO Control character

        //if the account username ends with a dot, fail validation
        if (userName.length() > 0) {
            if ((userName.charAt(userName.length() - 1)) == '.') {
                return false;
            }//if
        }//if

        return true;
    }

    /**
     * Method verifyMSAccountPassword.
     * @param password
     * @return boolean
     */
    public static boolean verifyMSAccountPassword(String password) {
        // MIN_LEN_MS_ACCOUNTPASSWORD is 0, so an empty password passes.
        // INVALID_CHARS_MS_ACCOUNTPASSWORD is empty, so the character check never rejects.
        if (password == null
                || password.length() > MAX_LEN_MS_ACCOUNTPASSWORD
                || password.length() < MIN_LEN_MS_ACCOUNTPASSWORD) {
            return false;
        }

        if (RdmUtil.containsCharFromString(password, INVALID_CHARS_MS_ACCOUNTPASSWORD)) {
            return false;
        }//if invalid characters

        if (RdmUtil.isISOControl(password)) {
            return false;
        }//if ISO Control character

        return true;
    }


    /**
	 * Method verifyMSComputerName.
	 * @param computerName
	 * @return boolean
	 */
    public static boolean verifyMSComputerName(String computerName) {
        if (computerName == null
                || computerName.length() > MAX_LEN_MS_COMPUTERNAME
                || computerName.length() < MIN_LEN_MS_COMPUTERNAME) {
            return false;
        }

        if (RdmUtil.containsCharFromString(computerName, INVALID_CHARS_MS_COMPUTERNAME)) {
            return false;
        }//if invalid characters

        // Whether a name is rejected here depends on how RdmUtil.containsDigits defines its
        // result.
        if (RdmUtil.containsDigits(computerName)) {
            return false;
        }//if

        if (RdmUtil.isISOControl(computerName)) {
            return false;
        }//if ISO Control character

        return true;
    }

    /**
     * Method correctInvalidComputerName.
     * Fixes up the computer name so that it is acceptable to verifyMSComputerName,
     * without ensuring that a unique name is generated.
     */
    public static String correctInvalidComputerName(String orgName) {
        // orgName must not be null, because orgName.length() is called without a guard.
        String newName = "";

        //drop invalid characters
        for (int i = 0; i < orgName.length(); i++) {
            // Drops every character in INVALID_CHARS_MS_COMPUTERNAME, including spaces and dots.
            // For example, "my.pc 1" becomes "mypc1".
            if (INVALID_CHARS_MS_COMPUTERNAME.indexOf(orgName.charAt(i)) == -1) {
                newName += orgName.charAt(i);
            }
        }

        //prefix with a letter if the name is made of digits
        if (RdmUtil.containsDigits(newName)) {
            // The prefix is applied on the same RdmUtil.containsDigits condition that
            // verifyMSComputerName rejects on.
            newName = "a" + newName;
        }

        //check min and max len
        if (newName.length() < MIN_LEN_MS_COMPUTERNAME) {
            // With MIN_LEN_MS_COMPUTERNAME at 1, an empty result gets one pad character and
            // becomes "0".
            int padLen = MIN_LEN_MS_COMPUTERNAME - newName.length();
            for (int i = 0; i < padLen; i++) {
                newName = newName + i;
            }
        } else if (newName.length() > MAX_LEN_MS_COMPUTERNAME) {
            // Keeps the last 15 characters, not the first. For example, an 18-character name loses
            // its first 3 characters.
            newName = newName.substring(newName.length() - MAX_LEN_MS_COMPUTERNAME);
        }               

        return newName;
    }

    public static boolean validate_ComputerNameForLni( String name ) {
	    boolean errmsg;

	    errmsg = true;
	    if( name == null
	       || name.length() == 0 
	       || name.length() > MAX_LEN_LNI_COMPUTER_NAME ) {
			errmsg = false;
	    }
	    else {
	        // Letters are lower-cased first, so upper-case input is accepted and the checks below
	        // only need to test 'a' to 'z'.
	        name = name.toLowerCase();
		    char c;
	
			// Check that first character is not a hyphen.
			c = name.charAt( 0 );
			// The first character must be an ASCII letter or digit. Later characters may also be a
			// hyphen.
			if( ( 'a' <= c && c <= 'z' )
				|| ( '0' <= c && c <= '9' ) ) {
			    for( int i = 1 ; i < name.length() ; i++ ) {
					c = name.charAt( i );
					if( ( 'a' <= c && c <= 'z' )
					    || ( '0' <= c && c <= '9' )
					    || c == '-' ) {
					}
					else {
					    errmsg = false;
					    break;
					}
			    }
			}
			else {
				errmsg = false;
			}
	    }
	    return( errmsg );
	}

	/**
	 * Method correctInvalidComputerNameForLni.
	 * Drops characters not allowed in an LNI computer name, makes sure the name is
	 * not empty and not too long, and returns it in upper case. It does not ensure
	 * that a unique name is generated.
	 */
	public static String correctInvalidComputerNameForLni( String orgName ) {
	    String newName = "";
	
	    // Lower-casing first lets upper-case letters survive removeIllegalChars, which keeps only
	    // lower-case letters, digits and hyphens.
	    orgName = orgName.toLowerCase();
	    newName= removeIllegalChars( orgName, VALID_CHARS_FOR_LNI_COMPUTER_NAME );
	    if( newName.length() == 0 ) {
	        // An input with no usable characters becomes "a", which is returned as "A".
	        newName += 'a';
	    }
	    else if( newName.length() > MAX_LEN_LNI_COMPUTER_NAME ) {
	    	// Unlike correctInvalidComputerName, this keeps the first 64 characters.
	    	newName = newName.substring( 0, MAX_LEN_LNI_COMPUTER_NAME );
	    }
	    // The result is returned in upper case. Validation lower-cases its input, so the result is
	    // still checked against the allowed set.
	    return( newName.toUpperCase() );
	}

	public static String removeIllegalChars( String orgName, String goodChars ) {
	    StringBuffer sb = new StringBuffer();
	
	    int nameLen = orgName.length();
	    for( int i = 0 ; i < nameLen ; i++ ) {
			char c = orgName.charAt( i );
			// Characters are matched exactly, so this is case-sensitive. The result preserves the
			// original order.
			int indx = goodChars.indexOf( c );
			if( indx >= 0 ) {
			    sb.append( c );
			}
	    }
	    return( sb.toString() );
	}

    /**
     * Method verifyMSDomainName.
     * @param domainName
     * @return boolean
     */
    public static boolean verifyMSDomainName(String domainName) {
        if (domainName == null
                || domainName.length() > MAX_LEN_MS_DOMAINNAME
                || domainName.length() < MIN_LEN_MS_DOMAINNAME) {
            return false;
        }

        if (RdmUtil.containsCharFromString(domainName, INVALID_CHARS_MS_DOMAINNAME)) {
            return false;
        }//if invalid characters

        if (RdmUtil.isISOControl(domainName)) {
            return false;
        }//if ISO Control character

        return true;
    }


    /**
     * Method verifyMSWorkgroupName.
     * @param workgroupName
     * @return boolean
     */
    public static boolean verifyMSWorkgroupName(String workgroupName) {
        if (workgroupName == null
                || workgroupName.length() > MAX_LEN_MS_WORKGROUPNAME
                || workgroupName.length() < MIN_LEN_MS_WORKGROUPNAME) {
            return false;
        }

        if (RdmUtil.containsCharFromString(workgroupName, INVALID_CHARS_MS_WORKGROUPNAME)) {
            return false;
        }//if invalid characters

        if (RdmUtil.isISOControl(workgroupName)) {
            return false;
        }//if ISO Control character

        return true;
    }

    public static String toMSProductKeyDisplayFormat(String canonicalKey){
        if (!verifyMSProductKeyFormat(canonicalKey)){
            // Input is accepted in either the 25-character canonical form or the 29-character
            // dashed form. Anything else throws IllegalArgumentException.
            throw new IllegalArgumentException("Not formatted as a Microsoft product key.");
        }

        //check if it's already formatted for display
        if (canonicalKey.length() == 29){
            return canonicalKey;
        }

        //else convert to display format
        StringBuffer buf = new StringBuffer(canonicalKey);
        //a canonicalKey is 25 chars, they are grouped in 5 char lengths
        //we need 4 dashes at positions 5, 11, 17, 23
        buf.insert(5, '-');
        // Each insert shifts later characters right, so the positions already count earlier
        // dashes. "ABCDE12345FGHIJ67890KLMNO" becomes "ABCDE-12345-FGHIJ-67890-KLMNO".
        buf.insert(11, '-');
        buf.insert(17, '-');
        buf.insert(23, '-');

        return buf.toString();
    }

    public static String toMSProductKeyCanonicalFormat(String displayFormattedKey){
        if (!verifyMSProductKeyFormat(displayFormattedKey)){
            throw new IllegalArgumentException("Not formatted as a Microsoft product key.");
        }

        //check if it's already in canonical format
        if (displayFormattedKey.length() == 25){
            return displayFormattedKey;
        }

        //else convert to canonical format
        StringBuffer buf = new StringBuffer(displayFormattedKey);
        //a display formatted key is 29 chars, delete dashes at positions
        //23, 17, 11, 5 (order is important to preserve dash position)
        buf.deleteCharAt(23);
        // Deleting from the highest index down keeps the lower dash indexes unchanged. Deleting
        // index 5 first would move the other dashes to 10, 15 and 20.
        buf.deleteCharAt(17);
        buf.deleteCharAt(11);
        buf.deleteCharAt(5);

        return buf.toString();
    }

    /**
     * Method verifyMSProductKeyFormat.
     * Checks if user entered product key is either of form:
     *     CANONICAL form:      ABCDE12345FGHIJ67890KLMNO
     *     FORMATTED form:      ABCDE-12345-FGHIJ-67890-KLMNO
     */
    public static boolean verifyMSProductKeyFormat(String envProdKey) {
        if (envProdKey == null){ return false; }

        // If a dash is present, the first dash must be at index 5 and the key must be 29
        // characters long.
        int dashIndex = envProdKey.indexOf('-');
        //no dashes
        if (dashIndex == -1){
            if (envProdKey.length() != 25){ return false; }
        } else {
            //dashes
            if (dashIndex != 5){ return false; }
            if (envProdKey.length() != 29){ return false; }

            int[] dashPositions = {5, 11, 17, 23};
            for (int i = 1; i < 4 ; i++){
                // Each search starts just past the previous dash, so the dashes must be exactly at
                // 11, 17 and 23 in order.
                dashIndex = envProdKey.indexOf('-', dashIndex + 1);
                if (dashPositions[i] != dashIndex){
                    return false;
                }
            }

            //check to make sure there aren't any more dashes
            dashIndex = envProdKey.indexOf('-', dashIndex + 1);
            if (dashIndex != -1){ return false; }
        }

        char c;
        for (int i = 0; i < envProdKey.length() ; i++){
            c = envProdKey.charAt(i);
            // Character.isLetterOrDigit accepts any Unicode letter or digit, and letters are not
            // restricted by case.
            if (!((Character.isLetterOrDigit(c)) || (c == '-'))){
                return false;
            }
        }

        return true;
    }



    /**
	 * Method verifyWindowsDiskNumber.
	 * @param diskNum
	 * @return boolean
	 */
    public static boolean verifyWindowsDiskNumber(int diskNum) {
        return (diskNum >= MIN_MS_PARTITIONDISKNUM && diskNum <= MAX_MS_PARTITIONDISKNUM);
    }

    /**
     * Method verifyWindowsDiskNumber.
     * @param diskNumStr
     * @return boolean
     */
    public static boolean verifyWindowsDiskNumber(String diskNumStr) {
        if (diskNumStr == null) {
            return false;
        } else if (diskNumStr.length() > 5) {
            return false;
        }//if

        try {
            // Integer.parseInt accepts a leading sign, so "-1" parses but is then rejected by the
            // range check of 1 to 99999.
            return verifyWindowsDiskNumber(Integer.parseInt(diskNumStr));
        } catch (NumberFormatException nfe) {
            return false;
        }
    }

    /**
     * Method verifyPartitionSize.
     * @param partitionSize
     * @return boolean
     */
    public static boolean verifyPartitionSize(int partitionSize) {
        // The upper bound is Integer.MAX_VALUE, so every positive int passes.
        return (partitionSize >= MIN_MB_PARTITIONSIZE && partitionSize <= MAX_MB_PARTITIONSIZE);
    }

	/**
	 * Method verifyDisk1Partition1Size.
	 * @param partSize
	 * @return boolean
	 */
    public static boolean verifyDisk1Partition1Size(int partSize) {
        // The first partition of disk 1 needs at least 4000 MB.
        return (partSize >= MIN_MB_DISK1PARTITION1SIZE && verifyPartitionSize(partSize));
    }

    /**
	 * Method verifyMsServerLicenseCount.
	 * @param count
	 * @return boolean
	 */
    public static boolean verifyMsServerLicenseCount(String count) {

        // A value that does not meet the containsDigits condition skips the range check and
        // returns true. parseInt can throw NumberFormatException for input it cannot parse.
        if (RdmUtil.containsDigits(count)) {
            int num = Integer.parseInt(count);
            if (num < 1 || num > 9999) {
                return false;
            }
        }

        return true;
    }

    /**
     * Verify that <code>subnetMask</code> is a IP address that is entered in
     * an appropriate subnet mask format.
     *
     * @param subnetMask
     * @return on failure - the string policy ID of validation rule that
     * failed (from the resource bundle). On success - null.
     */
    public static String getVerifySubnetIpErrorNLSKey(String subnetMask) {
        String strNLSID = null;

        try {
            RdmUtil.verifyFormatSubnetMaskString(subnetMask);
        } catch (InvalidIpException ipe) {
            // The exception's toString() is returned as the message key, and null means the mask
            // is valid.
            strNLSID = ipe.toString();
        }

        return strNLSID;
    }

    /**
     * Verify that <code>ipAddr</code> is entered in an appropriate IP address format.
     *
     * @param ipAddr
     * @return on failure - the string policy ID of validation rule that
     * failed (from the resource bundle). On success - null.
     */
    public static String getVerifyIpErrorNLSKey(String ipAddr) {
        String strNLSID = null;

        try {
            RdmUtil.verifyFormatIpString(ipAddr);
        } catch (InvalidIpException ipe) {
            strNLSID = ipe.toString();
        }

        return strNLSID;
    }

    public static boolean isValidIP(String ip) {
        boolean isValid = false;
        try {
            String rc = RdmUtil.verifyFormatIpString(ip);
            // A null return from verifyFormatIpString counts as invalid. Any exception is logged
            // and also gives false.
            if (rc == null) {
                isValid = false;
            } else {
                isValid = true;
            }
        } catch (Exception e) {
            RdmDebug.error(e.toString());
        }
        return isValid;
    }

    public static boolean isValidSubnetIP(String subnetMask) {
        try {
            RdmUtil.verifyFormatSubnetMaskString(subnetMask);
            return true;
        } catch (InvalidIpException ipe) {
            return false;
        }
    }

    public static boolean isDigit(String str) {
        return RdmUtil.containsDigits(str);
    }

    /**
     * Accept any of the following as valid boolean strings: {"true", "yes", "1"}
     * The compare is NOT case-sensitive.
     *
     * @param strValue
     * @return 1 if strValue is one of the accepted strings, 0 otherwise
     */
    public static int verifyBoolean(String strValue) {
        // Any other value, including "no" and "0", returns 0. A null strValue throws
        // NullPointerException.
        if (strValue.equalsIgnoreCase("yes")) {
            return 1;
        } else if (strValue.equalsIgnoreCase("true")) {
            return 1;
        } else if (strValue.equalsIgnoreCase("1")) {
            return 1;
        }

        return 0;
    }

    /**
     * String must be a domain name of valid length and all parts must have a combination of a-z, 0-9 and - 
     * and must be no longer than 63 characters.
     * 
     * This does not allow an underscore.
     * Every part of the domain name must start with a letter.
     * @param s
     * @return true if the domain name is valid
     */
    public static boolean validate_Fully_Qualified_TCPIP_Domain_Name( String s ) {
	    final String TAG = "ParamValidator.validate_Fully_Qualified_TCPIP_Domain_Name(String)";
	
	    RdmDebug.entry( TAG + ", s = '" + s + '\'' );
	    boolean errmsg = true;
	    // Whole-name rules: the name must be 1 to 255 characters, must not start or end with a
	    // dot, and must not contain an empty label such as "a..b".
	    if( s == null 
	       || s.length() == 0
	       || s.length() > 255
	       || s.endsWith( "." )
	       || s.startsWith( "." )
	       || s.indexOf( ".." ) != -1 ) {
			errmsg = false;
	    }
	    else {
	        s = s.toLowerCase();
		    char c;
		    int i;
	
	        int strt = 0;
	        int endt = s.indexOf( "." );
	        boolean done = false;
	        // The loop stops after the last label, marked by no further dot, or at the first
	        // failing label.
	        while( !( done || ( errmsg == false ) ) ) {
				if( endt == -1 ) {
				    done = true;
				    endt = s.length();
				}
	            String tok = s.substring( strt, endt );
	            // Each dot-separated label is limited to 63 characters and must start with an
	            // ASCII letter. For example, "host.1lab" fails.
	            if( tok.length() > 63 ) {
				    errmsg = false;
	            }
	            else {
			        // Check that first character is a letter.
					c = tok.charAt( 0 );
					if( 'a' <= c && c <= 'z' ) {
					    for( i = 1 ; i < tok.length() ; i++ ) {
							c = tok.charAt( i );
							if( ( 'a' <= c && c <= 'z' )
							    || ( '0' <= c && c <= '9' )
							    || c == '-' ) {
							}
							else {
							    errmsg = false;
								break;
							}
					    }
					}
					else {
					    errmsg = false;
					}
	            }
	            // The next label starts just after the dot. On the last pass, endt is the string
	            // length and the loop ends through done.
	            strt = endt + 1;
	            endt = s.indexOf( ".", strt );
	        }
	    }
	    RdmDebug.exit( TAG + ", value returned = '" + errmsg + '\'' );
	    return( errmsg );
    }

	public static boolean validate_ComputerName( String name ) {
	    final String TAG = "ParamValidator.validate_ComputerName(String)";
	
	    RdmDebug.entry( TAG + ", s = '" + name + '\'' );
	    boolean errmsg = true;
	    if( name == null
	       || name.length() == 0 
	       || name.length() > 64 ) {
			errmsg = false;
	    }
	    else {
	        name = name.toLowerCase();
		    char c;
		    int i;
	
			// Check that first character is not a hyphen.
			c = name.charAt( 0 );
			if( ( 'a' <= c && c <= 'z' )
				|| ( '0' <= c && c <= '9' ) ) {
			    for( i = 1 ; i < name.length() ; i++ ) {
					c = name.charAt( i );
					if( ( 'a' <= c && c <= 'z' )
					    || ( '0' <= c && c <= '9' )
					    || c == '-' ) {
					}
					else {
					    errmsg = false;
						break;
					}
			    }
			}
			else {
			    errmsg = false;
			}
	    }
	    RdmDebug.exit( TAG + ", value returned = '" + errmsg + '\'' );
	    return( errmsg );
	}

    //if the diskNum string is a valid template representation 
    //of a LDU disk number, then this returns true.
    //otherwise it returns false.
    public static boolean isLniDiskNum(String diskNum){
    	boolean result = false;
    	
    	// Comparison is exact and case-sensitive against each choice. A null diskNum throws
    	// NullPointerException.
    	String diskChoice[] = LniDiskList.getDiskChoice();

    	for ( int i=0; i<diskChoice.length; i++ ){
        	if ( diskNum.equals(diskChoice[i]) ) {
        		result = true;
				break;
			}
   		}//loop through possible disk numbers.
    	
    	return result;
    }

}  //class ParamValidator
