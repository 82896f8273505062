package com.ibm.rdm.tag.util;

import com.ibm.rdm.repository.client.listener.ResourceEvent;
import com.ibm.rdm.tag.Tag;

import java.net.URL;
import java.util.List;

/**
 * Resource event for tag operations
 */
public class TagEvent extends ResourceEvent {

    /**
     * Only these two types carry a resources list; tag create, update and delete events use 2, 0
     * and 1 in TagUtil.
     */
    public static final int TAGGED_RESOURCES_ADDED = 5;
    public static final int TAGGED_RESOURCES_REMOVED = 6;

    //The list of tags that changed. Set by the multiple tags constructor
    private List<Tag> tags;

    //the urls of the resources that have changed. only for taggedResource changes
    private List<URL> resources;

    //the tag that changed, set by the single tag constructor
    private Tag tag;

    /**
     * Constructor for use when the event is for a single tag
     * @param eventType the type of the event
     * @param tag the tag that changed 
     * @param projectName the name of the project the tag is in 
     */
    public TagEvent (int eventType, Tag tag, String projectName) {
        super (tag.getURL(), TagUtil.TAG_CONTENT_TYPE, eventType, projectName);
        setTag(tag);
    }
    
    /**
     * Constructor for use when the event is for multiple tags
     * @param eventType the type of the event
     * @param tags the tags that changed 
     * @param resources the urls of the resources added to or removed from all of the tags 
     * @param projectName the name of the project the tags are in
     */
    public TagEvent (int eventType, List<Tag> tags, List<URL> resources, String projectName) {
        // tags must hold at least one entry; the event's URL comes from the first tag only, and an
        // empty list throws IndexOutOfBoundsException.
        super (tags.get(0).getURL(), TagUtil.TAG_CONTENT_TYPE, eventType, projectName);
        // The single-tag field stays null here, and tags stays null in the single-tag constructor,
        // so callers must check which one was filled.
        this.tags = tags;
        this.resources = resources;
    }
    
    /**
     * Set the tags that changed 
     * @param tags the tags that changed
     */
    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    /**
     * Get the tags that changed
     * @return the tags that changed
     */
    public List<Tag> getTags() {
        return tags;
    }

    /**
     * Set the URLs of the resources added to or removed from tags
     * Only valid if the event type is TAGGED_RESOURCES_ADDED or TAGGED_RESOURCES_REMOVED
     * @param resources the URLs of the resources added to or removed from tags
     */
    public void setResources(List<URL> resources) {
        this.resources = resources;
    }
    
    /**
     * If the event is TAGGED_RESOURCES_ADDED or TAGGED_RESOURCES_REMOVED, get the URLs of the 
     * resources added to or removed from the tags involved in this event.
     * Otherwise, this method will return null
     * @return the URLs of resources changed or null if this is not a relavent event type
     */
    public List<URL> getResources() {
        return resources;
    }

    /**
     * Set the single tag of this event.
     * 
     * @param tag The tag that changed
     */
    public void setTag(Tag tag) {
        this.tag = tag;
    }

    /**
     * Get the single tag of this event
     * @return the tag that changed
     */
    public Tag getTag() {
        return tag;
    }
}
