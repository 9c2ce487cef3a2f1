/*
 * Declares an empty class with no fields or methods.
 */
package com.dorratec.codmap;

public class FirebaseHelper {
}
