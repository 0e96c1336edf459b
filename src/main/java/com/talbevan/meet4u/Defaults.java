/*
 * Declares an empty final class with no fields or methods.
 */
package com.talbevan.meet4u;

public final class Defaults {
}
