package com.mivorio.dev698257.app743972;

/** How the screens' player plays its tracks; the screens send its ordinal as extra PLAYER_TYPE (0 = STREAM). */
public enum PlayerType {
	STREAM
}
