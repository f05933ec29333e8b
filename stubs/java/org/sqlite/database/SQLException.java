package org.sqlite.database;

/**
 * Stand-in for the SQLite Android bindings' SQLException (sqlite.org's org.sqlite.database, which
 * no registry serves): the bindings' own error type, apart from android.database.SQLException.
 */
public class SQLException extends RuntimeException {
}
