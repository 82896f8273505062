package com.ibm.trl.acf.api.html;

import java.util.List;

import org.xml.sax.ContentHandler;
import org.xml.sax.ext.LexicalHandler;

/**
 * A stage of the HTML processing pipeline: it receives the SAX events of the document.
 */
public interface AbstractFilter extends ContentHandler, LexicalHandler {

	/**
	 * The rules of a filter.
	 */
	interface RuleSet {
	}

	/**
	 * @return true if the content this stage received has to be filtered
	 */
	boolean needsToBeFiltered();

	/**
	 * @param rulesInMap the rules, one map each
	 * @return the rules in the form this stage uses, or null if it uses none
	 */
	RuleSet changeRuleFormat(List rulesInMap);

	/**
	 * @return the content as changed by this stage, or null if the stage keeps none
	 */
	String getUpdatedContent();

	/**
	 * Switches the stage to XHTML processing.
	 */
	void doXhtmlProcessing();
}
