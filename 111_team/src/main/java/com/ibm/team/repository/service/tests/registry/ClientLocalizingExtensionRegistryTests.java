package com.ibm.team.repository.service.tests.registry;

import com.ibm.team.repository.provision.IProvisionService;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingConfigurationElement;
import com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry;

import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import junit.framework.Assert;
import junit.framework.TestCase;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtension;
import org.eclipse.core.runtime.IExtensionDelta;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IRegistryChangeEvent;
import org.eclipse.core.runtime.IRegistryChangeListener;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Tests of ClientLocalizingExtensionRegistry.
 */
@SuppressWarnings("nls")
public class ClientLocalizingExtensionRegistryTests extends TestCase{
	
	// constants that identify elements of the test files
	private static final String PLUGIN_ID="com.ibm.team.repository.service.tests";
	private static final String EXTENSION_SIMPLE_ID=PLUGIN_ID+".testExtension";
	/**
	 * This repeats the plugin id in front of an id that already starts with it, giving a doubled
	 * prefix that the extension's unique id is expected to equal.
	 */
	private static final String EXTENSION_UNIQUE_ID = PLUGIN_ID+"."+EXTENSION_SIMPLE_ID;
	private static final String NAMESPACE_TEST_EXTENSION_POINT = PLUGIN_ID;
	private static final String SIMPLE_ID_TEST_EXTENSION_POINT = "localizationTestExtensionPoint";
	private static final String ID_TEST_EXTENSION_POINT = NAMESPACE_TEST_EXTENSION_POINT+"."+SIMPLE_ID_TEST_EXTENSION_POINT;
	
	
	private static final String FEATURE_1 = "com.ibm.team.repository.service.tests.testfeature";
	private static final String FEATURE_2 = "com.ibm.team.repository.service.tests.testfeature2";
	
	private static final String FEATURE_1_EXT_POINT = PLUGIN_ID + ".testplugin.testExtensionPoint";
	private static final String FEATURE_2_EXT = PLUGIN_ID + ".testplugin2.extension";
	private static final String VERSION_1 = "1.0.0";
	private static final String UPDATE_SITE = "update-site";
	

	private Set<String> fLoadedFeatures = new HashSet<String>();

	private static final String JAPANESE = "\u65e5\u672c\u8a9e\u306e";

	/**
	 * Check encoding of source file. Ensure source encoding is UTF-8 , otherwise abort
	 * test. Nothing interesting can be tested without UTF-8 encoding. The string JAPANESE
	 * is used in assertions, and unless it can have the correct value there is no point
	 * running the test. To get a good error message in this case we explicitly perform
	 * this check here.
	 */
	private void checkSourceEncodingIsUtf8() {
		// The value is checked through the compiled char rather than the source text, because a
		// wrong source encoding changes the literal and every localized assertion that uses
		// JAPANESE would then fail with a misleading message.
		int c = JAPANESE.charAt(0);
		if (c != 0x65e5)
			Assert.fail("Class was not compiled with UTF-8 encoded source!");
	}


	/**
	 * Test method for {@link com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry#getExtensionPoints()}.
	 */
	public void testGetExtensionPoints(){
		List<String> ids = new ArrayList<String>();
		ids.add(ID_TEST_EXTENSION_POINT);
		ids.add("org.eclipse.core.runtime.adapters");

		IExtensionPoint[] points = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints();
		
		// for all extension points returned
		for (int i = 0; i < points.length; i++) {
			String foundId = points[i].getUniqueIdentifier();
			// try to find in expected extension points
			for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
				String id = (String) iterator.next();
				if (id.equals(foundId)){
					iterator.remove();
					break;
				}
			}
		}
		// Every id found is removed from the list, so any ids left over are the expected points
		// the registry did not return.
		if (ids.size() > 0)
			fail("Failed to load expected extension points: " + ids.toString());		
	}
  
	/**
	 * Test method for {@link com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry#getExtensionPoints(java.lang.String)}.
	 */
	public void testGetExtensionPointsByNamespace(){
		IExtensionPoint[] points;
		
		// find by unique namespace for our extension point
		points = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints(NAMESPACE_TEST_EXTENSION_POINT);
		// should have found more than one extension point
		assertTrue(points.length>1);

		// find by other arbitrary namespace 
		points = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("org.eclipse.core.runtime");
		// should have found more than one extension point
		assertTrue(points.length>1);

		// find by invalid namespace
		points = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints(NAMESPACE_TEST_EXTENSION_POINT+".fakenamespace");
		// should have failed to find something just made up
		assertEquals(0,points.length);

		// find by null namespace
		points = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints(null);
		// should have failed - null isn't valid
		assertEquals(0,points.length);
	}
	
	
	/**
	 * Test method for {@link com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry#getExtensionPoint(java.lang.String)}.
	 */
	public void testGetExtensionPointById(){
		
		IExtensionPoint point;
		
		// test by id
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);
		
		// test by another arbitrary id
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint("org.eclipse.core.runtime.adapters");
		assertNotNull(point);
		
		// should fail to find something just made up
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(NAMESPACE_TEST_EXTENSION_POINT+".fakeid");
		assertNull(point);

		// should return null if id null
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(null);
		assertNull(point);
	}
	

	
	/**
	 * Test method for {@link com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry#getExtensionPoint(java.lang.String, java.lang.String)}.
	 */
	public void testGetExtensionPointByNamespaceAndId(){
		
		IExtensionPoint point;

		
		// test by namespace and id
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(NAMESPACE_TEST_EXTENSION_POINT,
				SIMPLE_ID_TEST_EXTENSION_POINT);
		assertNotNull(point);
		
		// test by another arbitrary namespace and id
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint("org.eclipse.core.runtime",
				"adapters");
		assertNotNull(point);
		
		// should fail to find something just made up
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(NAMESPACE_TEST_EXTENSION_POINT,
				"fakeid");
		assertNull(point);

		// should fail to find something just made up
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint("com.ibm.team.repository.service.tests.fakenamespace",
				"fakeid");
		assertNull(point);

		// should return null if namespace null
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(null, "fakeid");
		assertNull(point);

		// should return null if id null
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint("com.ibm.team.repository.service.tests.fakenamespace", null);
		assertNull(point);

		// should return null if namespace and id null
		point = ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(null, null);
		assertNull(point);
	}

	
	/**
	 * Test method for {@link com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry#getExtensionPoint(java.lang.String)}.
	 */
	public void testExtensionPoint(){
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);
		
		// validate getting extension point properties
		assertEquals(ID_TEST_EXTENSION_POINT, point.getUniqueIdentifier());
		assertEquals(NAMESPACE_TEST_EXTENSION_POINT, point.getNamespaceIdentifier());
		assertEquals(SIMPLE_ID_TEST_EXTENSION_POINT, point.getSimpleIdentifier());
	}
	

	
	
	/**
	 * Tests getting the extensions of an extension point from the registry.
	 */
	public void testExtensionPointGetExtensions() {
		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// get the extensions of the extension point
		IExtension[] extensions = point.getExtensions();
		assertEquals(2, extensions.length);
	}

	
	
	/**
	 * Tests getting an extension by id from an extension point of the registry.
	 */
	public void testExtensionPointGetExtensionById() {
		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// look for the extension by id
		IExtension extension = point.getExtension(EXTENSION_UNIQUE_ID);
		assertNotNull(extension);
		assertEquals(EXTENSION_UNIQUE_ID, extension.getUniqueIdentifier());


		// look for nonexistent extension - should return null
		extension = point.getExtension(PLUGIN_ID+".fakeid");
		assertNull(extension);

		// look for with null id is allowed.  should return null
		extension = point.getExtension(null);
		assertNull(extension);					

	}

	
	
	/**
	 * Tests getting the configuration elements of an extension point from the registry.
	 */
	public void testExtensionPointGetConfigurationElements() {
		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// get the configuration elements from the ExtensionPoint
		IConfigurationElement[] elements = point.getConfigurationElements();
		assertEquals(2, elements.length);
	}
	
	

	/**
	 * Tests the properties of the extensions of the test extension point.
	 */
	public void testExtension(){
		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// get the extensions of the extension point
		IExtension[] extensions = point.getExtensions();
		assertEquals(2, extensions.length);

		// get the first extension
		{
			IExtension extension = extensions[0];
			
			// check mapping extension point id, unique id
			assertEquals(ID_TEST_EXTENSION_POINT,extension.getExtensionPointUniqueIdentifier());
			// The first extension declares no id, so both its unique and simple identifiers are
			// null.
			assertNull(extension.getUniqueIdentifier());

			// check mapping namespace and id
			assertEquals(NAMESPACE_TEST_EXTENSION_POINT,extension.getNamespaceIdentifier());
			assertNull(extension.getSimpleIdentifier());			
			
			IConfigurationElement[] elements = extension.getConfigurationElements();
			assertEquals(2, elements.length);
			
		}

		// get the second extension
		{
			IExtension extension = extensions[1];
			
			// check mapping extension point id, unique id
			assertEquals(ID_TEST_EXTENSION_POINT,extension.getExtensionPointUniqueIdentifier());
			assertEquals(EXTENSION_UNIQUE_ID,extension.getUniqueIdentifier());
			
			// check mapping namespace and id
			assertEquals(NAMESPACE_TEST_EXTENSION_POINT,extension.getNamespaceIdentifier());
			assertEquals(EXTENSION_SIMPLE_ID,extension.getSimpleIdentifier());

			// check there is no config element
			IConfigurationElement[] elements = extension.getConfigurationElements();
			assertEquals(0, elements.length);
		}
	}


	/**
	 * Tests the localization of configuration element attributes and values.
	 */
	public void testConfigurationElement(){
		
		checkSourceEncodingIsUtf8();

		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// get the extensions of the extension point
		IExtension[] extensions = point.getExtensions();
		assertEquals(2, extensions.length);
		
		try {
			
			Locale english = new Locale("en", "US");
			Locale japanese = new Locale("ja", "JP");
			{
				// get the first extension
				IExtension extension = extensions[0];
					
				// get the configuration elements
				IConfigurationElement[] elements = extension.getConfigurationElements();
				assertEquals(2, elements.length);
				
				// get the first configuration element
				IConfigurationElement element = elements[0];
				
				// name and namespace are not translated, and should be
				// independent of user's locale
				assertEquals("testExtension", element.getName());
				
				
				{
					// child elements are translated
					IConfigurationElement[] children = element.getChildren();
					assertEquals(5, children.length);
					{
						element = children[0];
						// test element is not translated
						assertEquals("testElementA", element.getName());
						setLocale(element, english);
						assertEquals("name1", element.getAttribute("name"));
						assertEquals("id1", element.getAttribute("id"));

						setLocale(element, japanese);
						assertEquals(JAPANESE + "name1", element.getAttribute("name"));
						assertEquals("id1", element.getAttribute("id"));

						{
							IConfigurationElement[] children2 = element.getChildren();
							assertEquals(1, children2.length);
							
							element = children2[0];
							// test element is not translated
							assertEquals("testElementC", element.getName());
							setLocale(element, english);
							assertEquals("name2", element.getAttribute("name"));
							assertEquals("id2", element.getAttribute("id"));
							// getValue performs translation
							assertEquals("value1", element.getValue());

							setLocale(element, japanese);
							assertEquals(JAPANESE + "name2", element.getAttribute("name"));
							assertEquals("id2", element.getAttribute("id"));
							assertEquals(JAPANESE + "value1", element.getValue());
						}		
					}
					
					{
						element = children[1];
						assertEquals("testElementB", element.getName());
						setLocale(element, english);
						assertEquals("name3", element.getAttribute("name"));
						assertEquals("id3", element.getAttribute("id"));
						
						setLocale(element, japanese);
						assertEquals(JAPANESE + "name3", element.getAttribute("name"));
						assertEquals("id3", element.getAttribute("id"));

						{
							IConfigurationElement[] children2 = element.getChildren();
							assertEquals(0, children2.length);
						}
					}					
				}

				// get the second configuration element
				{
					element = elements[1];
					
					// name and namespace are not translated
					assertEquals("testExtension", element.getName());

					// child elements are translated
					IConfigurationElement[] children = element.getChildren();
					assertEquals(1, children.length);					
					{
						element = children[0];
						// test element is not translated
						assertEquals("testElementA", element.getName());
						
						// check that attributes are not translated since they are unexternalized.
						// translation doesn't fail if keys are unexternalized -- the value is returned
						setLocale(element, english);
						// Values that are not externalized keys pass through unchanged for every
						// locale.
						assertEquals("unexternalizedName", element.getAttribute("name"));
						assertEquals("unexternalizedId", element.getAttribute("id"));

						setLocale(element, japanese);
						assertEquals("unexternalizedName", element.getAttribute("name"));
						assertEquals("unexternalizedId", element.getAttribute("id"));

					}					
				}				
			}			
		}
		finally {
			// guarantee removal of locales at end of test when element might otherwise go out of scope
			IConfigurationElement[] elements = point.getConfigurationElements();
			for (int i = 0; i < elements.length; i++) {
				IConfigurationElement element = elements[i];
				// Only the top-level elements of the point are reset here; the locales set on
				// child elements are not cleared by this loop.
				if (element instanceof ClientLocalizingConfigurationElement){
					((ClientLocalizingConfigurationElement)element).setLocales(null);
				}				
			}
		}
	}
	
	
	/**
	 * Tests getting the children of configuration elements by name.
	 */
	public void testConfigurationElementChildrenByName(){
		
		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// get the extensions of the extension point
		IExtension[] extensions = point.getExtensions();
		assertEquals(2, extensions.length);
		
		try {
			
			{
				// get the first extension
				IExtension extension = extensions[0];
					
				// get the configuration elements
				IConfigurationElement[] elements = extension.getConfigurationElements();
				assertEquals(2, elements.length);
				
				// get the first configuration element
				IConfigurationElement extensionElement = elements[0];
				
				// name and namespace are not translated, and should be
				// independent of user's locale
				assertEquals("testExtension", extensionElement.getName());

				// get children of this element by name
				{
					// test element is not translated
					IConfigurationElement[] children = extensionElement.getChildren("testElementA");
					assertEquals(3, children.length);
					for (int i = 0; i < children.length; i++) {
						assertEquals("testElementA", children[i].getName());
						
						// check parent is set properly
						assertTrue(children[i].getParent()==extensionElement);
					}
					
					IConfigurationElement element;
					IConfigurationElement[] children2;
					IConfigurationElement[] children3;
					{								
						element = children[0];
						children2 = element.getChildren("testElementC");
						assertEquals(1, children2.length);
							
						element = children2[0];
						// test element is not translated
						assertEquals("testElementC", element.getName());

						// no children
						children3 = element.getChildren();
						assertEquals(0, children3.length);
						children3 = element.getChildren("foo");
						assertEquals(0, children3.length);
						children3 = element.getChildren(null);
						assertEquals(0, children3.length);						
					}					

					{								
						
						children = extensionElement.getChildren("testElementB");
						assertEquals(2, children.length);
						for (int i = 0; i < children.length; i++) {
							assertEquals("testElementB", children[i].getName());
							
							// check parent is set properly
							assertTrue(children[i].getParent()==extensionElement);
						}

						{
							element = children[0];
							children2 = element.getChildren();
							assertEquals(0, children2.length);

							children3 = element.getChildren("foo");
							assertEquals(0, children3.length);
							children3 = element.getChildren(null);
							assertEquals(0, children3.length);
						}
					}					
					

					{								
						children = extensionElement.getChildren("foo");
						assertEquals(0, children.length);
						// element still holds the first testElementB child from the block above,
						// so this checks the null-name lookup on that element.
						children = element.getChildren(null);
						assertEquals(0, children.length);
					}
					

				}
				
				
			}			
		}
		finally {
			// guarantee removal of locales at end of test when element might otherwise go out of scope
			IConfigurationElement[] elements = point.getConfigurationElements();
			for (int i = 0; i < elements.length; i++) {
				IConfigurationElement element = elements[i];
				if (element instanceof ClientLocalizingConfigurationElement){
					((ClientLocalizingConfigurationElement)element).setLocales(null);
				}				
			}
		}
	}	
	
	/**
	 * Tests an attribute whose key has no translation for the requested locale.
	 */
	public void testConfigurationElementGetUntranslatedKey(){
		
		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// get the extensions of the extension point
		IExtension[] extensions = point.getExtensions();
		assertEquals(2, extensions.length);
		
		// The JVM default locale is global, so it is saved here and restored in finally to keep
		// the forced English default from affecting other tests.
		Locale previous = Locale.getDefault();
		try {
			
			Locale english = new Locale("en", "US");
			Locale japanese = new Locale("ja", "JP");
			Locale.setDefault(english);
			{
				// get the first extension
				IExtension extension = extensions[0];
					
				// get the configuration elements
				IConfigurationElement[] elements = extension.getConfigurationElements();
				assertEquals(2, elements.length);
				
				// get the first configuration element
				IConfigurationElement element = elements[0];
				
				{
					// child elements are translated
					IConfigurationElement[] children = element.getChildren();
					assertEquals(5, children.length);
					
					{
						element = children[4];
						// test element is not translated
						setLocale(element, japanese);
						// Japanese is requested but this key has no Japanese entry, so the value
						// is expected to come from the English default locale set above.
						assertEquals("name6", element.getAttribute("name"));
						assertEquals("id6", element.getAttribute("id"));
					}		
				}
			}			
		}
		finally {
			Locale.setDefault(previous);
		}
	}
	
	
	/**
	 * Tests an attribute whose key does not exist.
	 */
	public void testConfigurationElementGetNonexistantKey(){
		
		// get the extension point that is used in the test config
		IExtensionPoint point = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(ID_TEST_EXTENSION_POINT);
		assertNotNull(point);

		// get the extensions of the extension point
		IExtension[] extensions = point.getExtensions();
		assertEquals(2, extensions.length);
		
		Locale previous = Locale.getDefault();
		try {
			
			Locale english = new Locale("en", "US");
			Locale japanese = new Locale("ja", "JP");
			Locale.setDefault(english);
			{
				// get the first extension
				IExtension extension = extensions[0];
					
				// get the configuration elements
				IConfigurationElement[] elements = extension.getConfigurationElements();
				assertEquals(2, elements.length);
				
				// get the first configuration element
				IConfigurationElement element = elements[0];
				
				{
					// child elements are translated
					IConfigurationElement[] children = element.getChildren();
					assertEquals(5, children.length);
					
					{
						element = children[3];
						// test element is not translated
						setLocale(element, japanese);
						// A key that has no entry in any bundle comes back wrapped in exclamation
						// marks instead of being returned as the bare key.
						assertEquals("!name.5!", element.getAttribute("name"));
						assertEquals("id5", element.getAttribute("id"));
					}		
				}
			}			
		}
		finally {
			Locale.setDefault(previous);
		}
	}	

	
	/**
	 * Tests loading features from an update site into the registry.
	 */
	public void testDynamicallyLoadFeatures() throws Exception{
		
		checkSourceEncodingIsUtf8();

		{
			// test extension point not in registry
			IExtensionPoint extensionPoint = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(FEATURE_1_EXT_POINT);
			// This test and the unload test expect the feature to be absent at the start, which
			// relies on tearDown having unloaded it after any earlier test.
			assertNull(extensionPoint);
			
			IExtensionPoint[] extensionPoints = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("com.ibm.team.repository.service.tests.testplugin");
			assertEquals(0,extensionPoints.length);
		}
		
		
		{
			// test with one feature
			loadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_1);

			
			IExtensionPoint extensionPoint = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(FEATURE_1_EXT_POINT);
			assertNotNull(extensionPoint);
			
			IExtensionPoint[] extensionPoints = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("com.ibm.team.repository.service.tests.testplugin");
			assertEquals(1,extensionPoints.length);
			
			
			IExtension[] extensions = extensionPoint.getExtensions();
			assertEquals(1, extensions.length);			
			
			IConfigurationElement[] configurationElements = 
				extensions[0].getConfigurationElements();
			assertEquals(1,configurationElements.length);
			
			IConfigurationElement element = configurationElements[0];
			
			Locale english = new Locale("en", "US");
			Locale japanese = new Locale("ja", "JP");
			
			// translate names to verify localization is working correctly
			setLocale(element, english);
			assertEquals("translated", element.getAttribute("translatableAttribute"));
			assertEquals("untranslated", element.getAttribute("untranslatableAttribute"));

			setLocale(element, japanese);
			assertEquals(JAPANESE + "translated", element.getAttribute("translatableAttribute"));
			assertEquals("untranslated", element.getAttribute("untranslatableAttribute"));
		}
		
		{
			// load a second feature from the same site and ensure that does the
			// right thing
			loadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_2);


			IExtensionPoint extensionPoint = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(FEATURE_1_EXT_POINT);
			assertNotNull(extensionPoint);
			
			IExtensionPoint[] extensionPoints = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("com.ibm.team.repository.service.tests.testplugin");
			assertEquals(1,extensionPoints.length);
			
			
			IExtension[] extensions = extensionPoint.getExtensions();
			assertEquals(2, extensions.length);			
			
			{
				IExtension extension = extensionPoint.getExtension(FEATURE_2_EXT);
				assertNotNull(extension);
				IConfigurationElement[] configurationElements = 
					extension.getConfigurationElements();
				assertEquals(1,configurationElements.length);
				
				IConfigurationElement element = configurationElements[0];
				
				Locale english = new Locale("en", "US");
				Locale japanese = new Locale("ja", "JP");
				
				// translate names to verify localization is working correctly
				setLocale(element, english);
				assertEquals("value", element.getAttribute("translatableAttribute"));
				assertEquals("value", element.getAttribute("untranslatableAttribute"));
				setLocale(element, japanese);
				assertEquals(JAPANESE + "value", element.getAttribute("translatableAttribute"));
				assertEquals("value", element.getAttribute("untranslatableAttribute"));
			}			
		}
		
	}	
	
	
	
	/**
	 * Tests removing loaded features from the registry.
	 */
	public void testDynamicallyUnloadFeatures() throws Exception{

		{
			// test extension point not in registry
			IExtensionPoint extensionPoint = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(FEATURE_1_EXT_POINT);
			assertNull(extensionPoint);
			
			IExtensionPoint[] extensionPoints = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("com.ibm.team.repository.service.tests.testplugin");
			assertEquals(0,extensionPoints.length);
		}
		
		loadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_1);
		
		
		IExtensionPoint extensionPoint = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(FEATURE_1_EXT_POINT);
		assertNotNull(extensionPoint);
		
		IExtensionPoint[] extensionPoints = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("com.ibm.team.repository.service.tests.testplugin");
		assertEquals(1,extensionPoints.length);
		
		
		IExtension[] extensions = extensionPoint.getExtensions();
		assertEquals(1, extensions.length);			
		
		
		loadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_2);
		
		extensions = extensionPoint.getExtensions();
		assertEquals(2, extensions.length);			
		
		{
			IExtension extension = extensionPoint.getExtension(FEATURE_2_EXT);
			assertNotNull(extension);
			
			unloadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_2,VERSION_1);
			
			extensions = extensionPoint.getExtensions();
			assertEquals(1, extensions.length);			

			extension = extensionPoint.getExtension(FEATURE_2_EXT);
			assertNull(extension);
			
			extensionPoint = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(FEATURE_1_EXT_POINT);
			assertNotNull(extensionPoint);
			
			extensionPoints = 
				ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("com.ibm.team.repository.service.tests.testplugin");
			assertEquals(1,extensionPoints.length);			
			
		}
		
		unloadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_1,VERSION_1);
		
		// test extension point not in registry
		extensionPoint = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoint(FEATURE_1_EXT_POINT);
		assertNull(extensionPoint);

		extensionPoints = 
			ClientLocalizingExtensionRegistry.getDefault().getExtensionPoints("com.ibm.team.repository.service.tests.testplugin");
		assertEquals(0,extensionPoints.length);

		// Once the point is gone, looking up its extensions by point id gives an empty array
		// rather than null.
		extensions = ClientLocalizingExtensionRegistry.getDefault().getExtensions(FEATURE_1_EXT_POINT);
		assertEquals(0,extensions.length);
	}	

	
	
	/**
	 * Test method for {@link com.ibm.team.repository.service.internal.registry.ClientLocalizingExtensionRegistry#addRegistryChangeListener(IRegistryChangeListener)}.
	 */
	public void testRegistryListener() throws Exception{
		RegistryListener listener = new RegistryListener();
		ClientLocalizingExtensionRegistry.getDefault().addRegistryChangeListener(listener);
		try {
			// test loading feature
			{
				loadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_1);
				IExtensionDelta[] deltas = listener.getDeltas();
				assertNotNull(deltas);
				assertEquals(1, deltas.length);
				IExtensionDelta delta = deltas[0];
				IExtensionPoint point = delta.getExtensionPoint();
				assertEquals(FEATURE_1_EXT_POINT, point.getUniqueIdentifier());
				IExtension extension = delta.getExtension();
				assertNotNull(extension);
				assertEquals(FEATURE_1_EXT_POINT, extension.getExtensionPointUniqueIdentifier());
			}		
			
			{
				// loading the same feature again produces no deltas
				listener.reset();
				// Installing an already loaded feature fires no registry change, so
				// runAndWaitForEvents waits its full timeout here and the listener keeps a null
				// list.
				loadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_1);
				IExtensionDelta[] deltas  = listener.getDeltas();
				assertNull(deltas);
			}		
			
			{
				// verify delta for second feature load
				listener.reset();
				loadFeatureFromUpdateSite(PLUGIN_ID,UPDATE_SITE,FEATURE_2);
				IExtensionDelta[] deltas  = listener.getDeltas();
				assertNotNull(deltas);
				assertEquals(1, deltas.length);
				IExtensionDelta delta = deltas[0];
				IExtensionPoint point = delta.getExtensionPoint();
				assertEquals(FEATURE_1_EXT_POINT, point.getUniqueIdentifier());
				IExtension extensionFromPoint = point.getExtension(FEATURE_2_EXT);
				assertNotNull(extensionFromPoint);
				IExtension extensionFromDelta = delta.getExtension();
				// The delta must hand back the same wrapped extension object that the point
				// returns, not an equal copy, which is why identity is compared.
				assertTrue(extensionFromPoint == extensionFromDelta);
				assertNotNull(extensionFromDelta);
				assertEquals(FEATURE_1_EXT_POINT, extensionFromDelta.getExtensionPointUniqueIdentifier());
			}					
		}
		finally {
			// remove listener
			ClientLocalizingExtensionRegistry.getDefault().removeRegistryChangeListener(listener);			
		}
	}	
	
	private class RegistryListener implements IRegistryChangeListener {

		public List<IExtensionDelta> fDeltas = null;
		
		/**
		 * Synchronized because registry events may arrive on a thread other than the test thread
		 * that reads the deltas.
		 */
		public synchronized void registryChanged(IRegistryChangeEvent event) {
			if (fDeltas ==null)
				fDeltas = new ArrayList<IExtensionDelta>();
			
			IExtensionDelta[] deltas = event.getExtensionDeltas();
			for (int i = 0; i < deltas.length; i++) {
				fDeltas.add(deltas[i]);
			}
		}
		
		// return the deltas that have been seen since reset
		public synchronized IExtensionDelta[] getDeltas() {
			// Null, not an empty array, means no event arrived since the last reset; the test uses
			// this to tell "no events" apart from an event with zero deltas.
			if (fDeltas==null)
				return null;
			return fDeltas.toArray(new IExtensionDelta[fDeltas.size()]);
		}
		
		
		public synchronized void reset() {
			fDeltas = null;
		}
		
	}

	
	private interface RegistryRunnable {
		
		public void run() throws Exception;
		
	}
	
	private void setLocale(IConfigurationElement element, Locale locale) {
		// Other IConfigurationElement types are left alone, so the locale-dependent assertions can
		// hold only when the registry hands back this wrapper type.
		if(element instanceof ClientLocalizingConfigurationElement) {
			((ClientLocalizingConfigurationElement)element).setLocales(Collections.singletonList(locale));
		}
	}
	
	private static final String CONNECTED_MESSAGE_ID = "CRJAZ0278I";
	private static final String INSTALLING_FEATURE_MESSAGE_ID = "CRJAZ0300I";
	private static final String INSTALLING_BUNDLE_MESSAGE_ID = "CRJAZ0299I";
	private static final String BUNDLE_ALREADY_ACTIVE_MESSAGE_ID = "CRJAZ0276I";
	private static final String STARTING_BUNDLE_MESSAGE_ID = "CRJAZ0307I";
	private static final String REMOVING_FEATURE_MESSAGE_ID = "CRJAZ0306I";
	private static final String UNINSTALLING_BUNDLE_MESSAGE_ID = "CRJAZ0309I";
	private static final String FEATURE_ALREADY_INSTALLED_MESSAGE_ID = "CRJAZ0295I";
	
	private static final String[] safeMsgs = {CONNECTED_MESSAGE_ID, 
		INSTALLING_FEATURE_MESSAGE_ID, 
		INSTALLING_BUNDLE_MESSAGE_ID, 
		BUNDLE_ALREADY_ACTIVE_MESSAGE_ID,
		STARTING_BUNDLE_MESSAGE_ID,
		REMOVING_FEATURE_MESSAGE_ID,
		UNINSTALLING_BUNDLE_MESSAGE_ID,
		FEATURE_ALREADY_INSTALLED_MESSAGE_ID
	};
	
	private boolean containsSafeMessage(String msg) {
		for (String safeMsg : safeMsgs) {
			// Matching is by substring, so the id can appear anywhere in the line; msg must not be
			// null.
			if(msg.contains(safeMsg)) {
				return true;
			}
		}
		return false;
	}
	
	private void log(String msg) {
		// Empty lines and lines that carry one of the listed message ids are suppressed, so only
		// unexpected provisioning output reaches standard out.
		if (msg.length() > 0 && !containsSafeMessage(msg)) {
			System.out.println(msg);
		}
	}
	
	/**
	 * Logs all lines, except the last line in the String argument. The last
	 * line is the leftover and will be returned as result. The line is stored
	 * in memory (which is passed in as the memory parameter) and logged
	 * immediately if this invocation ends with a line delimiter.
	 *
	 * The purpose is to reassemble lines when buffered input via a writer is
	 * passed an incomplete line on an invocation and the rest of the line is
	 * passed in one of the subsequent invocations
	 *
	 * @param msg
	 *            the message to be logged
	 * @param memory
	 *            the remainder of a previous incomplete line
	 * @return the remainder of the last line in msg
	 */
	private String log(String msg, String memory) {
		// String.split drops trailing empty strings, so "a\nb\n" gives ["a","b"] and a message
		// made only of newlines gives an empty array; the endsWith checks below recover the lost
		// line ending.
		String[] lines = msg.split("\n");
		// An empty array means msg held only line delimiters, so a nonempty memory is a finished
		// line and is logged; a message that is entirely newlines still leaves a zero-length
		// array.
		if (lines.length == 0) {
			if (msg.endsWith("\n")) {
				log(memory);
				return "";
			}
			return memory;
		}
		// Only the first piece continues the buffered partial line; the middle pieces are whole
		// lines on their own. Example: memory "ab", msg "c\nd\ne" logs "abc" and "d", and returns
		// "e".
		if (lines.length > 1) {
			log(memory + lines[0]);
			for (int i = 1; i < lines.length - 1; i++)
				log(lines[i]);
		}
		String last = lines[lines.length - 1];
		// With a single piece, that piece is the continuation of memory; with several, memory was
		// already added to the first piece above.
		if (lines.length == 1)
			last = memory + last;
		// A trailing newline means the last piece is complete, so it is logged now and nothing is
		// carried over to the next write.
		if (msg.endsWith("\n")) {
			log(last);
			return "";
		}
		return last;
	}
	
	
	/**
	 * Load the specified feature from the submitted update site url (relative to bundle).
	 * 
	 * @param bundleName - bundle name relative to which url is resolved
	 * @param updateSitePath - path to update site
	 * @param featureId - feature id to install
	 * @throws Exception - exception
	 */
	private void loadFeatureFromUpdateSite(String bundleName, 
			final String updateSitePath, final String featureId) throws Exception {
		
		Bundle serviceBundle = Platform.getBundle("com.ibm.team.repository.service");
		assertNotNull(serviceBundle);

		// resolve path to update relative to bundle
		Bundle testBundle= Platform.getBundle(bundleName);
		assertNotNull(testBundle);
		final URL bundleRelativeURL = testBundle.getEntry(updateSitePath);
		assertNotNull(bundleRelativeURL);
		
		// FileLocator.resolve turns the bundle entry URL into one the provisioning service can
		// open, such as a file URL.
		final URL absoluteURL = FileLocator.resolve(bundleRelativeURL);
		assertNotNull(absoluteURL);

		// get the provisioning service
		ServiceTracker provisionTracker = new ServiceTracker(
				serviceBundle.getBundleContext(),
				IProvisionService.class.getName(), null);
		provisionTracker.open();
		// getService returns null when no provisioning service is registered, and the assertion
		// below turns that into a test failure. The tracker is opened here and never closed.
		final IProvisionService provisionService=
			(IProvisionService)provisionTracker.getService();
		
		assertNotNull(provisionService);
		
		// install feature
		runAndWaitForEvents(new RegistryRunnable() {

			@Override
			public void run() throws Exception {
				provisionService.connectAndInstall(absoluteURL.toString(), null, null, featureId, new Writer() {
					String lineMemory = "";

					@Override
					public void write(char[] cbuf, int off, int len) throws IOException {
						String msg = new String(cbuf, off, len);
						// Writes may split a line across calls, so the unfinished tail is kept in
						// lineMemory between calls and joined to the next chunk.
						lineMemory = log(msg, lineMemory);
					}

					@Override
					public void flush() throws IOException {
					}

					@Override
					public void close() throws IOException {
					}
				});

			}
		}, 1);
		// A feature is recorded only after the install returns without an exception, so tearDown
		// tries to unload only what may have been installed.
		fLoadedFeatures.add(featureId);
	}
	
	
	/**
	 * Unload the specified feature with the given version.
	 * 
	 * @param bundleName - bundle name relative to which url is resolved
	 * @param updateSitePath - path to update site
	 * @param featureId - feature id to remove
	 * @param version - version to unload
	 * @throws Exception -exception
	 */
	private void unloadFeatureFromUpdateSite(String bundleName, 
			final String updateSitePath, final String featureId, String version) throws Exception {

		Bundle serviceBundle = Platform.getBundle("com.ibm.team.repository.service");
		assertNotNull(serviceBundle);

		// resolve path to update relative to bundle
		Bundle testBundle= Platform.getBundle(bundleName);
		assertNotNull(testBundle);
		final URL bundleRelativeURL = testBundle.getEntry(updateSitePath);
		assertNotNull(bundleRelativeURL);

		final URL absoluteURL = FileLocator.resolve(bundleRelativeURL);
		assertNotNull(absoluteURL);

		// get the provisioning service
		ServiceTracker provisionTracker = new ServiceTracker(
				serviceBundle.getBundleContext(),
				IProvisionService.class.getName(), null);
		provisionTracker.open();
		final IProvisionService provisionService=
		(IProvisionService)provisionTracker.getService();

		assertNotNull(provisionService);
		
		// remove feature
		runAndWaitForEvents(new RegistryRunnable() {

			@Override
			public void run() throws Exception {
				provisionService.removeFeature(featureId, version, new Writer() {
					String lineMemory = "";

					@Override
					public void write(char[] cbuf, int off, int len) throws IOException {
						String msg = new String(cbuf, off, len);
						lineMemory = log(msg, lineMemory);
					}

					@Override
					public void flush() throws IOException {
					}

					@Override
					public void close() throws IOException {
					}
				}, false);

			}
		}, 1);
		// The id is removed only when removal returns without an exception; a failed removal stays
		// recorded and is tried again in tearDown.
		fLoadedFeatures.remove(featureId);
	}	
	
	
	/**
	 * Features are removed in a fixed order, the second before the first, since the second
	 * contributes an extension to the extension point that the first defines; the loop afterwards
	 * catches any other recorded ids.
	 */
	private void unloadAllFeatures() throws Exception {
		Exception delayed = null;

		if (fLoadedFeatures.contains(FEATURE_2)) {
			try {
				unloadFeatureFromUpdateSite(PLUGIN_ID, UPDATE_SITE,
						FEATURE_2, VERSION_1);
			} catch (Exception e) {
				// Only the first failure is kept, and later unloads still run, so one failing
				// removal does not leave other features installed for the next test.
				delayed = e;
			}
		}
		
		if (fLoadedFeatures.contains(FEATURE_1)) {
			try {
				unloadFeatureFromUpdateSite(PLUGIN_ID, UPDATE_SITE, FEATURE_1,
						VERSION_1);
			} catch (Exception e) {
				if (delayed == null)
					delayed = e;
			}
		}
		
		// The ids are copied to an array because each unload removes its id from fLoadedFeatures,
		// which would break iteration over the live set.
		String[] ids = fLoadedFeatures.toArray(new String[fLoadedFeatures.size()]);
		for (int i = 0; i < ids.length; i++) {
			String featureId = ids[i];
			try {
				unloadFeatureFromUpdateSite(PLUGIN_ID, UPDATE_SITE,
						featureId, VERSION_1);
			} catch (Exception e) {
				if (delayed == null)
					delayed = e;
			}	
		}
		
		if (delayed != null)
			throw delayed;
	}

	@Override
	protected void tearDown() throws Exception {
		// Unloading runs before super.tearDown so that each test starts with the dynamic extension
		// point absent, which the opening assertions of the load and unload tests require.
		unloadAllFeatures();
		super.tearDown();
	}
	
	private void runAndWaitForEvents(final RegistryRunnable runnable, int numEvents)
			throws Exception {
		
		// The one-element array doubles as monitor and flag: the listener nulls slot 0 after
		// notifying, so a wait that starts after the last event has already arrived is skipped
		// instead of blocking for the full timeout.
		final Object[] lock = new Object[]{new Object()};
		IRegistryChangeListener listener = new IRegistryChangeListener() {
			private volatile int received = 0;
			
			public void registryChanged(IRegistryChangeEvent event) {
				// The pre-increment matches numEvents exactly once, so notify runs a single time
				// even if more events arrive later; with numEvents of 1 the first event wakes the
				// waiter.
				if (++received == numEvents) {
					synchronized (lock) {
						lock.notify();
						lock[0] = null;
					}
				}
			}
		};
		// The listener is registered before the runnable runs so that events fired while the
		// runnable is still running are counted.
		ClientLocalizingExtensionRegistry.getDefault().addRegistryChangeListener(listener);
		try {
			runnable.run();
			synchronized (lock) {
				// The flag check and the wait happen under the same monitor that the listener
				// takes to notify, so the notification cannot be lost between the check and the
				// wait.
				if (lock[0] != null) {

					try {
						// The wait is capped at 1000 ms and an interrupt is swallowed, so the
						// method returns even when no event arrives, as when a feature that is
						// already installed is loaded again; callers then assert on the registry
						// state themselves.
						lock.wait(1000);
					} catch (InterruptedException e) {
					}
				}
			}
		} finally {
			// Removal sits in finally so a throwing runnable does not leave a counting listener
			// attached to the shared default registry.
			ClientLocalizingExtensionRegistry.getDefault().removeRegistryChangeListener(listener);
		}
	}
}
