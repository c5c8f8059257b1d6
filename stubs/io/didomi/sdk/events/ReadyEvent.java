// Stand-in for the Didomi consent SDK (io.didomi.sdk; not served here): an event.
package io.didomi.sdk.events;

public class ReadyEvent {
}
