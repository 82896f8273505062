/*
 * Declares the validation rule contract, its rule kinds and shared database sizing constants.
 */
package com.ibm.rdm.app.config.ui.util;

public interface ICfgRule {

	public static enum RuleType {
		NON_EMPTY,
		FIRST_CHAR_LETTER,
		NO_INNER_SPACE,
		VALID_PATH,
		VALID_URL_START,
		DB_NAME_LIMITS,
		VALID_DRIVE,
		VALID_PORT_NO
	}

	/**
	 * Longest DB2 database name that CfgRule's DB_NAME_LIMITS check accepts; the value is also
	 * bound into its messages.
	 */
	public static final int DB2_MAX_DBNAME_LENGTH = 8;
	
	/**
	 * 200 * 1024 * 1024 = 209715200; the L suffix makes the product long arithmetic.
	 */
	public static final long DB_OVERHEAD_SPACE = 200L * 1024 * 1024;

	public static final int MIN_DB_INDEX_DRIVE_SPACE = 16000;
	public static final int MIN_DB_DATA_DRIVE_SPACE = 75000;
	public static final int DATA_DB_PAGE_SIZE = 32;
	public static final int INDEX_DB_PAGE_SIZE = 32;
		
	public RuleType getType();
		
	public boolean isValid(String s);
	
	public String getErrorText();
	
	public String getErrorExtraInfo();
	
}
