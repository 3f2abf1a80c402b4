// Stand-in for play-services-oss-licenses' OssLicensesMenuActivity (that library is not served here).
// The app only starts it by Intent (InfoAbout); this plain activity shows a title line in its place.
package com.google.android.gms.oss.licenses;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class OssLicensesMenuActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Open source licenses");
        setContentView(view);
        setTitle("Open source licenses");
    }
}
