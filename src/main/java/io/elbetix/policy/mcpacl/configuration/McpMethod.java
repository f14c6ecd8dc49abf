/*
 * Maps each supported MCP JSON-RPC method name to one strategy instance and to the MCP schema
 * classes of its request and result. Each constant builds its strategy once, in the enum
 * constructor, by reflection, passing both classes to it. List methods have no request class and
 * subscribe has no result class, so those strategies receive null. getByName resolves an incoming
 * method name to its constant, which McpAclPolicy uses to pick the strategy.
 */
package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.policy.mcpacl.strategies.PromptsGetStrategy;
import io.elbetix.policy.mcpacl.strategies.PromptsListStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesListStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesReadStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesSubscribeStrategy;
import io.elbetix.policy.mcpacl.strategies.ResourcesTemplatesListStrategy;
import io.elbetix.policy.mcpacl.strategies.Strategy;
import io.elbetix.policy.mcpacl.strategies.ToolsCallStrategy;
import io.elbetix.policy.mcpacl.strategies.ToolsListStrategy;
import io.modelcontextprotocol.spec.McpSchema;

import lombok.Getter;

/**
 * Enum representing the supported MCP methods.
 */
@Getter
public enum McpMethod
{
    // Tools
    TOOLS_LIST("tools/list", ToolsListStrategy.class, null, McpSchema.ListToolsResult.class),
    TOOLS_CALL("tools/call", ToolsCallStrategy.class, McpSchema.CallToolRequest.class, McpSchema.CallToolResult.class),

    // Prompts
    PROMPTS_LIST("prompts/list", PromptsListStrategy.class, null, McpSchema.ListPromptsResult.class),
    PROMPTS_GET("prompts/get", PromptsGetStrategy.class, McpSchema.GetPromptRequest.class, McpSchema.GetPromptResult.class),

    // Resources
    RESOURCES_LIST("resources/list", ResourcesListStrategy.class, null, McpSchema.ListResourcesResult.class),
    RESOURCES_READ("resources/read", ResourcesReadStrategy.class, McpSchema.ReadResourceRequest.class, McpSchema.ReadResourceResult.class),
    RESOURCES_TEMPLATES_LIST("resources/templates/list", ResourcesTemplatesListStrategy.class, null, McpSchema.ListResourceTemplatesResult.class),
    /**
     * With no result class, this strategy is constructed with null as its response class.
     */
    RESOURCES_SUBSCRIBE("resources/subscribe", ResourcesSubscribeStrategy.class, McpSchema.SubscribeRequest.class, null);

    private final String methodName;
    /**
     * Enum constants are singletons, so one strategy instance serves every request for this
     * method.
     */
    private final Strategy<?, ?> strategy;
    private final Class<?> requestMcpClass;
    private final Class<? extends McpSchema.Result> responseResultClass;

    McpMethod(
        final String methodName,
        final Class<? extends Strategy<?, ?>> strategyClass,
        final Class<? extends McpSchema.Request> requestMcpClass,
        final Class<? extends McpSchema.Result> responseMcpClass
    )
    {
        this.methodName = methodName;
        this.requestMcpClass = requestMcpClass;
        this.responseResultClass = responseMcpClass;
        // A null strategy class leaves the strategy null, which McpAclPolicy treats as
        // pass-through.
        if (strategyClass == null) {
            this.strategy = null;
        } else {
            try {
                // getConstructor finds only public constructors, so each strategy class needs a
                // public (Class, Class) constructor.
                var ctor = strategyClass.getConstructor(Class.class, Class.class);
                this.strategy = (Strategy<?, ?>) ctor.newInstance(requestMcpClass, responseMcpClass);
            } catch (Exception e) {
                // Thrown during enum initialization, this makes McpMethod fail to load, and every
                // later use of it fails too.
                throw new RuntimeException("Error while instantiating strategy for MCP method: " + methodName, e);
            }
        }
    }


    public static McpMethod getByName(String method)
    {
        // Names compare ignoring case, so "Tools/Call" resolves to TOOLS_CALL; a null name matches
        // nothing.
        for (McpMethod mcpMethod : McpMethod.values()) {
            if (mcpMethod.getMethodName().equalsIgnoreCase(method)) {
                return mcpMethod;
            }
        }
        // Unknown methods return null, which McpAclPolicy lets through.
        return null;
    }
}
