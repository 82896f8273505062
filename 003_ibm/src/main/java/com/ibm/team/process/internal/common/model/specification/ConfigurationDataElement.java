/*
 * Represents one configuration-data element of a process specification, read from XML attributes,
 * with a final flag and an "inherited from the process provider" flag kept beside the generic
 * attributes. getElements exposes the child list as an array, toXML writes the element back as
 * indented XML, and duplicate builds a sibling copy that ProcessDelta uses so it can flag
 * inherited data without changing the caller's instance.
 */
package com.ibm.team.process.internal.common.model.specification;

import com.ibm.team.process.common.IProcessConfigurationData;
import com.ibm.team.process.common.IProcessConfigurationElement;
import com.ibm.team.process.internal.common.model.AbstractElement;
import com.ibm.team.process.internal.common.model.settings.ProcessConfigurationElement;

import java.util.Arrays;
import java.util.List;

import org.xml.sax.Attributes;

public class ConfigurationDataElement extends AbstractElement implements IProcessConfigurationData {
    
	/**
	 * Set only from the "final" attribute at parse time or through setIsFinal; when the
	 * constructor gets null attributes it stays false until set.
	 */
	private boolean fIsFinal;
	private boolean fIsInheritedFromProcessProvider = false;

    /**
     * A null attribute set is allowed (duplicate passes null), and then the final flag is not
     * parsed.
     */
    public ConfigurationDataElement(AbstractElement parent, String namespaceURI, String localName, Attributes attributes) {
		super(parent, namespaceURI, localName, attributes);
		if (attributes != null)
			processAttributes(attributes);
	}
	
	private void processAttributes(Attributes attributes) {
		// Boolean.parseBoolean is true only for "true" in any letter case, so a missing attribute
		// (null) or "yes" leaves the element non-final.
		fIsFinal = Boolean.parseBoolean(attributes.getValue("final")); //$NON-NLS-1$
	}
    
    public String getId() {
    	return getAttribute("id"); //$NON-NLS-1$
    }

	public IProcessConfigurationElement[] getElements() {
		List children = getChildElements();
		return (IProcessConfigurationElement[]) children.toArray(new IProcessConfigurationElement[children.size()]);
	}

	public boolean isInheritedFromProcessProvider() {
		return fIsInheritedFromProcessProvider;
	}

	public void setIsInheritedFromProcessProvider(boolean isInheritedFromProcessProvider) {
		fIsInheritedFromProcessProvider = isInheritedFromProcessProvider;
	}
	
	@Override
	protected void toXML(String prefix, String lineDelimiter, StringBuilder sb, boolean appendPrefix) {
		if (appendPrefix)
			sb.append(prefix);
		String name = getName();
		sb.append('<').append(name);
		String[] attributeNames = getAttributeNames();
		// Sorting the names makes the attribute order in the output the same regardless of the
		// order the attribute map yields them in.
		Arrays.sort(attributeNames);
		for (String attributeName : attributeNames) {
			appendXmlAttribute(attributeName, sb);
		}
		IProcessConfigurationElement[] children = getElements();
		String characterData = getCharacterData();
		// With no children and no character data the element is written self-closed, e.g.
		// <configuration-data id="x"/>; otherwise the body is indented one tab deeper than the
		// prefix.
		if (children.length == 0 && characterData == null) {
			sb.append("/>").append(lineDelimiter); //$NON-NLS-1$
		} else {
			sb.append('>').append(lineDelimiter);
			if (characterData != null) {
				characterData = escapeXML(characterData);
				sb.append(prefix + '\t').append(characterData).append(lineDelimiter);
			}
			// Each child must be a ProcessConfigurationElement for this cast to succeed.
			for (int i = 0; i < children.length; i++) {
				IProcessConfigurationElement child = children[i];
				((ProcessConfigurationElement)child).toXML(prefix + '\t', lineDelimiter, sb);
			}
			sb.append(prefix).append("</").append(name).append('>').append(lineDelimiter); //$NON-NLS-1$
		}
	}

	public boolean isFinal() {
		return fIsFinal;
	}

	public void setIsFinal(boolean isFinal) {
		this.fIsFinal = isFinal;
	}
	
	public ConfigurationDataElement duplicate() {
		// Null attributes skip processAttributes, so the flags are copied explicitly below; the
		// copy's children are the same child objects as this element's, added to the copy rather
		// than cloned.
		ConfigurationDataElement data = new ConfigurationDataElement(getParentElement(), getNamespaceURI(), getName(), null);
		data.fAttributes.putAll(fAttributes);
		data.setIsFinal(isFinal());
		data.setIsInheritedFromProcessProvider(isInheritedFromProcessProvider());
		data.setCharacterData(getCharacterData());
		List<IProcessConfigurationElement> children = getChildElements();
		for (IProcessConfigurationElement child : children) {
			data.addChildElement((AbstractElement) child);
		}
		return data;
	}

}
