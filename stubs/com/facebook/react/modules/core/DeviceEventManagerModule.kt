// Stand-in for React Native's DeviceEventManagerModule: only the emitter interface that modules
// reach through ReactApplicationContext.getJSModule.
package com.facebook.react.modules.core

import com.facebook.react.bridge.JavaScriptModule

class DeviceEventManagerModule {
    interface RCTDeviceEventEmitter : JavaScriptModule {
        fun emit(eventName: String, data: Any?)
    }
}
