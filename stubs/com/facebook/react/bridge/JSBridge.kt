// Stand-in for the JS half of React Native's bridge (the JS app and its runtime are not here):
// it takes the modules from the packages as the host does, and calls a module's @ReactMethod by
// name with JS's arguments, adding the promise and waiting for it as JS awaits it.
package com.facebook.react.bridge

import com.facebook.react.ReactPackage
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

class JSBridge(context: ReactApplicationContext, packages: List<ReactPackage>) {
    val modules: Map<String, NativeModule> =
        packages.flatMap { it.createNativeModules(context) }.associateBy { it.getName() }

    fun call(moduleName: String, methodName: String, vararg args: Any?): Any? {
        val module = modules.getValue(moduleName)
        val method = module.javaClass.methods.single {
            it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java)
        }
        if (method.parameterTypes.lastOrNull() != Promise::class.java) {
            return method.invoke(module, *args)
        }
        val result = CompletableFuture<Any?>()
        method.invoke(
            module,
            *args,
            object : Promise {
                override fun resolve(value: Any?) {
                    result.complete(value)
                }
            },
        )
        return result.get(15, TimeUnit.SECONDS)
    }
}
