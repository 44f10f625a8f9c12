/*
 * Outcome states of a serial request; resetLineNumbers treats any state but DONE as failure.
 */
package ru.cymebex.PrintServer3D.Printing;

public enum StatusCode {
    DONE,
    PENDING,
    TIMEOUT
}
