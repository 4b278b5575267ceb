/*
 * Reads Android system properties by running the getprop command, and detects the vendor ROM
 * through a table of BaseRom checkers keyed by MobileEnum. getProp and readAllProps start a
 * process on each call and parse its standard output. buildPropMap wraps one property in a
 * single-entry map with a fallback default. getRomVersion and detectCurrentRom only consult the
 * table, which is filled once in the static initializer.
 */
package com.obdetro.react.utils;

import android.text.TextUtils;

import com.facebook.rn30.react.common.MapBuilder;
import com.obdetro.react.utils.rom.BaseRom;
import com.obdetro.react.utils.rom.HonorRom;
import com.obdetro.react.utils.rom.HuaweiRom;
import com.obdetro.react.utils.rom.MobileEnum;
import com.obdetro.react.utils.rom.OppoRom;
import com.obdetro.react.utils.rom.VivoRom;
import com.obdetro.react.utils.rom.XiaomiRom;
import com.evsafen.sdk.utils.LogManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RomUtil {

    private static final String TAG = "RomUtil";

    /**
     * Five entries, filled at class load and not changed afterwards.
     */
    private static HashMap<MobileEnum, BaseRom> roms = new HashMap<>(5);

    static {
        roms.put(MobileEnum.HUAWEI, new HuaweiRom());
        roms.put(MobileEnum.Honor, new HonorRom());
        roms.put(MobileEnum.XIAOMI, new XiaomiRom());
        roms.put(MobileEnum.VIVO, new VivoRom());
        roms.put(MobileEnum.OPPO, new OppoRom());
    }

    /**
     * Maps propName to its value, or to defaultValue when getProp returns null or an empty string.
     */
    public static Map buildPropMap(String propName, String defaultValue) {
        String value = getProp(propName);
        if(TextUtils.isEmpty(value)){
            return  MapBuilder.of(propName, defaultValue);
        }
        return MapBuilder.of(propName, value);
    }

    /**
     * Converts key to a MobileEnum and asks that ROM checker for its version. A null key, or a key
     * with no table entry, gives null.
     */
    public static String getRomVersion(String key) {
        if (key == null) {
            return null;
        }
        MobileEnum name = MobileEnum.getMobileEnum(key);
        BaseRom rom = roms.get(name);
        if (rom == null) {
            return null;
        }
        return rom.getVersion();
    }

    /**
     * 返回当前rom，返回null表示没检测到
     */
    public static MobileEnum detectCurrentRom() {
        // HashMap iteration order is not insertion order. If more than one checker reports true,
        // the key returned depends on hashing, not on the order of the puts above.
        for (Map.Entry<MobileEnum, BaseRom> entry : roms.entrySet()) {
            if (entry.getValue().isCurrentRom()) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Matches getprop lines of the form [name]: [value]. Group 1 is the name and group 2 the
     * value, each matched non-greedily up to the first closing bracket.
     */
    private static Pattern propPattern = Pattern.compile("\\[(.*?)]:\\s*\\[(.*?)]");

    /**
     * Maps every property name to its value, skipping lines that do not match propPattern. Any
     * exception while running or reading returns null, not a partial map.
     */
    public static Map<String,String> readAllProps() {
            HashMap<String,String> propMap = new HashMap<>();
            BufferedReader bufferedReader = null;
            try {
                 Process process = Runtime.getRuntime().exec("getprop");
                        bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
                while ((line = bufferedReader.readLine()) != null) {
                    Matcher m = propPattern.matcher(line.trim());
                    if (m.find()) {
                        String key = m.group(1);
                        String value = m.group(2);
                        propMap.put(key,value);
                    }
                }
                bufferedReader.close();
                return propMap;
            } catch (Exception ignore) {
            }finally{
                try
                {
                    if(bufferedReader!=null)
                    bufferedReader.close();
                }catch (IOException e)
                {
                    LogManager.logKeyValue("com.error.rom.util", e.toString());
                }
            }

            return null;
    }

    /**
     * Returns the first output line of getprop for one property; readLine gives null when there is
     * no output. An IOException is logged and null is returned, while other exceptions propagate.
     */
    public static String getProp(String prop) {
        String line = "";
        BufferedReader br = null;
        try {
            Process process = Runtime.getRuntime().exec("getprop " + prop);
            br = new BufferedReader(new InputStreamReader(process.getInputStream()),
                    1024);
                line = br.readLine();
                br.close();
                return line;
        } catch (IOException e) {
            LogManager.logError(TAG, "Unable to read prop " + prop, e);
        } finally {
            try {
                if(br!=null)
                {br.close();}
            } catch (IOException e) {
                LogManager.logKeyValue("com.error.rom.util", e.toString());
            }
        }
        return null;
    }

}
