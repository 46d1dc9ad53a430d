/*
 * Works out a JVM heap size in MB from the machine's memory and logs memory diagnostics.
 * calculateOptimalHeapSize runs the real calculation on a daemon worker thread with a 5 s timeout.
 * That calculation reads OSHI GlobalMemory once and turns it into total and available MB through
 * helpers that fall back to OperatingSystemMXBean and then Runtime, capping the result by any
 * Linux cgroup limit. It then picks a tier from total memory, bounds it by 75% of available memory
 * and clamps it between the minimum and a ceiling set by JVM bitness. The public memory getters
 * repeat the same lookups on their own on each call, and only the logger and constants are shared.
 */
package com.zoho.agent.utils;

import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

import oshi.SystemInfo;
import oshi.hardware.GlobalMemory;

/**
 * Every member is static and nothing is cached, so each query re-reads OSHI, the MXBean and the
 * cgroup files.
 */
public class MemoryConfigUtil {

    private static final Logger LOGGER =
            Logger.getLogger(MemoryConfigUtil.class.getName());

    /**
     * Divisor for byte-to-MB conversion; integer division truncates, so 1,572,863 bytes becomes 1
     * MB.
     */
    private static final long BYTES_PER_MB = 1024L * 1024L;

    /**
     * Lowest tier, floor of the final heap, and the value returned on timeout or on any failure.
     */
    private static final int MIN_HEAP_SIZE_MB = 1280;

    /**
     * How long calculateOptimalHeapSize waits for the worker before giving up and returning the
     * minimum.
     */
    private static final long HEAP_CALC_TIMEOUT_MS = 5000L;

    /**
     * Tier used when total memory exceeds 16384 MB, and the ceiling on a 64-bit JVM.
     */
    private static final int MAX_HEAP_SIZE_MB = 2560;

    /**
     * Ceiling on a 32-bit JVM; it equals MIN_HEAP_SIZE_MB, so the final clamp yields 1280 for
     * every 32-bit input.
     */
    private static final int MAX_HEAP_SIZE_32BIT_MB = 1280;

    /**
     * Share of available memory the heap may take: 2000 MB available gives round(1500.0) = 1500 MB
     * usable.
     */
    private static final double AVAILABLE_MEMORY_USAGE_FRACTION = 0.75;

    private MemoryConfigUtil() {
        // Utility class
    }

    /**
     * Calculates optimal heap size in MB. Never throws; always returns a
     * sane value (minimum heap size on failure).
     */
    public static int calculateOptimalHeapSize() {

        // A daemon thread cannot keep the JVM alive if a timed-out OSHI call never returns.
        var executor = Executors.newSingleThreadExecutor(r -> {
            var t = new Thread(r, "MemoryConfigUtil-heap-calc");
            t.setDaemon(true);
            return t;
        });

        try {
            var future = executor.submit(
                    MemoryConfigUtil::calculateOptimalHeapSizeInternal);

            try {
                // An ExecutionException or an interruption from get is not caught here and reaches
                // the Throwable handler below, which also returns the minimum.
                return future.get(
                        HEAP_CALC_TIMEOUT_MS, TimeUnit.MILLISECONDS);

            } catch (TimeoutException e) {
                // cancel(true) only interrupts the worker; a native OSHI call may ignore it, and
                // the daemon flag is what lets that thread be abandoned.
                future.cancel(true);
                LOGGER.log(Level.WARNING,
                        "Heap size calculation timed out after {0} ms. Using fallback: {1} MB",
                        new Object[]{HEAP_CALC_TIMEOUT_MS, MIN_HEAP_SIZE_MB});
                return MIN_HEAP_SIZE_MB;
            }

        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE,
                    "Error executing heap size calculation. Falling back to minimum: "
                            + MIN_HEAP_SIZE_MB + " MB", e);
            return MIN_HEAP_SIZE_MB;

        } finally {
            // Runs on success, timeout and failure alike, so the single worker thread is released
            // on every path.
            executor.shutdownNow();
        }
    }

    /**
     * Core heap calculation logic.
     * Must remain crash-safe.
     */
    private static int calculateOptimalHeapSizeInternal() {

        try {

            boolean is64BitJvm = is64BitJvm();
            // Bitness only decides the upper bound; the tier and the available-memory bound are
            // computed the same way on both.
            int maxHeapAllowed =
                    is64BitJvm ? MAX_HEAP_SIZE_MB : MAX_HEAP_SIZE_32BIT_MB;

            logJvmInfo(is64BitJvm, maxHeapAllowed);

            // Left null when OSHI fails, which makes both helpers below go straight to their
            // MXBean and Runtime fallbacks.
            GlobalMemory memory = null;

            try {
                // One SystemInfo serves both the total and the available reading, so OSHI is set
                // up once per calculation here.
                memory = createSystemInfo().getHardware().getMemory();

            } catch (Exception e) {
                LOGGER.log(Level.WARNING,
                        "OSHI initialization failed, will use fallbacks", e);
            }

            // Both values are already capped by a cgroup limit when one is found; a result of -1
            // or 0 means unknown.
            long totalMemoryMB = getTotalMemoryMB(memory);
            long availableMemoryMB = getAvailableMemoryMB(memory);

            // Total memory unknown
            if (totalMemoryMB <= 0) {
                LOGGER.log(Level.WARNING,
                        "Unable to determine system memory (total={0} MB). Using fallback: {1} MB",
                        new Object[]{totalMemoryMB, MIN_HEAP_SIZE_MB});
                return MIN_HEAP_SIZE_MB;
            }

            // Available memory unknown: estimate half of total
            if (availableMemoryMB <= 0) {
                // With 6000 MB total this assumes 3000 MB available; a total of 1 MB truncates to
                // 0.
                availableMemoryMB = totalMemoryMB / 2;
                LOGGER.log(Level.WARNING,
                        "Unable to determine available memory. Estimating {0} MB (50% of total).",
                        availableMemoryMB);

            } else if (availableMemoryMB > totalMemoryMB) {
                // Edge case: available > total
                LOGGER.log(Level.WARNING,
                        "Available memory ({0} MB) is greater than total memory ({1} MB). Clamping available to total.",
                        new Object[]{availableMemoryMB, totalMemoryMB});
                // Total and available can come from different sources (for example OSHI total with
                // an MXBean available fallback), so they need not agree.
                availableMemoryMB = totalMemoryMB;
            }

            LOGGER.log(Level.INFO,
                    "Effective System Memory - Total: {0} MB, Available: {1} MB",
                    new Object[]{totalMemoryMB, availableMemoryMB});

            // Base (tiered) heap size
            int tieredHeapSize =
                    calculateTieredHeapSize(totalMemoryMB);

            // Memory actually usable at runtime
            long usableAvailable =
                    Math.max(0L,
                            Math.round(availableMemoryMB * AVAILABLE_MEMORY_USAGE_FRACTION));

            // Assigned in both branches below; always at least 1 in the else branch.
            int heapBoundedByAvailable;

            // Available is at least 1 here unless the half-of-total estimate truncated to 0, so
            // this branch is reached only when total is 1 MB.
            if (usableAvailable <= 0) {
                heapBoundedByAvailable = MIN_HEAP_SIZE_MB;
                LOGGER.log(Level.WARNING,
                        "Usable available memory is 0 or negative. Using minimum heap: {0} MB",
                        MIN_HEAP_SIZE_MB);

            } else {
                // Example: total 12000 MB gives tier 1920; available 2000 MB gives usable 1500, so
                // this bound is min(1920, 1500) = 1500.
                heapBoundedByAvailable =
                        (int) Math.min(tieredHeapSize, usableAvailable);

                if (heapBoundedByAvailable < tieredHeapSize) {
                    LOGGER.log(Level.WARNING,
                            "Reduced heap from {0} MB to {1} MB due to limited available memory ({2} MB usable).",
                            new Object[]{
                                    tieredHeapSize,
                                    heapBoundedByAvailable,
                                    usableAvailable
                            });
                }

                // Only a warning: the final clamp below still raises the heap to 1280 MB even when
                // usable memory is smaller.
                if (usableAvailable < MIN_HEAP_SIZE_MB) {
                    LOGGER.log(Level.WARNING,
                            "Usable available memory ({0} MB) is below MIN_HEAP_SIZE_MB ({1} MB). Proceeding with minimum heap may exceed current available memory.",
                            new Object[]{usableAvailable, MIN_HEAP_SIZE_MB});
                }
            }

            // Final safety bound
            int finalHeapSize =
                    Math.max(MIN_HEAP_SIZE_MB,
                            Math.min(heapBoundedByAvailable, maxHeapAllowed));

            // Continuing the example, max(1280, min(1500, 2560)) = 1500 on a 64-bit JVM; with 900
            // MB usable the clamp gives 1280.
            LOGGER.log(Level.INFO,
                    "Final heap size: {0} MB (tiered={1}, boundedByAvail={2}, maxAllowed={3})",
                    new Object[]{
                            finalHeapSize,
                            tieredHeapSize,
                            heapBoundedByAvailable,
                            maxHeapAllowed
                    });

            return finalHeapSize;

        } catch (Throwable e) {
            // Catching Throwable rather than Exception keeps Errors raised during the calculation
            // from escaping the worker's future.
            LOGGER.log(Level.SEVERE,
                    "Error calculating optimal heap size. Falling back to minimum: "
                            + MIN_HEAP_SIZE_MB + " MB", e);
            return MIN_HEAP_SIZE_MB;
        }
    }

    /**
     * Runtime-safe available memory query.
     * Cgroup-aware, crash-safe.
     */
    public static long getAvailableMemoryMB() {

        try {
            // A fresh SystemInfo each call, so repeated calls pay OSHI setup every time.
            var memory = createSystemInfo().getHardware().getMemory();

            long availableBytes = memory.getAvailable();

            // Unlike the private overload, a negative OSHI reading returns -1 directly instead of
            // trying the MXBean fallback; zero passes through as 0 MB.
            if (availableBytes < 0) {
                LOGGER.log(Level.WARNING,
                        "OSHI reported negative available memory: {0} bytes",
                        availableBytes);
                return -1L;
            }

            long availableMB = availableBytes / BYTES_PER_MB;
            long containerLimitMB = getContainerMemoryLimitMB();

            // On Linux under a cgroup limit, available memory is capped to that limit, e.g. 30000
            // MB available with a 4096 MB limit returns 4096.
            if (containerLimitMB > 0 && availableMB > containerLimitMB) {
                LOGGER.log(Level.INFO,
                        "Container memory limit ({0} MB) is lower than available memory ({1} MB). Using container limit for available.",
                        new Object[]{containerLimitMB, availableMB});
                availableMB = containerLimitMB;
            }

            return availableMB;

        } catch (UnsupportedOperationException e) {
            LOGGER.log(Level.WARNING,
                    "OSHI not supported on this platform: {0}", e.getMessage());
            // A fallback of -1 stays -1 because the cap applies only when the fallback exceeds a
            // positive limit.
            long fallbackAvailable = getFallbackAvailableMemoryMB();
            long containerLimitMB = getContainerMemoryLimitMB();
            if (containerLimitMB > 0 && fallbackAvailable > containerLimitMB) {
                return containerLimitMB;
            }
            return fallbackAvailable;

        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE,
                    "Error fetching available memory via OSHI", e);
            long fallbackAvailable = getFallbackAvailableMemoryMB();
            long containerLimitMB = getContainerMemoryLimitMB();
            if (containerLimitMB > 0 && fallbackAvailable > containerLimitMB) {
                return containerLimitMB;
            }
            return fallbackAvailable;
        }
    }

    /**
     * The overload it calls already applies the container cap and its own fallbacks; these catches
     * cover failures while building SystemInfo or looking up the hardware.
     */
    public static long getTotalMemoryMB() {

        try {
            var memory = createSystemInfo().getHardware().getMemory();
            return getTotalMemoryMB(memory);

        } catch (UnsupportedOperationException e) {
            LOGGER.log(Level.WARNING,
                    "OSHI not supported on this platform: {0}", e.getMessage());
            return applyContainerLimit(getFallbackTotalMemoryMB());

        } catch (Throwable e) {
            LOGGER.log(Level.SEVERE,
                    "Error fetching total memory via OSHI", e);
            return applyContainerLimit(getFallbackTotalMemoryMB());
        }
    }

    /**
     * Every return passes through applyContainerLimit, and a null memory object or a read failure
     * ends in the MXBean/Runtime fallback.
     */
    private static long getTotalMemoryMB(GlobalMemory memory) {

        if (memory != null) {
            try {
                long totalBytes = memory.getTotal();

                // Zero total counts as unknown here, whereas available memory is rejected only
                // when negative.
                if (totalBytes <= 0) {
                    LOGGER.log(Level.WARNING,
                            "OSHI reported non-positive total memory: {0} bytes",
                            totalBytes);
                    return applyContainerLimit(getFallbackTotalMemoryMB());
                }

                return applyContainerLimit(totalBytes / BYTES_PER_MB);

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,
                        "Error reading total memory from OSHI", e);
            }
        }

        return applyContainerLimit(getFallbackTotalMemoryMB());
    }

    /**
     * Here negative or failed OSHI readings go to the fallback, and unlike the OSHI path that
     * fallback result is not capped by the container limit.
     */
    private static long getAvailableMemoryMB(GlobalMemory memory) {

        if (memory != null) {
            try {
                long availableBytes = memory.getAvailable();

                if (availableBytes < 0) {
                    LOGGER.log(Level.WARNING,
                            "OSHI reported negative available memory: {0} bytes",
                            availableBytes);
                    return getFallbackAvailableMemoryMB();
                }

                long availableMB = availableBytes / BYTES_PER_MB;
                long containerLimitMB = getContainerMemoryLimitMB();

                if (containerLimitMB > 0 && availableMB > containerLimitMB) {
                    LOGGER.log(Level.INFO,
                            "Container memory limit ({0} MB) is lower than available memory ({1} MB). Using container limit for available.",
                            new Object[]{containerLimitMB, availableMB});
                    availableMB = containerLimitMB;
                }

                return availableMB;

            } catch (Exception e) {
                LOGGER.log(Level.SEVERE,
                        "Error reading available memory from OSHI", e);
            }
        }

        return getFallbackAvailableMemoryMB();
    }

    /**
     * With no limit the input is returned unchanged, even -1; an unknown system value yields the
     * limit; otherwise the smaller wins, e.g. 16384 system and 4096 limit give 4096.
     */
    private static long applyContainerLimit(long systemMemoryMB) {

        long containerLimitMB = getContainerMemoryLimitMB();
        if (containerLimitMB <= 0) {
            return systemMemoryMB;
        }

        if (systemMemoryMB <= 0) {
            return containerLimitMB;
        }

        long effectiveMB = Math.min(systemMemoryMB, containerLimitMB);
        if (effectiveMB < systemMemoryMB) {
            LOGGER.log(Level.INFO,
                    "Container memory limit ({0} MB) is lower than system memory ({1} MB). Using container limit.",
                    new Object[]{containerLimitMB, systemMemoryMB});
        }

        return effectiveMB;
    }

    /**
     * Uses the public getters, so OSHI and the cgroup files are read again for this diagnostic;
     * failures are logged, never thrown.
     */
    public static void logMemoryInfo() {

        try {
            long totalMB = getTotalMemoryMB();
            long availableMB = getAvailableMemoryMB();

            if (totalMB <= 0) {
                LOGGER.log(Level.WARNING,
                        "Unable to determine system memory for diagnostics.");
                logRuntimeMemoryInfo();
                return;
            }

            // A -1 available is treated as 0, so used equals total; total 8000 and available 3000
            // give used 5000, which is 62.5%.
            long usedMB = totalMB - Math.max(availableMB, 0L);
            // Keeps used from going negative when available exceeds total.
            usedMB = Math.max(0L, usedMB);
            double usedPercent = ((double) usedMB / totalMB) * 100.0;

            String osName = sysProp("os.name");
            String osVersion = sysProp("os.version");
            String osArch = sysProp("os.arch");

            // Locale.ROOT keeps the percentage decimal point a period whatever the default locale.
            LOGGER.log(Level.INFO,
                    "System Memory Info - Total: {0} MB, Available: {1} MB, Used: {2} MB ({3}%) | OS: {4} {5} ({6})",
                    new Object[]{
                            totalMB, availableMB, usedMB,
                            String.format(Locale.ROOT, "%.1f", usedPercent),
                            osName, osVersion, osArch
                    });

            logRuntimeMemoryInfo();

        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "Unable to log memory information", e);
        }
    }

    /**
     * Bounds are inclusive: 4096 gives 1280, 4097 and 8192 give 1536, 16384 gives 1920, and 16385
     * gives 2560; the input is the cgroup-capped total.
     */
    private static int calculateTieredHeapSize(long totalMemoryMB) {

        int heapSize;

        if (totalMemoryMB <= 4096) {
            heapSize = MIN_HEAP_SIZE_MB;
            LOGGER.log(Level.INFO,
                    "Memory system ({0} MB, <=4 GB). Allocating minimum: {1} MB",
                    new Object[]{totalMemoryMB, heapSize});

        } else if (totalMemoryMB <= 8192) {
            heapSize = 1536;
            LOGGER.log(Level.INFO,
                    "Good memory system ({0} MB, 4-8 GB). Allocating {1} MB",
                    new Object[]{totalMemoryMB, heapSize});

        } else if (totalMemoryMB <= 16384) {
            heapSize = 1920;
            LOGGER.log(Level.INFO,
                    "High memory system ({0} MB, 8-16 GB). Allocating {1} MB",
                    new Object[]{totalMemoryMB, heapSize});

        } else {
            heapSize = MAX_HEAP_SIZE_MB;
            LOGGER.log(Level.INFO,
                    "Very high memory system ({0} MB, >16 GB). Allocating maximum: {1} MB",
                    new Object[]{totalMemoryMB, heapSize});
        }

        return heapSize;
    }

    /**
     * Package-private; any one of the three signals saying 64-bit is enough, so a 32-bit result
     * needs all three to disagree.
     */
    static boolean is64BitJvm() {

        String arch = sysProp("os.arch");
        String dataModel = sysProp("sun.arch.data.model");
        String vmName = sysProp("java.vm.name");

        String archLower =
                arch.toLowerCase(Locale.ROOT);
        String vmLower =
                vmName.toLowerCase(Locale.ROOT);

        // Matches any arch containing "64", and among the listed names also sparcv9 and s390x,
        // which lack that substring.
        boolean archSays64 =
                archLower.contains("64")
                        || "aarch64".equals(archLower)
                        || "arm64".equals(archLower)
                        || "sparcv9".equals(archLower)
                        || "ppc64".equals(archLower)
                        || "ppc64le".equals(archLower)
                        || "s390x".equals(archLower)
                        || "ia64".equals(archLower)
                        || "mips64".equals(archLower)
                        || "mips64el".equals(archLower)
                        || "riscv64".equals(archLower)
                        || "loongarch64".equals(archLower);

        // sun.arch.data.model may be absent on some JVMs; sysProp then gives "", which makes this
        // false.
        boolean modelSays64 = "64".equals(dataModel);

        boolean vmSays64 =
                vmLower.contains("64-bit")
                        || vmLower.contains("64bit");

        boolean result = archSays64 || modelSays64 || vmSays64;

        LOGGER.log(Level.FINE,
                "JVM bitness check: arch={0}, dataModel={1}, vm={2} -> is64Bit={3}",
                new Object[]{arch, dataModel, vmName, result});

        return result;
    }

    /**
     * Tries physical RAM from the com.sun.management bean first; a ClassCastException or other
     * failure is caught and the Runtime fallback is used.
     */
    private static long getFallbackTotalMemoryMB() {

        try {
            var osBean = (OperatingSystemMXBean)
                    ManagementFactory.getOperatingSystemMXBean();

            long totalBytes = osBean.getTotalPhysicalMemorySize();

            // Zero or negative falls through to the Runtime estimate below.
            if (totalBytes > 0) {
                long mb = totalBytes / BYTES_PER_MB;
                LOGGER.log(Level.INFO,
                        "Using OperatingSystemMXBean as fallback total-memory estimate: {0} MB",
                        mb);
                return mb;
            }

        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "OperatingSystemMXBean total memory detection failed", e);
        }

        try {
            long runtimeMax =
                    Runtime.getRuntime().maxMemory();

            // Long.MAX_VALUE means the JVM reports no heap limit, which gives no usable estimate.
            if (runtimeMax == Long.MAX_VALUE || runtimeMax <= 0) {
                return -1L;
            }

            long mb =
                    runtimeMax / BYTES_PER_MB;

            LOGGER.log(Level.WARNING,
                    "Using JVM max memory as last-resort total-memory estimate: {0} MB (this is JVM heap limit, not system RAM)",
                    mb);

            return mb;

        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "Fallback total memory detection failed", e);
            return -1L;
        }
    }

    /**
     * Order mirrors the total fallback: free physical memory from the bean, then JVM heap
     * headroom, then -1.
     */
    private static long getFallbackAvailableMemoryMB() {

        try {
            var osBean = (OperatingSystemMXBean)
                    ManagementFactory.getOperatingSystemMXBean();

            long freeBytes = osBean.getFreePhysicalMemorySize();

            if (freeBytes > 0) {
                long mb = freeBytes / BYTES_PER_MB;
                LOGGER.log(Level.INFO,
                        "Using OperatingSystemMXBean as fallback available-memory estimate: {0} MB",
                        mb);
                return mb;
            }

        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "OperatingSystemMXBean free memory detection failed", e);
        }

        try {
            Runtime rt = Runtime.getRuntime();
            // Heap headroom, e.g. max 2048 MB, committed 512 MB and free 100 MB give 1636 MB.
            long approxAvailable =
                    rt.maxMemory()
                            - rt.totalMemory()
                            + rt.freeMemory();

            if (approxAvailable <= 0) {
                return -1L;
            }

            long mb =
                    approxAvailable / BYTES_PER_MB;

            LOGGER.log(Level.WARNING,
                    "Using JVM heap free space as last-resort available-memory estimate: {0} MB (not system-level)",
                    mb);

            return mb;

        } catch (Exception e) {
            LOGGER.log(Level.WARNING,
                    "Fallback available memory detection failed", e);
            return -1L;
        }
    }

    /**
     * Only Linux is checked; the cgroup v2 file is read before v1, and the first positive limit
     * wins.
     */
    private static long getContainerMemoryLimitMB() {

        String osName = sysProp("os.name");
        String osLower = osName.toLowerCase(Locale.ROOT);

        if (!osLower.contains("linux")) {
            return -1L;
        }

        // cgroup v2
        long limitMB = readCgroupMemoryFile("/sys/fs/cgroup/memory.max");
        if (limitMB > 0) {
            LOGGER.log(Level.INFO,
                    "Detected cgroup v2 memory limit: {0} MB", limitMB);
            return limitMB;
        }

        // cgroup v1
        limitMB = readCgroupMemoryFile("/sys/fs/cgroup/memory/memory.limit_in_bytes");
        if (limitMB > 0) {
            LOGGER.log(Level.INFO,
                    "Detected cgroup v1 memory limit: {0} MB", limitMB);
            return limitMB;
        }

        return -1L;
    }

    /**
     * Reads only the first line; a missing or unreadable file, an empty file, "max", or a
     * non-numeric value all give -1.
     */
    private static long readCgroupMemoryFile(String path) {

        File file = new File(path);
        if (!file.exists() || !file.canRead()) {
            return -1L;
        }

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {

            String line = reader.readLine();
            if (line == null) {
                return -1L;
            }

            line = line.trim();
            if ("max".equalsIgnoreCase(line)) {
                return -1L;
            }

            // Values at or above 2^49 bytes mean "no limit"
            long bytes = Long.parseLong(line);
            if (bytes <= 0 || bytes >= 0x0002000000000000L) {
                return -1L;
            }

            // 536870912 bytes gives 512 MB; a limit under 1 MB truncates to 0, which callers treat
            // as no limit because they test for > 0.
            return bytes / BYTES_PER_MB;

        } catch (Exception e) {
            // Logged at FINE without the exception, since a missing or odd cgroup file just means
            // no limit.
            LOGGER.log(Level.FINE,
                    "Unable to read cgroup memory file: {0}", path);
            return -1L;
        }
    }

    /**
     * Each call builds a new OSHI SystemInfo; callers choose whether to reuse the result.
     */
    private static SystemInfo createSystemInfo() {
        return new SystemInfo();
    }

    /**
     * Re-reads the system properties rather than reusing the values is64BitJvm already read.
     */
    private static void logJvmInfo(boolean is64BitJvm, int maxHeapAllowed) {

        LOGGER.log(Level.INFO,
                "JVM Info - 64-bit: {0}, os.arch: {1}, data.model: {2}, vm.name: {3}, java.version: {4}, maxHeapAllowed: {5} MB",
                new Object[]{
                        is64BitJvm,
                        sysProp("os.arch"),
                        sysProp("sun.arch.data.model"),
                        sysProp("java.vm.name"),
                        sysProp("java.version"),
                        maxHeapAllowed
                });
    }

    /**
     * These are JVM heap figures, not system memory; Used is committed heap minus free heap.
     */
    private static void logRuntimeMemoryInfo() {

        Runtime rt = Runtime.getRuntime();

        long maxMB =
                rt.maxMemory() / BYTES_PER_MB;
        long totalMB =
                rt.totalMemory() / BYTES_PER_MB;
        long freeMB =
                rt.freeMemory() / BYTES_PER_MB;

        LOGGER.log(Level.INFO,
                "JVM Runtime Memory - Max: {0} MB, Total: {1} MB, Free: {2} MB, Used: {3} MB",
                new Object[]{
                        maxMB, totalMB, freeMB, totalMB - freeMB
                });
    }

    /**
     * Missing properties become "" so callers can lowercase and compare without null checks.
     */
    private static String sysProp(String key) {
        String value =
                System.getProperty(key);
        return value != null ? value : "";
    }
}
