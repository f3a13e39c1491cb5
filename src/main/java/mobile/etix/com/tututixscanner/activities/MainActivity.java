/*
 * Hosts the scanner's sections behind a navigation drawer: laser scan, camera scan, scan history,
 * connectivity diagnosis and settings. onCreate adds all five fragments once into one frame, and
 * selectItem switches between them by showing one and hiding the others. The laser fragment
 * receives the username and first-login flag that LoginActivity passed. Opening and closing the
 * drawer swaps the action bar title between the activity label and the chosen section's name.
 * Camera permission results reach the camera fragment only while it is the chosen section, and
 * Back sends the task to the background.
 */
package mobile.etix.com.tututixscanner.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.google.firebase.analytics.FirebaseAnalytics;

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.fragments.ConnectivityDiagnosisFragment;
import mobile.etix.com.tututixscanner.fragments.ScanHistoryFragment;
import mobile.etix.com.tututixscanner.fragments.SettingsFragment;
import mobile.etix.com.tututixscanner.fragments.scan.CameraScanFragment;
import mobile.etix.com.tututixscanner.fragments.scan.LaserScanFragment;

public class MainActivity extends AppCompatActivity {

    /**
     * Title of the chosen section. setTitle stores it here, and onDrawerClosed puts it back on the
     * action bar.
     */
    private CharSequence mTitle;
    /**
     * Activity label captured in onCreate and shown on the action bar while the drawer is open.
     */
    private CharSequence mDrawerTitle;
    private String[] mNavigationSelectionArray;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;
    private LaserScanFragment mLaserScanFragment;
    private SettingsFragment mSettingsFragment;
    private ConnectivityDiagnosisFragment mConnectivityDiagnosisFragment;
    private ScanHistoryFragment mScanHistoryFragment;
    private CameraScanFragment mCameraScanFragment;
    /**
     * Set once in onCreate from the package manager. Position 1 shows the camera section only when
     * this is true.
     */
    private boolean hasCamera;

    /**
     * Last position passed to selectItem, stored before any check, so it becomes 1 even when the
     * camera alert returns early.
     */
    private int segmentIndex = 0;
    /**
     * Section actually shown last. It is null until selectItem(0) runs in onCreate and stays
     * unchanged when the camera alert returns early.
     */
    private Fragment currentFragment = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Both titles start as the activity label. mTitle changes with each section choice, while
        // mDrawerTitle stays fixed.
        mTitle = mDrawerTitle = getTitle();
        mNavigationSelectionArray = getResources().getStringArray(R.array.navigation_sections_array);
        mDrawerLayout = findViewById(R.id.drawer_layout);
        mDrawerList = findViewById(R.id.left_drawer);

        getWindow().setStatusBarColor(getResources().getColor(R.color.background_login_blue));

        //Fills the drawer with the navigation sections
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item, mNavigationSelectionArray));
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_login_blue)));

        // The toggle drives the home button's drawer icon. Its open and close callbacks swap the
        // titles and call invalidateOptionsMenu so the menu is rebuilt for the new drawer state.
        mDrawerToggle = new ActionBarDrawerToggle(
                this,
                mDrawerLayout,
                R.drawable.ic_drawer,
                R.string.drawer_open,
                R.string.drawer_close) {

            public void onDrawerClosed(View view) {
                actionBar.setTitle(mTitle);
                invalidateOptionsMenu();
            }

            public void onDrawerOpened(View drawerView) {
                actionBar.setTitle(mDrawerTitle);
                invalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        PackageManager pm = getApplicationContext().getPackageManager();

        hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);

        mLaserScanFragment = new LaserScanFragment();
        // These extras come from LoginActivity, and isFirstLogin defaults to false when the intent
        // lacks it.
        mLaserScanFragment.username = getIntent().getStringExtra("username");
        mLaserScanFragment.isFirstLogin = getIntent().getBooleanExtra("isFirstLogin", false);

        mSettingsFragment = new SettingsFragment();
        mConnectivityDiagnosisFragment = new ConnectivityDiagnosisFragment();
        mScanHistoryFragment = new ScanHistoryFragment();
        mCameraScanFragment = new CameraScanFragment();

        // All five fragments are added up front into the same frame. selectItem then shows one and
        // hides the other four. Sections restored from a saved state are dropped for these.
        FragmentTransaction sections = getFragmentManager().beginTransaction();
        for (String tag : new String[]{"laser", "camera", "settings", "diagnosis", "history"}) {
            Fragment restored = getFragmentManager().findFragmentByTag(tag);
            if (restored != null) {
                sections.remove(restored);
            }
        }
        sections
                .add(R.id.content_frame, mLaserScanFragment, "laser")
                .add(R.id.content_frame, mCameraScanFragment, "camera")
                .add(R.id.content_frame, mSettingsFragment, "settings")
                .add(R.id.content_frame, mConnectivityDiagnosisFragment, "diagnosis")
                .add(R.id.content_frame, mScanHistoryFragment, "history")
                .commit();


        // Fragment transactions run in commit order, so this show and hide transaction applies
        // after the five fragments above are added. It opens the laser section.
        selectItem(0);

        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // The event parameters are the saved state bundle, which is null on a fresh launch.
        firebaseAnalytics.logEvent("Launched", savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // The web search action is inflated but hidden, so it does not appear on the action bar.
        MenuItem webSearchItem = menu.findItem(R.id.action_websearch);
        webSearchItem.setVisible(false);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes home button presses, opening or closing the drawer before the switch
        // below is reached.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_websearch:
                Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
                // The query is the current action bar title, which after selectItem is the chosen
                // section's name.
                intent.putExtra(SearchManager.QUERY, getSupportActionBar().getTitle());
                // Verify the intent will resolve to at least one activity
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                } else {
                    Toast.makeText(this, R.string.app_not_available, Toast.LENGTH_LONG).show();
                }
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    /**
     * Shows the section for a drawer position: 0 laser, 1 camera, 2 history, 3 diagnosis, 4
     * settings. Each handled position shows its fragment, hides the other four in one transaction
     * and records it as currentFragment. The camera fragment's isActive flag is set true only for
     * position 1. The check mark, title and drawer close follow the commit.
     */
    public void selectItem(int position) {
        segmentIndex = position;
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();

        if (position == 0) {
            currentFragment = mLaserScanFragment;
            fragmentTransaction.show(mLaserScanFragment);
            fragmentTransaction.hide(mCameraScanFragment);
            // The camera fragment is hidden, not removed, so its isActive flag is cleared here and
            // set again only when position 1 is chosen.
            mCameraScanFragment.isActive = false;
            fragmentTransaction.hide(mScanHistoryFragment);
            fragmentTransaction.hide(mConnectivityDiagnosisFragment);
            fragmentTransaction.hide(mSettingsFragment);
        } else if (position == 1) {
            if (hasCamera) {
                currentFragment = mCameraScanFragment;
                mCameraScanFragment.isActive = true;
                fragmentTransaction.show(mCameraScanFragment);
                fragmentTransaction.hide(mLaserScanFragment);
                fragmentTransaction.hide(mScanHistoryFragment);
                fragmentTransaction.hide(mConnectivityDiagnosisFragment);
                fragmentTransaction.hide(mSettingsFragment);
            } else {
                // Without a camera, an alert with a single Dismiss button is shown in place of the
                // camera section.
                AlertDialog cameraUnavailableAlert = new AlertDialog.Builder(this)
                        .create();
                cameraUnavailableAlert.setTitle("Camera unavailable");
                cameraUnavailableAlert.setButton(AlertDialog.BUTTON_NEUTRAL, "Dismiss", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                cameraUnavailableAlert.show();
                // The shown section, its title and the checked item stay as they were.
                return;
            }
        } else if (position == 2) {
            currentFragment = mScanHistoryFragment;
            mCameraScanFragment.isActive = false;
            fragmentTransaction.show(mScanHistoryFragment);
            // The list is refreshed on every selection, because a hidden fragment stays alive and
            // is not recreated when shown again.
            mScanHistoryFragment.refreshList();
            fragmentTransaction.hide(mLaserScanFragment);
            fragmentTransaction.hide(mCameraScanFragment);
            fragmentTransaction.hide(mConnectivityDiagnosisFragment);
            fragmentTransaction.hide(mSettingsFragment);
        } else if (position == 3) {
            currentFragment = mConnectivityDiagnosisFragment;
            mCameraScanFragment.isActive = false;
            fragmentTransaction.show(mConnectivityDiagnosisFragment);
            fragmentTransaction.hide(mLaserScanFragment);
            fragmentTransaction.hide(mScanHistoryFragment);
            fragmentTransaction.hide(mCameraScanFragment);
            fragmentTransaction.hide(mSettingsFragment);
        } else if (position == 4) {
            currentFragment = mSettingsFragment;
            mCameraScanFragment.isActive = false;
            fragmentTransaction.show(mSettingsFragment);
            fragmentTransaction.hide(mLaserScanFragment);
            fragmentTransaction.hide(mScanHistoryFragment);
            fragmentTransaction.hide(mConnectivityDiagnosisFragment);
            fragmentTransaction.hide(mCameraScanFragment);
        }
        fragmentTransaction.commit();
        // These steps run right after commit, even though the transaction itself is applied
        // asynchronously.
        mDrawerList.setItemChecked(position, true);
        // The title is the drawer entry's text at the same position.
        setTitle(mNavigationSelectionArray[position]);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Overridden so the section title survives drawer toggling, since onDrawerClosed reads
        // mTitle back.
        mTitle = title;
        getSupportActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish this activity. The whole task goes to the background, so the
        // sections and their state remain when the app is reopened.
        this.moveTaskToBack(true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission is checked after the base call, so the forward happens only once camera
        // access is actually held.
        int cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);

        // The hasCamera test keeps the cast valid: without a camera, segmentIndex can be 1 while
        // currentFragment is still the previous section.
        if( segmentIndex == 1 && hasCamera && cameraPermission == PackageManager.PERMISSION_GRANTED) {
            ((CameraScanFragment)currentFragment).onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
