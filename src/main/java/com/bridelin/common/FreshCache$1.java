/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.bridelin.common;

class FreshCache$1
{
}
