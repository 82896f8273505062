package com.ibm.rdm.fronting.server.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

/**
 * This class manages Transformer objects. A Transformer is not thread safe
 * and its context keeps changing, so a new one is handed out each time
 * instead of being reused. It is kept as a singleton so that older code can
 * continue to operate.
 * 
 */
public class TransformerFactoryUtil {

	/** classes singleton instance */
	protected static TransformerFactoryUtil instance = new TransformerFactoryUtil();
	/** single transformer factory instance*/
	protected static TransformerFactory transformerFactory = TransformerFactory.newInstance();
	
	/** thread safe queue for Transformer objects */
	protected ConcurrentLinkedQueue<Transformer> transformers = new ConcurrentLinkedQueue<Transformer>();
	
	/** protected constructor */
	protected TransformerFactoryUtil () {
		
	}
	
	/**
	 * returns a singleton instance of this class
	 * @return a singleton instance of this class
	 */
	public static TransformerFactoryUtil getInstance () {
		return TransformerFactoryUtil.instance;
	}
	
	/**
	 * creates and returns a new transformer object.
	 * 
	 * @return a Transformer object, or null if one could not be created
	 */
	public Transformer checkoutTransformer () {
		Transformer transformer = null;
		try {
			synchronized (TransformerFactoryUtil.transformerFactory) {
				transformer = TransformerFactoryUtil.transformerFactory.newTransformer();
			}
		} catch (TransformerConfigurationException e) {
			transformer = null;
		}
		return transformer;
	}
	
	/**
	 * hands a transformer back. Transformers are not reused, so nothing
	 * is kept.
	 * 
	 * @param transformer
	 */
	public void checkinTransformer (Transformer transformer) {
	}

	
}
