/*
 * Checks a resources/read request before it is forwarded, authorizing by the requested resource
 * URI under RESOURCES_READ. A denied read is answered at once with a JSON-RPC INVALID_PARAMS error
 * that names the URI, and an authorized read continues unchanged. No response action is
 * registered.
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
public class ResourcesReadStrategy
    extends AbstractStrategy<McpSchema.ReadResourceRequest, McpSchema.ReadResourceResult> {

    public ResourcesReadStrategy(
        Class<McpSchema.ReadResourceRequest> requestClass,
        Class<McpSchema.ReadResourceResult> responseClass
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
        final McpSchema.ReadResourceRequest readResourceRequest = getMcpRequest(request);
        // When the params convert to nothing, there is no URI to check, so the request is let
        // through unchecked.
        if (readResourceRequest == null) {
            log.debug("No ReadResourceRequest found in the request.");
            return Result.empty();
        }

        // The URI is passed as given, including null, because only the request itself is
        // null-checked above.
        if (
            !configuration.isAuthorized(
                Action.create(McpMethod.RESOURCES_READ, readResourceRequest.uri()),
                ctx
            )
        ) {
            log.debug(
                "Read of resource '{}' is not authorized. Blocking the request.",
                readResourceRequest.uri()
            );
            // Built from the original request so the error reply matches its id, and the message
            // quotes the URI that was refused.
            final McpSchema.JSONRPCResponse jsonrpcResponse = ElbetixCommonMcpUtils.generateRcpResponseError(
                request,
                McpSchema.ErrorCodes.INVALID_PARAMS,
                new Exception(
                    "Read of resource '" + readResourceRequest.uri() + "' is not authorized."
                )
            );
            // A non-null response in the Result is how this strategy signals that the request must
            // stop here.
            return Result.interruptWithResponse(jsonrpcResponse);
        }

        log.debug("Read of resource '{}' is authorized.", readResourceRequest.uri());

        return Result.empty();
    }
}
