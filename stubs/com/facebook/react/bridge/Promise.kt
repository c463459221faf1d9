// Stand-in for React Native's Promise: the project's modules only resolve.
package com.facebook.react.bridge

interface Promise {
    fun resolve(value: Any?)
}
