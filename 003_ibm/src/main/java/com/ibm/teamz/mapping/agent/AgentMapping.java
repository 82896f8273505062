package com.ibm.teamz.mapping.agent;

import com.ibm.jzos.ZUtil;
import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.internal.mapping.nls.Messages;
import com.ibm.teamz.mapping.api.DatasetAllocation;
import com.ibm.teamz.mapping.api.MappingValidation;

import java.util.HashMap;

/**
 * Validates data set definition attributes and builds TSO allocation and free commands. It keeps
 * the last mapped data set name as state, so a single instance is not meant to be shared across
 * concurrent mappings.
 */
public class AgentMapping {

    
    private MappingValidation vld = new MappingValidation();
    private String vDSName;
    
    
    /**
     * All-in-One mapping validation method:
     * Dataset name, Space, Directory blocks, Primary Qty, Secondary Qty, 
     * Volume(one or multiple), Storage Class, Management Class, Data Class,
     * RDFM, block size, Rcd length and DSN type
     * @param attribs
     * @throws MappingException 
     * 
     * if (throw MappingException ....) then validation fails.
     * 
     * Commas are removed from the record format entry.
     * 
     * HashMap<String,String> Entries/Key:
     * 1. "name.pds"
     * 2. "space.units"
     * 3. "directory.blocks"
     * 4. "primary.quantity"
     * 5. "secondary.quantity"
     * 6. "volume.unit"
     * 7. "allocation.volumes"
     * 8. "generic.unit"
     * 9. "block.size"
     * 10. "record.length"
     * 11. "record.format"
     * 12. "storage.class"
     * 13. "management.class"
     * 14. "data.class"
     * 15. "dataset.nametype"
     */
    public HashMap<String,String> allParamValidation(HashMap<String,String> attribs) throws MappingException{
    	
    	//Temporary data set flag
        boolean isTemporary = false;
        
        //dsName
        String dsName = attribs.get("name.pds");
        if (dsName != null) 
        {   
            // A "usage.type" value of 2 marks a temporary data set, which is validated under
            // different naming rules. A non-numeric value throws NumberFormatException rather than
            // MappingException.
            String temporary = attribs.get("usage.type");
            if(temporary != null)
            	isTemporary = Integer.parseInt(temporary) == 2 ;
            // Symbols are resolved before validation, so the rules apply to the final name rather
            // than to the "&SYM." form.
            dsName = substituteSystemSymbols(dsName);
            validateDataSetName(dsName, isTemporary);
        }
        
       
        //Space unit
        String unit = attribs.get("space.units");
        if (unit != null) 
            validateSpaceUnit(unit); 
        
        //Dir Blocks
        String dir = attribs.get("directory.blocks");
        if (dir != null)
            validateDirBlock(dir);
        
        //Primary Qty
        String pQty = attribs.get("primary.quantity");
        if (pQty != null) 
            validatePrimary(pQty);
        
        //SecondaryQty
        String sQty = attribs.get("secondary.quantity");
        if (sQty != null)
            validateSecondary(sQty);
        
        //Volume
        String volume = attribs.get("volume.unit");
        if (volume != null)
            validateOneVolume(volume);
        
        //Several volumes
        String volumes = attribs.get("allocation.volumes");
        if (volumes != null)
            validateMultiVolumes(volumes);
        
        //Generic
        String generic = attribs.get("generic.unit");
        if (generic != null)
            validateGenericUnit(generic);
        
        //Block Size
        String blkSize = attribs.get("block.size");
        if (blkSize != null)
            validateBlkSize(blkSize);
        
        //Record Length
        String lrecl = attribs.get("record.length");
        if (lrecl != null) 
            validateLrecl(lrecl);
        
        //RDFM
        String recfm = attribs.get("record.format");
        // The format is validated with its commas in place. Only after it passes is the map entry
        // rewritten without them, for example "F,B" becomes "FB".
        if (recfm != null) {
            validateRecfm(recfm);
            //strip the commas from the record format
            String value = recfm.replaceAll(",", "");
            attribs.put("record.format", value);
        }
        
        //Storage
        String storage = attribs.get("storage.class");
        // For the SMS class keys, an empty string means not set and is not validated, unlike the
        // other keys, where only null is skipped.
        if (storage != null && !"".equals(storage))
            validateStorage(storage);
        
        //Management
        String mngt = attribs.get("management.class");
        if (mngt != null && !"".equals(mngt))
            validateManagement(mngt);
        
        //Data Class
        String dataCls = attribs.get("data.class");
        if (dataCls != null && !"".equals(dataCls))
            validateDataCls(dataCls);
        //DSN Type
        String type = attribs.get("dataset.nametype");
        if (type != null)
            validateDSType(type);
        
        // The same map instance is returned, now modified by the record-format rewrite.
        return attribs;
    }
    
     /** 
     * Dataset mapping method
     * Cross validation 
     * Return the allocation command
     * */
    public String  pdsMapping(IDataSetDefinition dsdef, String prefix) throws MappingException {
		
    	boolean isPrefix;
    	
    	String disp = "";
        
        DatasetAllocation dsa = new DatasetAllocation();
        
        //prefix the data set name
        isPrefix = dsdef.isPrefixDSN();
        
        HashMap<String,String> datas= dsa.getDataSetDefinition(dsdef);
        
        // folder and dsn name 
        String folderName = datas.get("name.pds");
             
        String fullDSName  = "";
        
        //prefix if isprefix is true
        if (isPrefix){
            // Example: prefix "USER1" and folder "SRC.COBOL" give "USER1.SRC.COBOL". If the prefix
            // is null, the text "null" is appended.
            StringBuffer bf = new StringBuffer();
            bf.append(prefix);
            bf.append(".");
            bf.append(folderName);
            fullDSName = bf.toString();
        }
        else {
        	fullDSName = folderName;
        }
        // The name is substituted only after the prefix is applied, so symbols in either the
        // prefix or the folder name are resolved. The substituted name is written back to the
        // map entry for "name.pds", so the allocation command uses the same name.
        fullDSName = substituteSystemSymbols(fullDSName);
        datas.put("name.pds", fullDSName);
        
        // The resolved name is stored so that pdsFree can later build a matching free command
        // without the definition.
        setDSName(fullDSName);
        
        /**
         * Validate datas map: 
         * 1. Single validation
         * 2. cross validation
         */
        try{
            //Single validation
            datas = allParamValidation(datas);
            //cross validation
            vld.crossValidation(datas);
        }catch (MappingException me) {
            throw me; 
        }
        
        //generate  allocation command
        String allocCmd = dsa.generateAllocCmd(datas);

        //prefix if isprefix is true
        if (isPrefix){
            // Assumes the generated command holds the data set name between a fixed 10-character
            // lead and the first ")"; that name is replaced with fullDSName, which has had system
            // symbols substituted.
            String part1 = allocCmd.substring(0,10);
            int indice = allocCmd.indexOf(")");
            String part2 = allocCmd.substring(indice);
            StringBuffer bf = new StringBuffer();
            bf.append(part1);
            bf.append(fullDSName);
            bf.append(part2);
            disp = bf.toString();
        }       
        else {
        	disp = allocCmd;
        }      
        
    	
        // The whole command is upper-cased, including the DD name and any lower-case values from
        // the definition.
        disp = disp.toUpperCase();
	    
    	return disp;
	
    }    
  
    /**
     * Dataset mapping method
     * Cross validation
     * Return the allocation command
     */
    public String  pdsMappingDDName(String ddName, IDataSetDefinition dsdef, String prefix, boolean bNew) throws MappingException {
    	
       boolean isPrefix;
    	
    	String disp = "";
        
        DatasetAllocation dsa = new DatasetAllocation();
        
        //prefix the data set name
        isPrefix = dsdef.isPrefixDSN();
        
        // The DD name is checked before the definition is read, so a bad DD name fails before any
        // other field is looked at.
        validateDDName(ddName);
                
        HashMap<String,String> datas = dsa.getDataSetDefinition(dsdef);
        
     // folder and dsn name 
        String folderName = datas.get("name.pds");
             
        String fullDSName  = "";
        
        //prefix if isprefix is true
        if (isPrefix){
            StringBuffer bf = new StringBuffer();
            bf.append(prefix);
            bf.append(".");
            bf.append(folderName);
            fullDSName = bf.toString();
        }
        else {
        	fullDSName = folderName;
        }
        
        fullDSName = substituteSystemSymbols(fullDSName);
        datas.put("name.pds", fullDSName);
         
        setDSName(fullDSName);
  
        /**
         * Validate datas map: 
         * 1. Single validation
         * 2. cross validation
         */
        try{
            //Single validation
            datas = allParamValidation(datas);
            //cross validation
            vld.crossValidation(datas);
        }catch (MappingException me) {
            throw me; 
        }

        //generate explicit allocation command
        String allocCmd = dsa.generateAllocDDNameCmd(ddName, datas, bNew);
        
        //prefix if isprefix is true
        if (isPrefix){
        	// The DD-name command starts with "alloc fi(<ddName>) da(", so the name begins at this
        	// computed offset; the search for ")" starts there so the ")" that closes the DD name
        	// is not matched.
        	int ind = new StringBuilder("alloc fi(").append(ddName).append(") da(").toString().length();
            String part1 = allocCmd.substring(0,ind);
            // Everything from the closing ")" of da(...) onward is kept unchanged, and only the
            // name between the offsets is replaced with fullDSName.
            int indice = allocCmd.indexOf(")",ind);
            String part2 = allocCmd.substring(indice);
            StringBuffer bf = new StringBuffer();
            bf.append(part1);
            bf.append(fullDSName);
            bf.append(part2);
            disp = bf.toString();
        }       
        else {
        	disp = allocCmd;
        }      
        
        disp = disp.toUpperCase();
	    
    	return disp;	
    } 
    /**
     * Dataset unmapping method
     * Return the unallocation command
     */
    public String  pdsFree() throws MappingException {
    	
    	String disp = "" ;
    	
        DatasetAllocation dsa = new DatasetAllocation();
        
        //generate free command
        String freeCmd = dsa.generateFreeCmdFromDef(getDSName());
        
        disp = freeCmd.toUpperCase();
	    
    	return disp;	

    } 
    /**
     * @return Returns the vld.
     */
    public MappingValidation getVld() {
        return vld;
    }
    

    public void setDSName(String name) {
    	vDSName = name;
    } 
    
    public String getDSName() {
    	return vDSName;
    } 
    
    //Build exception messages
    private String getExceptionMsg(String header, String foot) {
        StringBuffer bf = new StringBuffer();
        bf.append(header);
        bf.append(": ");
        bf.append(foot);
        return bf.toString();
    }
    
    
    //validateDataSetName data set name validation
    private void validateDataSetName(String dsName, boolean isTemporary) throws MappingException {
        
    	String msg = "";     
        String field = ""; 
        
        int rc=vld.isValidDSName(dsName, isTemporary);
        // Only a positive return code counts as a failure here. The attribute checks below treat
        // any non-zero code as a failure.
        if (rc > 0 ){
            field = Messages.Mapping_invalidDataSetName;
            msg = vld.getNamingErrorMessage(rc);
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }

    //DD name validation
    private void validateDDName(String ddName) throws MappingException {
       	String msg = "";     
        String field = "";
        
        int rc=vld.isValidDDName(ddName);
        if (rc > 0 ){
            field = Messages.Mapping_invalidDDName;
            msg = vld.getNamingErrorMessage(rc);
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    	
    } 
    
    //Dir Blocks validation
    private void validateDirBlock(String dir) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidDirBlock(dir);
        if (rc != 0 ){
            field = Messages.Mapping_invalidDirBlock;
            msg = vld.getAtrBlockErrorMessage(rc);
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }
    
    // Primary validation  
    private void validatePrimary(String pQty) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidPrimary(pQty);
        if (rc != 0 ){
            field = Messages.Mapping_invalidPrimaryQty;
            // The upper bound is passed only as text for the error message; the range check itself
            // is done by isValidPrimary.
            msg = vld.getAtrQuantErrorMessage(rc,"16777215");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
     }
    
    //Secondary Qty validation
    private void validateSecondary(String sQty) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidSecondary(sQty);
        if (rc != 0 ){
            field = Messages.Mapping_invalidSecondaryQty;
        	// The range 0 to 16777215 is shown in the message. A secondary quantity of zero is
        	// allowed, unlike the primary quantity.
        	msg = vld.getBoundedAtrErrorMessage(rc, "0", "16777215");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }

   //One Volume Serial validation
    private void validateOneVolume(String volume) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidVolumeSerial(volume);
        if (rc != 0 ){
            field = Messages.Mapping_invalidVolume;
        	// A volume serial is limited to 6 characters in the message. A multi-volume list
        	// allows up to 8 entries.
        	msg = vld.getAtrClsErrorMessage(rc,"6");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
        
    }
    
   //multi volumes validation
    private void validateMultiVolumes(String volumes) throws MappingException {
        String msg = "";     
        String field = "";
        
    	int rc=vld.isValidMultiVolumes(volumes);
        if (rc != 0 ){
            field = Messages.Mapping_invalidMultiVolumes;
            msg = vld.getMultiVolErrorMessage(rc,"8");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
        
    }
    
    //generic validation
    private void validateGenericUnit(String generic) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidGenericUnit(generic);
        if (rc != 0 ){
            field = Messages.Mapping_invalidGenericUnit;
            msg = vld.getAtrClsErrorMessage(rc,"8");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
        
    }
    
    //block size validation
    private void validateBlkSize(String blkSize) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidBlockSize(blkSize);
        if (rc != 0 ){
            field = Messages.Mapping_invalidBlockSize;
            msg = vld.getAtrBlockErrorMessage(rc);
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }

    //Lrecl validation
    private void validateLrecl(String lrecl) throws MappingException {
    	String msg = "";     
        String field = "";
        
        int rc=vld.isValidRcdLength(lrecl);
        if (rc != 0 ){
            field = Messages.Mapping_invalidRcdLength;
            // The record length range 0 to 32760 shown to the user must match what
            // isValidRcdLength enforces.
            msg = vld.getBoundedAtrErrorMessage(rc,"0", "32760" );
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }

    //storage class validation
    private void validateStorage(String storage) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidStorageClass(storage);
        if (rc != 0 ){
            field = Messages.Mapping_invalidStorageClass;
            msg = vld.getAtrClsErrorMessage(rc,"8");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }
    
    //management class validation
    private void validateManagement(String mgtCls) throws MappingException {
    	String msg = "";     
        String field = "";
        
        int rc=vld.isValidMngtClass(mgtCls);
        if (rc != 0 ){
            field = Messages.Mapping_invalidManagementClass;
            msg = vld.getAtrClsErrorMessage(rc,"8");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }

    //data class validation
    private void validateDataCls(String dataCls) throws MappingException {
        String msg = "";     
        String field = "";
        
        int rc=vld.isValidDataClass(dataCls);
        if (rc != 0 ){
            field = Messages.Mapping_invalidDataClass;
            msg = vld.getAtrClsErrorMessage(rc,"8");
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }

    //space unit validation
    private void validateSpaceUnit(String unit) throws MappingException {
         String msg = "";     
        String field = "";
        
        boolean result = vld.isValidSpaceUnit(unit);
        if (result == false ){
            field = Messages.Mapping_invalidSpaceUnit;
            msg = vld.getSpaceValueErrorMessage();
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }

  //rcfm validation
    private void validateRecfm(String recfm) throws MappingException {
    	String msg = "";     
        String field = "";
        
        boolean result = vld.isValidRcdFormat(recfm);
        if (result == false ){
            field = Messages.Mapping_invalidRcdFormat;
            msg = vld.getRcdFormatValueErrorMessage();
            throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }
    
    //DSNType validation
    private void validateDSType(String type) throws MappingException {
    	String msg = "";     
        String field = "";
        
        boolean result = vld.isValidDSType(type);
        if (result == false ){
            field = Messages.Mapping_invalidDSNType;
            msg = vld.getDSTypeValueErrorMessage();
              throw (new MappingException(getExceptionMsg(field, msg)));
        }
    }
    
 	/**
 	 * Read once at class load, so setting the property later has no effect. Any value, even an
 	 * empty one, turns simulation on.
 	 */
 	public static final boolean SIMULATION_ENABLED = (System.getProperty("scmee.simulate") != null);

	/**
	 * Substitutes system symbols in a string in the format "&SCMBLDID.&PGMLANG."
	 * Nothing is substituted when simulation is enabled.
	 * 
	 * @param symbolicString
	 * @return String containing the substituted symbols, or the input if nothing was substituted
	 */
	public String substituteSystemSymbols(String symbolicString) {

		// The platform call is skipped when there is no '&' in the string, and in simulation,
		// where ZUtil may not be usable.
		if (!SIMULATION_ENABLED && symbolicString != null && !symbolicString.isEmpty() && symbolicString.indexOf('&') != -1) {
			String result = ZUtil.substituteSystemSymbols(symbolicString);
			// If substitution returns null or an empty string, the original text is kept rather
			// than an empty name.
			if (result != null && !result.isEmpty())
				return result;
		}
		return symbolicString;
	}


}
