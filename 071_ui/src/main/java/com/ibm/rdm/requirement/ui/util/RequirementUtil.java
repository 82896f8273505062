/*
 * Provides a singleton requirement helper that creates, updates and saves requirement resources
 * held in the shared requirement resource set. Saving goes through the edit model registered for
 * the resource's URI when there is one, and otherwise through the plain resource save. Callers
 * must add and remove edit models to keep that lookup current. The new- and existing-requirement
 * handlers append text to the rich-text body as a text run, save, then unload what they loaded.
 * The helper also shortens link descriptions, filters attribute annotations by group key and runs
 * work on the UI thread.
 */
package com.ibm.rdm.requirement.ui.util;

import com.ibm.rdm.attribute.Attribute;
import com.ibm.rdm.attribute.AttributeFactory;
import com.ibm.rdm.attribute.AttributeGroup;
import com.ibm.rdm.base.Annotation;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.linking.requirements.IRequirementHelper;
import com.ibm.rdm.linking.requirements.IRequirementSaveParticipant;
import com.ibm.rdm.repository.client.query.StyleEntry;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.editmodel.RequirementEditModel;
import com.ibm.rdm.requirement.util.RequirementHelper;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;
import com.ibm.rdm.ui.gef.editmodel.EditModel;

import java.io.IOException;
import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class RequirementUtil implements IRequirementHelper {
	
	/**
	 * Created eagerly; the private constructor makes getInstance the only way to reach it.
	 */
	private static final RequirementUtil INSTANCE = new RequirementUtil();

	/**
	 * Open requirement edit models keyed by resource URI. Filled and emptied by
	 * add/removeRequirementEditModel and consulted on save and in the dirty check.
	 */
	private Map<URI, RequirementEditModel> editmodelsMap = new HashMap<URI, RequirementEditModel>();

	/**
	 * Built lazily on the first getRequirementSaveParticipants call and then kept.
	 */
	private List<IRequirementSaveParticipant> saveParticipantList;
	
	private RequirementUtil(){}

	public static RequirementUtil getInstance(){
		return INSTANCE;
	}
	
	public ResourceSet getResourceSet(){
		return RequirementHelper.getResourceSet();
	}
	
	/**
	 * Returns true if the requirement was saved.
	 */
	public boolean handleNewRequirement(URI sourceURI, URI requirementURI, String title, String requirementText, String reqTypeNamespace) {

		// only handle a resource already in the resource set
		Resource resource = getResourceSet().getResource(requirementURI, false);
		// A URI not already in the resource set returns false without loading anything.
		if (resource != null) {
			// Expects the requirement as the first content object. The first child of its body
			// must be a Paragraph, which receives the text.
			Requirement requirement = (Requirement)resource.getContents().get(0);
			// remove all the existing annotations and add the selected attributegroup
			requirement.getAnnotations().clear();
			if (reqTypeNamespace != null) {
				AttributeGroup attributeGroup = AttributeFactory.eINSTANCE.createAttributeGroup();
				attributeGroup.setKey(reqTypeNamespace);
				requirement.getAnnotations().add(attributeGroup);
			}
			
			requirement.setName(title);
			Paragraph para = (Paragraph) requirement.getRichTextBody().getChildren().get(0);				
			TextRun textRun = RichtextFactory.eINSTANCE.createTextRun();
			textRun.setText(requirementText);
				
			para.getChildren().add(textRun);				
							
			try {
				saveResource(resource, null);
			} catch (IOException e) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
				return false;
			}finally{
				// Runs whether saving succeeds or fails, so the resource is unloaded and dropped
				// from the set even when false is returned.
				resource.unload();										
				getResourceSet().getResources().remove(resource);
			}
			return true;
		}

		return false;
	}
	

	/**
	 * Returns true if the requirement was updated.
	 */
	public boolean handleExistingRequirement(URI sourceURI, URI requirementURI, String requirementText) {

		
		Resource resource = getResourceSet().getResource(requirementURI, false);
		// These record the resource's prior state, so the finally block below undoes only what
		// this method did.
		boolean alreadyLoaded = false;
		boolean inResourceSet = false;
		boolean isDirty = false;
		if(resource != null){
			inResourceSet = true;
			alreadyLoaded = resource.isLoaded();
			if(alreadyLoaded){
				EditModel em = getRequirementEditModel(resource.getURI());
				// Dirtiness comes from the registered edit model if there is one, otherwise from
				// the resource's modified flag.
				isDirty  = em != null? em.isDirty() : resource.isModified();
			}
		}
		
		// Unsaved edits must be saved first. Declining the question returns false and leaves
		// everything as it was.
		if(isDirty) {
			boolean save = MessageDialog.openQuestion(null,Messages.CreateRequirementAction_0,
					Messages.CreateRequirementAction_1);
			if(!save){
				return false;
			}
			
			try{
				saveResource(resource, null);
			} catch (IOException e) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
				return false;
			}
		}
			
		// Loads from storage when the resource was absent or unloaded; demand-loading also adds it
		// to the set.
		if((resource == null) || (!alreadyLoaded)){
			resource = getResourceSet().getResource(requirementURI, true);
		}
			
		if (resource != null) {
			Requirement requirement = (Requirement)resource.getContents().get(0);				
			// A null text skips the append, but the resource is still saved.
			if(requirementText != null){
				Paragraph para = getParagraphToAppendText(requirement);				
				TextRun textRun = RichtextFactory.eINSTANCE.createTextRun();
				textRun.setText(requirementText);					
				para.getChildren().add(textRun);				
			}
			try {
				saveResource(resource, null);
			} catch (IOException e) {
				RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
				return false;
			}finally{
				// Only a resource this method loaded is unloaded, and only one it added is
				// removed. For example, a resource already open in an editor stays loaded and in
				// the set.
				if(!alreadyLoaded){
					resource.unload();
				}
				if(!inResourceSet){
					getResourceSet().getResources().remove(resource);
				}
			}
			
			return true;
		}

		return false;
	}	
	
		
	public Resource loadResource(URI uri) {
		return RequirementHelper.loadResource(uri);
	}
	
	public void saveResource(Resource requirementResource, Map<?,?> options) throws IOException {
		// With a registered edit model, its own save runs; the options reach only the plain save.
		EditModel em = getRequirementEditModel(requirementResource.getURI());
		if(em != null){
			em.doSave(null, null);
		}else{

			RequirementHelper.saveResource(requirementResource, options);
		}
	}	
	
	public List<IRequirementSaveParticipant> getRequirementSaveParticipants(){
		if(saveParticipantList == null){
			saveParticipantList = new ArrayList<IRequirementSaveParticipant>();
			// Each requirementSaveParticipant contribution is instantiated from its class
			// attribute. One that fails is logged and skipped, so the list can be shorter than the
			// number of contributions.
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor("com.ibm.rdm.linking", "requirementSaveParticipant");
			for (int i = 0; i < elements.length; i++) {
				try {
					saveParticipantList.add((IRequirementSaveParticipant)elements[i].createExecutableExtension("class"));
				} catch (Exception e) {
					RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
				}
			}
		}
		
		return saveParticipantList;
	}

	public String getRichText(Resource resource) {
		return RequirementHelper.getRichText(resource);
	}

	public Paragraph getParagraphToAppendText(Requirement requirement) {
		// Reuses the last body child only when it is an empty Paragraph; otherwise a new paragraph
		// is appended. For example, a body ending in a paragraph with one run gets a fresh
		// paragraph.
		int size = requirement.getRichTextBody().getChildren().size();
		
		if (size != 0){
			FlowType ft = requirement.getRichTextBody().getChildren().get(size-1);
			
			if(ft instanceof Paragraph){
				Paragraph para = (Paragraph) ft;
				if (para.getChildren().size() == 0) {
					return para;
				}
			}
		}		
		Paragraph para = RichtextFactory.eINSTANCE.createParagraph();	
		requirement.getRichTextBody().getChildren().add(para);
		return para;		
	}
	
	public String getDefaultLinkDescription(String reqText) {
		// substring and add '...' if text was too long
		reqText = reqText.trim();

		// Text of 80 characters or fewer after trimming is returned unchanged.
		if (reqText.length() > 80) {
			
			BreakIterator it = BreakIterator.getCharacterInstance(); 
			it.setText(reqText);
			
			// note: first iterator position is 0
			int charIndex = it.first();
			// Advances to the first character boundary at or past 80.
			while (charIndex != BreakIterator.DONE 
					&& charIndex < 80) {
				charIndex = it.next();
			}
			
			//check if index is run out of size, if so then get last index
			charIndex = charIndex == BreakIterator.DONE ? it.last() : it.previous();  
				
			// substring up to the character iterator position
			return reqText.substring(0, charIndex) + "..."; //$NON-NLS-1$
		}
		return reqText;
	}
	
	// Returns the attributes whose keys start with the key of the requirement's attribute group
	public List<Attribute> getAttributeGroup(Requirement requirement) {
	  	// Only the first AttributeGroup annotation counts, and attributes are returned in
	  	// annotation order. With no group, the list is empty.
	  	AttributeGroup group = null;
	  	List<Attribute> attributes = new ArrayList<Attribute>();
	  	  
	  	for (Iterator iterator = requirement.getAnnotations().iterator(); iterator.hasNext();) {
			Annotation annotation = (Annotation) iterator.next();
			if (annotation instanceof AttributeGroup) {
				group = (AttributeGroup)annotation;
				break;
			}
		}
	  	
	  	if (group != null) { 	   
	  		// Get only the attributes associated with the current group
	  		for (Iterator iterator = requirement.getAnnotations().iterator(); iterator.hasNext();) {
	  			Annotation annotation = (Annotation) iterator.next();
	  			if (annotation instanceof Attribute) {
	  				Attribute attribute = (Attribute)annotation;
	  				if (attribute.getKey().startsWith(group.getKey())) {
	  					attributes.add(attribute);
	  				}
	  			}
	  		}
	  	}
	
	  	return attributes;
	}
	
	// Returns a list holding only a new attribute group keyed by the entry's namespace
	public List<Attribute> getAttributeGroup(StyleEntry entry) {
		
		// The group is added through a raw cast of the list, which bypasses the Attribute element
		// type.
		List<Attribute> attributes = new ArrayList<Attribute>();
		AttributeGroup attributeGroup = AttributeFactory.eINSTANCE.createAttributeGroup();
		attributeGroup.setKey(entry.getNamespace());
		((List) attributes).add(attributeGroup);			
		return attributes;
	}

	public void runOnUIThread(Runnable runnable) {
		// getCurrent is non-null only on a display thread, so the runnable runs inline there and
		// is queued on the default display otherwise.
		if (Display.getCurrent() != null) {
			runnable.run();
		} else {
			Display.getDefault().asyncExec(runnable);
		}
	}
	
	public EditModel getRequirementEditModel(URI uri){
		return (EditModel)editmodelsMap.get(uri);
	}
	
	public void addRequirementEditModel(RequirementEditModel em){
		editmodelsMap.put(em.getURI(), em);
	}
	
	public void removeRequirementEditModel(RequirementEditModel em){
		editmodelsMap.remove(em.getURI());
		
		// After removal, each remaining edit model is told which URI was disposed.
		for (Iterator iterator = editmodelsMap.values().iterator(); iterator.hasNext();) {
			RequirementEditModel rem = (RequirementEditModel) iterator.next();
			rem.editModelDisposed(em.getURI());
		}
		
	}
}
