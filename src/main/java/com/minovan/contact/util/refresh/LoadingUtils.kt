/*
 * Declares an empty class with no members or behavior.
 */
package com.minovan.contact.util.refresh

class LoadingUtils {

}
