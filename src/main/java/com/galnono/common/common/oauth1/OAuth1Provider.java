package com.galnono.common.common.oauth1;

import com.github.a.a.a.a.b_2;
import com.github.a.a.e.e_2;

/**
 * OAuth 1.0a generic service provider.
 */
public class OAuth1Provider extends b_2 {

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
     * second and third arguments are what i() and j() return.
     */
    public static OAuth1Provider configure(String authorizeUri, String consumerKey, String consumerSecret) {
        InstanceHolder.INSTANCE.authorizeUri = authorizeUri;
        InstanceHolder.INSTANCE.consumerKey = consumerKey;
        InstanceHolder.INSTANCE.consumerSecret = consumerSecret;
        return InstanceHolder.INSTANCE;
    }

    @Override
    public String i() {
        return consumerKey;
    }

    @Override
    public String j() {
        return consumerSecret;
    }

    @Override
    public String a(e_2 requestToken) {
        // Assumes authorizeUri has no query of its own. For example, "A" with token "T" gives
        // "A?oauth_token=T".
        return authorizeUri + "?oauth_token=" + requestToken.a();
    }
}
