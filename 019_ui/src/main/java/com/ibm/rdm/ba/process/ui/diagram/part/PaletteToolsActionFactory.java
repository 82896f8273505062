/*
 * Turns palette item descriptions into palette actions that are registered for a process editor.
 * For each item, contributeActions reads the id, factory and tool class names. getFactory picks a
 * creation factory by matching the factory name and looks the id up in one of the two static
 * tables. getTool then builds the named tool around that factory. The tables are filled once when
 * the class loads, are shared by every editor, and are only read afterwards.
 */
package com.ibm.rdm.ba.process.ui.diagram.part;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.tools.RubberbandSelectionTool;
import com.ibm.rdm.ba.infra.ui.tools.ZoomTool;
import com.ibm.rdm.ba.ui.diagram.util.BackwardsZoomTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationConnectionCreationTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory;
import com.ibm.rdm.ba.ui.tools.GridTool;
import com.ibm.rdm.ui.gef.actions.PaletteAction;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.Tool;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.ui.IEditorPart;

/**
 * Uses extension point data to create palette items in processes 
 */
public class PaletteToolsActionFactory
{
	/**
	 * Maps a palette item id to the BPMN model class that its EMF creation factory makes. Ids
	 * absent from this table give the factory a null class.
	 */
	private static HashMap<String,EClass> widgetMap = new HashMap<String,EClass>();
	/**
	 * Maps a palette item id to the notation type name handed to the drag-and-drop notation
	 * factory. It covers the annotation, group and lane entries rather than BPMN elements.
	 */
	private static HashMap<String,Object> notationMap = new HashMap<String,Object>();
	
	static {
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddConnectorToToolBar", Bpmn20Package.Literals.SEQUENCE_FLOW); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddMessageToToolBar", Bpmn20Package.Literals.MESSAGE); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddDataObjectToToolBar", Bpmn20Package.Literals.DATA_OBJECT); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddPoolToToolBar", Bpmn20Package.Literals.POOL); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddTaskToToolBar", Bpmn20Package.Literals.TASK); //$NON-NLS-1$
		// The subprocess tool creates a call activity element.
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddSubProcessToToolBar", Bpmn20Package.Literals.CALL_ACTIVITY); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddStartEventToToolBar", Bpmn20Package.Literals.START_EVENT); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddIntermediateReceiveEventToToolBar", Bpmn20Package.Literals.INTERMEDIATE_RECEIVE_EVENT); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddIntermediateSendEventToToolBar", Bpmn20Package.Literals.INTERMEDIATE_SEND_EVENT); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddEndEventToToolBar", Bpmn20Package.Literals.END_EVENT); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddDecisionPointExclusiveToToolBar", Bpmn20Package.Literals.EXCLUSIVE_GATEWAY); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddDecisionPointInclusiveToToolBar", Bpmn20Package.Literals.INCLUSIVE_GATEWAY); //$NON-NLS-1$
		widgetMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddForkJoinToToolBar", Bpmn20Package.Literals.PARALLEL_GATEWAY); //$NON-NLS-1$
		
		notationMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddNoteToToolBar", "TextAnnotation"); //$NON-NLS-1$ //$NON-NLS-2$
		notationMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddGroupAnnotationToToolBar", "Group"); //$NON-NLS-1$ //$NON-NLS-2$
		notationMap.put("com.ibm.rdm.ba.process.ui.diagram.actions.AddLaneToToolBar", "Lane"); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	public PaletteToolsActionFactory()
	{
	}
	
	/**
	 * Registers one PaletteAction per map in paletteItems, each keyed by the item's id, and an
	 * empty collection registers nothing. Each map must hold String values under "factory" and
	 * "tool": a missing value is null, and the equals call in getFactory or getTool then throws
	 * NullPointerException.
	 */
	public static void contributeActions( IEditorPart editor, EditDomain domain,
											ActionRegistry registry, Collection<Map> paletteItems)
	{
		// These are declared outside the loop and overwritten on every pass, so nothing carries
		// over from one item to the next.
		String extId=null;
		String extFactory=null;
		String extTool=null;
		CreationFactory factory=null;
		Tool tool=null;
		PaletteAction action=null;
		
		for (Map map : paletteItems){
			// Prepare data from the extension point
		    extId = (String) map.get("id"); //$NON-NLS-1$
		    extFactory = (String)map.get("factory"); //$NON-NLS-1$
			extTool = (String)map.get("tool"); //$NON-NLS-1$
			
			// The factory is built first because getTool passes it into the creation tools; the
			// selection, zoom and grid tools ignore it. For example, id AddTaskToToolBar with
			// EMFCreationFactory and NotationCreationTool gives an EMFCreationFactory for TASK
			// wrapped in a NotationCreationTool.
			factory = getFactory(extFactory, extId);
			tool = getTool(extTool, factory);
			
			action = new PaletteAction(editor, domain, tool, extId);
    		registry.registerAction( action);
			
		}
		
		
	}


	/**
	 * Instantiates the tool whose fully qualified class name equals extTool, passing the factory
	 * only to the creation tools. The names are compared as plain strings, so a class that is
	 * renamed or moved must be updated here too.
	 */
	private static Tool getTool(String extTool, CreationFactory factory) {
		Object o=null;
		if (extTool.equals("com.ibm.rdm.ba.process.ui.diagram.part.ProcessSelectionTool")){ //$NON-NLS-1$
			o = new ProcessSelectionTool();
		} else if (extTool.equals("com.ibm.rdm.ba.infra.ui.tools.RubberbandSelectionTool")){ //$NON-NLS-1$
			o = new RubberbandSelectionTool();
		} else if (extTool.equals("com.ibm.rdm.ba.ui.diagram.util.NotationConnectionCreationTool")){ //$NON-NLS-1$
			o = new NotationConnectionCreationTool( factory);
		} else if (extTool.equals("com.ibm.rdm.ba.infra.ui.tools.ZoomTool")){ //$NON-NLS-1$
			o = new ZoomTool();
		} else if (extTool.equals("com.ibm.rdm.ba.ui.diagram.util.BackwardsZoomTool")){ //$NON-NLS-1$
			o = new BackwardsZoomTool();
		} else if (extTool.equals("com.ibm.rdm.ba.ui.tools.GridTool")){ //$NON-NLS-1$
			o = new GridTool();
		} else if (extTool.equals("com.ibm.rdm.ba.process.ui.diagram.part.ProcessPaletteFactory.TextAnnotationCreationTool")){ //$NON-NLS-1$
			o = new ProcessPaletteFactory.TextAnnotationCreationTool( factory);
		} else if (extTool.equals("com.ibm.rdm.ba.process.ui.diagram.part.ProcessPaletteFactory.GroupCreationTool")){ //$NON-NLS-1$
			o = new ProcessPaletteFactory.GroupCreationTool( factory);
		} else if (extTool.equals("com.ibm.rdm.ba.process.ui.diagram.part.ProcessPaletteFactory.LaneCreationTool")){ //$NON-NLS-1$
			o = new ProcessPaletteFactory.LaneCreationTool( factory);
		} else if (extTool.equals("com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool")){ //$NON-NLS-1$
			o = new NotationCreationTool( factory);
		}
		// A name that matches none of the branches returns null, and that null tool is handed to
		// the PaletteAction.
		return (Tool) o;
	}
	/**
	 * Builds an EMF factory from widgetMap or a notation factory from notationMap, according to
	 * extFactory. extId selects the entry, so an id placed in the wrong table yields a factory
	 * with a null type.
	 */
	private static CreationFactory getFactory(String extFactory, String extId) {
		CreationFactory factory=null;
		if (extFactory.equals("com.ibm.rdm.ui.gef.palette.EMFCreationFactory")){ //$NON-NLS-1$
			factory=new EMFCreationFactory(widgetMap.get(extId));
		} else if (extFactory.equals("com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory")){ //$NON-NLS-1$
			factory=new NotationDnDCreationFactory(notationMap.get(extId));
		} else if (extFactory ==""){ //$NON-NLS-1$
			factory=null;
		}
		// Any other factory name leaves factory null, which suits the selection and zoom tools
		// that need none.
		return factory;
	}
}
