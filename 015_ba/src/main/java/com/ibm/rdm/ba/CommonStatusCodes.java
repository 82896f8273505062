/*
 * Integer status codes: OK is 0 and ERROR is 1.
 */
package com.ibm.rdm.ba;

public final class CommonStatusCodes {

    public static final int OK = 0;
    public static final int ERROR = 1;
    
    private CommonStatusCodes() {
        //nothing to create
    }
    
}
