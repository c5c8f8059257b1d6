// Stand-in for the Didomi consent SDK (io.didomi.sdk; not served here): an error event.
package io.didomi.sdk.events;

public class ErrorEvent {
    private final String errorMessage;

    public ErrorEvent(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
