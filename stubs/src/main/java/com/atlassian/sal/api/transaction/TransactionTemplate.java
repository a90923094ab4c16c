// Stand-in for Atlassian SAL's API (not published on Maven Central).
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {
    <T> T execute(TransactionCallback<T> action);
}
