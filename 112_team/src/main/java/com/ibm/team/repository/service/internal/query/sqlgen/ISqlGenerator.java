/*
 * Collects the SQL fragments, table and alias names, database identifiers and lookup strings that
 * the sql generators assemble queries from. JoinRelation implements this interface so it can use
 * EQUALS and AND unqualified. Fields in an interface are implicitly public, static and final, so
 * the mixed modifiers here change nothing. Most keyword fragments carry their own surrounding
 * spaces, which lets callers append them back to back without adding separators.
 */
package com.ibm.team.repository.service.internal.query.sqlgen;

public interface ISqlGenerator
{
    public String SELECT = "select ";
    public String FROM = " from ";
    public String COMMA_SPACE = ", ";

    // Attributes of Item relation.
    public String ITEM_ID = "itemId";
    final static String STATE_ID = "stateId";
    public String DOT = ".";

    // Sql syntax keywords
    final static String AS = " as ";
    final static String OPEN_PAREN = "(";
    final static String CLOSE_PAREN = ")";
    final static String SPACE = " ";
    public static final String DISTINCT = "distinct ";
    public static final String STAR = "*";
    public static final String ARG = "?";
    public static final String WHERE = " where ";
    public static final String AND = " and ";
    public static final String IN = " in";
    final static String SINGLE_QUOTE = "'";
    /**
     * A doubled single quote, the form SQL uses to write one quote inside a string literal.
     */
    final static String SINGLE_QUOTE_2 = "''";
    public static final String NOT = "not";
    public static final String LIKE = "like";
    public static final String EMPTY = "empty";
    /**
     * Leading and trailing spaces let these follow a table name or predicate directly.
     */
    public static final String GROUP_BY = " group by ";
    public static final String ORDER_BY = " order by ";
    public static final String ASC = " asc";
    public static final String DESC = " desc";
    public static final String ESCAPE = " escape ";
    public static final String IS = " is";
    /**
     * Opens a parenthesis that the caller must close after the subquery.
     */
    public static final String EXISTS = " exists ("; 
    final static String NULL = " null";

    // Sql DateTime
    final static String TIME_LITERAL = "{t ";
    final static String DATE_LITERAL = "{d ";
    final static String TIMESTAMP_LITERAL = "{ts ";
    final static String CLOSE_BRACKETT = "}";

    // Joins
    final static String LOJ = " left outer join ";
    final static String ON = " on ";
    /**
     * Placed between the two columns of each pair in JoinRelation.equiJoinOn.
     */
    final static String EQUALS = " = ";
    final static String NOT_EQUAL = " <> ";
    final static String OR = " or ";
    final static String INNER_JOIN = " inner join ";
    

    // Misc aliases
    final static String IN_LINE_TABLE_ALIAS = "z1";
    final static String SUBSELECT_ALIAS_PREFIX = "x";
    final static String SUBSELECT_ALIAS1 = "x1";
    final static String SUBSELECT_ALIAS2 = "x2";

    // Item Types
    final static String ITEM = "Item";
    final static String AUDITABLE = "Auditable";
    final static String SIMPLEITEM = "SimpleItem";
    final static String VERSIONABLE = "Versionable";
    final static String UNMANAGEDITEM = "UnmanagedItem";

    // Repository uri prefix.
    final static String REPO_NAME_SPACE_URI = "com.ibm.team.repository";

    /**
     * This prefix is used to specify a column in the context table.
     */
    final static String POUND_SIGN = "#";
    /*
     * Quote for strings
     */
    public static final String QUOTE = "'";

    /*
     * Keywords
     */
    final static String HAVING = " having ";
    /**
     * Opens a parenthesis that the caller closes after the expression and target type.
     */
    final static String CAST = "cast(";
    final static String VARCHAR32K = "varchar(32000)";
    final static String VARCHAR4K = "varchar(4000)";
    final static String INTEGER = "integer";
    final static String CONCAT_OP = " || ";
    /**
     * Each of these opens something the caller must close: the function parenthesis and the quoted
     * NLS_SORT setting, as addLanguageAwareOracle and getOracleNLSSortName do.
     */
    final static String NLSSORT_FUNC = " NLSSORT(";
    final static String NLSSORT_KEY = "'NLS_SORT=";
    final static String UTC_MARKER = "Z";
    public static final String WITH = "with ";
    public static final String CTX = "ctx";
    public static final String CTX_UUID = "ctx_uuid";
    public static final String DB_DATE = "DATE";
    /**
     * MAX_CASE, THEN and ELSE_NULL_END together form max(case when <cond> then <value> else null
     * end). ELSE_NULL_END closes the parenthesis that MAX_CASE opened.
     */
    public static final String MAX_CASE = "max(case when ";
    public static final String THEN = " then ";
    public static final String ELSE_NULL_END = " else null end)";
    public static final String UNION = " union ";
    public static final String VALUES = " values ";
    public static final String DUAL = " dual ";
    public static final String SYSDUMMY1 = " sysibm.sysdummy1 ";
    final static String CONTEXTID = "contextId";
    final static String HYPHEN = "-";

    /**
     * A predicate that is always false, usable where a condition must be written but no row may
     * match.
     */
    final static String FALSE_PREDICATE = "(1 <> 1)";
    /**
     * SUBSTRING opens substr( and SUBSTRING_START_LEN closes it with start 2 and length 1. Used
     * together, they select the single second character of the argument.
     */
    final static String SUBSTRING = " substr(";
    final static String SUBSTRING_START_LEN = ", 2, 1)";
    
    public final static String ITEM_TYPE_TABLE = "ITEM_TYPES";
    public final static String CONTEXT_MEMBERS_TABLE = "CONTEXT_MEMBERS";
    
    public final static String CONTEXT_UUID = "CONTEXT_UUID";
    public final static String MEMBER_UUID = "MEMBER_UUID";
    
    public final static String ITEM_TYPE_DBID_COL = "ITEM_TYPE_DBID";
    public final static String ITEM_TYPE_ITEM_ID_COL = "ITEM_UUID";

    /**
     * Both open a parenthesis that callers close after appending the element and a quoted
     * collation name.
     */
    public final static String COLLATION_KEY_BIT = "collation_key_bit(";
    public final static String COLLATION_KEY = "collation_key(";
    public final static String UNDER = "_";
    public final static String COLLATE = " COLLATE ";

    public final static String HANDLE = "Handle";

    public final static String ALIAS_PREFIX = "t";
    public final static String JOIN_ALIAS_PREFIX = "j";
    public final static String READ_ACCESS_ALIAS_1 = "r1";
    public final static String READ_ACCESS_ALIAS_2 = "r2";
    
    final static String UPPER = "upper(";
    final static String INSTR = "jazz_instr";
    final static String MOD_OP = " % ";
    // SQLSERVER functions
    final static String CHARINDEX = "charindex(";
    final static String CONCAT_OP_SQLSERVER = " + ";
    final static String SQLSERVER_NCHAR = "N";
    
    final static String REPLACE1 = "REPLACE(";
    /**
     * After concatenation, REPLACE2 reads , N'[', N' and REPLACE3 reads [') ESCAPE N'. Callers
     * write the text between them.
     */
    final static String REPLACE2 = ", " + SQLSERVER_NCHAR + "'[', " + SQLSERVER_NCHAR + "'";
    final static String REPLACE3 = "[') ESCAPE " + SQLSERVER_NCHAR + "'";
         
     
    final static String OPEN_BRACKET = "[";
    /**
     * Although it lacks static, an interface field is still a shared constant.
     */
    public final String EMPTY_STR = "";
    /**
     * Appended to a field path to reach the key and value parts of a state extension, so a path p
     * gives p.key and p.value.
     */
    public final static String KEY_PATH = ".key";
    public final static String VALUE_PATH = ".value";

    // Databases
    final static String DB2 = "DB2";
    final static String ORACLE = "ORACLE";
    final static String SQLSERVER = "SQLSERVER";
    final static String DERBY = "DERBY";
    final static String MYSQL = "MYSQL";
    final static String DB2I = "DB2I"; // db2 on i system.
    final static String DB2Z = "DB2Z"; // db2 on z system.

    // Maps a metadata function to a database specific function.
    public final static String DB2_FUNCTION_MAP = 
    "abs abs indexof locate locate locate mod mod sqrt sqrt count count sum sum avg avg min min max max concat concat substring substr upper upper lower lower length length";
    public final static String ORACLE_FUNCTION_MAP = 
    "abs abs indexof jazz_instr locate jazz_instr mod mod sqrt sqrt count count sum sum avg avg min min max max concat jazz_concat substring jazz_substr upper upper lower lower length jazz_length";
    public final static String SQLSERVER_FUNCTION_MAP = 
    "abs abs indexof charindex locate charindex mod null sqrt sqrt count count sum sum avg avg min min max max concat null substring substring upper upper lower lower length len";

    // Maps a function to its JDBC result type.
    public final static String DB2FUNCTION_TYPE_MAP = 
    "abs -1000 locate 4 mod -1000 sqrt 8 count -5 sum -1000 avg -1000 min -1000 max -1000 concat 12 substring 12  upper 12 lower 12 length -5";

    // Maps JDBC type names to their type codes.
    public final static String JDBCTYPES = 
    "BIT -7 TINYINT -6 SMALLINT 5 INTEGER 4 BIGINT -5 FLOAT 6 REAL 7 DOUBLE 8 NUMERIC 2 DECIMAL 3 CHAR 1 VARCHAR 12 LONGVARCHAR -1 DATE 91 TIME 92 TIMESTAMP 93 BINARY -2 VARBINARY -3 LONGVARBINARY -4 NULL 0 OTHER 1111 JAVA_OBJECT 2000 DISTINCT 2001 STRUCT 2002 ARRAY 2003 BLOB 2004 CLOB 2005 REF 2006";


    /**
     * This is the default collation to use for Oracle.
     */
    public final static String ORACLE_NLSSORT_DEFAULT = "GENERIC_M";
}
