package com.ibm.rqm.common.service.util;

import com.ibm.rqm.common.xml.XMLParsers;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.StreamException;
import com.thoughtworks.xstream.io.xml.DomReader;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;
import com.thoughtworks.xstream.io.xml.StaxDriver;
import com.thoughtworks.xstream.io.xml.XmlFriendlyReplacer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Serializes objects to and from xml using XStream.
 */
@SuppressWarnings("unchecked")
public class XMLObjectSerializer {
	
	private static final String ENCODING = "UTF-8";
	private List<String> cdataFields = null;

	XStream xstream = null;

	/**
	 * Creates new instance of XMLObjectSerializer which loads classes
	 * with the specified class loader.
	 * 
	 * @param classloader
	 */
	public XMLObjectSerializer(ClassLoader classloader) {
		init(classloader);
	}

	/**
	 * Sets up the xstream instance.
	 */
	void init(ClassLoader classloader) {
		cdataFields = new ArrayList<String>();
		xstream = new XStream(createStaxDriver());
		xstream.denyTypes(new Class[] { void.class, Void.class });
		xstream.setClassLoader(classloader);
		// The wrapper's root element is named "XMLObjectSerializer". With the implicit collection,
		// the wrapped object is its direct child, with no "container" element.
		xstream.alias("XMLObjectSerializer", XMLObject.class);
		xstream.addImplicitCollection(XMLObject.class, "container");

		xstream.registerConverter(new PropertiesConverter());
	}


	/**
	 * Converts the specified object to an xml representation.
	 * In orer to convert the xml representation back to the object, call
	 * fromXML(xml)
	 * @param object
	 * @param version
	 * @return
	 */
	public String toXML( Object object, int version ) {

		/**
		 * the object needs to be converted to an XMLObject so
		 * that the top-level element in the xml is always XMLObject,
		 * which would signal to fromXML that it is a serialized object
		 */
		XMLObject objectInfo = new XMLObject( object);
		
		StringBuilder builder = new StringBuilder();
		builder.append( createHeader( version ) );
		// The header comment may legally come before the root element. This lets fromXML pass the
		// whole string, header included, to XStream unchanged.
		builder.append( xstream.toXML( objectInfo ) );
		
		return builder.toString();
	}
	
	/**
	 * get the xml representation in bytes
	 * @param object
	 * @param version
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public byte[] toXMLasBytes( Object object, int version ) throws UnsupportedEncodingException {
		String xml = toXML(object, version);
		// Uses the same encoding that fromXML(byte[]) decodes with, so bytes round-trip.
		return xml.getBytes(ENCODING);
	}
	/**
	 * Casts the specified xml representation to the object it represents.
	 * The xml must start with the version header written by toXML.
	 * @see #toXML
	 * @param xml
	 * @return
	 */
	public XMLObjectInfo fromXML( String xml ) {
		
		Map<String,String> headerProperties = getHeaderProperties(xml);

		// The header must contain a numeric "version" entry. If it is absent, parseInt receives
		// null and throws NumberFormatException before any XML is read.
		int version = Integer.parseInt(headerProperties.get( "version" ));

		// The cast requires the root element to be the XMLObject alias written by toXML.
		XMLObject object = (XMLObject) xstream.fromXML( xml );

		return new XMLObjectInfo( version, object.getObject());
	}
	
	/**
	 * Another form of {@link #fromXML(String)}. Accepts a byte array (with {@link #ENCODING}).
	 * @param objectBytes
	 * @return
	 */
	public XMLObjectInfo fromXML(byte[] objectBytes) throws UnsupportedEncodingException {
		String xml = new String(objectBytes, ENCODING);
		return fromXML(xml);
	}
	

	/**
	 * Marks the field whose text is written as CDATA.
	 * @param field
	 */
	public void setFieldAsCDATA( String field ) {
		
		cdataFields.add( field );
	}
	/**
	 * Aliases the class by its simple name.
	 * @param classToAlias
	 */
	public void alias( Class classToAlias ) {
		xstream.alias( classToAlias.getSimpleName(), classToAlias );
	}
	/**
	 * Get the key=value properties of the xml comment tags
	 * <!-- version=1 -->
	 * that come before the line containing XMLObjectInfo.
	 * 
	 * @param content
	 */
	Map<String,String> getHeaderProperties( String content ) {
		
		Map<String,String> map = new HashMap<String,String>();
		
		try {
			
			StringReader reader = new StringReader( content );
			BufferedReader bufferedReader = new BufferedReader( reader );
			
			String currentLine = bufferedReader.readLine();
			
			while ( currentLine != null ) {

				// Scanning stops at the first line that contains the simple name of XMLObjectInfo.
				// Otherwise every line is examined, but only lines that are complete one-line
				// comments add entries.
				if ( currentLine.contains( XMLObjectInfo.class.getSimpleName() )) {
					break;
				}
				
				setCommentProperty( map, currentLine );
				
				currentLine = bufferedReader.readLine();
			}
			
		} catch (IOException e) {

			/*
			 * the properties read so far are returned
			 */
		}	
		
		return map;
	}
	/**
	 * Adds the key=value pair of a comment line to the map.
	 * @param map
	 * @param line
	 */
	private void setCommentProperty( Map<String,String> map, String line ) {
		
		line = line.trim();
		
		if ( !line.startsWith( "<!--" ) ) {
			return;
		}
		
		int indexOfEnd = line.indexOf( "-->" );
		
		if ( indexOfEnd == -1 ) {
			return;
		}
		
		// cut off the end tag and the beginning
		line = line.substring( 4, indexOfEnd );
		
		// A value that itself contains "=" gives more than two parts and is skipped. So is "key=",
		// because split drops the trailing empty part.
		String[] keyAndValue = line.split( "=" );
		
		if ( keyAndValue.length != 2 )
			return;
		
		map.put( keyAndValue[0].trim(), keyAndValue[1].trim() );
	}
	/**
	 * return the header so that it can be prepended to a
	 * serialized object in toXML
	 * The returned header is the following:
	 * 
	 * <!-- version=1 -->
	 * 
	 * The xml to be parsed in fromXML(String) will also need this header.
	 * @param version
	 * @return
	 */
	String createHeader( int version ) {

		StringBuilder builder = new StringBuilder();
		builder.append( "<!-- " );
		builder.append( "version" ).append( "=" ).append( version );
		builder.append( " -->" );
		// The newline keeps the header on its own line, because getHeaderProperties reads line by
		// line.
		builder.append( "\n" );
		
		return builder.toString();
	}
	/**
	 * Creates the driver that writes CDATA fields and reads through a DOM document.
	 * @return
	 */
	private StaxDriver createStaxDriver() {
		
		StaxDriver driver = new StaxDriver() {
			public HierarchicalStreamWriter createWriter(Writer out) {
				return new CDATAPrintWriter( out );
			}
			public HierarchicalStreamReader createReader(Reader reader) {
				
				try {
					DocumentBuilder documentBuilder = XMLParsers.createDocumentBuilder(false);
					// The whole input is parsed into a DOM before XStream reads it. Parser and I/O
					// failures surface as StreamException.
					Document doc = documentBuilder.parse(new InputSource(reader));
					
					return new DomReader(doc, new XmlFriendlyReplacer());
					
				}
				catch (ParserConfigurationException e) {
					throw new StreamException(e);
				}
				catch (SAXException e) {
					throw new StreamException(e);
				} 
				catch (IOException e) {
					throw new StreamException(e);
				}				
			}
		};
		return driver;
	}
	/**
	 * Writer that wraps the text of the registered fields in CDATA sections.
	 */
	class CDATAPrintWriter extends PrettyPrintWriter {
		
		private String currentFieldName = null;

		public CDATAPrintWriter(Writer writer) {
			super( writer );
		}
		public void startNode(String name) {
			// CDATA is chosen by the name of the innermost started element. A registered name
			// therefore matches an element of that name at any depth.
			this.currentFieldName = name;
			super.startNode(name);
		}
		protected void writeText(QuickWriter writer, String cdata) {
			
			// Null and empty text fall back to normal escaping, so no empty CDATA section is
			// written.
			if( useCDATA()
				&& cdata != null 
				&& cdata.length() > 0 ) {
				
		         writer.write("<![CDATA[");
		         // A literal "]]>" would close the section early, so it is split across two
		         // sections. For example, "a]]>b" is written as "<![CDATA[a]]]]><![CDATA[>b]]>".
		         writer.write( cdata.replace( "]]>", "]]]]><![CDATA[>" ) );
		         writer.write("]]>");
			} 
			else {
	         super.writeText(writer, cdata);
			}

		}
		
		/**
		 * return true if the encoded data is CDATA or not
		 * @return
		 */
		boolean useCDATA() {
			// The outer list is read on every write, so fields registered after construction apply
			// to later toXML calls.
			return cdataFields.contains( currentFieldName );
		}
	}
	/**
	 * Converts Properties to property elements with a name attribute.
	 */
	static public class PropertiesConverter implements Converter {

		public boolean canConvert(Class clazz) {
			
			// Only an exact match is accepted; subclasses of Properties are not handled by this
			// converter.
			if ( Properties.class == clazz ) {
				return true;
			}
			return false;
		}
		public void marshal(Object value,
				HierarchicalStreamWriter writer,
				MarshallingContext context) {
	        
			Properties properties = (Properties) value;
	        
	        Set<Object> propertyNames = properties.keySet();
	        Iterator keyIterator = propertyNames.iterator();
	        
	        while ( keyIterator.hasNext() ) {
	        	// Keys must be Strings, otherwise the cast throws ClassCastException.
	        	String name = (String) keyIterator.next();

	        	writer.startNode( "property" );
	        	writer.addAttribute( "name", name );
	        	writer.setValue( properties.getProperty(name) );
	        	writer.endNode();
	        }

		}
		public Object unmarshal(HierarchicalStreamReader reader,
				UnmarshallingContext context) {

	        Properties properties = new Properties();

	        while (reader.hasMoreChildren()) {

	        	reader.moveDown();
	        	// A property element without a name attribute passes a null key, which Properties
	        	// rejects with NullPointerException.
	        	properties.setProperty( reader.getAttribute("name"), reader.getValue() );
	            reader.moveUp();
	        }

	        return properties;
		} 

	}
	/**
	 * This is just a container for the object it encapsulates.  Since
	 * the xstream implementation handles any kind of object graph (ie)
	 * a simple String object or a complex entity (more fields and possibly
	 * other entities), any object can be serialized by performing
	 * getXML on an instance of this class.  fromXML(String) needs
	 * to know that the type is XMLObject so it can correctly create
	 * an object graph.
	 *
	 */
	static public class XMLObject {
		
		/**
		 * Holds exactly one element, which getObject reads back at index 0.
		 */
		private List<Object> container = new ArrayList<Object>(1);
		
		public XMLObject(Object object) {
			
			container.add( object );
		}

		public Object getObject(){
			return container.get(0);
		}
	}
	/**
	 * The deserialized object together with the version from its header.
	 */
	static public class XMLObjectInfo {
				
		private int version = 0;
		
		private Object object = null;
		
		public XMLObjectInfo(int version, Object object) {
			this.version = version;
			this.object = object;
		}

		public Object getObject() {
			return object;
		}
		
		public int getVersion() {
			return this.version;
		}
		
	}
}
