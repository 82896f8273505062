package com.ibm.rdm.rql.parser;

/**
 * Token literal values and constants.
 */
public interface RqlParserConstants
{

	/** End of File. */
	int EOF = 0;
	/** RegularExpression Id. */
	int SELECT = 5;
	/** RegularExpression Id. */
	int WHERE = 6;
	/** RegularExpression Id. */
	int ORDER = 7;
	/** RegularExpression Id. */
	int PARAMETERS = 8;
	/** RegularExpression Id. */
	int DESC = 9;
	/** RegularExpression Id. */
	int DEFAULTVALUE = 10;
	/** RegularExpression Id. */
	int NAME = 11;
	/** RegularExpression Id. */
	int BY = 12;
	/** RegularExpression Id. */
	int AND = 13;
	/** RegularExpression Id. */
	int IN = 14;
	/** RegularExpression Id. */
	int OUT = 15;
	/** RegularExpression Id. */
	int ALL = 16;
	/** RegularExpression Id. */
	int IS = 17;
	/** RegularExpression Id. */
	int MATCHES = 18;
	/** RegularExpression Id. */
	int BINOP = 19;
	/** RegularExpression Id. */
	int LINKS = 20;
	/** RegularExpression Id. */
	int DIRECTIONAL = 21;
	/** RegularExpression Id. */
	int DEPTH = 22;
	/** RegularExpression Id. */
	int CONSTRAIN = 23;
	/** RegularExpression Id. */
	int IF = 24;
	/** RegularExpression Id. */
	int THEN = 25;
	/** RegularExpression Id. */
	int ENDIF = 26;
	/** RegularExpression Id. */
	int ROLES = 27;
	/** RegularExpression Id. */
	int MEMBER = 28;
	/** RegularExpression Id. */
	int EXISTS = 29;
	/** RegularExpression Id. */
	int BETWEEN = 30;
	/** RegularExpression Id. */
	int NOT = 31;
	/** RegularExpression Id. */
	int FORMAT = 32;
	/** RegularExpression Id. */
	int BO = 33;
	/** RegularExpression Id. */
	int BC = 34;
	/** RegularExpression Id. */
	int SEP = 35;
	/** RegularExpression Id. */
	int ORDERING = 36;
	/** RegularExpression Id. */
	int URICHAIN = 37;
	/** RegularExpression Id. */
	int URI = 38;
	/** RegularExpression Id. */
	int INTEGER = 39;
	/** RegularExpression Id. */
	int FLOAT = 40;
	/** RegularExpression Id. */
	int BOOLEAN = 41;
	/** RegularExpression Id. */
	int STRING = 42;
	/** RegularExpression Id. */
	int CHAR = 43;
	/** RegularExpression Id. */
	int ESCAPEDCHAR = 44;
	/** RegularExpression Id. */
	int UNICODEPOINT = 45;
	/** RegularExpression Id. */
	int HEX = 46;
	/** RegularExpression Id. */
	int DATETIME = 47;
	/** RegularExpression Id. */
	int DATE = 48;
	/** RegularExpression Id. */
	int TIME = 49;
	/** RegularExpression Id. */
	int YEAR = 50;
	/** RegularExpression Id. */
	int MONTH = 51;
	/** RegularExpression Id. */
	int DAY = 52;
	/** RegularExpression Id. */
	int HOUR = 53;
	/** RegularExpression Id. */
	int MINUTE = 54;
	/** RegularExpression Id. */
	int SECOND = 55;
	/** RegularExpression Id. */
	int FRACSECOND = 56;
	/** RegularExpression Id. */
	int TZ = 57;
	/** RegularExpression Id. */
	int DURATION = 58;
	/** RegularExpression Id. */
	int DUR_DATE = 59;
	/** RegularExpression Id. */
	int DUR_YEAR = 60;
	/** RegularExpression Id. */
	int DUR_MONTH = 61;
	/** RegularExpression Id. */
	int DUR_DAY = 62;
	/** RegularExpression Id. */
	int DUR_TIME = 63;
	/** RegularExpression Id. */
	int DUR_HOUR = 64;
	/** RegularExpression Id. */
	int DUR_MIN = 65;
	/** RegularExpression Id. */
	int DUR_SEC = 66;
	/** RegularExpression Id. */
	int PARAMVAR = 67;
	/** RegularExpression Id. */
	int NEW_LINE = 68;
	/** RegularExpression Id. */
	int COLON = 69;
	/** RegularExpression Id. */
	int DOT = 70;
	/** RegularExpression Id. */
	int SBO = 71;
	/** RegularExpression Id. */
	int SBC = 72;
	/** RegularExpression Id. */
	int PERCENT = 73;
	/** RegularExpression Id. */
	int ID = 74;
	/** RegularExpression Id. */
	int WILDCARD = 75;

	/** Lexical state. */
	int DEFAULT = 0;

	/** Literal token values. */
	String[] tokenImage = { "<EOF>", "\" \"", "\"\\t\"", "\"\\r\"",
			"\"\\n\"", "\"select\"", "\"where\"", "\"order\"",
			"\"parameters\"", "\"desc:\"", "\"default:\"", "\"name:\"",
			"\"by\"", "\"and\"", "\"in\"", "\"out\"", "\"all\"", "\"is\"",
			"\"matches\"", "<BINOP>", "\"links\"", "\"directional\"",
			"\"depth\"", "\"constrain\"", "\"if\"", "\"then\"",
			"\"endif\"", "\"roles\"", "\"member\"", "\"exists\"",
			"\"between\"", "\"not\"", "\"format\"", "\"(\"", "\")\"",
			"\",\"", "<ORDERING>", "<URICHAIN>", "<URI>", "<INTEGER>",
			"<FLOAT>", "<BOOLEAN>", "<STRING>", "<CHAR>", "<ESCAPEDCHAR>",
			"<UNICODEPOINT>", "<HEX>", "<DATETIME>", "<DATE>", "<TIME>",
			"<YEAR>", "<MONTH>", "<DAY>", "<HOUR>", "<MINUTE>",
			"<SECOND>", "<FRACSECOND>", "<TZ>", "<DURATION>", "<DUR_DATE>",
			"<DUR_YEAR>", "<DUR_MONTH>", "<DUR_DAY>", "<DUR_TIME>",
			"<DUR_HOUR>", "<DUR_MIN>", "<DUR_SEC>", "<PARAMVAR>",
			"<NEW_LINE>", "\":\"", "\".\"", "\"[\"", "\"]\"", "\"%\"",
			"<ID>", "\"*\"", };

}
