/*
 * Last link of the device-detail read chain. With the name, active, detected and temperature
 * replies gathered through the earlier steps, it configures the device and hands it to the
 * caller's callback.
 */
package com.bosch.rrc.app.nefit.hed;

import com.bosch.rrc.app.common.JsonParser;
import com.bosch.rrc.app.util.UiHelper;
import com.bosch.rrc.wear.library.model.temperature.FixedTemperature;

class NameSaveCallback implements ResultCallback<HedDeviceManager.HedResponse> {
    final TemperatureStepCallback temperatureStep;
    final HedDeviceManager.HedResponse response;

    NameSaveCallback(final TemperatureStepCallback temperatureStep,final HedDeviceManager.HedResponse response) {
        this.temperatureStep = temperatureStep;
        this.response = response;
    }

    @Override
    public void onFailure() {
        temperatureStep.detectedStep.activeStep.callback.onFailure();
    }

    @Override
    public void onSuccess(HedDeviceManager.HedResponse responseSave) {
        // The replies come from different links: detectedStep.response is the name reply,
        // temperatureStep.response the active reply, this.response the detected reply and
        // responseSave the temperature reply.
        final String name = JsonParser.parseValueString(temperatureStep.detectedStep.response.getValue());
        final boolean isActive = UiHelper.parseOnOff(JsonParser.parseValueString(temperatureStep.response.getValue()));
        final boolean isDetected = UiHelper.parseOnOff(JsonParser.parseValueString(response.getValue()));
        final FixedTemperature temperatureValue = FixedTemperature.ofValue(JsonParser.parseFloatValue(responseSave.getValue()));

        // configure receives all four values at once, and only after every read succeeded; any
        // earlier failure skips it.
        temperatureStep.detectedStep.activeStep.device.configure(name, isActive, isDetected, temperatureValue);
        temperatureStep.detectedStep.activeStep.callback.onSuccess(temperatureStep.detectedStep.activeStep.device);
    }
}
