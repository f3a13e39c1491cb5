/*
 * Shows the username and release number, saves two mode switches, opens the knowledge base,
 * flushes buffered validation history and logs out by finishing the host activity. The inOutMode
 * and httpMode switches are written to the GeneralPreferences file on each click and read back
 * from it, defaulting to true, each time the view is set up. The flush button shows the size of
 * the user's buffered history and is enabled only while that size is above zero. It refreshes the
 * count as the forced flush reports progress and again when the flush ends.
 */
package mobile.etix.com.etixvalidation.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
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

import mobile.etix.com.etixvalidation.R;
import mobile.etix.com.etixvalidation.activities.KnowledgeBaseActivity;
import mobile.etix.com.etixvalidation.managers.AuthenticationManager;
import mobile.etix.com.etixvalidation.managers.ValidationManager;
import mobile.etix.com.etixvalidation.managers.validation.background.BackgroundValidator;
import mobile.etix.com.etixvalidation.models.History;
import mobile.etix.com.etixvalidation.models.User;

public class SettingsFragment extends Fragment {

    private TextView usernameTextView;
    private Switch inOutSwitch;
    private Switch httpSwitch;
    private TextView releaseNumberTextView;
    private Button logoutButton;
    private Button knowledgeBaseButton;
    private Button flushButton;
    private ValidationManager validationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        return  inflater.inflate(R.layout.activity_settings, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));

        usernameTextView = this.getView().findViewById(R.id.usernameTextView);
        inOutSwitch = this.getView().findViewById(R.id.inOutToggle);
        httpSwitch = this.getView().findViewById(R.id.httpToggle);
        releaseNumberTextView = this.getView().findViewById(R.id.releaseNumberTextView);
        knowledgeBaseButton = this.getView().findViewById(R.id.knowledgeBaseButton);
        flushButton = this.getView().findViewById(R.id.flushButton);

        // The same tint is multiplied into the thumb and track of both switches.
        int switchColor = getResources().getColor(R.color.background_login_blue);

        //Thumb drawable is the selector part
        Drawable thumbDrawable = inOutSwitch.getThumbDrawable();
        thumbDrawable.setColorFilter(switchColor, PorterDuff.Mode.MULTIPLY);
        //Track drawable is the background part
        Drawable trackDrawable = inOutSwitch.getTrackDrawable();
        trackDrawable.setColorFilter(switchColor, PorterDuff.Mode.MULTIPLY);

        thumbDrawable = httpSwitch.getThumbDrawable();
        thumbDrawable.setColorFilter(switchColor, PorterDuff.Mode.MULTIPLY);
        trackDrawable = httpSwitch.getTrackDrawable();
        trackDrawable.setColorFilter(switchColor, PorterDuff.Mode.MULTIPLY);

        final String username = AuthenticationManager.getInstance().username;
        usernameTextView.setText("Username: " + username);

        validationManager = AuthenticationManager.getInstance().getValidationManager(getActivity());

        inOutSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit writes synchronously, so the switch state is saved by the time the click
                // handler returns; the keys match the reads further down.
                SharedPreferences prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("inOutMode", inOutSwitch.isChecked());

                editor.commit();
            }
        });

        httpSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("httpMode", httpSwitch.isChecked());

                editor.commit();
            }
        });

        knowledgeBaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), KnowledgeBaseActivity.class);
                startActivity(intent);
            }
        });

        // The count is read twice, once for the label and once for the enabled state; each call
        // looks up the user's buffered history again.
        setFlushLabelWithBufferedCount(getBufferedCount());
        flushButton.setEnabled(getBufferedCount() > 0);
        final SettingsFragment myself = this;
        flushButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled first so a second tap cannot start another flush while this one runs;
                // only onError and onComplete turn it back on.
                myself.flushButton.setEnabled(false);
                // Kept for the callbacks, which may come after the fragment has left its activity.
                final Activity activity = getActivity();
                // Each emitted History.Id only triggers a fresh count; the id itself is not used.
                myself.validationManager.startFlush(true, BackgroundValidator.BVContext.FORCED).subscribe(new Observer<History.Id>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(History.Id id) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the label changes here; the button stays disabled until the
                                // stream ends.
                                myself.setFlushLabelWithBufferedCount(myself.getBufferedCount());
                            }
                        });
                    }

                    @Override
                    public void onError(Throwable e) {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Whether the flush failed or finished, the button is re-enabled
                                // only if entries are still buffered; a count of 0 leaves it
                                // disabled.
                                myself.setFlushLabelWithBufferedCount(myself.getBufferedCount());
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

        SharedPreferences prefs = getActivity().getSharedPreferences("GeneralPreferences", Context.MODE_PRIVATE);

        // Both switches show on when no value has been saved yet; setChecked does not fire the
        // click listeners, so loading writes nothing back.
        boolean value = prefs.getBoolean("inOutMode", true);
        inOutSwitch.setChecked(value);
        value = prefs.getBoolean("httpMode", true);
        httpSwitch.setChecked(value);


        try {
            Activity activity = getActivity();
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            // Joins the version name with the numeric version code in parentheses; on
            // NameNotFoundException the label keeps its layout text.
            String releaseNumberString = "Release Number: " + version + " (" + verCode + ")";
            releaseNumberTextView.setText(releaseNumberString);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Captured now so the logout click finishes the activity this fragment was set up in.
        final Activity navigationActivity = getActivity();
        logoutButton = this.getView().findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logging out here only finishes the activity; this handler clears no session
                // state.
                navigationActivity.finish();
            }
        });
    }

    private void setFlushLabelWithBufferedCount(int count) {
        // For example, a count of 3 shows FLUSH (3).
        flushButton.setText("FLUSH (" + count + ")");
    }

    private int getBufferedCount() {
        AuthenticationManager am = AuthenticationManager.getInstance();
        // Counts the signed-in user's buffered history entries, looking the user up again on each
        // call.
        return User.getUser(am.username).getBufferedHistory().size();

    }
}
