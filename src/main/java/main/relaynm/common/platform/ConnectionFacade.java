/*
 * The 1.21 record builds this id from class name and identity hash.
 */
package main.relaynm.common.platform;

/**
 * A version-specific connection, seen by the shared code only through its id.
 */
public interface ConnectionFacade {
    String connectionId();
}
