/*
 * Holds one query result row: bindings keyed by name, plus the row index.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jalvetec.com.ibm.rdm.fronting.server.common.util.ObjectUtil;

public class Result {

	/**
	 * Created lazily by getBindingsMap. The map that method returns is the only way to add
	 * bindings.
	 */
	protected Map<String, Binding> bindingMap;
	protected int index;

	public Result() {
	}

	public List<Binding> getBindings() {
		Collection<Binding> bindings = getBindingsMap().values();
		// Returns a copy, so changes to the list do not touch the map. Order follows HashMap
		// iteration.
		return new ArrayList<Binding>(bindings);
	}
	
    public Binding getBindingByName(String name) {
        return getBindingsMap().get(name);
    }
    
    public Map<String, Binding> getBindingsMap() {
        if (bindingMap == null) {
            bindingMap = new HashMap<String, Binding>();
        }
        return bindingMap;
    }
    
	public int getIndex() {
		return index;
	}

	public void setIndex(int value) {
		this.index = value;
	}

    @Override
    public String toString() {
        return "Result [index=" + index + ", bindingMap=" + ObjectUtil.renderMap(bindingMap) + "]";
    }
	
	
}
