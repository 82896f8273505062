/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): the "union" of a parsed
 * query, between the conditions of one alternative and those of the next.
 */
package com.ibm.team.jfs.app.query.ast;

public class Union extends Node {

	@Override
	public String toString() {
		return "union";
	}
}
