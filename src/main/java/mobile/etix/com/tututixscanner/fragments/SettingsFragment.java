/*
 * Builds the settings screen. It shows the signed-in username and the app release, stores two
 * toggles in the GeneralPreferences file, opens the knowledge base, flushes buffered scans, and
 * finishes the activity on logout. Each toggle is written when clicked and read back during setup,
 * and both default to true. The flush button shows the buffered history count and is enabled only
 * when that count is above zero. During a forced flush it stays disabled and its label is
 * refreshed after each flushed record until the stream ends. getBufferedCount reads the stored
 * user at every call, so each refresh shows the current count.
 */
package mobile.etix.com.tututixscanner.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.activities.KnowledgeBaseActivity;
import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.managers.ValidationManager;
import mobile.etix.com.tututixscanner.managers.validation.background.BackgroundValidator;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.User;

public class SettingsFragment extends Fragment {

    private Button logoutButton;
    private TextView usernameTextView;
    private Switch inOutSwitch;
    private Switch httpSwitch;
    private TextView releaseNumberTextView;
    private Button knowledgeBaseButton;
    private Button flushButton;

    private ValidationManager validationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        return inflater.inflate(R.layout.activity_settings, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));

        // Find view by id

        usernameTextView = getView().findViewById(R.id.usernameTextView);
        inOutSwitch = getView().findViewById(R.id.inOutToggle);
        httpSwitch = getView().findViewById(R.id.httpToggle);
        releaseNumberTextView = getView().findViewById(R.id.releaseNumberTextView);
        knowledgeBaseButton = getView().findViewById(R.id.knowledgeBaseButton);
        flushButton = getView().findViewById(R.id.flushButton);

        // MULTIPLY blends this colour into the thumb and track drawables of both switches.
        int selectedColor = getResources().getColor(R.color.background_login_blue);

        inOutSwitch.getThumbDrawable().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        inOutSwitch.getTrackDrawable().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);

        httpSwitch.getThumbDrawable().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);
        httpSwitch.getTrackDrawable().setColorFilter(selectedColor, PorterDuff.Mode.MULTIPLY);

        // Configure
        String username = AuthenticationManager.getInstance().username;

        usernameTextView.setText("Username: " + username);

        this.validationManager = AuthenticationManager.getInstance().getValidationManager(getActivity());

        // Listeners

        inOutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same file and key are read back further down, when the preferences are
                // restored. Any other reader must use these exact names.
                SharedPreferences prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferenceEditor = prefs.edit();

                preferenceEditor.putBoolean("inOutMode", inOutSwitch.isChecked());

                // commit writes synchronously before returning.
                preferenceEditor.commit();
            }
        });

        httpSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor preferenceEditor = prefs.edit();

                preferenceEditor.putBoolean("httpMode", httpSwitch.isChecked());

                preferenceEditor.commit();
            }
        });

        knowledgeBaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KnowledgeBaseActivity.class);

                startActivity(intent);
            }
        });

        // The label and the enabled state both come from the buffered count. For example, 3
        // buffered scans give "FLUSH (3)" and an enabled button, while 0 gives "FLUSH (0)" and a
        // disabled one.
        setFlushLabelWithBufferedCount(getBufferedCount());

        flushButton.setEnabled(getBufferedCount() > 0);

        final SettingsFragment myself = this;

        flushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled at once, so a second click cannot start another flush while this one is
                // running.
                myself.flushButton.setEnabled(false);
                // Kept for the callbacks, which may come after the fragment has left its activity.
                final Activity activity = getActivity();

                // Each History.Id emitted by the flush stream stands for one flushed record.
                myself.validationManager
                .startFlush(true, BackgroundValidator.BVContext.FORCED)
                .subscribe(new Observer<History.Id>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(History.Id historyId) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the label changes per record. The button stays disabled
                                // until the stream ends with an error or completes.
                                myself.setFlushLabelWithBufferedCount(myself.getBufferedCount());
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myself.setFlushLabelWithBufferedCount(myself.getBufferedCount());
                                // After an error, the button comes back only if scans are still
                                // buffered, which allows another attempt.
                                myself.flushButton.setEnabled(myself.getBufferedCount() > 0);
                            }
                        });
                    }

                    @Override
                    public void onComplete() {

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                myself.setFlushLabelWithBufferedCount(myself.getBufferedCount());
                                myself.flushButton.setEnabled(myself.getBufferedCount() > 0);
                            }
                        });
                    }
                });
            }
        });

        // Restore preferences

        SharedPreferences prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);


        // setChecked does not fire the click listeners above, so restoring the switch writes
        // nothing back.
        boolean isInOutEnabled = prefs.getBoolean("inOutMode", true);
        inOutSwitch.setChecked(isInOutEnabled);


        final boolean isHTTPEnabled = prefs.getBoolean("httpMode", true);
        httpSwitch.setChecked(isHTTPEnabled);

        // Get release number

        try {
            Activity navigationActivity = this.getActivity();
            PackageInfo pInfo = navigationActivity.getPackageManager().getPackageInfo(navigationActivity.getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            // Shows the version name followed by the version code in brackets.
            releaseNumberTextView.setText("Release Number: " + versionName + " (" + versionCode + ")");
        } catch (PackageManager.NameNotFoundException e) {
            // Without package info the label stays unset, and the rest of the setup still runs.
            e.printStackTrace();
        }

        // Logout Button

        final Activity navigationActivity = this.getActivity();
        logoutButton = getView().findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logout only finishes the hosting activity; nothing here clears the stored
                // username.
                navigationActivity.finish();
            }
        });
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The section is created with the main screen: scans buffered since then are counted when
        // it is shown again.
        if (!hidden) {
            // getBufferedCount is called twice, and each call reads the stored user again.
            setFlushLabelWithBufferedCount(getBufferedCount());
            flushButton.setEnabled(getBufferedCount() > 0);
        }
    }

    private void setFlushLabelWithBufferedCount(int count) {

        String flushButtonLabel = "FLUSH (" + count + ")";

        flushButton.setText(flushButtonLabel);
    }

    private int getBufferedCount() {

        User user = User.getUser(AuthenticationManager.getInstance().username);

        // The count is the size of the user's buffered history.
        return user.getBufferedHistory().size();
    }
}
