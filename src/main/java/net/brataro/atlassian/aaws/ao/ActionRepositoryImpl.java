/*
 * Stores ActionDTO objects as ActionEntity rows through Active Objects. Each public method does
 * its database work inside ao.executeInTransaction. Where a method returns a result, it copies the
 * entity back into a new ActionDTO through createActionDTO, so callers never hold live entities.
 * Only the config is written on create and update. The id is generated when the row is created,
 * and update and delete use it as the lookup key.
 */
package net.brataro.atlassian.aaws.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.sal.api.transaction.TransactionCallback;

import java.util.HashMap;
import java.util.Map;

import net.java.ao.RawEntity;

public class ActionRepositoryImpl implements ActionRepository {
	private ActiveObjects ao;
	
	public ActionRepositoryImpl(ActiveObjects ao) { 
		this.ao = ao;
	}

	@Override
	public ActionDTO getById(final String id) {
		ActionEntity actionEntity = ao.executeInTransaction(new TransactionCallback<ActionEntity>() {

			@Override
			public ActionEntity doInTransaction() {
				return getByIdOutsideTransaction(id);
			}
		});
		ActionDTO actionDTO = null;
		if (null != actionEntity) {
			actionDTO = createActionDTO(actionEntity);
		}
		return actionDTO;
	}

	/**
	 * Has no transaction handling of its own. Every call here comes from inside an
	 * executeInTransaction callback.
	 */
	private ActionEntity getByIdOutsideTransaction(final String id) {
		ActionEntity actionEntity = ao.get(ActionEntity.class, id);
		return actionEntity;
	}

	@Override
	public ActionDTO create(ActionDTO actionDTO) {
		final Map<String, Object> params = createParameterMapForCreate(actionDTO);
		ActionEntity actionEntity = ao.executeInTransaction(new TransactionCallback<ActionEntity>() {

			@Override
			public ActionEntity doInTransaction() {
				ActionEntity actionEntity = ao.create(ActionEntity.class, params);
				return actionEntity;
			}
		});
		return createActionDTO(actionEntity);
	}

	@Override
	public ActionDTO update(final ActionDTO actionDTO) {
		ActionEntity actionEntity = ao.executeInTransaction(new TransactionCallback<ActionEntity>() {

			@Override
			public ActionEntity doInTransaction() {
				// The row must already exist under the DTO's id. Only its config is overwritten;
				// the id never changes.
				ActionEntity tmpActionEntity = getByIdOutsideTransaction(actionDTO.getId());
				tmpActionEntity.setConfig(actionDTO.getConfig());
				tmpActionEntity.save();
				// Reads the row again after save, so the returned DTO reflects what was stored.
				return getByIdOutsideTransaction(tmpActionEntity.getId());
			}
		});
		ActionDTO resultDTO = createActionDTO(actionEntity);
		return resultDTO;
	}

	@Override
	public void delete(final ActionDTO actionDTO) {
		ao.executeInTransaction(new TransactionCallback<Void>() {

			@Override
			public Void doInTransaction() {
				ActionEntity tmpActionEntity = getByIdOutsideTransaction(actionDTO.getId());
				ao.delete(new RawEntity[]{tmpActionEntity});
				return null;
			}
		});

	}
	
	
	private ActionDTO createActionDTO(ActionEntity actionEntity) {
		ActionDTO actionDTO = new ActionDTO();
		actionDTO.setId(actionEntity.getId());
		actionDTO.setConfig(actionEntity.getConfig());
		return actionDTO;
	}
	
	/**
	 * Holds only CONFIG. The ID column is left out so the UUID generator on UUIDEntity fills it
	 * during ao.create.
	 */
	private Map<String, Object> createParameterMapForCreate(ActionDTO actionDTO) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(ActionEntity.DBPARAM_CONFIG, actionDTO.getConfig());
		return params;
	}
}
