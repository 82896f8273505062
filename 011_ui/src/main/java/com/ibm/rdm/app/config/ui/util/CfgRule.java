/*
 * Checks one text field value against a single rule type and keeps the messages from the most
 * recent failure for the caller to read. isValid trims the value and runs the check for its rule
 * type. On failure it sets errorText and errorExtraInfo and returns false. On success it clears
 * both, so the getters describe only the latest call.
 */
package com.ibm.rdm.app.config.ui.util;

import java.io.File;

import org.eclipse.osgi.util.NLS;

public class CfgRule implements ICfgRule {

	private RuleType ruleType;
	private String errorText;
	private String errorExtraInfo;
	
	public CfgRule(RuleType ruleType) {
		this.ruleType = ruleType;
	}
	
	public RuleType getType() {
		return this.ruleType;
	}
	
	public String getErrorText() {
		return this.errorText;
	}
	
	public String getErrorExtraInfo() {
		return this.errorExtraInfo;
	}

	public boolean isValid(String value) {
		
		// A null value fails without setting or clearing the messages, so the getters still hold
		// what the previous call left.
		if (value == null) return false;
		
		switch (ruleType) {
			case NON_EMPTY:
				if (value.trim().length() == 0) {
					errorText = Messages.RRCEmptyField_Error;
					errorExtraInfo = Messages.EmptyField_Tip;
					return false;
				}
				break;
			case FIRST_CHAR_LETTER:
				// Blank input passes this rule. Only a first non-letter character after trimming
				// fails: " 1abc" fails, while "   " passes.
				if (value.trim().length() > 0 && !Character.isLetter(value.trim().charAt(0))) {
					errorText = Messages.RRCInvalidValueStart_Error;
					errorExtraInfo = Messages.InvalidValueStart_Tip;
					return false;					
				}
				break;
			case NO_INNER_SPACE:
				// Because the value is trimmed first, only spaces between characters fail: " ab "
				// passes and "a b" fails. Tabs are not checked.
				if (value.trim().contains(" ")) {
					errorText = Messages.RRCFieldWithSpaces_Error;
					errorExtraInfo = Messages.FieldWithSpaces_Tip;
					return false;					
				}
				break;
			case VALID_PATH:
				try {
					// Existence is tested on the local file system for the trimmed text, and an
					// existing directory passes as well as a file.
					File f = new File(value.trim());
					if (!f.exists()) {
						errorText = Messages.RRCInvalidJRSPath_Error;
						errorExtraInfo = Messages.InvalidJRSPath_Tip;
						return false;											
					}
				} catch (Exception ex) {
					// Any exception raised by the check is logged and then reported with the same
					// message pair as a missing path.
					RRCLogger.error(Messages.RRCInvalidJRSPath_Error, ex);
					errorText = Messages.RRCInvalidJRSPath_Error;
					errorExtraInfo = Messages.InvalidJRSPath_Tip;
					return false;					
				}
				break;
			case VALID_URL_START:
				String url = value.trim();
				if (!(url.startsWith("http://")
					|| url.startsWith("https://"))) {
					errorText = Messages.RRCInvalidURL_Error;
					errorExtraInfo = Messages.InvalidURLStart_Tip;
					return false;					
				}
				break;
			case DB_NAME_LIMITS:
				// Length is measured after trimming against DB2_MAX_DBNAME_LENGTH (8). A
				// nine-character name fails and an eight-character one passes. The limit is bound
				// into both messages.
				if (DB2_MAX_DBNAME_LENGTH < value.trim().length()) {
					errorText = NLS.bind(Messages.RRCDBNameLimits_Error, new Object[]{DB2_MAX_DBNAME_LENGTH});
					errorExtraInfo = NLS.bind(Messages.DBNameLimits_Tip, new Object[]{DB2_MAX_DBNAME_LENGTH});
					return false;										
				}
				break;
			case VALID_PORT_NO:
				try {
					// Text that does not parse, such as "80a", "" or a number beyond int range,
					// goes to the catch, which reports the exception message. Parsed values must
					// lie in 1..65535, so "0" and "65536" fail.
					int portNo = Integer.valueOf(value.trim());
					if (portNo < 1 || portNo > 65535) {
						errorText = Messages.RRCInvalidPortNo_Error;
						errorExtraInfo = Messages.InvalidDB2PortNo_Tip;
						return false;											
					}
				} catch (Exception ex) {
					RRCLogger.error(Messages.RRCCannotValidatePortNo_Error, ex);
					errorText = NLS.bind(Messages.RRCCannotValidatePortNo_Error, new Object[]{ex.getMessage()});
					errorExtraInfo = Messages.InvalidDB2PortNo_Tip;
					return false;					
				}
				break;
		}
		
		// Clearing on success keeps a shared rule instance from reporting an older failure.
		errorText = null;
		errorExtraInfo = null;
		
		return true;
	}	

}
