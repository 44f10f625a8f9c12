/*
 * Read-only view of a 3D point, as logged by WorkLogger.
 */
package ru.cymebex.PrintServer3D.Common;

public interface Vector3 {

    float getX();

    float getY();

    float getZ();

}
