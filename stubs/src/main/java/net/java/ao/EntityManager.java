// Stand-in for the Active Objects ORM entity manager (not published on Maven Central): handed to
// value generators, which call nothing on it.
package net.java.ao;

public interface EntityManager {
}
