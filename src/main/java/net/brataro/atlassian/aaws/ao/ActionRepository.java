/*
 * Persistence contract for actions carried as ActionDTO objects: lookup by id, create, update and
 * delete.
 */
package net.brataro.atlassian.aaws.ao;

public interface ActionRepository {

	public ActionDTO getById(String id);

	public ActionDTO create(ActionDTO actionDTO);

	public ActionDTO update(ActionDTO actionDTO);

	public void delete(ActionDTO actionDTO);
}
