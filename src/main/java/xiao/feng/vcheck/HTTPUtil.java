/*
 * Fetches a URL with a plain GET and returns the whole response body, decoded in the caller's
 * charset.
 */
package xiao.feng.vcheck;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

public class HTTPUtil
{
	/*
	 * 发送GET请求, 按给定的字符集返回整个响应;
	 */
	public static String getURL(String url, Charset charset) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = is.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			is.close();
			// Decoding only after every byte is collected keeps a multi-byte character intact when
			// it is split across two 4096-byte reads.
			return new String(out.toByteArray(), charset);
		} finally {
			conn.disconnect();
		}
	}
}
