package com.ibm.rdm.commenting.internal;

import java.util.HashMap;

/**
 * Class to provide easy access to generating javascript command strings suitable for passing to the annotation widget 
 */
public class Js {
	
	/**
	 * Represents a parameter to be passed to a javascript command. 
	 */
	static public class Param {
		//strings are quoted by default
		public Param(String s) {this(s, true);}
		/**
		 * A null string leaves paramStr as the bare word null, so the widget receives a JavaScript
		 * null rather than the text "null".
		 */
		public Param(String s, boolean quoted) {
			if(s == null) return;
			// Unquoted values are inserted verbatim, so the caller must supply text that is
			// already valid JavaScript.
			paramStr = quoted ? "\"" + escape(s) + "\"" : s;
		}
		public Param(HashMap<String, Param> params) {
			if(params == null) return;
			paramStr = "{";
			for(String k : params.keySet())
				paramStr += "\"" + escape(k) + "\": " + params.get(k) + ",";
			// Drops the trailing comma after the last entry; an empty map keeps just "{" and
			// yields "{}".
			if(paramStr.length() > 1)
				paramStr = paramStr.substring(0, paramStr.length() - 1);
			paramStr += "}";
		}
		//keys are always quoted, the values are quoted only if quotedValues is set
		public Param(HashMap<String, String> params, boolean quotedValues) {
			if(params == null) return;
			paramStr = "{";
			for(String k : params.keySet()) {
				String p = params.get(k);
				// A null value becomes the JavaScript null in both modes, because the Param
				// constructors return before setting paramStr.
				paramStr += "\"" + escape(k) + "\": " + (quotedValues ? q(p) : nq(p)) + ",";
			}
			if(paramStr.length() > 1)
				paramStr = paramStr.substring(0, paramStr.length() - 1);
			paramStr += "}";
		}
		/**
		 * Default kept whenever a constructor returns early on null input.
		 */
		String paramStr = "null";
		
		//escapes the text so that it forms the content of a javascript string literal
		private static String escape(String s) {
			if(s == null) return "null";
			StringBuilder b = new StringBuilder(s.length());
			for(int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				switch(c) {
				case '\\': b.append("\\\\"); break;
				case '"': b.append("\\\""); break;
				case '\'': b.append("\\'"); break;
				case '\n': b.append("\\n"); break;
				case '\r': b.append("\\r"); break;
				case '\t': b.append("\\t"); break;
				default:
					if(c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>' || c == '&')
						b.append(String.format("\\u%04x", (int) c));
					else
						b.append(c);
				}
			}
			return b.toString();
		}
		
		@Override
		public String toString() {
			return paramStr;
		}
		
		public static Param q(String param) {return new Param(param);} 
		public static Param nq(String param) {return new Param(param, false);} 
		public static Param obj(HashMap<String, Param> params) {return new Param(params);}
		//overloading allows you to pass whether the values are quoted when 'writing your own' object
		//the key will always be quoted 
		public static Param obj(HashMap<String, String> params, boolean quotedValues) 
		  {return new Param(params, quotedValues);} 
	}
	
	/**
	 * Returns the text representation of the parameter that can be used in the command string.
	 */
	public String create(Param param) {
		return param.toString();
	}
	
	/**
	 * Construct a javascript command string to be passed in to the annotation widget to execute.
	 * The parameters are converted to text via their toString method and separated by commas.
	 */
	static public String construct(String command, Param[] params) {
		// Example: construct("f", {q("a"), nq("1")}) yields f("a",1);
		StringBuilder buf = new StringBuilder(command);
		buf.append("(");
		//add the params with , separating
		for(int i = 0; i < params.length - 1; ++i) {
			buf.append(params[i].toString());
			buf.append(",");
		}
		// Requires at least one parameter; an empty array throws ArrayIndexOutOfBoundsException
		// here.
		buf.append(params[params.length - 1]); //the last object without a closing ,
		buf.append(");");
		return buf.toString();
	}
	
	/**
	 * Creates a js call to start annotations.
	 * @param resurceId The id of the resource to be annotated.
	 * @param userId The id of the user for the annotations to be opened under.
	 * @param serialDocs A map of values passed as an object, all values quoted.
	 */
	static public String rdmAnnotationStart(String resurceId, String userId, HashMap<String, String> serialDocs) {
		Param resourceURL = Param.q(resurceId);
		Param resourceUserId = Param.q(userId);
		Param map = Param.obj(serialDocs, true /*all values are quoted*/);
		// The argument order is resource id, user id, map, and the widget call expects them in
		// that order.
		return Js.construct("rdm_annotation_start", new Param[] {resourceURL, resourceUserId, map});
	}
	
	/**
	 * Display the edit comment form.
	 * @param locationId the id for where the annotation is anchored.
	 * @param locationDescription the description of that location.
	 * @return the command to be executed in the widget.
	 */
	static public String showEditCommentForm(String locationId, String locationDescription)
	{
		Param[] params = {Param.q(locationId), Param.q(locationDescription)};
		return Js.construct("annWidget._showEditCommentForm", params);
	}
	
	/**
	 * Creates a refresh call, with a map of params to refresh on.
	 */
	static public String refresh(HashMap<String, String> filterMap) {
		Param map = Param.obj(filterMap, true /*all values are quoted*/);
		return Js.construct("annWidget.refresh", new Param[] {map});
	}
}
