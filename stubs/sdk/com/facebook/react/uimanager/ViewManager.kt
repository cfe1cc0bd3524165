// Stand-in for React Native's ViewManager; this app registers none.
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
