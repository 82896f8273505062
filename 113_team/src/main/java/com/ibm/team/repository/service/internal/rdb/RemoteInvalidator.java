package com.ibm.team.repository.service.internal.rdb;

import com.ibm.team.jfs.app.distributed.IMqttCallback;
import com.ibm.team.jfs.app.distributed.IMqttService;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.util.JazzLog;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.SerializationException;
import org.apache.commons.lang.SerializationUtils;
import org.eclipse.core.runtime.Assert;

public abstract class RemoteInvalidator<K> {
    
    /**
     * Always FALSE here. serializeAndPublish therefore sends each chunk at once, chunksToSend
     * stays null, and commit does nothing.
     */
    private final static Boolean delayedPublish = Boolean.FALSE;
    
    private static final JazzLog logger = JazzLog.getLog(RemoteInvalidator.class.getName());
    
    /**
     * Per-thread set of invalidators touched between invalidateStart and invalidateEnd. A null
     * value means no batch is open on this thread.
     */
    private static ThreadLocal<HashSet<RemoteInvalidator>> invalidators =
            new ThreadLocal<HashSet<RemoteInvalidator>>();
    
    /**
     * Keys are batched per thread and per instance, so concurrent requests never mix their keys
     * into one message.
     */
    private ThreadLocal<HashSet<K>> keys = new ThreadLocal<HashSet<K>>();
    
    /** mqtt service for cross node invalidation */
    private IMqttService mqttService;
    private ITransactionalCache cache;
    private String topic;

    // Estimates of the serialized size of a list and of each added element
    private static final int DEFAULT_OVERHEAD;
    private static final int ELEMENT_OVERHEAD;
    static {
    	ArrayList<byte[]> arr = new ArrayList<byte[]>(0);
    	arr.add(new byte[0]);
    	int oneListSize = SerializationUtils.serialize(arr).length;
    	arr.add(new byte[0]);
    	int moreListSize = SerializationUtils.serialize(arr).length;
    	ELEMENT_OVERHEAD = moreListSize - oneListSize;
    	DEFAULT_OVERHEAD = 2048 + oneListSize - ELEMENT_OVERHEAD;
    }

    /**
     * Constructs an instance of a remote invalidator
     * @param mqttService the mqtt service to be used for remote invalidation
     * @param topic the mqtt topic 
     */
    public RemoteInvalidator(IMqttService mqttService, String topic) {
        // Construction fails unless a broker is available, so every instance can publish.
        Assert.isTrue(mqttService.isBrokerAvailable(), 
        		"RemoteInvalidator for topic " + topic + " is created while the app is not in the cluster");
        this.mqttService = mqttService;
        this.topic = topic;
    }
    
    public static void invalidateStart() {
        invalidators.set(new HashSet<RemoteInvalidator>());
    }
    
    /**
     * Sends one batch per invalidator touched on this thread, then closes the batch. Calling it
     * without invalidateStart does nothing.
     */
    public static void invalidateEnd() {
        HashSet<RemoteInvalidator> set = invalidators.get();
        if (set != null) {
            /* Iterate over all invalidators */
            for (RemoteInvalidator invalidator : set) {
                invalidator.sendMessages();
            }
            invalidators.set(null);
        }
    }
    
    /**
     * This method is called to enqueue a "key" to remove from cache
     * @param key
     */
    public void invalidate( K key) {
        
        // Outside a start/end batch the key is still queued, but nothing on this thread will send
        // it until a batch includes this invalidator.
        HashSet<RemoteInvalidator> invalidatorSet = invalidators.get();
        if (invalidatorSet != null) {
            /* Add this invalidator to the set of invalidators, this will make sure
             * messages are sent on a per-invalidator basis */
            invalidatorSet.add(this);
        }
        
        /* Batch all keys together for each invalidator */
        HashSet<K> keySet = keys.get();
        if (keySet == null) {
            keySet = new HashSet<K>();
            keys.set(keySet);
        }
        keySet.add(key);
    }
    
    private void sendMessages() {
        HashSet<K> keySet = keys.get();
        // The finally block drops the thread's keys even if sending throws, so a failed batch is
        // not resent with the next one.
        try {
            serializeAndSendKeys(keySet);
        }
        finally {
            keySet.clear();
            keys.set(null);
        }
    }
    
    /**
     * Set the cache that is invalidated on remote messages and subscribe to the topic
     * @param cache
     */
    public void setCache(ITransactionalCache cache) {
		this.cache = cache;
		try {
			// Messages from this node are not delivered back to it, so its own cache is
			// invalidated only by local code.
			mqttService.subscribeTopicWithQoS(topic, new IMqttCallback() {
	
				@Override
				public boolean shouldGetOwnMessages() {
					return false;  // don't flood ourselves with invalidate messages
				}
	
				@Override
				public void receiveMessage(String topic, byte[] message) {
					try {
						// Null keys are skipped. A TeamRepositoryException from the cache is
						// ignored, so one failed invalidation leaves the rest of the message
						// unprocessed.
						Set<K> allKeys = deserializeKeys(message);
						for (K key : allKeys) {
							if (key != null)
								RemoteInvalidator.this.cache.invalidate(key);
						}
					} catch (TeamRepositoryException e) {
						// ignore
					}
				}
	
				@Override
				public void receiveResetMessage(String topic) {
					//drop all cached data on a full reset from another node
					try {
						// A reset from another node clears the whole local cache, not individual
						// keys.
						RemoteInvalidator.this.cache.invalidateAll();
					} catch (TeamRepositoryException e) {
						// ignore
					}
				}
				
			}, getQoSLevel());
		} catch (IOException e) {
			logger.error("Failed to subscribe to invalidate topic. Topic='{0}'. Error={1}", 
					new Object[]{topic, e.getMessage()});
		}
    }
    
    protected int getQoSLevel() {
    	return 1;
    }
    
    /**
     * Subclasses must implement this method to convert a key into the bytes sent in a message.
     * @param key The key to send.
     * @return The key converted into message bytes.
     */
    protected abstract byte[] toMessage(K key);
    
    /**
     * Subclasses must implement this method to convert the bytes received in a message back into a key.
     * @param message The key that was received in a message.
     * @return The message converted back into a key.
     */
    protected abstract K toKey(byte[] message);
    
    /**
     * Unsubscribe from the RemoteInvalidator topic so this server stops listening to remote cache invalidation requests.
     */
    public void unsubscribe() {
	try {
		mqttService.unsubscribeTopic(topic);
	} catch (IOException e) {
		// ignore
	}
    }

    /* Serializes multiple keys into one or more messages and sends them */
    private void serializeAndSendKeys(Set<K> keySet) {
       	// Keys are packed into messages below the broker's maximum size. Each key adds its length
       	// plus ELEMENT_OVERHEAD, and the running size starts at DEFAULT_OVERHEAD.
       	ArrayList<byte[]> keysToSend = new ArrayList<byte[]>(1);
    	ArrayList<byte[]> chunksToSend = delayedPublish ? new ArrayList<byte[]>(1) : null;
    	long messageSize = DEFAULT_OVERHEAD;
		long msgSizeInBytes = getMaxMessageSizeInBytes();
		if (keySet != null) {
	
			for (K key : keySet) {
				final byte[] result = toMessage(key);
				if (result != null) {
					// The batch is flushed before this key would reach the limit. A single key
					// larger than the limit is still sent alone, because flushing an empty list is
					// a no-op.
					if (messageSize+ELEMENT_OVERHEAD+result.length >= msgSizeInBytes)
					{
						serializeAndPublish(keysToSend, chunksToSend);
						messageSize = DEFAULT_OVERHEAD;
					}
					keysToSend.add(result);
					messageSize += result.length + ELEMENT_OVERHEAD;
				}
			}
		}
		// Sends whatever is left. An empty or null key set sends nothing.
		serializeAndPublish(keysToSend, chunksToSend);
		commit(chunksToSend);
    }
    
    /*
     * Commit all the chunks to send 
     */
    private void commit(ArrayList<byte[]> chunksToSend)
    {
    	if (chunksToSend != null)
    	{
    		for (byte[] messageBytes : chunksToSend)
    		{
    			doSend(messageBytes);
    		}
    		chunksToSend.clear();
    	}
    }
    
    /*
     * Get the maximum message size allowed for a cluster
     */
    private long getMaxMessageSizeInBytes()
    {
    	return mqttService.getMaxMessageSizeInBytes();
    }

    /* Serializes multiple keys into a single message and sends it,
     * or queues it when publishing is delayed */
    private void serializeAndPublish(ArrayList<byte[]> list, ArrayList<byte[]> chunksToSend) {
    	if (list.isEmpty()) return;
    	byte[] messageBytes = SerializationUtils.serialize(list);
    	if (delayedPublish)
    	{
    		chunksToSend.add(messageBytes);
    	}
    	else
    	{
    		doSend(messageBytes);
    		// Clearing after the send lets the caller keep using the same list for the next chunk.
    		list.clear();
    	}
    }
    
    private void doSend(byte[] messageBytes)
    {
        try {
			// Publishes at QoS 1 regardless of getQoSLevel, which only sets the subscription QoS.
			// A failed publish is logged and dropped, with no retry.
			mqttService.publishMessageWithQoS(topic, messageBytes, null, 1);
        } catch (IOException e) {
        	logger.error("Failed to publish invalidate message. Topic='{0}'. Payload size={1}. Error={2}", 
        			new Object[]{topic, Integer.valueOf(messageBytes.length), e.getMessage()});
        	}
    }
    
    /* Deserializes the mqtt message payload to get individual keys */
    private Set<K> deserializeKeys(byte[] input) {
    	if (input == null) {
    		@SuppressWarnings("unchecked") // empty set is immutable and is well-typed
			Set<K> empty = Collections.EMPTY_SET;
    		return empty;
    	}
    	// The cast holds because readKeyList resolves only ArrayList and byte[] classes.
    	final ArrayList<byte[]> list = (ArrayList<byte[]>) readKeyList(input);
    	HashSet<K> keySet = new HashSet<K>(1);
    	if (list != null) {
    		for (byte[] resultBytes : list) {
    			K key = toKey(resultBytes);
    			if (key != null)
    				keySet.add(key);
    		}
    		list.clear();
    	}
    	return keySet;
    }

    /* Reads a message payload that may only contain a list of byte arrays */
    private static Object readKeyList(byte[] input) {
    	ObjectInputStream in = null;
    	try {
    		in = new ObjectInputStream(new ByteArrayInputStream(input)) {
    			@Override
    			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
    				String name = desc.getName();
    				// Any other class in the stream, including proxy classes, stops
    				// deserialization with InvalidClassException. The caller sees it as a
    				// SerializationException.
    				if (!ArrayList.class.getName().equals(name) && !byte[].class.getName().equals(name)) {
    					throw new InvalidClassException(name, "Unexpected class in invalidation message");
    				}
    				return super.resolveClass(desc);
    			}

    			@Override
    			protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
    				throw new InvalidClassException("Unexpected proxy class in invalidation message");
    			}
    		};
    		return in.readObject();
    	} catch (ClassNotFoundException e) {
    		throw new SerializationException(e);
    	} catch (IOException e) {
    		throw new SerializationException(e);
    	} finally {
    		if (in != null) {
    			try {
    				in.close();
    			} catch (IOException e) {
    				// ignore
    			}
    		}
    	}
    }
}
