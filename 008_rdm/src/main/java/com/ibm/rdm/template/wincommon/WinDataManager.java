/*
 * Collects and checks the Windows deployment settings given on the command line before a task is
 * built. Each cliValidate method takes one key/value pair. It stores accepted values through
 * setParameterValue, or it records a message in sCliErrorMsg and clears bCliSuccess. NIC settings
 * build up in arrlCliTaskNic, one TaskNicInfo per NIC number. cliCanMakeTask then runs the
 * whole-task checks and fills locale defaults from arrlLocale. Timezone and locale choices are
 * positions in arrlTimezone and arrlLocale, and cliShowMkRdmTaskUsage prints those lists with the
 * same numbers.
 */
package com.ibm.rdm.template.wincommon;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.ParamValidator;
import com.ibm.rdm.template.base.TaskDataManager;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.datacommon.OSLocaleInfo;
import com.ibm.rdm.template.datacommon.OSTimezoneInfo;
import com.ibm.rdm.template.datacommon.TaskNicComparator;
import com.ibm.rdm.template.datacommon.TaskNicInfo;

import java.util.ArrayList;
import java.util.Arrays;

/**
 *This is a class who hold data for all kind of windows task.
 */

public class WinDataManager extends TaskDataManager{

    /**
     * Both start at 1 in initFields; cliCanMakeTask passes iOSLang to setDefaultLangDisplayString,
     * which matches its decimal text against each locale's OS language string.
     */
    protected int iOSType;
    protected int iOSLang;


    /**
     * Holds OSTimezoneInfo entries; a CLI Timezone value is a position in this list, not a
     * timezone index.
     */
    protected ArrayList arrlTimezone;
    /**
     * Holds OSLocaleInfo entries; the four locale keys and LocaleLanguage all take a position in
     * this list.
     */
    protected ArrayList arrlLocale;



    protected int savedOSImageId;

    /**
     * Overwritten on every pass of the setDefaultLangDisplayString loop, so afterwards it holds
     * the matching entry, or the last entry scanned when nothing matched.
     */
    protected OSLocaleInfo localeInfo;

    /**
     * These five stay null until setDefaultLangDisplayString finds a locale whose OS language
     * matches; cliCanMakeTask uses sDefaultLocale and sDefaultLangGroup as the fallback
     * LocaleLanguage.
     */
    protected String sDefaultLocale;
    protected String sSystemLocale;
    protected String sUserLocale;
    protected String sInputLocale;
    protected String sDefaultLangGroup;


    /**
     * Helper function to match os id, and service pack type
     * @param iOSId            the OSType of the image.
     * @param currentSP        the current service pack selected.
     * @return                true if osid matches user-friendly os type
     */
    public boolean isServicePackMatchingOS(int iOSId, int currentSP){
        // Accepts OS 1 with service packs 1 to 3, OS 2 with 4 only, and OS 3 with 5 to 7; for
        // example (3, 6) gives true and (2, 1) gives false, as does any other OS id.
        if(iOSId == 1 &&
           (currentSP == 1 || currentSP == 2 || currentSP == 3)){
            return true;
        }else if(iOSId == 2 && (currentSP == 4)){
            return true;
        }else if(iOSId == 3 &&
                 ( currentSP == 5 || currentSP == 6 || currentSP == 7)){
            return true;
        }else{
            return false;
        }
    }
    // A non-numeric list position gives -1, which the callers report as an error.
    protected static int parseListIndex(String sValue){
        try{
            return Integer.parseInt(sValue);
        }catch(NumberFormatException e){
            return -1;
        }
    }
    /**
     * A null or empty value clears whatever key was passed, regional or not. Otherwise only the
     * five listed keys are handled and any other key is ignored without an error. For example,
     * with five locales, "2" selects entry 2 and "5" is rejected with RDMCLI213E.
     */
    protected void cliValidateRegional(String sKey, String sValue){
        if(sValue != null && sValue.length() != 0){
            if(sKey.equals("Timezone")){
                int i = parseListIndex(sValue);
                // The CLI value is a position in arrlTimezone, the same numbering printed by the
                // usage text. A negative, too-large or non-numeric position is an error.
                if(i >= 0 && i < arrlTimezone.size()){
                    OSTimezoneInfo timezoneInfo = (OSTimezoneInfo)arrlTimezone.get(i);
                    // The stored value is the entry's own timezone index, which need not equal the
                    // list position the user typed.
                    setParameterValue("Timezone", timezoneInfo.getTimezoneIndex() );
                }else{
                    sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "Timezone";
                    bCliSuccess = false;
                }

            }else if(sKey.equals("SystemLocale")){
                int i = parseListIndex(sValue);
                if(i >= 0 && i < arrlLocale.size()){
                    OSLocaleInfo localeTemp = (OSLocaleInfo)arrlLocale.get(i);
                    setParameterValue("SystemLocale", localeTemp.getLocaleLangId() );
                    // Picking a separate system, user or keyboard locale clears the single
                    // LocaleLanguage setting but still records that locale's language group.
                    setParameterValue("LocaleLanguage", (String) null);
                    setParameterValue("LocaleLanguageGroup", localeTemp.getLocaleLangGroup() );
                }else{
                    sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "SystemLocale";
                    bCliSuccess = false;
                }

            }else if(sKey.equals("UserLocale")){
                int i = parseListIndex(sValue);
                if(i >= 0 && i < arrlLocale.size()){
                    OSLocaleInfo localeTemp = (OSLocaleInfo)arrlLocale.get(i);
                    setParameterValue("UserLocale", localeTemp.getLocaleLangId() );
                    setParameterValue("LocaleLanguage", (String) null);
                    setParameterValue("LocaleLanguageGroup", localeTemp.getLocaleLangGroup() );
                }else{
                    sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "UserLocale";
                    bCliSuccess = false;
                }

            }else if(sKey.equals("KeyboardLocale")){
                int i = parseListIndex(sValue);
                if(i >= 0 && i < arrlLocale.size()){
                    OSLocaleInfo localeTemp = (OSLocaleInfo)arrlLocale.get(i);
                    setParameterValue("KeyboardLocale", localeTemp.getLocaleLangId() );
                    setParameterValue("LocaleLanguage", (String) null);
                    setParameterValue("LocaleLanguageGroup", localeTemp.getLocaleLangGroup() );
                }else{
                    sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "KeyboardLocale";
                    bCliSuccess = false;
                }

            }else if(sKey.equals("LocaleLanguage")){
                int i = parseListIndex(sValue);
                if(i >= 0 && i < arrlLocale.size()){
                    OSLocaleInfo localeTemp = (OSLocaleInfo)arrlLocale.get(i);
                    // Choosing LocaleLanguage leaves any separate locales in place; cliCanMakeTask
                    // later decides which set survives.
                    setParameterValue("LocaleLanguage", localeTemp.getLocaleLangId() );
                    setParameterValue("LocaleLanguageGroup", localeTemp.getLocaleLangGroup() );
                }else{
                    sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "LocaleLanguage";
                    bCliSuccess = false;
                }
            }
        }else{
            setParameterValue( sKey, (String) null);
        }
    }
    /**
     * Validates a personal or task properties
     * @param sKey      The key of the property
     * @param sValue    The value of the property.
     */
    protected void cliValidatePersonal(String sKey, String sValue){
        // Only CDKey is matched ignoring case; the other keys must match exactly, and an unknown
        // key is dropped without an error. CompanyName is stored without any check.
        if(sKey.equalsIgnoreCase("CDKey")){
            if(ParamValidator.verifyMSProductKeyFormat(sValue)){
                setParameterValue("CDKey", sValue);
                RdmDebug.debug("CDKey validated!");
            }else{
                RdmDebug.error("CDKey didn't validate.");
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "CDKey";
                bCliSuccess = false;
            }
        }else if(sKey.equals("UserName")){
            if(ParamValidator.verifyMSAccountUserName(sValue)){
                setParameterValue("UserName", sValue);
                RdmDebug.debug("UserName validated!");
            }else{
                RdmDebug.error("UserName didn't validate.");
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "UserName";
                bCliSuccess = false;
            }
        }else if(sKey.equals("CompanyName")){
            setParameterValue("CompanyName", sValue);
        }else if(sKey.equals("LocalAccount")){
            // A blank LocalAccount is stored as null, so an empty value and an unset one end up
            // the same.
            if(sValue == null || sValue.equals("")){
                setParameterValue("LocalAccount", (String) null);
            }else{
                setParameterValue("LocalAccount", sValue);
            }
        }
    }
    /**
     * Validates the network settings
     * @param sKey      The key of the property
     * @param sValue    The value of the property
     */
    protected void cliValidateNetEnvironment(String sKey, String sValue){

        // Workgroup and domain exclude each other. A valid workgroup clears the domain name and
        // both domain credentials, and each domain setting clears the workgroup. sValue must not
        // be null here because toUpperCase is called on it.
        if(sKey.equals("WorkgroupName")){
            // The upper-cased text is both validated and stored, so "lab" is kept as "LAB".
            String sResponse = sValue.toUpperCase();
            if(ParamValidator.verifyMSWorkgroupName(sResponse)){
                setParameterValue("WorkgroupName", sResponse);
                setParameterValue("DomainName", (String) null);
                setParameterValue("DomainAdminUser", (String) null);
                setParameterValue("DomainAdminPassword", (String) null);
                RdmDebug.debug("WorkgroupName validated!");
            }else{
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "WorkgroupName";
                bCliSuccess = false;
                RdmDebug.error("WorkgroupName not validated!");
            }
        }else if(sKey.equals("DomainName")){
            String sResponse = sValue.toUpperCase();
            if(ParamValidator.verifyMSDomainName(sResponse)){
                setParameterValue("DomainName", sResponse);
                setParameterValue("WorkgroupName", (String) null);
                RdmDebug.debug("DomainName validated!");
            }else{
                bCliSuccess = false;
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "DomainName";
                RdmDebug.error("DomainName not validated!");
            }
        }else if(sKey.equals("DomainAdminUser")){
            // Unlike the names above, the admin user and password are validated and stored exactly
            // as typed.
            if(ParamValidator.verifyMSAccountUserName(sValue)){
                setParameterValue("DomainAdminUser", sValue);
                setParameterValue("WorkgroupName", (String) null);
                RdmDebug.debug("DomainAdminUser validated!");
            }else{
                bCliSuccess = false;
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "DomainAdminUser";
                RdmDebug.error("DomainAdminUser not validated!");
            }
        }else if(sKey.equals("DomainAdminPassword")){
            if(ParamValidator.verifyMSAccountPassword(sValue)){
                setParameterValue("DomainAdminPassword", sValue);
                setParameterValue("WorkgroupName", (String) null);
                RdmDebug.debug("DomainAdminPassword validated!");
            }else{
                bCliSuccess = false;
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "DomainAdminPassword";
                RdmDebug.error("DomainAdminPassword not validated!");
            }
        }
    }

    /**
     * LicenseCount uses the text "null" as its no-count marker. PERSEAT keeps the value in the
     * case it was typed and sets the marker. PERSERVER is stored upper case and gets a count of 5
     * only while the marker is present, so an earlier count survives. Any other LicenseType value
     * is ignored with no error.
     */
    protected void cliValidateServer(String sKey, String sValue){
        if(sKey.equalsIgnoreCase("LicenseType")){
            if(sValue.equalsIgnoreCase("PERSEAT")){
                setParameterValue("LicenseType", sValue);
                setParameterValue("LicenseCount", "null");
            }else if(sValue.equalsIgnoreCase("PERSERVER")){
                setParameterValue("LicenseType", "PERSERVER");
                // getParameterValue must return a non-null string here, or equalsIgnoreCase cannot
                // be called.
                if(getParameterValue("LicenseCount").equalsIgnoreCase("null")){
                    setParameterValue("LicenseCount", 5); //default to 5 licenses
                }
            }
        }else if(sKey.equalsIgnoreCase("LicenseCount")){
            if(ParamValidator.verifyMsServerLicenseCount(sValue)){
               // The text is parsed only after verifyMsServerLicenseCount has accepted it.
               setParameterValue("LicenseCount", Integer.parseInt(sValue));
            }else{
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + "LicenseCount";
                bCliSuccess = false;
            }
        }
    }

    /*
     * Validate all the Nic cli parameters
     * - format based on either DHCPEnable or DHCPDisable
     * - making sure ip addresses are valid
     *
     *
     * NicNum: 0 Key: Nic_ConfigureNic_0 Value: Add
     * NicNum: Key: Nic_1_DHCP Value: true
     * NicNum: 2 Key: Nic_2_SubnetMask Value: 0.0.0.0
     * NicNum: 3 Key: Nic_3_WINSSecondaryIP Value: 203.0.113.1
     */
    protected void cliValidateNIC(String nicNum,String sKey, String sValue){
        // Keys are matched by substring, so the order of tests decides the branch.
        // "Nic_2_DNSPreferredIP" is caught by the IP group before the plain DNS switch.
        // "Nic_2_DNSDomainName" is tested before the "DNS" branch because it also contains "DNS".
        // The same holds for "WINSPrimaryIP" against "WINS".
        RdmDebug.entry("cliValidateNIC()");
        RdmDebug.debug("NicNum: " + nicNum + " Key: " + sKey + " Value: " + sValue);
        TaskNicInfo oneNicInfo = null;
        // The success flag is not reset on a NIC call, so a failure recorded by an earlier call is
        // kept.
        int numNic = -1;

        //
        //quick validation to make sure numnics is a digit
        //
        if (! ParamValidator.isDigit(nicNum) ){
            // A NIC number that is not a digit string is rejected before Integer.parseInt is
            // reached.
            bCliSuccess = false;
            sCliErrorMsg = cliRB.getMessage("RDMCLI208E") + sKey;
            return;
        }
        numNic = Integer.parseInt(nicNum);
        //
        //(ADD?) new nic?
        //
        if(sKey.indexOf("ConfigureNic_") != -1){ //user intend to add or remove new nic
            // Remove is not honoured when taskAction is 35; the value then matches neither later
            // test, so nothing changes. Otherwise only the first entry with that NIC number is
            // removed.
            if(taskAction != 35
               && sValue.equalsIgnoreCase("remove")){
                for(int i = 0; i < arrlCliTaskNic.size(); i++){
                    if(((TaskNicInfo)arrlCliTaskNic.get(i)).getNicNum() == numNic){
                        arrlCliTaskNic.remove(i);
                        break;
                    }
                }
            }else if(sValue.equalsIgnoreCase("add")){
                // Add is idempotent: a NIC number already in arrlCliTaskNic is left as it is.
                if(cliFindOneNicInfo(arrlCliTaskNic, numNic) == null){ //if it doesn't already exist
                    TaskNicInfo tempNic = new TaskNicInfo(numNic, 1);
                    arrlCliTaskNic.add(tempNic);
                }
            }else if(sValue.equalsIgnoreCase("templateDefault")){
                TaskNicInfo nic;
                // templateDefault adds the template NIC with that number, or a new one if the
                // template has none. It does not look for an existing CLI entry, so a second entry
                // with the same number is later rejected by cliCheckNicArrayList.
                if( (nic = cliFindOneNicInfo(arrlNicInfo, numNic)) != null ){
                    arrlCliTaskNic.add(nic);
                }else{
                    TaskNicInfo tempNic = new TaskNicInfo(numNic, 1);
                    arrlCliTaskNic.add(tempNic);
                }
            }
            RdmDebug.exit("cliValidateNIC(add|remove|templateDefault)");
            return;
        }
        //
        //FIND NIC?
        //
        //if the oneNicInfo is still null, allocate a new nicinfo item.
        //
        oneNicInfo = cliFindOneNicInfo(arrlCliTaskNic, numNic);
        if(oneNicInfo == null){
            oneNicInfo = new TaskNicInfo(numNic, 1);
            arrlCliTaskNic.add(oneNicInfo);
        }

        if(sKey.indexOf("DHCP") != -1){

            // Only a verifyBoolean result of 1 enables DHCP; any other result, including
            // unreadable text, turns it off.
            if(ParamValidator.verifyBoolean(sValue) == 1){
                oneNicInfo.configureDHCPEnabled();
            }else{
                oneNicInfo.setDHCP(0);
            }
            RdmDebug.exit("cliValidateNIC(DHCP)");
            return;
        }else if(sKey.indexOf("SubnetMask") != -1){
            // A non-null NLS key means the mask was rejected; only a null result lets it be
            // stored.
            if(ParamValidator.getVerifySubnetIpErrorNLSKey(sValue) != null){
                sCliErrorMsg = cliRB.getMessage("RDMCLI217E") + sKey;
                bCliSuccess = false;
            }else{
                oneNicInfo.setSubnetMask(sValue);
            }
            RdmDebug.exit("cliValidateNIC(SubnetMask)");
            return;
        }else if(sKey.indexOf("DNSPreferredIP") != -1 ||
                 sKey.indexOf("DNSAlternateIP") != -1 ||
                 sKey.indexOf("WINSPrimaryIP") != -1 ||
                 sKey.indexOf("WINSSecondaryIP") != -1 ||
                 sKey.indexOf("DefaultGateway") != -1 ||
                 sKey.indexOf("IpStart") != -1 ||
                 sKey.indexOf("IpEnd") != -1
                ){
            // All seven address keys share this one format check; the inner branches then store
            // the value in the field the key names.
            if(ParamValidator.getVerifyIpErrorNLSKey(sValue) != null){
                bCliSuccess = false;
                sCliErrorMsg = cliRB.getMessage("RDMCLI217E") + sKey;
                RdmDebug.exit("cliValidiateNic(manual IPs - bad) " + sKey + sValue);
                return;
            }else{
                RdmDebug.debug("cliValidiateNic(manual IPs - format ok) " + sKey + sValue);
                if(sKey.indexOf("DNSPreferredIP") != -1){
                    oneNicInfo.setDNSPreferredIP(sValue);
                    RdmDebug.exit("cliValidateNIC(DNSPreferredIp)");
                    return;
                }else if(sKey.indexOf("DNSAlternateIP") != -1){
                    oneNicInfo.setDNSAlternateIP(sValue);
                    RdmDebug.exit("cliValidateNIC(DNSAlternateIp)");
                    return;
                }else if(sKey.indexOf("WINSPrimaryIP") != -1){
                    oneNicInfo.setWINSPrimaryIP(sValue);
                    RdmDebug.exit("cliValidateNIC(WinsPrimaryIp)");
                    return;
                }else if(sKey.indexOf("WINSSecondaryIP") != -1){
                    oneNicInfo.setWINSSecondaryIP(sValue);
                    RdmDebug.exit("cliValidateNIC(WinsSecondaryIp)");
                    return;
                //Start and End
                }else if(sKey.indexOf("DefaultGateway") != -1){ //nic
                    oneNicInfo.setDefaultGateway(sValue);
                    RdmDebug.exit("cliValidateNIC(DefaultGateway)");
                    return;
                }else if(sKey.indexOf("IpStart") != -1){ //nic
                    oneNicInfo.setIPStart(sValue);
                    RdmDebug.exit("cliValidateNIC(IpStart)");
                    return;
                }else if(sKey.indexOf("IpEnd") != -1){//nic
                    oneNicInfo.setIPEnd(sValue);
                    RdmDebug.exit("cliValidateNIC(IpEnd)");
                    return;
                }
            }
        }
        if(sKey.indexOf("DNSDomainName") != -1){
            if(! ParamValidator.verifyDNSName(sValue)){
                sCliErrorMsg = cliRB.getMessage("RDMCLI213E") + sKey;
                bCliSuccess = false;
                return;
            }else{
                oneNicInfo.setDNSDomainName(sValue);
                RdmDebug.exit("cliValidateNIC(DNSDomainName)");
                return;
            }
        }else if (sKey.indexOf("DNS") != -1){
            // Only a verifyBoolean result of 0 switches DNS off and clears its settings through
            // configureNoDNS; any other value, even an invalid one, enables it.
            if(ParamValidator.verifyBoolean(sValue) == 0){
                oneNicInfo.configureNoDNS();
            }else{
                oneNicInfo.setDNS(1);
            }
            RdmDebug.exit("cliValidateNIC(DNS)");
            return;
        }else if(sKey.indexOf("WINS") != -1){
            // Same rule as DNS: only a result of 0 disables WINS, and anything else enables it.
            if(ParamValidator.verifyBoolean(sValue) == 0){
                oneNicInfo.configureNoWINS();
            }else{
                oneNicInfo.setWINS(1);
            }
            RdmDebug.exit("cliValidateNIC(Wins)");
            return;
        }
        // A key that matches none of the branches ends here without setting an error.
        RdmDebug.exit("cliValidateNIC(BadKey?)");
    }
    /**
     * Check to see if the arraylist contains valid entry for nic configuration.
     *
     * Sorts the nic list by nic number and validates each entry.
     *
     * @return true if the arraylist contains valid entry for nic call.
     */
    public boolean cliCheckNicArrayList(){
        // Returns a result and leaves bCliSuccess untouched. Processing stops at the first failing
        // NIC, and its message stays in sCliErrorMsg unless the NIC 1 check replaces it.
        RdmDebug.entry("cliCheckNicArrayList()");

        boolean result = true;
        //
        // ensure at least 1 configuration
        //

        if (arrlCliTaskNic.isEmpty() && taskAction != 35){
            // An empty list is an error except when taskAction is 35. In that case the template
            // NICs are copied, or a single NIC 1 is created when the template has none.
            int expectingNicNumber = 0;
            sCliErrorMsg = cliRB.getMessage("RDMCLI240E");
            RdmDebug.error("No one Nic configuration.");
            return false;
        }
        else if (arrlCliTaskNic.isEmpty() && taskAction == 35){
                RdmDebug.debug("cliCheckNicArrayList(nic is empty for new task)");
                if(!arrlNicInfo.isEmpty()){
                    cliCopyFromTemplate("Nic", true); //copy nic info from task template
                }else{
                    TaskNicInfo tempNic = new TaskNicInfo(1, 0);
                    arrlCliTaskNic.add(tempNic);
                }
        }
        /* sort so that nic 1 comes first and so on.
         */

        TaskNicInfo[] objArray = new TaskNicInfo[arrlCliTaskNic.size()];
        //convert to array
        arrlCliTaskNic.toArray(objArray);

        //
        // sort the array
        //
        Arrays.sort(objArray, 0, objArray.length, new TaskNicComparator(1) );
        //
        // re-populate the arlist
        //
        arrlCliTaskNic.clear();
        // The sorted array is copied back so that arrlCliTaskNic itself ends up in the
        // comparator's order.
        for(int i = 0; i < objArray.length; i++){
            arrlCliTaskNic.add(objArray[i]);
        }
        //
        // Check to see if ordered correctly?
        //
        int expectingNicNumber = 0;
        boolean foundNicOne = false;
        for( int i = 0 ; i < arrlCliTaskNic.size(); i++ ){
            TaskNicInfo nicInfo = (TaskNicInfo)arrlCliTaskNic.get(i);
            // expectingNicNumber counts the entries checked so far, so entry i must have a number
            // above i. For example, 1,2,3 passes; 1,3 passes because 3 > 1; 1,1 fails on the
            // second entry because 1 <= 1; and a first number of 0 fails at once.
            if( nicInfo.getNicNum() <= expectingNicNumber ){
                result = false;
                sCliErrorMsg = "NIC#" + nicInfo.getNicNum() +": " + cliRB.getMessage("RDMCLI241E");
                RdmDebug.error("Invalid Nic configuration.");
                break;
            }
            if( nicInfo.getNicNum() == 1 ){
                foundNicOne = true;
            }
            expectingNicNumber++;
            //
            //for each configured nic...
            //
            if(nicInfo.getDHCP() == 1){ //set all the others to default values if dhcp enabled
                // A DHCP NIC skips all the static checks below, and configureDHCPEnabled resets
                // its other settings.
                nicInfo.configureDHCPEnabled();

            }else{//validate data if dhcp disabled
                // Disabled DNS or WINS is normalised first, so later checks see cleared values for
                // a switched-off feature.
                if(nicInfo.getDNS() == 0)
                    nicInfo.configureNoDNS();
                if(nicInfo.getWINS() == 0)
                    nicInfo.configureNoWINS();
                //
                // SubnetMask
                //
                if(ParamValidator.getVerifySubnetIpErrorNLSKey(nicInfo.getSubnetMask()) != null){
                    sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "SubnetMask NIC#" + nicInfo.getNicNum();
                    result = false;
                    break;
                }
                //
                // Static Range Check
                //
                if (nicInfo.getIPStart().length()==0 && nicInfo.getIPEnd().length()!=0
                           || nicInfo.getIPStart().length()!=0 && nicInfo.getIPEnd().length()==0 ) {
                    sCliErrorMsg = "NIC#" + nicInfo.getNicNum() +": " + cliRB.getMessage("RDM_validateError_ipIncompleteAddrRange");
                    result = false;
                    break;
                }
                else if (nicInfo.getIPStart().length()!=0 && nicInfo.getIPEnd().length()!=0) {
                    try {
                        // Only a compareIpStrings result of exactly 1 is accepted; any other
                        // result, or an exception from the comparison, rejects the range.
                        if (RdmUtil.compareIpStrings(nicInfo.getIPStart(), nicInfo.getIPEnd()) != 1) {
                            sCliErrorMsg = "NIC#" + nicInfo.getNicNum() +": " + cliRB.getMessage("RDM_validateError_ipInvalidStartEndAddrRange");
                            result = false;
                            break;
                        }
                    } catch (Exception e) {
                        sCliErrorMsg = "NIC#" + nicInfo.getNicNum() +": " + cliRB.getMessage("RDM_validateError_ipInvalidStartEndAddrRange");
                        result = false;
                        break;
                    }
                }
                // Only the preferred DNS address, the DNS domain name and the primary WINS address
                // are required here. The alternate and secondary addresses are checked only when
                // cliValidateNIC stores them.
                if (nicInfo.getDNS() != 0 || nicInfo.getWINS() != 0) { //validate only if they are enabled.
                    //
                    // DNS Usage
                    //
                    if(nicInfo.getDNS() == 1){ //specify one or more dns server
                        //
                        // DNS Primary IP
                        //
                        if(ParamValidator.getVerifyIpErrorNLSKey(nicInfo.getDNSPreferredIP()) != null){
                            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "DNSPreferredIP NIC#" + nicInfo.getNicNum();
                            result = false;
                            break;
                        }
                        //
                        // DNS Domain Name
                        //
                        if(!ParamValidator.verifyDNSName(nicInfo.getDNSDomainName())){
                            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "DNSDomainName NIC#" + nicInfo.getNicNum() ;
                            result = false;
                            break;
                        }
                    }
                    //
                    // WINS Usage
                    //
                    if(nicInfo.getWINS() == 1){ //else use wins server.
                        //
                        // WINS Primary IP
                        //
                        if(ParamValidator.getVerifyIpErrorNLSKey(nicInfo.getWINSPrimaryIP()) != null){
                            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "WINSPrimaryIP NIC#" + nicInfo.getNicNum();
                            result = false;
                            break;
                        }
                    }
                } //else everything is okay
            }
        }

        // This runs even after an earlier break. When no NIC 1 exists, RDMCLI242E replaces any
        // earlier message.
        if(!foundNicOne){
            result = false;
            sCliErrorMsg = cliRB.getMessage("RDMCLI242E");
            RdmDebug.error("No Nic #1 configuration.");
        }

        RdmDebug.exit("cliCheckNicArrayList()");
        return result;
    }
    /**
     * Check to see if the arraylist contains valid entry for disk partition configuration.
     *
     * @return true if the arraylist contains valid entry for partition call.
     */
    public boolean cliCheckDiskArrayList(){

        // Returns true without inspecting any partition data, so the disk step in cliCanMakeTask
        // passes here.
        return true;
    }
    /**
     * Check to see if the arraylist contains valid entry for image call.
     *
     * @return true if the arraylist contains valid entry for image call.
     */
    public boolean cliCheckImagesArrayList(){


        // Likewise returns true without examining image entries.
        return true;
    }
    /**
     * check the cli task value for a value existence.
     *
     * @return true if the value exist
     */
    public boolean cliCheckTaskValueExist(){
        // Stops at the first missing value, in this order: CDKey, CompanyName, UserName, then
        // workgroup or domain, then domain admin user. The message names only that first missing
        // key.
        boolean bFound = true;

        if(!cliIsTaskValueExist("CDKey")){
            RdmDebug.error("No CDKey defined.");
            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "CDKey";
            return false;
        }
        if(!cliIsTaskValueExist("CompanyName")){
            RdmDebug.error("No company name defined.");
            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "CompanyName";
            return false;
        }

        if(!cliIsTaskValueExist("UserName")){
            RdmDebug.error("No username defined.");
            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "UserName";
            return false;
        }
        // When neither a domain nor a workgroup is set, the message names WorkgroupName.
        if(!cliIsTaskValueExist("DomainName") && !cliIsTaskValueExist("WorkgroupName")){
            RdmDebug.error("No workgroup or domain defined.");
            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "WorkgroupName";
            return false;
        }
        if(!cliIsTaskValueExist("WorkgroupName") && !cliIsTaskValueExist("DomainName")){
            RdmDebug.error("No workgroup or domain defined.");
            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "DomainName";
            return false;
        }
        //a domain needs a domain admin user
        if(cliIsTaskValueExist("DomainName") && !cliIsTaskValueExist("DomainAdminUser")){
            RdmDebug.error("No domain admin user defined.");
            sCliErrorMsg = cliRB.getMessage("RDMCLI212E") + "DomainAdminUser";
            return false;
        }
        return bFound;
    }

    /*
     * do the value can make a task?
     *
     */
    public boolean cliCanMakeTask(){
        RdmDebug.entry("WinDataManager.cliCanMakeTask()");
        // Task action 20 returns true at once, skipping every check and all locale defaulting.
        if(taskAction == 20){
            return true;
          }
          // These checks return false early but do not change bCliSuccess. The final return of
          // bCliSuccess still lets a failure from an earlier cliValidate call block the task.
          if(!cliCheckDiskArrayList())
              return false;
          if(!cliCheckNicArrayList())
              return false;
          if (!(cliCheckImagesArrayList()))
              return false;
          if(!cliCheckTaskValueExist())
              return false;

          setDefaultLangDisplayString(iOSLang);
          // Separate locales are kept only when all three are set. For example, if SystemLocale
          // and UserLocale are given but KeyboardLocale is not, all three are cleared and
          // LocaleLanguage falls back to the default.
          if(cliIsTaskValueExist("UserLocale")  && cliIsTaskValueExist("SystemLocale") && cliIsTaskValueExist("KeyboardLocale")){
              setParameterValue("LocaleLanguage", (String) null);
          }else{ //need lang.

                setParameterValue("SystemLocale", (String) null);
                setParameterValue("UserLocale", (String) null);
                setParameterValue("KeyboardLocale", (String) null);

                if(!cliIsTaskValueExist("LocaleLanguage")){
                    // If setDefaultLangDisplayString found no matching locale, sDefaultLocale and
                    // sDefaultLangGroup keep their earlier values, which are null after
                    // construction.
                    setParameterValue("LocaleLanguage", sDefaultLocale);
                    setParameterValue("LocaleLanguageGroup", sDefaultLangGroup);
                }
          }

          RdmDebug.exit("WinDataManager.cliCanMakeTask()");
          return bCliSuccess;
    }
    /**
     * The parameter hides the field of the same name. The first locale whose OS language equals
     * the decimal text of iOSLang, ignoring case, fills the five default strings. Setting i to the
     * list size ends the loop. The return value is the matched entry's OS language, the last
     * entry's when none matches, or null for an empty list.
     */
    public String setDefaultLangDisplayString(int iOSLang){
        RdmDebug.entry("WinDataManager.setDefaultLangDisplayString()");
        String sReturn = null;
        Integer inValue = new Integer(iOSLang);

        for(int i = 0; i < arrlLocale.size(); i++){
            localeInfo = (OSLocaleInfo)arrlLocale.get(i);
            sReturn = localeInfo.getOSLang();
            if(inValue.toString().compareToIgnoreCase(sReturn) == 0 ){
                sDefaultLocale = localeInfo.getLocaleLangId();
                sUserLocale = localeInfo.getLocaleLangId();
                sSystemLocale = localeInfo.getLocaleLangId();
                sInputLocale = localeInfo.getKeyboardCombo();
                sDefaultLangGroup = localeInfo.getLocaleLangGroup();
                i = arrlLocale.size();
            }
        }
        RdmDebug.exit("WinDataManager.setDefaultLangDisplayString()");
        return sReturn;
    }
    /**
     * Default Usage for most win task
     */
    public String cliShowMkRdmTaskUsage(long taskAction){
        // Usage text is built from resource messages: general parts first, then the image and misc
        // part for this task type, then the personal, network and timezone sections. The numbered
        // timezone and locale lists come next, then the NIC section, an optional disk section and
        // the user-parameter section.
        String sUsage1 = thisRB.getMessage("MKRDMTASK_WIN_USAGE1");
        String sUsage2 = cliRB.getMessage("MKRDMTASK_GENERAL_USAGE");
        String sUsage3;
        String sUsage4 = thisRB.getMessage("MKRDMTASK_WIN_PERSONAL_USAGE");
        String sUsage5 = thisRB.getMessage("MKRDMTASK_WIN_NETWORKENV_USAGE");
        String sUsage6 = thisRB.getMessage("MKRDMTASK_WIN_TIMEZONE_USAGE");
        String sUsage7 = thisRB.getMessage("MKRDMTASK_WIN_NIC_USAGE");
        String sUsage8 = cliRB.getMessage("MKRDMTASK_USERPARM_USAGE");
        String sUsage9 = "";
        //allow the user to select appropirate display string by simply input a 
        //number instead of select from GUI
        String sUsage10 = "";

        // Task action 13 gets the WCI texts; every other action gets the WNI texts, which include
        // misc and disk sections.
        if((int)taskAction == 13){
             sUsage1 = sUsage1 + thisRB.getMessage("MKRDMTASK_WCI_USAGE1B");
             sUsage3 = thisRB.getMessage("MKRDMTASK_WCI_IMAGE_USAGE");
             sUsage10 = thisRB.getMessage("MKRDMTASK_WCI_LOCALE_USAGE");
        }else{
             sUsage1 = sUsage1 + thisRB.getMessage("MKRDMTASK_WNI_USAGE1B");
             sUsage3 = thisRB.getMessage("MKRDMTASK_WNI_MISC_USAGE");
             sUsage3 += thisRB.getMessage("MKRDMTASK_WNI_IMAGE_USAGE");
             sUsage10 = thisRB.getMessage("MKRDMTASK_WNI_LOCALE_USAGE");
             sUsage9 = thisRB.getMessage("MKRDMTASK_WNI_DISK_USAGE");
        }


        String finalUsage = "";
        finalUsage = sUsage1 + sUsage2;

        if((int)taskAction == 13){
            finalUsage += sUsage3;
        }else{
            finalUsage += sUsage3;
        }

        finalUsage += sUsage4;
        finalUsage += sUsage5;
        finalUsage += sUsage6;

        // The printed numbers start at 0 and are the same list positions that cliValidateRegional
        // accepts for Timezone.
        for(int i = 0; i < arrlTimezone.size(); i++){
            OSTimezoneInfo timezoneInfo = (OSTimezoneInfo)arrlTimezone.get(i);
            finalUsage += ("\n\t" +i +" = " + timezoneInfo.getDisplayString());
        }

        finalUsage += sUsage10;
        // The same numbering applies to all the locale keys and LocaleLanguage.
        for(int i = 0; i < arrlLocale.size(); i++){
            OSLocaleInfo localeInfo = (OSLocaleInfo)arrlLocale.get(i);
            finalUsage += ("\n\t" + i + " = " + localeInfo.getDisplayString());
        }

        finalUsage += sUsage7;

        // The disk usage loaded for every non-13 action is appended only when the action is 14.
        if((int)taskAction == 14)
            finalUsage += sUsage9;
        finalUsage = finalUsage + sUsage8;
        return finalUsage;
    }
    /**
     * Utility function to see if a task should have a server license SN parameters
     * @param  osID
     *             Input windows server OS ID
     * @return true if task with this OS ID is a server, false if task with OS ID is not server
     */
    public boolean isInstallingServer(int osID){
        RdmDebug.entry("WinDataManager.isInstallingServer()");
        // OS ids 2, 3, 5, 6 and 7 count as servers; 1, 4 and any other id do not.
        if((osID == 2)
            ||((osID == 3))
            ||((osID == 5))
            ||((osID == 6))
            ||((osID == 7))
            ){
            RdmDebug.exit("WinDataManager.isInstallingServer()");
            return true;
        }
        else{
            RdmDebug.exit("WinDataManager.isInstallingServer()");
            return false;
        }
    }
    /**
     * function to match server OS id and server license info
     * @param  osID
     *             Input windows OS ID
     */
    public void cliMatchOSandServerLicense(int osID){
        // Only server OS ids are changed. A license type or count missing from the CLI values is
        // copied in from getParameterValue. The count is kept only for PERSERVER, compared
        // case-sensitively, which matches the upper-case form cliValidateServer stores; any other
        // type sets the "null" marker.
        if(isInstallingServer(osID)){
            if(!cliIsTaskValueExist("LicenseType"))
                setParameterValue("LicenseType", getParameterValue("LicenseType") );

            // getPureTaskParameterValue must return non-null here, since equals is called on its
            // result.
            if((getPureTaskParameterValue("LicenseType").equals("PERSERVER"))){
                if(!cliIsTaskValueExist("LicenseCount") )
                    setParameterValue("LicenseCount", getParameterValue("LicenseCount"));
            }
            else
                setParameterValue("LicenseCount", "null");
        }


    }


    /**
     * function to match Locale Lang and OSType
     * @param  osID
     *             Input windows OS ID
     */

    public void cliMatchOSandRegional(int osID){

    }

    /**
     * function to match OSType and SPType
     * @param  osID
     *             Input windows OS ID
     *
     */

    public void cliMatchOSandSp(int osID){

    }
    protected boolean cliIsValidKey(String key){
        boolean val = false;
        // A key accepted by the superclass is returned at once; otherwise the key passes if it
        // contains any listed substring anywhere. For example, "Nic_3_WINSSecondaryIP" passes
        // through "WINS", and any key containing "Size", "FS" or "Unit" passes too.
        val = super.cliIsValidKey(key);

        if(val == false){
            if(   (key.indexOf("ConfigureNic_") != -1)
                || (key.indexOf("DHCP") != -1 )
                || (key.indexOf("DNS") != -1)
                || (key.indexOf("WINS") != -1)
                || (key.indexOf("SubnetMask") != -1) //nic
                || (key.indexOf("DefaultGateway") != -1) //nic
                || (key.indexOf("IpStart") != -1) //nic
                || (key.indexOf("IpEnd") != -1) //nic
                || (key.indexOf("DNSPreferredIP") != -1)
                || (key.indexOf("DNSAlternateIP") != -1)
                || (key.indexOf("DNSDomainName")!= -1) //nic
                || (key.indexOf("WINSPrimaryIP") != -1)
                || (key.indexOf("WINSSecondaryIP") != -1)
                || (key.indexOf("_DiskPartition") != -1)
                || (key.indexOf("FS") != -1)
                || (key.indexOf("Size") != -1)
                || (key.indexOf("Unit") != -1)
            ){
                val = true;
            }
        }
        return val;
    }
    /**
     * Inits all the fields.
     */
    private void initFields() {
        // OS type and language start at 1, and the default locale strings start at null until
        // setDefaultLangDisplayString finds a match.
        iOSType = 1;
        iOSLang= 1;

        sDefaultLocale = null;
        sSystemLocale = null;
        sUserLocale = null;
        sInputLocale = null;
        sDefaultLangGroup = null;
    }
    /**
     * Default constructor
     */
    public WinDataManager(){
        super();
        // initFields runs after the superclass constructor, so the values it sets replace whatever
        // these fields held at that point.
        initFields();
    }

    /**
     * Constructor accepting a TaskTemplateManager instance.
     * @param ttMgr A TaskTemplateManager instance
     */
    public WinDataManager(TaskTemplateManager ttMgr){
        super(ttMgr);
        // Same initialisation as the default constructor, after the superclass has taken the
        // template manager.
        initFields();
    }
}
