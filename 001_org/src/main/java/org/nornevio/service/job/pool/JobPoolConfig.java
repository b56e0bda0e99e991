package org.nornevio.service.job.pool;

/**
 * Configuration for {@link JobPool}.
 *
 */

public class JobPoolConfig {

    /**
     * Defines the max size of JobThreadPool to be used for running all Jobs
     */
    private int maxPoolSize = 10;

    /**
     * Default is 10. The value is passed unchanged to the fixed thread pool size, so it must be at
     * least 1.
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

}
