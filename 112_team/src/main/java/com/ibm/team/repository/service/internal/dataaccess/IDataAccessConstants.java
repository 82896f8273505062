/*
 * Holds the SQL text and the name fragments the data-access code uses to build statements against
 * the repository tables. Most table and column names are wrapped in { } markers, and ? marks a
 * JDBC parameter bound in the order it appears. Statements ending in " IN " or an open column need
 * the caller to append the rest. Templates with %s are filled with String.format before use. The
 * temporary-table statements hold lists of UUIDs for the duration of a transaction.
 */
package com.ibm.team.repository.service.internal.dataaccess;

/**
 * This interface represents a set of constants that need to be used in
 * building query strings as part of the Data Access classes.
 * 
 */
public interface IDataAccessConstants {
    
    // Top Level Tables
    public static final String ITEM_STATES = "REPOSITORY.ITEM_STATES";
    /**
     * Qualified table names carry the REPOSITORY schema prefix.
     */
    public static final String ITEM_TYPES = "REPOSITORY.ITEM_TYPES";
    public static final String ALL_TYPES = "REPOSITORY.ALL_TYPES";
    public static final String ITEM_CURRENTS = "REPOSITORY.ITEM_CURRENTS";
    public static final String CONTENT_STORAGE = "REPOSITORY.CONTENT_STORAGE";
    /**
     * The same table without its schema prefix, for code that needs the bare name.
     */
    public static final String CONTENT_STORAGE_LOGICAL_TABLE_NAME = "CONTENT_STORAGE";
    public static final String DELETED_ITEMS = "REPOSITORY.DELETED_ITEMS";
    public static final String DELETED_ITEMS_LOGICAL_TABLE_NAME = "DELETED_ITEMS";
    public static final String CONTEXT_MEMBERS = "REPOSITORY.CONTEXT_MEMBERS";
    public static final String CONTEXT_URL_MAPPING = "REPOSITORY.CONTEXT_URL_MAPPING";
    
    // Top level table's column names
    public static final String ITEM_UUID = "ITEM_UUID";
	public static final String STATE_UUID = "STATE_UUID";
	public static final String KEY_UUID = "KEY_UUID";
	public static final String MODIFIED = "MODIFIED";
	public static final String ITEM_TYPE_DBID = "ITEM_TYPE_DBID";
	public static final String VAL_ENCODING = "VAL_ENCODING";
	public static final String ITEM_VALUE = "ITEM_VALUE";
	public static final String DELETED_WHEN = "DELETED_WHEN";
	public static final String DELETED_BY = "DELETED_BY";
	public static final String CONTENT_DELETED = "CONTENT_DELETED";
	public static final String STATES_DELETED = "STATES_DELETED";
	/**
	 * Lower case, matching the spelling used by the content storage queries below.
	 */
	public static final String DELTA_PARENT = "delta_parent";
	
	/**
	 * Fragments carry their own surrounding spaces, so they can be concatenated with bare names,
	 * as GENERIC_DELETE does.
	 */
	public static final String DELETE_FROM = "DELETE FROM ";
	public static final String WHERE = " WHERE ";
	public static final String EQUALS_ARG = " = ?";
	
	/**
	 * Each table or column name in the statements below sits between OPEN_BRACE and CLOSE_BRACE,
	 * with any alias inside the braces too.
	 */
	public static final String OPEN_BRACE = "{";
	public static final String CLOSE_BRACE = "}";
	public static final String OPEN_PAREN = "(";
	public static final String CLOSE_PAREN = ")";
	public static final String OPEN_BRACKET = "[";
	public static final String CLOSE_BRACKET = "]";
	public static final String EMPTY_STR = "";
	public static final String IN = " IN ";
	public static final String NL = "\n";
	public static final String HYPHEN = "-";
	
	// Constants used to build various SQL queries
	public static final String SELECT_ITEM_BY_KEY_UUID = "Select " + OPEN_BRACE + VAL_ENCODING + CLOSE_BRACE + ", " + OPEN_BRACE + ITEM_VALUE + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " Where " + OPEN_BRACE + KEY_UUID + CLOSE_BRACE + " = ?";
	/**
	 * Expands to "Select {VAL_ENCODING}, {ITEM_VALUE} From {REPOSITORY.ITEM_STATES} Where
	 * {KEY_UUID} IN ". The caller must append a parenthesised list such as "(?, ?)" with one
	 * marker per state key.
	 */
	public static final String SELECT_STATES = "Select " + OPEN_BRACE + VAL_ENCODING + CLOSE_BRACE + ", " + OPEN_BRACE + ITEM_VALUE + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " Where " + OPEN_BRACE + KEY_UUID + CLOSE_BRACE + " IN ";
	/**
	 * Maps item UUIDs to the state ids in the currents table, and is open-ended like
	 * SELECT_STATES.
	 */
	public static final String SELECT_CURRENT_STATE_IDS = "Select " + OPEN_BRACE + "C." + STATE_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_CURRENTS + " C" + CLOSE_BRACE + " Where " + OPEN_BRACE + "C." + ITEM_UUID + CLOSE_BRACE + " IN ";
	
	/**
	 * Joins every state row of one item with its currents row, so each result pairs a state key
	 * with the same current state id. The single parameter is the item UUID.
	 */
	public static final String SELECT_ALL_AUDITABLE_STATES = "Select " + OPEN_BRACE + "A." + KEY_UUID + CLOSE_BRACE + ", " + OPEN_BRACE + "C." + STATE_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + " A" + CLOSE_BRACE + " Join " + OPEN_BRACE + ITEM_CURRENTS + " C" + CLOSE_BRACE + " on " + OPEN_BRACE+ "C." + ITEM_UUID + CLOSE_BRACE + " = " + OPEN_BRACE + "A." + ITEM_UUID + CLOSE_BRACE + " Where " + OPEN_BRACE + "C." + ITEM_UUID + CLOSE_BRACE + " = ?";
	/**
	 * Binds the item UUID, then a time. Only states modified strictly before that time match.
	 */
	public static final String SELECT_AUDITABLE_STATES_MODIFIED_BEFORE = "Select " + OPEN_BRACE + "A." + KEY_UUID + CLOSE_BRACE + ", " + OPEN_BRACE + "C." + STATE_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + " A" + CLOSE_BRACE + " Join " + OPEN_BRACE + ITEM_CURRENTS + " C" + CLOSE_BRACE + " on " + OPEN_BRACE+ "C." + ITEM_UUID + CLOSE_BRACE + " = " + OPEN_BRACE + "A." + ITEM_UUID + CLOSE_BRACE + " Where " + OPEN_BRACE + "C." + ITEM_UUID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + "A." + MODIFIED + CLOSE_BRACE + " < ?";

	/**
	 * Parameters are the item UUID, a lower time and an upper time. The range excludes the lower
	 * bound and includes the upper one: with bounds 10:00 and 11:00, a state modified at 10:00 is
	 * skipped and one at 11:00 is returned.
	 */
	public static final String SELECT_RECENT_STATES_OF_AUDITABLE = "Select " + OPEN_BRACE + "S." + KEY_UUID + CLOSE_BRACE + ", " + OPEN_BRACE + "C." + STATE_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + " S" + CLOSE_BRACE + " Join " + OPEN_BRACE + ITEM_CURRENTS + " C" + CLOSE_BRACE + " On " + OPEN_BRACE + "S."+ ITEM_UUID + CLOSE_BRACE + " = " + OPEN_BRACE + "C." + ITEM_UUID + CLOSE_BRACE + " Where " + OPEN_BRACE + "S." + ITEM_UUID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + "S." + MODIFIED + CLOSE_BRACE + " > ? And " + OPEN_BRACE + "S." + MODIFIED + CLOSE_BRACE + " <= ?";
	/**
	 * Same as SELECT_AUDITABLE_STATES_MODIFIED_BEFORE without the join, so only state keys come
	 * back.
	 */
	public static final String SELECT_ITEM_STATES_MODIFIED_BEFORE = "Select " + OPEN_BRACE + "S." + KEY_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + " S" + CLOSE_BRACE + " Where " + OPEN_BRACE + "S." + ITEM_UUID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + "S." + MODIFIED + CLOSE_BRACE + " < ?";
	public static final String SELECT_RECENT_STATES_OF_ITEM = "Select " + OPEN_BRACE + "S." + KEY_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + " S" + CLOSE_BRACE + " Where " + OPEN_BRACE + "S." + ITEM_UUID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + "S." + MODIFIED + CLOSE_BRACE + " > ? And " + OPEN_BRACE + "S." + MODIFIED + CLOSE_BRACE + " <= ?";
	/**
	 * Returns every state key of one item, bound by its UUID.
	 */
	public static final String SELECT_ALL_STATES = "Select " + OPEN_BRACE + "A." + KEY_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + " A" + CLOSE_BRACE + " Where " + OPEN_BRACE + "A." + ITEM_UUID + CLOSE_BRACE + " = ?";
	
	/**
	 * Both bounds are inclusive here, unlike the modified-time queries. The parameter order is
	 * type id, from, to.
	 */
	public static final String SELECT_RECENTLY_DELETED_ITEMS = "Select " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE + " Where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + DELETED_WHEN + CLOSE_BRACE + " >= ? And " + OPEN_BRACE + DELETED_WHEN + CLOSE_BRACE + " <= ?";
    /**
     * Inclusive upper bound only.
     */
    public static final String SELECT_DELETED_ITEMS_BY_TYPE_BEFORE = "Select " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE + " Where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + DELETED_WHEN + CLOSE_BRACE + " <= ?";
    /**
     * Inclusive lower bound only.
     */
    public static final String SELECT_DELETED_ITEMS_BY_TYPE_AFTER = "Select " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE + " Where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + DELETED_WHEN + CLOSE_BRACE + " >= ?";
    public static final String SELECT_DELETED_ITEMS_BY_TYPE_RANGE = "Select " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE + " Where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ? And " + OPEN_BRACE + DELETED_WHEN + CLOSE_BRACE + " >= ? And " + OPEN_BRACE + DELETED_WHEN + CLOSE_BRACE + " <= ?";
    /**
     * The type id is bound last here, after the two times, unlike the deleted-item queries.
     * Distinct collapses the many states of one item into a single row.
     */
    public static final String SELECT_RECENTLY_MODIFIED_ITEMS = "Select Distinct " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " Where " + OPEN_BRACE + MODIFIED + CLOSE_BRACE + " > ? And " + OPEN_BRACE + MODIFIED + CLOSE_BRACE + " <= ? AND " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ?";
    /**
     * Parameter order is the time, then the type id.
     */
    public static final String SELECT_MODIFIED_ITEMS_BEFORE = "select distinct " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + " from " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " where " + OPEN_BRACE + MODIFIED + CLOSE_BRACE + " < ? AND " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ?";
    /**
     * Reads item ids from the types table rather than the states table, filtered by type id.
     */
    public static final String SELECT_ALL_ITEM_IDS = "Select " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_TYPES + CLOSE_BRACE + " Where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ?";
    public static final String SELECT_ALL_ITEM_AND_CONTEXT_IDS = "Select " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + ", " +  OPEN_BRACE + "CONTEXT_ID" + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_TYPES + CLOSE_BRACE + " Where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ?";
    /**
     * Returns the key only when that state belongs to the given item. Parameters are the item
     * UUID, then the state key.
     */
    public static final String SELECT_ITEM_STATE = "Select " + OPEN_BRACE + "A." + KEY_UUID + CLOSE_BRACE + " From " + OPEN_BRACE + ITEM_STATES + " A" + CLOSE_BRACE + " Where " + OPEN_BRACE + "A." + ITEM_UUID + CLOSE_BRACE + " = ? and " + OPEN_BRACE + "A." + KEY_UUID + CLOSE_BRACE + "" + " = ?";
    
    /**
     * Counts items, not rows: an item with three states adds 1 here and 3 to
     * FETCH_NUMBER_OF_ITEM_STATES.
     */
    public static final String FETCH_NUMBER_OF_UNIQUE_ITEMS = "select count(distinct " + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + ") from " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ?";
    public static final String FETCH_NUMBER_OF_ITEM_STATES = "select count(*) from " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " where " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + " = ?";

    /**
     * Six parameters, bound in column order: item UUID, state key, modified, type id, encoding,
     * value.
     */
    public static final String INSERT_ITEM_STATES_SQL = "Insert Into " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " (" + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + ", " + OPEN_BRACE + KEY_UUID + CLOSE_BRACE + ", " + OPEN_BRACE + MODIFIED + CLOSE_BRACE + ", " + OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + ", " + OPEN_BRACE + VAL_ENCODING + CLOSE_BRACE + ", " + OPEN_BRACE + ITEM_VALUE + CLOSE_BRACE + ") VALUES (?, ?, ?, ?, ?, ?)";
	/**
	 * Parameter order is modified, encoding, value, then the state key that picks the row.
	 */
	public static final String UPDATE_ITEM_STATES_SQL = "Update " + OPEN_BRACE + ITEM_STATES + CLOSE_BRACE + " Set " + OPEN_BRACE + MODIFIED + CLOSE_BRACE + " = ?, " + OPEN_BRACE + VAL_ENCODING + CLOSE_BRACE + " = ?, " + OPEN_BRACE + ITEM_VALUE + CLOSE_BRACE + " = ? Where " + OPEN_BRACE + KEY_UUID + CLOSE_BRACE + " = ?";

	// Constants used to build select statement used to fetch auditables states and current modified
	public static final String TEMP_FETCH_STATES_MODIFIED_SINCE_QUERY = "Select a.%s, "+ OPEN_BRACE + "b." + STATE_UUID + CLOSE_BRACE + ", " + OPEN_BRACE + "b.CURRENT_STATE" + CLOSE_BRACE + " From %s a Join " + OPEN_BRACE + ITEM_CURRENTS + " b" + CLOSE_BRACE + " On a.%s  = " + OPEN_BRACE + "b." + ITEM_UUID + CLOSE_BRACE + " Where a.%s  = ? And a.%s  > ? And a.%s  <= ? And " + OPEN_BRACE + "b." + ITEM_UUID + CLOSE_BRACE + " = ?";
    /**
     * Filled with the column, then the table: String.format(COUNT_QUERY, "ITEM_UUID", "T") gives
     * "select count(distinct c.ITEM_UUID) from T c". No braces are added around either.
     */
    public static final String COUNT_QUERY = "select count(distinct c.%s) from %s c";
    /**
     * Takes four arguments: column, table, then the two sides of the equality, inserted as given.
     */
    public static final String COUNT_QUERY_IF_SHARES = "select count(distinct c.%s) from %s c where %s = %s";
	/**
	 * Five %s slots, filled in order: selected column, table, join column, the column compared
	 * with the first ?, and the time column compared with the second ?. The third ? is the item
	 * UUID for the currents row.
	 */
	public static final String TEMP_FETCH_AUDITABLE_STATES_MODIFIED_BEFORE_QUERY = "Select a.%s, "+ OPEN_BRACE + "b." + STATE_UUID + CLOSE_BRACE + ", " + OPEN_BRACE + "b.CURRENT_STATE" + CLOSE_BRACE + " From %s a Join " + OPEN_BRACE + ITEM_CURRENTS + " b" + CLOSE_BRACE + " On a.%s = " + OPEN_BRACE + "b." + ITEM_UUID + CLOSE_BRACE + " Where a.%s = ? And a.%s < ? And " + OPEN_BRACE + "b." + ITEM_UUID + CLOSE_BRACE + " = ?";

    /**
     * Building blocks for statements assembled at run time. Each one carries the spaces it needs
     * on either side.
     */
    public static final String SELECT = "SELECT ";
    public static final String DISTINCT = "DISTINCT ";
    public static final String FROM = " FROM ";
    public static final String DOT = ".";
    public static final String EQUALS = " = ";
    public static final String ARG = "?";
    public static final String GT = " > ";
    public static final String LT = " < ";
    public static final String LT_EQ = " <= ";
    public static final String AND = " AND ";
    public static final String OR = " OR ";
    public static final String COMMA_SPACE = ", ";
    public static final String SPACE = " ";
    public static final String QUOTE = "'";
    public static final String DOUBLE_QUOTE = "\"";
    public static final String ORDER_BY = " ORDER BY ";
    public static final String UPDATE = "UPDATE ";
    public static final String SET = " SET ";
    public static final String INSERT_INTO = "INSERT INTO ";
    /**
     * Closes the column list and opens the value list in one piece, as DELETED_ITEMS_INSERT relies
     * on.
     */
    public static final String VALUES = ") VALUES (";
    
    /**
     * The INSERT_TEMP_TABLE and SELECT_TEMP_TABLE strings spell this column out literally.
     * Renaming it here means changing them too.
     */
    public final static String PARAM_VALUE_COLUMN_NAME = "XYZ_UUID_VALUE";
    
    // Character width of the UUID columns in the temporary table
    public final static int UUID_COLUMN_CHAR_SIZE = 23;
    
    /**
     * Declares a session temporary table with two char(23) columns, a list id and a value. Its
     * rows are dropped on commit and on rollback, so a list only lives inside the transaction that
     * filled it.
     */
    public static final String DDL_TEMP_TABLE = "declare global temporary table SESSION.UUID_LIST_TEMP_TABLE (XYZ_UUID_LIST_ID" + " char(" + UUID_COLUMN_CHAR_SIZE + ") not null, " + 
    		PARAM_VALUE_COLUMN_NAME + " char(" + UUID_COLUMN_CHAR_SIZE + ") not null) on commit delete rows not logged on rollback delete rows";
    /**
     * Adds one value to a list. Parameters are the list id, then the value.
     */
    public static final String INSERT_TEMP_TABLE = "Insert Into SESSION.UUID_LIST_TEMP_TABLE (XYZ_UUID_LIST_ID, XYZ_UUID_VALUE) values (?, ?)";
    /**
     * Clears one list by its id, leaving other lists in the session table untouched.
     */
    public static final String DELETE_TEMP_TABLE = "Delete From SESSION.UUID_LIST_TEMP_TABLE Where XYZ_UUID_LIST_ID = ?";
    /**
     * Ends right after the list id column, so the caller must append the comparison, for example
     * "= ?".
     */
    public static final String SELECT_TEMP_TABLE = "Select XYZ_UUID_VALUE From SESSION.UUID_LIST_TEMP_TABLE Where XYZ_UUID_LIST_ID ";

    // Constants used to perform cleanup of deleted items
    
	public static final String DELETED_ITEMS_INSERT =	"Insert Into " + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE + " " + 
                                                        OPEN_PAREN + OPEN_BRACE + ITEM_UUID + CLOSE_BRACE + COMMA_SPACE + 
                                                        			OPEN_BRACE + DELETED_WHEN + CLOSE_BRACE + COMMA_SPACE + 
                                                        			OPEN_BRACE + DELETED_BY + CLOSE_BRACE + COMMA_SPACE + 
                                                        			OPEN_BRACE + ITEM_TYPE_DBID + CLOSE_BRACE + COMMA_SPACE + 
                                                        			OPEN_BRACE + CONTENT_DELETED + CLOSE_BRACE + COMMA_SPACE +
                                                        			OPEN_BRACE + STATES_DELETED + CLOSE_BRACE + 
                                                        	VALUES + ARG + COMMA_SPACE +  // item_uuid
                                                        			 ARG + COMMA_SPACE +  // deleted_when
                                                        			 ARG + COMMA_SPACE +  // deleted_by
                                                        			 ARG + COMMA_SPACE +  // item_type_dbid
                                                        			 ARG + COMMA_SPACE +  // content_deleted
                                                                  	 ARG + CLOSE_PAREN;   // states_deleted
	/**
	 * Purges only records whose content and states are both flagged as deleted, and that were
	 * deleted no later than the bound time.
	 */
	public static final String DELETED_ITEMS_DELETE = DELETE_FROM + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE +
													  WHERE + OPEN_BRACE + "content_deleted" + CLOSE_BRACE + " = 1 AND " +
													  		  OPEN_BRACE + "states_deleted" + CLOSE_BRACE + " = 1 AND " +
													  		  OPEN_BRACE + "deleted_when" + CLOSE_BRACE + " <= ?";
    /**
     * Sets both flags to 1 for one item. This takes the record out of ITEM_CLEANUP_SELECT and
     * makes it eligible for DELETED_ITEMS_DELETE once its deletion time passes the cutoff.
     */
    public static final String ITEM_CLEANUP_UPDATE = 	UPDATE + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE + 
											            "  SET " + OPEN_BRACE + STATES_DELETED + CLOSE_BRACE + " = 1, " + 
											            OPEN_BRACE + CONTENT_DELETED + CLOSE_BRACE + " = 1" +
											            " WHERE " + OPEN_BRACE + "item_uuid" + CLOSE_BRACE + " = ?";
    /**
     * Selects records where either flag is still 0, which is the exact complement of the flag test
     * in DELETED_ITEMS_DELETE.
     */
    public static final String ITEM_CLEANUP_SELECT = "SELECT " + OPEN_BRACE + "item_uuid" + CLOSE_BRACE + ", " + OPEN_BRACE + "item_type_dbid" + CLOSE_BRACE + 
                                                     " FROM " + OPEN_BRACE + DELETED_ITEMS + CLOSE_BRACE + 
                                                     WHERE + OPEN_BRACE + "content_deleted" + CLOSE_BRACE + " = 0 OR " +
                                                             OPEN_BRACE + "states_deleted" + CLOSE_BRACE + " = 0";
    
    /**
     * Filled with the table, then the column: String.format(GENERIC_DELETE, "T", "C") gives
     * "DELETE FROM T WHERE C = ?".
     */
    public static final String GENERIC_DELETE =      DELETE_FROM + "%s" + WHERE + "%s" + EQUALS_ARG; // table name + column + arg
    
    
    // Constants used to support content storage
    
    public static final String DELTA_PREDECESSOR_QUERY = "select {delta_parent} from {REPOSITORY.CONTENT_STORAGE} where {uuid} = ?";
    
	// Constants used to support content storage - query to read stored content.
    public static final String READ_CONTENT_QUERY = "select {mime_type}, {file_size}, {delta_parent}, {owner_item_uuid}, {compression_method}, {modified}, {line_delimiter}, {content_hash_code}, {character_encoding}, {content_bytes} from {REPOSITORY.CONTENT_STORAGE} where {uuid} = ?";
    // Constants used to support content storage - query stored content's ownership and relevance
    public static final String EXISTS_CONTENT_QUERY = "select 1 from {REPOSITORY.CONTENT_STORAGE} where {uuid} = ?";
    /**
     * Moves ownership only when the current owner equals the third parameter. An update count of
     * zero means the row was missing or owned by someone else. Parameters are the new owner, the
     * content UUID, then the expected owner.
     */
    public static final String UPDATE_CLAIM = "update {REPOSITORY.CONTENT_STORAGE} set {owner_item_uuid} = ? where {uuid} = ? and {owner_item_uuid} = ?";
    /**
     * Twelve columns and twelve markers, bound in the listed column order.
     */
    public static final String INSERT_CONTENT_QUERY = "insert into {REPOSITORY.CONTENT_STORAGE} ({uuid}, {owner_item_uuid}, {file_size}, {mime_type}, {modified}, {delta_parent}, {compression_method}, {line_delimiter}, {content_hash_code}, {character_encoding}, {stored_length}, {content_bytes}) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
    /**
     * Open-ended IN query that the caller completes with a parenthesised list. It returns eleven
     * metadata columns and no content bytes.
     */
    public static final String METADATA_QUERY = "select {uuid}, {mime_type}, {file_size}, {stored_length}, {delta_parent}, {owner_item_uuid}, {compression_method}, {modified}, {line_delimiter}, {content_hash_code}, {character_encoding} from {REPOSITORY.CONTENT_STORAGE} where {uuid} in ";
    /**
     * Same columns as METADATA_QUERY plus content_bytes as the twelfth column.
     */
    public static final String METADAT_QUERY_PLUS_CONTENT = "select {uuid}, {mime_type}, {file_size}, {stored_length}, {delta_parent}, {owner_item_uuid}, {compression_method}, {modified}, {line_delimiter}, {content_hash_code}, {character_encoding}, {content_bytes} from {REPOSITORY.CONTENT_STORAGE} WHERE {uuid} in ";
}
