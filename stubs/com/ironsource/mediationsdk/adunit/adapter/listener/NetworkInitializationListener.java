// Stand-in for the ironSource mediation SDK's custom network init listener.
package com.ironsource.mediationsdk.adunit.adapter.listener;

public interface NetworkInitializationListener {
    void onInitSuccess();
    void onInitFailed(int errorCode, String errorMessage);
}
