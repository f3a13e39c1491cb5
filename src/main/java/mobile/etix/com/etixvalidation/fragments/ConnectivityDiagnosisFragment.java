/*
 * Runs a connection check in four stages, WIFI, INTERNET, ETIX_SERVERS and TIMESTAMP, and shows
 * each stage's outcome as an icon. A click resets all four icons to not-available, disposes the
 * previous run's subscription and subscribes to a fresh ConnectionDiagnosisManager. Each stage
 * result is posted to the UI thread, where a reachable stage gets a success icon and an
 * unreachable one marks that stage and every later one as failed. onClick relies on the icon
 * fields set in onActivityCreated, and the current run's subscription is disposed when the
 * fragment is destroyed.
 */
package mobile.etix.com.etixvalidation.fragments;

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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import mobile.etix.com.etixvalidation.R;
import mobile.etix.com.etixvalidation.managers.AuthenticationManager;
import mobile.etix.com.etixvalidation.managers.ValidationManager;
import mobile.etix.com.etixvalidation.managers.diagnostics.ConnectionDiagnosisManager;
import mobile.etix.com.etixvalidation.managers.diagnostics.DiagnosisStage;
import mobile.etix.com.etixvalidation.managers.diagnostics.DiagnosisStageResult;

public class ConnectivityDiagnosisFragment extends Fragment implements View.OnClickListener {

    private ValidationManager validationManager;
    public String username;
    private TextView serialTextView;
    private Button submitButton;
    private Switch inOutButton;
    // The latest run's subscription.
    private Disposable diagnosis;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AuthenticationManager authentication = AuthenticationManager.getInstance();
        username = authentication.username;
        validationManager = authentication.getValidationManager(getActivity());

        return inflater.inflate(R.layout.fragment_diagnosis, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The views are looked up through the activity, not the fragment's own view, so they must
        // be in the activity's hierarchy once the fragment is attached.
        Button diagnoseButton = getActivity().findViewById(R.id.startDiagnosisButton);
        diagnoseButton.setOnClickListener(this);

        wifiImageView = getActivity().findViewById(R.id.wifiImageView);
        internetImageView = getActivity().findViewById(R.id.internetImageView);
        etixImageView = getActivity().findViewById(R.id.etixImageView);
        apiImageView = getActivity().findViewById(R.id.apiImageView);

        // Tints the whole activity window, not just this fragment's layout.
        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));
    }

    // Button Handling
    private ImageView wifiImageView, internetImageView, etixImageView, apiImageView;
    @Override
    public void onClick(View v) {
        // Clearing first means a stage with no result yet shows as not available rather than as
        // the previous run's outcome.
        resetLabels();

        final Activity activity = this.getActivity();
        // A new diagnoser is made on each click; the earlier run's late results are dropped.
        if (diagnosis != null) {
            diagnosis.dispose();
        }
        ConnectionDiagnosisManager diagnoser = new ConnectionDiagnosisManager(this.getActivity());
        diagnoser.diagnose().subscribe(new Observer<DiagnosisStageResult>() {
            private Disposable run;

            @Override
            public void onSubscribe(Disposable d) {
                // Two handles to one disposable: run stays tied to this observer, while diagnosis
                // is overwritten by the next click, which is how the check below recognises a
                // superseded run.
                run = d;
                diagnosis = d;
            }

            @Override
            public void onNext(final DiagnosisStageResult diagnosisStageResult) {

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A result posted before its run was disposed can still reach the UI
                        // thread afterwards; returning here keeps it from drawing over the newer
                        // run's icons.
                        if (run.isDisposed()) {
                            return;
                        }
                        int targetImageViewId = -1;
                        switch (diagnosisStageResult.stage()) {
                            case WIFI:
                                targetImageViewId = R.id.wifiImageView;
                                break;
                            case INTERNET:
                                targetImageViewId = R.id.internetImageView;
                                break;
                            case ETIX_SERVERS:
                                targetImageViewId = R.id.etixImageView;
                                break;
                            case TIMESTAMP:
                                targetImageViewId = R.id.apiImageView;
                                break;
                            default:
                                break;
                        }

                        ImageView targetView = activity.findViewById(targetImageViewId);

                        // Failure goes through markAsFailFrom rather than targetView, so the
                        // stages after the failing one are marked as well.
                        if (diagnosisStageResult.isReachable()) targetView.setImageResource(R.drawable.connection_success);
                        else markAsFailFrom(diagnosisStageResult.stage());
                    }
                });
            }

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
        // Disposing stops a run still in progress, so its results no longer reach this fragment's
        // views.
        if (diagnosis != null) {
            diagnosis.dispose();
        }
    }

    private void resetLabels() {
        wifiImageView.setImageResource(R.drawable.connection_na);
        internetImageView.setImageResource(R.drawable.connection_na);
        etixImageView.setImageResource(R.drawable.connection_na);
        apiImageView.setImageResource(R.drawable.connection_na);
    }

    private void markAsFailFrom(DiagnosisStage stage) {
        // No case breaks, so control falls through: a failure at WIFI marks all four icons, at
        // ETIX_SERVERS only the last two, and at TIMESTAMP just the API icon.
        switch (stage) {
            case WIFI: wifiImageView.setImageResource(R.drawable.connection_fail);
            case INTERNET: internetImageView.setImageResource(R.drawable.connection_fail);
            case ETIX_SERVERS: etixImageView.setImageResource(R.drawable.connection_fail);
            case TIMESTAMP: apiImageView.setImageResource(R.drawable.connection_fail);
            default: break;
        }
    }
}
