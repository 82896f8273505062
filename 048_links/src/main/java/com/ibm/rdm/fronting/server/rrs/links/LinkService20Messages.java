/*
 * Holds the localized message texts for the links service as public static String fields, which
 * the static block has NLS fill from the "linkServiceMessages" bundle when the class loads.
 */
package com.ibm.rdm.fronting.server.rrs.links;

import org.eclipse.osgi.util.NLS;

public class LinkService20Messages extends NLS {
    public static String Error_Invalid_QueryString_Params;
    public static String Error_URL_Not_Allowed_Without_Parameters;
    public static String Error_NonExistent_LinkType_For_Predicate;
    public static String Error_Link_End_Constraint_Violation;
    public static String Model_Parameter_Null;
    public static String Link_Predicate_Null_Log_Msg;
    public static String Type_Constraint_Not_Resource_Log_Msg;
    public static String Invalid_Rdf_Xml;
    public static String Resource_Not_A_Link;
    public static String Literal_Values_Not_Permitted;
    public static String Property_Is_System_Defined;
    public static String Malformed_Attribute_Value;
    public static String Required_Resource_Not_Found;
    public static String Property_Not_A_Resource;

    static {
        // NLS binds each field to the bundle key of the same name, so a field and its key must be
        // renamed together.
        NLS.initializeMessages( "linkServiceMessages", LinkService20Messages.class ); //$NON-NLS-1$
    }
}
