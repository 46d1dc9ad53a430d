/*
 * Base for OS-specific startup checks, where each check returns true when the agent must restart
 * afterwards; thread-pool sizing is shared by all platforms.
 */
package com.zoho.agent.system.starter;

import com.zoho.agent.utils.ThreadPoolSizeCalculator;

abstract class StarterPreCheck
{
    boolean needRestart = false;

    abstract boolean moveConfFiles();
    abstract boolean updateHeapSize();
    boolean updateThreadQueueSize() {
        return ThreadPoolSizeCalculator.calculateAndApplyThreadPoolSizes();
    }
}
