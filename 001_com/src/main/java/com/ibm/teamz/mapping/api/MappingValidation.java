package com.ibm.teamz.mapping.api;

import com.ibm.teamz.dsdef.common.model.IDataSetDefinition;
import com.ibm.teamz.internal.mapping.MPCharacteristicsUtils;
import com.ibm.teamz.internal.mapping.MPNameValidationUtil;
import com.ibm.teamz.internal.mapping.nls.Messages;
import com.ibm.teamz.mapping.agent.MappingException;

import java.util.HashMap;

import org.eclipse.osgi.util.NLS;

public class MappingValidation {

	private MPNameValidationUtil nameValidator = new MPNameValidationUtil();
	
	private MPCharacteristicsUtils attribValidator = new MPCharacteristicsUtils();

	/**
	 * This method calls {@link MPNameValidationUtil} method validateDataSetName(String dsName) 
	 * to validate proposed data set name for z/OS.
	 * 
	 * @param dsName
	 * 
	 * @return 
	 * 		0 - return code if name is valid
	 * 		1 - invalid qualifier character
	 * 		2 - invalid qualifier length
	 * 		3 - invalid qualifier
	 * 		4 - data set name longer than 44 characters
	 * 		5 - empty qualifier
	 */
	public int isValidDSName(String dsName) {
		return nameValidator.validateDataSetName(dsName);
	}

	/**
	 * This method calls {@link MPNameValidationUtil} method validateDataSetName(String dsName, String codeVariants) 
	 * to validate proposed data set name based on given code variants for z/OS. 
	 * 
	 * @param dsName
	 * @param codeVariants
	 * 
	 * @return 
	 * 		0 - return code if name is valid
	 * 		1 - invalid qualifier character
	 * 		2 - invalid qualifier length
	 * 		3 - invalid qualifier
	 * 		4 - data set name longer than 44 characters
	 * 		5 - empty qualifier
	 */
	public int isValidDSName(String dsName, String codeVariants) {
		int rc = nameValidator.validateDataSetName(dsName, codeVariants);

		return rc;
	}

	/**
	 * This method calls {@link MPNameValidationUtil} method validateMemberName(String mbrName) 
	 * to validate proposed member name for z/OS.
	 * 
	 * @param mbrName
	 * 
	 * @return 
	 * 0 - return code if name is valid
	 * 1 - member name contains invalid characters
	 * 2 - member name length is not valid
	 */
	public int isValidMemberName(String mbrName){
		return nameValidator.validateMemberName(mbrName);
	}

	/**
	 * This method calls {@link MPNameValidationUtil} method validateMemberName(String mbrName, String codeVariants)
	 * to validate proposed member name based on given code variants for z/OS. 
	 * 
	 * @param mbrName
	 * @param codeVariants
	 * 
	 * @return 
	 * 0 - return code if name is valid
	 * 1 - member name contains invalid characters
	 * 2 - member name length is not valid
	 */
	public int isValidMemberName(String mbrName, String codeVariants) {
		int rc = nameValidator.validateMemberName(mbrName, codeVariants);

		return rc;
	}
	/**
	 * This method calls {@link MPNameValidationUtil} method validateMemberName(String mbrName)
	 * to validate proposed DD name for z/OS, using the member name rules.
	 * 
	 * @param ddName
	 * 
	 * @return 
	 * 0 - return code if name is valid
	 * 1 - name contains invalid characters
	 * 2 - name length is not valid
	 */
	public int isValidDDName(String ddName){
		// A DD name shares the member name rules, so the codes and messages of isValidMemberName
		// apply, and getMemberErrorMessage can report its errors.
		return nameValidator.validateMemberName(ddName);
	}

	
	/**
	 * This method is called to validate a data set name as a temporary name.
	 * 
	 * @param dsName
	 * 
	 * @return 
	 * 0 - return code if name is valid
	 * 1 - name contains invalid characters
	 * 2 - name longer than 8 characters
	 * 3 - name is not a valid temporary name
	 */
	public int isValidTempoDSName(String dsName){
		return nameValidator.validateTempoDSName(dsName);
	}
	/**
	 * This method is called to validate a name as a permanent or temporary data set name.
	 * 
	 * 
	 * @param dsName
	 * 
	 * @param isTemporary
	 * 				true - temporary dataset
	 * 				false - permanent dataset
	 * 
	 * @return 
	 * the return code of {@link #isValidTempoDSName(String)} for a temporary dataset,
	 * otherwise the return code of {@link #isValidDSName(String)}
	 */
	public int isValidDSName(String dsName, boolean isTemporary){
		// The starting value is always overwritten by one of the two branches.
		int rc = 0;
		if (isTemporary){
			rc = nameValidator.validateTempoDSName(dsName);
		}
		else {
			rc = nameValidator.validateDataSetName(dsName);
		}
		return rc;
	}
	/**
	 * This method is called to validate a name as a permanent or temporary data set name.
	 * 
	 * 
	 * @param dsName
	 * 
	 * @param isTemporary
	 * 				true - temporary dataset
	 * 				false - permanent dataset
	 * 
	 * @param isPrefix
	 * 				true - name is validated as a prefix
	 * 				false - name is not to be verified for prefix
	 * 
	 * @return 
	 *		0 - return code if name is valid
	 *		1 - invalid qualifier character
	 *		2 - invalid qualifier length
	 *		3 - invalid qualifier
	 *		4 - data set name longer than 44 characters
	 *		5 - empty qualifier
	 *		6 - prefixed data set name longer than 44 characters
	 *		7 - invalid number of prefix qualifiers
	 */
	public int isValidDSName(String dsName, boolean isTemporary, boolean isPrefix){
		int rc = 0;
		if (isTemporary){
			// For a temporary name isPrefix is not used, so codes 6 and 7 can only come from the
			// permanent branch.
			rc = nameValidator.validateTempoDSName(dsName);
		}
		else {
			rc = nameValidator.validateDataSetName(dsName, isPrefix);
		}
		return rc;
	}
	
	/**
	 * This method is called to validate a Storage Class Name.
	 * 
	 * 
	 * @param stoCls
	 * 
	 * @return 
	 * 0 - return code if name is valid
	 * 1 - name contain non alphanumeric character(s)
	 * 2 - name longer than 8 characters
	 */
	public int isValidStorageClass(String stoCls){
		return attribValidator.validateAttribClass(stoCls, 
				8);
	}
	
	/**
	 * This method is called to validate a Data Class Name.
	 * 
	 * 
	 * @param dataCls
	 * 
	 * @return
	 * 0 - return code if name is valid
	 * 1 - name contain non alphanumeric character(s)
	 * 2 - name longer than 8 characters
	 */
	public int isValidDataClass(String dataCls){
		return attribValidator.validateAttribClass(dataCls,
				8);
	} 
	
	/**
	 * This method is called to validate a Management Class Name.
	 * 
	 * 
	 * @param mgtCls
	 * 
	 * @return
	 * 0 - return code if name is valid
	 * 1 - name contain non alphanumeric character(s)
	 * 2 - name longer than 8 characters 
	 */
	public int isValidMngtClass(String mgtCls){
		return attribValidator.validateAttribClass(mgtCls,
				8);
	} 
	
	/**
	 * This method is called to validate a Volume Serial string.
	 * 
	 * 
	 * @param volume
	 * 
	 * @return
	 * 0 - return code if name is valid
	 * 1 - name contain non alphanumeric character(s)
	 * 2 - name longer than 6 characters
	 */
	public int isValidVolumeSerial(String volume){
		return attribValidator.validateAttribClass(volume,
				6);
	} 
	
	/**
	 * This method is called to validate a Generic Unit Name.
	 * 
	 * 
	 * @param generic
	 * 
	 * @return
	 * 0 - return code if name is valid
	 * 1 - name contain non alphanumeric character(s)
	 * 2 - name longer than 8 characters 
	 */
	public int isValidGenericUnit(String generic){
		return attribValidator.validateAttribClass(generic, 
				8);
	} 
	
	/**
	 * This method is called to validate a Space unit.
	 * 
	 * 
	 * @param spaUnit
	 * 
	 * @return
	 * true - space unit is valid 
	 */
	public boolean isValidSpaceUnit(String spaUnit){
		boolean result = true;
		// The list is the only source of accepted units; "blks" must stay in it because
		// crossValidation relies on that value.
		String[] unitLstValues = this.getSpaceUnitList();
		
		result = attribValidator.validateListValue(spaUnit, unitLstValues);
		
		return result;
	}
	
	/**
	 * This method is called to validate a Space Primary unit.
	 * 
	 * 
	 * @param primary
	 * 
	 * @return
	 * 0 - return code if primary is valid
	 * 1 - primary contain non-numeric characters
	 * 2 - primary value is out of range
	 */
	public int isValidPrimary(String primary){
		// 16777215 is 2^24 - 1, the largest value that fits in 24 bits.
		return attribValidator.validateAttribQuant(primary, 
				16777215);
	}
	
	/**
	 * This method is called to validate a Space Secondary unit.
	 * 
	 * @param secondary
	 * 
	 * @return
	 * 0 - return code if secondary is valid
	 * 1 - secondary contain non-numeric characters
	 * 2 - secondary value is not in bounds
	 */
	public int isValidSecondary(String secondary){
		// Unlike the primary quantity, the secondary quantity accepts an explicit lower bound of
		// 0.
		return attribValidator.validateBoundedAttribNumValue(secondary, 
				0, 16777215);
	}
	
	/**
	 * This method is called to validate a Directory Block value.
	 * 
	 * 
	 * @param dir
	 * 
	 * @return
	 * 0 - return code if dirBlock is valid
	 * 1 - dirBlock contain non-decimal digit
	 */
	public int isValidDirBlock(String dir){
		return attribValidator.validateAttribBlock(dir);
	}
	
	/**
	 * This method is called to validate a Record Length value.
	 * 
	 * 
	 * @param lrecl
	 * 
	 * @return
	 * 0 - return code if record Length is valid
	 * 1 - Record Length contain non-numeric character(s)
	 * 2 - Record Length value out of bounds (min = 0, max = 32760) 
	 */
	public int isValidRcdLength(String lrecl){
		return attribValidator.validateBoundedAttribNumValue(lrecl, 
				0, 
				32760);
	}
	
	/**
	 * This method is called to validate a Record Format string.
	 * 
	 * 
	 * @param recfm
	 * 
	 * @return
	 * true - the recfm value is valid 
	 */
	public boolean isValidRcdFormat(String recfm){
		boolean result = true;
		String[] recfmLstValues = this.getRecfmList();
		
		result = attribValidator.validateListValue(recfm, recfmLstValues);
		
		return result;
	}
	
	/**
	 * This method is called to validate a Block Size value.
	 * 
	 * 
	 * @param blksize
	 * 
	 * @return
	 * 0 - return code if Block Size is valid
	 * 1 - Block Size contain non-numeric character(s)
	 * 2 - Block Size value out of bounds (min = 0, max = 32760) 
	 */
	public int isValidBlockSize(String blksize){
		return attribValidator.validateBoundedAttribNumValue(blksize, 
				0, 
				32760);
	}
	
	/**
	 * This method is called to validate a data set name type value.
	 * 
	 * 
	 * @param dsntype
	 * 
	 * @return
	 * true - the data set name type is valid 
	 */
	public boolean isValidDSType(String dsntype){
		boolean result = true;
		String[] lstTypeValues = this.getDsnameTypeList();
		
		result = attribValidator.validateListValue(dsntype, lstTypeValues);
		
		return result;
	}
	
	/**
	 * This method is called to validate a VOLUME names list.
	 * 
	 * @param multvol
	 * 
	 * @return
	 * 0 - return code if the volume list is valid
	 * 1 - one or more volume serial names contain non-alphanumeric character(s)
	 * 2 - one or more volume serial names have an invalid length
	 * 3 - invalid number of volumes
	 */
	public int isValidMultiVolumes(String multvol){
		return attribValidator.validateMultiVol(multvol);
	}
	/**
	 * This method is called to obtain an appropriate dataset/member name validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode {@link MappingValidation#isValidDSName(String)}
	 * @return Invalid Message, or null if the code has no message.
	 */
	public String getNamingErrorMessage(int retCode) {
		
		String errMsg = null;
		
		// Codes 0, 6, 7 and any unknown code leave the message null; use getDSNameErrorMessage for
		// the prefix codes.
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidQlfChar;			
			break;
		case 2:
			errMsg = Messages.Mapping_invalidQlfLength;			
			break;
		case 3:
			errMsg = Messages.Mapping_invalidQualifier;
			break;
		case 4:
			errMsg = NLS.bind(Messages.Mapping_invalidDSNameLength, 44);
			break;
		case 5:
			errMsg = Messages.Mapping_emptyQualifier;
			break;
		}
		return errMsg;
	}
	
	/**
	 * This method is called to obtain an appropriate Dataset Name validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode {@link MappingValidation#isValidDSName(String, boolean, boolean)}
     * @return DatasetName Message, or null if the code has no message.
	 */
	public String getDSNameErrorMessage(int retCode) {
		
		String errMsg = null;
		
		// Covers every code of the three-argument isValidDSName; 0 or an unknown code returns
		// null.
		switch(retCode) {
		case 1:
			errMsg = Messages.Mapping_invalidQlfChar;			
			break;
		case 2:
			errMsg = Messages.Mapping_invalidQlfLength;			
			break;
		case 3:
			errMsg = Messages.Mapping_invalidQualifier;
			break;
		case 4:
			errMsg = NLS.bind(Messages.Mapping_invalidDSNameLength, 44);
			break;
		case 5:
			errMsg = Messages.Mapping_emptyQualifier;
			break;
		case 6:
			errMsg = NLS.bind(Messages.Mapping_invalidPrfDSNLength, 44);			
			break;
		case 7:
			errMsg = Messages.Mapping_invalidPrfQlfNbr;			
			break;
	}
	return errMsg;
	}
	
	
	/**
	 * This method is called to obtain an appropriate member name validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode {@link MappingValidation#isValidMemberName(String)}
	 * @return member name validation error message.
	 */
	public String getMemberErrorMessage(int retCode) {
		
		String errMsg = null;
		
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidMbrChar;			
			break;
		case 2:
			errMsg = Messages.Mapping_invalidMbrLength;			
			break;
		}
		
		return errMsg;
	}
	
	
	/**
	 * This method is called to obtain an appropriate temporary data set name validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode 1 - name contains invalid characters
	 * 				  2 - name longer than 8 characters
	 * 				  3 - name is not a valid temporary name
	 * @return temporary data set name validation error message.
	 */
	public String getTempoDSErrorMessage(int retCode) {
		
		String errMsg = null;
		
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidChar;			
			break;
		case 2:
			// Reuses the data set name length message but binds 8, the temporary name limit,
			// instead of 44.
			errMsg = NLS.bind(Messages.Mapping_invalidDSNameLength, 8);			
			break;
		case 3:
			errMsg = Messages.Mapping_invalidTempoName;
			break;
		}
		return errMsg;
	}
	
	
	/**
	 * This method is called to obtain an appropriate multiple volume validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode 1 - one or more of volume serial names non-alphanumeric character(s)
	 * 				  2 - one or more of volume serial names size is out of bound
	 * 				  3 - invalid number of volumes
	 * @param length 
	 * @return multiple volume validation error message.
	 */
	public String getMultiVolErrorMessage(int retCode, String length) {
		
		String errMsg = null;
		
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidAlphaNumeric;			
			break;
		case 2:
			// The length argument is inserted into the message as given, so the caller must pass
			// the limit that applies.
			errMsg = NLS.bind(Messages.Mapping_invalidAtrLength, length);			
			break;
		case 3:
			errMsg = Messages.Mapping_invalidVolNbr;
			break;
		}
		return errMsg;
	}
	
	
	/**
	 * This method is called to obtain an appropriate VolumeSerial, DataClass, ManagementClass
	 *  attribute validation error message based on the result code returned by the Validation function.
     * 
     * @param retCode {@link MappingValidation#isValidStorageClass(String)}/
     * 			  {@link MappingValidation#isValidDataClass(String)}/
     * 			  {@link MappingValidation#isValidMngtClass(String)}/
     * 			  {@link MappingValidation#isValidVolumeSerial(String)}
	 * 
	 * @param length equal to 8 for DataClass and ManagementClass ; equal to 6 for VolumeSerial
	 * 
	 * @return An Attribute validation error message.
	 */
	public String getAtrClsErrorMessage(int retCode, String length) {
		
		String errMsg = null;
		
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidAlphaNumeric;			
			break;
		case 2:
			// The caller passes the limit that matches the validator used, "8" for classes and
			// generic unit, "6" for a volume serial.
			errMsg = NLS.bind(Messages.Mapping_invalidAtrLength, length);			
			break;
		}
		return errMsg;
	}
	
	/**
	 * This method is called to obtain an appropriate attribute quantity validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode {@link MappingValidation#isValidPrimary(String)} / {@link MappingValidation#isValidSecondary(String)}
	 * @param maxBound
	 * @return An Attribute quantity validation error message.
	 */
	public String getAtrQuantErrorMessage(int retCode, String maxBound) {
		
		String errMsg = null;
				
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidNumeric;
			break;
			
		case 2:
			// The lower bound shown in this message is always 1, whatever bound the validator
			// used.
			errMsg = NLS.bind(Messages.Mapping_outOfBounds, 1, maxBound);
			break;
		}
		return errMsg;
	}
	
	/**
	 * This method is called to obtain an appropriate attribute block validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode {@link MappingValidation#isValidDirBlock(String)}
	 * 
	 * @return Attribute block validation error message.
	 */
	public String getAtrBlockErrorMessage(int retCode) {
		
		String errMsg = null;
		
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidNumeric;			
			break;
		}
		return errMsg;
	}
	
	/**
	 * This method is called to obtain an appropriate Space Unit validation error message based 
	 * on the invalid space unit defined .
     * 
     * 
	 * @return : Space Unit error string
	 */
	public String getSpaceValueErrorMessage() {
		return Messages.Mapping_invalidSpaceValue;
	}
	
	/**
	 * This method is called to obtain an appropriate Record Format validation error message based 
	 * on the invalid recfm value defined.
     * 
     * 
	 * @return : Record Format error string
	 */
	public String getRcdFormatValueErrorMessage() {
		return Messages.Mapping_invalidRecfmValue;
	}
	
	/**
	 * This method is called to obtain an appropriate Data set name type validation error message based 
	 * on the invalid name type value defined.
     * 
     * 
	 * @return : Data set name type error string
	 */
	public String getDSTypeValueErrorMessage() {
		return Messages.Mapping_invalidDSTypeValue;
	}
	
	/**
	 * This method is called to obtain an appropriate bounded attribute quantity validation error message based on the 
	 * result code returned by the Validation function.
     * 
     * @param retCode {@link MappingValidation#isValidRcdLength(String)} / 
	 * 				{@link MappingValidation#isValidBlockSize(String)}
	 * 
	 * @param minBound
	 * 
	 * @param maxBound
	 * 
	 * @return An bounded Attribute quantity validation error message.
	 */
	public String getBoundedAtrErrorMessage(int retCode, String minBound, String maxBound) {
		
		String errMsg = null;
		
		switch (retCode){
		case 1:
			errMsg = Messages.Mapping_invalidNumeric;
			break;
			
		case 2:
			// Both bounds are taken from the caller, so they should match the 0 and 32760 used by
			// the record length and block size validators.
			errMsg = NLS.bind(Messages.Mapping_outOfBounds, minBound, maxBound);
			break;
		}
		return errMsg;
	}
	
	/**
	 * This method is called to Mapping version 1 space cross fields validation.
     * 
     * @param datas Dataset allocation definition values
     *	 
     *  @throws MappingException if the values are not consistent
	 */
	public void crossValidation(HashMap<String, String> datas) throws MappingException {
		// fields definition
		String recfm = datas.get("record.format");
		String lrecl = datas.get("record.length");
		String blkSize = datas.get("block.size");
		String dsnType = datas.get("dataset.nametype");
		String dirb = datas.get("directory.blocks");
		String volumes = datas.get("allocation.volumes");
		String volume = datas.get("volume.unit");
		String unit = datas.get("space.units");
		
		// error code
		String msg = "";
		String field = "";
		
		if (recfm != null) {
			// With undefined format the block size must be present and non-zero, and any record
			// length other than "0" is refused.
			if ("U".equals(recfm)) {
				
				if (blkSize == null) {
					field = Messages.Mapping_invalidBlockSize;
					msg = Messages.Mapping_emptyBlockSize;
					throw new MappingException(getExceptionMsg(field, msg));
				} else if ("0".equals(blkSize)) {
					field = Messages.Mapping_invalidBlockSize;
					msg = Messages.Mapping_emptyBlockSize;
					throw new MappingException(getExceptionMsg(field, msg));
				}
				
				if (lrecl != null && !"0".equals(lrecl)) {
					field = Messages.Mapping_invalidRcdLength;
					msg = Messages.Mapping_nonZeroRcdLength;
					throw new MappingException(getExceptionMsg(field, msg));
				}
			}
			
			// Every format other than U needs a record length that is present and not "0".
			if (!"U".equals(recfm)) {
				if(lrecl == null){
					field = Messages.Mapping_invalidRcdLength;
					msg = Messages.Mapping_emptyRcdLength;
					throw new MappingException(getExceptionMsg(field, msg));
				} else if ("0".equals(lrecl)){
					field = Messages.Mapping_invalidRcdLength;
					msg = Messages.Mapping_emptyRcdLength;
					throw new MappingException(getExceptionMsg(field, msg));
				}
			}
			
			// Unblocked fixed formats need the record length and block size to be the same string,
			// for example 80 and 80; the check is skipped when either is missing.
			if (("F".equals(recfm) || "FA".equals(recfm) || "FM".equals(recfm))
					&& lrecl != null && blkSize != null) {
				if (!lrecl.equals(blkSize)) {
					field = Messages.Mapping_invalidBlockSize;
					msg = Messages.Mapping_nonEqualRcdLength;
					throw new MappingException(getExceptionMsg(field, msg));
				}
			}

			if (("FB".equals(recfm) || "FBA".equals(recfm) || "FBM".equals(recfm))
					&& lrecl != null && blkSize != null) {
				// Integer.parseInt throws NumberFormatException on a non-numeric value, so the
				// record length and block size must already have passed isValidRcdLength and
				// isValidBlockSize before cross validation runs.
				int length = Integer.parseInt(lrecl);
				
				// A zero record length skips the multiple check, which keeps the modulo below from
				// dividing by zero.
				if(length != 0) {
				
					int block = Integer.parseInt(blkSize);
					// The block size must be an exact multiple of the record length, for example
					// 27920 % 80 = 0 passes while 27930 % 80 = 10 fails.
					int rest = block % length;
	
					if (rest != 0) {
						field = Messages.Mapping_invalidBlockSize;
						msg = Messages.Mapping_nomultiBlockSize;
						throw new MappingException(getExceptionMsg(field, msg));
					}
				}
			}

			if (("VA".equals(recfm) || "VBA".equals(recfm) || "VM".equals(recfm) 
					|| "VBM".equals(recfm)) && lrecl != null) {
				int length = Integer.parseInt(lrecl);
				// Only the A and M variable formats are held to a minimum record length of 5 here;
				// plain V and VB are only checked against the block size below.
				if (length < 5) {
					field = Messages.Mapping_invalidRcdLength;
					msg = Messages.Mapping_lessfourRcdLength;
					throw new MappingException(getExceptionMsg(field, msg));
				}
			}

			if (("V".equals(recfm) || "VB".equals(recfm) || "VA".equals(recfm) 
					|| "VBA".equals(recfm) || "VM".equals(recfm) || "VBM".equals(recfm)) 
					&& lrecl != null && blkSize != null) {
				
				int length = Integer.parseInt(lrecl);
				int block = Integer.parseInt(blkSize);
				// A variable block must hold the record plus 4 bytes, so a record length of 80
				// needs a block size of at least 84.
				if (block < (length + 4)) {
					field = Messages.Mapping_invalidBlockSize;
					msg = Messages.Mapping_fourmoreBlockSize;
					throw new MappingException(getExceptionMsg(field, msg));
				}
			}
			// space in blocks requires a non-zero block size
			if ("blks".equals(unit)) {
				
				if (blkSize == null) {
					field = Messages.Mapping_invalidBlockSize;
					msg = Messages.Mapping_nonNullBlockSize;
					throw new MappingException(getExceptionMsg(field, msg));
				} else if ("0".equals(blkSize)) {
					field = Messages.Mapping_invalidBlockSize;
					msg = Messages.Mapping_nonNullBlockSize;
					throw new MappingException(getExceptionMsg(field, msg));
				}
			}
		}
		
		// A library data set name type accepts only "0" directory blocks when the field is set.
		if("library".equals(dsnType) && dirb != null) {
			if (!"0".equals(dirb)) {
				field = Messages.Mapping_invalidDirBlock;
				msg = Messages.Mapping_zeroDirBlock;
				throw new MappingException(getExceptionMsg(field, msg));
			}
		}

		/*
		 * following rules on recfm: if recfm value does not exist, does not
		 * check it, if it is "U", does not throw exception in here.
		 */
		if ("pds".equals(dsnType) && (dirb == null || (dirb != null && "0".equals(dirb)))
				&& recfm != null) {
			if (!"U".equals(recfm)){
				field = Messages.Mapping_invalidDirBlock;
				msg = Messages.Mapping_InvalidPdsDirBlock;
				throw new MappingException(getExceptionMsg(field, msg));
			}
		}
		
		// with allocation volumes, directory blocks must be 0 and volume unit must be empty
		if(volumes != null){
			if(dirb != null && !"0".equals(dirb)){
				field = Messages.Mapping_invalidDirBlock;
				msg = Messages.Mapping_InvalidPdsDirBlock;
				throw new MappingException(getExceptionMsg(field, msg));
			}
			if(volume != null && !"".equals(volume)){
				field = Messages.Mapping_invalidVolume;
				msg = Messages.Mapping_nonEmptyVolume;
        		throw new MappingException(getExceptionMsg(field, msg));
			}
		}
		
		// space in blocks requires a non-zero block size
		if(recfm == null && "blks".equals(unit)) {
			if (blkSize == null) {
				field = Messages.Mapping_invalidBlockSize;
				msg = Messages.Mapping_nonNullBlockSize;
				throw new MappingException(getExceptionMsg(field, msg));
			} else if ("0".equals(blkSize)) {
				field = Messages.Mapping_invalidBlockSize;
				msg = Messages.Mapping_nonNullBlockSize;
				throw new MappingException(getExceptionMsg(field, msg));
			}
		}

	}
	
	/**
	 * This method is called to Mapping version 1 space cross fields validation base on datasetDefinition
     *  
     * @param dsdef the data set definition
     *	 
     *  @throws MappingException if the values are not consistent
	 */
	public void crossValidationFromDef(IDataSetDefinition dsdef) throws MappingException {
		DatasetAllocation dsa = new DatasetAllocation();
		HashMap<String, String> datas = dsa.getDataSetDefinition(dsdef);
		
		crossValidation(datas);
	}
	
	/*
	 * Generate the string of exception message.
	 */
	private String getExceptionMsg(String header, String foot) {
		StringBuffer bf = new StringBuffer();
		
		bf.append(header).append(": ").append(foot);
		
		return bf.toString();
	}
	
	/*
	 * List of Record Format values
	 */
	private String[] getRecfmList(){
		// A new array is built on each call, so a caller changing the returned array cannot affect
		// later validations. The cross validation above tests these same literals, so a renamed
		// value here must also change there.
		String [] recfmListValues = new String[13];
		recfmListValues[0] = "F";
		recfmListValues[1] = "FA";
		recfmListValues[2] = "FB";
		recfmListValues[3] = "FM";
		recfmListValues[4] = "FBA";
		recfmListValues[5] = "FBM";
		recfmListValues[6] = "V";
		recfmListValues[7] = "VA";
		recfmListValues[8] = "VB";
		recfmListValues[9] = "VM";
		recfmListValues[10] = "VBA";
		recfmListValues[11] = "VBM";
		recfmListValues[12] = "U";
		return recfmListValues;
	}
	
	/*
	 * List of Space Unit values
	 */
	private String[] getSpaceUnitList(){
		// Lower-case values; whether case matters is up to validateListValue.
		String [] unitListValues = new String[3];
		unitListValues[0] = "trks";
		unitListValues[1] = "cyls";
		unitListValues[2] = "blks";
		return unitListValues;
	}
	
	/*
	 * List of dataset name type values
	 */
	private String[] getDsnameTypeList(){
		// "library" and "pds" are the values given special directory block rules in
		// crossValidation.
		String [] typeListValues = new String[3];
		typeListValues[0] = "library";
		typeListValues[1] = "undefined";
		typeListValues[2] = "pds";
		return typeListValues;
	}

}
