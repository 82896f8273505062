package com.ibm.rdm.repository.client.utils;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * Utility class to manage java.xml.transform.Transformer instances.
 *
 */
public class TransformerFactoryUtil {	
	
	protected static TransformerFactoryUtil instance = new TransformerFactoryUtil();
	/**
	 * A TransformerFactory is not guaranteed thread-safe, so every use of this shared factory is
	 * synchronized on it.
	 */
	protected static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	protected ConcurrentLinkedQueue<Transformer> transformers = new ConcurrentLinkedQueue<Transformer>();
	
	protected TransformerFactoryUtil() {
		
	}
	
	public static TransformerFactoryUtil getInstance() {
		return instance;
	}
	
	/**
	 * Create a new transformer instance, serializing access to the shared factory.
	 * @return Transformer instance, or null if it could not be configured
	 */
	public Transformer checkoutTransformer() {
		Transformer transformer = null;
		try {
			// Each caller gets its own Transformer, because a Transformer must not be used by two
			// threads at once.
			synchronized (transformerFactory) {
				transformer = transformerFactory.newTransformer();
			}
		} catch (TransformerConfigurationException e) {
			// A configuration failure is swallowed, so callers must check the result for null.
			transformer = null;
		}
		return transformer;
	}

	/**
	 * Transformers are not pooled, so this does nothing.
	 * @param transformer a transformer instance
	 */
	public void checkinTransformer(Transformer transformer) {
	}

}
