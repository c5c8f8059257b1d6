/*
 * Declares a single method that starts a billing connection.
 */
package games.my.mrgs.billing;

interface ConnectionStarter {

    void startConnection();

}
