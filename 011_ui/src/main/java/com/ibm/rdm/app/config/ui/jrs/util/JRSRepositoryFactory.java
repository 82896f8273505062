/*
 * Declares a class with no fields or methods.
 */
package com.ibm.rdm.app.config.ui.jrs.util;

public class JRSRepositoryFactory {

}
