package com.ibm.rdm.template.cmos;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.base.DbColumnReturnSingleString;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.template.bios.DBGetBiosImage;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
  * Reads needful CMOS data from other tables (BIOS).
 */
public class CmosInputMod  {

    /** An object to handle file system functions. */
    IMFileSystem imFileSystem;

    /** An object that fetches data from configuration files. */
    ParseKeyValuePairFile parseFile;

    /** The list of CMOS-able supported operating systems (from BIOS table
	or support table, as needed)... */
    ArrayList arrlDB_SupportedOS;

    /** The list of CMOS capable BIOS image records (from BIOS table). */
    ArrayList arrlDB_Bios;

    /** Maps BIOS level to image id, and image id to BIOS level. */
    private HashMap hmBiosType;
    /**
     * Reverse map, from Integer id to BIOS level string.
     */
    private HashMap hmIDToBiosTypeStr;

    /** The value of the bios image id. */
    private int iD;
    /** The value of the bios level selected. */
    private String sBiosLevel;
    /** The value of the bios product type. */
    private String sBiosProdType;

    /** The bios image id for this imgage. */
    private int iImageID;

    protected String sDataBaseString;


    /** TemplateManager  - used to query the database. */
    protected TemplateManager templateManager;


    /**
     * Sets common parameters: the file system and parse file helpers and the template manager.
     */
    public void setInit( TemplateManager aTemMan ) {

        imFileSystem 	= new IMFileSystem();
        parseFile	= new ParseKeyValuePairFile();
	
	// Must be called before any method that queries the database, because the constructor leaves
	// templateManager null.
	Assert.assertNotNull(aTemMan);
        templateManager = aTemMan;
    }


    /**
     * Get list of CMOS capable BIOS images from database and remember their levels and ids.
     *
     * @return arraylist of the BIOS level strings of the CMOS capable BIOS images
     */
    public ArrayList listBiosImgFromDB()
    {

        DBGetBiosImage nextBiosTableRecord = null;


	// get array list of DBGetBiosImage
	int cBiosImages = 0;
	String sQuery = InputModConstants.SELECT_ALL_FROM_BIOS_IMAGE_TABLE;
	ArrayList arrlDb = templateManager.queryDb( sQuery, "com.ibm.rdm.template.bios.DBGetBiosImage" );
	Assert.assertNotNull( arrlDb );

	ArrayList rc = new ArrayList();
	String biosLevel;
	ArrayList arrlDb_No_Exe;

        // Only BIOS records with a non-empty CMOS file are mapped and returned; this call also
        // stores the filtered list for the later lookups.
        arrlDb_No_Exe = this.filterForCMOSEXE( arrlDb );

	// Loop that fills in the HashMaps
	// * Maps this way: "BIOSLEVEL" --> "ID"
	// * and "ID" --> "BIOSLEVEL"
	for (int i = 0; i < arrlDb_No_Exe.size(); i++) {
		nextBiosTableRecord =
			(DBGetBiosImage) arrlDb_No_Exe.get(i);
		int id = nextBiosTableRecord.getid();
		Integer iID = new Integer(id);

		biosLevel = nextBiosTableRecord.getBiosLevel();
		
		// If two records share a BIOS level, the later id overwrites the earlier one in this map,
		// but both levels still appear in the returned list.
		hmBiosType.put(biosLevel, iID);
		hmIDToBiosTypeStr.put(iID, biosLevel);

		rc.add(biosLevel);
		cBiosImages++;
	}
	return rc;

    }

    /**
      * Use the  image type id (index into the list) to get the corresponding string.
      *
      * @param int alPBiosID
      * @return String bios type
      */
    public String getImgTypeStrFromImgTypeID(int alPBiosID)
    {
	// Only the first row is used; null is returned when the query gives no rows or null.
	String sQuery = RdmUtil.sqlSubstituteSubstring(InputModConstants.SELECT_BIOSLEVEL_FROM_CMOS_IMAGE_TABLE_, "%1", alPBiosID);
	ArrayList rc = templateManager.queryDb(sQuery, "com.ibm.rdm.base.DbColumnReturnSingleString");

	// get BIOSLEVEL from the first row of the result
	java.lang.String biosLevel = null;
	if (rc != null && !rc.isEmpty()) {
		DbColumnReturnSingleString firstRow = (DbColumnReturnSingleString)rc.get(0);
		biosLevel = firstRow.getValue();
	}

	return biosLevel;
    }
    
    /**
     *  @return new arraylist containing only CMOS-capable DBGetBiosImage images...
     */

    private final ArrayList filterForCMOSEXE( ArrayList aListA) {
	
	DBGetBiosImage anEl;

	Assert.assertNotNull(aListA);
	ArrayList rc = new ArrayList();

	for (int i = 0; i < aListA.size(); i++) {
	   anEl = (DBGetBiosImage) aListA.get(i);
	   // getCMOS_File must not return null for any record, or this check throws.
	   if( anEl.getCMOS_File().length() > 0)
	   	rc.add(anEl);
	}

	// Later lookups by id read this same list, so listBiosImgFromDB must run before
	// getCMOSParmFrDB, getCMOS_FileFrDB and prepareParams.
	this.setDB_BIOS( rc );  	// remember pointer here (do not copy!)

	return rc;
    }

    /**
      * Use the bios level string to get the corresponding bios image id.
      *
      * @param  String BiosLevelStr
      * @return int image id
      */
    public int getBiosID( String BiosLevelStr ) {
        int rc = -1;

    	// An unknown level gives a null Integer here, so unboxing throws instead of returning -1.
    	Integer iID = (Integer) hmBiosType.get( BiosLevelStr );
	rc = iID.intValue();
	return rc;
    }


    /** 
      * Extracts the CMOS parameter string (e.g.,
      *		QQ020400 QQ020408 QQ020410 QQ020411)
      * for a bios image, given the image id.
      *
      * @param int iImgTypeID
      * @return the CMOS parameter string, or null if the image is not found
      */
    public String getCMOSParmFrDB( int iImgTypeID) {
	String rc = null;
	DBGetBiosImage anEl;

	ArrayList aListA = new ArrayList();
	aListA = this.getDB_BIOS();

	// getDB_BIOS is null until listBiosImgFromDB has run, so calling this earlier throws.
	for (int i = 0; i < aListA.size(); i++) {
	   anEl = (DBGetBiosImage) aListA.get(i);
	
	   if(iImgTypeID == anEl.getid()) {
		rc =  anEl.getCMOS_Parm();
		break;
	   }
	}
	return rc;
    }


    /**
      * Extracts the CMOS parameter file for a bios image, given the image id.
      *
      * @param int iImgTypeID
      * @return the CMOS file
      */
    public String getCMOS_FileFrDB( int iImgTypeID) {
	String rc = null;
	DBGetBiosImage anEl;

	ArrayList aListA = new ArrayList();
	aListA = this.getDB_BIOS();

	for (int i = 0; i < aListA.size(); i++) {
	   anEl = (DBGetBiosImage) aListA.get(i);
	
	   if(iImgTypeID == anEl.getid()) {
		rc =  anEl.getCMOS_File();
		break;
	   }
	}
	return rc;
    }


    /**
      * Sets the image id used in composeCMOSdBString( boolean ... ).
      *
      * @param int theImageID
      */
    public void setRDMImageId( int theImageID) {

	this.iImageID = theImageID;
    }

    /**
      *  @param aBiosProdType (e.g., MCP, uniBios, eBios, etc.)
      */
    public void setBiosProductType( String aBiosProdType) {
	this.sBiosProdType = aBiosProdType;
    }

    /**
      *  @param aBiosLevel the Bios level
      */
    public void setBiosLevel( String aBiosLevel) {
	this.sBiosLevel = aBiosLevel;
    }

   /**
     * The list of CMOS capable BIOS table records, imported from database.
    **/

    private final void setDB_BIOS( ArrayList a_BIOS) {
	this.arrlDB_Bios = a_BIOS;
    }

    private final ArrayList getDB_BIOS() {
        return this.arrlDB_Bios;
    }



    /**
      * Looks up the BIOS record whose level matches the given string and
      * updates iD, sBiosLevel, sBiosProdType and iImageId from it, all needed for the CMOS task.
      *
      * @param sBiosProdType  The image type chosen from the BIOS table (eg. "uniBios37Y7707")
      */

    public void prepareParams( String sBiosProdType) {

	this.sBiosProdType = sBiosProdType;

	ArrayList arrlDatabase = this.getDB_BIOS();
	Assert.assertNotNull(arrlDatabase);

	DBGetBiosImage nextBiosTableRecord_b = null;

	for (Iterator it = arrlDatabase.iterator(); it.hasNext(); ) {

	   nextBiosTableRecord_b = (DBGetBiosImage) it.next();
	
	   // The match is case-insensitive; if no level matches, the earlier id, level and image id
	   // are kept unchanged.
	   if( sBiosProdType.compareToIgnoreCase(nextBiosTableRecord_b.getBiosLevel() ) == 0) {
		this.iD = nextBiosTableRecord_b.getid();
		this.setBiosProductType( nextBiosTableRecord_b.getBiosProductType());
		this.setBiosLevel( nextBiosTableRecord_b.getBiosLevel());
		this.setRDMImageId( this.iD);
	        break;
	   }
	}
    }


    /**
     *  Replaces the part of the input string from the first % up to and including
     *  the last % with the file found for aBaseStr.
     *
     *  @param aString   The input  String.
     *  @param aBaseStr  The key used to look up the replacement file.
     *  @return the substituted String, or an empty String if aString has no %.
     */
    public String substituteString( String aString, String aBaseStr)
    {

        String  iName2 = null;

	// The replacement file is looked up before the string is checked for %, so the lookup happens
	// even when there is nothing to replace.
	iName2 = parseFile.fndFile( aBaseStr);

	StringBuffer imgPathBuf = new StringBuffer();

        // find the first %.
        //
        int ix = aString.indexOf("%");
        // Example: "a%X%b" becomes "a" + file + "b". Everything between the first and last % is
        // dropped.
        if( ix >= 0 )
        {
            String sb = aString.substring( 0, ix); // Up to the %
            imgPathBuf.append(sb);
            RdmDebug.debug(sb);

            // find the last %
            ix = aString.lastIndexOf("%");
            aString = aString.substring( ix + 1, aString.length()); // just after the %X
            RdmDebug.debug(aString);
            imgPathBuf.append(iName2).append(aString);
        }
        return  imgPathBuf.toString();
    } // substitute String


    /**
      * Making the full SQL/CMOSI  string for  insertion into CMOSImage table
      * Composes a string and uses the image id, BiosProductType and BiosLevel
      *
      * @param  isNew points to newly created(true) or existing CMOS image type (false).
      * @return   the store-able SQL string
      */
    public String composeCMOSdBString( boolean isNew ) {
	// This local shadows the field of the same name, so the field is never set here.
	String sDataBaseString = InputModConstants.INSERT_CMOSIMAGE_STATEMENT;
	
	RdmDebug.debug(sDataBaseString);

	String sProductType = this.sBiosProdType;
	String sBaseIdName = "_Image_Base_Id_YYY";

	String sBiosLevel = this.sBiosLevel;

       //
       // fetch the CMOSI's next record number. . .
       //
       java.lang.String nextIMAT_Id = "";

       // Every call takes a new key from the "CmosImage" table counter, even if the string is
       // never stored.
       long ltId = this.templateManager.getNextTableKey("CmosImage");

       java.lang.Long testIM = Long.valueOf(java.lang.String.valueOf(ltId));
       nextIMAT_Id = testIM.toString();

        // The flag is -1 for a new image type and 0 for an existing one.
        int iFlagIndicator  = -1;

	if( isNew == false) {
	     	iFlagIndicator = 0;
        }

        java.lang.String iInd = java.lang.String.valueOf(iFlagIndicator); // set type here

	// 'stuff' the values of nextIMAT_Id, sProductType, and biosLevel, where they belong
	sDataBaseString = RdmUtil.sqlSubstituteSubstring(sDataBaseString, "%1", nextIMAT_Id);
	sDataBaseString = RdmUtil.sqlSubstituteSubstring( sDataBaseString, "%2", sBaseIdName);
	sDataBaseString = RdmUtil.sqlSubstituteSubstring(sDataBaseString, "%3", sProductType);
	sDataBaseString = RdmUtil.sqlSubstituteSubstring(sDataBaseString, "%4", sBiosLevel);
	sDataBaseString = RdmUtil.sqlSubstituteSubstring(sDataBaseString, "%5", iInd);

	java.lang.String strId = null;
	strId = String.valueOf(this.iImageID);
	// %6 is filled from the image id set by prepareParams or setRDMImageId; it stays 0 if neither
	// has been called.
	sDataBaseString = RdmUtil.sqlSubstituteSubstring(sDataBaseString, "%6",  strId );

        return sDataBaseString;
    } // END composeCMOSdBString



    private final void initFields() {

        hmBiosType = new HashMap();
        hmIDToBiosTypeStr = new HashMap();

        // Left null until setInit is called.
        templateManager = null;
    }


    // ==================================================================
    // CONSTRUCTORS
    // ==================================================================

     public CmosInputMod()
     {
	this.initFields();
     }
} // class CmosInputMod
