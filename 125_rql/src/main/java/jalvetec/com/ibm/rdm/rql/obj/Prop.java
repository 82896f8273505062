/*
 * Gathers short lowercase names such as "select", "where", "depth" and "flags" as shared static
 * strings, so each name is spelled in one place.
 */
package jalvetec.com.ibm.rdm.rql.obj;

public class Prop {
	/**
	 * Each field is static but not final, so code can reassign it at run time and every reader
	 * then sees the new value.
	 */
	public static String SELECT = "select";
	public static String WHERE = "where";
	public static String E1 = "e1";
	public static String E2 = "e2";
	public static String OP = "op";
	public static String SORT = "sort";
	public static String TO = "to";
	public static String LINK = "link";
	public static String FROM = "from";
	public static String ORDER = "order";
	public static String OBJ_FIELD = "objField";
	public static String FIELD = "field";
	public static String TYPE = "type";
	public static String OBJECT = "object";
	public static String COLLECTION = "collection";
	public static String DEPTH = "depth";
	public static String NOT = "not";
	public static String PARAMETERS = "parameters";
	public static String TITLE = "title";
	public static String DESCRIPTION = "description";
	public static String DEFAULT = "default";
	public static String FLAGS = "flags";
	public static String LOWER = "lower";
	public static String UPPER = "upper";
	public static String ALL = "all";
}
