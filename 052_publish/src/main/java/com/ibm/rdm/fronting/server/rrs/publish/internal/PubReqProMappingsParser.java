package com.ibm.rdm.fronting.server.rrs.publish.internal;

import com.ibm.rdm.fronting.server.common.XmlNamespaces;
import com.ibm.rdm.fronting.server.rrs.publish.PublishService;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpRequest;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Create a parser that handles a provided XML input stream of ReqPro
 * migration info and appends them to the provided DOM
 */
public class PubReqProMappingsParser extends DefaultHandler {

	private HttpRequest request = null;

	/** The Document where ReqPro migration info will be appended */
	private Document dom = null;
	/** Reference to the dataSource element used by this processor */
	private Element dataSourceElement = null;
	/** Which project this ReqPro project is linked from */
	private PubReqProMappings.ReqProProject parentProject = null;
	/** Which project, if any, the next page should start from */
	private PubReqProMappings.ReqProProject nextProject = null;
	/** The current ReqPro project element - child of Data Source element */
	private Element reqProPrjElem = null;
	/** Max results in each page */
	private int size = -1;
	/** Index of item returned in this page */
	private int pos = 0;
	/** Keeps track of position of parsing of returned records */
	private int crtIdx = 0;

	private final static String EMPTY_STR = "";

	/*** 
	 * creates a new PubReqProMappingsParser with given parameters
	 * @param request HttpRequest object 
	 * @param dom Document in which to put elements 
	 * @param dataSourceElement Element under which normalized reqpro mappings 
	 * added
	 */
	public PubReqProMappingsParser(HttpRequest request, Document dom, Element dataSourceElement,
			PubReqProMappings.ReqProProject parentProject,
			int size, int pos, PubReqProMappings.ReqProProject next)
	{
		this.request = request;
		this.dom = dom;
		this.dataSourceElement = dataSourceElement;
		this.parentProject = parentProject;
		this.size = size;
		this.pos = pos;
		this.nextProject = next;
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes)
	throws SAXException {

		String reqProGUID = null;
		String rrcURL = null;

		if ( XmlNamespaces.RRMBase.getURL().equals(uri) && "GUIDMapEntry".equals(localName) && attributes != null )
		{
			// skip the entries that belong to previous pages
			crtIdx += 1;
			if( crtIdx < pos+1 )
			{
				return;
			}

			// The page limit has been reached, create link to next page and stop parsing
			if( crtIdx - pos > size )
			{
				try 
				{
					String nextPageUrl = PublishServiceUtil.getNextPageUrlByPrjPos(request,
							"reqproPrjGuid", parentProject.getGuid(), size, pos);
					dataSourceElement.setAttribute("href", nextPageUrl);
					dataSourceElement.setAttribute("rel", "next");
				}
				catch (UnsupportedEncodingException e1)
				{
					PublishService.logger.error(e1);
				}

				throw new PageFullSAXException();
			}

			for ( int i = 0; i < attributes.getLength(); i++ )
			{
				String localAttrName = attributes.getLocalName(i);
				if ( localAttrName == null || EMPTY_STR.equals(localAttrName) )
				{
					// Fall back to the qualified name without its prefix
					localAttrName = attributes.getQName(i);
					if ( localAttrName != null )
					{
						localAttrName = localAttrName.substring(localAttrName.indexOf(":")+1);
					}
				}
				if ( "reqproGUID".equals( localAttrName ) )
				{
					reqProGUID = attributes.getValue(i);
				}
				else if ( "rrcUrl".equals( localAttrName ) )
				{
					rrcURL = attributes.getValue(i);
				}
			}

			if ( reqProGUID != null && rrcURL != null )
			{
				// Only create the ReqPro Project element when we encounter our first
				// reqPro requirement
				if ( reqProPrjElem == null )
				{
					// <rrm:migratedReqProProject about="..." guid="..."></rrm:migratedReqProProject>
					reqProPrjElem = dom.createElement("rrm:migratedReqProProject");
					reqProPrjElem.setAttribute("rrm:title", parentProject.getName());
					reqProPrjElem.setAttribute("rrm:guid", parentProject.getGuid());
					reqProPrjElem.setAttribute("rrm:about", parentProject.getUrl());

					dataSourceElement.appendChild(reqProPrjElem);
				}

				// put the reqpro req data in the document
				Element reqProReq = dom.createElement("rrm:migratedRequirement");
				reqProReq.setAttribute("rrm:about", rrcURL);
				reqProReq.setAttribute("rrm:guid", reqProGUID);
				reqProPrjElem.appendChild(reqProReq);
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		try 
		{
			// if there is a next project, link to it so that the next page
			// will start from the right project
			if(nextProject!=null)
			{
				String nextPageUrl = PublishServiceUtil.getNextPageUrlByPrjPos(request,
						"reqproPrjGuid", nextProject.getGuid(), 0, 0);
				dataSourceElement.setAttribute("href", nextPageUrl);
				dataSourceElement.setAttribute("rel", "next");
			}
		}
		catch (UnsupportedEncodingException e1)
		{
			PublishService.logger.error(e1);
		}
	}

	/***
	 * PageFullSAXException signals the caller that the page limit has been reached and the parsing should be terminated
	 */
	public class PageFullSAXException extends SAXException {
		private static final long serialVersionUID = -650913464862433032L;

	}
}
