/*
 * Turns a list of date groups into one flat RecyclerView list, where each group gives one header
 * row followed by one row per record. getItemCount, getItemViewType and onBindViewHolder each walk
 * the groups from the start to map a flat position to a header or a record, so all three must keep
 * the same header-then-records layout. Headers show "Today" or a reformatted date. Record rows
 * show the action, a status label, the IP, a reformatted time and the location, and hide their
 * divider when flagged as last.
 */
package com.soldatra.acledapush.adapter;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.soldatra.acledapush.R;
import com.soldatra.acledapush.model.DateGroup;
import com.soldatra.acledapush.model.Push;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DateGroupAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Held by reference, not copied, so changes the caller makes must be followed by a notify call
     * on this adapter.
     */
    private List<DateGroup> dateGroups;
    private static final int VIEW_TYPE_DATE = 0;
    private static final int VIEW_TYPE_RECORD = 1;
    private static String STATUS_EXPIRED = "1";
    /**
     * Compared case-insensitively with a push's status in RecordViewHolder.bind: "3" is shown as
     * Approved, "4" as Denied.
     */
    private static String STATUS_APPROVED = "3";
    private static String STATUS_DENY = "4";

    public DateGroupAdapter(List<DateGroup> dateGroups) {
        this.dateGroups = dateGroups;
    }

    @Override
    public int getItemCount() {
        // Each group counts as one header plus its records, so groups with 2 and 0 records give
        // (1+2)+(1+0) = 4 rows.
        int count = 0;
        for (DateGroup group : dateGroups) {
            count += 1 + group.getRecords().size();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        // With groups of 2 and 1 records, position 0 is a header, 1 and 2 are records, 3 is a
        // header and 4 is a record. For position 3, the first group moves itemCount to 3, and 3 <
        // 3 fails, so the second group's check 3 == 3 returns a header.
        int itemCount = 0;
        for (DateGroup group : dateGroups) {
            if (position == itemCount) {
                return VIEW_TYPE_DATE;
            }
            itemCount += 1 + group.getRecords().size();
            if (position < itemCount) {
                return VIEW_TYPE_RECORD;
            }
        }
        // Positions past the last group fall through as record rows.
        return VIEW_TYPE_RECORD;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Walks the groups exactly as getItemViewType does, so each cast below matches the holder
        // onCreateViewHolder built for that position. If the two walks differ, the cast throws
        // ClassCastException.
        int itemCount = 0;
        for (int i = 0; i < dateGroups.size(); i++) {
            DateGroup group = dateGroups.get(i);
            if (position == itemCount) {
                ((DateViewHolder) holder).bind(group.getDate());
                return;
            }
            // Steps past the header before the group's records are counted.
            itemCount++;
            for (Push record : group.getRecords()) {
                if (position == itemCount) {
                    ((RecordViewHolder) holder).bind(record);
                    return;
                }
                itemCount++;
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any view type other than the header type gets the record layout.
        if (viewType == VIEW_TYPE_DATE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_item_date, parent, false);
            return new DateViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.aa_item_record, parent, false);
            return new RecordViewHolder(view);
        }
    }

    public static class DateViewHolder extends RecyclerView.ViewHolder {
        public TextView dateTextView;

        public DateViewHolder(View view) {
            super(view);
            dateTextView = view.findViewById(R.id.dateTextView);
        }

        public void bind(String date) {
            // The group's date string must be in dd/MM/yyyy form to match today's formatted date
            // and show "Today".
            Date currentTime = new Date();
            SimpleDateFormat df = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            String formattedDate = df.format(currentTime);
            if(formattedDate.equals(date)){
                dateTextView.setText("Today");
            }else{
                df  = new SimpleDateFormat("dd/MM/yyyy");
                SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
                try {
                    // Rewrites the date as day, short month name and year. If parsing fails, the
                    // date is shown as it is.
                    String time = outputFormat.format(df.parse(date + ""));
                    dateTextView.setText(time + "");
                }catch(ParseException e){
                    e.printStackTrace();
                    dateTextView.setText(date + "");
                }
            }
        }
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {
        public TextView tvType;
        public TextView tvIp;
        public TextView tvStatus;
        public TextView tvDate;
        public TextView tvLocation;
        public LinearLayout llLine;

        public RecordViewHolder(View view) {
            super(view);
            tvType = view.findViewById(R.id.tvType);
            tvStatus = view.findViewById(R.id.tvStatus);
            tvIp = view.findViewById(R.id.tvIp);
            tvDate = view.findViewById(R.id.tvDate);
            tvLocation = view.findViewById(R.id.tvLocation);
            llLine = view.findViewById(R.id.llLine);
        }

        @SuppressLint("SetTextI18n")
        public void bind(Push record) {
            tvType.setText(record.getAction());
            // Any status other than "3" or "4" shows Expired. The status must not be null, because
            // equalsIgnoreCase is called on it.
            String status= "Expired";
            if (record.getPushtxstatus().equalsIgnoreCase(STATUS_APPROVED)){
                status="Approved";
            } else if (record.getPushtxstatus().equalsIgnoreCase(STATUS_DENY)) {
                status="Denied";
            }else {
                status="Expired";
            }
            tvStatus.setText(status);

            tvIp.setText(record.getIp());

           // Expects dd/MM/yyyy HH:mm:ss and rewrites it as short month, day, year and time. If
           // parsing fails, the raw text is shown.
           SimpleDateFormat df  = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
           SimpleDateFormat outputFormat = new SimpleDateFormat("MMM dd, yyyy HH:mm:ss");
           try {
               String time = outputFormat.format(df.parse(record.getDate() + ""));
               tvDate.setText(time + "");
           }catch(ParseException e){
               e.printStackTrace();
               tvDate.setText(record.getDate()+"");
           }
            tvLocation.setText(record.getLocation());
            // Both branches set the visibility, because a recycled holder would otherwise keep the
            // previous record's divider state.
            if(record.getIsLastRecord()){
                llLine.setVisibility(View.GONE);
            }else{
                llLine.setVisibility(View.VISIBLE);
            }
        }

    }
}
