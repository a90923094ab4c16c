/*
 * Produces primary-key values as the string form of a random UUID and ignores the entity manager.
 */
package net.brataro.atlassian.aaws.ao;

import java.util.UUID;

import net.java.ao.EntityManager;
import net.java.ao.ValueGenerator;

public class UUIDValueGenerator implements ValueGenerator<String> {
	@Override
	public String generateValue(EntityManager manager) {
		return UUID.randomUUID().toString();
	}	
}
