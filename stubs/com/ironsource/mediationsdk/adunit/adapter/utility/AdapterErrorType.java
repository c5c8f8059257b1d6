// Stand-in for the ironSource mediation SDK's adapter error kinds.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public enum AdapterErrorType { ADAPTER_ERROR_TYPE_INTERNAL }
