// Base of the stand-ins for the services that authorize an app with OAuth 1.0a (TellStickServer,
// WithingsServer): the three steps (a request token for the app's consumer key, the user's consent
// on the authorize page, answered with a redirect to the app's callback carrying a verifier, and
// the access token for that verifier) and the check of every later API call. Each step and call
// must carry an HMAC-SHA1 signature (in the Authorization header or the query) made with the
// consumer secret and the token's secret; a call whose signature does not match is refused.
package standin;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public abstract class OAuth1Server extends StandinHttpServer {

    private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final String consumerKey, consumerSecret, requestPath, authorizePath, accessPath;
    /** Request token -> its secret, the app's callback and, once the user has agreed, the verifier. */
    private final Map<String, String> requestSecrets = new HashMap<>();
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    /** Access token -> its secret. */
    private final Map<String, String> accessSecrets = new HashMap<>();

    protected OAuth1Server(String consumerKey, String consumerSecret, String requestPath, String authorizePath,
                           String accessPath) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
        this.requestPath = requestPath;
        this.authorizePath = authorizePath;
        this.accessPath = accessPath;
    }

    /** "http://127.0.0.1:port", the base of the service's URLs. */
    public String url() {
        return "http://" + address();
    }

    /** Answers an API call whose signature matched the access token it names. */
    protected abstract Reply api(String method, String path, Map<String, String> query, String token) throws Exception;

    /** The answer to an API call with no valid access token or signature. */
    protected abstract Reply refused(String problem) throws Exception;

    /** Parameters the authorize page adds to its redirect besides oauth_token and oauth_verifier. */
    protected String authorizedParams() {
        return "";
    }

    @Override
    protected Reply answer(String method, String path, Map<String, String> query, String body) throws Exception {
        Map<String, String> oauth = oauthParams(query);
        if (path.equals(authorizePath)) {
            String token = query.get("oauth_token");
            if (!requestSecrets.containsKey(token))
                return status(400, "text/html", "<html><body>Unknown request token</body></html>");
            String verifier = token(20);
            verifiers.put(token, verifier);
            String callback = callbacks.get(token);
            return redirect(callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + enc(token)
                    + "&oauth_verifier=" + verifier + authorizedParams());
        }
        if (path.equals(requestPath)) {
            if (oauth.get("oauth_callback") == null || !signed(method, path, query, body, oauth, ""))
                return status(401, "text/plain", "oauth_problem=signature_invalid");
            String token = token(20), secret = token(32);
            requestSecrets.put(token, secret);
            callbacks.put(token, oauth.get("oauth_callback"));
            return text("oauth_token=" + token + "&oauth_token_secret=" + secret + "&oauth_callback_confirmed=true");
        }
        if (path.equals(accessPath)) {
            String token = oauth.get("oauth_token");
            String verifier = verifiers.get(token);
            if (verifier == null || !verifier.equals(oauth.get("oauth_verifier"))
                    || !signed(method, path, query, body, oauth, requestSecrets.get(token)))
                return status(401, "text/plain", "oauth_problem=token_rejected");
            requestSecrets.remove(token);
            verifiers.remove(token);
            String access = token(20), secret = token(32);
            accessSecrets.put(access, secret);
            return text("oauth_token=" + access + "&oauth_token_secret=" + secret);
        }
        String token = oauth.get("oauth_token");
        if (!accessSecrets.containsKey(token))
            return refused("token_rejected");
        if (!signed(method, path, query, body, oauth, accessSecrets.get(token)))
            return refused("signature_invalid");
        Map<String, String> params = new HashMap<>(query);
        params.keySet().removeIf(k -> k.startsWith("oauth_"));
        return api(method, path, params, token);
    }

    /** The oauth_* parameters of the call, from its Authorization header or its query. */
    private Map<String, String> oauthParams(Map<String, String> query) throws IOException {
        Map<String, String> ret = new HashMap<>();
        String auth = header("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) {
            Matcher m = HEADER_PARAM.matcher(auth.substring(6));
            while (m.find())
                ret.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        for (Map.Entry<String, String> e : query.entrySet())
            if (e.getKey().startsWith("oauth_"))
                ret.put(e.getKey(), e.getValue());
        return ret;
    }

    /**
     * True when the call's HMAC-SHA1 signature is the one the consumer secret and this token
     * secret give over its method, URL and parameters (query, form fields, oauth_* but the signature).
     */
    private boolean signed(String method, String path, Map<String, String> query, String body,
                           Map<String, String> oauth, String tokenSecret) throws Exception {
        if (!consumerKey.equals(oauth.get("oauth_consumer_key")) || !"HMAC-SHA1".equals(oauth.get("oauth_signature_method"))
                || oauth.get("oauth_signature") == null || tokenSecret == null)
            return false;
        Map<String, String> all = new HashMap<>(query);
        String type = header("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded"))
            all.putAll(MyFoxServer.form(body));
        all.putAll(oauth);
        all.remove("oauth_signature");
        all.remove("realm");
        TreeMap<String, String> sorted = new TreeMap<>();
        for (Map.Entry<String, String> e : all.entrySet())
            sorted.put(enc(e.getKey()), enc(e.getValue()));
        List<String> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : sorted.entrySet())
            pairs.add(e.getKey() + "=" + e.getValue());
        String base = method.toUpperCase() + "&" + enc("http://" + header("Host") + path) + "&" + enc(String.join("&", pairs));
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((enc(consumerSecret) + "&" + enc(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
        return expected.equals(oauth.get("oauth_signature"));
    }

    /** Percent-encoding of RFC 3986, as OAuth 1 signs. */
    private static String enc(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }
}
