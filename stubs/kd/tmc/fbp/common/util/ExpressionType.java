// Replacement of the treasury base library's kinds of expression.
package kd.tmc.fbp.common.util;

public enum ExpressionType {
    Condition
}
