package com.ibm.rdm.ui.gef.notification;

import com.ibm.rdm.ui.gef.editparts.EMFEditPart;
import com.ibm.rdm.ui.gef.editparts.VisualProperty;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPartViewer;

/**
 * Requests that a {@link EMFEditPart} be refreshed.
 */
public class VisualPropertyUpdate extends Update
{
  protected final EObject element;
  /**
   * Null means no specific property was named, and that null is passed on to refreshVisuals.
   */
  protected List<VisualProperty> changed;

  /**
   * Constructs a Update for the given model.
   * 
   * @param model
   *        the model that changed
   */
  public VisualPropertyUpdate(EObject model)
  {
    element = model;
  }

  /**
   * Requests that only the given property be refreshed.
   * 
   * @param property
   *        the visual property that changed
   */
  public void addProperty(VisualProperty property)
  {
    if (changed == null)
    {
      // Created lazily, so an update with no added properties keeps the null meaning.
      changed = new ArrayList<VisualProperty>(4);
    }
    changed.add(property);
  }

  /**
   * Finds the edit part that represents the given model. This default
   * implementation looks up the model against the edit part registry.
   * 
   * @param model
   *        the model to find in the viewer
   * @return the associated edit part, or <code>null</code> if none is registered
   */
  protected EMFEditPart resolve(EditPartViewer context, EObject model)
  {
    return (EMFEditPart) (context.getEditPartRegistry().get(model));
  }

  public void run(EditPartViewer context)
  {
    EMFEditPart part = resolve(context, element);
    // Models with no registered edit part in this viewer are skipped without any error.
    if (part != null)
    {
      part.refreshVisuals(changed);
    }
  }
}
