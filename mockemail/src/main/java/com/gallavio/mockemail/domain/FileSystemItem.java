package com.gallavio.mockemail.domain;

import java.io.File;

/**
 * Allows to access to the directory containing user data, related to a specific
 * element  (folder/store).
 *
 */
public interface FileSystemItem {

    /**
     * Returns the directory containing user data, related to a speficic
     * element.
     *
     * @return the directory.
     */
    public File getDirectory();
}
