/*
 * Holds the localized status and completion texts that the template requests publish while they
 * run.
 */
package com.ibm.rdm.fronting.server.rrs.templates.internal;

import org.eclipse.osgi.util.NLS;

public class TemplateServiceMessages extends NLS {

    static {
        // When the class loads, Eclipse NLS fills each public static String from the bundle of
        // this name, so every field name must match a key there.
        initializeMessages("templateServiceMessages", TemplateServiceMessages.class);
    }  
    
    public static String ArtifactTemplateCreated;
    public static String InitializingArtifactTemplate;    
    public static String SavingArtifiactTemplate;
    public static String UpdatingArtifactTemplate;    
    public static String ArtifactTemplateUpdated;
    
    public static String RetrievingArtifactTemplate;
    public static String CreatingArtifactFromTemplate;
    public static String ArtifactCreatedFromTemplate;

}
