/*
 * Gives every stored entity a long id and, once the entity is stored, equality by that id.
 */
package com.lanrinix.mail.model;

/**
 * Base of all stored entities. An id of -1 (or any id not above 0) marks an entity that is not
 * stored yet.
 */
public class MailClientEntity {

	protected long id = -1;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	/**
	 * Id-based when both ids are above 0, identity-based otherwise.
	 */
	@Override
	public int hashCode() {
		// Folds the 64-bit id into 32 bits by XOR of its two halves, the same mix Long.hashCode
		// uses.
		return id > 0 ? (int) (id ^ (id >>> 32)) : System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || getClass() != obj.getClass())
			return false;
		MailClientEntity other = (MailClientEntity) obj;
		// Two unsaved entities are equal only when they are the same object, which the first check
		// covers.
		return id > 0 && id == other.id;
	}

}
