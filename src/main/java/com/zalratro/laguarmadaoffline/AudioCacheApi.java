package com.zalratro.laguarmadaoffline;

/**
 * The download cache as the screens hold it while AudioCacheService is bound.
 */
public interface AudioCacheApi
{
}
