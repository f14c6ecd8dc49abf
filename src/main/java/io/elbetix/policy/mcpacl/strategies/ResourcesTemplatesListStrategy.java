/*
 * Filters the resources/templates/list response. A response action is registered that removes each
 * resource template whose URI template the configuration does not authorize under
 * RESOURCES_TEMPLATES_LIST, and the request is always allowed through. The body is rewritten only
 * when something was actually removed.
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
public class ResourcesTemplatesListStrategy
    extends AbstractStrategy<McpSchema.Request, McpSchema.ListResourceTemplatesResult> {

    public ResourcesTemplatesListStrategy(
        Class<McpSchema.Request> requestClass,
        Class<McpSchema.ListResourceTemplatesResult> responseClass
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
        // Runs when the upstream response arrives, with configuration, ctx and request captured
        // from the request phase.
        addActionOnResponse(mcpAclPolicy, ctx, listResourcesTemplatesResult -> {
            // A null result, a null template list or an empty one needs no filtering, so the
            // original body is kept.
            if (
                listResourcesTemplatesResult == null ||
                listResourcesTemplatesResult.resourceTemplates() == null ||
                listResourcesTemplatesResult.resourceTemplates().isEmpty()
            ) {
                log.debug("No resource templates found in the response.");
                return ActionOnResponseResult.empty();
            }

            // Templates are matched by their uriTemplate string, the pattern as sent by the server
            // and not an expanded URI. removeIf edits the list in place; for example, three
            // templates with one denied leaves two and sets hasChanged to true.
            final var hasChanged = listResourcesTemplatesResult
                .resourceTemplates()
                .removeIf(resourceTemplate ->
                    !configuration.isAuthorized(
                        Action.create(
                            McpMethod.RESOURCES_TEMPLATES_LIST,
                            resourceTemplate.uriTemplate()
                        ),
                        ctx
                    )
                );
            // Nothing removed means no replacement, so the upstream body and its Content-Length
            // stay as they were.
            if (!hasChanged) {
                log.debug("No resource templates have been removed from the response.");
                return ActionOnResponseResult.empty();
            }

            log.debug("Some resource templates have been removed from the response.");
            // The filtered list is serialized into a new JSON-RPC response that keeps the original
            // request's id.
            return ActionOnResponseResult.updateWithResult(request, listResourcesTemplatesResult);
        });
        return Result.empty();
    }
}
