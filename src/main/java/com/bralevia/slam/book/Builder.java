/*
 * Declares an empty public class with no fields or methods.
 */
package com.bralevia.slam.book;

public class Builder {
}
