package com.pridetia.germanyradio;

/**
 * How the app plays its audio.
 */
public enum PlayerType {
	STREAM
}
