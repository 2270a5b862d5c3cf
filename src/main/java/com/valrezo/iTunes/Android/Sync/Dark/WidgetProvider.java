/*
 * Declares a subclass of ArtworkProvider that adds no members of its own.
 */
package com.valrezo.iTunes.Android.Sync.Dark;

import app.settings.ArtworkProvider;

public class WidgetProvider extends ArtworkProvider {
}
