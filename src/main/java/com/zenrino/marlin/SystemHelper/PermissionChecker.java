/*
 * Declares an empty public class with no fields or methods.
 */
package com.zenrino.marlin.SystemHelper;

public class PermissionChecker {
}
