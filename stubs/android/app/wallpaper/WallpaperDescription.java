package android.app.wallpaper;

/**
 * Stand-in for an Android 16 (API 36) class that Robolectric 4.18.1's WallpaperManager shadow names
 * in its fields and methods: android-all for SDK 35 lacks it, and without it WallpaperManager can't
 * load under Robolectric at all. Only the shadow's API 36 paths would use it, and they never run at
 * SDK 35, so it has no members.
 */
public final class WallpaperDescription {
}
