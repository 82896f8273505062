/*
 * Works out the name of the metadata resource paired with a DOORS resource and renders RDF/XML
 * that records the resource as a node inside its containing directory. The name is "meta-"
 * followed by the URL-encoded segments of the resource name, and it is computed once in the
 * constructor. ResourceCreator and ResourceDeleter both build instances to get this name, so a
 * file and its metadata are created and deleted under matching names. The RDF URIs start with the
 * front-side URL taken from IConfig, followed by the service name.
 */
package com.ibm.rdm.fronting.server.services.doors.internal;

import com.ibm.rdm.fronting.server.services.doors.DoorsRdfConstants;
import com.ibm.rdm.fronting.server.services.doors.utils.ResourceNameUtils;
import com.ibm.rdm.fronting.server.util.IConfig;

public class ResourceMetaData {

    private IDoorsResourceUtil          resourceUtil;
    private DoorsResourceName           forResourceName;
    private DoorsResourceName           resourceName;

    public ResourceMetaData(IDoorsResourceUtil resourceUtil, DoorsResourceName forResourceName) throws Exception
    {
        // A null or empty name is rejected before any field is set, so every instance has a
        // metadata name.
        if (forResourceName == null || "".equals(forResourceName.getResourceName())) //$NON-NLS-1$
        {
            throw new IllegalArgumentException(Messages.getString("ResourceMetaData.CannotCreateMetaDataForEmptyOrNullResourceName")); //$NON-NLS-1$
        }
        this.resourceUtil    = resourceUtil;
        this.forResourceName = forResourceName;
        this.resourceName    = getMetaDataResourceName();
    }

    private DoorsResourceName getMetaDataResourceName() throws Exception
    {
        String forName = forResourceName.getResourceName();
        // The encoding is applied to the whole name, so a name N maps to "meta-" followed by
        // encoded N, the same name on every call.
        return new DoorsResourceName("meta-"+ResourceNameUtils.urlEncodeSegments(forName)); //$NON-NLS-1$
    }

    public DoorsResourceName getResourceName()
    {
        return resourceName;
    }

    public byte[] toRdf()
    {
        // The containing directory supplies the is-in-directory target. The resource's own URI
        // goes in rdf:about.
        DirectoryName containingDir = forResourceName.getContainingDirectory();

        String data =
        "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
        "<!DOCTYPE rdf:RDF [<!ENTITY xsd \"http://www.w3.org/2001/XMLSchema#\">]>" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$
        "<rdf:"+DoorsRdfConstants.RDF.RDF+ "\n" + //$NON-NLS-1$ //$NON-NLS-2$
        "    xmlns:doors=\""+DoorsRdfConstants.DOORS.getNamespace()+"\"" +"\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "    xmlns:rdf=\""+DoorsRdfConstants.RDF.getNamespace()+"\">" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "    <doors:"+DoorsRdfConstants.DOORS.FS_NODE.getShortTerm() + " rdf:about=\""+getStorageLocationPrefix()+ResourceNameUtils.urlEncodeSegments(forResourceName.getResourceName()) + "\">" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "        <doors:"+DoorsRdfConstants.DOORS.IS_IN_DIRECTORY.getShortTerm() + " rdf:resource=\""+removeLastSlash(getStorageLocationPrefix() + ResourceNameUtils.urlEncodeSegments(containingDir.getResourceName())) + "\" />" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        "    </doors:"+DoorsRdfConstants.DOORS.FS_NODE.getShortTerm() + ">" + "\n" + //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "</rdf:"+DoorsRdfConstants.RDF.RDF + ">" + "\n"; //$NON-NLS-1$ //$NON-NLS-2$

        return data.getBytes();
    }

    @Override
    public String toString()
    {
        // The RDF is rebuilt on each call, so the text always reflects the current storage prefix.
        return new String(toRdf());
    }

    private String removeLastSlash(String s)
    {
        // A null value is returned unchanged.
        if (s != null)
        {
            if (s.endsWith("/")) //$NON-NLS-1$
            {
                // Only one trailing slash is removed, for example "P/dir/" becomes "P/dir", so the
                // is-in-directory URI has no trailing slash.
                s = s.substring(0,s.length()-1);
            }
        }
        return s;
    }

    public String getStorageLocationPrefix()
    {
        return getStorageLocationPrefix(resourceUtil);
    }
    
    public static synchronized String getStorageLocationPrefix(IDoorsResourceUtil resourceUtil)
    {
        // With front-side URL F and service name S, the prefix is "F/S/", ending in a slash so
        // that encoded resource names can be appended directly.
        IConfig config = resourceUtil.getContext().getService(IConfig.class);
        return config.getRDMFrontSideURL()+"/"+DoorsServiceInternal.service.getName()+"/"; //$NON-NLS-1$ //$NON-NLS-2$
    }
}
