package com.velsafen.ta3alom.logha.alfarancia;

/** How the player gets its audio. */
public enum PlayerType {
	STREAM
}
