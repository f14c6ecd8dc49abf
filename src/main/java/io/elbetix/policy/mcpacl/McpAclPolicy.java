/*
 * Gateway HTTP policy that checks each request body for an MCP JSON-RPC request and either lets it
 * through or answers it directly. The body is decoded as UTF-8 and parsed into a client request.
 * Its method name is looked up in McpMethod to find a strategy, which receives this policy, the
 * context, the configuration and the request. When the strategy returns a JSON-RPC response, the
 * body phase is interrupted with that response serialized as JSON; otherwise the original buffer
 * continues unchanged. Bodies without a parsable MCP request, and methods without a strategy, also
 * pass through untouched.
 */
package io.elbetix.policy.mcpacl;

import com.graviteesource.common.mcp.utils.ElbetixCommonMcpUtils;

import io.elbetix.gateway.reactive.api.ExecutionFailure;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.gateway.reactive.api.policy.http.HttpPolicy;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.elbetix.policy.mcpacl.configuration.McpMethod;
import io.elbetix.policy.mcpacl.strategies.Strategy;
import io.modelcontextprotocol.spec.McpSchema;
import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class McpAclPolicy implements HttpPolicy
{

    /**
     * Key set on the ExecutionFailure built when a strategy answers the request itself.
     */
    public static final String MCP_ACL_POLICY_INTERRUPT = "MCP_ACL_POLICY_INTERRUPT";

    /**
     * Authorization rules handed to every strategy call; assigned once by the constructor.
     */
    McpAclPolicyConfiguration configuration;

    public McpAclPolicy(McpAclPolicyConfiguration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public String id()
    {
        return "mcp-acl";
    }

    @Override
    public Completable onRequest(HttpPlainExecutionContext ctx) {
        // Every branch that lets the request through returns the same buffer, so the body reaches
        // the next step as received.
        return ctx.request().onBody(bodyMaybe -> bodyMaybe.flatMap(bodyBuffer -> {
            var parseMcpRequest = ElbetixCommonMcpUtils.parseMcpClientRequest(bodyBuffer.toString(StandardCharsets.UTF_8));

            if (parseMcpRequest.request() == null) {
                // If the body does not contain MCP request, we continue processing the body.
                log.debug("No MCP Request found in the body.");
                return Maybe.just(bodyBuffer);
            }

            McpSchema.JSONRPCRequest request = parseMcpRequest.request();

            var mcpMethod = McpMethod.getByName(request.method());
            if (mcpMethod == null || mcpMethod.getStrategy() == null) {
                // If no strategy is found for the MCP method, we continue processing the body.
                log.debug("No strategy found for MCP Method: {}", request.method());
                return Maybe.just(bodyBuffer);
            }

            log.debug("Applying MCP Method Strategy: {}", mcpMethod.getMethodName());
            Strategy.Result result = mcpMethod.getStrategy().apply(this, ctx, configuration, request);
            // A non-null response means the strategy answers the client itself, so the request is
            // cut short here; null means the request may proceed.
            if (result.jsonrpcResponse() != null) {
                // If the strategy returns a JSONRPCResponse, we will interrupt the processing and return the response.
                log.debug("MCP Request will be interrupted by the ACL Policy.");
                try {
                    String jsonrpcResponseString = ElbetixCommonMcpUtils.mcpJsonMapper.writeValueAsString(result.jsonrpcResponse());
                    // The HTTP status stays 200 and the serialized JSON-RPC response travels as
                    // the failure message with a JSON content type, so the client gets a
                    // well-formed JSON-RPC reply.
                    return ctx.interruptBodyWith(new ExecutionFailure()
                            .statusCode(200)
                            .message(jsonrpcResponseString)
                            .key(MCP_ACL_POLICY_INTERRUPT)
                            .contentType("application/json"));
                } catch (IOException e) {
                    log.error("Error while serializing the MCP Response for {}.", this.getClass().getSimpleName(), e);
                    // A serialization failure turns the body into an error rather than letting the
                    // request through.
                    return Maybe.error(new RuntimeException(e));
                }
            } else {
                // If the strategy does not return a response, we continue processing the body.
                log.debug("MCP Request is authorized by the ACL Policy.");
                return Maybe.just(bodyBuffer);
            }
        }));
    }
}
