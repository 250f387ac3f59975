// Stand-in for the Nest API client wrapper, which the app imports only under the obfuscated name
// com.e.a.b_2 (its real name is not known; not served by any registry). Written over the served
// firebase-client-android: it signs in to the Nest cloud's Firebase with the user's access token
// and hands every change of the data tree to the subscriber as JSON.
package com.e.a;

import android.content.Context;
import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.firebase.client.ValueEventListener;

import org.json.JSONObject;

public class b_2 {

    private static final String TAG = "NestApi";
    private static final String NEST_API_URL = "https://developer-api.nest.com";

    private final Firebase firebase;
    private Firebase.AuthStateListener authListener;
    private ValueEventListener valueListener;

    public b_2(Context context) {
        Firebase.setAndroidContext(context);
        firebase = new Firebase(NEST_API_URL);
    }

    /**
     * Signs out; the authentication listener is removed first, so it does not hear this.
     */
    public void a() {
        if (authListener != null) {
            firebase.removeAuthStateListener(authListener);
            authListener = null;
        }
        firebase.unauth();
    }

    /**
     * Signs in with the access token; the listener then hears each change of the authentication
     * (null auth data when it is lost or refused).
     * @return 0 when the sign-in was started, -1 without a token
     */
    public int a(String token, Firebase.AuthStateListener listener) {
        if (token == null || token.isEmpty()) {
            return -1;
        }
        authListener = listener;
        firebase.addAuthStateListener(listener);
        firebase.authWithCustomToken(token, new Firebase.AuthResultHandler() {
            @Override
            public void onAuthenticated(AuthData authData) {
            }

            @Override
            public void onAuthenticationError(FirebaseError error) {
                Log.w(TAG, "Authentication refused: " + error.getMessage());
            }
        });
        return 0;
    }

    /**
     * Subscribes to the whole data tree, replacing any earlier subscription.
     */
    public void a(final e_2.b_2 listener) {
        b();
        valueListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                listener.onUpdate(String.valueOf(JSONObject.wrap(snapshot.getValue())));
            }

            @Override
            public void onCancelled(FirebaseError error) {
                Log.w(TAG, "Subscription cancelled: " + error.getMessage());
            }
        };
        firebase.addValueEventListener(valueListener);
    }

    /**
     * Ends the subscription.
     */
    public void b() {
        if (valueListener != null) {
            firebase.removeEventListener(valueListener);
            valueListener = null;
        }
    }
}
