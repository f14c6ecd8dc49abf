/*
 * Defines the contract every MCP ACL strategy implements, plus the two result records they return.
 * apply receives the policy, execution context, configuration and JSON-RPC request. It either
 * returns a Result carrying a response that stops the request, or an empty Result. Response-side
 * actions return an ActionOnResponseResult, which carries a replacement response only when the
 * body must change.
 */
package io.elbetix.policy.mcpacl.strategies;

import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.modelcontextprotocol.spec.McpSchema;

public interface Strategy<Req extends McpSchema.Request, Res extends McpSchema.Result> {
    Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    );

    /**
     * A null jsonrpcResponse means "continue"; a non-null one is the reply a strategy returns to
     * block the request.
     */
    record Result(McpSchema.JSONRPCResponse jsonrpcResponse) {
        public static Result empty() {
            return new Result(null);
        }

        public static Result interruptWithResponse(McpSchema.JSONRPCResponse jsonrpcResponse) {
            return new Result(jsonrpcResponse);
        }
    }

    /**
     * A null jsonrpcResponse tells AbstractStrategy to keep the upstream body or event data as it
     * is.
     */
    record ActionOnResponseResult(McpSchema.JSONRPCResponse jsonrpcResponse) {
        public static ActionOnResponseResult empty() {
            return new ActionOnResponseResult(null);
        }

        /**
         * Wraps the edited result in a JSON-RPC success response built against the original
         * request, so the replacement keeps the client's request id.
         */
        public static ActionOnResponseResult updateWithResult(
            McpSchema.JSONRPCRequest request,
            McpSchema.Result result
        ) {
            final McpSchema.JSONRPCResponse jsonrpcResponse = ElbetixCommonMcpUtils.generateRcpResponseResult(
                request,
                result
            );
            return new ActionOnResponseResult(jsonrpcResponse);
        }
    }
}
