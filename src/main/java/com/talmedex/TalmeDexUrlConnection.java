/*
 * Performs one blocking HTTP GET and returns the response body only when the status is 200. Any
 * other status, and any exception, gives null, so callers treat null as failure.
 */
package com.talmedex;

import com.newrelic.agent.android.instrumentation.HttpInstrumentation;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TalmeDexUrlConnection {
	static String connectToURL(String urlString, String valueString) {
		String result = null;
		try {

			StringBuilder builder = new StringBuilder();
			builder.append(urlString);
			builder.append(valueString);
			// The request URL is the base followed by the raw parameter string. Only spaces are
			// escaped, so "a b" becomes "a%20b"; any other characters must already be URL-safe.
			String requestURL = builder.toString().replaceAll(" ", "%20");
			HttpGet http = new HttpGet(requestURL);
			HttpParams httpParameters = new BasicHttpParams();
			// The connection may take up to 15 seconds to open and 30 seconds between reads before
			// failing, which returns null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
			HttpConnectionParams.setSoTimeout(httpParameters, 30000);

			DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
			// DefaultHttpClient implements HttpClient, so the test always passes and the request
			// goes through the instrumented execute.
			HttpResponse response = httpclient instanceof HttpClient ? HttpInstrumentation.execute((HttpClient) httpclient, http)
					: httpclient.execute(http);
			HttpEntity httpEntity = response.getEntity();
			// The body is read in full before the connection manager is shut down, because
			// shutting down releases the connection.
			String resultStr = EntityUtils.toString(httpEntity);
			httpclient.getConnectionManager().shutdown();
			if (response.getStatusLine().getStatusCode() == 200) {
				result = resultStr;
			}
		} catch (Exception e) {

		}
		return result;
	}
}
