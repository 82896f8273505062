/*
 * Loads operating-system, language, image-type and service-pack rows through the TemplateManager
 * and turns each row into a display string: the bundle message when the row has an NLS key,
 * otherwise its plain name. It keeps a string-to-ID map and an ID-to-string map for each kind, so
 * callers can convert in both directions. The constructor only creates the empty maps, so setInit
 * must supply the TemplateManager and bundle before any query runs. getDB_ONSupportedOS and
 * getDB_FromWniSupportedSP must cache their row lists before the per-OS and per-SP lookups scan
 * them. Other methods test image paths and names, read a time-zone section into a static list
 * shared by every instance, fill SQL templates, and copy hivesft.inf while replacing one line or
 * byte run.
 */
package com.ibm.rdm.template.wni;

import com.ibm.rdm.Assert;
import com.ibm.rdm.RdmDebug;
import com.ibm.rdm.RdmSystemValues;
import com.ibm.rdm.RdmUtil;
import com.ibm.rdm.template.base.RDMResourceBundle;
import com.ibm.rdm.template.base.TemplateManager;
import com.ibm.rdm.tim.TimConstants;
import com.ibm.rdm.tim.timinput.DBGetImageType;
import com.ibm.rdm.tim.timinput.DBGetOSLang;
import com.ibm.rdm.tim.timinput.DBGetOsType;
import com.ibm.rdm.tim.timinput.DeviceDrvrUtilsInputMod;
import com.ibm.rdm.tim.timinput.IMFileSystem;
import com.ibm.rdm.tim.timinput.InputModConstants;
import com.ibm.rdm.tim.timinput.ParseKeyValuePairFile;
import com.ibm.rdm.tim.timinput.TimeZoneParms;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;

/**
 * Wni based OS image processor.
 * 
 * The population of the UI is fairly standard.  Specific items may be
 * overridden using the various get<Attribute>From<Attribute> methods.  Most
 * of these methods will return the first attribute given the associated
 * second attribute.  For example <code>getImgTypeStrFromImgTypeID</code>
 * will return the image name given the type ID.
 */
public class WNI_InputMod implements TimConstants
{
	/**
	 * Static, so entries from every getTimeZoneInfo call on any instance pile up here; nothing in
	 * this class clears it, and getTimeZoneData hands out this same list.
	 */
	private static ArrayList arrlTimeZone = new ArrayList( );

    //text file types as returned by RdmUtil.textFileType()
    static final int TEXT_TYPE_BASE = 0;
    /**
     * modifyHivesft compares RdmUtil.textFileType against this value only; any other result sends
     * the file to the byte-level replacement path.
     */
    static final int TEXT_TYPE_ASCII = 1;
    static final int TEXT_TYPE_UNICODE = 2;

    /**
     * product
     */
    String sProduct;
    
    /**
     * Holds the WNIImage key that composeSQLString last reserved; getNextImageId returns it
     * unchanged.
     */
    protected long lImageId;
	IMFileSystem imFileSystem;
	/**
	 * Set only by getDB_ONSupportedOS and only when its query returns rows; until then it is null,
	 * and every OS lookup below asserts it is not null.
	 */
	ArrayList arrlDB_SupportedOS;               //From WniSupportedOS table
    /**
     * Filled only by getDB_FromWniSupportedSP when WniSupportedSP returns rows; the SP lookups and
     * getPredefinedSourcePathDB selector 4 scan it.
     */
    ArrayList arrlDB_SupportedSP;               //From WniSupportedSP table
    /**
     * Set by getOSLangFromDB even when the query is empty, so the language lookups see an empty
     * list rather than null after that call.
     */
    ArrayList arrlDB_OSLang;                    //From WniOsLang table     
    /**
     * Display string to Integer OS type ID, filled by getOsTypeFromDB; when two rows share a
     * display string the later row's ID wins.
     */
    private HashMap hmOSType;
    private HashMap hmOSLang;
    private HashMap hmImgType;
    /**
     * Reverse maps (ID to display string) for OS type, language and image type; each is written in
     * the same step as its forward map.
     */
    private HashMap hmIDToOSTypeStr;
    private HashMap hmIDToOSLangStr;
    private HashMap hmIDToImgTypeStr;
    //hashmap for sp
    private HashMap hmSPTypeStr;
    /**
     * getSPTypeStrFromOSTypeID reads this map, and isW2K_SPValid uses that result as its first
     * gate, so getSPTypeFromDB must run before that check can pass.
     */
    private HashMap hmIDToSPTypeStr;
    
    //resource Bundle
    private RDMResourceBundle wni_RsrBundle;
    /**
     * Created in setInit; used for section-name checks, INF profile values and separator
     * stripping, so it is null until setInit runs.
     */
    protected ParseKeyValuePairFile parseFile;
    /**
     * initialize sets this to null; every query method calls it, so setInit must run first.
     */
    protected TemplateManager templateManager;
    
    
	/**
	 * setInit
	 */
	public void setInit(
    TemplateManager templateManager)
	{

        // Both helpers are created again on each call, so calling setInit twice replaces them.
        this.imFileSystem   = new IMFileSystem();
        this.parseFile      = new ParseKeyValuePairFile();
        
        // Every DB method calls queryDb on this manager, so a manager is required here rather than
        // later.
        Assert.assertNotNull(templateManager);
        this.templateManager = templateManager;

        // Only MissingResourceException is caught; when it occurs the bundle keeps its earlier
        // value (null after construction), and the NLS branches of the loaders need a bundle. The
        // cast requires the loaded bundle to be an RDMResourceBundle.
        try{
            wni_RsrBundle       = (RDMResourceBundle)ResourceBundle.getBundle("com.ibm.rdm.template.wni.nls.WniNLS");
        }//try
        catch(MissingResourceException mre)
        {
        }

    }
    //setInit()

	/**
	 * getImageTypeFromDB
	 * queries image type table, load image type info to 2 hash map, and return a ArrayList of image type strings 
	 *
	 * @return       ArrayList
	 */
	public ArrayList getImageTypeFromDB()
	{
             // Staging array of 32 slots filled by row position, so the query must return at most
             // 32 rows.
             String[] imgarray = new String[32];
             ArrayList arrImgType;
             String sql = null;
             String keyID;
             String imctID;
             int datacount =0;
             Integer dbKey;

             RdmDebug.debug("In getImageTypeFromDB...");

             arrImgType = new ArrayList();
             
             // The query filters on a fixed template ID; the rows are mapped to DBGetImageType,
             // the type cast below.
             sql="Select * from RdmImageType where templateId=14";
             String className = "com.ibm.rdm.tim.timinput.DBGetImageType";
             ArrayList alRset = templateManager.queryDb(sql, className);
             Assert.assertNotNull(alRset);


             if (alRset.size() > 0 ) 
             {
                DBGetImageType dbgIt;
                Iterator iter = alRset.iterator();
                
                while(iter.hasNext())
                {
                    dbgIt = (DBGetImageType)iter.next();
                    imctID = String.valueOf(dbgIt.getImageType());
                    keyID = dbgIt.getImageTypeNLSKey();
                    // A row with an NLS key gets its text from the bundle; otherwise its stored
                    // name is used. Both branches update both maps. For example, type 5 with key K
                    // stores message(K)→5 and 5→message(K). A repeated string is listed twice, and
                    // its forward entry keeps the last ID.
                    if (keyID != "") {
                       keyID = wni_RsrBundle.getMessage(keyID);
                       dbKey = new Integer(imctID);
                       hmImgType.put(keyID,dbKey);
                       hmIDToImgTypeStr.put(dbKey, keyID);
                       imgarray[datacount] = keyID;
                    }//if (keyID != "")
                    else {
                       keyID = dbgIt.getImageTypeName();
                       dbKey = new Integer(imctID);
                       hmImgType.put(keyID,dbKey);
                       hmIDToImgTypeStr.put(dbKey, keyID);
                       imgarray[datacount] = keyID;

                    }//else if (NLSKey == "")
                    // datacount counts every row and is the only bound on the copy below; the
                    // array's length is always 32.
                    datacount++;
                }//while(iter.hasNext())

             }//if (alRset.size() > 0 )
             if (imgarray.length >0 ) 
             {
                 for (int count=0; count < datacount; count++)
                 {
                     arrImgType.add(imgarray[count].toString());
                     RdmDebug.debug(count + " os name: " + imgarray[count]);
                 }
             }

             // The list keeps query order, so list position i matches the i-th row returned.
             return arrImgType;
    }//getImageTypeFromDB()


	/**
	 * getImgTypeStrFromImgTypeID
	 * Function to return the Image type string given the imageType ID
	 *      
	 * @return	String	      
	 */
    public String getImgTypeStrFromImgTypeID( int imgTypeID){
		// Returns null for an unknown ID or before getImageTypeFromDB has filled the map.
		Integer imgTypeKey = new Integer(imgTypeID);
		return (String)hmIDToImgTypeStr.get(imgTypeKey);
    }//getImgTypeStrFromImgTypeID

	/**
	 * getOSLangFromDB
	 * queries oslang table, load oslang info to 2 hash map, and return a ArrayList of oslang strings 
	 *
	 * @return		ArrayList
	 */
	public ArrayList getOSLangFromDB(String sOptional)
	{

            String sql;
            int i = 0;
            String keyID;
            String imctID;
            Integer dbKey;
            DBGetOSLang dbgol;
            ArrayList arrOSLang;

            // As with image types, more than 32 language rows would overrun this array.
            String[] langarray = new String[32]; 
            
            arrOSLang = new ArrayList();
        
            sql="Select * from WniOsLang";
            String className = "com.ibm.rdm.tim.timinput.DBGetOSLang";
            ArrayList alRset = templateManager.queryDb(sql, className);
            Assert.assertNotNull(alRset);
            // The raw rows are cached before the loop, so getLangTextStringFrDB can scan them
            // afterwards, even when the result is empty.
            setDB_OSLang(alRset);
            Iterator iter = alRset.iterator();
           
            while (iter.hasNext()) 
            {
                dbgol = (DBGetOSLang)iter.next();
                imctID = String.valueOf(dbgol.getOsLang());
                dbKey = new Integer(imctID);
                keyID = dbgol.getOsLangNLSKey();
                // The same NLS-or-name choice as for image types; the display string is both the
                // list entry and the key of hmOSLang.
                if (keyID != "") 
                {
                    keyID = wni_RsrBundle.getMessage(keyID);
                    hmOSLang.put(keyID,dbKey);
                    hmIDToOSLangStr.put(dbKey, keyID);
                    langarray[i] = keyID;
                 }//if (keyID != "")
                 else
                 {
                    keyID = dbgol.getOsLangName();
                    hmOSLang.put(keyID,dbKey);
                    hmIDToOSLangStr.put(dbKey, keyID);
                    langarray[i] = keyID;
                }// else if (keyID == "")
                i++;
             }//while iter.hasNext()

             if (langarray.length >0 ) {
                 for (int count=0; count < i; count++){

                        arrOSLang.add(langarray[count].toString());
                        RdmDebug.debug(count + " os name: " + langarray[count]);
                    }
             }
            return arrOSLang;

	}//getOSLangFromDB()

	/**
	 * getOSLangStrFromOSLangID
	 * Return an OS Language string given the OS Language ID
	 *      
	 * @return String
	 */
    public String getOSLangStrFromOSLangID( int oslang){
		// Null until getOSLangFromDB has loaded the ID, or when the ID is not present.
		Integer osLang = new Integer(oslang);
		return (String)hmIDToOSLangStr.get(osLang);
    }//getOSLangStrFromOSLangID

	/**
	 * setDB_OSLang
	 * storing oslang list to private variable 
	 *
	 * @param ArrayList
	 */
    public void setDB_OSLang(ArrayList lang){
		this.arrlDB_OSLang = lang;
    }//setDB_OSLang

	/**
     * getDB_OSLang
	 * return private oslang list as return value 
	 *
	 * @return ArrayList
	 */
    public ArrayList getDB_OSLang(){
		return this.arrlDB_OSLang;
    }//getDB_OSLang
    
	/**
	 * setDB_SupportedOS
	 * storing the supported os list into a private array list    
	 * 
	 * @param	ArrayList
	 */
    public void setDB_SupportedOS(ArrayList arrOS){
		this.arrlDB_SupportedOS = arrOS;
    }   //setDB_SupportedOS

	/**
	 * getDB_SupportedOS()
	 * function to return the private supported os array list   
	 *       
	 * @return	ArrayList
	 */
    public ArrayList getDB_SupportedOS(){
		return this.arrlDB_SupportedOS;
    }   //getDB_SupportedOS()

	/**
	 * getDB_ONSupportedOS()
	 * Retrieve the list of supported operating systems from the WniSupportedOS table.
	 */
	public  void getDB_ONSupportedOS()
	{
    	// Loads every supported-OS row as DBGetOsType; the per-OS lookups below scan this cached
    	// list and do not query again.
    	String sql_select_all = "Select * from WniSupportedOS";

                String className = "com.ibm.rdm.tim.timinput.DBGetOsType";
                ArrayList alRset = templateManager.queryDb(sql_select_all,className);
                Assert.assertNotNull(alRset);
                 
                // An empty result leaves the earlier list in place (null on first use), and later
                // OS lookups then fail their not-null assertion.
                if (!alRset.isEmpty()) {
                        setDB_SupportedOS(alRset);

                }
                else
                    RdmDebug.debug("arrOS didn't get populated. Why?");
            } // getDB_ONSupportedOS


	/**
	 * getImageInfoFromDB
	 *
	 */
	public DBGetWniImage getImageInfoFromDB(int imageId)
	{
		int i = 0;
		String sql = null;

		DBGetWniImage dbgdi = null;

		// The image ID is joined directly into the SQL text, together with a trailing semicolon.
		sql = "Select * from WniImage where rdmImageId = "+ new Integer(imageId).toString() + " ;";
            ArrayList alRset = templateManager.queryDb(sql,"com.ibm.rdm.template.wni.DBGetWniImage");
            Assert.assertNotNull(alRset);
			// Takes the first row only, so the query must return at least one row; on an empty
			// list get(0) throws IndexOutOfBoundsException.
			dbgdi = (DBGetWniImage) alRset.get(i);

		return dbgdi;
	}//getImageInfoFromDB()

	/**
	 * getOsTypeFromDB
	 * function to return the os type array list to UI
	 *       
	 * @return	ArrayList
	 */
	public ArrayList getOsTypeFromDB()
	{
            
            String keyID;
            String imctID;
            int datacount =0;
            Integer dbKey;
            String[] osarray = new String[32];
            ArrayList arrOS = new ArrayList();
            // Requires getDB_ONSupportedOS to have cached rows; unlike the image and language
            // loaders, this one does not query the database.
            ArrayList alRset = getDB_SupportedOS();

            Assert.assertNotNull(alRset);

            // The cached list is treated as DBGetOsType rows, the class getDB_ONSupportedOS asked
            // queryDb for.
            for (DBGetOsType dbgOT : (ArrayList<DBGetOsType>)alRset)
            {
                imctID = String.valueOf(dbgOT.getOsType());
                dbKey = new Integer(imctID);
                keyID = dbgOT.getOsNLSKey();
                // Picks the bundle message or the OS name as the display string and records it in
                // both OS maps. The 32-slot osarray limits the number of rows.
                if (keyID != "") 
                {
                    keyID = wni_RsrBundle.getMessage(keyID);
                    hmOSType.put(keyID,dbKey);
                    hmIDToOSTypeStr.put(dbKey, keyID);
                    osarray[datacount] = keyID;
                }//if (keyID ==NLSkey) 
                else 
                {
                    keyID = dbgOT.getOsName();
                    hmOSType.put(keyID,dbKey);
                    hmIDToOSTypeStr.put(dbKey, keyID);
                    osarray[datacount] = keyID;

                }//if (keyID==dbobj.getOsName())
            datacount++;
            }//for
            if (osarray.length >0 ) 
            {
                 for (int count=0; count < datacount; count++)
                 {
                     arrOS.add(osarray[count].toString());
                     RdmDebug.debug(count + " os name: " + osarray[count]);
                 }//for (int count=0; count < datacount; count++)
            }//if (osarray.length >0 ) 


            return arrOS;
	}//getOsTypeFromDB


	/**
	 * getOSTypeStrFromOSTypeID
	 * return OS type string given the OS Type ID  
	 *
	 * @return	String
	 */
    public String getOSTypeStrFromOSTypeID( int osType){
		// Null for IDs that getOsTypeFromDB did not load.
		Integer osTypeID = new Integer(osType);
		return (String)hmIDToOSTypeStr.get(osTypeID);
    }//getOSTypeStrFromOSTypeID

	/**
	 * getKnownExecutable
	 * @param os = Os ID 	
	 * @return	String
	 */
    public String getKnownExecutable(int os){

		String knownExecutable = null;

		DBGetOsType dbobj0 = null;
		ArrayList alRset = getDB_SupportedOS();
		Assert.assertNotNull(alRset);

			// A linear scan where the first row with a matching OS type wins; null when no row
			// matches.
			for (int i=0; i < alRset.size(); i++){
				dbobj0 = (DBGetOsType) alRset.get( i );
					if ( os == dbobj0.getOsType() ) {
						knownExecutable = dbobj0.getSetuptagFile();
						break;
				}
			}

		return knownExecutable;
    }   //getKnownExecutable


	/**
	 * getSetupArgument
	 * @param OsType
     * @return String
	 */
    public String getSetupArgument(int os){

		DBGetOsType dbobj = null;
		ArrayList alRset = getDB_SupportedOS();
		Assert.assertNotNull(alRset);

		String setupArg = null;

			// The same first-match scan as getKnownExecutable, returning that row's setup argument
			// instead of its setup tag file.
			for (int i=0; i < alRset.size(); i++){
				dbobj = (DBGetOsType) alRset.get( i );
					if ( os == dbobj.getOsType() ) {
						setupArg = dbobj.getSetupArgument();
						break;
				}
			}

		return setupArg;
    }   //getSetupArgument

	/**
	 * getOSNamefromDB
	 * @param osType
     * @return String
	 */
    public String getOSNamefromDB(int os){

        DBGetOsType dbobj = null;
		ArrayList alRset = getDB_SupportedOS();
		Assert.assertNotNull(alRset);

		String osName = null;

			// Returns the raw OS name from the row, not the localized display string held in
			// hmIDToOSTypeStr.
			for (int i=0; i < alRset.size(); i++){
				dbobj = (DBGetOsType) alRset.get( i );
					if ( os == dbobj.getOsType() ) {
						osName = dbobj.getOsName();
						break;
				}
			}

		return osName;
    }// getOSNamefromDB



	/**
     * getPredefinedSourcePathDB
     *
     * Retrieves for the specified OS (or service pack) the source path which
	 * contains the installation files.
	 *
	 * @param	int, int
     * @return String
	 */

    public String getPredefinedSourcePathDB(int iPredefSrcVal, int osType){

		DBGetOsType dbobj = null;
		String sSrcPath = null;
		ArrayList alRset = null;

		// The selector picks the table. 0 scans OS rows by OS type; 4 scans SP rows, treating
		// osType as an SP type; any other value returns "". For example, (4, 7) gives the source
		// path of the SP row with type 7. A selector that matches no row returns null, which is
		// not the same as "".
		switch (iPredefSrcVal){
			case 0:
				alRset = getDB_SupportedOS();
				Assert.assertNotNull(alRset);

					for (int i=0; i < alRset.size(); i++){
						dbobj = (DBGetOsType) alRset.get( i );
							if ( osType == dbobj.getOsType() ) {
								sSrcPath = dbobj.getSourcePath();
								RdmDebug.debug("sSrcPath is: " + sSrcPath);
								break;
						}
					}

				break;
			case 4:

		 		ArrayList arrDBSP = null;
		 		DBGetSPType dbspt = null;

				arrDBSP = getDB_SupportedSP();
				Assert.assertNotNull(arrDBSP);

					for (int i = 0; i < arrDBSP.size(); i++) {
						dbspt = (DBGetSPType) arrDBSP.get( i );
						if (osType == dbspt.getSPType()) {
							sSrcPath = dbspt.getSourcePath();  
							RdmDebug.debug("sSrcPath is: " + sSrcPath);
							break;
						}
				}
				break;
			default:
				sSrcPath = "";
				break;

		}

		return sSrcPath;

    }

	/**
	 * getValidationTagFileDB
	 * @param osType
	 * @return	String
	 */

    public String getValidationTagFileDB(int os){

		DBGetOsType dbobj = null;
		ArrayList alRset = getDB_SupportedOS();
		Assert.assertNotNull(alRset);

		String valieTag = null;

			for (int i=0; i < alRset.size(); i++){
				dbobj = (DBGetOsType) alRset.get( i );
					// A match also records the row's OS name as the product; without a match the
					// earlier product stays.
					if ( os == dbobj.getOsType() ) {
						valieTag = dbobj.getValidationTagFile();
						
						//set product
						setProduct(dbobj.getOsName());
						
						break;
				}
			}

		return valieTag;
    }

	/**
	 * setProduct
	 * @param 	String
	 */
    protected void setProduct(String product)
    {
    	this.sProduct = product;    
    }
    
	/**
	 * getProduct
	 * @return	String
	 */
    public String getProduct()
    {
    	// Null until getValidationTagFileDB has matched an OS type.
    	return sProduct;
    }

	/**
	 * getLangTextStringFrDB
	 * 
	 * @param osLang
     * @return String
	 */

    public String getLangTextStringFrDB(int os){

		String osLangTxt = null;

		DBGetOSLang dbobj = null;
		ArrayList alRset = getDB_OSLang();
		Assert.assertNotNull(alRset);

			for (int i=0; i < alRset.size(); i++){
				dbobj = (DBGetOSLang) alRset.get( i );
					// Matches by numeric language ID over the rows that getOSLangFromDB cached,
					// and returns the stored name, not the bundle text.
					if ( os == dbobj.getOsLang() ) {
						osLangTxt = dbobj.getOsLangName();
						break;
				}
			}

		return osLangTxt;

    }// getLangTextStringFrDB

	/**
     * getLangTextStringFrDB
     * @param osLang
	 * @return	String
	 */

    public String getLangTextStringFrDB(String os){

		String osLangTxt = null;

		DBGetOSLang dbobj = null;
		ArrayList alRset = getDB_OSLang();
		Assert.assertNotNull(alRset);

			for (int i=0; i < alRset.size(); i++){
				dbobj = (DBGetOSLang) alRset.get( i );
				// The name is compared ignoring case, and the stored spelling is returned, so
				// "abc" yields "ABC" when a row holds "ABC". os must not be null.
				if ( dbobj.getOsLangName().compareToIgnoreCase(os) == 0 ) {
					osLangTxt = dbobj.getOsLangName();
					break;
				}
			}

		return osLangTxt;

    }// getLangTextStringFrDB

	/* ******
	 * Reads the product text which is associated with the specified operating system.
	 *
     * @param int
     * @return String
	 */

    public String getProductTextStringFrDB(int osType){

		DBGetOsType dbobj = null;
		String osProdTxt = null;
		ArrayList alRset = getDB_SupportedOS();
		Assert.assertNotNull(alRset);

			// Product text comes from the cached OS rows; null if no row has this type.
			for (int i=0; i < alRset.size(); i++){
				dbobj = (DBGetOsType) alRset.get( i );
			if ( osType == dbobj.getOsType() ) {
				osProdTxt = dbobj.getProductText();
				break;
			}
			}

		return osProdTxt;
    }


/**
	 *  getSPValidationTagFrDB
	 *
	 *  ACTION:
	 *	return sVTagFileName
	 */
    public String getSPValidationTagFrDB(int spType){

    	String vTagFile = null;

    	ArrayList arrDBSP = null;
    	DBGetSPType dbspt = null;

		arrDBSP = getDB_SupportedSP();
		Assert.assertNotNull(arrDBSP);

			// The SP lookups scan the rows cached by getDB_FromWniSupportedSP, and the first row
			// whose SP type matches supplies the value.
			for (int i=0; i < arrDBSP.size(); i++){
				dbspt = (DBGetSPType) arrDBSP.get( i );
					if ( spType == dbspt.getSPType() ) {
						vTagFile = dbspt.getValidationTagFile(); 
						break;
				}
     		}


    	return vTagFile;

        }//getSPValidationTagFrDB

	/**
     * getSPSrcPathFrDB
	 * @param spType
     * @return String
	 */ 
    public String getSPSrcPathFrDB(int spType){

    	String sSourcePath = null;

    	DBGetSPType dbspt = null;

		ArrayList arrDBSP = getDB_SupportedSP();
		Assert.assertNotNull(arrDBSP);

			// The source path of the first SP row matching spType; null when none matches.
			for (int i=0; i < arrDBSP.size(); i++){
				dbspt = (DBGetSPType) arrDBSP.get( i );
					if ( spType == dbspt.getSPType() ) {
						sSourcePath = dbspt.getSourcePath();
						break;
				}
     		}


    	return sSourcePath;

		}//getSPSrcPathFrDB

	/**
     * getSPSetupTagFileFrDB
     * @param spType
     * @return String
	 */ 
	public String getSPSetupTagFileFrDB(int spType){

	   	String sSetupTagFile = null;
	   	DBGetSPType dbspt = null;

		ArrayList arrDBSP = getDB_SupportedSP();
		Assert.assertNotNull(arrDBSP);

	   // The setup tag file of the first matching SP row.
	   for (int i=0; i < arrDBSP.size(); i++){
			dbspt = (DBGetSPType) arrDBSP.get( i );
			if ( spType == dbspt.getSPType() ) {
				sSetupTagFile = dbspt.getSetuptagFile(); 
				break;
	   		}
	   }

       return sSetupTagFile;

	}// getSPSetupTagFileFrDB

/**
	*  getSPArgumntFrDB
	*/
   public String getSPArgumntFrDB(int spType){

	   	String sSPArgmntFl = null;

	   	DBGetSPType dbspt = null;

		ArrayList arrDBSP = getDB_SupportedSP();
		Assert.assertNotNull(arrDBSP);

	   	// The setup argument of the first matching SP row.
	   	for (int i=0; i < arrDBSP.size(); i++){
			dbspt = (DBGetSPType) arrDBSP.get( i );
			if ( spType == dbspt.getSPType() ) {
				sSPArgmntFl = dbspt.getSetupArgument();
				break;
	   		}
	   	}

	   	return sSPArgmntFl;
   }// getSPArgumntFrDB


	/* *************
	 * isW2K_SPValid
	 * Checks the service pack level in the validation tag file (if present)
	 * against the requested service pack type.
	 */
   public boolean isW2K_SPValid(int osType, String sSrcPath, int sp_Type, int Image_Base_ID)
   {
	    String vTagFile = null;

	    // The ID passed in is looked up in the SP display map, so getSPTypeFromDB must have loaded
	    // it, or the check fails at once.
	    if (getSPTypeStrFromOSTypeID(osType) == null)
	    {
	        return false;
	    }

	    // The same osType value serves as the SP type key for both the validation tag and the SP
	    // source path.
	    vTagFile = getSPValidationTagFrDB(osType);
	    if (vTagFile == null)
	        return false;

	    StringBuffer sbSubPath = null;
	 //for ValidationTag
	    sbSubPath  = validatePathString(sSrcPath, getSPSrcPathFrDB(osType));
	    sbSubPath.append(vTagFile);
	    // A missing tag file is not a failure: the method falls through and returns true.
	    if (IMFileSystem.isFile(sbSubPath.toString()))
	    {
			// Reads SP_Title from the Strings section of the tag file.
			String sFileVal = parseFile.getProfileValue(sbSubPath.toString(), "Strings", "SP_Title");
			sFileVal = sFileVal.trim();
	        // The level is the last space-separated word of the trimmed title, so "Title 3"
	        // compares 3 with sp_Type. A non-numeric last word throws NumberFormatException.
	        if (sp_Type != new Integer(sFileVal.substring(sFileVal.lastIndexOf(" ") + 1)).intValue())
	        {
	            return false;
	        }
	    }

	   	return true;

    }

	/**
     * getDB_FromWniSupportedSP()
	 * Retrieve the list of supported service packs from the WniSupportedSP table.
	 */
	public void getDB_FromWniSupportedSP()
	{
    	String sql_select_all = "Select * from WniSupportedSP";

        String className = "com.ibm.rdm.template.wni.DBGetSPType";
        ArrayList alRset = templateManager.queryDb(sql_select_all,className);
        Assert.assertNotNull(alRset);

		// As with the OS list, an empty result keeps the earlier SP cache, which is null on the
		// first call.
		if (!alRset.isEmpty()){
			setDB_SupportedSP(alRset);
		}
		else
			RdmDebug.debug("SP didn't get populated. Why?");


	}   //getDB_FromWniSupportedSP()


	/**
	 * setDB_SupportedSP(ArrayList)
	 * Stores the supported sp list to a private array list
	 * 
	 * @param ArrayList	      
	 */
    private final void setDB_SupportedSP(ArrayList arrSP){
            arrlDB_SupportedSP = arrSP;
    }   //setDB_SupportedSP

	/**
	 * getDB_SupportedSP()
    * @return ArrayList	      
	 */
    private final ArrayList getDB_SupportedSP(){
            return this.arrlDB_SupportedSP;
    }   //getDB_SupportedSP

	/**
	 * getSPTypeFromDB()
	 *
     * @return ArrayList
	 */
	public ArrayList getSPTypeFromDB()
	{
            ArrayList arrOS = new ArrayList();

            // Requires the SP cache. There is no fixed-size staging array here, so any number of
            // rows is accepted.
            ArrayList arrDBSP = getDB_SupportedSP();
            Assert.assertNotNull(arrDBSP);
            for (DBGetSPType dbgSPT : (ArrayList<DBGetSPType>)arrDBSP)
            {
                int spID = dbgSPT.getSPType();
                Integer dbKey = new Integer(spID);
                String keyID = dbgSPT.getSPNLSKey();
                // Same NLS-or-name choice; the result fills hmSPTypeStr and hmIDToSPTypeStr, which
                // getIDfromHashMap selector 4 and getSPTypeStrFromOSTypeID read.
                if (keyID != "") 
                {
                    keyID = wni_RsrBundle.getMessage(keyID);
                    hmSPTypeStr.put(keyID,dbKey);
                    hmIDToSPTypeStr.put(dbKey, keyID);
                    arrOS.add(keyID);
                }//if (keyID ==NLSkey) 
                else 
                {
                    keyID = dbgSPT.getSPName();
                    hmSPTypeStr.put(keyID,dbKey);
                    hmIDToSPTypeStr.put(dbKey, keyID);
                    arrOS.add(keyID);
                }//if (keyID==dbobj.getSPName())
            }

            return arrOS;
	}//getSPTypeFromDB



	/**
	 * getSPTypeStrFromOSTypeID
	 * Return the supported type string given the supported ID  
	 *
	 * @return String      
	 */
    public String getSPTypeStrFromOSTypeID( int spTypeID){
		// Despite the name, the key is an SP type ID from hmIDToSPTypeStr; null when absent.
		Integer spTypeKey = new Integer(spTypeID);
		return (String)hmIDToSPTypeStr.get(spTypeKey);
    }   //getSPTypeStrFromOSTypeID




	/**************
	*   isSdaImage
	*/
	public boolean isSdaImage()
    {
	   	// Always true; there is no input to test.
	   	return true;

    }//isSdaImage

	/**************
	*   isSMAImage
	*/
	public boolean isSMAImage(String file)
    {
	   	boolean bRet = true;
	   	String sExtension = null;

	   	if (file == null)
	   	    return false;

		sExtension = file.toLowerCase();
        // Searches for a substring, not a suffix. ".sma" must appear at index 1 or later, so
        // "a.sma" and "a.sma.x" pass, while ".sma" alone fails.
        if (sExtension.indexOf(".sma") < 1)
	   	    bRet = false;

	    return bRet;

    }//isSMAImage

	/**************
	*   isMsiFile
	*/
	public boolean isMsiFile(String file)
    {
	   	String sExtension = null;

	   	if (file == null)
	   	    return false;

		sExtension = file.toLowerCase();
	    // The same substring rule as isSMAImage, with ".msi".
	    if (sExtension.indexOf(".msi") < 1)	
          return false;
        // The existence check uses the lower-cased path, so on a case-sensitive file system the
        // file must be stored in lower case.
        return IMFileSystem.isFile(sExtension);

    }//isMsiFile

	/**************
	*   isOtherImage
	*/
	public boolean isOtherImage(String path)
    {
    	// True when the path exists as either a file or a directory.
    	if (!IMFileSystem.isFile(path) && !IMFileSystem.isDir(path))
    	{
	        return false;
    	}
	   	return true;
    }//isOtherImage

	/**
	 * isWallpaper(String, String)
	 *
	 * @param workDir
	 * @param sMediaLoc
	 */

	public boolean isWallpaper(String workDir, String sMediaLoc)
	{

	   // When workDir is empty and a media location is given, the one-argument check runs on the
	   // media location; otherwise workDir is taken as the file name.
	   if ((workDir.length() == 0)&&(sMediaLoc != null))
	        return isWallpaper(sMediaLoc);
	   else
	   {
	        String sLcDir = null;
	        String sLcExt = null;
	        File f;
			sLcDir = sMediaLoc.toLowerCase();
			sLcExt = workDir.toLowerCase();
	        // This branch needs the extension at index 2 or later (> 1), a stricter rule than the
	        // one-argument version's >= 1. For example, "a.bmp" fails here but passes there. The
	        // result depends only on the name.
	        if (sLcExt.indexOf(".bmp") > 1 )
	       	    f = new File(sLcDir + File.separator + sLcExt);
	        else if (sLcExt.indexOf(".gif") > 1 )
	       	    f = new File(sLcDir + File.separator + sLcExt);
	        else if (sLcExt.indexOf(".jpg") > 1 )
	       	    f = new File(sLcDir + File.separator + sLcExt);
	        else
	       	    return false;
	   }
       return true;
	}//isWallpaper(workDir, sMediaLoc)

	/**
	 * isWallpaper
	 *
	 * @param file
	 */
	public boolean isWallpaper(String file)
    {
	   	boolean bRet = true;
	   	String sExtension = null;

	   	if (file == null)
	   	    return false;

		sExtension = file.toLowerCase();
        // Accepts a name containing .bmp, .gif or .jpg at index 1 or later, in any case.
        if ((sExtension.indexOf(".bmp") >= 1) || 
        (sExtension.indexOf(".gif") >= 1) || (sExtension.indexOf(".jpg") >= 1))
	   	    bRet = true;
        else
            bRet = false;

	    return bRet;
	}//isWallpaper

	/**************
	*   isUMS
	*/
	public boolean isUMS(String imageName)
    {
	   	boolean bRet = true;
	   	String sExtension = null;

	   	if (imageName == null)
	   	    return false;

		sExtension = imageName.toLowerCase();
	    // bRet starts true and is never changed, so any non-null name yields true; only null
	    // yields false.
	    if (sExtension.compareTo("ums") == 0)
	 	   return true;
	   	else 
	       return bRet;

    }//isUMS

	/**
	 * setWNI_DBParam(String, String)
	 *
	 * @param fieldname, value
	 */
	public void setWNI_DBParam(String fieldname, String value)
	{
		// Returns at once, ignoring both arguments.
		return;
	}

	/**
	 * getIDfromHashMap
	 *
	 */
    public int getIDfromHashMap(String str_Val,int iHashType){
		int idObj = 0;
	    String strid = new String(str_Val);
		// Selector 0 reads the OS map, 1 the image-type map, 2 the language map and 4 the SP map.
		// An unknown selector or a missing string gives 0, so a real ID of 0 cannot be told apart
		// from "not found".
		switch (iHashType){
			case  0:
				if (hmOSType.containsKey(str_Val))
					idObj = ((Integer)(hmOSType.get(strid))).intValue();
				break;
			case  1:
				if (hmImgType.containsKey(str_Val))
					idObj = ((Integer)(hmImgType.get(strid))).intValue();
				break;
			case 2:
				if (hmOSLang.containsKey(str_Val))
					idObj = ((Integer)(hmOSLang.get(strid))).intValue();
				break;
			case   4:
				if (hmSPTypeStr.containsKey(str_Val))
					idObj = ((Integer)(hmSPTypeStr.get(strid))).intValue();
				break;
			default: 
                idObj = 0; 
		}
	return idObj;
	}

	/**
	 * validatePathString
	 *
	 * @param locSetup
	 * @param setupTagFile
	 */
	public StringBuffer validatePathString(String locSetup, String setupTagFile)
	{
	   	StringBuffer sbLastSetupLocation = new StringBuffer();
	   	StringTokenizer st;
	   	String sField = null;

	    // Starts from the base path with trailing separators stripped, then appends only the
	    // segments of the relative path not already in it.
	    sbLastSetupLocation.append(ParseKeyValuePairFile.stripOffExtraCharsEnd(locSetup,File.separator));
	    sField = parseFile.stripOffExtraChars(setupTagFile, File.separator);
	    st = new StringTokenizer(sField, File.separator);

	    for (;st.hasMoreTokens();)
	    {
	        String sToken = st.nextToken();
	        // The test is a substring search in the original locSetup, not in the buffer being
	        // built. With locSetup "C:\src\i386" and segments "i386" and "sp", only "\sp" is
	        // appended. A segment also counts as present when it is part of a longer name, such as
	        // "src" inside "srcdir".
	        if (locSetup.indexOf(sToken) < 0)
	        {
	     	  sbLastSetupLocation.append(File.separator);
	     	  sbLastSetupLocation.append(sToken);
	        }
	    }//for

		return sbLastSetupLocation;

	}
    /**
     * composeSQLString records the key it reserves through this setter.
     */
    public void setNextImageId(
    long lNextImageId)
    {
        lImageId = lNextImageId;
        return;
    }//setNextImageId


    public long getNextImageId()
    {
        return lImageId;
    }
    
    public String composeSQLString(Long key, 
    Long parentId,
    String sType)
    {
        // Fills the WNIImage insert template. Placeholder %1 gets a freshly reserved key, and %2
        // gets a fixed marker text rather than a value.
        String rc = InputModConstants.INSERT_WNIIMAGE_STATEMENT;
        // Each call reserves a new table key and stores it as the next image ID, so calling again
        // for the same row uses a second key.
        long l = templateManager.getNextTableKey("WNIImage");
        setNextImageId(l);
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%1",new Long(l).toString());
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%2","_Image_Base_Id_YYY");
        // key and parentId must be non-null, since toString is called on them directly.
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%3",key.toString());
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%4",parentId.toString());
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%5",sType);

        RdmDebug.debug(rc);

    	return rc;
    }// composeSQLString
    
    public String composeSQLString(Long key, 
    Integer nSeqNum,
    Integer nDisplSeq,
    String sDesc)
    {
        // Fills the time-zone insert template; unlike the image overload, it reserves no table
        // key.
        String rc = InputModConstants.INSERT_TIME_ZONE_STATEMENT;
        // When the description fails RdmUtil.verifyFormatSqlString, no SQL is built and null is
        // returned.
        String field = RdmUtil.verifyFormatSqlString(sDesc);
        if (field == null)
            return null;

        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%1",key.toString());
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%2",nSeqNum.toString());
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%3",nDisplSeq.toString());
        rc = ParseKeyValuePairFile.sqlStatementSubstitution(rc,"%4",field);

    	return rc;
    }// composeSQLString

    /**
     * getTimeZoneInfo
	 * This method will be used to read the section which contains the timezone information
	 * It will store the information in the static list arrlTimeZone
     * @param InputStream is
     * @param String sSection
     * @param String sArchitecture
	 *
	 */
    public int getTimeZoneInfo(
    InputStream is,
    String sSection,
    String sArchitecture)
    {
    	// Reads three stages from one reader: find sSection, collect key and index pairs until the
    	// next "[" line, then find the strings section and attach the descriptions.
    	BufferedReader bufFile = null;
    	String sField = null, sTmp = null;
    	String sKey = null, sIndex =null;
        int seq = 0;
    	boolean cont = true;
    	ArrayList arrDesc = new ArrayList();
    	TimeZoneParms tzp = null;

    	RdmDebug.debug("getTimeZoneInfo function");

	try
	{
            InputStreamReader idr = new InputStreamReader(is);
            bufFile = new BufferedReader(idr);
            if (bufFile == null)
            {
                RdmDebug.debug("Error reading file.");
                return -1;
            }

	    sField = bufFile.readLine();
	    // If sSection is never found, the search stops at the end of the file.
	    while (cont && sField != null)
	    {
	        if (parseFile.verifySectionName(sField,sSection))
	   		cont = false;

	   	sField = bufFile.readLine();
	    }    //while

	    // sField now holds the line right after the section header, the first entry of the section.
	    while (sField != null && !sField.startsWith("["))
	    {
                // Tests are made on the trimmed line, but the loop's "[" check uses the untrimmed
                // line.
                sTmp = sField.trim();
		// Comment lines are skipped. The case-insensitive regionMatches compares sArchitecture
		// with the text starting at index 6 of the trimmed line, and lines too short for that
		// region never match.
		if (sTmp.startsWith(";"))
		    ;
		// skip comment lines
		else if (sTmp.regionMatches(true, 6, sArchitecture, 0, sArchitecture.length()) )
		{
	      	    // A display-description line carries its key between the first and last "%", so a
	      	    // line holding "%abc%" gives "abc". A single "%" gives no key.
	      	    if (sTmp.indexOf(InputModConstants.TIMEZONE_DISPLAY_DESC_SRCH_STR) > 0)
		    {
                int begInd = sTmp.indexOf("%");
                if (!sTmp.startsWith(";") && begInd >= 0)
		        {
		   	    if (sTmp.lastIndexOf("%") > begInd)
		   	        sKey = sTmp.substring(sTmp.indexOf("%") + 1, sTmp.lastIndexOf("%"));
		        }
		    }
		else if (sTmp.indexOf(InputModConstants.TIMEZONE_INDEX_DESC_SRCH_STR) > 0 )
		{
		    // An index line takes its index from the text after the last comma, so "...,12" gives
		    // "12".
		    if (sTmp.lastIndexOf(",") > 0)
		        sIndex = sTmp.substring(sTmp.lastIndexOf(",") + 1);
		}

		//once both a key and an index have been found, store them
		if (sKey != null && sIndex != null)
		{
		    // The pair is stored once both parts are present, so key and index may come in either
		    // order on separate lines. A second key seen before an index replaces the first.
		    // Integer.valueOf throws NumberFormatException on a non-numeric index, and only
		    // IOException is caught.
		    tzp = new TimeZoneParms();
		    tzp.setIndex(Integer.valueOf(sIndex));
		    tzp.setDescKey(sKey);
		    arrDesc.add(sKey);
		    arrlTimeZone.add(tzp);
		    sKey = sIndex = null;
		}

		}

		sField = bufFile.readLine();

	    }//while (sField != null && !sField.startsWith("["))

	    // seq is the position of this call's first entry in the shared static list. For example,
	    // 10 earlier entries plus 3 new ones give size 13, arrDesc size 3 and seq 10.
	    seq = arrlTimeZone.size() - arrDesc.size();
	    cont = true;
	    //look for the strings section and fill in the descriptions
	    while (cont && (sField = bufFile.readLine()) != null)
	    {
		if (!sField.startsWith(";") && sField.startsWith("["))
	 	{
		    // The section name lies between the first "[" and the last "]", so a header line must
		    // contain a closing bracket.
		    String sSectName = sField.substring(sField.indexOf("[") + 1, sField.lastIndexOf("]"));
		    RdmDebug.debug("After stripping the [] " + sSectName);
	 	    if (InputModConstants.W2K_SECTION_STRINGS.compareToIgnoreCase(sSectName) == 0)
		    {
		        cont = false;
			    // Each strings-section line fills at most one entry. seq counts matches in file
			    // order from this call's first entry, so descriptions are assigned by position, not
			    // by key. This holds only if the string lines come in the same order as the keys.
			    for (sField = bufFile.readLine(); sField != null && !sField.startsWith("["); sField = bufFile.readLine())
			    {
			        // A line is tested against every collected key as a substring; the first key
			        // found takes the text after the line's first "=", trimmed.
			        for (int i = 0; i < arrDesc.size(); i++)
		   		if (sField.indexOf((String)arrDesc.get(i)) >= 0)
				{
	                    sTmp = sField.substring(sField.indexOf("=") + 1).trim();
	                    setRestOfTimeZone(arrlTimeZone, seq, sTmp);
			    seq++;
			    break;
				}
			    }//for
		    }//if (InputModConstants.W2K_SECTION_STRINGS.compareToIgnoreCase(sSectName)==0)
		}//if (!sField.startsWith(";") && sField.startsWith("["))
	    }//while
			// Closing the BufferedReader also closes the caller's InputStream.
			bufFile.close();
	}//try
		catch(IOException exc)
	    {
			RdmDebug.debug("IOException occurred in getTimeZoneInfo");
			// On an I/O error it returns -1, and entries already appended to the static list stay
			// there.
			return -1;
	}//catch (IOException exc)

		// Returns 1 even when the section was never found or no entry was added.
		return 1;

    }// getTimeZoneInfo


    /**
     * setRestOfTimeZone
	 * This method will be used to set the rest of the time zone information into a
	 * bean based on the index passed in.  The bean will be from a global arraylist
	 *
	 * @param ArrayList al
	 * @param int iIndex
	 * @param String sDescription
     */
    private static final void setRestOfTimeZone(
    ArrayList al,
    int iIndex,
    String sDescription)
    {

        TimeZoneParms tzp = null;

	tzp = new TimeZoneParms();
	// The new object is replaced by the existing entry at iIndex, so the description goes onto the
	// TimeZoneParms stored earlier.
	tzp = (TimeZoneParms)al.get(iIndex);
	tzp.setDesc(sDescription);
	// The display sequence comes from the list position, so the entry at position 10 gets display
	// sequence 10.
	tzp.setDisplSeq(ParseKeyValuePairFile.convertoInteger(iIndex));


    }// setRestOfTimeZone()

    public ArrayList getTimeZoneData()
    {
        // Returns the static list itself, so changes made through it reach every instance.
        return arrlTimeZone;
    }//getTimeZoneData 

    /** bldDirectorTreeStructure */
    public ArrayList bldDirectorTreeStructure(String sSetup, String sOSLang)
	{

        // Collects the paths to process in a fixed order: base file, language directory under the
        // UMSE Windows directory, language directory under the main Win32 directory, then the
        // files of the Win32 subdirectory.
        ArrayList arrFilestoProcess = new ArrayList();
        String sKey = InputModConstants.DIRECTOR_UMSE_DIR;
 		StringBuffer sbTmpSrc = new StringBuffer();
        int iSrcLen;
        
        ////////
        //  UMSE - Verify the base file exists
        ////
		sbTmpSrc.append(sSetup);
        // Remembers the length of sSetup so that each later path is rebuilt by cutting the buffer
        // back to it. sSetup is joined directly to the next part, so any separator must already be
        // in it.
        iSrcLen = sbTmpSrc.length();
		sbTmpSrc.append(sKey);
		sbTmpSrc.append(File.separator);
		sbTmpSrc.append(InputModConstants.DIRECTOR_UMSE_Zfile);
    		// A missing base file, language directory or main Win32 language directory returns
    		// null. A missing final subdirectory returns the three entries found so far.
    		if (IMFileSystem.isFile(sbTmpSrc.toString()) == true)
    		{
            arrFilestoProcess.add(sbTmpSrc.toString());
            sbTmpSrc.delete(iSrcLen, sbTmpSrc.length());  
			sbTmpSrc.append(sKey);
			sbTmpSrc.append(File.separator);
			sbTmpSrc.append(InputModConstants.DIRECTOR_UMSE_WIN_DIR);
			sbTmpSrc.append(File.separator);
            // The language directory name comes from convertDirectorLang and is reused for both
            // language directories.
            String sLang = convertDirectorLang(sOSLang);
            sbTmpSrc.append(sLang);
            if (IMFileSystem.isDir(sbTmpSrc.toString()) == true)
	 		{
				arrFilestoProcess.add(sbTmpSrc.toString());
           		sbTmpSrc.delete(iSrcLen, sbTmpSrc.length());
    			sbTmpSrc.append(InputModConstants.DIRECTOR_MAIN_WIN32);
    			sbTmpSrc.append(File.separator);
    			sbTmpSrc.append(sLang);
                if (IMFileSystem.isDir(sbTmpSrc.toString()) == true)
            	{
                    arrFilestoProcess.add(sbTmpSrc.toString());
            		sbTmpSrc.delete(iSrcLen, sbTmpSrc.length());
            		sbTmpSrc.append(InputModConstants.DIRECTOR_MAIN_WIN32);
            		sbTmpSrc.append(InputModConstants.DIRECTOR_SUBDIR_WIN32);
                    if (IMFileSystem.isDir(sbTmpSrc.toString()) == true)
            		{
                        ArrayList arrFileList = IMFileSystem.getFileList(sbTmpSrc.toString());
                        // An existing but empty subdirectory returns null, discarding the entries
                        // collected so far.
                        if (arrFileList.isEmpty())
                            return null;
                        for (int i =0; i< arrFileList.size(); i++)
                            arrFilestoProcess.add(arrFileList.get(i));
                    }//if (IMFileSystem.isDir(sbTmpSrc.toString())==true)
                }//if (IMFileSystem.isDir(sbTmpSrc.toString())==true)
                else
                    return null;
           }//if (IMFileSystem.isDir(sbTmpSrc.toString())==true)
            else
                return null;
   	   }//if (IMFileSystem.isFile(sbTmpSrc.toString())==true)	
   	   else
   	       return null;
    return arrFilestoProcess;

	}//bldDirectorTreeStructure

    /** convertDirectorLang */
   public String convertDirectorLang(String sOSLang)
      {
         String sRet = "en";
        // Each table row pairs a directory code (column 0) with a language name (column 1). The
        // name is matched ignoring case, and with no break the last matching row wins. No match
        // leaves "en".
        for (int i =0; i<InputModConstants.DIRECTOR_LANG_SUBSTRINGS.length; i++)
        {
            String s1 = (String)InputModConstants.DIRECTOR_LANG_SUBSTRINGS[i][0];
            String s2 = (String)InputModConstants.DIRECTOR_LANG_SUBSTRINGS[i][1];
 			if ( s2.compareToIgnoreCase(sOSLang)== 0 ) 
 			{
				  sRet = s1;
			}
        }

        return sRet;

    }


	/* getRelativePath
	*/
	public String getRelativePath(boolean bFirmware, int osType, String sSrcPath, int nSRC)
	{
	   	// When bFirmware is false, this fixed marker text is what gets searched for in sSrcPath.
	   	String sReturn = "Ignorei386Dir";
	   	String sField = null;
        int loc;
        RdmDebug.debug(sSrcPath);


	   		if (bFirmware)
	   		{
				// getAppRelativePath returns non-null only for OS type 3, so bFirmware must be
				// paired with that type before indexOf is called on the result.
				sReturn = getAppRelativePath(osType);
				// A separator is put in front only when the relative path contains none anywhere.
				if (sReturn.indexOf(File.separator,0) < 0)
	       		sReturn = File.separator + sReturn;
  	   		}

	   	RdmDebug.debug("getRelativePath: From sSrcPath <" + sSrcPath + "> try and strip <" + sReturn + ">.");
        RdmDebug.debug("sReturn is: " + sReturn);
        RdmDebug.debug("sSrcPath is: " + sSrcPath);

        // The marker is found ignoring case, and the text before it is returned. For example,
        // "D:\img\X\rest" with marker "\X" gives "D:\img". Without a match, sSrcPath comes back
        // unchanged.
        loc= sSrcPath.toLowerCase().indexOf(sReturn.toLowerCase());
        if (loc < 0)
           return sSrcPath;
    	sField = sSrcPath.substring(0,loc);
	    return sField;

	}//getRelativePath

    /**
     * getAppRelativePath
	 * A worker function to get the relative application path for the given OS type
	 *
	 * @param OSType osType
	 */
	private final String getAppRelativePath(int nOSType)
    {
        String sUIFunGetAppRelativePath = null;
	    // Only OS type 3 has an application sub-path; every other type gets null.
	    switch (nOSType)
	   	{

			case 3:
	       	    sUIFunGetAppRelativePath = InputModConstants.DIRECTOR_MAIN_WIN32;
		    	break;

	    	default:
		    	sUIFunGetAppRelativePath = null;   //top-level image
	    }

	    return sUIFunGetAppRelativePath;

    }//getAppRelativePath

    /** stripRelativePath */
	public static String stripRelativePath(String sMdiaBase, String sSrcPath)
    {
        String sRet = null;
        int len=0, sLenth=0;
        if (sMdiaBase == null || sSrcPath == null)
           return null;
        String sLcSrcPath = sSrcPath.toLowerCase();
        
        // Containment is tested anywhere in the path, ignoring case, but the cut counts from the
        // start of sSrcPath. Base length plus one skips the separator: base "C:\a" with source
        // "C:\a\b\c" gives "b\c", and a source no longer than base plus one gives null.
        if( sLcSrcPath.indexOf(sMdiaBase.toLowerCase()) >= 0)
        {
        	len = sLcSrcPath.length();
        	sLenth = sMdiaBase.length() + 1;

        	   if (sLenth >= len)
        	     {  
        		  sRet = null;
        	     }
        	   else
        	   { 

        		  sRet = sSrcPath.substring(sLenth, len);
        	   }
         }

        return sRet; 
        
    }
    //stripRelativePath()

    

    /*
     * getSPRelativePath
     */
    public String getSPRelativePath(boolean bIsMediaType, int nDefOSType, String sSrcPath, int nDefPrompt)
    {

   		String sReturn = sSrcPath;
        RdmDebug.debug(sSrcPath);
   		String sField = null;

       	RdmDebug.debug("getSPRelativePath: From sSrcPath <" + sSrcPath);

       	if (sSrcPath != null)
	       	{ 
       		// Strips trailing separators, then drops the last path component, so "C:\sp\sp.exe"
       		// becomes "C:\sp". The stripped path must still contain a separator, or substring(0,
       		// -1) throws.
       		sField = parseFile.stripOffExtraCharsEnd(sSrcPath,File.separator);
       		//remove sp.exe filename by returning only the path
       		sField = sField.substring(0, sField.lastIndexOf(File.separator));
       		sReturn =  sField;
       	}//if (sSrcPath != null)
         return sReturn;
    }
	/** modifyHivesft */
	public boolean modifyHivesft(String sSrc, String sDest, String sTmpDir, 
            boolean bEnglish)
    {

	    File fSrcTmp = new File(sSrc);
	    fSrcTmp.lastModified();
	
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
	    String sField = null;
	    String sRepStr = null;
        //"DevicePath" in UTF-16LE
        byte[] bSrch = new byte[20];
        bSrch[0] = 'D';
        bSrch[1] = (byte)0x00;
        bSrch[2] = 'e';
        bSrch[3] = (byte)0x00;
        bSrch[4] = 'v';
        bSrch[5] = (byte)0x00;
        bSrch[6] = 'i';
        bSrch[7] = (byte)0x00;
        bSrch[8] = 'c';
        bSrch[9] = (byte)0x00;
        bSrch[10] = 'e';
        bSrch[11] = (byte)0x00;
        bSrch[12] = 'P';
        bSrch[13] = (byte)0x00;
        bSrch[14] = 'a';
        bSrch[15] = (byte)0x00;
        bSrch[16] = 't';
        bSrch[17] = (byte)0x00;
        bSrch[18] = 'h';
        bSrch[19] = (byte)0x00; 
        byte[] bSubst;
        int[] md;
         
        // The reference and replacement strings are loaded only when bEnglish is true; otherwise
        // both stay null and the method returns false below.
        if (bEnglish)
    	   { 
    		  sField = getReferenceString(sTmpDir, "refstring");
    		  sRepStr = getReferenceString(sTmpDir, "default");
       	} 


         if (sField == null || sRepStr == null)
            { 
               RdmDebug.error("Ref or Replace string is null " + sField + ' ' +
        		       sRepStr);
               return false;
         } 


          	// The replacement bytes come from the platform default charset.
          	bSubst = sRepStr.getBytes();
    
	    	try
	    	{
        	    bis = new BufferedInputStream(new FileInputStream(sSrc), 
            		   16384);
            }
    	    catch (FileNotFoundException fe)
    	    {
    		   RdmDebug.error("WNI_InputMod.modifyHivesft - open of " +
    		   sSrc + " failed", fe);
    		   return false;
            }

    	    try
    	    {
        	    bos = new BufferedOutputStream(new FileOutputStream(sDest));
    	    }
    	    catch (FileNotFoundException fe)
    	    {
    		    RdmDebug.error("WNI_InputMod.modifyHivesft - open of " +
    		    sDest + " failed", fe);
    		    return false;
   	   	}
   	   		
        byte[] bBuffer = new byte[16384];
        int iAmtRead = 0;

    	    try
    	    {
	       	   for (;;)
	       	   {
	                // Each 16 KB chunk is searched on its own, so a pattern split across two reads
	                // is not found, and each chunk gets at most one substitution.
	                iAmtRead = bis.read(bBuffer, 0, 16384);
	                	if (iAmtRead > 0)
	                	{
                            md = checkForSubStitution(bBuffer, bSrch);
                            if (md[0] > -1 && md[1] > -1)
         		            {
                                // md[0] is where the pattern starts and md[1] is where the copy
                                // resumes, so the bytes between them are replaced by bSubst.
                                bos.write(bBuffer, 0, md[0]);  //write the buffer up to the match
                                bos.write(bSubst);             //substitute the new string at this location
                                bos.write(bBuffer, md[1], iAmtRead - md[1]);  //write the rest of the existing source
                            }
                            else  
              		       	     bos.write(bBuffer, 0, iAmtRead);
	            }
                else
                      break;
              }//for (;;)
        }
	    catch (IOException ie)
	    {
        	RdmDebug.error("WNI_InputMod.modifyHivesft - read / write failed",
		    ie);
        	return false;
	    }
        
        
	    try
	    {
    	   // Closing the buffered output flushes its last bytes to sDest; without this the tail of
    	   // the file is not written.
    	   bis.close();
           bos.close();
           
	    }
	    catch (IOException ie)
	    {
		   RdmDebug.error("WNI_InputMod.modifyHivesft - close failed",
            ie);
		   return false;
	    }

        return true;

    }//modifyHivesft()

    /* checkForSubStitution
     * Returns the start of the pattern and the position before the following CR/LF,
     * or -1 for both when not found.
     */
   
    protected int[] checkForSubStitution(byte[] bCurrentBuffer, byte[] bContainerPattern)
    {
       // Scans only even offsets, comparing them with the even bytes of the pattern. After a full
       // match it looks for a CR and then an LF, also at even offsets. iContainerAt does not reset
       // on a mismatch, so the LF need not follow the CR directly.
       int iContainerAt = 0;
       boolean bSrchFnd = false;
       int iMatchCount = 0;
       int iContainerFirstMatch = 0;
       byte[] bTmpCRLF ={(byte)0xd,(byte)0xa};

       int[] iReturn = {-1,-1};

       for (int i=0; i < bCurrentBuffer.length; i+=2)
       {
             if (bSrchFnd==true)
             {
               if (bCurrentBuffer[i]==bTmpCRLF[iContainerAt])
               {
                  iContainerAt++;
                  if (iContainerAt > 1)
                  {
                     // i is the LF offset and i-2 the CR before it. For example, pattern at 100,
                     // CR at 140 and LF at 142 give {100, 140}, so the caller replaces bytes
                     // 100..139 and keeps the line break.
                     iReturn[1] = i-2;
                     break;
                  }
               }
            }
            else if (bCurrentBuffer[i]==bContainerPattern[iMatchCount])
            {
               if (iMatchCount==0)
                  iContainerFirstMatch = i;
               iMatchCount +=2;
               if (iMatchCount >= bContainerPattern.length)
               {
                  bSrchFnd = true;
                  iReturn[0] = iContainerFirstMatch;
                  iMatchCount = 0;
               }
               else
                  continue;
            }
            else
            {
               iMatchCount = 0;
               iContainerFirstMatch = 0;
            }
      }//for

      // A pattern found with no following CR/LF leaves iReturn[1] at -1, and the caller then
      // copies the chunk unchanged.
      if (bSrchFnd==true)
         ;
      else
      {
         iReturn[0] = -1;
         iReturn[1] = -1;
      }
     return iReturn;

     }

    public boolean modifyHivesft(String sHiveFileBasename, int iOSType)
    {
       boolean bRet = false;
       // hivesft.inf is looked up in the temp directory as lower case, then upper case, then
       // through bldLinuxCaseSensivtivePath; false if none exists.
       String sTempDir = RdmUtil.appendBackSlash(RdmSystemValues.getTemp());
       String sPath = sTempDir + "hivesft.inf";
       if (!IMFileSystem.isFile(sPath))
       {
           sPath = sTempDir + "hivesft.inf".toUpperCase();
           if (!IMFileSystem.isFile(sPath))
           {
               sPath = new DeviceDrvrUtilsInputMod().bldLinuxCaseSensivtivePath("hivesft.inf", sTempDir);
               if (!IMFileSystem.isFile(sPath))
                   return false;
           }
       }
           
       String sDstFile;
       String sTmpDir;
       String sDir = RdmSystemValues.getRepository();

	   // The output goes to the repository hives directory under the caller's base name.
	   sDstFile = RdmUtil.appendBackSlash(sDir+InputModConstants.DRVR_LOCAL_HIVES);
	   sDstFile+= sHiveFileBasename;
       RdmDebug.debug("In modifyHivesft...." + sPath);
       String sTmpOp = RdmSystemValues.getBase();

	   sTmpOp +=  InputModConstants.DRVR_LOCAL_DIR;

	   // The reference text files are read from the hives directory under the base path.
	   sTmpDir= RdmUtil.appendBackSlash(sTmpOp+InputModConstants.DRVR_LOCAL_HIVES);

	    //Determine if the txt file is Ascii or Unicode.
           int fileType = RdmUtil.textFileType(sPath);

           // An ASCII file is rewritten line by line. Any other type goes to the byte-level
           // overload, which reads the reference files from sTmpDir itself, without the EN
           // subdirectory.
           if(fileType == TEXT_TYPE_ASCII)
		   {
                String sTmp;

                sTmpDir = RdmUtil.appendBackSlash(sTmpDir+"EN");
                String sTmpSrc;
                String sRef;
                File fDstTmp = new File(sDstFile);

                try
                {

                   fDstTmp.createNewFile();

                   sTmpSrc = getReferenceString(sTmpDir, "refstring");
                   sRef = getReferenceString(sTmpDir, "default");


                   BufferedReader bufReader = new BufferedReader (new FileReader (sPath));
                   PrintStream ps = new PrintStream(new FileOutputStream(sDstFile));
                   while ((sTmp = bufReader.readLine()) != null)
                   {

                   // A line is replaced when it contains the reference string at index 1 or later;
                   // the whole line becomes the default string, and a match at index 0 leaves it
                   // as is.
                   if (sTmp.indexOf(sTmpSrc)>0)
                      sTmp = sRef;
                   ps.println(sTmp);
                   }
                   bufReader.close();
                   ps.close();
                   // Only reached when every read and write succeeded; any FileNotFoundException
                   // or IOException leaves bRet false.
                   bRet = true;
                }
                catch(FileNotFoundException fnf)
                {
                }
                catch(IOException ioe)
                {
                }
            }
            else
              bRet = modifyHivesft(sPath,sDstFile,sTmpDir,true);
       return bRet;
    }//modifyHivesft()

    private final String getReferenceString(String sPath, String sFileName)
    {
         String sRet = null;
         // The file name is sPath + sFileName + ".txt", so sPath must already end with a
         // separator, which appendBackSlash provides in modifyHivesft.
         String sTmp = sPath + sFileName;
         String sSrchStr = sTmp + ".txt";
         String sLastToken;
	 InputStreamReader dr = null;

	 try
	 {

            FileInputStream fis = new FileInputStream(sSrchStr);
            dr = new InputStreamReader(fis);

            BufferedReader buf = new BufferedReader(dr);

            //first line longer than 3 characters holds the string
            while ((sLastToken = buf.readLine())!=null)
            {
              // Takes the first line longer than three characters and drops one leading NUL
              // character if present. A missing file or no such line returns null.
              if (sLastToken.length()>3)
              {
                sRet = (String)sLastToken;
                if (sRet.charAt(0) == (char)0x00)
                   sRet = sRet.substring(1);
                break;
              }
            }//while
	}
	catch (FileNotFoundException ef)
	{
 	     //no reference file, return null
 	     ;
	}
	catch (IOException ie)
	{
	}

        return sRet;

    }


    private final void initialize()
    {

        // The maps are created empty here, so the ID and string lookups return null or 0, rather
        // than failing, before the loaders run.
        hmOSType        = new HashMap();
        hmOSLang        = new HashMap();
        hmImgType       = new HashMap();
        hmIDToOSTypeStr = new HashMap();
        hmIDToOSLangStr = new HashMap();
        hmIDToImgTypeStr= new HashMap();
        hmSPTypeStr     = new HashMap();
        hmIDToSPTypeStr = new HashMap();
        // The bundle and manager are cleared, leaving setInit as the only way to make the query
        // methods usable.
        wni_RsrBundle   = null;
        templateManager = null;
        
    }//initialize()
    
    public WNI_InputMod()
    {
        // Leaves the object with empty maps and no manager; setInit is required next.
        initialize();
    }

}// WNI_InputMod
