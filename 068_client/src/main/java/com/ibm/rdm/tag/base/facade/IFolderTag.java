package com.ibm.rdm.tag.base.facade;

/**
 * A folder, as the facades that only pass folders on see it.
 */
public interface IFolderTag {
}
