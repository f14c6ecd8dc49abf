// Stand-in for the gateway node's cache settings: how long an entry lives, and how long it may go unread.
package io.elbetix.node.api.cache;

import lombok.Builder;
import lombok.Getter;

@Builder
@Getter
public class CacheConfiguration {

    private final long timeToLiveInMs;
    private final long timeToIdleInMs;
}
