/* Stand-in for the platform's cache policy. */
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
