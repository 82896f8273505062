/*
 * Reads an HTTP entity's content into a String for logging, decoding with the charset in its
 * Content-Type or, when none is given, the platform default, and handing the character limit to
 * the copyReader inherited from StreamUtil.
 */
package com.ibm.rdm.fronting.server.util;

import com.ibm.rdm.fronting.server.common.util.StreamUtil;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringWriter;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;

public class HttpStreamUtil extends StreamUtil {
	
	public static String readEntity(HttpEntity entity, int charLimit) throws IOException{
		String charset = EntityUtils.getContentCharSet(entity);
		InputStreamReader r = charset == null
			? new InputStreamReader(entity.getContent())
			: new InputStreamReader(entity.getContent(), charset);

		StringWriter writer = new StringWriter();
		copyReader(r, writer, charLimit);
		
		return writer.toString();		
	}
	
	public static String readEntity(HttpEntity entity, int charLimit, String logPrefix) throws IOException{
		// A null entity gives null instead of an exception, which logEntity reports as "No
		// entity".
		if (entity == null) {
			return null;
		}
		String charset = EntityUtils.getContentCharSet(entity);
		InputStreamReader r = charset == null
				? new InputStreamReader(entity.getContent())
				: new InputStreamReader(entity.getContent(), charset);

			StringWriter writer = new StringWriter();
			copyReader(r, writer, charLimit, logPrefix);
			
		return writer.toString();		
	}
}
