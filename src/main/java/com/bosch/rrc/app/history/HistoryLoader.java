/*
 * Reads a demo CSV asset into HistoryRecord objects, each holding one date and three float values.
 * readAssetText joins the lines with ';'. loadHistory then turns every comma into a decimal dot
 * and splits on ';', so the whole file becomes one flat token stream read four tokens at a time.
 * The result is also kept in a static field that each call replaces.
 */
package com.bosch.rrc.app.history;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Loads history test records from a CSV asset.
 */
public class HistoryLoader {

    /**
     * Replaced on every loadHistory call, and the list returned is this same object.
     */
    private static List<HistoryRecord> records;

    public static List<HistoryRecord> loadHistory(Context context) {

        records = new ArrayList<HistoryRecord>();

        // readLine strips line ends, so lines arrive joined by ';'. Fields within a line must be
        // ';'-separated too, since every ',' becomes a decimal '.', so "1,5" reads as 1.5. split
        // drops the empty token after the last ';'.
        String asset = readAssetText("history_demo.csv", context).replaceAll(",", ".").replaceAll("\\n", ";");
        String[] value = asset.split(";");

        int count = 4; /* values per record*/

        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH);


        // Each record takes four tokens in order: date, warm water, heating, solar. The token
        // count must be a multiple of four.
        for (int i = 0; i < value.length; i = i + count) {
            HistoryRecord record = new HistoryRecord();


            // An unparsable date leaves record.date null, and the record is still added.
            try {
                Date d = format.parse(value[i]);
                Calendar cal = Calendar.getInstance();
                cal.setTime(d);
                record.date = cal;
            } catch (ParseException e) {
                e.printStackTrace();
            }

            // Float.valueOf throws NumberFormatException on a token that is not a number, which
            // stops the whole load.
            record.warmWaterValue = Float.valueOf(value[i + 1]);
            record.heatingValue = Float.valueOf(value[i + 2]);
            record.solarValue = Float.valueOf(value[i + 3]);


            records.add(record);
        }

        return records;
    }

    /**
     * Returns every line followed by ';'. On an IOException it throws an IllegalStateException
     * that carries the cause.
     */
    private static String readAssetText(String asset, Context context) {

        StringBuilder buf = new StringBuilder();
        InputStream json = null;
        BufferedReader in = null;

        try {
            json = context.getResources().getAssets().open(asset, Context.MODE_PRIVATE);
            in = new BufferedReader(new InputStreamReader(json));
            String str = "";
            while ((str = in.readLine()) != null) {
                buf.append(str + ";");
            }
        } catch (IOException ex) {
            throw new IllegalStateException("Cannot read asset " + asset, ex);
        } finally {
            try {
                if (json != null)
                    json.close();
                if (in != null)
                    in.close();
            } catch (IOException ex) {
                ex.getMessage();
            }
        }


        return buf.toString();
    }

    /**
     * Plain holder whose public fields loadHistory fills in.
     */
    public static class HistoryRecord {
        public Calendar date;
        public float warmWaterValue;
        public float heatingValue;
        public float solarValue;

    }

}
