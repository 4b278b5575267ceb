// The page's side of the native bridge: a call goes out through WebViewJavascriptBridge._js2android,
// an answer comes back through WebViewJavascriptBridge._android2js.
var pending = {};
var seq = 0;
function callNative(handlerName, data, done) {
  var callbackId = 'cb' + (++seq);
  pending[callbackId] = done;
  WebViewJavascriptBridge._js2android(JSON.stringify({handlerName: handlerName, callbackId: callbackId, data: data}));
}
WebViewJavascriptBridge._android2js = function (json) {
  var message = JSON.parse(json);
  if (message.responseId && pending[message.responseId]) {
    pending[message.responseId](message.responseData);
    delete pending[message.responseId];
  }
};
