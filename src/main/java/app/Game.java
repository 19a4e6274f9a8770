package app;

/**
 * The game that AppManager runs; unnamed.StargateGame implements it.
 */
public interface Game {
}
