/*
 * Declares two int getters, getLeft and getTop, and nothing else.
 */
package unnamed;

public interface Scalable {
    int getLeft();

    int getTop();
}
