/*
 * Checks a prompts/get request before it is forwarded: the prompt name is looked up in the
 * configuration, and an unauthorized name stops the call with a JSON-RPC INVALID_PARAMS error. No
 * response action is registered, so responses pass through unchanged.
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
public class PromptsGetStrategy extends AbstractStrategy<McpSchema.GetPromptRequest, McpSchema.GetPromptResult> {

    public PromptsGetStrategy(Class<McpSchema.GetPromptRequest> requestClass, Class<McpSchema.GetPromptResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        final McpSchema.GetPromptRequest getPromptRequest = getMcpRequest(request);
        // When the params convert to nothing, there is no name to check, so the request is let
        // through.
        if (getPromptRequest == null) {
            log.debug("No GetPromptRequest found in the request.");
            return Result.empty();
        }

        // The action pairs the PROMPTS_GET method with the prompt name. ctx is passed along so the
        // configuration can decide based on the current execution context.
        if (!configuration.isAuthorized(Action.create(McpMethod.PROMPTS_GET, getPromptRequest.name()), ctx)) {
            log.debug("Call to prompt '{}' is not authorized. Blocking the request.", getPromptRequest.name());
            // The error is built against the original request so that the reply carries its id,
            // and the exception message names the blocked prompt.
            final McpSchema.JSONRPCResponse jsonrpcResponse = ElbetixCommonMcpUtils.generateRcpResponseError(
                request,
                McpSchema.ErrorCodes.INVALID_PARAMS,
                new Exception("Call prompt '" + getPromptRequest.name() + "' is not authorized.")
            );
            return Result.interruptWithResponse(jsonrpcResponse);
        }
        log.debug("Call to prompt '{}' is authorized.", getPromptRequest.name());

        return Result.empty();
    }
}
