package com.dorvonix.model;

import java.io.File;

/**
 * An effect of the gallery: its file, when it has one, and its script name.
 */
public class EffectsGallery {

    private final File file;
    private final String scriptName;

    public EffectsGallery(File file, String scriptName) {
        this.file = file;
        this.scriptName = scriptName;
    }

    public File getFile() {
        return file;
    }

    public String getScriptName() {
        return scriptName;
    }
}
