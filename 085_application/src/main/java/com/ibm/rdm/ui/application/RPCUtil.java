package com.ibm.rdm.ui.application;

import com.ibm.rdm.repository.client.Repository;
import com.ibm.rdm.repository.client.utils.RepositoryList;

import java.io.IOException;
import java.net.URL;

public class RPCUtil {
	/**
	 * Maps an rpc:// link to the http:// or https:// URL of a known repository,
	 * trying http first; returns null if neither matches a repository.
	 */
	public static URL getRPCToHttp(String rpclink) throws IOException {
		URL url = null;
		url = new URL(rpclink.replace("rpc://", "http://"));
		Repository repo = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repo!=null)
			return url;
		// Reached only when no repository claims the http form.
		url = new URL(rpclink.replace("rpc://", "https://"));
		repo = RepositoryList.getInstance().findRepositoryForResource(url);
		if (repo!=null)
			return url;
		return null;
	}
}
