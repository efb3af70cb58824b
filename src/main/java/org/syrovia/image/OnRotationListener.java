/*
 * Abstract callback handed an int rotation direction; implementers supply rotation.
 */
package org.syrovia.image;

public abstract class OnRotationListener
{
	public abstract void rotation(int direction);
}
