// Stand-in for the gateway API's ExecutionFailure: what the host answers the client with when a policy interrupts.
package io.elbetix.gateway.reactive.api;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

@Getter
@Setter
@Accessors(fluent = true, chain = true)
public class ExecutionFailure {

    private int statusCode;
    private String message;
    private String key;
    private String contentType;
}
