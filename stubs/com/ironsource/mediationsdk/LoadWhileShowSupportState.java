// Stand-in for the ironSource mediation SDK's load-while-show support of a network.
package com.ironsource.mediationsdk;

public enum LoadWhileShowSupportState { NONE, LOAD_WHILE_SHOW_BY_NETWORK }
