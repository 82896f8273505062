/*
 * Checked exception for link failures that carries only a descriptive message.
 */
package com.ibm.rdm.integration.calm;

public class CalmLinkException extends Exception
{
    private static final long serialVersionUID = -3680022856884391L;

    public CalmLinkException(String message) {
        super(message);
    }

}
