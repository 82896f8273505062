/*
 * Root edit part for BA diagrams that adjusts the scaled layer stack, the grid and zooming. It
 * adds a feedback layer, places the grid layer after the page breaks layer and uses BAGridLayer
 * for the grid. Grid spacing, line style, color and visibility are reread from the preference
 * store whenever any grid preference changes. The zoom manager from the superclass is cached on
 * first request and limited to a fixed list of zoom levels.
 */
package com.ibm.rdm.ba.ui.diagram.edit.parts;

import com.ibm.rdm.ba.infra.ui.editparts.DiagramRootEditPart;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.ui.CommonUIPlugin;
import com.ibm.rdm.ba.ui.diagram.preferences.GridPreferencePage;
import com.ibm.rdm.core.RDMPlatform;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Layer;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.SnapToGrid;
import org.eclipse.gef.editparts.GridLayer;
import org.eclipse.gef.editparts.ZoomManager;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.resource.StringConverter;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;

public class BADiagramRootEditPart extends DiagramRootEditPart {

	/**
	 * List of custom zoom levels.
	 */
	private double baZoomLevels[] = { 0.25d, 0.5d, 0.75d, 1.0d, 1.5d, 2.0d, 2.5d };
	
	/**
	 * Null until the first getZoomManager call, then cached.
	 */
	private ZoomManager baZoomManager;

	public BADiagramRootEditPart(MeasurementUnit mu) {
		super(mu);
	}
	
	protected ScalableFreeformLayeredPane createScaledLayers() {
		ScalableFreeformLayeredPane sfLayers =  super.createScaledLayers();
		
		// The layer is added last, so it sits above the layers created by the superclass, and it
		// is disabled.
		Layer feedback = new FreeformLayer();
		feedback.setEnabled(false);
		sfLayers.add(feedback, "Scaled Feedback Layer");
		
		// move the grid layer above the page breaks layer
        Layer grid = sfLayers.getLayer("Grid Layer");
        sfLayers.removeLayer("Grid Layer");
        sfLayers.addLayerAfter(grid, "Grid Layer", "Page Breaks Layer");
		return sfLayers;
	}
	
    protected GridLayer createGridLayer() {
        return new BAGridLayer();  
    }

    protected void handlePreferenceStorePropertyChanged(PropertyChangeEvent event) {
		// Any of the six grid keys causes every grid setting to be reread, and the event is passed
		// to the superclass whatever its key.
		if ("Global.showGrid".equals(event.getProperty())
                || "Global.gridSpacing".equals(event.getProperty())
                || "Global.gridStyle".equals(event.getProperty())
                || "Global.gridColor".equals(event.getProperty())
                || "Global.gridRGBColor".equals(event.getProperty())
                || "Global.gridSpacingUnit".equals(event.getProperty())) {
			refreshShowGrid(getPreferencesHint());
		}
    	super.handlePreferenceStorePropertyChanged(event);
    }
	
    public void refreshShowGrid(PreferencesHint preferencesHint)
    {
        IPreferenceStore preferenceStore = (IPreferenceStore)preferencesHint.getPreferenceStore();
        boolean showGrid = preferenceStore.getBoolean("Global.showGrid");

        // Stays 0 if the conversion throws; the error is logged and the viewer keeps its previous
        // spacing.
        int gridSpacing = 0;
        try {
            gridSpacing = GridPreferencePage.getGridSizeInStdGridUnits(
                    preferenceStore.getFloat("Global.gridSpacing"),
                    preferenceStore.getInt("Global.gridSpacingUnit"));
        } catch (Exception e) {
            RDMPlatform.log(CommonUIPlugin.getPluginId(), e);
        }
        if (gridSpacing > 0) {
            getViewer().setProperty(SnapToGrid.PROPERTY_GRID_SPACING,
                    new Dimension(gridSpacing, gridSpacing));
        }

        int prefStyle = preferenceStore.getInt("Global.gridStyle");
        // The line style is applied only when the grid layer is a BAGridLayer, as createGridLayer
        // makes.
        if (getLayer("Grid Layer") instanceof BAGridLayer) {
            ((BAGridLayer) getLayer("Grid Layer")).setGridLineStyle(GridPreferencePage.getGridStyle(prefStyle));
        }

        int prefColor = preferenceStore.getInt("Global.gridColor");  
        // 0 means a custom RGB color is stored in the preferences
        if (prefColor == 0) {
            // If the stored RGB string cannot be parsed, the RGB of grid color 1 is used instead.
            RGB gridColor = StringConverter
                    .asRGB(
                            preferenceStore.getString("Global.gridRGBColor"),
                            GridPreferencePage.getGridColor(1).getRGB());
            getLayer("Grid Layer").setForegroundColor(new Color(null, gridColor));            
        } else { 
            getLayer("Grid Layer").setForegroundColor(
                    GridPreferencePage.getGridColor(prefColor));               
        }        
        Object gridEnabledProp = getViewer().getProperty(SnapToGrid.PROPERTY_GRID_ENABLED);
        // A viewer whose grid is already enabled keeps it shown even when the preference is false.
        if (gridEnabledProp != null) {
            showGrid = showGrid || ((Boolean) gridEnabledProp).booleanValue();
        }
        // Both properties are set to false first, so a later true value differs from the stored
        // one and viewer property listeners see a change.
        getViewer().setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, false);
        getViewer().setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, false);
        getViewer().setProperty(SnapToGrid.PROPERTY_GRID_ENABLED, showGrid);
        getViewer().setProperty(SnapToGrid.PROPERTY_GRID_VISIBLE, showGrid);
    }
    
    public ZoomManager getZoomManager() {
    	// Zoom levels are set only once, when the manager is first fetched.
    	if (baZoomManager == null) {
    		baZoomManager = super.getZoomManager();
    		baZoomManager.setZoomLevels(baZoomLevels);
    	}

    	return baZoomManager;
    }
}
