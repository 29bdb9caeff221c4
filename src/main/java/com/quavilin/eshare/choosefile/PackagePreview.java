/*
 * Declares PackagePreview as a class with no members.
 */
package com.quavilin.eshare.choosefile;

public class PackagePreview {}
