/*
 * Reads an RDF/XML describe response into a Jena model and turns each subject into a
 * DescribeResult whose entries are its statements. All the work happens in the constructor. URI
 * subjects are always added; blank subjects are added only when returnNodes is set. Blank-node ids
 * are converted to letter-and-digit ids through a cache, so a repeated Jena id always gets the
 * same converted value. A blank subject holding an href whose value contains "multi-fetch" is
 * treated as a paging link: its value becomes nextPageUrl and the subject yields no result.
 */
package jalvetec.com.ibm.rdm.fronting.server.common.query;

import com.hp.hpl.jena.rdf.model.AnonId;
import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.helpers.DefaultHandler;

import jalvetec.com.ibm.rdm.fronting.server.common.jena.core.RRMModel;

public class JenaDescribeParser extends DefaultHandler {

	private String nextPageUrl = null;
	private List<DescribeResult> describeResults = new ArrayList<DescribeResult>();
	/**
	 * Maps each Jena blank id to its converted id, so each distinct Jena id is converted once and
	 * later uses reuse the stored value.
	 */
	private HashMap<String,String> anonIdsMap = new HashMap<String, String>();
	
	private String getAnonId(String curAnonId) {
		// Convert blank ids (if not already converted)
		String anonId = anonIdsMap.get(curAnonId);
		if (anonId == null) {
			anonId = getValidAnonymousId(curAnonId);
			anonIdsMap.put(curAnonId, anonId);	
		}
		return anonId;
	}
	
	// Keeps only letters and digits of the Jena id and prefixes it with "A"
	private String getValidAnonymousId(String curAnonId)
	{
		StringBuffer result = new StringBuffer();
		// For example "b:12-x" keeps b, 1, 2 and x and returns "Ab12x"; an id with no letters or
		// digits gives "A".
		for (int i=0; i < curAnonId.length(); i++) {
			if (Character.isLetterOrDigit(curAnonId.charAt(i))) {
				result.append(curAnonId.charAt(i));
			}
		}
		return "A" + result.toString();
	}
	
	public JenaDescribeParser(InputStream inputStream, boolean returnNodes) {
		
		describeResults = new ArrayList<DescribeResult>();
				
		DescribeResult result = null;

		// Lets try to parse the document
		Model model = RRMModel.initialiseRRMModel();
		model.read(inputStream, "");
		ResIterator resIter = model.listSubjects();

		DescribeEntry describeEntry = null;

		// Iterate over all returned resources rdf:about | rdf:nodeId
		while (resIter.hasNext()) {
			// A fresh result is built for every subject. A blank subject without returnNodes is
			// never added to describeResults, so its entries are parsed and dropped.
			result = new DescribeResult();
			Resource subject  = resIter.next();

			// Blank node
			if (subject.isAnon()) {

				if (returnNodes) {
					String anonId = getAnonId(subject.getId().getLabelString());
					result.setAboutResourceURL(anonId);
					result.setIsNode(true);
					describeResults.add(result);
				}
			} else if (subject.isResource()){
				result.setAboutResourceURL(subject.getURI());
				describeResults.add(result);
			}

			StmtIterator stmtIterator = subject.listProperties();						

			boolean breakOut = false;

			// Iterate over all properties
			while (stmtIterator.hasNext() && !breakOut) {

				Statement statement = stmtIterator.nextStatement();
				Property property = statement.getPredicate();

				describeEntry = new DescribeEntry();
				// Defaults to LITERAL; the object checks below switch it to NODE or URI.
				describeEntry.setBindingType(DescribeEntry.BINDING_TYPE.LITERAL);
				describeEntry.setName(property.getLocalName());	
				describeEntry.setNamespace(property.getNameSpace());

				if (statement.getObject().isLiteral()) {
					String literalValue = statement.getLiteral().getString();
					String dataType = statement.getLiteral().getDatatypeURI();
					// The datatype is stored only when Jena reports one; otherwise it stays unset.
					if (dataType != null) {
						describeEntry.setDatatype(dataType);						
					}					
					describeEntry.setValue(literalValue);
				} else if (statement.getObject().isResource()) {
					
					if (statement.getResource().isAnon()) {

						// Convert blank ids (if not already converted)
						AnonId anonId2 = statement.getResource().getId();
						if (anonId2 != null) {
							String curAnonId = anonId2.toString();
							String anonId = getAnonId(curAnonId);
							describeEntry.setValue(anonId);
							describeEntry.setBindingType(DescribeEntry.BINDING_TYPE.NODE);
						}
						
					} else if (statement.getResource().isURIResource()) {
						String resource = statement.getResource().getURI();
						describeEntry.setValue(resource);
						describeEntry.setBindingType(DescribeEntry.BINDING_TYPE.URI);
					}
				}

				// Only blank subjects are checked. The matching entry is not stored, the result is
				// taken out of describeResults, and breakOut ends the loop over that subject's
				// other properties once continue re-tests the condition.
				if (subject.isAnon() && "href".equals(property.getLocalName()) && describeEntry.getValue() != null && describeEntry.getValue().contains("multi-fetch")) {
					nextPageUrl = describeEntry.getValue();
					describeResults.remove(result);
					breakOut = true;
					continue;
				}

				Map<String, List<DescribeEntry>> entries = result.getDescribeEntryMap();
				// Entries are grouped by local name alone; the namespace stays on each entry for
				// the NS lookups.
				List<DescribeEntry> list = entries.get(describeEntry.getName());
				if (list == null) {
					list = new ArrayList<DescribeEntry>(0);
					entries.put(describeEntry.getName(), list);
				}
				list.add(describeEntry);	
			}						
		}

	} 

	public String getNextPageUrl() {
		return nextPageUrl;
	}

	public List<DescribeResult> getDescribeResults() {
		return describeResults;
	}
}
