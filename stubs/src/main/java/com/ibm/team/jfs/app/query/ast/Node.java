/*
 * Stand-in for the web-application framework host (com.ibm.team.jfs): a node of a parsed query.
 */
package com.ibm.team.jfs.app.query.ast;

public abstract class Node {
}
