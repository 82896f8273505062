/*
 * Static helpers that flatten lists of defects and links into comma-joined strings for CSV cells.
 * Each takes a flag that picks an identifier or URL over readable text, and each returns an empty
 * string for null or empty input. The EObject overload of getLinksField finds the link group with
 * a matching id and passes it to the list overload.
 */
package com.ibm.rqm.print.csv.service.impl;

import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactLinkTypeDTO;
import com.ibm.rqm.planning.common.web.rest.dto.TestArtifactWorkItemDTO;
import com.ibm.team.links.common.ILink;
import com.ibm.team.links.common.IReference;
import com.ibm.team.links.common.IURIReference;
import com.ibm.team.workitem.common.internal.web.rest.dto.WorkItemDTO;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.EStructuralFeature;

public class CSVUtilities implements CSVConstants
{

	/**
	 * Puts a comma before every element except the first. Two defects with ids 12 and 15 give
	 * "12,15" when getURL is true; otherwise their summaries are joined the same way.
	 */
	public static String getDefectsField(List<TestArtifactWorkItemDTO> defects, boolean getURL)
	{
		if (defects == null || defects.isEmpty())
			return "";
		
		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0 ; i < defects.size() ; i++)
		{
			if (i > 0)
			{
				strBuilder.append(',');
			}
			TestArtifactWorkItemDTO link = defects.get(i);
			WorkItemDTO workItem = link.getWorkItem();
			if (getURL)
			{
				strBuilder.append(workItem.getItemId());
			}
			else
			{
				strBuilder.append(workItem.getSummary());
			}
		}
		return strBuilder.toString();		
	}
	
	/**
	 * Only links whose source reference is a URI reference with a non-null URI are written; all
	 * other links are skipped. A comma follows a written URI whenever the iterator still has more
	 * links.
	 */
	public static String getBlockingDefectsField(Collection<ILink> blockingDefectLinks)
	{
		if (blockingDefectLinks == null || blockingDefectLinks.isEmpty())
		{
			return "";
		}
		
		StringBuilder strBuilder = new StringBuilder();
		Iterator<ILink> iterator = blockingDefectLinks.iterator();
		while (iterator.hasNext())
		{
			ILink blockingLink = iterator.next();
			IReference sourceRef = blockingLink.getSourceRef();
			if (sourceRef instanceof IURIReference)
			{
				IURIReference uriReferece = (IURIReference) sourceRef;
				URI uri = uriReferece.getURI();
				if (uri != null)
				{
					strBuilder.append(uri.toString());
					if (iterator.hasNext())
					{
						strBuilder.append(',');
					}
				}
			}
		}
		return strBuilder.toString();
	}
	
	/**
	 * Returns the joined links of the first group whose id equals linkType, or an empty string if
	 * no group matches. linkType must not be null, because equals is called on it. The feature's
	 * value is cast to a list of link-type DTOs.
	 */
	public static String getLinksField(EObject eObject, EStructuralFeature linksFeature, String linkType, boolean getURL)
	{
		@SuppressWarnings("unchecked")
		List<TestArtifactLinkTypeDTO> allLinks = (List<TestArtifactLinkTypeDTO>) eObject.eGet(linksFeature);
		Iterator<TestArtifactLinkTypeDTO> iterator = allLinks.iterator();
		
		while (iterator.hasNext())
		{
			TestArtifactLinkTypeDTO link = iterator.next();
			if (linkType.equals(link.getId()))
			{
				List<TestArtifactLinkDTO> links = link.getLinkDTOs();
				return getLinksField(links, getURL);
			}
		}
		
		return "";
	}

	/**
	 * Uses the same comma scheme as getDefectsField, writing each link's URL or its comment.
	 */
	public static String getLinksField(List<TestArtifactLinkDTO> links, boolean getURL)
	{
		if (links == null || links.isEmpty())
		{
			return "";
		}

		StringBuilder strBuilder = new StringBuilder();
		for (int i = 0 ; i < links.size() ; i++)
		{
			TestArtifactLinkDTO devLink = links.get(i);
			if (i > 0)
			{
				strBuilder.append(',');
			}
			if (getURL)
			{
				strBuilder.append(devLink.getUrl());
			}
			else
			{
				// Comments are XML-unescaped, while URLs are written as stored. For example, "x
				// &lt; y" is written as "x < y".
				strBuilder.append(StringEscapeUtils.unescapeXml(devLink.getComment()));
			}
		}

		return strBuilder.toString();
	}
}
