/*
 * Maps OAuth realms to consumer keys in a distributed map obtained from
 * IDistributedOperationService during activate(), under a name built from this class name plus
 * ".realmToConsumer". register stores a realm's key and getConsumerKey reads it back, both
 * normalizing the realm to end in "/" so the two forms share one entry. Both depend on activate()
 * having run first.
 */
package com.ibm.team.repository.service.internal.oauth.shared;

import com.ibm.team.jfs.app.distributed.IDistributedMap;
import com.ibm.team.jfs.app.distributed.StringValueSerializer;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.OAuthServiceProviderInfo;
import com.ibm.team.repository.common.oauth.IRemoteOAuthConsumerService;
import com.ibm.team.repository.service.AbstractService;
import com.ibm.team.repository.service.IDistributedOperationService;

public class RemoteOAuthConsumerService extends AbstractService implements IRemoteOAuthConsumerService
{
  private IDistributedOperationService.IDistributedMap<String, String> realmToConsumer;
  
  @Override
  protected void activate() {
    super.activate();
    IDistributedOperationService distributedOperationService = getService(IDistributedOperationService.class);
    try {
      this.realmToConsumer = distributedOperationService.getStringKeyedMap(new StringBuilder(String.valueOf(getClass().getName())).append(".realmToConsumer").toString(), (IDistributedMap.Serializer) new StringValueSerializer());
    } catch (TeamRepositoryException e) {
      throw new RuntimeException(e);
    }
  }
  
  public String getConsumerKey(String realm) throws TeamRepositoryException
  {
    if (realm == null)
    {
      throw new IllegalArgumentException("The realm cannot be null");
    }
    
    realm = ensureTrailingSlash(realm);
    
    String consumerKey = this.realmToConsumer.get(realm);
    
    return consumerKey == null ? null : consumerKey;
  }
  
  private String ensureTrailingSlash(String url) {
    if (!url.endsWith("/")) url = new StringBuilder(String.valueOf(url)).append("/").toString();
    return url;
  }
  
  /**
   * The first registration for a realm wins; a later provider for the same realm does not replace
   * the stored key.
   */
  public void register(OAuthServiceProviderInfo provider) throws TeamRepositoryException
  {
    String realm = ensureTrailingSlash(provider.getRealm());
    
    this.realmToConsumer.putIfAbsent(realm, provider.getConsumerKey());
  }
}
