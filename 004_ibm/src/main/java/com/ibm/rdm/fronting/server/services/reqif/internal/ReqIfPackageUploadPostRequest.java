/*
 * Accepts an uploaded ReqIF package as plain XML, gzip or zip, works out the ReqIF definition
 * identifier it carries, stores the package and records a package descriptor for it. The
 * identifier can come from the constructor; otherwise readIdAndVersion parses the XML, searching
 * zip entries and nested package zips when needed. Once the identifier field is non-null it is
 * never replaced, and later parse calls return at once. execute then branches: on 06-aware
 * repositories createPackageAndDescriptor06 stores content and descriptor through model services
 * inside a mapping change set. Otherwise two internal POST commands create the package and then an
 * RDF descriptor. Both paths answer with a Location rewritten to the descriptor URL and a header
 * carrying the identifier.
 */
package com.ibm.rdm.fronting.server.services.reqif.internal;

import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.RDFWriter;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.ServerMessages;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.RMThrowables;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.jena.core.OslcConfig;
import com.ibm.rdm.fronting.server.common.jena.core.RRMReqIF;
import com.ibm.rdm.fronting.server.common.log.PerfLog;
import com.ibm.rdm.fronting.server.common.query.QueryResults;
import com.ibm.rdm.fronting.server.common.query.Result;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFDefinition;
import com.ibm.rdm.fronting.server.common.reqif.service.ReqIFPackageDescriptor;
import com.ibm.rdm.fronting.server.common.util.DateFormatUtil;
import com.ibm.rdm.fronting.server.common.util.RDFWriterUtil;
import com.ibm.rdm.fronting.server.common.util.SAXParserUtil;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.common.util.ZipUtils;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.http.RestParams;
import com.ibm.rdm.fronting.server.core.internal.DefaultValidatorsService;
import com.ibm.rdm.fronting.server.core.internal.IInternalExecutionService;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.request.IRRSServiceCommand;
import com.ibm.rdm.fronting.server.core.internal.request.RRSHttpCommandBase;
import com.ibm.rdm.fronting.server.core.query.QueryParams;
import com.ibm.rdm.fronting.server.core.request.async.ICommandRunnerService;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.Storage06Params;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.rrs.repurpose.referenceFixUp.StopParseException;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.services.configurations.RepositoryVersion;
import com.ibm.rdm.fronting.server.services.process.IProjectAreaService;
import com.ibm.rdm.fronting.server.services.process.internal.ProjectContext;
import com.ibm.rdm.fronting.server.services.query.internal.QueryServiceUtil;
import com.ibm.rdm.fronting.server.services.reqif.commands.ReqIFPackageDefinitionSAXHandler;
import com.ibm.rdm.fronting.server.services.requirements.internal.RRMModelUtil;
import com.ibm.rdm.fronting.server.services.requirements.internal.validation.RequirementValidationError;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.IReqIFPackageDescriptorConverter;
import com.ibm.rdm.fronting.server.services.types.isrs.storage06.ReqIFPackageDescriptorConverterFactory;
import com.ibm.rdm.fronting.server.services.uri.IModelItemHandleToUriConverter;
import com.ibm.rdm.fronting.server.services.uri.IUriToModelItemHandleConverter;
import com.ibm.rdm.fronting.server.services.vvc.IJAFConfigurationManagementService;
import com.ibm.rdm.fronting.server.services.vvc.IMappingService;
import com.ibm.rdm.fronting.server.services.vvc.MappingParameters;
import com.ibm.rdm.fronting.server.util.Jaf06Util;
import com.ibm.rdm.service.content.IContentFactory;
import com.ibm.rdm.service.datamodel.content.HashedContent;
import com.ibm.rdm.service.query.IModelItemQueryResult;
import com.ibm.rdm.service.reqif.model.IReqIFDefinition;
import com.ibm.rdm.service.reqif.model.IReqIFDefinitionHandle;
import com.ibm.rdm.service.reqif.model.IReqIFPackageDescriptor;
import com.ibm.rdm.service.reqif.provider.IReqIFDefinitionService;
import com.ibm.rdm.service.reqif.provider.IReqIFFactory;
import com.ibm.rdm.service.reqif.provider.IReqIFPackageContentService;
import com.ibm.rdm.service.reqif.provider.IReqIFPackageDescriptorService;
import com.ibm.rdm.service.reqif.query.IReqIFDefinitionQueryService;
import com.ibm.team.jfs.app.http.util.HttpResponseUtil;
import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAreaHandle;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.service.vvc.model.IConfiguration;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.SAXParser;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;
import org.eclipse.osgi.util.NLS;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * Command whose outcome is readable after execute through getDescriptor and getDOORSVersion;
 * validate only checks the request's content type and owning project context.
 */
public class ReqIfPackageUploadPostRequest extends RRSHttpCommandBase {
	/*
	 * The class ReqIfPackageUploadPostRequest does:
	 * 	1) Create a ReqIfPackages resource
	 *  2) From the resource, create a descriptor and store it with that resource
	*/

	private static final PerfLog.Logger logger = PerfLog.getLogger(ReqIfPackageUploadPostRequest.class);
	
	/**
	 * Title for the stored package; when null, both paths generate a title from the current date
	 * instead.
	 */
	private final String fileName;
	/**
	 * Null means the identifier is still unknown and must be read from the upload; once set,
	 * readIdAndVersion stops parsing and returns true for every later call.
	 */
	private String reqifDefinitionId;
	/**
	 * Required non-null by create, since getGeneratedByUrl calls equals on it.
	 */
	private final ReqIFPackageDescriptor.GeneratedBy generatedBy;
	/**
	 * Set only by the non-06 path of execute, so it stays null after a 06-aware upload.
	 */
	private ReqIFPackageDescriptor descriptor;
	/**
	 * Filled alongside the identifier by readIdAndVersion; stays null if the identifier came from
	 * the constructor.
	 */
	private String doorsVersion;
	private ReqIFDefinition definition;

	protected ReqIfPackageUploadPostRequest(InternalHttpExecutionContext context, String fileName, ReqIFDefinition reqifDefinition, ReqIFPackageDescriptor.GeneratedBy generatedBy) {
		super(context);
		this.fileName = fileName;
		// A null definition leaves the identifier null, which makes execute parse the upload to
		// find it.
		this.reqifDefinitionId = reqifDefinition != null ? reqifDefinition.getIdentifier() : null;
		this.generatedBy = generatedBy;
		this.definition = reqifDefinition;
	}

	@Override
	public RRCConstants.Service getServiceInfo() {
		return RRCConstants.Service.ReqIf;
	}

	/**
	 * Parses one XML stream with ReqIFPackageDefinitionSAXHandler and returns whether it was
	 * ReqIF. It records the identifier and doorsVersion from the handler, even when the stream is
	 * not ReqIF. Invalid XML becomes a bad-request error.
	 */
	private boolean readIdAndVersion(InputStream stream) throws SAXException, IOException
		{
			// Short-circuit: once any earlier stream yielded an identifier, every further call
			// reports success without reading its stream, which the zip scan in execute relies on
			// to stop.
			if (reqifDefinitionId != null)
				return true;
			// A StopParseException ends parsing early without error, and whatever the handler
			// gathered up to that point is used below.
			SAXParser saxParser = SAXParserUtil.getSAXParser();
			ReqIFPackageDefinitionSAXHandler reqifDefinitionHandler = new ReqIFPackageDefinitionSAXHandler();
			try	{
				saxParser.parse(stream, reqifDefinitionHandler);
			}
			catch (StopParseException e)	{	}
			catch (SAXParseException e)	{
				//We get here if the InputStream does not contain valid XML
				throw RRSException.newBadRequestException(
						NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfPackageUploadPostRequest_3
								, e.getLocalizedMessage()));
			}
			
			// Legacy RIF input is refused outright, not just reported as non-ReqIF. The check comes
			// before the identifier and version are recorded, so a rejected legacy RIF file leaves
			// no identifier behind for the next zip entry to be accepted on.
			if (reqifDefinitionHandler.isLegacyRIFFormat()) {
				throw RRSException.newBadRequestException(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfPackageUploadPostRequest_4);
			}
			reqifDefinitionId = reqifDefinitionHandler.getReqIfDefinitionIdentifier();	
			doorsVersion = reqifDefinitionHandler.getDOORSVersion();
			// Whether the content was ReqIF comes from the handler, separately from whether an
			// identifier was found; a non-ReqIF file can still set the identifier.
			return reqifDefinitionHandler.isReqIF();
		}

	/**
	 * Walks every zip entry once, only logging names, so a corrupt or unreadable archive fails as
	 * a bad request before the real scan in execute reads any entry.
	 */
	public void validateZipFile(byte[] zippedBytes) {
		ReqIfZipUtil.UnzipReqIfPackages unz = new ReqIfZipUtil.UnzipReqIfPackages(new ByteArrayInputStream(zippedBytes));
		try {
			ZipUtils.Unzipper.EntryAndStream entry;
			// Passing false here and in the other scans leaves the choice of entries to
			// ReqIfZipUtil; the loop ends when it returns null.
			while ((entry = unz.findNextWithStream(false)) != null) {
				logger.info("ReqIF Upload : Found file : " + entry.getName());
			}
		} catch (Exception e) {
			logger.error("ReqIF Upload : Encountered exception while processing zip stream - "
					+ "Exception = " + e.getMessage()); 			
			// Any failure while iterating, whatever its type, becomes a bad request whose text
			// carries the original exception message.
			throw RRSException.newBadRequestException(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfPackageUploadPostRequest_5 
					+ " Exception message : " + e.getMessage());
		}

	}

	@Override
	protected void execute() throws Exception {
		PerfLog perf = PerfLog.getInstanceForLogger(logger, "execute");
		IInternalExecutionService internalExecutionService = (IInternalExecutionService) Activator.getInstance().getService(IInternalExecutionService.class);
		RestParams rp = this.getRestParams();
		String contentType = rp.getContentType();
		boolean isImport = false;
		// Stays -1 if reading the stream fails, so the error logs show that no byte count was
		// taken.
		long cbInput = -1;
		try	{

			InputStream stream = rp.getStream();

			//Read the whole upload into memory
			byte[] zippedBytes = StreamUtil.toBytes(stream);
			// The byte array is reused below for parsing, for the internal POST and, on 06-aware
			// repositories, for the content store, because the request stream can be read only
			// once.
			cbInput = zippedBytes.length;

			perf.log("execute(%s fname=%s, cbInput=%d, reqifDefinitionId=%s)", contentType, fileName, cbInput, reqifDefinitionId);
			// Plain XML is parsed directly, then gzipped, and the content type is switched to
			// gzip. Every XML upload is therefore stored compressed, and the package size recorded
			// later is the compressed length.
			if (HttpContentTypes.ApplicationXml.matches(contentType)) {
				if (reqifDefinitionId == null) {
					readIdAndVersion(new ByteArrayInputStream(zippedBytes));
				}
				zippedBytes = ZipUtils.GZipper.getGZippedBytes(zippedBytes);
				contentType = HttpContentTypes.GZip.getMimeType();
			}   
			else { 
				// For zip and gzip uploads the bytes must be unpacked just to learn the
				// identifier; when the identifier is already known this whole block is skipped.
				if (reqifDefinitionId == null) {
					try	{
						//All we want to do here is to see if this is a germane file or not.
						
						if (HttpContentTypes.ApplicationZip.matches(contentType)) {
							// Fails fast on a broken archive; the scan that follows opens the
							// archive again from the same bytes.
							validateZipFile(zippedBytes); 
							ReqIfZipUtil.UnzipReqIfPackages unz = new ReqIfZipUtil.UnzipReqIfPackages(new ByteArrayInputStream(zippedBytes));
							boolean foundReqIF = false;
							ZipUtils.Unzipper.EntryAndStream entry;
							while ((entry = unz.findNextWithStream(false)) != null) {
								// Set for any zip with at least one entry returned; it later makes
								// the uploaded file name win over the definition title.
								isImport = true;
								if (perf.isEnabled())
									perf.log("Importing reqif %s from zip (%d bytes?)", entry.getName(), entry.getSize());
								// Entries that are themselves package zips are opened one level
								// deeper and each inner entry is parsed until one proves to be
								// ReqIF.
								if (ReqIfZipUtil.isReqIfZipPackageEntry(entry.entry))
								{
									//This is a ReqIF Package file. Now look for the corresponding ReqIF document
									ReqIfZipUtil.UnzipReqIfPackages innerUnz = new ReqIfZipUtil.UnzipReqIfPackages(entry.stream);
									ZipUtils.Unzipper.EntryAndStream innerEntry;
									// The foundReqIF test and the break below end only this inner
									// scan; the outer loop moves to the next entry, where
									// readIdAndVersion returns true at once if an identifier was
									// already recorded.
									while(((innerEntry = innerUnz.findNextWithStream(false)) != null) && !foundReqIF)
									{
										try
										{
											if (readIdAndVersion(innerEntry.stream))
											{
												//This is a valid ReqIF file. Stop searching for more from this zip file
												foundReqIF = true;
												break;
											}
										}
										catch (Exception ex)
										{
											// A bad inner entry is logged and skipped, so one
											// unreadable file does not fail the whole upload.
											logger.warn("ReqIF Upload : Encountered exception while reading zip entry with name ["+entry.getName()+"] Exception = " + ex.getMessage());
										}
									}
								}
								else
								{
									try
									{
										// For a plain entry, a true result ends the whole scan.
										// For example, entries a.txt (not ReqIF) then b.reqif
										// (ReqIF) give one warning or false result, then a stop at
										// b.reqif.
										if (readIdAndVersion(entry.stream))
										{
											//This is a valid ReqIF file. Stop searching for more from this zip file
											foundReqIF = true;
											break;
										}
									}
									catch (Exception ex)
									{
										logger.warn("ReqIF Upload : Encountered exception while reading zip entry with name ["+entry.getName()+"] Exception = " + ex.getMessage());
										continue;
									}
								}
							}
							unz.close();
							// No ReqIF found in any entry turns into an IOException, which the
							// catch below reports as a bad request.
							if (!foundReqIF)
								throw new IOException("No reqif packages found");
						}
						else {
							// A gzip upload is treated as a single compressed XML document and
							// parsed through a decompressing stream.
							readIdAndVersion(new GZIPInputStream(new ByteArrayInputStream(zippedBytes)));
						}
					}
					catch (IOException e) {
						perf.logError(logger, e, "Error unpacking %s cb=%d to get reqifDefinitionId", contentType, cbInput);
						throw RRSException.newBadRequestException(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfPackageUploadPostRequest_2+"Exception Error: "+e.getMessage());
					}
				}
				else
					perf.logWarn(logger, "About to re-post compressed %d bytes, where we could have continued to use the stream untouched - we didn't need to read it" , cbInput);
			}

			ICommandRunnerService commandRunnerService = (ICommandRunnerService) Activator.getInstance().getService(ICommandRunnerService.class);

			// The correlation id and the owning-context and component headers are passed on to
			// each inner POST, so those commands run under the same project and component.
			String correlationId = internalExecutionService.getCorrelationIdFromRequest(getContext().getRequest()); 
			Map<String, String> requestHeaders = new HashMap<String, String>();
			if (getContext().getProjectContext() != null) {
				requestHeaders.put("X-Jazz-Owning-Context", getContext().getProjectContext());
			}
			String component = getContext().getRestParams().getComponent();
			if(component != null){
				requestHeaders.put("X-Component", component);
			}

			perf.log("execute.createCommandContextForPost(%s fname=%s, cb=%d, reqifDefinitionId=%s from DOORS %s)", contentType, fileName, zippedBytes.length, reqifDefinitionId, doorsVersion);
			// Builds the context for the package-creation POST; the 06-aware branch below stores
			// the bytes through model services instead.
			InternalHttpExecutionContext tempContext = internalExecutionService.createCommandContextForPost(
					RRCConstants.Service.ReqIfPackages, RRCConstants.Service.ReqIfPackages.getFrontingUrl(),
					zippedBytes, contentType, requestHeaders, correlationId, null, getContext().getConfiguration());

			if (RepositoryVersion.is06Aware()){

				//Wrap the (possibly re-zipped) bytes in a fresh stream for the 06 storage
				InputStream inputStream = new ByteArrayInputStream(zippedBytes);
				createPackageAndDescriptor06(inputStream, getContext().getConfiguration(), zippedBytes.length, reqifDefinitionId, contentType);
			}
			else{
				// The package content is stored without versioning and in the caller's active
				// change set; its status listener is shared so progress reaches the outer request.
				tempContext.getRestParams().setDontVersion(true);
				ReqIfPackageCreateRequest reqIfPackageCreateRequest = ReqIfPackageCreateRequest.create(tempContext);
				reqIfPackageCreateRequest.setChangeSet(getContext().getActiveChangeSet());
				reqIfPackageCreateRequest.setCommandStatusListener(getCommandStatusListener());
				commandRunnerService.runCommand(reqIfPackageCreateRequest);

				String packageUrl = null;
				String contributor = null;
				String modified = null;
				HttpResponse response = tempContext.getResponse();
				try	{
					// Anything other than 201 Created is turned into an RRSException built from
					// the inner response; the finally block releases that response even when this
					// throws.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)
					{
						throw new RRSException(response);
					}
					// Location, last modifying user and last-modified time are copied from the
					// inner response into the descriptor; a missing header leaves the value null.
					Header header = response.getFirstHeader("Location");
					if (header != null)
						packageUrl = header.getValue();
					header = response.getFirstHeader("X-Last-Modified-User");
					if (header != null)
						contributor = header.getValue();
					header = response.getFirstHeader("Last-Modified");
					if (header != null)
						modified = header.getValue();
				}
				finally	{
					HttpResponseUtil.finalize(response);
				}

				descriptor = new ReqIFPackageDescriptor();
				// Size is the length actually posted, so for an XML upload it is the gzipped size,
				// not the original.
				descriptor.setPackageSize(zippedBytes.length);
				descriptor.setGeneratedBy(generatedBy);
				descriptor.setContributor(contributor);
				descriptor.setModified(modified);
				descriptor.setReqIFPackageContentUri(packageUrl);

				StringBuilder originalTitle = new StringBuilder();
				if (reqifDefinitionId != null) {
					// The definition lookup also appends the definition's stored title to
					// originalTitle when it finds one; the definition URI is set only if found,
					// but the identifier is always recorded.
					String reqIfDefinitionUri = findReqIfDefinitionById(reqifDefinitionId, getContext().getProjectContext(), getContext().getConfiguration(), originalTitle);
					if (reqIfDefinitionUri != null) {
						descriptor.setReqIFDefinitionUri(reqIfDefinitionUri);
					}
					
					descriptor.setReqIFDefinitionID(reqifDefinitionId);
				}
				
				
				
				// Title rule: with no file name a dated title is generated. With a file name but
				// no definition title found, the file name is used. With both, a zip import keeps
				// the file name, while other uploads use the definition title plus the .reqifz
				// suffix.
				if (fileName != null)	{

					if (originalTitle.length() > 0) {
						// Lowercasing and trimming only affect the check: a title of Spec becomes
						// Spec.reqifz, while Spec.REQIFZ is left as it is.
						if (!originalTitle.toString().toLowerCase().trim().endsWith(".reqifz")) {
							originalTitle.append(".reqifz");
						}
					
						if (isImport) {
							descriptor.setPackageTitle(fileName);
						} else {
							descriptor.setPackageTitle(originalTitle.toString());
						}
					} else {
						descriptor.setPackageTitle(fileName);
					}
				}
				else
				{
					descriptor.setPackageTitle(
							"ReqIF Package Generated on " + DateFormatUtil.getReadableCurrentDatestring());
				}

				Model model = descriptor.toModel();

				// Base used by convertModelURIsToRelative below to turn the descriptor model's
				// absolute URIs into relative ones before posting.
				String relativeTo = RRCConstants.Service.ReqIf.getFrontingUrl("placeholder");
				String componentUri = context.getRestParams().getComponent();
				
				
				if(componentUri != null){

					// Every subject in the descriptor model gets a component property pointing at
					// one shared component resource, which is created lazily so an empty model
					// stays untouched.
					ResIterator resIter = model.listSubjects();
					Resource newRes = null;

					while(resIter.hasNext()){
						if(newRes == null){
							newRes = model.createResource(componentUri);
						}
						Resource r = resIter.nextResource();
						r.addProperty(OslcConfig.component, newRes);
					}
				}

				byte[] adaptedModelBytes = RRMModelUtil.convertModelURIsToRelative("http://emptyAboutUrlWorkaround", relativeTo, model);

				InternalHttpExecutionContext tempContext2 = internalExecutionService.createCommandContextForPost(
						RRCConstants.Service.ReqIf, RRCConstants.Service.ReqIf.getFrontingUrl(),
						adaptedModelBytes, HttpContentTypes.RdfXml.getMimeType(), requestHeaders, correlationId, null, context.getConfiguration());
				// Second inner POST, of the descriptor as RDF/XML, unversioned and in the same
				// change set as the package.
				ReqIfPackageDescriptorCreateRequest reqIfPackageDescriptorCreateRequest = ReqIfPackageDescriptorCreateRequest.create(tempContext2);
				reqIfPackageDescriptorCreateRequest.setCommandStatusListener(getCommandStatusListener());
				reqIfPackageDescriptorCreateRequest.setChangeSet(getContext().getActiveChangeSet());
				reqIfPackageDescriptorCreateRequest.getRestParams().setDontVersion(true);	//Dont version descriptor
				
				commandRunnerService.runCommand(reqIfPackageDescriptorCreateRequest);

				String packageXmlLocation = null;
				response = tempContext2.getResponse();
				// As with the package, a non-201 answer is rethrown from the inner response; the
				// outer catch then reports it as a bad request.
				if (response.getStatusLine().getStatusCode() != HttpStatus.SC_CREATED)
				{
					throw new RRSException(response);
				}
				Header header = response.getFirstHeader("Location");
				if (header != null)
					packageXmlLocation = header.getValue();
				if (packageXmlLocation != null)
				{
					// Inserts a descriptors segment before the last path segment. For example,
					// a/b/c becomes a/b/descriptors/c.
					int i = packageXmlLocation.lastIndexOf("/");
					packageXmlLocation = packageXmlLocation.substring(0, i) + "/descriptors" + packageXmlLocation.substring(i);
				}
				// The caller sees the inner descriptor POST's status line. The Location is
				// replaced by the rewritten one, and the identifier header is added only when a
				// Location existed.
				getContext().getResponse().setStatusLine(response.getStatusLine());
				if (packageXmlLocation != null)	{
					getContext().getResponse().removeHeaders("Location");
					getContext().getResponse().addHeader("Location", packageXmlLocation);
					getContext().getResponse().addHeader(REQ_IF_DEFINITION_ID, reqifDefinitionId);
				}
				// Body is the locally built descriptor serialised as RDF/XML in UTF-8, not the
				// inner response's body.
				StringEntity body = new StringEntity(descriptor.toModelString(), CharSet.Utf8.toString());
				body.setContentType(HttpContentTypes.RdfXml.getMimeType());
				getContext().getResponse().setEntity(body);
			}
		}
		catch (Exception e)	{
			perf.endTiming(logger, e, "Error parsing reqif");
			throw RRSException.newBadRequestException(
					NLS.bind(RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfPackageUploadPostRequest_3
							, PerfLog.getExceptionMsg(e)));
		}
		catch (OutOfMemoryError e)	{
			// Memory exhaustion is logged with the request details and rethrown as the same error
			// rather than converted into a bad request.
			throw (OutOfMemoryError) perf.endTiming(logger, e, "execute(%s fname=%s, cb=%d, reqifDefinitionId=%s)", contentType, fileName, cbInput, reqifDefinitionId);
		}
		finally {
			perf.endTiming();
		}
	}

	/**
	 * Response header name under which both storage paths return the ReqIF definition identifier.
	 */
	public static final String REQ_IF_DEFINITION_ID = "ReqIF-definition-id";

	/**
	 * Builds a SPARQL query for at most one definition resource whose identifier equals the given
	 * string, returning its URI and title. A null identifier is concatenated as the text null, so
	 * callers pass a non-null one.
	 */
	public static String createQuery(String identifier)	{
		// Escape the identifier so it cannot break out of the SPARQL string literal
		String escapedIdentifier = identifier == null ? null
				: identifier.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
		String q = "PREFIX rm: <http://www.ibm.com/xmlns/rdm/rdf/>\n"+"PREFIX rdf: <http://www.w3.org/1999/02/22-rdf-syntax-ns#>\n"+"PREFIX xsd: <http://www.w3.org/2001/XMLSchema#>\n"+"PREFIX rmReqIF: <http://www.ibm.com/xmlns/rdm/reqif/>\n"+"PREFIX dc: <http://purl.org/dc/terms/>\n";
		q += "SELECT DISTINCT ?resource ?title\n";
		q += "WHERE {\n GRAPH ?g {\n" + "   ?resource dc:identifier " + "\"" + escapedIdentifier + "\"" + " .\n";
		q += "   ?resource dc:title ?title.\n"+"   ?resource rdf:type <" +RRMReqIF.reqifDefinition.getURI()+"> .\n"+" }\n";
		q += "}\n";
		q += "LIMIT 1";
		return q;
	}
	
	/**
	 * Runs the createQuery SPARQL as a preauthorized user, scoped to the project context and
	 * configuration, with the query timeout disabled. It returns the first result's resource URI,
	 * or null when nothing matches.
	 */
	public static String findReqIfDefinitionById(String id, String projectUri, String configuration, StringBuilder originalTitle)
	{	
		
		String sparql = createQuery(id);
		HashMap<String, String[]> paramsMap = new HashMap<String, String[]>();
		paramsMap.put("context", new String[] { projectUri });
		QueryParams queryParams = new QueryParams().setPreauthorizedUser().setConfigurationUri(configuration);
		queryParams.setEnableQueryTimeout("false");
		queryParams.setQueryTimeout(-1);
		QueryResults queryResults =  QueryServiceUtil.querySparql(sparql, new RestParams().setPreauthorizedUser(), queryParams, paramsMap, false, false);
		if (queryResults != null && queryResults.getResults() != null && !queryResults.getResults().isEmpty())
		{
			Result result = queryResults.getResults().get(0);
			String reqifDefinitionUri = result.getBindingByName("resource").getUri();
			// The title is appended, not assigned, so callers pass an empty builder; an empty or
			// missing title leaves it unchanged.
			if (originalTitle != null)
			{
				String title = result.getString("title");
				if (title != null && !title.isEmpty())
					originalTitle.append(title);
			}
			return reqifDefinitionUri;
		}
		return null;
		
	}
	
	/**
	 * Model-service form of findReqIfDefinitionById. The process area comes from the last segment
	 * of the project URI parsed as a UUID, and only the first matching definition handle is used.
	 * Optional.get throws if the configuration URI resolves to nothing.
	 */
	public static String findReqIfDefinitionById06(String id, String projectUri, String configurationUri, StringBuilder originalTitle)
	{
		IReqIFDefinitionQueryService defnQueryService = (IReqIFDefinitionQueryService) 
				Activator.getInstance().getService(IReqIFDefinitionQueryService.class);

		IReqIFDefinitionService reqifDefinitionService = (IReqIFDefinitionService) 
				Activator.getInstance().getService(IReqIFDefinitionService.class);
		
		IProcessArea processArea = Jaf06Util.getProcessArea(UUID.valueOf(
				Jaf06Util.uriToLastSegment(projectUri)));
		Optional<IConfiguration> configuration = Jaf06Util.getConfigurationByUri(configurationUri);
		IModelItemQueryResult<IReqIFDefinitionHandle> result = defnQueryService.getReqIFDefinitionForReqIFID(configuration.get(), processArea, id);
		
		
		if (result.hasNext())
		{
			IReqIFDefinitionHandle handle = result.next();
			IReqIFDefinition reqIFDefinition = reqifDefinitionService.getReqIFDefinitionForConfiguration(configuration.get(), handle);
			if (originalTitle != null)
			{
				String title = reqIFDefinition.getTitle();
				if (title != null && !title.isEmpty())
					originalTitle.append(title);
		}
			IModelItemHandleToUriConverter toUri = (IModelItemHandleToUriConverter) Activator.getInstance().getService(IModelItemHandleToUriConverter.class);
			// The returned value is the definition's fronting URI, comparable to the resource URI
			// the SPARQL version returns.
			return toUri.getFrontingUri(reqIFDefinition);
		}
		return null;
	}

	@Override
	protected void validate() throws Exception	{
		String contentType = getContext().getRequest().getFirstHeader("Content-Type").getValue();
		if (!HttpContentTypes.ApplicationXml.matches(contentType)
				&& !HttpContentTypes.GZip.matches(contentType)
				&& !HttpContentTypes.ApplicationZip.matches(contentType))
			throw DefaultValidatorsService.buildValidationErrorException(
					new RequirementValidationError(
							NLS.bind(RRSNLS.getNLS(ServerMessages.class).ProjectTemplatePutRequest_1,
									contentType,
									HttpContentTypes.RdfXml.getMimeType())));

		ProjectContext projectContext = new ProjectContext(getContext().getRequest());
		if (projectContext.getOwningContextUrl() == null)
			throw RRSException.newBadRequestException(RRSNLS.getNLS(ServerMessages.class).InternalDomainServiceBase_2);
	}

	/**
	 * Factory used instead of the protected constructor; it rejects a null generatedBy with a
	 * NullPointerException before construction.
	 */
	public static IRRSServiceCommand create(InternalHttpExecutionContext context, String fileName, ReqIFDefinition reqifDefinition, ReqIFPackageDescriptor.GeneratedBy generated)
	{
		Preconditions.checkNotNull(generated);
		return new ReqIfPackageUploadPostRequest(context, fileName, reqifDefinition, generated);
	}

	public ReqIFPackageDescriptor getDescriptor() {
		return this.descriptor;
	}

	public String getDOORSVersion() {
		return this.doorsVersion;
	}

	/**
	 * Stores the package bytes as hashed content under the project, then creates a descriptor item
	 * pointing at it in a new mapping change set. The descriptor is fetched back, and the response
	 * is filled with its RDF, rewritten Location, identifier header and 201. If content creation
	 * returns null, nothing else happens and the response is left as it was.
	 */
	protected void createPackageAndDescriptor06(InputStream inputStream, String configurationUri, int packageSize, String reqifDefinitionId, String contentType) { 
		IReqIFPackageContentService packageContentService =
				(IReqIFPackageContentService) Activator.getInstance().getService(IReqIFPackageContentService.class);

		IProjectAreaService projectService = (IProjectAreaService) Activator.getInstance().getService(IProjectAreaService.class);

		Optional<String> projectAreaId = projectService.getIdForProjectAreaFromURI(context.getProjectContext());
		
		// Optional.get throws if the project context URI maps to no project area id.
		UUID projectUUID = UUID.valueOf(projectAreaId.get());
		HashedContent hcontent = packageContentService.createReqIFPackageContent(projectUUID, inputStream, contentType);

		
		if (hcontent != null){	
			
			IReqIFFactory reqifFactory = 
					(IReqIFFactory) Activator.getInstance().getService(IReqIFFactory.class);

			IContentFactory contentFactory = 
					(IContentFactory) Activator.getInstance().getService(IContentFactory.class);

			IReqIFPackageDescriptorConverter packageDescriptorConverter = ReqIFPackageDescriptorConverterFactory.create(reqifFactory, contentFactory);

			IReqIFPackageDescriptor packageDescriptor = reqifFactory.createReqIFPackageDescriptor();

			IReqIFPackageDescriptorService packgeService =
					(IReqIFPackageDescriptorService)Activator.getInstance().getService(IReqIFPackageDescriptorService.class);

			IReqIFDefinitionQueryService defnQueryService = (IReqIFDefinitionQueryService) 
					Activator.getInstance().getService(IReqIFDefinitionQueryService.class);

			IJAFConfigurationManagementService JAFService = 
					(IJAFConfigurationManagementService)Activator.getInstance().getService(IJAFConfigurationManagementService.class);
			
			Optional<IConfiguration> configuration = JAFService.getConfiguration(configurationUri);

			// An unresolvable configuration becomes a bad request before any descriptor or change
			// set is created.
			if (!configuration.isPresent()) {
				throw RRSException.newBadRequestException(
						RRSNLS.getNLS(ReqIFServiceMessages.class).ReqIfPackageUploadPostRequest_2
						+ "Configuration not found for: " + configurationUri);
			}

			String projectUri = context.getProjectContext();
			IProcessArea processArea = Jaf06Util.getProcessArea(UUID.valueOf(
					Jaf06Util.uriToLastSegment(projectUri)));
			IProcessAreaHandle processAreaHandle = (IProcessAreaHandle) processArea.getItemHandle();

			// The definition link is optional: an unknown identifier only logs at debug level, and
			// the descriptor is stored without it.
			if (!Strings.isNullOrEmpty(reqifDefinitionId)){
				IModelItemQueryResult<IReqIFDefinitionHandle> result = 
						defnQueryService.getReqIFDefinitionForReqIFID(configuration.get(), processAreaHandle, reqifDefinitionId);
				if (result.hasNext()){
					packageDescriptor.setReqIFDefinition(result.next());
				}
				else{
					logger.debug("[06] Query failed to find ReqIF Defn with ID:  [" + reqifDefinitionId+"]");
				}
			}
			
			String componentUrl = context.getComponentUri();	 

			packageDescriptor.setGeneratedBy(getGeneratedByUrl(generatedBy));	
			
			if(fileName != null){
				packageDescriptor.setTitle(fileName);
			}
			else
			{
				packageDescriptor.setTitle("ReqIF Package Generated on " + DateFormatUtil.getReadableCurrentDatestring());
			}

			packageDescriptor.setSize(packageSize);
			if (!Strings.isNullOrEmpty(componentUrl)){
				// Component and context ids are UUIDs parsed from the last segment of the
				// component URL and from the project area id.
				packageDescriptor.setComponentId(UUID.valueOf(Jaf06Util.uriToLastSegment(componentUrl)));
			}
			packageDescriptor.setContextId(projectUUID);
			packageDescriptor.setContent(hcontent);
			
		
			
			IMappingService mappingService = 
					(IMappingService) Activator.getInstance().getService(IMappingService.class);

			MappingParameters mp = new MappingParameters();
			
			mp.setPreauthorizedUser();
			mp.setMappingChangeSetDescription("Create Package Descriptor for ReqIF");
			mp.setConfigurationUri(configurationUri);
			
			// The change set id is stored back into the parameters, so the commit and rollback
			// below act on this same change set.
			String changeset = mappingService.createMappingChangeSet(mp);
			mp.setMappingChangeSet(changeset);
			
			try {
				Storage06Params createParams =  com.ibm.rdm.fronting.server.core.storage.Storage06Params.builder()
						.configurationUri(Storage06Params.makeConfigSpecForUri(configurationUri))
						.changesetId(changeset)
						.changesetDescription("Create Package Descriptor for ReqIF")
						.precondition(Storage06Params.noPreconditionGiven())
						.uri(RRCConstants.Service.ReqIfPackages.getFrontingUrl())
						.item(packageDescriptor).build();

				IServiceResponse response = 
						IStorageService.CREATE.create(createParams) .execute();
				
				// commit the mapping change set before fetching the created item
				mappingService.commit(mp);

				IUriToModelItemHandleConverter toHandle = 
						(IUriToModelItemHandleConverter) Activator.getInstance().getService(IUriToModelItemHandleConverter.class);

				IReqIFPackageDescriptor packageModelItem = 
						(IReqIFPackageDescriptor) packgeService.fetch(configuration.get(), 
								 toHandle.getHandleFromFrontingUri(response.getURI(), null).get());

				IModelItemHandleToUriConverter toUri = 
						(IModelItemHandleToUriConverter)Activator.getInstance().getService(IModelItemHandleToUriConverter.class);

				String location = toUri.getFrontingUri(packageModelItem);
				
				if(location != null){
					// Maps the package URI onto the descriptor URI the caller expects. For
					// example, a path ending in reqif-packages/x becomes reqif/descriptors/x.
					location = location.replace("reqif-packages", "reqif/descriptors");
				}

				Model model = packageDescriptorConverter.convertToModel(packageModelItem);

				getContext().getResponse().setEntity(createBody(model, location));
				getContext().getResponse().removeHeaders("Location");
				getContext().getResponse().addHeader("Location", location);
				getContext().getResponse().addHeader(REQ_IF_DEFINITION_ID, reqifDefinitionId);
			
				getContext().getResponse().setStatusCode(HttpStatus.SC_CREATED);
			}
			catch(RuntimeException e){
				mappingService.rollbackMappings(mp);
				throw RMThrowables.propagate(e);
			}
		}
	}

	/**
	 * Maps Export and Import to their two fixed generated-by URIs; any other value yields null.
	 */
	private String getGeneratedByUrl(ReqIFPackageDescriptor.GeneratedBy gen){
		String result = null;
		if(gen.equals(ReqIFPackageDescriptor.GeneratedBy.Export)){
			result = "http://www.ibm.com/xmlns/rdm/reqif/generated#Export";
		}
		else if(gen.equals(ReqIFPackageDescriptor.GeneratedBy.Import)){
			result = "http://www.ibm.com/xmlns/rdm/reqif/generated#Import";
		}

		return result;
	}

	/**
	 * Serialises the model as abbreviated RDF/XML with the location as base, wrapped as a UTF-8
	 * body with the RDF/XML content type.
	 */
	private StringEntity createBody(Model model, String location){

		RDFWriter rdfWriter = model.getWriter("RDF/XML-ABBREV");
		String modelStr = RDFWriterUtil.serializeModelToString(rdfWriter, model, location);
		StringEntity body = new StringEntity(modelStr, CharSet.Utf8.toString());
		body.setContentType(HttpContentTypes.RdfXml.getMimeType());
		return body;
	}

}
