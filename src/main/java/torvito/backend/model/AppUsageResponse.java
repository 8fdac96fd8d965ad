/*
 * Plain holder of an enabled flag and two long time values.
 */
package torvito.backend.model;

public class AppUsageResponse {
    public boolean enabled;
    public long appUsageTime;
    public long appInstalledTime;
}
