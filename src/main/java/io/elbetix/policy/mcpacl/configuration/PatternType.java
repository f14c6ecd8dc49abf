package io.elbetix.policy.mcpacl.configuration;

/**
 * Represents the pattern type to be used for filtering MCP actions.<br/>
 * This is used to determine how the ACL policy should match the actions with the provided pattern.
 */
public enum PatternType
{
    /**
     * The pattern allows any action, general filtering based on the `methods`.
     */
    ANY,

    /**
     * The pattern allows exact matching of the requested actions.
     * For example, if the action is "tools/list", it will match "tools/list" exactly.
     * Example value: "tools/list", "params/{#request.headers['foo']}"
     */
    LITERAL,

    /**
     * The pattern allows matching actions using a pattern with wildcards.
     * For example, if the action is "tools/list", it will match "tools/*".
     */
    EXPRESSION;
}
