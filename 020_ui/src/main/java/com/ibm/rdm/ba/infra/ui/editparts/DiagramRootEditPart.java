package com.ibm.rdm.ba.infra.ui.editparts;

import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.render.graphics.RenderedScaledGraphics;

import org.eclipse.draw2d.FreeformLayer;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.LayeredPane;
import org.eclipse.draw2d.ScalableFreeformLayeredPane;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.draw2d.geometry.Translatable;
import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;
import org.eclipse.gmf.runtime.notation.MeasurementUnit;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;

/**
 * The root edit part of a diagram viewer. Its scaled layers hold the diagram in the diagram's
 * measurement unit (HiMetric by default) and show it in device pixels, zoomed by the zoom manager.
 * It follows the diagram's preference store.
 */
public class DiagramRootEditPart extends ScalableFreeformRootEditPart {

	/** The layer showing page breaks. */
	public static final String PAGE_BREAKS_LAYER = "Page Breaks Layer"; //$NON-NLS-1$

	/** A layer for decorations that are printed. */
	public static final String DECORATION_PRINTABLE_LAYER = "Decoration Printable Layer"; //$NON-NLS-1$

	/** A layer for decorations that are not printed. */
	public static final String DECORATION_UNPRINTABLE_LAYER = "Decoration Unprintable Layer"; //$NON-NLS-1$

	/**
	 * Fixed at construction; a null unit becomes HiMetric.
	 */
	private final MeasurementUnit measurementUnit;

	private PreferencesHint preferencesHint = PreferencesHint.DEFAULT;

	/**
	 * The store the listener was added to. It is kept so the listener is removed from that same
	 * store even after the hint has changed.
	 */
	private IPreferenceStore listenedStore;

	private final IPropertyChangeListener preferenceListener = new IPropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) {
			handlePreferenceStorePropertyChanged(event);
		}
	};

	/**
	 * The scaled layers: coordinates are in the measurement unit, scaled to device pixels times
	 * the zoom.
	 */
	private final class MapModeLayeredPane extends ScalableFreeformLayeredPane {
		private double effectiveScale() {
			// The zoom times the device pixels per unit, e.g. 2 for pixel units at zoom 2.
			return getScale() * getUnitScale();
		}

		@Override
		public Rectangle getClientArea(Rectangle rect) {
			// The superclass gives the area divided by the zoom. Multiplying by the zoom undoes
			// that, and dividing by the full scale gives the area in diagram units: for pixel
			// units at zoom 2, 800 pixels become 400 units.
			super.getClientArea(rect);
			// undo the zoom applied by the superclass and apply the full scale
			rect.performScale(getScale());
			rect.performScale(1 / effectiveScale());
			return rect;
		}

		@Override
		protected void paintClientArea(Graphics graphics) {
			// With no layers there is nothing to paint.
			if (getChildren().isEmpty()) {
				return;
			}
			RenderedScaledGraphics g = new RenderedScaledGraphics(graphics);
			// A missing or opaque border needs no clip; any other border gets the painting clipped
			// to the area inside the insets.
			boolean optimizeClip = getBorder() == null || getBorder().isOpaque();
			if (!optimizeClip) {
				g.clipRect(getBounds().getCropped(getInsets()));
			}
			// Children paint in diagram units; this scale maps them to device pixels with the
			// zoom.
			g.scale(effectiveScale());
			g.pushState();
			paintChildren(g);
			g.dispose();
			graphics.restoreState();
		}

		@Override
		public void translateToParent(Translatable t) {
			// Must stay the exact inverse of translateFromParent, or hit testing and painting
			// would disagree on where a figure is.
			t.performScale(effectiveScale());
		}

		@Override
		public void translateFromParent(Translatable t) {
			t.performScale(1 / effectiveScale());
		}
	}

	public DiagramRootEditPart() {
		this(MeasurementUnit.HIMETRIC);
	}

	public DiagramRootEditPart(MeasurementUnit measurementUnit) {
		this.measurementUnit = measurementUnit == null ? MeasurementUnit.HIMETRIC : measurementUnit;
	}

	public MeasurementUnit getMeasurementUnit() {
		return measurementUnit;
	}

	/**
	 * Device pixels per unit of the diagram.
	 */
	public double getUnitScale() {
		// Pixel diagrams need no conversion; every other unit uses the HiMetric scale.
		return measurementUnit == MeasurementUnit.PIXEL ? 1.0 : HiMetricMapMode.INSTANCE.getScale();
	}

	@Override
	protected ScalableFreeformLayeredPane createScaledLayers() {
		ScalableFreeformLayeredPane layers = new MapModeLayeredPane();
		// Layers added later paint on top: page breaks at the bottom, then the grid, the printable
		// layers, and unprintable decorations last.
		layers.add(new FreeformLayer(), PAGE_BREAKS_LAYER);
		layers.add(createGridLayer(), GRID_LAYER);
		layers.add(getPrintableLayers(), PRINTABLE_LAYERS);
		layers.add(new FreeformLayer(), DECORATION_UNPRINTABLE_LAYER);
		return layers;
	}

	@Override
	protected LayeredPane createPrintableLayers() {
		LayeredPane layers = super.createPrintableLayers();
		// Printable decorations sit among the printable layers, so they print with the diagram.
		layers.add(new FreeformLayer(), DECORATION_PRINTABLE_LAYER);
		return layers;
	}

	public PreferencesHint getPreferencesHint() {
		return preferencesHint;
	}

	public void setPreferencesHint(PreferencesHint preferencesHint) {
		this.preferencesHint = preferencesHint == null ? PreferencesHint.DEFAULT : preferencesHint;
		// While active, the listener moves from the old store to the new hint's store.
		if (isActive()) {
			unhookPreferenceStore();
			hookPreferenceStore();
		}
	}

	@Override
	public void activate() {
		super.activate();
		// Hooked after activation and unhooked before deactivation, so preference changes only
		// reach an active root.
		hookPreferenceStore();
	}

	@Override
	public void deactivate() {
		unhookPreferenceStore();
		super.deactivate();
	}

	private void hookPreferenceStore() {
		Object store = preferencesHint.getPreferenceStore();
		// A hint whose store is not a preference store is not listened to.
		if (store instanceof IPreferenceStore) {
			listenedStore = (IPreferenceStore) store;
			listenedStore.addPropertyChangeListener(preferenceListener);
		}
	}

	private void unhookPreferenceStore() {
		if (listenedStore != null) {
			listenedStore.removePropertyChangeListener(preferenceListener);
			listenedStore = null;
		}
	}

	/**
	 * Reacts to a change of the diagram's preferences; nothing by default.
	 */
	protected void handlePreferenceStorePropertyChanged(PropertyChangeEvent event) {
	}
}
