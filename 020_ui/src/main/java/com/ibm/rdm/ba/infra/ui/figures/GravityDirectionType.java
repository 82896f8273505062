package com.ibm.rdm.ba.infra.ui.figures;

/**
 * The side a flow layout packs its figures against.
 */
public enum GravityDirectionType {
	/**
	 * NORTH and SOUTH stack vertically, EAST and WEST horizontally.
	 */
	NORTH, SOUTH, EAST, WEST
}
