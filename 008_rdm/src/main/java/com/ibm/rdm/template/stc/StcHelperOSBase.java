package com.ibm.rdm.template.stc;

import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.TaskNicStatic;
import com.ibm.rdm.template.base.RDMDataManager;
import com.ibm.rdm.template.base.TaskCommonConstants;
import com.ibm.rdm.template.base.TaskTemplateManager;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.datacommon.OSLocaleInfo;
import com.ibm.rdm.template.datacommon.OSTimezoneInfo;
import com.ibm.rdm.template.datacommon.RdmImageInfo;
import com.ibm.rdm.template.datacommon.TaskDiskPartitionInfo;
import com.ibm.rdm.template.datacommon.TaskImageInfo;
import com.ibm.rdm.template.datacommon.TaskNicInfo;
import com.ibm.rdm.template.lni.LniStatic;
import com.ibm.rdm.template.wci.WciImageInfo;
import com.ibm.rdm.template.wci.WciTemplateConstants;
import com.ibm.rdm.template.wni.WniImageInfo;
import com.ibm.rdm.template.wni.WniStatic;
import com.ibm.rdm.template.wni.WniTemplateConstants;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class StcHelperOSBase extends AbstractStcHelper implements Serializable,
  TaskCommonConstants, WniTemplateConstants, WciTemplateConstants,
  StcConstants
{
  // Position of the first column in the grids built in this class
  private static final int COL_POS_START = 1;

  /**
   * iParmIdFileSystem and iParmIdSizeUnit are not read or written in this class.
   */
  int iParmIdFileSystem;
  int iParmIdSizeUnit;


  /**
   * Builds the diskConfig columns based on the disk partitions of the task
   * and adds them to the grid column list
   * 
   * @param nameKey
   *          name of the grid
   * @return grid column list of the diskConfig columns
   */
  protected GridColumnList buildDiskConfigGcl(String nameKey, int iTemplateId)
  {
    RdmDebug.entry("StcHelperOSBase.buildDiskConfigGcl()");
    GridColumnList gcl = new GridColumnList();
    int colCount = COL_POS_START;
    gcl.setNameKey(nameKey);

    // set up the data source and parm ids of the grid
    TemplateManager template = StcEnvironment.instance().getTemplateManager();
    RDMDataManager rdmUtil = new RDMDataManager(template);

    ArrayList arrlDisk = rdmUtil.getDiskPartitionFromDatabase(lToid);

    // Group the partitions by disk number
    ListOfDisks diskList = new ListOfDisks();

    // Populate in the same order as the database query
    for (Iterator itDisk = arrlDisk.iterator(); itDisk.hasNext();)
    {
      TaskDiskPartitionInfo diskInfo = (TaskDiskPartitionInfo) itDisk.next();
      diskList.add(diskInfo);
    }

    // Go through the disks, in order.
    for (Iterator diskListItor = diskList.iterator(); diskListItor.hasNext();)
    {
      ListOfPartitions theListOfDisks = (ListOfPartitions) diskListItor
        .next();
      // The partition count is not used; getFirstPartition below depends only on each list holding
      // at least one entry, which ListOfDisks ensures.
      theListOfDisks.getNumberOfPartitions();

      TaskDiskPartitionInfo riTmp1 = theListOfDisks
        .getFirstPartition();
      String sDiskNum = riTmp1.getDiskNum();
      RdmDebug.debug("Working on Disk " + sDiskNum);

      // The disk size column comes first for each disk, then the columns of that disk's
      // partitions, so column positions run disk by disk in query order.
      String sParmName = WniStatic.getDiskSizeParmName(riTmp1);
      int iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
      RdmDebug.debug("DiskSize parm id is " + iParmId);

      // colCount increments after each use, so positions are consecutive from COL_POS_START. For
      // example, one disk with partitions 0 and 1 gives size at 1, power restore at 2, FS at 3 and
      // partition size at 4.
      Column c = makeColumn(iParmId, sParmName, colCount++);
      c.setReadOnly(true);
      gcl.addColumn(c);

      // Within each disk, create columns for each of the partitions in that
      // disk
      for (Iterator itPartionOnThisDisk = theListOfDisks.iterator(); itPartionOnThisDisk
        .hasNext();)
      {
        TaskDiskPartitionInfo riByPartition = (TaskDiskPartitionInfo) itPartionOnThisDisk
          .next();
        int partInd = riByPartition.getPartitionNum();
        RdmDebug.debug("Working on Partition " + partInd);

        if (partInd != 0)
        {
          sParmName = WniStatic.getPartitionFSParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
          RdmDebug.debug("PartitionFS parm id is " + iParmId);

          Column col = makeColumn(iParmId, sParmName, colCount++);
          col.setReadOnly(true);
          gcl.addColumn(col);
        }
        // add the partition size column; partition 0 gets the power restore
        // partition check box instead
        if (partInd != 0)
        {
          sParmName = WniStatic.getPartitionSizeParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
          RdmDebug.debug("PartitionSize parm id is " + iParmId);

          // Partition size is the only editable column in the disk grid; the others are read-only.
          Column psCol = makeColumnWithLimitedInput(iParmId, sParmName, colCount++);
          gcl.addColumn(psCol);
        }
        else
        {
          sParmName = WniStatic.getPartitionSizeParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);

          // The column is named "PowerRestorePartition" but keeps the partition size parm id, so
          // its values are still read from and written to that parameter.
          Column col = makeColumn(iParmId, "PowerRestorePartition",
            colCount++);
          col.setControl(new CheckBoxControl());
          col.setReadOnly(true);
          gcl.addColumn(col);
        }
      } // end inner for loop
    } // end outer for loop

    RdmDebug.exit("StcHelperOSBase.buildDiskConfigGcl()");
    return gcl;
  }

  /**
   * Builds the Linux diskConfig columns based on the disk partitions of the
   * task and adds them to the grid column list
   * 
   * @param nameKey
   *          name of the grid
   * @return grid column list of the diskConfig columns
   */
  protected GridColumnList buildDiskConfigGclLinux(String nameKey, int iTemplateId)
  {
    RdmDebug.entry("StcHelperOSBase.buildDiskConfigGclLinux()");
    GridColumnList gcl = new GridColumnList();
    int colCount = COL_POS_START;
    gcl.setNameKey(nameKey);

    // set up the data source and parm ids of the grid
    TemplateManager template = StcEnvironment.instance().getTemplateManager();
    RDMDataManager rdmUtil = new RDMDataManager(template);

    ArrayList arrlLniDisk = rdmUtil.getDiskPartitionFromDatabase(lToid);

    // Group the partitions by bus type, then by disk number
    ListOfBusTypes busList = new ListOfBusTypes();

    // Populate in the same order as the database query
    for (Iterator itDisk = arrlLniDisk.iterator(); itDisk.hasNext();)
    {
      TaskDiskPartitionInfo riTmp = (TaskDiskPartitionInfo) itDisk.next();
      busList.add(riTmp);
    }

    String sParmName;
    int iParmId;

    for (Iterator busListItor = busList.iterator(); busListItor.hasNext();)
    {
      ListOfDisks bus = (ListOfDisks) busListItor.next();
      for (Iterator diskListItor = bus.iterator(); diskListItor.hasNext();)
      {
        ListOfPartitions theListOfDisks = (ListOfPartitions) diskListItor.next();
        theListOfDisks.getFirstPartition();

        for (Iterator itPartition = theListOfDisks.iterator(); itPartition.hasNext();)
        {
          TaskDiskPartitionInfo riByPartition = (TaskDiskPartitionInfo)itPartition.next();

          // Each Linux partition gets four columns in a fixed order: file system, mount point,
          // size, size unit. With two partitions, positions run from 1 to 8. Unlike the Windows
          // grid, there is no disk size column and no partition 0 special case.
          sParmName = LniStatic.getPartitionFSParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);

          Column colPartitionFS = makeColumn(iParmId, sParmName, colCount++);
          colPartitionFS.setReadOnly( true );
          gcl.addColumn( colPartitionFS );

          sParmName = LniStatic.getMountPointParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);

          Column colMountPoint = makeColumn(iParmId, sParmName, colCount++);
          colMountPoint.setReadOnly( true );
          gcl.addColumn( colMountPoint );

          sParmName = LniStatic.getPartitionSizeParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);

          Column colPartitionSize = makeColumnWithLimitedInput(iParmId, sParmName, colCount++);
          gcl.addColumn( colPartitionSize );

          sParmName = LniStatic.getPartitionSizeUnitParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);

          Column colPartitionSizeUnit = makeColumn(iParmId, sParmName, colCount++);
          colPartitionSizeUnit.setReadOnly( true );
          gcl.addColumn( colPartitionSizeUnit );

        }
      }
    }

    RdmDebug.exit("StcHelperOSBase.buildDiskConfigGclLinux()");
    return gcl;
  }

  /**
   * Builds the task nic columns based on the task nic information present and
   * adds them to the grid column list
   * 
   * @param nameKey
   *          name of the grid
   * @return grid column list of the task nic columns
   */
  protected GridColumnList buildTaskNicGcl(String nameKey, int iTemplateId, long taskToid)
  {
    RdmDebug.entry("StcHelperOSBase.buildTaskNicGcl()");
    int colCount = COL_POS_START;
    GridColumnList gcl = new GridColumnList();
    gcl.setNameKey(nameKey);

    // set up the data source and parm ids of the grid
    TemplateManager template = StcEnvironment.instance().getTemplateManager();
    RDMDataManager rdmUtil = new RDMDataManager(template);

    // Get Task Nic Info
    ArrayList arrlTaskNicInfo = rdmUtil.getTaskNicFromDatabase(taskToid);
    int iGetDhcp = 0;
    int iGetWins = 0;
    int iGetDns = 0;

    for (Iterator itTaskNic = arrlTaskNicInfo.iterator(); itTaskNic.hasNext();)
    {
      TaskNicInfo taskNic = (TaskNicInfo) itTaskNic.next();
      iGetDhcp = taskNic.getDHCP();

      // A DHCP value of 1 produces no columns for that adapter; any other value gets IP, subnet
      // and gateway, and then DNS and WINS columns when those flags are non-zero.
      if (iGetDhcp != 1)
      {
        String sParmName = TaskNicStatic.getComputerIPParmName(taskNic);
        int iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
        Column col = makeColumn(iParmId, sParmName, colCount++);
        gcl.addColumn(col);

        sParmName = TaskNicStatic.getSubnetMaskParmName(taskNic);
        iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
        col = makeColumn(iParmId, sParmName, colCount++);
        gcl.addColumn(col);

        sParmName = TaskNicStatic.getDefaultGatewayParmName(taskNic);
        iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
        col = makeColumn(iParmId, sParmName, colCount++);
        gcl.addColumn(col);

        iGetDns = taskNic.getDNS();
        if (iGetDns != 0)
        {
          sParmName = TaskNicStatic.getDNSPreferredIPParmName(taskNic);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
          col = makeColumn(iParmId, sParmName, colCount++);
          gcl.addColumn(col);

          sParmName = TaskNicStatic.getDNSAlternateIPParmName(taskNic);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
          col = makeColumn(iParmId, sParmName, colCount++);
          gcl.addColumn(col);

          sParmName = TaskNicStatic.getDNSDomainNameParmName(taskNic);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
          col = makeColumn(iParmId, sParmName, colCount++);
          gcl.addColumn(col);
        }

        iGetWins = taskNic.getWINS();
        if (iGetWins != 0)
        {
          sParmName = TaskNicStatic.getWINSPrimaryIPParmName(taskNic);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
          col = makeColumn(iParmId, sParmName, colCount++);
          gcl.addColumn(col);

          sParmName = TaskNicStatic.getWINSSecondaryIPParmName(taskNic);
          iParmId = rdmUtil.getParmIdByParmName(sParmName, iTemplateId);
          col = makeColumn(iParmId, sParmName, colCount++);
          gcl.addColumn(col); 
        }
      }
    }

    // The exit trace names buildNicGcl, not buildTaskNicGcl, so entry and exit lines differ in
    // logs.
    RdmDebug.exit("StcHelperOSBase.buildNicGcl()");
    return gcl;
  }

  /**
   * Builds the timezone column from the given timezones and adds it to the
   * grid column list
   * 
   * @param nameKey
   *          name of the grid
   * @param parmId
   *          parm id of the timezone
   * @return grid column list of the timezone column
   */
  protected GridColumnList buildOSTimezoneGcl(int parmId, String parmName,
    String nameKey, ValueMapper vm, OSTimezoneInfo[] arrTimezones, int nGclPosition)
  {
    RdmDebug.entry("StcHelperOSBase.buildOSTimezoneGcl()");
    GridColumnList gcl = new GridColumnList();

    gcl.setNameKey(nameKey);
    Column col = new Column(parmId, parmName);
    ComboBoxControl cbc = new ComboBoxControl();

    // One combo item per timezone, in array order. The external name comes from the ValueMapper
    // keyed by the decimal timezone index, so an index of 5 looks up "5".
    for (int i = 0; i < arrTimezones.length; i++)
    {
      // add the mapped external name to the combobox
      cbc.addItem(null, vm.getExternalName(String.valueOf(arrTimezones[i]
        .getTimezoneIndex())));
    }

    col.setControl(cbc);
    col.setPosition(nGclPosition);

    gcl.addColumn(col);

    RdmDebug.exit("StcHelperOSBase.buildOSTimezoneGcl()");
    return gcl;
  }

  protected GridColumnList buildOSLocaleGcl(int parmId, String parmName,
    String nameKey, ValueMapper vm, OSLocaleInfo[] arrLocales, int nGclPosition)
  {
    RdmDebug.entry("StcHelperOSBase.buildOSLocaleGcl()");
    GridColumnList gcl = new GridColumnList();

    gcl.setNameKey(nameKey);
    Column col = new Column(parmId, parmName);
    ComboBoxControl cbc = new ComboBoxControl();

    for (int i = 0; i < arrLocales.length; i++)
    {
      // the keyboard parm lists keyboard combos, the others locale lang ids
      String sID = null;
      // The keyboard parameter id lists keyboard combos; every other parameter id lists locale
      // lang ids. The same rule appears in computeDerivedValuesForLocale and in the 1085 case of
      // updateClientMachineAttributesForOtherLocale.
      if (parmId == 1085)
      {
        sID = arrLocales[i].getKeyboardCombo();
      }
      else
      {
        sID = arrLocales[i].getLocaleLangId();
      }

      cbc.addItem(null, vm
        .getExternalName(sID));
    }

    col.setControl(cbc);
    col.setPosition(nGclPosition);

    gcl.addColumn(col);

    RdmDebug.exit("StcHelperOSBase.buildOSLocaleGcl()");
    return gcl;
  }

  protected GridColumnList buildGcl(int parmId, String parmName,
    String nameKey, ValueMapper vm, RdmImageInfo[] arrImages, int nGclPosition)
  {
    RdmDebug.entry("StcHelperOSBase.buildGcl()");
    GridColumnList gcl = new GridColumnList();

    gcl.setNameKey(nameKey);
    Column col = new Column(parmId, parmName);
    ComboBoxControl cbc = new ComboBoxControl();

    for (int i = 0; i < arrImages.length; i++)
    {
      // add the mapped external name to the combobox
      cbc.addItem(null, vm.getExternalName(String.valueOf(arrImages[i]
        .getInternalName())));
    }

    col.setControl(cbc);
    col.setPosition(nGclPosition);

    gcl.addColumn(col);

    RdmDebug.exit("StcHelperOSBase.buildGcl()");
    return gcl;
  }

  /**
   * Helper method to prevent repetitious code in disk/partition configuration
   * of columns
   * 
   * @param iParmId
   *          parameter id of column
   * @param sParmName
   *          parameter name of column
   * @param nGclPosition
   *          position of this column in the grid column list
   * @return the column
   */
  protected Column makeColumn(int iParmId, String sParmName, int nGclPosition)
  {
    RdmDebug.entry("StcHelperOSBase.makeColumn()");
    Column col = new Column(iParmId, sParmName);
    col.setComparator(new StringComparator());
    col.setControl(new TextFieldControl());
    col.setPosition(nGclPosition);
    RdmDebug.exit("StcHelperOSBase.makeColumn()");
    return col;
  }

  protected Column makeColumnWithLimitedInput(int iParmId, String sParmName, int nGclPosition)
  {
    RdmDebug.entry("StcHelperOSBase.makeColumnWithLimitedInput()");
    Column col = new Column(iParmId, sParmName);
    col.setComparator(new StringComparator());
    // digits only, at most 15 of them
    LimitedInputBoundedTextFieldControl fieldControl = new LimitedInputBoundedTextFieldControl();
    // Only digits can be typed, so negative or decimal sizes cannot be entered; 15 digits stays
    // below the maximum long, which has 19.
    fieldControl.setAttribute("Valid", "0123456789");
    fieldControl.setAttribute("MaxLength", "15");

    col.setControl(fieldControl);
    col.setPosition(nGclPosition);
    RdmDebug.exit("StcHelperOSBase.makeColumnWithLimitedInput()");
    return col;
  }

  /**
   * This method compute the derived values of timezone and converts ClientMachine
   * array's internal values into external values
   */

  protected void computeDerivedValuesForTimezone(ClientMachine[] arrClientMachines,
    int iParmId, ValueMapper vm, OSTimezoneInfo[] arrTimezones)
  {
    RdmDebug.entry("StcHelperOSBase.computeDerivedValuesForTimezone()");

    String sExternalName = "";
    // an empty arrClientMachines needs no handling; a null one is only logged
    if (arrClientMachines == null)
    {
      RdmDebug.entry("arrClientMachines = null");
    }
    else
    {
      for (int i = 0; i < arrClientMachines.length; i++)
      {
        ClientMachine cm = arrClientMachines[i];
        String sParmId = cm.getParameter(iParmId);
  
        // arrTimezones contains all of the timezones mapped to the
        // OS Type and OS Lang of the image.  Set the defaultValue
        // to the first one in the list.  If there is a real value
        // to be put in the cell then it will overwrite this value.
        if (arrTimezones[0] != null)
        {
          // The default is the raw timezone index rendered as text, not its mapped external name;
          // a stored value always replaces it. sExternalName carries over between iterations, so a
          // null first entry leaves the previous machine's value in place.
          StringBuffer sTimezoneIndex = new StringBuffer();
          sTimezoneIndex.append(arrTimezones[0].getTimezoneIndex());
          sExternalName = sTimezoneIndex.toString();
        }
  
        if (sParmId != null)
        {
          sExternalName = vm.getExternalName(String.valueOf(sParmId));
        }
  
        cm.putParameter(iParmId, sExternalName);
      }
    }
    RdmDebug.exit("StcHelperOSBase.computeDerivedValuesForTimezone()");
  }

  protected void computeDerivedValuesForLocale(ClientMachine[] arrClientMachines,
    int iParmId, ValueMapper vm, OSLocaleInfo[] arrLocale)
  {
    RdmDebug.entry("StcHelperOSBase.computeDerivedValuesForLocale()");
    String sExternalName = "";
    for (int i = 0; i < arrClientMachines.length; i++)
    {
      ClientMachine cm = arrClientMachines[i];
      String sParmInternalName = cm.getParameter(iParmId);

      // default to the first locale, if there is one
      if (arrLocale != null && arrLocale.length != 0)
      {
        if (iParmId == 1085)
        {
          // Appending "" turns a null combo or lang id into the text "null" rather than leaving a
          // null reference.
          sExternalName = arrLocale[0].getKeyboardCombo() + "";
        }
        else
        {
          sExternalName = arrLocale[0].getLocaleLangId() + "";
        }
      }

      if (sParmInternalName != null)
      {
        // This call passes the parameter id along with the name, unlike the single-argument
        // lookups used elsewhere in this class.
        sExternalName = vm.getExternalName(iParmId,
          sParmInternalName);
      }
      cm.putParameter(iParmId, sExternalName);
    }
    RdmDebug.exit("StcHelperOSBase.computeDerivedValuesForLocale()");
  }

  protected void computeDerivedValuesForParameter(ClientMachine[] arrClientMachines,
    int iParmId, ValueMapper vm, RdmImageInfo[] arrRdmImage,
    int iTemplateId, boolean bGetFromTaskImage)
  {
    RdmDebug.entry("StcHelperOSBase.computeDerivedValuesForParameter()");

    for (int i = 0; i < arrClientMachines.length; i++)
    {
      ClientMachine cm = arrClientMachines[i];
      String sInternalName = cm.getParameter(iParmId);
      RdmDebug.debug("Internal name of " + iParmId + " is "
        + sInternalName);
      // default to the external name of the first image
      String sExternalName = arrRdmImage[0].getExternalName() + "";
      RdmDebug.debug("Getting value of parmId " + iParmId + "."
        + " Value is (" + cm.getParameter(iParmId) + ")");

      // A stored non-empty value wins. Otherwise the image saved for the task, if any, replaces
      // the default; a SqlExecutorException is logged and the default is kept.
      if (sInternalName != null && !sInternalName.equals(""))
      {
        sExternalName = vm.getExternalName(sInternalName);
      }
      else
      {
        RdmDebug.debug("In parmId is null or equals an empty string");
        // use TaskImage to retrieve image value to display
        if (bGetFromTaskImage)
        {
          try
          {
            RdmDebug.debug("In computeDerivedValues - bGetFromTaskImage is true");
            ArrayList arrlTaskImageInfo = getTaskImageInfo(lToid, iParmId,
              iTemplateId);
            if (arrlTaskImageInfo != null && arrlTaskImageInfo.size() > 0)
            {
              RdmDebug.debug("Size of arrlTaskImageInfo is "
                + arrlTaskImageInfo.size());
              sExternalName = ((TaskImageInfo) arrlTaskImageInfo.get(0))
                .getSelectedImageExternalName();
              RdmDebug.debug("External name is "
                + sExternalName);
            }
            else
            {
              RdmDebug.debug("arrlTaskImageInfo is equal to 0");
            }
          }
          catch (SqlExecutorException e)
          {
              RdmDebug.error("SqlExecutorException " + e.getMessage());
          }
        }
      }

      cm.putParameter(iParmId, sExternalName);
      RdmDebug.debug("Putting " + iParmId + " with value of "
        + sInternalName);
      // The exit trace sits inside the loop, so it is logged once per machine and not at all for
      // an empty array.
      RdmDebug.exit("StcHelperOSBase.computeDerivedValuesForParameter()");
    }
  }

  protected void computeDerivedValuesForPartFS(ClientMachine[] arrClientMachines,
    FileSystemMapping[] PartFS, int iTemplateId)
  {
    RdmDebug.entry("StcHelperOSBase.computeDerivedValuesForPartFS()");

    String sInternalName = null;

    int iParmId = 0;

    TemplateManager template = StcEnvironment.instance().getTemplateManager();
    RDMDataManager rdmUtil = new RDMDataManager(template);
    // This uses getSTCDiskPartitionFromDatabase while buildDiskConfigGcl uses
    // getDiskPartitionFromDatabase; both group the rows the same way.
    ArrayList arrlDisk = rdmUtil.getSTCDiskPartitionFromDatabase(lToid);
    ListOfDisks diskList = new ListOfDisks();

    // Populate in the same order as the database query
    for (Iterator itDisk = arrlDisk.iterator(); itDisk.hasNext();)
    {
      TaskDiskPartitionInfo diskInfo = (TaskDiskPartitionInfo) itDisk
        .next();
      diskList.add(diskInfo);
    }

    for (Iterator diskListItor = diskList.iterator(); diskListItor
      .hasNext();)
    {
      ListOfPartitions theListOfDisks = (ListOfPartitions) diskListItor
        .next();

      for (Iterator itPartion = theListOfDisks.iterator(); itPartion
        .hasNext();)
      {
        TaskDiskPartitionInfo riByPartition = (TaskDiskPartitionInfo) itPartion
          .next();
        int partInd = riByPartition.getPartitionNum();
        // Partition 0 has no file system parameter, matching buildDiskConfigGcl, which gives it
        // only the power restore check box, so it is skipped here.
        if (partInd == 0)
        {
          continue;
        }

        // Look up the parm id within the given template.
        String sourceParmName = WniStatic
          .getPartitionFSParmName(riByPartition);
        iParmId = rdmUtil.getParmIdByParmName(sourceParmName,
          iTemplateId);

        // One mapper per partition parameter; the mappings are added again for every machine,
        // which repeats the same pairs.
        ValueMapper vm = new ValueMapper(iParmId);
        for (int i = 0; i < arrClientMachines.length; i++)
        {
          ClientMachine cm = arrClientMachines[i];
          sInternalName = cm.getParameter(iParmId);
          RdmDebug.debug("Internal name is "
            + sInternalName);
          for (int ii = 0; ii < PartFS.length; ii++)
          {
            vm.addMapping(PartFS[ii].getInternalName(), PartFS[ii]
              .getExternalName());
          }

          // default to the external name of the first mapping
          String sExternalName = PartFS[0].getExternalName() + "";
          if (sInternalName != null)
          {
            sExternalName = vm.getExternalName(sInternalName);
          }
          RdmDebug.debug("External name is "
            + sExternalName);

          cm.putParameter(iParmId, sExternalName);
          RdmDebug.debug("After putting " + sExternalName
            + " in " + iParmId);
        }
      }
    }
    RdmDebug.exit("StcHelperOSBase.computeDerivedValuesForPartFS()");
  }

  protected void computeDerivedValuesForPartFSLinux(ClientMachine[] arrClientMachines,
    FileSystemMapping[] PartFS, int iTemplateId)
  {
    RdmDebug.entry("StcHelperOSBase.computeDerivedValuesForPartFSLinux()");

    String sInternalName = null;

    int iParmId = 0;

    TemplateManager template = StcEnvironment.instance().getTemplateManager();
    RDMDataManager rdmUtil = new RDMDataManager(template);

    ArrayList arrlLniDisk = rdmUtil.getSTCDiskPartitionFromDatabase(lToid);

    // Group the partitions by bus type, then by disk number
    ListOfBusTypes busList = new ListOfBusTypes();

    // Populate in the same order as the database query
    for (Iterator itDisk = arrlLniDisk.iterator(); itDisk.hasNext();)
    {
      TaskDiskPartitionInfo riTmp = (TaskDiskPartitionInfo) itDisk.next();
      busList.add(riTmp);
    }

    for (Iterator busListItor = busList.iterator(); busListItor.hasNext();)
    {
      ListOfDisks bus = (ListOfDisks) busListItor.next();
      for (Iterator diskListItor = bus.iterator(); diskListItor.hasNext();)
      {
        ListOfPartitions theListOfDisks = (ListOfPartitions) diskListItor.next();
  
        for (Iterator itPartion = theListOfDisks.iterator(); itPartion.hasNext();)
        {
          TaskDiskPartitionInfo riByPartition = (TaskDiskPartitionInfo)itPartion.next();

          String sourceParmName = LniStatic.getPartitionFSParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sourceParmName, iTemplateId);
  
          ValueMapper vm = new ValueMapper(iParmId);
          for (int i = 0; i < arrClientMachines.length; i++)
          {
            ClientMachine cm = arrClientMachines[i];
            sInternalName = cm.getParameter(iParmId);
            RdmDebug.debug("Internal name is "
              + sInternalName);
            for (int ii = 0; ii < PartFS.length; ii++)
            {
              vm.addMapping(PartFS[ii].getInternalName(), PartFS[ii]
                .getExternalName());
            }
  
            // default to the external name of the first mapping
            String sExternalName = PartFS[0].getExternalName() + "";
            if (sInternalName != null)
            {
              sExternalName = vm.getExternalName(sInternalName);
            }
            RdmDebug.debug("External name is "
              + sExternalName);
  
            cm.putParameter(iParmId, sExternalName);
            RdmDebug.debug("After putting " + sExternalName
              + " in " + iParmId);
          }
        }
      }
    }

    RdmDebug.exit("StcHelperOSBase.computeDerivedValuesForPartFSLinux()");
  }

  protected void computeDerivedValuesForPartSizeUnitForLinux(ClientMachine[] arrClientMachines,
    SizeUnitMapping[] SizeUnit, int iTemplateId)
  {
    RdmDebug.entry("StcHelperOSBase.computeDerivedValuesForPartSizeUnitForLinux()");

    String sInternalName = null;

    int iParmId = 0;

    TemplateManager template = StcEnvironment.instance().getTemplateManager();
    RDMDataManager rdmUtil = new RDMDataManager(template);

    ArrayList arrlLniDisk = rdmUtil.getSTCDiskPartitionFromDatabase(lToid);

    // Group the partitions by bus type, then by disk number
    ListOfBusTypes busList = new ListOfBusTypes();

    // Populate in the same order as the database query
    for (Iterator itDisk = arrlLniDisk.iterator(); itDisk.hasNext();)
    {
      TaskDiskPartitionInfo riTmp = (TaskDiskPartitionInfo) itDisk.next();
      busList.add(riTmp);
    }

    for (Iterator busListItor = busList.iterator(); busListItor.hasNext();)
    {
      ListOfDisks bus = (ListOfDisks) busListItor.next();
      for (Iterator diskListItor = bus.iterator(); diskListItor.hasNext();)
      {
        ListOfPartitions theListOfDisks = (ListOfPartitions) diskListItor.next();
  
        for (Iterator itPartion = theListOfDisks.iterator(); itPartion.hasNext();)
        {
          TaskDiskPartitionInfo riByPartition = (TaskDiskPartitionInfo)itPartion.next();

          String sourceParmName = LniStatic.getPartitionSizeUnitParmName(riByPartition);
          iParmId = rdmUtil.getParmIdByParmName(sourceParmName, iTemplateId);
  
          ValueMapper vm = new ValueMapper(iParmId);
          for (int i = 0; i < arrClientMachines.length; i++)
          {
            ClientMachine cm = arrClientMachines[i];
            sInternalName = cm.getParameter(iParmId);
            RdmDebug.debug("Internal name is "
              + sInternalName);
            for (int ii = 0; ii < SizeUnit.length; ii++)
            {
              vm.addMapping(SizeUnit[ii].getInternalName(), SizeUnit[ii]
                .getExternalName());
            }
  
            // SizeUnit external name is the first item
            String sExternalName = SizeUnit[0].getExternalName() + "";
            if (sInternalName != null)
            {
              sExternalName = vm.getExternalName(sInternalName);
            }
            RdmDebug.debug("External name is "
              + sExternalName);
  
            cm.putParameter(iParmId, sExternalName);
            RdmDebug.debug("After putting " + sExternalName
              + " in " + iParmId);
          }
        }
      }
    }
  }

  

  protected ClientMachineAttribute[] updateClientMachineAttributesForParameter(
    ClientMachineAttribute[] arrcma, ValueMapper vm)
  {
    RdmDebug.entry("StcHelperOSBase.updateClientMachineAttributesForParameter()");
    for (int i = 0; i < arrcma.length; i++)
    {
      arrcma[i] = vm.getInternalName(arrcma[i]);
    }
    RdmDebug.exit("StcHelperOSBase.updateClientMachineAttributesForParameter()");
    return arrcma;
  }

  protected ClientMachineAttribute[] updateClientMachineAttributesForLocale(
    ClientMachineAttribute[] arrcma, ValueMapper vm, OSLocaleInfo[] arrLocales)
  {
    RdmDebug.entry("StcHelperOSBase.updateClientMachineAttributesForLocale()");
    ArrayList arrlLocaleCMA = new ArrayList();

    for (int i = 0; i < arrcma.length; i++)
    {
      ClientMachineAttribute cma = arrcma[i];

      // Any incoming 1086 or 1005 attribute is discarded here; for 1082 and 1004, a fresh 1086
      // attribute is built from the matching locale below.
      if (cma.getParmId() == 1086 || cma.getParmId() == 1005)
      {
        // dropped from the result
      }
      else if (cma.getParmId() == 1082 || cma.getParmId() == 1004)
      {
        ClientMachineAttribute cma1 = arrcma[i];
        ClientMachineAttribute cma2 = vm.getInternalName(cma1);
        arrlLocaleCMA.add(cma2);

        // Now add on extra attribute to add the locale group based on the
        // chosen locale lang id we just put into cma2
        String sLocaleLangId = cma2.getValue();
        for (int ii = 0; ii < arrLocales.length; ii++)
        {
          // sLocaleLangId must not be null; a null value from the ValueMapper makes this throw
          // NullPointerException.
          if (sLocaleLangId.equals(arrLocales[ii].getLocaleLangId()))
          {
            String sLocaleLangGroup = arrLocales[ii].getLocaleLangGroup();
            arrlLocaleCMA.add(new ClientMachineAttribute(cma2
              .getMoid(), 1086,
              sLocaleLangGroup));
            break;
          }
        }

      }
      else
      {
        arrlLocaleCMA.add(arrcma[i]);
      }
    }

    ClientMachineAttribute[] ret = new ClientMachineAttribute[arrlLocaleCMA
      .size()];
    arrlLocaleCMA.toArray(ret);
    RdmDebug.exit("StcHelperOSBase.updateClientMachineAttributesForLocale()");
    return ret;
  }

  protected ClientMachineAttribute[] updateClientMachineAttributesForOtherLocale(
    ClientMachineAttribute[] arrcma, ValueMapper vm, ValueMapper vm2,
    ValueMapper vm3, OSLocaleInfo[] arrLocales)
  {
    RdmDebug.entry("StcHelperOSBase.updateClientMachineAttributesForOtherLocale()");
    ArrayList arrlLocaleCMA = new ArrayList();
    // use a hashtable to store all locale groups associated with the moid
    // and append each locale group to an existing pair of moid and locale group
    Hashtable groupsByMoid = new Hashtable();

    // Declared outside the loop, so a lookup that finds no match reuses the group found for an
    // earlier attribute, possibly of another machine. It stays null until the first match.
    String sLocaleGroup = null;
    for (int i = 0; i < arrcma.length; i++)
    {
      ClientMachineAttribute cma = arrcma[i];
      switch (cma.getParmId())
      {
        case 1083:
          ClientMachineAttribute cmaDT = vm
            .getInternalName(arrcma[i]);
          arrlLocaleCMA.add(cmaDT);
          String sLocaleLangId = cmaDT.getValue();
          for (int j = 0; j < arrLocales.length; j++)
          {
            if (sLocaleLangId.equals(arrLocales[j].getLocaleLangId()))
            {
              sLocaleGroup = arrLocales[j].getLocaleLangGroup();
              break;
            }
          }

          Long longMoidDT = new Long(cmaDT.getMoid());
          String sStringDT = (String) groupsByMoid.get(longMoidDT);
          if (sStringDT == null)
          {
            // The first group for a machine is stored as is. A null group here makes the put below
            // throw NullPointerException, because Hashtable rejects null values.
            sStringDT = sLocaleGroup;
          }
          else
          {
            // This is a list test on whole comma-separated entries, so a group is skipped only when
            // it is already stored. For example, with "1" stored, adding "10" yields "1,10", and
            // adding "1" after "10" yields "10,1". A null group is appended as the text "null".
            if (("," + sStringDT + ",").indexOf("," + sLocaleGroup + ",") == -1)
            {
              sStringDT = sStringDT + "," + sLocaleGroup;
            }

          }

          groupsByMoid.put(longMoidDT, sStringDT);
          break;

        case 1084:
          ClientMachineAttribute cma2 = vm2.getInternalName(cma);
          arrlLocaleCMA.add(cma2);
          String sLocaleLangId2 = cma2.getValue();
          for (int k = 0; k < arrLocales.length; k++)
          {
            if (sLocaleLangId2.equals(arrLocales[k].getLocaleLangId()))
            {
              sLocaleGroup = arrLocales[k].getLocaleLangGroup();
              break;
            }
          }

          Long longMoid = new Long(cma2.getMoid());
          String sString = (String) groupsByMoid.get(longMoid);
          if (sString == null)
          {
            sString = sLocaleGroup;
          }
          else
          {
            if (("," + sString + ",").indexOf("," + sLocaleGroup + ",") == -1)
            {
              sString = sString + "," + sLocaleGroup;
            }

          }

          groupsByMoid.put(longMoid, sString);
          break;

        case 1085:
          ClientMachineAttribute cma3 = vm3.getInternalName(cma);
          arrlLocaleCMA.add(cma3);
          String sLocaleLangId3 = cma3.getValue();
          for (int l = 0; l < arrLocales.length; l++)
          {
            // The keyboard parameter is matched against the keyboard combo rather than the lang
            // id, so it maps to the group of the locale that owns that combo.
            if (sLocaleLangId3.equals(arrLocales[l]
              .getKeyboardCombo()))
            {
              sLocaleGroup = arrLocales[l].getLocaleLangGroup();
              break;
            }
          }

          Long longMoidKL = new Long(cma3.getMoid());
          String sStringKL = (String) groupsByMoid.get(longMoidKL);
          if (sStringKL == null)
          {
            sStringKL = sLocaleGroup;
          }
          else
          {
            if (("," + sStringKL + ",").indexOf("," + sLocaleGroup + ",") == -1)
            {
              sStringKL = sStringKL + "," + sLocaleGroup;
            }
          }

          groupsByMoid.put(longMoidKL, sStringKL);
          break;

        // Incoming 1086 values are dropped; one combined 1086 attribute per machine is appended
        // after the loop from groupsByMoid.
        case 1086:
          // locale groups are rebuilt below
          break;

        default:
        {
          // Else just add it in normally
          arrlLocaleCMA.add(arrcma[i]);
        }
        break;
      }
    }

    // Now all internal ids have been converted, and locale groups have been
    // determined. Set the locale group value by getting the machine moid from
    // the hashtable along with all of the locale groups that need to be added
    Enumeration enum_localeGroup = groupsByMoid.keys();
    // Hashtable key order is unspecified, so the appended 1086 attributes follow no fixed machine
    // order. Each one comes after all the other attributes.
    while (enum_localeGroup.hasMoreElements())
    {
      Long nexMoid = (Long) enum_localeGroup.nextElement();
      String sGroups = (String) groupsByMoid.get(nexMoid);

      // The moid was boxed from getMoid into a Long and is narrowed back with intValue for the
      // constructor; a moid outside the int range would be truncated here.
      arrlLocaleCMA.add(new ClientMachineAttribute(nexMoid
        .intValue(), 1086, sGroups));

    }

    ClientMachineAttribute[] ret = new ClientMachineAttribute[arrlLocaleCMA
      .size()];
    arrlLocaleCMA.toArray(ret);
    RdmDebug.exit("StcHelperOSBase.updateClientMachineAttributesForOtherLocale()");
    return ret;
  }

  /*************************************************************************************
   * The following methods provide database access for this class.
   ************************************************************************************/

  /**
   * Gets known information about a task image based on the toid, parmId and
   * templateId
   * 
   * @param taskToid
   *          toid of the current task
   * @param parmId
   *          parmId of the current task
   * @param templateId
   *          template id of the current template
   * @return ArrayList of TaskImageInfo containing information about a given
   *         task image
   * 
   * @throws SqlExecutorException
   *           Exception thrown by SQL Executor during an error,
   */

  public ArrayList getTaskImageInfo(long taskToid, int parmId, int templateId)
    throws SqlExecutorException
  {
    RdmDebug.entry("StcHelperbAccessOSBase.getTaskImageInfo()");

    ArrayList arrlTaskImageInfo;
    String SELECT_TASKIMAGEINFO = "SELECT templateParameter.parmId, templateParameter.parmName, "
      + "taskImage.imageId, taskImage.taskColumnNumber, rdmImage.imageTypeId, rdmImage.externalName "
      + "FROM templateParameter, taskImage, rdmImage "
      + "WHERE (" + "taskImage.toid = %1 and "
      + "templateParameter.parmId = %2 and "
      + "templateParameter.templateId = %3 "
      + "and templateParameter.parmId = taskImage.parmId and "
      + "taskImage.imageId = rdmImage.id) "
      + "ORDER BY rdmImage.externalName";

    // Each marker is replaced by a numeric value rendered with String.valueOf, so the substituted
    // text contains only digits and an optional minus sign.
    SELECT_TASKIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_TASKIMAGEINFO, "%1", String.valueOf(taskToid));
    SELECT_TASKIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_TASKIMAGEINFO, "%2", String.valueOf(parmId));
    SELECT_TASKIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_TASKIMAGEINFO, "%3", String.valueOf(templateId));
    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    arrlTaskImageInfo = stcMetaModelManager.queryDb(
      SELECT_TASKIMAGEINFO,
      "com.ibm.rdm.template.datacommon.TaskImageInfo");
    // Return the rows found, else an empty list
    if (arrlTaskImageInfo != null && arrlTaskImageInfo.size() > 0)
    {
      RdmDebug.debug("Size of arrlTaskImageInfo is "
        + arrlTaskImageInfo.size());
      RdmDebug.exit("StcHelperbAccessOSBase.getTaskImageInfo()");
      return arrlTaskImageInfo;
    }
    else
      RdmDebug.error("Error occurred, returning empty list");
    RdmDebug.exit("StcHelperbAccessOSBase.getTaskImageInfo()");

    return new ArrayList();
  }

  /**
   * Gets image information for a specific imageId
   * 
   * @param templateId
   *          template id of the current template
   * @param imageId
   *          image id of the image the user selected from a list of images
   * @return ArrayList of WniImageInfo containing information about a
   *         given image
   * 
   * @throws SqlExecutorException
   *           Exception thrown by SQL Executor during an error,
   */

  public ArrayList getWniImageInfo(int templateId, int imageId)
    throws SqlExecutorException
  {
    RdmDebug.entry("StcHelperbAccessOSBase.getWniImageInfo()");

    ArrayList arrlWniImageInfo;

    String SELECT_WNIIMAGEINFO = "SELECT  "
      + "rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, "
      + "rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, "
      + "rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, "
      + "wniImage.osType, wniImage.osLang, wniImage.spVersion "
      + "FROM (rdmImage LEFT OUTER JOIN wniImage ON  \trdmImage.id = "
      + "wniImage.rdmImageId) WHERE (rdmImage.templateId = 14"
      + " and rdmImage.id = %1) ";

    SELECT_WNIIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_WNIIMAGEINFO, "%1", String.valueOf(imageId));
    RdmDebug.debug("Sql statement is " + SELECT_WNIIMAGEINFO);

    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    arrlWniImageInfo = stcMetaModelManager.queryDb(
      SELECT_WNIIMAGEINFO,
      "com.ibm.rdm.template.wni.WniImageInfo");
    // Return the rows found, else an empty list
    if (arrlWniImageInfo != null && arrlWniImageInfo.size() > 0)
    {
      RdmDebug.debug("Size of arrlWniImageInfo is "
        + arrlWniImageInfo.size());
      RdmDebug.exit("StcHelperbAccessOSBase.getWniImageInfo()");
      return arrlWniImageInfo;
    }
    else
      RdmDebug.error("Error occurred, returning empty list");
    RdmDebug.exit("StcHelperbAccessOSBase.getTaskImageInfo()");

    return new ArrayList();
  }

  /**
   * Gets image information for a specific imageId
   * 
   * @param imageId
   *          image id of the image the user selected from a list of images
   * @return ArrayList of WciImageInfo containing information about a
   *         given image
   * 
   * @throws SqlExecutorException
   *           Exception thrown by SQL Executor during an error,
   */

  public ArrayList getWciImageInfo(int imageId) throws SqlExecutorException
  {
    RdmDebug.entry("StcHelperbAccessOSBase.getWciImageInfo()");

    ArrayList arrlWciImageInfo;
    String SELECT_WCIIMAGEINFO = "SELECT  "
      + "rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, "
      + "rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, "
      + "rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs, "
      + "donorImage.osType, donorImage.osLang, donorImage.machineType, donorImage.SysprepType "
      + "FROM rdmImage, donorImage WHERE (rdmImage.id = %1 and rdmImage.id = donorImage.rdmImageId)";

    SELECT_WCIIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_WCIIMAGEINFO, "%1", String.valueOf(imageId));
    RdmDebug.debug("Sql statement is " + SELECT_WCIIMAGEINFO);

    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    arrlWciImageInfo = stcMetaModelManager.queryDb(
      SELECT_WCIIMAGEINFO,
      "com.ibm.rdm.template.wci.WciImageInfo");
    // Return the rows found, else an empty list
    if (arrlWciImageInfo != null && arrlWciImageInfo.size() > 0)
    {
      RdmDebug.debug("Size of arrlWciImageInfo is "
        + arrlWciImageInfo.size());
      RdmDebug.exit("StcHelperbAccessOSBase.getWciImageInfo()");
      return arrlWciImageInfo;
    }
    else
      RdmDebug.error("Error occurred, returning empty list");
    RdmDebug.exit("StcHelperbAccessOSBase.getWciImageInfo()");

    return new ArrayList();
  }

  /**
   * Gets timezone information based on the image information of a known task
   * image
   * 
   * @param taskToid
   *          toid of the current task
   * @param parmId
   *          parmId of the current task
   * @param templateId
   *          template id of the current template
   * @return ArrayList of OSTimezoneInfo containing timezone information
   * 
   * @throws SqlExecutorException
   *           Exception thrown by SQL Executor during an error,
   */

  public ArrayList getTimezoneByOSType(long taskToid, int parmId, int templateId, boolean management) throws SqlExecutorException
  {
    RdmDebug.entry("StcHelperbAccessOSBase.getTimezoneByOSType()");

    ArrayList arrlTimezones;
    ArrayList arrlTaskImageInfo = getTaskImageInfo(taskToid, parmId,
      templateId);

    // Throws IndexOutOfBoundsException when the task has no saved image, because getTaskImageInfo
    // returns an empty list rather than null in that case.
    int imageId = ((TaskImageInfo) arrlTaskImageInfo.get(0))
      .getSelectedImageId();
    RdmDebug.debug("Selected image id is " + imageId);
    int nOsType;
    int nOsLang;
    if (management)
    {
      // Also throws IndexOutOfBoundsException if no donor image row matches imageId; the fetched
      // osInfo is not read afterwards.
      WciImageInfo osInfo = (WciImageInfo) getWciImageInfo(imageId).get(0);
      // Type and language are fixed at 1 in both branches, so the timezone query always selects
      // osType = 1 and osLang = 1 whichever image was chosen.
      nOsType = 1;
      nOsLang = 1;
    }
    else
    {
      WniImageInfo osInfo = (WniImageInfo) getWniImageInfo(templateId, imageId).get(0);
      nOsType = 1;
      nOsLang = 1;
    }
    RdmDebug.debug("OS type is " + nOsType);
    RdmDebug.debug("OS lang is " + nOsLang);

    String SELECT_TIMEZONE = "SELECT  " + "timezoneIndex,  displayString "
      + "FROM OSTimezone WHERE (osType = %1 and osLang = %2) ORDER BY displaySequence";

    SELECT_TIMEZONE = RdmUtil.sqlSubstituteSubstring(SELECT_TIMEZONE,
      "%1", String.valueOf(nOsType));
    SELECT_TIMEZONE = RdmUtil.sqlSubstituteSubstring(SELECT_TIMEZONE,
      "%2", String.valueOf(nOsLang));
    RdmDebug.debug("Sql statement is " + SELECT_TIMEZONE);

    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    arrlTimezones = stcMetaModelManager.queryDb(SELECT_TIMEZONE,
      "com.ibm.rdm.template.datacommon.OSTimezoneInfo");

    // Return the rows found, else an empty list
    if (arrlTimezones != null && arrlTimezones.size() > 0)
    {
      RdmDebug.debug("Size of arrlTimezones is " + arrlTimezones.size());
      RdmDebug.exit("StcHelperbAccessOSBase.getTimezoneByOSType()");
      return arrlTimezones;
    }
    else
      RdmDebug.error("Error occurred, returning empty list");
    RdmDebug.exit("StcHelperbAccessOSBase.getTimezoneByOSType()");

    return new ArrayList();
  }

  /**
   * Gets a full list of all known locales
   * 
   * @return ArrayList of OSLocaleInfo containing locale information
   * 
   * @throws SqlExecutorException
   *           Exception thrown by SQL Executor during an error,
   */

  public ArrayList getLocale() throws SqlExecutorException
  {
    RdmDebug.entry("StcHelperbAccessOSBase.getLocale()");

    ArrayList arrlLocales;

    String SELECT_LOCALES = "SELECT  "
      + "osType,  osLang,  displaySequence,  localeLangId,  "
      + "localeLangGroup,  displayString,  keyboardCombo "
      + "FROM OSLocale ORDER BY displaySequence";

    // SELECT_LOCALES contains no %1 or %2 markers, so these substitutions leave the statement
    // unchanged and every locale row is returned regardless of OS type or language.
    SELECT_LOCALES = RdmUtil.sqlSubstituteSubstring(SELECT_LOCALES,
      "%1", String.valueOf(1));
    SELECT_LOCALES = RdmUtil.sqlSubstituteSubstring(SELECT_LOCALES,
      "%2", String.valueOf(1));
    RdmDebug.debug("Sql statement is " + SELECT_LOCALES);

    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    arrlLocales = stcMetaModelManager.queryDb(SELECT_LOCALES,
      "com.ibm.rdm.template.datacommon.OSLocaleInfo");

    // Return the rows found, else an empty list
    if (arrlLocales != null && arrlLocales.size() != 0)
    {
      RdmDebug.debug("Size of arrlLocales is " + arrlLocales.size());
      RdmDebug.exit("StcHelperbAccessOSBase.getLocale()");

      return arrlLocales;
    }
    else
      RdmDebug.error("Error occurred, returning empty list");
    RdmDebug.exit("StcHelperbAccessOSBase.getLocale()");

    return new ArrayList();
  }

  public ArrayList getImageInfoByType(int templateId, int imageTypeId)
    throws SqlExecutorException
  {
    RdmDebug.debug("StcHelperbAccessOSBase.getImageInfoByType()");
    ArrayList arrlRdmImageInfo;

    String SELECT_IMAGETYPE = "SELECT  "
      + "rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, "
      + "rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, rdmimage.dateLastUse, "
      + "rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs "
      + "FROM rdmImage WHERE (rdmImage.templateId = %1 and rdmImage.imageTypeId = %2) ";

    SELECT_IMAGETYPE = RdmUtil.sqlSubstituteSubstring(SELECT_IMAGETYPE,
      "%1", String.valueOf(templateId));
    SELECT_IMAGETYPE = RdmUtil.sqlSubstituteSubstring(SELECT_IMAGETYPE,
      "%2", String.valueOf(imageTypeId));
    RdmDebug.debug("Sql statement is " + SELECT_IMAGETYPE);

    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    arrlRdmImageInfo = stcMetaModelManager.queryDb(SELECT_IMAGETYPE,
      "com.ibm.rdm.template.datacommon.RdmImageInfo");

    // Return the rows found, else an empty list
    if (arrlRdmImageInfo != null && arrlRdmImageInfo.size() != 0)
    {
      RdmDebug.debug("Size of arrlRdmImageInfo is "
        + arrlRdmImageInfo.size());
      RdmDebug.exit("StcHelperbAccessOSBase.getImageInfoByType()");
      return arrlRdmImageInfo;
    }
    else
      RdmDebug.error("Error occurred, returning empty list");
    RdmDebug.exit("StcHelperbAccessOSBase.getImageInfoByType()");

    return new ArrayList();
  }

  /**
   * Gets the images saved for a task, depending on the genericParmId and
   * known templateId
   * 
   * @param templateId
   *          template id of the current template
   * @param taskToid
   *          known toid of task
   * @param genericParmId
   *          generic parmId (taken from templateParameter table) of the current
   *          task
   * @return ArrayList of TaskImageInfo containing task image information
   * 
   * @throws SqlExecutorException
   *           Exception thrown by SQL Executor during an error,
   */
  public ArrayList getImageByToid(int templateId, long taskToid, int genericParmId)
    throws SqlExecutorException
  {
    RdmDebug.debug("StcHelperbAccessOSBase.getImageByToid()");
    ArrayList arrlRdmImageInfo;
    String SELECT_RDMIMAGEINFO = "SELECT templateParameter.parmId, templateParameter.parmName, "
      + "taskImage.imageId, taskImage.taskColumnNumber, rdmImage.imageTypeId, rdmImage.externalName "
      + "FROM templateParameter, taskImage, rdmImage "
      + "WHERE (" + "taskImage.toid = %1 and "
      + "templateParameter.parmId = %2 and "
      + "templateParameter.templateId = %3 "
      + "and templateParameter.parmId = taskImage.parmId and "
      + "taskImage.imageId = rdmImage.id) "
      + "ORDER BY rdmImage.externalName";

    SELECT_RDMIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_RDMIMAGEINFO, "%1", String.valueOf(taskToid));
    SELECT_RDMIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_RDMIMAGEINFO, "%2", String.valueOf(genericParmId));

    SELECT_RDMIMAGEINFO = RdmUtil.sqlSubstituteSubstring(
      SELECT_RDMIMAGEINFO, "%3", String.valueOf(templateId));
    RdmDebug.debug("Sql statement is " + SELECT_RDMIMAGEINFO);

    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    arrlRdmImageInfo = stcMetaModelManager.queryDb(
      SELECT_RDMIMAGEINFO,
      "com.ibm.rdm.template.datacommon.TaskImageInfo");

    // if no image saved for this task, then it will be all right
    if (arrlRdmImageInfo != null && arrlRdmImageInfo.size() != 0)
    {
      RdmDebug.debug("Size of arrlTaskImageInfo is "
        + arrlRdmImageInfo.size());
      RdmDebug.exit("StcHelperbAccessOSBase.getImageByToid()");

      return arrlRdmImageInfo;
    }
    else
    {
      RdmDebug.debug("Image doesn't exist, but this is okay. Returning empty list");
    }

    RdmDebug.exit("StcHelperbAccessOSBase.getImageByToid()");

    return new ArrayList();
  }

  /**
   * Gets the parm ids saved for a task
   * 
   * @param taskToid
   *          known toid of task
   * @return ArrayList of IntResult containing parm ids
   * 
   * @throws SqlExecutorException
   *           Exception thrown by SQL Executor during an error,
   */
  public ArrayList getParmIdsByToid(long taskToid) throws SqlExecutorException
  {
    RdmDebug.debug("StcHelperbAccessForTemplates - In getParmIdsByToid()");
    ArrayList arrlParmIds;
    // The toid is concatenated directly into the SQL text; a long can only render as digits and an
    // optional minus sign, so the statement shape is fixed.
    String SELECT_PARMIDS = "SELECT TaskParameter.ParmId FROM TaskParameter "
      + "WHERE  Toid = " + taskToid;

    TaskTemplateManager stcMetaModelManager = (TaskTemplateManager) StcEnvironment
      .instance().getTemplateManager();
    // Lazily resolved once and then kept in a static field shared by all instances; the check is
    // not synchronized, so two threads may both resolve it, which yields the same Class either
    // way.
    if (intResultClass == null)
    {
      // The name is the JVM descriptor of an IntResult array; passing false makes classForName
      // return its component type, so the cached value is IntResult itself and getName() yields
      // the plain class name that queryDb expects.
      intResultClass = classForName("[Lcom.ibm.rdm.template.stc.IntResult;", false);
    }
    arrlParmIds = stcMetaModelManager
      .queryDb(SELECT_PARMIDS, intResultClass
        .getName());

    if (arrlParmIds != null && arrlParmIds.size() > 0)
    {
      RdmDebug.debug("Size of arrlParmIds is " + arrlParmIds.size());
      RdmDebug.debug("StcHelperbAccessForTemplates - In getParmIdsByToid()");
      return arrlParmIds;
    }
    else
      RdmDebug.error("Error occurred.  No parm ids for this toid. Returning empty list");
    RdmDebug.debug("StcHelperbAccessForTemplates - In getParmIdsByToid()");

    return new ArrayList();
  }

  /**
   * Constructor
   */
  public StcHelperOSBase()
  {
    RdmDebug.entryExit("StcHelperOSBase.StcHelperOSBase()");
  }
  
  /**
   * FileSystemMapping is an inner, not static, class, so each instance keeps a reference to its
   * enclosing helper, and serializing it also serializes that helper.
   */
  public class FileSystemMapping implements Serializable
  {
    public String getInternalName()
    {
      return sInternalName;
    }

    public String getExternalName()
    {
      return sExternalName;
    }

    public FileSystemMapping( String sInternalName, String sExternalName )
    {
      this.sInternalName = sInternalName;
      this.sExternalName = sExternalName;
    }

    public String sInternalName;
    public String sExternalName;
  }

  public class SizeUnitMapping implements Serializable
  {
    public String getInternalName()
    {
      return sInternalName;
    }

    public String getExternalName()
    {
      return sExternalName;
    }

    public SizeUnitMapping( String sInternalName, String sExternalName )
    {
      this.sInternalName = sInternalName;
      this.sExternalName = sExternalName;
    }

    public String sInternalName;
    public String sExternalName;
  }

   /**
    * The three List classes group partition rows as bus type, then disk number, then partition,
    * each level keeping first-seen order.
    */
   private static class ListOfPartitions
   {
      private ArrayList entries;

      // There must be at least one partition in the list.
      public TaskDiskPartitionInfo getFirstPartition() {
         return (TaskDiskPartitionInfo) entries.get(0);
      }

      public void add(TaskDiskPartitionInfo di) {
         entries.add(di);
      }

      public Iterator iterator() {
         return entries.iterator();
      }

      public int getNumberOfPartitions(){
         return entries.size();
      }

      private final void initFields()
      {
         entries = new ArrayList();
      }

      public ListOfPartitions()
      {
         initFields();
      }
   }

   private static class ListOfDisks
   {
      private ArrayList entries;
      private Hashtable byDiskNum;

      public void add(TaskDiskPartitionInfo di) {
         // Hashtable rejects null keys, so a partition with a null disk number throws
         // NullPointerException here.
         String tmpKey = di.getDiskNum();
         ListOfPartitions entryList =
            (ListOfPartitions)byDiskNum.get( tmpKey );
         // The first partition seen for a disk creates its list; later partitions with the same
         // disk number append to it, so partitions keep query order within each disk.
         if( entryList == null ){
            entryList = new ListOfPartitions();
            entries.add( entryList );
            byDiskNum.put( tmpKey, entryList );
         }
         entryList.add( di );
      }

      public Iterator iterator() {
         return entries.iterator();
      }

      private final void initFields()
      {
         entries = new ArrayList();
         // Maps a disk number to its ListOfPartitions; entries keeps the same lists in first-seen
         // order, because Hashtable iteration order is unspecified. Keys are compared with equals,
         // so "0" and "00" form separate disks.
         byDiskNum = new Hashtable();
      }

      public ListOfDisks()
      {
         initFields();
      }
   }

   private static class ListOfBusTypes
   {
      private ArrayList entries;
      private Hashtable byBusType;

      public void add(TaskDiskPartitionInfo di) {
         // Same grouping one level up: each bus type gets one ListOfDisks, ordered by first
         // appearance. A null bus type throws NullPointerException from the Hashtable.
         String tmpKey = di.getBusType();
         ListOfDisks entryList =
            (ListOfDisks)byBusType.get( tmpKey );
         if( entryList == null ){
            entryList = new ListOfDisks();
            entries.add( entryList );
            byBusType.put( tmpKey, entryList );
         }
         entryList.add( di );
      }

      public Iterator iterator() {
         return entries.iterator();
      }

      private final void initFields()
      {
         entries = new ArrayList();
         byBusType = new Hashtable();
      }

      public ListOfBusTypes()
      {
         initFields();
      }
   }    // ListOfBusTypes

  // Cached IntResult class, loaded on first use
  static Class intResultClass;

  // Loads a class by name; unless isClass, returns the component type of the
  // named array class
  static Class classForName(String className, boolean isClass)
  {
    // Turns a checked ClassNotFoundException into an unchecked NoClassDefFoundError carrying the
    // same message, so callers need no throws clause; a missing class surfaces as an Error at
    // first use.
    try
    {
      Class ret = Class.forName(className);
      // With isClass false the name must denote an array class; for a non-array class
      // getComponentType returns null and the caller receives null.
      if (!isClass)
        ret = ret.getComponentType();
      return ret;
    }
    catch (ClassNotFoundException e)
    {
      String msg = e.getMessage();
      throw new NoClassDefFoundError(msg);
    }
  }
}
