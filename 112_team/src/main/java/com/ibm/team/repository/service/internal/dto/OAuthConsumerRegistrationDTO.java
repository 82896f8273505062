/*
 * Declares the properties of an OAuth consumer registration: key, name, user, trust flag, secret
 * and its type, and the reasons to deny deletion.
 */
package com.ibm.team.repository.service.internal.dto;

import com.ibm.team.repository.common.model.Helper;
import com.ibm.team.repository.common.model.OAuthSecretType;

import java.util.List;

public interface OAuthConsumerRegistrationDTO extends Helper {
	public String getKey();
	public void setKey(String value);
	public void unsetKey();
	public boolean isSetKey();
	public boolean isTrusted();
	public void setTrusted(boolean value);
	public void unsetTrusted();
	public boolean isSetTrusted();
	public String getName();
	public void setName(String value);
	public void unsetName();
	public boolean isSetName();
	public String getUserId();
	public void setUserId(String value);
	public void unsetUserId();
	public boolean isSetUserId();
	public OAuthSecretType getSecretType();
	public void setSecretType(OAuthSecretType value);
	public void unsetSecretType();
	public boolean isSetSecretType();
	public String getSecret();
	public void setSecret(String value);
	public void unsetSecret();
	public boolean isSetSecret();
	/**
	 * A raw List, and no setter is declared; only get, unset and isSet are offered for this
	 * property.
	 */
	public List getReasonsToDenyDeletion();
	public void unsetReasonsToDenyDeletion();
	public boolean isSetReasonsToDenyDeletion();
}
