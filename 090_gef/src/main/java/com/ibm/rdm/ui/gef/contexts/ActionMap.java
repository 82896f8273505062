/*
 * Holds actions keyed by action id; the action bar contributor walks entryIterator to install one
 * global handler per id, and toString gives a compact trace form.
 */
package com.ibm.rdm.ui.gef.contexts;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.action.IAction;

abstract class ActionMap {
    
	private HashMap<String, IAction> map = new HashMap<String, IAction>();
	
	/**
	 * Asserts the action is non-null, then replaces any entry with the same id and returns the
	 * action it displaced, or null.
	 */
	public IAction update(IAction action) {
		Assert.isNotNull(action);
		return map.put(action.getId(), action);
	}

	public Iterator<Map.Entry<String, IAction>> entryIterator() {
		return getMap().entrySet().iterator();
	}

	protected Map<String, IAction> getMap() {
		return map;
	}

    @Override
    public String toString() {
        // Example output: {copy=CopyAction, paste}. An entry with a null action shows only its
        // key, and the counter keeps the separator off the last entry.
        StringBuffer buffer = new StringBuffer("{");
        int i = 0;
        for (Map.Entry<String, IAction> entry : map.entrySet()) {
            buffer.append(entry.getKey());
            if (entry.getValue() != null) {
                buffer.append("=").append(entry.getValue().getClass().getSimpleName());
            }
            i++;
            if (i < map.size()) {
                buffer.append(", ");
            }
        }
        buffer.append("}");
        return buffer.toString();
    }

}
