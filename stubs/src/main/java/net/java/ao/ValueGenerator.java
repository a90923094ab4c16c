// Stand-in for the Active Objects ORM value generator type (not published on Maven Central).
package net.java.ao;

public interface ValueGenerator<T> {
    T generateValue(EntityManager manager);
}
