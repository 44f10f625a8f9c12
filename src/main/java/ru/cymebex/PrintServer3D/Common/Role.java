/*
 * Two access levels, stored as a session's "role" attribute by Application.
 */
package ru.cymebex.PrintServer3D.Common;

public enum Role {

    Guest, User;

}
