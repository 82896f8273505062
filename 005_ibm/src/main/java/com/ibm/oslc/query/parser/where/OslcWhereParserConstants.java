/*
 * Token kind numbers for the OSLC where-clause lexer, each equal to the index of its display text
 * in tokenImage, plus the number of the one lexical state.
 */
package com.ibm.oslc.query.parser.where;

public interface OslcWhereParserConstants {
  int EOF = 0;
  int SPACE = 4;
  int WILDCARD = 5;
  int COMPARISON_OP = 6;
  int IN_OP = 7;
  int BOOLEAN_OP = 8;
  int IDENTIFIER = 9;
  int URI_REF_ESC = 10;
  int LITERAL = 11;
  int BOOLEAN = 12;
  int DECIMAL = 13;
  int STRING_ESC = 14;
  int LITERAL_SUFFIX = 15;
  int LANGTAG = 16;
  int PREFIXEDNAME = 17;
  int PNAME_LN = 18;
  int PNAME_NS = 19;
  int PN_PREFIX = 20;
  int PN_CHARS_BASE = 21;
  int PN_CHARS = 22;
  int PN_LOCAL = 23;
  int PN_CHARS_U = 24;
  int ALPHA = 25;
  int NUMERIC = 26;

  /**
   * The lexical state number. It shares the value 0 with EOF, but it belongs to a different set of
   * numbers.
   */
  int DEFAULT = 0;

  /**
   * Indexed by token kind. Kinds 1–3 (tab, newline, carriage return) and 27–31 (braces, brackets,
   * comma) have an image here but no named constant above.
   */
  String[] tokenImage = {
      "<EOF>",
      "\"\\t\"",
      "\"\\n\"",
      "\"\\r\"",
      "\" \"",
      "\"*\"",
      "<COMPARISON_OP>",
      "<IN_OP>",
      "<BOOLEAN_OP>",
      "<IDENTIFIER>",
      "<URI_REF_ESC>",
      "<LITERAL>",
      "<BOOLEAN>",
      "<DECIMAL>",
      "<STRING_ESC>",
      "<LITERAL_SUFFIX>",
      "<LANGTAG>",
      "<PREFIXEDNAME>",
      "<PNAME_LN>",
      "<PNAME_NS>",
      "<PN_PREFIX>",
      "<PN_CHARS_BASE>",
      "<PN_CHARS>",
      "<PN_LOCAL>",
      "<PN_CHARS_U>",
      "<ALPHA>",
      "<NUMERIC>",
      "\"{\"",
      "\"}\"",
      "\"[\"",
      "\",\"",
      "\"]\"",
  };

}
