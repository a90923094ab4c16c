// Stand-in for Atlassian SAL's API (not published on Maven Central).
package com.atlassian.sal.api.transaction;

public interface TransactionCallback<T> {
    T doInTransaction();
}
