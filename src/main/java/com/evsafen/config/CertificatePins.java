/*
 * Supplies the certificate SHA-256 pins: it reads the "certificateSHA256" array from the
 * ConfigCenter singleton and returns its strings, falling back to the built-in list below when the
 * key is absent, is not an array, or any element cannot be read.
 */
package com.evsafen.config;

import org.json.JSONArray;

public class CertificatePins {
    private final static String[] CERTIFICATE_SHA256_DEFAULTS = { //default values
            "e8203c1418d23fcfd1b6958118fce056467ef003cf11f8a86d1bec85b8ad9839",
            "e9abfdca64dc0924ae5003a9052b45b27f5eddd356f3f7ed93e411bf6cb39a13",
            "086439592ffe1d168029e413542b5a612ec1456074808a3dae7bf18c4445a1f9",
            "95fa245009afc4fa23139ce034995d8462a94ec11f5c8ebc39ab2014d436d412",
            "398a9db97228c726beb5420562c59bc92852355ed5d554faefcdbe14e50c4f0f",
    };

    public static String[] getCertificateSHA256s() {
        String[] certificates = null;
        JSONArray jsonArrays = ConfigCenter.getInstance().getJSONArray("certificateSHA256");
        if (jsonArrays != null) {
            try {
                String[] parsed = new String[jsonArrays.length()];
                for (int i = 0; i < jsonArrays.length(); i++) {
                    parsed[i] = jsonArrays.getString(i);
                }
                // Assigned only after every element has been read, so a failure partway leaves
                // certificates null and the defaults are returned instead.
                certificates = parsed;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return certificates == null ? CERTIFICATE_SHA256_DEFAULTS : certificates;
    }
}
