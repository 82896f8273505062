/*
 * Stand-in for the web UI framework host (net.galbenia.ajax): servlet helpers. The response
 * writer is negotiated as the team server negotiates it (gzip when accepted, UTF-8 unless the
 * client accepts only ISO-8859-1).
 */
package net.galbenia.ajax.internal.util;

import java.io.IOException;
import java.io.Writer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.ibm.team.repository.common.transport.ServerHttpUtil;

public final class ServletUtil {

	private ServletUtil() {
	}

	public static Writer negotiateWriter(HttpServletRequest request, HttpServletResponse response) throws IOException {
		return ServerHttpUtil.negotiateWriter(request, response);
	}
}
