/*
 * Checks when an ElementUpdateFactory added to a ViewerUpdateStrategy makes edit parts refresh
 * after model changes. The viewer and edit parts are dynamic proxies. The viewer answers only
 * getEditPartRegistry with the test's map, and each edit part counts its refresh calls per model
 * and throws on any other call. show registers a model's edit part and adds an adapter that
 * forwards every EMF notification to the strategy. Inside a batch, changes are held back, so two
 * name changes give one refresh when the batch ends. Outside a batch, a change refreshes at once.
 */
package com.ibm.rdm.ui.gef.notification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ibm.rdm.base.BaseFactory;
import com.ibm.rdm.base.Element;
import com.ibm.rdm.richtext.model.AlignmentEnum;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.RichtextFactory;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.emf.common.notify.Adapter;
import org.eclipse.emf.common.notify.Notification;
import org.eclipse.emf.common.notify.impl.AdapterImpl;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.gef.EditPart;
import org.eclipse.gef.EditPartViewer;
import org.junit.jupiter.api.Test;

class ElementUpdateFactoryTest {

	/**
	 * Maps each model object to its edit part and is handed out as the viewer's edit part
	 * registry.
	 */
	final Map<Object, EditPart> registry = new HashMap<Object, EditPart>();
	/**
	 * Refresh count per model, absent (null) until the first refresh.
	 */
	final Map<Object, Integer> refreshes = new HashMap<Object, Integer>();

	/** A viewer that only answers its edit part registry. */
	final EditPartViewer viewer = (EditPartViewer) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] { EditPartViewer.class }, (proxy, method, args) -> {
				if (method.getName().equals("getEditPartRegistry"))
					return registry;
				// Any other viewer call fails, so the test shows that the strategy needs nothing
				// but the registry.
				throw new UnsupportedOperationException(method.getName());
			});

	final ViewerUpdateStrategy strategy = new ViewerUpdateStrategy(viewer);

	void show(final Object model) {
		registry.put(model, (EditPart) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { EditPart.class }, (proxy, method, args) -> {
					if (method.getName().equals("refresh")) {
						// merge starts the count at 1 and adds 1 for each later refresh.
						refreshes.merge(model, 1, Integer::sum);
						return null;
					}
					throw new UnsupportedOperationException(method.getName());
				}));
		Adapter forward = new AdapterImpl() {
			public void notifyChanged(Notification notification) {
				strategy.notifyChanged(notification);
			}
		};
		((EObject) model).eAdapters().add(forward);
	}

	@Test
	void changesRefreshTheElementOncePerBatch() {
		strategy.addFactory(new ElementUpdateFactory());
		Element element = BaseFactory.eINSTANCE.createElement();
		show(element);

		strategy.beginBatchProcessing();
		element.setName("first");
		element.setName("again");
		// Both changes are held back while the batch is open.
		assertEquals(null, refreshes.get(element));
		strategy.endBatchProcessing();
		assertEquals(1, refreshes.get(element));

		element.setName("second");
		// Outside a batch the single change refreshes at once, taking the count from 1 to 2.
		assertEquals(2, refreshes.get(element));
	}

	@Test
	void bodyRefreshesOnlyWhenItsChildrenChange() {
		strategy.addFactory(new ElementUpdateFactory());
		Body body = RichtextFactory.eINSTANCE.createBody();
		show(body);

		// An alignment change on a body causes no refresh, while adding a child does.
		body.setAlignment(AlignmentEnum.CENTER);
		assertEquals(null, refreshes.get(body));
		body.getChildren().add(RichtextFactory.eINSTANCE.createParagraph());
		assertEquals(1, refreshes.get(body));
	}
}
