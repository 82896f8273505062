/*
 * Returns one cached CfgRule per rule type, created on first request, so all callers of a type
 * share its last-error messages.
 */
package com.ibm.rdm.app.config.ui.util;

import java.util.HashMap;

public class CfgRuleFactory {

	private CfgRuleFactory() {}
	
	private static HashMap<ICfgRule.RuleType, ICfgRule> rules = new HashMap<ICfgRule.RuleType, ICfgRule>();
	
	public static ICfgRule createRule(ICfgRule.RuleType ruleType) {
		
		ICfgRule rule = rules.get(ruleType);
		
		if (rule == null) {
			rule = new CfgRule(ruleType);
			rules.put(ruleType, rule);
		}
		return rule;
		
	}
		
}
