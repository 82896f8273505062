/*
 * Callback given the list of elements once a feed read finishes.
 */
package com.ibm.rdm.ui.explorer.dashboard.common;

import java.util.List;

public interface FeedReadListener<ElementType> {
    public void readFinished(List<ElementType> elements);
}
