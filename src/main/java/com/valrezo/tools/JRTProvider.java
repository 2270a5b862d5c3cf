package com.valrezo.tools;

import androidx.core.content.FileProvider;

/**
 * The app's file provider (authority "iTunes.Sync.Android.provider", paths in
 * res/xml/provider_paths.xml). getUriForFile, inherited, turns a file such as the copy of the log
 * into a content URI that a mail app can read.
 */
public class JRTProvider extends FileProvider {
}
