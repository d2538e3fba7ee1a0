/*
 * Serializable contract for objects exposing their entries as a list of Entity subtypes.
 */
package com.fenverio.endoscope.bean;

import java.io.Serializable;
import java.util.List;

public interface ListEntity<T extends Entity> extends Serializable {
	public List<T> getList();
}
