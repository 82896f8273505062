/*
 * Turns an RDF resource's listed nodes into a map from predicate URI to Value, built with
 * Value.create, so nested blank nodes become nested MapValues. Sorted key order gives a stable
 * sequence to orderedValues, the value iterator and flatten.
 */
package jalvetec.com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jalvetec.com.ibm.rdm.rql.expr.visitor.Context;
import jalvetec.com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import jalvetec.com.ibm.rdm.rql.obj.RdfObj;

public class MapValue
	extends Value
{
	
	private Map<String, Value> map = new HashMap<String, Value>();
	
	/**
	 * If two listed nodes share a predicate, the later one in iteration order replaces the earlier
	 * in the map.
	 */
	public MapValue( Context ctx, Model model, Resource resource ) {
		super( model, resource );
		for( RdfObj.Listed listed: listedNodes() ) {
			String key = listed.getPredicate().getURI();
			Value value = Value.create( ctx, model, listed.getNode() );
			put( key, value );
		}
	}

	public MapValue( Model model, Resource resource ) {
		this( defaultContext, model, resource );
	}

	/**
	 * Returns the live map, so changes made through it show up in every ordered view.
	 */
	public Map<String, Value> getMap() {
		return this.map;
	}

	public List<Value> flatten() {
		return flatten( this );
	}
	
	/**
	 * Walks depth-first in sorted key order: a=1, b={c=2, d=3}, e=4 flattens to [1, 2, 3, 4].
	 * Nested maps are expanded in place and never appear in the result themselves.
	 */
	private List<Value> flatten( MapValue mapValue ) {
		List<Value> values = new ArrayList<Value>();
		List<String> keys = mapValue.orderedKeys();
		for( String key: keys ) {
			Value v = mapValue.get( key );
			if( v instanceof MapValue ) {
				List<Value> vs = flatten( (MapValue) v );
				values.addAll( vs );
			} else {
				values.add( v );
			}
		}
		return values;
	}
	
	public void put( String key, Value value ) {
		this.map.put( key, value );
	}

	public Value get( String key ) {
		return this.map.get( key );
	}

	public Set<String> keySet() {
		return this.map.keySet();
	}
	
	/**
	 * Keys compare as strings, so a key ending in _10 sorts before one ending in _2.
	 */
	public List<String> orderedKeys() {
		// keys are sorted to give a stable order
		List<String> keys = new ArrayList<String>( this.map.keySet() );
		Collections.sort( keys );
		return keys;
	}
	
	public List<Value> orderedValues() {
		List<Value> values = new ArrayList<Value>();
		for( String key: orderedKeys() ) {
			values.add( get( key ) );
		}
		return values;
	}
	
	public Iterator<Value> getValueIterator() {
		return orderedValues().iterator();
	}
	
	public boolean isEmpty() {
		return this.map.isEmpty();
	}
	
	@Override    
	public String toString() {
		return (String) getPrettyPrinter().visitMapValue( defaultContext, this );
	}	

	@Override    
	public Object accept( Context ctx, RqlVisitor visitor ) {
		return visitor.visitMapValue( ctx, this );
	}
	
}
