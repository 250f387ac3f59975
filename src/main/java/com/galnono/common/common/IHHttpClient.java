/*
 * Wraps an Apache HttpClient with timeouts, optional relaxed TLS, optional cookie storage,
 * credentials and a single follow of 307 redirects. Every constructor funnels into the
 * six-argument one, which builds the connection parameters and socket schemes. createCookieStore
 * then attaches a store to a context that every instance execute call passes along. The request
 * helpers route through execute, which adds preemptive Basic authentication when enabled. The two
 * static raw-post methods use HttpURLConnection and share none of the instance's settings.
 */
package com.galnono.common.common;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.galnono.common.IHUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.AllowAllHostnameVerifier;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

public class IHHttpClient {

	private Context ctx;
	private DefaultHttpClient httpClient;
	/**
	 * Null unless cookie storage was requested; when set, localContext carries it.
	 */
	private CookieStore cookieStore = null;
	private HttpContext localContext = null;
	private String cookiePrefix = "";
	private static final String TAG = "IH_IHHttpClient";
	private boolean preemtiveBasicAuth = false;
	
	/**
	 * Defaults: no cookie storage, strict TLS, redirects not followed, and no context or cookie
	 * prefix.
	 */
	public IHHttpClient(int timeout) {
		this(timeout, false);
	}
	
	public IHHttpClient(int timeout, boolean storeCookies) {
		this(timeout, storeCookies, true);
	}

	public IHHttpClient(int timeout, boolean storeCookies, boolean strictSsl) {
		this(timeout, storeCookies, strictSsl, null, null);
	}
	
	public IHHttpClient(int timeout, boolean storeCookies, Context ctx, String cookieStorePrefix) {
		this(timeout, storeCookies, true, ctx, cookieStorePrefix);
	}
	
	public IHHttpClient(int timeout, boolean storeCookies, boolean strictSsl, Context ctx, String cookieStorePrefix) {
		this(timeout, storeCookies, strictSsl, false, ctx, cookieStorePrefix);
	}
	
	public IHHttpClient(int timeout, boolean storeCookies, boolean strictSsl, boolean followRedirect, Context ctx, String cookieStorePrefix) {
		this.ctx = ctx;
		if(cookieStorePrefix != null) cookiePrefix = cookieStorePrefix;
		
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		// Both values are milliseconds: one bounds connecting, the other each wait for data.
		HttpConnectionParams.setSoTimeout(params, timeout);
		
		// Allow/disallow redirects
		params.setParameter("http.protocol.handle-redirects", followRedirect);

		if (!strictSsl) {
			
			try {
				SchemeRegistry schemeRegistry;
				// An empty trust store loaded from null is handed to LenientSslSocketFactory, and
				// AllowAllHostnameVerifier accepts any host name for https.
				KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				trustStore.load(null, null);
				LenientSslSocketFactory sf = new LenientSslSocketFactory(trustStore);
				sf.setHostnameVerifier(new AllowAllHostnameVerifier());

				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

				schemeRegistry = new SchemeRegistry();
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
				schemeRegistry.register(new Scheme("https", sf, 443));
				// A thread-safe connection manager lets one client serve requests from several
				// threads.
				ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);

				httpClient = new DefaultHttpClient(ccm, params);

			} catch (Exception e) {
				e.printStackTrace();
				// Any setup failure falls back to a default client that keeps the timeouts and the
				// redirect setting.
				httpClient = new DefaultHttpClient(params);
			}
		}
		else {
			httpClient = new DefaultHttpClient(params);
			// The platform keeps its own org.apache.http.conn.ssl.SSLSocketFactory, which is no
			// SchemeSocketFactory: register it in its SocketFactory form, as the lenient one above.
			httpClient.getConnectionManager().getSchemeRegistry().register(
					new Scheme("https", org.apache.http.conn.ssl.SSLSocketFactory.getSocketFactory(), 443));
		}
		
		if (storeCookies) createCookieStore();
	}
	
	/**
	 * Changes go into the client's own params, so later requests use them.
	 */
	public void setTimeout(int timeout) {
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, timeout);
		HttpConnectionParams.setSoTimeout(params, timeout);
		httpClient.setParams(params);
	}
	
	public CookieStore getCookieStore() {
		return cookieStore;
	}
	
	public void setPreemtiveBasicAuth(boolean preemtive) {
		preemtiveBasicAuth = preemtive;
	}

	public void setCredentials(String user, String pass) {
		// AuthScope(null, -1) matches any host and port, and execute looks credentials up under
		// the same scope for preemptive auth.
		httpClient.getCredentialsProvider().setCredentials(
			new AuthScope(null, -1),
			new UsernamePasswordCredentials(user, pass)
		);
	}
	
	public void setCredentialsFromUrl(String url) {
		String userInfo = Uri.parse(url).getEncodedUserInfo();
		if (userInfo != null) {
			// The split happens before decoding, so an encoded colon (%3A) stays inside the
			// password; e.g. "user:p%40ss" yields user and p@ss. Fields after the second are
			// ignored, and user info without a colon sets nothing.
			String[] uap = userInfo.split(":");
			if (uap.length >= 2) {
				try {
					setCredentials(
						URLDecoder.decode(uap[0], "UTF-8"),
						URLDecoder.decode(uap[1], "UTF-8")
					);
				} catch (Exception e) {
					IHUtils.logError(TAG, "Error setting request credentials");
				}
			}
		}
	}
	
	private void createCookieStore() {
		// With a context, cookies go to PersistentCookieStore under the prefix; without one they
		// live only in memory for this instance.
		if(ctx != null) cookieStore = new PersistentCookieStore(ctx, cookiePrefix);
		else cookieStore = new BasicCookieStore();
		
        // An existing context is reused, so only its cookie store attribute is replaced.
        if(localContext == null)
        	localContext = new BasicHttpContext();

        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
	}
	
	/**
	 * Reads the body as UTF-8 text, or returns an empty string when the response carries no
	 * entity.
	 */
	public String executeForResponse(HttpUriRequest httpRequest) throws IOException {
		HttpResponse resp = execute(httpRequest);
		String res = "";
		if(resp.getEntity() != null) {
			res = EntityUtils.toString(resp.getEntity(), "UTF-8");
		}
		return res;
	}
	
	public HttpResponse execute(HttpUriRequest httpRequest) throws IOException {
		Credentials cred = httpClient.getCredentialsProvider().getCredentials(new AuthScope(null, -1));
        // The header is Base64 of "user:password" in UTF-8; NO_WRAP keeps it on one line, and the
        // credentials come from the any-host scope.
        if(preemtiveBasicAuth && cred != null)
            httpRequest.addHeader("Authorization", "Basic " + Base64.encodeToString((
                cred.getUserPrincipal().getName() +
                ":" +
                cred.getPassword()).getBytes("UTF-8"), Base64.NO_WRAP));
		IHUtils.logDebug(TAG, "ExecHTTP : " + httpRequest.getURI().toString());
		
		HttpResponse resp = null;
		// The context is used only when cookie storage created it.
		if(localContext != null)
			resp = httpClient.execute(httpRequest, localContext);
		else
			resp = httpClient.execute(httpRequest);
		
		// Check for redirect in 307
		if (resp != null && resp.getStatusLine() != null &&
			resp.getStatusLine().getStatusCode() == 307) {
			
            // Only one 307 hop is followed; it needs a Location header and a request that is an
            // HttpRequestBase, whose URI is rewritten in place.
            String newURL = resp.getFirstHeader("Location").getValue();
			// Consuming the first entity releases its connection to the manager before the second
			// request.
			if (resp.getEntity() != null) resp.getEntity().consumeContent();
			HttpRequestBase httpRequestB = (HttpRequestBase) httpRequest;
			httpRequestB.setURI(URI.create(newURL));
			resp = httpClient.execute(httpRequestB);
        }
		return resp;
	}

	public HttpResponse execute(String url) throws IOException {
		return execute(new HttpGet(url));
	}

	public String executePostForResponse(String url, List<NameValuePair> nvPairs) throws IOException {
		HttpPost postReq = new HttpPost(url);
		if(nvPairs != null && nvPairs.size() > 0)
			postReq.setEntity(new UrlEncodedFormEntity(nvPairs));
		return executeForResponse(postReq);
	}
	
	public String executePostForResponse(String url, HttpEntity data) throws IOException {
		HttpPost postReq = new HttpPost(url);
		if(data != null)
			postReq.setEntity(data);
		return executeForResponse(postReq);
	}
	
	public String executeForResponse(String url) throws IOException {
		HttpResponse resp = execute(url);
		if (resp.getEntity() == null) return "";
		return EntityUtils.toString(resp.getEntity(), HTTP.UTF_8);
	}
	
	public void close() {
		try {
			// After shutdown the client's connections are closed, so the instance should not be
			// used again.
			httpClient.getConnectionManager().shutdown();
		} catch(Exception e) {
			IHUtils.logDebug(TAG, "Could not shutdown connection manager");
		}
	}
    
    public final CredentialsProvider getCredentialsProvider() {
    	return httpClient.getCredentialsProvider();
    }
    
    /**
     * Posts the form with HttpURLConnection, ignoring this class's cookies, credentials and
     * timeouts, and streams the body into out; it returns true once the copy completes, and any
     * failure surfaces as an exception.
     */
    public static boolean executeRawPostForFile(String url, List<NameValuePair> data, File out) throws IOException {
    	boolean res = false;
    	HttpURLConnection conn = null;
    	try {
    		IHUtils.logDebug(TAG, "ExecHTTPRaw : " + url);
    		URL urlObj  = new URL(url);
			conn = (HttpURLConnection)urlObj.openConnection();
			String postData = EntityUtils.toString(new UrlEncodedFormEntity(data));
	        
			conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        // URL-encoded form data is ASCII, so its byte count matches the characters that
	        // writeBytes sends.
	        conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
	        conn.setUseCaches(false);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        
	        //Send request
	        DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
	        wr.writeBytes(postData);
	        wr.flush();
	        wr.close();
	        
	        InputStream is = conn.getInputStream();
			FileOutputStream fos = null;
	        try {
	        	fos = new FileOutputStream(out);
	        byte buffer[] = new byte[1024];
	        int read;
	        while ((read = is.read(buffer)) != -1)
	          fos.write(buffer, 0, read);
	        } finally {
	        	// Both streams are closed even when the copy fails, and the outer finally
	        	// disconnects.
	        	if (fos != null) fos.close();
	        	is.close();
	        }
	        res = true;
		}
		finally { if (conn != null) conn.disconnect(); }
    	return res;
    }
    
    /**
     * Sends the same request as executeRawPostForFile but returns the body as text.
     */
    public static String executeRawPostForResult(String url, List<NameValuePair> data) throws IOException {
    	HttpURLConnection conn = null;
    	String res = "";
    	try {
			conn = (HttpURLConnection) (new URL(url)).openConnection();
			String postData = EntityUtils.toString(new UrlEncodedFormEntity(data));
	        
			conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        conn.setRequestProperty("Content-Length", "" + Integer.toString(postData.getBytes().length));
	        conn.setUseCaches(false);
	        conn.setDoInput(true);
	        conn.setDoOutput(true);
	        
	        //Send request
	        DataOutputStream wr = new DataOutputStream (conn.getOutputStream());
	        wr.writeBytes(postData);
	        wr.flush();
	        wr.close();
	        
	        InputStream is = conn.getInputStream();
	        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
	        StringBuffer sb = new StringBuffer();
	        String line;
	        while ((line = rd.readLine()) != null) sb.append(line);
	        rd.close();
	        res = sb.toString();
		}
		finally { if (conn != null) conn.disconnect(); }
    	return res;
    }

}
