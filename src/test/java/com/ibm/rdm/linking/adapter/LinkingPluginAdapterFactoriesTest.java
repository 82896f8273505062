package com.ibm.rdm.linking.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.ibm.rdm.richtext.model.Anchor;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.test.DefaultExtensionRegistry;

import java.io.InputStream;

import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.RegistryFactory;
import org.eclipse.core.runtime.spi.RegistryContributor;
import org.eclipse.core.runtime.spi.RegistryStrategy;
import org.eclipse.emf.common.util.URI;
import org.junit.jupiter.api.Test;

/**
 * The linking plug-in as the client registers it (its plugin.xml from the build): a link of a
 * rich-text document is taken as a link by the adapter factory contributed to the plug-in's
 * ilinkAdapterFactory extension point.
 */
class LinkingPluginAdapterFactoriesTest {

	@Test
	void richTextAnchorIsALinkThroughTheContributedFactory() throws Exception {
		// addContribution is accepted only with the key that was given to createRegistry.
		Object token = new Object();
		IExtensionRegistry registry = RegistryFactory.createRegistry(new RegistryStrategy(null, null), token, null);
		// The descriptor is read from the test classpath, so the test checks the plugin.xml the
		// build actually produces.
		try (InputStream pluginXml = getClass().getClassLoader().getResourceAsStream("plugins/com.ibm.rdm.linking/plugin.xml")) { //$NON-NLS-1$
			assertNotNull(pluginXml, "the linking plug-in's plugin.xml is not in the build"); //$NON-NLS-1$
			// The contributor name is the namespace of the extension point ids declared in the
			// file.
			registry.addContribution(pluginXml, new RegistryContributor("com.ibm.rdm.linking", "com.ibm.rdm.linking", null, null), //$NON-NLS-1$ //$NON-NLS-2$
					false, null, null, token);
		}
		DefaultExtensionRegistry.use(registry);

		URI target = URI.createURI("http://host/rm/resources/REQ7"); //$NON-NLS-1$
		Anchor anchor = RichtextFactory.eINSTANCE.createAnchor();
		anchor.setHref(target);
		// The adapter comes from the contributed factory, since the registry holds only what
		// plugin.xml declares.
		ILink link = new ILinkAdapterFactoryImpl().adapt(anchor);

		assertNotNull(link, "no contributed factory adapts a rich-text anchor"); //$NON-NLS-1$
		assertEquals(target, link.getHref());
		assertEquals(anchor, link.getLinkObject());
	}
}
