/*
 * Tests the configuration ("Test Environment") resource through the shared JAXB helper test base.
 * Before each test, contexts for the two project base URLs are registered with the URI context
 * manager; each context builds a configuration with nested configuration parts. The JSON test PUTs
 * that configuration and GETs it back. It then rebuilds the expected configuration JSON string by
 * recursively walking the returned parts and fetching each part's lab resource attribute to obtain
 * web ids, titles and external ids.
 */
package com.ibm.rqm.xml.tests;

import com.ibm.rqm.xml.bind.AbstractConfiguration.ConfigurationParts;
import com.ibm.rqm.xml.bind.Configuration;
import com.ibm.rqm.xml.bind.ConfigurationPart;
import com.ibm.rqm.xml.bind.ConfigurationPart.Attributes;
import com.ibm.rqm.xml.bind.ConfigurationPart.Attributes.Attribute;
import com.ibm.rqm.xml.bind.ConfigurationPart.Attributes.Attribute.Value;
import com.ibm.rqm.xml.bind.Labresourceattribute;
import com.ibm.rqm.xml.bind.Labresourceattribute.Parent;

import java.util.List;
import java.util.Set;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.PutMethod;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ConfigurationJaxbHelperTest extends
		AbstractJaxbHelperTest<Configuration> {

	/**
	 * Supplies the full configuration resource for one project base URL; setup does nothing, so
	 * all work happens in getJaxbResource.
	 */
	protected class ConfigurationContext implements IURLContext {

		String baseUrl = null;

		protected ConfigurationContext(String baseUrl) {
			this.baseUrl = baseUrl;
		}

		public void setup() throws Exception {
		}

		@Override
		public Configuration getJaxbResource() throws Exception {

			// Used only to look up the identifier URL of the lab resource attribute named Windows.
			LabResourceAttributeJaxbHelperTest labResourceAttributeJaxbHelperTest = new LabResourceAttributeJaxbHelperTest();

			com.ibm.rqm.xml.bind.Richtext configurationRichText = new com.ibm.rqm.xml.bind.Richtext();
			configurationRichText.getContent().add("Configuration Description");

			Value memoryAttributeValue = new Value();
			memoryAttributeValue.setContent("1024");
			Attribute memoryAttribute = new Attribute();
			memoryAttribute.setType("NumericType");
			memoryAttribute.setName("memory");
			memoryAttribute.getValue().add(memoryAttributeValue);

			Value propertyAttributeValue = new Value();
			propertyAttributeValue.setContent("This is an attribute!");
			Attribute propertyAttribute = new Attribute();
			propertyAttribute.setType("StringType");
			propertyAttribute.setName("Description");
			propertyAttribute.getValue().add(propertyAttributeValue);

			Attributes machineAttributes = new Attributes();
			machineAttributes.getAttribute().add(memoryAttribute);
			machineAttributes.getAttribute().add(propertyAttribute);

			ConfigurationPart machineConfigurationPart = new ConfigurationPart();
			// When isServerRenamed is set, the base URL passes through rename before the attribute
			// path is appended; the same choice is repeated for every URL built here.
			String machineUrl = (isServerRenamed ? ConfigurationJaxbHelperTest
					.rename(baseUrl) : baseUrl)
					+ "labresourceattribute/Machine";
			machineConfigurationPart.setType(machineUrl);
			machineConfigurationPart.setAttributes(machineAttributes);
			machineConfigurationPart.setLabel("Machine Configuration Part");

			Value locationAttributeValue = new Value();
			locationAttributeValue.setContent("Office");
			Attribute locationAttribute = new Attribute();
			locationAttribute.setType("StringType");
			locationAttribute.setName("Location");
			locationAttribute.getValue().add(locationAttributeValue);

			ConfigurationPart windowsConfigurationPart = new ConfigurationPart();
			// Resolves the "identifier" property of the Windows lab resource attribute under the
			// chosen base URL, so this part's type is whatever URL that lookup returns.
			String windowsUrl = labResourceAttributeJaxbHelperTest
					.resolveResourceStringProperty(
							(isServerRenamed ? ConfigurationJaxbHelperTest
									.rename(baseUrl) : baseUrl), "Windows",
							"identifier", false);
			windowsConfigurationPart.setType(windowsUrl);
			machineConfigurationPart.setLabel("Windows Configuration Part");

			Attribute operatingSystemAttribute = new Attribute();
			// A ConfigurationPartType attribute carries a nested configuration part instead of
			// values, which makes the serializer below recurse.
			operatingSystemAttribute.setType("ConfigurationPartType");
			operatingSystemAttribute.setName("operatingsystem");
			operatingSystemAttribute.getConfigurationPart().add(
					windowsConfigurationPart);

			Attributes physicalMachineAttributes = new Attributes();
			// The same propertyAttribute instance is added to both the machine and the physical
			// machine attribute lists.
			physicalMachineAttributes.getAttribute().add(propertyAttribute);
			physicalMachineAttributes.getAttribute()
					.add(operatingSystemAttribute);

			ConfigurationPart physicalMachineConfigurationPart = new ConfigurationPart();
			String physicalMachineUrl = (isServerRenamed ? ConfigurationJaxbHelperTest
					.rename(baseUrl) : baseUrl)
					+ "labresourceattribute/PhysicalMachine";
			physicalMachineConfigurationPart.setType(physicalMachineUrl);
			physicalMachineConfigurationPart
					.setAttributes(physicalMachineAttributes);
			machineConfigurationPart
					.setLabel("Physical Machine Configuration Part");

			// The machine part and the physical machine part are the two top-level parts, so the
			// expected JSON wraps them in a list.
			ConfigurationParts configurationParts = new ConfigurationParts();
			configurationParts.getConfigurationPart().add(
					machineConfigurationPart);
			configurationParts.getConfigurationPart().add(
					physicalMachineConfigurationPart);

			Configuration configuration = new Configuration();
			configuration.setDescription(configurationRichText);
			configuration.setSummary("Configuration Summary");
			configuration.setTitle("Configuration Name");
			configuration.setName("Configuration Name");
			configuration.setConfigurationParts(configurationParts);

			return configuration;
		}
	}

	/**
	 * Carries the same description, summary, title and name as the full resource but attaches no
	 * configuration parts.
	 */
	@Override
	public Configuration getJaxbResourceSimple() throws Exception {

		LabResourceAttributeJaxbHelperTest labResourceAttributeJaxbHelperTest = new LabResourceAttributeJaxbHelperTest();

		com.ibm.rqm.xml.bind.Richtext configurationRichText = new com.ibm.rqm.xml.bind.Richtext();
		configurationRichText.getContent().add("Configuration Description");

		Value memoryAttributeValue = new Value();
		memoryAttributeValue.setContent("1024");
		Attribute memoryAttribute = new Attribute();
		memoryAttribute.setType("NumericType");
		memoryAttribute.setName("memory");
		memoryAttribute.getValue().add(memoryAttributeValue);

		Value propertyAttributeValue = new Value();
		propertyAttributeValue.setContent("This is an attribute!");
		Attribute propertyAttribute = new Attribute();
		propertyAttribute.setType("StringType");
		propertyAttribute.setName("Description");
		propertyAttribute.getValue().add(propertyAttributeValue);

		Configuration configuration = new Configuration();
		configuration.setDescription(configurationRichText);
		configuration.setSummary("Configuration Summary");
		configuration.setTitle("Configuration Name");
		configuration.setName("Configuration Name");

		return configuration;
	}

	private static String resourceName = "configuration";

	@Before
	public void setUp() throws Exception {
		super.setUp();

		// super.setUp runs first, and the contexts are then built from baseUrlProj1 and
		// baseUrlProj2 and registered as first and second.
		URIContextMgr mgr = URIContextMgr.getInstance();
		ConfigurationContext firstContext = new ConfigurationContext(baseUrlProj1);
		mgr.registerFirst(firstContext);
		firstContext.setup();
		ConfigurationContext secondContext = new ConfigurationContext(baseUrlProj2);
		mgr.registerSecond(secondContext);
		secondContext.setup();
	}

	/**
	 * Extends the base set with the Dublin Core title and the qm-namespace name, summary,
	 * description, configuration and configurationParts tags.
	 */
	protected Set<FullTagName> getSupportedProperties() {
		Set<FullTagName> tags = super.getSupportedProperties();

		tags.add(new FullTagName("http://purl.org/dc/elements/1.1/", "title"));

		tags.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "name"));

		tags.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/", "summary"));

		tags.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"description"));

		tags.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"configuration"));

		tags.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"configurationParts"));

		return tags;
	}

	/**
	 * Adds description and configuration to the base special set; both also appear among the
	 * supported properties.
	 */
	protected Set<FullTagName> getSpecialProperties() {
		Set<FullTagName> tags = super.getSpecialProperties();

		tags.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"description"));

		tags.add(new FullTagName("http://galbenia.net/xmlns/alm/qm/v0.1/",
				"configuration"));

		return tags;
	}

	protected String getResourceName() {
		return ConfigurationJaxbHelperTest.resourceName;
	}

	protected String getResourceUiName() {
		return "Test Environment";
	}

	protected void modifyResources(List<Configuration> resources)
			throws Exception {
		// One unique string is shared by the whole list, so every resource ends with an identical
		// title and name.
		String uuid = getUniqueString();
		for (Configuration res : resources) {
			res.setTitle(uuid);
			res.setName(uuid);
		}
	}

	protected void setStringProperty(Object o, String fieldName, String value)
			throws Exception {
		// the title is mirrored into the name property
		if (fieldName.equals("title")) {
			// Name is set before the requested field; a call for "name" itself sets it only once.
			super.setStringProperty(o, "name", value);
		}
		super.setStringProperty(o, fieldName, value);
	}

	boolean supportsFields() {
		return true;
	}

	boolean supportsRichText() {
		return true;
	}

	@Test
	public void testConfigurationJsonString() throws Exception {
		// Returns without testing when PUT is unsupported, unless FAIL_IF_NOT_IMPLEMENTED forces
		// the run.
		if (!supportsPut() && !FAIL_IF_NOT_IMPLEMENTED) {
			return;
		}

		String resourceTitle = generateId();

		PutMethod putMethod = getPutMethod(getResourceUrl(baseUrlProj1),
				resourceTitle);
		putMethod.setRequestEntity(createRequestEntity(getFirstJaxbResource()));
		int status = httpclient.executeMethod(putMethod);
		// Both 201 and 303 are accepted; on 303 the resource is read from the Content-Location
		// header instead of the PUT URL.
		checkStatusCode(putMethod, new int[] { 201, 303 });

		GetMethod getMethod = null;
		if (status == 303) {
			Header locationHeader = putMethod.getResponseHeader("Content-Location");
			getMethod = new GetMethod(locationHeader.getValue());
		} else {
			getMethod = getGetMethod(getResourceUrl(baseUrlProj1), resourceTitle);
		}

		httpclient.executeMethod(getMethod);
		checkStatusCode(getMethod, 200);

		// The body is expected to unmarshal to a Configuration; a different root element fails the
		// cast.
		Configuration actualResource = (Configuration) unmarshaller
				.unmarshal(getMethod.getResponseBodyAsStream());

		String actualConfigurationJsonString = actualResource
				.getConfiguration();
		// The server must produce a non-blank configuration string before it is compared.
		Assert.assertNotNull(actualConfigurationJsonString);
		Assert.assertTrue(actualConfigurationJsonString.trim().length() > 0);

		/* Build the expected configuration JSON string */
		StringBuilder expectedConfigurationJsonStringBuilder = new StringBuilder();
		expectedConfigurationJsonStringBuilder.append("{\"Assets\":");

		// The expected string is built from the parts the server returned, not the ones sent, and
		// each part causes one GET of its type URL.
		serializeConfigurationPartList(actualResource.getConfigurationParts()
				.getConfigurationPart(),
				expectedConfigurationJsonStringBuilder);

		expectedConfigurationJsonStringBuilder.append("}");

		Assert.assertEquals(expectedConfigurationJsonStringBuilder.toString(),
				actualConfigurationJsonString);
	}

	/**
	 * Appends {"AssetInstance":X}, where X is a single part object or, for two or more parts, a
	 * bracketed comma-separated list; a null or empty list appends nothing.
	 */
	private void serializeConfigurationPartList(
			List<ConfigurationPart> configurationPartList, StringBuilder buffer)
			throws Exception {
		if (configurationPartList == null || configurationPartList.isEmpty()) {
			return;
		}

		buffer.append("{\"AssetInstance\":");

		if (configurationPartList.size() > 1) {
			/* Start the configuration part list */
			buffer.append("[");
		}

		for (int i = 0; i < configurationPartList.size(); i++) {
			ConfigurationPart configurationPart = configurationPartList.get(i);

			// The part's type is a lab resource attribute URL; fetching it must return 200 so its
			// identifier, parent, title and external id can be read.
			String assetTypeURL = configurationPart.getType();
			GetMethod labResourceAttributeGetMethod = new GetMethod(
					assetTypeURL);
			httpclient.executeMethod(labResourceAttributeGetMethod);
			checkStatusCode(labResourceAttributeGetMethod, 200);

			Labresourceattribute assetType = (Labresourceattribute) unmarshaller
					.unmarshal(labResourceAttributeGetMethod
							.getResponseBodyAsStream());

			String valueString = null;
			// get the resource's id value
			valueString = assetType.getIdentifier();
			// The identifier URL is turned into a numeric web id by the base class helper.
			int assetTypeWebId = resolveResourceWebIdFromResourceUrl(valueString);

			valueString = null;
			// get the parent's id value
			Parent parent = assetType.getParent();
			// With no parent, the type field repeats the attribute's own id, so type and typeId
			// are equal.
			int parentAssetTypeWebId = assetTypeWebId;
			if (parent != null) {
				valueString = parent.getHref();

				parentAssetTypeWebId = resolveResourceWebIdFromResourceUrl(valueString);
			}

			// "type" holds the parent's web id and "typeId" the attribute's own; isHardened and
			// visibility are fixed strings.
			buffer.append("{\"AssetType\":{\"type\":\"");
			buffer.append(parentAssetTypeWebId);
			buffer.append("\",\"name\":\"");
			buffer.append(assetType.getTitle());
			buffer.append("\",\"typeId\":\"");
			buffer.append(assetTypeWebId);
			buffer.append("\",\"externalId\":\"");
			buffer.append(assetType.getExternalIdentifier());
			buffer.append("\",\"isHardened\":\"true\",\"visibility\":\"0\",\"Attributes\":");

			Attributes attributes = configurationPart.getAttributes();
			// With no attributes, "Attributes" is an empty string and "}}" closes both AssetType
			// objects, so no Label is written on this path.
			if (attributes == null || attributes.getAttribute().isEmpty()) {
				buffer.append("\"\"}}");
				if (i + 1 < configurationPartList.size()) {
					buffer.append(",");
				}
			} else {
				buffer.append("{\"Attribute\":");

				List<Attribute> attributeList = attributes.getAttribute();

				// Attributes are bracketed only when there are two or more, mirroring the part
				// list.
				if (attributeList.size() > 1) {
					buffer.append("[");
				}

				for (int j = 0; j < attributeList.size(); j++) {
					Attribute attribute = attributeList.get(j);

					String attributeType = attribute.getType();

					buffer.append("{\"name\":\"");
					buffer.append(attribute.getName());
					buffer.append("\",\"type\":\"");
					buffer.append(attributeType);
					buffer.append("\",\"value\":");

					// Maps NumericType to int, TimeStampType to date and any other type to string;
					// for example memory with value 1024 gives
					// {"name":"memory","type":"NumericType","value":{"int":"1024"}}.
					if (!attributeType.equals("ConfigurationPartType")) {
						buffer.append("{\"");

						if (attributeType.equals("NumericType")) {
							buffer.append("int");
						} else if (attributeType.equals("TimeStampType")) {
							buffer.append("date");
						} else {
							buffer.append("string");
						}
						buffer.append("\":\"");
						StringBuilder valueBuilder = new StringBuilder();
						// All non-null values are concatenated with no separator, so values "a"
						// and "b" give "ab".
						for (Attribute.Value value : attribute.getValue()) {
							if (value != null) {
								valueBuilder.append(value.getContent());
							}
						}
						buffer.append(valueBuilder.toString());
						buffer.append("\"}");
					} else {
						// The nested part list is written directly as the value, producing
						// {"AssetInstance":...} in place of a typed value object.
						serializeConfigurationPartList(
								attribute.getConfigurationPart(), buffer);
					}

					buffer.append("}");

					if (j + 1 < attributeList.size()) {
						buffer.append(",");
					}
				}

				if (attributeList.size() > 1) {
					buffer.append("]");
				}
				// Closes the Attributes object and the inner AssetType object; the outer part
				// object stays open for an optional Label.
				buffer.append("}}");

				String label = configurationPart.getLabel();
				// Label is appended only when it is non-null and not blank.
				if (label != null && !label.trim().isEmpty()) {
					buffer.append(",\"Label\":\"");
					buffer.append(label);
					buffer.append("\"");
				}
				buffer.append("}");

				if (i + 1 < configurationPartList.size()) {
					/* Not at the end of the configuration part list */
					buffer.append(",");
				}
			}
		}

		if (configurationPartList.size() > 1) {
			buffer.append("]");
		}

		buffer.append("}");
	}

	/**
	 * Reports the configuration resource as configuration-aware to the base test.
	 */
	public boolean isConfigurationAwareItem() {
		return true;
	}
}
