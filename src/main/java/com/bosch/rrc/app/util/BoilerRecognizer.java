/*
 * Classifies a heating appliance from the hex-style appliance code and sub-code given through the
 * setters, and answers capability checks from that class. getBoilerType maps the code: null means
 * unknown, "0x00" means undefined, three listed codes give IRT, on/off or OpenTherm, and any other
 * code counts as EMS. fetchName picks a localized generic name by type, then asks the
 * ContentManager provider to look up a name from the sub-code. The result, or the generic name, is
 * delivered through the callback.
 */
package com.bosch.rrc.app.util;

import android.content.Context;

import com.bosch.rrc.app.schedule.FirmwareVersion;
import com.bosch.rrc.app.util.content.ContentManager;
import com.bosch.rrc.app.util.content.FailableCallback;
import com.bosch.tt.bosch.control.R;

public class BoilerRecognizer
{

    public enum BoilerType
    {
        EMS_BOILER,
        OPENTHERM_BOILER,
        NEFIT_OPENTHERM_BOILER,
        ON_OFF_BOILER,
        IRT_BOILER,
        UNDEFINED_BOILER,
        UNKNOWN_BOILER
    }

    private String applianceCode;
    private String applianceSubCode;

    /**
     * When source contains "x", the text after it is parsed as a hex number. Text that fails to
     * parse delivers the fallback at once. Without an "x" the code stays -1 and the lookup still
     * runs with it.
     */
    private void lookupBoilerName(FirmwareVersion firmware, String source, final String fallback, final FailableCallback<String> callback)
    {
        int code = -1;
        if (source.contains("x"))
        {
            String tmp = UiHelper.extractAfterX(source);

            //Translate old firmware codes
            if (!firmware.isAtLeast20704() && tmp.length() > 2)
            {
                // Moves the first two characters to the end, so "1234" becomes "3412" before
                // parsing.
                tmp = tmp.substring(2).concat(tmp.substring(0, 2));
            }

            try
            {
                code = Integer.parseInt(tmp, 16);
            }
            catch (NumberFormatException e)
            {
                // The lookup below is skipped; the fallback is the only value delivered.
                callback.onValue(fallback);
                return;
            }
        }

        ContentManager.getProvider().loadAppliances(code, new FailableCallback<String>()
        {
            @Override
            public void onUnavailable()
            {
                callback.onUnavailable();
            }

            @Override
            public void onValue(String value)
            {
                callback.onValue(value);
            }

            @Override
            public void onReady()
            {
                callback.onValue(fallback);
            }
        });
    }

    /**
     * UNKNOWN and UNDEFINED always give false. A listed type gives !not, and any other type gives
     * not.
     */
    private boolean matchesType(boolean not, BoilerType... types)
    {
        BoilerType type = this.getBoilerType();
        if(type == BoilerType.UNKNOWN_BOILER || type == BoilerType.UNDEFINED_BOILER)
        {
            return false;
        }
        for(BoilerType boilerType: types)
        {
            if(boilerType == type)
                return !not;
        }
        return not;
    }

    public void fetchName(Context context, FirmwareVersion firmware, final FailableCallback<String> callback)
    {
        String name = context.getString(R.string.applianceTypeUnknown);

        // Unknown and undefined types keep the generic unknown name.
        switch (getBoilerType())
        {
            case ON_OFF_BOILER:
            {
                name = context.getString(R.string.applianceTypeUnknownOnOff);
            } break;
            case OPENTHERM_BOILER:
            case NEFIT_OPENTHERM_BOILER:
            {
                name = context.getString(R.string.applianceTypeUnknownOpentherm);
            } break;
            case IRT_BOILER:
            {
                name = context.getString(R.string.applianceTypeUnknownIRT);
            } break;
            case EMS_BOILER:
            {
                name = context.getString(R.string.applianceTypeUnknownEMS);
            } break;
        }

        lookupBoilerName(firmware, applianceSubCode, name, callback);
    }

    public BoilerType getBoilerType() {
        if (applianceCode == null)
        {
            return BoilerType.UNKNOWN_BOILER;
        }

        // Any non-null code not matched below, such as "0x12", counts as EMS.
        BoilerType boilerType = BoilerType.EMS_BOILER;
        if (applianceCode.equalsIgnoreCase("0xCE"))
        {
            boilerType = BoilerType.IRT_BOILER;
        }
        else if (applianceCode.equalsIgnoreCase("0xD3"))
        {
            boilerType = BoilerType.ON_OFF_BOILER;
        }
        else if (applianceCode.equalsIgnoreCase("0xCD"))
        {
            // The sub-code is compared exactly, so only "0x0000" gives plain OpenTherm.
            boilerType = (applianceSubCode.equals("0x0000")) ? BoilerType.OPENTHERM_BOILER
                    : BoilerType.NEFIT_OPENTHERM_BOILER;
        }
        else if (applianceCode.equalsIgnoreCase("0x00"))
        {
            boilerType = BoilerType.UNDEFINED_BOILER;
        }

        return boilerType;
    }

    /**
     * True for EMS, IRT and both OpenTherm types. False for on/off, and also for unknown or
     * undefined codes.
     */
    public boolean isNotOnOff() {
        return matchesType(true, BoilerType.ON_OFF_BOILER);
    }

    /**
     * Same check as isNotOnOff, as are the other isNotOnOff methods below.
     */
    public boolean isNotOnOffDevice() {
        return matchesType(true, BoilerType.ON_OFF_BOILER);
    }

    /**
     * Nefit OpenTherm still counts as passing; only plain OpenTherm and on/off fail.
     */
    public boolean isNotOpenthermOrOnOff() {
        return matchesType(true, BoilerType.OPENTHERM_BOILER, BoilerType.ON_OFF_BOILER);
    }

    public boolean isNotOnOffControl() {
        return matchesType(true, BoilerType.ON_OFF_BOILER);
    }

    public boolean isNotOnOffMode() {
        return matchesType(true, BoilerType.ON_OFF_BOILER);
    }

    public boolean isNotOnOffPump() {
        return matchesType(true, BoilerType.ON_OFF_BOILER);
    }

    public boolean isNotOnOffSupport() {
        return matchesType(true, BoilerType.ON_OFF_BOILER);
    }

    public boolean isSupported() {
        boolean b = false;
        if (applianceCode != null)
        {
            // Compared case-sensitively, unlike getBoilerType, so "0xce" gives IRT there but is
            // not supported here.
            if (applianceCode.equals("0xCE") || applianceCode.equals("0xD3")
                    || applianceCode.equals("0xCD"))
                {
                    b = true;
                }
        }
            return b;
    }

    public boolean isModulatingBoiler() {
        return matchesType(false, BoilerType.EMS_BOILER, BoilerType.NEFIT_OPENTHERM_BOILER, BoilerType.OPENTHERM_BOILER);
    }

    /**
     * Leaves out plain OpenTherm and on/off.
     */
    public boolean isOtherBoiler() {
        return matchesType(false, BoilerType.NEFIT_OPENTHERM_BOILER, BoilerType.EMS_BOILER, BoilerType.IRT_BOILER);
    }

    public void setApplianceCode(String applianceCode) {
        this.applianceCode = applianceCode;
    }

    public void setApplianceSubCode(String applianceSubCode) {
        this.applianceSubCode = applianceSubCode;
    }

}
