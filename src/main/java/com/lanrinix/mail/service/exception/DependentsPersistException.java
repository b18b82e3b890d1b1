package com.lanrinix.mail.service.exception;

import java.text.MessageFormat;

/**
 * Exception thrown if something is wrong with storing of entity dependents.
 *
 */
public class DependentsPersistException extends RuntimeException {

    private static final String ERR_MESSAGE = "Not all \"{0}\" were stored. Persisted {1} of {2}";

    public DependentsPersistException(String dependentName, int objectsCount, int storedObjectsCount) {
        // The arguments are swapped to fit the message: {1} is the stored count and {2} the total.
        // For example, 3 of 5 gives "Persisted 3 of 5".
        super(MessageFormat.format(ERR_MESSAGE, dependentName, storedObjectsCount, objectsCount));
    }
}
