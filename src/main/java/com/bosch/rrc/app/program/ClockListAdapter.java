/*
 * Feeds a list view with a day program, where each row is a section header, a heating switch point
 * or a hot-water slot, held as an ItemOfList. getView builds the row that fits the item's kind,
 * fills in its name and time, and wires its buttons to the SwitchPointListener passed in. A tap is
 * therefore handed on as an edit request for the SwitchPoint or ScheduleSlot behind that row. The
 * gateway manager is read on every getView call for the HED flag, the two user switch names and
 * the temperature increment, so each row shows the manager's state at the moment it is drawn.
 */
package com.bosch.rrc.app.program;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.schedule.ScheduleSlot;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.tt.bosch.control.R;

import java.util.List;

public class ClockListAdapter extends ArrayAdapter<ClockListAdapter.ItemOfList> {

    /**
     * Receives every tap on a time or temperature button, through the click listeners set in
     * getView.
     */
    private DayProgramFragment.SwitchPointListener listener;
    private LayoutInflater inflater;
    private RrcGatewayManager owner;

    /**
     * This is the list actually shown: getCount and getView read this field, not the list handed
     * to the superclass.
     */
    private List<ItemOfList> items;

    public ClockListAdapter(RrcGatewayManager manager, Context context, int textViewResourceId, List<ItemOfList> items, DayProgramFragment.SwitchPointListener listener) {
        super(context, textViewResourceId, items);
        inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.owner = manager;
        this.items = items;
    }

    /**
     * Only swaps the list that getCount and getView read; no change notification is sent here.
     */
    public void setItems(List<ItemOfList> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be selected or clicked, while period and hot-water rows can.
        return items.get(position).kind != ItemOfList.KIND_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        int timeSum;
        // HED mode counts as off while the manager has no UI status yet; the flag picks the period
        // layout and decides whether a temperature button is shown.
        boolean isHED = owner.getUiStatus() != null && owner.getUiStatus().isHedEnabled();

        final ItemOfList item = this.items.get(position);

        // No convertView is reused: every call inflates or creates a fresh view, so each holder
        // field is looked up in that new view.
        switch (item.kind) {
            // Headers are plain TextViews built in code and returned at once, so the background,
            // time and listener steps below never see a header.
            case ItemOfList.KIND_HEADER:
                TextView header = new TextView(getContext());
                header.setText(item.title);
                header.setTextAppearance(getContext(), R.style.PreferenceHeader);
                header.setHeight(UiHelper.dpToPx(41));
                header.setGravity(Gravity.LEFT | Gravity.BOTTOM);
                header.setPadding(UiHelper.dpToPx(8), 0, 0, UiHelper.dpToPx(3));
                return header;
            case ItemOfList.KIND_HOT_WATER:
                // Hot-water rows use the non-HED layout, where txt_event_temp becomes the end-time
                // button with the "till" label between start and end.
                convertView = inflater.inflate(R.layout.clock_list_sub_layout, parent, false);
                holder = new ViewHolder();
                holder.mInputStart = convertView.findViewById(R.id.txt_event_temp);
                holder.mSubTitle = convertView.findViewById(R.id.txt_event_name);
                holder.mTime = convertView.findViewById(R.id.txt_event_time);
                ((TextView) convertView.findViewById(R.id.between_text)).setText(R.string.clock_prog_common_till);
                break;
            case ItemOfList.KIND_PERIOD:
                if (!isHED)
                    convertView = inflater.inflate(R.layout.clock_list_sub_layout, parent, false);
                else
                    convertView = inflater.inflate(R.layout.clock_list_sub_layout_hed, parent, false);
                holder = new ViewHolder();
                // In HED mode the row has no temperature button, so mInputStart stays null; the
                // code below reads it only for non-HED periods and hot water.
                if (!isHED) {
                    holder.mInputStart = convertView.findViewById(R.id.txt_event_temp);
                    ((TextView) convertView.findViewById(R.id.between_text)).setText(R.string.HomeTableSwitchpointTo);
                }
                holder.mSubTitle = convertView.findViewById(R.id.txt_event_name);
                holder.mTime = convertView.findViewById(R.id.txt_event_time);
                break;
            default:
                holder = null;
                break;
        }

        // A row gets the white background when another non-header row follows it, and the card
        // background when it is the last row or the last one before a header. Example: header,
        // period, period, header, hot water gives white at position 1 and card at positions 2 and
        // 4.
        if (position != getCount() - 1 && items.get(position + 1).kind != ItemOfList.KIND_HEADER) {
            convertView.setBackgroundResource(R.drawable.white_background);
        } else {
            convertView.setBackgroundResource(R.drawable.card_background);
        }

        // we got the correct item and holder, now show them
        if (item.kind == ItemOfList.KIND_PERIOD) {
            // which name for the period
            switch(item.period.index) {
                // Period indices 0 to 3 use fixed names, and 4 and 5 take the user-defined switch
                // names from the manager; any other index leaves the subtitle as inflated.
                case 0:
                    holder.mSubTitle.setText(R.string.periodNameSleep);
                    break;
                case 1:
                    holder.mSubTitle.setText(R.string.periodNameWakeup);
                    break;
                case 2:
                    holder.mSubTitle.setText(R.string.periodNameDeparture);
                    break;
                case 3:
                    holder.mSubTitle.setText(R.string.periodNameHome);
                    break;
                case 4:
                    holder.mSubTitle.setText(owner.getUserSwitch1());
                    break;
                case 5:
                    holder.mSubTitle.setText(owner.getUserSwitch2());
                    break;
            }

            // Both kinds store time as minutes since midnight; for a hot-water row this is the
            // slot's start.
            timeSum = item.period.minutesOfDay;
        } else {
            holder.mSubTitle.setText(R.string.dhw_hot_water_switch_name);
            timeSum = item.dhwPoint.start;
        }

        // select the textfield so it starts with scrolling as soon as we add a text
        holder.mSubTitle.setSelected(true);

        // Splits minutes into hours and minutes, for example 450 gives 7 and 30.
        int hours = timeSum / 60;
        int min = timeSum % 60;

        holder.mTime.setText(DefaultValues.getDefaultTime().formatTime(hours, min));

        // The default tap on the time opens the switch-point time editor; for hot-water rows
        // item.period is null, and this listener is replaced further down.
        holder.mTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSwitchPointTimeEdit(item.period);
            }
        });

        // for period point we have a special view. For the non HED version there is a temperature button
        if (item.kind == ItemOfList.KIND_PERIOD && !isHED) {
            // Shows the period's temperature with its unit, formatted with the manager's
            // temperature increment; a tap opens the temperature editor for this switch point.
            holder.mInputStart.setText(item.period.temperature.formatWithUnit(owner.getTemperatureIncrement()));
            holder.mInputStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onSwitchPointTemperatureEdit(item.period);
                }
            });

        }
        // and the other one for the DHW item (start and end time switch point have the same view)
        else if (item.kind == ItemOfList.KIND_HOT_WATER) {
            // For hot water the second button shows the slot's end in the same time format, for
            // example 1320 gives 22 hours and 0 minutes.
            int endTime = item.dhwPoint.end;
            hours = endTime / 60;
            min = endTime % 60;
            holder.mInputStart.setText(DefaultValues.getDefaultTime().formatTime(hours, min));

            // set the onclick listeners for the start and end time of the hot water switch point
            holder.mTime.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onHotWaterStartTimeEdit(item.dhwPoint);
                }
            });
            // The start button edits the slot's start and the end button edits its end; both pass
            // the same ScheduleSlot.
            holder.mInputStart.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onHotWaterEndTimeEdit(item.dhwPoint);
                }
            });
        }

        return convertView;
    }

    /**
     * Holds the row's widgets for a single getView pass; mInputStart is the temperature button for
     * periods and the end-time button for hot water.
     */
    private static class ViewHolder {

        Button mInputStart;
        Button mTime;
        TextView mSubTitle;
    }

    /**
     * One row of the list: the constructor used fixes kind, and only the field for that kind is
     * set while the others stay null.
     */
    public static class ItemOfList {

        static final int KIND_PERIOD = 0;
        static final int KIND_HOT_WATER = 1;
        static final int KIND_HEADER = 2;

        public int kind;
        public SwitchPoint period;
        public ScheduleSlot dhwPoint;
        public String title;

        public ItemOfList(String title) {
            kind = KIND_HEADER;
            this.title = title;
        }

        public ItemOfList(SwitchPoint period) {
            kind = KIND_PERIOD;
            this.period = period;
        }

        public ItemOfList(ScheduleSlot period) {
            kind = KIND_HOT_WATER;
            this.dhwPoint = period;
        }
    }
}
