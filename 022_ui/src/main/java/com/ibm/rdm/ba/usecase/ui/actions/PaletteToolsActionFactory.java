/*
 * Builds palette actions from descriptor maps. For each map, the factory and tool class names are
 * compared against fixed strings to create a creation factory and a GEF tool. The result is
 * registered as a PaletteAction under the map's id. Two static maps, filled once at class load,
 * link action ids to the model class or notation view type that the chosen factory creates, and
 * getFactory reads them. An id must therefore appear in the map that its factory consults.
 */
package com.ibm.rdm.ba.usecase.ui.actions;

import com.ibm.rdm.ba.infra.ui.tools.RubberbandSelectionTool;
import com.ibm.rdm.ba.infra.ui.tools.ZoomTool;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.ui.diagram.util.BackwardsZoomTool;
import com.ibm.rdm.ba.ui.diagram.util.BasePaletteFactory;
import com.ibm.rdm.ba.ui.diagram.util.NotationConnectionCreationTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool;
import com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory;
import com.ibm.rdm.ba.ui.tools.GridTool;
import com.ibm.rdm.ba.usecase.ui.util.SharedElementNotationCreationTool;
import com.ibm.rdm.ba.usecasecontext.UsecasecontextPackage;
import com.ibm.rdm.ui.gef.actions.PaletteAction;
import com.ibm.rdm.ui.gef.palette.EMFCreationFactory;
import com.ibm.sid.ui.tools.ExSelectionTool;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.gef.EditDomain;
import org.eclipse.gef.Tool;
import org.eclipse.gef.requests.CreationFactory;
import org.eclipse.gef.ui.actions.ActionRegistry;
import org.eclipse.ui.IEditorPart;

public class PaletteToolsActionFactory{
	
	/**
	 * Maps an action id to the model EClass that EMFCreationFactory will create. The map is public
	 * and mutable, so entries can be added before contributeActions runs.
	 */
	public static HashMap<String, EClass> widgetMap = new HashMap<String, EClass>();
	
	/**
	 * Maps an action id to a ViewType value for NotationDnDCreationFactory. The ids equal
	 * NOTE_TOOL and TEXT_TOOL in UseCaseActionIds.
	 */
	public static HashMap<String, Object> notationMap = new HashMap<String, Object>();
	
	static {
		// Use Case Diagram Elements
		widgetMap.put("com.ibm.rdm.ba.usecase.ui.actions.AddConnectorToToolBar", UsecasecontextPackage.Literals.ASSOCIATION);
		widgetMap.put("com.ibm.rdm.ba.usecase.ui.actions.AddSystemBoundaryToToolBar", UsecasecontextPackage.Literals.SYSTEM_BOUNDARY);
		widgetMap.put("com.ibm.rdm.ba.usecase.ui.actions.AddActorToToolBar", UsecasecontextPackage.Literals.ACTOR_REF);
		widgetMap.put("com.ibm.rdm.ba.usecase.ui.actions.AddUseCaseToToolBar", UsecasecontextPackage.Literals.USECASE_REF);
		notationMap.put("com.ibm.rdm.ba.usecase.ui.actions.AddNoteToToolBar", ViewType.NOTE);
		notationMap.put("com.ibm.rdm.ba.usecase.ui.actions.AddTextToToolBar", ViewType.TEXT);
	}
	
	
	/**
	 * Each map in actions must hold the keys id, factory and tool with non-null values, because
	 * getFactory and getTool call equals on the factory and tool strings.
	 */
	public static void contributeActions(IEditorPart editor, EditDomain editDomain,  ActionRegistry registry,Collection<Map> actions) {
		CreationFactory creationFactory = null;
		Tool tool = null;
		
		for (Map<String, String> action : actions) {
			String id = action.get("id");
			String factory = action.get("factory");
			String toolClass = action.get("tool");
			// The factory is built first because the creation tools take it in their constructors;
			// the selection, zoom and grid tools do not use it.
			creationFactory = getFactory(factory, id);
			tool = getTool(toolClass, creationFactory);
			registry.registerAction(new PaletteAction(editor, editDomain, tool, id));
		}

	}
	
	private static Tool getTool(String toolClass, CreationFactory factory) {
		Object tool = null;
	
		if (toolClass.equals("com.ibm.sid.ui.tools.ExSelectionTool")) tool = new ExSelectionTool();
		else if (toolClass.equals("com.ibm.rdm.ba.infra.ui.tools.RubberbandSelectionTool")) tool = new RubberbandSelectionTool();
		else if (toolClass.equals("com.ibm.rdm.ba.ui.diagram.util.NotationConnectionCreationTool")) tool = new NotationConnectionCreationTool(factory);
		else if (toolClass.equals("com.ibm.rdm.ba.infra.ui.tools.ZoomTool")) tool = new ZoomTool();
		else if (toolClass.equals("com.ibm.rdm.ba.ui.diagram.util.BackwardsZoomTool")) tool = new BackwardsZoomTool();
		else if (toolClass.equals("com.ibm.rdm.ba.ui.tools.GridTool")) tool = new GridTool();
		else if (toolClass.equals("com.ibm.rdm.ba.ui.diagram.util.NoteCreationNool")) tool = new BasePaletteFactory.NoteCreationNool(factory);
		else if (toolClass.equals("com.ibm.rdm.ba.ui.diagram.util.TextCreationNool")) tool = new BasePaletteFactory.TextCreationNool(factory);
		else if (toolClass.equals("com.ibm.rdm.ba.ui.diagram.util.NotationCreationTool")) tool = new NotationCreationTool(factory);
		else if (toolClass.equals("com.ibm.rdm.ba.usecase.ui.util.SharedElementNotationCreationTool")) tool = new SharedElementNotationCreationTool(factory);
		// A tool class name that matches none of the branches returns null.
		return (Tool)tool;
		
	}
	
	private static CreationFactory getFactory(String factory, String id) {
		Object creationFactory = null;
		
		// For example, the id AddActorToToolBar with EMFCreationFactory yields a factory for
		// ACTOR_REF. An id missing from widgetMap passes null to the factory.
		if (factory.equals("com.ibm.rdm.ui.gef.palette.EMFCreationFactory")) creationFactory = new EMFCreationFactory(PaletteToolsActionFactory.widgetMap.get(id));
		else if (factory.equals("com.ibm.rdm.ba.ui.diagram.util.NotationDnDCreationFactory")) creationFactory = new NotationDnDCreationFactory(PaletteToolsActionFactory.notationMap.get(id));
		else if (factory == "") creationFactory = null;  // used for Tools that dont have factory such as Zoom, selection etc. 
		return (CreationFactory)creationFactory;
		
	}

}
