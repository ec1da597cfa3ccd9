/*
 * Two callbacks, pause and resume, for objects that can be suspended.
 */
package unnamed;

public interface Pausable {

    void pause();

    void resume();

}
