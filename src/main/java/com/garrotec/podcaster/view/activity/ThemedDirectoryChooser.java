/*
 * Extends the library's DirectoryChooserActivity without changing its behaviour; onCreate only
 * calls the superclass.
 */
package com.garrotec.podcaster.view.activity;

import android.os.Bundle;

import net.rdrei.android.dirchooser.DirectoryChooserActivity;

public class ThemedDirectoryChooser extends DirectoryChooserActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
