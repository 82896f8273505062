package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.aspose.words.DocumentBuilder;
import com.aspose.words.FileFormatInfo;
import com.aspose.words.FileFormatUtil;
import com.aspose.words.Style;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.ibm.rdm.fronting.server.Activator;
import com.ibm.rdm.fronting.server.common.HttpContentTypes;
import com.ibm.rdm.fronting.server.common.globalization.RRSNLS;
import com.ibm.rdm.fronting.server.common.util.StreamUtil;
import com.ibm.rdm.fronting.server.core.IServiceRequest;
import com.ibm.rdm.fronting.server.core.IServiceResponse;
import com.ibm.rdm.fronting.server.core.internal.InternalHttpExecutionContext;
import com.ibm.rdm.fronting.server.core.internal.RequestUtils;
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
import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import org.apache.http.HttpResponse;
import org.apache.http.entity.BasicHttpEntity;
import org.eclipse.osgi.util.NLS;

public class LegacyPublishService   {
	
    /**
     * Manifest keeps its sections in a map with no promised order, so this subclass also records,
     * in insertion order, each section name first created through getAttributes. initPublishing
     * reads the manifest through that map, so resources are processed in that order.
     */
    private static class OrderedManifest extends Manifest {
        private Map<String, Attributes> orderedAttributes;

        public OrderedManifest(FileInputStream fileInputStream) throws IOException {
            super(fileInputStream);
        }
        
        public Map<String, Attributes> getOrderedAttributes(){
            if(orderedAttributes == null){
                orderedAttributes = new LinkedHashMap<String, Attributes>();
            }
            return orderedAttributes;
        }

        
        @Override
        public Attributes getAttributes(String name) {
            // A name that already has an entry reuses it, so each section appears only once in the
            // ordered map.
            Attributes attr = (Attributes) getEntries().get(name);
            if(attr == null) {
                attr = new Attributes();
                getEntries().put(name, attr);
                
                /**
                 * If the attribute marker is null, it means this attributes is not
                 * in the manifest.  We save these in an insertion ordered map so
                 * that we can process them later in the order in which they were
                 * added to the map.
                 */
                getOrderedAttributes().put(name, attr);
            }
            return attr;
        }
    }
    
	/**
	 * Each value is the number compared with, and passed to, the page setup paper size in
	 * applyCustomPageSizetoStylesheet. Keep the numbers in step with that API when adding entries.
	 */
	enum PaperSize {
		A3(0), A4(1), A5(2), B4(3), B5(4), EXECUTIVE(5), FOLIO(6), LEDGER(7), LEGAL(8), LETTER(9), 
		ENVELOPE(10), QUARTO(11), STATEMENT(12), TABLOID(13), PAPER10x14(14), PAPER11x17(15);
		private int value;

		private PaperSize(int val) {
			value = val;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Returns null for a number with no matching constant. The result is only used in a debug
		 * message, where it prints as "null".
		 */
		public static PaperSize getPaperSize(int val) {
			for (PaperSize size : values()) {
				if (size.getValue() == val) {
					return size;
				}
			}
			return null;
		}
	}

	/**
	 * Order matters. Font and paper size are resolved before the loop because each stylesheet is
	 * rewritten on disk before it is uploaded. The template library JSON is posted last, after
	 * every report has uploaded. Any manifest entry without a name, a Location, or (for reports) a
	 * Label, or whose file is missing, aborts the whole initialization.
	 */
	public static void initPublishing() throws Exception  {
		// first check the font
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		boolean fontExistsOnServer = false;
		for (Font font : env.getAllFonts()) {
			if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
				fontExistsOnServer = true;
				break;
			}
		}
		
		PaperSize paperSize = null;
		try{
			// valueOf throws for an unknown name, and toUpperCase throws if the setting is null.
			// Both are caught below: paperSize stays null, a warning is logged, and page sizes are
			// left unchanged.
			paperSize = PaperSize.valueOf(Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize().toUpperCase());
			if(paperSize == null){
				throw new Exception();
			}
		}
		catch (Exception e) {
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomPaperSizeNotValid, (Object)Activator.getInstance().getService(IConfig.class).getRRDGReportsPaperSize()));			
		}
		
		if(!fontExistsOnServer){
			PublishService.logger.warn(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_CustomFontNotFound, (Object)Activator.getInstance().getService(IConfig.class).getPublishFont()));
		}
		
		// Ends with a slash, so a report URL is this prefix plus the encoded section name. For
		// example, section "summary" gives ".../publish/templateLibrary/summary".
		String repoURI = new StringBuilder().append(Config.getInstance().getRDMFrontSideURL()).append("/publish/templateLibrary/").toString();		
	
		IConfig config = Activator.getInstance().getService(IConfig.class);
		File directory = config.getAppContextConfigFile("reporting/initialization");
		String resourcesPath = directory.getAbsolutePath();
		if(!new File(resourcesPath).exists()){
			throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, resourcesPath));
		}
		
        OrderedManifest mf = getManifest(resourcesPath);
        Map<String, Attributes> orderedAttributes = mf.getOrderedAttributes();
    
		JSONObject jsonLibrary = new JSONObject();
		JSONArray reports = new JSONArray();
		PublishRPEReports rpe = new PublishRPEReports(null);
			
        String location = null;
        for(String name:orderedAttributes.keySet()){
            if(CharUtil.isNullOrBlank(name)){
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName,""));
                throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingName,""));
            }
            
            Attributes attributes = orderedAttributes.get(name);
            
            String contentType=attributes.getValue( Attributes.Name.CONTENT_TYPE);
            location = trimIfNotNull(attributes.getValue("Location"));
            
            if(CharUtil.isNullOrBlank(location)){
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
                throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLocation, name));
            }
            
            // parseBoolean is true only for "true" in any case. A missing or misspelled value
            // makes the entry a plain resource rather than a report.
            String isReportStr = trimIfNotNull(attributes.getValue("Is-Report"));
            boolean isReport = Boolean.parseBoolean(isReportStr);
            
            String url=null;
            String label = null;
            String description = null;
            String reportContext[] = null;
            JSONObject report = new JSONObject();
            if(isReport){
                label = trimIfNotNull(attributes.getValue("Label"));
                label = substituteTemplateMessage(label);
                
                if(CharUtil.isNullOrBlank(label)){
                    PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                    throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Manifest_Invalid_Format_MissingLabel, name));
                }
                
                description = trimIfNotNull(attributes.getValue("Description"));
                description = substituteTemplateMessage(description);
                
                JSONArray jsonReportContext = new JSONArray();
                String reportCtxt = trimIfNotNull(attributes.getValue("Context"));
                if(!CharUtil.isNullOrBlank(reportCtxt)){
                    // For example, "view, module" becomes ["view", " module"]; each part is
                    // trimmed when added to the JSON array.
                    reportContext = reportCtxt.split(",");
                }else{
                    //default for an unspecified context is to allow the report in all contexts
                    reportContext = new String[] { "view", "module", "collection" };
                }

                // Only report names are encoded. The encoded name is then used both in the URL and
                // as the upload slug, so the two match.
                name = UriUtil.encode(trimIfNotNull(name));
                url = new StringBuilder().append(repoURI).append(name).toString();
                url = url != null ? url.trim() : url;

                report.put("label", label);
                report.put("description", description);
                report.put("url", url);

                for(String cont:reportContext){
                    jsonReportContext.add(cont.trim());
                }
                //Places the reportContxt within the JSONObject Too
                report.put("context", jsonReportContext);
            }else if (name.endsWith(OutputFormat.DOC.getStylesheetExtension())){
                customizeStylesheet(resourcesPath, location, fontExistsOnServer, paperSize, OutputFormat.DOC);
            }else if (name.endsWith(OutputFormat.HTML.getStylesheetExtension())){
            	customizeStylesheet(resourcesPath, location, fontExistsOnServer, null, OutputFormat.HTML);
            }
                
            // Existence is checked here rather than before customizing, because
            // customizeStylesheet silently skips missing files.
            File file = new File(resourcesPath, location);
            if (!file.exists()){
                PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
                throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).ResourcePathNotFound, file.getAbsolutePath()));
            }
            
    		// A Location that is a directory uploads each direct child file under its own file
    		// name, using the section's content type. Subdirectories are skipped.
    		if (file.isFile()){
    		    try{
    			    postResource(file, contentType, name);
    		    }catch(RRSException e){
				    PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, e.getMessage()));
				    PublishService.logger.debug(new StringBuilder().append("Key Set:\n").append(attributes.keySet().toString()).append("\nValues:\n").append(attributes.values().toString()).toString());
				    throw RRSException.newInternalServerErrorException(NLS.bind(RRSNLS.getNLS(PublishMessages.class).Initialization_FailedToUploadFile, name, new StringBuilder().append("<br>").append(e.getMessage()).toString()));
				}
				// A report is listed in the library only after its template uploaded. Failing to
				// build or post its params file is logged and does not remove it.
				if (isReport){
					reports.add(report);
					if (PublishRPEReportsUtils.isOSSupported()){
						try {
	    					// Attempt to retrieve a params file for the template
	    					String reportInfo = rpe.getParams(url, label, description, file.getAbsolutePath());
	    					// If we get here, we have a params file. POST it
	    					postResource(StreamUtil.stringToUTFByteStream(reportInfo), "application/json", new StringBuilder().append(name).append(".json").toString());
	    				}
	    				catch (Exception e) {
	    					// Don't fail processing, just log the error.
	    					PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_EngineConfigurationError, e);
	    					PublishService.logger.debug(new StringBuilder().append("Unable to retireve ").append(label).append(" template parameters").toString());
	    				}
					}
					else {
						// Don't fail processing, just log the error.
						PublishService.logger.error(RRSNLS.getNLS(PublishMessages.class).RRDG_UnsupportedOS);
					}	
				}
    		}
    		else {
				for (File f : file.listFiles()){
					if (f.isFile()){
						if(f.getName().endsWith(OutputFormat.DOC.getStylesheetExtension())){
	                        customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, paperSize, OutputFormat.DOC);
                        }else if (f.getName().endsWith(OutputFormat.HTML.getStylesheetExtension())){
                        	customizeStylesheet(resourcesPath, f.getAbsolutePath(), fontExistsOnServer, null, OutputFormat.HTML);
                        }
						postResource(f, contentType, f.getName());
					}
				}
			}
		}
		
		jsonLibrary.put("reports", reports);    	
		// The slug "templateLibrary" matches the path used to build repoURI above.
		postResource(StreamUtil.stringToUTFByteStream(jsonLibrary.toString()), "application/json", "templateLibrary");
	}

	/**
	 * Rewrites a Word or CSS stylesheet in place with the configured font and, for Word, paper
	 * size. Any failure is logged and the file is left as it was.
	 */
	private static void customizeStylesheet(String resourcesPath, String location, boolean fontExists, PaperSize paperSize, OutputFormat format){
		if(location != null){
		    // Splits location at its last separator, so the directory part replaces resourcesPath
		    // and only the file name remains in location.
		    resourcesPath = location.substring(0, location.lastIndexOf(File.separator)+1);
		    location = location.substring(location.lastIndexOf(File.separator)+1);
		}
		
		File file = new File(resourcesPath, location);
		if ((!file.exists()) || (!file.isFile())){
			return;
		}
		
		switch(format){
			case DOC:
				FileInputStream input = null; 
				try{
					ConvertVisitor.initLicense();
					FileFormatInfo info = FileFormatUtil.detectFileFormat(file.getPath());
					// Only these two load formats are customized. Any other Word file is logged
					// and uploaded unchanged.
					if(!(info.getLoadFormat() == 10 || info.getLoadFormat() == 31)){
						PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_WordTemplateIncompatibleForCustomization, location));
						return;
					}
					input = new FileInputStream(file);
					com.aspose.words.Document doc = new com.aspose.words.Document(input);
					input.close();
					if(fontExists){
						// Errors in either helper are rethrown unchecked and caught below, so a
						// partly changed document is never saved.
						doc = applyCustomFontToStylesheet(doc, file.getName());
					}
					
					if(paperSize != null){
						doc = applyCustomPageSizetoStylesheet(doc, file.getName(), paperSize);
					}
					
					// Saves over the source file, so the upload that follows sends the customized
					// copy.
					doc.save(file.getAbsolutePath());					
				}
				catch (Exception e) {
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
				}
				break;
			case HTML:
				try {
					FileInputStream stream = new FileInputStream(file);
					StringBuffer cssFile = new StringBuffer(StreamUtil.readStream(stream));
					stream.close();
					// Each declaration is replaced up to, but not including, its semicolon. For
					// example, "font-family: Arial;" becomes font-family:"<configured
					// font>","sans-serif"; and the semicolon is kept.
					String key = "font-family:";
					String font = new StringBuilder()
					                   .append(key)
					                   .append("\"")
					                   .append(Activator.getInstance().getService(IConfig.class).getPublishFont())
					                   .append("\",\"sans-serif\"")
					                   .toString();
					
					// replace every font-family declaration, continuing after the previous one
					int init = cssFile.indexOf(key);
					while (init != -1){
						int end = cssFile.indexOf(";", init);
						if(end > init ){
							cssFile.delete(init, end);
							cssFile.insert(init, font);
							// Searching resumes after the inserted text, so the key inside the
							// replacement is never matched again and the loop ends.
							init = init + font.length();
						} else {
							// A key with no semicolon after it is left as it is, and the search
							// moves past it.
							init = init + key.length();
						}
						init = cssFile.indexOf(key, init);
					}
					
					FileOutputStream fileOutputStream = new FileOutputStream(file);
					// getBytes uses the platform default charset.
					fileOutputStream.write(cssFile.toString().getBytes());
					fileOutputStream.close();
				}
				catch (IOException e) {
					PublishService.logger.error(NLS.bind(RRSNLS.getNLS(PublishMessages.class).RRDG_UnableToLoadWordTemplateForCustomization, location), e);
				}
                break;
			default:
				PublishService.logger.warn(new StringBuilder().append("customizeStylesheet(...): Unexpected format ").append(format.name()).toString());					
		}
	}
	
	/**
	 * Sets the configured font on every style that has a font and does not already use it,
	 * ignoring case. The same document is returned, changed in place.
	 */
	private static com.aspose.words.Document applyCustomFontToStylesheet(com.aspose.words.Document doc, String fileName) {
		int fontCounter = 0;
		for (Style style : doc.getStyles()) {
			com.aspose.words.Font font = style.getFont();
			if (font != null) {
				try {
					if (font.getName().equalsIgnoreCase(Activator.getInstance().getService(IConfig.class).getPublishFont())) {
						PublishService.logger.debug(new StringBuilder().append("Font for ").append(style.getName()).append(" is the same as configured, skipping this style").toString());
					} else {	
						PublishService.logger.debug(new StringBuilder().append("Changing Style ").append(style.getName())
								.append(" font from ").append(font.getName()).append(" to ").append(Activator.getInstance().getService(IConfig.class).getPublishFont()).toString());
						font.setName(Activator.getInstance().getService(IConfig.class).getPublishFont());
						fontCounter++;
					}
				} catch (Exception e) {
					Throwables.propagate(e);
				}
			}
		}
		PublishService.logger.debug(new StringBuilder().append("Updated ").append(fontCounter).append(" fonts on ").append(fileName).toString());
		return doc;
	}
	
	/**
	 * Sets the first page setup's paper size when it differs from the configured one. The document
	 * is changed in place and returned.
	 */
	private static com.aspose.words.Document applyCustomPageSizetoStylesheet(com.aspose.words.Document doc, String fileName, PaperSize paperSize){
		try {
			DocumentBuilder builder = new DocumentBuilder(doc);
			if (builder.getPageSetup().getPaperSize() == paperSize.getValue()) {
				PublishService.logger.debug(new StringBuilder().append("Page size from ").append(fileName).append(" is the same as configured, skipping this template").toString());
			} else {
				PublishService.logger.debug(new StringBuilder().append("Changing page size from ")
						.append(PaperSize.getPaperSize(builder.getPageSetup().getPaperSize()))
						.append(" to ").append(paperSize).toString());
				builder.getPageSetup().setPaperSize(paperSize.getValue());
			}			
		} catch (Exception e) {
			Throwables.propagate(e);
		}
		
		return doc; 
	}
	
    /**
     * Stores content under the template namespace, replacing any existing resource: a delete is
     * tried first and its failure is ignored. JSON is re-serialized in JPI style before storing.
     * doGetResourceInternal turns it back into URI style when reading. The stream is not closed
     * here.
     */
    private static IServiceResponse postResource(/* not closed */InputStream content, String contentType, String slug){
        IServiceRequest postRequest;
        
        String url = new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(PublishServiceUtil.TemplateLocation.getNamespace()).append("/").toString();  
        
        StorageParams params = new StorageParams();
        params.setContentType(contentType);
        // contains, rather than equals, so that a JSON type with parameters such as a charset
        // still matches.
        if(Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())) {
            try {
                MappedJsonObject transform = MappedJsonObject.parse(content);
                content = new ByteArrayInputStream(transform.serializeToBytes(IDataTransformService.URIStyle.JPI));						
            } catch (Exception e) {
                throw Throwables.propagate(e);
            } 
        }
        
        params.setURI(new StringBuilder().append(url).append(slug).toString());
        params.setPreauthorizedUser();
        params.setDontVersion(true);
        
        try {
            IStorageService.DELETE.create(params).execute();
        }
        catch (Exception e) {
            // delete failed, create may still work.
        }
        
        params.setName(slug);
        // The create request goes to the namespace container with the slug as its name. The full
        // URI set above is used only for the delete.
        params.setURI(url);           
        postRequest = IStorageService.CREATE.create(params.setStream(content));
        IServiceResponse response = postRequest.execute();
        return response;
    }

    private static IServiceResponse postResource(File resourceFile, String contentType, String slug){
        try {
            InputStream content = new FileInputStream(resourceFile);
            return postResource(content, contentType, slug);
        } catch (FileNotFoundException e){
            throw Throwables.propagate(e);
        }
    }
    
    /**
     * Serves a stored template resource by the last segment of the request path. For example,
     * ".../publish/templateLibrary/summary" reads "summary" from the template namespace.
     */
    protected void doGetResourceInternal(InternalHttpExecutionContext context, String uri) throws UnsupportedEncodingException, Exception {
        String requestURI = RequestUtils.getRequestURI(context.getRequest());
        PublishService.logger.debug(new StringBuilder().append(context.getRequest().getRequestLine().getMethod()).append(": ").append(requestURI).toString());
       
        String name = requestURI.substring(requestURI.lastIndexOf("/")+1);
        String location = new StringBuilder().append(Config.getInstance().getJFSStorageUrl()).append(PublishServiceUtil.TemplateLocation.getNamespace()).append("/").append(name).toString();
        
        // Convert uri to path relative to the resource location.
        IServiceRequest request = IStorageService.RETRIEVE.create(context.getStorageParams().setURI(location));
        IServiceResponse response = request.execute();
        InputStream stream = (InputStream)response.getAdapter(InputStream.class);
        String contentType = response.getContentType();
        
        if (Strings.nullToEmpty(contentType).contains(HttpContentTypes.Json.getMimeType())){
            // convert stream to Jpi mapped json object, then serialize to bytes
            // back to uris
            MappedJsonObject transform = MappedJsonObject.parse(stream);
            byte[] contentBytes = transform.serializeToBytes(IDataTransformService.URIStyle.URI);
            addContentToResponse(context.getResponse(), contentBytes, contentType);
        } else {
            byte contentBytes[] = StreamUtil.toBytes(stream);
            addContentToResponse( context.getResponse(), contentBytes, contentType);
        }
        PublishService.logger.debug(context.getResponse().getStatusLine() + ": "+ location);
    }
    
    /**
     * Content-Length is taken from the byte array length, so the whole body is buffered before it
     * is sent.
     */
    protected void addContentToResponse(HttpResponse response, byte[] contentBytes, String contentType) throws Exception{
        InputStream contentStream = new ByteArrayInputStream(contentBytes);
        BasicHttpEntity outEntity = new BasicHttpEntity();
        outEntity.setContentType(contentType);
        response.setEntity( outEntity );
        outEntity.setContent(contentStream);
        response.setHeader("Content-Length", String.valueOf(contentBytes.length));
        response.setHeader("Content-Type", contentType);
    }
    
    
}
