package com.ibm.rdm.sspt.storage.fasttInterface;

import com.ibm.rdm.sspt.log.SSPTLogFactory;
import com.ibm.rdm.sspt.storage.StorageSystem;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Vector;

import org.apache.commons.logging.Log;

/**
 * This is the parser used to parse the input stream to the FAStT object that hold the info from the
 * storage profile.
 * The parser depends on indentantion levels at the input, each new mark of a profile is indented according
 * to the level it appears in the profile (i.e. DRIVES is in level 0
 */
public class Parser {

	private int lineNumber;
	private int currLevel;
	private int delta;
	private String currLine;
	private Attribute currAttr;
	private BaseObj currObj;
	/**
	 * Each entry is the indentation prefix for a column count equal to its index. With delta 3,
	 * levels run from 0 to 21, and a line indented deeper than currLevel plus 3 beyond that range
	 * would overrun the array.
	 */
	private static String[] lineLevels = { 	
									"",
									" ",
									"  ",
									"   ",
									"    ",
									"     ",
									"      ",
									"       ",
									"        ",
									"         ",
									"          ",
									"           ",
									"            ",
									"             ",
									"              ",
									"               ",
									"                ",
									"                 ",
									"                  ",
									"                   ",
									"                    ",
									"                     "
									};

	private int leadingZeros;

	private static Log log = SSPTLogFactory.getLog(Parser.class.getName());

	/**
	 * Parser of the input is to fill the FAStT parser with attributes - from FAStT String format -
	 * the member attribute is set with it (for more info refer to the Attribute class)
	 * @return true if the current line is an attribute line
	 */
	private final boolean parseAttr() {

		// An attribute needs a colon followed by a space. Any other line is treated as a title.
		int pos = currLine.indexOf(": ");
		if ((pos == -1) || 
			(pos == (currLine.length() - 1))) {	// if matching string not found or the string is buggy (":" marker at the end)
			return false;
		}
		currAttr = new Attribute(currLine.substring(0,pos),currLine.substring(pos + 2));
		return true;
	}

	/**
	 * checkLevel checks the depth of the current line according to indentation (each module is indented
	 * 3 spaces
	 * @return 1 for a deeper level, 0 for the same level, -1 for a higher level, -2 if no level matched
	 */
	private final int cleanLine() {

		// The checks go from deepest to shallowest because every shorter prefix of spaces also
		// matches. A deeper line must be tested first, or it would be read as the same level.
		if (currLine.startsWith(lineLevels[currLevel+delta])) {
			currLevel += delta;		// the lowest beginning is 0
			currLine = currLine.substring(currLevel);
			return 1;
		}
		else if (currLine.startsWith(lineLevels[currLevel])) {
			currLine = currLine.substring(currLevel);
			return 0;
		}
		else if (currLine.startsWith(lineLevels[currLevel-delta])) {
			currLevel -= delta;		// the lowest beginning is 0
			currLine = currLine.substring(currLevel);
			return -1;
		}
		else if (((currLevel-2*delta)>=0) && (currLine.startsWith(lineLevels[currLevel-2*delta]))) {
			currLevel -= 2*delta;		// the lowest beginning is 0
			currLine = currLine.substring(currLevel);
			return -1;
		}
		else if (((currLevel-3*delta)>=0) && (currLine.startsWith(lineLevels[currLevel-3*delta]))) {
			currLevel -= 3*delta;		// the lowest beginning is 0
			currLine = currLine.substring(currLevel);
			return -1;
		}
		else if (((currLevel-4*delta)>=0) && (currLine.startsWith(lineLevels[currLevel-4*delta]))) {
			currLevel -= 4*delta;		// the lowest beginning is 0
			currLine = currLine.substring(currLevel);
			return -1;
		}
		else if (currLine.startsWith(lineLevels[0])) {
			currLevel = 0;
			return -1;
		}
		return -2;		// we didn't find any level
	}

	/**
	 * Parses the buffer starting from a new FAStTStorage object for the given storage system
	 * @param rdr
	 * @param storageSystem
	 * @return the parse status (0 on success)
	 * @throws ParserException
	 * @throws IOException
	 */
	public int parseBuffer(BufferedReader rdr, StorageSystem storageSystem) throws ParserException, IOException {
		FAStTStorage storage = new FAStTStorage(storageSystem);
		return this.parseBuffer(rdr,storage);
	}
	
	/**
	 * This method parses the buffer given as a buffered reader until it reaches EOF or a line that
	 * indicates an error parsing the buffer. The first line is checked as a status line, each following
	 * line is passed to the current object as an attribute or a title according to its indentation level.
	 * @param rdr - buffered reader of the command result of show profile
	 * @return the parse status (0 on success)
	 * @throws ParserException
	 * @throws IOException
	 */
	public int parseBuffer(BufferedReader rdr, BaseObj baseObj) throws ParserException, IOException {

		log.trace("parseBuffer - entered");

		lineNumber = 0;
		leadingZeros = 0;
		currLevel = 0;

		if (baseObj == null) {
			log.warn("parseBuffer has no object to start from ");
		    return -1;
		}
		currObj = baseObj;

		if (rdr.ready()) {
			log.trace("read buffer is ready");
		}
		else {
			log.warn("ParseBuffer - read buffer is not ready");
		}

		log.trace("ParseBuffer - Printing the first 10 lines of the returned buffer");
		String line = rdr.readLine();
		if (line == null) {
			throw new ParserException("no status line in the command output");
		}
		// The first line is only a status line and is never passed to the object tree.
		int status = this.checkStatusLine(line);
		if (status != 0) {
			log.warn("ParseBuffer - bad status line, returning");
			return status;
		} 

		int temp;
		// Empty lines are skipped but still counted in lineNumber.
		while((currLine = rdr.readLine()) != null) {
			log.trace(lineNumber + ")." + currLine);

		    if (currLine.length() != 0) {

				// The line must move the current object up or down before it is parsed, so the
				// attribute or title reaches the object for its level.
				temp = cleanLine();	// remove the spaces representing the depth from the line
				switch (temp)  {
				case -2 :
					log.warn("parseBeffer - leaving ");
					// An unmatched indentation stops parsing with -1, and objects keep what they
					// filled so far.
					return -1;	// ERROR
				case 1 :
					currObj = currObj.lowerLevelObject(currLine, currLevel);
					break;
				case -1 :
					currObj = currObj.upperLevelObject(currLine, currLevel);
					break;
				default:
					break;
				}
				if (parseAttr()) {
					currObj.handleAttribute(currAttr);
				}
				else {
					currObj.handleTitle(currLine);
				}
		    }
	    
	    	lineNumber++;
    	}
    	
		log.debug("parseBuffer - Exit");
    	return 0;		// OK
	}

	/**
	 * Parse a given profile from a given vector and start object (possibly not the main storage object of
	 * the profile
	 */
	public void parseProfile(Vector profileLines, BaseObj startObj) throws ParserException {

		log.trace("parseProfile - entered");
		if (profileLines == null) {
			throw new ParserException("bad arguments given - profileLines is null");
		}
		if (startObj == null) {
			throw new ParserException("bad arguments given - startObj is null");
		}

		this.currObj = startObj;

		leadingZeros = 0;
		currLevel = 0;
		lineNumber = 0;

		int temp;
		// Unlike parseBuffer, empty lines here still go through cleanLine and handleTitle.
		while(lineNumber < profileLines.size()) {
			
			currLine = (String) profileLines.elementAt(lineNumber);

			temp = cleanLine();	// remove the spaces representing the depth from the line
			switch (temp)  {
			case -2 :
				throw new ParserException("internal error");
			case 1 :
				currObj = currObj.lowerLevelObject(currLine, currLevel);
				break;
			case -1 :
				currObj = currObj.upperLevelObject(currLine, currLevel);
				break;
			}
			if (parseAttr()) {
				currObj.handleAttribute(currAttr);
			}
			else {
				currObj.handleTitle(currLine);
			}
	    
	    	lineNumber++;
    	}
		log.debug("parseProfile - exit successfully");
	}

	/**
	 * Check the returned status line - if a known error handle it
	 * @param line
	 * @return 0 if the status line is fine, -16 on a network error
	 */
	private final int checkStatusLine(String line) {

		log.trace("checkStatusLine - enter, line is:" + line);
		if (line.startsWith("Network errors were detected")) {
			log.warn("checkStatusLine - network problems connecting to the storage system");
			return -16;
		}
		log.trace("checkStatusLine - exit successfully");
		return 0;
	}

	public Parser() {

		super();
		lineNumber = 0;
		currLevel = 0;
		// A profile level is three spaces deeper than its parent.
		delta = 3;		// the difference in indentation levels between objects
		currLine = "";
	}
}
