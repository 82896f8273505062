/*
 * Turns a search term and a match type into a text search expression, passing each word through a
 * TextSearchStringSanitiser. Single words get a wildcard suffix, a wildcard on both sides, or
 * quotes, while startsWith and contains terms with spaces go through buildSearchPhrase, which
 * quotes the inner words as a phrase and puts wildcards only on the edge words.
 */
package com.ibm.rdm.fronting.server.services.query.internal;

public class SimpleTextSearchQueryBuilder 
{
	public static final String MATCH_TYPE_STARTS_WITH = "startsWith";
	public static final String MATCH_TYPE_CONTAINS = "contains";
	public static final String MATCH_TYPE_EXACT = "exact";
	
	public static final String WILD_CARD = "*";
	
	private TextSearchStringSanitiser sanitiser = new TextSearchStringSanitiser();
	
	/**
	 * Returns an empty string for an unknown match type; a null term throws on trim. exact always
	 * quotes the whole trimmed term, spaces included.
	 */
	public String generateSearchString(String termMatch, String termsParamValue) 
	{
		String term = termsParamValue.trim();
		String searchString = "";
		
		if(MATCH_TYPE_STARTS_WITH.equals(termMatch)){
			if(term.contains(" ")) // any spaces in search term need to use phrase search syntax to ensure text search behaves as expected.
				searchString = buildSearchPhrase(term, false, true);
			else
				searchString = "(" + sanitiser.sanitize(term) + "*" + ")";
		} else if(MATCH_TYPE_CONTAINS.equals(termMatch)){
			if(term.contains(" "))
				searchString = buildSearchPhrase(term, true, true);
			else
				searchString = "(*" + sanitiser.sanitize(term) + "*" + ")";
		} else if(MATCH_TYPE_EXACT.equals(termMatch)){
			searchString = "(\"" + sanitiser.sanitize(term) + "\")";
		} 
		
		return searchString;
	}
	
	/**
	 * Example: contains with "big red dog" gives ((*big) ("red") (dog*)) and startsWith with "big
	 * red" gives (("big") (red*)), assuming the sanitiser leaves the words unchanged. A two-word
	 * contains term leaves the quoted phrase empty, and double spaces yield empty words from
	 * split.
	 */
	private String buildSearchPhrase(String term, boolean requiresLeadingWildcard, boolean requiresTrailingWildcard) 
	{
		String[] termPhraseWords = term.split(" ");
		
		int firstFullWordIndex = requiresLeadingWildcard ? 1 : 0;
		int lastFullWordIndex = requiresTrailingWildcard ? termPhraseWords.length - 2 : termPhraseWords.length - 1;
		
		StringBuilder searchTermBuilder = new StringBuilder();
		searchTermBuilder.append("(");
		// optional leading *
		if(requiresLeadingWildcard){
			searchTermBuilder.append("(*" + sanitiser.sanitize(termPhraseWords[0])  + ") ");
		}
		// full words should not have the wild card token *, so these need to be in a sub expression that uses the phrase syntax
		searchTermBuilder.append("(\"");
		for(int i = firstFullWordIndex; i <= lastFullWordIndex; i++){
			searchTermBuilder.append(sanitiser.sanitize(termPhraseWords[i])).append((i == lastFullWordIndex) ? "" : " ");
		}
		searchTermBuilder.append("\")");
		if(requiresTrailingWildcard){
			searchTermBuilder.append(" (" + sanitiser.sanitize(termPhraseWords[termPhraseWords.length - 1]) + "*" + ")");
		}
		searchTermBuilder.append(")");
		
		return searchTermBuilder.toString().trim();
	}
}
