/*
 * Sizes a thread pool's core, max and queue from the JVM's maximum heap and the processor count,
 * then stores the result in the agent server config file. calculateAndApplyThreadPoolSizes
 * captures SystemMetrics and passes them to ThreadPoolPolicy.calculate. It then reads the stored
 * values into a ThreadPoolSize and merges the two with upgradeOnly. The file is written only when
 * the merged size differs from what is stored. The merge keeps the larger of each pair and then
 * re-applies the queue rules, so a stored queue above 200 can still be lowered.
 */
package com.zoho.agent.utils;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ThreadPoolSizeCalculator {

    private static final Logger LOGGER = Logger.getLogger(ThreadPoolSizeCalculator.class.getName());
    // =========================================================
    // CORE LIMITS
    // =========================================================
    private static final int MIN_CORE_POOL = 10;
    /**
     * The MIN_ limits bound the computed sizes from below and are also the fallbacks when a config
     * key is missing or not numeric; the MAX_ limits cap the computed sizes.
     */
    private static final int MIN_MAX_POOL = 20;
    private static final int MAX_CORE_POOL = 25;
    private static final int MAX_MAX_POOL = 50;
    private static final int MIN_QUEUE_SIZE = 75;
    private static final int MAX_QUEUE_SIZE = 200;
    // =========================================================
    // QUEUE SAFETY
    // =========================================================
    private static final int QUEUE_SIZE_MULTIPLIER = 2;
    // =========================================================
    // CPU MULTIPLIERS
    // =========================================================
    private static final double CORE_CPU_MULTIPLIER =  2.0;
    /**
     * Per-core multipliers; for example, 4 cores allow a core size of 8 and a max of 16 before
     * clamping.
     */
    private static final double MAX_CPU_MULTIPLIER =  4.0;
    // =========================================================
    // HEAP (MEMORY) TIER TABLE
    // =========================================================
    private static final List<HeapTier> HEAP_TIERS = List.of(
            new HeapTier(1280, 10, 20),
            new HeapTier(1536, 12, 24),
            new HeapTier(2048, 15, 30),
            new HeapTier(2560, 20, 40),
            new HeapTier(Long.MAX_VALUE, MAX_CORE_POOL, MAX_MAX_POOL)
    );

    private ThreadPoolSizeCalculator() {
        // Utility Class
    }

    /**
     * Main entry point - captures runtime metrics, computes sizes,
     * and upgrades the agent server config file if needed.
     *
     * @return true if file was updated, false otherwise.
     */
    public static boolean calculateAndApplyThreadPoolSizes() {
        // Any exception, including one from reading or writing the file, is logged and turns into
        // a false return.
        try {
            SystemMetrics metrics = SystemMetrics.capture();

            LOGGER.log(Level.INFO, "Detected JVM Heap: {0} MB, CPU Cores: {1}",
                    new Object[]{metrics.heapMB, metrics.cpuCores});

            ThreadPoolSize calculated = ThreadPoolPolicy.calculate(metrics);

            Properties config = AgentUtils.readPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE);
            // A null from the reader means there is nothing to merge with, so the computed size is
            // never written.
            if (config == null) {
                LOGGER.warning("serveragent.config not readable; skipping update.");
                return false;
            }
            // Stored values are parsed before the merge, so the comparison below is against what
            // is actually on disk.
            ThreadPoolSize current = ThreadPoolSize.from(config);
            ThreadPoolSize finalSize = ThreadPoolSize.upgradeOnly(current, calculated);
            // Equal sizes mean no file write, so repeated runs on the same machine leave the file
            // untouched.
            if (finalSize.equals(current)) {
                LOGGER.log(Level.INFO, "Thread pool sizes unchanged (Core: {0}, Max: {1}, Queue: {2})",
                        new Object[]{current.core, current.max, current.queue});
                return false;
            }
            // Setting the values on the loaded properties keeps every other key in the file when
            // it is written back.
            finalSize.applyTo(config);
            AgentUtils.writePropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, config);
            LOGGER.log(Level.INFO, "Thread pool sizes updated \u2192 Core: {0}, Max: {1}, Queue: {2}",
                    new Object[]{finalSize.core, finalSize.max, finalSize.queue});
            return true;

        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Failed to calculate/apply thread pool sizes. Using existing configuration.", ex);
            return false;
        }
    }

    // =========================================================
    // DOMAIN CLASS - System Metrics
    // =========================================================
    private static final class SystemMetrics {
        final long heapMB;
        final int cpuCores;

        private SystemMetrics(long heapMB, int cpuCores) {
            this.heapMB = heapMB;
            this.cpuCores = cpuCores;
        }

        static SystemMetrics capture() {
            // Converts bytes to whole megabytes, rounding down. If the JVM reports no heap limit,
            // the result is very large and falls into the last tier.
            long heapMB = Runtime.getRuntime().maxMemory() / (1024L * 1024L);
            int cores = Runtime.getRuntime().availableProcessors();
            return new SystemMetrics(heapMB, cores);
        }
    }

    // =========================================================
    // DOMAIN CLASS - Thread Pool Policy
    // =========================================================
    private static final class ThreadPoolPolicy {
        /**
         * Example: a heap of 2048 MB and 4 cores picks the tier (15, 30) and the CPU values (8,
         * 16). The minimums are 8 and 16, which clamp up to 10 and 20. The queue is 40, clamped up
         * to 75, giving (10, 20, 75).
         */
        static ThreadPoolSize calculate(SystemMetrics metrics) {
            // 1. Heap-based baseline
            HeapTier tier = resolveHeapTier(metrics.heapMB);
            int heapCore = tier.core;
            int heapMax = tier.max;

            // 2. CPU-based scaling
            int cpuCore = (int) Math.ceil(metrics.cpuCores * CORE_CPU_MULTIPLIER);
            int cpuMax = (int) Math.ceil(metrics.cpuCores * MAX_CPU_MULTIPLIER);

            // 3. Apply as combined governor
            int finalCore = clamp(Math.min(heapCore, cpuCore), MIN_CORE_POOL, MAX_CORE_POOL);
            int finalMax = clamp(Math.min(heapMax, cpuMax), MIN_MAX_POOL, MAX_MAX_POOL);

            // 4. Ensure core <= max
            finalMax = Math.max(finalMax, finalCore);

            // 5. Queue sizing
            int finalQueue = clamp(finalMax * QUEUE_SIZE_MULTIPLIER,
                    MIN_QUEUE_SIZE, MAX_QUEUE_SIZE);
            if (finalQueue <= finalMax) {
                finalQueue += 25;
            }

            LOGGER.log(Level.INFO, "Sizing \u2192 Heap(core={0},max={1}), CPU(core={2},max={3}), Final(core={4},max={5},queue={6})",
                    new Object[]{heapCore, heapMax, cpuCore, cpuMax, finalCore, finalMax, finalQueue});

            return new ThreadPoolSize(finalCore, finalMax, finalQueue);
        }

        /**
         * Tiers are listed in ascending order, so the first match is the smallest tier that fits.
         * For example, 1300 MB selects (12, 24), while anything above 2560 MB selects the last,
         * unbounded tier.
         */
        private static HeapTier resolveHeapTier(long heapMB) {
            return HEAP_TIERS.stream()
                    .filter(t -> heapMB <= t.maxHeapMB)
                    .findFirst()
                    .orElse(HEAP_TIERS.get(HEAP_TIERS.size() - 1));
        }

        /**
         * Pins a value to the range [min, max]; a value below min returns min, and one above max
         * returns max.
         */
        private static int clamp(int value, int min, int max) {
            return Math.max(min, Math.min(value, max));
        }
    }

    // =========================================================
    // DOMAIN CLASS - Heap Tier (Policy Data)
    // =========================================================
    private static final class HeapTier {
        /**
         * This is the inclusive upper heap bound in MB for the tier; the last tier uses
         * Long.MAX_VALUE so that every heap matches.
         */
        final long maxHeapMB;
        final int core;
        final int max;

        HeapTier(long maxHeapMB, int core, int max) {
            this.maxHeapMB = maxHeapMB;
            this.core = core;
            this.max = max;
        }
    }

    // =========================================================
    // DOMAIN CLASS - ThreadPool Size Value Object
    // =========================================================
    private static final class ThreadPoolSize {
        final int core;
        final int max;
        final int queue;

        ThreadPoolSize(int core, int max, int queue) {
            this.core = core;
            this.max = max;
            this.queue = queue;
        }

        /**
         * Each key is parsed on its own, so one bad value falls back to its minimum without
         * affecting the other two.
         */
        static ThreadPoolSize from(Properties props) {
            return new ThreadPoolSize(
                    parseInt(props.getProperty("ZA_COREPOOLSIZE"), MIN_CORE_POOL),
                    parseInt(props.getProperty("ZA_MAXPOOLSIZE"), MIN_MAX_POOL),
                    parseInt(props.getProperty("ZA_THREADQUEUESIZE"), MIN_QUEUE_SIZE)
            );
        }

        /**
         * Example: stored values (12, 18, 300) and computed values (10, 20, 75) merge to (12, 20,
         * 300). The queue is then capped to 200, giving (12, 20, 200).
         */
        static ThreadPoolSize upgradeOnly(ThreadPoolSize current, ThreadPoolSize calculated) {
            int core = Math.max(current.core, calculated.core);
            int max = Math.max(current.max, calculated.max);
            int queue = Math.max(current.queue, calculated.queue);

            // Enforce consistency
            max = Math.max(max, core);
            queue = Math.max(MIN_QUEUE_SIZE, Math.min(queue, MAX_QUEUE_SIZE));
            // This can push the queue above MAX_QUEUE_SIZE when the stored max is large. For
            // example, a max of 300 clamps the queue to 200, which this line then raises to 325.
            if (queue <= max) queue = max + 25;

            return new ThreadPoolSize(core, max, queue);
        }

        /**
         * A null value makes Integer.parseInt throw, so a missing key also returns the fallback.
         */
        private static int parseInt(String value, int fallback) {
            try {
                return Integer.parseInt(value);
            } catch (Exception e) {
                return fallback;
            }
        }

        void applyTo(Properties props) {
            props.setProperty("ZA_COREPOOLSIZE", String.valueOf(core));
            props.setProperty("ZA_MAXPOOLSIZE", String.valueOf(max));
            props.setProperty("ZA_THREADQUEUESIZE", String.valueOf(queue));
        }

        /**
         * Field-wise equality is what the caller uses to decide whether the file needs writing;
         * hashCode uses the same three fields.
         */
        @Override
        public boolean equals(Object o) {
            if (!(o instanceof ThreadPoolSize)) return false;
            ThreadPoolSize other = (ThreadPoolSize) o;
            return core == other.core && max == other.max && queue == other.queue;
        }

        @Override
        public int hashCode() {
            return Objects.hash(core, max, queue);
        }
    }
}
