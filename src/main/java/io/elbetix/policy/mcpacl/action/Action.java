package io.elbetix.policy.mcpacl.action;

import io.elbetix.policy.mcpacl.configuration.McpMethod;

import java.util.Objects;

/**
 * Represents an MCP action to be executed by an MCP client or server.
 * A action is defined by a {@link McpMethod} and a name. For example, a action can be defined with a {@link McpMethod#TOOLS_CALL}
 * and a name;
 */
@SuppressWarnings("java:S6218")
public record Action(McpMethod mcpMethod, String name)
{
    /**
     * Both fields are always non-null, so filters can match on method and name without null
     * checks.
     */
    public Action
    {
        Objects.requireNonNull(mcpMethod, "mcpMethod can't be null");
        Objects.requireNonNull(name, "name can't be null");
    }

    public static Action create(McpMethod mcpMethod, String name)
    {
        return new Action(mcpMethod, name);
    }
}
