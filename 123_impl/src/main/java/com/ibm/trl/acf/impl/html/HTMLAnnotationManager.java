package com.ibm.trl.acf.impl.html;

import com.ibm.trl.acf.impl.util.Base64Table;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**<p>
 * This manager is responsible for generating and validating annotations of content.
 * Annotations are regenerated after every specified interval; the previous pair
 * stays valid for one more interval.
 * </p><p>
 * Every annotation consists of a prefix specific for every filter and a random
 * number. To map annotations to individual filters, a prefix for each filter 
 * is specified. The annotations are kept in an HTMLAnnotationCache.
 * If no cache exists for the requested parameters, a new entry is added to the map. 
 * The prefix, expiration and length are used as key of this map and HTMLAnnotationCache 
 * is used as value of this map.</p>
 */
public class HTMLAnnotationManager {

	private static final String CLS = HTMLAnnotationManager.class.getName();
    private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");

	private static final String DEFUALT_PREFIX = "default";
    private static final SecureRandom RANDOM_GENERATOR;
    private static final Map ANNOTATION_CACHE_MAP;
    private static int defaultRandomNumberLength = 20;
    private static int defaultRandomNumberExpiration = 86400;
    
    static {
        SecureRandom randomGenerator;
        try {
            randomGenerator = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            logger.logp(Level.SEVERE, CLS, "static",
                        "exception.in.initializing.securerandom", e);
            randomGenerator = null;
        }
        RANDOM_GENERATOR = randomGenerator;
        // The map is a plain HashMap; every method that reads or writes it, or the caches it
        // holds, is synchronized on this class.
        ANNOTATION_CACHE_MAP = new HashMap();
    }
    
    // prevent clients from instantiating this class
    private HTMLAnnotationManager(){
    }
    
    public static void setDefaultRandomNumberLength(int length){
        //check that inputed length is not negative or 0.
        if(length<=0){
            // Length and expiration share this exception type for a non-positive value; callers
            // see an index exception even though no array is touched.
            throw new ArrayIndexOutOfBoundsException(length);
        }
        defaultRandomNumberLength = length;
    }
    
    public static void setDefaultRandomNumberExpiration(int expiration){
        //check that inputed expiration is not negative or 0.
        if(expiration<=0){
            // Expiration is in seconds here and is multiplied by 1000 when a cache is built, so it
            // must stay at or below 2147483 to avoid int overflow in milliseconds.
            throw new ArrayIndexOutOfBoundsException(expiration);
        }
        defaultRandomNumberExpiration = expiration;
    }
    
    //get the default start annotation from default prefix and can be used in one transcoding session
    public static String getStartAnnotation(){
        return getStartAnnotation(DEFUALT_PREFIX, defaultRandomNumberExpiration, defaultRandomNumberLength);
    }
    
    //get the default start annotation with specified expiration time and length of random number sets and can be used in one transcoding session
    public static String getStartAnnotation(int expiration, int length){
        return getStartAnnotation(DEFUALT_PREFIX, expiration, length);
    }
    
    //get the start annotation for the specified prefix and can be used in one transcoding session
    public static String getStartAnnotation(String prefix){
        return getStartAnnotation(prefix, defaultRandomNumberExpiration, defaultRandomNumberLength);
    }
    
    //get the start annotation for the specified prefix, expiration time and length and can be used in one transcoding session
    public static synchronized String getStartAnnotation(String prefix, int expiration, int length){
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLS, "getStartAnnotation", new Object[] {new Integer(expiration), new Integer(length)});
        }
        // The key joins prefix, expiration and length, so "filter", 60, 20 becomes "filter_60_20";
        // any change in one of the three gives a separate cache with its own random value. A null
        // prefix makes this constructor throw.
        StringBuffer buf = new StringBuffer(prefix);
        buf.append("_").append(expiration).append("_").append(length);
        String key = buf.toString();
        HTMLAnnotationCache cache = null;
        //the cache contains annotation under current [prefix, expiration, length], get annotation from it.
        if(ANNOTATION_CACHE_MAP.containsKey(key)){
        	cache = (HTMLAnnotationCache) ANNOTATION_CACHE_MAP.get(key);
        }
        else{//initialize new annotation under current condition and add to cache.
        	// The map only grows: entries are never removed, so every distinct key keeps its cache
        	// for the life of the class.
        	cache = new HTMLAnnotationCache(prefix, length, System.currentTimeMillis(), expiration);
        	ANNOTATION_CACHE_MAP.put(key, cache);
        }
        String annotation = cache.getStartAnnotation();
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLS, "getStartAnnotation", annotation);
        }
        return annotation;
    }
    
    //check if the input start annotation is in cache
    public static synchronized String isValidStartAnnotation(String startAnnotation){
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLS, "isValidStartAnnotation", new Object[] {startAnnotation});
        }
        String ret = null;
        //iterate all the annotation cache map entries, check if there is a match.
        Iterator iterator = ANNOTATION_CACHE_MAP.keySet().iterator();
        while(iterator.hasNext()){
        	// Each check calls updateAnnotation, so a lookup can also rotate the values of every
        	// cache it visits.
        	HTMLAnnotationCache cache = (HTMLAnnotationCache) ANNOTATION_CACHE_MAP.get(iterator.next());
        	if(cache.isValidStartAnnotation(startAnnotation)){
        		//If the cache contains input start annotation, return the prefix
        		ret = cache.prefix;
        		break;
        	}
        }
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLS, "isValidStartAnnotation", ret);
        }
        return ret;
    }
    
  //get the default end annotation and can be used in one transcoding session
    public static String getEndAnnotation(){
        return getEndAnnotation(DEFUALT_PREFIX, defaultRandomNumberExpiration, defaultRandomNumberLength);
    }
    
    //get the default end annotation with specified expiration time and length of random number sets and can be used in one transcoding session
    public static String getEndAnnotation(int expiration, int length){
        return getEndAnnotation(DEFUALT_PREFIX, expiration, length);
    }
    
    //get the end annotation for the specified prefix and can be used in one transcoding session
    public static String getEndAnnotation(String prefix){
        return getEndAnnotation(prefix, defaultRandomNumberExpiration, defaultRandomNumberLength);
    }
    
    //get the end annotation for the specified prefix, expiration time and length and can be used in one transcoding session
    public static synchronized String getEndAnnotation(String prefix, int expiration, int length){
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLS, "getEndAnnotation", new Object[] {new Integer(expiration), new Integer(length)});
        }
        StringBuffer buf = new StringBuffer(prefix);
        buf.append("_").append(expiration).append("_").append(length);
        String key = buf.toString();
        HTMLAnnotationCache cache = null;
        //the cache contains annotation under current [prefix, expiration, length], get annotation from it.
        if(ANNOTATION_CACHE_MAP.containsKey(key)){
        	cache = (HTMLAnnotationCache) ANNOTATION_CACHE_MAP.get(key);
        }
        else{//initialize new annotation under current condition and add to cache.
        	cache = new HTMLAnnotationCache(prefix, length, System.currentTimeMillis(), expiration);
        	ANNOTATION_CACHE_MAP.put(key, cache);
        }
        String annotation = cache.getEndAnnotation();
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLS, "getEndAnnotation", annotation);
        }
        return annotation;
    }
    
    //check if the forward pair is valid, in cache.
    public static synchronized String isValidEndAnnotation(String startAnnotation, String endAnnotation){
        if(logger.isLoggable(Level.FINER)){
            logger.entering(CLS, "isValidEndAnnotation", new Object[] {startAnnotation, endAnnotation});
        }
        String ret = null;
        //iterate all the annotation cache map entries, check if there is a match.
        Iterator iterator = ANNOTATION_CACHE_MAP.keySet().iterator();
        while(iterator.hasNext()){
        	HTMLAnnotationCache cache = (HTMLAnnotationCache) ANNOTATION_CACHE_MAP.get(iterator.next());
        	if(cache.isValidEndAnnotation(startAnnotation, endAnnotation)){
        		//If the cache contains input end annotation, return the prefix
        		ret = cache.prefix;
        		break;
        	}
        }
        if(logger.isLoggable(Level.FINER)){
            logger.exiting(CLS, "isValidEndAnnotation", ret);
        }
        return ret;
    }
    
    //check if a certain attribute value is annotation.
    //the annotation begins with "_start_", or "_end_".
    public static boolean isAnnotation(String annotation){
    	if(logger.isLoggable(Level.FINER)){
            logger.entering(CLS, "isAnnotation", new Object[] {annotation});
        }
    	boolean ret = HTMLAnnotationCache.isAnnotation(annotation);
        if(logger.isLoggable(Level.FINER)){
            // This exit record carries the name isValidStartAnnotation, so traces of isAnnotation
            // show up under that name.
            logger.exiting(CLS, "isValidStartAnnotation", new Boolean(ret));
        }
        return ret;
    }
    
    /**
     * <p>
     * Holds the random number based annotations for one prefix, expiration
     * and length combination.
     *
     */
    private static class HTMLAnnotationCache{
    	
        private static final String CLS = HTMLAnnotationCache.class.getName();
        private static final Logger logger = Logger.getLogger(CLS, "com.ibm.trl.acf.impl.resources.acf");
        private static final String PREFIX_START_ANNOTATION = "_start_";
        private static final String PREFIX_END_ANNOTATION ="_end_";
        //prefix of filter
        private final String prefix;
        //length of random bytes
        private final int length;
        //expiration in milliseconds
        private final int expiration;
        //starting time for the annotation under the prefix,length pair. 
        //1. initialize: long System.currentTime(); 2.The start time is updated in updateAnnotation()
        private long start;
        /**
         * The current start and end annotations wrapped as HTML comments.
         */
        private final String[] comments = new String[2];
        /**
         * The current start and end annotations at 0 and 1, the previous ones at 2 and 3.
         */
        private final String[] annotations = new String[4];
        
        /**
         * the constructor used in cache map.
         */
        private HTMLAnnotationCache(String prefix, int length, long current, int expiration){
            if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "Constructor", new Object[] {new Integer(length),
                    new Long(current), new Integer(expiration)});
            }
            this.prefix = prefix;
            this.length = length;
            this.start = current;
            this.expiration = expiration * 1000;
            initializeAnnotation();
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "Constructor");
            }
        }
    
        /**
         * Returns the latest started annotation
         */
        private final String getStartAnnotation(){
            if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "getStartAnnotation");
            }
            updateAnnotation();
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "getStartAnnotation", annotations[0]);
            }
            // The HTML comment form is returned, while the validity checks compare against the
            // bare forms in annotations.
            return comments[0];
        }
        
        /**
         * checks if the start annotation is valid.
         */
        private final boolean isValidStartAnnotation(String startAnnotation){
        	if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "isValidStartAnnotation", new Object[] {startAnnotation});
            }
        	updateAnnotation();
        	boolean ret =false;
            // Both the current and the previous start value are accepted, so content marked just
            // before a rotation still validates for one more interval.
            if(annotations[0].equals(startAnnotation) || annotations[2].equals(startAnnotation)){
                ret = true;
            }
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "isValidStartAnnotation", new Boolean(ret));
            }
            return ret;
        }
    
        /**
         * Returns the latest started end annotation string
         */
        private final String getEndAnnotation(){
            if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "getEndAnnotation");
            }
            updateAnnotation();
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "getEndAnnotation", annotations[1]);
            }
            return comments[1];
        }
        
        /**
         * checks if the pair of start/end annotations is valid.
         */
        private final boolean isValidEndAnnotation(String startAnnotation, String endAnnotation){
        	if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "isValidEndAnnotation", new Object[] {startAnnotation, endAnnotation});
            }
        	updateAnnotation();
        	boolean ret =false;
        	if(startAnnotation.startsWith(new StringBuffer().append(prefix).append("_").toString()) 
        			&& (annotations[1].equals(endAnnotation)|| annotations[3].equals(endAnnotation))){
                ret = true;
            }
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "isValidEndAnnotation", new Boolean(ret));
            }
            return ret;
        }
        
        /**
         * initialize the start,2 end annotations
         */
        private final void initializeAnnotation(){
            if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "initializeAnnotation");
            }
            byte[] bytes = new byte[length];
            //fill with random bytes
            RANDOM_GENERATOR.nextBytes(bytes);
            // With the default length of 20, the 20 random bytes give 28 Base64 characters after
            // the prefix.
            String randomNumber = new String(Base64Table.encode(bytes, 0, length));
            // At first the previous slots copy the current ones, so the two checks agree until the
            // first rotation.
            annotations[0] = annotations[2] = new StringBuffer().append(prefix).append(PREFIX_START_ANNOTATION).append(
        	randomNumber).toString();
            annotations[1] = annotations[3]= new StringBuffer().append(prefix).append(PREFIX_END_ANNOTATION).append(
            	randomNumber).toString();
            comments[0] = new StringBuffer().append("<!--").append(annotations[0]).append("-->").toString();
            comments[1] = new StringBuffer().append("<!--").append(annotations[1]).append("-->").toString();
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "initializeAnnotation");
            }
        }
        
        /**
         * update the start,2 end annotations if they are expired.
         */
        private final void updateAnnotation(){
        	if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "updateAnnotation");
            }
        	long current = System.currentTimeMillis();
        	//The elapsed time is larger than expiration, update annotations.
        	if(current > start + expiration){ 		
        		//the 2,3 items are expired as well, it is time to reinitialize annotation.
        		if(current > start + expiration*2){
        			start = current;
        			initializeAnnotation();
                }else{
                //  The 2,3 are not expired.
    	    		start = current;
                    // Start is reset to the call time rather than advanced by one interval, so
                    // intervals stretch when no calls arrive.
                    byte[] bytes = new byte[length];
                    //fill with random bytes
                    RANDOM_GENERATOR.nextBytes(bytes);
                    //move the previous start,end annotation to the last two.
                    annotations[2] = annotations[0];
                    annotations[3] = annotations[1];
                    String randomNumber = new String(Base64Table.encode(bytes, 0, length));
                    annotations[0] = new StringBuffer().append(prefix).append(PREFIX_START_ANNOTATION).append(
                	randomNumber).toString();
                    annotations[1] = new StringBuffer().append(prefix).append(PREFIX_END_ANNOTATION).append(
                    	randomNumber).toString();
                    comments[0] = new StringBuffer().append("<!--").append(annotations[0]).append("-->").toString();
                    comments[1] = new StringBuffer().append("<!--").append(annotations[1]).append("-->").toString();
                    if(logger.isLoggable(Level.FINEST)){
                        logger.logp(Level.FINEST, CLS, "updateAnnotation", "Annotations are updated since old ones are expired.");
                    }
                }
            }
            if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "updateAnnotation");
            }
        }
        
        //check if a certain attribute value is annotation.
        //the annotation begins with "_start_", or "_end_".
        private static final boolean isAnnotation(String annotation){
        	if(logger.isLoggable(Level.FINER)){
                logger.entering(CLS, "isAnnotation", new Object[] {annotation});
            }
        	boolean ret = annotation.startsWith(PREFIX_START_ANNOTATION)|| annotation.startsWith(PREFIX_END_ANNOTATION);
        	if(logger.isLoggable(Level.FINER)){
                logger.exiting(CLS, "isAnnotation", new Boolean(ret));
            }
        	return ret;
        }
    }
}
