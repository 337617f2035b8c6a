/*
 * Lists the signed-in user's stored pushes grouped by day, newest day first, and offers logout.
 * onCreateView wires the views and the DatabaseHelper. On every resume, onResume reloads the
 * pushes for NewDashboardActivity.userId and buckets them by the day key from getDayKey. It also
 * marks the last push of each run of same-day entries, sorts the groups and hands them to a new
 * DateGroupAdapter. logout asks for confirmation with NewCustomDialogLogout before opening
 * NewLoginActivity and finishing the host activity.
 */
package com.soldatra.acledapush.fragments;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.soldatra.acledapush.NewDashboardActivity;
import com.soldatra.acledapush.NewLoginActivity;
import com.soldatra.acledapush.R;
import com.soldatra.acledapush.adapter.DateGroupAdapter;
import com.soldatra.acledapush.db.DatabaseHelper;
import com.soldatra.acledapush.dialogs.NewCustomDialogLogout;
import com.soldatra.acledapush.model.DateGroup;
import com.soldatra.acledapush.model.Push;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@SuppressLint("ValidFragment")
public class HistoryFragment extends Fragment {

    private RecyclerView rv;
    private DateGroupAdapter adapter;
    private DatabaseHelper db;
    private ImageView ivLogout;
    private TextView tvUserId;
    /**
     * The map, the group list and the push list are all replaced on each onResume, so they hold
     * only the latest load.
     */
    private Map<String, List<Push>> groupedData = new HashMap<>();
    private List<DateGroup> dateGroups = new ArrayList<>();
    private List<Push> pushList = new ArrayList<>();

    /**
     * Reduces a "dd/MM/yyyy HH:mm:ss" timestamp to its "dd/MM/yyyy" day by parsing and then
     * reformatting. A string that does not parse yields "", so all such pushes share one group.
     * This includes the text "null" that the concatenation produces from a null date.
     */
    private String getDayKey(String dateString) {
        String dayKey = "";
        SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd/MM/yyyy");

        try {
            Date date = inputFormat.parse(dateString + "");
            dayKey = outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return dayKey;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.aa_fragment_history, container, false);
        db = new DatabaseHelper(getActivity());
        rv = view.findViewById(R.id.rv);
        ivLogout = view.findViewById(R.id.ivLogout);
        tvUserId = view.findViewById(R.id.tvUSerId);
        tvUserId.setText("" + NewDashboardActivity.userId);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        ivLogout.setOnClickListener(v -> {
            logout();
        });
        return view;
    }

    private void logout() {
        // The dialog sits in a one-element array because the anonymous listener needs it to
        // dismiss, and a local variable must be effectively final before an inner class can
        // capture it.
        NewCustomDialogLogout dialog[] = new NewCustomDialogLogout[1];
        dialog[0] = new NewCustomDialogLogout(getActivity(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog[0].dismiss();
                startActivity(new Intent(getActivity(), NewLoginActivity.class));
                getActivity().finish();
            }
        });
        dialog[0].show();
    }

    @Override
    public void onResume() {
        super.onResume();
        dateGroups = new ArrayList<>();
        groupedData = new HashMap<>();
        pushList = db.getpushByuserid(NewDashboardActivity.userId, getActivity());
        try {
            for (int i = 0; i < pushList.size(); i++) {
                Push push = pushList.get(i);
                String dayKey = getDayKey(push.getDate() + "");
                if (!groupedData.containsKey(dayKey)) {
                    groupedData.put(dayKey, new ArrayList<>());
                }
                // isLastRecord compares each push with the next one in pushList order, not within
                // its group, so it marks the end of each run of consecutive same-day entries. For
                // example, pushes on days A, A, B get false, true, true. It matches the true last
                // push of a group only if pushList keeps same-day pushes together.
                boolean isLastRecord = i == pushList.size() - 1 || !getDayKey(pushList.get(i + 1).getDate() + "").equals(dayKey);
                push.setIsLastRecord(isLastRecord);
                groupedData.get(dayKey).add(push);
            }
            // HashMap iteration order is unspecified, so the groups are added in arbitrary order
            // and the sort below sets the display order.
            for (Map.Entry<String, List<Push>> entry : groupedData.entrySet()) {
                dateGroups.add(new DateGroup(entry.getKey(), entry.getValue()));
            }
            // Sort the date groups, newest first
            Collections.sort(dateGroups, new Comparator<DateGroup>() {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());

                @Override
                public int compare(DateGroup o1, DateGroup o2) {
                    try {
                        Date date1 = dateFormat.parse(o1.getDate());
                        Date date2 = dateFormat.parse(o2.getDate());
                        // A group whose key fails to parse, such as "", throws here and compares
                        // as equal to whatever it is compared with.
                        return date2.compareTo(date1);
                    } catch (ParseException e) {
                        e.printStackTrace();
                        return 0;
                    }
                }
            });
        } catch (Exception e) {
        }
        // The adapter is rebuilt on every resume. If the grouping threw partway, it receives
        // whatever groups were built before that point.
        adapter = new DateGroupAdapter(dateGroups);
        rv.setAdapter(adapter);
    }

}
