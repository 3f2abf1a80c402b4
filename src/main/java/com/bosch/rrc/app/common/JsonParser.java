package com.bosch.rrc.app.common;

import android.util.Base64;

import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.schedule.DeviceEvent;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.ScheduleSlot;
import com.bosch.rrc.app.schedule.SchedulePoint;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.TemperatureReading;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.WeekSchedule;
import com.bosch.rrc.app.schedule.ZoneSettings;
import com.bosch.rrc.app.util.UiHelper;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Интерпретатор сообщений JSON
 */
public class JsonParser {
	
	
    /**
     * Парсинг значения целого числа простого JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Числовое значение из сообщения JSON
     */
	public static int parseIntValue(String json) {
		// Returns 0 when the text is not valid JSON or has no integer "value", so a real 0 and a
		// failure look the same.
		int result = 0;
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  result = jObj.getInt("value");
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;
	}
	

    /**
     * Парсинг значения числа с плавающей запятой простого JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Числовое значение из сообщения JSON
     */
	public static float parseFloatValue(String json) {
		// Same 0 fallback. The double is narrowed to float.
		float result = 0;
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  result = (float)jObj.getDouble("value");
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;
	}
	
	
    /**
     * Парсинг числа с плавающей запятой по имени поля простого JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @param tag  название значения внутри JSON-сообщения
     * 
     * @return Числовое значение из сообщения JSON
     */
	public static double parseDoubleField(String json, String tag) {
		// Reads the field named by tag instead of "value". Returns 0.0 on failure.
		double result = 0.0;
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  result = jObj.getDouble(tag);
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;
	}
	
	
    /**
     * Парсинг значения строки простого JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Строковое значение из сообщения JSON
     */
	public static String parseValueString(String json) {
		// Returns an empty string when "value" is missing or the text is not valid JSON.
		String result = "";
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  result = jObj.getString("value");
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;
	}


    /**
     * Парсинг временной метки из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Временная метка из сообщения JSON
     */
	public static String parseTimestamp(String json) {
		String result = "";
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  result = jObj.getString("timestamp");
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;
	}


    /**
     * Парсинг значения температуры из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Температура из сообщения JSON
     */
	public static TemperatureReading parseMeasurement(String json) {
		// Fields are read in order. A failure partway leaves the earlier fields set and the rest
		// at their defaults.
		TemperatureReading result = new TemperatureReading();
		try {
	          JSONObject jObj = new JSONObject(json);
	          result.temperature.setValue((float)jObj.getDouble("value"));
	          result.status = jObj.getString("status");
	          result.source = jObj.getString("srcType");
	    	  result.minValue = (float)jObj.getDouble("minValue");
	    	  result.maxValue = (float)jObj.getDouble("maxValue");
	   	} catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;
	}
	
	
    /**
     * Парсинг значения списка событий из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Список событий
     */
	public static ArrayList<DeviceEvent> parseActivityEntries(String json) {
		
		// split the data available in the message
		String stringToParse = json.split("Hex dump")[0];
		// Only the text before the first "Hex dump" is parsed; without that marker the whole
		// string is used. A bad entry stops the loop, so only the events before it are returned.
		ArrayList<DeviceEvent> events = new ArrayList<>();
		
		try {
			JSONObject page = new JSONObject(stringToParse);
			JSONArray elements = page.getJSONArray("values");
			
			for (int i = 0; i < elements.length(); i++) {
				JSONObject jEvent = elements.getJSONObject(i);
				
				String category = jEvent.getString("cat");
				String originator = jEvent.getString("act");
				String date = jEvent.getString("dcd");
				String time = jEvent.getString("ccd");
				String source = jEvent.getString("orig");
				String location = jEvent.getString("t");
				
				events.add(new DeviceEvent(category, originator, date, time, source, location));
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		return events;
	}


    /**
     * Парсинг значения списка точек расписания из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Расписание
     */
	public static ScheduleManager parseSchedule(String json) {
		ScheduleManager mgr = new ScheduleManager();
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  JSONArray jArray = jObj.getJSONArray("value");
	    	  ScheduleSlot slot = null;
	    	  int index = 0;
	    	  
	    	  // Parity comes from the position in the whole array, inactive entries included. Ids
	    	  // are 0, 1, 2 in the order slots complete. For example, active entries at positions
	    	  // 0 and 1 form slot 0, with start from the first "t" and end from the second.
	    	  for (int i = 0; i < jArray.length(); i++) {
	    		JSONObject jEntry = jArray.getJSONObject(i);  
	    		if ((i % 2) == 0) {
	    			slot = null;
	    		}
	    				
	    		// Учитываются только активные записи: чётная запись задаёт начало слота,
	    		// нечётная -- его конец.
	    		if(UiHelper.parseOnOff(jEntry.getString("active"))) {
	        		if( (i % 2) == 0 ) {
	        			slot = new ScheduleSlot();
	        	    	slot.zone = jEntry.getString("d");
	        	    	slot.start = jEntry.getInt("t");
	        		} else if (slot != null) {
	        	    	slot.end = jEntry.getInt("t");
	        	    	slot.id = index;
	        			mgr.entries.add(slot);
	        			index++;
	        		}
	    		}
	    	  }
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return mgr;
	}


    /**
     * Парсинг значения расписания из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return ZoneSettings расписание
     */
	public static ZoneSettings parseDaySchedule(String json) {
		ZoneSettings settings = null;
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  JSONArray jArray = jObj.getJSONArray("value");
	    	  
	    	  // Only the first entry is read, and its "t" becomes the id. Returns null for an
	    	  // empty array or any parse failure.
	    	  if(jArray.length() > 0) {
	    			settings = new ZoneSettings();

	    			JSONObject jEntry = jArray.getJSONObject(0);
	    			settings.name = jEntry.getString("d");
	    			settings.id = jEntry.getInt("t");
	    			settings.enabled = UiHelper.parseOnOff(jEntry.getString("active"));
	    			settings.locked = UiHelper.parseOnOff(jEntry.getString("dhw"));
	    	  }
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return settings;
	}


    /**
     * Парсинг контактной информации из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return ContactInfo контактная информация
     */
	public static ContactInfo parseDeviceInfo(String json) {
		ContactInfo c = new ContactInfo();
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  
	    	  // Fields are split on ';' in the order name, email, phone, address. Missing fields
	    	  // stay unset and extra ones are ignored. "Ann;;555" sets the name, an empty email
	    	  // and the phone.
	    	  String[] info = jObj.getString("value").split(";");
	    	  if(info.length >= 1) {
		    	  c.setName(info[0]);
	    	  }
	    	  if(info.length >= 2) {
		    	  c.setEmail(info[1]);
	    	  }
	    	  if(info.length >= 3) {
		    	  c.setPhone(info[2]);
	    	  }
	    	  if(info.length >= 4) {
		    	  c.setAddress(info[3]);
	    	  }
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return c;
	}
	

    /**
     * ВТОРОЙ парсинг значения расписания из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Расписание
     */
	public static WeekSchedule parseSampleBuffer(String json) {
		WeekSchedule result = new WeekSchedule();
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  
	    	  byte[] data;
			try {
				// Each decoded byte is one point. Bytes are read unsigned (0..255) and spaced 10
				// minutes apart, so byte index 3 is minute 30.
				data = Base64.decode(jObj.getString("value").getBytes("ASCII"), Base64.DEFAULT);
		    	  for(int i=0; i < data.length; i++) {
		    		  SchedulePoint point = new SchedulePoint();
		    		  point.temperature.setValue(data[i] & 0xFF);
		    		  point.minutes = i * 10;
		    		  result.addPoint(point);
		    	  }
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;
	}


    /**
     * Парсинг значения расписания из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Расписание
     */
	public static WeekProgram parseChannelList(String json) {
		WeekProgram program = new WeekProgram();
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  JSONArray jArray = jObj.getJSONArray("value");
	    	  
	    	  // Priority is the array position. If a later entry fails, the entries before it stay
	    	  // in the program.
	    	  for(int i=0; i < jArray.length(); i++) {
	    			JSONObject jEntry = jArray.getJSONObject(i);
	    			SwitchPoint scp = new SwitchPoint();
	    			scp.index = jEntry.getInt("name");
	    			scp.setWeekdayByName(jEntry.getString("d"));
	    			scp.minutesOfDay = jEntry.getInt("t");
	    			scp.temperature.setValue((float)jEntry.getDouble("T"));
	    			scp.enabled = UiHelper.parseOnOff(jEntry.getString("active"));
	    			scp.priority = i;
	    			program.switchPoints.add(scp);
	    	  }
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return program;
	}


    /**
     * Разбор канала из JSON-сообщения
     * 
     * @param json Строка с JSON-сообщением
     * @return Расписание
     */
	public static SwitchPoint parseChannel(String json) {

		// Returns null if parsing fails before the SwitchPoint is created, or a partly filled one
		// if it fails after that.
		SwitchPoint scp = null;
		
		try {
	    	JSONObject jObj = new JSONObject(json);
	    	JSONObject jObj2 = jObj.getJSONObject("value");
	    	scp = new SwitchPoint();
			scp.setWeekdayByName(jObj2.getString("d"));
			scp.minutesOfDay = jObj2.getInt("t");
			scp.temperature.setValue((float)jObj2.getDouble("T"));
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return scp;
	}


	/**
	 * Возвращает статус прочитанный из JSON-сообщения
	 * 
     * @param json Строка с JSON-сообщением
	 * @return Статус прочитанный из JSON-сообщения или пустую строку при ошибке
	 */
	public static String parseStatus(String json) {
		String result = "";
		try {
	          JSONObject jObj = new JSONObject(json);
	    	  result = jObj.getString("status");
	    } catch (JSONException e) {
	    	e.printStackTrace();
	    }
		return result;		
	}
}
