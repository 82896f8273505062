/*
 * Dispatches view creation through a static two-level table of view factories, keyed first by
 * semantic element class and then by hint. The singleton's constructor fills the table. createView
 * looks up the element's EClass, using null when there is no element, then the hint, using NO_HINT
 * when the hint is null. It delegates to the matching factory, or returns null when either lookup
 * misses.
 */
package com.ibm.rdm.ba.ui.diagram.util;

import com.ibm.rdm.ba.infra.ui.preferences.PreferencesHint;
import com.ibm.rdm.ba.infra.ui.util.ViewType;
import com.ibm.rdm.ba.infra.ui.view.factories.BasicNodeViewFactory;
import com.ibm.rdm.ba.infra.ui.view.factories.ConnectionViewFactory;
import com.ibm.rdm.ba.infra.ui.view.factories.ViewFactory;
import com.ibm.rdm.ba.ui.view.factories.NoteViewFactory;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gmf.runtime.notation.View;

public class BaseCompositeViewFactory implements ViewFactory {

    public static final String NO_HINT = "NO_HINT"; //$NON-NLS-1$

    /**
     * Static and shared, so every constructor call, including one from a subclass, writes into
     * this same map and can overwrite its entries.
     */
    protected static Map<EClass, Map<String, ViewFactory>> viewFactoryMap = new HashMap<EClass, Map<String, ViewFactory>>();

    public static final BaseCompositeViewFactory INSTANCE = new BaseCompositeViewFactory();

    protected BaseCompositeViewFactory() {
        initializeViewFactoryMap();
    }

    protected void initializeViewFactoryMap() {
        BasicNodeViewFactory nodeFactory = new BasicNodeViewFactory();

        Map<String, ViewFactory> map = new HashMap<String, ViewFactory>();
        map.put(ViewType.NOTE, new NoteViewFactory());
        map.put(ViewType.NOTEATTACHMENT, new ConnectionViewFactory());
        map.put("Description", nodeFactory); //$NON-NLS-1$
        // The null key holds notation-only views, which createView finds when it is given no
        // semantic element.
        viewFactoryMap.put(null, map);
    }

    public View createView(EObject semanticElement, View containerView, String semanticHint, int index,
            PreferencesHint preferencesHint) {

        EClass eClass = semanticElement == null ? null : semanticElement.eClass();
        // The default table has no NO_HINT entry, so a null hint yields null there.
        String hint = semanticHint == null ? NO_HINT : semanticHint;
        Map<String, ViewFactory> map = viewFactoryMap.get(eClass);
        if (map == null) {
            return null;
        }

        ViewFactory factory = map.get(hint);

        if (factory == null) {
            return null;
        }

        // The caller's hint, possibly null, is passed on rather than the NO_HINT substitute.
        return factory.createView(semanticElement, containerView, semanticHint, index, preferencesHint);

    }
}
