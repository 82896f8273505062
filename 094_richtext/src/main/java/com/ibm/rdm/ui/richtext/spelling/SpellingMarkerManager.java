/*
 * Keeps one squiggle marker per spelling mistake that a SpellCheckService reports, for a single
 * text viewer. The constructor registers a listener on the service and creates markers for the
 * mistakes already known; after that the listener disposes the markers of a node's old mistakes,
 * adds markers for its new ones, and drops them all on discard. getMistakeAt maps a caret or
 * selection back to the mistake under it. dispose unhooks the listener and disposes the markers,
 * and it nulls the service and map, so the manager cannot be used afterwards.
 */
package com.ibm.rdm.ui.richtext.spelling;

import com.ibm.rdm.gef.text.GraphicalTextViewer;
import com.ibm.rdm.gef.text.SelectionRange;
import com.ibm.rdm.gef.text.TextLocation;
import com.ibm.rdm.richtext.model.FlowContainer;
import com.ibm.rdm.richtext.model.FlowType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class SpellingMarkerManager {

    /**
     * SpellingMistake does not override equals or hashCode, so entries match by identity, and old
     * mistakes are found only when the service passes the same instances it reported before.
     */
    protected Map<SpellingMistake, SpellingMistakeMarker> map = new HashMap<SpellingMistake, SpellingMistakeMarker>();

    protected SpellCheckService spService;

    protected GraphicalTextViewer textViewer;

    private SpellCheckListener listener = new SpellCheckListener() {

        public void aboutToQueue(FlowType node, Collection<SpellingMistake> staleMistakes) {
        }

        public void noteMistakes(FlowType node, Collection<SpellingMistake> newMistakes,
            Collection<SpellingMistake> oldMistakes) {
            // Old markers are removed before new ones are added, so a mistake present in both
            // collections ends up with a fresh marker instead of losing it.
            if (oldMistakes != null)
                for (SpellingMistake mistake : oldMistakes) {
                    SpellingMistakeMarker marker = map.remove(mistake);
                    if (marker != null) {
                        marker.dispose();
                    }
                }
            if (newMistakes != null)
                for (SpellingMistake mistake : newMistakes) {
                    map.put(mistake, new SpellingMistakeMarker(mistake, textViewer));
                }
        }

        public void discardMistakes() {
            for (SpellingMistakeMarker marker : map.values()) {
                marker.dispose();
            }
            map.clear();
        }

    };

    public SpellingMarkerManager(SpellCheckService service, GraphicalTextViewer viewer) {
        this.textViewer = viewer;
        hookService(service);
    }

    public void dispose() {
        spService.removeSpellCheckListener(listener);
        spService = null;
        for (SpellingMistakeMarker marker : map.values()) {
            marker.dispose();
        }
        map = null;
    }

    /**
     * The range is contracted first, and a mistake is returned only if both ends fall in the same
     * one; a selection from inside one misspelled word into the next gives null.
     */
    public SpellingMistake getMistakeAt(SelectionRange range) {
        range = range.getContracted();
        SpellingMistake mistake = getMistakeAt(range.begin);
        if (range.end != range.begin) {
            SpellingMistake endMistake = getMistakeAt(range.end);
            if (endMistake != mistake)
                mistake = null; // spans two
        }
        return mistake;
    }

    /**
     * Only mistakes of the block that contains the location are searched, and only those whose
     * marker resolved a range in the viewer.
     */
    protected SpellingMistake getMistakeAt(TextLocation loc) {
        FlowContainer block = ((FlowType)loc.part.getModel()).getContainingBlock();
        Collection<SpellingMistake> mistakes = spService.getSpellingMistakes(block);
        // A block the service has no entry for is treated as having no mistakes.
        if (mistakes == null)
            mistakes = Collections.emptyList();
        for (SpellingMistake mistake : mistakes) {
            SpellingMistakeMarker marker = map.get(mistake);
            if (marker != null) {
                SelectionRange range = marker.getSelectionRange();
                if (range != null && range.contains(loc))
                    return mistake;
            }
        }
        return null;
    }

    protected void hookService(SpellCheckService service) {
        this.spService = service;
        spService.addSpellCheckListener(listener);
        // initially, add all of the spelling mistakes to this manager
        Collection<SpellingMistake> mistakes = spService.getAllSpellingMistakes();
        for (SpellingMistake mistake : mistakes) {
            map.put(mistake, new SpellingMistakeMarker(mistake, textViewer));
        }
    }

}
