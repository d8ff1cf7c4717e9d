/*
 * Sends one blocking HTTP request through HttpURLConnection and returns the whole response body as
 * a string. The params are URL-encoded as UTF-8 and go into the query string for a GET or into a
 * form-encoded body for a POST.
 */
package com.ixtania.http;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Scanner;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class ServiceHandler {

	/** method 1 = GET (params in the query), 2 = POST (params form-encoded); returns the body, null on failure. */
	public static String makeServiceCall(String url, int method,
			List<NameValuePair> params) {
		// Null params give an empty query, so a GET gets no '?' and a POST sends an empty body.
		String query = params != null ? URLEncodedUtils.format(params, "UTF-8") : "";
		try {
			// Any method other than 1 or 2 ends up as a plain GET with the params dropped.
			if (method == 1 && query.length() > 0) {
				url += "?" + query;
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(url)
					.openConnection();
			if (method == 2) {
				connection.setDoOutput(true);
				connection.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded");
				OutputStream out = connection.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8");
			// The \A delimiter makes next() return the whole stream as one token, and an empty
			// body has no token, so it gives "".
			String body = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
			scanner.close();
			return body;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
