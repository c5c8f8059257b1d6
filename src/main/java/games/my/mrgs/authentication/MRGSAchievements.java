package games.my.mrgs.authentication;

/**
 * The achievements of a social network that has them (none in this build).
 */
public interface MRGSAchievements {
}
