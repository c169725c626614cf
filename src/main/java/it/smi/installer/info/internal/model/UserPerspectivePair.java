/*
 * Plain holder; persp is null when the favourite's node is gone.
 */
package it.smi.installer.info.internal.model;

/**
 * A (hashed) user and a perspective.
 */
public class UserPerspectivePair {
	public String user;
	public String persp;
}
