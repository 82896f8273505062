/*
 * Handles GET requests for sprites: a "js/" prefix returns the JSON mapping data and an "img/"
 * prefix returns the PNG. After the prefix, "bundle" with an id parameter selects a web bundle
 * sprite, and "processattachment" with a pa parameter selects a sprite built from a process area's
 * attachments. Built sprites are cached in two maps, each guarded by its own monitor. A bundle
 * sprite is rebuilt only when its file is missing. A process-area sprite is also rebuilt when the
 * project configuration ETag changes. serveRequest then answers conditional requests from the
 * ETag, optionally adds long-lived caching headers, and writes the body.
 */
package com.ibm.team.rtc.common.internal.service.web.sprite;

import com.ibm.team.process.common.IProcessArea;
import com.ibm.team.process.common.IProcessAttachment;
import com.ibm.team.process.common.IProjectArea;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.process.service.IProcessServerService;
import com.ibm.team.process.service.IServerProcess;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.LogFactory;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.transport.HttpUtil;
import com.ibm.team.repository.common.transport.ServerHttpUtil;
import com.ibm.team.repository.common.transport.TeamContent;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.rtc.common.service.projectarea.IProjectConfigurationETagService;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;

public class SpriteImageService extends TeamRawService implements ISpriteImageService {


    private static final String IMAGE_PREFIX = "img/";
    private static final String MAPPING_DATA_PREFIX = "js/";

    private static final String PROCESS_ATTACHMENT_REQUEST = "processattachment";
    private static final String PROCESS_ATTACHMENT_PARAM = "pa";
    private static final String BUNDLE_ID_PARAM = "id";
    private static final String CACHE_PARAM = "c";
    private static final String BUNDLE_REQUEST = "bundle";
    
    private static final String PNG_MIME_TYPE = "image/png";
    /**
     * JSON mapping data is sent with this type and the request's charset.
     */
    private static final String JSON_MIME_TYPE = "text/json";
    
    // one year in seconds
    private static final long MAX_AGE_DEFAULT = 31536000L;
    
    /**
     * Plain HashMaps, each accessed only while holding its own monitor, so concurrent requests
     * neither race on these maps nor build the same sprite twice.
     */
    private final HashMap<String, SpriteBuilder.SpriteImage> fProcessAreaSprite = new HashMap<String, SpriteBuilder.SpriteImage>();
    private final HashMap<String, SpriteBuilder.SpriteImage> fBundleSprite = new HashMap<String, SpriteBuilder.SpriteImage>();

    /**
     * Receives any exception from request handling before a 500 error is returned.
     */
    private Log fLog = LogFactory.getLog("com.ibm.team.rtc.common.service"); //$NON-NLS-1$

    @Override
    protected void activate() {
    }

    @Override
    public void perform_GET(String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        try {
            boolean isIMG = false;
            boolean isUnknown = false;
            
            // For example, "img/processattachment" leaves "processattachment" with isIMG true,
            // while "js/bundle" leaves "bundle" with isIMG false.
            if (uri.startsWith(MAPPING_DATA_PREFIX)) {
                uri = uri.substring(MAPPING_DATA_PREFIX.length());
            } else if (uri.startsWith(IMAGE_PREFIX)) {
                uri = uri.substring(IMAGE_PREFIX.length());
                isIMG = true;
            } else {
                isUnknown = true;
            }
            
            if (!isUnknown) {
                // A prefix match, so any remainder that starts with "bundle" takes this branch.
                if (uri.startsWith(BUNDLE_REQUEST)) {
                    String bundleId = request.getParameter(BUNDLE_ID_PARAM);
                    if (bundleId != null) {
                        serveBundleRequest(request, response, bundleId, isIMG);
                        return;
                    }
                    return;
                } else if (uri.startsWith(PROCESS_ATTACHMENT_REQUEST)) {
                    String processAreaId = request.getParameter(PROCESS_ATTACHMENT_PARAM);
                    if (processAreaId != null) {
                        serveProcessAttachmentRequest(request, response, processAreaId, isIMG);
                        return;
                    }
                }
            }
        } catch (Exception e) {
            fLog.error("Problems serving sprite image service request", e); //$NON-NLS-1$
            // Every exception from lookup, building or writing ends here and is returned as a
            // serialized 500 error.
            ServerHttpUtil.serializeError(request, response, getRequestRepositoryURL(), e, HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        // Reached for an unknown prefix, an unknown request kind, or a processattachment request
        // without a pa parameter.
        response.sendError(HttpServletResponse.SC_NOT_FOUND);
    }

    private void serveBundleRequest(HttpServletRequest request, HttpServletResponse response, String bundleId, boolean isIMG) throws IOException, TeamRepositoryException {
        SpriteBuilder.SpriteImage img;
        // The build runs while the lock is held, so concurrent requests for any bundle wait
        // instead of building it twice.
        synchronized (fBundleSprite) {
        img = fBundleSprite.get(bundleId);

        if (img == null || !img.exists()) {
            img = buildFromWebBundle(bundleId);
            // The sprite is cached under its name and alias so a request by either reaches the
            // same object. If the sprite has no images, ids is empty, nothing is cached and the
            // next request rebuilds it.
            for (String id : img.ids) {
                fBundleSprite.put(id, img);
            }
        }
        }

        serveRequest(request, response, img, isIMG);
    }

    /**
     * An empty or unparsable id gives a null handle, which becomes an exception and therefore a
     * 500 response.
     */
    private String getProjectAreaETag(String processAreaId) throws TeamRepositoryException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, processAreaId);
        if (projectAreaHandle == null) {
            throw new TeamRepositoryException("Invalid process area UUID");
        }
        IProjectConfigurationETagService service = (IProjectConfigurationETagService) getService(IProjectConfigurationETagService.class);
        UUID eTag = service.getETag(projectAreaHandle);
        return eTag.getUuidValue();
    }
    
    private void serveProcessAttachmentRequest(HttpServletRequest request, HttpServletResponse response, String processAreaId, boolean isIMG) throws TeamRepositoryException, IOException {
        // Looked up before taking the lock, so the ETag service call does not block other
        // process-area requests.
        String projectAreaETag = getProjectAreaETag(processAreaId);
                
        SpriteBuilder.SpriteImage img;
        synchronized (fProcessAreaSprite) {
        img = fProcessAreaSprite.get(processAreaId);
        // A changed project configuration ETag makes the cached sprite stale; its PNG is deleted
        // before a rebuild.
        if (img != null && !img.eTag.equals(projectAreaETag)) {
            img.destroy();
            img = null;
        }
        
        if (img == null || !img.exists()) {
            img = buildFromProcessArea(processAreaId, projectAreaETag);
            fProcessAreaSprite.put(processAreaId, img);
        }
        }
        
        serveRequest(request, response, img, isIMG);
    }
    
    
    private void serveRequest(HttpServletRequest request, HttpServletResponse response, SpriteBuilder.SpriteImage img, boolean isIMG) throws IOException {
        // HTTP ETags are quoted, so an ETag of abc is sent and compared as "abc" including the
        // quotes.
        String responseETag = "\"" + img.eTag + "\"";
        if (handleETag(responseETag, request, response)) {
            return;
        }

        // Caching headers are set when the c parameter is present or for PNGs of bundle sprites,
        // whose URLs carry the etag. Process-area image URLs always carry c=<configuration ETag>,
        // so their PNGs are cached too.
        if (request.getParameter(CACHE_PARAM) != null || (isIMG && img.immutableImageContent)) {
            setCachingHeader(response, img);
        }

        if (isIMG) {
            serveSpriteImagePNG(request, response, img);
        } else {
            serveSpriteImageMappingData(request, response, img);
        }        
    }
    
    private static void serveSpriteImageMappingData(HttpServletRequest request, HttpServletResponse response, final SpriteBuilder.SpriteImage img)  {
        response.setContentType(HttpUtil.contentTypeHeader(JSON_MIME_TYPE, ServerHttpUtil.getCharset(request).toString()));
        response.setStatus(HttpServletResponse.SC_OK);
                
        PrintWriter writer;
        try {
            writer = response.getWriter();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        
        try {
            // Writes the JSON in compact form; the writer is closed even if writing fails.
            writer.write(img.mappingData.toString(false));
        }
        finally {
            writer.close();
        }
    }
    
    
    /**
     * Copies the temporary PNG to the response 1024 bytes at a time; both streams are closed in
     * the finally block.
     */
    private static void serveSpriteImagePNG(HttpServletRequest request, HttpServletResponse response, final SpriteBuilder.SpriteImage img) throws IOException {
        response.setContentType(HttpUtil.contentTypeHeader(PNG_MIME_TYPE, null));
        response.setStatus(HttpServletResponse.SC_OK);
                
        InputStream inputStream = new FileInputStream(img.pngFile);
        OutputStream outputStream = response.getOutputStream();

        byte[] buffer = new byte[1024];
        int readBytes = 0;

        try {
            while ((readBytes = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readBytes);
            }
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            try {
                outputStream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
    
    
    /**
     * Marks the response as cacheable by any cache for one year.
     */
    private static void setCachingHeader(final HttpServletResponse response, final SpriteBuilder.SpriteImage img) {
        // Since 1.1:
        response.setHeader("Cache-Control",  String.format("public, max-age=%d", MAX_AGE_DEFAULT));
        // Since 1.0, for http 1.0 compliance:
        response.setDateHeader("Last-Modified", 1);
        // The Expires header is in GMT and is specified as a Date.
        long expires = System.currentTimeMillis() + MAX_AGE_DEFAULT * 1000L;
        response.setDateHeader("Expires", expires); //$NON-NLS-1$
    }
    
    /**
     * Returns true when a 412 or 304 status has been set and no body should follow. Otherwise it
     * sets the ETag header and returns false so the body is written.
     */
    private static boolean handleETag(String etag, HttpServletRequest request, HttpServletResponse response) {
        String ifMatch = request.getHeader("If-Match");
        // An If-Match of "*" always passes; any other value must list this ETag or the request
        // fails with 412.
        if(ifMatch != null && !ifMatch.equals("*")) { //$NON-NLS-1$
            List<String> tags = HttpUtil.splitHashRuleHeader(ifMatch, 1, Integer.MAX_VALUE);
            if(!tags.contains(etag)) {
                response.setStatus(HttpServletResponse.SC_PRECONDITION_FAILED);
                return true;
            }
        }   
        String ifNoneMatch = request.getHeader("If-None-Match");
        if(ifNoneMatch != null) { 
            List<String> tags = HttpUtil.splitHashRuleHeader(ifNoneMatch,1, Integer.MAX_VALUE);
            // If-None-Match matching this ETag, or "*", means the client's copy is current, so 304
            // is sent.
            if(tags.contains(etag) || ifNoneMatch.equals("*")) { //$NON-NLS-1$
                response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                return true;
            }
        }
        response.setHeader("ETag", etag); //$NON-NLS-1$
        return false;
    }
    
    /**
     * Returns null for a null, empty or malformed UUID instead of throwing, so each caller handles
     * all three cases with one null check.
     */
    private IItemHandle getItemHandle(IItemType itemType, String uuidValue) {
        if (uuidValue == null || uuidValue.length() == 0) {
            return null;
        }
        try {
            UUID itemId = UUID.valueOf(uuidValue);
            return itemType.createItemHandle(itemId, null);
          } catch (IllegalArgumentException e) {
              return null;
          }
    }
    
    private SpriteBuilder.SpriteImage buildFromProcessArea(String processAreaId, final String projectAreaETag) throws TeamRepositoryException, IOException {
        IProjectAreaHandle projectAreaHandle = (IProjectAreaHandle) getItemHandle(IProjectArea.ITEM_TYPE, processAreaId);
        if (projectAreaHandle == null) {
            throw new TeamRepositoryException("Invalid process area UUID");
        }
                
        IProcessArea processArea = (IProcessArea) ((IRepositoryItemService) getService(IRepositoryItemService.class)).fetchItem(projectAreaHandle, IRepositoryItemService.COMPLETE);
        IServerProcess serverProcess =((IProcessServerService) getService(IProcessServerService.class)).getServerProcess(processArea);
        IProcessAttachment[] processAttachments = serverProcess.getProcessAttachments(processArea);
    
        IRepositoryItemService service = (IRepositoryItemService) getService(IRepositoryItemService.class);
        IItem[] items = service.fetchItems(processAttachments, IRepositoryItemService.COMPLETE);
    
        IContentService contentService = (IContentService) getService(IContentService.class);
    
        // The image path carries the configuration ETag as the c parameter, so the URL changes
        // whenever the configuration changes and serveRequest always adds caching headers for it.
        // allowBigSprites is false, so attachments larger than 20 pixels are left out.
        SpriteBuilder.ContextInfo context = new SpriteBuilder.ContextInfo(processAreaId, null, "/" + IMAGE_PREFIX + PROCESS_ATTACHMENT_REQUEST + "?" + PROCESS_ATTACHMENT_PARAM + "=" + processAreaId + "&" + CACHE_PARAM + "=" + projectAreaETag, false);
        
        // false: the sprite's ETag is the configuration ETag passed to buildSprite below, so
        // nothing is appended to the image path.
        SpriteBuilder sb = new SpriteBuilder(false);
                        
        for (int i = 0; i < items.length; i++) {
            IProcessAttachment pa = (IProcessAttachment) items[i];
            
            String path = pa.getPath();
            // The extension test is case-sensitive, so a file ending in ".PNG" is skipped.
            if (path.endsWith(".jpg") || path.endsWith(".gif") || path.endsWith(".png")) {
                IContent content = pa.getContent();
                TeamContent teamContent = contentService.get(content.getContentId().getUuidValue());
    
                try {
                    BufferedImage img = ImageIO.read(teamContent.getInputStream());
                    // ImageIO.read returns null when no reader understands the data; such
                    // attachments are skipped.
                    if (img != null) {
                        sb.addImage(context, path, img);
                    }
                } catch (IOException e) {
                    // do not report anything. there are many image files
                    // we do not support
                } catch (IllegalArgumentException e2) {
                    // do not report anything. there are many image files
                    // we do not support
                }
            }
        }
        return sb.buildSprite(projectAreaETag);
    }
    
    private SpriteBuilder.SpriteImage buildFromWebBundle(String bundleId) throws TeamRepositoryException {
        ImageBundleReader.ImageBundleInfo webBundle = ImageBundleReader.getImageBundle(bundleId);
        
        // true: the ETag is hashed from the images and appended to the image path.
        SpriteBuilder sb = new SpriteBuilder(true);
                
        // An unknown bundle gives a sprite with no images, so no PNG is written and nothing is
        // cached under any id.
        if (webBundle != null) {
            // The extensions are read in a fixed order, which keeps the image list, and so the
            // hashed ETag, the same from build to build.
            processWebBundleEntries(sb, webBundle, "*.jpg");
            processWebBundleEntries(sb, webBundle, "*.gif");
            processWebBundleEntries(sb, webBundle, "*.png");
        }
                    
        return sb.buildSprite();
    }
    
    private void processWebBundleEntries(SpriteBuilder sb, ImageBundleReader.ImageBundleInfo bundle, String pattern) {
        
        // A new ContextInfo is created for each pattern, but all three share the bundle's name, so
        // their images merge into one mapping entry.
        SpriteBuilder.ContextInfo context = new SpriteBuilder.ContextInfo(bundle.name, bundle.alias, "/" + IMAGE_PREFIX + BUNDLE_REQUEST + "?" + BUNDLE_ID_PARAM + "=" + bundle.name, bundle.allowBigSprites);
        
        for (ImageBundleReader.ImageFolder folder : bundle.imageFolders) {
            // The true flag searches subfolders of the image container as well.
            Enumeration<URL> entries = bundle.bundle.findEntries(folder.imageContainerPath, pattern, true);

            if (entries != null) {
                while (entries.hasMoreElements()) {
        
                    URL entry = entries.nextElement();
        
                    try {
                        BufferedImage img = ImageIO.read(entry.openStream());
                        if (img != null) {
                            
                            String path = entry.getPath();
                            // For example, a rootPath of "/web/" turns "/web/icons/a.png" into
                            // "icons/a.png", which becomes the key in the mapping data.
                            if (folder.rootPath != null && path.startsWith(folder.rootPath)) {
                                path = path.substring(folder.rootPath.length());
                            }
                            sb.addImage(context, path, img);
                        }
                    } catch (IOException e) {
                        // do not report anything. there are many image files we do not support
                    } catch (IllegalArgumentException e2) {
                        // do not report anything. there are many image files we do not support
                    }
                }
            }
        }
    }
}
