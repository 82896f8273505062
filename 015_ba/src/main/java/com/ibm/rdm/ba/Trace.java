/*
 * Reads Eclipse platform debug options to decide whether tracing is on for a plugin or for a named
 * option, and prints throwing and catching trace records to standard output. The check methods and
 * the print methods share no state, so a caller is expected to test one of the isTracingEnabled or
 * isDebugOptionEnabled methods before printing.
 */
package com.ibm.rdm.ba;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;

public class Trace {

    /**
     * Label that begins every traceThrowing record; CATCHING does the same for traceCatching.
     */
    protected static String THROWING="Throwing"; //$NON-NLS-1$
    protected static String CATCHING="Catching"; //$NON-NLS-1$

	
    /**
     * Uses the plugin's own debugging flag; a null plugin gives false.
     */
    public static boolean isTracingEnabled(Plugin plugin) {
        if (plugin != null) {
            return plugin.isDebugging();
        }
        return false;
    }
    
    /**
     * Builds the option key by appending "/debug" to the plugin id, so id "a.b" looks up
     * "a.b/debug"; the result is true only for a value equal to "true" ignoring case, and false
     * for a null id or an absent option.
     */
    public static boolean isTracingEnabled(String plugin) {
        if (plugin != null) {
            String debugname = plugin + "/debug"; //$NON-NLS-1$
            String value = Platform.getDebugOption(debugname);
            if ( value != null) {
                return value.equalsIgnoreCase("true");
            }
              
        }
        return false;
    }
    
    public static boolean isDebugOptionEnabled(String optionName) {
        if (optionName != null) {
            String value = Platform.getDebugOption(optionName);
            // Putting the literal first means a null value from getDebugOption yields false
            // without a separate null check.
            return "true".equalsIgnoreCase(value);
        }
        return false;
    }
    
   
      
    /**
     * Prints the label, the plugin's toString, a tab-separated class, then a newline and ">>>>"
     * before the message; print adds no newline after it, and a null plugin or clazz throws
     * NullPointerException.
     */
    public static void traceThrowing( Plugin plugin,Class<?> clazz, String message) {
        StringBuffer buff = new StringBuffer();
        buff.append(THROWING + " in Plugin: "+ plugin.toString() +"\t\t Class: "+clazz.toString()+"\n>>>>"+ message ); //$NON-NLS-1$
        System.out.print ( buff.toString() );
    }
    
    public static void traceThrowing( String plugin,Class<?> clazz, String message) {
        StringBuffer buff = new StringBuffer();
        // The plugin id is concatenated directly, so a null id prints as "null" rather than
        // throwing.
        buff.append(THROWING + " in Plugin: "+ plugin +"\t\t Class: "+clazz.toString()+"\n>>>>"+ message ); //$NON-NLS-1$
        System.out.print ( buff.toString() );
    
    }
    
    
    public static void traceCatching( Plugin plugin,Class<?> clazz, String message) {
        StringBuffer buff = new StringBuffer();
        buff.append(CATCHING + " in Plugin: "+ plugin.toString() +"\t\t Class: "+clazz.toString()+"\n>>>>"+ message ); //$NON-NLS-1$
        System.out.print ( buff.toString() );
    }
    
    public static void traceCatching( String plugin,Class<?> clazz, String message) {
        StringBuffer buff = new StringBuffer();
        buff.append(CATCHING + " in Plugin: "+ plugin +"\t\t Class: "+clazz.toString()+"\n>>>>"+ message ); //$NON-NLS-1$
        System.out.print ( buff.toString() );
    }

}
