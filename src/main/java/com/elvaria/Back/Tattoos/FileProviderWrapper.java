/*
 * Adds nothing to FileProvider, so it behaves exactly like its superclass.
 */
package com.elvaria.Back.Tattoos;

import android.support.v4.content.FileProvider;

public class FileProviderWrapper extends FileProvider {
}
