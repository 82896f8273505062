/*
 * Wraps a non-null slash-separated resource name that is built either from a request's Name header
 * or from a request URI, with the context-root and service prefix removed and each segment
 * URL-decoded. Other code uses it to get the last segment, the containing directory and whether
 * the name is the root. Equality, hashing and ordering use the raw string, so instances work as
 * map keys and sort by name.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;
import org.apache.http.HttpRequest;

public class DoorsResourceName implements Comparable<DoorsResourceName>
{
	protected String resourceName;
	
	public static DoorsResourceName fromNameHeader(HttpRequest request)
	throws Exception
	{
		Header nameHeader = request.getFirstHeader("Name");
		if(nameHeader == null) return null;		
		String name = ResourceNameUtils.urlDecodeSegments(nameHeader.getValue());
		return new DoorsResourceName(name);
	}

	public static DoorsResourceName fromURI(String uri)
	throws UnsupportedEncodingException
	{
		if(uri == null) return null;
		
		// The prefix is built from the static rdmContextRoot, which the DoorsResourceUtil
		// constructor assigns, so parsing depends on such an instance having been built first.
		String base = "/"+DoorsResourceUtil.rdmContextRoot+"/"+DoorsServiceInternal.service.getName()+"/";
		int serviceNameIdx = uri.indexOf(base);
		String resourceName;
		if(serviceNameIdx < 0)
		{
			//  No service/rootdir prefix exists, so we have already stripped it off the URI.
			resourceName = uri;
		}
		else
		{
			// The extra 3 covers the three slashes in the prefix. For example, with root "rdm" and
			// service "doors", "x/rdm/doors/a/b" finds the prefix at 1, so substring(1+5+3+3)
			// gives "a/b".
			resourceName = uri.substring(serviceNameIdx+ DoorsServiceInternal.service.getName().length()+DoorsResourceUtil.rdmContextRoot.length()+3);
		}
		
		resourceName = ResourceNameUtils.urlDecodeSegments(resourceName);	
		return new DoorsResourceName(resourceName);
	}
	
	public DoorsResourceName(String resourceName) 
	{
		if(resourceName == null)
		{
			throw new IllegalArgumentException(Messages.getString("ResourceName.TheResourceNameIsNull"));
		}
		this.resourceName = resourceName;
	}
	
	public String getResourceName()
	{
		return resourceName;
	}
	
	public String getBaseName()
	{
		// With no slash, lastIndexOf returns -1 and the whole name is returned. A trailing slash
		// gives an empty base name.
		int i = resourceName.lastIndexOf("/");
		return resourceName.substring(i+1);
	}

	public String getJFSResourceName()
	throws UnsupportedEncodingException
	{
		return ResourceNameUtils.doorsHttpToJazz(resourceName);
	}
	
	public DirectoryName getContainingDirectory()
	{
		DirectoryName containingDirectory = null;

		int slashIdx = resourceName.lastIndexOf("/");
		// Only a slash after position 0 yields a parent, so both "a" and "/a" fall back to the
		// root directory "". For example, "a/b/c" gives "a/b".
		if(slashIdx > 0)
		{
			String containingResourceName = resourceName.substring(0,slashIdx);
			containingDirectory = new DirectoryName(containingResourceName);
		}
		else
		{
			containingDirectory = new DirectoryName("");
		}
		
		return containingDirectory;
	}
	
	public boolean isRoot()
	{
		// Both the empty name and a lone slash count as the root.
		if( "".equals(resourceName) || "/".equals(resourceName) )
		{
			return true;
		}
		
		return false;
	}
	
	public String toString()
	{
		return resourceName;
	}
	
	public boolean equals(Object o)
	{
		// Comparison is exact string equality, so "a" and "a/" are different names.
		if(o instanceof DoorsResourceName)
		{
			return resourceName.equals(((DoorsResourceName)o).getResourceName());
		}
		else
		{
			return false;
		}
	}
	
	public int hashCode()
	{
		return resourceName.hashCode();
	}
	
	public int compareTo(DoorsResourceName r)
	{
		return resourceName.compareTo(r.getResourceName());
	}
}
