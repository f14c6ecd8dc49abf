// Stand-in for the gateway's template engine: text in {...} is an expression of Spring's expression
// language over the exchange's variables, such as #request; text outside it is literal.
package io.elbetix.el;

import io.elbetix.el.exceptions.ExpressionEvaluationException;

import org.springframework.expression.EvaluationContext;
import org.springframework.expression.ExpressionException;
import org.springframework.expression.ExpressionParser;
import org.springframework.expression.ParserContext;
import org.springframework.expression.common.TemplateParserContext;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.SimpleEvaluationContext;

public class TemplateEngine {

    private static final ExpressionParser PARSER = new SpelExpressionParser();
    private static final ParserContext TEMPLATE = new TemplateParserContext("{", "}");

    private final EvaluationContext context = SimpleEvaluationContext.forReadOnlyDataBinding().withInstanceMethods().build();

    public TemplateEngine(String name, Object value) {
        context.setVariable(name, value);
    }

    public <T> T evalNow(String text, Class<T> type) {
        try {
            return PARSER.parseExpression(text, TEMPLATE).getValue(context, type);
        } catch (ExpressionException e) {
            throw new ExpressionEvaluationException(text, e);
        }
    }
}
