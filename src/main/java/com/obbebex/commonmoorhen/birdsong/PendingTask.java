package com.obbebex.commonmoorhen.birdsong;

/**
 * A task waiting on the cache service.
 */
final class PendingTask
{
}
