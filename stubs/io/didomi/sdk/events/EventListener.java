// Stand-in for the Didomi consent SDK (io.didomi.sdk; not served here): its event listener, whose
// methods do nothing until overridden.
package io.didomi.sdk.events;

public class EventListener {
    public void ready(ReadyEvent event) {
    }

    public void error(ErrorEvent event) {
    }

    public void showNotice(ShowNoticeEvent event) {
    }

    public void hideNotice(HideNoticeEvent event) {
    }

    public void showPreferences(ShowPreferencesEvent event) {
    }

    public void hidePreferences(HidePreferencesEvent event) {
    }

    public void consentChanged(ConsentChangedEvent event) {
    }
}
