package com.Selbetor.Selbetor;

/** How the player gets its tracks. */
public enum PlayerType { STREAM }
