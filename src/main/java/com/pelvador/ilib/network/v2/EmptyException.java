package com.pelvador.ilib.network.v2;

/**
 * A batch was cancelled before its answer was read.
 */
public class EmptyException extends NetException {
}
