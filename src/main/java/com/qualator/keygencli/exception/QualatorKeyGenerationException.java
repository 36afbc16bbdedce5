/*
 * Unchecked exception type that adds no message, fields or constructors.
 */
package com.qualator.keygencli.exception;

public class QualatorKeyGenerationException extends RuntimeException {
}
