/*
 * Enforces MCP access rules on JSON-RPC traffic for one request type and one result type per
 * strategy. getMcpRequest turns the request params into the typed request that subclasses check
 * before forwarding. addActionOnResponse defers a check until the upstream response arrives: the
 * body is parsed into the typed result, passed to the subclass action, and replaced only when the
 * action returns a replacement JSON-RPC response. Server-sent event streams are rewritten one
 * event at a time, and other bodies are rewritten as a whole.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.graviteesource.common.mcp.model.ParseMcpResponse;
import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.common.sse.ChunkToSseEvent;
import io.elbetix.gateway.api.buffer.Buffer;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.modelcontextprotocol.spec.McpSchema;
import io.reactivex.rxjava3.annotations.NonNull;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public abstract class AbstractStrategy<Req extends McpSchema.Request, Res extends McpSchema.Result>
    implements Strategy<Req, Res> {

    /**
     * An SSE event with this type, or with no type at all, is parsed and filtered; events of any
     * other type are left untouched.
     */
    private static final String MESSAGE_EVENT_TYPE = "message";
    /**
     * Fixed per instance: the target type for request params in getMcpRequest, with responseClass
     * as the target for parsed results in getMcpResult.
     */
    private final Class<Req> requestClass;
    private final Class<Res> responseClass;

    public AbstractStrategy(Class<Req> requestClass, Class<Res> responseClass) {
        this.requestClass = requestClass;
        this.responseClass = responseClass;
    }

    /**
     * Subclasses treat a null return as "nothing to check" and let the request through.
     */
    protected Req getMcpRequest(McpSchema.JSONRPCRequest request) {
        return ElbetixCommonMcpUtils.mcpJsonMapper.convertValue(request.params(), requestClass);
    }

    /**
     * Reads the whole buffer as UTF-8 text. Returns null when no JSON-RPC response is found, so
     * every action must accept a null result, and each action in these strategies checks for it
     * first.
     */
    protected Res getMcpResult(Buffer body) {
        final ParseMcpResponse parseMcpResponse = ElbetixCommonMcpUtils.parseMcpServerResponse(
            body.toString(StandardCharsets.UTF_8)
        );

        if (parseMcpResponse.response() == null) {
            return null;
        }

        return ElbetixCommonMcpUtils.mcpJsonMapper.convertValue(parseMcpResponse.response().result(), responseClass);
    }

    protected void addActionOnResponse(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        Function<Res, ActionOnResponseResult> action
    ) {
        log.debug("MCP Request {} is adding an action on the MCP Response.", getClass().getSimpleName());
        // The callback runs later, when the response is available. The ctx, policy and action
        // captured here are the ones from request time.
        ctx.addActionOnResponse(mcpAclPolicy, responseCtx -> {
            log.debug("MCP Response is being processed by the MCP Request {}.", getClass().getSimpleName());

            final Optional<String> contentType = Optional.ofNullable(ctx.response().headers().get("Content-Type"));
            // The match uses startsWith, so "text/event-stream; charset=utf-8" counts as a stream.
            // A missing Content-Type header gives false, so the body branch is taken.
            final boolean isStreamResponse = contentType.isPresent() ? contentType.get().startsWith("text/event-stream") : false;
            if (isStreamResponse) {
                return responseCtx
                    .response()
                    .onChunks(
                        ChunkToSseEvent.onServerEvent(eventFlowable ->
                            eventFlowable.map(event -> {
                                // Only untyped or "message" events are filtered; other events pass through unchanged
                                if (event.event() == null || event.event().equals(MESSAGE_EVENT_TYPE)) {
                                    // An event with null or empty data has no JSON-RPC payload, so
                                    // it is returned without calling the action.
                                    if (event.data() == null || event.data().isEmpty()) {
                                        return event;
                                    } else {
                                        // Each event's data is parsed as its own JSON-RPC message.
                                        // When the action asks for a replacement, the data is
                                        // swapped and the event type is kept; otherwise the
                                        // original event is kept.
                                        return applyAclAction(action, Buffer.buffer(event.data()))
                                            .map(event::withData)
                                            .orElse(event);
                                    }
                                }

                                return event;
                            })
                        )
                    );
            } else {
                return responseCtx
                    .response()
                    .onBody(bodyMaybe ->
                        bodyMaybe.map(body -> {
                            // When the body is replaced, Content-Length is set from the new byte
                            // count so the header matches the shorter filtered body. An unmodified
                            // body keeps its original headers.
                            final Optional<Buffer> modifiedBody = applyAclAction(action, body).map(Buffer::buffer);
                            modifiedBody.ifPresent(mBody -> responseCtx.response().contentLength(mBody.length()));

                            return modifiedBody.orElse(body);
                        })
                    );
            }
        });
    }

    /**
     * Returns the replacement response as JSON text, or empty when the action asks for no change.
     * A serialization failure is rethrown unchecked, which fails the response processing instead
     * of forwarding the unfiltered body.
     */
    @NonNull
    private Optional<String> applyAclAction(Function<Res, ActionOnResponseResult> action, Buffer body) {
        final Res result = getMcpResult(body);
        // The result may be null, either because the body held no JSON-RPC response or because
        // conversion produced none.
        final ActionOnResponseResult actionResult = action.apply(result);
        if (actionResult.jsonrpcResponse() != null) {
            log.debug("MCP Response {} will be modified by the ACL Policy.", getClass().getSimpleName());
            try {
                return Optional.of(ElbetixCommonMcpUtils.mcpJsonMapper.writeValueAsString(actionResult.jsonrpcResponse()));
            } catch (IOException e) {
                log.error("Error while serializing the MCP Response for {}.", getClass().getSimpleName(), e);
                throw new RuntimeException(e);
            }
        } else {
            log.debug("MCP Response {} will not be modified by the ACL Policy.", getClass().getSimpleName());
        }

        return Optional.empty();
    }
}
