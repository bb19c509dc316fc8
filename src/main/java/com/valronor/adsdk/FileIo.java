/*
 * Declares an empty public class FileIo with no fields or methods.
 */
package com.valronor.adsdk;

public class FileIo{
}
