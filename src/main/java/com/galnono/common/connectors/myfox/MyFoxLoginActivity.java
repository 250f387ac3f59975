/*
 * Android screen that sets its login layout, registers the application context with WebApiHelper,
 * and on first creation places an AuthenticationFragment in the fragment container. When the
 * activity is recreated with saved state, the fragment is not added again, so restoring it is left
 * to the fragment manager.
 */
package com.galnono.common.connectors.myfox;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.galnono.common.AppResources;
import com.dalbevio.android.oauth2.AuthenticationFragment;
import com.dalbevio.android.oauth2.WebApiHelper;

public class MyFoxLoginActivity extends FragmentActivity {

    private static final String TAG = "MyFoxLoginActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.myfox_login);

        // Register the application context to WebApiHelper.
        WebApiHelper.register(this.getApplicationContext());

        // Set the fragment container to display the login screen.
        if (savedInstanceState == null) {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.replace(AppResources.IdRes.fragment_container, new AuthenticationFragment(), "auth_fragment");
            // Adding to the back stack makes Back first pop the fragment, leaving the container
            // empty.
            fragmentTransaction.addToBackStack("auth_fragment");
            fragmentTransaction.commit();
        }
    }
}
