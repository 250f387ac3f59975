// Base of the stand-ins for the services that authorize an app with an OAuth2 authorization code
// (FitbitServer, JawboneServer, XeeServer, QivivoServer): the authorize page answers the user's
// consent with a redirect to the app carrying a code (an unknown client gets an error redirect),
// the token call gives an access and a refresh token for a code or a refresh token, each taken
// once, and every API call must carry a valid Bearer access token.
package standin;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public abstract class OAuth2Server extends StandinHttpServer {

    private final String clientId, prefix;
    private final Set<String> codes = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private int issued = 0;

    /** The service for the app of this client id; the codes and tokens it gives start with prefix. */
    protected OAuth2Server(String clientId, String prefix) throws IOException {
        this.clientId = clientId;
        this.prefix = prefix;
    }

    /** Makes every access token given so far expire (refresh tokens stay valid). */
    public synchronized void expireAccessTokens() {
        accessTokens.clear();
    }

    /** The authorize page, where the user agrees: the app's redirect gets a code, or the error. */
    protected Reply authorize(Map<String, String> query) throws IOException {
        String redirect = query.get("redirect_uri");
        String state = query.get("state") != null ? "&state=" + URLEncoder.encode(query.get("state"), "UTF-8") : "";
        if (!clientId.equals(query.get("client_id")) || !"code".equals(query.get("response_type")))
            return redirect(redirect + "?error=access_denied" + state);
        String code = prefix + "-code-" + (++issued);
        codes.add(code);
        return redirect(redirect + "?code=" + code + state);
    }

    /** {access token, refresh token} for the token form's code or refresh token, or null when it holds no valid one. */
    protected String[] grant(Map<String, String> form) {
        String grant = String.valueOf(form.get("grant_type"));
        boolean ok = grant.equals("authorization_code") ? codes.remove(form.get("code"))
                : grant.equals("refresh_token") && refreshTokens.remove(form.get("refresh_token"));
        if (!ok)
            return null;
        int n = ++issued;
        accessTokens.add(prefix + "-at-" + n);
        refreshTokens.add(prefix + "-rt-" + n);
        return new String[] { prefix + "-at-" + n, prefix + "-rt-" + n };
    }

    /** Whether the call carries a valid Bearer access token. */
    protected boolean bearer() {
        String auth = header("Authorization");
        return auth != null && accessTokens.contains(auth.replaceFirst("^Bearer ", ""));
    }
}
