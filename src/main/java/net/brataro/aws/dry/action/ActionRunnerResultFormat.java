/*
 * Selects whether run() returns a plain value or a JSON envelope.
 */
package net.brataro.aws.dry.action;

public enum ActionRunnerResultFormat {
  DEFAULT,
  RESPONSE_ENVELOPE_JSON;
  
}
