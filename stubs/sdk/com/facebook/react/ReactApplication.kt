// Stand-in for React Native's ReactApplication: the application names the packages whose native
// modules the React activity creates.
package com.facebook.react

interface ReactApplication {
  val packages: List<ReactPackage>
}
