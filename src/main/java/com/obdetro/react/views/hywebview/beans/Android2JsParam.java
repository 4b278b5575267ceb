/*
 * Jackson bean for a native-to-page message, holding a handler name, an optional payload and a
 * callback id, with null fields left out.
 */
package com.obdetro.react.views.hywebview.beans;

import com.facebook.common.internal.DoNotStrip;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
@DoNotStrip
public class Android2JsParam {
    public String handlerName;
    public BaseData data;
    public String callbackId;

    @JsonInclude(JsonInclude.Include.NON_NULL)
    @DoNotStrip
    public static class BaseData {

    }
}
