/*
 * Declares the integer kind of each token in the query grammar, together with tokenImage, which
 * turns a kind into printable text for messages. Each kind is an index into tokenImage; for
 * example, SELECT = 5 picks "\"select\"". Kinds 1 to 4 have no named constant and are the space,
 * tab, carriage return and newline entries. Literal keywords and symbols print quoted, while
 * pattern tokens print as their name in angle brackets.
 */
package jalvetec.com.ibm.rdm.rql.parser;

public interface RqlParserConstants {

  /**
   * Kind 0 pairs with the "<EOF>" entry at index 0.
   */
  int EOF = 0;
  int SELECT = 5;
  int WHERE = 6;
  int ORDER = 7;
  int PARAMETERS = 8;
  int DESC = 9;
  int DEFAULTVALUE = 10;
  int NAME = 11;
  int BY = 12;
  int AND = 13;
  int IN = 14;
  int ALL = 15;
  int IS = 16;
  int MATCHES = 17;
  int BINOP = 18;
  int LINK = 19;
  int MEMBER = 20;
  int EXISTS = 21;
  int BETWEEN = 22;
  int NOT = 23;
  int FORMAT = 24;
  int BO = 25;
  int BC = 26;
  int SEP = 27;
  int ORDERING = 28;
  int URI = 29;
  int INTEGER = 30;
  int FLOAT = 31;
  int BOOLEAN = 32;
  int STRING = 33;
  int CHAR = 34;
  int ESCAPEDCHAR = 35;
  int UNICODEPOINT = 36;
  int HEX = 37;
  int DATETIME = 38;
  int DATE = 39;
  int TIME = 40;
  int YEAR = 41;
  int MONTH = 42;
  int DAY = 43;
  int HOUR = 44;
  int MINUTE = 45;
  int SECOND = 46;
  int FRACSECOND = 47;
  int TZ = 48;
  int DURATION = 49;
  int DUR_DATE = 50;
  int DUR_YEAR = 51;
  int DUR_MONTH = 52;
  int DUR_DAY = 53;
  int DUR_TIME = 54;
  int DUR_HOUR = 55;
  int DUR_MIN = 56;
  int DUR_SEC = 57;
  int PARAMVAR = 58;
  int NEW_LINE = 59;
  int COLON = 60;
  int DOT = 61;
  int SBO = 62;
  int SBC = 63;
  int PERCENT = 64;
  int ID = 65;
  int WILDCARD = 66;

  /**
   * DEFAULT sits outside the token-kind sequence 0 to 66 above, although its value equals EOF's.
   */
  int DEFAULT = 0;

  /**
   * Holds 67 entries, one per kind from 0 to 66, ending with WILDCARD's "\"*\"". Adding a token
   * needs both a constant and an entry at the matching position, or every later kind prints the
   * wrong text.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\r\"",
    "\"\\n\"",
    "\"select\"",
    "\"where\"",
    "\"order\"",
    "\"parameters\"",
    "\"desc:\"",
    "\"default:\"",
    "\"name:\"",
    "\"by\"",
    "\"and\"",
    "\"in\"",
    "\"all\"",
    "\"is\"",
    "\"matches\"",
    "<BINOP>",
    "\"link\"",
    "\"member\"",
    "\"exists\"",
    "\"between\"",
    "\"not\"",
    "\"format\"",
    "\"(\"",
    "\")\"",
    "\",\"",
    "<ORDERING>",
    "<URI>",
    "<INTEGER>",
    "<FLOAT>",
    "<BOOLEAN>",
    "<STRING>",
    "<CHAR>",
    "<ESCAPEDCHAR>",
    "<UNICODEPOINT>",
    "<HEX>",
    "<DATETIME>",
    "<DATE>",
    "<TIME>",
    "<YEAR>",
    "<MONTH>",
    "<DAY>",
    "<HOUR>",
    "<MINUTE>",
    "<SECOND>",
    "<FRACSECOND>",
    "<TZ>",
    "<DURATION>",
    "<DUR_DATE>",
    "<DUR_YEAR>",
    "<DUR_MONTH>",
    "<DUR_DAY>",
    "<DUR_TIME>",
    "<DUR_HOUR>",
    "<DUR_MIN>",
    "<DUR_SEC>",
    "<PARAMVAR>",
    "<NEW_LINE>",
    "\":\"",
    "\".\"",
    "\"[\"",
    "\"]\"",
    "\"%\"",
    "<ID>",
    "\"*\"",
  };

}
