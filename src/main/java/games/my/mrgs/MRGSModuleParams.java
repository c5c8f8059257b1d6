package games.my.mrgs;

/**
 * The settings of one MRGS module (MyGames sign-in, Google sign-in, ...), handed to
 * MRGService.service and from there to the module's init, keyed by their class.
 */
public abstract class MRGSModuleParams {
}
