/*
 * Holds one device's login and history settings and announces every change through Observable.
 * Each setter stores its value and calls notifyChanged, which notifies observers synchronously on
 * the caller's thread; ProfileManager observes the profiles it loads or adds and writes them back
 * to preferences. Serial number and access code are kept without spaces. Energy type and subtype
 * strings are mapped to indexes by comparing them with localized resource strings. Null
 * coordinates mean there is no location.
 */
package com.bosch.rrc.app.common;

import android.content.Context;

import com.bosch.tt.bosch.control.R;
import com.google.android.gms.maps.model.LatLng;

import java.util.Observable;

public class Profile extends Observable
{
    private String displayName;
    private String serialNumber;
    private String accessCode;
    private String password;
    private String hedName;
    /**
     * -1 means no index has been chosen; see hasHedIndex.
     */
    private int hedIndex = -1;
    private float myGoalValue;
    private float price;
    /**
     * Boxed so that null can mean no location; hasLocation needs both coordinates to be non-null.
     */
    private Double longitude = null;
    private Double latitude = null;
    private String energyType;
    private String energySubtype;
    private boolean rememberPassword;
    private int energyTypeIndex;
    private int energySubtypeIndex;
    private boolean showAsGasUsage = true;
    private boolean refreshed;

    public Profile(String name, String code)
    {
        displayName = name;
        // The display name keeps its spaces while the serial drops them, so "123 456" gives the
        // serial "123456". No observers exist yet, so nothing is notified here.
        serialNumber = name.replace(" ", "");
        accessCode = code.replace(" ", "");
        password = "";
        rememberPassword = false;
        hedIndex = -1;
        hedName = "";
        price = SettingsDefaults.getDefaultFactor();
    }

    private void setEnergySubtypeIndex(int i)
    {
        energySubtypeIndex = i;
        notifyChanged();
    }

    private void setEnergyTypeIndex(int index)
    {
        energyTypeIndex = index;
        notifyChanged();
    }

    /**
     * Null is ignored. The two matching localized names map to 0 and 1, and anything else,
     * including an empty string, maps to 2. Observers are notified twice: once for the index and
     * once after the name is stored.
     */
    public void setEnergySubtype(Context context, String sub)
    {
        if (sub == null)
        {
            return;
        }
        if (sub.equals(context.getString(R.string.history_energy_m3_naturalgas)))
        {
            setEnergySubtypeIndex(0);
        }
        else if (sub.equals(context.getString(R.string.history_energy_m3_lpg)))
        {
            setEnergySubtypeIndex(1);
        }
        else
        {
            setEnergySubtypeIndex(2);
        }
        energySubtype = sub;
        notifyChanged();
    }

    /**
     * Uses the same scheme as setEnergySubtype with four buckets: the three resource strings map
     * to 0, 1 and 2, and any other string, including an empty one, maps to 3.
     */
    public void setEnergyType(Context context, String type)
    {
        if (type == null)
        {
            return;
        }
        if (type.equals(context.getString(R.string.history_energy_kwh)))
        {
            setEnergyTypeIndex(0);
        }
        else if (type.equals(context.getString(R.string.history_energy_btu)))
        {
            setEnergyTypeIndex(1);
        }
        else if (type.equals(context.getString(R.string.history_energy_m3)))
        {
            setEnergyTypeIndex(2);
        }
        else
        {
            setEnergyTypeIndex(3);
        }
        energyType = type;
        notifyChanged();
    }

    public void setPrice(float p)
    {
        price = p;
        notifyChanged();
    }

    public void setMyGoal(float m)
    {
        myGoalValue = m;
        notifyChanged();
    }

    public void setRefreshed(boolean b)
    {
        refreshed = b;
        notifyChanged();
    }

    public void setShowAsGasUsage(boolean b)
    {
        showAsGasUsage = b;
        notifyChanged();
    }

    /**
     * Protected so that ProfileManager can restore one coordinate at a time from preferences.
     */
    protected void setLatitude(double l)
    {
        latitude = l;
        notifyChanged();
    }

    public void setLocation(LatLng pos)
    {
        latitude = pos.latitude;
        longitude = pos.longitude;
        notifyChanged();
    }

    protected void setLongitude(double l)
    {
        longitude = l;
        notifyChanged();
    }

    public void setPassword(String password)
    {
        // An empty password is ignored and the previous one is kept, so loading a stored empty
        // value never clears it.
        if (password.equals(""))
        {
            return;
        }
        this.password = password;
        notifyChanged();
    }

    public void setRememberPassword(boolean b)
    {
        rememberPassword = b;
        notifyChanged();
    }

    public void setSerialNumber(String code)
    {
        if (code == null)
        {
            serialNumber = null;
        }
        else
        {
            serialNumber = code.replace(" ", "");
        }
        notifyChanged();
    }

    public String getAccessCode()
    {
        return accessCode;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getHedIndex()
    {
        return hedIndex;
    }

    public String getHedName()
    {
        return hedName;
    }

    public int getEnergySubtypeIndex()
    {
        return energySubtypeIndex;
    }

    public String getEnergySubtype()
    {
        return energySubtype;
    }

    public int getEnergyTypeIndex()
    {
        return energyTypeIndex;
    }

    public String getEnergyType()
    {
        return energyType;
    }

    public float getPrice()
    {
        return price;
    }

    public float getMyGoal()
    {
        return myGoalValue;
    }

    public boolean isShowAsGasUsage()
    {
        return showAsGasUsage;
    }

    public Double getLatitude()
    {
        return latitude;
    }

    /**
     * Unboxes both coordinates, so it throws NullPointerException unless hasLocation is true.
     */
    public LatLng getLocation()
    {
        return new LatLng(getLatitude(), getLongitude());
    }

    public Double getLongitude()
    {
        return longitude;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isRememberPassword()
    {
        return rememberPassword;
    }

    public String getSerialNumber()
    {
        return serialNumber;
    }

    public boolean hasLocation()
    {
        return getLatitude() != null && getLongitude() != null;
    }

    public boolean hasHedIndex()
    {
        return getHedIndex() >= 0;
    }

    public boolean isRefreshed()
    {
        return refreshed;
    }

    /**
     * setChanged must come first; without it, Observable.notifyObservers does nothing.
     */
    public void notifyChanged()
    {
        setChanged();
        notifyObservers();
    }

    public void clearLocation()
    {
        latitude = null;
        longitude = null;
        notifyChanged();
    }

    public void setAccessCode(String accessCode)
    {
        if (accessCode == null)
        {
            this.accessCode = null;
        }
        else
        {
            this.accessCode = accessCode.replace(" ", "");
        }
        notifyChanged();
    }

    public void setDisplayName(String name)
    {
        displayName = name;
        notifyChanged();
    }

    public void setHedIndex(int i)
    {
        hedIndex = i;
        notifyChanged();
    }

    public void setHedName(String name)
    {
        hedName = name;
        notifyChanged();
    }

    @Override
    public boolean equals(Object obj)
    {
        // Two profiles are equal when both serial number and access code match; the display name,
        // password and settings are ignored.
        if (obj instanceof Profile)
        {
            Profile other = (Profile) obj;
            return serialNumber.equals(other.getSerialNumber()) && accessCode.equals(other.getAccessCode());
        }
        return false;
    }

}
