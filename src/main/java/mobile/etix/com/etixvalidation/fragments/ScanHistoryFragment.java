/*
 * Shows the signed-in user's locally scanned history, newest first, and keeps the list's rows
 * redrawn while background validation reports results. refreshList walks the user's tickets, each
 * ticket's validation and each validation's history, keeps only the entries scanned on this
 * device, sorts them and hands them to a new ScanHistoryAdapter. The fragment observes background
 * validation between onStart and onStop, and each success redraws the visible rows from the list
 * already built.
 */
package mobile.etix.com.etixvalidation.fragments;

import android.app.Fragment;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import io.realm.RealmList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import mobile.etix.com.etixvalidation.R;
import mobile.etix.com.etixvalidation.adapter.ScanHistoryAdapter;
import mobile.etix.com.etixvalidation.managers.AuthenticationManager;
import mobile.etix.com.etixvalidation.managers.ValidationManager;
import mobile.etix.com.etixvalidation.managers.validation.ValidationListener;
import mobile.etix.com.etixvalidation.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.etixvalidation.models.History;
import mobile.etix.com.etixvalidation.models.Ticket;
import mobile.etix.com.etixvalidation.models.User;
import mobile.etix.com.etixvalidation.models.Validation;

public class ScanHistoryFragment extends Fragment implements ValidationListener<History.Id, ValidationErrorCode> {
    private ListView historyList;
    private ValidationManager validationManager;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_scan_history, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // refreshList uses this field, so it must be set before the call below.
        historyList = getView().findViewById(R.id.historyList);
        refreshList();

        getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));
    }

    public void refreshList() {
        List<History> historyRows = new ArrayList<>();

        User user = User.getUser(AuthenticationManager.getInstance().username);
        RealmList<Ticket> ticketHistory = user.getTickets();
        // Null or empty collections at any level are skipped, so a user with no tickets gets an
        // empty list rather than an error here.
        if (ticketHistory != null && ticketHistory.size() > 0) {
            for (Ticket ticket : ticketHistory) {
                Validation validation = ticket.getValidation();
                if (validation != null) {
                    RealmList<History> tmpHistory = validation.history;
                    if (tmpHistory != null && tmpHistory.size() > 0) {
                        for (History history : tmpHistory) {
                            if (history.scannedLocally) {
                                historyRows.add(history);
                            }
                        }
                    }
                }
            }
        }

        // The parameters are named in reverse, so the result compares the second argument to the
        // first: given an earlier and a later entry, the later one sorts first.
        Collections.sort(historyRows, new Comparator<History>() {
            public int compare(History history2, History history1) {
                return history1.timestamp.compareTo(history2.timestamp);
            }
        });
        ScanHistoryAdapter adapter = new ScanHistoryAdapter(getActivity(), historyRows);
        historyList.setAdapter(adapter);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered on start and removed on stop, so validation callbacks arrive only while the
        // fragment is started.
        validationManager = AuthenticationManager.getInstance().getValidationManager(getActivity());
        validationManager.addBackgroundValidationObserver(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        validationManager.removeBackgroundValidation(this);
    }

    @Override
    public void onSuccess(History.Id s) {
        final ScanHistoryFragment myself = this;
        this.getActivity().runOnUiThread(new Runnable() {
            public void run() {
                // invalidateViews only redraws rows from the adapter's existing list; a new
                // history entry is not added until refreshList runs again.
                myself.historyList.invalidateViews();
            }
        });
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onFail(ValidationErrorCode validationErrorCode) {

    }
}
