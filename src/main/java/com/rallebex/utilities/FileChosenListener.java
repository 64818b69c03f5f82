package com.rallebex.utilities;

import java.io.File;

/**
 * Implemented by the activity hosting {@link FileChooserDialog}; file is null when nothing was
 * chosen.
 */
public interface FileChosenListener {
    /**
     * FileChooserDialog ignores the returned value.
     */
    boolean onFileChosen(File file);
}
