/*
 * Builds a two-page wizard that creates a requirement resource. The document page gathers the name
 * and location. The attribute-group page later fills in the new resource. createDocument runs
 * synchronously on the calling thread: it saves any resource already registered at the URI and
 * closes that resource's primary editors, then creates a new root and body, populates and saves
 * the resource, and records createdURI. addPages must run before createDocument, because only
 * addPages creates the attribute page.
 */
package com.ibm.rdm.requirement.ui.wizards;

import com.ibm.rdm.ba.resource.CommonIDGenerator;
import com.ibm.rdm.ba.ui.saveables.SaveablesUtil;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.emf.resource.common.CommonResource;
import com.ibm.rdm.repository.client.ResourceCreationException;
import com.ibm.rdm.repository.client.utils.MimeTypeRegistry;
import com.ibm.rdm.requirement.Requirement;
import com.ibm.rdm.requirement.RequirementFactory;
import com.ibm.rdm.requirement.ui.Messages;
import com.ibm.rdm.requirement.ui.RequirementUIPlugin;
import com.ibm.rdm.requirement.ui.util.RequirementUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.FlowType;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.ui.wizards.AttributeGroupStyleSelectionPage;
import com.ibm.rdm.ui.wizards.NewDocumentWizard;
import com.ibm.rdm.ui.wizards.NewDocumentWizardPage;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.plugin.AbstractUIPlugin;

public class NewRequirementWizard extends NewDocumentWizard {
	
	private AttributeGroupStyleSelectionPage attributeGroupStyleSelectionPage;
    
    /**
     * Rich-text flow elements that seed the requirement body; null means the body starts with one
     * empty paragraph.
     */
    private List<FlowType> contents;

	public NewRequirementWizard() {
		// Passing null means no initial contents, so the body gets a default paragraph.
		this(null);
	}
	
	public NewRequirementWizard(List<FlowType> contents) {
		setWindowTitle(Messages.NewRequirementWizard_0);
		this.contents = contents;
	}

	public void init(IWorkbench workbench, IStructuredSelection selection) {
		super.init(workbench, selection);
		setDefaultPageImageDescriptor(AbstractUIPlugin.imageDescriptorFromPlugin(
				RequirementUIPlugin.getDefault().getBundle().getSymbolicName(), "icons/full/wizban/NewRequirement.png")); //$NON-NLS-1$
	}
	
	protected String getContentType() {
		return MimeTypeRegistry.REQUIREMENT.getMimeType();
	}
	
	/* 
	 * @see org.eclipse.jface.wizard.IWizard#addPages()
	 */
	public void addPages() {
		NewDocumentWizardPage docWizardPage = (NewDocumentWizardPage) getMainPage();
		addPage(docWizardPage);
		docWizardPage.init(selection);
		docWizardPage.setDefaultFolder(defaultFolder);
		docWizardPage.setDefaultProject(defaultProject);
		docWizardPage.setDefaultTags(defaultTags);
        docWizardPage.setDefaultResourceName(defaultResourceName);
        // The template field is shown only if the page already allows it and no contents were
        // given; supplied contents hide it.
        docWizardPage.setShowTemplateField(docWizardPage.isShowTemplateField() && contents == null);
		
		attributeGroupStyleSelectionPage = new AttributeGroupStyleSelectionPage();
		addPage(attributeGroupStyleSelectionPage);
		
		attributeGroupStyleSelectionPage.init();
	}

    protected IWizardPage getMainPage() {
        // The anonymous subclass makes the page report the requirement MIME type, matching
        // getContentType.
        IWizardPage page = new NewDocumentWizardPage(Messages.NewRequirementWizard_1) {
            protected String getContentType() {
                return MimeTypeRegistry.REQUIREMENT.getMimeType();
            };
        };
        page.setTitle(Messages.NewRequirementWizard_1);
        page.setDescription(Messages.NewRequirementWizard_1);
        return page;
    }
	
	protected final boolean createDocument(final URI uri, final String name) {
		// A one-element array lets the anonymous runnable hand its result back, since a captured
		// local must be final.
		final boolean[] returnValue = new boolean[1];
		IRunnableWithProgress operation = new IRunnableWithProgress() {
			public void run(IProgressMonitor progressMonitor) {
				boolean error = false;
				try {
					Resource existingResource = RequirementUtil.getInstance().getResourceSet().getResource(uri, false);
					// A resource already loaded at this URI is saved and its primary editors
					// closed before a fresh resource is created at the same URI.
					if (existingResource != null) {
						/**
						 * Save the existing resource and close its editors before replacing it.
						 */
						RequirementUtil.getInstance().saveResource(existingResource, null);
						SaveablesUtil.closePrimaryEditors(existingResource.getURI(), workbench.getActiveWorkbenchWindow().getActivePage());
					}
						
					Resource resource = RequirementUtil.getInstance().getResourceSet().createResource(uri, MimeTypeRegistry.REQUIREMENT.getMimeType());
					initializeResourceContents(resource, name);
					assert(resource instanceof CommonResource);
					// This needs the attribute page built in addPages; if it is null, the
					// resulting exception is caught below and logged as a failure.
					attributeGroupStyleSelectionPage.getCreateResourceOperationHelper().populateResource(resource); 

					RequirementUtil.getInstance().saveResource(resource, null);
					createdURI = resource.getURI();
					returnValue[0] = true;
				} catch (ResourceCreationException e) {
					error = true;
					// This is flagged so the finally block still cleans up, then rethrown. The
					// outer handlers catch only InvocationTargetException and
					// InterruptedException, so it leaves createDocument.
					throw e;
				} catch (Exception e) {
					error = true;
					RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
				} finally {
					// On any failure, whatever resource is loaded at the URI is unloaded and
					// removed from the set, so no half-built resource lingers.
					if (error) {
						/**
						 * Clean up after a failure. Even if we did not create the resource, we may have loaded it.
						 */
						Resource existingResource = RequirementUtil.getInstance().getResourceSet().getResource(uri, false);
						if (existingResource != null && existingResource.isLoaded()) {
							existingResource.unload();
							RequirementUtil.getInstance().getResourceSet().getResources().remove(existingResource);
						}							
					}
				}
			}
		};
		try {
			// This runs inline with a null monitor rather than through a progress service, so the
			// work blocks the caller.
			operation.run(null);
		} catch (InvocationTargetException e) {
			RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
		} catch (InterruptedException e) {
			RDMPlatform.log(RequirementUIPlugin.getPluginId(), e);
		}
		// This is true only when the save and createdURI assignment completed; it stays false if a
		// general exception was logged.
		return returnValue[0];
	}
	public void initializeResourceContents(Resource resource, String name) {
		Requirement root = RequirementFactory.eINSTANCE.createRequirement();
		root.setName(name);
		// The ID is generated from the freshly created root, before the root is added to the
		// resource.
		root.setId(CommonIDGenerator.INSTANCE.generateID(root));
		resource.getContents().add(root);		
		
		Body body = RichtextFactory.eINSTANCE.createBody();
		if (contents == null) {
			Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
			body.getChildren().add(para);
		}
		else {
			// The supplied list's elements are moved into the body rather than copied into new
			// objects.
			body.getChildren().addAll(contents);
		}
		root.setRichTextBody(body);
	}	
}
