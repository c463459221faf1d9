// Stand-in for React Native's ViewManager: the project names the type and makes none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
