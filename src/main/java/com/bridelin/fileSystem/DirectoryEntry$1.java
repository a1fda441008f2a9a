/*
 * Declares an empty package-private class with no members.
 */
package com.bridelin.fileSystem;

class DirectoryEntry$1
{
}
