/*
 * Holds one imported requirement's fields and turns its stored content into plain text for names
 * and into a rich-text body. When the content starts with "<html", getFlattenedContent finds each
 * paragraph element with indexOfParagraph, removes its inner tags with stripFormatting, and ends
 * each paragraph with a newline. Any other content passes through unchanged. getName falls back to
 * that flattened text, cleaned and cut to length, and getRichTextBody splits the same text into
 * one paragraph per line. Content must be set before getContent, getRichTextBody, or getName
 * without a name, because flattening calls startsWith on it.
 */
package com.ibm.rdm.integration.common.resource;

import com.ibm.rdm.integration.common.structure.AttributeValue;
import com.ibm.rdm.repository.client.utils.ResourceUtil;
import com.ibm.rdm.richtext.model.Body;
import com.ibm.rdm.richtext.model.Paragraph;
import com.ibm.rdm.richtext.model.RichtextFactory;
import com.ibm.rdm.richtext.model.TextRun;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ImportedRequirementWrapper {

    private static final String SEPERATOR = ": ";
	private String name;
	private String tag;
	private String content;
	private String key;
	private URL reqProHref;
	private String requirementType;
	private List<AttributeValue>attributeValues=new ArrayList<AttributeValue>();
	private boolean isDocBased;
	private String rqguid;
	private String type;
	private String project;
	private static final String line_return = "\n";

	
	

	public String getRequirementType() {
		return requirementType;
	}

	public void setRequirementType(String requirementType) {
		this.requirementType = requirementType;
	}

	public String getName() {
		// With no name, the flattened content is used instead. For example, 200 characters become
		// the first 126 plus "..", 128 in all, while exactly 128 characters are kept whole.
		if(name==null||name.length()==0) {
			String text = getContent();
			
			text = replaceInvalidChars(text);
		
			if (text.length()>128){
				return text.substring(0, 126)+"..";
			} else {
				return text;
			}
		}else{
			return name;
		}
		
	}
	
	private String replaceInvalidChars(String text){
		//Replacing new lines
		text =text.replaceAll("\r\n", " ");
		
		for (String sChar : ResourceUtil.INVALID_CHARS){
			// The backslash prefix makes regex metacharacters such as "." or "*" match literally
			// in replaceAll.
			sChar = "\\" + sChar;
			text = text.replaceAll(sChar, "");
		}
		return text;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getTag() {
		return tag; 
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getContent() {
		return getFlattenedContent(content);
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public URL getReqProHref() {
		return reqProHref;
	}

	public void setReqProHref(URL reqProHref) {
		this.reqProHref = reqProHref;
	}

	public String getDisplayName() {
		return getTag()+SEPERATOR+getName();
	}

	public void addAttributeValue(AttributeValue attributeValue) {
		attributeValues.add(attributeValue);
		
	}

	public List<AttributeValue> getAttributeValues() {
		return attributeValues;
	}
	
	
	public void setProject(String name){
		project = name;
	}
	
	public String getProject(){
		return project;
	}
	
	public void setIsDocBased(boolean bool){
		isDocBased = bool;
	}
	public boolean getIsDocBased(){
		return isDocBased;
	}
	
	public void setRqGUID(String rqguid){
		this.rqguid = rqguid;
	}
	
	public String getRqGUID(){
		return rqguid;
	}
	
	public void setType(String type){
		this.type = type;
	}
	public String getType(){
		return type;
	}
	
	public Body getRichTextBody() {
		String flattenedText = getFlattenedContent(content);
		// split drops trailing empty strings, so "a\nb\n" yields two paragraphs, not three.
		String[] paragraphs = flattenedText.split(line_return);
		
		Body body = RichtextFactory.eINSTANCE.createBody();
		for (String paragraph : paragraphs) {
			Paragraph para = RichtextFactory.eINSTANCE.createParagraph();
			TextRun textRun = RichtextFactory.eINSTANCE.createTextRun();
			textRun.setText(paragraph);
			para.getChildren().add(textRun);
			body.getChildren().add(para);
		}
		

		return body;
	}

	private String getFlattenedContent(String text) {
		StringBuffer flattenedText = new StringBuffer();
		if (text.startsWith("<html")) {
			int pStart;
			// Each pass cuts the text after the consumed "</p>", so the next search starts past
			// it; text between paragraphs is dropped.
			while ((pStart = indexOfParagraph(text))>-1) {
				int tagEnd = text.indexOf(">", pStart);
				int pEnd = text.indexOf("</p>", tagEnd);
				// For <p class="x">Hi</p>, tagEnd is the '>' of the opening tag and the extracted
				// text is "Hi".
				String paragraphText = text.substring(tagEnd+">".length(), pEnd);
				
				
				paragraphText = stripFormatting(paragraphText);
				
				flattenedText.append(paragraphText);
				flattenedText.append(line_return);
				
				
				text = text.substring(pEnd+"</p>".length());
			}
		} else {
			flattenedText.append(text);
		}
		
		
		return flattenedText.toString();
	}

	private static int indexOfParagraph(String text) {
		int i = text.indexOf("<p");
		while (i > -1) {
			// Only "<p>" or "<p" followed by whitespace counts as a paragraph, so tags such as
			// "<pre" or "<param" are skipped.
			if (i + 2 < text.length() && (text.charAt(i + 2) == '>' || Character.isWhitespace(text.charAt(i + 2)))) {
				return i;
			}
			i = text.indexOf("<p", i + 2);
		}
		return -1;
	}

	private static String stripFormatting(String content) {
		
		// Cuts from each "<" to the next ">", repeating until no "<" is left; for example
		// "a<b>c</b>" becomes "ac".
		while (content.indexOf("<")>-1) {
			int pStart = content.indexOf("<");
			int pEnd = content.indexOf(">", pStart);
			
			content = content.substring(0, pStart)+content.substring(pEnd+">".length());
		}
		return content;
	}
}
