package com.melnetra.radio1077estrie;

/** How the screens play audio; STREAM.ordinal() is the PLAYER_TYPE extra they send. */
public enum PlayerType { STREAM }
