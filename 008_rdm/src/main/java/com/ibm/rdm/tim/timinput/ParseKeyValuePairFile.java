package com.ibm.rdm.tim.timinput;

import com.ibm.rdm.RdmDebug;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class ParseKeyValuePairFile {
	
	IMFileSystem imFileSystem = new IMFileSystem();	

	
	public static void main(String[] args) {

	}
	
	/** Function Name / Signature		: getProfileValue(String InfFile, String SectionName, String KeyName)
	 * 
	 * 	Description						: Get corresponding keyValue of particular key in the particular section.
	 * 
	 * 	Inputs / Outpus					: String	=> inFile	-Name of the file.
	 * 									:	"	=> SectionName -Name of the Section from which key value to be sought.
	 * 									:	"	=> Keyname -name of the key whose value is to be retrived.
	 *  								:	Returns String	=> KeyValue.
	 *  								:	Returns String	=> empty string - if no particular section or key entry is found.
	 *  								:	Returns String	=> null - if the file can not be opened or its first line can not be read.
	 * 
	 * 	Return Value					: String
	 * 
	 * 	Exception						: IOExceptions are logged and not thrown.
	 */
	public String getProfileValue(String InfFile, String SectionName, String KeyName)
	{
		String KeyValue = null;
		String SectionValue = null;
		int Retval;
		String Line = new String();
		int cntr=0;
		BufferedReader infl;
		boolean End = false;
		boolean Section = false;
        try{
            infl = new BufferedReader(new FileReader(InfFile));
        }
        catch(IOException IOEx){
            RdmDebug.error("IOException error in getProfileValue.BufferedReader. e ="+IOEx);
			return null;
	    }
		try {
		if (infl != null){
			//Read the first entry of the Inf file
			try{
				Line = infl.readLine();
			}
			catch (IOException e){
				RdmDebug.error("IOException error in getProfileValue.BufferedReader. e ="+e);
				return null;
			}
			if (verifySectionName(Line,SectionName)==true) 
				Section = true;
			else {
				// On the first line a matching key is returned at once when no section was asked
				// for; otherwise reading goes on.
				KeyValue = getKeyValue(Line,KeyName);
				if ((KeyValue.length()) > 0){
					if (SectionName.length()==0){
						Retval = 1;
						return KeyValue;
					}
					SectionValue = KeyValue;
				}
			}
			// The loop ends only when Line is null and End is true; End is set once readLine has
			// returned null.
			while ((Line != null)||(End != true)){
				try{
					Line = infl.readLine();
				}
				catch (IOException IOEx)
				{
					RdmDebug.error("In getProfileValue. IOException readLine error e"+IOEx);
					return KeyValue;
				}
				if (verifySectionName(Line,SectionName)==true) 
					Section = true;
				else if ((Line != null) && Line.startsWith("["))
					Section = false;
				else {
					KeyValue = getKeyValue(Line,KeyName);
					if ((KeyValue.length()>0)){
						// A key matching while the wanted section is current is returned; a
						// later header ends that section.
						if (Section==true){	
							Retval = 1;								
							return KeyValue;
						}                     
						if (SectionName.length() == 0){
						 SectionValue = KeyValue;
						 return KeyValue;
						}
					}              
					else 
						if (Line == null) End = true;
				}
				cntr++;
			}
			
		}
		else{
			RdmDebug.debug("infl is null. Can not open file stream perhaps...");
			return null;
		} 
		} finally {
			try { infl.close(); } catch (IOException e) { RdmDebug.error("In getProfileValue. IOException close error e"+e); }
		}
	return KeyValue;
	}
	
	
	/** Function Name / Signature		: verifySectionName(String line, String sectionName)
	 * 
	 * 	Description						: Verify that a sectionName exists. 
	 * 
	 * 	Inputs / Outpus					: String => line - current line read from file
	 * 									:	"    => sectionName - Name of the section whose existence is to be verified.
	 * 									: Returns boolean true if sectionName found or else false
	 * 
	 * 	Return Value					: boolean
	 */
	public boolean verifySectionName(String line, String sectionName){
		
		String Section = new String();
		
		if (line == null)  return false;

		if (line.startsWith("[")){
			
			// The closing bracket must lie beyond the section name's length, so "[ab]" matches
			// "ab" but "[a]" never matches "ab".
			if (line.indexOf("]") > sectionName.length()){
				
				for(int i = 1;i < line.indexOf("]");i++)
					Section =Section+line.charAt(i);
			   
				if(sectionName.equalsIgnoreCase(Section.trim()))
					return true;
			    else
			    	return false; 
			}
			else return false;
		}
		return false;
	}
	
	/** Function Name / Signature		: getKeyValue(String line, String keyName)
	 * 
	 * 	Description						: Returns the keyValue associated with KeyName read fromt the currentLine. 
	 * 
	 * 	Inputs / Outpus					: String => line    - current line read from file
	 * 									:	"    => keyName - Name of the key of which the corresponding value is to be retrieved.
	 * 									: Returns String 	=> keyValue
	 * 									: Returns String    => empty string - if no such keyName found.
	 * 
	 * 	Return Value					: string
	 *  
	 * 	<Low value items>				: String => keyStr - keyName read from file.
	 * 
	 * 									: int => endIndex - Length upto where the KeyName is read from the file.
	 */
	 protected static String getKeyValue(String line, String keyName){
		
		String keyStr = "";
		String keyValue = ""; 
		int flag = 0;
		int endIndex = 0;
		
		// Lines of three characters or fewer never hold a key, so "a=b" gives an empty string.
		if ((line == null)||(line.length() <= 3)) return "";
		
		for(int i = 0;i < line.length();i++){
			if ("=".equalsIgnoreCase(String.valueOf(line.charAt(i)))) {
				// Only the first '=' on the line is taken; the key is the text before it, so for
				// "k=v=w" the key is "k" and the value "v=w".
				for(int j = 0;j < i;j++) {
					keyStr = keyStr + line.charAt(j);
					 endIndex = j;
				}
				keyStr = keyStr.trim();
				
				if(keyStr.equalsIgnoreCase(keyName))
					flag = 1;	
				break;
			}
		}
		
		if (flag != 0){
			
			// The value starts two characters past endIndex, right after the '='; for "key=val",
			// endIndex is 2 and the value is "val".
			keyValue = line.substring(endIndex + 2,line.length()).trim();
			//the = sign is at endIndex+1, so the value starts at endIndex+2.
			
		}
		return keyValue;
	}
	
	public ArrayList getAllDrvKeysDesc(String InfFile, String DriverName)
	{	
		ArrayList DrvKeysDesc 	= 	new ArrayList();
		BufferedReader infl 	=   null;					//to Read from File. 
		String Section 			= 	null;
		String tempStr 			= 	null;
		String desc 			= 	null;
		boolean found			=   false;
		if(DriverName == null)
			return null;
		
		DriverName = DriverName.trim();
		
		// Drops a leading quote, then cuts at the next quote, so "\"drv\" x" becomes "drv".
		if(DriverName.indexOf("\"") == 0)
			DriverName = DriverName.substring(1);
		
		if (DriverName.indexOf("\"") > 0)
			DriverName = DriverName.substring(0, DriverName.indexOf("\""));
		 
	
		try{
			infl = new BufferedReader(new FileReader(InfFile));
		
			if (infl != null){
				Section = infl.readLine();
				
				// Skips lines until the driver's section header is read or the file ends; on end
				// of file the list stays empty.
				while (found!=true){
					 if(verifySectionName(Section, DriverName)) found=true;
					
					Section = infl.readLine();	

					if (Section == null) found = true;
				}
					
				while ((Section != null)&&(!Section.startsWith("["))){
					if (Section != null){
						tempStr = Section.trim();
					
						int index=tempStr.indexOf("%");
						if (!tempStr.startsWith(";")&&(index>=0))
						{	
							int lastIndex=tempStr.lastIndexOf("%");
							
							// The description is the text between the first and last '%'; if they
							// coincide, the previous line's description is added again.
							if(lastIndex > index)
								desc = tempStr.substring(tempStr.indexOf("%")+1, lastIndex); //get the desc.
							
							if(desc!=null)
								DrvKeysDesc.add(desc);	//add desc to array list
						}
						else if(tempStr.indexOf("=")>2)	//at least three chars before "=" 
							DrvKeysDesc.add(tempStr.substring(0,tempStr.indexOf("=")).trim());	//if no %description then get the keyword
					}
					
					Section = infl.readLine();	
				}
				
				infl.close();
				
	        }
	        else 
	        {
				RdmDebug.debug("Error reading file.");
	        	return null;
	        }
		}
		catch(IOException IOEx){
			RdmDebug.error("IOException in getAllDrvKeysDescFile InfFile =" + InfFile);
			return null;
		}		
		return DrvKeysDesc;
	}

	
	
	public ArrayList getAllKeyEntries(String InfFile, String SectionName)
	{
		ArrayList KeyEntries = new ArrayList();
		BufferedReader infl  = null;
		String Section 		 = null;
		String tempStr		 = null;
		boolean found		 = true;

        try{
            infl = new BufferedReader(new FileReader(InfFile));
            if (infl!=null){
            	Section = infl.readLine();
            	// Lines are skipped until the named section's header; its entries are read up to
            	// the next header or the end of the file.
            	while((Section != null) && (verifySectionName(Section, SectionName)!=true))
            		Section = infl.readLine();
            	if(Section == null)found=false;
            	while(found==true){
					Section = infl.readLine();
					if((Section == null) || (Section.trim().startsWith("["))) break;
					Section=Section.trim();
					if(!Section.startsWith(";"))
						if (Section.indexOf("%")>0){
							int startIndex=0;
							int endIndex=Section.length();
							// The substring keeps the opening '%' and drops the closing one, so
							// "a=%d%" gives "%d".
							tempStr=Section.substring(Section.indexOf("%"), Section.lastIndexOf("%"));
							if(tempStr!=null)
								KeyEntries.add(tempStr);
						}
				}
				infl.close();
            }
            else {
            	RdmDebug.debug("Error reading file.");
            	return null;
            }
        }
        catch(IOException IOEx){
            RdmDebug.error("IOException in getAllKeyEntries.BufferedReader");
            return null;
	    }

		return KeyEntries;
	}
	public ArrayList getSectionEntries(String InfFile, String SectionName){
		RdmDebug.debug("In getSectionEntries....SectionName = "+SectionName);
		ArrayList SectionEntries = new ArrayList();
		BufferedReader infl = null;
		String Section = null;
		String tempStr = null;
		boolean found=false;

        try{
            infl = new BufferedReader(new FileReader(InfFile));
            if (infl!=null){
            	Section = infl.readLine();
            	
				// Skips lines until the section header is read or the file ends, leaving Section
				// on the first line after the header.
				while (found!=true){
					 if(verifySectionName(Section, SectionName)==true) found=true;
					
						Section = infl.readLine();	
						
						if (Section == null) found = true;
				}
            	while((Section != null)&&(!Section.startsWith("["))){
            			if (Section != null){
            				tempStr = Section.trim();
							// Comment lines starting with ';' and blank lines are skipped; other
							// lines are kept trimmed.
							if (!tempStr.startsWith(";")&&(tempStr.length()>0)){
							
								if(tempStr!=null)
									SectionEntries.add(tempStr);	
							}

            			}
					Section = infl.readLine();	
					// Stops at the next section header, so only the named section's lines are
					// returned.
					if (Section != null && Section.startsWith("[")) break;
            	}
            	
            	infl.close();
				
            }
            else {
            	RdmDebug.debug("Error reading file.");
            	return null;
            }
        }
        catch(IOException IOEx){
            RdmDebug.error("IOException in getSectionEntries.BufferedReader");
            return null;
	    }
        return SectionEntries;
	}
	/**
	 * Returns the value of the given system property
	 * @param key name of the system property
	 * @return the property value, or an empty string if the key is null or empty
	 */
	public String getEnvironVariable(String key){
		String PathVar=null;
		try{
			PathVar=System.getProperty(key);
			RdmDebug.debug(PathVar);
		}
		catch (NullPointerException ne){
				RdmDebug.error("No key value defined");
				return "";
        }
		catch (IllegalArgumentException ie){
				RdmDebug.error("No key value defined");
				return "";
		}
		return PathVar;
	}
	public static StringBuffer[] grepLine(String str, String line){
		StringBuffer buff[]=null;
		StringTokenizer tokenizer;
		StringTokenizer tokens;
		int count=0;
		int index=0;
		int tokenCount=0;
		boolean found=false;
		String OSType="JT";
		RdmDebug.debug(line);
		
		if(line==null)return null;
		// String.trim returns a new string, so line keeps its spaces and index counts them.
		line.trim();
		index=line.length();
		
		if (index > 3){
			// The array is sized by the line's length, which bounds the number of tokens; unfilled
			// slots stay null.
			buff=new StringBuffer[index];
			if("".equals(str)){
				tokenizer=new StringTokenizer(line);
				tokens=new StringTokenizer(line,"/");
				if(tokens.countTokens()==2){
					while ((tokens.hasMoreTokens()==true)&&(found==false)){
						String tok=tokens.nextToken();
						// Compares two characters of the token, starting at its third, with "JT",
						// ignoring case; a matching token stops the search.
						if (tok.regionMatches(true,2,OSType,0,2)==true){
							buff[0]=new StringBuffer();
							buff[0].append(tok);
							found=true;
						}
						else{
							buff[0]=new StringBuffer();
							buff[0].append(tok);
						}
					}
				}
				
			}
			else{
				tokenizer=new StringTokenizer(line);
				count=tokenizer.countTokens();
				while (tokenizer.hasMoreTokens()==true){
					String token=tokenizer.nextToken();
	                if (str.compareToIgnoreCase(token)==0){ 	//compareToIgnoreCase() - returns 0 if strings are equal (ignoring case)
						buff[0]=new StringBuffer();
						buff[0].append(token);
						// After a match, the remaining tokens fill buff[1] onward; count -
						// tokenCount is the tokens left counting the match.
						for (int i=1;i<(count-tokenCount);i++){	
								buff[i]=new StringBuffer();
								buff[i].append(tokenizer.nextToken());
						}
					}
					
					tokenCount++;
				}
			}


		}
		return buff;
	}
	public static int verNumberInString(String line){
			StringTokenizer st=null;
			String verNumber=null;

			if (line.indexOf("/") >0){
				st=new StringTokenizer(line,"/");		
				verNumber=st.nextToken();
				// Uses the characters at 4 to 6 of the text before the first '/'; for "abcd123/x"
				// this gives 123.
				verNumber=verNumber.substring(4,7);
			}
			else if (line.length() == 7){	
					// A seven-character line gives its characters at 4 and 5; for "abcd12x" this
					// gives 12.
					verNumber=line.substring(4,6);
			}
		else return -1;
	return Integer.valueOf(verNumber).intValue();
	}
	public String stripOffExtraChars(String line,String extraChars){
		
		String line1="";
		if(line==null)return null;
		line1=line.trim();
		// Only one character is removed at each end, whatever the length of extraChars.
		if(line1.endsWith(extraChars)){
			line1=line1.substring(0,line1.length()-1);
		}
		if (line1.startsWith(extraChars)){
			line1=line1.substring(1,line1.length());
		}

		return line1.trim();
	}
	/**
	 * this function strips off surrounding white space and one trailing character if the line ends with extraChars
	 * @param line
	 * @param extraChars
	 * @return
	 */
	public static String stripOffExtraCharsEnd(String line,String extraChars){
		
		String line1="";
	
		line1=line.trim();
		if(line1.endsWith(extraChars)){
			line1=line1.substring(0,line1.length()-1);
		}	

		return line1.trim();
	}
	/**
	 * this function strips off surrounding white space and one leading character if the line starts with extraChars
	 * @param line
	 * @param extraChars
	 * @return
	 */
	public String stripOffExtraCharsBegin(String line,String extraChars){	
		String line1="";
		line1=line.trim();
		if (line1.startsWith(extraChars)){
			line1=line1.substring(1,line1.length());
		}
		return line1.trim();
	}

	public static int intCompare(int a,int b){
		// Returns the larger of the two values.
		if (a>b)return a;
		else if (a == b)return a;
		else return b;
	}
	public static String sqlStatementSubstitution(String sql,String find,String sub){
		
	        StringBuffer sb = new StringBuffer(sql); 
	        // Only the first occurrence of find is replaced; if find is absent, indexOf gives -1
	        // and replace throws.
	        int f = sql.indexOf(find); 
	        sb.replace(f, f+find.length(), sub); 
			
		return sb.toString();
	}
	public static ArrayList getDriveDir(ArrayList drv){
		drv.get(0);
		return drv;
	}
	public static Integer convertoInteger(int number){
		return new Integer(number);
	}
	/*
	 * Returns the entries starting at the first one whose lower case text contains keyStr
	 * after its first character; if none does, all entries are returned.
	 */
	public ArrayList readEntries(ArrayList array,String keyStr){
		int index=0;
		ArrayList arrlEntries=null;
		if (array==null||array.isEmpty())return array;
		arrlEntries=new ArrayList();
		for (int i=0;i<array.size();i++){
			String str=(String)array.get(i);
			str=str.toLowerCase();
			// indexOf must exceed 0, so a match at the very start of an entry is not counted.
			if(str.indexOf(keyStr)>0){
				index=i;
				break;
			}
		}
		for (int i=index;i<array.size();i++){
			arrlEntries.add((String)array.get(i));
		}
		return arrlEntries;
		
	}
	/**
	 * Find the path information, given a directory structure
	 * @param file
	 * @return
	 */
	public static String fndPath(String file){
		String path=null;
		int index=0;
		if (file!=null){
			File f=new File(file);
			String fileName=f.getName();
			if(fileName!=null){
				// The path is everything before the last occurrence of the file name; a bare name
				// with no directory yields null.
				index=file.lastIndexOf(fileName);
				if(index >0)
				path=file.substring(0,index);
			}
		}else return null;
		return path;
	}
	/**
	 * Find the file name, given the path info
	 * @param file
	 * @return
	 */
	public String fndFile(String file){
		if(file==null)return null;
		File f=new File(file);
		String fileName=f.getName();
		return fileName;
	}
}
