/*
 * IOException subtype that carries only a detail message, no cause.
 */
package com.kk.modmodo.teacher.personal.http;

import java.io.IOException;

public class Base64DataException extends IOException {
	
	public Base64DataException(String message) {
		super(message);
	}

}
