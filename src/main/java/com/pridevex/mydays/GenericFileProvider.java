/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.pridevex.mydays;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
