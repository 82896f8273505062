/*
 * Serves link HTTP methods by building request commands. A GET whose path ends in /links is a link
 * query. Its source, target, sourceOrTarget, linkType and baseline parameters are URL-decoded and
 * passed with a LinksQueryBuilder to LinkQueryRequest. Any other GET fetches the link, buffers the
 * response, adds system properties when asked, and normalises the RDF/XML. POST and PUT
 * denormalise attributes before the link command runs; HEAD and DELETE each call a single command
 * directly.
 */
package com.ibm.rdm.fronting.server.rrs.links.internal;

import com.hp.hpl.jena.vocabulary.DC;
import com.hp.hpl.jena.vocabulary.DCTerms;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.util.IModelConv;
import com.ibm.rdm.fronting.server.common.util.RdfXmlConv;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.InternalDomainServiceBase;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
import com.ibm.rdm.fronting.server.core.internal.request.IPermissions;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSCommandComposite;
import com.ibm.rdm.fronting.server.core.internal.request.RRSGetRequest;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHeadRequest;
import com.ibm.rdm.fronting.server.core.request.UpdateResponseWithSysPropsCommand;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.request.bufferedContent.BufferHttpResponseCommand;
import com.ibm.rdm.fronting.server.core.request.normaliser.rdfxml.RdfXmlUriResponseNormaliserCommand;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.requirements.internal.AttributeDenormilizerCommand;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

@SuppressWarnings("restriction")
public class LinksService20Internal extends InternalDomainServiceBase implements IPermissions
{
   private static Log   logger                     = LogFactory.getLog(LinksService20Internal.class);
   
   public static final String LINK_DETAIL_FRAGMENT = "details";
   public static final String FRONTING_LINKS_FRAGMENT = "/links";

   public static final String EMPTY_ABOUT_URL = "";

   @Override
   public void doGetInternal(IInternalHttpServiceExecutionContext context) throws Exception
   {
	   String requestURIString = RequestUtils.getRequestURI(context.getRequest());
       URI requestURI = new URI(requestURIString);

       // if this is query request
       if (requestURI.getPath().endsWith(FRONTING_LINKS_FRAGMENT))
       {
    	   // The query string is split by hand from the raw request URI, and each value is decoded
    	   // afterwards by getUrlParameterValue.
    	   Map<String, String> queryParams = buildQueryParamsMap(requestURIString);
    	   String source = getUrlParameterValue(queryParams, LinkServiceRequestParameters.SOURCE);
           String target = getUrlParameterValue(queryParams, LinkServiceRequestParameters.TARGET);
           String sourceOrTarget = getUrlParameterValue(queryParams, LinkServiceRequestParameters.SOURCE_OR_TARGET);
           String linkType = getUrlParameterValue(queryParams, LinkServiceRequestParameters.LINK_TYPE);
           String baselineUrl = getUrlParameterValue(queryParams, LinkServiceRequestParameters.BASELINE);
           
           if (source == null && target == null && sourceOrTarget == null)
           {
               // A query with none of the three end parameters is only logged; the request is
               // still passed on.
               logger.warn("/links query requested without source, target or sourceOrTarget parameters!");
           }

           // create & call query command
           LinkQueryRequest.create(context, this, new LinksQueryBuilder(), source, target, sourceOrTarget, linkType, baselineUrl).call();
       }
       // if this is link resource request
       else  
       {
           // create & call link get command
           List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();
           // The commands go to the composite in this order: fetch, buffer, system properties
           // (only with the details parameter), then normalisation.
           commands.add(RRSGetRequest.create(context, this));
           commands.add(BufferHttpResponseCommand.create(context, this));
           if (shouldAddSystemProperties(context)){
        	   commands.add(UpdateResponseWithSysPropsCommand.create(context, buildRequiredSysPropertiesMap()));
           }
           commands.add(this.buildResponseNormaliser(context));
           RRSCommandComposite linkGet = new RRSCommandComposite(context, commands);

           // The composite is handed to the command-runner service rather than called directly,
           // unlike HEAD and DELETE.
           ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
           commandRunner.runCommand(linkGet);
       }
   }

   @Override
   public void doHeadInternal(IInternalHttpServiceExecutionContext context) throws Exception
   {
       // create & call link head command
       RRSHeadRequest.create(context, this).call();
   }

   @Override
   public void doPostInternal(IInternalHttpServiceExecutionContext context) throws Exception
   {
       List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();
       // Attribute denormalisation is listed before the link command, as in doPutInternal.
       commands.add(AttributeDenormilizerCommand.create(context, true));
       commands.add(LinkPostRequest.create(context, this));
       RRSCommandComposite linkPOST = new RRSCommandComposite(context, commands);

       ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
       commandRunner.runCommand(linkPOST);
   }

   @Override
   public void doPutInternal(IInternalHttpServiceExecutionContext context) throws Exception
   {
	   List<IRRSServiceCommand> commands = new ArrayList<IRRSServiceCommand>();
       commands.add(AttributeDenormilizerCommand.create(context, true));
       commands.add(LinkPutRequest.create(context, this));
       RRSCommandComposite linkPUT = new RRSCommandComposite(context, commands);

       ICommandRunnerService commandRunner = context.getService(ICommandRunnerService.class);
       commandRunner.runCommand(linkPUT);
   }

   @Override
   public void doDeleteInternal(IInternalHttpServiceExecutionContext context) throws Exception
   {
      // create & call link delete command
      LinkDeleteRequest.create(context, this).call();

   }

   @Override
   protected RRCConstants.Service getServiceInfo(String requestURI)
   {
      // Every request URI maps to the Links service.
      return RRCConstants.Service.Links;
   }
   
   @Override
   public void checkPermissions(IInternalHttpServiceExecutionContext context, ProjectContext projectContext, byte[] body) throws Exception
   {
      // Only delegates to the base-class permission check.
      super.checkPermissions(context, projectContext, body);
   }
   
   /**
    * Returns null when the parameter is absent. A present value is URL-decoded as UTF-8, so '+'
    * becomes a space and %3A becomes ':'.
    */
   private String getUrlParameterValue(Map<String,String> queryParams, String param) throws UnsupportedEncodingException
   {
       String paramValue = queryParams.get(param);
       if (paramValue != null)
       {
           paramValue = URLDecoder.decode(paramValue, CharSet.Utf8.toString());
       }
       return paramValue;
   }
   
   /**
    * For example, "/links?source=a%3Ab&linkType=t" gives {source=a%3Ab, linkType=t}. A parameter
    * without '=' maps to "", and a repeated name keeps its last value.
    */
   private Map<String, String> buildQueryParamsMap(String requestURIString)
   {
	   Map<String, String> queryParamsMap = new HashMap<String, String>();
	   String[] querySplit = requestURIString.split("\\?"); 
       if (querySplit.length < 2)
       {
           return queryParamsMap;
       }
       String queryString = querySplit[1];
       for (String param : queryString.split("&")){
           String[] paramKeyValue = param.split("=");
           queryParamsMap.put(paramKeyValue[0], paramKeyValue.length > 1 ? paramKeyValue[1] : "");
       }
       return queryParamsMap;
   }
   
   private Map<String, String> buildRequiredSysPropertiesMap(){
	   // The map is a Hashtable, so no key or value may be null. Each local name maps to the
	   // DCTerms namespace, including creator and contributor, whose names come from DC.
	   Map<String, String> requiredPropertyMap = new  Hashtable<String, String>();
	   requiredPropertyMap.put(DCTerms.created.getLocalName(), DCTerms.getURI());
	   requiredPropertyMap.put(DCTerms.modified.getLocalName(), DCTerms.getURI());
	   requiredPropertyMap.put(DC.creator.getLocalName(), DCTerms.getURI());
	   requiredPropertyMap.put(DC.contributor.getLocalName(), DCTerms.getURI());
	   return requiredPropertyMap;
   }
   
   private IRRSServiceCommand buildResponseNormaliser(IInternalHttpServiceExecutionContext context){
	   // The anonymous subclass overrides only the target converter, using EMPTY_ABOUT_URL for
	   // both RdfXmlConv arguments.
	   IRRSServiceCommand rdfXmlUriRequestNormaliserCommand = new RdfXmlUriResponseNormaliserCommand(context, this) {
		   @Override
		   protected IModelConv getTargetConverter() {
			   return RdfXmlConv.getInstance(EMPTY_ABOUT_URL, EMPTY_ABOUT_URL);
		   }
	   };
	   return rdfXmlUriRequestNormaliserCommand;
   }
   
   private boolean shouldAddSystemProperties(IInternalHttpServiceExecutionContext context){
	   Map<String, String[]> paramMap = RequestUtils.getParameterMap(context.getRequest());
	   // True whenever a "details" parameter is present, whatever its value, so details=false
	   // still adds system properties.
	   return paramMap.keySet().contains(LINK_DETAIL_FRAGMENT) ? true : false;
   }

@Override
public boolean requiresLicenseCheck() {
	// Every request to this service requires a license check.
	return true;
}

}
