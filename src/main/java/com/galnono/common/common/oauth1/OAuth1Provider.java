package com.galnono.common.common.oauth1;

import com.github.scribejava.core.builder.api.DefaultApi10a;
import com.github.scribejava.core.model.OAuth1RequestToken;

/**
 * OAuth 1.0a generic service provider.
 */
public class OAuth1Provider extends DefaultApi10a {

    public String authorizeUri;
    public String consumerKey;
    public String consumerSecret;

    /**
     * The holder class gives one shared instance, created on first use.
     */
    private static class InstanceHolder {
        private static final OAuth1Provider INSTANCE = new OAuth1Provider();
    }

    /**
     * Mutates the shared instance, so each call replaces the values every earlier caller sees. The
     * second and third arguments are what getRequestTokenEndpoint() and getAccessTokenEndpoint() return.
     */
    public static OAuth1Provider configure(String authorizeUri, String consumerKey, String consumerSecret) {
        InstanceHolder.INSTANCE.authorizeUri = authorizeUri;
        InstanceHolder.INSTANCE.consumerKey = consumerKey;
        InstanceHolder.INSTANCE.consumerSecret = consumerSecret;
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String getRequestTokenEndpoint() {
        return consumerKey;
    }

    @Override
    public String getAccessTokenEndpoint() {
        return consumerSecret;
    }

    @Override
    public String getAuthorizationUrl(OAuth1RequestToken requestToken) {
        // Assumes authorizeUri has no query of its own. For example, "A" with token "T" gives
        // "A?oauth_token=T".
        return authorizeUri + "?oauth_token=" + requestToken.getToken();
    }
}
