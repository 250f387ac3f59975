/*
 * Base activity that builds a navigation drawer from a toolbar, a navigation view and a drawer
 * layout. It routes menu selections to settings, systems, manager actions, pairing, about and the
 * two main screens. setupNavigationDrawer must be called after the content view with those views
 * is set. If any of the three views is missing, it returns before setting up the bar, listener or
 * toggle, although the view fields keep whatever was found. The checked item is dashboard for
 * DashboardActivity instances and the detailed view for every other subclass.
 */
package com.galnono.common.activities;

import static com.galnono.common.AppResources.IdRes.*;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galnono.common.AppResources;
import com.galnono.common.DetailedHAActivity;
import com.galnono.common.IHUtils;
import com.galnono.common.pairing.PairingTypeSelectActivity;
import com.galnono.common.pairing.UnpairingSelectActivity;

public abstract class NavDrawerActivity extends IHDevActivity {
    private NavigationView navigationView = null;
    private DrawerLayout drawerLayout = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void closeDrawer() {
        if (this.drawerLayout != null)
            this.drawerLayout.closeDrawers();
    }

    public void setupNavigationDrawer() {
        Toolbar toolbar = (Toolbar) findViewById(my_toolbar);
        // Both fields are assigned before the null check, so they can be non-null even when setup
        // stops early.
        navigationView = (NavigationView) findViewById(navigation_view);
        drawerLayout = (DrawerLayout) findViewById(navigation_drawer);

        if ( (toolbar == null) || (navigationView == null) || (drawerLayout == null))
            return;

        setSupportActionBar(toolbar);
        // setSupportActionBar has just run, so the support action bar is the toolbar and not null.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        navigationView.setCheckedItem((this instanceof DashboardActivity) ? menu_dashboard : menu_detailedha);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                // Every selection is marked checked and consumed by returning true, including ids
                // that match no branch.
                item.setChecked(true);
                int id = item.getItemId();
                if (id == menu_prefs) {
                    showSettings();
                } else if (id == menu_mysystems) {
                    showMysystems();
                } else if (id == menu_logout) {
                    mIHm.menuLogout(NavDrawerActivity.this);
                } else if (id == menu_sync) {
                     mIHm.menuSynchronize(NavDrawerActivity.this);
                } else if (id == menu_scene) {
                    mIHm.displaySceneActivity(NavDrawerActivity.this);
                } else if (id == menu_pairdevice) {
                    Intent setPrefIntent = new Intent(getBaseContext() , PairingTypeSelectActivity.class);
                    startActivity(setPrefIntent);
                } else if (id == menu_unpairdevice) {
                    Intent setPrefIntent = new Intent(getBaseContext(), UnpairingSelectActivity.class);
                    startActivity(setPrefIntent);
                } else if (id == menu_about) {
                    // Partner builds open AboutActivity2, and all others open SimpleAboutActivity.
                    if (IHUtils.isPartnerBuild(NavDrawerActivity.this))
                        startActivity(new Intent(getBaseContext(), AboutActivity2.class));
                    else
                        startActivity(new Intent(getBaseContext(), SimpleAboutActivity.class));
                } else if (id == menu_dashboard) {
                    // Does nothing when already on the dashboard. Otherwise this activity finishes
                    // before the dashboard starts, so it leaves the back stack.
                    if (!(NavDrawerActivity.this instanceof DashboardActivity)) {
                        NavDrawerActivity.this.finish();
                        Intent dbIntent = new Intent(getBaseContext(), DashboardActivity.class);
                        NavDrawerActivity.this.startActivity(dbIntent);
                    }
                } else if (id == menu_detailedha) {
                    if (!(NavDrawerActivity.this instanceof DetailedHAActivity)) {
                        // Goes through showListView so the configuration lock applies; when
                        // unlocked, this activity finishes before the detailed view opens.
                        showListView();
                    }
                }

                return true;
            }
        });

        // The app name is used for both the open and close descriptions. syncState aligns the
        // indicator with the drawer's current state.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this,
                drawerLayout, toolbar, AppResources.StringRes.app_name, AppResources.StringRes.app_name);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Returning from another screen selects this screen's item again and closes any open
        // drawer.
        if (this.navigationView != null)
            this.navigationView.setCheckedItem((this instanceof DashboardActivity) ? menu_dashboard : menu_detailedha);

        if (this.drawerLayout != null)
            this.drawerLayout.closeDrawers();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // Restoring state can change the checked item, so it is reset to this screen's entry
        // afterwards.
        if (this.navigationView != null)
            this.navigationView.setCheckedItem((this instanceof DashboardActivity) ? menu_dashboard : menu_detailedha);
    }
}
