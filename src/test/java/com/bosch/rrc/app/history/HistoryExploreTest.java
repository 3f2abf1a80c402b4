package com.bosch.rrc.app.history;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.bosch.rrc.app.AppDriver;
import com.bosch.rrc.app.main.Login;
import com.bosch.tt.bosch.control.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HistoryExploreTest {
    AppDriver app = new AppDriver();

    static String series(XYPlot plot) {
        StringBuilder b = new StringBuilder("title=" + plot.getTitleWidget().getText() + " range=" + plot.getRangeLabelWidget().getText() + "\n");
        for (XYSeries s : plot.getSeriesSet()) {
            b.append("  [").append(s.getTitle()).append("] n=").append(s.size()).append(":");
            for (int i = 0; i < Math.min(s.size(), 14); i++) b.append(" ").append(s.getY(i));
            if (s.size() > 300) b.append(" ... d59=").append(s.getY(59)).append(" d364=").append(s.getY(364));
            b.append("\n");
        }
        return b.toString();
    }

    static View text(View v, String t) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(t)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View r = text(((ViewGroup) v).getChildAt(i), t);
                if (r != null) return r;
            }
        }
        return null;
    }

    @Test
    public void demo() throws Exception {
        try {
            Login login = app.open(Login.class);
            login.findViewById(R.id.demo_login_button).performClick();
            app.idle();
            HistoryFragment f = new HistoryFragment();
            AppCompatActivity host = app.open(AppCompatActivity.class);
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
            app.idle(1000);
            f.startRefreshing();
            app.idle(3000);
            XYPlot plot = host.findViewById(R.id.xyplot);
            System.out.println("MONTHLY " + series(plot));
            host.findViewById(R.id.cumulativeRadio).performClick();
            app.idle();
            System.out.println("CUMUL " + series(plot));
            host.findViewById(R.id.select_period_preference).performClick();
            app.idle();
            System.out.println(AppDriver.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "2024").performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle();
            System.out.println("CUMUL2 " + series(plot));
            host.findViewById(R.id.show_as_preference).performClick();
            app.idle();
            System.out.println(AppDriver.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
            android.widget.ListView lv = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
            lv.performItemClick(lv.getChildAt(2), 2, 2);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            app.idle();
            System.out.println(AppDriver.dump(host.getWindow().getDecorView()));
            System.out.println("M3 " + series(plot));
            host.findViewById(R.id.history_actual_gas_price).performClick();
            app.idle();
            System.out.println(AppDriver.dump(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        } finally {
            app.stop();
        }
    }
}
