/*
 * A chunk release predicate that never asks for a chunk to be released, whatever the thread-local
 * magazine count.
 */
package io.netty.buffer;

final class AdaptivePoolingAllocator$2 implements AdaptivePoolingAllocator.ChunkReleasePredicate {
    @Override
    public boolean shouldReleaseChunk(int threadLocalMagazines) {
        return false;
    }
}
