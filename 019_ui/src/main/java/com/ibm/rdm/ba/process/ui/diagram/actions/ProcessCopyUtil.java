/*
 * Shared static helpers for the copy, cut and paste actions of the process diagram editor. To
 * copy, findElementsToDuplicate or getCopyObjectsFromViews picks the semantic root of the
 * selection's diagram. getCopier deep-copies that root, gives copied Elements new ids and repairs
 * references that are backed by QNames. getCopiedObjects then maps the selected views to their
 * copies and drops views nested inside other selected views. On paste, updateTargetNamespace moves
 * the copies' QNames to the destination Definitions and adds any imports it lacks. canCopy,
 * canPaste and getPasteType decide whether a selection can be copied, and into which kind of
 * target: a lane, a pool, a private diagram or a B2B diagram.
 */
package com.ibm.rdm.ba.process.ui.diagram.actions;

import com.ibm.bpmn20.BaseElement;
import com.ibm.bpmn20.Bpmn20Factory;
import com.ibm.bpmn20.Definitions;
import com.ibm.bpmn20.Import;
import com.ibm.bpmn20.MessageFlow;
import com.ibm.bpmn20.Pool;
import com.ibm.bpmn20.SequenceFlow;
import com.ibm.bpmn20.util.InternalBpmnUtil;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.LaneEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.ProcessDiagramEditPart;
import com.ibm.rdm.ba.process.ui.diagram.part.Messages;
import com.ibm.rdm.ba.process.ui.diagram.part.ProcessDiagramEditor;
import com.ibm.rdm.ba.process.ui.util.ProcessDiagramType;
import com.ibm.rdm.ba.process.ui.util.ProcessSemanticUtil;
import com.ibm.rdm.ba.resource.DocumentResource;
import com.ibm.rdm.ba.resource.IIDGenerator;
import com.ibm.rdm.ba.resource.UUIDGenerator;
import com.ibm.rdm.ba.ui.diagram.edit.parts.ConnectionNameEditPart;
import com.ibm.rdm.ba.ui.diagram.editors.BaseDiagramEditor;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.util.RichTextCopier;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

import org.eclipse.emf.common.util.TreeIterator;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EReference;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.util.EcoreUtil;
import org.eclipse.emf.ecore.util.EcoreUtil.Copier;
import org.eclipse.emf.ecore.xml.type.XMLTypeFactory;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.GraphicalViewer;
import org.eclipse.gmf.runtime.notation.Diagram;
import org.eclipse.gmf.runtime.notation.Edge;
import org.eclipse.gmf.runtime.notation.Node;
import org.eclipse.gmf.runtime.notation.View;

/**
 * This class is to share the common code between Copy, Paste, Paste Special and
 * Cut
 */
public abstract class ProcessCopyUtil
{

   /**
    * Paste-target codes returned by getPasteType and tested by canPaste.
    */
   public static final int PASTE_LANE = 0;
   public static final int PASTE_POOL = 1;
   public static final int PASTE_DIAGRAM_PRIVATE = 2;
   public static final int PASTE_DIAGRAM_B2B = 3;

   /*
    * Moves the QNames of the copied objects that point into the original
    * target namespace over to the destination's target namespace, and adds
    * to the destination the imports it is missing for the other QNames.
    */
   public static void updateTargetNamespace(Copier copier, Collection<EObject> clipboardObjs, Definitions destination)
   {
      Collection<EObject> objs = new ArrayList<EObject>(clipboardObjs.size());
      for (EObject clipboardObj : clipboardObjs)
      {
         objs.add(copier.get(clipboardObj));
      }
      // The first copy that is a Definitions, View or Element decides which Definitions is the
      // source, so at least one copy must be one of these.
      Definitions origDef = findDefinitionsEObject(objs);
      String origNamespace = origDef.getTargetNamespace();

      Iterator<EObject> itr = EcoreUtil.getAllContents(objs);
      while (itr.hasNext())
      {
         EObject obj = itr.next();
         // Maps each reference that is stored next to a QName attribute to that attribute.
         Map<EReference, EAttribute> qNameMap = InternalBpmnUtil.getQNamedReferences(obj.eClass());
         for (EReference fieldReference : qNameMap.keySet())
         {
            EAttribute qNameAttribute = qNameMap.get(fieldReference);
            QName qName = (QName) obj.eGet(qNameAttribute);
            if (qName != null)
            {
               
               // A QName in the source model's own namespace points at something local to the
               // copied model.
               if (qName.getNamespaceURI().equals(origNamespace))
               {
                  
                  // eGet with resolve=false reads the value without resolving proxies. Only an
                  // unset reference has its QName rewritten, so a reference that getCopier already
                  // pointed at a copy is kept. Example: {orig}Task1 becomes {dest}Task1 and keeps
                  // its prefix.
                  if (obj.eGet(fieldReference, false)==null)
                  {
                     // no reference currently exists, change to matching target
                     // namespace
                     obj.eSet(qNameAttribute, XMLTypeFactory.eINSTANCE.createQName(destination.getTargetNamespace(), qName.getLocalPart(), qName.getPrefix()));
                  }
               }
               else
               {
                  // A QName in a foreign namespace needs an import in the destination that covers
                  // it.
                  Import destImport = findImportInDefinitions(qName, destination);
                  if (destImport == null)
                  {
                     // no import in the definitions, see if this was from an
                     // Import in the original
                     Import origImport = InternalBpmnUtil.getMatchingImport((BaseElement) obj, null, qName);
                     if (origImport != null)
                     {
                        // The original import is cloned, not moved, so the source Definitions
                        // keeps its own import; only the type, location and namespace are carried
                        // over.
                        Import clone = Bpmn20Factory.eINSTANCE.createImport();
                        clone.setImportType(origImport.getImportType());
                        clone.setLocation(origImport.getLocation());
                        clone.setNamespace(origImport.getNamespace());
                        destination.getImport().add(clone);
                     }
                  }
               }
            }
         }
      }
      // After the QNames are rewritten, the copied Definitions itself takes the destination
      // namespace, so it agrees with the rewritten {dest} QNames.
      origDef.setTargetNamespace(destination.getTargetNamespace());
   }

   /**
    * Returns the first import of def that InternalBpmnUtil.matches pairs with the QName, or null
    * when none matches.
    */
   private static Import findImportInDefinitions(QName qName, Definitions def)
   {
      for (Import imp : def.getImport())
      {
         if (InternalBpmnUtil.matches(imp, null, qName))
         {
            return imp;
         }
      }
      return null;
   }

   /**
    * Deep-copies objs and returns the copier, which maps each original to its copy. References
    * paired with QNames are left out of the generic copy and set explicitly further down.
    */
   public static Copier getCopier(Collection<EObject> objs,BaseDiagramEditor editor)
   { 
      RichTextCopier copier = new RichTextCopier();

      // need to make sure that we don't copy the QName feature
      Set<EReference> exclusions = getQNameReferences(objs);
      // The exclusions are collected from the classes of the originals and all their contents.
      copier.getExclusions().addAll(exclusions);
      copier.setIgnoreFeatureMapAttributes(false);
      copier.setCheckListUniqueness(true);
      copier.copyAll(objs);
      // copyReferences must run after copyAll, so that every copied target already has a copy to
      // point to.
      copier.copyReferences();
      Resource res = editor.getResource();
      IIDGenerator idGenerator;
      // Ids come from the document's own generator when the resource is a DocumentResource, and
      // otherwise from UUIDGenerator.
      if (res instanceof DocumentResource)
      {
         idGenerator = ((DocumentResource) res).getIdGenerator();
      }
      else
      {
         idGenerator = UUIDGenerator.INSTANCE;
      }
      
      Iterator<EObject> itr = EcoreUtil.getAllContents(objs);
      while (itr.hasNext())
      {
         // The walk covers the originals, and each id is set on the matching copy, so a copied
         // Element never keeps its original's id.
         EObject obj = copier.get(itr.next());
         if (obj instanceof Element)
         {
            ((Element)obj).setId(idGenerator.generateID(obj));
         }         
      }
      

      /*
       * since the real target namespace might different then the model being
       * copied, this next code executes to ensure that we don't use the 's and
       * r as target namespace qualifiers, {s}r is correct
       */

      Definitions def = findDefinitionsEObject(objs);
      // Without a reachable Definitions the QName fix-up is skipped, and the excluded references
      // stay unset on the copies.
      if (def == null)
      {
         return copier;
      }
      itr = EcoreUtil.getAllContents(objs);
      while (itr.hasNext())
      {
         EObject origObj = itr.next();
         EObject obj = copier.get(origObj);
         Map<EReference, EAttribute> qNameMap = InternalBpmnUtil.getQNamedReferences(origObj.eClass());
         for (EReference fieldReference : qNameMap.keySet())
         {
            EAttribute qNameAttribute = qNameMap.get(fieldReference);
            QName origQName = (QName) origObj.eGet(qNameAttribute);
            if (origQName != null)
            {
               // A QName with no namespace, or one outside the source namespace, gets a new QName
               // value on the copy, and its reference is left unset. Otherwise the copy's
               // reference is pointed at the copy of the original target. Example: with namespace
               // urn:a, {urn:a}p1 links to the copy of p1, while {urn:b}x becomes a fresh
               // {urn:b}x.
               if (origQName.getNamespaceURI() == null || !origQName.getNamespaceURI().equals(def.getTargetNamespace()))
               {
                  obj.eSet(qNameAttribute, XMLTypeFactory.eINSTANCE.createQName(origQName.getNamespaceURI(), origQName.getLocalPart(), origQName.getPrefix()));
               }
               else
               {
                  // explicitly set the copied value
                  obj.eSet(fieldReference, copier.get(origObj.eGet(fieldReference)));
               }
            }
         }
      }

      return copier;
   }

   /**
    * Only the first view is consulted: it returns the Definitions of that view's diagram, or null
    * when the collection is empty.
    */
   public static Definitions findDefinitions(Collection<View> objs)
   {
      for (View view : objs)
      {
         return (Definitions) view.getDiagram().getElement();
      }
      return null;
   }

   /**
    * Checks the objects in order, and the first Definitions, View or Element decides. An Element
    * goes through getDefinitions after a cast to BaseElement; null is returned when nothing
    * matches.
    */
   public static Definitions findDefinitionsEObject(Collection<EObject> objs)
   {
      for (EObject obj : objs)
      {
         if (obj instanceof Definitions)
         {
            return (Definitions) obj;
         }
         if (obj instanceof View)
         {
            return (Definitions) ((View) obj).getDiagram().getElement();
         }
         if (obj instanceof Element)
         {
            return InternalBpmnUtil.getDefinitions((BaseElement) obj);
         }
      }
      return null;
   }

   private static Set<EReference> getQNameReferences(Collection<EObject> objs)
   {
      Set<EReference> refs = new HashSet<EReference>();
      Iterator<EObject> itr = EcoreUtil.getAllContents(objs);
      
      while (itr.hasNext())
      {
         EObject obj = itr.next();
         // Gathers the union of QName-paired references over the classes of every object and its
         // contents.
         refs.addAll(InternalBpmnUtil.getQNamedReferences(obj.eClass()).keySet());
      }
      
      return refs;
   }

   /**
    * returns true if can copy something from the editor selection
    * 
    * @param editor
    */
   public static boolean canCopyFrom( ProcessDiagramEditor editor )
   {
      GraphicalViewer viewer = editor.getActiveGraphicalViewer();
      if (editor == null ||viewer == null || viewer.getSelectedEditParts().isEmpty())
      {
         return false;
      }
      // Any selected connection label blocks copying.
      List parts = viewer.getSelectedEditParts();
      for(int i =0; i < parts.size(); i++)
      {
         if(parts.get(i) instanceof ConnectionNameEditPart)
         {
            return false;
         }
      }
      return canCopy(getViewsFromEditParts(viewer.getSelectedEditParts()));
   }

   /**
    * @return true if can be copied because there is no case where a process
    *         flow has one involved but not the other
    */
   public static boolean canCopy( Collection<View> selectedObjs )
   {
      // A selection can be copied only if it holds at least one node and every selected edge has
      // both ends among the selected nodes or their nested nodes. Example: two tasks plus the flow
      // between them pass; one task plus its outgoing flow fails.
      if (selectedObjs.isEmpty())
      {
         return false;
      }
      Set<Edge> edges = new HashSet<Edge>();
      Set<Node> nodes = new HashSet<Node>();
      for (EObject obj : selectedObjs)
      {
         if (obj instanceof Edge)
         {
            edges.add((Edge) obj);
         }
         else if (obj instanceof Node)
         {
            nodes.add((Node) obj);
            // Nested nodes count as selected because they travel with their container.
            TreeIterator<EObject> itr = obj.eAllContents();
            while (itr.hasNext())
            {
               EObject child = itr.next();
               if (child instanceof Node)
               {
                  nodes.add((Node) child);
               }
            }
         }
      }
      if (nodes.size() == 0)
      {
         // all edges => return false;
         return false;
      }
      for (Edge edge : edges)
      {
         // The ends are looked up by identity in the node set.
         if (!nodes.contains(edge.getSource()) || !nodes.contains(edge.getTarget()))
            return false;
      }
      return true;
   }

   public static Collection<EObject> findElementsToDuplicate( List<EditPart> list )
   {
      // The result holds only the semantic root of the first part's diagram, so the whole model is
      // copied; an empty list gives an empty set.
      Collection<EObject> objects = new HashSet<EObject>();
      if (list.size() > 0)
      {
         objects.add(((View) list.get(0).getModel()).getDiagram().getElement());
      }

      /**
       * This information allows to get correct namespace information and
       * correct subprocess copies
       */
      return objects;
   }

   public static Collection<EObject> getCopyObjectsFromViews( Collection<View> views )
   {
      // Same choice as findElementsToDuplicate, but starting from views; the returned lists are
      // immutable.
      if (views.size() > 0)
      {
         return Collections.singletonList(views.iterator().next().getDiagram().getElement());
      }
      return Collections.emptyList();
   }

   public static Collection<View> getCopiedObjectsFromEditParts( List<EditPart> selectedEP, Copier copier )
   {
      Collection<View> selected = getViewsFromEditParts(selectedEP);
      return getCopiedObjects(selected,copier);
   }

   public static Collection<View> getViewsFromEditParts( List<EditPart> selectedEP )
   {
      List<View> selected = new ArrayList<View>(selectedEP.size());
      for (EditPart ep : selectedEP)
      {
         // Each edit part's model is assumed to be a View.
         selected.add((View) ep.getModel());
      }
      return selected;
   }

   public static Collection<View> getCopiedObjects( Collection<View> selected, Copier copier )
   {
      // Keeps the selection order but skips any view that has another selected view among its
      // containers, because copying the container already brings it along. Example: a selected
      // lane and a selected task inside it yield only the lane's copy.
      Collection<View> objs = new ArrayList<View>(selected.size());
      for (EObject model : selected)
      {
         if (!isAlreadyContained(model, selected))
         {
            objs.add((View) copier.get(model));
         }
      }
      return objs;
   }

   private static boolean isAlreadyContained( EObject model, Collection<View> parts )
   {
      EObject parent = model.eContainer();
      while (parent != null)
      {
         if (parts.contains(parent))
         {
            return true;
         }
         parent = parent.eContainer();
      }
      return false;
   }

   /**
    * The selection must pass canCopy. A B2B diagram accepts only pools, message flows, sequence
    * flows and TextAnnotation views. Every other target rejects pools, and a lane target also
    * rejects Lane views, so pasting a lane into a lane returns false.
    */
   public static boolean canPaste( Collection<View> objs, int type )

   {
      if (!canCopy(objs))
      {
         return false;
      }
      if (type == PASTE_DIAGRAM_B2B)
      {
         for (View view : objs)
         {
            EObject semantic = view.getElement();
            if (!(semantic instanceof Pool) && !(semantic instanceof MessageFlow) && !(semantic instanceof SequenceFlow))
            {
               if (!"TextAnnotation".equals(view.getType()))
               {
                  return false;
               }
            }
         }
      }
      else
      {
         for (View view : objs)
         {
            EObject semantic = view.getElement();
            if (semantic instanceof Pool)
            {
               return false;
            }
         }
      }
      // Lane targets get this extra check on top of the pool rule above.
      if (type == PASTE_LANE)
      {
         for (View view : objs)
         {
            if ("Lane".equals(view.getType()))
            {
               return false;
            }
         }
         return true;
      }
      return true;
   }

   /**
    * The checks run in order: a Lane view type, then a Pool semantic, then a Diagram. A diagram
    * counts as private only when its semantic type is PRIVATE; any other type is treated as B2B.
    * Any other target throws.
    */
   public static int getPasteType( EditPart target, ProcessDiagramEditor editor )
   {
      View obj = (View) target.getModel();
      if ("Lane".equals(obj.getType()))
      {
         return PASTE_LANE;
      }
      else if (obj.getElement() instanceof Pool)
      {
         return PASTE_POOL;
      }
      else if (obj instanceof Diagram)
      {
         ProcessDiagramType type = ProcessSemanticUtil.getDiagramType(editor.getSemantic());
         if (ProcessDiagramType.PRIVATE.equals(type))
         {
            return PASTE_DIAGRAM_PRIVATE;
         }
         else
         {
            return PASTE_DIAGRAM_B2B;
         }
      }
      else
      {
         throw new RuntimeException(Messages.ProcessCopyUtil_0 + obj);
      }
   }

   /**
    * For a pool primary, every view must have a blank type and a Pool semantic. For a lane
    * primary, every view must be of type Lane. For a diagram primary, any view gives false. An
    * empty objs, or any other kind of primary, gives true.
    */
   public static boolean canUseParentForPasteTarget( EditPart primary, Collection<View> objs )
   {
      for (View view : objs)
      {

         EObject semantic = view.getElement();
         if (primary instanceof PoolEditPart)
         {
            if (isNullOrBlank(view.getType()) && semantic instanceof Pool)
            {
               continue;
            }
            return false;

         }
         if (primary instanceof LaneEditPart)
         {
            if (!"Lane".equals(view.getType()))
            {
               return false;
            }
            continue;

         }
         // diagram is not a linked selection
         if (primary instanceof ProcessDiagramEditPart)
         {
            return false;
         }
      }
      return true;
   }

   private static boolean isNullOrBlank( String type )
   {
      // Only null or empty counts as blank; whitespace does not.
      return type == null || type.length() == 0;
   }

   public static boolean isPasteTargetEditPart( EditPart ep )
   {
      // These three kinds are the targets that getPasteType can classify.
      return ep instanceof LaneEditPart || ep instanceof PoolEditPart || ep instanceof ProcessDiagramEditPart;

   }
}
