/*
 * Reads CPU figures from Linux procfs and sysfs text files, each method opening its file, reading
 * one line and closing it. Any failure is logged, and the method then returns its default of 0 or
 * an empty string. Usage is worked out from the change in /proc/stat counters between calls, held
 * in two static fields shared by every caller.
 */
package io.pristine.eyesight.api.device;

import java.io.RandomAccessFile;

import io.pristine.eyesight.api.logging.FileLogger;

public class CpuInfo {

    /**
     * Busy and idle totals from the previous getCpuUsage call. Because they start at 0, the first
     * call reports the average since boot.
     */
    static long lastTotal = 0;
    static long lastIdle = 0;

    public static int getCpuFrequency() {
        int freq = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq", "r");
            freq = Integer.parseInt(reader.readLine());
            reader.close();
        } catch (Exception e) {
            FileLogger.error("[CPU ]", "Couldn't read CPU frequency");
        }
        return freq;
    }

    public static int getCpuUsage() {
        int usage = 0;
        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // The regex collapses the double space after the "cpu" label in the first /proc/stat
            // line, so field indexes stay fixed and toks[4] is the idle count. Busy time is user,
            // nice, system, irq, softirq and steal; iowait (toks[5]) is left out.
            String toks[] = load.split(" +");  // Split on one or more spaces

            long idle = Long.parseLong(toks[4]);
            long cpu = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            reader.close();

            // Busy share of the interval. For example, busy rising from 1000 to 1300 and idle from
            // 4000 to 4700 gives 300 * 100 / 1000 = 30. If no ticks passed, the divisor is 0; the
            // ArithmeticException is caught, 0 is returned and the stored totals stay as they
            // were.
            usage = (int)((cpu - lastTotal) * 100L / (cpu + idle - (lastTotal + lastIdle)));

            lastTotal = cpu;
            lastIdle = idle;
        } catch (Exception e) {
            FileLogger.error("[CPU ]", "Couldn't read CPU frequency ", e);
        }
        return usage;
    }

    public static int getCpuTemperature() {
        int temperature = 0;
        try {
            // Returns the raw integer from thermal_zone1 unscaled. getCpuThermalType reads the
            // type name of the same zone.
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/virtual/thermal/thermal_zone1/temp", "r");
            temperature = Integer.parseInt(reader.readLine());
            reader.close();
        } catch (Exception e) {
            FileLogger.error("[CPU ]", "Couldn't read temperature");
        }
        return temperature;
    }

    public static String getCpuThermalType() {
        String type = "";
        try {
            RandomAccessFile reader = new RandomAccessFile("/sys/devices/virtual/thermal/thermal_zone1/type", "r");
            type = reader.readLine();
            reader.close();
        } catch (Exception e) {
            FileLogger.error("[CPU ]", "Couldn't read temperature");
        }
        return type;
    }
}
