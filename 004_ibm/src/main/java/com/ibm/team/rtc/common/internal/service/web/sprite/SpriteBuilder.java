/*
 * Collects small images, each tagged with the context and path it came from, and turns them into
 * one combined sprite: a temporary PNG plus a JSON map that tells clients where each path's image
 * sits in it. Pictures that imgsAreEqual reports as equal are stored once, and every context and
 * path that uses them is kept in that rectangle's data list. All addImage calls must come before
 * buildSprite, which passes the whole list to SpriteImageCreator.process and then reads each
 * rectangle's size and offsets. The ETag is either supplied by the caller or derived from the
 * images themselves.
 */
package com.ibm.team.rtc.common.internal.service.web.sprite;

import com.ibm.team.repository.common.json.JSONArray;
import com.ibm.team.repository.common.json.JSONObject;
import com.ibm.team.rtc.common.internal.service.web.sprite.layout.ImageRectangle;
import com.ibm.team.rtc.common.internal.service.web.sprite.layout.SpriteImageCreator;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.imageio.ImageIO;

public class SpriteBuilder {

    /**
     * Result of a build; the service caches it and serves both its PNG and its mapping data.
     */
    public static class SpriteImage {
        
        final String eTag;
        final boolean immutableImageContent;
        final File pngFile;
        final JSONObject mappingData;        
        final Set<String> ids;
        
        /* package local*/ SpriteImage(String eTag, boolean immutableImageContent, File pngFile, JSONObject mappingData, Set<String> ids) {
            this.eTag = eTag;
            this.immutableImageContent = immutableImageContent;
            this.pngFile = pngFile;
            this.mappingData = mappingData;
            this.ids = ids;
        }
        
        /**
         * False when no PNG was written or the file has since been deleted; the service then
         * rebuilds.
         */
        public boolean exists() {
            if (pngFile != null && pngFile.exists()) {
                return true;
            }
            return false;
        }

        /**
         * After this, exists() returns false, so a cached instance that is destroyed will be
         * rebuilt.
         */
        public void destroy() {
            if (pngFile != null) {
                pngFile.delete();
            }            
        }
        
    }

    /**
     * Context Infos are multi-dimensional.
     * top dimension:  (context.name, context.alias)
     * second dimension: context.imagePath 
     * third dimension: currrent image id
     */
    static class ContextInfo {
        final String name;    
        final String alias;    
        final String imagePath;
        final boolean allowBigSprites;
        
        /* package local*/ ContextInfo(String name,    String alias, String imagePath, boolean allowBigSprites ) {
            this.name = name;
            this.alias = alias;
            this.imagePath = imagePath;
            this.allowBigSprites = allowBigSprites;
        }
    }
    
    /**
     * One place where a picture is used; a shared picture carries several of these.
     */
    static class WebBundleImageInfo {
        final ContextInfo context;
        final String path;
        
        /* package local*/ WebBundleImageInfo(ContextInfo context, String path) {
            this.context = context;
            this.path = path;
        }
        
    }

    private final List<ImageRectangle> fImages;
    private final boolean fImmutableImageContent;
        
    public SpriteBuilder(boolean immutableImageContent) {
        this(immutableImageContent, new ArrayList<ImageRectangle>());
    }
    
    /**
     * The given list is stored as is, not copied, so later addImage calls also add to the caller's
     * list.
     */
    public SpriteBuilder(boolean immutableImageContent, List<ImageRectangle> images) {
       fImages = images;
       fImmutableImageContent = immutableImageContent;
    }
    
    
    public void addImage(ContextInfo context, String path, BufferedImage img) {
        // Larger images are silently dropped. With allowBigSprites false the limit is 20, so a
        // 24x16 icon is skipped because its width is over 20.
        int maxSize = context.allowBigSprites ? 64 : 20;
        if (img.getWidth() > maxSize || img.getHeight() > maxSize) {
            return;
        }
        
        List<WebBundleImageInfo> currentInfos= new ArrayList<WebBundleImageInfo>();

        WebBundleImageInfo currentInfo =  new WebBundleImageInfo(context, path);
        currentInfos.add(currentInfo);
        ImageRectangle currentImgRectangle = new ImageRectangle(img, currentInfos);

        // Linear scan; the first equal rectangle receives the new usage, so a duplicate picture is
        // packed once but appears under every path.
        for (ImageRectangle imgRectangle : fImages) {
            if (imgRectangle.imgsAreEqual(currentImgRectangle)) {
                // Unchecked cast: it only holds if every rectangle in the list was created with a
                // List of WebBundleImageInfo as its data.
                List<WebBundleImageInfo> infos = (List<WebBundleImageInfo>) imgRectangle.getData();
                infos.add(currentInfo);
                return;
            }
        }
        fImages.add(currentImgRectangle);
    }

    public SpriteImage buildSprite() { 
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

        md.reset();
        // Hashes are combined in list order, so the same images added in a different order give a
        // different ETag.
        for (ImageRectangle img : fImages) {
            md.update(img.getImgHash());
        }
        byte[] combinedHash = md.digest();
        
        // Each byte becomes two lowercase hex digits, so the 16-byte MD5 gives 32 characters; a
        // byte of -1 formats as "ff" because %x treats a negative byte as unsigned.
        String etag = "";
        for (int i = 0; i < combinedHash.length; i++) {
            etag += String.format("%02x", combinedHash[i]);
        }
        return buildSprite(etag);
    }

    public SpriteImage buildSprite(String eTag) {
        SpriteImageCreator spriteCreator = new SpriteImageCreator();
        SpriteImageCreator.SpriteInfo spriteInfo = spriteCreator.process(fImages);

        File pngFile = null;
        try {
            // With no combined image, pngFile stays null and the result's exists() is false.
            if (spriteInfo.getImg() != null) {
                pngFile = File.createTempFile("sprite", ".png");
                pngFile.deleteOnExit();
                ImageIO.write(spriteInfo.getImg(), "png", pngFile);                
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

        JSONObject mappingData = new JSONObject();
        HashSet<String> ids = new HashSet<String>(3);
        for (ImageRectangle img : fImages) {
            List<WebBundleImageInfo> infos = (List<WebBundleImageInfo>) img.getData();
            for (WebBundleImageInfo info : infos) {
                    
                String imagePath = info.context.imagePath;
                // The image paths built by the service already contain a query, which is why "&"
                // is used; this makes the URL change whenever the ETag changes.
                if (fImmutableImageContent) {
                    imagePath += "&etag=" + eTag;
                }
                        
                // Only the first usage seen for a context name sets its contexts list and
                // imagePath; later usages only add to its images.
                JSONObject contextInfo = (JSONObject)mappingData.get(info.context.name);
                if (contextInfo == null) {
                    contextInfo = new JSONObject();
                    JSONArray contexts = new JSONArray();
                    contexts.add(info.context.name);
                    // ids ends up holding every context name and alias that has at least one
                    // image; the service caches the sprite under each of them.
                    ids.add(info.context.name);
                    if (info.context.alias != null) {
                        contexts.add(info.context.alias);
                        ids.add(info.context.alias);
                    }
                    contextInfo.put("contexts", contexts );
                    contextInfo.put("images", new JSONObject());
                    contextInfo.put("imagePath", imagePath);
                    mappingData.put(info.context.name, contextInfo);
                }
                
                JSONObject imageInfo = new JSONObject();
                // Every usage of a merged rectangle gets the same size and offset, because they
                // all point at one region of the sprite.
                imageInfo.put("w", img.getSize().getWidth());
                imageInfo.put("h", img.getSize().getHeight());
                imageInfo.put("x", img.getDeltaX());
                imageInfo.put("y", img.getDeltaY());
    
                JSONObject imgs = (JSONObject)contextInfo.get("images");            
                // A second usage with the same path in the same context overwrites the earlier
                // entry.
                imgs.put(info.path,  imageInfo); 
            }
        }
    
        return new SpriteImage(eTag, fImmutableImageContent, pngFile, mappingData, ids);
    }

}
