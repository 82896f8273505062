package com.ibm.rdm.ui.gef.editor;

/**
 * Marker interface used to indicate that a specific module does not support
 * commenting or linking.
 */
public interface INoCommentingOrLinking {

    // intentionally empty - used as a marker type

}
