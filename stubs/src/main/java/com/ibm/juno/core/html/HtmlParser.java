/*
 * Stand-in for com.ibm.juno.core.html.HtmlParser of a REST/serialization framework
 * which can't be had: reads the HTML that the HTML serializers write (key/value tables,
 * tables of rows, lists, anchors, null), from a whole page or a bare fragment.
 */
package com.ibm.juno.core.html;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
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
import com.ibm.juno.core.utils.IOUtils;

public class HtmlParser extends ReaderParser {

	public static final HtmlParser DEFAULT = (HtmlParser) new HtmlParser().lock();

	@Override
	public String[] getMediaTypes() {
		return new String[] { "text/html", "text/html+stripped" };
	}

	@Override
	protected Object parseTree(Reader in, Map<String,Object> callProperties) throws IOException, ParseException {
		// Wrapped so that a fragment of several nodes (or bare text) is one document.
		String text = "<root>" + IOUtils.read(in).replaceFirst("^\\s*<\\?xml[^>]*\\?>", "") + "</root>";
		Node root;
		try {
			XMLInputFactory f = XMLInputFactory.newInstance();
			f.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			f.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			XMLStreamReader r = f.createXMLStreamReader(new java.io.StringReader(text));
			r.nextTag();
			root = Node.read(r);
		} catch (XMLStreamException e) {
			throw new ParseException(e);
		}
		Node data = root.find("div", "data");
		if (data == null)
			data = root.find("body", null);
		return valueOf(data == null ? root : data);
	}

	// The value a container element (root, div, td, li) holds.
	private static Object valueOf(Node container) throws ParseException {
		Node child = container.firstElement();
		if (child == null)
			return container.text();
		return element(child);
	}

	private static Object element(Node n) throws ParseException {
		if (n.name.equals("null"))
			return null;
		if (n.name.equals("a"))
			return n.attrs.containsKey("href") ? n.attrs.get("href") : n.text();
		if (n.name.equals("ul") || n.name.equals("ol")) {
			ObjectList l = new ObjectList();
			for (Node li : n.elements("li"))
				l.add(valueOf(li));
			return l;
		}
		if (n.name.equals("table")) {
			List<Node> rows = n.rows();
			if ("array".equals(n.attrs.get("type"))) {
				ObjectList l = new ObjectList();
				List<String> keys = new ArrayList<String>();
				for (Node r : rows) {
					List<Node> th = r.elements("th");
					if (!th.isEmpty()) {
						keys.clear();
						for (Node h : th)
							keys.add(h.text());
						continue;
					}
					ObjectMap m = new ObjectMap();
					List<Node> td = r.elements("td");
					for (int i = 0; i < td.size() && i < keys.size(); i++)
						m.put(keys.get(i), valueOf(td.get(i)));
					l.add(m);
				}
				return l;
			}
			ObjectMap m = new ObjectMap();
			for (Node r : rows) {
				List<Node> td = r.elements("td");
				if (td.size() >= 2)
					m.put(td.get(0).text(), valueOf(td.get(1)));
			}
			return m;
		}
		return valueOf(n);
	}

	private static final class Node {
		String name;
		Map<String,String> attrs = new LinkedHashMap<String,String>();
		List<Object> content = new ArrayList<Object>();

		static Node read(XMLStreamReader r) throws XMLStreamException {
			Node n = new Node();
			n.name = r.getLocalName().toLowerCase();
			for (int i = 0; i < r.getAttributeCount(); i++)
				n.attrs.put(r.getAttributeLocalName(i), r.getAttributeValue(i));
			while (r.hasNext()) {
				int ev = r.next();
				if (ev == XMLStreamConstants.START_ELEMENT)
					n.content.add(read(r));
				else if (ev == XMLStreamConstants.CHARACTERS || ev == XMLStreamConstants.CDATA || ev == XMLStreamConstants.SPACE)
					n.content.add(r.getText());
				else if (ev == XMLStreamConstants.END_ELEMENT)
					break;
			}
			return n;
		}

		Node firstElement() {
			for (Object o : content)
				if (o instanceof Node)
					return (Node) o;
			return null;
		}

		List<Node> elements(String name) {
			List<Node> l = new ArrayList<Node>();
			for (Object o : content)
				if (o instanceof Node && ((Node) o).name.equals(name))
					l.add((Node) o);
			return l;
		}

		// Table rows, also inside thead/tbody.
		List<Node> rows() {
			List<Node> l = new ArrayList<Node>();
			for (Object o : content) {
				if (!(o instanceof Node))
					continue;
				Node c = (Node) o;
				if (c.name.equals("tr"))
					l.add(c);
				else if (c.name.equals("thead") || c.name.equals("tbody"))
					l.addAll(c.rows());
			}
			return l;
		}

		String text() {
			StringBuilder sb = new StringBuilder();
			for (Object o : content)
				sb.append(o instanceof Node ? ((Node) o).text() : (String) o);
			return sb.toString();
		}

		Node find(String name, String cssClass) {
			if (this.name.equals(name) && (cssClass == null || cssClass.equals(attrs.get("class"))))
				return this;
			for (Object o : content)
				if (o instanceof Node) {
					Node f = ((Node) o).find(name, cssClass);
					if (f != null)
						return f;
				}
			return null;
		}
	}
}
