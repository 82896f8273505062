/*
 * Copy action for the glossary editor that puts deep copies of the selected terms on the GEF
 * clipboard. Only a terms content part as the first selected object disables it. An empty
 * selection keeps it enabled, but running then does nothing. Running skips parts without a term,
 * copies the rest with a rich-text aware copier, and then enables the editor's paste action.
 */
package com.ibm.rdm.ba.glossary.ui.actions;

import com.ibm.rdm.ba.glossary.ui.editor.EMFGlossaryEditor;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermEditPart;
import com.ibm.rdm.ba.glossary.ui.parts.GlossaryTermsContentEditPart;
import com.ibm.rdm.ba.term.Term;
import com.ibm.rdm.ba.ui.diagram.actions.CopyAction;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.gef.ui.actions.Clipboard;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.actions.ActionFactory;

public class TermCopyAction extends CopyAction {
  
  /**
   * Editor cast from the part at construction; it is used to reach the editor's action registry.
   */
  EMFGlossaryEditor editor;
  
  public TermCopyAction(IWorkbenchPart part) {
    super(part);
    this.editor = (EMFGlossaryEditor) part;
  }



protected boolean calculateEnabled() {
    List l = getSelectedObjects();
    if (l.isEmpty()) return true; // nothing selected
    if (l.get(0) instanceof GlossaryTermsContentEditPart) return false;// catalog is selected
    return true;
  }
  
  public void run() {
             List selected = getSelectedObjects();
       if (selected.isEmpty())
        return;
      if (selected.get(0) instanceof GlossaryTermsContentEditPart)
        return;
      Collection<Term> term_models = new ArrayList<Term>();
         List<GlossaryTermEditPart> l = (List<GlossaryTermEditPart>) selected;
        for (GlossaryTermEditPart ep : l) {
          Term t = ep.getTerm();
          if (t == null)
            continue;
          term_models.add(ep.getTerm());
        }
      EcoreUtil.Copier copier = new RichTextCopier();
      Collection<Term> term_copies = copier.copyAll(term_models);
      // copyReferences must follow copyAll, so that references between the copied terms point at
      // the copies rather than the originals.
      copier.copyReferences();
      Clipboard.getDefault().setContents(term_copies);
      ActionRegistry registry = (ActionRegistry) editor.getAdapter(ActionRegistry.class);
      // Paste is enabled right away, because the clipboard now holds terms.
      registry.getAction(ActionFactory.PASTE.getId()).setEnabled(true);

  }
  
}
