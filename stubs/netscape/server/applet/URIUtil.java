/****************************************************************
 * URIUtil.java
 *
 * Stand-in for the class of the same name in the Netscape
 * server's servlet API, which no registry serves.  Only the
 * member getdata calls, handed on to java.net.URLDecoder.
 *
 * ****************************************************************/

package netscape.server.applet;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class URIUtil {

	public static String urlUnescape(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
