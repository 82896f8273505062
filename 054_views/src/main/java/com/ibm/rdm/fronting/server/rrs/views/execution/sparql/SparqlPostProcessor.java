/*
 * Works line by line: the first and last lines, taken as the outer braces, pass through unchanged,
 * and the lines between are either copied or held back. Held lines are put out, in order, right
 * after the next line that is only "}", or just before the last line if no such line follows. The
 * pending buffer and nesting count live in the instance, so each text should get a new instance.
 */
package com.ibm.rdm.fronting.server.rrs.views.execution.sparql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post-processor that moves lines marked with <<<< down to after the next closing brace.
 */
public class SparqlPostProcessor
{
	// <<<<
	private static final Pattern MOVE_DOWN = Pattern.compile("^\\s*<<<<(.*)$");
	private static final Pattern OPTIONAL = Pattern.compile("^\\s*OPTIONAL\\s*\\{\\s*$", Pattern.CASE_INSENSITIVE);
	// }
	private static final Pattern CLOSE = Pattern.compile("^\\s*\\}\\s*$", Pattern.CASE_INSENSITIVE);
	
	private int level;
	StringBuilder moveDown;

	public SparqlPostProcessor()
	{
		level = 1;
		moveDown = new StringBuilder();
	}
	
	public String postProcess(String sparql)
	{
		String[] lines = sparql.split("\n");
		
		StringBuilder sb = new StringBuilder();
		
		sb.append(lines[0]);
		sb.append("\n");
		
		for (int i=1; i<lines.length-1; i++)
		{

			String line = lines[i];
			
			Matcher moveDownMatcher = MOVE_DOWN.matcher(line);
			
			if (moveDownMatcher.matches()) {
				
				// Whitespace before the marker is dropped and the rest is kept, so "
				// <<<<FILTER(?x)" is held as "FILTER(?x)".
				moveDown.append(moveDownMatcher.group(1));
				moveDown.append("\n");
				
			} else if (OPTIONAL.matcher(line).matches()) {
				
				level++;
				
				sb.append(line);
				sb.append("\n");
				
			} else if (CLOSE.matcher(line).matches()) {
				
				level--;
				
				sb.append(line);
				sb.append("\n");
				
				// Held lines are released after the first closing brace that follows, whatever
				// group they came from; a marked line inside an OPTIONAL block lands right after
				// that block's "}".
				if (moveDown.length()>0) {
					
					sb.append(moveDown);
					moveDown = new StringBuilder();
					
				}
				
			} else {
				
				sb.append(line);
				sb.append("\n");
				
			}
			
		}
		
		// Lines still pending belong to the outermost group, so they go before its closing
		// brace, the last line.
		if (moveDown.length()>0) {
			
			sb.append(moveDown);
			moveDown = new StringBuilder();
			
		}
		
		sb.append(lines[lines.length-1]);
		sb.append("\n");
		
		return sb.toString();
		
	}
	
}
