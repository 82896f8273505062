package com.ibm.rdm.rql.parser.oslc;

/**
 * Token literal values and constants.
 */
public interface OslcRqlParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int OSLC_SELECT = 5;
  /** RegularExpression Id. */
  int OSLC_SEARCH_TERMS = 6;
  /** RegularExpression Id. */
  int OSLC_WHERE = 7;
  /** RegularExpression Id. */
  int OSLC_ORDER_BY = 8;
  /** RegularExpression Id. */
  int EQ = 9;
  /** RegularExpression Id. */
  int NE = 10;
  /** RegularExpression Id. */
  int LT = 11;
  /** RegularExpression Id. */
  int GT = 12;
  /** RegularExpression Id. */
  int LE = 13;
  /** RegularExpression Id. */
  int GE = 14;
  /** RegularExpression Id. */
  int PART_SEP = 15;
  /** RegularExpression Id. */
  int WILDCARD = 16;
  /** RegularExpression Id. */
  int IDENTIFIER = 17;
  /** RegularExpression Id. */
  int PREFIXEDNAME = 18;
  /** RegularExpression Id. */
  int PNAME_LN = 19;
  /** RegularExpression Id. */
  int PNAME_NS = 20;
  /** RegularExpression Id. */
  int PN_PREFIX = 21;
  /** RegularExpression Id. */
  int IN_OP = 22;
  /** RegularExpression Id. */
  int BOOLEAN_OP = 23;
  /** RegularExpression Id. */
  int URI_REF_ESC = 24;
  /** RegularExpression Id. */
  int LITERAL = 25;
  /** RegularExpression Id. */
  int BOOLEAN = 26;
  /** RegularExpression Id. */
  int DECIMAL = 27;
  /** RegularExpression Id. */
  int STRING_ESC = 28;
  /** RegularExpression Id. */
  int LITERAL_SUFFIX = 29;
  /** RegularExpression Id. */
  int LANGTAG = 30;
  /** RegularExpression Id. */
  int PN_CHARS_BASE = 31;
  /** RegularExpression Id. */
  int PN_CHARS = 32;
  /** RegularExpression Id. */
  int PN_LOCAL = 33;
  /** RegularExpression Id. */
  int PN_CHARS_U = 34;
  /** RegularExpression Id. */
  int ALPHA = 35;
  /** RegularExpression Id. */
  int NUMERIC = 36;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"oslc.select\"",
    "\"oslc.searchTerms\"",
    "\"oslc.where\"",
    "\"oslc.orderBy\"",
    "\"=\"",
    "\"!=\"",
    "\"<\"",
    "\">\"",
    "\"<=\"",
    "\">=\"",
    "\"&\"",
    "\"*\"",
    "<IDENTIFIER>",
    "<PREFIXEDNAME>",
    "<PNAME_LN>",
    "<PNAME_NS>",
    "<PN_PREFIX>",
    "<IN_OP>",
    "<BOOLEAN_OP>",
    "<URI_REF_ESC>",
    "<LITERAL>",
    "<BOOLEAN>",
    "<DECIMAL>",
    "<STRING_ESC>",
    "<LITERAL_SUFFIX>",
    "<LANGTAG>",
    "<PN_CHARS_BASE>",
    "<PN_CHARS>",
    "<PN_LOCAL>",
    "<PN_CHARS_U>",
    "<ALPHA>",
    "<NUMERIC>",
    "\",\"",
    "\"{\"",
    "\"}\"",
    "\"[\"",
    "\"]\"",
  };

}
