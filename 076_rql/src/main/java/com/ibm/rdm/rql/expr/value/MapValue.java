/*
 * Turns an RDF resource into a map from predicate URI to Value. The map is filled once, in the
 * constructor, by converting each listed node with Value.create, so nested blank nodes become
 * nested MapValues. The ordered views and the iterator sort the keys again on every call. flatten
 * walks nested maps depth-first in that same order. Printing goes through the pretty printer's
 * visitMapValue.
 */
package com.ibm.rdm.rql.expr.value;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.rql.expr.visitor.Context;
import com.ibm.rdm.rql.expr.visitor.RqlVisitor;
import com.ibm.rdm.rql.obj.RdfObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapValue extends Value
{
	private Map<String, Value>	map;

	public MapValue(Context context, Model model, Resource res) {
		super(model, res);

		this.map = new HashMap<String, Value>();

		// init
		for (RdfObj.Listed l : listedNodes()) {
			String uri = l.getPredicate().getURI();
			Value v = Value.create(context, model, l.getNode());
			// If several listed nodes share a predicate URI, the last one converted wins, because
			// put overwrites the HashMap entry.
			put(uri, v);
		}
	}

	public MapValue(Model model, Resource res) {
		this(defaultContext, model, res);
	}

	/**
	 * Returns the live backing map, so changes made through it show up in get, keySet and the
	 * ordered views.
	 */
	public Map<String, Value> getMap() {
		return map;
	}

	public List<Value> flatten() {
		return flatten(this);
	}

	/**
	 * Recurses depth-first in sorted key order and keeps only the leaves. For example, a -> 1, b
	 * -> {c -> 2, d -> 3} gives [1, 2, 3], and an empty nested map adds nothing.
	 */
	private List<Value> flatten(MapValue v) {
		List<Value> result = new ArrayList<Value>();

		List<String> keys = v.orderedKeys();

		for (String key : keys) {
			Value value = v.get(key);

			if (value instanceof MapValue) {
				List<Value> results = flatten((MapValue) value);
				result.addAll(results);
			} else {
				result.add(value);
			}
		}
		return result;
	}

	public void put(String prop, Value v) {
		map.put(prop, v);
	}

	public Value get(String prop) {
		return map.get(prop);
	}

	public Set<String> keySet() {
		return map.keySet();
	}

	public List<String> orderedKeys() {
		// Sorts a copy of the keys in natural String order, so the backing key set is left
		// untouched.
		List<String> keys = new ArrayList<String>(map.keySet());
		Collections.sort(keys);
		return keys;
	}

	public List<Value> orderedValues() {
		List<Value> values = new ArrayList<Value>();

		for (String key : orderedKeys()) {
			Value v = get(key);
			values.add(v);
		}
		return values;
	}

	public Iterator<Value> getValueIterator() {
		return orderedValues().iterator();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	@Override
	public String toString() {
		return (String) getPrettyPrinter().visitMapValue(defaultContext, this);
	}

	@Override
	public Object accept(Context context, RqlVisitor visitor) {
		return visitor.visitMapValue(context,this);
	}

}
