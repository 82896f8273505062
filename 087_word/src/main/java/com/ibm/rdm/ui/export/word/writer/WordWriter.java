package com.ibm.rdm.ui.export.word.writer;

import com.ibm.rdm.fronting.server.common.util.XMLUtil;
import com.ibm.rdm.richtext.model.RGBColor;
import com.ibm.rdm.ui.export.word.model.Bookmark;
import com.ibm.rdm.ui.export.word.model.Hyperlink;
import com.ibm.rdm.ui.export.word.model.TableColumn;
import com.ibm.rdm.ui.export.word.model.WordElement;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Base64;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Stateful writer for Word 2003 XML documents.
 * <p>
 * Not thread-safe and should be used only for
 * a single document.
 */
public class WordWriter extends XMLWriter implements WordConstants, WordAttributes {

    /**
     * Not referenced in this file; writeListDef caps list levels with its own literal 8.
     */
    static public final int WORD_NESTED_CONST = 8;
    /**
     * Widest image, in the same units as the shape style's pt values; image() scales anything
     * wider down to this width and keeps the aspect ratio.
     */
    static public final int MAX_WIDTH = 468;

	/**
	 * Counters shared by every image in the document; image() increments both after each picture
	 * so v:shapetype and v:shape ids stay unique. Reusing a writer for a second document would
	 * continue the numbering.
	 */
	private int shapeTypeID = 1;
	private int shapeID = 1000;

    /**
     * Returns a writer which will stream to the specified writer.
     * @param writer the writer to stream to
     */
    public WordWriter(Writer writer) {
        super(writer);
    }
    
    /**
     * Writes the standard prolog, including processing instructions.
     */
    protected void prolog() {
        super.prolog();
        
        writeWithNewLine("<?mso-application progid=\"Word.Document\"?>"); //$NON-NLS-1$
    }
    
    /**
     * Start a Word document in WordML.
     */
    public void startWordDocument() {
        // The prolog must come before the root element, so startWordDocument must be the first
        // call on a fresh writer.
        prolog();

        startTag("w:wordDocument", true); //$NON-NLS-1$
        space();
        attribute("xml:space", "preserve"); //$NON-NLS-1$ //$NON-NLS-2$
        space();
        nameSpaceAttribute("w", "http://schemas.microsoft.com/office/word/2003/wordml"); //$NON-NLS-1$ //$NON-NLS-2$
        space();
        nameSpaceAttribute("v", "urn:schemas-microsoft-com:vml"); //$NON-NLS-1$ //$NON-NLS-2$
        space();
        nameSpaceAttribute("o", "urn:schemas-microsoft-com:office:office"); //$NON-NLS-1$ //$NON-NLS-2$
        space();
        nameSpaceAttribute("wx", "http://schemas.microsoft.com/office/word/2003/auxHint"); //$NON-NLS-1$ //$NON-NLS-2$
        space();
        nameSpaceAttribute("aml", "http://schemas.microsoft.com/aml/2001/core"); //$NON-NLS-1$ //$NON-NLS-2$
        write(CLOSE_TAG);

        // The indent is paired with the decrement in end("w:body") via endWordDocument; the body
        // and the root element share this one level.
        incrementIndent();
        write("<w:docPr><w:view w:val=\"print\"/></w:docPr>"); //$NON-NLS-1$
        
        // Styles must be written before startBody, because Word resolves the style ids used by
        // w:pStyle and w:rStyle against this table.
        styles();
    }


	protected String getFontStyle(int styleType){

        // Sizes are in points here and doubled below, because WordML measures w:sz in half-points:
        // heading 1 is 20pt, written as 40.
        int size = 0;
        String style = null;

        // 0 is the normal style, 1 to 4 are the heading levels
        switch(styleType){
        	case 0:
                size = 11;
                break;
        	case 1:
                size = 20;
                break;
            case 2:
                size = 15;
                break;
            case 3:
                size = 14;
                break;
            case 4:
                size = 12;
                break;
            default:
                size = 12;
                break;
        }

        // After doubling, for example, style 0 gives 11 * 2 = 22 half-points.
        size = size * 2;

        //font spec
        style = "<w:kern w:val=\"" + size + "\"/>";
        style += "<w:sz w:val=\"" + size + "\"/>";
        style += "<w:sz-cs w:val=\"" + size + "\"/>";

        //need a bit more for Headers
        if (styleType != 0){
        	// Any non-zero style type, including values outside 1 to 4, is treated as a heading
        	// and made bold.
        	style = "<w:b/>" + style;
        }

        return style;
	}



	protected String getNormalStyle() {
		return	"<w:style w:type=\"paragraph\" w:default=\"on\" w:styleId=\"Normal\">"+ //$NON-NLS-1$
                        "<w:name w:val=\"Normal\"/>"+ //$NON-NLS-1$
                        "<w:rPr>" + getFontStyle(0) + "</w:rPr>" + //$NON-NLS-1$ //$NON-NLS-2$
                "</w:style>"; //$NON-NLS-1$
	}


    protected String getHeading1Style(){
        return  "<w:style w:type=\"paragraph\" w:styleId=\"Heading1\">" + //$NON-NLS-1$
                    "<w:name w:val=\"Heading 1\"/><wx:uiName wx:val=\"Heading 1\"/>" + //$NON-NLS-1$
                    "<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/>" + //$NON-NLS-1$
                    "<w:pPr><w:pStyle w:val=\"Heading1\"/><w:spacing w:before=\"240\" w:after=\"60\"/><w:outlineLvl w:val=\"0\"/></w:pPr>"+ //$NON-NLS-1$
                    "<w:rPr>" + getFontStyle(1) + "</w:rPr></w:style>"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected String getHeading2Style(){
        return  "<w:style w:type=\"paragraph\" w:styleId=\"Heading2\">" + //$NON-NLS-1$
                    "<w:name w:val=\"heading 2\"/><wx:uiName wx:val=\"Heading 2\"/>" + //$NON-NLS-1$
                    "<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/>" + //$NON-NLS-1$
                    "<w:pPr><w:pStyle w:val=\"Heading2\"/><w:keepNext/><w:spacing w:before=\"240\" w:after=\"60\"/><w:outlineLvl w:val=\"1\"/></w:pPr>"+ //$NON-NLS-1$
                    "<w:rPr>" + getFontStyle(2) + "</w:rPr></w:style>";    //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected String getHeading3Style(){
        return  "<w:style w:type=\"paragraph\" w:styleId=\"Heading3\">" + //$NON-NLS-1$
                    "<w:name w:val=\"heading 3\"/><wx:uiName wx:val=\"Heading 3\"/>" + //$NON-NLS-1$
                    "<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/>" + //$NON-NLS-1$
                    "<w:pPr><w:pStyle w:val=\"Heading3\"/><w:keepNext/><w:spacing w:before=\"240\" w:after=\"60\"/><w:outlineLvl w:val=\"2\"/></w:pPr>"+ //$NON-NLS-1$
                    "<w:rPr>" + getFontStyle(3) + "</w:rPr></w:style>";    //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected String getHeading4Style(){
        return  "<w:style w:type=\"paragraph\" w:styleId=\"Heading4\">" + //$NON-NLS-1$
                    "<w:name w:val=\"heading 4\"/><wx:uiName wx:val=\"Heading 4\"/>" + //$NON-NLS-1$
                    "<w:basedOn w:val=\"Normal\"/><w:next w:val=\"Normal\"/>" + //$NON-NLS-1$
                    "<w:pPr><w:pStyle w:val=\"Heading4\"/><w:keepNext/><w:spacing w:before=\"240\" w:after=\"60\"/><w:outlineLvl w:val=\"3\"/></w:pPr>"+ //$NON-NLS-1$
                    "<w:rPr>" + getFontStyle(4) + "</w:rPr></w:style>";    //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected String getHyperLinkStyle(){
        return  "<w:style w:type=\"character\" w:styleId=\"Hyperlink\">" + //$NON-NLS-1$
                    "<w:name w:val=\"Hyperlink\" />" + //$NON-NLS-1$
                    "<w:basedOn w:val=\"DefaultParagraphFont\" />" + //$NON-NLS-1$
                    "<w:rsid w:val=\"365462\" />" + //$NON-NLS-1$
                    "<w:rPr>" + //$NON-NLS-1$
                    "<w:color w:val=\"0000FF\" />" + //$NON-NLS-1$
                    "<w:u w:val=\"single\" />" + //$NON-NLS-1$
                    "</w:rPr></w:style>"; //$NON-NLS-1$
    }

    
    /**
     * The style ids written here (Normal, Heading1 to Heading4, Hyperlink) are the only ones this
     * writer defines; writeSimpleHyperlink depends on "Hyperlink".
     */
    protected void styles() {
        simpleTag("w:styles", true); //$NON-NLS-1$
        indent();
        write(getNormalStyle());
        indent();
        write(getHeading1Style());
        indent();
        write(getHeading2Style());
        indent();
        write(getHeading3Style());
        indent();
        write(getHeading4Style());
        indent();
        write(getHyperLinkStyle());
        endTag("w:styles");
    }
    
    // Helper methods ------------------
    public void endRun() {
        end("w:r");  //$NON-NLS-1$
    }
    
    public void endParagraph() {
        end("w:p");  //$NON-NLS-1$
    }
    
    /**
     * Closes the body and then the root; startBody must have been called, or the decremented
     * indent and the tags will not match.
     */
    public void endWordDocument() {
        end("w:body"); //$NON-NLS-1$
        end("w:wordDocument"); //$NON-NLS-1$
    }
    
    public void startBody() {
        simpleTag("w:body", true); //$NON-NLS-1$
        incrementIndent();
    }

    /**
     * Starts a new paragraph with the given style.
     * @see WordConstants
     */
    public void startParagraph(String style){
        startParagraph(style, "left", -1); //$NON-NLS-1$
    }

    /**
     * Starts a new paragraph with a specified indentation.
     */
    public void startParagraph(int indentation){
        startParagraph(null, "left", indentation); //$NON-NLS-1$
    }
    
    /**
     * Starts a new paragraph.
     * @param style paragraph style, omitted if <code>null</code> or empty.
     * @param align alignment, omitted if <code>null</code> or empty.
     * @param indentation left indentation, omitted if not positive.
     * @see WordConstants
     */
    public void startParagraph(String style, String align, int indentation) {
        // The w:p stays open, and its indent level with it, until endParagraph.
        simpleTag("w:p", true); //$NON-NLS-1$
        incrementIndent();
        
        simpleTag("w:pPr", true); //$NON-NLS-1$

        if ( style != null && style.length() > 0 ){
            startTag("w:pStyle", false); //$NON-NLS-1$
            space();
            attribute("w:val", style); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }

        if ( align != null && align.length() > 0 ){
            startTag("w:jc", false); //$NON-NLS-1$
            space();
            attribute("w:val", align); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        // Zero and negative values, such as the -1 used by the overloads, leave the w:ind element
        // out.
        if ( indentation > 0 ){
            startTag("w:ind", false); //$NON-NLS-1$
            space();
            attribute("w:left", indentation + ""); //$NON-NLS-1$ //$NON-NLS-2$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        endTag("w:pPr", true); //$NON-NLS-1$
    }
    
    public void startParagraph() {
        startParagraph(null, "left", -1); //$NON-NLS-1$
    }
    
    /**
     * Starts a run.
     */
    public void startRun() {
        simpleTag("w:r", true); //$NON-NLS-1$
        incrementIndent();
    }
    
    /** 
     * Starts a run.
     * @param style bit flags: 1 bold, 2 italic, 4 underline, 8 strike-through.
     * @param fontFace if <code>null</code>, use default.
     * @param fontSize should be specified in points (e.g pt size).
     * @param fontColor format [#]RRGGBB (e.g. #123456 or 123456)
     * @param backgroundColor format [#]RRGGBB (e.g. #123456 or 123456)
     */
    public void startRun(int style, String fontFace, int fontSize, 
                            String fontColor, String backgroundColor, String paraStyle) {
        // Unlike startRun(), the indent is raised only after w:rPr is closed, so the properties
        // sit at the run's own level.
        simpleTag("w:r", true); //$NON-NLS-1$
        simpleTag("w:rPr", false); //$NON-NLS-1$
        
        // bold
        if ( (style & 1) == 1 ) {
            startTag("w:b", false); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        // italic
        if ( (style & 2) == 2 ) {
            startTag("w:i", false); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        // underline
        if ( (style & 4) == 4 ) {
            startTag("w:u", false); //$NON-NLS-1$
            space();
            attribute("w:val", "single"); //$NON-NLS-1$ //$NON-NLS-2$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        // strike-through
        if ( (style & 8) == 8 ) {
            startTag("w:strike", false); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }

        // font face
        if ( fontFace != null ) {
            startTag("w:rFonts", false); //$NON-NLS-1$
            space();
            attribute("w:ascii", fontFace); //$NON-NLS-1$
            space();
            attribute("w:h-ansi", fontFace); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
            
            startTag("wx:font", false); //$NON-NLS-1$
            space();
            attribute("wx:val", fontFace); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        // font size
        if ( fontSize != -1 ) {
            startTag("w:sz", false); //$NON-NLS-1$
            space();
            attribute("w:val", fontSize*2 + ""); //$NON-NLS-1$ //$NON-NLS-2$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        // font color
        if ( fontColor != null ) {
            startTag("w:color", false); //$NON-NLS-1$
            space();
            attribute("w:val", fontColor); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        // background color
        if ( backgroundColor != null ) {
            startTag("w:shd", false); //$NON-NLS-1$
            space();
            attribute("w:val", "clear"); //$NON-NLS-1$ //$NON-NLS-2$
            space();
            attribute("w:color", "auto"); //$NON-NLS-1$ //$NON-NLS-2$
            space();
            attribute("w:fill", backgroundColor); //$NON-NLS-1$
            space();
            // The space before the slash is harmless and yields "... />".
            write(SLASH);
            write(CLOSE_TAG);
        }
  
        // Despite its name, this value is written as a character style id (w:rStyle); it must
        // match a style defined in styles().
        if ( paraStyle != null ){
        	startTag("w:rStyle", false); //$NON-NLS-1$
            space();
            attribute("w:val", paraStyle); //$NON-NLS-1$
            write(SLASH);
            write(CLOSE_TAG);
        }
        
        endTag("w:rPr", false); //$NON-NLS-1$
        
        incrementIndent();
    }
    
    // Picture ----------------------------------------
    
    private void startPicture() {
        simpleTag("w:pict", true); //$NON-NLS-1$
        incrementIndent();
    }
    
    /**
     * Decrements before writing so the end tag lines up with its start tag; each call must pair
     * with one incrementIndent.
     */
    private void end(String tag) {
        decrementIndent();
        endTag(tag);
    }
    
    private void shapeType(String shapeTypeID) {
        startTag("v:shapetype", true); //$NON-NLS-1$
        space();
        attribute("id", shapeTypeID); //$NON-NLS-1$
        write(SLASH);
        write(CLOSE_TAG);
    }
    
    private void startBinData(String imageName) {
        startTag("w:binData", true); //$NON-NLS-1$
        space();
        String value = "wordml://" + imageName; //$NON-NLS-1$
        attribute("w:name", value); //$NON-NLS-1$
        write(CLOSE_TAG);
    }
    
    /**
     * Writes an image to the WordML document.
     * @param imageName the name of the image (for example "image6.jpg")
     * @param image the image data, written at its own size.
     */
    public void image(String imageName, ImageData image) {
    	// Throws NullPointerException on a null image before the assert in the four-argument
    	// overload is reached.
    	image(imageName, image, image.width, image.height);
	}
    
    /**
     * @param imageName
     * @param image
     * @param templateWidth if it is 0 then use image width.
     * @param templateHeight if it is 0 then use image height.
     */
    public void image(String imageName, ImageData image, int templateWidth, int templateHeight) {
    	assert(image != null);
    	int width = 0;
        int height = 0;
        if(templateWidth == 0)
        	width = image.width;
        else 
        	width = templateWidth;
        
        if(templateHeight == 0)
        	height = image.height;
        else
        	height = templateHeight;
        // Example: 936 x 400 becomes 468 x 200. Only the width is capped, so a tall, narrow image
        // is never shrunk.
        if (width>MAX_WIDTH)
        {
        	height = getScaledImageHeight(width, height, MAX_WIDTH);
        	width = MAX_WIDTH;
        }

        // <w:r><w:pict>
        simpleTag("w:r", false); //$NON-NLS-1$
        startPicture(); // indents so adds to previous end tag
        
        shapeType(Integer.toString(shapeTypeID));
        String id = Integer.toString(shapeID);
        // The binary's name is the shape id, and shape() passes the same id as the imagedata src.
        // The two must stay equal, or Word cannot link the picture to its data.
        startBinData(id);
        imageData(image, true);
        // The bin data is closed by hand because startBinData opened it without incrementing the
        // indent.
        write(OPEN_TAG);
        write(SLASH);
        write("w:binData");
        write(CLOSE_TAG);
        
        shape(id, Integer.toString(shapeTypeID), id, width, height);
        shapeTypeID++;
        shapeID++;

        end("w:pict"); //$NON-NLS-1$
        end("w:r"); //$NON-NLS-1$
    }

    private void shape(String shapeID, String shapeTypeID, String imageName, int w, int h) {
        startTag("v:shape", true); //$NON-NLS-1$
        space();
        attribute("id", shapeID); //$NON-NLS-1$
        space();
        attribute("type", shapeTypeID); //$NON-NLS-1$
        space();
        String att = "width:" + w + "pt;height:" + h + "pt"; //$NON-NLS-1$ //$NON-NLS-2$
        attribute("style", att); //$NON-NLS-1$
        write(CLOSE_TAG);
        // These two decrements undo the increments that startTag(..., true) made for v:shape and
        // v:imagedata, so that end("v:shape") closes at the right level. This is inferred from how
        // the calls pair up.
        decrementIndent();
        indent();
        startTag("v:imagedata", true); //$NON-NLS-1$
        space();
        String value = "wordml://" + imageName; //$NON-NLS-1$
        attribute("src", value); //$NON-NLS-1$
        write(SLASH);
        write(CLOSE_TAG);
        decrementIndent();
        end("v:shape"); //$NON-NLS-1$
    }
    
    private int getScaledImageHeight(int curImageWidth, int curImageHeight, int newImageWidth) {
    	// Float division; the result is rounded to the nearest whole unit. A zero width is never
    	// reached here, because the call only happens when width > MAX_WIDTH.
    	float scaleFactor = ((float)newImageWidth/(float)curImageWidth);
    	return Math.round(curImageHeight * scaleFactor);
    }
    
    // Base 64 encoded data
    private void imageData(ImageData image, boolean indent) {

        //"frighteningly" low level, but mainly because of SWT API design
        ImageLoader imageLoader = new ImageLoader();
        imageLoader.data = new ImageData[]{image};

        
        //create and write the image stream, straight from SWT
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
		BufferedOutputStream bufferedOS = new BufferedOutputStream(bos);
		
		try {
			// Every image is re-encoded as PNG, whatever the extension in the caller's name.
			imageLoader.save(bufferedOS, SWT.IMAGE_PNG);
		}
		finally {
	        try {
				// Closing flushes the buffer into bos; it must happen before toByteArray, or
				// trailing bytes are lost.
				bufferedOS.close();
			} catch (IOException e) {
			}
		}
		
		// now write the base64 text of the image
		String base64Data = new String(Base64.encodeBase64(bos.toByteArray()));
		
		//write the base64 data
		String s = new String(base64Data);
		write(s);
    }

    // Text
    public void text(String text) {
        // Empty text writes nothing, so no empty w:t is emitted. A null text throws.
        if (text.length() > 0) {
            simpleTag("w:t", true); //$NON-NLS-1$
            
            write(escapeXML(text));
            
            endTag("w:t", false); //$NON-NLS-1$
        }
    }

    /**
     * Writes a raw string to the output - dangerous!
     * @param str the unmodified string
     */
    public void writeString(String str) {
        write(str);
    }
    
    // Lists
    /**
     * Start the listing section - call once and only if a list is present
     */
    public void startLists(){
    	// Must be paired with exactly one endLists call, which writes the closing w:lists.
    	simpleTag("w:lists", false);
    }
    
    /**
     * This module creates list items.
     * @param level the list level
     * @param listId id to make this list unique
     * @param type level type
     * @param e the elements of the item
     * @param indentation left indentation of the item
     */
    public void writeListItem(int level, int listId, int type, List<WordElement> e, int indentation){
    	// The paragraph is opened here rather than through startParagraph, so that its single
    	// w:pPr carries the list properties.
    	simpleTag("w:p", true); //$NON-NLS-1$
    	incrementIndent();
        simpleTag("w:pPr", true); //$NON-NLS-1$
        simpleTag("w:listPr", true); //$NON-NLS-1$
    	startTag("w:ilfo", true); //$NON-NLS-1$
    	space();
    	attribute("w:val", listId + new String());
        write(SLASH);
        write(CLOSE_TAG);
    	startTag("w:ilvl", true); //$NON-NLS-1$
    	space();
    	attribute("w:val", level + new String());
        write(SLASH);
        write(CLOSE_TAG); 
        endTag("w:listPr"); //$NON-NLS-1$
        startTag("w:tabs", true); //$NON-NLS-1$
        write(CLOSE_TAG);
        startTag("w:tab", true); //$NON-NLS-1$
    	space();
    	attribute("w:val", "clear");
    	space();
    	attribute("w:pos", indentation +"");
        write(SLASH); 
        write(CLOSE_TAG);
        endTag("w:tabs"); //$NON-NLS-1$
        startTag("w:ind", true); //$NON-NLS-1$
    	space();
    	// A fixed hanging indent of 360 twips is used whatever the indentation.
    	attribute("w:hanging", "360");
        if ( indentation > 0 ){
            space();
            attribute("w:left", indentation + ""); //$NON-NLS-1$ //$NON-NLS-2$
        }
        write(SLASH);
        write(CLOSE_TAG);
        endTag("w:pPr"); //$NON-NLS-1$
        // The elements write themselves into this paragraph; they must not close it.
        for (WordElement writeObject : e) {
                writeObject.write(this);          
        }
        endParagraph();
    }
    public void endLists(ArrayList<com.ibm.rdm.ui.export.word.model.List> rdmList){
    	// Each list's id is used both as its instance number (ilfo) and as the listDef id it
    	// points to, so writeListDef must have been called with the same id.
    	for (com.ibm.rdm.ui.export.word.model.List aList : rdmList){
    		startTag("w:list", false); //$NON-NLS-1$
        	space();
        	attribute("w:ilfo", aList.getListId()+"");
    		write(CLOSE_TAG); 
        	startTag("w:ilst", false); //$NON-NLS-1$
        	space();
        	attribute("w:val", aList.getListId()+"");
    		write(SLASH);
	       	write(CLOSE_TAG);
	    	endTag("w:list");
    	}
    	endTag("w:lists");
        }

	public void writeListDef(com.ibm.rdm.ui.export.word.model.List list) {
		// <w:listDef w:listDefId="1">
        startTag("w:listDef", false); //$NON-NLS-1$
        space();
    	attribute("w:listDefId", list.getListId()+"");
        write(CLOSE_TAG);
        // Twips: level k is indented 720 * (k + 1), so level 0 sits at 720 and level 2 at 2160.
        int curPos = 720;
		int increment = 720;
		int hanging = 360;
		// At most 9 levels (0 to 8) are written, however deep the list goes.
		int levels = Math.min(list.getMaxLevel(), 8);
		for (int k = 0; k <= levels; k++)
		{
        	startTag("w:lvl", false); //$NON-NLS-1$
            space();
        	attribute("w:ilvl", k+"");
            write(CLOSE_TAG);

            //<w:start w:val="1"/>
            startTag("w:start", false); //$NON-NLS-1$
            space();
        	attribute("w:val", "1");
            write(SLASH);
            write(CLOSE_TAG);
            
            // 16: numbered list, 32: symbol list
            if (list.getType() == 16){
	        	startTag("w:nfc", false); //$NON-NLS-1$
	            space();
	        	attribute("w:val", list.getNfc(k)+"");
	            write(SLASH);
		        write(CLOSE_TAG);
		        startTag("w:lvlText", false); //$NON-NLS-1$
	            space();
	        	// Level k displays the k+1-th counter, so level 0 shows "%1.".
	        	attribute("w:val", "%"+(k+1)+".");
	            write(SLASH);
	            write(CLOSE_TAG);
            }else if (list.getType() == 32){
	            startTag("w:lvlText", false); //$NON-NLS-1$
	            space();
	        	attribute("w:val", list.getSymbol(k));
	            write(SLASH);
	            write(CLOSE_TAG);
            }
            
            startTag("w:lvlJc", false); //$NON-NLS-1$
            space();
        	attribute("w:val", "left");
            write(SLASH);

	        write(CLOSE_TAG);
	        
            startTag("w:pPr", false); //$NON-NLS-1$
            space();
        	attribute("w:ilvl", k+"");
            write(CLOSE_TAG);
            	simpleTag("w:tabs", false); //$NON-NLS-1$
		                startTag("w:tab", false); //$NON-NLS-1$
		                space();
		            	attribute("w:val", "list");
		            	space();
		            	attribute("w:pos", curPos+"");
		                write(SLASH); 
		                write(CLOSE_TAG);
		                startTag("w:tab", false); //$NON-NLS-1$
		                space();
		            	attribute("w:val", "clear");
		            	space();
		            	attribute("w:pos", hanging + new String());
		                write(SLASH);
		                write(CLOSE_TAG);
		            endTag("w:tabs");
		            startTag("w:ind", false); //$NON-NLS-1$
		            space();
		        	attribute("w:left", curPos+"");
		        	space();
		        	// This attribute carries no w: prefix, unlike the rest.
		        	attribute("hanging", hanging+"");
		            write(SLASH);
			        write(CLOSE_TAG);
            endTag("w:pPr");
        
			startTag("w:rPr", false); //$NON-NLS-1$
			write(CLOSE_TAG);
			//<w:rFonts w:ascii="Symbol" w:h-ansi="Symbol" w:hint="default" />
			if (list.getType() == 16){
				startTag("w:rFonts", false); //$NON-NLS-1$
				space();
				attribute("w:hint", "default");
				write(SLASH);
				write(CLOSE_TAG);
			}else if (list.getType() == 32){
				startTag("w:rFonts", false); //$NON-NLS-1$
				space();
				attribute("w:ascii", list.getSymbolFont(k));
				space();
				attribute("w:h-ansi", list.getSymbolFont(k));
				space();
				attribute("w:hint", "default");
				write(SLASH);
				write(CLOSE_TAG);
			}
			endTag("w:rPr");
			
	        endTag("w:lvl");
			curPos = curPos + increment;
		}
		endTag("w:listDef");
	}

    /**
     * Writes a table.
     * @param children list containing the elements of body (tr,td...)
     * @param columnWidths the sizes of the table columns
     */
	public void writeTable(List<WordElement> children, List<TableColumn.ColumnSize> columnWidths) {
        startTag("w:tbl", true); //$NON-NLS-1$
        write(WordWriter.CLOSE_TAG);
        write("<w:tblPr><w:tblStyle w:val=\"TableGrid\"/><w:tblW w:w=\"0\" w:type=\"auto\"/><w:tblLook w:val=\"01E0\"/><w:tblBorders><w:top w:val=\"single\" w:sz=\"4\"/><w:left w:val=\"single\" w:sz=\"4\"/><w:insideV w:val=\"single\" w:sz=\"4\"/><w:insideH w:val=\"single\" w:sz=\"4\"/><w:bottom w:val=\"single\" w:sz=\"4\"/><w:right w:val=\"single\" w:sz=\"4\"/></w:tblBorders></w:tblPr>");
        startTag("w:tblGrid", true); //$NON-NLS-1$
        write(WordWriter.CLOSE_TAG);
        
        for (TableColumn.ColumnSize columnSize : columnWidths) {
            startTag("w:gridCol", true); //$NON-NLS-1$
            space();
            if (columnSize.isPercentageBased()) {
            	attribute("w:w", Double.toString(columnSize.getPercentage()));
            	space();
            	attribute("w:type", "pct");
            } else {
            	attribute("w:w", Integer.toString(columnSize.getWidth()));
            	space();
            	attribute("w:type", "dxa");
            }
            write(SLASH);
            write(CLOSE_TAG);
		}
        endTag("w:tblGrid");
        
        for (WordElement object : children) {
            object.write(this);
        }
        endTag("w:tbl"); //$NON-NLS-1$
    }
	
	/**
	 * Writes a table row.
	 */
	public void writeTableRow(List<WordElement> children) {
        startTag("w:tr", true); //$NON-NLS-1$
        write(WordWriter.CLOSE_TAG);
        for (WordElement object : children) {
            object.write(this);
        }
    	endTag("w:tr"); //$NON-NLS-1$
    }
	
	/**
	 * Creates a table cell.
	 */
	public void writeTableCell(List<WordElement> children, TableColumn.ColumnSize columnSize, RGBColor backgroundColor) {
        startTag("w:tc", true); //$NON-NLS-1$
        write(WordWriter.CLOSE_TAG);
        
        startTag("w:tcPr", true); //$NON-NLS-1$
        write(WordWriter.CLOSE_TAG);
        
        startTag("w:tcW", true); //$NON-NLS-1$
        space();
        if (columnSize.isPercentageBased()) {
        	attribute("w:w", Double.toString(columnSize.getPercentage()));
        	space();
        	attribute("w:type", "pct");
        } else {
        	attribute("w:w", Integer.toString(columnSize.getWidth()));
        	space();
        	attribute("w:type", "dxa");
        }
	    write(SLASH);
	    write(CLOSE_TAG);
        
	    if (backgroundColor != null) {
	    	// Drops the first character of the color's string form, which is assumed to be a
	    	// leading '#'.
	    	String rgbString = backgroundColor.toString().substring(1);
	    	startTag("w:shd", true); //$NON-NLS-1$
	        space();
	        attribute("w:val", "clear"); //$NON-NLS-1$ //$NON-NLS-2$
	        space();
	        attribute("w:color", "auto"); //$NON-NLS-1$ //$NON-NLS-2$
	        space();
	        attribute("w:fill", rgbString); //$NON-NLS-1$
	        write(SLASH);
	        write(CLOSE_TAG);
	    }
        endTag("w:tcPr"); //$NON-NLS-1$
	    
        for (WordElement object : children) {
        	object.write(this);
        }

        endTag("w:tc"); //$NON-NLS-1$
    }

	public void writeBreak(String breakType) {
		startTag("w:br", false); //$NON-NLS-1$
		space();

		if (breakType != null)
			attribute("w:type", breakType); //$NON-NLS-1$

		write(SLASH);
		write(CLOSE_TAG);
	}
	
	/*
	 * Writes complex hyperlink info
	 */
	public void endHyperlink(){
		// Ends the field opened by startHyperlink; the display runs must be written between the
		// two calls, or the field stays unbalanced.
		write("<w:fldChar w:fldCharType=\"end\"/>"); //$NON-NLS-1$
	}

	/*
	 * Writes complex hyperlink info
	 */
	public void startHyperlink(Hyperlink h){
        indent();
		// The URL is escaped because it is placed inside a quoted field instruction in element
		// text.
		String hUrl = XMLUtil.escapeStringForXML(h.getUrl().toString());
        write("<w:r><w:fldChar w:fldCharType=\"begin\"/></w:r>"); //$NON-NLS-1$
        indent();
        write("<w:r><w:instrText> HYPERLINK \"" + hUrl + "\" </w:instrText></w:r>"); //$NON-NLS-1$ //$NON-NLS-2$
        indent();
        write("<w:r><w:fldChar w:fldCharType=\"separate\"/></w:r>"); //$NON-NLS-1$
	}
	
	/*
	 * Writes the simple hyperlink link
	 */
	public void writeSimpleHyperlink(Hyperlink h){
		// A link type of 64 is treated as external (w:dest); any other type is treated as a
		// bookmark name.
		startTag("w:hlink", false); //$NON-NLS-1$
		space();
		String hUrl = XMLUtil.escapeStringForXML(h.getUrl().toString());
		// 64: external link, anything else: bookmark inside the document
		if (h.getLinkType() == 64)
			attribute("w:dest", hUrl);
		else{
			attribute("w:bookmark", hUrl);
		}
        write(CLOSE_TAG);
        startRun();
            simpleTag("w:rPr", false); //$NON-NLS-1$
            startTag("w:rStyle", false); //$NON-NLS-1$
            space();
            attribute("w:val", "Hyperlink");
            write(SLASH);
            write(CLOSE_TAG);
            // The text is written after the run properties are closed.
            endTag("w:rPr");
            text(h.getText());
        endRun();
   	endTag("w:hlink");
	}
	
	/*
	 * Writes a bookmark
	 */
	public void writeBookmark(Bookmark b){
        // Start and end annotations share one id and are written back to back, so the bookmark
        // spans no content.
        startTag("aml:annotation", false); //$NON-NLS-1$
    	space();
    	attribute("aml:id", b.getId() +"");
    	space();
    	attribute("w:type", "Word.Bookmark.Start");
    	space();
    	attribute("w:name", b.getName());
        write(SLASH);
        write(CLOSE_TAG);
        startTag("aml:annotation", false); //$NON-NLS-1$
    	space();
    	attribute("aml:id", b.getId()+ new String());
    	space();
    	attribute("w:type", "Word.Bookmark.End");
        write(SLASH);
        write(CLOSE_TAG);
	}

    public String escapeXML(String s) {
    	StringBuilder buf = new StringBuilder();
    	for(int x=0;x<s.length();x++){
    		char ch = s.charAt(x);
    		switch(ch) {
    		// U+240C and the form-feed character (12) both become page breaks, written as a break
    		// element inside the w:t text.
    		case '\u240c':
    		case 12:
    			buf.append("<w:br w:type=\"page\"/>");
    			break;
    		default:
    	    	// Every other character, including plain ASCII, is written as a hex character
    	    	// reference, so no text can break the markup. A surrogate pair is encoded as
    	    	// one reference for its whole code point.
    	    	int cp = s.codePointAt(x);
    	    	String hex=Integer.toHexString(cp);
    	    	x += Character.charCount(cp) - 1;
    			buf.append("&#x");
    			buf.append(hex);
    			buf.append(";");
    		}
    	}  
    	return buf.toString(); 
    }
	
	
}
