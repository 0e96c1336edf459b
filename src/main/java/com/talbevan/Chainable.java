package com.talbevan;

/**
 * Supplies a fresh, empty instance for the next element when a list is parsed.
 */
public interface Chainable {
    Chainable newInstance();
}
