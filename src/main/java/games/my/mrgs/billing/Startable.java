/*
 * Declares a single onStart callback for objects that can be started.
 */
package games.my.mrgs.billing;

interface Startable {
    void onStart();
}
