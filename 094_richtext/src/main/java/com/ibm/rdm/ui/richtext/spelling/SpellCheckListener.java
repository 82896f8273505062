/*
 * Observer callbacks for spell results; the service calls noteMistakes for each block and calls
 * discardMistakes before a full recheck.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rdm.richtext.model.FlowType;

import java.util.Collection;

public interface SpellCheckListener {
	void noteMistakes(FlowType block, Collection<SpellingMistake> mistakes, Collection<SpellingMistake> obsoleteMistakes);  
	void aboutToQueue(FlowType block, Collection<SpellingMistake> existingMistakes);
	void discardMistakes();
}
