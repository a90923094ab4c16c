/*
 * Active Objects entity for the ACTION table. It stores one unlimited-length CONFIG text column
 * next to the string ID it inherits from UUIDEntity.
 */
package net.brataro.atlassian.aaws.ao;

import net.java.ao.Accessor;
import net.java.ao.Mutator;
import net.java.ao.Preload;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Preload
@Table("ACTION")
public interface ActionEntity extends UUIDEntity {
	public static final String DBPARAM_CONFIG = "CONFIG";
	@Accessor(DBPARAM_CONFIG)
	@StringLength(net.java.ao.schema.StringLength.UNLIMITED)
	String getConfig();

	@Mutator(DBPARAM_CONFIG)
	void setConfig(String config);
}
