package com.lanrinix.mail.service;

import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.lanrinix.mail.db.dao.AbstractEntityDAO;
import com.lanrinix.mail.model.MailClientEntity;
import com.lanrinix.mail.service.exception.MailEntityNotFoundException;

import java.text.MessageFormat;
import java.util.List;

/**
 * Base class for entity service.
 * 
 */
public abstract class AbstractEntityService<T extends MailClientEntity> {

	protected final AbstractEntityDAO<T> dao;
	
	
	public AbstractEntityService(AbstractEntityDAO<T> dao) {
		super();
		this.dao = dao;
	}

	/**
	 * Persist entity. If entity is new it will be created and its ID will be updated.<br/>
	 * Before persisting, checks of the fields (which are mandatory for entity) are done.
	 * @throws MailEntityNotFoundException 
	 * @throws IllegalArgumentException if any of the mandatory fields is null
	 */
	public T persist(T entityToPersist) throws MailEntityNotFoundException {
		// Checks run before the transaction opens, so an IllegalArgumentException leaves the DB
		// untouched.
		checkFields(entityToPersist);

		SQLiteDatabase db = startTransaction();
		try {
			// Transaction begin
			performPersistTransaction(entityToPersist);
			// An exception from performPersistTransaction skips this mark, and endTransaction then
			// rolls everything back.
			db.setTransactionSuccessful();
			// Transaction commit
		} finally {
			db.endTransaction();
		}
		
		// Returns the argument itself, not the value produced by performPersistTransaction.
		return entityToPersist;
	}
	
	/**
	 * Perform actual transaction work for persist action.<br/>
	 * Note that this methods does not start DB transaction.
	 */
	protected T performPersistTransaction(T entityToPersist) throws MailEntityNotFoundException {
		// The caller must have opened the transaction; overrides must not begin or end one
		// themselves.
		if(isNew(entityToPersist)) {
			entityToPersist = dao.create(entityToPersist);
		} else {
			update(entityToPersist);
		}
		return entityToPersist;
	}
	
	/**
	 * Update given entity. If call was unsuccessful {@link MailEntityNotFoundException} is thrown.
	 * @throws MailEntityNotFoundException if there is no records found for given entity
	 */
	protected int update(T entityToUpdate) throws MailEntityNotFoundException {
		int updateCount = dao.update(entityToUpdate);
		// Zero rows means no record with this ID exists, and the entity's ID goes into the
		// exception.
		if (updateCount <= 0) {
			throw new MailEntityNotFoundException(MessageFormat.format(
                    "Failed to update {0}", entityToUpdate.getClass().getName()), entityToUpdate.getId());
		}
		return updateCount;
	}
	
	public T find(long entityId) {
		return dao.find(entityId);
	}
	
	public boolean drop(T entityToDrop) {
		return drop(entityToDrop.getId());
	}

	public boolean drop(long id) {
		SQLiteDatabase db = startTransaction();
		try {
			// Transaction begin
			int updateCount = performDropTransaction(id);
			// The commit is marked even when nothing was dropped; the method then returns false.
			db.setTransactionSuccessful();
			// Transaction commit
			return updateCount > 0;
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Perform actual transaction work for drop action. If nothing was dropped then return 0 (or less?).<br/>
	 * Note that this methods does not start DB transaction.
	 */
	protected int performDropTransaction(long id) {
		return dao.drop(id);
	}

	public List<T> findAll() {
		return dao.findAll();
	}

	/**
	 * This method allows all classes to start transaction on same global DB instance. (Attention: same instance is may be used by all
	 * services).
	 */
	protected SQLiteDatabase getDb() {
		return dao.getDb();
	}

	/**
	 * @param entityToChekFieldsFor
	 * @throws IllegalArgumentException if any of the mandatory fields have null value
	 */
	protected abstract void checkFields(T entityToChekFieldsFor) throws IllegalArgumentException;
	
	/**
	 * Default check for entity existence in DB. Currently ID is used as a reference check.
	 */
	protected boolean isNew(MailClientEntity entityToPersist) {
		// IDs of zero or below count as new and are created, not updated.
		return entityToPersist.getId() <= 0;
	}

	/**
	 * Start transaction on this.db object. Method return db object to use in transaction management.
	 * <p/>
	 * 
	 * @return {@link SQLiteDatabase} object to use
	 */
	protected SQLiteDatabase startTransaction() {
		// Every call must be paired with endTransaction in a finally block, as persist and drop
		// do.
		SQLiteDatabase db = getDb();
		// If Honeycomb (SDK version 11) or newer, allow multiple reads to be done in parallel with our write
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			db.beginTransactionNonExclusive();
		} else {
			db.beginTransaction();
		}
		return db;
	}

}
