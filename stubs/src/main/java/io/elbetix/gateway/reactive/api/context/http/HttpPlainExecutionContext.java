// Stand-in for the gateway API's context of one HTTP exchange: its request and response, the actions
// that policies register on the response, internal attributes and the template engine.
package io.elbetix.gateway.reactive.api.context.http;

import io.elbetix.el.TemplateEngine;
import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.InterruptionFailureException;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Flowable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class HttpPlainExecutionContext {

    private final HttpPlainMessage request = new HttpPlainMessage();
    private final HttpPlainMessage response = new HttpPlainMessage();
    private final Map<String, Object> internalAttributes = new HashMap<>();
    private final List<Function<HttpPlainExecutionContext, Completable>> actionsOnResponse = new ArrayList<>();
    private final TemplateEngine templateEngine = new TemplateEngine("request", request);

    public HttpPlainMessage request() {
        return request;
    }

    public HttpPlainMessage response() {
        return response;
    }

    public Object getInternalAttribute(String name) {
        return internalAttributes.get(name);
    }

    public void setInternalAttribute(String name, Object value) {
        internalAttributes.put(name, value);
    }

    public TemplateEngine getTemplateEngine() {
        return templateEngine;
    }

    /** Fails the body with the failure, so the host answers the client with it instead of going upstream. */
    public Maybe<Buffer> interruptBodyWith(ExecutionFailure failure) {
        return Maybe.error(new InterruptionFailureException(failure));
    }

    public void addActionOnResponse(HttpPolicy policy, Function<HttpPlainExecutionContext, Completable> action) {
        actionsOnResponse.add(action);
    }

    /** What the host runs once the upstream response is in: every registered action, in order. */
    public Completable runActionsOnResponse() {
        return Flowable.fromIterable(actionsOnResponse).concatMapCompletable(action -> action.apply(this));
    }
}
