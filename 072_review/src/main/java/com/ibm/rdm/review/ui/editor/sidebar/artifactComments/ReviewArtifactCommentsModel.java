/*
 * Collects every review comment left on the artifacts of a review into one flat list. populate
 * fetches each artifact's comments by its query-free URL. It keeps only those whose review id
 * resolves to the review's URI, wraps each in a Comment, and maps it to an entry describing its
 * artifact. group then either groups the list or sorts it in place, and filter sets each comment's
 * filtered flag without removing any. populate has to run first; the other two work on whatever it
 * left in comments.
 */
package com.ibm.rdm.review.ui.editor.sidebar.artifactComments;

import com.ibm.rdm.client.api.comments.ClientComments;
import com.ibm.rdm.commenting.helper.CommentHelper;
import com.ibm.rdm.commenting.model.Comment;
import com.ibm.rdm.commenting.model.CommentElementGroup;
import com.ibm.rdm.commenting.model.CommentGroup;
import com.ibm.rdm.core.RDMPlatform;
import com.ibm.rdm.fronting.server.common.comment.CommentEntry;
import com.ibm.rdm.repository.client.Project;
import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.query.RecentActivityUtil;
import com.ibm.rdm.repository.client.utils.ProjectUtil;
import com.ibm.rdm.repository.client.utils.RepositoryList;
import com.ibm.rdm.review.model.ArtifactInfo;
import com.ibm.rdm.review.model.ClientSideReview;
import com.ibm.rdm.review.ui.ReviewUIPlugin;
import com.ibm.rdm.review.ui.util.ReviewUtil;
import com.ibm.rdm.ui.utils.GroupAndSortMenu;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model representing all comments of any resources or artifacts in a review
 */
public class ReviewArtifactCommentsModel {

  private List<Comment> comments = new ArrayList<Comment>();

  /**
   * All comments from one artifact share that artifact's single resource entry instance.
   */
  private Map<Comment, RecentActivityUtil.ResourceEntry> commentsToResourceEntries = new HashMap<Comment, RecentActivityUtil.ResourceEntry>();
  
  private Object artifactComments;

  /**
   * Null until group is called, and also null after it when the grouper returns null; the
   * ungrouped comments list has then been sorted instead.
   */
  private List<CommentGroup> groups;

  List<Comment> getComments() {
    return comments;
  }

  public ReviewArtifactCommentsModel populate(ClientSideReview review) {
  	URL url; 
  	try {
			url = new URL(review.getReviewInfo().getURI());
		} catch (MalformedURLException e) {
			RDMPlatform.log(ReviewUIPlugin.getPluginId(), e);
  		// A malformed review URI is logged, and the model is returned with no comments rather than
  		// throwing.
  		comments = Collections.EMPTY_LIST;
      return this;
		}
		
    Repository repository = RepositoryList.getInstance().findRepositoryForResource(url);
    String projectName = ProjectUtil.getInstance().getProjectName(url);
    // The project is handed to CommentHelper so each comment is filled in within the review's
    // project.
    Project project = repository.getProject(projectName);
    // Sets up the comments client against this repository before any getComments call below.
    ClientComments.init(repository.getJFSRepository());
    List<CommentEntry> entries = Collections.EMPTY_LIST;
  	// Both collections are cleared so that calling populate again rebuilds the model instead of
  	// adding duplicates.
  	comments.clear();
  	commentsToResourceEntries.clear();
  	for (ArtifactInfo artifact : review.getReviewInfo().getArtifacts()) {
  		RecentActivityUtil.ResourceEntry resEntry = new RecentActivityUtil.ResourceEntry();
  		resEntry.contentType = artifact.getContentType();
      resEntry.name = artifact.getName();      
      resEntry.projectName = review.getReviewInfo().getProject().getName();
      // The entry's URI keeps the review query appended, unlike the query-free URL used to fetch
      // comments.
      resEntry.uri = URI.create(ReviewUtil.appendReviewQuery(artifact.getURI(), review).toString()).toString();

      RepositoryList.getInstance().findRepositoryForResource(review.getReviewInfo().getURI());	
  		// Drops the query part, everything from '?' on, so comments are looked up on the plain
  		// resource URL.
  		String resourceURL = org.eclipse.emf.common.util.URI.createURI(artifact.getURI()).trimQuery().toString();

  		try {
  			entries = ClientComments.getComments(resourceURL); // get comments by resource url
        // A null result or a thrown exception (below) counts as no comments for this artifact, so
        // the loop goes on to the next artifact.
        if (entries == null) {
          entries = new ArrayList<CommentEntry>();
        }	
      } catch (Exception e) {
        //just to the log
        RDMPlatform.log(ReviewUIPlugin.getPluginId(), e);
        entries = new ArrayList<CommentEntry>();
      }
  		
  		// Walks the entries from last to first, so comments go into the list in the reverse of the
  		// order the service returned them.
  		for (int i=entries.size()-1;i>=0;i--) {
  			CommentEntry entry = entries.get(i);  			
  			if (accept(review, entry, resourceURL)) {
  				Comment comment = new Comment();
  				// Each comment gets its own parent group, keyed and named by the resource URL, so
  				// it can be tied back to its artifact.
  				CommentElementGroup commentGroup = new CommentElementGroup(resourceURL, resourceURL);
  				commentGroup.resourceURI = org.eclipse.emf.common.util.URI.createURI(resourceURL).trimQuery();
  				comment.parent = commentGroup;
  				CommentHelper.getInstance().populateCommentUsingEntry(comment, entry, project);
  				comments.add(
              comment);
  				commentsToResourceEntries.put(comment, resEntry);
  			}
  		}
  		
  	}
  	return this;
  }
  
  private boolean accept(ClientSideReview review, CommentEntry entry, String resourceURL) {
  	
  	// Decides whether an entry belongs to this review by comparing its review id with the review's
  	// URI.
  	String reviewId = entry.getContent().getComment().getReviewId();
  	
  	// Comments without review metadata belong to no review and are dropped.
  	if (reviewId == null || reviewId.length() == 0) {
  		return false; // we care only about comments with review metadata 
  	}

    String reviewURI = review.getReviewInfo().getURI();  // no need to append review query here
  	org.eclipse.emf.common.util.URI resourceURI = org.eclipse.emf.common.util.URI.createURI(resourceURL);

  	reviewId = org.eclipse.emf.common.util.URI.createURI(reviewId).resolve(resourceURI).toString();

  	// The comparison is exact string equality, so a review URI written in any other form does not
  	// match.
  	return reviewId.equals(reviewURI);
  }

  public RecentActivityUtil.ResourceEntry getResourceEntry(Comment comment) {
  	// Gives null for any comment that the latest populate did not add.
  	return commentsToResourceEntries.get(comment);
  }

  public ReviewArtifactCommentsModel group(GroupAndSortMenu.Grouper<List<Comment>, CommentGroup, Comment> grouper, GroupAndSortMenu.Sorter sortComment) {
  	// Returns a null grouping when comments are not to be grouped; the flat list is then sorted in
  	// place.
  	groups = grouper.group(comments, sortComment);  	
  	if (groups == null) {
  		sortComment.sort(comments);
  	}
  	return this;
  }

  public ReviewArtifactCommentsModel filter(Comment.Priority filterPriority, boolean filterForMe, String filterByUserId, String filterToUserId) {
  	// update the filtered flag on all comments
		for (Comment comment : comments) {
			// Every comment is flagged, never removed; the second and last arguments are fixed at
			// null and false, and Comment.setFiltered decides the outcome.
			comment.setFiltered(filterPriority, null, filterForMe, filterByUserId, filterToUserId, false);
		}
		return this;
  }

  public List<CommentGroup> getGroups() {
    return groups;
  }  
}
