/*
 * Filters an MCP tools/list reply so that it keeps only the tools the policy configuration allows
 * for the current execution context. apply lets the request through and registers a response
 * callback that removes each tool that fails an authorization check on its name.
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
public class ToolsListStrategy
  extends AbstractStrategy<McpSchema.Request, McpSchema.ListToolsResult> {

  public ToolsListStrategy(
    Class<McpSchema.Request> requestClass,
    Class<McpSchema.ListToolsResult> responseClass
  ) {
    super(requestClass, responseClass);
  }

  @Override
  public Strategy.Result apply(
    final McpAclPolicy mcpAclPolicy,
    final HttpPlainExecutionContext ctx,
    final McpAclPolicyConfiguration configuration,
    final McpSchema.JSONRPCRequest request
  ) {
    // Filter the tools listed in the response down to the authorized ones
    addActionOnResponse(
      mcpAclPolicy,
      ctx,
      (final McpSchema.ListToolsResult listToolsResult) -> {
        // A null result, missing list or empty list is left as it is, so the response is not
        // rewritten.
        if (
          listToolsResult != null &&
          listToolsResult.tools() != null &&
          !listToolsResult.tools().isEmpty()
        ) {
          // removeIf changes the result's own tool list and returns true only if at least one tool
          // was dropped.
          final boolean hasChanged = listToolsResult
            .tools()
            .removeIf(tool ->
              !configuration.isAuthorized(
                Action.create(McpMethod.TOOLS_LIST, tool.name()),
                ctx
              )
            );
          // Nothing was removed, so the original response body can stay.
          if (!hasChanged) {
            log.debug("No tools have been removed from the response.");
            return ActionOnResponseResult.empty();
          }
          log.debug("Some tools have been removed from the response.");
          // The filtered result is sent back tied to the original request.
          return ActionOnResponseResult.updateWithResult(
            request,
            listToolsResult
          );
        } else {
          log.debug("No tools found in the response.");
          return ActionOnResponseResult.empty();
        }
      }
    );

    // The request itself passes unchanged; only the response is filtered.
    return Strategy.Result.empty();
  }
}
