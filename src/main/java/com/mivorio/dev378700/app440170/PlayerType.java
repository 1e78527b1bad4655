package com.mivorio.dev378700.app440170;

/**
 * How the screens have their tracks played. STREAM, the only one, is the audio service playing
 * each track from its asset or its URL; it is sent to the service as PLAYER_TYPE 0.
 */
public enum PlayerType {
    STREAM
}
