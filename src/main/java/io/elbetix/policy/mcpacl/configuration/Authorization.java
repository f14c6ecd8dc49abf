/*
 * One authorization rule: an optional expression condition plus a list of features, where an
 * action is granted when the condition holds and any feature matches it. Condition results are
 * cached in an InMemoryCache stored on the execution context, keyed by the condition text, so
 * rules that share a context and a condition evaluate it only once. Any failure during evaluation
 * counts as a denial.
 */
package io.elbetix.policy.mcpacl.configuration;

import io.elbetix.el.exceptions.ExpressionEvaluationException;
import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.node.api.cache.CacheConfiguration;
import io.elbetix.node.plugin.cache.common.InMemoryCache;
import io.elbetix.policy.mcpacl.action.Action;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

@NoArgsConstructor
@AllArgsConstructor
@Builder
@Getter
@Setter
@Slf4j
public class Authorization {

    public static final String ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE = "internal_acl_authorization_cache";
    /**
     * 60000 ms, so a cached condition result lives for one minute.
     */
    public static final int AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS = 60000;

    private String condition;

    private List<AuthorizedFeature> authorizedFeatures;

    private boolean isApplicable(HttpPlainExecutionContext ctx)
    {
        // With no condition the rule always applies and evaluation is skipped.
        if (getCondition() == null || getCondition().isEmpty()) {
            return true;
        }

        // The cache lives in an internal context attribute, so all Authorization instances running
        // in the same context share it.
        var cache = (InMemoryCache<String,Boolean>) ctx.getInternalAttribute(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE);
        if (cache == null) {
            // The random UUID suffix gives each newly created cache a distinct name.
            cache = new InMemoryCache<>(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE+"_"+UUID.randomUUID(), CacheConfiguration.builder()
                .timeToLiveInMs(AUTHORIZATION_CACHE_TIME_TO_LIVE_IN_MS)
                .build()
            );
            ctx.setInternalAttribute(ATTR_INTERNAL_ACL_AUTHORIZATION_CACHE, cache);
        }

        return cache.computeIfAbsent(getCondition(), condition -> {
            try {
                Boolean shouldApplyACL = ctx.getTemplateEngine().evalNow(condition, Boolean.class);
                // Only a Boolean TRUE applies the rule; false or null both give false.
                return Boolean.TRUE.equals(shouldApplyACL);
            } catch (ExpressionEvaluationException e) {
                log.warn("Invalid expression for {}. Considering action as unauthorized", condition, e);
                // If the expression is invalid, we consider the action as unauthorized
                return false;
            }
        });
    }

    protected boolean isAuthorized(Action action, HttpPlainExecutionContext ctx)
    {
        // A rule without features authorizes nothing.
        if (authorizedFeatures == null || authorizedFeatures.isEmpty()) {
            return false;
        }

        try {
            // isApplicable runs before each feature check, but after the first call it reads the
            // cached result; when it is false no feature is checked and the rule denies.
            return getAuthorizedFeatures().stream()
                .anyMatch(authorizedFeature -> isApplicable(ctx) && authorizedFeature.isAuthorized(action, ctx));
        } catch (Exception e) {
            log.warn("Unable to evaluate authorization for {}. Considering action as unauthorized", action.mcpMethod(), e);
            // If an error occurs, we consider the action as unauthorized
            return false;
        }
    }
}
