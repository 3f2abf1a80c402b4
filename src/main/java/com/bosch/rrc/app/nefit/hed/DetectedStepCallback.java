/*
 * Second link of the device-detail read chain. It keeps the name reply and, on the active reply,
 * asks for the detected label, handing both replies on to TemperatureStepCallback. Failures go to
 * the caller's callback.
 */
package com.bosch.rrc.app.nefit.hed;

class DetectedStepCallback implements ResultCallback<HedDeviceManager.HedResponse> {
    final ActiveStepCallback activeStep;
    final HedDeviceManager.HedResponse response;

    DetectedStepCallback(final ActiveStepCallback activeStep, final HedDeviceManager.HedResponse response) {
        this.activeStep = activeStep;
        this.response = response;
    }

    @Override public void onFailure() {
        activeStep.callback.onFailure();
    }

    @Override public void onSuccess(HedDeviceManager.HedResponse responseActive) {
        activeStep.manager.sendRequest(
            3,
            activeStep.manager.getDetectedLabel(activeStep.device),
            "",
            new TemperatureStepCallback(this, responseActive)
        );
    }
}
