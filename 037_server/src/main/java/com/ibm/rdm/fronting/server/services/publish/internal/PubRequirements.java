/*
 * Publishes requirement artifacts. It adds the requirement namespace, builds each artifact's
 * content through the shared base logic and tags that content with its type's display name, then
 * reorders the artifacts by that type. doContent writes the type attribute that doSort later reads
 * from each requirement element, so sorting depends on the content having been built first.
 * Artifacts with an empty type go last.
 */
package com.ibm.rdm.fronting.server.services.publish.internal;

import java.util.Arrays;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PubRequirements extends PubResourceBase {
	
	/**
	 * Just an association between a type and node.  
	 * Using this instead of just a node so we can implement Comparable.
	 */
	private static final class TypeToNode implements Comparable<TypeToNode> {
		public String type;
		public Node node;
		
		public TypeToNode(String type, Node node) {
			this.type = type;
			this.node = node;
		}

		/**
		 * Orders by type text and puts empty types after all non-empty ones; for example "",
		 * "Goal", "Feature" sorts to "Feature", "Goal", "".
		 */
		public int compareTo(TypeToNode o) {
			int comparison;
			if (type.length() == 0 && o.type.length() == 0) {
				comparison = 0;
			} else if (type.length() == 0) {
				comparison = 1;
			} else if (o.type.length() == 0) {
				comparison = -1;
			} else {
				comparison = type.compareTo(o.type);
			}
			return comparison;
		}
	}
  
	@Override
	public void addMoreNameSpaces(PubElement datasource) {
		datasource.addAttribute("xmlns:requirement", 
				"http://galbenia.net/xmlns/alm/rm/requirement/v0.1"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public void doContent(PubElement artifact, PubResourceContext context,
			int resourcePos, Document srcDom, String resourceId, String projectArea)
			throws Exception {
		createDiv(srcDom, PubType.REQUIREMENT, resourcePos, "/resources/resource"); //$NON-NLS-1$
		PubElement contentElement = PubResourceBase.doContent(context, artifact, resourcePos, srcDom, PubType.REQUIREMENT.singular.toLowerCase(), 
				PubType.REQUIREMENT.singular.toLowerCase(), "/resources/resource", PubType.REQUIREMENT.singular.toLowerCase(), 
				PubType.REQUIREMENT.singular.toLowerCase(), resourceId, projectArea);
		PubResourceContext.DescribeInfo info = context.getDescribeInfo(resourceId, true);
		// The type name comes from the first key the groups iterator yields. When no style is
		// found for that key, no type attribute is added, and getAttribute in doSort then reads an
		// empty string, so the requirement sorts last.
		if (info != null && !info.groups.isEmpty()) {
			// put type name
			String group = info.groups.keySet().iterator().next();
			PubResourceContext.AttributeGroupStyle style = context.getAttributeGroupsData(projectArea, true).get(group);
			if (style != null)
				contentElement.addAttribute("type", style.displayName); //$NON-NLS-1$
		}
	}

	@Override
	protected Document doSort(PubElement artifact) {
		Document artifactDom = artifact.getDocument();
		// Each match is a requirement element inside an artifact's content element, so its
		// grandparent is the artifact.
		NodeList requirementNodes = PublishServiceUtil.xPathQuery(artifactDom, "/*[local-name()='dataSource']/*[local-name()='artifact']/*[local-name()='content']/*[local-name()='requirement']");
		if (requirementNodes != null) {
			Node dataSourceNode = null;
			int length = requirementNodes.getLength();
			/* Sort the artifacts based on their requirement type attribute */
			TypeToNode nodes[] = new TypeToNode[length];
			for (int i = 0; i < length; i++) {
				Node requirementNode = requirementNodes.item(i);
				// take the artifact node out of dataSource so it can be re-added in sorted order
				Node artifactNode = requirementNode.getParentNode().getParentNode();
				dataSourceNode = artifactNode.getParentNode();
				// All artifacts are detached first; dataSourceNode keeps the parent of the last
				// one, and every artifact is re-appended there.
				dataSourceNode.removeChild(artifactNode);
				String type = ((Element) requirementNode).getAttribute("type"); //$NON-NLS-1$
				nodes[i] = new TypeToNode(type, artifactNode);
			}
			
			// Arrays.sort on objects is stable, so artifacts with equal types keep their document
			// order.
			Arrays.sort(nodes);
			
			// With no matches the length is zero and nothing is appended, so the null
			// dataSourceNode is never used.
			for (int i = 0; i < length; i++) {
				dataSourceNode.appendChild(nodes[i].node);
			}
			
		}
		return artifactDom;
	}

}
