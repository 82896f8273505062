/*
 * Gateway shapes reuse the activity view setup, adding a "Name" child.
 */
package com.ibm.rdm.ba.process.ui.diagram.view.factories;

public class GatewayViewFactory extends ActivityViewFactory {

}
