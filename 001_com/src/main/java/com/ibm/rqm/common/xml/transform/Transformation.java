/*
 * Runs an XML transform. A Builder collects a source, a result, a list of TransformerHandler
 * stages, an interpreter flag and an optional logger, and build() turns them into a
 * Transformation. transform() asks the Factory for an identity Transformer, has ChainBuilder join
 * the handler stages ahead of the result, and streams the source into that chain as SAX events.
 * Factory wraps a SAXTransformerFactory and turns its configuration errors into
 * TransformConstructionException, and CachedFactory reuses compiled Templates per classpath path.
 * When the interpreter flag is set, transform() may swap the JVM-wide TransformerFactory system
 * property, guarded by a static counter shared by all instances.
 */
package com.ibm.rqm.common.xml.transform;

import com.ibm.rqm.common.xml.exception.TransformConstructionException;
import com.ibm.rqm.common.xml.exception.TransformException;

import java.io.Writer;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXResult;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.xml.sax.ContentHandler;

/**
 * An XML transformation.
 */
public class Transformation {

	/**
	 * Used at transform time for the identity transformer and the handler chain; it is the same
	 * factory the Builder used to compile the stages.
	 */
	private final Factory factory;

    private final Source source;

    private final Result result;

    /**
     * Stages in the order they were added; transform() hands the whole list to ChainBuilder.
     */
    private final List<TransformerHandler> transformerHandlers;
    
    /**
     * When true, transform() may point the TransformerFactory system property at the Xalan
     * processor factory for the duration of the call.
     */
    private final boolean useInterpreter;
    
    /**
     * Optional; null turns off all diagnostic output, because every log call is guarded by a null
     * check.
     */
    private final Log logger;
    
    /**
     * Shared by every Transformation in the JVM: it counts the running transforms that switched
     * the property, so the property is reset only when the last of them finishes.
     */
    private static final AtomicLong transformCounter = new AtomicLong(0);

    private Transformation(Builder builder) {
    	factory = builder.factory;
        source = builder.source;
        result = builder.result;
        transformerHandlers = builder.transformerHandlers;
        useInterpreter = builder.useInterpreter;
        logger = builder.logger;
    }

    public static Builder builder(SAXTransformerFactory transformerFactory) {
        return builder(new Factory(transformerFactory));
    }

    public static Builder builder(Factory transformationFactory) {
        return new Builder(transformationFactory);
    }

    /**
     * Any exception during chain setup or during the transform itself, including
     * TransformConstructionException from the factory, is rethrown wrapped in TransformException.
     * The property switch is undone in finally whatever the outcome.
     */
    public void transform() {
    	if (logger != null && logger.isDebugEnabled()) {
        	try {
        		// Diagnostic only: it tries the JDK-internal Xalan EnvironmentCheck first, then
        		// the Apache Xalan one, and calls getEnvironmentHash reflectively. Any failure,
        		// including neither class existing, is caught as Throwable and logged, so debug
        		// logging never makes the transform fail.
        		Class<?> environmentCheckClass = null;
        		try {
	        		environmentCheckClass = Class.forName("com.sun.org.apache.xalan.internal.xslt.EnvironmentCheck");
        		} catch (ClassNotFoundException cnfe) {
	        		//Fall through. Not an error.
        		}
        		if (environmentCheckClass == null) {
	        		environmentCheckClass = Class.forName("org.apache.xalan.xslt.EnvironmentCheck");
        		}
        		Method getEnvironmentHashMethod = environmentCheckClass.getMethod("getEnvironmentHash");
        		logger.debug("Java/Xalan environment: " + getEnvironmentHashMethod.invoke(environmentCheckClass.newInstance()));
    		} catch (Throwable t) {
    			logger.debug("Cannot resolve the Java/Xalan environment.", t);
    		}
        	logger.debug("Use interpreter?: " + useInterpreter);
        	logger.debug("Transform count: " + transformCounter.get());
        	logger.debug("Current value of the javax.xml.transform.TransformerFactory system property: " + System.getProperty("javax.xml.transform.TransformerFactory"));
    	}
    	String oldSystemPropertyValue = System.getProperty("javax.xml.transform.TransformerFactory");
    	// The switch happens only if the interpreter is wanted and either another switched
    	// transform is already running (counter above zero) or the property currently names the
    	// compiler factory class. Example: a first call with the property unset sees counter 0 and
    	// a null old value, so nothing changes. With the property set to that compiler class, the
    	// switch happens and the counter goes from 0 to 1.
    	boolean updateSystemPropertyValue = useInterpreter
    			&& (transformCounter.get() > 0 || oldSystemPropertyValue != null && oldSystemPropertyValue.trim().equalsIgnoreCase("com.ibm.xtq.xslt.jaxp.compiler.TransformerFactoryImpl"));
    	try {
    		if (updateSystemPropertyValue) {
    			System.setProperty("javax.xml.transform.TransformerFactory", "org.apache.xalan.processor.TransformerFactoryImpl");
        		// The counter is incremented only in the switching branch, and finally decrements
        		// only under the same flag, so each increment is paired with exactly one
        		// decrement.
        		long transformCount = transformCounter.incrementAndGet();
        		if (logger != null && logger.isDebugEnabled()) {
                	logger.debug("New value of the javax.xml.transform.TransformerFactory system property: " + System.getProperty("javax.xml.transform.TransformerFactory"));
                	logger.debug("New transform count: " + transformCount);
                	// newInstance() here reads the property just set, so this shows which
                	// implementation the switch resolves to.
                	logger.debug("TransformerFactory implementation class: " + TransformerFactory.newInstance());
        		}
    		}
    		Transformer transformer = factory.identityTransformer();
        	// ChainBuilder links the stages and the result into one TransformerHandler, so the
        	// identity transformer only has to turn the source into SAX events for it.
        	TransformerHandler transformations = ChainBuilder.create(result, factory)
        			.add(transformerHandlers)
        			.toTransformerChain();
    		// With no stages added and the Builder defaults, the source is an empty DOMSource and
    		// the output goes to a new DOMResult.
    		transformer.transform(source, new SAXResult(transformations));
    	} catch (Exception e) {
    		throw new TransformException(e);
    	} finally {
    		if (updateSystemPropertyValue) {
        		long transformCount = transformCounter.decrementAndGet();
        		// Example: two overlapping switched transforms take the counter to 2. The first to
        		// finish leaves 1 and keeps the property; the second reaches 0 and writes back the
        		// fixed compiler class name, which is the value the opening condition required
        		// when the counter was zero.
        		if (transformCount == 0) {
        			System.setProperty("javax.xml.transform.TransformerFactory", "com.ibm.xtq.xslt.jaxp.compiler.TransformerFactoryImpl");
        			if (logger != null && logger.isDebugEnabled()) {
                    	logger.debug("Reset value of the javax.xml.transform.TransformerFactory system property: " + System.getProperty("javax.xml.transform.TransformerFactory"));
                    	logger.debug("New transform count: " + transformCount);
        			}
        		}
    		}
    	}
    }

    /**
     * Starts a new Builder from this Transformation's settings; the handler list is copied, so
     * stages added through the new Builder do not change this Transformation.
     */
    public Builder buildUpon() {
        return new Builder(this);
    }

    /**
     * Every method delegates to the wrapped SAXTransformerFactory and converts
     * TransformerConfigurationException into TransformConstructionException, so callers see one
     * exception type for setup failures.
     */
    public static class Factory {
        private final SAXTransformerFactory transformerFactory;

        private Factory(SAXTransformerFactory transformerFactory) {
            this.transformerFactory = transformerFactory;
        }
    	
        public static Factory create(SAXTransformerFactory transformerFactory) {
        	return new Factory(transformerFactory);
        }

        
        /**
         * Returns a CachedFactory, which differs only in that classpath stylesheets are compiled
         * once per path and kept in the given cache.
         */
        public static Factory create(Cache<String, Templates> cache, SAXTransformerFactory transformerFactory) {
        	return new CachedFactory(cache, transformerFactory);
        }
        
        /**
         * Compiles a stylesheet into reusable Templates; CachedFactory uses this to fill its
         * cache.
         */
        public Templates templates(Source source) {
            try {
                return transformerFactory.newTemplates(source);
            } catch (TransformerConfigurationException e) {
                throw new TransformConstructionException(e);
            }        	
        }
        
        /**
         * A transformer with no stylesheet copies its input to its output unchanged; transform()
         * uses it to feed the source into the handler chain.
         */
        public Transformer identityTransformer() {
            try {
            	return transformerFactory.newTransformer();
            } catch (TransformerConfigurationException e) {
                throw new TransformConstructionException(e);
            }
        }

        public TransformerHandler identityTransformerHandler() {
            try {
            	return transformerFactory.newTransformerHandler();
            } catch (TransformerConfigurationException e) {
                throw new TransformConstructionException(e);
            }
        }

        /**
         * The string is treated as stylesheet text, not as a path, through Sources.fromString.
         */
        public TransformerHandler transformerHandler(String source) {
            try {
            	return transformerFactory.newTransformerHandler(Sources.fromString(source));
            } catch (TransformerConfigurationException e) {
                throw new TransformConstructionException(e);
            }
        }
        
        public TransformerHandler transformerHandler(String path, ClassLoader classLoader) {
            try {
            	return transformerFactory.newTransformerHandler(Sources.fromClasspath(path, classLoader));
            } catch (TransformerConfigurationException e) {
                throw new TransformConstructionException(e);
            }        	
        }
        
        public TransformerHandler transformerHandler(Templates templates) {
            try {
            	return transformerFactory.newTransformerHandler(templates);
            } catch (TransformerConfigurationException e) {
                throw new TransformConstructionException(e);
            }        	
        }
    }

	/**
	 * Only the classpath variant of transformerHandler is overridden; string stylesheets and
	 * Templates still go straight to the wrapped factory.
	 */
	private static class CachedFactory extends Factory {
		private final Cache<String, Templates> cache;

		private CachedFactory(Cache<String, Templates> cache, SAXTransformerFactory transformerFactory) {
			super(transformerFactory);
			this.cache = cache;
		}

		@Override
		public TransformerHandler transformerHandler(String path, ClassLoader classLoader) {
			final Templates templates;
			final String key;
			key = path;
			Templates tmpl = null;
			try {
				// A miss is signalled by CacheMissException rather than by null. The catch
				// compiles the stylesheet from the classpath and stores it under the path.
				tmpl = cache.get(key);
			} catch (CacheMissException e) {
				tmpl = super.templates(Sources.fromClasspath(path, classLoader));
				cache.put(key, tmpl);
			}
			templates = tmpl;
			
			// Each call creates a new TransformerHandler from the shared Templates, so a cache hit
			// skips only the compilation.
			return super.transformerHandler(templates);
		}
	}
	
    /**
     * Collects settings through fluent setters. The null checks on source, result and single
     * handlers throw the Illegal*Error types declared below.
     */
    public static class Builder {
        private final Factory factory;
        private Source source;
        private Result result;
        private List<TransformerHandler> transformerHandlers;
        private boolean useInterpreter;
        private Log logger;

        private Builder(Factory factory) {
            this.factory = factory;
            // Defaults are an empty DOMSource and a DOMResult, no stages, interpreter off and no
            // logger.
            source = new DOMSource();
            result = new DOMResult();
            transformerHandlers = new ArrayList<TransformerHandler>();
        }

        private Builder(Transformation transformation) {
            this.factory = transformation.factory;
            this.source = transformation.source;
            this.result = transformation.result;
            this.transformerHandlers = new ArrayList<TransformerHandler>(transformation.transformerHandlers);
            this.useInterpreter = transformation.useInterpreter;
            this.logger = transformation.logger;
        }

        public Builder setSource(String source) {
            return setSource(Sources.fromString(source));
        }

        public Builder setSource(Document dom) {
            return setSource(Sources.from(dom));
        }

        public Builder setSource(Source source) {
            if (source == null) {
                // The error carries the rejected value, which from this check is always null.
                throw new IllegalSourceError(source);
            }
            this.source = source;
            return this;
        }

        public Builder setResult(String uri) {
            return setResult(Results.from(uri));
        }

        public Builder setResult(Writer writer) {
            return setResult(Results.from(writer));
        }

        public Builder setResult(ContentHandler handler) {
            return setResult(Results.from(handler));
        }

        public Builder setResult(Result result) {
            if (result == null) {
                throw new IllegalResultError(result);
            }
            this.result = result;
            return this;
        }

        /**
         * The stage is compiled when it is added, so a bad stylesheet fails here with
         * TransformConstructionException rather than in transform().
         */
        public Builder addTransform(String source) {
            return addTransform(factory.transformerHandler(source));
        }

        public Builder addTransform(String path, ClassLoader classLoader) {
            return addTransform(factory.transformerHandler(path, classLoader));
        }
        
    	public Builder addTransform(Templates templates) {
    		addTransform(factory.transformerHandler(templates));
    		return this;
    	}
        
        public Builder addTransform(TransformerHandler handler) {
            if (handler == null) {
                throw new IllegalTransformerHandlerError(handler);
            }
            transformerHandlers.add(handler);
            return this;
        }

        public Builder addTransforms(Collection<TransformerHandler> handlers) {
            transformerHandlers.addAll(handlers);
            return this;
        }
        
        /**
         * Takes effect only in transform(), and there only under the conditions described for the
         * property switch.
         */
        public Builder setUseInterpreter(boolean useInterpreter) {
        	this.useInterpreter = useInterpreter;
        	return this;
        }
        
        public Builder setLogger(Log logger) {
        	this.logger = logger;
        	return this;
        }

        public Transformation build() {
            return new Transformation(this);
        }
    }

    public static class IllegalSourceError extends IllegalArgumentException {
        private final Source source;

        private IllegalSourceError(Source source) {
            this.source = source;
        }

        public Source getSource() {
            return source;
        }
    }

    public static class IllegalResultError extends IllegalArgumentException {
        private final Result result;

        private IllegalResultError(Result result) {
            this.result = result;
        }

        public Result getResult() {
            return result;
        }
    }

    public static class IllegalTransformerHandlerError extends IllegalArgumentException {
        private final TransformerHandler handler;

        private IllegalTransformerHandlerError(TransformerHandler handler) {
            this.handler = handler;
        }

        public TransformerHandler getHandler() {
            return handler;
        }
    }
}
