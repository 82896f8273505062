package com.ibm.rational.test.lm.serialization.xstream.service;

import com.ibm.rational.test.lm.serialization.common.SerializationException;
import com.ibm.rational.test.lm.serialization.xstream.converter.IXStreamCustomSerializer;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.util.CompositeClassLoader;
import com.thoughtworks.xstream.io.HierarchicalStreamDriver;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;

import java.util.HashSet;
import java.util.Set;

/**
 * Base class for serialization implementations based on XStream.
 *
 * It uses a composite class loader which records the classes contributing to it,
 * so that the class loader itself can be serialized along with the service.
 */

public class XStreamSerializationService   {

	/**
	 * End of header section.
	 */
	private final static String END_HEADER_SING_UNTR = "\"?>\n"; //$NON-NLS-1$
	
	/**
	 * The definition of the header section.
	 */
	private static final String HEADER_STRING_UNT = "<?xml version=\"1.0\" encoding=\""; //$NON-NLS-1$
	
	private transient  XStream xstream;
	
	private transient  ICCompositeClassLoader xStreamClassLoader;

	private transient  HierarchicalStreamDriver driver;
	
	public static final String ENCODING_UTF_8 = "UTF-8"; //$NON-NLS-1$
	public static final String ENCODING_UTF_16 = "UTF-16"; //$NON-NLS-1$
	public static final String DEFAULT_ENCODING = ENCODING_UTF_8;
	
	
	private static final long serialVersionUID = -4960127747040909613L;

	protected XStreamSerializationService(HierarchicalStreamDriver driver, boolean isJSON) {
		this(driver, new Class[]{}, isJSON);
	}
	
	
	protected XStreamSerializationService(HierarchicalStreamDriver driver, Class<?>[] clzzes, boolean isJSON) {
		this(driver, clzzes, new IXStreamCustomSerializer[]{}, isJSON);
	}

	protected XStreamSerializationService(HierarchicalStreamDriver driver, Class<?>[] clzzes, IXStreamCustomSerializer[] serializers, boolean isJSON) {
		if (driver != null) {
			this.setDriver(driver);
			this.xstream =  new XStream(driver);
		} else {
			this.xstream =  new XStream ();
		} 
		// Reading any input that names void or Void is rejected by XStream's type permissions, so
		// neither can be instantiated from a document.
		xstream.denyTypes(new Class[] { void.class, Void.class });
		// Every occurrence of an object is written in full and no reference attributes are
		// emitted: shared objects come back as separate copies, and a cyclic graph makes XStream
		// fail rather than loop.
		xstream.setMode( XStream.NO_REFERENCES );

		// The composite loader is installed before the custom serializers run, so their init
		// already sees it through the xstream instance.
		initClassloader(clzzes);
		initSerializers(serializers, isJSON);
	}
	
	private void initSerializers(IXStreamCustomSerializer[] serializers, boolean isJSON) {
		// These converters write the service and its class loader as class names, so neither is
		// walked field by field.
		this.xstream.registerConverter(new XStreamSerializationServiceConverter());
		this.xstream.registerConverter(new XStreamSerializationServiceClassLoaderConverter());
		
		for( IXStreamCustomSerializer serializer : serializers) {
			serializer.init(this.xstream, isJSON);
		}
	}

	private void initClassloader(Class<?>[] clzzes) {
		// The existing loader is read before it is replaced, so it stays a delegate of the
		// composite.
		final ClassLoader cl = this.xstream.getClassLoader();
		this.xStreamClassLoader =  new ICCompositeClassLoader();
		if (cl!=null) this.xStreamClassLoader.add(cl);
		
		// This class is always recorded, so a restored loader can still resolve it; the unmarshal
		// fallback for unknown class names depends on that.
		this.xStreamClassLoader.addClassPath(XStreamSerializationService.class);
		
		for(int i=0; i<clzzes.length; i++) {
			this.xStreamClassLoader.addClassPath(clzzes[i]);
		}
		
		// Installed only after all delegates are added, so every configured class path is visible
		// from the first read.
		this.xstream.setClassLoader(this.xStreamClassLoader);
		
	}
	
	

	/**
	 * @return the driver
	 */
	public HierarchicalStreamDriver getDriver() {
		return this.driver;
	}
	
	/**
	 * @param driver the driver to set
	 */
	public void setDriver(final HierarchicalStreamDriver driver) {
		this.driver = driver;
	}
		
		
	/**
	 * Add the given class path to the class loader.
	 * 
	 * @param clazz class whose classpath must be injected into the parser
	 */
	public void addClassPath(final Class<?> clazz) {
		// Extends the loader created in the constructor; an XStream passed to setXstream does not
		// get this loader.
		this.xStreamClassLoader.addClassPath(clazz);
	}
	
	/**
	 * Read the string as an object.
	 * 
	 * @param s  data to read 
	 * @return the underlying object.
	 * @throws SerializationException if any problem occured during reading
	 */
	public Object fromXML(final String s) throws SerializationException {
		return this.xstream.fromXML(s);
	}
	
	public String toXMLDocument(final Object o) throws SerializationException {
		return  toXML(o, true);
	}
	
	public String toXMLElement(final Object o) throws SerializationException {
		return  toXML(o, false);
	}
	
	
	protected String toXML(final Object o, boolean  withHeader) throws SerializationException {
		// xstream writes no XML declaration; when requested, prepend one
		// declaring the default encoding
		
		String defaultHeader  = "";
		if (withHeader) {
			defaultHeader =  getHeader();
			// With the default encoding the header is <?xml version="1.0" encoding="UTF-8"?>
			// followed by a newline, written before the body.
			return defaultHeader + this.xstream.toXML(o);
		} else {
			return this.xstream.toXML(o);
		}
		
		
	}
	

	/**
	 * @return the xstream
	 */
	public XStream getXstream() {
		return this.xstream;
	}
	
	/**
	 * @param xstream the xstream to set
	 */
	public void setXstream(final XStream xstream) {
		this.xstream = xstream;
	}
	
	private String getHeader() {
		StringBuffer sb = new StringBuffer();
		sb.append(HEADER_STRING_UNT);
		sb.append(DEFAULT_ENCODING);
		sb.append(END_HEADER_SING_UNTR);
		return sb.toString();
	}
	
	/**
	 * Our implementation of the {@linkplain CompositeClassLoader} which keeps track of the classes contributing to it,
	 * so that the class loader can be serialized and restored.
	 *
	 */
	private static class ICCompositeClassLoader extends CompositeClassLoader {
		/**
		 * Constructor.
		 */
		public ICCompositeClassLoader() {
			super();
		}
		

		/**
		 * @param clazz loaded class
		 * @see com.thoughtworks.xstream.core.util.CompositeClassLoader#add(java.lang.ClassLoader)
		 */
		public void addClassPath(final Class<?> clazz) {
			// The class is recorded before its loader is added so marshal can list it; the set
			// keeps a class only once.
			this.classes.add(clazz);
			super.add(clazz.getClassLoader());
		}
		
		/**
		 * Getter for the registered classes in the class loader.
		 * 
		 * @return the classes
		 */
		public Class<?>[] getClassloaderClasses() {
			return this.classes.toArray(new Class<?>[this.classes.size()]);
		}

		/** Holds the classes. */
		private transient Set<Class<?>> classes = new HashSet<Class<?>>(10);
	}
	
	/**
	 * Converter for the class loader of the XStreamSerializationService
	 *
	 */
	public static class XStreamSerializationServiceClassLoaderConverter implements Converter {
		
		/**
		 * Constructor.
		 */
		public XStreamSerializationServiceClassLoaderConverter() { }
		
		/**
		 * Checks, if this converter is able to handle the given object based on its Class-type.
		 * 
		 * @param clazz the Class of the object.
		 * @return true, if this converter can handle that specific type.
		 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
		 */
		public boolean canConvert(final Class clazz) {
			/* check, if the provided class is of the same type */
			if (clazz.equals(ICCompositeClassLoader.class) || ICCompositeClassLoader.class.isAssignableFrom(clazz)) {
				return true;
			}
			return false;
		}

		/**
		 * Converts the provided object (which is of the same type which has been
		 * accepted by the {@link XStreamSerializationServiceClassLoaderConverter#canConvert}
		 * method before) to an xml stream.
		 * 
		 * @param value the object which has to be converted.
		 * @param writer the hierarchical stream of the XML-structure.
		 * @param context the context of the marshaling process.
		 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
		 *      com.thoughtworks.xstream.io.HierarchicalStreamWriter, MarshallingContext)
		 */
		public void marshal(final Object value, final HierarchicalStreamWriter writer,
				final MarshallingContext context) {		
			
			final ICCompositeClassLoader cl = (ICCompositeClassLoader) value;
			final Class<?>[] classes = cl.getClassloaderClasses();
			
			//write classloader content
			for(int i=0; i<classes.length; i++) {
				// write tags for all classes contributing to the classloader 
				writer.startNode(CLASSPATH_CLASS_LIT);
				// Only class names are written, never loaders; restoring depends on Class.forName
				// finding each name again.
				writer.setValue(classes[i].getName());
				writer.endNode();
			}
		}

		/**
		 * Generate an object from the stream.
		 * 
		 * @param reader the reader containing access to the raw image.
		 * @param context context.
		 * @return the object.
		 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
		 *      UnmarshallingContext)
		 */
		public Object unmarshal(final HierarchicalStreamReader reader,
				final UnmarshallingContext context) {
			final ICCompositeClassLoader cl = new ICCompositeClassLoader();
			boolean readNextClass = false;

			while (reader.hasMoreChildren()) {
				reader.moveDown();
				
				final String classLoaderStr = reader.getNodeName();
				readNextClass = CLASSPATH_CLASS_LIT.equals(classLoaderStr);
				
				if (readNextClass) {
					final String className = reader.getValue();
					Class<?> clazz;
					try {
						// Resolved through this converter's own defining loader. An unknown name
						// is replaced by the service class, so that entry adds no new class path
						// on restore.
						clazz = Class.forName(className);
					} catch (ClassNotFoundException e) {
						// in case class name is unknown
						// let it pass for a dummy instance ...
						clazz = XStreamSerializationService.class;
					}
					cl.addClassPath(clazz);
					reader.moveUp();
				}
			}
			return cl;
		}
		
		private static final String CLASSPATH_CLASS_LIT="ClasspathClass";
	}
	
	
	/**
	 * Converter for the XStreamSerializationService
	 *
	 */
	public static class XStreamSerializationServiceConverter implements Converter {

		/**
		 * Constructor.
		 */
		public XStreamSerializationServiceConverter() {
		}

		/**
		 * Checks, if this converter is able to handle the given object based on its Class-type.
		 * This class support the XStreamSerializationService derivates in order to support the class path
		 * of a XStream shared by several XStreamSerializationService
		 * 
		 * @param clazz the Class of the object.
		 * @return true, if this converter can handle that specific type.
		 * @see com.thoughtworks.xstream.converters.ConverterMatcher#canConvert(java.lang.Class)
		 */
		public boolean canConvert(final Class clazz) {
			/* check, if the provided class is of the same type */
			if (clazz.equals(XStreamSerializationService.class) || XStreamSerializationService.class.isAssignableFrom(clazz)) {
				return true;
			}
			return false;
		}

		/**
		 * Converts the provided object (which is of the same type which has been
		 * accepted by the {@link XStreamSerializationServiceConverter#canConvert}
		 * method before) to an xml stream.
		 * 
		 * @param value the object which has to be converted.
		 * @param writer the hierarchical stream of the XML-structure.
		 * @param context the context of the marshaling process.
		 * @see com.thoughtworks.xstream.converters.Converter#marshal(java.lang.Object,
		 *      com.thoughtworks.xstream.io.HierarchicalStreamWriter, MarshallingContext)
		 */
		public void marshal(final Object value, final HierarchicalStreamWriter writer,
				final MarshallingContext context) {
			final XStreamSerializationService service = (XStreamSerializationService) value;
			
			String classLoaderXml;
			// write the name of xstreamservice
			writer.startNode(value.getClass().getName());

			// write classloader content as a node
			writer.startNode(CLASS_LOADER_LIT);
			try {
				// The class loader is serialized with the service's own xstream and stored as
				// escaped XML text inside the ClassLoader node, nested under a node named after
				// the service's runtime class.
				classLoaderXml= service.toXML(service.getXstream().getClassLoader(), false);
			} catch (SerializationException e) {
				classLoaderXml=null;
			}
			writer.setValue(classLoaderXml);
			writer.endNode();
			writer.endNode();

		}

		/**
		 * Generate an object from the stream.
		 * 
		 * @param reader the reader containing access to the raw image.
		 * @param context context.
		 * @return the object.
		 * @see com.thoughtworks.xstream.converters.Converter#unmarshal(com.thoughtworks.xstream.io.HierarchicalStreamReader,
		 *      UnmarshallingContext)
		 */
		public Object unmarshal(final HierarchicalStreamReader reader,
				final UnmarshallingContext context) {
			XStreamSerializationService service = null;

			reader.moveDown();
			
			// try to instantiate the xstream service (the node name is the class name of the service)
			final String serServiceClass = reader.getNodeName();

			try {
				// The class is not initialized here; newInstance needs an accessible no-argument
				// constructor, which this base class lacks, so it always takes the fallback below.
				final Class clazz = Class.forName(serServiceClass, false, XStreamSerializationServiceConverter.class.getClassLoader());
				if (XStreamSerializationService.class.isAssignableFrom(clazz)) {
					service = (XStreamSerializationService) clazz.newInstance();
				}
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			} catch (ClassNotFoundException e) {
			}
			// Any failure to resolve or instantiate lands here; the moveUp matches the first
			// moveDown so the reader is left at the depth XStream expects.
			if (service==null) {
				 //fall back to a default service
				 reader.moveUp();
				 return new XStreamSerializationService(null, false);
			} 
			
			reader.moveDown();
			final String classLoaderStr = reader.getValue();

			if (classLoaderStr != null && service != null) {
				ClassLoader cl=null;
				try {
					// The nested text is parsed by the new service's xstream, whose class loader
					// converter turns it into a composite loader.
					cl = (ClassLoader) service.fromXML(classLoaderStr);
				} catch (SerializationException e) {
					//failed to get the ClassLoader from the text read in the node
				}
				if (cl!=null) {
					// The restored loader holds only the loaders of the recorded classes; the
					// default loader added in initClassloader was never recorded and is not
					// carried over.
					service.getXstream().setClassLoader(cl);
				}
			}
			// The two moveUp calls balance the two moveDown calls above.
			reader.moveUp();
			reader.moveUp();
			return service;
		}
	
		private static final String CLASS_LOADER_LIT="ClassLoader";

	}

	/**
	 * Deserialize the string from JSON to a Java object
	 * @param json the JSON text
	 * @return the deserialized object
	 * @throws SerializationException
	 */
	public Object fromJSON(final String json) throws SerializationException {
		// JSON goes through the same fromXML path; whether the text is JSON or XML depends only on
		// the driver given at construction.
		return XStreamSerializationService.this.xstream.fromXML(json);
	}

	/**
	 * Serialize the object to JSON
	 * @param o the object to serialize
	 * @return the serialized text
	 * @throws SerializationException
	 */
	public String toJSON(final Object o) throws SerializationException {
		// Same as toXML with no header; the JSON form comes from the driver, not from this method.
		return XStreamSerializationService.this.xstream.toXML(o);
	}
	
}
