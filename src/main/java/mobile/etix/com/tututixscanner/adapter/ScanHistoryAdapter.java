/*
 * Binds a list of History records to the rows of a ListView, one row per record in list order.
 * Each row shows the ticket's serial, the record's timestamp, a reason text looked up from the
 * record's validation code, and an icon chosen from its Valid state. The adapter keeps the list it
 * was given and reads it on every getCount and getView call, so the owner decides its contents and
 * order.
 */
package mobile.etix.com.tututixscanner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import mobile.etix.com.tututixscanner.R;
import mobile.etix.com.tututixscanner.managers.validation.result.ValidationCode;
import mobile.etix.com.tututixscanner.models.History;

public class ScanHistoryAdapter extends BaseAdapter {
    Context context;
    List<History> data;
    /**
     * Static, so each new adapter replaces the inflater that every adapter instance uses.
     */
    private static LayoutInflater inflater = null;
    public ScanHistoryAdapter(Context context, List<History> data ) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids only stay stable while the list order is
        // unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView,
                        ViewGroup parent) {
        View vi = convertView;
        // A recycled row is reused as it is, so every text and image below is set again for each
        // record. Otherwise values from the earlier record would remain.
        if (convertView == null)
            vi = inflater.inflate(R.layout.scan_history_row, null);


        History history = data.get(position);
        String serial = history.getValidation().getTicket().getSerial();
        Date timestamp = history.timestamp;

        TextView serialTextView = vi.findViewById(R.id.serialTextView);
        TextView timestampTextView = vi.findViewById(R.id.timestampTextView);
        TextView reasonTextView = vi.findViewById(R.id.reasonTextView);

        ImageView validImageView = vi.findViewById(R.id.validImageView);

        // hh gives a twelve-hour value from 01 to 12, and the trailing a adds the AM/PM marker.
        String pattern = "MM/dd/yyyy hh:mm:ss a";

        String dateValue = new SimpleDateFormat(pattern).format(timestamp);

        serialTextView.setText("Serial: " + serial);
        timestampTextView.setText(dateValue);

        ValidationCode code = ValidationCode.fromString(history.validationCode);

        // When fromString returns null for an unknown code, the reason is left blank.
        reasonTextView.setText(code != null ? code.getLongMessage(context) : "");

        int resource = 0;

        // A fully valid scan clears the reason even if a code was set above. LocalValid keeps its
        // reason beside the logged icon.
        if (history.getValid() == History.Valid.Valid) {
            resource = R.drawable.history_valid;
            reasonTextView.setText("");
        } else if (history.getValid() == History.Valid.LocalValid) {
            resource = R.drawable.history_logged;
        } else if (history.getValid() == History.Valid.Invalid || history.getValid() == History.Valid.LocalInvalid) {
            resource = R.drawable.history_invalid;
        }

        // Any other Valid state, or a null one, keeps resource at 0.
        validImageView.setImageResource(resource);

        return vi;
    }

}
