/*
 * Static helpers for the OSLC service layer. They map a Java Locale onto a client locale tag,
 * check a test-result state URI against the known execution states, turn a custom attribute value
 * into JSON, pick a log level from a status code, and write an OSLC error document.
 * writeErrorResponseContent ties several of these together: it localizes the message, sets the
 * client locale through getSupportedLocale, may add a more-info link, wraps the error in an RDF
 * element and hands it to marshal for JAXB output.
 */
package com.ibm.rqm.oslc.internal.util;

import com.ibm.rational.test.lm.logging.ILogger;
import com.ibm.rational.test.lm.logging.RlmLogger;
import com.ibm.rqm.common.service.util.LogUtils;
import com.ibm.rqm.execution.common.service.IExecutionResultStateService;
import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.oslc.IOslcConstants;
import com.ibm.rqm.oslc.service.OslcNamespacePrefixMapper;
import com.ibm.rqm.oslc.xml.OslcJAXBContext;
import com.ibm.rqm.oslc.xml.oslc.ExtendedError;
import com.ibm.rqm.oslc.xml.oslc.ExtendedErrorLC;
import com.ibm.rqm.oslc.xml.oslc.MoreInfo;
import com.ibm.rqm.oslc.xml.oslc.ObjectFactory;
import com.ibm.rqm.oslc.xml.rdf.RDF;
import com.ibm.rqm.planning.common.ICustomAttribute;
import com.ibm.rqm.planning.common.model.CustomAttributeType;
import com.ibm.team.jfs.app.discovery.utils.RootServicesUtil;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.json.JSONObject;

import java.io.IOException;
import java.io.Writer;
import java.util.Locale;
import java.util.regex.Matcher;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.eclipse.osgi.util.NLS;

public final class OslcUtils {
	private static String[] SUPPORTED_LANG = { "en", "de", "es", "fr", "it", "ja", "ko", "pt", "tr", "zh", "cs", "hu", "pl", "ru" };
	private static String[] SUPPORTED_COUNTRIES = {"en-us", "pt-br", "zh-hk", "zh-tw", "en-zz"};

    /**
     * Builds a lowercase "language-country" tag and matches it by prefix, first against the
     * languages and then against the language-country pairs. Brazilian Portuguese gives "pt-br"
     * and returns it whole. "de-de" has no pair, so only "de" comes back. "en-gb" drops to "en"
     * and becomes "en-us". "nl-nl" matches no language and gets the default. A locale with no
     * country yields "xx-", which only the language step can match.
     */
    public static String getSupportedLocale(Locale currLocale) {
        
        String localeString = currLocale.getLanguage().toLowerCase( Locale.ROOT );
        localeString = localeString + "-";
        localeString = localeString + currLocale.getCountry().toLowerCase( Locale.ROOT );

        // does one of the supported languages closely match the locale
        for ( int i = 0, l = SUPPORTED_LANG.length; i < l; i++ ) {
            // indexOf == 0 is a starts-with test, so "zh-cn" passes here on "zh" even though only
            // "zh-hk" and "zh-tw" pass the pair check below; it then comes back as plain "zh".
            if ( localeString.indexOf(SUPPORTED_LANG[i]) == 0 ) {
                
                // does one of the supported countries closely match the locale
                for ( int j = 0, m = SUPPORTED_COUNTRIES.length; j < m; j++ ) {
                    if ( localeString.indexOf(SUPPORTED_COUNTRIES[j]) == 0 )
                        return localeString;
                }
                
                // Without a pair match the result is cut to the two language letters, and English
                // and Portuguese alone are given their default country.
                String language = localeString.substring(0, 2);
                
                if ( language.equals("en") ) {
            		language = "en-us";
                } else if ( language.equals("pt") ) {
            		language = "pt-br";
                }
                
                return language;
            }
        }
        
        // return the default
        return "en-us";
    }

    /**
     * Returns the text after "#" only when three things hold: the URI starts with the fixed
     * result-state namespace, it splits into exactly two parts, and that text names a known
     * default execution state. Null input, a second "#" or an empty fragment gives null; split
     * drops the trailing empty string, leaving one part.
     */
    public static String resolveTestResultStateId(String uri) {
    	String stateId = null;
    	
    	if (uri != null && uri.startsWith("http://galbenia.net/ns/qm/rqm#")) {

    		String [] parts = uri.split("#");
    		
    		if (parts.length == 2 && IExecutionResultStateService.DefaultExecutionState.getStateById(parts[1]) != null) {
    			stateId = parts[1];
    		}
    	}
    	
    	return stateId;
	}
    
    /**
     * Timestamp values arrive as date strings and are replaced by the parsed date's getTime()
     * value in decimal. The JSON always holds the attribute's UUID plus either that number or, for
     * every other type, the raw value.
     */
    public static JSONObject attributeToJSON(ICustomAttribute attribute, String attributeType, String value) {
    	
		if (CustomAttributeType.TIMESTAMP_LITERAL.getName().equals(attributeType)) {
			value = Long.toString(Util.parseDate(value).getTime());
		}
    	
    	JSONObject obj = new JSONObject();
        obj.put("attributeId", attribute.getItemId().getUuidValue());
        obj.put("attributeValue", value);
        
        return obj;
    }
    
    /**
     * Codes below 500 are logged at info level and 500 and above at error level; the throwable and
     * message arguments pass through unchanged.
     */
    public static void logMessage( final int assignedReturnCode, final Throwable e, final String msgBundleEntryName, Object... args ) {
    	if (assignedReturnCode < 500 ) {
    		LogUtils.info( "com.ibm.rqm.oslc.service", e, msgBundleEntryName, args );
    	}
    	else {
    		LogUtils.error( "com.ibm.rqm.oslc.service", e, msgBundleEntryName, args );    		
    	}
    }
    
    /**
     * Builds an OSLC Error with the localized message, the status code and the client locale from
     * getSupportedLocale, then writes it to outwriter inside an RDF element. When xslForHtmlView
     * is set, an XML declaration and a stylesheet instruction are written first. marshal then runs
     * in fragment mode, so no second declaration follows.
     */
    public static void writeErrorResponseContent(final String sourceUrl, final boolean xslForHtmlView, final int statusCode, final String repositoryUrl, final Locale currentLocale, final Writer outwriter, final Throwable t, final String msg, Object... args)
            throws IOException {
        try {
        	final ObjectFactory objectFactory = new ObjectFactory();
        	final com.ibm.rqm.oslc.xml.rdf.ObjectFactory rdfObjectFactory = new com.ibm.rqm.oslc.xml.rdf.ObjectFactory();
        	final ILogger logger = RlmLogger.getLogger("com.ibm.rqm.oslc.service");
        	
            final String message = logger.getMessage( msg, currentLocale, args );
        	
            final com.ibm.rqm.oslc.xml.oslc.Error error = objectFactory.createError();
            error.setAbout(sourceUrl);
            error.setStatusCode(statusCode);
            error.setClientLocale(getSupportedLocale(currentLocale));
            error.setMessage(message);
            
            // Only messages matching the catalog ID pattern can get a more-info link, and group(1)
            // of the match names the topic page. The info center root comes from the repository's
            // rootservices document; if that root is null, the error goes out without the link.
            Matcher matcher = IOslcConstants.CALM_MESSAGE_CATALOG_ID_PATTERN.matcher(message);
            if (matcher.matches()) {
            	// split("/$")[0] removes a single trailing slash, so a repository URL ending in
            	// "/" still puts exactly one slash before "rootservices".
            	String rootServicesUrl = NLS.bind("{0}/rootservices", repositoryUrl.trim().split("/$")[0]);

            	RootServicesUtil rootServices = RootServicesUtil.instance(rootServicesUrl);            	
            	String infocenterBaseUrl = rootServices.getInfoCenterRoot();
            	
            	if (infocenterBaseUrl != null) {
                	MoreInfo moreInfo = objectFactory.createMoreInfo();
                	moreInfo.setResource(NLS.bind("{0}/topic/com.ibm.messages.CLMic/{1}.html", infocenterBaseUrl.trim().split("/$")[0], matcher.group(1)));
                	
                	ExtendedError extendedError = objectFactory.createExtendedError();
                	extendedError.setMoreInfo(moreInfo);
                	
                	// a missing message is returned containing its own key
                	String useractionMsg = msg.concat(".").concat("useraction");
                	// The ".useraction" key is looked up without a locale. When real text comes
                	// back rather than text echoing the key, rel is set to "alternate".
                	if (!logger.getMessage(useractionMsg).contains(useractionMsg)) {
                    	extendedError.setRel("alternate");                		
                	}
                	            	
                	ExtendedErrorLC elc = objectFactory.createExtendedErrorLC();
                	elc.setExtendedError(extendedError);

                	error.setExtendedError(elc);
            	}
            }
            
            final RDF rdf = rdfObjectFactory.createRDF();
            rdf.getTypedNode().add(objectFactory.createError(error));
            
            if (xslForHtmlView) {
            	outwriter.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n");
            	outwriter.write("<?xml-stylesheet type=\"text/xsl\" href=\"");
            	outwriter.write(repositoryUrl);
            	// The href is repositoryUrl with the path appended directly, so here the URL needs
            	// to end in "/" for the stylesheet link to resolve.
            	outwriter.write("web/com.ibm.rqm.oslc.web/ui/internal/style/ErrorStyle.xsl\"?>\n");
                marshal(rdf, outwriter, Boolean.TRUE);
            }
            else {
                marshal(rdf, outwriter, Boolean.FALSE);
            }
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new IOException(e.getLocalizedMessage());
        }
    }
    
    /**
     * Creates a new marshaller from the shared JAXB context on each call, and the prefix mapper
     * fixes which namespace prefixes appear. A true fragment flag suppresses the XML declaration.
     * JAXB failures are rethrown as TeamRepositoryException with the cause kept.
     */
    public static void marshal(final Object jaxbObject, final Writer writer, final Boolean fragment) throws TeamRepositoryException, IOException {
        try {
            final Marshaller marshaller = OslcJAXBContext.getInstance().createMarshaller();
            marshaller.setProperty("com.sun.xml.internal.bind.namespacePrefixMapper", new OslcNamespacePrefixMapper());
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT,Boolean.TRUE);
            marshaller.setProperty(Marshaller.JAXB_FRAGMENT, fragment);
            marshaller.marshal(jaxbObject, writer);
        } catch (JAXBException je) {
            throw new TeamRepositoryException(je);
        }
    }
    
}
