package com.ibm.rqm.print.render.fop.config;

import com.ibm.rqm.print.common.exception.PrintException;
import com.ibm.rqm.print.render.fop.FopDocumentRenderingService;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * a holder for the configuration settings related to the printing feature
 *
 */
public final class Config {

    /**
     * Single shared instance; the flags are plain fields with no synchronisation, so a setter
     * affects every later caller.
     */
    public final static Config INSTANCE = new Config();

    private boolean debugMode;
    private boolean projectAreaItemIdMode;
    private boolean idOnlyFilenameInBatch;
    private boolean landscapeMode;
    private boolean isClientLocale;

    /**
     * Prefix of the page layout key attribute Keys of the layouts are defined as follows
     * <standard|landscape>_<page size>_page_master i.e.: LANDSCAPE_LETTER_PAGE_MASTER
     */
    private static final String PAGE_LAYOUT_STRAND_KEY_PREFIX = "STANDARD_";
    private static final String PAGE_LAYOUT_LANDSCAPE_KEY_PREFIX = "LANDSCAPE_";
    private static final String PAGE_LAYOUT_KEY_SUFFIX = "_PAGE_MASTER";

    /**
     * Name of the resource bundle holding the page master identifiers
     */
    private final static String BUNDLE_NAME="com.ibm.rqm.print.render.fop.config.matser-page-template"; //$NON-NLS-1$

    /**
     * Loaded once at class load; if the bundle is missing, class initialisation fails and INSTANCE
     * is never created.
     */
    private final static ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

    private Config(){}

    public void setDebugMode(boolean isDebug){
        this.debugMode = isDebug;
    }

    public boolean isInDebugMode(){
        return debugMode;
    }

    public void setProjectAreaItemIdMode(boolean isUuidMode){
        this.projectAreaItemIdMode=isUuidMode;
    }

    public boolean isInProjectAreaItemIdMode(){
        return projectAreaItemIdMode;
    }

    public void setLandscapeMode(boolean isLandscapeMode){
        this.landscapeMode = isLandscapeMode;
    }

    public boolean isInLandscapeMode(){
        return landscapeMode;
    }

    /**
     * Retrieves the page layout ID (mapping to an XSLT template) based on the locale and the landscapeMode
     * defined by the user
     * @param locale the locale, or null for the default locale
     * @return the page master identifier
     * @throws PrintException if the page size is not supported
     */
    public String getPageMasterId(String locale) throws PrintException{

        // A null locale means the JVM default locale, given as its toString form, e.g. "en_US".
        if (locale == null){
            locale = Locale.getDefault().toString();
        }

        String pageSize=FopDocumentRenderingService.getPageSizeName(locale);
        // With no page size resolved for the locale, the letter layout is used, so only a known
        // but unmapped size reaches the exception below.
        if (pageSize ==null)
            pageSize = "LETTER";

        String pageSizeKey = null;
        if (landscapeMode){
            pageSizeKey = PAGE_LAYOUT_LANDSCAPE_KEY_PREFIX;
        }else{
            pageSizeKey = PAGE_LAYOUT_STRAND_KEY_PREFIX;
        }

        // Builds a key such as LANDSCAPE_A4_PAGE_MASTER or STANDARD_LETTER_PAGE_MASTER; the page
        // size is upper-cased with the root locale so the key does not change with the JVM default
        // locale.
        pageSizeKey = pageSizeKey + pageSize.toUpperCase(Locale.ROOT) + PAGE_LAYOUT_KEY_SUFFIX;

        try {
            // The page size variable is reused to hold the bundle value, so on failure the message
            // still shows the page size name rather than the key.
            pageSize= RESOURCE_BUNDLE.getString(pageSizeKey);
        }catch (MissingResourceException e) {
            throw new PrintException("An unsupported page size '"+pageSize+"' is used while trying to prepare the document printing", e); //$NON-NLS-1$ //$NON-NLS-2$
        }

        return pageSize;
    }

    public void setIdOnlyFilenameInBatch(boolean isIdOnly) {
        idOnlyFilenameInBatch = isIdOnly;

    }

    public boolean isIdOnlyFilenameInBatch() {
        return idOnlyFilenameInBatch;
    }

    public void setUseClientLocale(boolean isClientLocale){
        this.isClientLocale= isClientLocale;
    }

    public boolean isClientLocale(){
        return this.isClientLocale;
    }

}
