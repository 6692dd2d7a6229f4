package com.belvaren.sdk.monetization;

import android.util.Log;

import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Http call manager
 * 
 */
public final class HttpContentReader {

	/**
	 * Holds PendingResult entries. Each is consumed once by takePendingContent.
	 */
	private static List pendingResults = new ArrayList();

    /**
     * Read the content of the given url.
     * 
     * @param url
     * @return return string content from http call. 
     * @throws PurchaseException if the http call fails
     */
	public static String readHttpContent(String url) throws PurchaseException {
		Log.d("MONETIZATION", "readHttpContent for url: " + url);
		
		// Once startupTasksRun is set, no network call is made. Content "error502" becomes a
		// PurchaseException, and a url with no pending entry throws RuntimeException.
		if (MonetizationConfiguration.startupTasksRun) {
			String result = takePendingContent(url);
			if ("error502".equals(result)) {
				throw new PurchaseException("Http call receiced error 502 for url: " + url);
			} else if (result != null){
				return result;
			} else {
				throw new RuntimeException("Unexpected http call: " + url);
			}
		}		
			
		StringBuilder content = new StringBuilder();

        // Instantiate an HttpClient
        BasicHttpParams httpParameters = new BasicHttpParams();
        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT) 
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
        
		HttpClient client = new DefaultHttpClient(httpParameters);
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = client.execute(request);
			int httpCode;
			// Any status other than 200, including other 2xx codes, is treated as a failure.
			if ((httpCode = response.getStatusLine().getStatusCode()) != HttpStatus.SC_OK){
				Log.e("MONETIZATION", "Failed to get http content for " + url);
				throw new PurchaseException("Http call receiced error " + httpCode + " for url: " + url);
			}
			InputStream inputStream = response.getEntity().getContent();
			// No charset is given, so the platform default charset decodes the body.
			BufferedReader in = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			// readLine strips line endings, so lines are joined with no separator; "a\nb" yields
			// "ab".
			while ((line = in.readLine()) != null) {
				content.append(line);
			}
			in.close();
		} catch (ClientProtocolException exception) {
			Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + exception.toString());
        	throw new PurchaseException("Http call failed: " + exception.toString());
		} catch (IOException exception) {
			Log.e("MONETIZATION", "Failed to get http content for " + url + ", " + exception.toString());
        	throw new PurchaseException("Http call failed: " + exception.toString());
		} finally {
			// Closes the connection and its stream on success and on failure.
			client.getConnectionManager().shutdown();
		}
        return content.toString();
	}

	/**
	 * Take content for given url from the pending list.
	 * 
	 * @param url
	 * @return the pending content, or null if none matches the url
	 */
	private static String takePendingContent(String url) {
		Iterator i = HttpContentReader.pendingResults.iterator();  
		while (i.hasNext()) {
			PendingResult pendingResult = (PendingResult) i.next();
			// Substring match: the first entry whose key occurs anywhere in the url wins.
			if (url.indexOf(pendingResult.urlKey) >= 0){
				String result = pendingResult.content;
				// Removing through the list while iterating is followed by an immediate return, so
				// the iterator is never advanced again.
				HttpContentReader.pendingResults.remove(pendingResult);
				return result;
			}
		}
		return null;
	}
}
