package com.ibm.rdm.ui.win32.word;

import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.Variant;

/**
 * This class wraps an OleClientSite to provide convenience methods
 * for manipulating a Microsoft Word document via OLE calls.
 *
 */
public class WordUtil {

    private OleClientSite clientSite_;

    /**
     * The system's ANSI code page
     */
    /* package */ static int CodePage = OS.GetACP();

    /**
     * Creates WordUtil and initializes it with a given OleClientSite
     * @param clientSite
     */
    public WordUtil(OleClientSite clientSite){
        clientSite_ = clientSite;
    }

    /*
     * Retrieves the application automation for the given client
     * site (MS Word).
     * NOTE: Callers are responsible for calling dispose on this 
     * automation ref    
     */
    public OleAutomation getApplicationAutomation(){
        Variant variant = null;
        // The temporary automation is disposed only when Application resolves; on null it is left
        // undisposed and null is returned.
        OleAutomation auto = new OleAutomation(clientSite_);
        variant = getProperty(auto, "Application");

        if (variant == null) 
            return null;
        
        auto.dispose();
        
        return variant.getAutomation();
    }
    
    /**
     * Gets the named property of the Word application.
     */
    public Variant getProperty(String propertyName) {
        // The application automation is not disposed here; the caller's getProperty overloads
        // taking a Variant read through the returned value.
        OleAutomation auto = getApplicationAutomation();
        return getProperty(auto, propertyName);
    }
    
    public boolean isClientSiteDisposed(){
    	return clientSite_.isDisposed();
    }
      
    /**
     * Gets the named property of the given root property variant.
     * @param rootVariant The variant holding the property
     * @param propertyName The name of the property to retrieve
     * @return The value of the named property on the root, or null if there isn't one
     */
    public Variant getProperty(Variant rootVariant,String propertyName) {
        OleAutomation auto = rootVariant.getAutomation();
        Variant result = null;
        
        // getIDsOfNames returns null for an unknown name, giving a null result rather than an
        // exception.
        int[] appId = auto.getIDsOfNames(new String[] {propertyName});
        if(appId != null){
        	 result = auto.getProperty(appId[0]);
        }
        
        return result;
    }
    /**
     * Gets the property with the given dispatch id of the given root property variant.
     * @param rootVariant The variant holding the property
     * @param id The dispatch id of the property to retrieve
     * @return The value of the property on the root
     */
    public Variant getProperty(Variant rootVariant,int id) {
        OleAutomation auto = rootVariant.getAutomation();
        Variant result = null;
        
		// Unlike the named overload, no name lookup is made, so an invalid id is reported by
		// OleAutomation itself.
		result = auto.getProperty(id);
        
        return result;
    }
    /*
     * Sets a property for the given property name and value.
     * @param propertyName The name of the property to set value on
     * @param value The property value object
     * @return Boolean value indicating whether the set succeeded
     */
    private boolean setProperty(OleAutomation auto, String propertyName, Variant arg) {
        boolean result = false;
        
        int[] appId = auto.getIDsOfNames(new String[] {propertyName});
        if(appId != null){
        	result = auto.setProperty(appId[0], arg);
        }
        
        return result;
    }
    
    /**
     * Sets the named property on the given target variant.
     */
    public boolean setProperty(Variant target, String propertyName, Variant arg) {
        boolean result = false;
        
    	
        // The target's automation is disposed after the set, whether or not it succeeded.
        OleAutomation auto = target.getAutomation();
        result = setProperty(auto, propertyName, arg);
        
        auto.dispose();
        
        return result;
    }

    /**
     * Sets the property at the end of the given property path, starting from the target variant.
     */
    public boolean setProperty(Variant target, String[] propertyPath, Variant arg) {
        // get the object that has the property to be set
        if (propertyPath.length == 1) {
            // target contains the property
            return setProperty(target, propertyPath[0], arg);
        }

        // target is a container of the property to be set
        String[] objectPath = new String[propertyPath.length - 1];
        System.arraycopy(propertyPath, 0, objectPath, 0, propertyPath.length - 1);
        Variant theObject = getProperty(target, objectPath);
        if (theObject == null) {
            return false;
        }

        return setProperty(theObject, propertyPath[propertyPath.length - 1], arg);
    }

    /*
     * Gets the named property of the given automation object.   
     * NOTE: Callers are responsible for calling dispose on the
     * automation ref AND returned result at the end of the caller's block 
     */
    public Variant getProperty(OleAutomation auto, String propertyName) {
        Variant result = null;

		int[] appId = auto.getIDsOfNames(new String[] {propertyName});
        if(appId != null){
        	result = auto.getProperty(appId[0]);
        }
        
        return result;
    }
        
    /*
     * Gets a property for the given path of property names, starting from
     * the given root automation object.   
     * NOTE: The root automation ref is disposed by this method; callers are
     * responsible for disposing the returned result at the end of caller's block 
     */
    public Variant getProperty(OleAutomation auto, String[] propertyPath) {
        // Disposes each intermediate automation as it walks; only the final Variant survives for
        // the caller.
        Variant pathResult = null;
        
        OleAutomation pathAuto = null;
        OleAutomation appAuto = auto;

        pathAuto = appAuto;
        for (int i = 0; i < propertyPath.length; i++) {
            //get object of type Variant for property name specified by
            //propertyPath
            pathResult = getProperty(pathAuto, propertyPath[i]);
            if (pathResult == null) {
            	// When the first step fails, appAuto and pathAuto are the same object and are
            	// disposed twice.
            	appAuto.dispose();
            	pathAuto.dispose();
            	return null;
            }
            if (i == propertyPath.length - 1) {
            	// don't dispose of result
            }
            else {
            	pathAuto.dispose();
                pathAuto = pathResult.getAutomation();
            }
        }
        
        // With a one-element path pathAuto is still appAuto, so the same object is disposed twice
        // here too.
        pathAuto.dispose();
        appAuto.dispose();
        // NOTE: caller disposes of result
        return pathResult;
    }
    
    /**
     * Gets a property for the given path of property names, starting from the Word application.
     */
    public Variant getProperty(String[] propertyPath) {
    	OleAutomation auto = getApplicationAutomation();
        return getProperty(auto, propertyPath);
    }
    
    /**
     * Gets a property for the given path of property names, starting from the given root variant.
     */
    public Variant getProperty(Variant rootVariant, String[] propertyPath) {
        // The variant's automation is disposed by the path walk, so it must not be disposed again
        // by the caller.
        OleAutomation auto = rootVariant.getAutomation();
        return getProperty(auto, propertyPath);
    }

   /**
    * Invokes an automation method given by the methodName string, with an
    * array of arguments for the underlying Microsoft Word command represented
     * by the Variant receiver.
     * @param receiver
    * @param methodName
    * @param arguments The arguments to the Microsoft Word method
    * @return the Variant representation of the result of invoking the named method,
    * or null if the method is unknown
     */
    public Variant invoke(Variant receiver, String methodName, Variant[] arguments){

        Variant result = null;
        
        OleAutomation receiverAuto = receiver.getAutomation();
        
        int[] methodId = receiverAuto.getIDsOfNames (new String[] {methodName});
        if (methodId == null){
        	receiverAuto.dispose();
        	return null;
        }
        
        // A null argument array calls the method without parameters; an empty array is passed
        // through as given.
        if(arguments == null){
        	result = receiverAuto.invoke(methodId[0]);
        }
        else{
        	result = receiverAuto.invoke(methodId[0], arguments);
        }
        
        receiverAuto.dispose();
        
        return result;
    }

    /**
     * This method will get an OLE variant which represents the bookmark
     * with the given name in the given document variant.
     */
    public Variant getBookmarkVariant(Variant documentVariant, String bookmarkName){
    	
        Variant bookmarks = getProperty(documentVariant,"Bookmarks");
        
        Variant name = new Variant(bookmarkName); // argument value for bookmark name
        Variant[] bookMarkArgs = new Variant[1]; // argument for Bookmarks Item() method
        bookMarkArgs[0] = name; // bookmark name
        return invoke(bookmarks, "Item", bookMarkArgs);
    }

    /**
     * Determines the name of the requirement bookmark currently selected in the
     * given document, or null if no requirement bookmark is selected.
     * @param documentVariant  ole variant representing a Word document, not null
     * @return name of active requirement bookmark, or null if none
     */
    public String getSelectedRequirementBookmark(Variant documentVariant){
        String selectedBookmarkName = null;
        
    	Variant activeWindow = getProperty(documentVariant,"ActiveWindow");
    	Variant selection = getProperty(activeWindow,"Selection");
    	Variant bookmarks = getProperty(selection, "Bookmarks");
    	Variant count = getProperty(bookmarks, "Count");
    	int countVar = count.getInt();
    	// Word collections are 1-based, so indices run from 1 to Count inclusive.
    	for(int i=1; i<=countVar; i++){
    		Variant bookmark = invoke(bookmarks, "Item", new Variant[] { new Variant(i) });
    		String bookmarkName = getProperty(bookmark,"Name").getString();
    		// Since isReqProBookmark always returns false, this loop never matches and the method
    		// returns null.
    		if(isReqProBookmark(bookmarkName))
    		{
    			selectedBookmarkName = bookmarkName;
    			break;
    		}
    	}
    	
    	return selectedBookmarkName;
    }
    
    /**
     * Determines if the given bookmark name is a requirement bookmark.
     * No bookmark is currently treated as one.
     * @param bookmarkName
     * @return always false
     */
    public boolean isReqProBookmark(String bookmarkName){
    	return false;
    }
}
