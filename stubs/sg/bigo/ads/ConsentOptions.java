// Stand-in for the Bigo Ads SDK's consent kinds (ad SDK, not served here).
package sg.bigo.ads;

public enum ConsentOptions {
    GDPR,
    CCPA
}
