/*
 * Builds the SQL that installs the database rows for one deployment template and hands each
 * statement to the owning RDMvni through addVectorForBatchInstall instead of running it here.
 * Every template-scoped row uses template id 18. doDatabaseUpdatesNeededForVersion420 passes two
 * parameter key ranges to addTableLastKeyUsed and queues the template and task rows, twenty-five
 * template parameters, the VniSupportedOS table with its two rows, two task parameters, the STC
 * column and control-attribute rows, and ten tab rows. doDatabaseUpdatesNeededForVersion420p3
 * queues one more parameter and its STC column. Statements enter the batch in the order the
 * private builders are called.
 */
package com.ibm.rdm.template.vni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbAccessBase;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TemplateInstall;
import com.ibm.rdm.template.stc.StcConstants;
import com.tivoli.twg.log.TWGRas;

import java.util.ResourceBundle;

/**
 * Keeps no SQL between calls: each builder puts a statement together in a local string and passes
 * it straight to rdmvni. The only mutable state across calls is the resource bundle, the RDMvni
 * reference and the from-scratch flag.
 */
public class VniInstallDataSet extends DbAccessBase implements VniTemplateConstants,
        TaskCommonConstants,
        StcConstants
{

    /**
     * Default value written into the Timezone template parameter row. It is placed between single
     * quotes without escaping, so it must not contain a quote character itself.
     */
    static final String defaultTimezone = "America/New_York";
    /**
     * Default value of the ReservedMemory parameter. It goes into the default-value column as the
     * quoted literal '192', not as a bare number.
     */
    static final String defaultReservedMemory = "192";
    /**
     * Defaults for the SerialNumber and SMPSerialNumber rows. Like the timezone, each is placed
     * between the quotes of the default-value column.
     */
    static final String defaultSerial = "";
    static final String defaultSMPSerial = "";

    /**
     * Separator pieces for the hand-built INSERT statements. The SQ variants open or close a
     * single-quoted literal next to a comma, so using the wrong one leaves a quote unbalanced. For
     * example, sCommaSQ + "name" + sSQCommaSQ gives , 'name', ' which is ready for the next text
     * value.
     */
    private final String sComma = ", ";
    private final String sCommaSQ = ", '";
    private final String sSQComma = "', ";
    private final String sSQCommaSQ = "', '";
    private final String sEndParen = ")";
    private final String sBlankField = "' '";
    private final String sSQ = "'";
    private final String sNull = "NULL";
    /**
     * Localized message source for the template title and the task description. initFields loads
     * it as the first step of the constructor, so it is set before any builder can run.
     */
    private RDMResourceBundle nlsBundle;

    // Object References
    private RDMvni rdmvni;

    // primitive fields
    private boolean installingFromScratch;

    //-----------------------------------------------------------------------
    void closeDbConnection()
    //-----------------------------------------------------------------------
    {
        // The trace entry and exit calls run only while TWGRas.isTraceRDM is set. With tracing
        // off, every method here only builds and queues statements.
        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.closeDbConnection()");

        // Delegates to closeConnection, inherited from DbAccessBase. This class opens no
        // connection itself, and its builders queue statements on rdmvni rather than executing
        // them.
        this.closeConnection();

        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.closeDbConnection()");
    }

    /**
     * Entry point for a full 4200 install. The same templateToid reaches the template row, the
     * task general row and both task parameter rows, so all four carry one value.
     */
    void doDatabaseUpdatesNeededForVersion420(long templateToid)
    {
        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.createDatabaseTablesNeededForVersion420(long), lTemplateToid = '"+templateToid+'\'');

        installingFromScratch = true;

        // The template and task rows are queued before any parameter. The CREATE TABLE for
        // VniSupportedOS precedes its own INSERTs inside the builder two calls below. The
        // StcColumn rows are queued after the parameters whose ids they name.
        createTemplateGeneralDataSet(templateToid);
        // Passing 4200 selects the branch that queues the twenty-five base parameters, with
        // ordinals 0 to 24.
        populate_TemplateParameter_TableForVni(4200);
        // This is the only call in the class that issues a CREATE TABLE, and it does so only for
        // 4200.
        createAndPopulate_VniSupportedOS_Table(4200);
        // The two task parameter rows reuse ids 1023 and 1022, which the parameter call above
        // queued as ComputerName and ComputerIP.
        populate_TaskParameter_TableForVni(templateToid);
        // Queues the StcColumn and StcControlAttributeByParm rows, keyed by template 18 and by the
        // parameter ids queued above.
        populateStcRelatedTablesForVni(4200);
        // The tab builder takes no version argument, and in this class it is called only from the
        // 4200 path.
        populate_StcTabByTemplate_TableForVni();
        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.createDatabaseTablesNeededForVersion420(long)");
    }

    /**
     * Upgrade step for 4203. Both calls take their 4203 branches, which together queue parameter
     * 1024 (VMwareVersion) and its StcColumn row. No template, task, table-creation or tab rows
     * are queued here, and installingFromScratch is not touched.
     */
    void doDatabaseUpdatesNeededForVersion420p3(long templateToid)
    {
        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.doDatabaseUpdatesNeededForVersion420p3(long), lTemplateToid = '"+templateToid+'\'');

        populate_TemplateParameter_TableForVni(4203);
        // It is also given 4203, so the StcColumn row it adds names the same id, 1024, as the
        // parameter queued by the call above.
        populateStcRelatedTablesForVni(4203);
        
        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("LniInstallDataSet.createDatabaseTablesNeededForVersion411(long)");
    }

    //-----------------------------------------------------------------------
    private final void createAndPopulate_VniSupportedOS_Table(int versionOfRDMBeingInstalled)
    //-----------------------------------------------------------------------
    {
        String sBatchSqlStmt = null;

        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.createAndPopulate_VniSupportedOS_Table(int), versionOfRDMBeingInstalled = '"+versionOfRDMBeingInstalled+'\'');
        
        // Only 4200 creates and fills the table. Any other version value leaves this method with
        // nothing queued.
        if (versionOfRDMBeingInstalled == 4200)
        {
            // Seven NOT NULL columns, with osType as the primary key. Each INSERT below therefore
            // supplies all seven values in this column order, and gives the two path columns empty
            // quoted strings rather than NULL.
            sBatchSqlStmt = "CREATE TABLE VniSupportedOS ( "
                          + "osType integer not null, "
                          + " osName varchar(64) not null, "
                          + " osNLSKey varchar(64) not null, "
                          + " bServer integer not null, "
                          + " sourcePath varchar(255) not null, "
                          + " validationTagFile varchar(255) not null, "
                          + " setupTagFile varchar(64) not null,"
                          + " PRIMARY KEY "
                          + "(osType))";

            // Queuing the CREATE before the INSERTs puts it first in the batch, ahead of the rows
            // that go into the new table.
            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            // Expands to INSERT INTO VniSupportedOS VALUES (7300, 'RedHat Linux 7.3',
            // 'LNI_NLSKey_OsName_RHL73', 0, '', '', 'RPM-GPG-KEY'). osType and bServer are bare
            // numbers and the other five values are quoted. The trailing sSQ closes the last
            // literal before the parenthesis.
            sBatchSqlStmt =   "INSERT INTO VniSupportedOS VALUES ("
                            + String.valueOf(7300)
                            + sCommaSQ + "RedHat Linux 7.3" + sSQCommaSQ
                            + "LNI_NLSKey_OsName_RHL73" + sSQComma
                            + String.valueOf(0) + sCommaSQ
                            + "" + sSQCommaSQ
                            + "" + sSQCommaSQ
                            + "RPM-GPG-KEY"+ sSQ
                            + ")";
            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            // Same shape as the previous row, with osType 8000, the 8.0 name and NLS key, and
            // bServer 1 instead of 0. Because osType is the primary key, the two osType values
            // must stay distinct.
            sBatchSqlStmt =   "INSERT INTO VniSupportedOS VALUES ("
                            + String.valueOf(8000)
                            + sCommaSQ + "RedHat Linux 8.0" + sSQCommaSQ
                            + "LNI_NLSKey_OsName_RHL80" + sSQComma
                            + String.valueOf(1) + sCommaSQ
                            + "" + sSQCommaSQ
                            + "" + sSQCommaSQ
                            + "RPM-GPG-KEY"+ sSQ
                            + ")";
            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);
            }

        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.createAndPopulate_VniSupportedOS_Table(int)");
           
        return;

    }

    //-----------------------------------------------------------------------
    private final void createTemplateGeneralDataSet(long templateToid)
    //-----------------------------------------------------------------------
    {
        String sBatchSqlStmt = null;

        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.createTemplateGeneralDataSet(long), templateToid = '"+templateToid+'\'');

        // Passes a key name, a starting value of 1000000 and a MAX query over parmIds 1000000 to
        // 1999999, with the %1 placeholder paired with 18. No built-in id this class writes falls
        // in that range: 1001 to 1024 are below it, and 2000001 and 2000003 fail the < 2000000
        // test. The query therefore counts none of them.
        this.addTableLastKeyUsed("VniUserParamNextId",
                                   1000000,
                                   RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 "+
                                                               "and parmId >= 1000000 and parmId < 2000000",
                                                               "%1", String.valueOf(18)));

        // The second range starts at 3000000 and has no upper bound. Every built-in parameter id
        // written here lies below 3000000, so this MAX query can only match rows that this class
        // does not write.
        this.addTableLastKeyUsed("VniStructuredParamNextId",
                                   3000000,
                                   RdmUtil.substituteSubstring("SELECT MAX (parmId) FROM TemplateParameter WHERE templateId = %1 "+
                                                               "and parmId >= 3000000",
                                                               "%1", String.valueOf(18)));

        // Builds the template row for id 18 from the localized TemplateTitle message, the handler
        // class names in this package and in the base package, the templateToid, and the short
        // name vni. The result is a string only; queuing it is the separate call that follows.
        sBatchSqlStmt =  TemplateInstall.buildTemplateInstallString(
                           18,
                           nlsBundle.getMessage("TemplateTitle"),
                           1000,
                           "com.ibm.rdm.tim.TemplateImageBase",
                           "",
                           "VniImage",
                           "com.ibm.rdm.template.base.TemplateDeleteImageBase",
                           templateToid,
                           "com.ibm.rdm.template.base.TemplateTaskDriver",
                           "com.ibm.rdm.template.vni.VniValidation",
                           "com.ibm.rdm.template.vni.VniQualification",
                           "placeholder for stc qualifier",
                           999,
                           "com.ibm.rdm.template.vni.VniTaskUpdate",
                           "com.ibm.rdm.template.vni.VniStcHelper",
                           "vni");

        // The template row is queued before the task row that carries the same templateToid.
        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // rdmvni builds the task row from the same templateToid, template id 18 and the localized
        // task description. As with the template row, only the statement text comes back here.
        sBatchSqlStmt =  rdmvni.buildTaskGeneralRow(templateToid,
                                                     18,
                                                     nlsBundle.getMessage("VNI_TemplateProperty_taTaskDesc"),
                                                     0, 0, 0,
                                                     0,
                                                     2,
                                                     1);
        // After this call the batch holds the template row and then the task row, both ahead of
        // any parameter row.
        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.createTemplateGeneralDataSet(long)");

        return;
    }

    //-----------------------------------------------------------------------
    private final void populate_TemplateParameter_TableForVni(int versionOfRDMBeingInstalled)
    //-----------------------------------------------------------------------
    {
        String sBatchSqlStmt = null;
        int ordinal = 0;
        
        if (TWGRas.isTraceRDM) {
            RdmDebug.entry("VniInstallDataSet.populate_TemplateParameter_TableForVni(int), versionOfRDMBeingInstalled = '"+versionOfRDMBeingInstalled+'\'');
        }
        
        // Each row: template id, parameter id, name, default value, description,
        // selection type, ordinal, program area and three flag columns
        if (versionOfRDMBeingInstalled == 4200) {
            
            // Each row's ordinal is set explicitly just before the row is built.
            // String.valueOf(ordinal++) writes the current value, and the next assignment
            // overwrites the increment. Reordering rows therefore means changing these constants,
            // not only moving code. AcceptEULA gets ordinal 0.
            ordinal = 0;    // AcceptEULA

            // Expands to INSERT INTO templateParameter VALUES (18, 1001, 'AcceptEULA', '0', 'A
            // true/false flag identifying the user accepts the License Agreement', 2, 0, 9, 1, 1,
            // 1). Name, default and description are quoted, and the last six values are bare
            // integers. Descriptions go in unescaped, so an apostrophe added to one would end its
            // literal early.
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1001) + sCommaSQ
                         + "AcceptEULA" + sSQCommaSQ
                         + String.valueOf(0) + sSQCommaSQ
                         + "A true/false flag identifying the user accepts the License Agreement" + sSQComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(9) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            // RootPassword uses parameter id 1018 but sits at ordinal 1, so ids and ordinals are
            // independent. Selection type 5 is shared only with InstPassword among all these rows.
            ordinal = 1;    // RootPassword

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1018) + sCommaSQ
                         + "RootPassword" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the root password" + sSQComma
                         + String.valueOf(5) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(5) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            // InstMethod has a default, HTTP, and all three flag columns set to 1. The server and
            // credential rows that follow have neither.
            ordinal = 2;    // InstMethod

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1002) + sCommaSQ
                         + "InstMethod" + sSQCommaSQ
                         + "HTTP" + sSQCommaSQ
                         + "A text string containing the install method" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            // ServerName through InstPassword share program area 2 with InstMethod. They have
            // empty defaults and flags 0, 1, 0. Their length and character limits are queued
            // separately as StcControlAttributeByParm rows.
            ordinal = 3;    // ServerName

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1003) + sCommaSQ
                         + "ServerName" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the Server Name" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 4;    // VMwareDirectory

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1004) + sCommaSQ
                         + "VMwareDirectory" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the VMware Directory" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);
            
            ordinal = 5;    // ServerPort

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1005) + sCommaSQ
                         + "ServerPort" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the Server Port" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);
            
            ordinal = 6;    // InstUserName

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1006) + sCommaSQ
                         + "InstUserName" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the Username" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);
            
            ordinal = 7;    // InstPassword

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1007) + sCommaSQ
                         + "InstPassword" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the password" + sSQComma
                         + String.valueOf(5) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


            // The network rows from DHCPFlag through SecondaryDNSIP all use program area 6.
            // DHCPFlag defaults to '1' and uses selection type 2, like the other true/false flags
            // AcceptEULA and DNSDomainNameFlag.
            ordinal = 8;    // DHCPFlag

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1008) + sCommaSQ
                         + "DHCPFlag" + sSQCommaSQ
                         + String.valueOf(1) + sSQCommaSQ
                         + "A true/false flag identifying DHCP" + sSQComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


            // Every IP-valued row uses selection type 4: IPStart, IPEnd, SubnetMask, GatewayIP,
            // both DNS addresses and ComputerIP.
            ordinal = 9;    // IPStart

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1009) + sCommaSQ
                         + "IPStart" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "IP Start Range" + sSQComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


            ordinal = 10;   // IPEnd

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1010) + sCommaSQ
                         + "IPEnd" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "IP End Range" + sSQComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


            ordinal = 11;   // SubnetMask

            // SubnetMask is the only IP-valued row with a default that is not empty.
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1011) + sCommaSQ
                         + "SubnetMask" + sSQCommaSQ
                         + "255.255.255.255" + sSQCommaSQ
                         + "Subnet Mask IP" + sSQComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 12;   // GatewayIP

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1012) + sCommaSQ
                         + "GatewayIP" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "Default Gateway IP" + sSQComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            // DNSDomainNameFlag is the only program-area-6 row whose three flag columns are all 1,
            // the same as AcceptEULA and InstMethod.
            ordinal = 13;    // DNSDomainNameFlag

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1013) + sCommaSQ
                         + "DNSDomainNameFlag" + sSQCommaSQ
                         + String.valueOf(1) + sSQCommaSQ
                         + "A true/false flag indicating if there is a Domain name" + sSQComma
                         + String.valueOf(2) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 14;    // DNSDomainName

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1014) + sCommaSQ
                         + "DNSDomainName" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the domain name" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


            ordinal = 15;    // PrimaryDNSIP

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1015) + sCommaSQ
                         + "PrimaryDNSIP" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the primary DNS ip" + sSQComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 16;    // SecondaryDNSIP

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1016) + sCommaSQ
                         + "SecondaryDNSIP" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "A text string containing the secondary DNS ip" + sSQComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(6) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 17;    // Timezone

            // Timezone, ReservedMemory and the two serial rows take their defaults from the static
            // fields. Changing a field changes the text of rows queued afterwards.
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1017) + sCommaSQ
                         + "Timezone" + sSQCommaSQ
                         + defaultTimezone + sSQCommaSQ
                         + "A text string containing the timezone" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 18;    // ReservedMemory

            // Ids 1019 to 1021 continue after RootPassword's 1018, even though these rows sit at
            // ordinals 18 to 20. ReservedMemory uses program area 7.
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1019) + sCommaSQ
                         + "ReservedMemory" + sSQCommaSQ
                         + defaultReservedMemory + sSQCommaSQ
                         + "A text string containing the reserved memory" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(7) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


            ordinal = 19;    // SerialNumber

            // Both serial rows use program area 8. Their StcControlAttributeByParm rows limit them
            // to 23 characters.
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1020) + sCommaSQ
                         + "SerialNumber" + sSQCommaSQ
                         + defaultSerial + sSQCommaSQ
                         + "A text string containing the serial number" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(8) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 20;    // SMPSerialNumber

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1021) + sCommaSQ
                         + "SMPSerialNumber" + sSQCommaSQ
                         + defaultSMPSerial + sSQCommaSQ
                         + "A text string containing the smp serial number" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(8) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 21;   // ComputerIP

            // ComputerIP (1022) and ComputerName (1023) use program area 1. They are the two ids
            // that populate_TaskParameter_TableForVni also writes into taskParameter.
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1022) + sCommaSQ
                         + "ComputerIP" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "Computer IP" + sSQComma
                         + String.valueOf(4) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 22;    // ComputerName

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(1023) + sCommaSQ
                         + "ComputerName" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "Computer Name" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


            // SystemName and IgnoreFailure use ids 2000001 and 2000003, outside both ranges passed
            // to addTableLastKeyUsed. SystemName is also the first StcColumn row queued for the
            // template.
            ordinal = 23;   // SystemName

            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(2000001) + sCommaSQ
                           + "SystemName" + sSQCommaSQ
                         + "" + sSQCommaSQ
                         + "The name of the systems used by STC" + sSQComma
                         + String.valueOf(3) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

            ordinal = 24;   // IgnoreFailure

            // IgnoreFailure is the only row with selection type 1 and the only one with program
            // area -1. Its default is the text '0'.
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                         + String.valueOf(18)
                         + sComma + String.valueOf(2000003) + sCommaSQ
                           + "IgnoreFailure" + sSQCommaSQ
                         + "0" + sSQCommaSQ
                         + "System level flag to ignore qualification failure" + sSQComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(ordinal++) + sComma
                         + String.valueOf(-1) + sComma
                         + String.valueOf(0) + sComma
                         + String.valueOf(1) + sComma
                         + String.valueOf(0) + sEndParen;

            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);
           }

        // Reached only through the 4203 upgrade. It adds the single VMwareVersion row: id 1024,
        // default 'VMware ESX Server 2.1.x', program area 10, the next id after ComputerName's
        // 1023.
        if (versionOfRDMBeingInstalled == 4203) {        
            // VMwareVersion
            
            sBatchSqlStmt = "INSERT INTO templateParameter VALUES ("
                + String.valueOf(18)
                + sComma + String.valueOf(1024) + sCommaSQ
                + "VMwareVersion" + sSQCommaSQ
                + "VMware ESX Server 2.1.x" + sSQCommaSQ
                + "VMware Operating System Version" + sSQComma
                + String.valueOf(3) + sComma
                + String.valueOf(ordinal++) + sComma
                + String.valueOf(10) + sComma
                + String.valueOf(0) + sComma
                + String.valueOf(1) + sComma
                + String.valueOf(0) + sEndParen;
            
            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);           
        }
        
        if (TWGRas.isTraceRDM) {
            RdmDebug.exit("VniInstallDataSet.populate_TemplateParameter_TableForVni(int)");
        }
        
        return;
    }

    //-----------------------------------------------------------------------
    private final void populate_TaskParameter_TableForVni(long templateToid)
    //-----------------------------------------------------------------------
    {
        String sBatchSqlStmt = null;

        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.populate_TaskParameter_TableForVni(long), templateToid = '"+templateToid+'\'');
        

       // ComputerName
       sBatchSqlStmt = "INSERT INTO taskParameter VALUES ("
                         + templateToid
                         + ", 1023, '', 1)"
                         ;

        // Each row is INSERT INTO taskParameter VALUES (templateToid, id, '', 1). With a
        // templateToid of 5 this one reads (5, 1023, '', 1). The long is appended bare, so it
        // needs no quotes.
        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

       // ComputerIP
       sBatchSqlStmt = "INSERT INTO taskParameter VALUES ("
                         + templateToid
                         + ", 1022, '', 1)"
                         ;

        // Same shape for ComputerIP, id 1022. Both task rows use the ids of the ComputerName and
        // ComputerIP template parameters.
        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.populate_TaskParameter_TableForVni(long)");

        return;
    }

    //-----------------------------------------------------------------------
    private final void populateStcRelatedTablesForVni(int versionOfRDMBeingInstalled)
    //-----------------------------------------------------------------------
    {
        String sBatchSqlStmt = null;

        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.populateStcRelatedTablesForVni()");

        // The 4200 branch queues StcColumn rows of the form (18, parmId, n, 1, NULL, NULL) for
        // twenty of the twenty-five base parameters. DHCPFlag, IPStart, IPEnd, DNSDomainNameFlag
        // and IgnoreFailure get none.
        if (versionOfRDMBeingInstalled == 4200)
        {
            // The first StcColumn row belongs to SystemName (2000001), the one id here outside the
            // 1001 to 1023 block.
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 2000001, 1, 1, NULL, NULL)");    

            // AcceptEula column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1001, 3, 1, NULL, NULL)");


            // rootPassword column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1018, 5, 1, NULL, NULL)");
            // The concatenation yields the same form as the literal rows below: INSERT INTO
            // StcControlAttributeByParm VALUES (18, 1018, 'MaxLength', '64'). Every limit in this
            // table is stored as quoted text.
            sBatchSqlStmt = "INSERT INTO StcControlAttributeByParm VALUES (18"
                            + ", 1018, 'MaxLength', '" + String.valueOf(64) + "')";
            rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

    
            // InstallMethod column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1002, 1, 1, NULL, NULL)");


            // Reserved Memory column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1019, 2, 1, NULL, NULL)");


            // Serial column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1020, 4, 1, NULL, NULL)");
            // Each serial parameter gets a 23-character MaxLength and a Valid string of ASCII
            // letters, digits and hyphen.
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1020, 'MaxLength', '23')");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1020, 'Valid', 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-')");

    
            // SMP Serial Number column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1021, 4, 1, NULL, NULL)");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1021, 'MaxLength', '23')");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1021, 'Valid', 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-')");

            // Server Name column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1003, 4, 1, NULL, NULL)");
            // ServerName, and DNSDomainName further down, get a MaxLength of 100000 and a Valid
            // string that adds the period to letters, digits and hyphen. ComputerName's Valid
            // string has no period.
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1003, 'MaxLength', '100000')");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1003, 'Valid', 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.')");

            // VMwareDirectory column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1004, 4, 1, NULL, NULL)");
            // VMwareDirectory, InstUserName and InstPassword get only a MaxLength row (256, 64 and
            // 64) and no Valid row.
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1004, 'MaxLength', '256')");

            // ServerPort column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1005, 4, 1, NULL, NULL)");
            // ServerPort is limited to five characters of digits only, so these two rows allow
            // values up to 99999.
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1005, 'MaxLength', '5')");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1005, 'Valid', '0123456789')");           

            // InstUserName column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1006, 4, 1, NULL, NULL)");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1006, 'MaxLength', '64')");
            
            // InstPassword column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1007, 5, 1, NULL, NULL)");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1007, 'MaxLength', '64')");           

            // SubnetMask column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1011, 6, 1, NULL, NULL)");

            // GatewayIP column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1012, 6, 1, NULL, NULL)");

            // DNSDomainName column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1014, 4, 1, NULL, NULL)");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1014, 'MaxLength', '100000')");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1014, 'Valid', 'abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789-.')");

            // PrimaryDNSIP column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1015, 6, 1, NULL, NULL)");

            // SecondaryDNSIP column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1016, 6, 1, NULL, NULL)");

            // Timezone column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1017, 2, 1, NULL, NULL)");

            // ComputerName column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1023, 4, 1, NULL, NULL)");
            // ComputerName gets a 64-character MaxLength and its own Valid string.
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1023, 'MaxLength', '64')");
            rdmvni.addVectorForBatchInstall("INSERT INTO StcControlAttributeByParm VALUES (18, 1023, 'Valid', 'abcdefghijklmnopqurstuvwxyzABCDEFGHIJKLMNOPQURSTUVWXYZ0123456789-')");

            // ComputerIP column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1022, 6, 1, NULL, NULL)");
          
        }
        
        // The 4203 branch adds only the StcColumn row for VMwareVersion, with no control-attribute
        // rows.
        if (versionOfRDMBeingInstalled == 4203) {

            // VMwareVersion column
            rdmvni.addVectorForBatchInstall("INSERT INTO StcColumn VALUES (18, 1024, 2, 1, NULL, NULL)");
          
        }

        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.populateStcRelatedTablesForVni()");

        return;
    }

    //-----------------------------------------------------------------------
    private final void populate_StcTabByTemplate_TableForVni()
    //-----------------------------------------------------------------------
    {
        String sBatchSqlStmt = null;

        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.populate_StcTabByTemplate_TableForVni()");

        // Add the General tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 1, "  + "'GENERAL'"
                                + ", 1)";

        // Each tab row is (18, tab number, key, n), and in every row here the last value equals
        // the tab number. This first row is GENERAL with 1 and 1.
        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the InstallMethod tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 2, "  + "'INSTALLATION_METHOD'"
                                + ", 2)";

        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the DiskConfig tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 3, "  + "'DISK_CONFIGURATION'"
                                + ", 3)";

        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the Regional tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 4, "  + "'REGIONAL_SETTINGS'"
                                + ", 4)";

        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the TCPIP tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 6, "  + "'TCPIP_CONFIGURATION'"
                                + ", 6)";

        // TCPIP_CONFIGURATION, tab 6, is queued before PASSWORD, tab 5. Each row stores its own
        // number, and that number, not the queue position, is what the table holds.
        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the Password tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 5, "  + "'PASSWORD'"
                                + ", 5)";

        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the Reserved Memory tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 7, "  + "'RESERVED_MEMORY'"
                                + ", 7)";

        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the Serial Number tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 8, "  + "'SERIAL'"
                                + ", 8)";

        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the Miscellaneous tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 9, "  + "'MISCELLANEOUS'"
                                + ", 9)";

        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);

        // Add the User Parameters tab
        sBatchSqlStmt = "INSERT INTO StcTabByTemplate VALUES (18"
                                + ", 99, "  + "'USER_PARAMETERS'"
                                + ", 99)";

        // USER_PARAMETERS takes 99. No row written here uses numbers 10 to 98.
        rdmvni.addVectorForBatchInstall(sBatchSqlStmt);


        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.populate_StcTabByTemplate_TableForVni()");

        return;
    }

    //-----------------------------------------------------------------------
    private final void initFields()
    //-----------------------------------------------------------------------
    {
        // getBundle throws MissingResourceException if VniNLS cannot be found. The cast throws
        // ClassCastException if the bundle found is not an RDMResourceBundle. Either way
        // construction stops before rdmvni is assigned.
        nlsBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.vni.nls.VniNLS");

        // Resets the reference and the flag. The constructor assigns rdmvni only after this, so
        // calling initFields again later would drop the RDMvni that every builder needs.
        rdmvni = null;
        installingFromScratch = false;
    }

    //-----------------------------------------------------------------------
    public VniInstallDataSet(RDMvni rdmvni_)
    //-----------------------------------------------------------------------
    {
        // initFields runs before rdmvni is assigned because it sets rdmvni to null. Swapping the
        // order would leave the field null, and every addVectorForBatchInstall call would then
        // throw NullPointerException.
        initFields();

        if ( TWGRas.isTraceRDM )
            RdmDebug.entry("VniInstallDataSet.VniInstallDataSet(RDMvni), rdmvni_ = '"+rdmvni_+'\'');

        // The argument is stored as given, with no null check. Every queued statement passes
        // through this reference.
        rdmvni = rdmvni_;

        if ( TWGRas.isTraceRDM )
            RdmDebug.exit("VniInstallDataSet.VniInstallDataSet(RDMvni)");

        return;
    }

}
