/*
 * Tests ActionFilter on its own: a filter built from a method list, a pattern value and a pattern
 * type is matched against actions made from a method and a name. It also tests useSchedulerIO,
 * which decides from the pattern count and a list's size whether matching should run on the IO
 * scheduler.
 */
package io.elbetix.policy.mcpacl.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.elbetix.policy.mcpacl.configuration.McpMethod;
import io.elbetix.policy.mcpacl.configuration.PatternType;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class ActionFilterTest {

    static final List<McpMethod> CALL = List.of(McpMethod.TOOLS_CALL);

    /**
     * Always builds a filter for TOOLS_CALL and matches a TOOLS_CALL action, so only the pattern
     * is under test.
     */
    static boolean matches(PatternType type, String patternValue, String name) {
        return new ActionFilter(CALL, patternValue, type).matches(Action.create(McpMethod.TOOLS_CALL, name));
    }

    /**
     * 50 "a?" patterns times 10 resources is 500, which gives true; 9 resources (450) gives false.
     * Adding a "*" entry gives false despite the higher count, and LITERAL or a null type never
     * gives true.
     */
    @Test
    void useSchedulerIO_onlyForExpressionsWithoutWildcardAndAtLeast500PatternsTimesResources() {
        String fifty = String.join(",", Collections.nCopies(50, "a?"));
        List<Integer> ten = Collections.nCopies(10, 0);
        assertTrue(new ActionFilter(CALL, fifty, PatternType.EXPRESSION).useSchedulerIO(ten));
        assertFalse(new ActionFilter(CALL, fifty, PatternType.EXPRESSION).useSchedulerIO(ten.subList(0, 9)));
        assertFalse(new ActionFilter(CALL, fifty + ",*", PatternType.EXPRESSION).useSchedulerIO(ten));
        assertFalse(new ActionFilter(CALL, fifty, PatternType.LITERAL).useSchedulerIO(ten));
        assertFalse(new ActionFilter(CALL, null, null).useSchedulerIO(ten));
    }

    @Test
    void any_matchesEveryNameOfItsMethodsOnly() {
        ActionFilter filter = new ActionFilter(CALL, null, PatternType.ANY);
        assertTrue(filter.matches(Action.create(McpMethod.TOOLS_CALL, "anything")));
        assertFalse(filter.matches(Action.create(McpMethod.TOOLS_LIST, "anything")));
    }

    /**
     * Entries are split on commas and trimmed, and an empty entry is skipped. So " a, ,b " matches
     * "b" but not " b". A literal "weather_*" is not a glob, yet "*" as a whole entry matches any
     * name.
     */
    @Test
    void literal_matchesTrimmedEntriesExactlyAndStarAloneMatchesAll() {
        assertTrue(matches(PatternType.LITERAL, " a, ,b ", "b"));
        assertFalse(matches(PatternType.LITERAL, " a, ,b ", " b"));
        assertFalse(matches(PatternType.LITERAL, "weather_*", "weather_today"));
        assertTrue(matches(PatternType.LITERAL, "a, *", "anything"));
    }

    /**
     * "?" stands for exactly one character and "*" for any run of them. Every other character, "."
     * included, matches only itself, so "a.b*" rejects "axb".
     */
    @Test
    void expression_matchesGlobsAndLiteralEntriesWithOtherCharactersTakenAsThemselves() {
        assertTrue(matches(PatternType.EXPRESSION, "weather_*", "weather_today"));
        assertTrue(matches(PatternType.EXPRESSION, "t?ol", "tool"));
        assertFalse(matches(PatternType.EXPRESSION, "t?ol", "tooool"));
        assertTrue(matches(PatternType.EXPRESSION, "x*, echo", "echo"));
        assertFalse(matches(PatternType.EXPRESSION, "a.b*", "axb"));
        assertTrue(matches(PatternType.EXPRESSION, "*", "anything"));
    }

    /**
     * A missing pattern value fails at construction for LITERAL and EXPRESSION. A missing type
     * only fails when an action of the filter's own methods is matched; an action of another
     * method gives false first.
     */
    @Test
    void missingPatternValueOrType_isRefusedWhereItIsNeeded() {
        assertThrows(IllegalArgumentException.class, () -> new ActionFilter(CALL, null, PatternType.LITERAL));
        assertThrows(IllegalArgumentException.class, () -> new ActionFilter(CALL, null, PatternType.EXPRESSION));
        ActionFilter untyped = new ActionFilter(CALL, "a", null);
        assertThrows(IllegalArgumentException.class, () -> untyped.matches(Action.create(McpMethod.TOOLS_CALL, "a")));
        assertFalse(untyped.matches(Action.create(McpMethod.PROMPTS_GET, "a")));
    }
}
