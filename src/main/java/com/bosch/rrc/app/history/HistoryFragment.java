/*
 * Shows the energy-usage history chart and the settings rows around it: period, shown-in unit,
 * price, goal, current-year total and gas subtype. onCreateView reads the current and matching
 * Profile plus the saved gas types, then builds every row in a greyed or placeholder state.
 * startRefreshing sends gateway requests whose answers reach pageListener. A pointer answer
 * decides which 32-entry pages are missing, and those pages are then fetched one after another and
 * imported into HistoryStore on worker threads. After the last page, reloadChart enables the
 * controls and draws. Setting changes are written to both profiles before the rows and graph are
 * redrawn.
 */
package com.bosch.rrc.app.history;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.androidplot.xy.XYPlot;
import com.bosch.rrc.app.activity.BaseRefreshFragment;
import com.bosch.rrc.app.activity.CustomToast;
import com.bosch.rrc.app.activity.MultiChoiceDialogBuilder;
import com.bosch.rrc.app.activity.NefitEditText;
import com.bosch.rrc.app.activity.SingleChoiceAdapter;
import com.bosch.rrc.app.common.DecimalInputFilter;
import com.bosch.rrc.app.common.Profile;
import com.bosch.rrc.app.common.ProfileManager;
import com.bosch.rrc.app.common.RrcGatewayManager;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.SpacedTextFormatter;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.tt.bosch.control.R;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Settings reads go to primarySettings only, while writes go to primarySettings and, when one was
 * found, to secondarySettings, so both profiles stay in step.
 */
public class HistoryFragment extends BaseRefreshFragment {
    private static final String logTag=HistoryFragment.class.getSimpleName();

    /**
     * Plot wrapper that holds the chosen year, the selected years for comparison, the scale and
     * the goal line, and draws either the daily or the yearly chart.
     */
    private DrawGraph graph;
    private View periodPreference;
    private View gasPricePreference;
    private View goalPreference;
    private View gasTypePreference;
    private View gasTypeDivider;
    private TextView gasTypeTitle;
    private TextView gasTypeSummary;
    private TextView gasPriceTitle;
    private TextView gasPriceSummary;
    private TextView goalSummary;
    private View shownInPreference;
    private TextView shownInTitle;
    private TextView shownInSummary;
    private TextView periodTitle;
    private TextView periodSummary;
    private View currentYearRow;
    private TextView currentYearSummary;

    /**
     * True when the cumulative radio is checked. The graph is then drawn daily and the period
     * dialog allows up to two years; otherwise it is drawn yearly for one year.
     */
    private boolean cumulative=false;
    private boolean summaryVisible=true;
    private Profile primarySettings;
    private Profile secondarySettings;
    private String deviceId;
    /**
     * Static, so the array loaded by the latest onCreateView is shared by every instance. Each
     * lookup by id and the shown-in choices iterate it.
     */
    private static UsageRecord[] gasTypes;
    private ProfileManager settingsManager;

    private int disabledTextColor;
    private int enabledTextColor;
    private View loadingOverlay;
    private ProgressBar loadingProgress;
    /**
     * Page counters for one history download: currentPage is the next page to ask for, lastPage
     * the final one, and startPage the page count already stored when loading began, used as the
     * progress origin.
     */
    private int currentPage;
    private int lastPage;
    private RadioGroup plotStyleGroup;
    /**
     * Years with stored history, filled the first time the period dialog opens and then reused for
     * later dialogs.
     */
    private List<Integer> availablePeriods;
    private Toast maxSelectionToast;
    /**
     * Starts as the device locale and is replaced by a locale derived from the gateway location
     * once the longitude answer arrives; it picks the currency symbol.
     */
    private Locale locale=Locale.getDefault();
    private long startPage;
    /**
     * CRC32 values of the pages received in the current download, so a page whose content matches
     * an earlier one is requested again instead of imported; set to null when a new download
     * starts.
     */
    private ArrayList<Long> pageChecksums;

    /**
     * Puts the screen back into its not-loaded state: controls greyed and unclickable, price text
     * and chart cleared. It detaches pageListener so gateway answers that arrive later no longer
     * drive page loading or row updates.
     */
    public void resetHistoryLoad() {
        plotStyleGroup.setEnabled(false);
        periodPreference.setClickable(false);
        shownInPreference.setClickable(false);
        shownInPreference.setEnabled(false);
        shownInTitle.setTextColor(getResources().getColor(R.color.gray_textview));
        shownInSummary.setTextColor(getResources().getColor(R.color.gray_textview));
        if(!summaryVisible) shownInSummary.setText("");
        periodTitle.setTextColor(getResources().getColor(R.color.gray_textview));
        periodSummary.setTextColor(getResources().getColor(R.color.gray_textview));
        gasPricePreference.setEnabled(false);
        gasPriceTitle.setTextColor(getResources().getColor(R.color.gray_textview));
        gasPriceSummary.setText("");
        gasPriceSummary.setTextColor(getResources().getColor(R.color.gray_textview));
        graph.clearSeries();
        dataManager.removeResponseListener(pageListener);
        setRefreshing(false);
    }

    private float getGasPrice() {
        return primarySettings.getPrice();
    }

    /**
     * Price is stored per unit of the current gas type; updateGasPriceText shows it as currency /
     * unit.
     */
    private void setGasPrice(float gasPrice) {
        primarySettings.setPrice(gasPrice);
        if(secondarySettings!=null) secondarySettings.setPrice(gasPrice);
    }

    private boolean isHistoryLoaded() {
        return primarySettings.isRefreshed();
    }

    private float getUsage() {
        return primarySettings.getMyGoal();
    }

    /**
     * The goal arrives in display units and is stored divided by the unit scale, so getGoal can
     * multiply it back. Example: with scale 10, an entered 1500 is stored as 150 and reads back as
     * round(150 × 10) = 1500.
     */
    private void setGoal(int goal) {
        Float usage=goal/getUnitScale();
        primarySettings.setMyGoal(usage);
        if(secondarySettings!=null) secondarySettings.setMyGoal(usage);
    }

    /**
     * Writes the profile's refreshed flag only when it differs. A true flag makes the next pointer
     * answer resume from the stored page count instead of restarting at page 1.
     */
    private void setCumulative(boolean cumulative) {
        if(isHistoryLoaded()==cumulative) return;
        primarySettings.setRefreshed(cumulative);
        if(secondarySettings!=null) secondarySettings.setRefreshed(cumulative);
    }

    /**
     * The flag stored here is read back by isShownAsGasType. True means values are shown in the
     * gas unit, false means they are shown in currency.
     */
    private void setShowAsPrice(boolean showAsPrice) {
        primarySettings.setShowAsGasUsage(showAsPrice);
        if(secondarySettings!=null) secondarySettings.setShowAsGasUsage(showAsPrice);
    }

    /**
     * Null is ignored, so a failed subtype lookup leaves the stored subtype unchanged.
     */
    private void setPriceUnit(DataPoint priceUnit) {
        if(priceUnit!=null) {
            primarySettings.setEnergySubtype(getActivity(),priceUnit.getLabel());
            if(secondarySettings!=null) secondarySettings.setEnergySubtype(getActivity(),priceUnit.getLabel());
        }
    }

    private void setGasType(UsageRecord gasType) {
        if(gasType!=null) {
            primarySettings.setEnergyType(getActivity(),gasType.getRrcId());
            if(secondarySettings!=null) secondarySettings.setEnergyType(getActivity(),gasType.getRrcId());
        }
    }

    private boolean isShownAsGasType() {
        return primarySettings.isShowAsGasUsage();
    }

    /**
     * The gateway total is multiplied by the current unit scale before formatting, and the gas
     * type id is appended as the unit.
     */
    private void updateYearTotal() {
        float yearTotal = dataManager.getGasUsageYearTotal();
        yearTotal = yearTotal* getUnitScale();
        currentYearSummary.setText(SpacedTextFormatter.joinNonNull(null, UiHelper.createDecimalFormat(getActivity()).format(yearTotal), getGasType().getRrcId()));
    }

    private void updateGoal() {
        goalSummary.setText(SpacedTextFormatter.joinNonNull(null, String.valueOf(getGoal()), getGasType().getRrcId()));
    }

    /**
     * Rounds the stored goal times the unit scale to a whole number, so the row, the dialog and
     * the graph line all show an integer.
     */
    private int getGoal() {
        return Math.round((Float)(getUsage()* getUnitScale()));
    }

    private ArrayList<String> listGasTypeNames() {
        ArrayList<String> ret=new ArrayList<>();
        for(UsageRecord g:gasTypes) ret.add(g.getRrcId());
        return ret;
    }

    /**
     * Only types with isUnset true have a category of subtypes; for any other type the result is
     * null, not an empty list.
     */
    private ArrayList<String> listSubtypes(UsageRecord usageRecord) {
        ArrayList<String> ret=new ArrayList<>();
        if(usageRecord.isUnset()) {
            for (DataPoint gasSubtype : usageRecord.getCategory().getPoints())
                ret.add(gasSubtype.getLabel());
        } else {
            ret=null;
        }
        return ret;
    }

    /**
     * Falls back to the first loaded type when the stored id matches none, or to a "kWh" type with
     * usage 1 when none were loaded. The chosen type is written back to the profiles on each call,
     * so a fallback becomes the stored type.
     */
    private UsageRecord getGasType() {
        UsageRecord gasType=findGasType(primarySettings.getEnergyType());
        if(gasType==null) {
            if(gasTypes.length<1) {
                gasType=new UsageRecord("kWh",1f);
            } else gasType=gasTypes[0];
        }
        setGasType(gasType);
        return gasType;
    }

    /**
     * The colours follow the row's enabled state. The price is formatted with up to four fraction
     * digits, so 0.65 shows as "0.65" and 0.123456 as "0.1235", before the unit suffix is added.
     */
    private void updateGasPriceText() {
        gasPriceTitle.setTextColor(gasPricePreference.isEnabled() ? enabledTextColor : disabledTextColor);
        gasPriceSummary.setTextColor(gasPricePreference.isEnabled() ? enabledTextColor : disabledTextColor);
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
        numberFormat.setMaximumFractionDigits(4);
        String str = SpacedTextFormatter.joinNonNull(UiHelper.getCurrencySymbol(locale), numberFormat.format(getGasPrice()), "/ " + getGasType().getRrcId());
        gasPriceSummary.setText(str);
    }

    private void updateShownInText() {
        shownInTitle.setTextColor(shownInPreference.isEnabled() ? enabledTextColor : disabledTextColor);
        shownInSummary.setTextColor(shownInPreference.isEnabled() ? enabledTextColor : disabledTextColor);
        if(isShownAsGasType()) {
            shownInSummary.setText(getGasType().getRrcId());
        } else {
            shownInSummary.setText(UiHelper.getCurrencySymbol(locale));
        }
    }

    /**
     * In cumulative mode the summary lists at most two selected years, smallest first. For
     * example, selections 5 and 3 give "3 , 5", and an empty selection gives an empty text. In
     * yearly mode it shows the single graph year.
     */
    private void updatePeriodText() {
        List<Integer> periods=graph.getValues();
        if(cumulative) {
            if(periods.isEmpty()) {
                periodSummary.setText("");
            } else if(periods.size()==1) {
                periodSummary.setText(String.valueOf(periods.get(0)));
            } else if(periods.size()==2) {
                int max,min;
                if(periods.get(0)>periods.get(1)) {
                    max=periods.get(0);
                    min=periods.get(1);
                } else {
                    max=periods.get(1);
                    min=periods.get(0);
                }
                periodSummary.setText(min+" , "+max);
            }
        } else {
            periodSummary.setText(String.valueOf(graph.getYear()));
        }
    }

    /**
     * The subtype row is shown only for a gas type that has subtypes. It is titled with the
     * category name and summarised with the selected subtype.
     */
    private void updateGasTypeRow() {
        if(getGasType().isUnset()) {
            gasTypePreference.setVisibility(View.VISIBLE);
            gasTypeDivider.setVisibility(View.VISIBLE);

            gasTypeTitle.setText(getGasType().getCategory().getName());
            gasTypeSummary.setText(getSelectedSubtype().getLabel());
        } else {
            gasTypePreference.setVisibility(View.GONE);
            gasTypeDivider.setVisibility(View.GONE);

            gasTypeTitle.setText("");
            gasTypeSummary.setText("");
        }
    }

    /**
     * Resolution order: no stored subtype on a type with subtypes selects and saves the first
     * subtype; a stored subtype that belongs to the type is returned; anything else yields an
     * unlabelled subtype with value 1, which leaves the unit scale at 1.
     */
    private DataPoint getSelectedSubtype() {
        DataPoint selectedSubtype = findSubtype(getGasType(), primarySettings.getEnergySubtype());
        if(selectedSubtype==null && getGasType().isUnset()) {
            DataPoint defaultSubtype=getGasType().getCategory().getPoints()[0];
            setPriceUnit(defaultSubtype);
            return defaultSubtype;
        } else if(selectedSubtype!=null && findSubtype(getGasType(),selectedSubtype.getLabel())!=null){
            return selectedSubtype;
        } else {
            return new DataPoint("",1f);
        }
    }

    /**
     * Matches by label, and only within types that have subtypes; any other type always gives
     * null.
     */
    private DataPoint findSubtype(UsageRecord gasType,String type) {
        if(gasType.isUnset()) {
            for (DataPoint gasSubtype : gasType.getCategory().getPoints()) {
                if (gasSubtype.getLabel().equals(type)) return gasSubtype;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive id match against the loaded types; null when nothing matches.
     */
    private UsageRecord findGasType(String typeName) {
        for (UsageRecord gasType : gasTypes) {
            if (gasType.getRrcId().equals(typeName)) {
                return gasType;
            }
        }
        return null;
    }

    /**
     * Runs on a worker thread because it does store I/O. Bundled records are inserted under the
     * "demo" id only when that id has no records yet, so repeated calls do not duplicate them.
     * reloadChart then switches to the UI thread by itself.
     */
    private void importDemoData() {
        final Activity activity = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                HistoryStore store=new HistoryStore(activity,true).open();
                if(store.countRecords("demo")==0) {
                    List<HistoryLoader.HistoryRecord> records=HistoryLoader.loadHistory(activity);
                    List<HistoryRecord> toInsert=new ArrayList<>();
                    // Each loader record is mapped field by field: date as epoch milliseconds,
                    // heating and warm-water values, and the solar value into the outdoor
                    // temperature column.
                    for(HistoryLoader.HistoryRecord record:records) {
                        HistoryRecord objRec=new HistoryRecord();
                        objRec.date=record.date.getTime();
                        objRec.centralHeating=record.heatingValue;
                        objRec.hotWater=record.warmWaterValue;
                        objRec.outdoorTemp=record.solarValue;
                        objRec.rrcId="demo";
                        toInsert.add(objRec);
                    }
                    store.insertAll(toInsert);
                }
                store.close();
                reloadChart();
            }
        }).start();
    }

    /**
     * Shows the loading overlay and asks the gateway for the history pointer, the year total and
     * the location. The latitude request has no listener, so only the longitude answer runs the
     * location handling in pageListener, which then reads dataManager.getLocation().
     */
    @Override
    public void startRefreshing() {
        super.startRefreshing();
        graph.shrinkTextIfNarrow();
        setRefreshing(true);
        dataManager.requestPutWith(R.string.xmpp_gas_usage_pointer,pageListener);
        dataManager.requestPutWith(R.string.xmpp_gas_usage_year_total,pageListener);
        dataManager.requestPut(R.string.xmpp_map_latitude);
        dataManager.requestPutWith(R.string.xmpp_map_longitude,pageListener);
    }

    /**
     * Fades the overlay over 500 ms. Clearing the listener when showing keeps an earlier hide
     * listener from firing at the end of the show fade and setting the overlay GONE. When hiding,
     * GONE is set only after the fade ends, and the progress bar is reset to 0 for the next
     * download.
     */
    @Override
    public void setRefreshing(boolean isRefreshing) {
        super.setRefreshing(isRefreshing);
        if(isRefreshing) {
            loadingOverlay.setVisibility(View.VISIBLE);
            loadingOverlay.animate().alpha(1f).setDuration(500).setListener(null);
        } else {
            loadingOverlay.animate().alpha(0f).setDuration(500).setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    loadingOverlay.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
            loadingProgress.setProgress(0);
        }
    }

    /**
     * Profiles, gas types and colours must be loaded before the rows are initialised, because the
     * init and update methods read them. In demo mode the device id is forced to "demo" to match
     * the ids that importDemoData writes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        deviceId=dataManager.getUserName();
        if(dataManager.isDemoMode()) {
            deviceId="demo";
        }
        settingsManager=ProfileManager.getInstance(getActivity());
        primarySettings=settingsManager.getCurrentProfile();
        secondarySettings=settingsManager.findBySerialNumber(primarySettings.getSerialNumber());
        gasTypes= FcmPrefs.loadGasTypes(getActivity());
        disabledTextColor=getResources().getColor(R.color.preference_disabled_text);
        enabledTextColor=getResources().getColor(R.color.preference_enabled_text);
        View v=inflater.inflate(R.layout.history_fragment, null);
        loadingOverlay= v.findViewById(R.id.loadingOverlay);
        loadingProgress=(ProgressBar) v.findViewById(R.id.loadingOverlayProgress);

        plotStyleGroup=(RadioGroup)v.findViewById(R.id.plotStyleRadioGroup);
        plotStyleGroup.setOnCheckedChangeListener(plotStyleListener);
        // Plot style and period stay disabled until reloadChart has stored history to offer.
        plotStyleGroup.setEnabled(false);

        graph=new DrawGraph(getActivity(),(XYPlot)v.findViewById(R.id.xyplot),deviceId,dataManager.isDemoMode());
        graph.configureGraph();

        periodPreference=v.findViewById(R.id.select_period_preference);
        initPeriodRow();

        shownInPreference=v.findViewById(R.id.show_as_preference);
        initShownInRow();

        gasPricePreference=v.findViewById(R.id.history_actual_gas_price);
        initGasPriceRow();

        goalPreference=v.findViewById(R.id.history_my_goal);
        initGoalRow();

        currentYearRow=v.findViewById(R.id.history_current_year);
        initCurrentYearRow();

        gasTypePreference=v.findViewById(R.id.history_used_gas_type);
        gasTypeDivider=v.findViewById(R.id.gastype_divider);
        initGasTypeRow();

        // updateGoal runs here because the goal row has no placeholder text of its own, unlike the
        // other summaries.
        updateGoal();
        if(dataManager.isDemoMode()) importDemoData();

        // Hides the overlay; it is shown only once startRefreshing runs.
        setRefreshing(false);
        return v;
    }

    /**
     * Display-only row: disabled and never given a click listener. Its summary shows dots until a
     * year-total answer calls updateYearTotal.
     */
    private void initCurrentYearRow() {
        UiHelper.hideIconAndFrame(currentYearRow);
        currentYearRow.setSelected(false);
        currentYearRow.setEnabled(false);

        ((TextView)currentYearRow.findViewById(android.R.id.title)).setText(R.string.history_current_year);
        currentYearRow.findViewById(android.R.id.title).setEnabled(false);
        currentYearSummary=(TextView)currentYearRow.findViewById(android.R.id.summary);
        currentYearSummary.setText(R.string.dots);
        currentYearSummary.setEnabled(false);
    }

    /**
     * Starts disabled and with dots; the longitude answer enables it and updateGasTypeRow decides
     * whether it is visible.
     */
    private void initGasTypeRow() {
        UiHelper.hideIconAndFrame(gasTypePreference);
        gasTypePreference.setOnClickListener(rowClickListener);
        gasTypePreference.setEnabled(false);

        gasTypeTitle = (TextView) gasTypePreference.findViewById(android.R.id.title);
        gasTypeTitle.setText(R.string.dots);
        gasTypeSummary = (TextView) gasTypePreference.findViewById(android.R.id.summary);
        gasTypeSummary.setText(R.string.dots);
    }

    private void initShownInRow() {
        UiHelper.hideIconAndFrame(shownInPreference);
        shownInPreference.setOnClickListener(rowClickListener);
        shownInPreference.setClickable(false);

        shownInTitle = (TextView) shownInPreference.findViewById(android.R.id.title);
        shownInTitle.setText(R.string.historyTableShownin);
        shownInTitle.setTextColor(getResources().getColor(R.color.gray_textview));
        shownInSummary = (TextView) shownInPreference.findViewById(android.R.id.summary);
        shownInSummary.setText(R.string.dots);
        shownInSummary.setTextColor(getResources().getColor(R.color.gray_textview));
        shownInPreference.setEnabled(false);
    }

    private void initGasPriceRow() {
        UiHelper.hideIconAndFrame(gasPricePreference);
        gasPricePreference.setOnClickListener(rowClickListener);

        ((TextView)gasPricePreference.findViewById(android.R.id.title)).setText(R.string.historyTableGasPrice);
        gasPriceTitle = (TextView) gasPricePreference.findViewById(android.R.id.title);
        gasPriceTitle.setTextColor(getResources().getColor(R.color.preference_disabled_text));
        gasPriceSummary = (TextView) gasPricePreference.findViewById(android.R.id.summary);
        gasPriceSummary.setText(R.string.dots);
        gasPriceSummary.setTextColor(getResources().getColor(R.color.preference_disabled_text));
        gasPricePreference.setEnabled(false);
    }

    private void initGoalRow() {
        UiHelper.hideIconAndFrame(goalPreference);
        goalPreference.setOnClickListener(rowClickListener);

        TextView goalTitle = (TextView) goalPreference.findViewById(android.R.id.title);
        goalTitle.setText(R.string.historyTableGoal);
        goalSummary = (TextView) goalPreference.findViewById(android.R.id.summary);
    }

    private void initPeriodRow() {
        UiHelper.hideIconAndFrame(periodPreference);
        periodPreference.setOnClickListener(rowClickListener);
        periodPreference.setClickable(false);

        periodTitle = (TextView) periodPreference.findViewById(android.R.id.title);
        periodTitle.setText(R.string.historyTablePeriod);
        periodTitle.setTextColor(getResources().getColor(R.color.gray_textview));
        periodSummary =(TextView) periodPreference.findViewById(android.R.id.summary);
        periodSummary.setTextColor(getResources().getColor(R.color.gray_textview));
        periodSummary.setText(R.string.dots);
    }

    private boolean isViewReady() {
        return isAdded() && getView() != null;
    }

    /**
     * Checks twice, once before posting and again on the UI thread, because the fragment can be
     * detached while the runnable waits, and getActivity or the views would then be unusable.
     */
    private void reloadChart() {
        if(!isViewReady()) return;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(!isViewReady()) return;
                plotStyleGroup.setEnabled(true);
                periodPreference.setClickable(true);
                shownInPreference.setClickable(true);
                periodTitle.setTextColor(enabledTextColor);
                periodSummary.setTextColor(enabledTextColor);
                // Reads the years with data for this device, then selects the first year returned
                // both as the yearly year and as the only cumulative selection. With no years, the
                // graph keeps its previous year and selection.
                HistoryStore store=new HistoryStore(getActivity(),dataManager.isDemoMode()).open();
                List<Integer> availablePeriods=store.getYears(deviceId);
                store.close();
                if(availablePeriods.size()>0) {
                    graph.setYear(availablePeriods.get(0));
                    List<Integer> selections=new ArrayList<>();
                    selections.add(availablePeriods.get(0));
                    graph.setValues(selections);
                }
                refreshGraph();
                updatePeriodText();
            }
        });
    }

    /**
     * Multiplier from stored values to display units: the selected subtype's value for a type with
     * subtypes, otherwise the type's own usage value.
     */
    private float getUnitScale() {
        if(getGasType().isUnset()) {
            return getSelectedSubtype().getValue();
        } else return getGasType().getUsage();
    }

    /**
     * In currency mode the goal and data scale are multiplied by the price. Example: goal 1500 at
     * price 0.65 draws a goal line at (int)975.0 = 975, and the data scale becomes unitScale ×
     * 0.65.
     */
    private void refreshGraph() {
        graph.clearSeries();
        graph.setGoal(isShownAsGasType() ? getGoal() : (int)(getGoal()*getGasPrice()));
        graph.setRangeUnit(isShownAsGasType() ? getGasType().getRrcId() : UiHelper.getCurrencySymbol(locale));
        graph.setDataScale(isShownAsGasType() ? getUnitScale() : getUnitScale()*getGasPrice());
        if(cumulative) {
            graph.drawDailyGraph();
        } else {
            graph.drawYearlyGraph();
        }
    }

    /**
     * Switches between daily (cumulative) and yearly drawing and refreshes the period summary to
     * match. Ids other than the two radios leave the mode unchanged but still redraw.
     */
    private RadioGroup.OnCheckedChangeListener plotStyleListener =new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int i) {
            if(i== R.id.cumulativeRadio) {
                cumulative=true;
            } else if(i==R.id.monthlyRadio) {
                cumulative=false;
            }
            refreshGraph();
            refreshGraph();
            updatePeriodText();
        }
    };

	private RrcGatewayManager.ResponseListener pageListener=new RrcGatewayManager.ResponseListener() {
		@Override
		public void onResponse(int resId) {
            // Answers can arrive after the fragment is detached; with no activity the answer is
            // ignored.
            if(getActivity()==null) return;
            switch(resId) {
                case R.string.xmpp_gas_usage_pointer:
                    // Demo history comes from importDemoData, so no pages are fetched and the
                    // chart is drawn straight away.
                    if(dataManager.isDemoMode()) {
                        setRefreshing(false);
                        reloadChart();
                    } else {
                        HistoryStore store = new HistoryStore(getActivity(),dataManager.isDemoMode()).open();
                        // The pointer minus one is taken as the number of entries the gateway
                        // holds and is compared with the number stored for this device.
                        int requestedPage = dataManager.getGasUsagePointer() - 1;

                        long recorded = store.countRecords(deviceId);
                        // each history page holds 32 entries
                        currentPage = (int) Math.ceil(recorded / 32f);
                        // Example: 70 stored entries and pointer 101 give requestedPage 100,
                        // currentPage ceil(70/32) = 3 and lastPage ceil(100/32) = 4, so pages 3
                        // and 4 are fetched, or pages 1 to 4 if the profile's refreshed flag is
                        // not yet set.
                        lastPage = (int) Math.ceil(requestedPage / 32f);
                        startPage = currentPage;
                        if (requestedPage != recorded) {
                            if (!isHistoryLoaded()) {
                                currentPage = 1;
                            }
                        }
                        // With nothing stored, ceil(0/32) is 0, and page numbering starts at 1.
                        if (currentPage == 0) currentPage = 1;
                        if (requestedPage != recorded) {
                            // Clears the checksums of any earlier download so pages from that
                            // download are not mistaken for duplicates.
                            pageChecksums = null;
                            requestPage(currentPage);
                        } else {
                            Logger.info(logTag, "Nothing to request");
                            setRefreshing(false);
                            reloadChart();
                        }
                        store.close();
                    }
                    break;
                // Handles one page per answer on a worker thread: it checks for duplicates,
                // reports progress, requests the next page before importing this one so the next
                // fetch overlaps the store write, and finishes on the UI thread after the last
                // page.
                case R.string.xmpp_gas_usage_page:
                    final Activity activity = getActivity();
                    new Thread(new Runnable() { @Override public void run() {
                        String jsonString = dataManager.getGasUsagePage();
                        CRC32 check = new CRC32();
                        check.update(jsonString.getBytes());
                        long currentCheck = check.getValue();
                        // The first page of a download only creates the list and is never treated
                        // as a duplicate. A later page with a checksum already seen is not
                        // imported and the same page number is asked for again.
                        if (pageChecksums == null) pageChecksums = new ArrayList<>();
                        else if (pageChecksums.contains(currentCheck)) {
                            Logger.info(logTag, "Received duplicated history page");
                            requestPage(currentPage);
                            return;
                        }
                        try {
                            // Progress is measured from startPage. In the example with pages 3 and
                            // 4, page 3 gives (3−3)/(4−3) = 0% and page 4 gives 100%. The bar is
                            // updated through post so the change runs on the UI thread.
                            final double progressPercent = (currentPage - startPage) / (double) (lastPage - startPage) * 100.0;
                            Logger.verbose(logTag, "history loading progress: " + progressPercent);
                            loadingProgress.post(() -> updateProgress(progressPercent));
                        } catch (Exception e) { }
                        pageChecksums.add(currentCheck);
                        currentPage++;
                        // currentPage was just advanced, so passing lastPage means the page in
                        // hand was the final one.
                        boolean lastPageProcessed = (currentPage > lastPage);
                        if (!lastPageProcessed) requestPage(currentPage);
                        String deviceName = dataManager.getUserName();
                        // Without a user name the page is stored under the "demo" id.
                        if (deviceName == null) deviceName = "demo";
                        HistoryStore store = new HistoryStore(activity).open();
                        store.importJson(jsonString, deviceName);
                        store.close();
                        Logger.warning(logTag, "Done inserting history page");
                        if (lastPageProcessed) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info(logTag, "Processed all history pages");
                                    setRefreshing(false);
                                    reloadChart();
                                    // Marks the history as loaded, so later pointer answers resume
                                    // from the stored page count instead of page 1.
                                    setCumulative(true);
                                }
                            });
                        }
                    }}).start();
                    break;
                case R.string.xmpp_gas_usage_year_total:
                    updateYearTotal();
                    break;
                // The location sets the locale, and so the currency symbol. Only after this are
                // the shown-in, subtype and price rows enabled, and every summary and the graph
                // are redrawn with it.
                case R.string.xmpp_map_longitude:
                    locale=UiHelper.getLocaleForLocation(getActivity(),dataManager.getLocation());

                    shownInPreference.setEnabled(true);
                    gasTypePreference.setEnabled(true);
                    gasPricePreference.setEnabled(true);
                    updateShownInText();
                    updateGasTypeRow();
                    updateGasPriceText();
                    updateGoal();
                    updateYearTotal();
                    refreshGraph();
                break;
            }
		}
	};

    /**
     * Page numbers are zero-padded to three digits, so page 7 is sent as "…?page=007"; the answer
     * comes back to pageListener under the page resource id.
     */
    private void requestPage(int page) {
        Logger.info(logTag, "3 " + page);
        final String pageString= String.format("%03d",page);
        final String requestUrl= getString(R.string.xmpp_gas_usage_page)+"?page="+pageString;
        dataManager.requestPutWithValue(R.string.xmpp_gas_usage_page, requestUrl, pageListener);
    }

    private void updateProgress(double progressPercent) {
        loadingProgress.setProgress((int)progressPercent);
    }

    /**
     * Each row opens its own dialog. The OK handlers store the new setting in the profiles, then
     * refresh the affected summaries and redraw the graph.
     */
    private View.OnClickListener rowClickListener=new View.OnClickListener() {
    @Override // Preference Click
        public void onClick(View view) {
            switch(view.getId()) {
                case R.id.select_period_preference:
                    // The dialog edits this clone; the graph receives it only when OK is pressed
                    // in cumulative mode.
                    final List<Integer> selections= (List<Integer>) graph.getValues().clone();
                    // All years holding historic data
                    if(availablePeriods==null) {
                        HistoryStore store=new HistoryStore(getActivity()).open();
                        availablePeriods=store.getYears(deviceId);
                        store.close();
                    }
                    String[] availablePeriodsArray=new String[availablePeriods.size()];
                    boolean[] temp=new boolean[availablePeriods.size()];

                    for(int j=0;j<availablePeriods.size();j++) {
                        availablePeriodsArray[j]=String.valueOf(availablePeriods.get(j));
                        temp[j]=selections.contains(availablePeriods.get(j));
                    }

                    final MultiChoiceDialogBuilder dialogBuilder = new MultiChoiceDialogBuilder(getActivity());
                    dialogBuilder.setTitle(R.string.historyTablePeriod);

                    // Cumulative mode compares at most two years. Unchecking adds nothing, and
                    // when removal finds nothing to remove the max-selection toast is shown.
                    if(cumulative) {
                        maxSelectionToast = CustomToast.makeText(getActivity(), R.string.history_select_max, Toast.LENGTH_SHORT);
                        dialogBuilder.setMaxChoices(2);
                        dialogBuilder.setMultiChoiceItems(availablePeriodsArray, temp, new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                                if(b) {
                                    selections.add(availablePeriods.get(i));
                                } else {
                                    boolean success=selections.remove(availablePeriods.get(i));
                                    if(!success) {
                                        maxSelectionToast.show();
                                    }
                                }
                            }
                        });
                        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                graph.setValues(selections);
                                refreshGraph();
                                updatePeriodText();
                            }
                        });
                    } else {
                        // Yearly mode uses a plain list: one tap sets the year and the dialog
                        // needs no OK button.
                        dialogBuilder.setItems(availablePeriodsArray, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            graph.setYear(availablePeriods.get(i));
                            updatePeriodText();
                            refreshGraph();
                        }
                    });
                    }
                    dialogBuilder.show();
                    break;
                case R.id.show_as_preference: //show as
                    // The choices are every gas type id followed by the currency symbol, so the
                    // last position always means currency.
                    ArrayList<String> temparr = listGasTypeNames();
                    temparr.add(UiHelper.getCurrencySymbol(locale));
                    int size = temparr.size();
                    final String[] items = new String[size];
                    temparr.toArray(items);

                    // stays at size (nothing checked) when the current summary is not in the list
                    int checkedPosition = 0;
                    while (checkedPosition < size && !items[checkedPosition].contentEquals(shownInSummary.getText())) {
                        checkedPosition++;
                    }

                    final MultiChoiceDialogBuilder shownIn = new MultiChoiceDialogBuilder(getActivity());
                    shownIn.setTitle(R.string.historyTableShownin);
                    shownIn.setSingleChoiceItems(new SingleChoiceAdapter(getActivity(), items), checkedPosition, null);
                    shownIn.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String selectedText = items[((AlertDialog) dialogInterface).getListView().getCheckedItemPosition()];
                            // True, meaning "show as gas type", for any position except the last.
                            // A picked gas type is stored by its id only, so the usage passed with
                            // it does not matter here.
                            boolean mode = ((AlertDialog) dialogInterface).getListView().getCheckedItemPosition() != items.length - 1;
                            setShowAsPrice(mode);
                            if (isShownAsGasType()) {
                                setGasType(new UsageRecord(selectedText, 1f));
                            }
                            updateShownInText();
                            updateGasTypeRow();
                            updateGasPriceText();
                            updateGoal();
                            updateYearTotal();
                            refreshGraph();
                        }
                    });
                    shownIn.setNegativeButton(android.R.string.cancel, null);
                    shownIn.show();

                    break;
                // The price editor shows the current price with four decimals, with '.' swapped
                // for the app's decimal separator. On OK the swap is reversed before parsing, and
                // an empty field is stored as 0.
                case R.id.history_actual_gas_price:
                    final MultiChoiceDialogBuilder priceDialog=new MultiChoiceDialogBuilder(getActivity());
                    priceDialog.setTitle(R.string.historyTableGasPrice);

                    final NefitEditText priceContent=new NefitEditText(getActivity());
                    String currencyString=SpacedTextFormatter.joinNonNull(UiHelper.getCurrencySymbol(locale),null,"/ "+getGasType().getRrcId());
                    priceContent.setWidth(UiHelper.dpToPx(150));
                    priceContent.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    priceContent.setFilters(new InputFilter[]{new DecimalInputFilter(false, true,priceContent)});
                    priceContent.setPadding(UiHelper.dpToPx(10), 0, UiHelper.dpToPx(10), 0);
                    priceContent.setText(String.format("%.4f",(float)getGasPrice()).replace('.', DefaultValues.getDecimalSeparator2()));

                    TextView currencyText=new TextView(getActivity());
                    currencyText.setText(currencyString);
                    currencyText.setTextColor(getResources().getColor(R.color.popup_text_enabled));

                    LinearLayout priceContainer=new LinearLayout(getActivity());
                    priceContainer.setOrientation(LinearLayout.HORIZONTAL);
                    priceContainer.setPadding(0, UiHelper.dpToPx(18), 0, 0);
                    priceContainer.setGravity(Gravity.CENTER);
                    priceContainer.addView(priceContent);
                    priceContainer.addView(currencyText);

                    priceDialog.setView(priceContainer);

                    priceDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String priceString=priceContent.getText().toString();
                            if(priceString.length()==0) priceString="0";
                            setGasPrice(Float.valueOf(priceString.replace(DefaultValues.getDecimalSeparator2(), '.')));
                            updateGasPriceText();
                            refreshGraph();
                        }
                    });
                    priceDialog.setNegativeButton(android.R.string.cancel, null);
                    priceDialog.show();
                    break;
                // The goal editor allows plain digits only, since the later setInputType replaces
                // the raw type. With at most 8 characters, the largest value, 99999999, still fits
                // Integer.valueOf. An empty field is stored as 0.
                case R.id.history_my_goal:
                    final MultiChoiceDialogBuilder goalDialog=new MultiChoiceDialogBuilder(getActivity());
                    goalDialog.setTitle(R.string.history_my_goal_title);

                    final NefitEditText goalContent=new NefitEditText(getActivity());
                    goalContent.setWidth(UiHelper.dpToPx(150));
                    goalContent.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    goalContent.setInputType(InputType.TYPE_CLASS_NUMBER);
                    goalContent.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
                    goalContent.setPadding(UiHelper.dpToPx(10), 0, UiHelper.dpToPx(10), 0);
                    goalContent.setText(String.valueOf(getGoal()));

                    TextView goalText=new TextView(getActivity());
                    goalText.setText(getGasType().getRrcId());
                    goalText.setTextColor(getResources().getColor(R.color.popup_text_enabled));

                    LinearLayout goalContainer=new LinearLayout(getActivity());
                    goalContainer.setOrientation(LinearLayout.HORIZONTAL);
                    goalContainer.setPadding(0, UiHelper.dpToPx(18), 0, 0);
                    goalContainer.setGravity(Gravity.CENTER);
                    goalContainer.addView(goalContent);
                    goalContainer.addView(goalText);

                    goalDialog.setView(goalContainer);

                    goalDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String goalString=goalContent.getText().toString();
                            if(goalString.length()==0) goalString="0";
                            setGoal(Integer.valueOf(goalString));
                            updateGoal();
                            refreshGraph();
                        }
                    });
                    goalDialog.setNegativeButton(android.R.string.cancel, null);
                    goalDialog.show();
                    break;
                // The dialog lists the current type's subtypes with the selected one checked.
                // Tapping an item stores it immediately, refreshes every dependent summary and the
                // graph, and dismisses without an OK button.
                case R.id.history_used_gas_type:
                    final MultiChoiceDialogBuilder gasTypeDialog=new MultiChoiceDialogBuilder(getActivity());

                    ArrayList<String> subGasTypes=listSubtypes(getGasType());
                    final String[] subtypes=new String[subGasTypes.size()];
                    subGasTypes.toArray(subtypes);

                    gasTypeDialog.setTitle(R.string.historyTableGastype);
                    gasTypeDialog.setSingleChoiceItems(new SingleChoiceAdapter(getActivity(),subtypes),subGasTypes.indexOf(getSelectedSubtype().getLabel()),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            String selectedText=subtypes[((AlertDialog)dialogInterface).getListView().getCheckedItemPosition()];
                            setPriceUnit(findSubtype(getGasType(),selectedText));
                            updateGasTypeRow();
                            updateGasPriceText();
                            updateGoal();
                            updateYearTotal();
                            refreshGraph();
                            dialogInterface.dismiss();
                        }
                    });
                    gasTypeDialog.setNegativeButton(android.R.string.cancel, null);
                    gasTypeDialog.show();
                    break;
            }
        }
    };
}
