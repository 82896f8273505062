package com.ibm.rdm.ui.win32;

import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.requirements.ui.CreateRequirementDialog;
import com.ibm.rdm.linking.ui.CreateLinkDialog;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.richtext.model.Link;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.win32.word.WordUtil;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.emf.common.util.URI;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.ole.win32.OLE;
import org.eclipse.swt.ole.win32.OleAutomation;
import org.eclipse.swt.ole.win32.OleClientSite;
import org.eclipse.swt.ole.win32.Variant;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;

/**
 * Editor action that turns the selected Word text into a new requirement, links the selection to
 * it with a hyperlink, and adds a link to the editor's element.
 */
public class CreateRequirementActionDelegate implements IEditorActionDelegate {   
   
	private WordUtil wordUtil = null;
	private Variant rootDocument = null;

    private RDMOleEditor rdmOleEditor;

    /**
     * Reuses the cached wrapper while its client site is alive; otherwise activates the active
     * editor's OLE object in place, builds a new wrapper and refreshes rootDocument, which every
     * later Word call here reads.
     */
    public WordUtil getWordUtil(){
    	if(wordUtil != null && wordUtil.isClientSiteDisposed() == false){
    		return wordUtil;
    	}else {
    		OleClientSite clientSite = getClientSite();
    		clientSite.doVerb(OLE.OLEIVERB_INPLACEACTIVATE);
    		wordUtil = new WordUtil(clientSite);
    		
    		getRootDocument();
    		
    		return wordUtil;
    	}
    }
    	
    private OleClientSite getClientSite(){
    	return getEditor().getClientSite();
    }
    
    private RDMOleEditor getEditor(){
    	// The cast fails with ClassCastException if the active editor is not an RDMOleEditor; this
    	// follows the active page, not the editor given to setActiveEditor.
    	return (RDMOleEditor)PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
    }
    
    /**
     * Looks up the first document of the Word application and remembers it
     * as the root document.
     */
    public Variant getRootDocument(){
	
		// wordUtil must already be set, so call getWordUtil first; a null field here throws
		// NullPointerException.
		Variant documentsVariant = wordUtil.getProperty("Documents");
		OleAutomation documents =  documentsVariant.getAutomation();
		Variant countVariant = wordUtil.getProperty(documents,"Count");
		countVariant.getInt();
	
		// Runs once and always takes item 1, so the document count read above does not change the
		// result.
		for(int i=1; i<=1; i++){
			Variant indexVariant = new Variant(1);
			Variant[] indexArgs = new Variant[1];
			indexArgs[0] = indexVariant;
			Variant documentVariant = wordUtil.invoke(documentsVariant, "Item", indexArgs);
			documentVariant.getAutomation();
			rootDocument = documentVariant;
		}
	
		return rootDocument;
    }

	private String getRangeText(Variant range) {
    	String text;
		Variant selectedText = wordUtil.getProperty(range,"Text");
		try {
			text= selectedText.getString();
				
			// Character 1 is removed before the per-character pass.
			String regex = Character.toString((char)1);
			text = text.replaceAll(regex, "");
			StringBuilder stringBuilder = new StringBuilder();
			
			// line breaks and tabs become spaces, characters not allowed in XML are dropped
			for (int i = 0; i < text.length(); i++) {  
			    char c = text.charAt(i);
			    if((c == '\r')||(c == '\n')||(c == '\t')) {
			     stringBuilder.append(' ');
			    }else if ((c >= 0x0020 && c <= 0xD7FF) ||   
			        (c >= 0xE000 && c <= 0xFFFD) ||  
			        (c >= 0x10000 && c <= 0x10FFFF) ||  
			        (c == 0x0009) ||   
			        (c == 0x000A) ||   
			        (c == 0x000D))   
			    {  
			        stringBuilder.append(c);
			    }else{
			     stringBuilder.append("");
			    }   
			   
			}  
			text = stringBuilder.toString();
		} catch (SWTException e) {
			text="";
		}
		
    	return text;
    }

	/**
	 * Failures are logged and not rethrown, so the caller goes on to add the element link even
	 * when no hyperlink was made.
	 */
	protected void createHyperlinkOnSelection(Variant range, String targetURIString) {
    	WordUtil wordUtil = getWordUtil();
    	
    	try{
    		
    		// Arguments follow the Word Hyperlinks.Add order: anchor, address, subaddress, screen
    		// tip.
    		Variant address = new Variant(targetURIString); // hyperlink address
    		Variant subaddress = new Variant(""); // no location inside the target
    		Variant screenTip = new Variant(Messages.CreateRequirementActionDelegate_6); // tooltip text
    		Variant[] addArgs = new Variant[4]; // arguments for Hyperlinks Add() method
    		addArgs[0] = range; // Range object that becomes the hyperlink anchor
    		addArgs[1] = address;
    		addArgs[2] = subaddress;
    		addArgs[3] = screenTip;
    		Variant hyperlinks = doGetHyperlinks(); // Hyperlinks collection of the root document
    		wordUtil.invoke(hyperlinks, "Add", addArgs);
	   	   	 
	   	}catch (Exception e){
	   		RDMPlatform.log(Activator.getPluginId(), e);
	   	}
	}
    
    /**
     * Selects the bookmark with the given name in the root document.
     * Errors are logged.
     * @param bookmarkName   name of the bookmark to select
     * @return always false
     */
    public boolean doCreateBookmarkOnSelection(String bookmarkName){
    	// Called for its side effect of making sure rootDocument is current.
    	WordUtil wordUtil = getWordUtil();
    	
    	try{
    		 
    		Variant bookmarks = wordUtil.getProperty(rootDocument,"Bookmarks");
    		
    		Variant name = new Variant(bookmarkName); // argument value for bookmark name
    		Variant[] emptyArgs = new Variant[0];
    		Variant[] bookMarkArgs = new Variant[1]; // argument for Bookmarks Item() method
    		bookMarkArgs[0] = name; // bookmark name
    		Variant bookmarkItem = wordUtil.invoke(bookmarks, "Item", bookMarkArgs);

    		wordUtil.invoke(bookmarkItem, "Select", emptyArgs);
	   	   	 
	   	}catch (Exception e){
	   		RDMPlatform.log(Activator.getPluginId(), e);
	   	}
	   	  
    	return false;
    }
    
    /**
     * Creates a requirement from the text selected in the active document.
     * @param action
     */
    
	public void run(IAction action) {
    	createRequirementFromSelection(action);
	}
    
    /**
     * Logic to take selected text from active document and use it to 
     * create a new requirement.
     * 
     * 1) get ref to active document
     * 2) make sure we have selected text
     * 3) open the dialog to create the requirement from the selected text
     * 4) for newly created requirement, create hyperlink on selected text based on URI
     * 5) add a link to the requirement to the editor's element
     * @param action 
     */
    protected void createRequirementFromSelection(IAction action) {
    	// getWordUtil already refreshes rootDocument only when it rebuilds the wrapper; the
    	// explicit call keeps it current on every run.
    	getWordUtil();
    	
    	getRootDocument();
    	
    	Variant range = getSelectionRange();   	
   
    	String rangeText = getRangeText(range);
    	
    	// An empty string covers both a collapsed selection and a text read that failed.
    	if(rangeText.equals("")){
        	showMessageBox();
        	return;
        }
  
    	// Null means the dialog was cancelled or gave no requirement URI; nothing is changed in
    	// that case.
    	URI targetURI = createRequirementDocument(rangeText);
    	
    	if(targetURI==null) {
    		return;   
    	}
    	String targetURIString= targetURI.toString();    
    	String targetURIStringWithRPC="";
    	if(targetURIString.startsWith("https://")){
    		targetURIStringWithRPC = targetURIString.replaceFirst("https://","rpc://");
    	}else{
    		targetURIStringWithRPC = targetURIString.replaceFirst("http://","rpc://");
    	}
    	
    	createHyperlinkOnSelection(range,targetURIStringWithRPC);
		
    	// Stays null until setActiveEditor has seen an RDMOleEditor; the hyperlink is already
    	// added before this check.
    	if(rdmOleEditor==null)
    		return;
		Element wrapperElement = (Element)rdmOleEditor.getAdapter(Element.class);
		if(wrapperElement == null) 
			return;
		
		Link newLink = RichtextFactory.eINSTANCE.createLink();

		// The element link keeps the original http(s) URI, not the rpc form put into the document.
		newLink.setHref(targetURI);
		newLink.setTitle(rangeText);
		newLink.setRelationship("reqArtifact");
			
		wrapperElement.getLinks().add(newLink);
		
    }   
    
    public static void showMessageBox() {
    	MessageDialog.openInformation(null, Messages.CreateRequirementActionDelegate_13,
    			Messages.CreateRequirementActionDelegate_14);
	}   

    /**
     * This method will get an OLE variant which represents the range
     * of the current selection in the root document,
     * or a Collapsed range at the cursor caret position, if there is no selection. 
     */
    private Variant getSelectionRange(){
    	WordUtil wordUtil = getWordUtil();
    	return wordUtil.getProperty(rootDocument,new String[]{"ActiveWindow","Selection","Range"});
    }
    
    private Variant doGetHyperlinks(){
    	WordUtil wordUtil = getWordUtil();
    	return wordUtil.getProperty(rootDocument,new String[]{"Hyperlinks"});
    }
    /**
     * This method will get an OLE variant which represents the range
     * of the current selection in the active document of the active Word editor,
     * or a Collapsed range at the cursor caret position, if there is no selection. 
     * If no Word document can be found, or an error occurs, this method will return null.
     */
    public Variant doGetRangeVariant(){
    	// Returns null on any error, after logging it.
    	Variant result = null;
    	WordUtil wordUtil = getWordUtil();

    	try{
		    Variant rootDocument = getRootDocument();
		    if (rootDocument == null){
		    	return null;
		    }
		    else{
		        result = wordUtil.getProperty(rootDocument,new String[]{"ActiveWindow","Selection","Range"});
		    }
		   	 
		}catch (Exception e){
			RDMPlatform.log(Activator.getPluginId(), e);
		}
      		
    	return result;
    }
    
	protected URI createRequirementDocument(String selectedTextString) {
		final Shell parentShell = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getShell();
		// sourceURI is assumed non-null; a null adapter result throws NullPointerException before
		// the dialog opens.
		URI sourceURI = getEditor().getEditorInput().getAdapter(URI.class);
        Repository defaultRepository = null;
        try {
            // On a malformed URL the dialog still opens with a null default repository.
            defaultRepository = RepositoryList.getInstance().findRepositoryForResource(new URL(sourceURI.toString()));
        } catch (MalformedURLException e) {
            RDMPlatform.log(Activator.getPluginId(), e);
        }
		CreateRequirementDialog dialog = new CreateRequirementDialog(
				parentShell, selectedTextString, null, sourceURI, defaultRepository, CreateLinkDialog.LinkCreateType.NEW, null, false, true);
		if (dialog.open() == Window.OK) {
			if(dialog.getFinalStateInfo()!=null) {
				return dialog.getFinalStateInfo().requirementURI;
			}
		}
		return null;
	}
    /**
	 * We don't need to do anything here.
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}
    
	/**
	 * The action is enabled only for RDMOleEditor targets; other editors leave both the field and
	 * the enabled state unchanged.
	 */
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor instanceof RDMOleEditor) {
			
			rdmOleEditor = (RDMOleEditor) targetEditor;
			action.setEnabled(true);
		}
	}
}
