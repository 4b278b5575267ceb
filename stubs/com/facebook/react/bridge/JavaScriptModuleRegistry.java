// Stand-in for React Native's JavaScriptModuleRegistry (0.63 fork): JS modules are proxies whose calls are printed (no JavaScript runs).
package com.facebook.react.bridge;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

public final class JavaScriptModuleRegistry {

    private final Map<Class<? extends JavaScriptModule>, JavaScriptModule> mModuleInstances = new HashMap<>();

    public synchronized <T extends JavaScriptModule> T getJavaScriptModule(final Class<T> moduleInterface) {
        JavaScriptModule module = mModuleInstances.get(moduleInterface);
        if (module == null) {
            module = (JavaScriptModule) Proxy.newProxyInstance(moduleInterface.getClassLoader(),
                    new Class[]{moduleInterface}, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            if (method.getDeclaringClass() == Object.class) {
                                switch (method.getName()) {
                                    case "equals": return proxy == args[0];
                                    case "hashCode": return System.identityHashCode(proxy);
                                    default: return moduleInterface.getSimpleName() + "(JS)";
                                }
                            }
                            Object[] a = args == null ? new Object[0] : args;
                            JsOutput.print(line(moduleInterface.getSimpleName(), method.getName(), a));
                            JsOutput.JsSide js = JsOutput.jsSide;
                            if (js != null) js.onCall(moduleInterface.getSimpleName(), method.getName(), a);
                            return null;
                        }
                    });
            mModuleInstances.put(moduleInterface, module);
        }
        return moduleInterface.cast(module);
    }

    static String line(String module, String method, Object[] args) {
        String key = module + "." + method;
        switch (key) {
            case "RCTDeviceEventEmitter.emit":
            case "RCTNativeAppEventEmitter.emit":
                return "js-event " + args[0] + " " + JsOutput.json(Arguments.makeNativeObject(args[1]));
            case "RCTEventEmitter.receiveEvent":
                return "js-view-event " + args[0] + " " + args[1] + " " + JsOutput.json(args[2]);
            case "JSTimers.callTimers":
            case "JSTimersExecution.callTimers":
                return "js-timers " + JsOutput.json(args[0]);
            case "AppRegistry.runApplication":
                return "js-app run " + args[0] + " " + JsOutput.json(args[1]);
            case "AppRegistry.unmountApplicationComponentAtRootTag":
                return "js-app unmount " + args[0];
            default:
                return "js-call " + key + " " + JsOutput.json(Arguments.fromJavaArgs(args));
        }
    }
}
