/*
 * Generic create, read, update and delete base that maps one entity type to one SQLite table keyed
 * by _id. Writes go from the entity through fillContentValues into ContentValues and then insert
 * or update. Reads go from a query cursor, row by row, into toEntity, which makes a blank instance
 * via createEntityInstance and fills it through fillEntity. Subclasses extend fillContentValues
 * and fillEntity and call super, so the _id column stays handled here.
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.db.DbUtils;
import com.lanrinix.mail.model.MailClientEntity;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

public abstract class AbstractEntityDAO<T extends MailClientEntity> extends AbstractMailClientDao {

    /**
     * Table that every query, insert, update and delete in this class targets; each subclass fixes
     * it through the constructor.
     */
    protected final String tableName;
    protected static String COND_ID = "_id = ?";

    public AbstractEntityDAO(DbProvider dbProvider, String tableName) {
        super(dbProvider);
        this.tableName = tableName;
    }

    public T create(T entityToCreate) {
        ContentValues values = getContentValues(entityToCreate);
        // The id is removed so the database assigns the row id rather than taking whatever id the
        // entity already carries; the assigned id is then written back to the entity.
        values.remove("_id");
        long newId = getDb().insert(tableName, null, values);
        // SQLiteDatabase.insert returns -1 when the row could not be inserted, so any negative id
        // is treated as failure.
        if (newId < 0) {
            throw new IllegalStateException(MessageFormat.format(
                    "Entity is not created ({0}). Please check checkFields method in a Service class.",
                    entityToCreate.getClass().getName()));
        }
        entityToCreate.setId(newId);

        return entityToCreate;
    }

    /**
     * Rewrites every column produced by fillContentValues, _id included, for the row whose _id
     * matches the entity; returns the number of rows changed, which is 0 when no such row exists.
     */
    public int update(T entityToUpdate) {
        ContentValues values = getContentValues(entityToUpdate);
        return update(values, COND_ID, new String[]{String.valueOf(entityToUpdate.getId())});
    }

    protected int update(ContentValues values, String whereClause, String[] whereArgs) {
        return getDb().update(tableName, values, whereClause, whereArgs);
    }

    public T find(long entityId) {
        List<T> found = findAll(COND_ID, new String[]{String.valueOf(entityId)});
        // Returns null rather than throwing when no row has the given id.
        return found.size() > 0 ? found.get(0) : null;
    }

    public final List<T> findAll() {
        return findAll(null, null);
    }

    protected List<T> findAll(String selection, String[] selectionArgs) {
        return findAll(selection, selectionArgs, null, null);
    }

    /**
     * Selection, order and limit go straight to SQLite; an empty result gives an empty list, never
     * null. The cursor is closed in finally, so it is released even if toEntity throws.
     */
    protected List<T> findAll(String selection, String[] selectionArgs, String orderBy, String limit) {
        List<T> found = new ArrayList<>();
        Cursor c = null;
        try {
            c = getDb().query(tableName, getSelectionColumns(), selection, selectionArgs, null, null, orderBy, limit);
            if (c != null) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    found.add(toEntity(c));
                    c.moveToNext();
                }
            }
        } finally {
            if (c != null) {
                DbUtils.close(c);
            }
        }
        return found;
    }

    /**
     * A null column list makes the query return every column of the table; subclasses may narrow
     * it.
     */
    protected String[] getSelectionColumns() {
        return null;
    }

    private ContentValues getContentValues(T entity) {
        ContentValues values = new ContentValues();
        fillContentValues(entity, values);
        return values;
    }

    /**
     * Returns the number of deleted rows, which is 0 when the id is absent.
     */
    public int drop(long entityId) {
        return getDb().delete(tableName, COND_ID, new String[]{String.valueOf(entityId)});
    }

    protected void fillContentValues(T entity, ContentValues values) {
        values.put("_id", entity.getId());
    }

    protected void fillEntity(Cursor cursor, T newEntity) {
        newEntity.setId(cursor.getLong(cursor.getColumnIndex("_id")));
    }

    protected T toEntity(Cursor cursor) {
        T entity = createEntityInstance();
        fillEntity(cursor, entity);

        return entity;
    }

    protected abstract T createEntityInstance();
}
