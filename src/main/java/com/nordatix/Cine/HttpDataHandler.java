/*
 * Wraps HttpURLConnection for a text GET and two POST variants, each using one value for both the
 * connect and the read timeout, in milliseconds. I/O errors are caught inside each method, so
 * callers get a fallback value instead. GetHTTPData falls back to the static stream field,
 * sendPost to 0, and sendPost_getResp to an empty string. Response bodies are read line by line
 * and joined without separators.
 */
package com.nordatix.Cine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

public class HttpDataHandler {
		private static final String TAG = "HttpDataHandler";
		/**
		 * Static, so it is shared by all instances. On a non-200 status or an error, GetHTTPData
		 * returns the text from an earlier successful call, or null if there was none.
		 */
		static String stream = null;
		public HttpDataHandler() { }

		/**
		 * SocketTimeoutException is an IOException, so the catch below absorbs timeouts and the
		 * declared throws never reaches the caller.
		 */
		public String GetHTTPData(String urlString, int initialTimeout) throws SocketTimeoutException {
			try {
				URL url = new URL(urlString);
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				
				urlConnection.setConnectTimeout(initialTimeout);
				urlConnection.setReadTimeout(initialTimeout);
				if (urlConnection.getResponseCode() == 200) {
					// 200 represents HTTP OK
					BufferedInputStream in = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader r = new BufferedReader(new InputStreamReader(in));
					StringBuilder sb = new StringBuilder();
					String line;
					// readLine strips line terminators, so a body such as "a\nb" becomes "ab".
					while ((line = r.readLine()) != null) {
						sb.append(line);
					}
					stream = sb.toString();
					r.close();
				}
				urlConnection.disconnect();
			}
			catch(IOException e) {
				// Does nothing with the exception
			}
		    
			return stream; 

		}
		
		/**
		 * writeBytes keeps only the low byte of each char, so data must already be ASCII, for
		 * example URL-encoded form fields. Returns the HTTP status code, or 0 if the request
		 * fails.
		 */
		public int sendPost(String request, String data, int initialTimeout) throws SocketTimeoutException {
			int retval = 0;
			try{
				URL url = new URL(request);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(initialTimeout);
				connection.setReadTimeout(initialTimeout);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
				retval = connection.getResponseCode();
			}catch(IOException e){
			}

			return retval;
		}
		
		public String sendPost_getResp(String request, String data, int initialTimeout) throws SocketTimeoutException {
			String retval = "";
			try{
				URL url = new URL(request);
				HttpURLConnection connection = (HttpURLConnection)url.openConnection();
				connection.setConnectTimeout(initialTimeout);
				connection.setReadTimeout(initialTimeout);
				connection.setRequestMethod("POST");
				connection.setDoOutput(true);
				DataOutputStream wr = new DataOutputStream (connection.getOutputStream());
				wr.writeBytes(data);
				wr.flush();
				wr.close();
				// This call completes the request; its status value is discarded. For an error
				// status getInputStream throws, and the method returns "".
				connection.getResponseCode();
				BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				StringBuffer response = new StringBuffer(); 
		        while((line = bf.readLine()) != null) {
		          response.append(line);
		        }
		        bf.close();
		        retval = response.toString();
			}catch(IOException e){
			}

			return retval;
		}
}
