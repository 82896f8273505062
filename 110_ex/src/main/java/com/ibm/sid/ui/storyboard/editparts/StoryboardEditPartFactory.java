package com.ibm.sid.ui.storyboard.editparts;

import com.ibm.sid.ui.sketch.editparts.SketchEditPartFactory;

/**
 * Makes the edit parts of storyboard frames (sketched screens) and their widgets.
 */
public class StoryboardEditPartFactory extends SketchEditPartFactory {
}
