/*
 * Writes text edited in a text box back into one feature of a model Element. One subclass reads
 * and writes the feature as a String; the other converts between plain text and a rich-text Body
 * through ElementDescriptionHelper. textBoxBroughtDown compares the new text with the stored value
 * and checks that the element's resource may be edited. It then applies the change through a
 * transactional command run on the operation history.
 */
package com.ibm.rdm.ba.ui.diagram.figures;

import com.ibm.rdm.ba.infra.ui.commands.AbstractTransactionalCommand;
import com.ibm.rdm.ba.infra.ui.transaction.util.TransactionUtil;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.decoration.ElementDescriptionHelper;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.ui.utils.BaseEditorUtil;

import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.commands.operations.OperationHistoryFactory;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Status;
import org.eclipse.emf.ecore.EStructuralFeature;

public abstract class ElementFeatureLabelListener implements ITextBoxListener{
    
    private static class StringFeatureLabelListener extends ElementFeatureLabelListener {
        
        public StringFeatureLabelListener(Element element,EStructuralFeature feature) {
            super(element,feature);
        }
        
        /**
         * Casts the feature value, so the feature must hold a String.
         */
        protected String getElementText(){
            return (String)getElement().eGet(feature);
        }
        
        protected void setElementText(String text){
            getElement().eSet(feature, text);
        }
    }
    
    public static ElementFeatureLabelListener newStringFeatureLabelListener(Element element, EStructuralFeature feature){
        return new StringFeatureLabelListener(element,feature);
    }
    
    private static class RichTextFeatureLabelListener extends ElementFeatureLabelListener {
        
        
        public RichTextFeatureLabelListener(Element element,EStructuralFeature feature) {
            super(element, feature);
        }

        protected String getElementText(){
            // Converts the stored Body to a string so textBoxBroughtDown can compare it with the
            // edited text.
            return ElementDescriptionHelper.toString((Body)getElement().eGet(feature));
        }
        
        protected void setElementText(String text){
            getElement().eSet(feature, ElementDescriptionHelper.toBody(text));
        }
    }

    public static ElementFeatureLabelListener newRichTextFeatureLabelListener(Element element, EStructuralFeature feature){
        return new RichTextFeatureLabelListener(element,feature);
    }
    
    /**
     * Replaceable through setElement; textBoxBroughtDown always uses whichever element is current.
     */
    protected Element element;
    
    protected EStructuralFeature feature;
    
    
    
    public ElementFeatureLabelListener(Element element, EStructuralFeature feature) {
        super();
        setElement(element);
        this.feature = feature;
    }
    
    public void textBoxBroughtDown(final String text) {
        // Text equal to the stored value creates no command.
        if (!text.equals(getElementText())) {
            // Editability is judged from the URI of the element's resource. When editing is not
            // allowed, the user is notified and nothing is written.
            if (!BaseEditorUtil.calculateEditable(element.eResource().getURI())) {
                BaseEditorUtil.notifyEditNotAllowed();
                return;
            }
            // The write runs inside the command, so it happens in a transaction on the element's
            // editing domain and is recorded in the operation history.
            AbstractTransactionalCommand command = new AbstractTransactionalCommand(TransactionUtil.getEditingDomain(element),"") {    
                protected IStatus doExecute(IProgressMonitor monitor, IAdaptable info) throws ExecutionException {
                    ElementFeatureLabelListener.this.setElementText(text);
                    return Status.OK_STATUS;
                }
            };
            try {
                OperationHistoryFactory.getOperationHistory().execute(command, new NullProgressMonitor(), null);
            } catch (ExecutionException e) {
                // A failed execution is logged and not rethrown.
                RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
            } 
        }
    }


    public Element getElement() {
        return element;
    }

    public void setElement(Element element) { 
        this.element = element;
    }

    /**
     * Must return the current value in the same plain-text form that setElementText accepts, or
     * the comparison in textBoxBroughtDown cannot detect unchanged text.
     */
    protected abstract String getElementText();
    
    protected abstract  void setElementText(String text);


}
