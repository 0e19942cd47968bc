/*
 * Declares an empty public class with no fields or methods.
 */
package com.misario.redesign.data;

public class stub {
}
