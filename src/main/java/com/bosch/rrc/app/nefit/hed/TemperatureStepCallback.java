/*
 * Third link of the device-detail read chain. It keeps the active reply and, on the detected
 * reply, asks for the device's temperature label, passing the detected reply to NameSaveCallback.
 * Failures go to the caller's callback.
 */
package com.bosch.rrc.app.nefit.hed;

class TemperatureStepCallback implements ResultCallback<HedDeviceManager.HedResponse> {
    final DetectedStepCallback detectedStep;
    final HedDeviceManager.HedResponse response;

    TemperatureStepCallback(final DetectedStepCallback detectedStep, final HedDeviceManager.HedResponse response) {
        this.detectedStep = detectedStep;
        this.response = response;
    }

    @Override
    public void onFailure() {
        detectedStep.activeStep.callback.onFailure();
    }

    @Override
    public void onSuccess(HedDeviceManager.HedResponse responseDetected) {
        detectedStep.activeStep.manager.sendRequest(
                3,
                detectedStep.activeStep.manager.getTemperatureLabel(detectedStep.activeStep.device),
                "",
                new NameSaveCallback(this, responseDetected)
        );
    }
}
