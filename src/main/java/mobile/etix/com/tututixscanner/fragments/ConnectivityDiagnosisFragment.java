/*
 * Runs a staged connectivity check and paints one status icon per stage: wifi, internet, a server
 * stage and a timestamp stage. A click resets all four icons, disposes any earlier run and
 * subscribes to a new diagnose() stream. Each stage result is applied on the UI thread. A
 * reachable stage shows success, and an unreachable one marks that stage and every later one as
 * failed. The diagnosis field is shared by the click handler, the observer and onDestroy, so only
 * the latest run updates the screen and it is stopped on destroy.
 */
package mobile.etix.com.tututixscanner.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.managers.ValidationManager;
import mobile.etix.com.tututixscanner.managers.diagnostics.ConnectionDiagnosisManager;
import mobile.etix.com.tututixscanner.managers.diagnostics.DiagnosisStage;
import mobile.etix.com.tututixscanner.managers.diagnostics.DiagnosisStageResult;

public class ConnectivityDiagnosisFragment  extends Fragment implements View.OnClickListener {

    public String username;
    private Switch inOutButton;
    private Button submitButton;
    private TextView serialTextView;
    private ImageView apiImageView;
    private ImageView wifiImageView;
    private ImageView etixImageView;
    private ImageView internetImageView;
    private ValidationManager validationManager;
    // The latest run's subscription.
    private Disposable diagnosis;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Both values are read from the authentication singleton each time the view is created.
        this.username = AuthenticationManager.getInstance().username;
        this.validationManager = AuthenticationManager.getInstance().getValidationManager(getActivity());

        return inflater.inflate(R.layout.fragment_diagnosis, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up on the activity, not on the fragment's own view, so these ids
        // must be unique in the activity's layout.
        Button startDiagnosisButton = getActivity().findViewById(R.id.startDiagnosisButton);

        startDiagnosisButton.setOnClickListener(this);

        wifiImageView = getActivity().findViewById(R.id.wifiImageView);
        internetImageView = getActivity().findViewById(R.id.internetImageView);
        etixImageView = getActivity().findViewById(R.id.etixImageView);
        apiImageView = getActivity().findViewById(R.id.apiImageView);

        this.getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));
    }

    @Override
    public void onClick(View v) {

        // The reset must come before the new run. Otherwise a stage that never reports would keep
        // its icon from the previous run.
        this.resetLabels();

        final Activity parentActivity = getActivity();

        // The earlier run's late results are dropped.
        if (diagnosis != null) {
            diagnosis.dispose();
        }

        // Each click builds a new ConnectionDiagnosisManager and a new subscription.
        new ConnectionDiagnosisManager(getActivity()).diagnose().subscribe(new Observer<DiagnosisStageResult>() {
            // This run's own handle, kept apart from the shared field. That way the disposal check
            // below tests this run even after a newer click has replaced diagnosis.
            private Disposable run;

            @Override
            public void onSubscribe(Disposable d) {
                run = d;
                // Published so that the next click or onDestroy can dispose this run.
                diagnosis = d;
            }

            @Override
            public void onNext(final DiagnosisStageResult diagnosisStageResult) {
                // Switches to the UI thread before any view is touched, using the activity
                // captured at click time.
                parentActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result queued before disposal still reaches this point, and this check
                        // drops it.
                        if (run.isDisposed()) {
                            return;
                        }

                        // The value stays -1 only if the stage matches none of the four cases.
                        int resultViewId = -1;

                        switch (diagnosisStageResult.stage()) {
                            case WIFI:
                                resultViewId = R.id.wifiImageView;
                                break;
                            case INTERNET:
                                resultViewId = R.id.internetImageView;
                                break;
                            case ETIX_SERVERS:
                                resultViewId = R.id.etixImageView;
                                break;
                            case TIMESTAMP:
                                resultViewId = R.id.apiImageView;
                                break;
                        }

                        // Each case maps to an id that a field above also holds, looked up again
                        // through the activity.
                        ImageView resultImageView = parentActivity.findViewById(resultViewId);

                        if (diagnosisStageResult.isReachable()) {
                            resultImageView.setImageResource(R.drawable.connection_success);
                        } else {
                            // Example: an unreachable INTERNET result marks the internet, server
                            // and timestamp icons as failed, while the wifi icon keeps the success
                            // image from the earlier WIFI result.
                            markAsFailFrom(diagnosisStageResult.stage());
                        }
                    }
                });
            }

            // An error ends the stream with the icons left as the last result set them.
            @Override
            public void onError(Throwable e) {

            }

            @Override
            public void onComplete() {

            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the latest run so that no later result reaches this fragment's views.
        if (diagnosis != null) {
            diagnosis.dispose();
        }
    }

    private void resetLabels() {

        // connection_na marks a stage that has no result yet.
        wifiImageView.setImageResource(R.drawable.connection_na);
        internetImageView.setImageResource(R.drawable.connection_na);
        etixImageView.setImageResource(R.drawable.connection_na);
        apiImageView.setImageResource(R.drawable.connection_na);
    }

    // Marks the failed stage and every later stage as failed (cases fall through)
    private void markAsFailFrom(DiagnosisStage stage) {

        switch (stage) {
            case WIFI:
                wifiImageView.setImageResource(R.drawable.connection_fail);
            case INTERNET:
                internetImageView.setImageResource(R.drawable.connection_fail);
            case ETIX_SERVERS:
                etixImageView.setImageResource(R.drawable.connection_fail);
            case TIMESTAMP:
                apiImageView.setImageResource(R.drawable.connection_fail);
        }
    }
}
