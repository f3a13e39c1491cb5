/*
 * Binds a list of History records to list rows, showing each record's ticket serial, its time, a
 * reason message and an icon chosen by the record's Valid state. The list is held by reference, so
 * rows show whatever that list holds when they are redrawn. A row view handed back by the list is
 * reused rather than inflated again, and its text and icon are set from the record at that
 * position.
 */
package mobile.etix.com.etixvalidation.adapter;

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

import mobile.etix.com.etixvalidation.R;
import mobile.etix.com.etixvalidation.managers.validation.result.ValidationCode;
import mobile.etix.com.etixvalidation.models.History;

public class ScanHistoryAdapter extends BaseAdapter {

    Context context;
    List<History> data;
    /**
     * Static, so each new adapter replaces the inflater for every instance; the constructor sets
     * it before any getView call can use it.
     */
    private static LayoutInflater inflater = null;

    public ScanHistoryAdapter(Context context, List<History> data) {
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
        // The position doubles as the id, so an id follows the slot and not the record if the list
        // is reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.scan_history_row, null);
        }

        History row = data.get(position);
        String serial = row.getValidation().getTicket().getSerial();
        Date date = row.timestamp;

        TextView serialTextView = convertView.findViewById(R.id.serialTextView);
        TextView timestampTextView = convertView.findViewById(R.id.timestampTextView);
        TextView reasonTextView = convertView.findViewById(R.id.reasonTextView);
        ImageView validImageView = convertView.findViewById(R.id.validImageView);

        // Twelve-hour clock with an AM/PM marker; a new formatter is built for each row drawn.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy hh:mm:ss a");
        String formatedDate = formatter.format(date);


        serialTextView.setText("Serial: " + serial);
        timestampTextView.setText(formatedDate);

        ValidationCode reason = ValidationCode.fromString(row.validationCode);
        reasonTextView.setText(reason != null ? reason.getLongMessage(context) : "");

        // Valid clears the reason set just above, LocalValid keeps it beside the logged icon, and
        // Invalid and LocalInvalid both show the invalid icon; any other state leaves the id at 0.
        int drawable = 0;
        if (row.getValid() == History.Valid.Valid) {
            drawable = R.drawable.history_valid;
            reasonTextView.setText("");
        }
        else if (row.getValid() == History.Valid.LocalValid) {
            drawable = R.drawable.history_logged;
        }
        else if (row.getValid() == History.Valid.Invalid || row.getValid() == History.Valid.LocalInvalid) {
            drawable = R.drawable.history_invalid;
        }
        validImageView.setImageResource(drawable);

        return convertView;
    }
}
