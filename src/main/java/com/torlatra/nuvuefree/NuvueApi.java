/*
 * Client for a JSON-over-HTTP service. Each network method builds a JSON body and POSTs it to the
 * base URL from the nuvue.api.url system property plus an endpoint name. It then reads a reply
 * whose status field must equal OK before any other field is used. Every network method follows
 * the same pattern: up to three attempts, a fresh client per attempt, and 3000 ms connect and read
 * timeouts. A connect timeout ends the attempts quietly, while a non-200 status ends them and is
 * raised as an undeclared checked Exception through sneakyThrow. registerIdentity returns an auth
 * token, and unregisterIdentity, getLicenseType and sendMessage each take one.
 */
package com.torlatra.nuvuefree;

import com.torlatra.nuvuefree.cache.SharedUser;

import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class NuvueApi {

	/**
	 * Scrambles a nonzero license or feature value by multiplying it by a key taken from deviceId.
	 * The key is the sum of the char codes masked to bits 4 to 7, with 42 used when those bits are
	 * all zero. For deviceId "AB", 65 + 66 = 131 and 131 & 240 = 128, so licenseType 2 becomes
	 * 256. Zero passes through untouched. deviceId must be non-null whenever the value is nonzero.
	 */
	static int deriveLicenseType(String deviceId, int licenseType) {
		int derivedLicenseType = licenseType;
		if (derivedLicenseType != 0) {
			long keySum = 0;
			for (int i = 0; i < deviceId.length(); ++i) keySum += (long)deviceId.charAt(i);
			long subKey = 240 & keySum;
			if (subKey == 0) subKey = 42;
			derivedLicenseType *= subKey;
		}
		return derivedLicenseType;
	}

	/**
	 * Returns the authToken from an OK reply, or null when identity is null, all attempts fail, or
	 * a connect timeout occurs. A 200 reply without an OK status or token is retried just like a
	 * thrown exception, so up to three requests may go out.
	 */
	public static String registerIdentity(Identity identity)
	{
		String authToken = null;
		if (identity != null)
		{
			int retries = 2;
			String error = null;
			
			do {
			    try
			    {
			    	DefaultHttpClient httpClient = new DefaultHttpClient();
			        BasicHttpParams httpParams = new BasicHttpParams();
			        // The base URL is read from the nuvue.api.url system property on every
			        // attempt, falling back to the built-in default. The endpoint name is appended
			        // with no separator, so a custom base must end in a slash.
			        HttpPost httpPost = new HttpPost(System.getProperty("nuvue.api.url", "https://service.example/api/") + "registerIdentity");
			        String json = identity.toString();
			        httpPost.setHeader("Content-type", "application/json");
			        httpPost.setEntity(new StringEntity(json));
			        // A connect timeout is handled below as final. A read timeout is not a
			        // ConnectTimeoutException, so it falls to the generic catch and is retried.
			        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			        HttpConnectionParams.setSoTimeout(httpParams, 3000);
			        httpClient.setParams(httpParams);
			        HttpResponse response = httpClient.execute(httpPost);
			        int responseCode = response.getStatusLine().getStatusCode();
			        if (responseCode == 200) {
			            HttpEntity entity = response.getEntity();
			            if (entity != null)
			            {
			                // Body read and parse errors are swallowed, leaving authToken null so
			                // the attempt counts as a failure.
			                try {
			                    json = EntityUtils.toString(entity);
			                    if (json != null && !json.isEmpty()) {
			                        JSONObject reader = new JSONObject(json);
			                        String status = reader.optString("status", null);
			                        if (status != null && status.equals("OK")) {
			                            authToken = reader.optString("authToken", null);
			                        }
			                    }
			                } catch (Exception e) { }
			            }
			        } else {
			            // Any non-200 status stops retrying at once; the message is thrown only
			            // after the loop.
			            error = "Unexpected HTTP result: " + Integer.toString(responseCode);
			            retries = 0;
			        }
			    } catch (ConnectTimeoutException e) {
			        // A connect timeout ends the loop without setting error, so the method returns
			        // null instead of throwing.
			        retries = 0;
			    } catch (Exception e) { }
			
			    // Success forces retries to zero so the decrement below takes it negative and
			    // breaks.
			    if (authToken != null) retries = 0;
			
			    // Starting from 2, this allows three passes in total.
			    if (--retries < 0) break;
			
			} while (true);

			// sneakyThrow raises the checked Exception itself, so callers receive it although no
			// throws clause declares it. The outer throw is never reached.
			if (error != null) throw sneakyThrow(new Exception(error));
		}
		return authToken;
	}
	
	/**
	 * Returns true only for a 200 reply whose status is OK. A null or empty token returns false
	 * without any request.
	 */
	public static boolean unregisterIdentity(String authToken)
	{
		boolean unregistered = false;
		if (authToken != null && !authToken.isEmpty()) {
			int retries = 2;
			String error = null;
			do {
			    try
			    {
			        DefaultHttpClient httpClient = new DefaultHttpClient();
			        BasicHttpParams httpParams = new BasicHttpParams();
			        HttpPost httpPost = new HttpPost(System.getProperty("nuvue.api.url", "https://service.example/api/") + "unregisterIdentity");
			        JSONObject writer = new JSONObject();
			        writer.put("authToken", authToken);
			        String json = writer.toString();
			        httpPost.setHeader("Content-type", "application/json");
			        httpPost.setEntity(new StringEntity(json));
			        HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
			        HttpConnectionParams.setSoTimeout(httpParams, 3000);
			        httpClient.setParams(httpParams);
			        HttpResponse response = httpClient.execute(httpPost);
			        int responseCode = response.getStatusLine().getStatusCode();
			        if (responseCode == 200) {
			            HttpEntity entity = response.getEntity();
			            if (entity != null)
			            {
			                try {
			                    json = EntityUtils.toString(entity);
			                    if (json != null && !json.isEmpty()) {
			                        JSONObject reader = new JSONObject(json);
			                        String status = reader.optString("status", null);
			                        if (status != null && status.equals("OK")) {
			                            unregistered = true;
			                        }
			                    }
			                } catch (Exception e) { }
			            }
			            // Any 200 reply ends the loop, even when the status is not OK or the body
			            // cannot be parsed. Only thrown exceptions other than a connect timeout
			            // lead to another attempt here.
			            retries = 0;
			        } else {
			            error = "Unexpected HTTP result: " + Integer.toString(responseCode);
			            retries = 0;
			        }
			    } catch (ConnectTimeoutException e) {
			        retries = 0;
			    } catch (Exception e) { }
			
			    if (--retries < 0) break;
			} while (true);
			
			if (error != null) throw sneakyThrow(new Exception(error));
		}
		return unregistered;
	}
	
	/**
	 * Asks for every shared user's license type in one request and returns them in sharedUsers
	 * order, or null on failure. The body is an object holding authToken and a users array of
	 * serverType and userId pairs. An empty sharedUsers array still sends a request.
	 */
	public static int[] getLicenseType(String authToken, SharedUser[] sharedUsers) {
		int[] licenseTypes = null;
		if (authToken != null && !authToken.isEmpty() && sharedUsers != null) {

		    int retries = 2;
		    String error = null;

		    do {
		        try
		        {
		            DefaultHttpClient httpClient = new DefaultHttpClient();
		            BasicHttpParams httpParams = new BasicHttpParams();
		            HttpPost httpPost = new HttpPost(System.getProperty("nuvue.api.url", "https://service.example/api/") + "getLicenseType");

		            // set the json body of the request
		            JSONObject writer = new JSONObject();
		            JSONArray jsonSharedUsers = new JSONArray();
		            writer.put("authToken", authToken);
		            writer.put("users", jsonSharedUsers);
		            for (SharedUser sharedUser : sharedUsers) {
		                JSONObject jsonUser = new JSONObject();
		                // Each SharedUser needs a non-null serverType. Otherwise this line throws
		                // into the generic catch and the attempt is repeated.
		                jsonUser.put("serverType", sharedUser.serverType.toString());
		                jsonUser.put("userId", sharedUser.userId);
		                jsonSharedUsers.put(jsonUser);
		            }
		            String json = writer.toString();

		            httpPost.setHeader("Content-type", "application/json");
		            httpPost.setEntity(new StringEntity(json));
		            HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
		            HttpConnectionParams.setSoTimeout(httpParams, 3000);
		            httpClient.setParams(httpParams);
		            HttpResponse response = httpClient.execute(httpPost);
		            int responseCode = response.getStatusLine().getStatusCode();
		            if (responseCode == 200) {
		                HttpEntity entity = response.getEntity();
		                if (entity != null)
		                {
		                    try {
		                    	json = EntityUtils.toString(entity);
		                    	if (json != null && !json.isEmpty()) {
		                    		JSONObject reader = new JSONObject(json);
		                    		String status = reader.optString("status", null);
		                    		if (status != null && status.equals("OK")) {
		                                JSONArray devices = reader.optJSONArray("users");
		                                // Results are matched by position, so the reply must hold
		                                // exactly one entry per requested user. A length mismatch
		                                // leaves licenseTypes null and the attempt is repeated. A
		                                // missing licenseType field reads as 0.
		                                if (devices != null && devices.length() == sharedUsers.length) {
		                                    licenseTypes = new int[sharedUsers.length];
		                                    for (int i = 0; i < sharedUsers.length; ++i) {
		                                        licenseTypes[i] = devices.getJSONObject(i).optInt("licenseType");
		                                    }
		                                }
		                    		}
		                    	}
		                    } catch (Exception e) { }
		                }
		            } else {
		                error = "Unexpected HTTP result: " + Integer.toString(responseCode);
		                retries = 0;
		            }
		        } catch (ConnectTimeoutException e) {
		            retries = 0;
		        } catch (Exception e) { }

		        // The loop condition performs the decrement here, giving the same three attempts
		        // as the break form used above.
		        if (licenseTypes != null) retries = 0;

		    } while (--retries >= 0);

		    if (error != null) throw sneakyThrow(new Exception(error));
		}
		return licenseTypes;
    }

    /**
     * Sends one message to every shared user and returns each user's result string in sharedUsers
     * order. It returns null when any input is null or empty, or when no attempt gets a matching
     * reply.
     */
    public static String[] sendMessage(String authToken, String message, SharedUser[] sharedUsers) {
        String[] results = null;
        if (authToken != null && !authToken.isEmpty() && message != null && !message.isEmpty() && sharedUsers != null) {

            int retries = 2;
            String error = null;

            do {
                try
                {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpPost httpPost = new HttpPost(System.getProperty("nuvue.api.url", "https://service.example/api/") + "sendMessage");

                    // set the json body of the request
                    JSONObject writer = new JSONObject();
                    JSONArray jsonSharedUsers = new JSONArray();
                    writer.put("authToken", authToken);
                    writer.put("message", message);
                    writer.put("users", jsonSharedUsers);
                    for (SharedUser sharedUser : sharedUsers) {
                        JSONObject jsonUser = new JSONObject();
                        jsonUser.put("serverType", sharedUser.serverType.toString());
                        jsonUser.put("userId", sharedUser.userId);
                        jsonSharedUsers.put(jsonUser);
                    }
                    String json = writer.toString();

                    httpPost.setHeader("Content-type", "application/json");
                    httpPost.setEntity(new StringEntity(json));
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 3000);
                    httpClient.setParams(httpParams);
                    HttpResponse response = httpClient.execute(httpPost);
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == 200) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null)
                        {
                            try {
                            	json = EntityUtils.toString(entity);
                            	if (json != null && !json.isEmpty()) {
                            		JSONObject reader = new JSONObject(json);
                            		String status = reader.optString("status", null);
                            		if (status != null && status.equals("OK")) {
                                        JSONArray sharedUserResults = reader.optJSONArray("users");
                                        // As in getLicenseType, the reply is matched by position,
                                        // and a missing result field becomes an empty string. A
                                        // 200 reply with a short or non-OK body is retried, so the
                                        // same message can be posted up to three times.
                                        if (sharedUserResults != null && sharedUserResults.length() == sharedUsers.length) {
                                            results = new String[sharedUsers.length];
                                            for (int i = 0; i < sharedUsers.length; ++i) {
                                                results[i] = sharedUserResults.getJSONObject(i).optString("result");
                                            }
                                        }
                            		}
                            	}
                            } catch (Exception e) { }
                        }
                    } else {
                        error = "Unexpected HTTP result: " + Integer.toString(responseCode);
                        retries = 0;
                    }
                } catch (ConnectTimeoutException e) {
                    retries = 0;
                } catch (Exception e) { }

                if (results != null) retries = 0;

            } while (--retries >= 0);

            if (error != null) throw sneakyThrow(new Exception(error));
        }
        return results;
    }
    
    /**
     * The request is made only when deviceId is non-empty and Flags.isValidFlags accepts
     * oldFeatureId; otherwise 0 comes back at once.
     */
    public static long startTrial(String deviceId, int oldFeatureId) {
        // returns 0 on failure, timestamp on success.
    	long trialEnds = 0;
        if (deviceId != null && !deviceId.isEmpty() && Flags.isValidFlags(oldFeatureId)) {

            int retries = 2;
            String error = null;

            do {
                try
                {
                	DefaultHttpClient httpClient = new DefaultHttpClient();
                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpPost httpPost = new HttpPost(System.getProperty("nuvue.api.url", "https://service.example/api/") + "startTrial");

                    // set the json body of the request
                    JSONObject writer = new JSONObject();
                    writer.put("deviceId", deviceId);
                    // The feature is sent in the form deriveLicenseType produces for this
                    // deviceId, the same scrambling Identity uses for licenseType.
                    writer.put("feature", deriveLicenseType(deviceId, oldFeatureId));
                    String json = writer.toString();

                    httpPost.setHeader("Content-type", "application/json");
                    httpPost.setEntity(new StringEntity(json));
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 3000);
                    httpClient.setParams(httpParams);
                    HttpResponse response = httpClient.execute(httpPost);
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == 200) {
                    	HttpEntity entity = response.getEntity();
                        if (entity != null)
                        {
                        	try {
		                    	json = EntityUtils.toString(entity);
		                    	if (json != null && !json.isEmpty()) {
		                    		JSONObject reader = new JSONObject(json);
		                    		String status = reader.optString("status", null);
		                    		if (status != null && status.equals("OK")) {
		                    			// A missing ends field reads as 0, which looks the same as
		                    			// failure and triggers another attempt.
		                    			trialEnds = reader.optLong("ends");
		                    		}
		                    	}
                        	} catch (Exception e) { }
                        }
                    } else {
                    	error = "Unexpected HTTP result: " + Integer.toString(responseCode);
                        retries = 0;
                    }
                } catch (ConnectTimeoutException e) {
                    retries = 0;
                } catch (Exception e) { }

                // Zero is the failure marker, so only a nonzero end time stops the retries early.
                if (trialEnds != 0) retries = 0;

            } while (--retries >= 0);

            if (error != null) throw sneakyThrow(new Exception(error));
        }
        return trialEnds;
    }

    /**
     * Fetches the trials recorded for deviceId and builds one Trial per object in the reply's
     * trials array. It returns an empty array rather than null when deviceId is empty, the status
     * is not OK, or no attempt succeeds. Only a non-200 status throws.
     */
    static Trial[] getTrials(String deviceId) {
    	ArrayList<Trial> trials = new ArrayList<Trial>();
        if (deviceId != null && !deviceId.isEmpty()) {

            int retries = 2;
            String error = null;

            do {
                try
                {
                    DefaultHttpClient httpClient = new DefaultHttpClient();
                    BasicHttpParams httpParams = new BasicHttpParams();
                    HttpPost httpPost = new HttpPost(System.getProperty("nuvue.api.url", "https://service.example/api/") + "getTrials");

                    // set the json body of the request
                    JSONObject writer = new JSONObject();
                    writer.put("deviceId", deviceId);
                    String json = writer.toString();

                    httpPost.setHeader("Content-type", "application/json");
                    httpPost.setEntity(new StringEntity(json));
                    HttpConnectionParams.setConnectionTimeout(httpParams, 3000);
                    HttpConnectionParams.setSoTimeout(httpParams, 3000);
                    httpClient.setParams(httpParams);
                    HttpResponse response = httpClient.execute(httpPost);
                    int responseCode = response.getStatusLine().getStatusCode();
                    if (responseCode == 200)
                    {
                        HttpEntity entity = response.getEntity();
                        if (entity != null)
                        {
                        	try {
		                    	json = EntityUtils.toString(entity);
		                    	if (json != null && !json.isEmpty()) {
		                    		JSONObject reader = new JSONObject(json);
		                    		String status = reader.optString("status", null);
		                    		if (status != null && status.equals("OK")) {
		                                JSONArray innerTrials = reader.optJSONArray("trials");
		                                if (innerTrials != null && innerTrials.length() > 0) {
		                                    for (int i = 0; i < innerTrials.length(); ++i) {
		                                        JSONObject trial = innerTrials.getJSONObject(i);
		                                        // Trial falls back to 0 for absent fields, so
		                                        // incomplete entries become zeros. A non-object
		                                        // entry throws, which stops parsing but keeps the
		                                        // trials already added.
		                                        trials.add(new Trial(trial));
		                                    }
		                                }
		                    		}
		                    	}
                        	} catch (Exception e) { }
                            // Once a 200 reply carries a body, the loop stops even if parsing
                            // failed. A 200 with no entity falls through and is retried.
                            retries = 0;
                        }
                    } else {
                    	error = "Unexpected HTTP result: " + Integer.toString(responseCode);
                        retries = 0;
                    }
                } catch (ConnectTimeoutException e) {
                    retries = 0;
                } catch (Exception e) { }
            } while (--retries >= 0);

            if (error != null) throw sneakyThrow(new Exception(error));
        }
        return trials.toArray(new Trial[trials.size()]);
    }

    // Throws a checked exception without declaring it in the method signature.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
