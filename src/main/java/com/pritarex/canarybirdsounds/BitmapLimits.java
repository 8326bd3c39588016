package com.pritarex.canarybirdsounds;

/**
 * The largest bitmap a hardware-accelerated canvas draws, as MaxTextureSizeLinearLayout last read it.
 */
public final class BitmapLimits
{
    public static int maxWidth;
    public static int maxHeight;
}
