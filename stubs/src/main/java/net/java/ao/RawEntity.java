// Stand-in for the Active Objects ORM entity type (not published on Maven Central).
package net.java.ao;

public interface RawEntity<T> {
    void save();
}
