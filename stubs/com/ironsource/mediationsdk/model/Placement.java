// Stand-in for the ironSource mediation SDK's rewarded placement.
package com.ironsource.mediationsdk.model;

public class Placement {
}
