/*
 * Declares the properties of a friend entry: title, root services URL, OAuth consumer key and
 * secret, internal flag, id and SCR URL. Each property has a getter, setter, unset and isSet
 * method.
 */
package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;

public interface FriendDTO extends Helper {
	public String getTitle();
	public void setTitle(String value);
	public void unsetTitle();
	public boolean isSetTitle();
	public String getRootServicesURL();
	public void setRootServicesURL(String value);
	public void unsetRootServicesURL();
	public boolean isSetRootServicesURL();
	public String getOAuthConsumerKey();
	public void setOAuthConsumerKey(String value);
	public void unsetOAuthConsumerKey();
	public boolean isSetOAuthConsumerKey();
	/**
	 * Being primitive, false is ambiguous; isSetInternal tells whether it was ever set.
	 */
	public boolean isInternal();
	public void setInternal(boolean value);
	public void unsetInternal();
	public boolean isSetInternal();
	public String getId();
	public void setId(String value);
	public void unsetId();
	public boolean isSetId();
	public String getOAuthConsumerSecret();
	public void setOAuthConsumerSecret(String value);
	public void unsetOAuthConsumerSecret();
	public boolean isSetOAuthConsumerSecret();
	public String getScrURL();
	public void setScrURL(String value);
	public void unsetScrURL();
	public boolean isSetScrURL();
}
