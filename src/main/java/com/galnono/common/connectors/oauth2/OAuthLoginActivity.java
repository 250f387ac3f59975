/*
 * Android screen that reads OAuth parameters from the intent that started it and hosts a
 * GenericAuthenticationFragment configured with them. onCreate copies each intent extra into a
 * public field, sets the layout, registers WebApiHelper with the application context, and only on
 * a first creation places the fragment in the container and on the back stack. The fields hold the
 * same values that are passed to the fragment.
 */
package com.galnono.common.connectors.oauth2;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.galnono.common.AppResources;
import com.dalbevio.android.oauth2.GenericAuthenticationFragment;
import com.dalbevio.android.oauth2.WebApiHelper;

public class OAuthLoginActivity extends FragmentActivity {
	
    private static final String TAG = "OAuthLoginActivity";

	public String client_id;
	public String client_secret; 
	public String redirect_uri;
	public String auth_uri;
	public String token_uri;
	public String scope;
	public Boolean secret_in_body;
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {	
		super.onCreate(savedInstanceState);
		
	    client_id = getIntent().getStringExtra("client_id");
	    client_secret = getIntent().getStringExtra("client_secret");
	    // The extra key is authorize_uri, while the field it fills is named auth_uri.
	    auth_uri  = getIntent().getStringExtra("authorize_uri");
	    token_uri = getIntent().getStringExtra("token_uri");
	    redirect_uri = getIntent().getStringExtra("redirect_uri");
	    scope = getIntent().getStringExtra("scope");
	    // Becomes false when the intent carries no secret_in_body extra.
	    secret_in_body = getIntent().getBooleanExtra("secret_in_body", false);		
		
		setContentView(AppResources.LayoutRes.myfox_login);

		WebApiHelper.register(getApplicationContext());
		
		// A re-created activity keeps its restored fragment and back-stack entry.
		if (savedInstanceState != null)
			return;
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		GenericAuthenticationFragment fragment = new GenericAuthenticationFragment();
		// The parameters are set before the transaction commits, so the fragment already has them
		// when it is attached.
		fragment.setOAuthParams(client_id, client_secret, auth_uri,	token_uri, redirect_uri, scope, secret_in_body);
		fragmentTransaction.replace(AppResources.IdRes.fragment_container, fragment,	"auth_fragment");
		// The back-stack entry uses the same name as the fragment tag.
		fragmentTransaction.addToBackStack("auth_fragment");
		fragmentTransaction.commit();
	}
}
