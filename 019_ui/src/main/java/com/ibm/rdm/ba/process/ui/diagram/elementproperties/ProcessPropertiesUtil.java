/*
 * Registry that maps diagram element kinds, mostly BPMN 2.0 EClass literals plus a few string
 * keys, to the properties objects that give their icons, sizes and creation feedback. A single
 * instance fills the map in its constructor when the class is initialized, and the static helpers
 * all read through it via the inherited getElementProperties. Icon URLs are resolved inside the
 * plugin bundle by lookup, which the event properties classes also call while this constructor
 * runs.
 */
package com.ibm.rdm.ba.process.ui.diagram.elementproperties;

import com.ibm.bpmn20.Bpmn20Package;
import com.ibm.rdm.ba.infra.ui.geometry.HiMetricMapMode;
import com.ibm.rdm.ba.process.ui.ProcessUIPlugin;
import com.ibm.rdm.ba.process.ui.diagram.edit.parts.PoolEditPart;
import com.ibm.rdm.ba.process.ui.diagram.figures.LaneFigure;
import com.ibm.rdm.ba.ui.diagram.elementproperties.AbstractElementProperties;
import com.ibm.rdm.ba.ui.diagram.elementproperties.ElementPropertiesUtil;
import com.ibm.rdm.ba.ui.diagram.elementproperties.IElementProperties;
import com.ibm.rdm.ba.ui.diagram.elementproperties.SVGElementProperties;

import java.net.URL;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.draw2d.Figure;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.requests.CreateRequest;

public class ProcessPropertiesUtil extends ElementPropertiesUtil {

	/**
	 * Created when the class is initialized; the properties objects it builds call the static
	 * lookup, which needs no instance.
	 */
	public static final ProcessPropertiesUtil INSTANCE = new ProcessPropertiesUtil();

	protected ProcessPropertiesUtil() {

		propMap.put(Bpmn20Package.Literals.START_EVENT, new StartEventProperties());
		propMap.put(Bpmn20Package.Literals.END_EVENT, new EndEventProperties());
		// Receive (catch) events get message, timer and catch-link icons, passed in the order
		// message, message hover, timer, timer hover, link, link hover.
		propMap.put(Bpmn20Package.Literals.INTERMEDIATE_RECEIVE_EVENT, new IntermediateEventProperties (lookup("icons/dgm/process_intmdte_mssge.svg"), lookup("icons/dgm/process_intmdte_mssge-hov.svg"), lookup("icons/dgm/process_intmdte_timer.svg"), lookup("icons/dgm/process_intmdte_timer-hov.svg"), lookup("icons/dgm/process_intmdte_catch-link.svg"), lookup("icons/dgm/process_intmdte_catch-link-hov.svg"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		// Send (throw) events use the throw-message and link icons, and the timer slot gets the
		// plain intermediate icon and its hover.
		propMap.put(Bpmn20Package.Literals.INTERMEDIATE_SEND_EVENT, new IntermediateEventProperties (lookup("icons/dgm/process_intmdte_throw-mssge.svg"), lookup("icons/dgm/process_intmdte_throw-mssge-hov.svg"), lookup("icons/dgm/process_intmdte.svg"), lookup("icons/dgm/process_intmdte-hov.svg"), lookup("icons/dgm/process_intmdte_link.svg"), lookup("icons/dgm/process_intmdte_link-hov.svg"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		propMap.put(Bpmn20Package.Literals.DATA_OBJECT, new SVGElementProperties(lookup("icons/dgm/data_object.svg"), lookup("icons/dgm/data_object-hov.svg"),new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(25),HiMetricMapMode.INSTANCE.DPtoLP(25)))); //$NON-NLS-1$ //$NON-NLS-2$
		propMap.put(Bpmn20Package.Literals.EXCLUSIVE_GATEWAY, new GatewayProperties(lookup("icons/dgm/gateway_exclusive.svg"), lookup("icons/dgm/gateway_exclusive-hov.svg"))); //$NON-NLS-1$ //$NON-NLS-2$
		propMap.put(Bpmn20Package.Literals.INCLUSIVE_GATEWAY, new GatewayProperties(lookup("icons/dgm/gateway_inclusive.svg"), lookup("icons/dgm/gateway_inclusive-hov.svg"))); //$NON-NLS-1$ //$NON-NLS-2$
		propMap.put(Bpmn20Package.Literals.PARALLEL_GATEWAY, new GatewayProperties(lookup("icons/dgm/gateway_parallel.svg"), lookup("icons/dgm/gateway_parallel-hov.svg"))); //$NON-NLS-1$ //$NON-NLS-2$
		// Messages have no hover icon (null) and a larger 50 by 70 size.
		propMap.put(Bpmn20Package.Literals.MESSAGE, new SVGElementProperties(lookup("icons/dgm/message.svg"),null, new Dimension(HiMetricMapMode.INSTANCE.DPtoLP(50), HiMetricMapMode.INSTANCE.DPtoLP(70)))); //$NON-NLS-1$
		propMap.put(Bpmn20Package.Literals.TASK, new TaskProperties());
		propMap.put(Bpmn20Package.Literals.CALL_ACTIVITY, new SubProcessProperties());
		// Pools and lanes build their figure once, on the first getFeedbackFigure call, and return
		// that same figure afterwards; their null minimum size makes getMinimumSize return null
		// for these keys.
		propMap.put(Bpmn20Package.Literals.POOL, new AbstractElementProperties() {

			@Override
			public Figure getFeedbackFigure(String name, CreateRequest createRequest) {
				if (lastShape == null) {
					createFeedbackFigure(name, createRequest);
				}
				return lastShape;
			}

			@Override
			protected void createFeedbackFigure(String name, CreateRequest request) {
				lastShape = new PoolEditPart.PoolFigure();
			}

			protected Dimension getFeedbackSize(String name, CreateRequest request) {
				return null;
			}
			
			@Override
			public Dimension getMinimumSize() {
				return null;
			}
		});
		// This entry and the two after it are keyed by strings rather than EClass literals, so
		// lookups must pass exactly "Lane", "Group" or "TextAnnotation".
		propMap.put("Lane", new AbstractElementProperties() { //$NON-NLS-1$

			@Override
			public Figure getFeedbackFigure(String name, CreateRequest createRequest) {
				if (lastShape == null) {
					createFeedbackFigure(name, createRequest);
				}
				return lastShape;
			}

			@Override
			protected void createFeedbackFigure(String name, CreateRequest request) {
				lastShape = new LaneFigure(null);
			}

			protected Dimension getFeedbackSize(String name, CreateRequest request) {
				return null;
			}
			
			@Override
			public Dimension getMinimumSize() {
				return null;
			}
		});
		propMap.put("Group", new GroupProperties()); //$NON-NLS-1$
		propMap.put("TextAnnotation", new TextAnnotationProperties()); //$NON-NLS-1$

	}

	/*package*/static URL lookup(String url) {
		// Resolves a path relative to this plugin's bundle; FileLocator.find returns null when the
		// bundle has no such entry.
		return FileLocator.find(ProcessUIPlugin.getInstance().getBundle(),new Path(url),null);
	}

	public static IElementProperties getProperties(Object clazz) {
		return INSTANCE.getElementProperties(clazz);
	}

	public static URL getDefaultSVG(Object clazz) {
		IElementProperties generator = INSTANCE.getElementProperties(clazz);
		// Only SVG-based entries yield a default icon, read from the DEFAULT_SVG key of their URL
		// map; all other entries give null.
		if(generator instanceof SVGElementProperties){
			return ((SVGElementProperties)generator).getSVGURLMap().get("DEFAULT_SVG"); //$NON-NLS-1$
		}
		return null;
	}

	public static Dimension getMinimumSize(Object clazz) {
		IElementProperties generator = INSTANCE.getElementProperties(clazz);
		// There is no null check, so if getElementProperties returns null for the key this throws
		// a NullPointerException.
		return generator.getMinimumSize();

	}
}
