/*
 * Works out the next free number suffix for an artifact name in a project area and builds names of
 * the form name_(n). getNextId turns the base name into an escaped SQL LIKE pattern and queries
 * the stored names in the project area that match it. It also scans the names saved in the current
 * transaction, and returns the largest number found in parentheses plus one. generateUniqueName
 * limits the base name's length, calls getNextId and appends the suffix.
 * activeUniquessNameContraint separately asks the configuration service whether uniqueness applies
 * to an artifact type.
 */
package com.ibm.rqm.planning.service.internal;

import com.ibm.rqm.integration.service.Util;
import com.ibm.rqm.planning.common.service.IArtifactNameUniquenessConfigService;
import com.ibm.team.process.common.IProjectAreaHandle;
import com.ibm.team.repository.common.IItemType;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.query.IDataQuery;
import com.ibm.team.repository.common.query.IDataRow;
import com.ibm.team.repository.common.query.ast.IItemQueryModel;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.query.ast.ISingleItemQueryModel;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.service.IDataQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerQueryService;

import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NameUniquenessUtils {
	private static final char SQL_ESC_CHAR = '\\';
	private static final char PERCENT = '%';
	private static final char L_PAR = '(';
	private static final char R_PAR = ')';
	private static final char UNDER = '_';
	
	/**
	 * Matches each character that is special in a LIKE pattern that escapes with a backslash: the
	 * backslash itself, the percent wildcard and the underscore wildcard.
	 */
	private static final Pattern SQL_ESC_PATTERN = Pattern.compile("\\\\|%|_");
	
	/**
	 * Matches a whole name that ends in a run of digits inside parentheses and captures the
	 * digits, so for "Plan_(12)" group 1 is "12".
	 */
	private static final Pattern UNIQUE_NAME_PATTERN = Pattern
        .compile( new StringBuilder( "^.*" )
            .append( Pattern.quote( String.valueOf( L_PAR ) ) )
            .append( "(\\d+)" )
            .append( Pattern.quote( String.valueOf( R_PAR ) ) )
            .append( "$" )
            .toString() );
	
	private static final int MAXIMUM_TEST_ARTIFACT_NAME_SIZE = 240;
	  
	public static int getNextId(IItemQueryModel queryModel,
            ISingleItemQueryModel paQueryModel, IStringField nameField,
            IServerQueryService queryService, IRepositoryItemService itemSvc, IProjectAreaHandle projectAreaHandle,
            String newName, IItemType itemType)
            throws TeamRepositoryException
    {
        StringBuilder sb = new StringBuilder( newName );
        Matcher sqlEscapeMatcher = SQL_ESC_PATTERN.matcher( newName );
        // Escapes the base name first so that its own % or _ match literally; for example
        // "50%_off" becomes "50\%\_off".
        escapeReverseOrder( sb, sqlEscapeMatcher );
        // Appends an escaped underscore, a literal '(', a % wildcard and ')', so "Plan" gives
        // Plan\_(%), which matches Plan_(1), Plan_(x) and the like; the regex below keeps only the
        // suffixes made of digits.
        String namePattern = sb.append( SQL_ESC_CHAR )
            .append( UNDER )
            .append( L_PAR )
            .append( PERCENT )
            .append( R_PAR )
            .toString();
        // Control characters become _, which is a one-character wildcard in LIKE, so a stored name
        // with any character at that position still matches.
        namePattern = trim( namePattern );
        
        IDataQuery query = IDataQuery.FACTORY.newInstance( queryModel );
        IPredicate predicate =
            paQueryModel._eq( query.newItemHandleArg() )._and( nameField._like( query.newStringArg(), SQL_ESC_CHAR ) );
        query.distinct();
        query.filter( predicate );
        query.select( nameField );
        // The values follow the order in which the arguments were created in the predicate: first
        // the project area handle, then the name pattern.
        IDataQueryResult result =
            queryService.queryData( query, new Object[] { projectAreaHandle, namePattern } );
        int lastNumber = 0;
        try{
        	
	        // We will need to scan the result returns and find the one with the largest
	        // 'name(digitNumber)'. Then we can generate the remaining ones sequentially.
	        while ( result.hasNext() )
	        {
	            IDataRow row = result.nextDataRow();
	            String artifactName = row.getString( 0 );
	            Matcher uniqueNameMatcher = UNIQUE_NAME_PATTERN.matcher( trim( artifactName ) );
                if ( uniqueNameMatcher.matches() )
                {
	                try {
	                    // Integer.valueOf throws NumberFormatException when the digits exceed the
	                    // int range, as in (99999999999), and such names are skipped.
	                    int newNumber = Integer.valueOf( uniqueNameMatcher.group( 1 ) );
	                    if ( newNumber > lastNumber )
	                    {
	                        lastNumber = newNumber;
	                    }
	                } catch ( NumberFormatException e ) {
	                    // Ignore since we can't use this one as input any way
	                }
	            }
	        }
        
        // Also check the names of the artifacts saved in the current transaction
        	        
        	List<String> savedArtifactNames = resolveSavedArtifactNames(itemSvc, projectAreaHandle, itemType);      	        			       
          
        	// For each of the saved artifact names
        	for (String savedArtifactName : savedArtifactNames){
        		// Update if it is the largest #(x)
        		Matcher uniqueNameMatcher = UNIQUE_NAME_PATTERN.matcher( trim( savedArtifactName ) );
        	    // Names from the transaction go through the same suffix rule, so names saved in
        	    // this transaction can also raise the maximum.
        	    if ( uniqueNameMatcher.matches() )
        	    {
        	        try {
        	            int newNumber = Integer.valueOf( uniqueNameMatcher.group( 1 ) );
        	            if ( newNumber > lastNumber )
        	            {
        	                lastNumber = newNumber;
        	            }
        	        } catch ( NumberFormatException e ) {
        	            // Ignore since we can't use this one as input any way
        	        }
        	    }
        	}  
        }
        finally{
        	 // Incrementing here turns the largest suffix into the next one: no match gives 1, and
        	 // suffixes 3 and 7 give 8. The query result is closed even when reading a row fails.
        	 ++lastNumber;
        	 result.close(); 	  	
             
        }
         
        return lastNumber;
    }
	   
	// Replaces BEL, newline and carriage return characters with underscores
	private static String trim(String text){   
	    return text.replaceAll(String.valueOf((char) 7),String.valueOf(UNDER))
                    .replaceAll(String.valueOf('\n'), String.valueOf(UNDER))
                    .replaceAll(String.valueOf('\r'), String.valueOf(UNDER));
	}
	  
	 public static String generateUniqueName(IItemQueryModel queryModel, 
	            ISingleItemQueryModel paQueryModel, IStringField nameField, 
	            IServerQueryService queryService, IRepositoryItemService itemSvc, IProjectAreaHandle projectAreaHandle, String newName, IItemType itemType)
	            throws TeamRepositoryException
	    {
	        String trimmedNewName = newName;
	        // When Util.isStringSize reports that the name does not fit in 240 characters, it is
	        // cut with Util.trim before both the query and the suffix, so numbering is counted
	        // against the shortened base.
	        if(!Util.isStringSize(newName, MAXIMUM_TEST_ARTIFACT_NAME_SIZE)){
	            trimmedNewName = Util.trim(newName, MAXIMUM_TEST_ARTIFACT_NAME_SIZE);
	        }
	        int id = getNextId( queryModel, paQueryModel, nameField,
	            queryService, itemSvc, projectAreaHandle, trimmedNewName, itemType);
	        // For example, with "Plan_(2)" already stored, "Plan" becomes "Plan_(3)".
	        return new StringBuilder( trimmedNewName )
	            .append( UNDER )
	            .append( L_PAR )
	            .append( id )
	            .append( R_PAR )
	            .toString();
	    }
	 
	 /**
	  * Recurses to the last match before inserting, so insertions happen from right to left and
	  * the start offsets kept for earlier matches stay valid; each special character costs one
	  * stack frame.
	  */
	 private static void escapeReverseOrder( StringBuilder s, Matcher m )
	    {
	        if ( m.find() )
	        {
	            int i = m.start();
	            escapeReverseOrder( s, m );
	            s.insert( i, SQL_ESC_CHAR );
	        }
	    }
	 
	 public static boolean activeUniquessNameContraint(IArtifactNameUniquenessConfigService nameUniqueService, IProjectAreaHandle projectAreaHandle, String type) throws TeamRepositoryException 
	 {
		// type must not be null, since equalsIgnoreCase is called on it; the project area reaches
		// the service as its UUID string.
		String projectArea = projectAreaHandle.getItemId().getUuidValue();
		// Treat the remote or manual execution script as a normal ExecutionScript
		boolean execScript = type.equalsIgnoreCase("ManualExecutionScript") ||
		        type.equalsIgnoreCase("RemoteExecutionScript");
		type = execScript ? "ExecutionScript" : type;
		return nameUniqueService.isNameUniquenessArtifact(projectArea, type);		
	 }

	 public static List<String> resolveSavedArtifactNames(IRepositoryItemService itemSvc, IProjectAreaHandle projectAreaHandle, IItemType itemType) throws TeamRepositoryException
	 {
	  	 // A new resolver is built on each call from the item service and the item type.
	  	 TestArtifactsInSaveTransactionResolver resolver = new TestArtifactsInSaveTransactionResolver(itemSvc, itemType);
	  	 return resolver.resolveSavedArtifactNames();
	 }
}
