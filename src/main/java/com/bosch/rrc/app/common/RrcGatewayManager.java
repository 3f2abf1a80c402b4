/*
 * Keeps the app's copy of a room controller's state and the request and response plumbing to it
 * over one GatewayClient, as a process-wide singleton got through getInstance. Callers ask for
 * data by string-resource id. sendRequest turns that id into a URI, queues the caller's
 * ResponseListener under the same id in responseListeners, and hands the message to the client.
 * Each incoming message goes to messageListener, which finds a known path in the text, stores the
 * parsed value in a field and records the matching id in lastMessageResId. That id is then posted
 * to the main thread as a ResponseDispatcher, which calls once, and then drops, every listener
 * queued under it. In demo mode nothing is sent and listeners are answered at once; setDemoMode
 * passes this instance to RrcStateUpdater.populateDefaultSettings instead.
 */
package com.bosch.rrc.app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import com.bosch.rrc.app.schedule.ConnectionInfo;
import com.bosch.rrc.app.schedule.ContactInfo;
import com.bosch.rrc.app.schedule.DeviceEvent;
import com.bosch.rrc.app.schedule.DeviceStatus;
import com.bosch.rrc.app.schedule.FirmwareVersion;
import com.bosch.rrc.app.schedule.ScheduleManager;
import com.bosch.rrc.app.schedule.SwitchPoint;
import com.bosch.rrc.app.schedule.TemperatureReading;
import com.bosch.rrc.app.schedule.ThermostatState;
import com.bosch.rrc.app.schedule.TimerEntryStore;
import com.bosch.rrc.app.schedule.UserProfileStore;
import com.bosch.rrc.app.schedule.WeekProgram;
import com.bosch.rrc.app.schedule.WeekSchedule;
import com.bosch.rrc.app.schedule.ZoneSettings;
import com.bosch.rrc.app.simulator.SimulatorObject;
import com.bosch.rrc.app.util.BoilerRecognizer;
import com.bosch.rrc.app.util.Logger;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.app.util.Weekday;
import com.bosch.rrc.wear.library.defaults.DefaultValues;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;
import com.bosch.rrc.wear.library.model.temperature.SetpointTemperature;
import com.bosch.rrc.wear.library.model.temperature.Temperature;
import com.bosch.tt.bosch.control.R;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.jar.JarException;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;
import org.json.JSONObject;

public class RrcGatewayManager {

    private String dhwOperationType;
    private String hotWaterMode;
    private com.bosch.rrc.app.util.Weekday thermalDesinfectDay;
    /**
     * Starts at 60 in the constructor and is overwritten only by a thermaldesinfect/time message
     * or by restoreState.
     */
    private int thermalDesinfectTime;
    private boolean lockUserInterface;
    private String fireplace;
    private boolean dhwOffDuringAbsence;
    private boolean dhwOffDuringNight;
    private String pirSensitivity;
    private String preheating;
    /**
     * Null until a uiStatus message that passes isValid arrives, or until restoreState;
     * isDataLoaded and getProgramActive both test it for null.
     */
    private DeviceStatus uiStatus;
    private int brandId;
	/**
	 * The three week programs come from the userprogram/program0..2 messages; requestClockProgram
	 * chooses which one to ask for from getProgramActive.
	 */
	private WeekProgram program0;
	private WeekProgram program1;
	private WeekProgram program2;
    private WeekSchedule learnedProgram;
	private SwitchPoint nextSwitchpoint;
	private SwitchPoint nextSwitchpointEndtime;
	/**
	 * Filled from the temperaturestep message, but getTemperatureStep returns it only for a
	 * simulated setup in Celsius, and 0.5 otherwise.
	 */
	private float temperatureStep;
	/**
	 * -1 until an activeprogram message arrives; requestClockProgram treats -1, and any value
	 * other than 1 or 2, as program 0.
	 */
	private int programActive;
	private String deviceStatus, timezone, serialNumber;
	private String uuid;
	private boolean demoMode;
	/**
	 * Assigned once in the constructor; messageListener and the connection callback are registered
	 * on it there, so every request and reply in this class passes through this one client.
	 */
	private GatewayClient xmppManager;
	private String userName;
	private String clientName;
	/**
	 * The login password is sent with userName and clientName by connectXmpp; setLoginPassword
	 * also copies it into the client's credentials.
	 */
	private String brandBit, hardwareVersion, loginPassword, cvSerial, maintRequest, applianceType,
			cmType;
	private float temperatureCalibration;
	private String showerTimer, thermalDesinfectState;
	private String lastThermalResult;
	/**
	 * showerTimerDuration and hotWaterSystem start at -1 to mean "not received"; with -1,
	 * isHotWaterSystem34 and isHotWaterSystemPlus are both false.
	 */
	private int showerTimerDuration, gasUsagePointer, hotWaterSystem;
	private boolean showerTimerSupported;
	/**
	 * Written both by dhwNextSwitchpoint messages and by restoreState, so it is null until one of
	 * them runs.
	 */
	public ZoneSettings dhwNextSwitchpoint;
	private ZoneSettings dhwCurrentSwitchpoint;
	private String userSwitch1, userSwitch2;
	private String weatherDependentType;
	private String weatherDependent;
	/**
	 * The five weather setpoints are created once by createDefault and later only changed in place
	 * through setDisplayValue, so a reference taken from a getter keeps showing later updates.
	 */
	private SetpointTemperature weatherEndpoint;
	private SetpointTemperature weatherBasepoint;
	private SetpointTemperature weatherMax;
	private SetpointTemperature weatherMin;
	private SetpointTemperature weatherSummer;
	private String weatherNight;
	/**
	 * -1 until a roomInfluence message arrives.
	 */
	private float weatherRoomInfluence;
	private boolean closingValve, systemLeaking, ignitionProblem, shortTap, refillNeeded;
	/**
	 * -1 both before the first systemPressure message and after one whose "value" cannot be read
	 * as a number.
	 */
	private float waterPressure;
	private ScheduleManager dhwProgram0;
	private ScheduleManager dhwProgram1;
	private ScheduleManager dhwProgram2;
	/**
	 * Replaced by resetHomeEntranceDetection and restoreState; the home-entrance-detection
	 * messages seen by messageListener only log and do not write it.
	 */
	private UserProfileStore homeEntranceDetection;
	/**
	 * Per-day entries, indexed by the day number read from the dayassunday URI in messageListener.
	 */
	private TimerEntryStore dayAsSunday;
	private ThermostatState holidayMode;
	private boolean forcedSwitchedOff;
	/**
	 * Turns true on the first call of setForcedSwitchedOff and is never set back to false in this
	 * class.
	 */
	private boolean forcedSwitchedOffSet;
    private String gasUsagePage;
	/**
	 * Replaced as a whole by each /notifications message rather than merged.
	 */
	private ArrayList<DeviceEvent> errorList;
	private float flowTemperature;
	private BoilerRecognizer boilerRecognizer;
    private String ignitionProblemTsp = "";
	private TemperatureReading outdoorTemp;

	/**
	 * Both stay 0 until location messages, setLocation or restoreState set them, so getLocation
	 * gives (0, 0) before that.
	 */
	private double					latitude, longitude;

	private String displayCode;

	private String tempSid, tempSidExpTime, sid, sidExpTime, installerName;
	/**
	 * Begins as NO_SERVICE and changes only on a servicestate message.
	 */
	private com.bosch.rrc.app.data.rrc.ServiceState serviceState = com.bosch.rrc.app.data.rrc.ServiceState.NO_SERVICE;

	private float applianceVersion, applianceCmVersion;

	private String					operationMode;

	private FirmwareVersion firmware;

	private float gasUsageYearTotal, causeCode;

	/**
	 * Always the application context, because getInstance converts the caller's context before
	 * building the instance.
	 */
	private Context context = null;

	/**
	 * Guards instance in getInstance and isInstanceCreated; reset writes instance without taking
	 * it.
	 */
	private static final Object instanceLock = new Object();

	private static final String TAG = "a";

	/**
	 * Bound to the main looper, so every ResponseDispatcher, and with it every ResponseListener
	 * call made after a real reply, runs on the UI thread.
	 */
	private Handler mainHandler;

	/**
	 * Pending listeners keyed by the resource id they wait for; sendRequest always stores an
	 * ArrayList, which ResponseDispatcher relies on when it casts and clones the value.
	 */
	private SparseArray<List<ResponseListener>> responseListeners;

	private static RrcGatewayManager instance = null;


    /**
     * A plain flag set by callers through setConnecting; nothing else in this class reads or
     * writes it.
     */
    private boolean connecting;


    /**
	 * Private constructor.
	 */
	private RrcGatewayManager(Context context) {
        // Text fields start as empty strings, numbers meaning "not yet received" start at -1, and
        // flags start false, so getters return these values until the first message for each field
        // arrives.
        this.demoMode = false;
        this.connecting = false;
		this.context = context;
		userName = null;
		serialNumber = "";
		clientName = "";
		timezone = "";
		temperatureStep = 0;
		waterPressure = -1;
		cvSerial = "";
		applianceType = "";
		maintRequest = "";
		deviceStatus = "";
		hardwareVersion = "";
		loginPassword = "";
		temperatureCalibration = 0;
		ignitionProblem = false;
		shortTap = false;
		closingValve = false;
		systemLeaking = false;
		refillNeeded = false;
		pirSensitivity = "";
		preheating = "";
		cmType = "";
		outdoorTemp = null;
		fireplace = "";
		showerTimer = "";
		showerTimerDuration = -1;
		showerTimerSupported = false;
		thermalDesinfectDay = com.bosch.rrc.app.util.Weekday.MONDAY;
		thermalDesinfectTime = 60;
		thermalDesinfectState = "";
		lockUserInterface = false;
		programActive = -1;
		dhwOffDuringNight = false;
		dhwOffDuringAbsence = false;
		hotWaterMode = "";
		dhwOperationType = "";
		hotWaterSystem = -1;
		weatherDependent = "";
		weatherDependentType = "";
		weatherEndpoint = SetpointTemperature.createDefault();
		weatherBasepoint = SetpointTemperature.createDefault();
		weatherMax = SetpointTemperature.createDefault();
		weatherMin = SetpointTemperature.createDefault();
		weatherRoomInfluence = -1;
		weatherSummer = SetpointTemperature.createDefault();
		weatherNight = null;
		homeEntranceDetection = new UserProfileStore();
		dayAsSunday = new TimerEntryStore();
		holidayMode = new ThermostatState();
		userSwitch1 = "";
		userSwitch2 = "";
		latitude = 0;
		longitude = 0;
		gasUsagePointer = 0;
		gasUsageYearTotal = 0;
		flowTemperature = 0;
		boilerRecognizer = new BoilerRecognizer();
		displayCode = "";
		causeCode = 0;
		tempSid = "";
		tempSidExpTime = "";
		sid = "";
		sidExpTime = "";
		installerName = "";
		applianceVersion = 0;
		applianceCmVersion = 0;
		operationMode = "";
		forcedSwitchedOff = false;
		forcedSwitchedOffSet = false;
		gasUsagePage = "";

		errorList = new ArrayList<>();

		responseListeners = new SparseArray<>();

		// Created here so replies read on the client's thread can be handed to the main thread by
		// messageListener.
		mainHandler = new Handler(Looper.getMainLooper());

		// messageListener is a field initializer, and Java runs those before the constructor body,
		// so it is already set when it is registered on the new client.
		xmppManager = new GatewayClient();
		xmppManager.addMessageListener(messageListener);

		xmppManager.addConnectionCallback(new GatewayClient.ConnectionCallback() {
			@Override
			public void onDisconnected() {
				// On a lost connection the client's queue is cleared, all waiting listeners are
				// dropped without being called, and the watchdog for this instance is stopped.
				RrcGatewayManager.this.disconnectXmpp();
				RrcGatewayManager.this.clearResponseListeners();
                ConnectionWatchdog.getInstance(RrcGatewayManager.this, context).stop();
			}

			@Override
			public void onConnected() {
			}
		});

        // Built with the application context like the rest of the instance; only getSimulator
        // hands it out.
        simulator = new SimulatorObject(context);
	}

	/**
	 * Drops the singleton without taking instanceLock and lets getInstance build a new one with
	 * fresh defaults; a caller that still holds the old reference keeps working with the old
	 * object and its client.
	 */
	public static void reset(Context context) {
		instance = null;
		getInstance(context);
	}

	/**
	 * The resource id serves twice: its string is the URI sent, and the id is the key the listener
	 * waits under. For example, requestGet of R.string.xmpp_timezone is answered when a reply
	 * containing /gateway/time/timezone sets lastMessageResId to that same id.
	 */
	private void requestByResource(int requestType, int whatId, ResponseListener onResponseReceivedListener) {
		String uri = context.getString(whatId);
		sendRequest(requestType, whatId, uri, onResponseReceivedListener);
	}

	/**
	 * In demo mode, no message is sent: the listener, if any, is called at once with whatId and
	 * the method returns. Otherwise the listener is queued under whatId, at most once
	 * per id, and the message is sent. The answer then reaches it through ResponseDispatcher.
	 */
	private void sendRequest(int requestType, int whatId, String uri, ResponseListener onResponseReceivedListener) {
		if (isDemoMode()) {
			// No request is sent here, the listener is answered directly.
			if (onResponseReceivedListener != null) {
				onResponseReceivedListener.onResponse(whatId);
			}
			return;
		} else {
			// A null listener is allowed and only skips the queueing; the request is still sent
			// and the reply still updates the fields.
			if (onResponseReceivedListener != null) {
				List<ResponseListener> listeners = responseListeners.get(whatId);
				if (listeners == null) {
					listeners = new ArrayList<>();
					responseListeners.put(whatId, listeners);
				}
				// The contains check uses equals, so asking twice for the same id with the same
				// listener queues it once and calls it once per reply.
				if (!listeners.contains(onResponseReceivedListener)) {
					listeners.add(onResponseReceivedListener);
				}
			}
		}
		// The message goes out with an empty body and no ResultCallback, so a reply to a GET or
		// PUT reaches its caller only through responseListeners.
		xmppManager.sendMessage(requestType, uri, "", null);
	}

	public void clearResponseListeners() {
		// Called when the connection is lost and when a reply body matches nothing known; every
		// waiting listener is then forgotten and never called.
		responseListeners.clear();
		responseListeners = new SparseArray<>();
	}

	private void requestApplianceVersion() {
		// Needs firmware to be set already; it is called right after a versionFirmware message
		// stores it, and then asks for either the appliance version or the appliance cm version,
		// depending on isAtLeast21209.
		if (getFirmware().isAtLeast21209()) {
			requestPut(R.string.xmpp_appliance_version);
		} else {
			requestPut(R.string.xmpp_appliance_cm_version);
		}
	}


	/** The resource id of the last received message. */
	private int	lastMessageResId;

	/**
	 * Receives the XMPP messages of the gateway and updates the state of this
	 * class from them.
	 */
	private GatewayClient.MessageListener	messageListener	= new GatewayClient.MessageListener() {

										@Override
										public void onMessage(String message, String body) {

											// Branches are tested in order with contains, so when
											// one path is a prefix of another, the longer path
											// must be tested first, as the sid, tempsid,
											// switchpoint and gas usage pairs below are.
											Logger.warning(TAG, "processPacket messageContent: " + message);

											if (message.contains("/gateway/brandID")) {
												// The text is turned into bytes by hexToBytes, those
												// bytes become a String in the platform's default
												// charset, and that String is parsed as base 16;
												// text that is not hex digits makes parseInt throw
												// NumberFormatException.
												String valueString = JsonParser.parseValueString(message);

												// value is hexed by rrc.
												String unhexedCode = new String(UiHelper.hexToBytes(valueString));

												brandId = Integer.parseInt(unhexedCode, 16);
												lastMessageResId = R.string.xmpp_brand_id;
											} else if (message.contains("/gateway/update/strategy")) {
												// The update strategy value is kept in deviceStatus
												// and reported under the login GET id, so that
												// request's listeners are woken by this path.
												deviceStatus = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_login_get_request;
											} else if (message.contains("/gateway/uuid")) {
												uuid = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_uuid;
											} else if (message.contains("/gateway/versionFirmware")) {
												String firmwareVersion = JsonParser.parseValueString(message);
												firmware = new FirmwareVersion(firmwareVersion);

												lastMessageResId = R.string.xmpp_version_firmware;

												// Firmware has just been set, so the follow-up
												// request can choose between the two appliance
												// version URIs; its reply comes back through the
												// appliance version branches below.
												requestApplianceVersion();
											} else if (message.contains("/gateway/serialnumber")) {
												serialNumber = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_rrc_serial;
											} else if (message.contains("/gateway/time/timezone")) {
												timezone = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_timezone;
											} else if (message.contains("/system/interfaces/ems/brandbit")) {
												brandBit = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_system_interface_brandbit;
											} else if (message.contains("/system/appliance/serialnumber")) {
												cvSerial = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_appliance_serial;
											} else if (message.contains("/system/appliance/type")) {
												applianceType = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_appliance_type;
												// The appliance type is also passed to the
												// recognizer, and restoreState does the same so the
												// two stay in step.
												boilerRecognizer.setApplianceCode(applianceType);
											} else if (message.contains("/ecus/rrc/temperaturestep")) {
												temperatureStep = JsonParser.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_temperature_step;
											} else if (message.contains("/ecus/rrc/uiStatus")) {
												DeviceStatus currStatus = new DeviceStatus(message);
												// An invalid status is dropped and the previous
												// uiStatus is kept, but the id is still dispatched
												// so listeners are woken either way.
												if (currStatus.isValid()) {
													uiStatus = currStatus;
												}
												// Check to see if RRC needs to receive the current timestamp
												if (uiStatus != null) {
												// getClock may be null, which skips the time check;
												// the unit and separator below are still updated.
												if (uiStatus.getClock() != null && uiStatus.getClock().get(Calendar.YEAR) < 2013) {
													// RRC clock is before 2013, send current timestamp instead.
													Logger.wtf(TAG, "Sending current time to RRC");
													RrcCommandSender sender = new RrcCommandSender(RrcGatewayManager.this.context);
													sender.sendCurrentTime();
													// After the current time is sent, the local copy
													// gets the phone's time, so this uiStatus no longer
													// shows the old year.
													uiStatus.setClock(Calendar.getInstance());
												}
												if (!isDemoMode()) {
													// The unit is only taken over while not in demo mode.
													DefaultValues.getDefaultTemperature().setUnit(uiStatus.getUnit());
												}

												// Unlike the unit, the separator is taken over in
												// demo mode too.
												DefaultValues.getDefaultTemperature().setSeparator(uiStatus.getSeparator());
												}

												lastMessageResId = R.string.xmpp_home_ui_status;
											}
											else if (message.contains("/ecus/rrc/pm/ignition/status")) {
												ignitionProblem = UiHelper.parseBooleanString(JsonParser.parseValueString(message));
												// The timestamp is kept next to the flag and read
												// back through getIgnitionProblemTsp.
												ignitionProblemTsp = JsonParser.parseTimestamp(message);
												lastMessageResId = R.string.xmpp_home_ignition_problem;
											} else if (message.contains("/ecus/rrc/pm/shorttapping/status")) {
												shortTap = UiHelper.parseBooleanString(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_home_short_tap;
											} else if (message.contains("/system/appliance/cm/type")) {
												cmType = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_cm_type;
												boilerRecognizer.setApplianceSubCode(cmType);
											} else if (message.contains("/system/appliance/version")) {
												applianceVersion = JsonParser.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_appliance_version;
											} else if (message.contains("/system/appliance/cm/version")) {
												applianceCmVersion = JsonParser.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_appliance_cm_version;
											} else if (message.contains("/heatingCircuits/hc1/actualSupplyTemperature")) {
												flowTemperature = JsonParser.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_flow_temperature;
											} else if (message.contains("/ecus/rrc/pm/closingvalve/status")) {
												closingValve = UiHelper.parseBooleanString(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_home_closing_valve;
											} else if (message.contains("/ecus/rrc/pm/systemleaking/status")) {
												systemLeaking = UiHelper.parseBooleanString(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_home_system_leaking;
											} else if (message.contains("/ecus/rrc/userprogram/preheating")) {
												preheating = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_pre_heating;
											} else if (message.contains("/ecus/rrc/pm/refillneeded/status")) {
												refillNeeded = UiHelper.parseBooleanString(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_home_refill_needed;
											} else if (message.contains("/system/appliance/systemPressure")) {
												try {
													// Parsed straight from the JSON "value" field; any
													// exception, such as a missing or non-numeric value,
													// sets the -1 "unknown" mark.
													JSONObject root = new JSONObject(message);
													waterPressure = (float) root.getDouble("value");
												} catch (Exception ex) {
													waterPressure = -1;
												}
												lastMessageResId = R.string.xmpp_home_water_press;
											} else if (message.contains("/ecus/rrc/userprogram/activeprogram")) {
												programActive = JsonParser.parseIntValue(message);
												lastMessageResId = R.string.xmpp_clock_prog_active;
											} else if (message.contains("/ecus/rrc/selflearning/learnedprogram")) {
												learnedProgram = JsonParser.parseSampleBuffer(message);
												lastMessageResId = R.string.xmpp_learned_program;
											} else if (message.contains("/ecus/rrc/selflearning/nextSwitchpointEndtime")) {
												// Tested before nextSwitchpoint because that path is
												// a prefix of this one and would otherwise catch
												// these messages.
												nextSwitchpointEndtime = JsonParser.parseChannel(message);
												lastMessageResId = R.string.xmpp_selflearning_ns_endtime;
											} else if (message.contains("/ecus/rrc/selflearning/nextSwitchpoint")) {
												nextSwitchpoint = JsonParser.parseChannel(message);
												lastMessageResId = R.string.xmpp_selflearning_ns;
											} else if (message.contains("/ecus/rrc/userprogram/program0")) {
												program0 = JsonParser.parseChannelList(message);
												lastMessageResId = R.string.xmpp_clock_prog0;
											} else if (message.contains("/ecus/rrc/userprogram/program1")) {
												program1 = JsonParser.parseChannelList(message);
												lastMessageResId = R.string.xmpp_clock_prog1;
											} else if (message.contains("/ecus/rrc/userprogram/program2")) {
												program2 = JsonParser.parseChannelList(message);
												lastMessageResId = R.string.xmpp_clock_prog2;
											} else if (message.contains("/gateway/versionHardware")) {
												hardwareVersion = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_version_hardware;
											} else if (message.contains("/ecus/rrc/installerdetails")) {
												installerDetails = JsonParser.parseDeviceInfo(message);
												lastMessageResId = R.string.xmpp_installer_details;
											} else if (message.contains("/ecus/rrc/personaldetails")) {
												// A fresh ConnectionInfo is built for each message,
												// so values from an earlier message are not carried
												// over.
												personalDetails = new ConnectionInfo();
												personalDetails.parseJsonValue(message);
												lastMessageResId = R.string.xmpp_personal_details;
											} else if (message.contains("/system/location/latitude")) {
												// latitude and longitude arrive in separate
												// messages, so getLocation can briefly combine a new
												// value with an old one.
												latitude = JsonParser.parseDoubleField(message, "value");
												lastMessageResId = R.string.xmpp_map_latitude;
											} else if (message.contains("/system/location/longitude")) {
												longitude = JsonParser.parseDoubleField(message, "value");
												lastMessageResId = R.string.xmpp_map_longitude;
											} else if (message.contains("/heatingCircuits/hc1/temperatureAdjustment")) {
												temperatureCalibration = JsonParser
														.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_settings_temp_calibration_get;

											} else if (message.contains("/system/appliance/boilermaintenancerequest")) {
												maintRequest = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_boiler_maint_request;
											} else if (message.contains("/ecus/rrc/userprogram/userswitchpointname1")) {
												userSwitch1 = JsonParser.parseValueString(message);
												// An empty name, or one of the two fixed default
												// texts, is replaced by the localized string
												// resource, so the UI never shows a blank name.
												if (userSwitch1.equals("")
														|| userSwitch1.equals("Andere periode 1")) {
													userSwitch1 = context
															.getString(R.string.clock_prog_other_period1);
												}
												lastMessageResId = R.string.xmpp_clock_user_switch1;
											} else if (message.contains("/ecus/rrc/userprogram/userswitchpointname2")) {
												userSwitch2 = JsonParser.parseValueString(message);
												if (userSwitch2.equals("")
														|| userSwitch2.equals("Andere periode 2")) {
													userSwitch2 = context
															.getString(R.string.clock_prog_other_period2);
												}
												lastMessageResId = R.string.xmpp_clock_user_switch2;
											} else if (message.contains("/ecus/rrc/pirSensitivity")) {
												pirSensitivity = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_pir_sensitivity;
											} else if (message.contains("/system/sensors/temperatures/outdoor_t1")) {
												outdoorTemp = JsonParser.parseMeasurement(message);
												lastMessageResId = R.string.xmpp_outdoor_temp;
											} else if (message.contains("/dhwCircuits/dhwA/dhwOperationMode")) {
												hotWaterMode = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_dhw_operation_mode;
											} else if (message.contains("/dhwCircuits/dhwA/hotWaterSystem")) {
												// The float is truncated to int, so a value of 3.0
												// gives 3, which isHotWaterSystem34 and
												// isHotWaterSystemPlus then test.
												hotWaterSystem = (int) JsonParser.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_dhw_system;
											} else if (message.contains("/dhwCircuits/dhwA/dhwCurrentSwitchpoint")) {
												dhwCurrentSwitchpoint = JsonParser.parseDaySchedule(message);
												lastMessageResId = R.string.xmpp_dhw_current_switch;
											} else if (message.contains("/dhwCircuits/dhwA/dhwNextSwitchpoint")) {
												dhwNextSwitchpoint = JsonParser.parseDaySchedule(message);
												lastMessageResId = R.string.xmpp_dhw_next_switch;
											} else if (message.contains("/heatingCircuits/hc1/control")) {
												weatherDependent = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_weather_dependent;
											} else if (message.contains("/heatingCircuits/hc1/type")) {
												weatherDependentType = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_weather_dependent_type;
											} else if (message.contains("/ecus/rrc/weatherDependent/endPointSupply")) {
												weatherEndpoint.setDisplayValue(JsonParser.parseFloatValue(message));
												lastMessageResId = R.string.xmpp_weather_param_endpoint;
											} else if (message.contains("/ecus/rrc/weatherDependent/basePointSupply")) {
												weatherBasepoint.setDisplayValue(JsonParser
														.parseFloatValue(message));
												lastMessageResId = R.string.xmpp_weather_param_basepoint;
											} else if (message.contains("/ecus/rrc/weatherDependent/maxSupply")) {
												weatherMax.setDisplayValue(JsonParser
														.parseFloatValue(message));
												lastMessageResId = R.string.xmpp_weather_param_max;
											} else if (message.contains("/ecus/rrc/weatherDependent/minSupply")) {
												weatherMin.setDisplayValue(JsonParser
														.parseFloatValue(message));
												lastMessageResId = R.string.xmpp_weather_param_min;
											} else if (message.contains("/ecus/rrc/weatherDependent/roomInfluence")) {
												weatherRoomInfluence = JsonParser
														.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_weather_param_room;
											} else if (message.contains("/ecus/rrc/weatherDependent/summerSwitchOff")) {
												weatherSummer.setDisplayValue(JsonParser
														.parseFloatValue(message));
												lastMessageResId = R.string.xmpp_weather_param_summer;
											} else if (message.contains("/ecus/rrc/weatherDependent/nightSwitchOff")) {
												weatherNight = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_weather_param_night;
											} else if (message.contains("/ecus/rrc/weatherDependent/forcedSwitchedOff")) {
												setForcedSwitchedOff(UiHelper.parseOnOff(JsonParser.parseValueString(message)));
												lastMessageResId = R.string.xmpp_wdc_forced_switched_off;
											} else if (message.contains("/ecus/rrc/userprogram/fireplacefunction")) {
												fireplace = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_fireplace;
											} else if (message.contains("/dhwCircuits/dhwA/extraDhw/status")) {
												showerTimer = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_shower_timer;
											} else if (message.contains("/dhwCircuits/dhwA/extraDhw/duration")) {
												// Integer.valueOf throws NumberFormatException for a
												// value that is not a whole number, which leaves
												// onMessage before any dispatch.
												showerTimerDuration = Integer.valueOf(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_shower_timer_duration;
											} else if (message.contains("/dhwCircuits/dhwA/extraDhw/supported")) {
												showerTimerSupported = Boolean.valueOf(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_shower_timer_supported;
											} else if (message.contains("/dhwCircuits/dhwA/thermaldesinfect/state")) {
												thermalDesinfectState = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_dhw_thermaldesinfect_state;
											} else if (message.contains("/dhwCircuits/dhwA/thermaldesinfect/weekday")) {
												String day = JsonParser.parseValueString(message);
												// The weekday comes from the abbreviation sent by
												// the controller; thermal disinfection time and
												// state come in separate messages.
												thermalDesinfectDay = com.bosch.rrc.app.util.Weekday.fromAbbreviation(day);
												lastMessageResId = R.string.xmpp_dhw_thermaldesinfect_weekday;
											} else if (message.contains("/dhwCircuits/dhwA/thermaldesinfect/time")) {
												thermalDesinfectTime = Integer
														.valueOf(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_dhw_thermaldesinfect_time;
											} else if (message.contains("/dhwCircuits/dhwA/thermaldesinfect/lastresult")) {
												lastThermalResult = JsonParser.parseValueString(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_dhw_thermaldesinfect_lastresult;
											} else if (message.contains("/ecus/rrc/lockuserinterface")) {
												lockUserInterface = Boolean
														.valueOf(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_lock_user_interface;
											} else if (message.contains("/ecus/rrc/dayassunday/day")
													&& message.contains("active")) {

												// Extract day number from uri.
												String messageParts[] = message.split("/");
												// The whole message is split on "/", so this assumes
												// the URI holds the first slash. For text starting
												// {"id":"/ecus/rrc/dayassunday/day3/active", part 4
												// is "day3" and substring(3) gives "3".
												String dayString = messageParts[4].substring(3);

												String activeOnWeekDay = JsonParser.parseValueString(message);
												// The on/off text becomes a boolean stored for that
												// day number.
												dayAsSunday.setActive(Integer.valueOf(dayString), UiHelper.parseOnOff(activeOnWeekDay));

												String key = "xmpp_dayassunday_day" + dayString + "_active";
												// The id is looked up by name, as in
												// "xmpp_dayassunday_day3_active", so each day and
												// field must have its own string resource for
												// listeners to be woken.
												lastMessageResId = UiHelper.getStringResourceId(context, key);
											} else if (message.contains("/ecus/rrc/dayassunday/day")
													&& message.contains("date")) {

												// Extract day number from uri.
												String messageParts[] = message.split("/");
												String dayString = messageParts[4].substring(3);

												String dateText = JsonParser.parseValueString(message);
												dayAsSunday.setDate(Integer.valueOf(dayString), dateText);

												String key = "xmpp_dayassunday_day" + dayString + "_date";
												// Same lookup as for active, with a "_date" suffix
												// in the key.
												lastMessageResId = UiHelper.getStringResourceId(context, key);
											} else if (message.contains("/ecus/rrc/dayassunday/day")
													&& message.contains("mode")) {

												// Extract day number from uri.
												String messageParts[] = message.split("/");
												String dayString = messageParts[4].substring(3);

												String data = JsonParser.parseValueString(message);
												dayAsSunday.setType(Integer.valueOf(dayString), data);

												String key = "xmpp_dayassunday_day" + dayString + "_mode";
												// Same lookup as for active, with a "_mode" suffix
												// in the key.
												lastMessageResId = UiHelper.getStringResourceId(context, key);
											} else if (message.contains("/heatingCircuits/hc1/holidayMode/activated")) {
												// Activated and status messages both update the
												// holidayMode object in place and are always
												// dispatched.
												holidayMode.setStartValid(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_holiday_mode_activated;
											} else if (message.contains("/heatingCircuits/hc1/holidayMode/status")) {
												holidayMode.setEndValid(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_holiday_mode_status;
											} else if (message.contains("/heatingCircuits/hc1/holidayMode/start")) {
												// The start time is dispatched only when it parses;
												// if it does not, lastMessageResId stays 0 and no
												// listener is woken.
												if (holidayMode.parseStartTime(JsonParser.parseValueString(message))) {
													lastMessageResId = R.string.xmpp_holiday_mode_start;
												}
											} else if (message.contains("/heatingCircuits/hc1/holidayMode/end")) {
												if (holidayMode.parseEndTime(JsonParser.parseValueString(message))) {
													lastMessageResId = R.string.xmpp_holiday_mode_end;
												}
												lastMessageResId = R.string.xmpp_holiday_mode_end;
											} else if (message.contains("/heatingCircuits/hc1/holidayMode/temperature")) {
												float targetValue = JsonParser.parseFloatValue(message);
												// The holiday temperature is wrapped as a
												// FixedTemperature and dispatched only when
												// setTemperature returns true.
												FixedTemperature holidayModeTemperature = FixedTemperature.ofValue(targetValue);
												if (holidayMode.setTemperature(holidayModeTemperature)) {
													lastMessageResId = R.string.xmpp_holiday_mode_temperature;
												}
											} else if (message.contains("/system/appliance/displaycode")) {
												displayCode = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_display_code;
											} else if (message.contains("/system/appliance/causecode")) {
												causeCode = JsonParser.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_cause_code;
											} else if (message.contains("/gateway/remote/tempsidexptime")) {
												// Tested before tempsid, because
												// "/gateway/remote/tempsid" is a prefix of this
												// path.
												tempSidExpTime = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_temp_sid_exptime;
											} else if (message.contains("/gateway/remote/tempsid")) {
												tempSid = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_temp_sid;
											}

											else if (message.contains("/gateway/remote/sidexptime")) {
												// Tested before sid, because "/gateway/remote/sid"
												// is a prefix of this path.
												sidExpTime = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_sid_exptime;
											} else if (message.contains("/gateway/remote/sid")) {
												sid = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_sid;
											} else if (message.contains("/gateway/remote/installername")) {
												installerName = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_service_company_name;
											} else if (message.contains("/gateway/remote/servicestate")) {
												serviceState = com.bosch.rrc.app.data.rrc.ServiceState.getServiceState(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_service_state;
											} else if (message.contains("/ecus/rrc/recordings/gasusagePointer")) {
												// Tested before the gasusage page branch further
												// down, because that branch's path is a prefix of
												// this one.
												gasUsagePointer = JsonParser.parseIntValue(message);
												lastMessageResId = R.string.xmpp_gas_usage_pointer;
											} else if (message.contains("/ecus/rrc/recordings/yearTotal")) {
												gasUsageYearTotal = JsonParser.parseFloatValue(message);
												lastMessageResId = R.string.xmpp_gas_usage_year_total;
											} else if (message.contains("/heatingCircuits/hc1/operationMode")) {
												operationMode = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_operation_mode;
											} else if (message.contains("/ecus/rrc/recordings/gasusage")) {
												gasUsagePage = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_gas_usage_page;
											} else if (message.contains("/dhwCircuits/dhwA/dhwProgram0")) {
												dhwProgram0 = JsonParser.parseSchedule(message);
												lastMessageResId = R.string.xmpp_dhw_program_0;
											} else if (message.contains("/dhwCircuits/dhwA/dhwProgram1")) {
												dhwProgram1 = JsonParser.parseSchedule(message);
												lastMessageResId = R.string.xmpp_dhw_program_1;
											} else if (message.contains("/dhwCircuits/dhwA/dhwProgram2")) {
												dhwProgram2 = JsonParser.parseSchedule(message);
												lastMessageResId = R.string.xmpp_dhw_program_2;
											} else if (message.contains("/dhwCircuits/dhwA/dhwOffDuringAbsence")) {
												dhwOffDuringAbsence = UiHelper.parseBooleanString(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_dhw_off_absence;
											} else if (message.contains("/dhwCircuits/dhwA/dhwOffDuringNight")) {
												dhwOffDuringNight = UiHelper.parseBooleanString(JsonParser.parseValueString(message));
												lastMessageResId = R.string.xmpp_dhw_off_night;
											} else if (message.contains("/dhwCircuits/dhwA/dhwOperationType")) {
												dhwOperationType = JsonParser.parseValueString(message);
												lastMessageResId = R.string.xmpp_dhw_operation_type;

											} else if (message.contains("/notifications")) {
												// The whole notification list is replaced by the
												// parsed entries.
												errorList = JsonParser.parseActivityEntries(message);
												lastMessageResId = R.string.xmpp_notifications;
											} else if (message.contains("/ecus/rrc/homeentrancedetection")) {
												// 0 means nothing is dispatched for these messages,
												// but the watchdog's missed count is still reset
												// below.
												lastMessageResId = 0;
												Logger.info(TAG, "HED message received -> Handled by hedDeviceList");
											} else {
												// Reached only when no known path matched. The body
												// is tried in turn as an alarm reply, as an email
												// reply and as a PUT acknowledgement.
												String alarmResponse = null;
												try {
													// A JarException means the body is not an alarm
													// reply, and alarmResponse stays null.
													alarmResponse = xmppManager.getCredentials().decodeAlarmResponse(body);
												} catch (JarException ex) {
													// not an alarm response
												}

												// When the body is not an alarm reply, isResolved
												// starts true, so the email and PUT checks below are
												// skipped and only the watchdog reset runs. A
												// decoded alarm reply starts unresolved until one of
												// the four known paths matches.
												boolean isResolved = alarmResponse == null;
												if (alarmResponse != null) {
													if (alarmResponse.contains("/gservice_alarm/registerDevice")) {
														isResolved = true;
														Logger.info(TAG,
																"Received registerDevice response: " + alarmResponse);
													} else if (alarmResponse
															.contains("/gservice_alarm/showDevice")) {
														Logger.info(TAG,
																"Received showDevice response: " + alarmResponse);
														isResolved = true;
														ResultCallback resultCallback = xmppManager.getPendingCallback();
														if (resultCallback != null) {
															// showDevice reports success only when its status is
															// "OK", in any letter case; any other status calls
															// onFailure.
															String status = JsonParser.parseStatus(alarmResponse);
															if (status.equalsIgnoreCase("OK")) {
																resultCallback.onSuccess();
															} else {
																resultCallback.onFailure();
															}
														}
													} else if (alarmResponse.contains(
															"/gservice_alarm/unregisterDeviceGroup")) {
														Logger.info(TAG,
																"Received unregisterDeviceGroup response: "
																		+ alarmResponse);
														isResolved = true;
														ResultCallback resultCallback = xmppManager.getPendingCallback();
														if (resultCallback != null) {
															// unregisterDeviceGroup always reports success when
															// a pending callback exists; registerDevice and
															// updateDeviceGroup only clear it.
															resultCallback.onSuccess();
														}
													} else if (alarmResponse.contains(
															"/gservice_alarm/updateDeviceGroup")) {
														Logger.info(TAG,
																"Received updateDeviceGroup response: "
																		+ alarmResponse);
														isResolved = true;
													}

													if (isResolved) {
														Logger.warning(TAG, "Clear LastPutResponseListener");
														// The pending callback is cleared after any of the
														// four known alarm replies, whether or not it was
														// called.
														xmppManager.clearPendingCallback();
													}
												}

												String emailResponse = null;
												if (!isResolved) {
													try {
														// Tried only for alarm replies with an unknown path;
														// a decode failure prints the stack trace and leaves
														// the body unresolved.
														emailResponse = xmppManager.getCredentials().decodeEmailResponse(body);
													} catch (JarException e) {
														e.printStackTrace();
													}
													isResolved = emailResponse != null;

													if (isResolved) {
														if (emailResponse.contains("/gservice_smtp/nefit/rrc/send")) {
															Logger.info(TAG,
																	"Email response: " + emailResponse);
														} else {
															// A decoded email reply for any other path does not
															// count as resolved and falls through to the checks
															// below.
															isResolved = false;
														}
													}
												}

												if (!isResolved) {
													// This exact body is taken as the acknowledgement of
													// a PUT: the pending callback, if any, gets
													// onSuccess, is cleared, and the watchdog's missed
													// count is reset.
													if (body.equals("connection: close")) {
														// This type of message is received after a PUT message
														Logger.debug(TAG,
																"Received PUT response.");
														ResultCallback resultCallback = xmppManager.getPendingCallback();
														if (resultCallback != null) {
															resultCallback.onSuccess();
														}

														Logger.warning(TAG, "Clear LastPutResponseListener");
														xmppManager.clearPendingCallback();
														ConnectionWatchdog.getInstance(RrcGatewayManager.this, context).resetMissedCount();
													} else {
														Logger.debug(TAG,
																"The 'messageContent' did not contain get URI. The complete body is: "
																		+ body);
														// Any other unknown body drops every waiting
														// response listener, so callers waiting for a reply
														// are never called.
														clearResponseListeners();
													}
													// Returns before the common tail, so neither branch
													// above posts a dispatcher.
													return;
												}
											}

                                    // Every message that reaches this point, known or resolved,
                                    // counts as a sign of life for the watchdog.
                                    ConnectionWatchdog.getInstance(RrcGatewayManager.this, context).resetMissedCount();

                                    if(lastMessageResId != 0) {
                                        // lastMessageResId is read and reset on the client's
                                        // thread, while the listeners are called later on the main
                                        // thread with the id copied into the dispatcher.
                                        mainHandler.post(new ResponseDispatcher(lastMessageResId));
                                        lastMessageResId = 0;
									}
								}
							};



	/**
	 * Notifies the listeners waiting for the response with the given resource
	 * id on the main thread.
	 */
	private class ResponseDispatcher implements Runnable {

		/**
		 * A copy of lastMessageResId taken when the dispatcher was posted, so later messages
		 * cannot change which listeners this run wakes.
		 */
		private int	resourceId;

		public ResponseDispatcher(int resourceId) {
			this.resourceId = resourceId;
		}

		@Override
		public void run() {
			if (resourceId == 0) {
				return;
			}

			// The value may be missing if the listeners were cleared, or never queued, for this
			// id; then nothing happens.
			ArrayList<ResponseListener> listeners = (ArrayList<ResponseListener>) responseListeners.get(resourceId);

			if (listeners != null) {
				// The listeners are called on a copy, the original list is cleared first.
				ArrayList<ResponseListener> responseListenersClone = (ArrayList<ResponseListener>) listeners.clone();
				listeners.clear();
				for (ResponseListener onResponseReceivedListener : responseListenersClone) {
					onResponseReceivedListener.onResponse(resourceId);
				}
			}
		}
	}

	/**
	 * Restores the application state from the saved entries.
	 *
	 * @param entries
	 *            A {@link HashMap} of {@link String} type to {@link Object} that holds the state of the application.
	 */
	public void restoreState(HashMap<String, Object> entries) {
		// Keys carry an "m" prefix. Fields of primitive type are unboxed, so a missing key for any
		// of them throws NullPointerException, while a missing key for an object field leaves that
		// field null.
		uiStatus = (DeviceStatus) entries.get("mUIStatus");
		temperatureStep = (Float) entries.get("mTemperatureStep");
		errorList = (ArrayList<DeviceEvent>) entries.get("mErrorList");
		waterPressure = (Float) entries.get("mWaterPressure");
		cvSerial = (String) entries.get("mCvSerial");
		applianceType = (String) entries.get("mApplianceType");
		// The recognizer is fed the restored appliance type and cm type, as messageListener does,
		// so it matches the restored fields.
		boilerRecognizer.setApplianceCode(applianceType);
		maintRequest = (String) entries.get("mMaintRequest");
		deviceStatus = (String) entries.get("mDeviceStatus");
		hardwareVersion = (String) entries.get("mHardwareVersion");
		loginPassword = (String) entries.get("mLoginPassword");
		temperatureCalibration = (Float) entries.get("mTemperatureCalibration");
		ignitionProblemTsp = (String) entries.get("mIgnitionProblemTsp");
		ignitionProblem = (Boolean) entries.get("mIgnitionProblem");
		shortTap = (Boolean) entries.get("mShortTap");
		closingValve = (Boolean) entries.get("mClosingValve");
		systemLeaking = (Boolean) entries.get("mSystemLeaking");
		refillNeeded = (Boolean) entries.get("mRefillNeeded");
		pirSensitivity = (String) entries.get("mSensitivity");
		preheating = (String) entries.get("mPreheating");
		cmType = (String) entries.get("mCmType");
		boilerRecognizer.setApplianceSubCode(cmType);
		outdoorTemp = (TemperatureReading) entries.get("mOutdoorTemp");
		hotWaterMode = (String) entries.get("mHotWaterMode");
		dhwOperationType = (String) entries.get("mDhwOperationType");
		hotWaterSystem = (Integer) entries.get("mHotWaterSystem");
		dhwOffDuringNight = (Boolean) entries.get("mDhwOffDuringNight");
		dhwOffDuringAbsence = (Boolean) entries.get("mDhwOffDuringAbsence");
		fireplace = (String) entries.get("mFireplace");
		showerTimer = (String) entries.get("mShowerTimer");
		showerTimerDuration = (Integer) entries.get("mShowerTimerDuration");
		program0 = (WeekProgram) entries.get("mProgram0");
		program1 = (WeekProgram) entries.get("mProgram1");
		program2 = (WeekProgram) entries.get("mProgram2");
		dhwProgram0 = (ScheduleManager) entries.get("mDhwProgram0");
		dhwProgram1 = (ScheduleManager) entries.get("mDhwProgram1");
		dhwProgram2 = (ScheduleManager) entries.get("mDhwProgram2");
		dhwNextSwitchpoint = (ZoneSettings) entries.get("mDhwNextSwitchPoint");
		programActive = (Integer) entries.get("mProgramActive");
		weatherDependent = (String) entries.get("mWeatherDependent");
		weatherDependentType = (String) entries.get("mWeatherDependentType");
		// The weather setpoints are updated in place, not replaced, so references held elsewhere
		// stay current.
		weatherEndpoint.setDisplayValue((Float) entries.get("mWeatherParamEndpoint"));
		weatherBasepoint.setDisplayValue((Float) entries.get("mWeatherParamBasepoint"));
		weatherMax.setDisplayValue((Float) entries.get("mWeatherParamMax"));
		weatherMin.setDisplayValue((Float) entries.get("mWeatherParamMin"));
		weatherRoomInfluence = (Float) entries.get("mWeatherParamRoom");
		weatherSummer.setDisplayValue((Float) entries.get("mWeatherParamSummer"));
		weatherNight = (String) entries.get("mWeatherParamNight");
		installerDetails = (ContactInfo) entries.get("mInstallerDetails");
		personalDetails = (ConnectionInfo) entries.get("mPersonalDetails");
		// These three objects are replaced by the saved ones, so references taken from the old
		// objects no longer follow this instance.
		homeEntranceDetection = (UserProfileStore) entries.get("mHomeEntranceDetectionObject");
		dayAsSunday = (TimerEntryStore) entries.get("mDayAsSundayObject");
		holidayMode = (ThermostatState) entries.get("mHolidayModeObject");
		userSwitch1 = (String) entries.get("mUserSwitch1");
		userSwitch2 = (String) entries.get("mUserSwitch2");
		latitude = (Double) entries.get("mLatitude");
		longitude = (Double) entries.get("mLongitude");
		firmware = (FirmwareVersion) entries.get("mFirmware");
		learnedProgram = (WeekSchedule) entries.get("mLearnedProgram");
		thermalDesinfectDay = (com.bosch.rrc.app.util.Weekday) entries.get("mThermalDesinfectionDay");
		thermalDesinfectTime = (Integer) entries.get("mThermalDesinfectionTime");
		thermalDesinfectState = (String) entries.get("mThermalDesinfectionState");
	}

	/**
	 * Returns the single instance of this class, creating it if needed.
	 *
	 * @param context
	 *            the context
	 * @return the an instance of {@link RrcGatewayManager}, loads a new instance if there is none.
	 */
	public static RrcGatewayManager getInstance(Context context) {
		Logger.info(TAG, "getInstance");
		// Only the application context is kept, so the long-lived singleton does not hold an
		// Activity.
		context = context.getApplicationContext();

		// The demo state is built once, when demo mode starts (setDemoMode); rebuilding it on
		// every call would undo the user's demo changes.

		synchronized (instanceLock) {
			// Creation and the null check are done under the lock, so two threads cannot each
			// build an instance.
			if (instance == null) {
				instance = new RrcGatewayManager(context.getApplicationContext());
				// The temperature unit and separator start from the stored preferences on first
				// creation; later uiStatus messages overwrite them, the unit only outside demo
				// mode.
				DefaultValues.getDefaultTemperature().setUnit(com.bosch.rrc.app.config.prefs.FcmPrefs.getTemperatureUnit());
				DefaultValues.getDefaultTemperature().setSeparator(com.bosch.rrc.app.config.prefs.FcmPrefs.getDecimalSeparator());
			}

			return instance;
		}
	}

	public static boolean isInstanceCreated() {
		// Reads instance under the same lock as getInstance.
		synchronized (instanceLock) {
			return instance != null;
		}
	}

	public GatewayClient getXmppManager() {
		return xmppManager;
	}

	public boolean isDemoMode() {
		return demoMode;
	}

	public void setDemoMode(Context context, boolean demoMode) {
		// broadcast if it was CONNECTED but now will be DISCONNECTED
		if (this.demoMode && !demoMode) {
            // Runs only when demo mode is switched from on to off, before the flag changes.
            RrcStateUpdater.initialize(context);
		}

		this.demoMode = demoMode;

		// also broadcast if it will be CONNECTED
		if (demoMode) {
			// Runs on every call with true, even when demo mode was already on, so the demo state
			// is rebuilt each time.
			RrcStateUpdater.populateDefaultSettings(context, this);
		}
	}

	public void setXmppListener(GatewayClient.DisconnectListener listener) {
		// Passes the listener on to the client; setting a new one goes through the client's
		// setDisconnectListener.
		if (xmppManager != null) {
			xmppManager.setDisconnectListener(listener);
		}
	}

	public void xmppConnectionManagerInit() {
		Logger.info(TAG, "xmppConnectionManagerInit");

		// Copies the current profile's serial number, access code and password into the fields
		// connectXmpp uses, so it must run before connecting; with no profile the earlier values,
		// such as a null userName, stay.
		Profile profile = ProfileManager.getInstance(context).getCurrentProfile();
		if (profile != null) {
			setUserName(profile.getSerialNumber());
			setClientName(profile.getAccessCode());
			setLoginPassword(profile.getPassword());
		}
	}

	public void removeResponseListener(ResponseListener onResponseReceivedListener) {
		// A null argument throws NullPointerException; otherwise the listener is removed, by
		// equals, from the list of every id it waits for.
		Objects.requireNonNull(onResponseReceivedListener, "onResponseReceivedListener is null");
		for (int index = 0; index < responseListeners.size(); index++) {
			List<ResponseListener> listeners = responseListeners.valueAt(index);
			Objects.requireNonNull(listeners, "listeners is null");
			listeners.remove(onResponseReceivedListener);
		}
	}

	public void disconnectXmppManager() {
		// Asks the client to disconnect; pending listeners are cleared through the connection
		// callback's onDisconnected.
		xmppManager.disconnect();
	}

	public void requestGet(int resourceId) {
		// Without a listener the reply still updates the fields; only no one is notified.
		requestGetWith(resourceId, null);
	}

	public void requestGetWith(int resourceId, ResponseListener onResponseReceivedListener) {
		// GET requests are sent with request type 4.
		requestByResource(4, resourceId, onResponseReceivedListener);
	}

	public void requestPut(int resourceId) {
		requestPutWith(resourceId, null);
	}

	public void requestPutWith(int resourceId, ResponseListener onResponseReceivedListener) {
		// PUT requests are sent with request type 3.
		requestByResource(3, resourceId, onResponseReceivedListener);
	}

	public boolean isForcedSwitchedOff() {
		return forcedSwitchedOff;
	}

	public void requestClockProgram(ResponseListener onResponseReceivedListener) {
		// getProgramActive already returns 2 when home entrance detection is on, so program 2 is
		// asked for then. Program 1 or 2 follows the active number, and -1 or any other value asks
		// for program 0.
		int active = getProgramActive();
		switch (active) {
			case 1:
				requestPutWith(R.string.xmpp_clock_prog1, onResponseReceivedListener);
				break;
			case 2:
				requestPutWith(R.string.xmpp_clock_prog2, onResponseReceivedListener);
				break;
			default:
				requestPutWith(R.string.xmpp_clock_prog0, onResponseReceivedListener);
				break;
		}
	}

	public void requestPutWithValue(int resourceId, String value, ResponseListener onResponseReceivedListener) {
		// The value is sent in place of a resource URI. In demo mode, the listener is answered
		// at once and nothing is sent.
		sendRequest(3, resourceId, value, onResponseReceivedListener);
	}

	public void sendAlarmRequest(String command, String message, ResultCallback resultCallback) {
		// Sent with request type 2 and a callback; alarm replies are matched in messageListener
		// through the client's getPendingCallback.
		xmppManager.sendMessage(2, command, message, resultCallback);
	}

	public void unregisterDevice(String groupKey, ResultCallback resultCallback) {
		// The reply is handled by the alarm branch of messageListener; an unregisterDeviceGroup
		// reply calls onSuccess.
		xmppManager.sendAlarm(groupKey, resultCallback);
	}

	public void sendEmailRequest(String message, Context context) {
		// The reply is recognised by the email branch of messageListener, which only logs it.
		xmppManager.sendEmail(message);
	}

	public boolean isRrcConnectionActive() {
		// isAvailable is asked twice, once for the log and once for the result, so the two may
		// differ if the state changes in between.
		Logger.debug(TAG, String.format("isRRCConnectionActive: %s", xmppManager.isAvailable()));
		return xmppManager.isAvailable();
	}

	public boolean isRrcSessionReady() {
		// The connection manager's connected state, over xmpp or the LAN (its type 1 or 2).
		return xmppManager.isConnected();
	}

	public boolean isXmppConnected() {
		return xmppManager.isXmppConnected();
	}

	public synchronized void connectXmpp() throws XmppConnectionManager.AuthenticationException, IOException,
			InterruptedException, SmackException.AlreadyConnectedException, SmackException.AlreadyLoggedInException,
			SmackException.SecurityRequiredByClientException, XMPPException {
		// Does nothing when the client is already available. Synchronized on this instance, so two
		// callers cannot start a connect at the same time.
		if (!xmppManager.isAvailable()) {
            // The watchdog's missed count starts from zero for each new connect.
            ConnectionWatchdog.getInstance(this, context).resetMissedCount();
			xmppManager.connect(context, userName, clientName, loginPassword);
		}
	}

	public void disconnectXmpp() {
		// Only clears the client's send queue; the connection callback calls this on disconnect,
		// and disconnectXmppManager closes the link.
		xmppManager.clearQueue();
	}

	/**
	 * Method to get the value of serialNumber
	 *
	 * @return the serial number of the gateway
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

	/**
	 * Method to get the value of timezone
	 *
	 * @return the timezone of the device.
	 */
	public String getTimezone() {
		return timezone;
	}

	public int getBrandId() {
		return brandId;
	}

	public float getTemperatureStep() {
		// For a simulated setup in Celsius, this returns the value received from the controller;
		// any other case returns 0.5, such as any Fahrenheit setup.
		if (SettingsDefaults.isSimulated() && DefaultValues.getDefaultTemperature().getUnit().equals(Temperature.Unit.CELSIUS))
			return temperatureStep;
		else
			return 0.5f;
	}

	public void setTemperatureStep(float temperatureStep) {
		this.temperatureStep = temperatureStep;
	}

	public DeviceStatus getUiStatus() {
		return uiStatus;
	}

	/** The day program screens draw once the ui status has arrived. */
	public boolean isDataLoaded() {
		// True once any valid uiStatus message, or restoreState, has set uiStatus.
		return uiStatus != null;
	}

	public String getHotWaterMode() {
		return hotWaterMode;
	}

	public void setHotWaterMode(String mode) {
		hotWaterMode = mode;
	}

	public String getDhwOperationType() {
		return dhwOperationType;
	}

	public void setDhwOperationType(String type) {
		dhwOperationType = type;
	}

	public boolean isHotWaterSystem34() {
		// True only for system codes 3 and 4; -1 before the value arrives gives false.
		return hotWaterSystem == 3 || hotWaterSystem == 4;
	}

	public boolean isHotWaterSystemPlus() {
		// Same as isHotWaterSystem34 with code 2 added.
		return hotWaterSystem == 2 || hotWaterSystem == 3 || hotWaterSystem == 4;
	}

	public SwitchPoint getNextSwitchpoint() {
		return nextSwitchpoint;
	}

	public void setNextSwitchpoint(SwitchPoint nextSwitchpoint) {
		this.nextSwitchpoint = nextSwitchpoint;
	}

	public SwitchPoint getNextSwitchpointEndtime() {
		return nextSwitchpointEndtime;
	}

	public void setProgramActive(int programActive) {
		this.programActive = programActive;
	}

	public WeekProgram getProgram0() {
		return program0;
	}

	public WeekProgram getProgram1() {
		return program1;
	}

	public WeekProgram getProgram2() {
		return program2;
	}

	public boolean isDhwOffDuringAbsence() {
		return dhwOffDuringAbsence;
	}

	public void setDhwOffDuringAbsence(boolean dhwOffDuringAbsence) {
		this.dhwOffDuringAbsence = dhwOffDuringAbsence;
	}

	public boolean isDhwOffDuringNight() {
		return dhwOffDuringNight;
	}

	public void setDhwOffDuringNight(boolean dhwOffDuringNight) {
		this.dhwOffDuringNight = dhwOffDuringNight;
	}

	public void setShowerTimer(boolean isTimerSet) {
		// Stored as on/off text, the same form that extraDhw/status messages write into
		// showerTimer.
		showerTimer = UiHelper.toOnOff(isTimerSet);
	}

	public boolean isRefillNeeded() {
		return refillNeeded;
	}

	public ScheduleManager getDhwProgram0() {
		return dhwProgram0;
	}

	public ScheduleManager getDhwProgram1() {
		return dhwProgram1;
	}

	public ScheduleManager getDhwProgram2() {
		return dhwProgram2;
	}

	public String getWeatherDependentType() {
		return weatherDependentType;
	}

	public void setWeatherDependentType(String weatherDependentType) {
		this.weatherDependentType = weatherDependentType;
	}

	public String getWeatherDependent() {
		return weatherDependent;
	}

	public void setWeatherDependent(String weatherDependent) {
		this.weatherDependent = weatherDependent;
	}

	public SetpointTemperature getWeatherEndpoint() {
		return weatherEndpoint;
	}

	public SetpointTemperature getWeatherBasepoint() {
		return weatherBasepoint;
	}

	public SetpointTemperature getWeatherMax() {
		return weatherMax;
	}

	public SetpointTemperature getWeatherMin() {
		return weatherMin;
	}

	public float getWeatherRoomInfluence() {
		return weatherRoomInfluence;
	}

	public void setWeatherRoomInfluence(float weatherRoomInfluence) {
		this.weatherRoomInfluence = weatherRoomInfluence;
	}

	public SetpointTemperature getWeatherSummer() {
		return weatherSummer;
	}

	public String getWeatherNight() {
		return weatherNight;
	}

	public void setWeatherNight(String weatherNight) {
		this.weatherNight = weatherNight;
	}

	public boolean isClosingValve() {
		return closingValve;
	}

	public boolean isSystemLeaking() {
		return systemLeaking;
	}

	public boolean isIgnitionProblem() {
		return ignitionProblem;
	}

	public String getIgnitionProblemTsp() {
		return ignitionProblemTsp;
	}


    public boolean isShortTap() {
		return shortTap;
	}

	public String getPirSensitivity() {
		return pirSensitivity;
	}

	public TemperatureReading getOutdoorTemp() {
		return outdoorTemp;
	}

	public LatLng getLocation() {
		// A new LatLng is built on each call from the two fields.
		return new LatLng(latitude, longitude);
	}

	public void setLocation(LatLng location) {
		// Changes only the local copy; nothing is sent to the controller here.
		latitude = location.latitude;
		longitude = location.longitude;
	}

	public boolean isLockUserInterface() {
		return lockUserInterface;
	}

	public void setLockUserInterface(boolean lockUserInterface) {
		this.lockUserInterface = lockUserInterface;
	}

	public int getProgramActive() {
		// When uiStatus reports home entrance detection as enabled, 2 is returned whatever the
		// controller reported; otherwise the stored value, -1 until known, is returned.
		if (getUiStatus() != null && getUiStatus().isHedEnabled()) {
			Logger
					.info(TAG,
							"We forced HED as default while the rrc said it was nr "
									+ programActive);

			return 2;
		}
		return programActive;
	}

	public void resetHomeEntranceDetection() {
		// Replaces the store with an empty one; references held elsewhere keep the old entries.
		homeEntranceDetection = new UserProfileStore();
	}

	public TimerEntryStore.TimerEntry getDayAsSunday(int day) {
		return dayAsSunday.getEntry(day);
	}

	public void restoreDayAsSunday(int day, TimerEntryStore.TimerEntry entry) {
		// Copies all four parts of the saved entry back into the store for that day.
		dayAsSunday.setActive(day, entry.active);
		dayAsSunday.setDate(day, entry.date);
		dayAsSunday.setType(day, entry.type);
		dayAsSunday.setEnabled(day, entry.enabled);
	}

	public ThermostatState getHolidayMode() {
		return holidayMode;
	}

	public ContactInfo getInstallerDetails() {
		return installerDetails;
	}

	public ConnectionInfo getPersonalDetails() {
		return personalDetails;
	}


	/**
	 * Null until an installerdetails message or restoreState sets it.
	 */
	private ContactInfo	installerDetails;


	/** Personal info of the user using this RRC. */
	private ConnectionInfo	personalDetails;

	public String getDisplayCode() {
		return displayCode;
	}

	public float getCauseCode() {
		return causeCode;
	}

	public String getFireplace() {
		return fireplace;
	}

	public void setFireplace(String fireplace) {
		this.fireplace = fireplace;
	}

	public boolean isShowerTimerSupported() {
		return showerTimerSupported;
	}

	public ZoneSettings getDhwCurrentSwitchpoint() {
		return dhwCurrentSwitchpoint;
	}

	public ZoneSettings getDhwNextSwitchpoint() {
		return dhwNextSwitchpoint;
	}

	public String getShowerTimer() {
		return showerTimer;
	}

	public int getShowerTimerDuration() {
		return showerTimerDuration;
	}

	public void setShowerTimerDuration(int showerTimerDuration) {
		this.showerTimerDuration = showerTimerDuration;
	}

	public Weekday getThermalDesinfectDay() {
		return thermalDesinfectDay;
	}

	public int getThermalDesinfectTime() {
		return thermalDesinfectTime;
	}

	public String getThermalDesinfectState() {
		return thermalDesinfectState;
	}

	public void setThermalDesinfectState(String thermalDesinfectState) {
		this.thermalDesinfectState = thermalDesinfectState;
	}

	public String getBrandBit() {
		return brandBit;
	}

	public String getHardwareVersion() {
		return hardwareVersion;
	}

	public String getLoginPassword() {
		return loginPassword;
	}

	public float getTemperatureCalibration() {
		return temperatureCalibration;
	}

	public void setTemperatureCalibration(float temperatureCalibration) {
		// The argument is in the display unit. In Fahrenheit it is divided by 1.8 and formatted
		// with formatNumber(value, 1), then the comma becomes a dot so Float.parseFloat accepts
		// it; for example 2.8 divided by 1.8 is about 1.556 before formatting. In Celsius it is
		// stored as given.
		if (DefaultValues.getDefaultTemperature().getUnit().equals(Temperature.Unit.FAHRENHEIT)) {
			float temperatureRoundedValue = temperatureCalibration / 1.8f;

			this.temperatureCalibration = Float.parseFloat(DefaultValues.getDefaultTemperature()
					.formatNumber(temperatureRoundedValue, 1).replace(',', '.'));
		} else {
			this.temperatureCalibration = temperatureCalibration;
		}
	}

	public float getTemperatureCalibrationDisplay() {
		// In Celsius the stored value is returned unchanged.
		float temperatureRoundedValue = temperatureCalibration;

		if (DefaultValues.getDefaultTemperature().getUnit().equals(Temperature.Unit.FAHRENHEIT)) {

			// Rounding the °F value to steps of 0.2.
			float tempFahrenheit = temperatureCalibration * 1.8f;

			// Multiplying by 5, rounding and dividing by 5 gives steps of 0.2: 1.5 times 1.8 is
			// 2.7, times 5 is 13.5, which rounds to 14, and 14 divided by 5 is 2.8.
			temperatureRoundedValue = Math.round(tempFahrenheit * 5) / ((float) 5);

			// Formatting °F value to number of decimals and replaces comma by a
			// dot if needed.
			temperatureRoundedValue = Float.parseFloat(DefaultValues.getDefaultTemperature()
					.formatNumber(temperatureRoundedValue, 1).replace(',', '.'));
		}

		return temperatureRoundedValue;
	}

	public String getPreheating() {
		return preheating;
	}

	public float getTemperatureIncrement() {
		// Returns 0.1 only for a simulated setup in Celsius, and 0.5 in every other case.
		if (SettingsDefaults.isSimulated() && DefaultValues.getDefaultTemperature().getUnit().equals(Temperature.Unit.CELSIUS))
			return 0.1f;
		else
			return 0.5f;
	}

	public float getWaterPressure() {
		return waterPressure;
	}

	public FirmwareVersion getFirmware() {
		return firmware;
	}

	public void setPreheating(String preheating) {
		this.preheating = preheating;
	}

	public void setOperationMode(String operationMode) {
		this.operationMode = operationMode;
	}

	public String getCvSerial() {
		return cvSerial;
	}

	public int getGasUsagePointer() {
		return gasUsagePointer;
	}

	public float getGasUsageYearTotal() {
		return gasUsageYearTotal;
	}

	public String getSid() {
		return sid;
	}

	public String getInstallerName() {
		return installerName;
	}

	/** Expiry time of the installer's remote service session (/gateway/remote/sidexptime). */
	public String getServiceExpiryTime() {
		return sidExpTime;
	}

	/** Remote service state from /gateway/remote/servicestate. */
	public com.bosch.rrc.app.data.rrc.ServiceState getServiceState() {
		return serviceState;
	}

	public float getApplianceVersion() {
		return applianceVersion;
	}

	public float getApplianceCmVersion() {
		return applianceCmVersion;
	}

	public void setLoginPassword(String loginPassword) {
		this.loginPassword = loginPassword;
		// The password is also pushed into the client's credentials when the client and its
		// credentials exist, so the next login uses it.
		if (xmppManager != null && xmppManager.getCredentials() != null) {
			xmppManager.getCredentials().setPassword(loginPassword);
		}
	}

	public WeekSchedule getLearnedProgram() {
		return learnedProgram;
	}

	public String getDeviceStatus() {
		return deviceStatus;
	}

	public void setMaintRequest(String maintRequest) {
		this.maintRequest = maintRequest;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getUserSwitch1() {
		return userSwitch1;
	}

	public void setUserSwitch1(String userSwitch1) {
		this.userSwitch1 = userSwitch1;
	}

	public String getUserSwitch2() {
		return userSwitch2;
	}

	public void setUserSwitch2(String userSwitch2) {
		this.userSwitch2 = userSwitch2;
	}

	public void setForcedSwitchedOff(Boolean forcedSwitchedOff) {
		// Unboxes the argument, so null throws NullPointerException; any call marks
		// forcedSwitchedOffSet as true.
		this.forcedSwitchedOff = forcedSwitchedOff;
		forcedSwitchedOffSet = true;
	}

	public String getGasUsagePage() {
		return gasUsagePage;
	}

	public BoilerRecognizer getBoilerRecognizer() {
		return boilerRecognizer;
	}

	/**
	 * Interface for receiving message from the RRC
	 */
	public interface ResponseListener {

		/**
		 * Method called when message from the RRC was received.
		 *
		 * @param whatId
		 *            <code>R.string.xmpp_*</code> constants
		 */
		public void onResponse(int whatId);
	}

	/**
	 * Interface for the result of a request sent to the RRC
	 */
	public interface ResultCallback {

		/**
		 * Method executed when message was received successfully by RRC
		 */
		public void onSuccess();

		/**
		 * Method executed when message was received incorrectly.
		 */
		public void onFailure();
	}

    /**
     * Built in the constructor with the application context.
     */
    private SimulatorObject simulator;

    /**
     * Returns whatever setConnecting last stored; the constructor starts it at false.
     */
    public boolean isConnecting() {
        return connecting;
    }

    public void setConnecting(boolean connecting) {
        this.connecting = connecting;
	}

    public SimulatorObject getSimulator() {
        return simulator;
    }
}
