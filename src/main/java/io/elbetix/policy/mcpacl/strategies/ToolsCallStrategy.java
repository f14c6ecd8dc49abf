/*
 * Checks a tools/call request before it is forwarded, authorizing by tool name under TOOLS_CALL. A
 * denied call is answered at once with a JSON-RPC INVALID_PARAMS error that names the tool, and an
 * allowed call passes through. No response action is registered, so tool results are never
 * inspected or rewritten.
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
public class ToolsCallStrategy extends AbstractStrategy<McpSchema.CallToolRequest, McpSchema.CallToolResult> {

    public ToolsCallStrategy(Class<McpSchema.CallToolRequest> requestClass, Class<McpSchema.CallToolResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        final McpSchema.CallToolRequest callToolRequest = getMcpRequest(request);
        // When the params convert to nothing, there is no tool name to check, so the request is
        // let through.
        if (callToolRequest == null) {
            log.debug("No CallToolRequest found in the request.");
            return Result.empty();
        }

        // The tool name is checked together with ctx, so the same tool can be allowed in one
        // execution context and denied in another.
        if (!configuration.isAuthorized(Action.create(McpMethod.TOOLS_CALL, callToolRequest.name()), ctx)) {
            log.debug("Call to tool '{}' is not authorized. Blocking the request.", callToolRequest.name());
            // The error is bound to the original request so that its id is echoed, and the message
            // quotes the refused tool name.
            final McpSchema.JSONRPCResponse jsonrpcResponse = ElbetixCommonMcpUtils.generateRcpResponseError(
                request,
                McpSchema.ErrorCodes.INVALID_PARAMS,
                new Exception("Call tool '" + callToolRequest.name() + "' is not authorized.")
            );
            return Result.interruptWithResponse(jsonrpcResponse);
        }
        log.debug("Call to tool '{}' is authorized.", callToolRequest.name());

        return Result.empty();
    }
}
