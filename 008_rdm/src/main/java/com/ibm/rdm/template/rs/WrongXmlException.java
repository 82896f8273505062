/*
 * Checked exception type that may carry a detail message and adds no other state.
 */
package com.ibm.rdm.template.rs;

public class WrongXmlException extends Exception {
    /**
     * The no-argument form leaves the detail message null.
     */
    public WrongXmlException() {
    }

    public WrongXmlException(String message) {
        super(message);
    }
}
