// Stand-in for the gateway's expression language error: an expression that can't be parsed or evaluated.
package io.elbetix.el.exceptions;

public class ExpressionEvaluationException extends RuntimeException {

    public ExpressionEvaluationException(String expression, Throwable cause) {
        super("Unable to evaluate " + expression, cause);
    }
}
