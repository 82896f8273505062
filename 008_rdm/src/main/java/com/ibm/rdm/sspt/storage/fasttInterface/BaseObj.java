/*
 * Abstract node of the tree that turns SMcli profile text into storage objects. Each node records
 * the attributes it receives in a sorted map and links to the node above it. Subclasses handle
 * title and attribute lines and choose which node gets the next line when the indentation level
 * changes.
 */
package com.ibm.rdm.sspt.storage.fasttInterface;

import java.util.TreeMap;

/**
 * base object class for building the tree structure of the parser
 * 
 */
abstract class BaseObj {
	protected TreeMap attrMap;
	protected BaseObj previousObject;

	abstract void handleTitle(String title) throws ParserException;

	abstract BaseObj upperLevelObject(String title, int currentLevel);

	abstract void handleAttribute(Attribute attr) throws ParserException;

	abstract BaseObj lowerLevelObject(String newTitle, int nextLevel)
			throws ParserException;

	protected BaseObj(BaseObj prevObj) {
		this.previousObject = prevObj;
		attrMap = new TreeMap();
	}

	/**
	 * Takes the text after "(" if there is one, up to the first 'G', removes commas, and
	 * multiplies by 1024 as a float truncated to long, so "1,2.5 GB" becomes "12.5" and 12800. A
	 * missing 'G' or non-numeric text throws ParserException.
	 */
	protected long getSizeInMBytes(String titleReminder) throws ParserException {
		
		long res = 0;

		int sepIdx = titleReminder.indexOf('(');
		
		if (sepIdx != -1) {
			
			titleReminder = titleReminder
					.substring(sepIdx + 1, titleReminder.length());

		}
		
		int gbIdx = titleReminder.indexOf('G');
		String sizeString = null;
		try {

			sizeString = titleReminder.substring(0, gbIdx);		
			
			if (sizeString.indexOf(',')!=-1){
				
				char[] array = sizeString.toCharArray();				
				StringBuffer strBuff = new StringBuffer();			
				
				for (int i = 0 ; i <sizeString.length(); i++){
					
					if (array[i]!=','){
						
						strBuff.append(array[i]);
						
					}
					
					
				}
					
				sizeString = strBuff.toString();
			}
			
			res = (long) (Float.valueOf(sizeString).floatValue() * 1024);

		} catch (Exception e) {

			throw new ParserException(new StringBuffer("getSizeInMBytes - "
					+ "failed to parse the size from ").append(titleReminder)
					.toString());

		}

		return res;
	}

}
