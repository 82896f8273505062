package com.ibm.rdm.template.cmos;

import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.base.RunDbAction;
import com.ibm.rdm.template.base.TemplateUtilBase;
import com.ibm.rdm.template.base.TemplateUtilImplementor;
import com.ibm.rdm.template.datacommon.RdmImageInfo;

import java.util.ArrayList;

/**
 * Contains methods for Extra Data Collection
 */
public class TemplateUtil
    extends TemplateUtilBase implements TemplateUtilImplementor, CmosTemplateConstants {

  // Initialize the class
  {
    sTemplateImageTableName = "CmosImage";
    sPropertiesName = "com/ibm/rdm/template/cmos/CmosInstance.properties";
    sDataManagerClassName = "com.ibm.rdm.template.cmos.CmosDataManager";

    iTemplateId = 2;
    sParentTaskID = "ibm|rdm|CMOS Update";
    nlsBundle = "com.ibm.rdm.template.cmos.nls.CmosNLS";

    // This string in the next line is the name of the table used to provide unique key for the RdmImage Table for this
    // config template
    sRdmImageTableLastKey = this.sTemplateImageTableName;

    // next key for the template's user parameter ids
    sTemplateUserParameterNextKey = "CmosUserParamNextId";

    // tables holding the image and task data of this template
    arrlImageTableNames.add("RdmImage");
    arrlImageTableNames.add(sTemplateImageTableName);

    arrlTaskTableNames.add("TaskGeneral");
    arrlTaskTableNames.add("TaskParameter");
    arrlTaskTableNames.add("TaskImage");
    arrlTaskTableNames.add("StcClientTaskData");
    arrlTaskTableNames.add("StcRefColumnByTask");

    // a CMOS image depends on a bios image
    bHasDependentImages = true;
  }

  /**
   * Return the ArrayList of RDM Images dependent on this image.
   *
   * @param rdmImageId long
   * @return ArrayList
   */
  public ArrayList getDependentImages(long rdmImageId) {
    ArrayList result = new ArrayList();

    RunDbAction rda = new RunDbAction();
    // What bios does this cmos belong to?
    String cmosBiosQuery = "SELECT biosLevel FROM CmosImage WHERE rdmImageId=" + rdmImageId;
    // Assumes the CMOS image row exists; an empty result makes get(0) throw
    // IndexOutOfBoundsException.
    String bios = ( (DbColumnReturnSingleString) rda.queryDb(cmosBiosQuery,
        "com.ibm.rdm.base.DbColumnReturnSingleString").get(0)).
        getValue();

    String biosQuery =
        "SELECT rdmimage.id, rdmimage.externalName, rdmimage.internalName, rdmimage.description, "
        +

        "rdmimage.templateId, rdmimage.imageTypeId,  rdmimage.dateCreated, " +
        "rdmimage.dateLastUse, rdmimage.executableName, rdmimage.executableParms, rdmimage.sizeInMegs FROM RdmImage, BiosImage "
        +
        "WHERE (biosLevel='%1' " +
        "AND BiosImage.rdmImageId=RdmImage.id)";
    // The bios level is substituted into a quoted literal through the SQL-specific substitution
    // helper.
    biosQuery = RdmUtil.sqlSubstituteSubstring(biosQuery, "%1", bios);
    ArrayList
    bioss = rda.queryDb(biosQuery, RdmImageInfo.class.getName());
    // The connection is closed before the result is used; the rows are already held in the list.
    rda.closeConnection();

    // There will be one at most
    if (!bioss.isEmpty()) {
      result.add( (RdmImageInfo) bioss.get(0));
    }

    return result;
  }

}
