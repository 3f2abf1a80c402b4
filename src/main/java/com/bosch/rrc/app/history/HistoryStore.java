/*
 * Keeps per-device daily hot water, central heating and outdoor temperature readings in a local
 * SQLite table and answers the usage queries built on them. open() must run before any query or
 * insert, since every method uses the database handle it sets; close() releases it. Rows are
 * imported from a JSON array or a record list inside one transaction. Dates are stored as
 * yyyy-MM-dd text so that BETWEEN ranges and strftime work on them. Query results pass through
 * applyScale, which multiplies by scaleFactor unless the store was built with rawValues.
 */
package com.bosch.rrc.app.history;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.bosch.rrc.app.util.Logger;

public class HistoryStore {
  private static final String TAG = "f";

  private final Context context;

  private SQLiteDatabase database;

  private DatabaseHelper dbHelper;

  private SimpleDateFormat dateFormat;

  /**
   * Set to 1 by the constructor and changed with setScaleFactor; ignored when rawValues is true.
   */
  private float scaleFactor = 0.0f;
  private boolean rawValues = false;

  /**
   * With rawValues the value is returned as stored; otherwise it is multiplied, e.g. 12.5 with
   * scaleFactor 0.1 gives 1.25.
   */
  private float applyScale(float value) {
    return value * (rawValues ? 1 : scaleFactor);
  }

  /**
   * Creates the history table on first open. UNIQUE(data_date, rrc_id) allows one row per day per
   * device, so a second insert for the same day fails.
   */
  private static class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "history_database";

    private static final int DATABASE_VERSION = 1;

    DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
      Logger.info(
          HistoryStore.TAG,
          "Creating DataBase: "
              + "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, data_date DATE NOT NULL, hotwater REAL NOT NULL,"
              + "centralheating REAL NOT NULL,outdoortemp REAL NOT NULL,rrc_id TEXT NOT NULL, UNIQUE(data_date, rrc_id));");
      db.execSQL(
          "CREATE TABLE history (_id INTEGER PRIMARY KEY AUTOINCREMENT, data_date DATE NOT NULL, hotwater REAL NOT NULL,"
              + "centralheating REAL NOT NULL,outdoortemp REAL NOT NULL,rrc_id TEXT NOT NULL, UNIQUE(data_date, rrc_id));");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      Logger.info(
          HistoryStore.TAG,
          "Upgrading database from version "
              + oldVersion
              + " to "
              + newVersion
              + ", which will destroy all old data");
      // Any version change drops the table and all stored readings before recreating it.
      db.execSQL("DROP TABLE IF EXISTS history");
      onCreate(db);
    }
  }

  public HistoryStore(Context context, boolean rawValues) {
    this(context);
    this.rawValues = rawValues;
  }

  /**
   * This pattern matches the text insertRecord writes to data_date and the text getYears parses
   * back.
   */
  public HistoryStore(Context context) {
    this.context = context;
    this.dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    this.scaleFactor = 1;
  }

  /**
   * month is zero-based, as in Calendar, and is shifted to 1-12. The range always ends on day 31,
   * but because dates compare as yyyy-MM-dd text it still covers exactly that month: month 1 of
   * 2014 gives 2014-02-01 to 2014-02-31. Rows are summed in Java and the sum is scaled once; no
   * rows gives 0.
   */
  public float getCentralHeatingForMonth(int month, int year, String rrcId) {
    month++;
    String fromDate =
        String.format("%02d", year) + "-" + String.format("%02d", month) + "-" + "01";
    String toDate = String.format("%02d", year) + "-" + String.format("%02d", month) + "-" + "31";

    Cursor cursor;
    cursor =
        database.rawQuery(
            "SELECT centralheating FROM history WHERE data_date BETWEEN ? AND ? AND rrc_id=?",
            new String[] {fromDate, toDate, rrcId});

    float sum = 0;
    if (cursor != null) {
      while (cursor.moveToNext()) {
        sum += cursor.getFloat(cursor.getColumnIndex("centralheating"));
      }
      cursor.close();
    }
    return applyScale(sum);
  }

  /**
   * Counts the device's rows, one per stored day.
   */
  public long countRecords(String rrcId) {
    return DatabaseUtils.longForQuery(
        database, "SELECT COUNT (rrc_id) FROM history WHERE rrc_id=?", new String[] {rrcId});
  }

  /**
   * Builds a 366-slot list of cumulative central heating plus hot water for the year, indexed by
   * day of year minus one (strftime %j gives 001 to 366). Each row adds its scaled values to the
   * running total. Days skipped between two rows get the total reached so far: rows at index 2 and
   * 5 fill indexes 3 and 4 with the total after index 2. Slots before the first row and after the
   * last row stay 0. The filling only looks forward from the previous row, so it relies on rows
   * arriving by ascending date.
   */
  public List<Number> getDailyUsage(int year, String rrcId) {
    String start = year + "-01-01";
    String end = year + "-12-31";
    Cursor cursor;
    cursor =
        database.rawQuery(
            "SELECT centralheating,hotwater, strftime('%j', data_date) AS dayofyear FROM history WHERE data_date BETWEEN ? AND ? AND rrc_id=?",
            new String[] {start, end, rrcId});
    // Prefilled with Integer 0 so set() can address any day; filled slots hold Float values.
    List<Number> dailyHotWaterUsage = new ArrayList<>(366); // 0 indexed
    while (dailyHotWaterUsage.size() < 366) {
      dailyHotWaterUsage.add(0);
    }
    float usage = 0;
    int lastDayIndex = -1;
    if (cursor != null) {
      while (cursor.moveToNext()) {
        int dayIndex = Integer.valueOf(cursor.getString(cursor.getColumnIndex("dayofyear"))) - 1;
        // Deal with missing days
        if (dayIndex - 1 > lastDayIndex)
        {
          while (++lastDayIndex < dayIndex) {
            Logger.verbose(TAG, "Setting missing day : " + lastDayIndex + " with usage: " + usage);
            dailyHotWaterUsage.set(lastDayIndex, usage);
          }
        }
        usage +=
            applyScale(cursor.getFloat(cursor.getColumnIndex("centralheating")))
                + applyScale(cursor.getFloat(cursor.getColumnIndex("hotwater")));
        Logger.verbose(TAG, "Setting day: " + dayIndex + " usage: " + usage);
        dailyHotWaterUsage.set(dayIndex, usage);
        lastDayIndex = dayIndex;
      }
      cursor.close();
    }
    return dailyHotWaterUsage;
  }

  /**
   * Same month range and summation as getCentralHeatingForMonth, over the hotwater column.
   */
  public float getHotWaterForMonth(int month, int year, String rrcId) {
    month++;
    String fromDate =
        String.format("%02d", year) + "-" + String.format("%02d", month) + "-" + "01";
    String toDate = String.format("%02d", year) + "-" + String.format("%02d", month) + "-" + "31";

    Cursor cursor;
    cursor =
        database.rawQuery(
            "SELECT hotwater FROM history WHERE data_date BETWEEN ? AND ? AND rrc_id=?",
            new String[] {fromDate, toDate, rrcId});

    float sum = 0;
    if (cursor != null) {
      while (cursor.moveToNext()) {
        sum += cursor.getFloat(cursor.getColumnIndex("hotwater"));
      }
      cursor.close();
    }
    return applyScale(sum);
  }

  /**
   * Sums both columns in SQL, and longForQuery reads the result as a long, so the fraction is
   * dropped before scaling and the scaled value is truncated again. For example, a sum of 10.7 is
   * read as 10, and with scaleFactor 0.5 the method returns 5.
   */
  public long getYearlyTotal(int year, String rrcId) {
    String start = year + "-01-01";
    String end = year + "-12-31";
    return (long)
        applyScale(
            DatabaseUtils.longForQuery(
                database,
                "SELECT SUM (hotwater) + SUM(centralheating) FROM history WHERE data_date BETWEEN ? AND ? AND rrc_id=?",
                new String[] {start, end, rrcId}));
  }

  /**
   * Collects the device's distinct years, newest first, by parsing each stored date; rows whose
   * date does not parse are skipped. The filter below compares getYearlyTotal with getDailyUsage,
   * which are scaled the same way.
   */
  public List<Integer> getYears(String rrcId) {
    Cursor cursor;
    cursor =
        database.query(
            "history",
            new String[] {"data_date"},
            "rrc_id=?",
            new String[] {rrcId},
            null,
            null,
            "data_date DESC");
    List<Integer> list = new ArrayList<>();

    if (cursor != null) {
      while (cursor.moveToNext()) {
        Date date = null;
        try {
          Calendar cal = Calendar.getInstance();
          date = dateFormat.parse(cursor.getString(cursor.getColumnIndex("data_date")));
          cal.setTime(date);
          if (!list.contains(cal.get(Calendar.YEAR))) {
            list.add(cal.get(Calendar.YEAR));
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
      cursor.close();
    }

    // Removal goes through the iterator so the list can shrink while it is being walked.
    for (Iterator iterator = list.iterator(); iterator.hasNext(); ) {
      final int year = (int) iterator.next();
      // Drop years before 2013 whose total does not exceed the first day's cumulative usage
      if (year < 2013) {
        long startVal = getYearlyTotal(year, rrcId);
        // Index 0 holds 1 January's cumulative value, or 0 if that day has no row; a total of 8
        // against 8 gives 0 and the year is removed.
        long midVal = ((Number) getDailyUsage(year, rrcId).get(0)).intValue();
        if ((startVal - midVal) <= 0) {
          iterator.remove();
          continue;
        }
      }
      // Drop past years without any recorded usage
      if (DatabaseUtils.longForQuery(
                  database,
                  "SELECT COUNT(*) FROM history WHERE data_date BETWEEN ? AND ? AND rrc_id=? AND (hotwater != 0 OR centralheating != 0)",
                  new String[] {year + "-01-01", year + "-12-31", rrcId})
              == 0
          && year < Calendar.getInstance().get(Calendar.YEAR))
        iterator.remove();
    }
    return list;
  }

  /**
   * Parses a JSON array of objects holding d (dd-MM-yyyy), hw, ch and T. An entry whose date does
   * not parse, or falls outside 2013 to 3000, is skipped. A JSONException, e.g. a missing hw, ends
   * parsing, and only entries collected before it are inserted. The returned count is the number
   * parsed, not the number inserted.
   */
  public long importJson(String jsonString, String rrcId) {
    List<HistoryRecord> records = new ArrayList<>();
    try {
      JSONArray jsonArray = new JSONArray(jsonString);
      HistoryRecord historyEntry;
      SimpleDateFormat importDateFormat = new SimpleDateFormat("dd-MM-yyyy", Locale.US);
      for (int i = 0; i < jsonArray.length(); i++) {
        historyEntry = new HistoryRecord();
        JSONObject jsonObj = jsonArray.getJSONObject(i);
        try {
          historyEntry.date = importDateFormat.parse(jsonObj.getString("d"));
          Calendar cal = Calendar.getInstance();
          cal.setTime(historyEntry.date);
          int year = cal.get(Calendar.YEAR);
          // Only entries dated from 2013 to 3000 are accepted
          if (year >= 2013 && year <= 3000) {
            historyEntry.hotWater = (float) jsonObj.getDouble("hw");
            historyEntry.centralHeating = (float) jsonObj.getDouble("ch");
            historyEntry.outdoorTemp = (float) jsonObj.getDouble("T");
            historyEntry.rrcId = rrcId;

            records.add(historyEntry);
          }
        } catch (ParseException e) {
          e.printStackTrace();
        }
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    // All inserts share one transaction. It is committed even when single rows fail, such as a day
    // already stored for this device; those failures are only logged.
    database.beginTransaction();
    try {
      for (HistoryRecord rec : records) {
        long resultRow = -1;
        try {
          Logger.wtf("", "Inserting " + rec.date.toString());
          resultRow = insertRecord(rec);
        } catch (SQLException e) {
          e.printStackTrace();
        }
        if (resultRow <= 0) {
          Logger.debug("", "Failed to insert row : " + rec.date.toString());
        }
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }

    return records.size();
  }

  /**
   * Same transactional insert as importJson, for records that are already built; returns the list
   * size regardless of failures.
   */
  public long insertAll(List<HistoryRecord> records) {
    database.beginTransaction();
    try {
      for (HistoryRecord rec : records) {
        long resultRow = -1;
        try {
          resultRow = insertRecord(rec);
        } catch (SQLException e) {
          e.printStackTrace();
        }
        if (resultRow <= 0) {
          Logger.debug("", "Failed to insert row : " + rec.date.toString());
        }
      }
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }

    return records.size();
  }

  /**
   * Writes the date as yyyy-MM-dd so range queries and strftime can read it. insertOrThrow raises
   * SQLException on a constraint violation, which both callers catch.
   */
  protected long insertRecord(HistoryRecord rec) {
    ContentValues values = new ContentValues();
    values.put("data_date", dateFormat.format(rec.date));
    values.put("hotwater", rec.hotWater);
    values.put("centralheating", rec.centralHeating);
    values.put("outdoortemp", rec.outdoorTemp);
    values.put("rrc_id", rec.rrcId);
    return database.insertOrThrow("history", null, values);
  }

  /**
   * Must run before any other method, since every query and insert uses the handle set here.
   * getWritableDatabase creates or upgrades the table through DatabaseHelper.
   */
  public HistoryStore open() {
    Logger.info(TAG, "Opening dataBase connection....");
    dbHelper = new DatabaseHelper(this.context);
    database = dbHelper.getWritableDatabase();
    return this;
  }

  public void close() {
    dbHelper.close();
  }

  public void setScaleFactor(float scaleFactor) {
    this.scaleFactor = scaleFactor;
  }
}
