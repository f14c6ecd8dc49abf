// Stand-in for the gateway node's in-memory cache, handed on to Caffeine; a time of 0 sets no limit.
package io.elbetix.node.plugin.cache.common;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import io.elbetix.node.api.cache.CacheConfiguration;

import java.time.Duration;
import java.util.function.Function;

public class InMemoryCache<K, V> {

    private final String name;
    private final Cache<K, V> cache;

    public InMemoryCache(String name, CacheConfiguration configuration) {
        this.name = name;
        Caffeine<Object, Object> builder = Caffeine.newBuilder();
        if (configuration.getTimeToLiveInMs() > 0) {
            builder.expireAfterWrite(Duration.ofMillis(configuration.getTimeToLiveInMs()));
        }
        if (configuration.getTimeToIdleInMs() > 0) {
            builder.expireAfterAccess(Duration.ofMillis(configuration.getTimeToIdleInMs()));
        }
        this.cache = builder.build();
    }

    public V computeIfAbsent(K key, Function<? super K, ? extends V> mappingFunction) {
        return cache.get(key, mappingFunction);
    }

    @Override
    public String toString() {
        return name;
    }
}
