package com.ibm.rqm.xml.tests;
import com.ibm.rqm.common.xml.XMLParsers;
import com.ibm.rqm.xml.tests.client.ConfigAwareJRSHttpsClient;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import javax.xml.bind.Unmarshaller;

import junit.framework.Assert;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.junit.Test;
import org.w3c.dom.Element;

public abstract class AbstractJaxbHelperTest<T> {
	
	protected static boolean FAIL_IF_NOT_IMPLEMENTED = false;
	
	protected static Unmarshaller unmarshaller;
		
	protected static ConfigAwareJRSHttpsClient httpclient;
	
	protected static String baseUrlProj1;


	@Test
	public void testCustomSections() throws Exception
	{
		// All three capabilities are needed: the section is added through the getAny list, sent by
		// PUT, and then read back; the flag forces the test to run anyway.
		if ((supportsCustomSections() && supportsXmlAnyElement() && supportsPut()) || FAIL_IF_NOT_IMPLEMENTED)
		{
			String customSectionName = "customSection";
						
			// Ensure that the resource contains a custom section
			String id = generateId();	
			T localResource = getFirstJaxbResource();
		
			addSectionProperty(localResource, createCustomSectionElement(customSectionName));
			
			// PUT the resource
			PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
			putMethod.setRequestEntity(createRequestEntity(localResource));

			int responseCode = httpclient.executeMethod(putMethod);
			// Only 201 or 303 is accepted; on 303 the stored copy lives at the Content-Location
			// URL rather than at the generated id.
			checkStatusCode(putMethod, new int[]{ HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
			GetMethod getMethod;	
			if (responseCode == HttpStatus.SC_SEE_OTHER)
				getMethod = new GetMethod(putMethod.getResponseHeader("Content-Location").getValue());
			else
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
		
			// GET the resource
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, 200);
	
			T remoteResource = (T)unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());
	
			// Ensure that the resource returned by the server contains the custom section
			Element customSectionElement = resolveCustomSectionElement(remoteResource, customSectionName);		
			Assert.assertNotNull(new StringBuilder("Could not find custom section named '").append(customSectionName)
													.append("' in ").append(getResourceName())
													.append(" resource with ID '").append(id).append("'.")
													.toString(), 
								customSectionElement);

			// GET the resource in etl mode
			appendQueryString(getMethod, "etlmode=true");
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, 200);

			remoteResource = (T)unmarshaller.unmarshal(getMethod.getResponseBodyAsStream());

			// Ensure that the resource returned by the server does NOT contain the custom section when in ETL mode
			customSectionElement = resolveCustomSectionElement(remoteResource, customSectionName);		
			Assert.assertNull(new StringBuilder("Found custom section named '").append(customSectionName)
												.append("' in ").append(getResourceName())
												.append(" resource with ID '").append(id).append("'.")
												.toString(), 
							customSectionElement);
		}

	}
	
	@Test
	public void testResourceRoundTripWithNsClean() throws Exception
	{
		if (supportsPut() || FAIL_IF_NOT_IMPLEMENTED)
		{
			String id = generateId();
			PutMethod put = getPutMethod(getResourceUrl(baseUrlProj1), id);
			T local = getFirstJaxbResource();
			RequestEntity requestEntity = createRequestEntity(local);
			put.setRequestEntity(requestEntity);
			
			int responseCode = httpclient.executeMethod(put);
			checkStatusCode(put, new int[]{ HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
	
			GetMethod get;
			if (responseCode == HttpStatus.SC_SEE_OTHER)
				get = new GetMethod(new StringBuilder(String.valueOf(put.getResponseHeader("Content-Location").getValue())).append("?nscleanmode=true").toString());
			else
				get = getGetMethod(getResourceUrl(baseUrlProj1), id, "nscleanmode=true");
			
			httpclient.executeMethod(get);
			checkStatusCode(get, 200);
			T remote = (T)unmarshaller.unmarshal(get.getResponseBodyAsStream());		
	
			// The server copy, fetched in namespace-clean mode, must match the local object field
			// for field.
			assertResourceEquals(local, remote);
		}
	}
	
	/**
	 * Reflection is used because T is unknown here; the JAXB class must expose a public getAny()
	 * returning a live List, otherwise NoSuchMethodException or an unsupported add is thrown.
	 */
	private void addSectionProperty(Object jaxbObject, Element element) throws Exception {
		Method getter = jaxbObject.getClass().getMethod("getAny");
		List<Element> elementList = (List<Element>)getter.invoke(jaxbObject);
        elementList.add(element);
	}
	
	/**
	 * A tag identified by namespace and local name. equals, hashCode and compareTo all follow the
	 * "namespace:tag" string, so both are consistent with each other. equals throws
	 * NullPointerException if either field is null, although toString prints "null".
	 */
	protected static class FullTagName implements Comparable<FullTagName>
	{
		private String namespace, tag;
		
		public FullTagName(String ns, String tag)
		{
			this.namespace = ns;
			this.tag = tag;
		}

		public String getNamespace() {
			return namespace;
		}

		public String getTag() {
			return tag;
		}
		
		public boolean equals(Object obj)
		{
			if (obj instanceof FullTagName)
			{
				FullTagName compObj = (FullTagName)obj;
				if (compObj.namespace.equals(namespace) && compObj.tag.equals(tag))
					return true;
				else
					return false;
				
			} else
				return false;
		}
		
		public int hashCode()
		{
			return this.toString().hashCode();
		}
		
		public String toString()
		{
			return new StringBuilder(String.valueOf(namespace)).append(':').append(tag).toString();
		}
		
		public int compareTo(FullTagName fullTagName)
		{			
			return this.toString().compareTo(fullTagName.toString());
		}
	}
	
	protected static class NestedSelectPropertyHelper 
	{
		private FullTagName propertyTag, resourceTag;
		
		private String resourceJaxbHelperTest;
	
		private AbstractJaxbHelperTest helperTestClazz;
		
		public NestedSelectPropertyHelper(FullTagName propertyTag, 
										FullTagName resourceTag, 
										String resourceJaxbHelperTest) throws Exception
		{
			this.propertyTag = propertyTag;
			this.resourceTag = resourceTag;
			this.resourceJaxbHelperTest = resourceJaxbHelperTest;
			// Builds the helper test for the nested resource by class name; it needs a public
			// no-argument constructor and must extend this class.
			helperTestClazz = (AbstractJaxbHelperTest)Class.forName(resourceJaxbHelperTest).newInstance();
		}

		public FullTagName getPropertyTag() {
			return propertyTag;
		}

		public FullTagName getResourceTag() {
			return resourceTag;
		}
		
		/**
		 * A null prefix leaves the bare tag, for example "title"; otherwise the result is
		 * "prefix:title".
		 */
		public String getPropertyTagText()
		{
			StringBuilder text = new StringBuilder();
			String namespacePrefix = getPrefix(propertyTag.getNamespace());
			if (namespacePrefix != null)
			{
				text.append(namespacePrefix);
				text.append(":");
			}
			text.append(propertyTag.getTag());
			return text.toString();			
		}
		
		public String getResourceTagText()
		{
			StringBuilder text = new StringBuilder();
			String namespacePrefix = getPrefix(resourceTag.getNamespace());
			if (namespacePrefix != null)
			{
				text.append(namespacePrefix);
				text.append(":");
			}
			text.append(resourceTag.getTag());
			return text.toString();			
		}
		
		public AbstractJaxbHelperTest getHelperTestClazz()
		{
			return helperTestClazz;
		}

		public String getResourceJaxbHelperTest() {
			return resourceJaxbHelperTest;
		}
	
		/**
		 * Yields "property/resource/" with a trailing slash, which callers rely on either to strip
		 * it or to extend it.
		 */
		public String getResourcePath()
		{
			return new StringBuilder(getPropertyTagText()).append("/").append(getResourceTagText()).append("/").toString();
		}
		
		/**
		 * Builds one path per selected nested property joined by "|", for example
		 * "p/r/a|p/r/ns:b"; an empty set gives an empty string.
		 */
		public String getNestedPropsSelectionExpression()
		{		
			String resourcePath = getResourcePath();		
			Set<FullTagName> nestedPropsSet = getHelperTestClazz().getSelectedNestedProperties();
			StringBuilder nestedPropsExpression = new StringBuilder();
			for (FullTagName nestedProp : nestedPropsSet)
			{
				if (nestedPropsExpression.length() > 0)
				{
					nestedPropsExpression.append("|");	
				}
				
				nestedPropsExpression.append(resourcePath);
				String namespacePrefix = getPrefix(nestedProp.getNamespace());
				if (namespacePrefix != null)
				{
					nestedPropsExpression.append(namespacePrefix);
					nestedPropsExpression.append(":");	
				}
				nestedPropsExpression.append(nestedProp.getTag());				
			}
			
			return nestedPropsExpression.toString();
		}
	
		public String getResourceName()
		{
			return getHelperTestClazz().getResourceName();
		}
		
		public String resolveResourceStringProperty(String base, String externalId, String propertyName, boolean isOslc) 
		throws Exception
		{
			return getHelperTestClazz().resolveResourceStringProperty(base, externalId, propertyName, isOslc);
		}
	}
	
	@Test
	public void testNestedProperties() throws Exception
	{
		// Runs when either capability is reported, so a resource that supports only one of them
		// still reaches the PUT and the selection queries below.
		if (supportsPut() || supportsNestedPropertiesSelection() || FAIL_IF_NOT_IMPLEMENTED)
		{
			String id = generateId();	
			T local = getFirstJaxbResource();
			PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1), id);
			putMethod.setRequestEntity(createRequestEntity(local));

			int responseCode = httpclient.executeMethod(putMethod);
			checkStatusCode(putMethod, new int[]{ HttpStatus.SC_CREATED, HttpStatus.SC_SEE_OTHER });
			// After a redirect the server chose the URL, so the id is re-read from
			// Content-Location; otherwise the generated id is used for every later GET.
			if (responseCode == HttpStatus.SC_SEE_OTHER)
				id = resolveResourceIdFromResourceUrl(putMethod.getResponseHeader("Content-Location").getValue());
			
			// Get the expected resource XML.
			GetMethod getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
			// The expected XML is the resource's own direct children only; with strictFields=true,
			// each later selection that adds nothing beyond the resource itself must produce this
			// exact text.
			appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
										("feed/entry/content/").append(getResourceName()).append("/*").toString(),
										"UTF-8")).toString());
			appendQueryString(getMethod, "strictFields=true");
			httpclient.executeMethod(getMethod);
			checkStatusCode(getMethod, 200);	
			String expectedResourceXml = getMethod.getResponseBodyAsString();	
						
			Set<NestedSelectPropertyHelper> helpers = getNestedSelectPropertyHelpers(); 
			
			// Iteration order is whatever the set yields; the buffers and the checked list grow
			// together, so index i always covers the first i+1 helpers.
			NestedSelectPropertyHelper[] helperArray = helpers.toArray(new NestedSelectPropertyHelper[helpers.size()]);
			
			StringBuffer propertyBuffer = new StringBuffer();
			StringBuffer propertyWildcardBuffer = new StringBuffer();
			StringBuffer resourcePathBuffer = new StringBuffer();
			StringBuffer resourcePathWildcardBuffer = new StringBuffer();
			StringBuffer nestedPropertiesBuffer = new StringBuffer();
			
			List<NestedSelectPropertyHelper> checkedHelpers = new ArrayList<NestedSelectPropertyHelper>(helpers.size());
			for (int index = 0; index < helperArray.length; index++)
			{
				NestedSelectPropertyHelper helper = helperArray[index];
	
				checkedHelpers.add(helper);
				
				// Each alternative is separated by "|" inside "(*|...)"; none is added before the
				// first entry, so the group never begins with an empty alternative.
				if (index != 0)
				{
					propertyBuffer.append("|");
					propertyWildcardBuffer.append("|");
					resourcePathBuffer.append("|");
					resourcePathWildcardBuffer.append("|");
					nestedPropertiesBuffer.append("|");
				}
			
				propertyBuffer.append(helper.getPropertyTagText());
				
				propertyWildcardBuffer.append("/*");
				
				String resourcePath = helper.getResourcePath();
				
				// Drops the trailing slash from the resource path, so "prop/res/" becomes
				// "prop/res"; this selects the nested element itself but none of its children, so
				// the output must still equal the baseline.
				resourcePathBuffer.append(resourcePath.substring(0, resourcePath.length() - 1));
	
				resourcePathWildcardBuffer.append(resourcePath).append("*");
				
				nestedPropertiesBuffer.append(helper.getNestedPropsSelectionExpression());
				
				// Test that a /foo feed is equal to a /foo/* feed 
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);				
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
						("feed/entry/content/").append(getResourceName()).append("/(*|").append
						(propertyBuffer.toString()).append(")").toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			
				String actualResourceXml = getMethod.getResponseBodyAsString();		
				Assert.assertEquals(expectedResourceXml, actualResourceXml);
									
				// Test that a /foo feed is equal to a /foo/* feed 
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(propertyWildcardBuffer.toString()).append(")").toString(),
							"UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			

				actualResourceXml = getMethod.getResponseBodyAsString();		

				Assert.assertEquals(expectedResourceXml, actualResourceXml);
					
				// Test that a feed path is equal to a /* feed 		
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(resourcePathBuffer.toString()).append(")")
							.toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			

				actualResourceXml = getMethod.getResponseBodyAsString();		

				Assert.assertEquals(expectedResourceXml, actualResourceXml);
				
				// Test that a wildcard feed path includes the nested properties and so differs from a /* feed 		
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(resourcePathWildcardBuffer.toString()).append(")")
							.toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				appendQueryString(getMethod, "oslclinks=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			
	
				actualResourceXml = getMethod.getResponseBodyAsString();	
	
				Assert.assertFalse("The XML including nested properties should be different than the one that excludes nested properties.", 
								   expectedResourceXml.equals(actualResourceXml));
	
				/* Reset the expected XML to the full object with the nested properties - this giving it a basis to compare other
				 * partial feeds. 
				 */
				String expectedAllNestedPropsXML  = actualResourceXml;
								
				// The wildcard response is parsed from the string already read, because the
				// response body was consumed as text above.
				T actualResource = (T)unmarshaller.unmarshal(XMLParsers.getSAXSource(actualResourceXml));
						
				// Every helper added so far is checked, not only the current one, since the
				// selection buffers are cumulative and the response includes all nested properties
				// up to this index.
				for (NestedSelectPropertyHelper checkedHelper : checkedHelpers)
				{		
					String nestedPropertyName = checkedHelper.getPropertyTag().getTag();
						
					Object nestedProperty = getProperty(actualResource, nestedPropertyName);
					
					Assert.assertNotNull(nestedProperty);
					
					boolean isListProperty = false;
					
					// A list-valued nested property is checked only by size against the resource
					// and the local copy; identifiers are compared only for single-valued
					// properties.
					if (nestedProperty instanceof List<?>)
					{
						isListProperty = true;
					}
						
					String nestedResourceName = checkedHelper.getResourceName();
						
					if (isListProperty)
					{
						List<?> nestedPropertyList = (List<?>)nestedProperty;
							
						Assert.assertTrue(nestedPropertyList.size() > 0);
						
						List<?> nestedResourceList = getListProperty(actualResource, nestedResourceName);
						
						Assert.assertNotNull(nestedResourceList);
						Assert.assertEquals(nestedResourceList.size(), nestedPropertyList.size());
											
						// Make sure that the nested resource list matches the local resource nested property list size
						List<?> localNestedResourceList = getListProperty(local, nestedResourceName);
						Assert.assertNotNull(localNestedResourceList);
						Assert.assertEquals(localNestedResourceList.size(), nestedPropertyList.size());
	
						// Skips the identifier comparison below, which reads "about" and "href"
						// from single objects and does not apply to lists.
						continue;
					}
										
					String nestedResourceTagName = checkedHelper.getResourceTag().getTag();
					Object nestedResource = getProperty(nestedProperty, nestedResourceTagName);
					
					String actualIdentifier = getStringProperty(nestedResource, "about");
					Assert.assertNotNull(actualIdentifier);
					Assert.assertTrue(actualIdentifier.length() > 0);
							
					// The identifier inside the nested property ("about") must match the link
					// ("href") on the resource's own property of the same resource name.
					nestedResource = getProperty(actualResource, nestedResourceName);
					
					String expectedIdentifier = getStringProperty(nestedResource, "href");
					Assert.assertNotNull(expectedIdentifier);
					Assert.assertEquals(expectedIdentifier, actualIdentifier);
						
					// Make sure that the nested resource when resolved matches the local resource nested property identifier
					nestedResource = getProperty(local, nestedResourceName);
					expectedIdentifier = getStringProperty(nestedResource, "href");
					
					// The local object holds the link by URL; the id is taken from it so the
					// linked resource can be fetched and its "identifier" compared with what the
					// server nested.
					String resourceId = resolveResourceIdFromResourceUrl(expectedIdentifier);				
					
					expectedIdentifier = checkedHelper.resolveResourceStringProperty(baseUrlProj1, resourceId, "identifier", true);
					Assert.assertNotNull(expectedIdentifier);
					Assert.assertEquals(expectedIdentifier, actualIdentifier);
				}
	
				
				// Test a query with all of nested property paths	
				getMethod = getGetMethod(getResourceUrl(baseUrlProj1), id);
				appendQueryString(getMethod, new StringBuilder("fields=").append(URLEncoder.encode(new StringBuilder
							("feed/entry/content/").append(getResourceName())
							.append("/(*|").append(nestedPropertiesBuffer.toString()).append(")")
							.toString(), "UTF-8")).toString());
				appendQueryString(getMethod, "strictFields=true");
				appendQueryString(getMethod, "oslclinks=true");
				httpclient.executeMethod(getMethod);
				checkStatusCode(getMethod, 200);			
	
				actualResourceXml = getMethod.getResponseBodyAsString();		

				// Listing every nested property path explicitly must give exactly the same XML as
				// the cumulative wildcard form captured for this index.
				Assert.assertEquals(expectedAllNestedPropsXML, actualResourceXml);			
			}
		}
	}
}
