/*
 * Keeps one process-wide pool of reusable Transformer objects made by a single shared
 * TransformerFactory. checkoutTransformer takes a pooled instance or, when the queue is empty,
 * builds a new one while holding the factory's lock. Callers hand it back through
 * checkinTransformer, which resets it and clears its output properties before queueing it again.
 * The concurrent queue lets threads check transformers out and in without further locking.
 */
package com.ibm.rdm.fronting.server.common.util;

import java.util.concurrent.ConcurrentLinkedQueue;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;

public final class TransformerFactoryUtil {

    private ConcurrentLinkedQueue<Transformer> transformers;
	private static TransformerFactoryUtil instance = new TransformerFactoryUtil();
	private static TransformerFactory transformerFactory = TransformerFactory.newInstance();

	private TransformerFactoryUtil() {
		this.transformers = new ConcurrentLinkedQueue<Transformer>();
	}

	public static TransformerFactoryUtil getInstance() {
		return instance;
	}

	public Transformer checkoutTransformer() {
		Transformer transformer = transformers.poll();
		if (transformer == null)
			transformer = createTransformer();
		return transformer;
	}

    private Transformer createTransformer()
    {
        try
        {
        	// the shared factory is not guaranteed to be thread-safe
        	synchronized (transformerFactory)
        	{
                return transformerFactory.newTransformer();
        	}
        }
        catch (TransformerConfigurationException e)
        {
            // A failure to configure a transformer yields null to the caller of
            // checkoutTransformer.
            return null;
        }
    }

    public void checkinTransformer(Transformer transformer)
    {
        if (transformer != null)
            try
            {
                transformer.reset();
                transformer.setOutputProperties(null);
                transformers.offer(transformer);
            }
            catch (Exception e)
            {
            }
    }
}
