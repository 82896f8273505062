package com.ibm.rdm.fronting.server.services.history.internal.loader;

import com.hp.hpl.jena.graph.Node;
import com.hp.hpl.jena.rdf.model.Literal;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.sparql.expr.NodeValue;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RMRestResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.serviceInfo.IRRSResourceMapping;
import com.ibm.rdm.fronting.server.core.serviceInfo.IServiceInfoRegistry;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.util.IConfig;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;

/**
 * 
 * Miscellaneous utilities used by the Loader Engine.
 * 
 */
public class LoaderUtil
{

	/**
	 * Build the RRS (RRM serialized) response of the RRM data contained in the given RRM model
	 * 
	 * @param context
	 * @param rrmModel
	 */
	static public void writeModelToResponse(InternalHttpExecutionContext context, Model rrmModel)
					throws UnsupportedEncodingException
	{
		// Relative URIs in the model are made absolute; the fixed placeholder base is passed for
		// resources whose about URI is empty.
		byte[] rrmModelArray = RRMModelUtil.convertModelURIsToAbsolute(context, "http://emptyAboutUrlWorkaround", rrmModel);
		setResponseEntity(context.getResponse(), rrmModelArray);
	}

	/**
	 * Unlike writeModelToResponse, this hands back a new response that holds both the serialized
	 * bytes and the model itself, and does not touch the context's response.
	 */
	static public IServiceResponse writeModelToIServiceResponse(InternalHttpExecutionContext context, Model rrmModel)
					throws UnsupportedEncodingException
	{
		byte[] rrmModelArray = RRMModelUtil.convertModelURIsToAbsolute(context, "http://emptyAboutUrlWorkaround", rrmModel);
		RMRestResponse response = new RMRestResponse();
		response.setContentType(HttpContentTypes.RdfXml.getMimeType());
		ByteArrayInputStream stream = new ByteArrayInputStream(rrmModelArray);
		response.setStream(stream);
		response.setModel(rrmModel);
		return response;
	}

	/**
	 * Write the given raw model data to the given response. Add relevant response headers as needed.
	 * 
	 * @param outgoingFrontServerResponse
	 * @param rrmModelArray
	 * @throws UnsupportedEncodingException
	 */
	private static void setResponseEntity(HttpResponse outgoingFrontServerResponse, byte[] rrmModelArray) throws UnsupportedEncodingException
	{
		// Content-Length is taken from the byte array, so it always matches the entity stream set
		// here.
		BasicHttpEntity outEntity = new BasicHttpEntity();
		outgoingFrontServerResponse.setEntity(outEntity);
		outEntity.setContent(new ByteArrayInputStream(rrmModelArray));
		outgoingFrontServerResponse.setHeader("Content-Type", HttpContentTypes.RdfXml.getMimeType());
		outgoingFrontServerResponse.setHeader("Content-Length", String
				.valueOf(rrmModelArray.length));
	}

	/**
	 * Leaves enumInfo.value unchanged when the node has no rdf:value literal. The literal's
	 * lexical form, language and datatype are kept, so typed values still compare by type.
	 */
	public static void addEnumValue(RDFNode next, EnumInfo enumInfo)
	{
		if (next.asResource().hasProperty(RDF.value))
		{
			Statement valueStmt = next.asResource().getProperty(RDF.value);
			if (valueStmt != null && valueStmt.getLiteral() != null)
			{
				Literal order = valueStmt.getLiteral();
				NodeValue nv = NodeValue.makeNode(Node.createLiteral(order.getLexicalForm(), order.getLanguage(), order
								.getDatatype()));
				enumInfo.value = nv;
			}
		}

	}
	
	
	/**
	 * remove the fragment (eg, #T1) off of URI
	 * 
	 * @see LoaderUtil.stripOffParamOnly()
	 * @param uri
	 * @return the URI without a fragment
	 */
	public static String stripOffFragment (String uri)
	{
		if (uri != null)
		{
			// chop off the fragment, eg, #T1
			int index = uri.lastIndexOf("#");
			if (index != -1)
			{
				uri = uri.substring(0,index);
			}
		}
		return uri;
	}
	
	/**
	 * remove the queryparam (eg, ?nsprefix) off of URI
	 * 
	 * @see LoaderUtil.stripOffFragment()
	 * @param uri
	 * @return the URI without a queryparam
	 */
	public static String stripOffParamOnly (String uri)
	{
		if (uri != null)
		{
			// Both positions are last occurrences, so with several "?" or "#" only the rightmost
			// of each decides the result.
			int paramIndex = uri.lastIndexOf("?");
			int hashIndex  = uri.lastIndexOf("#");
			
			// chop off the queryparm, eg, ?nsprefix
			if (paramIndex != -1)
			{
				if (hashIndex == -1)  //if there is no "#", then just chop off the queryparm
				{
					uri = uri.substring(0,paramIndex);
					
				}
				else //if there is a "#" then eg
				{
					// Only the text between "?" and "#" is removed and the fragment is kept:
					// "x.png?ns#msb" becomes "x.png#msb".
					if (hashIndex > paramIndex) //if "?" comes before "#", eg: http://203.0.113.1/myproj/images/Image.png?nsprefix#msb 
					{							// then then get rid of the queryParam.  eg: http://203.0.113.1/myproj/images/Image.png#msb 
						uri = uri.substring(0,paramIndex) + uri.substring(hashIndex);
					}
					else
					{
						// else the queryParam comes after the "#", eg: http://203.0.113.1/myproj/images/Image.png|Attr#?nsprefix
						// 			get rid of the queryParam.  eg: http://203.0.113.1/myproj/images/Image.png|Attr#
					
						uri = uri.substring(0,paramIndex);  
					}

				}
			}
			
		}
		return uri;
	}
	
	
	/**
	 * This is a combination of both the stripOffParamOnly and the stripOffFragment into one
	 * 
	 * @see LoaderUtil.stripOffParamOnly 
	 * @see LoaderUtil.stripOffFragment 
	 * @param uri
	 * @return the URI without a fragement and without a queryparam
	 */
	public static String stripOffFragmentAndParam (String uri)
	{
		// The fragment is stripped first, so a "?" inside the fragment goes with it; "x?ns#a?b"
		// becomes "x?ns" and then "x".
		uri = stripOffFragment(uri);
		uri = stripOffParamOnly(uri);
		return uri;
	}
	
	
	/**
	 * This is a prefix test against the fronting server URL and the shared JFS URL. A null uri
	 * throws, and scheme, host and port have to match exactly.
	 */
	public static boolean isInternalURI (String uri)
	{
		IConfig config = (IConfig) Activator.getInstance().getService(IConfig.class);
		String jfsUrl = config.getSharedJFSServerURL();
		String frontingServerUrl = RRCConstants.Service.Resources.getFrontingUrl();    //eg,  https://203.0.113.1:9445/fronting/
		if (  uri.startsWith(frontingServerUrl) ||  uri.startsWith(jfsUrl) )
			return true;
		
		return false;
	}
	

	/**
	 * Query the passed in currentRevisionURI to get the restype, eg, RRC Requirement, RRC Resource, etc. Should be prefixed with baseURI, eg:
	 * http://.../RRS.JSO.12345/com.ibm.migration.rrc.Requirement
	 * @param context
	 * @param currentRevisionUri
	 * @param baseUri
	 * @return the resource for baseUri in the model returned from the storage service
	 */
	public static Resource getTypeFromStorage(InternalHttpExecutionContext context, String currentRevisionUri, String baseUri) throws Exception
	{
		//communicate with the Storage layer to retrieve the JFS url
		IServiceInfoRegistry serviceRegistry =
				(IServiceInfoRegistry)Activator.getInstance().getService(IServiceInfoRegistry.class);
		IRRSResourceMapping resourceMapping = serviceRegistry.getResourceMapping(currentRevisionUri);
		// The storage URL pins the revision held in the mapping, so what is read is that revision
		// and not the latest state.
		String storageUrl = resourceMapping.getJFSStorageAreaResourceUrl()+"?revision="+resourceMapping.getRevision();
		StorageParams params = context.getStorageParams();
		// The conditional-request headers are cleared so the retrieve is not made conditional by
		// values already on the shared storage parameters of the context.
		params.setPlaceholder(currentRevisionUri );
		params.setIfDoesNotMatch(null);
		params.setIfMatches(null);
		
		IServiceResponse response = null;
		try
		{
			response =  ((IStorageService)Activator.getInstance().getService(IStorageService.class)).retrieveResource(params.setURI(storageUrl));
		}
		catch (RRSException e)
		{
			throw e;
		}

		Model typeModel = (Model) response.getAdapter(Model.class);
		// getResource on a Jena model never returns null; if baseUri is not in the model, the
		// resource comes back with no properties.
		Resource typeResourceFromStorage  = typeModel.getResource(baseUri);
		return typeResourceFromStorage;
	}

	
}
