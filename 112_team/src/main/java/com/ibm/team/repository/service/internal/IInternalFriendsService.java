/*
 * Declares how the server manages its friends configuration: adding, test-adding, updating and
 * removing friends, listing them, and finding one by host consumer key or by OAuth domain.
 */
package com.ibm.team.repository.service.internal;

import com.ibm.team.jfs.app.friendsconfig.FriendsConfig;
import com.ibm.team.jfs.app.friendsconfig.IFriend;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.service.internal.dto.FriendDTO;

import java.io.IOException;
import java.net.URISyntaxException;

public interface IInternalFriendsService
{
    /**
     * Unlike testAddFriend, can also throw URISyntaxException.
     */
    void addNewFriend(IFriend friend) throws IOException, TeamRepositoryException, URISyntaxException;

    void testAddFriend(IFriend friend) throws TeamRepositoryException, IOException;

    /**
     * The flag asks for the array in sorted order.
     */
    FriendDTO[] getFriends(boolean sorted) throws TeamRepositoryException, IOException;

    /**
     * Removes a friend by consumer key rather than by IFriend.
     */
    void removeFriend(String self_consumerKey) throws IOException, TeamRepositoryException;

    void updateFriend(IFriend friend) throws TeamRepositoryException, IOException;

    FriendsConfig getFriendsConfig() throws TeamRepositoryException;

    IFriend getFriendByHostConsumerKey(String consumerKey) throws TeamRepositoryException;

    /**
     * @return the friend whose OAuth domain covers the URL, or null when none does
     */
    IFriend getFriendMatchForOauthDomain(String url) throws TeamRepositoryException;
}
