package com.ibm.rdm;

import com.ibm.rdm.base.RdmVersion;
import com.ibm.rdm.template.base.DeleteTempFiles;
import com.ibm.rdm.template.base.RDMConstants;
import com.tivoli.twg.engine.TWGConServer;
import com.tivoli.twg.libs.TWGEnvironment;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.StringTokenizer;

public class RdmUtil {

    // All of the error codes for the Text File Type translator
    static final int TEXT_TYPE_ERR_BASE = 1 << 14;  // 16384 ( 0x4000)
    // The string used to build the file object is bad or null
    static final int TEXT_TYPE_ERR_INVALID_PATH_FILE_NAME =
        TEXT_TYPE_ERR_BASE + (1 << 0);              // 16385 ( 0x4001)
    // The file object cannot be opened - file name is bad or non-existent
    static final int TEXT_TYPE_ERR_INVALID_FILE =
        TEXT_TYPE_ERR_BASE + (1 << 1);              // 16386 ( 0x4002)
    // The file object exists but can't be opened.
    static final int TEXT_TYPE_ERR_UNABLE_OPEN_BIS =
        TEXT_TYPE_ERR_BASE + 3;                     // 16387 ( 0x4003)

    // The Text File Types
    static final int TEXT_TYPE_BASE = 0;            // 0 = (0x0000)
    static final int TEXT_TYPE_ASCII = TEXT_TYPE_BASE + 1;   // 1 = (0x0001)
    static final int TEXT_TYPE_UNICODE = TEXT_TYPE_BASE + 2; // 2 = (0x0002)
    static final int TEXT_TYPE_UNICODE_BIG_ENDIAN = TEXT_TYPE_BASE + 3; // 3 = (0x0003)
    static final int TEXT_TYPE_UNICODE_UTF8 = TEXT_TYPE_BASE + 4; // 4 = (0x0004)
    static final int TEXT_TYPE_MAX_VALID_TYPE = TEXT_TYPE_UNICODE_UTF8; // 4 = (0x0004)
    // The following are the text file types that may have conflicting sequences
    static final int TEXT_TYPE_UNABLE_TO_DETERMINE = TEXT_TYPE_MAX_VALID_TYPE + 1;  // 5 = (0x0005)
    static final int TEXT_TYPE_UNICODE_UNIX_BIG_ENDIAN = TEXT_TYPE_MAX_VALID_TYPE + 2;  // 6 = (0x0006)

    //produces a version build string from the given RdmVersion
    public static String translateVersionToMarketString(RdmVersion version) {

        int iBuild      = version.getBuildNumber();
        int iDictLength = RDMConstants.arrsBuildToUserTranslation.length;
        String sConvertedRDMVersion = "RDM newer version";

        // walk the table from the end so that the first entry whose build number
        // is not below the current build number wins
        for (int i=iDictLength-1 ; i >= 0; i--) {
            if (iBuild <= Integer.parseInt(RDMConstants.arrsBuildToUserTranslation[i][0],10)) {
                sConvertedRDMVersion = RDMConstants.arrsBuildToUserTranslation[i][1];
            }
        }
        return new String (sConvertedRDMVersion + " (build " + iBuild + ')');
    }

    /**
     * substitute a given substring with another string
     */
    public static String substituteSubstring(String sBaseString, String sSubToReplace, String sReplaceString) {
        StringBuffer ssbBaseString = new StringBuffer(sBaseString);
        // replace all occurrences substring sSubToReplace from string sBaseString with string sReplace
        int iPtr = sBaseString.indexOf(sSubToReplace, 0);

        while (iPtr > -1) {
            ssbBaseString.replace(iPtr, iPtr + sSubToReplace.length(), sReplaceString);
            // Searching resumes after the inserted text, so a replacement that contains the
            // searched substring is not replaced again. For example, "a" to "aa" in "aXa" gives
            // "aaXaa".
            iPtr = ssbBaseString.toString().indexOf(sSubToReplace, iPtr + sReplaceString.length());
        }
        return ssbBaseString.toString();
    }

    /**
     *  Substitute a substring in the given sql string with another sql string.
     */
    public static String sqlSubstituteSubstring(String sBaseString, String sSubToReplace, long ltReplace) {
        return sqlSubstituteSubstring(sBaseString, sSubToReplace, new Long(ltReplace).toString());
    }
    /**
     *  Substitute a substring in the given sql string with another sql string.
     */
    public static String sqlSubstituteSubstring(String sBaseString, String sSubToReplace,String sReplaceString) {
        String s = RdmUtil.verifyFormatSqlString(sReplaceString);

        if (s == null) {
            return null;
       }
        return substituteSubstring(sBaseString,sSubToReplace,s);
    }

    public static long getTimeOfDayInMinutes() {
        long returnvalue = 0;

        //gets the time fields in the local time zone
        Date dtTime = new Date();

        // get the local time of day formatted as (1 = hour, 20 = minute)
        SimpleDateFormat formatter = new SimpleDateFormat("H.m");
        String sTime = formatter.format(dtTime);
        RdmDebug.debug("getTimeInMinutes  " + sTime);
        // remove the decimal point and get the time values
        int decimalIndex = sTime.indexOf('.');
        String sHour = sTime.substring(0, decimalIndex);
        String sMinute = sTime.substring(decimalIndex+1);

        // update the return value as minutes of the day
        returnvalue = ((((new Long(sHour)).longValue()) * 60) + (new Long(sMinute)).longValue());

        // The possible return values are 0 to 1439

        return returnvalue;
    }

    /**
     * verifyFormatSubnetMaskString - check for valid subnet variable length
     */
    public static String verifyFormatSubnetMaskString(String sSubnetMask) throws InvalidIpException {
        String sBinSubnetMask = ipStringToBinaryString(sSubnetMask);

        boolean bOnesFound = false;
        // verify that the subnet has a pattern of 1's followed by 0's
        for (int i=0; i < sBinSubnetMask.length(); i++) {
            if ((bOnesFound) && (sBinSubnetMask.charAt(i) == '1')) {
                throw new InvalidIpException(sSubnetMask,0);
            }
            if (sBinSubnetMask.charAt(i) == '0') {
                bOnesFound = true;
            }
        }
        // The first octet must be 255, so masks shorter than /8 are rejected even when they are
        // contiguous.
        if (sBinSubnetMask.substring(0,8).equals("11111111") == false) {

            throw new InvalidIpException(sSubnetMask,0);
        }
        return sSubnetMask;
    }
    /**
     * verifyFormatIpString - build a string with leading zeros stripped
     */
    public static String verifyFormatIpString(String sIP) throws InvalidIpException {
        Integer[] aIntIp = ipStringToIntArray(sIP);

        String sTmpIP = aIntIp[0].toString() + '.' + aIntIp[1].toString() + '.' + aIntIp[2].toString() + '.' +aIntIp[3].toString();
        verifyIpStringisClassABCHost(sTmpIP);
        return sTmpIP;
    }
    /**
     * ipStringToBinaryString - translate decimal IP to a 32 character binary String
     */
    public static String ipStringToBinaryString(String sIP) throws InvalidIpException {
        Integer[] aIntIp = ipStringToIntArray(sIP);
        String sTmp,sBinaryIP = "";
        for (int i=0; i < 4; i++) {
            sTmp = Integer.toBinaryString(aIntIp[i]);
            // Each octet is left-padded to 8 bits, so 10 gives "00001010" and the result is always
            // 32 characters.
            for (int j=sTmp.length();j < 8;j++) {
                sTmp = '0' + sTmp;
            }
            sBinaryIP += sTmp;
        }
        return sBinaryIP;
    }
    /**
     * Returns the IP address as a long value, or 0 if the string is not a valid IP address.
     */
    public static long ipStringToLongValue(String sIP) {
        long lIP = 0;
        Integer[] aIntIp = null;
        try {
            aIntIp = ipStringToIntArray(sIP);
            lIP = (( aIntIp[0]).longValue() * 16777216L) + ((aIntIp[1]).longValue() * 65536L) + (( aIntIp[2]).longValue() * 256L) + ((aIntIp[3]).longValue());
        }
        catch(InvalidIpException ipe) {
        }
        return lIP;
    }
    /**
     * ipStringToIntArray - Translates a string (sIP) to an IP address integer array (aIntIp);
     */
    public static Integer[] ipStringToIntArray(String sIP) throws InvalidIpException {
        if ((sIP == null) || (sIP.length() == 0)) {
            throw new InvalidIpException(sIP,0);
        }
        String[] aIp = new String[4];
        Integer[] aIntIp = new Integer[4];

        // With returnDelims false, consecutive dots produce no empty token, so only the non-empty
        // parts are counted.
        StringTokenizer ip = new StringTokenizer(sIP, ".", false);
        // throw an error if an invalid host name is specified
        // the host name must have three periods
        if (ip.countTokens() != 4) {
            throw new InvalidIpException(sIP,0);
        }
        int i =0;

        while (ip.hasMoreTokens()) {
            aIp[i] = ip.nextToken();
            try {
                // Reason code 0 marks a format error (null, empty, wrong part count, non-numeric).
                // Code 1 marks an octet outside 0..255.
                aIntIp[i] = new Integer(aIp[i]);
            }
            catch(NumberFormatException numException) {
                throw new InvalidIpException(sIP,0);
            }
            if ((aIntIp[i].intValue() < 0) || (aIntIp[i].intValue() > 255)) {
                throw new InvalidIpException(sIP,1);
            }
            i++;
        }
        return aIntIp;
    }
    /**
     * ipStringTointArray - Translates a string (sIP) to an IP address integer array (aIntIp);
     */
    public static int[] ipStringTointArray(String sIP) throws InvalidIpException {
        if ((sIP == null) || (sIP.length() == 0)) {
            throw new InvalidIpException(sIP,0);
        }
        String aIp[] = new String[4];
        int[] aIntIp = new int[4];

        StringTokenizer ip = new StringTokenizer(sIP, ".", false);

        // throw an error if an invalid host name is specified
        // the host name must have three periods
        if (ip.countTokens() != 4) {
            throw new InvalidIpException(sIP, 0);
        }
        int i =0;

        while (ip.hasMoreTokens()) {
            aIp[i] = ip.nextToken();
            try {
                // This method applies the same rules and reason codes as ipStringToIntArray, but
                // returns primitive ints.
                aIntIp[i] = Integer.parseInt(aIp[i]);
            } catch(NumberFormatException numException) {
                throw new InvalidIpException(sIP,0);
            }
            if ((aIntIp[i] < 0) || (aIntIp[i] > 255)) {
                throw new InvalidIpException(sIP, 1);
            }
            i++;
        }
        return aIntIp;
    }
    /**
     * verifyIpStringisClassABCHost - check for broadcast,loopback, network and class d
     */
    public static boolean verifyIpStringisClassABCHost(String sIP) throws InvalidIpException {
        Integer[] aIntIp = RdmUtil.ipStringToIntArray(sIP);

        // verify the address is not a class E reserved address 240.0.0.0 and above
        if (aIntIp[0].intValue() >= 240) {
            throw new InvalidIpException(sIP,2);
        }
        // verify the address is not a class D reserved address 224.0.0.1 - 239.255.255.254
        if ((aIntIp[0].intValue() >= 224) && (aIntIp[0].intValue() <= 239)) {
            throw new InvalidIpException(sIP,2);
        }
        // verify the address is not loopback
        if (aIntIp[0].intValue() == 127) {
            throw new InvalidIpException(sIP,2);
        }
        // verify the address is not a network 000.000.000.0 128.000.000.0 192.000.000.0 191.255.000.0
        if (( aIntIp[3].intValue() == 0) && (aIntIp[2].intValue() == 0)) {
            if ( aIntIp[1].intValue() == 0 ) {
                 if (( aIntIp[0].intValue() == 0 ) ||
                 (  aIntIp[0].intValue() == 128 ) ||
                 (  aIntIp[0].intValue() == 192 )) {
                    throw new InvalidIpException(sIP,2);
                 }
            } else if ((  aIntIp[0].intValue() == 191 ) && ( aIntIp[1].intValue() == 255 )) {
                    throw new InvalidIpException(sIP,2);
                }
        }
        return true;
    }
    /**
     *  Verify and format the sql string.  If the string contains any of the
     *  illegal strings (the list is currently empty), then return null.
     *  Otherwise we should double the single quote since we are adding extra
     *  quotes around the string when we build the sql string.
     *  Rules for doubling the single quote:
     *     1.  If the beginning of the string contains single quote, then
     *         double it.
     *     2.  If the ending of the string contains single quote, then
     *         double it.
     *     3.  If there are single quotes embedded inside the string,
     *         then double it.
     *  Return the formatted string on success, otherwise return null for
     *  validation failure.
     */
    public static String verifyFormatSqlString(String sFormatString) {
        String sTmpFormatString = null;
        StringTokenizer  stToken;
        boolean bStartsWithSingleQuote = false;
        boolean bEndsWithSingleQuote = false;
        String sSqlQuote = "'";
        // A quote at either end is swapped for a tilde first, so the embedded-quote pass below
        // sees only inner quotes. The flags make sure only tildes that came from quotes are turned
        // back into quotes.
        String sTempIllegal = "~";

        String arrsIllegalStrings[] = {};

        // check if the string contains any illegal strings
        for (int i=0; i < arrsIllegalStrings.length; i++) {
            // This match uses greater than 0, so an illegal string at index 0 would not be caught.
            // The list is currently empty.
            if (sFormatString.indexOf(arrsIllegalStrings[i]) > 0) {
                RdmDebug.debug("String contains illegal character(s).  Verify SQL failed.");
                return null;
            }
        }
        // check if the string begins with the sql single quote, we will need to add another
        // single quote to the string
        if (sFormatString.startsWith(sSqlQuote)) {
            bStartsWithSingleQuote = true;
            sFormatString = sTempIllegal + sFormatString.substring(1,sFormatString.length());   // swap first single quote to tilde
        }

        // check if the string ends with the sql single quote, we will need to add another
        // single quote to the string
        if (sFormatString.endsWith(sSqlQuote)) {
            bEndsWithSingleQuote = true;
            sFormatString = sFormatString.substring(0,sFormatString.length() - 1) + sTempIllegal; // swap last single quote to tilde
        }

        // check if there are embedded single quotes inside the string, need to double if we have them
        if (sFormatString.indexOf(sSqlQuote) > 0) {
            stToken = new StringTokenizer(sFormatString,sSqlQuote);
            // rebuild the string and add the embeded single quotes to sequence of two quotes
            while (stToken.hasMoreTokens()) {
                String sNewToken = stToken.nextToken();
                if (sTmpFormatString == null) {
                    sTmpFormatString = sNewToken;
                } else {
                    sTmpFormatString += sSqlQuote + sSqlQuote + sNewToken ;
                }
            }

            sFormatString = sTmpFormatString;
        }

        if ((sFormatString.startsWith(sTempIllegal)) && (bStartsWithSingleQuote)) {
            sFormatString = sSqlQuote + sSqlQuote + sFormatString.substring(1,sFormatString.length()); // replace the tilde with two quotes
        }

        if ((sFormatString.endsWith(sTempIllegal)) && (bEndsWithSingleQuote)) {
            sFormatString = sFormatString.substring(0,sFormatString.length() - 1) + sSqlQuote + sSqlQuote;  // replace the tilde with two quotes
        }

        return sFormatString;
    }
    /**
     * returns the index of the first instance of any of the characters passed
     * in.  if none of the characters exist in the string -1 is returned.
     */
     public static int indexOfCharFromString(String sValue, String sCheckThese) {
        int iIndex = Integer.MAX_VALUE;

        // The loop stops early once index 0 is found, since nothing can be lower. For example,
        // ("abc", "cb") gives 1.
        for (int i=0;i < sCheckThese.length() && iIndex != 0;i++) {
            int iThisIndex = sValue.indexOf(sCheckThese.charAt(i));
            if (iThisIndex != -1 && iThisIndex < iIndex) {
                iIndex = iThisIndex;
            }
        }
        return (iIndex == Integer.MAX_VALUE ? -1 : iIndex);
    }
    /**
     * returns true if the string contains only the character set specified
     */
    public static boolean stringContainsValidCharacterSet(String sValue, String sValidSet) {
        boolean bValidString = true;

        for (int i = 0; i < sValue.length(); i++) {
            char cCheck = sValue.charAt(i);
            if (sValidSet.indexOf(cCheck) == -1) {
                bValidString = false;
                break;
            }
        }

        return bValidString;
    }

    /**
     * returns true if the string contains any character from the string passed in.
     */
    public static boolean containsCharFromString(String sValue, String sCheckThese) {
        for (int i=0;i < sCheckThese.length();i++) {
            if (sValue.indexOf(sCheckThese.charAt(i)) != -1) {
                return true;
            }
        }
        return false;
    }

    public static boolean isISOControl(String sValue) {
        for (int i = 0; i < sValue.length(); i++) {
            char cCheck = sValue.charAt(i);
            // Returns true if any single character is an ISO control character. An empty string
            // gives false.
            if (Character.isISOControl(cCheck)) {
                return true;
            }
        }

        return false;
    }
   /**
     * Verify all characters in a string are of the type a-z, A-Z, 0-9 , . or -. Character is not allowed to start with digit.
     * Extended ASCII charcaters .>127 are not allowed.
     */
    public static boolean verifyTCPIPNameCharacterRestrictions(String sValue) {
        if (sValue == null){
            return false;
        }

        char arrcVeryfyArray[];

        arrcVeryfyArray = sValue.toCharArray();

        // Digits are accepted except at index 0. A dot or dash must not be first or last and must
        // not follow a dot. For example, "a..b" is rejected and "a-b.c" is accepted. An empty
        // array passes the loop and returns true.
        for (int i=0; i < arrcVeryfyArray.length; i++ ){
            //a-z 97-122
            if ((97 <= arrcVeryfyArray[i]) && (arrcVeryfyArray[i] <= 122) ){
                continue;
            }
            //A-Z 65-90
            if ((65 <= arrcVeryfyArray[i]) && (arrcVeryfyArray[i] <= 90 )){
                continue;
            }
            //0-9, 48-57
            if ((48 <= arrcVeryfyArray[i]) && (arrcVeryfyArray[i] <= 57) && (i != 0)){
                continue;
            }
            //46 '.', 45 '-'
            if ((arrcVeryfyArray[i] == 46) || (arrcVeryfyArray[i] == 45) ){
                if (i == 0){                   // dash and dot cannot be at the begining of the string
                    return false;
                } else if ( (i + 1 ) == arrcVeryfyArray.length){    //or at the end.
                    return false;
                } else if (arrcVeryfyArray[i-1] == 46){  // dash and dot cannot follow a dot
                    return false;
                }
            } else {          //Anything else is invaild
                return false;
            }
        }
       return true;
    }
     /**
      * Check the validity of a host name entry.
      * Has to be at least two characters long and at most 24.
      */
    public static boolean verifyTCPIPHostName(String sValue) {

         if (sValue == null ){
            return false;
         } else if ((sValue.length() >= 2)&& (sValue.length() <= 24)){
            return verifyTCPIPNameCharacterRestrictions(sValue);
        } else {
            return false;
        }
    }

    /**
     * Compares two IP strings.
     *   returns 1 if the first IP is lower.
     *   returns -1 if the first IP is greater.
     *   returns 0 if the IP strings are equivalent
     */
    public static int compareIpStrings(String sIP1, String sIP2) throws InvalidIpException {
        Integer[] irrIp1 = ipStringToIntArray(sIP1);
        Integer[] irrIp2 = ipStringToIntArray(sIP2);

        for (int i=0; i < 4; ++i) {
            if (irrIp1[i].intValue() < irrIp2[i].intValue()) {
                return 1;
            }
            if (irrIp1[i].intValue() > irrIp2[i].intValue()) {
                return -1;
            }
        }
        return 0;
    }
     /**
      * Returns true if the string contains only decimal digits
     */
    public static boolean containsDigits(String sValue) {
        boolean bContainsDigits = true;

        // An empty string returns true.
        for (int i = 0; i < sValue.length();i++) {
            if (sValue.charAt(i) < 48 || sValue.charAt(i) > 57) {
                bContainsDigits = false;
                break;
            }
        }
        return bContainsDigits;
    }

    /**
     * Delete a given folder and all of its contents.
     * <p>
     *
     * NOTE: This uses a recursive method that travels throughout the branches
     * of the folder tree.  It will delete the branches first and work its way
     * up to delete the root of the folder tree. <p>
     *
     * @param sRootOfTree    The path of the root of the tree to be deleted.
     */
    public static void deleteTree(String sRootOfTree) {
        deleteTree(sRootOfTree, false);
    }
    public static void deleteTree(String sRootOfTree, boolean bRetry) {
        Assert.assertNotNull("sRootOfTree", sRootOfTree);

        File fTmpFld = null;

        // delete the specified path information
        fTmpFld = new File(sRootOfTree);
        // traverse the tree structure and delete the folder with everything below it
        if (fTmpFld != null)
        {
            TraverseTreeToDelete(fTmpFld, bRetry);
        }
    }

    /**
     * This is the internal method that is called recursively when deleting a tree structure.
     * Files or folders that cannot be deleted are handed to a DeleteTempFiles thread when bRetry is set.
     * @param fRootOfTree - the File object that is above the tree to be deleted.
     */
    protected static void TraverseTreeToDelete(File fRootOfTree, boolean bRetry) {
        File fTmpFld = null;
        boolean bDeleted = true;

        // Children are deleted before the directory itself, because File.delete fails on a
        // non-empty directory.
        if (fRootOfTree.isDirectory()) {
            // Get the list of files and subfolders below the path passed in.
            File[] children = fRootOfTree.listFiles();

            // recurse throw the different paths to delete the folders and
            // all files below the structure
            for (int i = 0; i < children.length; i++) {
                if (children[i].isDirectory()) {
                    TraverseTreeToDelete(children[i], bRetry);
                } else {
                    // if we do not delete the file then handle it.
                    bDeleted = children[i].delete();
                    // Each item that cannot be deleted gets its own DeleteTempFiles thread, named
                    // after the file, and only when bRetry is true. Otherwise the failure is
                    // ignored.
                    if (bDeleted == false &&
                        bRetry == true) {
                        fTmpFld = children[i];
                        DeleteTempFiles dTmpCleanup = new DeleteTempFiles(fTmpFld);
                        Thread t = new Thread(dTmpCleanup, children[i].getName());
                        t.start();    // start the working thread so file can be deleted.
                        }
                }
            }   // end for

            // delete the root folder
            bDeleted = fRootOfTree.delete();
            if (bDeleted == false && bRetry == true) {
                fTmpFld = fRootOfTree;
                DeleteTempFiles dTmpCleanup = new DeleteTempFiles(fTmpFld);
                Thread t = new Thread(dTmpCleanup, fRootOfTree.getName());
                t.start();    // start the working thread so file can be deleted.
                }
        }   else {
            if (fRootOfTree.isFile()) {
                bDeleted = fRootOfTree.delete();
                if (bDeleted == false && bRetry == true) {
                    fTmpFld = fRootOfTree;
                    DeleteTempFiles dTmpCleanup = new DeleteTempFiles(fTmpFld);
                    Thread t = new Thread(dTmpCleanup, fRootOfTree.getName());
                    t.start();    // start the working thread so file can be deleted.
                    }
            }    // else if the root is not a folder then delete the root file and return
        }
    }

    /**
     * Appends a backslash (File.separator) to the given string if one does not exist.
     * @param sPathToCheck - The path to verify if a backslash needs to be added.
     */
    public static String appendBackSlash( String sPathToCheck ) {
        // A null path is returned unchanged.
        if (sPathToCheck != null){
            if (!sPathToCheck.endsWith(File.separator)) {
                sPathToCheck += File.separator;
            }
        }
        return sPathToCheck;
    }
    /**
     * Prepends a backslash (File.separator) to the given string if one does not exist.
     * @param sPathToCheck - The path to verify if a backslash needs to be added.
     */
    public static String prependBackSlash( String sPathToCheck ) {
        if (sPathToCheck != null){
            if (!sPathToCheck.startsWith(File.separator)) {
                sPathToCheck = File.separator + sPathToCheck;
            }
        }
        return sPathToCheck;
    }

    /**
     * Increments an IP Addresses value by one.  For instance:
     * x.x.0.7 becomes x.x.0.8 and x.x.0.255 becomes x.x.1.0 where the extra digits to wrap are
     * accounted for.
     */
    public static String getNextIpString(String sIp) {

        String sNextValue = null;

        try {
            Integer[] irrIp = ipStringToIntArray(sIp);

            irrIp[3] = new Integer(irrIp[3].intValue() + 1);

            for (int i = 3; i > 0; --i) {
                if (irrIp[i].intValue() > 255) {
                    irrIp[i] = new Integer(0);
                    irrIp[i - 1] = new Integer(irrIp[i - 1].intValue() + 1);
                }
            }

            sNextValue =
                    irrIp[0].intValue() + "." +
                    irrIp[1].intValue() + "." +
                    irrIp[2].intValue() + "." +
                    irrIp[3].intValue();
        }
        catch (Exception e) {
            RdmDebug.error(e.getMessage());
        }
        return sNextValue;
    }

   /**
     * Decrement an IP Addresses value by one.  For instance:
     * x.x.1.0 becomes x.x.0.255 and x.x.0.0 becomes x.(x-1).255.255 where the
     * extra digits to wrap are accounted for.
     */
    public static String getPreviousIpString(String sIp) {

        String sPreviousValue = null;

        try {
            Integer[] irrIp = ipStringToIntArray(sIp);

            irrIp[3] = new Integer(irrIp[3].intValue() - 1);

            for (int i = 3; i > 0; --i) {
                if (irrIp[i].intValue() < 0) {
                    irrIp[i] = new Integer(255);
                    irrIp[i - 1] = new Integer(irrIp[i - 1].intValue() - 1);
                }
            }

            sPreviousValue =
                    irrIp[0].intValue() + "." +
                    irrIp[1].intValue() + "." +
                    irrIp[2].intValue() + "." +
                    irrIp[3].intValue();
        }
        catch (Exception e) {
            RdmDebug.error(e.getMessage());
        }

        return sPreviousValue;
    }

    /**
     * Take the given instring and insert two adjacent single quotes instead of a single quote
     * and return it in outstring
     */
    public static void duplicateSingleQuotes(String sInString, StringBuffer ssbOutString) {
        for (int i=0;i < sInString.length();i++) {
            char cCheck = sInString.charAt(i);
            ssbOutString.append(cCheck);
            if (cCheck == '\'') {
                // The extra quote goes in front of the one just appended. Output is added after
                // whatever ssbOutString already holds.
                ssbOutString.insert(ssbOutString.length() - 1,'\'');
            }
        }
    }

    /**
     * Convert a string containing the name of a supported color into a Color object.
     * Supported colors are Java.Color.black, Java.Color.blue, Java.Color.cyan.
     * Java.Color.darkGray, Java.Color.gray, Java.Color.green, Java.Color.lightGray,
     * Java.Color.magenta, Java.Color.orange, Java.Color.pink, Java.Color.red,
     * Java.Color.white, Java.Color.yellow.
     * @Exception on invalid input.
     */
    public static Color strColorToColor(String sColor) throws Exception {
        Color cColor;

        RdmDebug.entry("RdmUtil.strColorToColor");
        cColor = Color.white;

        // Names are matched ignoring case. Any other name throws, and a null argument fails on the
        // first equalsIgnoreCase call.
        if (sColor.equalsIgnoreCase("black")) {
            cColor = Color.black;
        } else if (sColor.equalsIgnoreCase("blue")) {
            cColor = Color.blue;
        } else if (sColor.equalsIgnoreCase("cyan")) {
            cColor = Color.cyan;
        } else if (sColor.equalsIgnoreCase("darkGray")) {
            cColor = Color.darkGray;
        } else if (sColor.equalsIgnoreCase("gray")) {
            cColor = Color.gray;
        } else if (sColor.equalsIgnoreCase("green")) {
            cColor = Color.green;
        } else if (sColor.equalsIgnoreCase("lightGray")) {
            cColor = Color.lightGray;
        } else if (sColor.equalsIgnoreCase("magenta")) {
            cColor = Color.magenta;
        } else if (sColor.equalsIgnoreCase("orange")) {
            cColor = Color.orange;
        } else if (sColor.equalsIgnoreCase("pink")) {
            cColor = Color.pink;
        } else if (sColor.equalsIgnoreCase("red")) {
            cColor = Color.red;
        } else if (sColor.equalsIgnoreCase("white")) {
            cColor = Color.white;
        } else if (sColor.equalsIgnoreCase("yellow")) {
            cColor = Color.yellow;

            //if the input is not a valid color, throw an exception
        } else {
            RdmDebug.debug("RdmUtil.strColorToColor - invalid input " + sColor);
            throw new Exception("RdmUtil.strColorToColor - invalid input");
        }

        RdmDebug.exit("RdmUtil.strColorToColor");
        return (cColor);
    }

    /**
     * Converts a boolean in the format of a String to an actual boolean.
     * Any input not in "true" or "false" format causes an error exception.
     */
    public static boolean strBoolToBool(String sValue) throws Exception {
        boolean bRetVal;

        RdmDebug.entry("RdmUtil.strBoolToBool");
        if (sValue.equalsIgnoreCase("true")) {
            bRetVal = true;
        } else if (sValue.equalsIgnoreCase("false")) {
            bRetVal = false;

            //if the input was not a valid boolean value, throw an exception
        } else {
            RdmDebug.debug("RdmUtil.strBoolToBool - invalid input " + sValue);
            throw new Exception("RdmUtil.strBoolToBool - invalid input");
        }

        RdmDebug.exit("strBoolToBool");
        return (bRetVal);
    }

    //strStripBracket
    public static String strStripBracket(String sName) {
        RdmDebug.entry("RdmUtil.strStripBracket");
        int iStart, iEnd;

        // The text between "-[" and "]-" is returned. For example, "ab-[xyz]-cd" gives "xyz".
        // Without both markers the name is returned unchanged.
        if (((iStart = sName.indexOf("-[")) != -1) && ((iEnd = sName.indexOf("]-")) != -1)) {
            sName = sName.substring(iStart + 2, iEnd);
        }

        return (sName);
    }

    //TextFileType - To determine if a text (NOT binary) file is ASCII or UNICODE
    //
    // The first 16K of the text file is read and every occurrence of each of
    // these byte patterns is counted:
    //   a. 0x0D 0x0A            - carriage return, line feed (ASCII)
    //   b. 0x0D 0x00 0x0A 0x00  - carriage return, line feed in Unicode little endian
    //   c. 0xFF 0xFE            - BOM (byte order mark) for little endian
    //   d. 0xFE 0xFF            - BOM for big endian
    //   e. 0xEF 0xBB 0xBF       - BOM for UTF8
    //   f. 0x00 0x0D 0x00 0x0A  - carriage return, line feed in Unicode big endian
    //   g. 0x00 0x0A            - line feed in Unicode big endian (UNIX)
    //
    // The text file type is then chosen from the combination of the patterns found.
    //

    // Determine the text type by reading the first 16K of the file or stream.
    public static int textFileType( String sCompletePathName ) {
        int rc = -1;
        File f;

        f = new File(sCompletePathName);
        if (f == null) {
            return( TEXT_TYPE_ERR_INVALID_PATH_FILE_NAME);
        }
        rc = textFileType(f);

        return( rc);
    }


    // Determine the text type by reading the first 16K of the file or stream.
    public static int textFileType( File f ) {
        int rc = -1;
        int cBufferSize = ( 1 << 14);    // 0x4000 (16K) buffer size
        byte byBuffer[] = null;
        FileInputStream fis = null;
        BufferedInputStream bis = null;

        try {
            fis = new FileInputStream(f);
        } catch (java.io.FileNotFoundException fnf) {
            System.out.println("file not found exception");
        }

        if (fis == null) {
            return( TEXT_TYPE_ERR_INVALID_FILE);
        }

        if ((bis = new BufferedInputStream( fis, cBufferSize)) == null) {
            return( TEXT_TYPE_ERR_UNABLE_OPEN_BIS);
        }

        // Create the buffer that will be used to read in the 16K buffer.
        byBuffer = new byte[ cBufferSize];

        try {
            // One read call fills at most 16K. For a shorter file the rest of the buffer stays
            // zero, and the zero bytes are scanned too.
            bis.read(byBuffer,0,cBufferSize);

            bis.close();
        } catch (IOException ioe) {
            System.out.println("io exception on read / close");
        }

        // call the routine that will analyze and determine the type of text file.
        rc = textFileType( byBuffer );

        return( rc );
    }


    //
    // Determine the type of the text file.  It only determines Unicode and ASCII text files.
    //
    public static int textFileType( byte[] byBuffer ) {

        // Set up a byte array for each of the patterns necessary to determine
        // what text type the file or stream is.  It really does not matter if
        // it is a stream or a text file.  It will analyse what ever text is
        // presented to it.
        //
        byte[] bySeqASCII = {   0x0D, 0x0A };
        byte[] bySeqUnicode = { 0x0D, 0x00, 0x0A, 0x00 };
        byte[] bySeqBOMLittleEndian = { (byte)0xFF, (byte)0xFE };
        // The byte pairs CR LF are separated by 0x00 in both UTF-16 layouts, so a UTF-16 file
        // never counts as ASCII. This is why the ASCII test can come first in the decision below.
        byte[] bySeqBOMBigEndian = { (byte)0xFE, (byte)0xFF };
        byte[] bySeqBOM_UTF8 = { (byte)0xEF , (byte)0xBB, (byte)0xBF };
        byte[] bySeqUnicodeBigEndian = { (byte)0x00, (byte)0x0D, (byte)0x00, (byte)0x0A };
        byte[] bySeqUnicodeBigEndianUnix = { (byte)0x00, (byte)0x0A };

        byte[][] arrbyPatterns = {  bySeqASCII,  bySeqUnicode, bySeqBOMLittleEndian,
                        bySeqBOMBigEndian, bySeqBOM_UTF8, bySeqUnicodeBigEndian,
                        bySeqUnicodeBigEndianUnix};
        int cTextFileType=TEXT_TYPE_UNABLE_TO_DETERMINE;
        int findResult[];


        findResult = findMatchesInBuffer( byBuffer, arrbyPatterns);

        // several combinations are possible, and in some cases none of the patterns are found
        //
        if (findResult[0] > 0) { // ASCII
            if (findResult[4] == 0) {
                cTextFileType = TEXT_TYPE_ASCII;
            } else {
                cTextFileType = TEXT_TYPE_UNICODE_UTF8;
            }
        } else if ((findResult[1] > 0) &&  // Unicode with LE format
                   (findResult[2] > 0) ) {
            cTextFileType = TEXT_TYPE_UNICODE;
        } else if ((findResult[3] > 0) &&  // Unicode with BE format
                   (findResult[5] > 0) ) {
            cTextFileType = TEXT_TYPE_UNICODE_BIG_ENDIAN; // regular big endian
        } else if ((findResult[3] > 0) &&  // Unicode with BE format
                   (findResult[6] > 0) ) {
            cTextFileType = TEXT_TYPE_UNICODE_UNIX_BIG_ENDIAN; // special UNIX Big Endian
        } else {
            cTextFileType = TEXT_TYPE_UNABLE_TO_DETERMINE;
        }


        return( cTextFileType);
    }


    //
    // Searches the buffer for each of the given patterns and counts how many
    // times each pattern appears anywhere in the buffer.  Returns an array
    // with the count for each pattern, in the order of the patterns.
    //
    public static int[] findMatchesInBuffer( byte[] srchBuffer,
                      byte srchPatterns[][]) {
        int arrNdx[] = new int[srchPatterns.length];
        int arrPosition[] = new int[srchPatterns.length];


        // NOTE:  Needs to be careful if we have UTF8 where the pattern
        //   EFBBBF appears at the beginning of the file.  This DOES NOT mean
        //   that it will appear only at the beginning of the file.  It may
        //   appear anywhere in the file.
        //   This analysis is based on a statistical or probability factor.

        // Initialize the outer array index position
        for (int outer=0; outer < srchPatterns.length; outer++) {
            arrNdx[outer] = 0;
        }

        // determine the type based on how many times it appears
        // anywhere in the data stream provided.
        for ( int scnBuf=0; scnBuf < srchBuffer.length; scnBuf++ ) {

            for (int outer=0; outer < srchPatterns.length; outer++ ) {

                // Each pattern keeps its own match position. A mismatch resets that position to 0,
                // and the current byte is not then tried as the start of a new match. Counts are
                // of non-overlapping occurrences: after a full match the position restarts at 0.
                if (srchBuffer[scnBuf] == srchPatterns[outer][ arrNdx[outer] ] ) {
                    arrNdx[outer]++;
                } else {
                    arrNdx[outer] = 0;
                }

                if (arrNdx[outer] >= srchPatterns[ outer].length ) {
                    arrPosition[outer]++;
                    arrNdx[outer] = 0;
                }
            }

        }

        return( arrPosition);
    }

    /**
     * Get the version string from the version entry in rdm.ini in the classes directory.
     * @returns the build version number read from the INI file.
     */
    public static String readVersionFromRdmIni() {
        RdmDebug.entry("RdmUtil.readVersionFromRdmIni()");
        String sVersion = null;

        String sTwgClassesPath = TWGEnvironment.getClassesDirectory();
        RdmDebug.debug("TWGEnvironment.getClassesDirectory is " + sTwgClassesPath);

        if (sTwgClassesPath != null && sTwgClassesPath.length() > 0) {

            String sIniFilePath= sTwgClassesPath + File.separator + "rdm.ini";
            File   fIniFile    = new File(sIniFilePath);
            FileInputStream in = null;
            try {
                in = new FileInputStream(fIniFile);
                Properties aProps = new Properties();
                aProps.load(in);
                String sTmpVersion = (String) aProps.get("version");
                if (sTmpVersion != null && sTmpVersion.length() > 0) {
                    sVersion = sTmpVersion;
                } else {
                    RdmDebug.error("No Version found in rdm.ini");
                }
                in.close();
                aProps = null;
                fIniFile = null;
            } catch (FileNotFoundException e) {
                RdmDebug.error("attempt to open file " + sIniFilePath + " failed " + e.getMessage());
            } catch (IOException e) {
                RdmDebug.error("attempt to load file " + sIniFilePath + " failed " + e.getMessage());
            }
            fIniFile = null;
        }
        return sVersion;
    }

//
// Takes an alphanumeric string (max length 64) and returns a string with scan code representation
// For example: "123 ABC" will become: "020304391E302E"
    public static String stringToScanCodeString(String sString) {
        RdmDebug.entry("RdmUtil.stringToScanCodeString()");

        // define the scan codes as strings for the alpha & numeric
        final String[]    sAlphaScanCodes = {"1E", "30", "2E", "20", "12", "21", "22", "23", "17", "24", "25", "26",
                                            "32", "31", "18", "19", "10", "13", "1F", "14", "16", "2F", "11", "2D",
                                            "15", "2C"};  //A .. Z

        final String[]    sDigitScanCodes = {"0B", "02", "03", "04", "05", "06", "07", "08", "09", "0A" }; // 0 .. 9
        String sScanCodeString =  new String(""); // intialize its string to empty.

        // strings longer than 64 characters are not converted
        if (sString.length() > 64 || sString == null )
            return null;

        // Loop through the given string and get the scan code for each letter or digit.
        for (int i=0; i < sString.length() ; i++) {

            //get next char from given string
            char cNextChar = sString.charAt(i);
            int iOffset = 0;
            String sCode  = null;

            //Determine if char is letter or digit
            if (Character.isDigit(cNextChar)) {
                // Character.getNumericValue gives '0'..'9' the values 0..9 and 'A'..'Z' the values
                // 10..35. Subtracting the value of '0' or 'A' therefore indexes the tables from 0.
                iOffset = (Character.getNumericValue(cNextChar) - Character.getNumericValue('0'));
                sCode = new String(sDigitScanCodes[iOffset]);
                sScanCodeString = sScanCodeString.concat(sCode);
            } else if (Character.isLetter(cNextChar)){
                // all letters are capitalized for the scan code
                cNextChar = (Character.isLowerCase(cNextChar)) ? (Character.toUpperCase(cNextChar)) : (cNextChar);
                iOffset = (Character.getNumericValue(cNextChar) - Character.getNumericValue('A'));
                sCode   = new String(sAlphaScanCodes[iOffset]);
                sScanCodeString = sScanCodeString.concat(sCode);
            } else if (cNextChar == ';') {
                // scan code for the semicolon
                sScanCodeString = sScanCodeString.concat("27");
            }  else if (cNextChar == ' ') {
                // scan code for the space
                sScanCodeString = sScanCodeString.concat("39");
            } else {
                return null;
            }
        }
        return sScanCodeString;
    }

    /**
     * Copies files from one folder to another.  Creates the
     * subfolders in the destination.
     */
    public static boolean copyFolder( String sSourceDir, String sDestDir ) {

        RdmDebug.debug("CopyFolder() source: "+sSourceDir+" Dest: "+sDestDir);
        File[]        files = null;
        File          fTmpSrc = null;
        String        sDestPath, sFromPath;
        String        sFileOrFolderName;
        File          fTmpDest;

        fTmpSrc = new File(sSourceDir);
        if (fTmpSrc == null) {
            return( false);
        }

        files = fTmpSrc.listFiles();

        // Copy the folder (and subfolders) to the destination specified.

        for (int i=0; i < files.length; i++) {
            sFromPath = files[i].getPath();
            sFileOrFolderName = files[i].getName();
            sDestPath = sDestDir + File.separator + sFileOrFolderName;

            RdmDebug.debug("sFromPath is " + sFromPath);
            RdmDebug.debug("sDestPath is " + sDestPath);
            RdmDebug.debug("sFileOrFolderName is " + sFileOrFolderName);
            if ( files[i].isDirectory()) {
                RdmDebug.debug("isDirectory(true)");
                fTmpDest = new File( sDestPath);
                // mkdir returns false when the destination folder already exists, which stops the
                // whole copy. Items copied before the failure stay in place.
                if (fTmpDest.mkdir() == true) {
                    if (copyFolder( sFromPath, sDestPath) == false) {
                        return( false);
                    }
                } else {
                    return( false);
                }
            } else {
                if (copyFileFromFileSystem( false, sFromPath, sDestPath)  == false) {
                    return( false);
                }
            }
        }
    return( true);
    }



    /**
     * This static routine will attempt to open the source and destination files,
     * copy the input to the destination and close the streams.
     *
     * param bDeleteFrom- Identifies that after the copy occurs successfully and
     * the from source should be deleted or not.  True deletes, false does not delete
     * after successfully copying the file to its destination.
     * param sSourcePath- The path and file name of the source file.
     * param sDestPath- The path and file name of the destination file.
     *
     * Returns true if the copy succeeded, otherwise false.
     */
    public static boolean copyFileFromFileSystem(boolean bDeleteFrom, String sSourcePath, String sDestPath) {
        RdmDebug.entry("RdmUtil.copyFileFromFileSystem() source = " + sSourcePath + " ; dest = " + sDestPath);
        boolean _rc = false;      //set return code false by default

        File fSource= new File(sSourcePath);
        File fDest  = new File(sDestPath);
        //if the source file or directory doesn't exist return failure
        if (!fSource.exists()) {
            RdmDebug.error("RDMUtil - copyFileFromFileSystem(failed): " + sSourcePath + " does not exists");
            return _rc;
        }
        if (fDest.exists()) {
            // Any existing destination is removed first, so the new output file starts empty.
            fDest.delete();
        }

        FileInputStream in = null;                    // handle to input stream
        FileOutputStream out = null;                  // handle to output stream

        try {
            in = new FileInputStream(fSource);        // handle to input stream
            out = new FileOutputStream(fDest);        // handle to output stream
            // A factor of 4 gives a 4096-byte copy buffer.
            streamCopy(in,out,4);                               //output to destination
            in.close();
            out.close();
            in  = null;
            out = null;
            _rc = true;
        } catch (FileNotFoundException fnf) {
            RdmDebug.error("RdmUtil - copyFileFromFileSystem() - streamCopy failed", fnf );
            _rc = false;
        } catch (IOException ioe) {
            RdmDebug.error("RdmUtil - copyFileFromFileSystem() - streamCopy failed", ioe );
            _rc = false;
        }

        //If  the flag is set to true, delete the source file or folder after successfully copying it.
        if ((_rc) && (bDeleteFrom)) {
            fSource.delete();
        }
        RdmDebug.exit("RdmUtil.copyFileFromFileSystem() " + ((_rc) ? "_rc is true" : "_rc is false"));
        return(_rc);
    }

    /**
     * streamCopy
     *
     * Abstract
     *    This will copy all of it's data from the inbound stream to the outbound stream.
     *    The streams are not closed.
     *
     * Pre-Requistes
     * - One inbound and one outbound stream
     */
    public static void streamCopy(InputStream in, OutputStream out, int iMaxBufferSizeK) throws IOException {

        // The buffer size is iMaxBufferSizeK kilobytes, so the value must be at least 1. Neither
        // stream is closed here.
        byte[] dataBuffer = new byte[1024 * iMaxBufferSizeK];
        for ( int iRead = in.read(dataBuffer); iRead != -1; iRead = in.read(dataBuffer)) {
            out.write(dataBuffer, 0, iRead);
        }
    }

    public static void copyFileFromJar(String sFileName, String sCopyToName) {
        InputStream inputStream = null;
        OutputStream outputStream = null;
        byte[] buf = new byte[1024];
        int len;
        try {
            inputStream = TWGEnvironment.getResourceAsStream(sFileName);
            RdmDebug.debug("Jar FileName is = " + sFileName);
            File fOut = new File(sCopyToName);
            outputStream = new java.io.FileOutputStream(fOut);
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            inputStream.close();
            outputStream.close();
        } catch (IOException e) {
            RdmDebug.error("CopyFileFromJar IOException" + e.getMessage());
        } catch (Exception e) {
            RdmDebug.error("CopyFileFromJar Exception " + e.getMessage());
        }
    }

    public static void doPSPrintLine(java.io.PrintStream psToPrint, String sString){
        psToPrint.print(sString);
        psToPrint.print("\r\n");
    }

    //Converts the Long Array that gets passed into it to a string which contains
    // NSIDs that have been passed as longs from a client, in the form of an
    // SQL " IN (...)" clause.
    public static String buildStringFromLongArray(long[] sArray){
        RdmDebug.entry("RdmUtil.buildStringFromLongArray()");
        final StringBuffer ssbArray = new StringBuffer();
        ssbArray.append(" IN (");
        // The array needs at least one element. For example, {5,7} gives " IN (5,7)".
        ssbArray.append(sArray[0]);
        for(int i=1; i<sArray.length; i++){
            ssbArray.append(",");
            ssbArray.append(sArray[i]);
        }
        ssbArray.append(")");
        RdmDebug.exit("RdmUtil.buildStringFromLongArray()");
        return ssbArray.toString();
    }


    public static String pathStringToWindows(String sPathToReplace){
        // method replaces all the '/' characters in the given string
        // with a '\'  - this should be good for directories nad paths
        return sPathToReplace.replace('/', '\\');
    }

    public static String pathStringToLinux(String sPathToReplace){
        // method replaces all the '\' characters in the given string
        // with a '/'  - this should be good for directories nad paths
        return sPathToReplace.replace('\\', '/');
    }

    public static String serverFileSeparator() {
      // methods returns the directory separator depending on the server
      // platform.
      String separator;
      // This follows the server platform reported by TWGConServer, not File.separator of the
      // running JVM.
      if(TWGConServer.isWindows()) {
        separator = "\\";
      } else {
        separator = "/";
      }
      return separator;
    }

     /**
     * removeHTMLTags()This will remove any formatting HTML tags from the given html data sting.
       and return an array of Strings
      */
    public static String [] removeHTMLTags(String sHTMLTagData) {

        StringTokenizer stHTMLData = null;
        int iParagraphCnt = 0;
        String sParagraphData [] = null;
        String sParagraphDataArray [] = null;

        if(sHTMLTagData != null) {
            // The delimiters are returned as tokens, so spaces between words are kept in the
            // paragraph text.
            stHTMLData = new StringTokenizer(sHTMLTagData.trim(),"< >",true);
            // The array is sized by token count. Each paragraph increment consumes a token, so the
            // index stays within bounds.
            sParagraphData = new String[stHTMLData.countTokens()];

        // data exists so tokenize the HTML data
        if (stHTMLData.countTokens() > 0) {

                String SQL_HTML_CMD_START = "html";
                String SQL_HTML_CMD_END = "/html";
                String SQL_HTML_CMD_P = "p";
                String SQL_HTML_CMD_END_P = "/p";
                String SQL_HTML_CMD_B = "b";
                String SQL_HTML_CMD_END_B = "/b";

                while (stHTMLData.hasMoreTokens()) {
                    String sTmpHTMLData = stHTMLData.nextToken();

                    // if we have a token then test to see if it is a formatting command
                    if (sTmpHTMLData.equals("<")) {
                        sTmpHTMLData = stHTMLData.nextToken();
                    }
                  // test the token cases to see if it is a formatting command
                  if (sTmpHTMLData.equalsIgnoreCase(SQL_HTML_CMD_START)) {
                    // don't do anything with the command
                  } else if (sTmpHTMLData.equalsIgnoreCase(SQL_HTML_CMD_END)) {
                   // don't do anything with the command
                  } else if (sTmpHTMLData.equals(">")) {
                    // don't do anything with the command
                  } else if (sTmpHTMLData.equalsIgnoreCase(SQL_HTML_CMD_P)) {
                    // a new paragraph starts
                    iParagraphCnt++;
                  } else if (sTmpHTMLData.equalsIgnoreCase(SQL_HTML_CMD_END_P)) {
                   // don't do anything with the command
                  } else if (sTmpHTMLData.equalsIgnoreCase(SQL_HTML_CMD_B)) {
                    // a new paragraph starts
                    iParagraphCnt++;
                  } else if (sTmpHTMLData.equalsIgnoreCase(SQL_HTML_CMD_END_B)) {
                    // don't do anything with the command
                  } else {
                    // only care about the html data
                    if (sParagraphData[iParagraphCnt] == null) {
                      sParagraphData[iParagraphCnt] = "";
                  }
                    //add this data to the buffer
                    sParagraphData[iParagraphCnt] += sTmpHTMLData;
                  }
               }
            sParagraphDataArray = new String [iParagraphCnt+1];
            for (int i=0; i<=iParagraphCnt;i++) {
                    sParagraphDataArray[i] = sParagraphData[i];
        }
      }
      // there is an error in the data
      else {
        sParagraphDataArray = new String [1];
        sParagraphDataArray[0] = "removeHTMLTags() received invalid data: " + sHTMLTagData;
      }
    }
    else {
      sParagraphDataArray = new String [1];
      sParagraphDataArray[0] = "removeHTMLTags() received invalid data: " + sHTMLTagData;
    }

    return sParagraphDataArray;
  }

    public static String getCopyrightLines(String sTitle){
        // build a string to return with a banner of the product, copyright
        // and the given title lines
        final String COPYRIGHT_MSG_LINE_1 = "rem *********************************************************";
        final String COPYRIGHT_MSG_PRODUCT = "rem * Remote Deployment Manager 4.20";
        final String COPYRIGHT_MSG_LINE_2A = "rem * (C) Copyright Example Corp. 2004 All rights reserved.";
        final String COPYRIGHT_MSG_LINE_3 = "rem *********************************************************";
        final String COPYRIGHT_MSG_TITLE = "rem * " + sTitle;
        final String COPYRIGHT_MSG_LINE_4 = "rem *********************************************************";

        StringBuffer ssbCopyrightLn = new StringBuffer();
        ssbCopyrightLn.append(COPYRIGHT_MSG_LINE_1).append("\r\n").append(COPYRIGHT_MSG_PRODUCT).append("\r\n");
        ssbCopyrightLn.append(COPYRIGHT_MSG_LINE_2A).append("\r\n");
        ssbCopyrightLn.append(COPYRIGHT_MSG_LINE_3).append("\r\n");
        ssbCopyrightLn.append(COPYRIGHT_MSG_TITLE).append("\r\n");
        ssbCopyrightLn.append(COPYRIGHT_MSG_LINE_4).append("\r\n");
        return new String(ssbCopyrightLn.toString());
  }

    public static void printBatchHeaderLines(java.io.PrintStream psToPrint, String sTaskName, String sRemToken){

        // The "ECHO" token switches echo off and then writes the banner lines with REM.
        if (sRemToken.equals("ECHO")){
           RdmUtil.doPSPrintLine(psToPrint, "@ECHO off");
            sRemToken =  "REM" ;
        }
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" *********************************************************");
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" * This file was created by the RDM ("+ sTaskName + ") task.");
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" * It will be recreated (thereby losing any changes that you");
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" * made to this file) whenever you edit and save the task that");
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" * created this file.  To modify this file without danger of");
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" * losing your changes, rename this file and change all references");
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" * to use its new name.");
        RdmUtil.doPSPrintLine(psToPrint, sRemToken+" *********************************************************");

        RdmUtil.printBlankLine(psToPrint);

    }

    public static void printBlankLine(java.io.PrintStream psToPrint){
        RdmUtil.doPSPrintLine(psToPrint, "");
    }

    public static void printENDSection(java.io.PrintStream psToPrint){

        RdmUtil.printBlankLine(psToPrint);
        RdmUtil.doPSPrintLine(psToPrint, ":End");
    }

   public static void printUNZIPERRSection(java.io.PrintStream psToPrint){

        RdmUtil.printBlankLine(psToPrint);
        RdmUtil.doPSPrintLine(psToPrint, ":UNZIPERR");
        RdmUtil.doPSPrintLine(psToPrint, "call c:\\unziprc.bat");
        RdmUtil.doPSPrintLine(psToPrint, "goto END");
    }

   public static void printFILENOTFOUNDSection(java.io.PrintStream psToPrint){
    }
    public static void printFAILSection(java.io.PrintStream psToPrint, boolean bRDAgent50, String sMsg){

        RdmUtil.printBlankLine(psToPrint);
        RdmUtil.doPSPrintLine(psToPrint, ":FAIL");
        RdmUtil.printRDAGENTLog(bRDAgent50, psToPrint, sMsg);
        RdmUtil.doPSPrintLine(psToPrint, "SET RDRASLEVEL=1");
        RdmUtil.doPSPrintLine(psToPrint, "goto END");

    }

    public static void printRDAGENTLog(boolean bRDAgent50, java.io.PrintStream psToPrint, String sMsg){
        final String RDAGENT_NO_PATH = "";
        final String RDAGENT_WITH_PATH = "c:\\";
        final String RDAGENT_50_EXE = "RDAGENT";

        //no path prefix for the 5.0 agent, otherwise "c:\"
        String sRdagent = (bRDAgent50)? (RDAGENT_NO_PATH) : (RDAGENT_WITH_PATH);

        RdmUtil.doPSPrintLine(psToPrint, "ECHO "+sMsg);
        RdmUtil.doPSPrintLine(psToPrint, sRdagent+RDAGENT_50_EXE+" /L \""+sMsg+"\"");
    }

    public static void printUnzipErrorHandling(java.io.PrintStream psToPrint, String sImageToUnzip){
        // In batch files, "errorlevel N" is true for N or greater, so the tests must go from
        // highest to lowest. "errorlevel 0" is always true, so the status line also runs after a
        // warning.
        RdmUtil.doPSPrintLine(psToPrint, "if errorlevel 3 goto UNZIPERR");  //error
        RdmUtil.doPSPrintLine(psToPrint, "if errorlevel 1 call c:\\unzipwrn.bat");  //warn
        RdmUtil.doPSPrintLine(psToPrint, "if errorlevel 0 set RDSTATUS=\"unzip of image ("+sImageToUnzip+") successful\"");
    }

    public static String romoveDoubleQuote(String sData) {

    int iFirstIndex = sData.indexOf('"');
    // data doesn't have a double quote
    if (iFirstIndex == -1) {
      return sData;
    }

    // The result is the text between the first two double quotes, or everything after a lone
    // quote. Text outside the quotes is dropped. For example, 'x"ab"y' gives "ab".
    int iNextIndex = sData.indexOf('"',iFirstIndex + 1);

    // if there is a second double quote
    if (iNextIndex != -1) {
            sData = sData.substring(iFirstIndex + 1, iNextIndex);
    }
    else {
            sData = sData.substring(iFirstIndex + 1);
    } 
    return sData;
    }
    /**
    * parse the string "String" to new string "NewString"
    * if a charactesr or string "String" is found, replace it with the string
    * "NewString", Should only be used for swapping a single character for multiple
    * characters, other wise this code is renundant.
    * @param sData , the original string
    * @param sString , the character or string to replace
    * @param sNewString , the new string to replace "String"
    */
    public static String replaceXMLReservedChars (String sData, String sString, String sNewString)
      {
        int iI = 0, iStart = 0;
        StringBuffer ssbData = new StringBuffer();

        // Searching resumes after each match, so a replacement that contains sString is not
        // scanned again.
        while ((iI = sData.indexOf (sString, iStart)) >= 0){
                ssbData.append (sData.substring (iStart, iI));
                ssbData.append (sNewString);
                iStart = iI + sString.length ();
        }
        ssbData.append (sData.substring (iStart));
        return (ssbData.toString());
    }

    /**
     * replace all the reserve charaters and strings with xml escape sequences
     * @param sDataToReplace , the origianl string
     * @return a new string with all reserved characters and strings substituted for
     * text equivlents
     */
    public static String replaceAllXMLReservedChars(String sDataToReplace){
        String sData="";

        // The ampersand must be escaped first; otherwise the ampersands of the entities added
        // later would be escaped again.
        sData = RdmUtil.replaceXMLReservedChars(sDataToReplace, "&", "&amp;");
        sData = RdmUtil.replaceXMLReservedChars(sData, "<", "&lt;");
        sData = RdmUtil.replaceXMLReservedChars(sData, ">", "&gt;");
        sData = RdmUtil.replaceXMLReservedChars(sData, "\"", "&quot;");
        sData = RdmUtil.replaceXMLReservedChars(sData, "'", "&apos;");

        return  sData;
    }

    // Lists the images in the image root whose names contain the given
    // primary image name and ".zip".
     public static File[] multiVolImagesFromPrimary(String sPrimaryImage){
        File[] fVols = null;
        fVols = (new File(RdmSystemValues.getImageRoot())).listFiles(imgFilter(sPrimaryImage));

        //if there are no results return array of length 0
        if (fVols == null) {
            RdmDebug.error("RdmUtil multiVolImagesFromPrimary input " + sPrimaryImage + "null output");
            fVols = new File[0];

        }
        return fVols;
    }
    // accepts file names that contain ".zip" and the given name
    public static FilenameFilter imgFilter(final String sName){
        return new FilenameFilter(){
            String strName;

            public final boolean accept(File dir, String name){
                boolean bFileNameMatchingRegEx = false;
                // Matching is by substring anywhere in the name, so "img" also accepts
                // "myimg.zip.001".
                if (( name.indexOf(".zip") > -1)&& (name.indexOf(strName) > -1)){
                    bFileNameMatchingRegEx = true;      //need a match for aa.zip.ods and a.zip.001aa and a.zip
                }
                return bFileNameMatchingRegEx;
            }
            {
                strName = sName;
            }
        };
       }

    /**
     * returns true if more than one image matches the given image name
     * with its last extension removed.
       */
    public static boolean imageIsMultiVol( String sImageName ) {

        String sImgPathName;
        if ((sImageName.indexOf('.')) < 0){
           return false;
        } else {
           // The last extension is removed, so "img.zip" is looked up as "img". More than one
           // match counts as multi-volume.
           sImgPathName = sImageName.substring(0, sImageName.lastIndexOf('.'));
        }   //last index to support long name specification and path.ext input
        if (sImgPathName != null ){
            if (multiVolImagesFromPrimary(sImgPathName).length > 1){
                return true;
            }
        }
        return false;
    }

    //// floppy related methods
    /**
     * check path - returns true path is a:\ or a Linux floppy path
     */
    public static boolean isFloppyDisk(String sStrURL) {

        //if  sStrURL has logical disk path a:\ return true
        if (sStrURL.toLowerCase().indexOf("a:\\") == 0 ) {
           return true;
        //if in linux  and the path is on a floppy
        } else {
            try {
               if (RdmUtilForLinux.isLinuxPath(sStrURL)) {
                  if (RdmUtilForLinux.isLinuxFloppy(sStrURL)) {
                     return true;
                  }
               }
           }catch( IOException ioe ){
              RdmDebug.debug( ioe.getMessage() );

           }
        }
        return false;
    }

    public static boolean isValidFilePath ( String sPath ) {

    	// check whether it is a valid path for both MS and Linux 
		if (sPath == null || sPath.length() == 0) 
			return false;
		
		// for Linux, all files have path start with root path "/" if absolute path
		// for MS, all files have path start with disk partition info, like "C:" or "D:"

		if ( sPath.charAt(0) == '/' )  {
			// in Linux case now
			for (int i=0; i<sPath.length(); i++) {
				if ( sPath.charAt(i) == '\\' ) return false ;
			}
		}
		
		else if ( (sPath.charAt(0) >= 'a' && sPath.charAt(0) <= 'z') || (sPath.charAt(0) >= 'A' && sPath.charAt(0) <= 'Z') ) {
		// in MS case now
			if (sPath.length() < 3 || sPath.charAt(1) != ':' || sPath.charAt(2) != '\\' ) return false; 
			for (int i=0; i<sPath.length(); i++) {
				if ( sPath.charAt(i) == '/' ) return false ;
			}			
		}

		else {
			return false;
		}
		
		// now, the file path is valid
		return true;
    }
}
