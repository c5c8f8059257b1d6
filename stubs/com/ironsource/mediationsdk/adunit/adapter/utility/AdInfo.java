// Stand-in for the ironSource mediation SDK's ad description passed to listeners.
package com.ironsource.mediationsdk.adunit.adapter.utility;

public class AdInfo {
}
