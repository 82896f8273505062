/*
 * Stand-in for com.ibm.juno.core.xml.XmlParser of a REST/serialization framework,
 * which can't be had: reads the XML that XmlSerializer writes (type attributes or the element names
 * object/array/string/number/boolean/null tell the kind of value; an element without a type that
 * has child elements is an object).
 */
package com.ibm.juno.core.xml;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import com.ibm.juno.core.ObjectList;
import com.ibm.juno.core.ObjectMap;
import com.ibm.juno.core.parser.ParseException;
import com.ibm.juno.core.parser.ReaderParser;

public class XmlParser extends ReaderParser {

	public static final XmlParser DEFAULT = (XmlParser) new XmlParser().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/xml", "application/xml", "text/xml+simple" };
	}

	@Override
	protected Object parseTree(Reader in, Map<String,Object> callProperties) throws IOException, ParseException {
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader r = f.createXMLStreamReader(in);
			while (r.hasNext()) {
				if (r.next() == XMLStreamConstants.START_ELEMENT)
					return readElement(r).value;
			}
			return null;
		} catch (XMLStreamException e) {
			throw new ParseException(e);
		}
	}

	static final class Element {
		String name;
		Object value;
	}

	/** Reads the element the reader stands on (START_ELEMENT) up to its end. */
	static Element readElement(XMLStreamReader r) throws XMLStreamException {
		Element el = new Element();
		el.name = r.getLocalName();
		String type = r.getAttributeValue(null, "type");
		String nil = r.getAttributeValue(null, "nil");
		if (type == null && (el.name.equals("object") || el.name.equals("array") || el.name.equals("number")
			|| el.name.equals("boolean") || el.name.equals("null") || el.name.equals("string")))
			type = el.name;
		StringBuilder text = new StringBuilder();
		List<Element> children = new ArrayList<Element>();
		while (r.hasNext()) {
			int ev = r.next();
			if (ev == XMLStreamConstants.START_ELEMENT)
				children.add(readElement(r));
			else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA || ev == XMLStreamConstants.SPACE)
				text.append(r.getText());
			else if (ev == XMLStreamConstants.END_ELEMENT)
				break;
		}
		if ("true".equals(nil) || "null".equals(type)) {
			el.value = null;
		} else if ("array".equals(type)) {
			ObjectList l = new ObjectList();
			for (Element c : children)
				l.add(c.value);
			el.value = l;
		} else if ("object".equals(type) || type == null && !children.isEmpty()) {
			ObjectMap m = new ObjectMap();
			for (Element c : children)
				m.put(XmlSerializer.decodeName(c.name), c.value);
			el.value = m;
		} else {
			String s = XmlSerializer.decodeName(text.toString());
			if ("number".equals(type))
				el.value = s.trim().matches("-?\\d+") ? (Object) Long.valueOf(s.trim()) : Double.valueOf(s.trim());
			else if ("boolean".equals(type))
				el.value = Boolean.valueOf(s.trim());
			else
				el.value = s;
		}
		return el;
	}
}
