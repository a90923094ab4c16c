// Stand-in for Atlassian Active Objects' API (not published on Maven Central): only the members this plug-in calls.
package com.atlassian.activeobjects.external;

import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.Map;

import net.java.ao.RawEntity;

public interface ActiveObjects {
    <T> T executeInTransaction(TransactionCallback<T> callback);

    <T extends RawEntity<K>, K> T get(Class<T> type, K key);

    <T extends RawEntity<K>, K> T create(Class<T> type, Map<String, Object> params);

    void delete(RawEntity<?>... entities);
}
