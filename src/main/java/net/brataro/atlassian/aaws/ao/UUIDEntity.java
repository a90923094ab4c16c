/*
 * Base entity for tables keyed by a non-null string primary key in the ID column.
 * UUIDValueGenerator fills that key with a random UUID on insert.
 */
package net.brataro.atlassian.aaws.ao;

import net.java.ao.Accessor;
import net.java.ao.Generator;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface UUIDEntity extends RawEntity<String> {
    public static final String DBPARAM_ID = "ID";

    @Accessor(DBPARAM_ID)
    @NotNull
    @PrimaryKey
    @Generator(UUIDValueGenerator.class)
    public String getId();
}
