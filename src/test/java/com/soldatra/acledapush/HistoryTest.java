/*
 * Writes pushes straight into DatabaseHelper, then checks what the dashboard's history list shows.
 * Only the opened user's pushes appear, grouped by day with the newest day first, each status
 * shown as a word. The last row of each day hides its connecting line. Logging out needs a
 * confirmation before the dashboard finishes and the login screen opens. The rows helper binds
 * every adapter position into its own holder, so the list can be compared as text without laying
 * out the RecyclerView.
 */
package com.soldatra.acledapush;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.soldatra.acledapush.db.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest extends AppTest {

    /** Each row of the history list as the adapter binds it: a day, or type, status and IP. */
    private List<String> rows(RecyclerView rv) {
        RecyclerView.Adapter adapter = rv.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each position gets a fresh holder under a throwaway FrameLayout parent. Day headers
            // bind to a plain TextView, which is how the two row kinds are told apart below.
            RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(context), adapter.getItemViewType(i));
            adapter.onBindViewHolder(holder, i);
            View v = holder.itemView;
            rows.add(v instanceof TextView ? ((TextView) v).getText().toString()
                    : text(v, R.id.tvType) + " " + text(v, R.id.tvStatus) + " " + text(v, R.id.tvIp)
                    + (v.findViewById(R.id.llLine).getVisibility() == View.GONE ? " last" : ""));
        }
        return rows;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    @Test
    public void historyGroupsPushesByDayNewestFirstThenLogsOut() {
        // The current time in the same pattern as the stored dates, so the fourth push falls under
        // Today.
        String now = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date());
        DatabaseHelper db = new DatabaseHelper(context);
        db.addPush("DEMO01", "Phnom Penh", "10.0.0.1", "60Seconds", "30/11/2026 09:00:00", "Login", "m", "1", context);
        db.addPush("DEMO01", "Phnom Penh", "10.0.0.2", "60Seconds", "02/12/2026 09:00:00", "Transaction", "m", "2", context);
        db.addPush("DEMO01", "Phnom Penh", "10.0.0.3", "60Seconds", "02/12/2026 18:00:00", "Login", "m", "3", context);
        db.addPush("DEMO01", "Siem Reap", "10.0.0.4", "60Seconds", now, "Login", "m", "4", context);
        // Belongs to DEMO02, so it must not show in DEMO01's list.
        db.addPush("DEMO02", "Siem Reap", "10.0.0.5", "60Seconds", now, "Login", "m", "5", context);
        // txid 2 gets status 3 and txid 3 gets status 4, expected to show as Approved and Denied.
        // Pushes 1 and 4 keep the waiting status and are expected to show as Expired.
        db.updatePushDetails("2", "3", context);
        db.updatePushDetails("3", "4", context);

        NewDashboardActivity dashboard = Robolectric.buildActivity(NewDashboardActivity.class,
                new Intent(context, NewDashboardActivity.class).putExtra("userId", "DEMO01")).setup().get();
        assertEquals("Authentication History", text(dashboard.getWindow().getDecorView(), R.id.tvTitle));
        assertEquals("DEMO01", text(dashboard.getWindow().getDecorView(), R.id.tvUSerId));
        // Today comes first, then 02 Dec before 30 Nov. Within 02 Dec the 18:00 push comes before
        // the 09:00 one, and each day's final row carries last.
        assertEquals(List.of("Today", "Login Expired 10.0.0.4 last",
                        "02 Dec 2026", "Login Denied 10.0.0.3", "Transaction Approved 10.0.0.2 last",
                        "30 Nov 2026", "Login Expired 10.0.0.1 last"),
                rows(dashboard.findViewById(R.id.rv)));

        // The first logout is declined with llNo and must leave the dashboard running. The second
        // is confirmed with llYes, which must finish the dashboard and start NewLoginActivity.
        click(dashboard, R.id.ivLogout);
        clickDialog(R.id.llNo);
        assertEquals(false, dashboard.isFinishing());
        click(dashboard, R.id.ivLogout);
        clickDialog(R.id.llYes);
        assertEquals(true, dashboard.isFinishing());
        next(dashboard, NewLoginActivity.class);
    }
}
