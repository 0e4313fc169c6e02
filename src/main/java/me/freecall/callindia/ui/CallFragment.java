/*
 * Shows the current user's call history in a ListView and keeps it in step with the call list
 * store. refresh() reads the rows for the user id from CallCore into the shared records list, and
 * the inner adapter draws that same list. Taps pass the row's number, country code and country
 * name to the listener. Long presses delete through CallListDao and then reload.
 */
package me.freecall.callindia.ui;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.freecall.callindia.CallIndiaApplication;
import me.freecall.callindia.calllist.CallListDao;
import me.freecall.callindia.calllist.CallRecord;
import me.freecall.callindia.core.CallCore;
import me.freecall.callindia.util.TimeUtils;

import net.whatscall.shadowcall.R;

/**
 * The call tab: the current user's call history, newest first. Tapping a row calls the number
 * again through the listener; a long press deletes that number's rows.
 */
public class CallFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Receives the tapped record's number, country code and country name so the host can place the
     * call again.
     */
    public interface CallFragmentListener {
        void onCallNumber(String number, String ccode, String cname);
    }

    /**
     * May stay null, and then taps on rows do nothing.
     */
    protected CallFragmentListener listener;
    /**
     * The one list that both refresh() and the adapter use. It is cleared and refilled in place,
     * so the adapter never needs a new list.
     */
    protected final List<CallRecord> records = new ArrayList<CallRecord>();
    protected RecordAdapter adapter;

    public void setListener(CallFragmentListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_call, container, false);
        ListView listView = (ListView) root.findViewById(R.id.call_list);
        listView.setEmptyView(root.findViewById(R.id.call_empty));
        adapter = new RecordAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);
        // Runs after the adapter is set, so the first load also notifies the list view.
        refresh();
        return root;
    }

    /** Reloads the history of the current user (none without a user id). */
    public void refresh() {
        // A null result from the query leaves records empty, so the empty view shows.
        List<CallRecord> list = CallListDao.getInstance(CallIndiaApplication.getContext())
                .queryByUid(CallCore.getInstance().getUserId());
        records.clear();
        if (list != null) {
            records.addAll(list);
        }
        // The adapter is null until onCreateView runs, so an earlier refresh() fills records but
        // has no view to notify.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position indexes records directly, since the list has no header rows and getItemId
        // returns the position.
        CallRecord record = records.get(position);
        if (listener != null) {
            listener.onCallNumber(record.oppNumber, record.countryCode, record.countryName);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        CallRecord record = records.get(position);
        // Deletes every stored row with this number and country code, not just the pressed one,
        // and refresh() then reloads the rest.
        CallListDao.getInstance(CallIndiaApplication.getContext()).deleteByNumber(record.oppNumber, record.countryCode);
        refresh();
        // Returning true consumes the long press, so no item click follows it.
        return true;
    }

    class RecordAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return records.size();
        }

        @Override
        public Object getItem(int position) {
            return records.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // Reuses a recycled row view when the list offers one and inflates only otherwise.
            if (view == null) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_call_record, parent, false);
            }
            // The country line joins name, " +" and code, so code "44" is shown as "<name> +44".
            CallRecord record = records.get(position);
            ((TextView) view.findViewById(R.id.record_number)).setText(record.oppNumber);
            ((TextView) view.findViewById(R.id.record_country)).setText(record.countryName + " +" + record.countryCode);
            ((TextView) view.findViewById(R.id.record_time)).setText(TimeUtils.formatTimestamp(record.occurTimestamp, parent.getContext()));
            ((TextView) view.findViewById(R.id.record_duration)).setText(TimeUtils.formatDuration(record.callTime, parent.getContext()));
            return view;
        }
    }
}
