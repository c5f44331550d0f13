/*
 * Declares an empty class with no fields or methods.
 */
package com.j1.healthcare.patient.utils;

public class SharedPreferenceUtils {

}
