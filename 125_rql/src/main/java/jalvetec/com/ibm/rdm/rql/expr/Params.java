/*
 * Holds named query parameters and substitutes them into text containing "${name}" placeholders.
 * Parameters are kept in two views: insertion order for printing, and by name for lookup and
 * iteration. They can be built from a name-to-value string map, with a fresh default model when
 * none is given. Defaults can be merged in without overriding existing names.
 */
package jalvetec.com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.RDFNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.rql.expr.value.Param;

public class Params implements Iterable<Param> {

	/**
	 * Records the parameter found in a text and where its placeholder sits: startPos is the index
	 * of "$" and endPos is the index of the closing brace.
	 */
	class ParamMatch {
		private Param param;
		private int startPos;
		private int endPos;

		public ParamMatch(Param param, int startPos, int endPos) {
			this.param = param;
			this.startPos = startPos;
			this.endPos = endPos;
		}

		public Param getParam() {
			return param;
		}

		public int getStartPos() {
			return startPos;
		}

		public int getEndPos() {
			return endPos;
		}
	}

	/**
	 * Keeps every added param, duplicates included, in insertion order; toString reads this list.
	 */
	private List<Param> paramList = new ArrayList<Param>();
	/**
	 * Keeps one param per name, the last one added; lookups and iteration read this map.
	 */
	private Map<String, Param> paramMap = new HashMap<String, Param>();

	public Params(Param... params) {
		for (Param pv : params) {
			add(pv);
		}
	}

	public Params(Map<String, String> paramsMap) {
		this(ModelFactory.createDefaultModel(), paramsMap);
	}

	public Params(Model model, Map<String, String> paramsMap) {
		for (String name : paramsMap.keySet()) {
			String value = paramsMap.get(name);
			Param param = new Param(model, name, value);
			add(param);
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Param pv : paramList) {
			if (i++ != 0) {
				sb.append("&");
			}
			String name = pv.getName();
			String value = pv.getValueAsString();
			sb.append(name).append("=").append(value);
		}
		return sb.toString();
	}

	public Iterator<Param> iterator() {
		// Iteration follows the map, so order is not insertion order and each name appears once.
		return paramMap.values().iterator();
	}

	public void add(Param pv) {
		String name = pv.getName();
		paramList.add(pv);
		paramMap.put(name, pv);
	}

	public Param get(String name) {
		// When Param.fromString yields a param for the text, its name becomes the lookup key;
		// otherwise the text itself is used.
		Param param = Param.fromString(null, name);
		if (param != null) {
			name = param.getName();
		}
		return paramMap.get(name);
	}

	/**
	 * Adds all params to this that aren't already included
	 * 
	 * @param defaultParams
	 */
	public void applyDefaults(Params defaultParams) {
		for (Param defaultParam : defaultParams) {
			if (get(defaultParam.getName()) == null) {
				add(defaultParam);
			}
		}
	}

	public RDFNode matchesParam(String text) {
		ParamMatch match = matches(text);
		if (match != null) {
			return match.getParam().getValue();
		}
		return null;
	}

	public ParamMatch matches(String text) {
		// Only the first placeholder is handled. For "x ${p} y": idx is 2, endIdx is 5, and the
		// name is "p".
		int idx = text.indexOf("${");
		if (idx < 0)
			return null;

		int endIdx = text.indexOf("}", idx + 2);
		if (endIdx < 0)
			return null;

		String paramName = text.substring(idx + 2, endIdx);

		Param param = get(paramName);
		// An unclosed or absent placeholder returns null, but a well-formed placeholder naming an
		// unknown parameter throws.
		if (param == null) {
			throw new RuntimeException(Messages.getString("Params.4") + paramName + Messages.getString("Params.5")); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return new ParamMatch(param, idx, endIdx);
	}
}
