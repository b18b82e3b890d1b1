/*
 * Pairs a background task type with the parameters it runs with, stored as a single entity with
 * the usual id.
 */
package com.lanrinix.mail.model.task;

import com.lanrinix.mail.model.MailClientEntity;
import com.lanrinix.mail.model.task.params.BackgroundTaskParameters;

/**
 * A stored background task: its type and its parameters.
 */
public class BackgroundTaskDefinition extends MailClientEntity {

	private BackgroundTaskParameters parameters;
	private BackgroundTaskType type;

	public BackgroundTaskParameters getParameters() {
		return parameters;
	}

	public void setParameters(BackgroundTaskParameters parameters) {
		this.parameters = parameters;
	}

	public BackgroundTaskType getType() {
		return type;
	}

	public void setType(BackgroundTaskType type) {
		this.type = type;
	}

}
