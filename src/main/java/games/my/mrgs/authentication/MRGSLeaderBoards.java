package games.my.mrgs.authentication;

/**
 * The leaderboards of a social network that has them (none in this build).
 */
public interface MRGSLeaderBoards {
}
