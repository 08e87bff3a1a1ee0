/*
 * Interface whose implementers supply five parameterless accessors, one returning a String array.
 */
package org.eclipse.paho.a.a;

public interface g {

	org.eclipse.paho.a.a.a.c.u f();

	String[] d();

	Object e();

	d_2 b();

	c_2 c();
}
