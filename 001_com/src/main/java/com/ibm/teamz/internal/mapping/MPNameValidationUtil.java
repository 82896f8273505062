package com.ibm.teamz.internal.mapping;

import java.util.StringTokenizer;

 /**
  * Common utility class for validating MVS data set and member names
  * 
  */
public class MPNameValidationUtil {
	 /**
	   * Description of Copyright constant
	   */
	 public static final String COPY_RIGHT="  Licensed Materials - Property of Example Corp, 5724-T07, Copyright Example Corp. 2001, 2005 All rights reserved. "+//$NON-NLS-1$
	 " US Government Users Restricted Rights - Use, duplication or disclosure restricted by GSA ADP Schedule Contract with Example Corp."; //$NON-NLS-1$

	 /**
	  * Character sets tested with indexOf, so only ASCII letters and digits count as alphanumeric;
	  * accented or other Unicode letters are rejected.
	  */
	 private static final String UC ="ABCDEFGHIJKLMNOPQRSTUVWXYZ"; //$NON-NLS-1$

	 private static final String LC ="abcdefghijklmnopqrstuvwxyz"; //$NON-NLS-1$

	 private static final String NUMBERS ="0123456789"; //$NON-NLS-1$

	 /**
	  * Lazily created shared instance. The null check and the assignment are not synchronized, so
	  * two threads can each build one; the class holds no per-instance state, so either copy
	  * behaves the same.
	  */
	 private static MPNameValidationUtil instance = null;
	 /**
	  * Returns an instance of the MPNameValidationUtil.
	  *
	  * @return the MPNameValidationUtil.
	  *
	  */
	 public static MPNameValidationUtil getInstance()
	 {
		 if( instance == null )
		 {
			 instance = new MPNameValidationUtil();
		 }  
		 return instance;
	 }
	
	 /**
	   * Determines if a fully qualified data set name entered has correct format.
	   * <br>
	   * @param testString The data set name.
	   *
	   */
	 public int validateDataSetName( String testString )
	 {
		 // Default variant characters for data set names, including the hyphen, which is allowed
		 // anywhere except at the start of a qualifier.
		 return validateDataSetName( testString, "#@$-" ); //$NON-NLS-1$
	 }

	 /**
	   * Determines if a fully qualified data set name entered has correct format with variant characters
	   *
	   * @param testString The data set name.
	   * @param codeVariants Allow variants of these characters
	   *
	   */
	 public int validateDataSetName( String testString
					   , String codeVariants )
	 {
		 // Checks run in a fixed order and the first failure decides rc: 5 bad period placement, 1
		 // bad character, 2 qualifier length, 3 qualifier start, 4 total length over 44, 0 valid.
		 // Example: "A..B" returns 5 before any character check runs. A null testString throws
		 // NullPointerException.
		 boolean namesValid = true;
		 boolean charsValid = true;
		 boolean qualifiersValid = true;
		 boolean lengthValid = true;
		 boolean pdsNameValid = true;
		 String curTextStr = testString;
		 int rc = 0;
		 // check pds naming syntax
		 pdsNameValid = validatePDSName( curTextStr );
		 if( !pdsNameValid )
		 {
			 rc = 5;
		 }
		 else
		 {
			 // When codeVariants is null the character check is skipped entirely, so any
			 // characters pass this step.
			 if( codeVariants != null )
			 {
				 charsValid = validateMvsChars( curTextStr, codeVariants, false );
			 }
			 if( !charsValid )
			 {
				 rc = 1;
			 }
			 else
			 {
				 // The period checks run first because StringTokenizer drops empty tokens; without
				 // them "A..B" would pass the 1 to 8 length test.
				 namesValid = validateMvsNames( curTextStr );
				 if( !namesValid )
				 {
					 rc = 2;
				 }
				 else
				 {
					 qualifiersValid = validateMvsQualifiers( curTextStr );
					 if( !qualifiersValid )
					 {
						 rc = 3;
					 }
					 else
					 {
						 lengthValid = validatePdsNameLength( curTextStr );
						 if( !lengthValid )
						 {
							 rc = 4;
						 }
					 }
				 }
			 }
		 }
		 return rc;
	 }
	
	 /**
	   * Determines if a fully qualified data set prefix entered has correct format.
	   * <br>
	   * @param testString The data set prefix to test.
	   *
	   */
	 public int validateDataSetName( String testString, boolean isPrefix )
	 {
		 // Same order and codes as the variant-aware overload, with variants fixed to "#@$-" and
		 // two more checks at the end: 6 means a prefix over 42 characters and 7 means fewer than
		 // two qualifiers for a full name.
		 boolean namesValid = true;
		 boolean charsValid = true;
		 boolean qualifiersValid = true;
		 boolean lengthValid = true;
		 boolean pdsNameValid = true;
		 boolean prefixLengthValid = true;
		 boolean qualifierCountValid = true;
		 String curTextStr = testString;
		 int rc = 0;
		 // check pds naming syntax
		 pdsNameValid = validatePDSName( curTextStr );
		 if( !pdsNameValid )
		 {
			 rc = 5;
		 }
		 else
		 {
			 charsValid = validateMvsChars( curTextStr, "#@$-", false ); //$NON-NLS-1$
			 if( !charsValid )
			 {
				 rc = 1;
			 }
			 else
			 {
				namesValid = validateMvsNames( curTextStr );
				if( !namesValid )
				{
					rc = 2;
				}
				else
				{
					 qualifiersValid = validateMvsQualifiers( curTextStr );
					 if( !qualifiersValid )
					 {
						 rc = 3;
					 }
					 else
					 {
						 lengthValid = validatePdsNameLength( curTextStr );
						 if( !lengthValid )
						 {
							 rc = 4;
						 }
						 else
						 {
							 // Runs only after the 44 limit has passed and matters only when
							 // isPrefix is true. A 43 or 44 character prefix fails here with 6.
							 prefixLengthValid = validatePdsNameLength( curTextStr, isPrefix );
							 if( !prefixLengthValid )
							 {
								 rc = 6;
							 }
							 else
							 {
								  qualifierCountValid = validateNbrQualifiers( curTextStr, isPrefix );
								  if( !qualifierCountValid )
								  {
									  rc = 7;
								  }
							 }
						 }
					 }
				}
			 }
		 }
		 return rc;
	 }

	 /**
	   * Determines if a z/OS node name is valid
	   * <br>
	   * @param mvsName The node name to test.
	   * @return Success flag.
	   *
	   */
	 public boolean validateMvsNames( String mvsName )
	 {
		 // Each qualifier must be 1 to 8 characters. Example: "ABCDEFGHI.X" fails on its
		 // 9-character first token. Empty qualifiers are never seen because the tokenizer skips
		 // them.
		 StringTokenizer nameTokens = new StringTokenizer( mvsName, "." );
		 while( nameTokens.hasMoreTokens() )
		 {
			 String token = nameTokens.nextToken();
			 if( token.length() < 1
			     || token.length() > 8 )
			 {
				 return false;
			 }
		 }
		 return true;
	 }

	 /**
	   * Determines if a z/OS qualifier is valid
	   * <br>
	   * @param mvsName The node name to test.
	   * @return Success flag.
	   *
	   */
	 public boolean validateMvsQualifiers( String mvsName )
	 {
		 StringTokenizer nameTokens = new StringTokenizer( mvsName, "." ); //$NON-NLS-1$
		 while( nameTokens.hasMoreTokens() )
		 {
			 String token = nameTokens.nextToken();
			 // charAt(0) is safe here because StringTokenizer never returns an empty token.
			 char ch = token.charAt(0);
			  if( NUMBERS.indexOf( ch ) > -1 )
			  {
				  return false;
			  }
			  // Only a hyphen in the first position fails; hyphens later in the qualifier are
			  // accepted.
			  int hyphenIndex = token.indexOf("-"); //$NON-NLS-1$
			  if( hyphenIndex == 0 )
			  {
				  return false;
			  }
		 }
		 return true;
	 }
	 
	 /**
	  * This method checks for a valid pds name: no leading, trailing
	  * or consecutive periods.
	  */
	 
	 public boolean validatePDSName( String mvsName )
	 {
		 String inputStr = mvsName;
		 int periodIndex = inputStr.indexOf( "." ); //$NON-NLS-1$
		 int lastPeriodIndex = inputStr.lastIndexOf( "." ); //$NON-NLS-1$
		 // Also true for an empty string, because lastIndexOf gives -1 and the length is 0, so ""
		 // is rejected like a trailing period.
		 if (inputStr.length() == lastPeriodIndex + 1 )
		 {
			 return false;
		 }
		 if( periodIndex == 0 )
		 {
			 return false;
		 }
		 // Walks from period to period; an empty remainder right after a cut means two periods in
		 // a row. Example: "A..B" leaves ".B", which starts with a period.
		 while( periodIndex > -1 )
		 {
			 inputStr = inputStr.substring(periodIndex + 1);
			 periodIndex = inputStr.indexOf( "." ); //$NON-NLS-1$
			 if( periodIndex == 0 )
			 {
				 return false;
			 }
		 }
		 return true;
	 }
	 
	 /**
	  * This method checks for the number of qualifiers in a dsname or dsname prefix.
	  * If the "isPrefix" flag is true then 1 or more qualifers are allowed. If the "isPrefix"
	  * flag is set to false then two or more qualifiers must exist or an error is returned.
	  */
	 
	 public boolean validateNbrQualifiers( String dsname, boolean isPrefix )
	 {
		 boolean valid = true;
		 String inputStr = dsname;
		 int periodIndex = inputStr.indexOf( "." ); //$NON-NLS-1$
		 if( !isPrefix )
		 {
			 if( periodIndex == -1 )
			 {
				 // check for NULLFILE which is really only one qualifier long
				 if( !"NULLFILE".equals( dsname ) ){ //$NON-NLS-1$
					 valid = false;
				 }
			 }
		 }
		 return valid;
	 }

	 /**
	  * The method checks the length of the pds name to ensure that it doesn't exceed the max length allowed.
	  */

	 private boolean validatePdsNameLength( String pdsName )
	 {
		 boolean valid = true;
		 // 44 is the maximum total length of a data set name, periods included.
		 if( pdsName.length() > 44 )
		 {
			 valid = false;
		 }
		 return valid;
	 }

	 /**
	  * This method checks the total length of the pds prefix to make sure it doesn't exceed the total length allowed.
	  * The max length has to allow enough room for a qualifier.
	  * This method only checks prefix information!!
	  */

	 private boolean validatePdsNameLength( String pdsName, boolean isPrefix )
	 {
		 boolean valid = true;
		 if( isPrefix )
		 {
			 // A limit of 42 leaves room for a period and at least a one-character qualifier: 42
			 // plus 2 gives 44.
			 if( pdsName.length() > 42 )
			 {
				 valid = false;
			 }
		 }
		 return valid;
	 }

	 /**
	   * Determines if a string contains invalid characters or X'40'.<br>
	   * Valid characters are [A-Z] [a-z] [0-9] .<br>
	   * @param testString The data set name variable.
	   * @param codeVariants Allows variant characters specified as a string e.g. "#@$"
	   *
	   */
	 public boolean validateMvsChars( String testString, String codeVariants, boolean sysWizard )
	 {
		 char ch;
		 boolean flag = false;
		 int length = testString.length();
		 for( int i = 0; i < length; i++ )
		 {
			 ch = testString.charAt(i);
			 // flag only becomes true once some character is accepted, so an empty string returns
			 // false.
			 if( UC.indexOf(ch) > -1 || LC.indexOf( ch ) > -1 )
			 {
				 flag = true;
			 } else
			 if( NUMBERS.indexOf( ch ) > -1 )
			 {
				 // the first character can't be a number
				 if( i == 0 )
				 {
					 return false;
				 }
				 else
				 {
					 flag = true;
				 }
			 } else
			 if( codeVariants == null || codeVariants.indexOf( ch ) > -1 )
			 {
				 flag = true;
			 } else
			 switch( ch )
			 {
				 case ' ':
					// Returns false; assigning to flag first has no further effect.
					return flag = false;
				 case '.':
					if( i == 0 )
					{
						// the first character can't be a number or a .
						return false;
					}
					else
					{
						flag = true;
					}
					break;
				 case '<':
				 case '>':
				 	// Angle brackets pass only when sysWizard is true.
				 	if( sysWizard )
				 	{
						flag = true;
					}
					else{
						return false;
				 	}
				 	break;
				 default:
					return false;
			 }
		 }
		 return flag;
	 }

	    /**
		   * Determines if a string contains invalid characters or X'40'.<br>
		   * Valid characters are [A-Z] [a-z] [0-9] .<br>
		   * @param testString The data set name variable.
		   * @param codeVariants Allows variant characters specified as a string e.g. "#@$"
		   *
		   */
		 public boolean validateMemberChars( String testString, String codeVariants, boolean sysWizard )
		 {
			 char ch;
			 boolean flag = false;
			 int length = testString.length();
			 for( int i = 0; i < length; i++ )
			 {
				 ch = testString.charAt(i);
				 if( UC.indexOf(ch) > -1 || LC.indexOf( ch ) > -1 )
				 {
					 flag = true;
				 } else
				 if( NUMBERS.indexOf( ch ) > -1 )
				 {
					 // the first character can't be a number
					 if( i == 0 )
					 {
						 return false;
					 }
					 else
					 {
						 flag = true;
					 }
				 } else
				 if( codeVariants == null || codeVariants.indexOf( ch ) > -1 )
				 {
					 flag = true;
				 }
				 else{
					return false;
				 }
			 }
			 return flag;
		 }
	 
	 /**
	  * Validates a new MVS member name.<br>
	  * Name must be 1 - 8 alphanumeric characters A-Z, a-z, 0-9
	  * @param entryName name to be checked
	  * @return zero if valid.
	  *
	  */
	 public int validateMemberName(String entryName){
		 return validateMemberName( entryName, "#@$" );
	 }
	 
	 /**
	  * Validates an MVS member name extended with variant characters
	  * @param entryName name to be validated
	  * @param codeVariants string of variant characters to be allowed in names
	  * @return zero if valid.
	  *
	  */
	 public int validateMemberName(String entryName, String codeVariants){
		 int rc = 0;
		 boolean charsValid = true;
		 // With codeVariants null the character check is skipped, so only the length is tested and
		 // an empty name returns 0.
		 if( codeVariants != null )
		 {
			 charsValid = validateMemberChars( entryName, codeVariants, false );
		 }
		 if( !charsValid )
		 {
			 rc = 1;
		 }
		 else
		 if( entryName.length() > 8 )
		 {
			 rc = 2;
		 }
		 return rc;
	 }
	 
	 /**
	  * Validates a temporary data set name.  A temporary
	  * data set name begins with '&&' and is followed by an MVS member name
	  * which must be 1 - 8 alphanumeric characters A-Z, a-z, 0-9.
	  * An empty name is accepted.
	  * @param tempoName name of the temporary data set to be checked
	  * @return zero if valid.
	  *
	  */
	 public int validateTempoDSName(String tempoName){
		 int rc = 0;
		 boolean charsValid = true;
		 // valid temporary name must be 1 to 8 characters and begin with '&&'
		 boolean isAmpersand = tempoName.startsWith( "&&" ); //$NON-NLS-1$
		 String extractName = "";
		 if( isAmpersand )
		 {
			 extractName = tempoName.substring(2);
			 charsValid = validateMemberChars( extractName, "#@$", false );
			 if( !charsValid )
			 {
				 rc = 1;
			 }
			 else
			 if( extractName.length() > 8 )
			 {
				 rc = 2;
			 }
		 }
		 else
		 if(!"".equals(tempoName)) {//$NON-NLS-1$
			 rc = 3;
		 }
		 return rc;
	 }//end validateTempoDSName()
}//end MPNameValidationUtil
