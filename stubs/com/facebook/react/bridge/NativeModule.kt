// Stand-in for React Native's NativeModule, JavaScriptModule, ReactContextBaseJavaModule and
// ReactMethod: the members the project's modules use, with the real signatures.
package com.facebook.react.bridge

interface NativeModule {
    fun getName(): String
}

interface JavaScriptModule

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod
