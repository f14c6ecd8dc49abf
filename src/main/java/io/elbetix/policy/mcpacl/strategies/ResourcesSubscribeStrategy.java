/*
 * Checks a resources/subscribe request before it is forwarded, authorizing the subscription URI
 * under RESOURCES_SUBSCRIBE. A denied subscription is answered with a JSON-RPC INVALID_PARAMS
 * error, and an allowed one continues. Unlike the read check, a request with no URI is let through
 * before any authorization is attempted. No response action is registered.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.elbetix.policy.mcpacl.action.Action;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.elbetix.policy.mcpacl.configuration.McpMethod;
import io.modelcontextprotocol.spec.McpSchema;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ResourcesSubscribeStrategy
    extends AbstractStrategy<McpSchema.SubscribeRequest, McpSchema.Result> {

    /**
     * responseClass is only stored; this strategy registers no response action, so getMcpResult
     * never converts anything to it.
     */
    public ResourcesSubscribeStrategy(
        Class<McpSchema.SubscribeRequest> requestClass,
        Class<McpSchema.Result> responseClass
    ) {
        super(requestClass, responseClass);
    }

    @Override
    public Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        McpSchema.SubscribeRequest subscribeToResourcesRequest = getMcpRequest(request);
        // A null request or a null URI both end the check early with an empty Result, so the
        // request continues.
        if (subscribeToResourcesRequest == null || subscribeToResourcesRequest.uri() == null) {
            log.debug("No uri to subscribe to in the request.");
            return Result.empty();
        }

        // Only reached with a non-null URI, which is paired with RESOURCES_SUBSCRIBE and checked
        // against the current ctx.
        if (
            !configuration.isAuthorized(
                Action.create(
                    McpMethod.RESOURCES_SUBSCRIBE,
                    subscribeToResourcesRequest.uri()
                ),
                ctx
            )
        ) {
            log.debug("No authorized uri to subscribe to. Blocking the request.");
            // Unlike the other strategies, the error message does not quote the URI: it reads
            // "Subscription to " + uri + " is not authorized.", and it is tied to the original
            // request's id.
            final McpSchema.JSONRPCResponse jsonrpcResponse = ElbetixCommonMcpUtils.generateRcpResponseError(
                request,
                McpSchema.ErrorCodes.INVALID_PARAMS,
                new Exception(
                    "Subscription to " +
                        subscribeToResourcesRequest.uri() +
                        " is not authorized."
                )
            );
            return Result.interruptWithResponse(jsonrpcResponse);
        }
        log.debug(
            "Subscription to resources '{}' is authorized.",
            subscribeToResourcesRequest.uri()
        );

        return Result.empty();
    }
}
