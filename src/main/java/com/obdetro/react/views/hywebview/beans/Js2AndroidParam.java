/*
 * Jackson target for a page-to-native message: a request (handlerName, data, callbackId) or a
 * reply (responseData, responseId), with unknown keys ignored.
 */
package com.obdetro.react.views.hywebview.beans;

import com.facebook.common.internal.DoNotStrip;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

@JsonIgnoreProperties(ignoreUnknown = true)
@DoNotStrip
public class Js2AndroidParam {
    public String handlerName;
    public JsonNode data;
    public String callbackId;
    public JsonNode responseData;
    public String responseId;
}
