/*
 * Checks that the component registry turns a component declaration, given as a tree of
 * configuration elements, into lookups by component id, model URI and service URI. Each test makes
 * a fresh registry with getNewComponentRegistry, passes the tree from component() to
 * handleExtensionAdded, and then queries the registry. The elements are dynamic proxies built by
 * element(), so no running extension registry is needed. Other tests cover a model's evolution
 * entries, the mapping from component versions to model versions, and the refusal of duplicate or
 * id-less components.
 */
package com.ibm.team.repository.common.internal.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IContributor;
import org.junit.jupiter.api.Test;

class ComponentRegistryTest {

    /** A configuration element of the given name, attributes ("key", "value", ...) and children. */
    private static IConfigurationElement element(String name, String[] attributes, IConfigurationElement... children) {
        Map<String, String> values = new HashMap<String, String>();
        // Attributes come in key/value pairs, so the array needs an even length; an odd length
        // fails with an index out of bounds at i + 1.
        for (int i = 0; i < attributes.length; i += 2) {
            values.put(attributes[i], attributes[i + 1]);
        }
        // The proxy answers only the calls handled below; every other interface method returns
        // null.
        return (IConfigurationElement) Proxy.newProxyInstance(ComponentRegistryTest.class.getClassLoader(), new Class<?>[] { IConfigurationElement.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getName":
                        return name;
                    case "getAttribute":
                        return values.get(args[0]);
                    case "getChildren":
                        // Without arguments getChildren gives every child; with a name it keeps
                        // only children of that element name, so getChildren("componentVersion")
                        // on the model yields two elements.
                        if (args == null) {
                            return children;
                        }
                        List<IConfigurationElement> named = new ArrayList<IConfigurationElement>();
                        for (IConfigurationElement child : children) {
                            if (child.getName().equals(args[0])) {
                                named.add(child);
                            }
                        }
                        return named.toArray(new IConfigurationElement[named.size()]);
                    case "getContributor":
                        // The contributor is a second proxy that reports the bundle name
                        // test.bundle and answers null to everything else.
                        return (IContributor) Proxy.newProxyInstance(ComponentRegistryTest.class.getClassLoader(), new Class<?>[] { IContributor.class },
                                (p, m, a) -> "getName".equals(m.getName()) ? "test.bundle" : null);
                    // Identity hashCode and equals make each proxy equal only to itself, so two
                    // elements built from the same arguments still count as different.
                    case "hashCode":
                        return System.identityHashCode(proxy);
                    case "equals":
                        return proxy == args[0];
                    default:
                        return null;
                    }
                });
    }

    /**
     * Builds a component with id, name and configuration attribute, one model of version 7 with
     * two evolution entries and two component-version mappings, and one service of version 3; each
     * call builds new proxies.
     */
    private static IConfigurationElement component() {
        return element("component", new String[] { "id", "com.example.component", "name", "Example", "componentConfiguration", "com.example.config" },
                element("model", new String[] { "uri", "com.example.model", "version", "7" },
                        element("evolvedAttribute", new String[] { "class", "com.example.model.Thing", "name", "color" }),
                        element("evolvedType", new String[] { "class", "com.example.model.NewThing" }),
                        element("componentVersion", new String[] { "version", "6.0", "modelVersion", "5" }),
                        element("componentVersion", new String[] { "version", "6.0.6", "modelVersion", "6" })),
                element("service", new String[] { "uri", "com.example.IThingService", "version", "3" }));
    }

    @Test
    void componentIsFoundByIdModelAndService() throws Exception {
        // A new registry per test keeps registrations from other tests out.
        ComponentRegistry registry = (ComponentRegistry) ComponentRegistry.getNewComponentRegistry();
        registry.handleExtensionAdded(component());

        assertTrue(registry.isComponent("com.example.component"));
        assertTrue(registry.isValidComponent("com.example.model"));
        // The model URI leads back to the id of the component that declares it.
        assertEquals("com.example.component", registry.getComponentId("com.example.model"));
        assertEquals("7", registry.getModelVersion("com.example.model"));
        assertEquals("3", registry.getServiceVersion("com.example.IThingService"));
        assertEquals("com.example.config", registry.getComponentDescriptorForId("com.example.component").getComponentConfigurationAttribute());
        // An unknown service answers null rather than throwing, and an unknown model URI is not a
        // valid component.
        assertNull(registry.getServiceVersion("com.example.IOther"));
        assertFalse(registry.isValidComponent("com.example.other"));
    }

    @Test
    void modelTellsItsEvolutionAndVersions() throws Exception {
        ComponentRegistry registry = (ComponentRegistry) ComponentRegistry.getNewComponentRegistry();
        registry.handleExtensionAdded(component());
        IModelElementDescriptor model = registry.getComponentDescriptorForModelUri("com.example.model").getModelElementDescriptor();

        assertTrue(model.hasAttributeEvolved("com.example.model.Thing", "color"));
        assertFalse(model.hasAttributeEvolved("com.example.model.Thing", "size"));
        assertTrue(model.hasTypeEvolved("com.example.model.NewThing"));
        // 6.0.6 matches its entry and gives 6; 6.0.3 lies between 6.0 and 6.0.6 and takes the 6.0
        // entry, giving 5; 7.0 is past the newest entry and gives 6; 5.0 is older than every entry
        // and gives the model's own version 7.
        assertEquals("6", model.getModelVersionForComponentVersion("6.0.6"));
        assertEquals("5", model.getModelVersionForComponentVersion("6.0.3"));
        assertEquals("6", model.getModelVersionForComponentVersion("7.0"));
        assertEquals("7", model.getModelVersionForComponentVersion("5.0"));
    }

    @Test
    void secondComponentWithTheSameIdIsRefused() throws Exception {
        ComponentRegistry registry = (ComponentRegistry) ComponentRegistry.getNewComponentRegistry();
        registry.handleExtensionAdded(component());
        // The second tree carries the same id, so adding it throws, and the first descriptor stays
        // in place.
        assertThrows(IllegalArgumentException.class, () -> registry.handleExtensionAdded(component()));
        assertEquals(Arrays.asList("com.example.component"), Arrays.asList(registry.getComponentDescriptors().get(0).getIdAttribute()));
    }

    @Test
    void componentWithoutIdIsRefused() {
        ComponentRegistry registry = (ComponentRegistry) ComponentRegistry.getNewComponentRegistry();
        // An element without an id attribute is refused with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> registry.handleExtensionAdded(element("component", new String[] { "name", "x" })));
    }
}
