// Stand-in for the RuStore SDK's FeatureAvailabilityResult (the SDK is served by no registry here).
package ru.rustore.sdk.core.feature.model

sealed class FeatureAvailabilityResult {
  object Available : FeatureAvailabilityResult()

  class Unavailable(val cause: Throwable) : FeatureAvailabilityResult()
}
