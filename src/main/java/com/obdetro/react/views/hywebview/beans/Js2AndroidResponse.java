/*
 * Jackson bean for a native reply to the page: a responseId and a result holding a success flag,
 * error code, message and payload.
 */
package com.obdetro.react.views.hywebview.beans;

import com.facebook.common.internal.DoNotStrip;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@DoNotStrip
public class Js2AndroidResponse {
    public ResponseData responseData;
    public String responseId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DoNotStrip
    public static class ResponseData {
        /**
         * The primitive ret and errcode are always written, because NON_NULL only drops a null
         * errmsg or data.
         */
        public boolean ret;
        public int errcode;
        public String errmsg;
        public BaseData data;

        @JsonInclude(JsonInclude.Include.NON_NULL)
        @DoNotStrip
        public static class BaseData {
        }
    }

}
