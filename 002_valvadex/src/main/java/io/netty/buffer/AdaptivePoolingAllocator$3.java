/*
 * Gives each thread its own array of magazine groups, built on first access by initialValue and
 * freed group by group in onRemoval. The array comes from the enclosing allocator's
 * magazineGroups(true), so each thread shares that allocator's state through the captured
 * reference. A thread with no current executor gets null instead unless the flag captured at
 * construction allows caching for such threads.
 */
package io.netty.buffer;

import io.netty.util.concurrent.FastThreadLocal;
import io.netty.util.internal.ThreadExecutorMap;

class AdaptivePoolingAllocator$3 extends FastThreadLocal<AdaptivePoolingAllocator.MagazineGroup[]> {
    final /* synthetic */ boolean val$useCacheForNonEventLoopThreads;
    final /* synthetic */ AdaptivePoolingAllocator this$0;

    AdaptivePoolingAllocator$3(AdaptivePoolingAllocator adaptivePoolingAllocator, boolean useCacheForNonEventLoopThreads) {
        this.this$0 = adaptivePoolingAllocator;
        this.val$useCacheForNonEventLoopThreads = useCacheForNonEventLoopThreads;
    }

    protected AdaptivePoolingAllocator.MagazineGroup[] initialValue() {
        // A null current executor marks a thread not run through an executor; with the flag false
        // such a thread keeps no local magazines, and onRemoval then skips the null.
        if (!this.val$useCacheForNonEventLoopThreads && ThreadExecutorMap.currentExecutor() == null) {
            return null;
        }
        return this.this$0.magazineGroups(true);
    }

    protected void onRemoval(AdaptivePoolingAllocator.MagazineGroup[] threadLocalMagazines) throws Exception {
        if (threadLocalMagazines != null) {
            for (AdaptivePoolingAllocator.MagazineGroup group : threadLocalMagazines) {
                group.free();
            }
        }
    }
}
