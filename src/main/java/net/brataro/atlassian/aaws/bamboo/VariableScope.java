/*
 * Fixed set of exactly two scope constants, LOCAL and RESULT.
 */
package net.brataro.atlassian.aaws.bamboo;

public enum VariableScope {
LOCAL,
RESULT;
}
