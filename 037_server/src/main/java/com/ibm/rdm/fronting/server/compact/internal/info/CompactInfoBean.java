/*
 * Base for compact info objects, providing the images URL and a way to turn resource URIs into
 * ResourceSummary entries with icon URL, id and title. buildResourceSummaryList fetches compact
 * info for all the resources and passes it to buildResourceSummaries, which builds one summary per
 * item in the same order.
 */
package com.ibm.rdm.fronting.server.compact.internal.info;

import com.ibm.rdm.fronting.server.compact.internal.CompactRenderer;
import com.ibm.rdm.fronting.server.core.internal.IInternalHttpServiceExecutionContext;
import com.ibm.rdm.fronting.server.services.RRCConstants;
import com.ibm.rdm.fronting.server.util.Config;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

public class CompactInfoBean 
{
    /**
     * Set on the first getImagesUrl call and never reset, including the "images" fallback, so a
     * later configuration change is not picked up.
     */
    private static String imagesUrl;
    public static String getFrontSideURL()
    {
    	return Config.getInstance().getRDMFrontSideURL();
    }
    
    /**
     * Returns the URL for images, falling back to "images" if the front side
     * URL can't be read.
     * 
     * The returned URL will not end with a "/".
     */
    public static String getImagesUrl() throws URISyntaxException {
        
        if (imagesUrl == null)
        	
        {
        	try
        	{
        		String frontUrl = getFrontSideURL();
        		imagesUrl = frontUrl + "/" + RRCConstants.Service.Images.getName();
        	}
        	catch(Exception x)
        	{
                // Any failure, including one from getFrontSideURL, leaves the relative path
                // "images", which is cached like a successful result.
                imagesUrl = "images";
            }
        }
        return imagesUrl;
    }	
    
	protected List<ResourceSummary> buildResourceSummaryList(
			IInternalHttpServiceExecutionContext c, List<String> resources)
			throws Exception {

		// make sure we use the same baseline for all these resources

		String baseline = CompactRenderer.getBaseline(c);
		return buildResourceSummaries(CompactResourceInfoProvider
				.getCompactInfo(true, false, c, resources, baseline));
	}

	protected List<ResourceSummary> buildResourceSummaries(List<ICompactResourceInfo> summaries)
			throws Exception {

		List<ResourceSummary> rss = new ArrayList<ResourceSummary>();

		for (ICompactResourceInfo summary : summaries) {

			rss.add(buildResourceSummary(summary));
		}

		return rss;
	}

	protected ResourceSummary buildResourceSummary(ICompactResourceInfo summary) throws Exception {

		ResourceSummary rs = new ResourceSummary();

		String icon = summary.getIconName();
		// Items without an icon name get no icon URL; the id and title are copied in either case.
		if (icon != null) {

            rs.setIconUrl(getImagesUrl() + "/" + icon);
		}

		rs.setId(summary.getId());
		rs.setTitle(summary.getTitle());

		return rs;
	}
	
}
