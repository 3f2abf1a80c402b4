/*
 * Parses a single device status message into typed fields for display. The input is a JSON object
 * whose "value" member is itself a JSON-encoded string of short keyed fields. Text values become
 * small integer codes, numbers become floats, and on/off strings pass through UiHelper.parseOnOff.
 * The temperature unit and decimal separator come from the message when present, otherwise from
 * preferences read when the class loads. Getters expose the result, and a few setters let callers
 * override mode, clock, DHW and HED state afterwards.
 */
package com.bosch.rrc.app.schedule;

import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.Temperature;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import com.bosch.rrc.app.config.prefs.FcmPrefs;

public class DeviceStatus {
   /**
    * Static final values are read once at class initialization, so later preference changes do not
    * reach new instances; only the FAH and DOT keys override them for a single message.
    */
   private static final boolean fahrenheitUnit = FcmPrefs.getTemperatureUnit().equals(Temperature.Unit.FAHRENHEIT);
   private static final boolean dotSeparator = FcmPrefs.getDecimalSeparator().equals(Temperature.Separator.DOT);

   private float currentSetpoint;
   private boolean energySavingIndicator;
   private boolean powerAssist;
   private boolean tapOpenRequest;
   private boolean humidityDetected;
   private boolean todayAsSunday;
   private boolean tomorrowAsSunday = false;
   private boolean boilerMaintenanceRequired;
   private boolean backBoilerEnabled;
   private boolean bleEnabled;
   private boolean dhwEnabled;
   private SetpointTemperature roomTemperature;
   private SetpointTemperature weatherTemperature;
   /**
    * Codes: 1 for "room" and 2 for "weather" in CTR; 0 when neither matched.
    */
   private int controlType;
   /**
    * Codes: 1 for "No", 2 for "CH" and 3 for "HW" in BAI; 0 otherwise.
    */
   private int burnerInfo;
   private float measuredMinTemp;
   /**
    * Codes: 1 "ok", 2 "error", 3 "low" and 4 "high" from IHS; 0 for any other text.
    */
   private int heatingStatus;
   private float outdoorTemperature;
   private int airRegulatorStatus;
   /**
    * Codes: 1 "auto" and 2 "selflearning" from CPM, 0 otherwise; setControlMode maps differently.
    */
   private int controlMode;
   private int userMode;
   private float targetTemperature;
   /**
    * False only after a JSONException; fields read before the failing key keep their parsed
    * values, and the rest keep their defaults.
    */
   private boolean valid;
   private boolean hedEnabled;
   private boolean hedDevice;
   private String hedDbValue;
   /**
    * Codes: 1 when HED_DB is absent or empty, 2 for temporary override, 4 for sleep, and 3 for any
    * other text.
    */
   private int hedDbCode;
   private Temperature.Unit unit;
   private Temperature.Separator separator;
   /**
    * Null only if a JSON error occurred before the CTD step; if parsing CTD fails, it holds the
    * time at parsing.
    */
   private Calendar clock;

   /**
    * Defaults are set first, so an early failure still leaves usable temperatures and HED values.
    * Required keys use getString, so any missing one throws JSONException, which ends parsing and
    * marks the status invalid. A malformed number throws NumberFormatException, which is not
    * caught here and leaves the constructor.
    */
   public DeviceStatus(String jsonStr) {
      roomTemperature = SetpointTemperature.createDefault();
      weatherTemperature = SetpointTemperature.createDefault();
      hedEnabled = false;
      hedDevice = false;
      hedDbCode = 1;
      unit = null;
      separator = null;
      valid = true;

      try {
         JSONObject jsonObject = new JSONObject(jsonStr);
         // The outer object wraps the payload as a string, e.g.
         // {"value":"{\"CPM\":\"auto\",...}"}, so that string is parsed a second time.
         String value = jsonObject.getString("value");
         jsonObject = new JSONObject(value);
         // Spaces anywhere in IHT are removed before parsing, so "21 .5" reads as 21.5.
         weatherTemperature.setDisplayValue(Float.parseFloat(jsonObject.getString("IHT").replace(" ", "")));
         boilerMaintenanceRequired = Boolean.parseBoolean(jsonObject.getString("BMR"));
         value = jsonObject.getString("CPM");
         // Unmatched text leaves the code at its default of 0; UMD, IHS, BAI, ARS and CTR below
         // behave the same way.
         if(value.equals("auto")) {
            controlMode = 1;
         } else if(value.equals("selflearning")) {
            controlMode = 2;
         }

         value = jsonObject.getString("UMD");
         if(value.equals("manual")) {
            userMode = 1;
         } else if(value.equals("clock")) {
            userMode = 2;
         }

         value = jsonObject.getString("IHS");
         if(value.equals("ok")) {
            heatingStatus = 1;
         } else if(value.equals("error")) {
            heatingStatus = 2;
         } else if(value.equals("low")) {
            heatingStatus = 3;
         } else if(value.equals("high")) {
            heatingStatus = 4;
         }

         value = jsonObject.getString("BAI");
         if(value.equals("No")) {
            burnerInfo = 1;
         } else if(value.equals("CH")) {
            burnerInfo = 2;
         } else if(value.equals("HW")) {
            burnerInfo = 3;
         }

         value = jsonObject.getString("ARS");
         if(value.equals("init")) {
            airRegulatorStatus = 1;
         } else if(value.equals("closed")) {
            airRegulatorStatus = 2;
         } else if(value.equals("open")) {
            airRegulatorStatus = 3;
         }

         value = jsonObject.getString("CTR");
         if(value.equals("room")) {
            controlType = 1;
         } else if(value.equals("weather")) {
            controlType = 2;
         }

         // DHW is optional; when it is absent, dhwEnabled stays false.
         if(jsonObject.has("DHW")) {
            dhwEnabled = UiHelper.parseOnOff(jsonObject.getString("DHW"));
         }

         outdoorTemperature = Float.parseFloat(jsonObject.getString("TOD"));
         currentSetpoint = Float.parseFloat(jsonObject.getString("CSP"));
         energySavingIndicator = UiHelper.parseOnOff(jsonObject.getString("ESI"));
         powerAssist = UiHelper.parseOnOff(jsonObject.getString("FPA"));
         tapOpenRequest = UiHelper.parseOnOff(jsonObject.getString("TOR"));
         humidityDetected = UiHelper.parseOnOff(jsonObject.getString("HMD"));
         todayAsSunday = UiHelper.parseOnOff(jsonObject.getString("DAS"));
         // Because has() is checked first, a missing TAS yields false instead of an exception.
         tomorrowAsSunday = jsonObject.has("TAS") && UiHelper.parseOnOff(jsonObject.getString("TAS"));
         backBoilerEnabled = Boolean.parseBoolean(jsonObject.getString("BBE"));
         bleEnabled = Boolean.parseBoolean(jsonObject.getString("BLE"));
         boilerMaintenanceRequired = Boolean.parseBoolean(jsonObject.getString("BMR"));
         roomTemperature.setDisplayValue(Float.parseFloat(jsonObject.getString("TSP")));
         targetTemperature = Float.parseFloat(jsonObject.getString("TOT"));
         measuredMinTemp = Float.parseFloat(jsonObject.getString("MMT"));

         // The HED keys are optional; when absent, the constructor defaults remain: false, false,
         // code 1 and a null value.
         if(jsonObject.has("HED_EN")) {
            hedEnabled = Boolean.parseBoolean(jsonObject.getString("HED_EN"));
         }

         if(jsonObject.has("HED_DEV")) {
            hedDevice = Boolean.parseBoolean(jsonObject.getString("HED_DEV"));
         }

         if(jsonObject.has("HED_DB")) {
            hedDbValue = jsonObject.getString("HED_DB");
            // The camel-case and spaced spellings map to the same code. An empty string gives 1,
            // and any other text, including "DeviceName", gives 3; for example, "sleep" gives 4.
            if(hedDbValue.equals("TemporaryOverride") || hedDbValue.equals("temporary override")) {
               hedDbCode = 2;
            } else if(hedDbValue.equals("SleepEvent") || hedDbValue.equals("sleep")) {
               hedDbCode = 4;
            } else if(hedDbValue.equals("")) {
               hedDbCode = 1;
            } else if(hedDbValue.equals("DeviceName")) {
               hedDbCode = 3;
            } else {
               hedDbCode = 3;
            }
         }

         // Boolean.parseBoolean accepts only "true", ignoring case, so a FAH of "yes" selects
         // Celsius for this message.
         boolean isFahrenheit = fahrenheitUnit;
         if(jsonObject.has("FAH")) {
            isFahrenheit = Boolean.parseBoolean(jsonObject.getString("FAH"));
         }

         if(isFahrenheit) {
            unit = Temperature.Unit.FAHRENHEIT;
         } else {
            unit = Temperature.Unit.CELSIUS;
         }

         // Same rule as FAH: only "true" selects the dot, and any other DOT text selects the
         // comma.
         boolean isUsDotSeparator = dotSeparator;
         if(jsonObject.has("DOT")) {
            isUsDotSeparator = Boolean.parseBoolean(jsonObject.getString("DOT"));
         }

         if(isUsDotSeparator) {
            separator = Temperature.Separator.DOT;
         } else {
            separator = Temperature.Separator.COMMA;
         }

         // Expects a date, a literal T and a time with seconds but no zone, so the string is read
         // in the phone's default time zone.
         SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");

         try {
            // The calendar is created before parsing, so a ParseException leaves clock at the
            // current time rather than null.
            clock = Calendar.getInstance();
            Date parsedDate = sdf.parse(jsonObject.getString("CTD"));
            clock.setTime(parsedDate);
         } catch (ParseException e) {
            e.printStackTrace();
         }
      } catch (JSONException e) {
         e.printStackTrace();
         valid = false;
      }

   }

   public void setHedEnabled(boolean hedEnabled) {
      this.hedEnabled = hedEnabled;
   }

   public void setUserMode(int userMode) {
      this.userMode = userMode;
   }

   public int getBurnerInfo() {
      return burnerInfo;
   }

   public int getControlMode() {
      return controlMode;
   }

   public Calendar getClock() {
      return clock;
   }

   public int getHedDbCode() {
      return hedDbCode;
   }

   public String getHedDbValue() {
      return hedDbValue;
   }

   public SetpointTemperature getWeatherTemperature() {
      return weatherTemperature;
   }

   public Temperature.Separator getSeparator() {
      return separator;
   }

   public SetpointTemperature getRoomTemperature() {
      return roomTemperature;
   }

   public Temperature.Unit getUnit() {
      return unit;
   }

   public int getUserMode() {
      return userMode;
   }

   /**
    * The UI is blocked (BBE, the one parsed flag nothing else reads), e.g. during remote service.
    */
   public boolean isBlocked() {
      return backBoilerEnabled;
   }

   public boolean isBleEnabled() {
      return bleEnabled;
   }

   public boolean isBoilerMaintenanceRequired() {
      return boilerMaintenanceRequired;
   }

   public boolean isTodayAsSunday() {
      return todayAsSunday;
   }

   public boolean isDhwEnabled() {
      return dhwEnabled;
   }

   public boolean isPowerAssist() {
      return powerAssist;
   }

   public boolean isHedDevice() {
      return hedDevice;
   }

   public boolean isHedEnabled() {
      return hedEnabled;
   }

   public boolean isHumidityDetected() {
      return humidityDetected;
   }

   public boolean isEnergySaving() {
      return energySavingIndicator;
   }

   /**
    * True for code 2, which comes from "selflearning" in CPM or from setControlMode with any text
    * other than "auto".
    */
   public boolean isSelfLearning() {
      return controlMode == 2;
   }

   public boolean isTapOpen() {
      return tapOpenRequest;
   }

   public boolean isTomorrowAsSunday() { return tomorrowAsSunday; }

   public boolean isValid() {
      return valid;
   }

   /**
    * Unlike the constructor, any text other than "auto" gives 2, so setControlMode("manual") makes
    * isSelfLearning return true.
    */
   public void setControlMode(String controlMode) {
      this.controlMode = controlMode.equals("auto") ? 1 : 2;
   }

   public void setClock(Calendar clock) {
      this.clock = clock;
   }

   public void setDhwEnabled(boolean dhwEnabled) {
      this.dhwEnabled = dhwEnabled;
   }
}
