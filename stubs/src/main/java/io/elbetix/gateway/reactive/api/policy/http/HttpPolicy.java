// Stand-in for the gateway API's HttpPolicy: what the host calls on a policy plug-in.
package io.elbetix.gateway.reactive.api.policy.http;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.reactivex.rxjava3.core.Completable;

public interface HttpPolicy {

    String id();

    Completable onRequest(HttpPlainExecutionContext ctx);
}
