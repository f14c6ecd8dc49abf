package io.elbetix.policy.mcpacl.action;

import io.elbetix.policy.mcpacl.configuration.McpMethod;
import io.elbetix.policy.mcpacl.configuration.PatternType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.extern.slf4j.Slf4j;

/**
 * Matches an action against a set of methods and a comma-separated name pattern list, interpreted
 * by the pattern type.
 */
@Slf4j
public class ActionFilter
{

    private static final int HIGH_ACLS_CARDINALITY = 500;
    private static final String WILDCARD_NAME = "*";

    private final List<McpMethod> mcpMethods;
    private final PatternType patternType;
    private final boolean hasWildcard;
    private final Set<String> literalPatterns;
    private final List<Pattern> expressionCompiledPatterns;
    private final int patternCount;

    public ActionFilter(List<McpMethod> mcpMethods, String patternValue, PatternType patternType)
    {
        // Only ANY, or a missing type, may come without a pattern value.
        if (patternType != null && patternType != PatternType.ANY && patternValue == null) {
            throw new IllegalArgumentException("patternValue can't be null with patternType " + patternType);
        }

        // "a, ,b " gives [a, b]: entries are trimmed and blanks dropped.
        final List<String> allPatterns = sanitizePatternValue(patternValue);
        this.patternCount = allPatterns.size();

        this.mcpMethods = Objects.requireNonNull(mcpMethods, "mcpMethods can't be null");

        this.patternType = patternType;

        this.hasWildcard = allPatterns.contains(WILDCARD_NAME);

        // Extract literal and expression patterns
        this.literalPatterns = allPatterns.stream()
                .filter(pattern -> !pattern.contains("*") && !pattern.contains("?"))
                .collect(Collectors.toSet());

        // What remains are glob entries; removeAll drops every copy of a literal, including
        // duplicates.
        final List<String> expressionPatterns = new ArrayList<>(allPatterns);
        expressionPatterns.removeAll(this.literalPatterns);

        if (patternType == PatternType.EXPRESSION) {
            this.expressionCompiledPatterns = expressionPatterns.stream()
                    .map(pattern -> {
                        // "a*b" becomes \Qa\E.*\Qb\E: the quote is closed around each wildcard so
                        // that only * and ? act as regex.
                        String nameRegex = Pattern.quote(pattern);
                        nameRegex = nameRegex.replace("*", "\\E.*\\Q");
                        nameRegex = nameRegex.replace("?", "\\E.\\Q");
                        return Pattern.compile(nameRegex);
                    })
                    .collect(Collectors.toList());
        } else {
            this.expressionCompiledPatterns = List.of();
        }
    }

    /**
     * Check if the filter should use scheduler IO this might be used because of theirs size/cardinality
     *
     * @param resources resources to check this can be all resources on which the filter might be applied or any sub resources
     * @return true if the filter should use scheduler IO, false otherwise
     */
    public boolean useSchedulerIO(Collection<?> resources)
    {
        if (patternType == null) {
            return false;
        }
        // For example, 50 patterns against 10 resources gives 500, which counts as high.
        boolean hasHighCardinality = (patternCount * resources.size()) >= HIGH_ACLS_CARDINALITY;

        return switch (patternType) {
            // LITERAL and ANY are cheap enough to compute.
            case LITERAL, ANY -> false;
            // EXPRESSION uses scheduler IO only without wildcard and with a high cardinality.
            case EXPRESSION -> !hasWildcard && hasHighCardinality;
        };
    }

    /**
     * Check if the action matches the filter this means that the action `mcpMethod` is the one defined in the filter
     * and the `name` is matching the pattern defined in the filter. This also takes into account the `patternType`.
     *
     * @param action MCP action to check with this filter
     * @return true if the action matches the filter, false otherwise
     */
    public boolean matches(Action action)
    {
        // The method check comes first, so a wrong method returns false even when the pattern type
        // is null.
        if (!mcpMethods.contains(action.mcpMethod())) {
            return false;
        }

        if (patternType == null) {
            throw new IllegalArgumentException("patternType can't be null with a non-null {@link Action#name()");
        }

        return switch (patternType) {
            // action is allowed
            case ANY -> true;
            // action is allowed if matches one of the literal names or if there is a wildcard
            case LITERAL -> hasWildcard || literalPatterns.contains(action.name());
            // action is allowed if matches one of the literal names, if there is a wildcard or if it matches expression patterns
            case EXPRESSION -> hasWildcard ||
                    literalPatterns.contains(action.name()) ||
                    expressionCompiledPatterns.stream().anyMatch(pattern -> matchesExpression(pattern, action.name()));
        };
    }

    /**
     *
     * @param patternValue pattern value to sanitize can be a string with comma separated values
     * @return list of sanitized patterns each pattern is trimmed and not empty
     */
    private List<String> sanitizePatternValue(String patternValue)
    {
        if (patternValue == null) {
            return List.of();
        }
        return Stream.of(patternValue.split(","))
                .map(String::trim)
                .filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
    }

    private boolean matchesExpression(Pattern pattern, String name)
    {
        return pattern.matcher(name).matches();
    }

}
