package com.ibm.team.repository.common;

/**
 * A piece of stored content, such as a file or an image, referred to from items.
 */
public interface IContent {

    /**
     * The id under which the content store holds this content.
     */
    UUID getContentId();
}
