/*
 * Checked exception that BrowserUtil throws when the repository matched to a URI is not connected.
 */
package com.ibm.rdm.integration.calm;

public class CalmConnectionException extends Exception
{
    private static final long serialVersionUID = 5307986378395114490L;

}
