/*
 * Maps the legacy BelritraSDK symbology and working-range enums, and int checksum codes, onto one
 * ScanSettings object that is created with the wrapper and kept for its whole life. Setters write
 * through to that object and getters read from it. Symbology and checksum values are converted by
 * ScanSettingsHelper on the way in and again on the way out. fromJSON builds a wrapper from
 * createAllDisabled and then applies whichever optional keys are present. getScanSettings returns
 * the wrapped object itself, so changes made on it are seen by every getter here.
 */
package app.scan.settings;

import android.graphics.PointF;
import android.graphics.RectF;

import com.mirasense.scanditsdk.interfaces.BelritraSDK;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.ScanSettingsHelper;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.Native;
import com.belritra.recognition.SymbologySettings;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translates the older BelritraSDK enums and int codes to and from a wrapped ScanSettings through
 * ScanSettingsHelper. Most other members pass straight through to it.
 */
@Deprecated
public class ScanSettingsWrapper {
    /**
     * The single settings object behind every call. Being final, it is the same reference for the
     * wrapper's whole life, including what getScanSettings returns.
     */
    final private ScanSettings settings;

    /**
     * Starts from the preset-based constructor, then turns off each id in Barcode.ALL_SYMBOLOGIES.
     * Any symbology the preset had enabled is cleared before callers enable their own.
     */
    public static ScanSettingsWrapper createAllDisabled() {
        ScanSettingsWrapper ssw = new ScanSettingsWrapper();
        for (int symbology : Barcode.ALL_SYMBOLOGIES) {
            ssw.settings.setSymbologyEnabled(symbology, false);
        }
        return ssw;
    }

    public static ScanSettingsWrapper create() {
        return new ScanSettingsWrapper();
    }

    public ScanSettingsWrapper() {
        // The preset id comes from a native getter. Settings not touched later keep the values
        // that preset gives them.
        settings = ScanSettings.createWithPreset(Native.SC_HIDDEN_PRESET_ENABLE_PRE4_6_SETTINGS_get());
    }


    // Working range values: 1 = standard range, 2 = long range
    public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
        // A null argument throws NullPointerException at this enum switch. A constant with no case
        // here leaves the stored range unchanged.
        switch (workingRange) {
            case STANDARD_RANGE:
                settings.setWorkingRange(1);
                break;
            case LONG_RANGE:
                settings.setWorkingRange(2);
                break;
        }
    }

    public int getChecksum(BelritraSDK.Symbology symbology) {
        // Converts the legacy symbology to its new id and reads that symbology's checksum set.
        // newToOldChecksum then folds the set back into one legacy int code.
        return ScanSettingsHelper.newToOldChecksum(settings.getSymbologySettings(ScanSettingsHelper.oldToNewSymbology(symbology)).getChecksums());
    }

    public boolean isSymbologyEnabled(BelritraSDK.Symbology symbology) {
        return settings.isSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology));
    }

    public void setCodeDuplicateFilter(int filterInMilliseconds) {
        settings.setCodeDuplicateFilter(filterInMilliseconds);
    }

    public void setForce2dRecognitionEnabled(boolean value) {
        settings.setForce2dRecognitionEnabled(value);
    }

    /**
     * Tests every BelritraSDK.Symbology constant in turn, so the result contains only constants
     * that map to an enabled symbology. An empty set means none are enabled.
     */
    public Set getEnabledSymbologies() {
        HashSet<BelritraSDK.Symbology> enabled = new HashSet<>();
        // Each constant is converted and looked up separately. The cost grows with the size of the
        // legacy enum, not with the number of enabled symbologies.
        for (BelritraSDK.Symbology symbology : BelritraSDK.Symbology.values()) {
            if (isSymbologyEnabled(symbology)) {
                enabled.add(symbology);
            }
        }
        return enabled;
    }

    public int getMaxNumberOfCodesPerFrame() {
        return settings.getMaxNumberOfCodesPerFrame();
    }

    public int getMsiPlesseyChecksum() {
        return getChecksum(BelritraSDK.Symbology.MSI_PLESSEY);
    }

    public Map getProperties() {
        return settings.getProperties();
    }

    public float getRelativeZoom() {
        return settings.getRelativeZoom();
    }

    public ScanSettings getScanSettings() {
        return settings;
    }

    public PointF getScanningHotSpot() {
        return settings.getScanningHotSpot();
    }

    public float getScanningHotSpotHeight() {
        return settings.getScanningHotSpotHeight();
    }

    public BelritraSDK.WorkingRange getWorkingRange() {
        // Only a stored 2 reads back as LONG_RANGE. Any other value, including one set directly on
        // the ScanSettings, reads back as STANDARD_RANGE, so such a value does not round-trip.
        int workingRange = settings.getWorkingRange();
        if (workingRange == 2) {
            return BelritraSDK.WorkingRange.LONG_RANGE;
        }
        return BelritraSDK.WorkingRange.STANDARD_RANGE;
    }

    public boolean isForce2dRecognitionEnabled() {
        return settings.isForce2dRecognitionEnabled();
    }

    /**
     * True only when both DataMatrix and QR have color inversion on. If only one was switched on,
     * for example through getScanSettings, this returns false.
     */
    public boolean isInverted2DCodesEnabled() {
        SymbologySettings dm = settings.getSymbologySettings(Barcode.SYMBOLOGY_DATA_MATRIX);
        SymbologySettings qr = settings.getSymbologySettings(Barcode.SYMBOLOGY_QR);
        return dm.isColorInvertedEnabled() && qr.isColorInvertedEnabled();
    }

    public boolean isHighDensityModeEnabled() {
        return settings.isHighDensityModeEnabled();
    }

    public boolean isMicroDataMatrixEnabled() {
        return settings.isMicroDataMatrixEnabled();
    }

    public boolean isRestrictedAreaScanningEnabled() {
        return settings.isRestrictedAreaScanningEnabled();
    }

    public JSONObject toJSON() throws JSONException {
        return settings.toJSON();
    }

    public void setMicroDataMatrixEnabled(boolean enabled) {
        settings.setMicroDataMatrixEnabled(enabled);
    }

    public int getCodeDuplicateFilter() {
        return settings.getCodeDuplicateFilter();
    }

    public void setMaxNumberOfCodesPerFrame(int maxNumberOfCodesPerFrame) {
        settings.setMaxNumberOfCodesPerFrame(maxNumberOfCodesPerFrame);
    }

    public void setHighDensityModeEnabled(boolean enabled) {
        settings.setHighDensityModeEnabled(enabled);
    }

    public void setCodeCachingDuration(int duration) {
        settings.setCodeCachingDuration(duration);
    }

    public void setRestrictedAreaScanningEnabled(boolean value) {
        settings.setRestrictedAreaScanningEnabled(value);
    }

    public String getDeviceName() {
        return settings.getDeviceName();
    }

    /**
     * This only enables. Symbologies missing from the array keep their current state. For an exact
     * set, start from createAllDisabled, as fromJSON does. A null array throws
     * NullPointerException at the loop.
     */
    public void setSymbologiesEnabled(BelritraSDK.Symbology[] symbologies) {
        for (BelritraSDK.Symbology symbology : symbologies) {
            settings.setSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology), true);
        }
    }

    public void setScanningHotSpotHeight(float value) {
        settings.setScanningHotSpotHeight(value);
    }

    public int getCodeCachingDuration() {
        return settings.getCodeCachingDuration();
    }

    public void setDeviceName(String deviceName) {
        settings.setDeviceName(deviceName);
    }

    public int getCameraFacingPreference() {
        return settings.getCameraFacingPreference();
    }

    /**
     * Takes no flag and always enables. In this class, turning symbologies off happens only in
     * createAllDisabled.
     */
    public void setSymbologyEnabled(BelritraSDK.Symbology symbology) {
        settings.setSymbologyEnabled(ScanSettingsHelper.oldToNewSymbology(symbology), true);
    }

    public void setCameraFacingPreference(int facing) {
        settings.setCameraFacingPreference(facing);
    }

    /**
     * The int is a legacy checksum code. setChecksum converts it and applies it to MSI_PLESSEY
     * only.
     */
    public void setMsiPlesseyChecksum(int checksum) {
        setChecksum(BelritraSDK.Symbology.MSI_PLESSEY, checksum);
    }

    /**
     * Sets the same flag on both 2D symbologies, which is the condition isInverted2DCodesEnabled
     * checks. After passing true, that getter returns true.
     */
    public void setInverted2DCodesEnabled(boolean enabled) {
        settings.getSymbologySettings(Barcode.SYMBOLOGY_DATA_MATRIX).setColorInvertedEnabled(enabled);
        settings.getSymbologySettings(Barcode.SYMBOLOGY_QR).setColorInvertedEnabled(enabled);
    }

    public void setChecksum(BelritraSDK.Symbology symbology, int checksum) {
        // oldToNewChecksum turns the legacy int into the new checksum set, which replaces the
        // converted symbology's current checksums. getChecksum reverses both conversions.
        settings.getSymbologySettings(ScanSettingsHelper.oldToNewSymbology(symbology)).setChecksums(ScanSettingsHelper.oldToNewChecksum(checksum));
    }

    public void setActiveScanningArea(int orientation, RectF area) {
        settings.setActiveScanningArea(orientation, area);
    }

    public RectF getActiveScanningArea(int orientation) {
        return settings.getActiveScanningArea(orientation);
    }

    public int getProperty(String token) {
        return settings.getProperty(token);
    }

    public void setProperty(String token, Object value) {
        settings.setProperty(token, value);
    }

    public void setScanningHotSpot(float x, float y) {
        settings.setScanningHotSpot(x, y);
    }

    public void setRelativeZoom(float zoom) {
        settings.setRelativeZoom(zoom);
    }

    public BarcodeScannerSettings getBarcodeScannerSettings() {
        return settings.getBarcodeScannerSettings();
    }

    /**
     * Builds from an all-disabled base, so only symbologies listed under "enabledSymbologies" end
     * up enabled. The array is required: optJSONArray returns null when the key is missing, and
     * the loop then throws a NullPointerException. Each name must match a BelritraSDK.Symbology
     * constant exactly, or valueOf throws IllegalArgumentException.
     */
    public static ScanSettingsWrapper fromJSON(JSONObject jsonData) throws JSONException {
        ScanSettingsWrapper settings = ScanSettingsWrapper.createAllDisabled();

        JSONArray enabledSymbologies = jsonData.optJSONArray("enabledSymbologies");
        // Order in the array does not matter, and a name listed twice just enables the same
        // symbology again.
        for (int i = 0; i < enabledSymbologies.length(); i++) {
            settings.setSymbologyEnabled(BelritraSDK.Symbology.valueOf(enabledSymbologies.getString(i)));
        }
        // Each key below is optional. A missing key leaves the value from the preset base as it
        // was.
        if (jsonData.has("workingRange")) {
            // The string must equal a constant name exactly, such as "LONG_RANGE", or valueOf
            // throws IllegalArgumentException.
            settings.setWorkingRange(Enum.valueOf(BelritraSDK.WorkingRange.class, jsonData.getString("workingRange")));
        }
        if (jsonData.has("microDataMatrixEnabled")) {
            settings.setMicroDataMatrixEnabled(jsonData.getBoolean("microDataMatrixEnabled"));
        }
        if (jsonData.has("inverted2DCodesEnabled")) {
            settings.setInverted2DCodesEnabled(jsonData.getBoolean("inverted2DCodesEnabled"));
        }
        // The JSON key names differ from the setter names: "2dRecognitionForced" feeds
        // setForce2dRecognitionEnabled, and "restrictedAreaScanning" feeds
        // setRestrictedAreaScanningEnabled.
        if (jsonData.has("2dRecognitionForced")) {
            settings.setForce2dRecognitionEnabled(jsonData.getBoolean("2dRecognitionForced"));
        }
        if (jsonData.has("restrictedAreaScanning")) {
            settings.setRestrictedAreaScanningEnabled(jsonData.getBoolean("restrictedAreaScanning"));
        }

        if (jsonData.has("properties")) {
            JSONObject properties = jsonData.getJSONObject("properties");
            // Keys are passed on unchanged as property tokens. Nothing here checks them against
            // known names.
            Iterator<String> it = properties.keys();
            while (it.hasNext()) {
                String key = it.next();
                // Each value is read with getBoolean and stored as a Boolean. A number such as 5
                // makes getBoolean throw JSONException, which aborts the whole fromJSON call after
                // earlier keys were already applied to the local wrapper.
                settings.setProperty(key, properties.getBoolean(key));
            }
        }
        return settings;
    }
}
