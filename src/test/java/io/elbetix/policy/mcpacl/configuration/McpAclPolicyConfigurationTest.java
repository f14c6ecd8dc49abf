/*
 * Tests how the configuration combines its authorizations. Having none denies. An authorization
 * that throws counts as not granting while the others are still tried. An authorization without
 * features, or whose feature lacks a pattern type, grants nothing. It also tests McpMethod's name
 * lookup.
 */
package io.elbetix.policy.mcpacl.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.gateway.reactive.api.context.http.HttpPlainExecutionContext;
import io.elbetix.policy.mcpacl.action.Action;

import java.util.List;

import org.junit.jupiter.api.Test;

class McpAclPolicyConfigurationTest {

    static final Action ACTION = Action.create(McpMethod.TOOLS_CALL, "echo");

    /**
     * One authorization with no condition that grants TOOLS_CALL with ANY, so it accepts ACTION.
     */
    static Authorization granting() {
        return Authorization.builder()
            .authorizedFeatures(List.of(AuthorizedFeature.builder().methods(List.of(McpMethod.TOOLS_CALL)).patternType(PatternType.ANY).build()))
            .build();
    }

    static boolean isAuthorized(List<Authorization> authorizations) {
        McpAclPolicyConfiguration configuration = new McpAclPolicyConfiguration();
        configuration.setAuthorizations(authorizations);
        return configuration.isAuthorized(ACTION, new HttpPlainExecutionContext());
    }

    @Test
    void configuration_deniesWithoutAuthorizationsAndGrantsBesideAThrowingOne() {
        // Overrides the protected check to throw on every call. The configuration must treat this
        // as a denial, not let the exception through.
        Authorization throwing = new Authorization() {
            @Override
            protected boolean isAuthorized(Action action, HttpPlainExecutionContext ctx) {
                throw new IllegalStateException("broken");
            }
        };
        assertFalse(isAuthorized(null));
        assertFalse(isAuthorized(List.of()));
        assertFalse(isAuthorized(List.of(throwing)));
        assertTrue(isAuthorized(List.of(throwing, granting())));
    }

    @Test
    void authorization_withoutFeaturesGrantsNothing() {
        assertFalse(isAuthorized(List.of(new Authorization())));
        assertFalse(isAuthorized(List.of(Authorization.builder().authorizedFeatures(List.of()).build())));
    }

    /**
     * The feature has a pattern value but no type, which makes ActionFilter throw for TOOLS_CALL.
     * Authorization.isAuthorized must answer false instead.
     */
    @Test
    void authorization_thatCannotBuildItsFilterGrantsNothing() {
        Authorization untyped = Authorization.builder()
            .authorizedFeatures(List.of(AuthorizedFeature.builder().methods(List.of(McpMethod.TOOLS_CALL)).patternValue("echo").build()))
            .build();
        assertFalse(untyped.isAuthorized(ACTION, new HttpPlainExecutionContext()));
    }

    /**
     * Lookup ignores case; a method that is not listed, or null, gives null.
     */
    @Test
    void mcpMethod_getByNameIgnoresCase() {
        assertEquals(McpMethod.TOOLS_CALL, McpMethod.getByName("Tools/CALL"));
        assertNull(McpMethod.getByName("initialize"));
        assertNull(McpMethod.getByName(null));
    }
}
