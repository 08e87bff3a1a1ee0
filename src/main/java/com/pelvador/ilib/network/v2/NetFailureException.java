/*
 * Unchecked network exception subtype that adds no state, with only the no-argument constructor.
 */
package com.pelvador.ilib.network.v2;

public class NetFailureException extends NetException {

}
