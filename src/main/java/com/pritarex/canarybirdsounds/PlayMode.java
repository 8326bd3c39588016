package com.pritarex.canarybirdsounds;

/**
 * How podcast tracks are played by default; the DEFAULT_PLAY_MODE preference stores the name.
 */
public enum PlayMode
{
    STREAM,
    DOWNLOAD
}
