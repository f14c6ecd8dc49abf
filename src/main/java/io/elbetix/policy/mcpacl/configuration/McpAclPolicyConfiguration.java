/*
 * Top-level policy configuration: a list of authorization rules where an action is granted if any
 * rule grants it. A null or empty list denies everything, and a rule that throws counts as a
 * denial, so the remaining rules are still tried.
 */
package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.api.PolicyConfiguration;
import io.elbetix.policy.mcpacl.action.Action;

import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class McpAclPolicyConfiguration implements PolicyConfiguration {

    private List<Authorization> authorizations;

    public boolean isAuthorized(Action action, HttpPlainExecutionContext ctx)
    {
        if (authorizations == null || authorizations.isEmpty()) {
            return false;
        }

        return authorizations.stream()
            .anyMatch(authorization -> {
                try {
                    return authorization.isAuthorized(action, ctx);
                } catch (Exception e) {
                    return false;
                }
            });
    }
}
