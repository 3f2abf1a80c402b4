/*
 * Replaces the history screen with a single info card showing a caveat text. The inherited load
 * and refresh hooks become no-ops, so nothing is loaded or animated.
 */
package com.bosch.rrc.app.history;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bosch.tt.bosch.control.R;

public class HistoryFragment2 extends HistoryFragment {
  private static final String TAG = HistoryFragment2.class.getSimpleName();
  private TextView caveatText;

  @Override
  public View onCreateView(
      LayoutInflater inflater,
      ViewGroup container,
      Bundle savedInstanceState) {
    // Inflated with no parent; the card itself is returned as the fragment's whole view.
    View insideCard = inflater.inflate(R.layout.info_card, null);
    caveatText = (TextView) insideCard.findViewById(R.id.card_text);
    caveatText.setText(getResources().getString(R.string.historyUnsupportedCaveat));
    return insideCard;
  }

  @Override
  public void resetHistoryLoad() {}

  @Override
  public void startRefreshing() {
    // nop
  }

  @Override
  public void setRefreshing(boolean refreshing) {
    // nop
  }
}
