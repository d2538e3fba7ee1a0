package com.fenverio.endoscope.bean;

import java.io.Serializable;

/**
 * Base of the items a ListEntity holds.
 */
public abstract class Entity implements Serializable {
}
