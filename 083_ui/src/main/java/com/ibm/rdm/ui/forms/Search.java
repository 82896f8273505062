/*
 * Declares an enum with no constants, so no instance can exist.
 */
package com.ibm.rdm.ui.forms;

public enum Search {;
}
