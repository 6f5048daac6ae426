/*
 * Stand-in for the Windows registry library (at.jta): no registry can be had here.
 * It holds only what AutostartHelper calls; see Regor and the README.
 */
package at.jta;

/**
 * Thrown when the stand-in registry can't be read or written.
 */
public class RegistryErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	public RegistryErrorException(String message, Throwable cause) {
		super(message, cause);
	}
}
