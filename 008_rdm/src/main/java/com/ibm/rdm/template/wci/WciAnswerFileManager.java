package com.ibm.rdm.template.wci;

import com.ibm.rdm.template.wincommon.WinAnswerFileManager;

/**
 * Manages the answer file for Sysprep WCI images.
 */

public class WciAnswerFileManager extends WinAnswerFileManager implements WciTemplateConstants {

	
	private WciTaskUpdate wciTaskUpdate;
    
	/**
     * <code>manageUnattendedSection</code> makes sure the Unattended section exists in the answer file.
     */

	
    protected void manageUnattendedSection() {     
        // Each section is added only if it is missing, so running this again does not create a
        // duplicate section.
        if (getSectionName("Unattended") == -1) {
            putSectionName("Unattended");
  
        }        
    }
 
    /**
     * <code>manageGuiUnattendedSection</code> adds sections, keys and values in the GuiUnattended section of the answer file.
     */
   
    protected void manageGuiUnattendedSection() 
    {
        if ( getSectionName("GuiUnattended") == -1 ) 
        {
            putSectionName("GuiUnattended");		            
        }
        // Add keys
        // Timezone
        updateSectionKeyValue("GuiUnattended","TimeZone","\"%Timezone%\"");
    }
    
    
    /**
     * <code>manageRegionalSection</code> adds sections, keys and values in the RegionalSettings section of the answer file.
     */
    protected void manageRegionalSection() { 
        if (getSectionName("RegionalSettings") == -1) {
            putSectionName("RegionalSettings");  
        }
        
        updateSectionKeyValue("RegionalSettings", "Language", "\"%LocaleLanguage%\"");
        updateSectionKeyValue("RegionalSettings", "LanguageGroup", "\"%LocaleLanguageGroup%\"");
    }   
    
    
    /**
     * <code>manageIdentificationSection</code> adds sections, keys and values in the Identification section of the answer file.
     */
    protected void manageIdentificationSection() {
        if (getSectionName("Identification") == -1) {
            putSectionName("Identification");
            
        }
        
        // in a domain
        if (bDomain) {
            // set join domain to domain
            updateSectionKeyValue("Identification", "JoinDomain", "\"%DomainName%\"");
            // set domain admin user
            updateSectionKeyValue("Identification", "DomainAdmin", "\"%DomainAdminUser%\"");
            // set domain admin password
            updateSectionKeyValue("Identification", "DomainAdminPassword", "\"%DomainAdminPassword%\"");
            
            // Domain and workgroup keys are mutually exclusive, so the keys from the other mode
            // are removed whatever the earlier contents were.
            removeSectionKeyValue("Identification", "JoinWorkgroup");
            
            // The EncryptedDomainAdminPassword key is only written or removed when the OS type
            // code is 4 or higher.
            if (iOSType >= 4){
                updateSectionKeyValue("Identification", "EncryptedDomainAdminPassword", "No");
            }           
        } else {
            // setup as standalone
            updateSectionKeyValue("Identification", "JoinWorkgroup", "\"%WorkgroupName%\"");
            
            // All three domain keys are removed so that an answer file reused from a domain setup
            // does not keep its credentials.
            removeSectionKeyValue("Identification", "JoinDomain");
            removeSectionKeyValue("Identification", "DomainAdminPassword");
            removeSectionKeyValue("Identification", "DomainAdmin");
            
            if (iOSType >= 4){
                removeSectionKeyValue("Identification", "EncryptedDomainAdminPassword");
            }            
        }
    }
    
    
   
    private final void initialize() {
    	wciTaskUpdate = null;    	
    }
   

	/**
     * Creates a wci answer file manager given a task object
     *
     * @param aObjWciTaskUpdate wci task object
     */
    public WciAnswerFileManager(WciTaskUpdate aObjWciTaskUpdate) 
    {
        // Call base constructor
        super(aObjWciTaskUpdate);
        
        // Initialize
        initialize();
        // Set after initialize(), which would otherwise clear it back to null.
        wciTaskUpdate = aObjWciTaskUpdate;
        
        // Setup base class members
        iOSType = wciTaskUpdate.getOSType();
        // These base fields decide the branches in manageIdentificationSection, so they must be
        // set before any manage method runs.
        bInstallServer = wciTaskUpdate.isInstallServer();
        bDomain = wciTaskUpdate.isDomain();
    }
    
    /**
     * This constructor leaves iOSType and bDomain at their base class values.
     */
    public WciAnswerFileManager() {
    	initialize();
    }

}
