package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.el.exceptions.ExpressionEvaluationException;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.api.cache.CacheConfiguration;
import io.elbetix.node.plugin.cache.common.InMemoryCache;
import io.elbetix.policy.mcpacl.action.Action;
import io.elbetix.policy.mcpacl.action.ActionFilter;

import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

/**
 * Grants actions whose method is in the methods list and whose name fits the pattern.
 */
@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@Slf4j
public class AuthorizedFeature {

    public static final String ATTR_INTERNAL_ACL_PATTERN_CACHE = "internal_acl_pattern_cache";
    public static final String ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE = "internal_acl_action_filter_cache";
    public static final int PATTERN_CACHE_TIME_TO_LIVE_IN_MS = 60000;
    public static final int ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES = 5;

    /**
     * Pattern type for resources and prompts. The pattern  must be expressed in
     * <strong>Glob expression</strong>,
     * where <code>*</code> matches any sequence of characters and <code>?</code> matches a
     * single character.
     *
     */
    private PatternType patternType;

    /**
     * This is the pattern to match the resource names or prompt names.
     * Can be:
     * - a string. Example: `tools/*`
     * - an expression language. Example: `tools/{#request.headers['foo']}`
     * - a list of expressions. Example: `tools/*, tools/{#request.headers['foo']}`
     */
    private String patternValue;

    private List<McpMethod> methods;

    protected boolean isAuthorized(Action action, HttpPlainExecutionContext ctx)
    {
        ActionFilter actionFilter = getActionFilter(ctx);
        return actionFilter.matches(action);
    }

    protected ActionFilter getActionFilter(HttpPlainExecutionContext ctx) {
        // The pattern is evaluated first, so the filter key follows the current expression result.
        String evaluatedPattern = getEvaluatedPattern(ctx);
        var cache = (InMemoryCache<Integer, ActionFilter>) ctx.getInternalAttribute(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE);

        if (cache == null)
        {
            // Filters are dropped after 5 minutes without access, not after a fixed lifetime.
            cache = new InMemoryCache<>(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE+"_"+UUID.randomUUID(), CacheConfiguration.builder()
                .timeToIdleInMs(Duration.ofMinutes(ACTION_FILTER_CACHE_TIME_TO_IDLE_IN_MINUTES).toMillis())
                .build()
            );
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_ACTION_FILTER_CACHE, cache);
        }

        // Key on this feature and its evaluated pattern
        return cache.computeIfAbsent(Objects.hash(this, evaluatedPattern), key ->
                new ActionFilter(methods, evaluatedPattern, patternType)
        );
    }

    /**
     * Extracts dynamic value from the input pattern expression.
     * If an error occurs during evaluation, the raw pattern will be returned.
     *
     * @param ctx HTTP plain execution context
     * @return the evaluated pattern
     */
    private String getEvaluatedPattern(HttpPlainExecutionContext ctx) {
        // A null pattern yields a null evaluated pattern, which ActionFilter accepts only for ANY
        // or a null type.
        if (patternValue == null) {
            return null;
        }

        // Keyed by the raw pattern text, so each expression is evaluated at most once per 60 s
        // across features sharing this context.
        var cache = (InMemoryCache<String, String>) ctx.getInternalAttribute(ATTR_INTERNAL_ACL_PATTERN_CACHE);
        if (cache == null) {
            cache = new InMemoryCache<>(ATTR_INTERNAL_ACL_PATTERN_CACHE+"_"+UUID.randomUUID(), CacheConfiguration.builder()
                    .timeToLiveInMs(PATTERN_CACHE_TIME_TO_LIVE_IN_MS)
                    .build()
            );
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_PATTERN_CACHE, cache);
        }

        return cache.computeIfAbsent(patternValue, pattern -> {
            try {
                return ctx.getTemplateEngine().evalNow(pattern, String.class);
            } catch (ExpressionEvaluationException e) {
                // Falling back to the raw text makes an invalid expression act as a pattern of its
                // own.
                log.warn("Invalid expression for {}. Using the pattern as is.", pattern, e);
                return pattern;
            }
        });
    }
}
