package fr.norvivan.andalous;

/** The kind of player the screens ask for; STREAM.ordinal() is the PLAYER_TYPE extra they send. */
public enum PlayerType {
    STREAM
}
