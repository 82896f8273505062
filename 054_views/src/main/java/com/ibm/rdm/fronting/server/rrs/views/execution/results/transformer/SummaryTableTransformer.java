package com.ibm.rdm.fronting.server.rrs.views.execution.results.transformer;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.common.query.Binding;
import com.ibm.rdm.fronting.server.common.query.Literal;
import com.ibm.rdm.fronting.server.rrs.views.execution.results.ViewQuerySolution;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Collapses the solutions into one row per distinct join value, with the other bindings serialised
 * as XML.
 */
public class SummaryTableTransformer implements ViewQuerySolutionTransformer {

	private String joinName;

	// The joinName is the binding name for the objects
	// we will create a field that is named 'summary' and value will
	// be created from all the fields
	// this will create XML that looks like this:
	//
	// <summary>
	// <solution>
	// <binding name="name">value</binding>
	// <binding name="name">value</binding>
	// </solution>
	// </summary>
	public SummaryTableTransformer(String joinName) {
		this.joinName = joinName;
	}

	/**
	 * Replaces the list's contents in place. Solutions without the join binding are dropped, and
	 * output order follows HashMap iteration, not input order.
	 */
	@Override
	public void transform(List<ViewQuerySolution> solutions) {

		List<ViewQuerySolution> transformedSolutions = new ArrayList<ViewQuerySolution>();
		Map<String, List<ViewQuerySolution>> byR1 = new HashMap<String, List<ViewQuerySolution>>();
		for (ViewQuerySolution solution : solutions) {
			Object r1Obj = solution.get(joinName);
			if (r1Obj != null) {
				// Groups by toString of the binding, so two bindings with the same string form
				// share a row.
				String r1 = r1Obj.toString();
				List<ViewQuerySolution> r1List = byR1.get(r1);
				if (r1List == null) {
					r1List = new ArrayList<ViewQuerySolution>();
					byR1.put(r1, r1List);
				}
				r1List.add(solution);
			}
		}

		for (String r1 : byR1.keySet()) {
			List<ViewQuerySolution> r1Solutions = byR1.get(r1);
			ViewQuerySolution transformedSolution = new ViewQuerySolution();
			// The join value is stored as that string, not as the original Binding.
			transformedSolution.setValue(joinName, r1);
			Binding summary = createSummary(r1Solutions);
			transformedSolution.setValue("summary", summary); //$NON-NLS-1$
			transformedSolutions.add(transformedSolution);
		}

		solutions.clear();
		solutions.addAll(transformedSolutions);
	}

	private Binding createSummary(List<ViewQuerySolution> solutions) {
		
		// first create the XML as a string
		StringBuilder summary = new StringBuilder();
		summary.append("<?xml version=\"1.0\"?>\n"); //$NON-NLS-1$
		summary.append("<summary xmlns=\""+XmlNamespaces.RRS30.getURL()+"\">\n"); //$NON-NLS-1$ //$NON-NLS-2$
		for (ViewQuerySolution sol : solutions) {
			summary.append("  <solution>\n"); //$NON-NLS-1$
			Iterator<String> it = sol.varNames();
			while (it.hasNext()) {
				String name = it.next();
				// The join binding is left out of each solution element because it is already the
				// row key.
				if (name.equals(joinName)) // not the shared binding
					continue;
				Binding binding = (Binding) sol.get(name);
				Binding.BINDING_TYPE type = binding.getBindingType();
				String value; // one or the other depending what it is 
				// A binding type other than literal or URI aborts the whole transform.
				if (type.equals(Binding.BINDING_TYPE.LITERAL)) {
					value = binding.getLiteral() == null ? null : binding
							.getLiteral().getContent();
				} else if (type.equals(Binding.BINDING_TYPE.URI)) {
					value = binding.getUri();
				} else {
					throw new RuntimeException(com.ibm.rdm.fronting.server.rrs.views.execution.results.Messages.SummaryTableTransformer_5 + binding);
				}
				summary.append("    <binding name=\"" + escapeXml(name) + "\">" + escapeXml(value) //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						+ "</binding>\n"); //$NON-NLS-1$
			}
			summary.append("  </solution>\n"); //$NON-NLS-1$
		}
		summary.append("</summary>\n"); //$NON-NLS-1$

		// create the binding to hold the summary
		Binding summaryBinding = new Binding();
		summaryBinding.setBindingType(Binding.BINDING_TYPE.LITERAL);
		Literal literal = new Literal();
		literal.setContent(summary.toString());
		summaryBinding.setLiteral(literal);

		return summaryBinding;
	}

	/**
	 * Escapes the five XML special characters. Null comes back as null, which string concatenation
	 * then writes as "null".
	 */
	private static String escapeXml(String text) {
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break; //$NON-NLS-1$
			case '<': sb.append("&lt;"); break; //$NON-NLS-1$
			case '>': sb.append("&gt;"); break; //$NON-NLS-1$
			case '"': sb.append("&quot;"); break; //$NON-NLS-1$
			case '\'': sb.append("&apos;"); break; //$NON-NLS-1$
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
