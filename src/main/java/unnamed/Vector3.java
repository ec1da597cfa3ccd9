/*
 * A mutable three-component float vector that starts at the origin.
 */
package unnamed;

public final class Vector3 {
    public float xComponent = 0.0F;
    public float yComponent = 0.0F;
    public float zComponent = 0.0F;

    public Vector3() {
    }
}
