// Stand-in for the cloud messaging SDK, which no registry here serves: only the cache policies of a query.
package com.avos.avoscloud;

public class AVQuery {
    public enum CachePolicy {
        NETWORK_ELSE_CACHE
    }
}
