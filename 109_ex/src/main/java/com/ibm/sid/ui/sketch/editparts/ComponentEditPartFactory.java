package com.ibm.sid.ui.sketch.editparts;

/**
 * Makes the edit parts of a part (a reusable component) and its widgets.
 */
public class ComponentEditPartFactory extends SketchEditPartFactory {
}
