package com.lanrinix.mail.model.task.params;

import java.io.Serializable;

/**
 * Marker interface for background task parameters classes.
 */
public interface BackgroundTaskParameters extends Serializable {

}
