// Stand-in for the gateway API's interruption: fails a policy's chain with the failure the client is answered with.
package io.elbetix.gateway.reactive.api;

import lombok.Getter;

@Getter
public class InterruptionFailureException extends RuntimeException {

    private final ExecutionFailure executionFailure;

    public InterruptionFailureException(ExecutionFailure executionFailure) {
        super(executionFailure.message());
        this.executionFailure = executionFailure;
    }
}
