/*
 * Declares an empty package-private class that holds no fields, methods or state.
 */
package com.bridelin.util.api;

class ServletUtil$1 {
}
