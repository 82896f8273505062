package com.ibm.rdm.template.cmos;

import com.ibm.rdm.template.datacommon.RdmImageInfo;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * CmosImageInfo - class provides all of the information required to maintain a CMOS
 *                 image as displayed on specific pages in the CMOS task.
*
 */
public class CmosImageInfo extends RdmImageInfo
{
  // ==================================================================
  // PRIVATE INSTANCE FIELDS - these fields cannot be seen outside this object
  // ==================================================================

  /** Bios product type. */
  private String biosProductType;
  /** Bios level of operation. */
  private String biosLevel;
  /** bIgnore flag for Bios. */
  private int ignoreBiosLevel;
  /** indicates dependency flag for Bios. */
  private int dependingBiosImageId;

  // ==================================================================
  // GETTER AND SETTER METHODS
  // ==================================================================
  /**
   * Method that is used to get the biosLevel field of this instance.
   * @return String - contents of biosLevel field of this CMOS image.
   */
  public String getBiosLevel()
  {
    return biosLevel;
  }
  /**
   * Method that is used to get the bios product type field of this instance.
   * @return String - contents of biosProductType field of this CMOS image.
   */
  public String getBiosProductType()
  {
    return biosProductType;
  }
  /**
   * Method that is used to get the ignoreBiosLevel field of this instance.
   * @return int - contents of ignoreBiosLevel field of this CMOS image.
   */
  public int getIgnoreBiosLevel()
  {
    return ignoreBiosLevel;
  }
  /**
   * Method that is used to get the dependingBiosImageId field of this instance.
   * @return int - contents of dependingBiosImageId field of this CMOS image.
   */
  public int getDependingBiosImageId()
  {
    return dependingBiosImageId;
  }

  // ==================================================================
  // CONSTRUCTORS
  // ==================================================================

  /**
   * Default constructor for CmosImageInfo.
   */
  public CmosImageInfo()
  {
    super();
  }

  /**
   * Constructor for CmosImageInfo.
   * @param rsObject ResultSet to use in base class constructor for
   * establishing table columns and data type values.
   */
  public CmosImageInfo(ResultSet rsObject) throws SQLException
  {
    // call base class constructor for filling in base class fields
    super(rsObject);

    // get CMOSImage table data
    biosProductType = rsObject.getString(iColumn++);
    // These four reads follow the base class columns in the same order as the SELECT in
    // CmosDataManager; iColumn is left pointing after the last cmosImage column.
    biosLevel = rsObject.getString(iColumn++);
    ignoreBiosLevel = rsObject.getInt(iColumn++);
    dependingBiosImageId = rsObject.getInt(iColumn++);
  } // constructor
} // class CmosImageInfo
