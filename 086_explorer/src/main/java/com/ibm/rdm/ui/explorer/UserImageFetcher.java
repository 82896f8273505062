/*
 * Supplies ProjectOverviewSection with user photos by delegating to Icons.getJRSUserImage. The
 * constructor is private, so INSTANCE is the only object of this class that can be created.
 */
package com.ibm.rdm.ui.explorer;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.ui.explorer.icons.Icons;
import com.ibm.rdm.ui.explorer.projectdashboard.ProjectOverviewSection;

import java.io.IOException;

import org.eclipse.jface.resource.ImageDescriptor;

/**
 * Registered for the ProjectOverviewSection on project open to facilitate fetching user images.
 */
public class UserImageFetcher implements ProjectOverviewSection.UserImageFetcher
{
    /**
     * Public, static and not final, so any code can replace the shared fetcher.
     */
    public static ProjectOverviewSection.UserImageFetcher INSTANCE = new UserImageFetcher();
    
    private UserImageFetcher()
    {
    }
    
    public ImageDescriptor fetchUserImage( String photoPath, Repository repo, int widthScale, int heightScale )
    {
        try
        {
            // An IOException becomes a null result, so callers must treat null as "no image".
            return Icons.getJRSUserImage( photoPath, repo, widthScale, heightScale );
        }
        catch ( IOException e )
        {
            // fail gracefully
            return null;
        }
    }
}
