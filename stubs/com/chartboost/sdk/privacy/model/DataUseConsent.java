// Stand-in for the Chartboost 9 SDK's consent model (ad SDK, not served here).
package com.chartboost.sdk.privacy.model;

public abstract class DataUseConsent {
}
