/*
 * Uploads template bytes as a new resource by passing the repository's templates URL to the
 * inherited createResource overload.
 */
package com.ibm.rdm.client.api;

import java.io.IOException;

public class TemplateServiceClient extends BaseResourceServiceClient {

	public static String createResource(byte[] bytes, String repositoryType,
			String filename, Repository repo, RestMethodObject mo)
			throws IOException {

		return createResource(repo.getTemplatesUrl(), bytes, repositoryType,
				filename, repo, mo);
	}

}
