/*
 * Shared base for configuration controls: it holds the field type, the validation rules and one
 * listener, and checks the subclass's getText() against the rules, keeping the first rule that
 * fails for getBrokenRule.
 */
package com.ibm.rdm.app.config.ui.controls;

import com.ibm.rdm.app.config.ui.util.ICfgRule;

import java.util.Iterator;
import java.util.Set;

/**
 * abstract implementation for all controls
 *
 */
public abstract class AbstractConfigurationControl<T> implements IConfigurationControl<T> {

	protected ICfgRule brokenRule;
	protected T fieldType;

	protected IConfigurationListener configurationListener;
	private Set<ICfgRule> rules;
	
	public AbstractConfigurationControl()
	{
		
	}
	
	public AbstractConfigurationControl(Set<ICfgRule> rules) {
		this.rules = rules;
	}

	public ICfgRule getBrokenRule() {
		return brokenRule;
	}

	public T getFieldType() {
		return fieldType;
	}

	public void addListener(IConfigurationListener listener) {
		// Replaces any earlier listener; only the last one registered is kept and notified.
		configurationListener = listener;
	}

	public Set<ICfgRule> getRules() {
		return rules;
	}
	
	public abstract String getText();

	/**
	 * Rules are checked in the set's iteration order, stopping at the first one that rejects the
	 * text; a null rule set, as left by the no-argument constructor, counts as valid.
	 */
	public boolean isTextValid() {

		if (getRules() != null) {
			for (Iterator<ICfgRule> iterator = getRules().iterator(); iterator.hasNext();) {
				ICfgRule current = iterator.next();
				if (!current.isValid(getText())) {
					brokenRule = current;
					return false;
				}
			}
		}

		// Cleared so a rule from an earlier failed check is not reported once the text passes.
		brokenRule = null;
		return true;
	}

}
