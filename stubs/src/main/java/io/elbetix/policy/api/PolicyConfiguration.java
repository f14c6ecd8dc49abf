// Stand-in for the gateway API's PolicyConfiguration: marks the type the host reads a policy's configuration into.
package io.elbetix.policy.api;

public interface PolicyConfiguration {
}
