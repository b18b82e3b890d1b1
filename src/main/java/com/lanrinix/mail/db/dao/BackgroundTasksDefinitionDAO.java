/*
 * Stores background task definitions in the backgroundTaskDef table. The task type is kept as its
 * enum ordinal and the parameters object as a Java-serialized blob. fillContentValues serializes
 * the parameters on write. fillEntity deserializes the blob on read and maps the ordinal back
 * through BackgroundTaskType.values().
 */
package com.lanrinix.mail.db.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.lanrinix.mail.db.DbProvider;
import com.lanrinix.mail.model.task.BackgroundTaskDefinition;
import com.lanrinix.mail.model.task.BackgroundTaskType;
import com.lanrinix.mail.model.task.params.BackgroundTaskParameters;
import com.lanrinix.mail.util.ApacheByteArrayOutputStream;
import com.lanrinix.mail.util.IOUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.MessageFormat;

public class BackgroundTasksDefinitionDAO extends AbstractEntityDAO<BackgroundTaskDefinition> {

    public BackgroundTasksDefinitionDAO(DbProvider dbProvider) {
        super(dbProvider, "backgroundTaskDef");
    }

    @Override
    protected BackgroundTaskDefinition createEntityInstance() {
        return new BackgroundTaskDefinition();
    }

    @Override
    protected void fillContentValues(BackgroundTaskDefinition entity, ContentValues values) {
        super.fillContentValues(entity, values);
        values.put("parameters", serializeParameters(entity.getParameters()));
        // The type is stored as an ordinal, so reordering or inserting constants in
        // BackgroundTaskType changes the meaning of rows already saved; a stored 2 always reads
        // back as values()[2].
        values.put("type", entity.getType().ordinal());
    }

    @Override
    protected void fillEntity(Cursor cursor, BackgroundTaskDefinition newEntity) {
        super.fillEntity(cursor, newEntity);
        final byte[] serializedParameters = cursor.getBlob(
                cursor.getColumnIndex("parameters"));
        final int typeOrdinal = cursor.getInt(
                cursor.getColumnIndex("type"));

        newEntity.setParameters(deserializeParameters(serializedParameters));
        newEntity.setType(BackgroundTaskType.values()[typeOrdinal]);
    }

    private byte[] serializeParameters(BackgroundTaskParameters parameters) {
        // Parameters are written with standard Java serialization, so every object reachable from
        // them must be Serializable; otherwise the IOException from writeObject surfaces as a
        // RuntimeException.
        ApacheByteArrayOutputStream targetStream = new ApacheByteArrayOutputStream();
        ObjectOutputStream oos = null;
        try {
            try {
                oos = new ObjectOutputStream(targetStream);
                oos.writeObject(parameters);
                // Flushing pushes the buffered object data into targetStream; the byte array is
                // taken only after the finally block has closed the object stream.
                oos.flush();
            } catch (IOException e) {
                throw new RuntimeException(MessageFormat.format(
                        "Problem while serializing task parameters {0}", parameters.toString()), e);
            }
        } finally {
            IOUtils.closeQuietly(oos);
        }

        return targetStream.toByteArray();
    }

    private BackgroundTaskParameters deserializeParameters(byte[] serializedParams) {
        BackgroundTaskParameters deserializedObject = null;
        ObjectInputStream ois = null;
        try {
            try {
                ois = new ObjectInputStream(new ByteArrayInputStream(serializedParams));
                // The cast assumes the blob holds a BackgroundTaskParameters written by
                // serializeParameters; class and stream errors are rethrown unchecked, so callers
                // handle no checked exceptions.
                deserializedObject = (BackgroundTaskParameters) ois.readObject();
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(MessageFormat.format(
                        "Unknown serialized object class in raw stream {0}", serializedParams), e);
            } catch (IOException e) {
                throw new RuntimeException(MessageFormat.format(
                        "Problem while deserializing task parameters {0}", serializedParams), e);
            }
        } finally {
            IOUtils.closeQuietly(ois);
        }

        return deserializedObject;
    }
}
