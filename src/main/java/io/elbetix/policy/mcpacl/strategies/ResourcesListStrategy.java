/*
 * Filters the resources/list response. A response action is registered that removes every resource
 * whose URI the configuration does not authorize under RESOURCES_LIST, and the request is always
 * allowed through. Only the response body is affected.
 */
package io.elbetix.policy.mcpacl.strategies;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.McpAclPolicy;
import io.elbetix.policy.mcpacl.action.Action;
import io.elbetix.policy.mcpacl.configuration.McpAclPolicyConfiguration;
import io.elbetix.policy.mcpacl.configuration.McpMethod;
import io.modelcontextprotocol.spec.McpSchema;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ResourcesListStrategy extends AbstractStrategy<McpSchema.Request, McpSchema.ListResourcesResult> {

    public ResourcesListStrategy(Class<McpSchema.Request> requestClass, Class<McpSchema.ListResourcesResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        // Runs later on the parsed upstream result; a null result, a null list or an empty list
        // all leave the response untouched.
        addActionOnResponse(mcpAclPolicy, ctx, listResourcesResult -> {
            if (
                listResourcesResult == null ||
                listResourcesResult.resources() == null ||
                listResourcesResult.resources().isEmpty()
            ) {
                log.debug("No resources found in the response.");
                return ActionOnResponseResult.empty();
            }

            // Resources are matched by uri, not by name. For example, with two resources where
            // only the first URI is authorized, the second is dropped and hasChanged becomes true.
            final var hasChanged = listResourcesResult
                .resources()
                .removeIf(resource ->
                    !configuration.isAuthorized(Action.create(McpMethod.RESOURCES_LIST, resource.uri()), ctx)
                );

            // When nothing was removed, returning empty avoids rewriting the body and its
            // Content-Length.
            if (!hasChanged) {
                log.debug("No resources have been removed from the response.");
                return ActionOnResponseResult.empty();
            }

            log.debug("Some resources have been removed from the response.");
            // The filtered result is wrapped in a new JSON-RPC response that carries the original
            // request's id.
            return ActionOnResponseResult.updateWithResult(request, listResourcesResult);
        });
        return Result.empty();
    }
}
