package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.aspose.words.BuiltInDocumentProperties;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.DocumentProperty;
import com.aspose.words.FileFormatInfo;
import com.aspose.words.FileFormatUtil;
import com.aspose.words.Style;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.CharSet;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.json.MappedJsonObject;
import com.ibm.rdm.fronting.server.core.storage.IStorageService;
import com.ibm.rdm.fronting.server.core.storage.StorageParams;
import com.ibm.rdm.fronting.server.exception.RRSException;
import com.ibm.rdm.fronting.server.internal.xhtmlstream.IDataTransformService;
import com.ibm.rdm.fronting.server.rrs.publish.PublishMessages;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.OutputFormat;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReports;
import com.ibm.rdm.fronting.server.rrs.publish.internal.rpe.PublishRPEReportsUtils;
import com.ibm.rdm.fronting.server.services.documentConverter.internal.impl.ConvertVisitor;
import com.ibm.rdm.fronting.server.util.CharUtil;
import com.ibm.rdm.fronting.server.util.Config;
import com.ibm.rdm.fronting.server.util.IConfig;
import com.ibm.rdm.fronting.server.util.Tracer;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.json.JSONArray;
import com.ibm.team.json.JSONObject;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import org.eclipse.osgi.util.NLS;

public class LegacyPublishService {

	// Extends manifest to gain access to the attributes and preserve its ordering
	private static class OrderedManifest extends Manifest
	{
		private Map<String, Attributes> orderedAttributes;

		public OrderedManifest(FileInputStream in) throws IOException {
			super(in);
		}

		public Map<String, Attributes> getOrderedAttributes() {
			// The map is created lazily instead of by a field initializer. super(in) can call
			// getAttributes before the subclass fields are initialized, and an initializer would
			// then replace the map and lose those entries.
			if (orderedAttributes == null) orderedAttributes = new LinkedHashMap<String, Attributes>();
			return orderedAttributes;
		}

		@Override
		public Attributes getAttributes(String name) {
			// Entries reach the ordered map only through this method, when a name is seen for the
			// first time. A name already present in getEntries() is not added again, so each name
			// appears once, in first-seen order.
			Attributes attr = (Attributes) getEntries().get(name);
			if (attr == null) {
				attr = new Attributes();
				getEntries().put(name, attr);
				getOrderedAttributes().put(name, attr);
			}
			return (attr);
		}
	}
	
	// Paper sizes with their numeric page setup values
	enum PaperSize {
		A3(0),
		A4(1),
		A5(2),
		B4(3),
		B5(4),
		EXECUTIVE(5),
		FOLIO(6),
		LEDGER(7),
		LEGAL(8),
		LETTER(9),
		ENVELOPE(10),
		QUARTO(11),
		STATEMENT(12),
		TABLOID(13),
		PAPER10x14(14),
		PAPER11x17(15);
		
		private int value;
		
		private PaperSize(int val) {
			value = val;
		}
		
		public int getValue() {
			return value;
		}
		
		public static PaperSize getPaperSize(int val) {
			for (PaperSize size : values()) {
				if (size.getValue() == val) {
					return size;
				}
			}
			// Returns null for a value with no matching constant. Callers use the result only for
			// logging.
			return null;
		}
	}
	
	//This function will upload the resources once they've been read from the resource directory 
	public static void initPublishing(Tracer _tracer) throws Exception {
		// Loads the publishing resources listed in the manifest of the reporting initialization
		// directory and uploads them to storage. Entries are handled in manifest order. Word and
		// HTML stylesheets are rewritten on disk before they are uploaded. A report entry is also
		// listed in the template library, which is uploaded last. Any invalid manifest entry or
		// missing path aborts the whole run with an internal server error.
		final String _source = Tracer.getSource(LegacyPublishService.class, "initPublishing"); //$NON-NLS-1$
		_tracer.call(_source);
		
		_tracer.debug("Check the configured font exists on the server", new Object[0]);//$NON-NLS-1$
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		boolean fontExistsOnServer = false;
		// The font name is compared case-insensitively. A missing font only logs a warning, and it
		// turns off font customization for every stylesheet below.
		for (Font font : env.getAllFonts()) {
		   if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
			   fontExistsOnServer = true;
			   break;
		   }
		}
		_tracer.debug("Font exists on the server: " + fontExistsOnServer, new Object[]{fontExistsOnServer});//$NON-NLS-1$
		
		//Check the configured reports paper size is a valid format
		//When it isn't, a warning is logged and no paper size is applied
		PaperSize paperSize = null;
		try {
			// An unknown name makes valueOf throw, and the exception is caught below. paperSize
			// then stays null, so Word templates keep their own page size.
			paperSize = PaperSize.valueOf(Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize().toUpperCase());
			if (paperSize == null) { 
				_tracer.warn("Unable to obtain paper size");//$NON-NLS-1$
				throw new Exception("Invalid paper size");//$NON-NLS-1$
			}
		} catch (Exception e){ 
			_tracer.warn(e.getMessage());
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomPaperSizeNotValid, Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize()));
		}
		if (!fontExistsOnServer) {
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomFontNotFound, Activator.getInstance().getService(IConfig.class).getPublishFont()));
		}

		String repoURI = Config.getInstance().getRDMFrontSideURL() + "/publish/templateLibrary/"; //$NON-NLS-1$
		IConfig config = Activator.getInstance().getService(IConfig.class);
		
		File directory = config.getAppContextConfigFile("reporting/initialization"); //$NON-NLS-1$
		String resourcesPath = directory.getAbsolutePath(); 
		if (!(new File(resourcesPath)).exists()) {
			_tracer.warn("Resources path does not exist"); //$NON-NLS-1$
			throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, resourcesPath));
		}
	    OrderedManifest mf = getManifest(resourcesPath);
        Map<String, Attributes> orderedAttributes = mf.getOrderedAttributes();

		// create json library object to store reports
        JSONObject jsonLibrary = new JSONObject();
        JSONArray reports = new JSONArray();
		
		PublishRPEReports rpe = new PublishRPEReports(null, _tracer);
        
        // process each manifest entry
        for (String name : orderedAttributes.keySet()) {
			// A blank section name cannot be uploaded or referenced, so it stops initialization
			// instead of being skipped.
			if (CharUtil.isNullOrBlank(name)) {
				_tracer.warn("Empty or null attribute detected"); //$NON-NLS-1$
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName, "")); //$NON-NLS-1$
				throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName, "")); //$NON-NLS-1$
			}
			Attributes attributes = orderedAttributes.get(name);
			String contentType = attributes.getValue(Attributes.Name.CONTENT_TYPE);
			String location = trimIfNotNull(attributes.getValue("Location")); //$NON-NLS-1$
			if (CharUtil.isNullOrBlank(location)) {
				_tracer.warn("Empty or null location attribute detected"); //$NON-NLS-1$
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
				throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
			}
			
			// Check whether the entry is a report
			String isReportStr = trimIfNotNull(attributes.getValue("Is-Report")); //$NON-NLS-1$
			boolean isReport = Boolean.parseBoolean(isReportStr);
			String url = null;
			String description = null;
			String label = null;
			String[] reportContext = null;
			
			// report describing information in json format to add to library
			JSONObject report = new JSONObject();
			if (isReport) {
                //extract label
                label = trimIfNotNull(attributes.getValue("Label")); //$NON-NLS-1$
                // The label is checked only after substitution, so a message key that resolves to
                // blank is also rejected.
                label = substituteTemplateMessage(label);
                
                if (CharUtil.isNullOrBlank(label)) {
                	_tracer.warn("Empty or null label attribute detected"); //$NON-NLS-1$
                	PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                	throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                }
                
                //extract description
                description = trimIfNotNull(attributes.getValue("Description")); //$NON-NLS-1$
                description = substituteTemplateMessage(description);
                
				//extract report context, defaulting to all contexts
				JSONArray jsonReportContext = new JSONArray();
				String reportCtxt = trimIfNotNull(attributes.getValue("Context")); //$NON-NLS-1$
				if (!CharUtil.isNullOrBlank(reportCtxt)) {
					// Each context is trimmed when it is added, so "view, module" gives
					// ["view","module"].
					reportContext = reportCtxt.split(","); //$NON-NLS-1$
				} else {
					reportContext = new String[] {"view", "module", "collection"}; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				}

				// From here on, name holds the encoded form. The report URL, the upload slug, the
				// ".json" parameters slug and later log messages all use it. Non-report entries
				// keep the raw name.
				name = UriUtil.encode(trimIfNotNull(name));
				url = repoURI + name;
				url = (url != null) ? url.trim() : url;
				
                report.put("label", label); //$NON-NLS-1$
				report.put("description", description); //$NON-NLS-1$
				report.put("url", url); //$NON-NLS-1$
				for (String cont : reportContext) {
					jsonReportContext.add(cont.trim()); 				
				}
				report.put("context", jsonReportContext); //$NON-NLS-1$
			} else {
				// Customise stylesheets
				if (name.endsWith(OutputFormat.DOC.getStylesheetExtension()))
					customizeStylesheet(resourcesPath, location, fontExistsOnServer, paperSize, OutputFormat.DOC);
				else if (name.endsWith(OutputFormat.HTML.getStylesheetExtension()))
					customizeStylesheet(resourcesPath, location, fontExistsOnServer, null, OutputFormat.HTML);
			}
			
			// For stylesheet entries this runs after customization, so the uploaded file already
			// contains the rewritten content.
			File file = new File(resourcesPath, location);
			if (!file.exists()) {
				_tracer.warn("Path not found", new Object[]{resourcesPath, location}); //$NON-NLS-1$
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
				throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
			}
			
			if (file.isFile()) {
				try {
					// Any upload failure aborts initialization, and the entry's attributes are
					// traced for diagnosis.
					postResource(file, contentType, name, _tracer);
				} catch (RRSException e) {
					_tracer.warn(e.getMessage());
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, e.getMessage()));
					_tracer.debug("Key Set:\n" + attributes.keySet().toString() + "\nValues:\n" + attributes.values().toString(), new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
					throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, "<br>" + e.getMessage())); //$NON-NLS-1$
				}
				if (isReport) {
					// The report is listed even if its parameter upload below fails. That failure
					// is only logged.
					reports.add(report);
	                // upload the report template parameters alongside the report
	     			if (PublishRPEReportsUtils.isOSSupported()) {
	     				try {
	     					String reportInfo = rpe.getParams(url, label, description, file.getAbsolutePath());
	     	    			postResource(StreamUtil.stringToUTFByteStream(reportInfo), "application/json", name + ".json", _tracer); //$NON-NLS-1$ //$NON-NLS-2$
	     				} catch (Exception e) {
	     					_tracer.warn(e.getMessage());
	     					PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_EngineConfigurationError, e);
	     					_tracer.debug("Unable to retireve " + label + " template parameters", new Object[0]); //$NON-NLS-1$ //$NON-NLS-2$
	     				}
	     			} else {
	     				PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_UnsupportedOS);
	     			}
				}
			} else {
				// For a directory, only its direct files are uploaded, each under its own file
				// name and with the entry's content type. Subdirectories are ignored, and nothing
				// here is added to the template library.
				for (File f : file.listFiles()) {
					if (f.isFile()) {
						// Customise stylesheets
						if (f.getName().endsWith(OutputFormat.DOC.getStylesheetExtension()))
							customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, paperSize, OutputFormat.DOC);
						else if (f.getName().endsWith(OutputFormat.HTML.getStylesheetExtension()))
							customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, null, OutputFormat.HTML);
						
						postResource(f, contentType, f.getName(), _tracer);
					}
				}
			}
		}
        // upload the template library listing all reports
		jsonLibrary.put("reports", reports); //$NON-NLS-1$
        // This is uploaded after every entry, so it replaces the previous library only once all
        // resources have been stored.
        postResource(StreamUtil.stringToUTFByteStream(jsonLibrary.toString()), "application/json", "templateLibrary", _tracer); //$NON-NLS-1$ //$NON-NLS-2$
		_tracer.endCall(_source);
	}
	
	//This function will modify the stylesheet with the configured formatting:
	//for Word templates the font (when it exists on the server) and the paper size,
	//for HTML stylesheets the font-family declarations.
	private static void customizeStylesheet(String resourcesPath, String location, boolean fontExists, PaperSize paperSize, OutputFormat format) {
		if (location != null) {
			// The location is split at its last separator into a directory and a file name. For
			// directory entries the caller passes an absolute path, so this also replaces
			// resourcesPath.
			resourcesPath = location.substring(0, location.lastIndexOf(File.separator) + 1);
			location = location.substring(location.lastIndexOf(File.separator) + 1);
		}
		File file = new File(resourcesPath, location);
		if (!file.exists() || !file.isFile())
			return;
		
		switch (format) {
		case DOC:
			FileInputStream input = null;
			try {				
				// Load the template as aspose.document
				ConvertVisitor.initLicense();
				FileFormatInfo info = FileFormatUtil.detectFileFormat(file.getPath());
				// only the supported template load formats are customized
				if (info.getLoadFormat() != 10  && info.getLoadFormat() != 31 ) {
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_WordTemplateIncompatibleForCustomization, location));
					return;
				}
				else {
					input = new FileInputStream (file);
					com.aspose.words.Document doc = new com.aspose.words.Document(input);				
					// The stream is closed before the save below, which writes back to the same
					// file.
					input.close();				

					//sanitize the doc by resetting author etc
					try {
						sanitizeTheDoc(doc, file);
					}
					catch (Throwable t) {
						// A failure here is only logged, so font and page size are still applied
						// and the file is still saved.
						PublishService.logger.error(t.getMessage());
					}

					// Customise font
					if (fontExists)
						doc = applyCustomFontToStylesheet(doc, file.getName());
					
					// Customise page size
					if (paperSize != null)
						doc = applyCustomPageSizetoStylesheet(doc, file.getName(), paperSize);
					
					// Save the doc
					doc.save(file.getAbsolutePath());
				}
				
			} catch (Exception e) {
				// The template on disk is left as it was on any failure, because the save is the
				// last step. Unchecked exceptions rethrown by the helpers end up here too.
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
			}
			
			break;
		case HTML:
			
			FileInputStream stream = null;
			try {
				stream = new FileInputStream(file);
				StringBuffer cssFile = new StringBuffer(StreamUtil.readStream(stream));
				stream.close();
				
				// Replace the font-family with custom font
				String key = "font-family:"; //$NON-NLS-1$
				String font = key + "\""+ Activator.getInstance().getService(IConfig.class).getPublishFont() + "\",\"sans-serif\""; //$NON-NLS-1$ //$NON-NLS-2$
				// Each declaration is replaced up to, but not including, its ';'. For example,
				// "font-family: Arial;" becomes font-family:"<configured font>","sans-serif";. A
				// key with no ';' after it is left unchanged.
				int init = cssFile.indexOf(key);
				while (init != -1) {
					int end = cssFile.indexOf(";", init); //$NON-NLS-1$
					if (end > init) {
						cssFile.delete(init, end);
						cssFile.insert(init, font);
					}
					// The search resumes past the key just written. The inserted text starts with
					// the key, so without this step the same declaration would match forever.
					init = cssFile.indexOf(key, init + key.length());
				}
				
				// Write the file
				FileOutputStream fileOutputStream = new FileOutputStream(file);
				// The file is written back as UTF-8 whatever its original encoding was.
				fileOutputStream.write(cssFile.toString().getBytes(CharSet.Utf8.getJavaCanonicalForm()));
				fileOutputStream.close();
			} catch (IOException e) {
				PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
			}
			break;
		
		default:
			PublishService.logger.warn("customizeStylesheet(...): Unexpected format "+format.name()); //$NON-NLS-1$
			break;
		}
	}

	private static void sanitizeTheDoc(com.aspose.words.Document doc, File file) {

		PublishService.logger.info("Sanitizing " + file.getName()); //$NON-NLS-1$

		//Only built-in document properties are reset; custom properties are left as they are
		BuiltInDocumentProperties builtInProps = doc.getBuiltInDocumentProperties();
		for (DocumentProperty documentProperty : builtInProps) {
			// Only these three properties are cleared, and they are set to an empty string rather
			// than removed.
			if ("Author".equals(documentProperty.getName()) ||  //$NON-NLS-1$
					"Company".equals(documentProperty.getName()) ||  //$NON-NLS-1$
					"LastSavedBy".equals(documentProperty.getName())) { //$NON-NLS-1$
				documentProperty.setValue("");  //$NON-NLS-1$
			}
		}
	}

	private static com.aspose.words.Document applyCustomFontToStylesheet(com.aspose.words.Document doc, String fileName) {
		int fontCounter = 0;
		for (Style style : doc.getStyles()) {
			com.aspose.words.Font font = style.getFont();
			if (font == null) continue;
			try {
				// Styles that already use the configured font are skipped, so the counter logs
				// only real changes.
				if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
					PublishService.logger.debug("Font for " + style.getName() + " is the same as configured, skipping this style"); //$NON-NLS-1$ //$NON-NLS-2$
					continue;
				}
				
				PublishService.logger.debug("Changing Style " + style.getName() + " font from " + font.getName() + " to " + Activator.getInstance().getService(IConfig.class).getPublishFont()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				font.setName(Activator.getInstance().getService(IConfig.class).getPublishFont());
				fontCounter++;
			} catch (Exception e) {
				// This rethrows as unchecked, which aborts the whole customization in the caller,
				// so the template is not saved.
				Throwables.propagate(e);
			}
		}
		PublishService.logger.debug("Updated " + fontCounter + " fonts on " + fileName); //$NON-NLS-1$ //$NON-NLS-2$
		return doc;
	}
	
	private static com.aspose.words.Document applyCustomPageSizetoStylesheet(com.aspose.words.Document doc, String fileName, PaperSize paperSize) {
		try {
			DocumentBuilder builder = new DocumentBuilder(doc);
			// The comparison uses the numeric page-setup value. The setting goes through the
			// builder's current page setup.
			if (builder.getPageSetup().getPaperSize() == paperSize.getValue()) {
				PublishService.logger.debug("Page size from " + fileName + " is the same as configured, skipping this template"); //$NON-NLS-1$ //$NON-NLS-2$
			} else {
				PublishService.logger.debug("Changing page size from " + PaperSize.getPaperSize(builder.getPageSetup().getPaperSize()) + " to " + paperSize); //$NON-NLS-1$ //$NON-NLS-2$
				builder.getPageSetup().setPaperSize(paperSize.getValue());
			}
		} catch (Exception e) {
			Throwables.propagate(e);
		}
		return doc;
	}
	
	private static IServiceResponse postResource(InputStream content, String contentType, String slug, Tracer _tracer) {
		final String _source = Tracer.getSource(LegacyPublishService.class, "postResource1"); //$NON-NLS-1$
		_tracer.call(_source, content, contentType, slug);
		
		// Update the templates with same name (slug)
		String url = Config.getInstance().getJFSStorageUrl() + PublishServiceUtil.TemplateLocation.getStorageName() + "/"; //$NON-NLS-1$
		
		StorageParams params = new StorageParams();
		params.setContentType(contentType);
		
		// Re-serialize JSON content before storing it
		if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
			try {
				MappedJsonObject obj = MappedJsonObject.parse(content);
				content = (new ByteArrayInputStream(obj.serializeToBytes(IDataTransformService.URIStyle.JPI)));
			} catch (Exception e) {
				_tracer.warn(e.getMessage()); 
				throw Throwables.propagate(e);
			}
		}
		
		// Delete existing template and then create the new one
		params.setURI(url + slug);
		// The existing resource with the same slug is deleted first, and versioning is turned off,
		// so a repeated initialization replaces content instead of adding versions.
		params.setPreauthorizedUser();
		params.setDontVersion(true);
		
		try {
			IStorageService.DELETE.create(params).execute();
		} catch (Exception e) {
			// A failed delete, for example when nothing is stored yet, is only traced, and the
			// create still runs.
			_tracer.warn(e.getMessage());
		}

		params.setName(slug);
		// The create goes to the collection URL, with the slug as the resource name, unlike the
		// delete, which targets the resource URL.
		params.setURI(url);
		IServiceResponse response = IStorageService.CREATE.create(params.setStream(content)).execute();
		
		_tracer.endCall(_source);
		return response;
	}
	
	private static IServiceResponse postResource(File resourceFile, String contentType, String slug, Tracer _tracer) {
		final String _source = Tracer.getSource(LegacyPublishService.class, "postResource2"); //$NON-NLS-1$
		_tracer.call(_source, resourceFile, contentType, slug);
		
		try {
			// The stream is opened here and handed to the other overload, which stores it.
			InputStream content = new FileInputStream(resourceFile);
			return postResource(content, contentType, slug, _tracer);
		} catch (FileNotFoundException e) {
			_tracer.warn(e.getMessage());
			throw Throwables.propagate(e);
		} finally {
			_tracer.endCall(_source);
		}
	}

		
}
