/*
 * Writes filter results from templates. ${ENTRIES} in the result template is replaced by the
 * joined entries. ${URL} and ${STATUS} in the entry template are filled for each entry.
 */
package com.ibm.rdm.fronting.server.services.calm.internal.filter;

import java.util.Iterator;
import java.util.Map;

public abstract class FilterResultsWriter
{

	private String resultXML;
	private String entryXML;
	private String entrySeparator;
	
	protected FilterResultsWriter(String resultXML, String entryXML, String entrySeparator)
	{
		this.resultXML = resultXML;
		this.entryXML = entryXML;
		this.entrySeparator = entrySeparator;
	}
	
	public String serializeResults(Map<String, Filter.ChangeStatus> filteredUrls)
	{
		StringBuffer entries = new StringBuffer();
		Iterator<String> iter = filteredUrls.keySet().iterator();
		while (iter.hasNext())
		{
			String next = iter.next();
			String entryXML = serializeEntry(next, filteredUrls.get(next));
			entries.append(entryXML);
			// The separator goes only between entries; with entries A and B and the separator ","
			// the result is "A,B". A null separator joins them with nothing.
			if (iter.hasNext() && entrySeparator != null)
			{
				entries.append(entrySeparator);
			}
		}
		return resultXML.replace("${ENTRIES}", entries.toString());
	}
	
	protected String serializeEntry(String resourceUrl, Filter.ChangeStatus changeStatus)
	{
		return entryXML.replace("${URL}", resourceUrl).replace("${STATUS}", changeStatus.getLabel());
	}
	
}
