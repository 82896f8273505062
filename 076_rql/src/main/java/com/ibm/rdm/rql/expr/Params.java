package com.ibm.rdm.rql.expr;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.NodeIterator;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Seq;
import com.ibm.rdm.rql.expr.value.Param;
import com.ibm.rdm.rql.obj.RdfObj;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/** Represents a list of typed query parameters.  These parameters are passed as a list
 * if RDF values seq when the query is sent to a database, but they can be converted 
 * to a list of strings (pairs of property and value) for URL representation in a GET.
 *   
 * TODO: Right now it has no ValidationContext, since it raises an runtime exception instead
 * ultimately it should validate theough that context.error() method
 *
 */
public class Params extends RdfObj implements Iterable<Param>{
	
	/**
	 * Field initializers run after the super constructor, so the node is already set here; every
	 * constructor gets a map built from the sequence as it stands.
	 */
	private Map<String, Param> paramMap = toMap();

	public Params( Model model, Resource node ){
		super(model, node);
	}

	public Params( Model model, Param... params ){
		this( model, toParamsList(params) );
		// The delegated constructor has already built the map once; this second build yields the
		// same content.
		this.paramMap = toMap();  // toMap() happens again here
	}
	
	public Params( Model model, Collection<Param> params ){
		super(model, toSeq(model,params));
	}
	
	public static List<Param> toParamsList( Param... params ){
		List<Param> paramsList = new ArrayList<Param>();
		
		for( Param param : params ){
			paramsList.add(param);
		}
		
		return paramsList;
	}
	
	public Params( Map<String,String[]> paramsMap ){
		this(ModelFactory.createDefaultModel(), paramsMap );
		this.paramMap = toMap();  // toMap() happens again here
	}

	public Params( Model model, Map<String,String[]> paramsMap ){
		super(model, toSeq(model, paramsMap));
	}
	
	private static Seq toSeq( Model model, Collection<Param> params ){
		Seq seq = model.createSeq();
		for( Param pv : params ){
			seq.add(pv.getResource());
		}
		return seq;
	}
	
	private static Seq toSeq( Model model, Map<String,String[]> paramsMap ){
		List<Param> params = new ArrayList<Param>();
		
		// HashMap key order is unspecified, so the order of the resulting sequence, and of
		// toString() output, may differ from the order in which the parameters were supplied.
		for( String name : paramsMap.keySet() ){
			String[] values = paramsMap.get(name);
			Param param = new Param(model, name, values);
			params.add(param);
		}
		return toSeq( model, params );
	}
	
	private Map<String, Param> toMap(){
		Map<String, Param> paramMap = new HashMap<String, Param>();
		for( NodeIterator i = getSeq().iterator(); i.hasNext(); ){
			Resource paramValueNode = (Resource) i.next();
			Param pv = new Param(model, paramValueNode);
			// Parameters with the same name overwrite each other, so the map keeps the last one
			// while the sequence keeps them all.
			paramMap.put(pv.getName(), pv);
		}
		return paramMap;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		int i = 0;
		for( NodeIterator it = getSeq().iterator(); it.hasNext(); ){
			Resource node = (Resource) it.next();
			Param pv = new Param(model, node);
			
			// Each parameter after the first is preceded by "&", giving name=value pairs joined as
			// in a URL query string.
			if( i++ != 0 ) sb.append("&");
			String name = pv.getName();
			RDFNode v = pv.getValue();
			// A resource value holds several values, and each one is written as its own pair: a
			// parameter "x" with values a and b gives "x=a&x=b".
			if( v instanceof Resource ){
				String[] vs = pv.getValuesAsString();
				for( int j = 0; j < vs.length; j++ ){
					if( j > 0 ) sb.append("&");
					sb.append(name).append("=").append(vs[j]);
				}
			} else {
				String value = pv.getValueAsString();
				sb.append(name).append("=").append(value);
			}
		}
		return sb.toString();
	}
	
	public Seq getSeq(){
		// A Params with no node has no sequence, and add() and toString() then throw
		// NullPointerException.
		return node == null ? null : model.getSeq((Resource)node);
	}
	
	@Override
	public Iterator<Param> iterator(){
		// Iteration follows the name map, so it yields one Param per name in unspecified order,
		// not in sequence order.
		return paramMap.values().iterator();
	}

	public void add( Params params ){
		for( NodeIterator i = params.getSeq().iterator(); i.hasNext(); ){
			Resource sub = (Resource)i.next();
			add(new Param(params.getModel(), sub));
		}
	}
	
	public void add( Param pv ){
		String name = pv.getName();
		// Both the sequence and the map are updated so that iteration, get() and toString() stay
		// in agreement.
		getSeq().add(pv.getResource());
		paramMap.put(name, pv);
	}
	
	public Param get( String name ){
		
		// When the name parses as parameter syntax, its parsed name is used for the lookup;
		// otherwise the raw string is used as the key.
		Param param = Param.fromString(null, name);
		if (null != param) {
			name = param.getName();
		}
		
		return paramMap.get(name);
	}
	
	/** Adds each default parameter whose name is not already present.
	 */
	public void applyDefaults( Params defaultParams ){
		for( Param defaultParam : defaultParams ){
			String name = defaultParam.getName();
			// An existing name is left as is, so explicit values take precedence over defaults.
			if( get(name) == null ){
				add(defaultParam);
			}
		}
	}
	
	/** If the given string matches the parameter syntax, look up parameter by name
	 * e.g. ID range... [${param*}]
	 *      ${param1} -> [http://open-services.net/ns/core#title]
	 */
	public RDFNode matchesParam( String s ){
		ParamMatch m = matches( s );
		if( m != null ){
			return m.getParam().getValue();
		}
		return null;
	}
	
	public ParamMatch matches( String s ){
		// Only the first "${...}" occurrence is examined; any later ones in the string are
		// ignored.
		int idx = s.indexOf("${");
		if( idx < 0 ) return null;
		// The search for the closing brace begins after "${", so "${}" yields an empty parameter
		// name.
		int endIdx = s.indexOf("}", idx + 2);
		if( endIdx < 0 ) return null;
		String paramName = s.substring(idx + 2, endIdx);
		Param param = get(paramName);
		if( param != null ){
			return new ParamMatch(param, idx, endIdx);
		} else {
			// TODO: FIXME.  Make this param handleing code a ValidationContext - but how get context here??
			throw new RuntimeException(Messages.getString("Params.4") + paramName + Messages.getString("Params.5"));
		}
	}
	
	class ParamMatch {
		private Param param;
		private int startPos;
		private int endPos;
		/**
		 * startPos is the index of "$" and endPos the index of "}"; for "a${p}" they are 1 and 4.
		 */
		public ParamMatch( Param param, int startPos, int endPos ){
			this.param = param;
			this.startPos = startPos;
			this.endPos = endPos;
		}
		public Param getParam(){
			return param;
		}
		public int getStartPos() {
			return startPos;
		}
		public int getEndPos() {
			return endPos;
		}
	}
}
