/*
 * Represents a misspelled word by its start and end model positions and can project them onto a
 * viewer's edit parts as a selection range. Suggestions come from one spell checker shared by all
 * instances. It is created when the class loads and rebuilt whenever the dictionary preference
 * changes, through the listener the static block registers with SpellCheckPreferences.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rcp.textanalyzer.spellchecker.SpellChecker;
import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextEditPart;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.ModelLocation;

public class SpellingMistake {

	/**
	 * Shared by every instance; it holds whatever createSpellChecker returned, which is null when
	 * the locale could not be set.
	 */
	private static SpellChecker spellChecker = SpellCheckUtil.createSpellChecker();
	
	// Trigger the creation of new dictionaries if the selected one changes. 
	
	private static final SpellCheckPreferences.SpellingSettingsChangeListener DICT_UPDATER = new SpellCheckPreferences.SpellingSettingsChangeListener() {

		// Keys and values arrive as parallel arrays; only the dictionary key matters here, and the
		// old checker is disposed before its replacement is made.
		public void settingsChanged(Object[] keys, Object[] values) {
			for (Object key : keys) {
				if (key.equals("com.ibm.rdm.ui.richtext.spelling.dictionaryname")) {
					// Dictionary preference changed, re-create spell checker
					if(spellChecker != null) spellChecker.dispose();
					spellChecker = SpellCheckUtil.createSpellChecker();
				}
			}			
		}
		
	};
	
	static {
	    SpellCheckPreferences.getInstance().addSettingsChangeListener(DICT_UPDATER);
	};
	
	private ModelLocation begin;
	private ModelLocation end;
	private String word;

    public SpellingMistake(ModelLocation begin, ModelLocation end, String word) {
		super();
		// Both positions are required and the word must have at least one character.
		if (begin == null || end == null || word.length() < 1)
			throw new IllegalArgumentException();
		this.begin = begin;
		this.end = end;
		this.word = word;
	}
    
    /**
     * Returns null when either position's model has no edit part registered in the viewer, for
     * example when that text is not displayed.
     */
    public SelectionRange determineRange(GraphicalTextViewer viewer) {
        TextLocation start = findTextLocation(getStartLocation(), viewer);
        TextLocation end = findTextLocation(getEndLocation(), viewer);
        if (start != null && end != null)
            return new SelectionRange(start, end, true, true);
        return null; // mistake not found in editor tree
    }
    
    protected TextLocation findTextLocation(ModelLocation loc, GraphicalTextViewer textViewer) {
        if (loc != null) {
            TextEditPart part = (TextEditPart)textViewer.getEditPartRegistry().get(loc.model);
            if (part != null)
                return new TextLocation(part, Math.min(loc.offset, part.getLength()));
        }
        return null;
    }
    
	public ModelLocation getEndLocation() {
		return end;
	}
	
	/**
	 * Uses the shared checker, so suggestions follow the dictionary selected at the time of the
	 * call.
	 */
	public String[] getProposals() {
		return spellChecker.getSuggestions(word, 5, 1);
	}
	
	public ModelLocation getStartLocation() {
		return begin;
	}
	
	public String getWord() {
		return word;
	}
	
	public String toString() {
	    return word;
	}


}
