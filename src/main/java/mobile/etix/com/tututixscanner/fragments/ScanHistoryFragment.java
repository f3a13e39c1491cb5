/*
 * Lists the signed-in user's history records that were scanned on this device, newest first.
 * refreshList walks the user's tickets, each ticket's validation and that validation's history,
 * and keeps the scannedLocally records. It sorts them by timestamp and gives a new
 * ScanHistoryAdapter to the list. Between onStart and onStop the fragment is registered with the
 * ValidationManager as a background validation listener. A success only redraws the visible rows;
 * it does not rebuild the list.
 */
package mobile.etix.com.tututixscanner.fragments;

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
import java.util.Iterator;

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.adapter.ScanHistoryAdapter;
import mobile.etix.com.tututixscanner.managers.AuthenticationManager;
import mobile.etix.com.tututixscanner.managers.ValidationManager;
import mobile.etix.com.tututixscanner.managers.validation.ValidationListener;
import mobile.etix.com.tututixscanner.managers.validation.background.ValidationErrorCode;
import mobile.etix.com.tututixscanner.models.History;
import mobile.etix.com.tututixscanner.models.Ticket;
import mobile.etix.com.tututixscanner.models.User;
import mobile.etix.com.tututixscanner.models.Validation;

/*
    Receives registrations as background validation occurs, successful or not.
 */
public class ScanHistoryFragment extends Fragment implements ValidationListener<History.Id, ValidationErrorCode> {

    private ValidationManager validationManager;
    private ListView historyList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.activity_scan_history, container, false);
    }

    @Override
    public void onActivityCreated (Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        // getView() only returns the layout after onCreateView has run, which is why the lookup
        // happens here.
        historyList = getView().findViewById(R.id.historyList);

        this.refreshList();

        this.getActivity().getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.background_gray)));
    }

    public void refreshList() {

        final ArrayList<History> scannedHistory = new ArrayList<>();

        String username = AuthenticationManager.getInstance().username;

        // The user is looked up by the name held in the authentication singleton.
        User user = User.getUser(username);

        RealmList<Ticket> tickets = user.getTickets();

        // A null or empty ticket list gives an empty adapter rather than an error.
        if (tickets != null && tickets.size() > 0) {

            for (Ticket item : tickets) {

                Validation itemValidation = item.getValidation();

                // Tickets that have no validation, or whose validation has no history, add
                // nothing.
                if (itemValidation != null) {

                    RealmList<History> historyItems = itemValidation.history;

                    if (historyItems != null && historyItems.size() > 0) {

                        for (Iterator<History> iterator = historyItems.iterator(); iterator.hasNext();) {

                            History historyItem = iterator.next();

                            // Records not scanned on this device are left out.
                            if (historyItem.scannedLocally) {
                                scannedHistory.add(historyItem);
                            }

                        }
                    }
                }
            }
        }

        // Newest first, by history timestamp

        Collections.sort(scannedHistory, new Comparator<History>() {
            @Override
            public int compare(History item1, History item2) {

                // The arguments are reversed for descending order. For example, records at 10:05
                // and 09:30 sort with 10:05 first.
                return item2.timestamp.compareTo(item1.timestamp);
            }
        });

        // A new adapter is built on each call, so calling refreshList again rebuilds the rows from
        // storage.
        ScanHistoryAdapter adapter = new ScanHistoryAdapter(getActivity(), scannedHistory);

        historyList.setAdapter(adapter);
    }

    @Override
    public void onStart() {

        super.onStart();

        this.validationManager = AuthenticationManager.getInstance().getValidationManager(getActivity());
        // Registered in onStart and removed in onStop, so callbacks only arrive while the fragment
        // is started.
        validationManager.addBackgroundValidationObserver(this);
    }

    @Override
    public void onStop() {

        super.onStop();

        validationManager.removeBackgroundValidation(this);
    }

    @Override
    public void onSuccess(History.Id id) {

        final ScanHistoryFragment myself = this;

        // The redraw is posted to the UI thread before the list is touched.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // invalidateViews redraws the rows from the current adapter list. A record that is
                // not yet in that list appears only after refreshList runs again.
                myself.historyList.invalidateViews();
            }
        });
    }

    @Override
    public void onFail(ValidationErrorCode failureCode) {
    }

    @Override
    public void onComplete() {}
}
