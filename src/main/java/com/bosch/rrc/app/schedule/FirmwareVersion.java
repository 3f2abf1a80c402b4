/*
 * Turns a dotted firmware version string into one integer by dropping the dots and parsing the
 * rest, then answers each feature check by comparing that integer with a fixed threshold.
 */
package com.bosch.rrc.app.schedule;

public class FirmwareVersion {

    private static final String TAG = "n";
    private String version;
    private int versionNumber;

    public FirmwareVersion(String version) {
        this.version = version;
        // The parts are joined without padding, so "2.12.09" becomes 21209; the comparisons only
        // line up when each part keeps the same digit count.
        String s = version.replace(".", "");
        try {
            versionNumber = Integer.parseInt(s);
        } catch (NumberFormatException e) {
            com.bosch.rrc.app.util.Logger.debug(TAG, "Could not parse firmware version: " + e
                    .getMessage());
            // A string that still fails to parse, for example one with letters, yields 0, so every
            // isAtLeast check and isKnownRevision return false.
            versionNumber = 0;
        }
    }

    public String getVersion() {
        return version;
    }

    public boolean isAtLeast21209() {
        return versionNumber >= 21209;
    }

    public boolean isAtLeast20704() {
        return versionNumber >= 20704;
    }

    public boolean isAtLeast21101() {
        return versionNumber >= 21101;
    }

    public boolean isAtLeast21400() {
        return versionNumber >= 21400;
    }

    public boolean isAtLeast21703() {
        return versionNumber >= 21703;
    }

    public boolean isAtLeast20906() {
        return versionNumber >= 20906;
    }

    public boolean isAtLeast21101Alt() {
        return versionNumber >= 21101;
    }

    public boolean isAtLeast20702() {
        return versionNumber >= 20702;
    }

    public boolean isAtLeast20702Alt() {
        return versionNumber >= 20702;
    }

    public boolean isAtLeast21101Second() {
        return versionNumber >= 21101;
    }

    public boolean isAtLeast21101Third() {
        return versionNumber >= 21101;
    }

    public boolean isAtLeast21604() {
        return versionNumber >= 21604;
    }

    public boolean isAtLeast21400Alt() {
        return versionNumber >= 21400;
    }

    public boolean isAtLeast21101Fourth() {
        return versionNumber >= 21101;
    }

    /**
     * True from 21602 upward and for exactly 21510, while 21511 through 21601 are rejected.
     */
    public boolean isKnownRevision() {
        return versionNumber >= 21602 || versionNumber == 21510;
    }

}
