/*
 * Lower-case string keys, one per field, covering query clauses (select, where, order, sort),
 * operands and operators, link, depth and role settings, parameter details and conditional (if,
 * then) parts. Each is a public static String read by field name, so every user shares one
 * spelling. Because the fields are not final, they are not compile-time constants: readers load
 * the current value at run time instead of having it inlined.
 */
package com.ibm.rdm.rql.obj;

public class Prop
{
	public static String SELECT = "select";
	public static String WHERE = "where";
	public static String E1 = "e1";
	public static String E2 = "e2";
	public static String OP = "op";
	public static String SORT = "sort";
	public static String TO = "to";
	public static String LINK = "link";
	public static String FROM = "from";
	public static String OPTS = "opts";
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
	public static String LINKDIR = "linkdir";
	public static String LINKTYPE = "linktype";
	public static String ROLES = "roles";
	public static String IF = "if";
	public static String THEN = "then";
}
