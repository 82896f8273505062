package com.ibm.rdm.template.wni;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleLong;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.JobConfiguration;
import com.ibm.rdm.template.base.PMOMgrConst;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.RdmTaskUtil;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.datacommon.TaskNicInfo;
import com.ibm.rdm.template.qualification.AbstractQualification;
import com.ibm.rdm.template.qualification.QualConstants;
import com.ibm.rdm.template.stc.ClientMachine;
import com.ibm.rdm.template.stc.ErrorMessage;
import com.ibm.rdm.template.stc.InvalidSqlResultException;
import com.ibm.rdm.template.stc.SqlExecutorException;
import com.ibm.rdm.template.stc.StcConstants;
import com.ibm.rdm.template.stc.StcFatalException;
import com.ibm.rdm.template.wincommon.PciDevInfo;
import com.ibm.rdm.template.wincommon.WinUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class provides template specific qualification for Windows Network.
 * Checks the NIC list returned in qualification for
 * <ul>
 *   <li>Minimum NIC count.
 *   <li>Valid PCI bus, slot, device, vendor and device id values.
 *   <li>unique bus num, slot num and device num combinations
 * </ul>
 * <p>
 * In addition, the following checks are done to ensure that the client machines
 * meet the resource requirements of the OS Image in the task.  If any of the
 * checks fail, the client machine does not qualify for the task:
 * <ul>
 * <li> Client machine has disk partitions of the sizes required by the OS
 *  Image in the task:
 *    <ul>
 *    <li> System partition (disk 1, partition 1) size >= 4000 MB
 *    <li> Other partition size >= 512 MB
 *    <li> If a partition size is specified as "Use all the remaining space",
 *         then the size of that partition is calculated for the client
 *         machine.
 *    <li> Total disk partition size <= Size of the physical disk on the
 *         client machine
 *    </ul>
 * <li> Client machine has at least as much memory as required by the OS Image
 *       in the task (32 MB, 64 MB or 128 MB depending on the OS type).
 * </ul>
 */


public class WniQualification extends AbstractQualification
    implements TaskCommonConstants, QualConstants, StcConstants,
        WniTemplateConstants, PMOMgrConst {

    // arrlDiskInfoOfMoid will store all the hard disk sizes reported by
    // the client machine.
    protected ArrayList arrlDiskInfoOfMoid;

    // arrlDiskInfoFromToid stores the disk with the DiskNumber, the
    // PartitionSize, the NumberOfPartiton.
    protected ArrayList arrlDiskInfoFromToid;

    // arrlHardDiskSizeParmIDs will contain all the disk size parameter ID numbers
    // required by the disk of the task.  This is created and used in
    // doQualifyDiskPartition to set up the disk sizes from
    // the moid into the RDM client parameters.
    protected ArrayList arrlHardDiskSizeParmIDs;

    // arrlTaskDiskPartitionInfo stores the partition info from the
    // task tables.  It is a list of TaskDiskPartitionInfo objects.
    protected ArrayList arrlTaskDiskPartitionInfo;

    protected ArrayList arrlDiskInfo;

    private ArrayList arrlDatabasePCIIDs;

    protected ArrayList arrlPciDevInfo;

    private ArrayList arrlTaskNic;

    long lToid;

    // The OS type of the image in the task
    private int osType;

    private JobConfiguration jc;

    // Receives the text mode PCI ID rows read from the database.
    FindLCAFile findLCAFile;

    long lRequiredMemory_KB;

    RDMResourceBundle wniResourceBundle;

    WniDiskPartitionAccess diskAccess;

    private Properties propHAL;

    private RDMDataManager dataManager;

    private WniNicAccess nicAccess;

    /**
     * <p>Default public constructor.</p>
     */
    public WniQualification() {
        initialize();
    }

    /**
     * Qualifies the client machines of the job and computes the derived
     * computer name and computer IP values for every task NIC.
     *
     * @param    jc                 The job configuration.
     * @exception com.ibm.rdm.template.stc.StcFatalException
     */
    public void qualify(JobConfiguration jc) throws StcFatalException {
        this.jc = jc;
        lToid = this.jc.getToid();
        try {
            populateClientParameters(this.jc.getClientMachines(), this.jc.getTaskParameters());
            RdmDebug.debug("*** In WNI Qualfication");
            baseQualify(this.jc);
            computeDerivedValuesForComputerName(this.jc.getClientMachines(), 1007, false);
            for (int i = 0; i < arrlTaskNic.size(); i++) {
                TaskNicInfo nic = (TaskNicInfo) arrlTaskNic.get(i);
                // Runs once for each task NIC with that NIC's parameter IDs. arrlTaskNic must
                // already be set by setCriteria, which rejects an empty list.
                computeDerivedValuesForComputerIP(this.jc.getClientMachines(), lToid, this.jc.getTaskParameters(),
                        nicAccess.getComputerIPParmId(nic), nicAccess.getDHCPParmId(nic),
                        nicAccess.getIpStartParmId(nic), nicAccess.getIpEndParmId(nic), nic.getNicNum());
            }
        } catch(StcFatalException e) {
            RdmDebug.error(e.getReason());
            RdmDebug.error(e);
            throw e;
        }
    }

    /**
     * This method is used to append to the existing list the extra resources
     * for this work item.
     *
     * @param    al             The list of resources required by this work item.
     */
    public void setQuerryString(ArrayList al) {
        super.setQuerryString(al);

       // Check following items for Windows Network
        al.add("Disk");
        al.add("PCIID");
        al.add("Memory");
    }


    /**
     * <p>Reads the task disk partitions, task NICs and the OS type from
     * the database and sets the required memory size.</p>
     *
     * @exception com.ibm.rdm.template.stc.StcFatalException
     */
    public void setCriteria() throws StcFatalException {
        try {
            getDiskPartitionArrayList();
            getTaskNicArrayList();
            // Save the OS type of this task.  Will use the type to determine
            // if a client machine has enough memory.
            osType = getOSType();

            // Required memory is held in KB. OS type 1 needs 32 MB, 4 needs 64 MB, and all other
            // types, including unknown ones, need 128 MB.
            switch (osType) {
            case 1 :
                lRequiredMemory_KB = 32 * 1024;   // 32 MB
                break;
            case 2 :
            case 3 :
            case 5 :
            case 6 :
            case 7 :
                lRequiredMemory_KB = 128 * 1024;  // 128 MB
                break;
            case 4 :
                lRequiredMemory_KB = 64 * 1024;   // 64 MB
                break;
            default :
                lRequiredMemory_KB = 128 * 1024; // 128 MB
                break;
            }
        } catch(InvalidSqlResultException e) {
            RdmDebug.error(e.getReason());
            RdmDebug.error(e);
            throw new StcFatalException(e.getReason(), e);
        } catch(SqlExecutorException e) {
            RdmDebug.error(e.getMessage());
            RdmDebug.error(e);
            throw new StcFatalException(e.getMessage(), e);
        }
    }

    /**
     * <p>Performs template specific qualification of a client machine.</p>
     * <p>This function does template specific qualification:</p>
     * <ul>
     *   <li>Check for minimum NIC count;
     *   <li>Check for unique bus num, slot num and device num cobinations;
     *   <li>Check hard disk partition size.
     *   <li>Check Memory size
     * </ul>
     *
     * @param   cm                          The client machine specified.
     * @param   propClientInfo              The properties of the client machine(includes device candidate list.)
     * @exception com.ibm.rdm.template.stc.StcFatalException
     */
    public void startQualify(ClientMachine cm, Properties propClientInfo)
            throws StcFatalException {
        // Starts as passed. Each check only sets failure, so any failed check rejects the client.
        cm.setPassed(true);

        // All three checks always run, even after a failure, so that every error is collected.
        doQualifyNic(cm, propClientInfo);

        // To qualify against Disk Partition and Memory Size.
        doQualifyDiskPartition(cm, propClientInfo);
        doQualifyMemorySize(cm, propClientInfo);

        // The collected errors are attached once, under the task name.
        if (!cm.isPassed()) {
            String strTaskDescr = RdmTaskUtil.getTaskNameByToid(lToid, true);
            cm.addErrorObject(new ErrorMessage(strTaskDescr, sQualErrors));
        }
    }

    /**
     * This function performs specific qualification of memory size.
     * This function will qualify the client machine against memory size required.
     *
     * @param   cm                          The client machine specified.
     * @param   propClientInfo              The properties of the client machine.
     */
    private final void doQualifyMemorySize(ClientMachine cm, Properties propClientInfo) {
        long minusage = 5*1024;
        String strMemCount;
        long lSysMemSize;

        // Only the first memory size entry is checked.
        strMemCount = propClientInfo.getProperty("MemoryCount");
        // MemoryCount must be present, or this call throws a NullPointerException. When it is "0",
        // sensing is treated as failed and the client is rejected.
        if (!strMemCount.equals("0")) {
            lSysMemSize = new Long(
                propClientInfo.getProperty("SystemMemSize.0")).longValue();
            // Fails only when reported memory is more than 5 MB (5120 KB) short of the
            // requirement; e.g. for 128 MB (131072 KB) a client reporting 126000 KB still passes,
            // since the limit is 131072 - 5120 = 125952 KB.
            if (lSysMemSize < (lRequiredMemory_KB-minusage)) {
                addToQualErrors(RdmUtil.sqlSubstituteSubstring(
                    wniResourceBundle.getMessage("RDMWNI105E"),
                    "%1", String.valueOf(lRequiredMemory_KB/1024)));
                setClientFailedFlag(jc, cm);
            }
        } else {
            addToQualErrors(wniResourceBundle.getMessage("RDMWNI109E"));

            // Memory sensing failed, the client machine does not qualify.
            setClientFailedFlag(jc, cm);
        }
    }

    /**
     * This function performs specific qualification of disk partition.
     * This function will qualify the client machine against disk partition specified.
     * Mainly the folllowing checks are performed:
     * <ul>
     *   <li> Total disk partition size <= Size of the physical disk on the client machine
     *   <li> Every disk required by the task exists on the Client Machine
     *   <li> Partition size check against the minimum sizes
     * </ul>
     * @param    cm                         The client machine specified.
     * @param    propClientInfo          The properties of the client machine
     *                                      (includes device candidate list.)
     */
    private final void doQualifyDiskPartition(ClientMachine cm, Properties propClientInfo) {

        int  iDiskIndex, iPartIndex;
        long lPartSize, lPartSizeParmNbr;
        int  iHddCount;
        String strPartSizeParmId;
        String strHddTyp;

        int INT_HDD_PART_SIZE_MIN = 512;
        int INT_HDD_PART_SYS_SIZE_MIN = 4000;

        //// Collect the hard disk sizes reported by the client machine

        arrlDiskInfoOfMoid = new ArrayList();

        // DiskCount must be present and numeric. Indexes 0..DiskCount-1 of HDDType and HDDSize are
        // read, and each HDDType entry must exist.
        iHddCount = new Integer(propClientInfo.getProperty("DiskCount")).intValue();
        for (iDiskIndex=0; iDiskIndex<iHddCount; iDiskIndex++) {
              strHddTyp = propClientInfo.getProperty("HDDType"+"."+iDiskIndex);

              // Only physical hard disks are considered, ignore others
              if (strHddTyp.equals("HARDDISK")) {
                  // Sizes are kept as KB strings in reported order, so the list position gives the
                  // disk number minus one among physical hard disks only.
                  arrlDiskInfoOfMoid.add(propClientInfo.getProperty("HDDSize"+"."+iDiskIndex));

                  RdmDebug.debug("*** DISK FROM MOID DISKSIZE in KB"+
                  propClientInfo.getProperty("HDDSize"+"."+iDiskIndex));
              }
        }

        // Fetch the disk/partition information from the task tables & pupulate the data structures
        configDiskPartitions(cm);

        // Compare the Disk from Moid and Disk from the Toid
        if (!compareDiskSizes(cm)) {
            RdmDebug.debug("*** MOID FAILED"+cm.getMoid());
            setClientFailedFlag(jc, cm);
        }

        // Loop through the disks to check partition sizes

        DiskInfo diObj;
        int diskSize = 0;
        int numOfPartition = 0;
        String diskNum = "";

        for ( iDiskIndex=0; iDiskIndex < arrlDiskInfoFromToid.size(); iDiskIndex++ ) {

            diObj =  (DiskInfo)  arrlDiskInfoFromToid.get(iDiskIndex);
            diskSize = diObj.getDiskSize();

            // Disk size stays 0 when compareDiskSizes rejected the disk, either because it is
            // missing or too small, so its partition checks are skipped and only that earlier
            // error is reported.
            if ( diskSize > 0) {

               numOfPartition = diObj.getNumOfPartitions();
               diskNum = diObj.getDiskNumber();

               // Zero means no partition on this disk uses the remaining space, because partition
               // numbers of such partitions start at 1.
               if ( diObj.getUnknownSizePartition() != 0) {
                   // Determine the size of the partition that uses the
                   // remaining space. If a hidden partition exists and
                   // partition 1 uses the remaining space, the remaining
                   // space is halved. Otherwise the partition gets all of
                   // the remaining space.
                   int iUnknownPartition = diObj.getUnknownSizePartition();

                   int unknownPartSize = 0;
                   if (diObj.getHiddenPartition() &&
                           diObj.getUnknownSizePartition() == 1) {
                       // Worked example: disk 10000 MB, fixed partitions 3000 MB, hidden partition
                       // 1000 MB and partition 1 using the remaining space gives (10000 - 3000 -
                       // 1000) / 2 = 3000 MB.
                       unknownPartSize = (diObj.getDiskSize() -
                                  diObj.getTotalPartitionSize() - diObj.getHiddenPartitionSize())/2;
                   } else {
                       unknownPartSize = diObj.getDiskSize() -
                                  diObj.getTotalPartitionSize() - diObj.getHiddenPartitionSize();
                   }

                   // Parameter name of the partition that uses all the remaining space.
                   String strPartSizeNbr = WniStatic.getPartitionSizeParmName(diskNum, iUnknownPartition);

                   cm.putParameter((int)diskAccess.parmNbrIfExistsTemplate(14L, strPartSizeNbr),
                           String.valueOf(unknownPartSize));
               }

               int ipartNum = 1;

               for (iPartIndex = 0; iPartIndex < numOfPartition; iPartIndex++, ipartNum++) {

                   // Get parameter ID of partition numbered ipartNum
                   String partSizeParmName = WniStatic.getPartitionSizeParmName(diskNum, ipartNum);

                   lPartSizeParmNbr = diskAccess.parmNbrIfExistsTemplate(14L, partSizeParmName);

                   Long lParmNbr = new Long(lPartSizeParmNbr);
                   // The partition size parameter must already hold a number here. For a remaining
                   // space partition it was written just above, otherwise it comes from the task
                   // parameters; a missing or non-numeric value throws.
                   String sParmNbr = cm.getParameter(lParmNbr.intValue());
                   lPartSize = new Long(sParmNbr).longValue();

                   // Disk numbers are strings, so the system partition is matched by the text "1"
                   // and not by a numeric value.
                   if (diskNum.compareToIgnoreCase("1") == 0
                        && (ipartNum == 1)) {    // i.e. Disk 1, Partition 1

                        // The first partition is assumed to be the system partition
                        if (lPartSize < INT_HDD_PART_SYS_SIZE_MIN) {
                            addToQualErrors(wniResourceBundle.getMessage("RDMWNI101E"));
                            setClientFailedFlag(jc, cm);
                        }
                   } else {   // i.e. Disk is not 1 or if it is Disk 1 then it has to be other than partition 1
                        // All other partition sizes must reach the minimum size
                        if (lPartSize  < INT_HDD_PART_SIZE_MIN) {
                            addToQualErrors(RdmUtil.sqlSubstituteSubstring(
                                RdmUtil.sqlSubstituteSubstring(
                                    wniResourceBundle.getMessage("RDMWNI104E"),
                                    "%1", String.valueOf(ipartNum)),
                                "%2", diObj.getDiskNumber()));
                            setClientFailedFlag(jc, cm);
                        }
                   }
               }

            }
        }   // Disk loop

        // Partition 0 on disk 1 is the hidden partition. Its size parameter is set to "1" as a
        // flag when the first disk of the task has one.
        strPartSizeParmId =  WniStatic.getPartitionSizeParmName("1", 0);

        lPartSizeParmNbr = diskAccess.parmNbrIfExistsTemplate(14L, strPartSizeParmId);

        // Only the first disk of the task is checked for a hidden partition. The list is never
        // empty here, because setCriteria rejects a task with no partitions.
        DiskInfo disObj = (DiskInfo) arrlDiskInfoFromToid.get(0);
        if (disObj.getHiddenPartition())
            cm.putParameter((int)lPartSizeParmNbr, "1");

        getHardDiskSizeParmIDs();
        Long hddSizeParmID;
        for (iDiskIndex=0; iDiskIndex < arrlHardDiskSizeParmIDs.size(); iDiskIndex++) {
            hddSizeParmID = (Long) arrlHardDiskSizeParmIDs.get(iDiskIndex);
            // Parameter IDs were built in the same order as arrlDiskInfoFromToid, so index i
            // refers to the same disk in both lists.
            disObj = (DiskInfo) arrlDiskInfoFromToid.get(iDiskIndex);
            // A disk that failed the size comparison has size 0, so 0 is written for it.
            cm.putParameter((int)hddSizeParmID.longValue(), String.valueOf(disObj.getDiskSize()));
        }

    }


    /**
     * This function performs specific qualification of PCI info for Win server.
     * This function will qualify the client machine against the NICs required by the task work item.
     * Mainly the folllowing checks are performed:
     * <ul>
     *   <li> The client machine has at least one network device
     *   <li> The Bus, Slot, Dev, Vendor and Device Id values of the detected NICs
     *           are valid
     *   <li> The Bus, Slot, Dev combinations of the detected NICs are unique
     *   <li> The client machine has at least as many NICs as the task requires
     * </ul>
     * The PCI parameters of every task NIC are set from the detected NIC at the
     * same position.
     * @param    cm                         The client machine specified.
     * @param    propClientInfo          The properties of the client machine
     *                                      (includes device candidate list.)
     */
    private final void doQualifyNic(ClientMachine cm, Properties propClientInfo) {

        // Only PCI devices with class code 2 are kept as NICs. The count is stored before sorting,
        // and the sorting makes position i match task NIC i.
        arrlPciDevInfo = WinUtil.filterPciDeviceByClassCode(propClientInfo, 2);
        cm.putParameter(2005000, String.valueOf(arrlPciDevInfo.size()));
        WinUtil.sortPciDevInfoArrayList(arrlPciDevInfo);

        // Go thru the list of NICs in the Task DeviceInfo table
        TaskNicInfo nic;
        PciDevInfo pci;
        // Cannot have two NICs with the same Bus/Slot/Device combination
        ArrayList arrBusSlotDevicePlusArray = null;

        // The client is failed when no NICs are found, but the loop still runs, so every task NIC
        // takes the branch that clears its parameters.
        if (arrlPciDevInfo.size() <= 0) {
            setClientFailedFlag(jc, cm);
            addToQualErrors(wniResourceBundle.getMessage("RDMWIN100E"));
        }
        arrBusSlotDevicePlusArray = new ArrayList();
        for (int i=0; i< arrlTaskNic.size(); i++) {
            nic = (TaskNicInfo) arrlTaskNic.get(i);

            // Use the NIC detected at the same position on the client
            // machine for this task NIC, if there is one.
            if (i < arrlPciDevInfo.size()) {
                // Set the parmIDs of this task NIC from the detected card data
                pci = (PciDevInfo) arrlPciDevInfo.get(i);
                cm.putParameter(nicAccess.getPciBusNumParmId(nic),
                    String.valueOf(pci.getPciBusNum()));
                cm.putParameter(nicAccess.getPciDevNumParmId(nic),
                    String.valueOf(pci.getPciSlotNum()));
                cm.putParameter(nicAccess.getPciFuncNumParmId(nic),
                    String.valueOf(pci.getPciDevNum()));
                // The parameters are written before the validity checks below, so an invalid card
                // still leaves its values in the client parameters.
                cm.putParameter(nicAccess.getPciInfIdParmId(nic), "PCI\\VEN_"
                    +WinUtil.makePciHexFromInt(pci.getPciVendorId())
                    +"&dev_"+WinUtil.makePciHexFromInt(pci.getPciDevId())
                    );

                if (pci.getPciBusNum() < 0) {
                    setClientFailedFlag(jc, cm);
                    addToQualErrors(wniResourceBundle.getMessage("RDMWIN101E"));
                    // The first invalid card stops the loop, so later task NICs keep whatever
                    // parameters they already had and no further errors are reported.
                    break;
                }

                if (pci.getPciSlotNum() < 0) {
                    setClientFailedFlag(jc, cm);
                    addToQualErrors(wniResourceBundle.getMessage("RDMWIN102E"));
                    break;
                }

                if (pci.getPciDevNum() < 0) {
                    setClientFailedFlag(jc, cm);
                    addToQualErrors(wniResourceBundle.getMessage("RDMWIN103E"));
                    break;
                }

                if (pci.getPciVendorId() < 0) {
                    setClientFailedFlag(jc, cm);
                    addToQualErrors(wniResourceBundle.getMessage("RDMWIN104E"));
                    break;
                }

                if (pci.getPciDevId() < 0) {
                    setClientFailedFlag(jc, cm);
                    addToQualErrors(wniResourceBundle.getMessage("RDMWIN105E"));
                    break;
                }


                // The key is "bus+slot+dev"; e.g. bus 0, slot 3, device 1 gives "0+3+1". A
                // repeated key means two NICs at the same PCI location.
                String busSlotDevicePlus = new StringBuffer().append(pci.getPciBusNum())
                        .append('+').append(pci.getPciSlotNum())
                        .append('+').append(pci.getPciDevNum())
                        .toString();
                if (arrBusSlotDevicePlusArray.indexOf(busSlotDevicePlus) != -1) {
                    setClientFailedFlag(jc, cm);
                    addToQualErrors(wniResourceBundle.getMessage("RDMWIN106E"));
                    break;
                }
                arrBusSlotDevicePlusArray.add(busSlotDevicePlus);

            } else {  // NIC required exceeds that of the NIC found on client machine
                // Task NICs beyond the detected count have all their PCI and IP parameters
                // emptied, and the client fails with an error that names the NIC using a 1-based
                // number.
                cm.putParameter(nicAccess.getPciBusNumParmId(nic), "");
                cm.putParameter(nicAccess.getPciDevNumParmId(nic), "");
                cm.putParameter(nicAccess.getPciFuncNumParmId(nic), "");
                cm.putParameter(nicAccess.getPciInfIdParmId(nic), "");

                // dynamic ip stuff clear here
                cm.putParameter(nicAccess.getDHCPParmId(nic), "");
                // NIC DNS info
                cm.putParameter(nicAccess.getDNSParmId(nic), "");
                // NIC WINS info
                cm.putParameter(nicAccess.getWINSParmId(nic), "");
                cm.putParameter(nicAccess.getComputerIPParmId(nic), "");
                cm.putParameter(nicAccess.getSubnetMaskParmId(nic), "");
                cm.putParameter(nicAccess.getDefaultGatewayParmId(nic), "");
                cm.putParameter(nicAccess.getIpStartParmId(nic), "");
                cm.putParameter(nicAccess.getIpEndParmId(nic), "");

                // NIC DNS Domain Name
                cm.putParameter(nicAccess.getDNSDomainNameParmId(nic), "");

                // NIC DNS Preferred/Alternate IP desc
                cm.putParameter(nicAccess.getDNSPreferredIPParmId(nic), "");
                cm.putParameter(nicAccess.getDNSAlternateIPParmId(nic), "");

                // NIC WINS Primary/Secondary IP desc
                cm.putParameter(nicAccess.getWINSPrimaryIPParmId(nic), "");
                cm.putParameter(nicAccess.getWINSSecondaryIPParmId(nic), "");

                setClientFailedFlag(jc, cm);
                addToQualErrors(RdmUtil.sqlSubstituteSubstring(
                    wniResourceBundle.getMessage("RDMWIN107E"),
                    "%1", String.valueOf((i + 1))));
            }
        }

    }

    /*
     * This function fills the diskTable which is an instance of
     * DiskInfo class.  Based on one entry of arrlTaskDiskPartitionInfo,
     * it will pick out information on disk, partition and populate the
     * table.
     */
    public void addToDisk(ClientMachine cm, DiskInfo diTable,
               TaskDiskPartitionInfo partiObj) {

        int partNum = partiObj.getPartitionNum();
        String diskNum = partiObj.getDiskNum();
        int partSizeUnit = partiObj.getPartitionSizeUnit();

        // partition size parameter of partition 'partNum' on disk 'diskNum'
        String partSizeParmName = WniStatic.getPartitionSizeParmName(diskNum, partNum);

        long partSizeParmNbr = diskAccess.parmNbrIfExistsTemplate(14L, partSizeParmName);
        String sPartSizeParmNbr = cm.getParameter(new Long(partSizeParmNbr).intValue());
        // The parameter value must parse as an int even for a remaining space partition, where it
        // is not used.
        int iParmNbr = (new Integer(sPartSizeParmNbr)).intValue();

        // Partition 0 marks a hidden partition. It is not counted in the number of partitions, and
        // its size is not added to the total.
        if (partNum == 0) {
            diTable.setHiddentPartition(true);
        } else {
            diTable.setNumOfPartitions(diTable.getNumOfPartitions() + 1);

            // Unit 1 is a fixed size added to the total. Unit 2 marks the partition that takes the
            // remaining space, and only the last such partition on a disk is kept.
            if (partSizeUnit == 1) {
                diTable.setTotalPartitionSize(diTable.getTotalPartitionSize() +
                        iParmNbr);
                // The hidden partition size recorded is that of partition 1, and only when
                // partition 0 came earlier in the list.
                if (diTable.getHiddenPartition()) {
                    if (partNum == 1) {
                        diTable.setHiddenPartitionSize(iParmNbr);
                    }
                }
            }
            else if (partSizeUnit == 2) {
                diTable.setUnknownSizePartition(partNum);
            }
        }
        // This compares references and not text, so it may reassign an equal string; the effect is
        // the same either way.
        if (diTable.getDiskNumber() != partiObj.getDiskNum())
            diTable.setDiskNumber(partiObj.getDiskNum());
    }

    /*
     * Groups the task partition info in arrlTaskDiskPartitionInfo into
     * one DiskInfo object per disk.
     */
    void configDiskPartitions(ClientMachine cm) {

        arrlDiskInfoFromToid = new ArrayList();
        DiskInfo diTable = null;

        // With no partitions the list stays empty, and the later get(0) in doQualifyDiskPartition
        // would throw; setCriteria rejects this case earlier.
        if (arrlTaskDiskPartitionInfo.size() == 0)
            return;

        for (int i = 0; i < arrlTaskDiskPartitionInfo.size(); i++) {
            TaskDiskPartitionInfo partiObj = (TaskDiskPartitionInfo) arrlTaskDiskPartitionInfo.get(i);

            // Partitions are assumed to be ordered by disk number. Consecutive rows with the same
            // disk, compared ignoring case, are merged, and each change of disk starts a new
            // DiskInfo.
            if (i == 0) {
                diTable = new DiskInfo();
                addToDisk(cm, diTable, partiObj);
            } else {
                if (diTable.getDiskNumber().compareToIgnoreCase(partiObj.getDiskNum()) == 0) {
                    addToDisk(cm, diTable, partiObj);
                } else {
                    arrlDiskInfoFromToid.add(diTable);
                    diTable = new DiskInfo();
                    addToDisk(cm, diTable, partiObj);
                }
            }
        }
        // The last disk that was being built is added after the loop, because a disk is added only
        // when the next one starts.
        arrlDiskInfoFromToid.add(diTable);

        return;
    }

    /*
     * Compare the disk sizes read from the client machine to that from the Task
     */
    boolean compareDiskSizes(ClientMachine cm) {
       boolean passed = true;
       int diskSize;
       int i=0;

       for (i=0; i<arrlDiskInfoFromToid.size(); i++ ) {

           DiskInfo diTable =  (DiskInfo) arrlDiskInfoFromToid.get(i);

           // The disk number is mapped to the position of a HARDDISK entry; disk N needs at least
           // N physical disks reported.
           int diskNum = (new Integer(diTable.getDiskNumber())).intValue();
           if(arrlDiskInfoOfMoid.size() < diskNum) {

              addToQualErrors(RdmUtil.sqlSubstituteSubstring(
                                wniResourceBundle.getMessage("RDMWNI106E"),
                                "%1", diskNum));
              passed = false;
           } else {

              diskSize = (new Integer((String)arrlDiskInfoOfMoid.get(diskNum -1))).intValue();
              // Convert the disk size from KB to MB
              diskSize = diskSize/1024;

              // Fixed partition sizes plus the hidden partition must fit on the disk. A remaining
              // space partition adds nothing here because its size is not known yet.
              if (diTable.getTotalPartitionSize() + diTable.getHiddenPartitionSize() > diskSize) {
                passed = false;
                addToQualErrors(RdmUtil.sqlSubstituteSubstring(
                                  wniResourceBundle.getMessage("RDMWNI100E"),
                                  "%1", diskNum));
              } else {
                  // The disk size is recorded only on success. Later steps treat 0 as a disk that
                  // failed.
                  diTable.setDiskSize(diskSize);
              }
           }
       }
       return passed;
    }

    /*
     * get all parmIDs of diskSize<number> for reset purpose
     */
    void getHardDiskSizeParmIDs() {

        arrlHardDiskSizeParmIDs =  new ArrayList();
        for (int i = 0; i < arrlDiskInfoFromToid.size(); i++) {
            long parmId;
            DiskInfo diTable =  (DiskInfo) arrlDiskInfoFromToid.get(i);
            String diskSizeParmName =
                WniStatic.getDiskSizeParmName(diTable.getDiskNumber());
            parmId = diskAccess.getParmIdByParmName(diskSizeParmName);
            arrlHardDiskSizeParmIDs.add(new Long(parmId));
        }
        return;
    }

    /*
     * This function compares the in hand PCI ID and the PCI ID
     * read from the DB, ignoring case.  If the lengths differ, the
     * first 8 chars of the longer PCI ID are compared with the
     * shorter one.
     * @return   0 .. PCI ID comparisons are the same
     *          >0 .. The in hand PCI ID is greater in sequence than 
     *                the PCI ID read from the DB 
     *          <0 .. The in hand PCI ID is lesser in sequence than 
     *                the PCI ID read from the DB 
     */
    int comparePCIID(String pciIDFromToid, String pciIDFromDB)
    {
        // Mismatched lengths compare only the first 8 characters of the longer ID, so the longer
        // one must have at least 8 characters or substring throws.
        if (pciIDFromToid.length() == pciIDFromDB.length())
          return pciIDFromToid.compareToIgnoreCase(pciIDFromDB);
        else if (pciIDFromToid.length() > pciIDFromDB.length())
          return pciIDFromToid.substring(0,8).compareToIgnoreCase(pciIDFromDB);
        else
          return pciIDFromToid.compareToIgnoreCase(pciIDFromDB.substring(0,8));        
    }
    
    /**
     * Loads the Hal.properties file from the WniHal directory of the repository.
     */
    private final void getHALProperties() {
        String halFilePath = RdmSystemValues.getRepository()
            +File.separator+"WniHal"+File.separator
            +"Hal.properties";

        // Build up the properties.

        propHAL = new Properties();
        FileInputStream fileIS;
        try {
            fileIS = new FileInputStream(halFilePath);
            // A read failure is only logged and leaves the properties empty. The stream is not
            // closed here.
            propHAL.load(fileIS);
        } catch(IOException e) {
            RdmDebug.debug(e.getMessage());
        }

    }

    /**
     *  Looks up the hal property whose key is the first 4 characters of the model name plus the hal group of the os type.
     * @param sModel model name
     * @param iOSType OS type
     * @return string containing the hal type
     */
    String getHALModel(String sModel, int iOSType) {
        // The model name must have at least 4 characters. OS types 1 to 3 share key group 2 and 5
        // to 7 share group 7; e.g. model "ABCDxyz" with OS 3 looks up "ABCD;2".
        String sTmp = sModel.substring(0, 4);
        int iTmp = iOSType;

        if (iOSType == 1 || iOSType == 2 || iOSType == 3)
            iTmp = 2;
        else if (iOSType == 5 || iOSType == 6 || iOSType == 7)
            iTmp = 7;
        //Create a string to lookup the models based on the hal type.
        StringBuffer sbKey = new StringBuffer();
        sbKey.append(sTmp).append(';');
        sbKey.append(new Integer(iTmp).toString());
        String sProp = sbKey.toString();
        //Return the model for the given hal type.
        return propHAL.getProperty(sProp);
    }

    /**
     * Get the Array of TaskNicInfo
     * @throws InvalidSqlResultException
     */
    public void getTaskNicArrayList()
        throws InvalidSqlResultException {

        arrlTaskNic = dataManager.getTaskNicFromDatabase(lToid);

        // A task with no NIC rows is rejected here, so the NIC loops in qualify and doQualifyNic
        // always have at least one entry.
        if (arrlTaskNic.size() <= 0) {
            String strMsg =
                wniResourceBundle.getMessage("RDMWIN199E");

            throw new InvalidSqlResultException(strMsg +
                "getTaskNicFromDatabase()");
        }
    }

    /**
     * Get the Array of TaskDiskPartitionInfo,  for Diskinfo
     * get PartitionInfo
     * @throws InvalidSqlResultException
     */

    public void getDiskPartitionArrayList()
        throws InvalidSqlResultException {

        arrlTaskDiskPartitionInfo = dataManager.getDiskPartitionFromDatabase(lToid);

        // A task with no partition rows is rejected, which keeps arrlDiskInfoFromToid non-empty
        // later.
        if (arrlTaskDiskPartitionInfo.size() <= 0) {
            String strMsg =
                wniResourceBundle.getMessage("RDMWIN199E");

            throw new InvalidSqlResultException(strMsg +
                "getDiskPartitionInfoFromDatabase()");
        }
    }

    private final void initialize() {
        findLCAFile = new FindLCAFile();

        lRequiredMemory_KB = 0;
        // The cast requires the WniNLS bundle to be an RDMResourceBundle, otherwise construction
        // fails.
        wniResourceBundle = (RDMResourceBundle) ResourceBundle.getBundle("com.ibm.rdm.template.wni.nls.WniNLS");
        diskAccess = WniDiskPartitionAccess.getObject();
        jc = null;
        dataManager = new RDMDataManager();
        nicAccess = WniNicAccess.getObject();
     }

    /*
     * This method reads the OS type of the image of this task from the
     * wniImage table, joined by the image id of the taskImage table.
     */
    public int getOSType() throws SqlExecutorException,
                                          InvalidSqlResultException {
        String sBuffer = "SELECT wniImage.osType "
        + "FROM wniImage,taskImage "
        + "WHERE wniImage.rdmImageId=taskImage.imageId and taskImage.toid="
        + lToid + " and taskImage.parmId="
        + 1601;
        RdmDebug.debug("SQL is " + sBuffer);

        RunDbAction queryToIdAction = new RunDbAction();
        ArrayList arrlImageId =
            queryToIdAction.queryDb(sBuffer,
                "com.ibm.rdm.base.DbColumnReturnSingleLong");

        int iErrorCode = queryToIdAction.getErrorCode();

        // 16385 is the only status accepted as success; any other status becomes an
        // SqlExecutorException.
        if (iErrorCode != 16385) {
            // This exception does not have the string.
            throw new SqlExecutorException(iErrorCode);
        }

        // If no row is returned throw an exception.
        if (arrlImageId == null || arrlImageId.size()==0) {
            String strMsg =
                wniResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
            throw new InvalidSqlResultException(strMsg +
                "getOSType()");
        }

        // The connection is closed only on success, because both failure paths throw before this
        // line.
        queryToIdAction.closeConnection();
        queryToIdAction = null;

        DbColumnReturnSingleLong stringObject =
            (DbColumnReturnSingleLong) arrlImageId.get(0);
        // Only the first row is used. The long is cast to int without checking its range.
        long status = (new Long(stringObject.getValue())).longValue();

        return (int) status;
    }

    public boolean queryTxtModePCIiD()
        throws SqlExecutorException,
        InvalidSqlResultException {
        String sBuffer = "Select * from TextModePciId";
        RunDbAction queryToIdAction = new RunDbAction();
        // Read the rows of the TextModePciId table in DB
        ArrayList arrlStringList =
            queryToIdAction.queryDb(sBuffer,
                "com.ibm.rdm.template.wni.DBGetTxtModeLCAParms");
        int iErrorCode = queryToIdAction.getErrorCode();
        // 16385 is treated as the success status, in the same way as in getOSType.
        if (iErrorCode != 16385) {
            // This exception does not have the string.
            throw new SqlExecutorException(iErrorCode);
        }
        // If no row is returned throw an exception.
        if (arrlStringList == null || arrlStringList.size()==0) {
            String strMsg =
                wniResourceBundle.getMessage("RDM_BaseQualStcFatalExc_EmptyList");
            throw new InvalidSqlResultException(strMsg +
                "queryTxtModePCIiD()");
        }
        // The text mode PCI ID rows are handed to findLCAFile before the connection is closed.
        // Only a non-empty result gets this far.
        findLCAFile.setArrlDB(arrlStringList);
        queryToIdAction.closeConnection();
        queryToIdAction = null;
        return true;
    }

}
