/*
 * Filters the prompts/list response instead of blocking the request. It registers a response
 * action that drops each prompt whose name the configuration does not authorize under
 * PROMPTS_LIST, and apply itself always lets the request continue.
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
public class PromptsListStrategy extends AbstractStrategy<McpSchema.Request, McpSchema.ListPromptsResult> {

    public PromptsListStrategy(Class<McpSchema.Request> requestClass, Class<McpSchema.ListPromptsResult> responseClass) {
        super(requestClass, responseClass);
    }

    @Override
    public Result apply(
        McpAclPolicy mcpAclPolicy,
        HttpPlainExecutionContext ctx,
        McpAclPolicyConfiguration configuration,
        McpSchema.JSONRPCRequest request
    ) {
        // Registered during the request phase, this runs when the response arrives; configuration,
        // ctx and request are captured by the lambda.
        addActionOnResponse(mcpAclPolicy, ctx, listPromptsResult -> {
            if (
                listPromptsResult == null || listPromptsResult.prompts() == null || listPromptsResult.prompts().isEmpty()
            ) {
                log.debug("No prompts found in the response.");
                return ActionOnResponseResult.empty();
            }

            // removeIf edits the parsed result's list in place and is true if at least one entry
            // was removed. For example, with prompts [a, b, c] and only b allowed, the list
            // becomes [b] and hasChanged is true.
            final var hasChanged = listPromptsResult
                .prompts()
                .removeIf(prompt -> !configuration.isAuthorized(Action.create(McpMethod.PROMPTS_LIST, prompt.name()), ctx));

            // Returning empty leaves the upstream body byte-for-byte unchanged, with no
            // re-serialization.
            if (!hasChanged) {
                log.debug("No prompts have been removed from the response.");
                return ActionOnResponseResult.empty();
            }

            log.debug("Some prompts have been removed from the response.");
            // The replacement response is built from the original request so its id matches what
            // the client sent.
            return ActionOnResponseResult.updateWithResult(request, listPromptsResult);
        });
        return Result.empty();
    }
}
