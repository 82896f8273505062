package com.ibm.team.enterprise.systemdefinition.common.internal.impl;

import com.ibm.team.build.extensions.common.debug.LogString;
import com.ibm.team.build.extensions.common.util.Verification;
import com.ibm.team.enterprise.systemdefinition.common.IPackagingItem;
import com.ibm.team.enterprise.systemdefinition.common.model.IFmidItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IFunctionDefinitionHandle;
import com.ibm.team.enterprise.systemdefinition.common.model.ILanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IPackagingItemDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IStringHelper;
import com.ibm.team.enterprise.systemdefinition.common.model.IVersionDefinition;
import com.ibm.team.enterprise.systemdefinition.common.model.IZosLanguageDefinition;
import com.ibm.team.enterprise.systemdefinition.common.util.SystemDefinitionLogString;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class contains common helper methods for packaging
 */
public class Packaging {

    public static final String className = Packaging.class.getSimpleName();
    
    /**
     * Determines if the default patterns contain the extension (case-insensitive)
     * 
     * @param extension a file extension e.g. .abc
     * @param defaultPatterns the default file extension patterns joined by a comma e.g. .avp,.avs,.avs1,.avs2,.avs3
     * @return true - if the extension is one of the default patterns
     */
    public final static boolean containsExtension(String defaultPatterns, String extension) {
        boolean result = false;
        if (defaultPatterns != null && extension != null) {
            // Patterns are split on commas without trimming, so ".avp, .avs" stores " .avs" and
            // ".avs" does not match. Empty items between commas are kept and trailing ones
            // dropped. Example: ".AVP,.avs" with ".avs" gives true.
            List<String> list = Arrays.asList(defaultPatterns.toLowerCase().split(","));
            return list.contains(extension.toLowerCase());
        }
        return result;
    }
    
    /**
     * Checks if language definition default patterns contains the specified extension
     * 
     * @param langDef the language definition
     * @param extension the file extension
     * @return true - if the file extension is in the default extensions
     */
    public final static boolean containsExtension(ILanguageDefinition langDef, String extension) {
        if (langDef == null)
            return false;
        if (Verification.isEmpty(langDef.getDefaultPatterns()))
            return false;
        for (IStringHelper stringHelper : langDef.getDefaultPatterns()) {
            // A null pattern value matches only a null extension. Otherwise the pattern is trimmed
            // but the extension is not, and a null extension never equals a non-null pattern.
            if (stringHelper.getValue() == null) {
                if (extension == null)
                    return true;
            } else if (stringHelper.getValue().trim().equalsIgnoreCase(extension))
                return true;
        }
        return false;
    }
    
    /**
     * Checks if folder is in the folders attribute
     * 
     * @param langDef the language definition
     * @param folders the folders definition joined by a comma e.g. MACLIB,HELP,SRCLIB
     * @param folder the folder 
     * @return true - if the folder is in the folders attribute
     */
    public final static boolean containsFolder(ILanguageDefinition langDef, String folders, String folder) {
        if (langDef == null || folders == null || folder == null)
            return false;
        if (Verification.isNonEmpty(langDef.getDefaultPatterns())) {
            // Only the first default pattern is compared with the folder, untrimmed and ignoring
            // case. A match returns true before folders is consulted.
            IStringHelper stringHelper = langDef.getDefaultPatterns().get(0);
            if (folder.equalsIgnoreCase(stringHelper.getValue()))
                return true;
        }
        List<String> list = Arrays.asList(folders.toUpperCase().split(","));
        return list.contains(folder.toUpperCase());
    }
    
    /**
     * Checks if folder is in the folders attribute
     * 
     * @param langDef the language definition
     * @param folder the folder 
     * @return true - if the folder is in the folders attribute
     */
    public final static boolean containsFolder(ILanguageDefinition langDef, String folder) {
        if (langDef == null || folder == null)
            return false;
        // Definitions that are not IZosLanguageDefinition return false here, even when their first
        // default pattern equals the folder.
        if (!(langDef instanceof IZosLanguageDefinition)) {
            return false;
        }
        if (Verification.isNonEmpty(langDef.getDefaultPatterns())) {
            IStringHelper stringHelper = langDef.getDefaultPatterns().get(0);
            if (folder.equalsIgnoreCase(stringHelper.getValue()))
                return true;
        }
        IZosLanguageDefinition zDef = (IZosLanguageDefinition) langDef;
        // The folder list is read only when SmpePackaging exists and has full state. The cast
        // below also requires that object to be an IPackagingItemDefinition, or a
        // ClassCastException is thrown.
        if (!zDef.hasSmpePackaging())
                return false;
        if (!zDef.getSmpePackaging().hasFullState())
                return false;
        String folders = ((IPackagingItemDefinition) zDef.getSmpePackaging()).getFolders();
        if (folders == null)
                return false;
        List<String> list = Arrays.asList(folders.toUpperCase().split(","));
        return list.contains(folder.toUpperCase());
    }
    
    /**
     * Split the comma delimited list into an array list, keeping trailing empty elements.
     * 
     * @param s a comma delimited string
     * @return arrayList
     */
    public final static List<String> getArrayList(String s) {
        // The limit is the comma count plus one, so trailing empty items survive. Limit 0 applies
        // only when there is no comma and yields the whole string. Example: "a,b,," gives [a, b,
        // "", ""], where plain split gives [a, b]. A null s throws.
        return new ArrayList<String>(Arrays.asList(s.split(",",(s.contains(","))?1+s.length()-s.replace(",","").length():0)));
    }
    
    public final static String getElementFunctionName(IVersionDefinition componentId, IFmidItemDefinition fmidItemDef) {
        StringBuilder sb = new StringBuilder();
        // replaceFirst reads the prefix as a regular expression and removes its first match
        // anywhere in the component id. Example: prefix "AB", id "AB12" and name "F1" give
        // "AB-12-F1".
        sb.append(componentId.getComponentPrefix())
                .append("-")
                .append(componentId.getComponentId().replaceFirst(componentId.getComponentPrefix(), ""))
                .append("-")
                .append(fmidItemDef.getName());
        return sb.toString();
    }
    
    /**
     * Gets the name of the functions in the functions and inserts a blank string in to the first element in the
     * returned array.  The blank string is not a function name but stands for the default entry.
     * 
     * @param functions a list of IFunctionDefinition objects
     * @return an array of the IFunctionDefinition names
     */
    public final static String[] getFunctionArray(List<?> functions) {
        // Slot 0 holds the blank default, so list position i lands at array index i+1;
        // getFunctionIndex and getFunctionValue use the same offset. Example: [f1, f2] gives ["",
        // f1, f2].
        String [] functionArray = new String[functions.size()+1];
        functionArray[0]="" ; //$NON-NLS-1$
        for (int i=1; i<functions.size()+1 ; i++) {
                IFunctionDefinition function = (IFunctionDefinition) functions.get(i-1);
                functionArray[i] = function.getName();
        }
        return functionArray;
    }
    
    /**
     * Returns the 1-based index matching getFunctionArray. 0 means no match and selects the blank
     * default entry.
     */
    public final static int getFunctionIndex(List<?> functions, IFunctionDefinitionHandle handle) {
        for (int i=0 ; i<functions.size() ; i++) {
            IFunctionDefinition function = (IFunctionDefinition) functions.get(i);
            if (function.sameItemId(handle))
                return i+1;
        }
        return 0;
    }

    public final static String getFunctionName(List<?> functions, IFunctionDefinitionHandle handle) {
        for (int i=0 ; i<functions.size() ; i++) {
            IFunctionDefinition function = (IFunctionDefinition) functions.get(i);
            if (function.sameItemId(handle))
                return function.getName();
        }
        // An unmatched handle yields the empty string, the same text as the default entry.
        return ""; //$NON-NLS-1$
    }

    public final static IFunctionDefinitionHandle getFunctionValue(List<?> functions, int index) {
        // An index of 0 or below is the default entry and maps to null. An index above
        // functions.size() throws IndexOutOfBoundsException.
        if (index>0) {
            return (IFunctionDefinitionHandle) functions.get(index-1);
        } 
        return null;
    }

    public final static JSONObject getJsonObject(String jsonString) {
        JSONObject jsonObject = new JSONObject();
        // Null input, or an IOException while parsing, returns the empty JSONObject, and the
        // failure is only printed. Runtime exceptions are not caught.
        if (jsonString!=null) {
            try {
                StringReader reader = new StringReader(jsonString); 
                jsonObject = JSONObject.parse(reader);
            } catch (IOException e) {
                // the jsonString could not be parsed
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
    
    public final static String getLabel(IPackagingItem item) {
        // The label shape follows which names are null: "name.type" without a folder,
        // "language.type/folder" without a file, and "language.type/folder/file" otherwise.
        if (item.getFolderNameExtended()==null) { //LangDef
            return new StringBuilder()
                .append(item.getName())
                .append(".")//$NON-NLS-1$
                .append(SystemDefinitionLogString.getName(item.getItemtype()))
                .toString();
        } else if (item.getFileName()==null) { //PackagingItemDefinition
            return new StringBuilder()
                .append(item.getLanguageItem().getName())
                .append(".")//$NON-NLS-1$
                .append(SystemDefinitionLogString.getName(item.getItemtype()))
                .append("/") //$NON-NLS-1$
                .append(LogString.valueOf(item.getFolderNameExtended()))
                .toString();
        } 
        //PackagingDetailDefinition
        return new StringBuilder()
            .append(item.getLanguageItem().getName())
            .append(".")
            .append(SystemDefinitionLogString.getName(item.getItemtype()))
            .append("/")
            .append(LogString.valueOf(item.getFolderNameExtended()))
            .append("/")
            .append(LogString.valueOf(item.getFileName()))
            .toString();
    }

    public final static boolean isFunction(List<?> functions, IFunctionDefinition handle) {
        for (int i=0 ; i<functions.size() ; i++) {
            IFunctionDefinition function = (IFunctionDefinition) functions.get(i);
            if (function.sameItemId(handle))
                return true;
        }
        return false;
    }
}
