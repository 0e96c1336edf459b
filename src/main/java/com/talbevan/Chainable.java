package com.talbevan;

/**
 * The caller picks C at the call site; the implementation must return a matching type.
 */
public interface Chainable {
    <C extends Chainable> C chain();
}
