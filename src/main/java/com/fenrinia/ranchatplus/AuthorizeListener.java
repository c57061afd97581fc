/*
 * Gives the Facebook dialog callback a separate type name for authorization and adds no members of
 * its own.
 */
package com.fenrinia.ranchatplus;

import com.facebook.android.Facebook;

public interface AuthorizeListener extends Facebook.DialogListener {
}
